// Stand-in (stubs/): an NBT compound of named tags, a plain replacement of Minecraft's class of that name.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    /** Returns the previous value, or null. */
    public Tag put(String key, Tag value) {
        return tags.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(value, "value"));
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** The live key set, in insertion order. */
    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    /** The empty string when absent or not a string. */
    public String getString(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.getAsString() : "";
    }

    public void putInt(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    /** 0 when absent or not an int. */
    public int getInt(String key) {
        return tags.get(key) instanceof IntTag tag ? tag.getAsInt() : 0;
    }

    /** Stored as an IntTag of 1 or 0 (this stand-in has no byte tag). */
    public void putBoolean(String key, boolean value) {
        putInt(key, value ? 1 : 0);
    }

    public boolean getBoolean(String key) {
        return getInt(key) != 0;
    }

    /** Stored as an IntArrayTag of 4 ints, most significant first. */
    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        put(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    /** Throws IllegalArgumentException when the key holds no UUID (see hasUUID). */
    public UUID getUUID(String key) {
        if (!hasUUID(key)) {
            throw new IllegalArgumentException("Not a UUID: " + key + " = " + tags.get(key));
        }
        int[] a = ((IntArrayTag) tags.get(key)).getAsIntArray();
        return new UUID(((long) a[0] << 32) | (a[1] & 0xFFFFFFFFL), ((long) a[2] << 32) | (a[3] & 0xFFFFFFFFL));
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag tag && tag.getAsIntArray().length == 4;
    }

    @Override
    public byte getId() {
        return 10;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.put(key, value.copy()));
        return copy;
    }

    @Override
    public String getAsString() {
        return toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.entrySet().stream()
                .map(e -> (e.getKey().matches("[A-Za-z0-9._+-]+") ? e.getKey() : StringTag.valueOf(e.getKey()).toString())
                        + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
