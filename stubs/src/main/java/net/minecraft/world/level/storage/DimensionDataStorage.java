// Stand-in (stubs/): Minecraft's per-dimension saved data store. Data is saved into the world's save
// (a compound of id to tag that outlives a restart) and read back with the factory's loader.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final CompoundTag save;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(CompoundTag save) {
        this.save = save;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, id -> {
            return save.get(id) instanceof CompoundTag stored
                    ? factory.deserializer().apply(stored.copy(), HolderLookup.Provider.EMPTY)
                    : factory.constructor().get();
        });
    }

    public void save() {
        cache.forEach((id, data) -> {
            if (data.isDirty()) {
                save.put(id, data.save(new CompoundTag(), HolderLookup.Provider.EMPTY));
                data.setDirty(false);
            }
        });
    }
}
