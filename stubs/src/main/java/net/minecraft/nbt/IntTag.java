// Stand-in (stubs/): an NBT int, a plain replacement of Minecraft's class of that name.
package net.minecraft.nbt;

public final class IntTag implements Tag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    public static IntTag valueOf(int data) {
        // Always a new object here, unlike Minecraft, which reuses cached tags for small values.
        return new IntTag(data);
    }

    public int getAsInt() {
        return data;
    }

    @Override
    public byte getId() {
        return 3;
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntTag other && data == other.data;
    }

    @Override
    public int hashCode() {
        return data;
    }

    @Override
    public String toString() {
        return Integer.toString(data);
    }
}
