// Stand-in (stubs/): the DynamicOps for NBT tags, a plain replacement of Minecraft's class of that name.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag tag
                ? DataResult.success(tag.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        // Always a ListTag here, whereas Minecraft's NbtOps packs int tags into an IntArrayTag and
        // wraps mixed tag types, so encoded lists can differ.
        ListTag list = new ListTag();
        input.forEach(list::add);
        return list;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            return DataResult.success(List.copyOf(list).stream());
        }
        if (input instanceof IntArrayTag array) {
            return DataResult.success(Arrays.stream(array.getAsIntArray().clone()).mapToObj(IntTag::valueOf));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    /** Throws IllegalArgumentException for a key that is not a StringTag. */
    @Override
    public Tag createMap(Map<Tag, Tag> map) {
        CompoundTag compound = new CompoundTag();
        map.forEach((key, value) -> {
            if (!(key instanceof StringTag name)) {
                throw new IllegalArgumentException("Not a string: " + key);
            }
            compound.put(name.getAsString(), value);
        });
        return compound;
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag compound)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        List<Pair<Tag, Tag>> entries = new ArrayList<>();
        for (String key : compound.getAllKeys()) {
            entries.add(Pair.of(StringTag.valueOf(key), compound.get(key)));
        }
        return DataResult.success(entries.stream());
    }

    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        if (input instanceof IntArrayTag array) {
            return DataResult.success(Arrays.stream(array.getAsIntArray().clone()));
        }
        if (input instanceof ListTag list) {
            int[] values = new int[list.size()];
            for (int i = 0; i < values.length; i++) {
                if (!(list.get(i) instanceof IntTag tag)) {
                    return DataResult.error(() -> "Not an int list: " + input);
                }
                values[i] = tag.getAsInt();
            }
            return DataResult.success(Arrays.stream(values));
        }
        return DataResult.error(() -> "Not an int list: " + input);
    }
}
