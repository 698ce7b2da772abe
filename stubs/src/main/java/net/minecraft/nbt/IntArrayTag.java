// Stand-in (stubs/): an NBT int array, a plain replacement of Minecraft's class of that name.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public final class IntArrayTag implements Tag {
    private final int[] data;

    /** Keeps {@code data} itself, not a copy. */
    public IntArrayTag(int[] data) {
        this.data = Objects.requireNonNull(data, "data");
    }

    /** The backing array itself, not a copy. */
    public int[] getAsIntArray() {
        return data;
    }

    @Override
    public byte getId() {
        return 11;
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public String getAsString() {
        return toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return Arrays.stream(data).mapToObj(Integer::toString).collect(Collectors.joining(",", "[I;", "]"));
    }
}
