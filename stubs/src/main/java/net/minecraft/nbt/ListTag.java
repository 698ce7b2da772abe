// Stand-in (stubs/): a mutable NBT list of tags, a plain replacement of Minecraft's class of that name.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public ListTag() {
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, Objects.requireNonNull(tag, "tag"));
    }

    @Override
    public void add(int index, Tag tag) {
        // Any tag type is accepted here, whereas Minecraft's list rejects a tag whose type differs
        // from that of its elements.
        list.add(index, Objects.requireNonNull(tag, "tag"));
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) {
            copy.add(tag.copy());
        }
        return copy;
    }

    @Override
    public String getAsString() {
        return toString();
    }

    @Override
    public String toString() {
        return list.stream().map(Tag::toString).collect(Collectors.joining(",", "[", "]"));
    }
}
