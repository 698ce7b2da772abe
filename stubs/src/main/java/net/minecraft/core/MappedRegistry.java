// Stand-in (stubs/): Minecraft's map-backed registry, a plain replacement of the class of that name.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();
    private final Map<ResourceLocation, T> values = new HashMap<>();

    void register(ResourceLocation id, T value) {
        keys.put(value, id);
        values.put(id, value);
    }

    @Override
    public ResourceLocation getKey(T value) {
        return keys.get(value);
    }

    @Override
    public T get(ResourceLocation id) {
        return values.get(id);
    }
}
