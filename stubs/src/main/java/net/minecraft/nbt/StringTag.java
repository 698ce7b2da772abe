// Stand-in (stubs/): an NBT string, a plain replacement of Minecraft's class of that name.
package net.minecraft.nbt;

import java.util.Objects;

public final class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = Objects.requireNonNull(data, "data");
    }

    public static StringTag valueOf(String data) {
        return new StringTag(data);
    }

    @Override
    public byte getId() {
        return 8;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag other && data.equals(other.data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public String toString() {
        // Always wraps in double quotes and escapes them; Minecraft's quoting uses single quotes
        // for text holding a double quote and no single one.
        return "\"" + data.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
