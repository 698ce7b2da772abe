// Stand-in (stubs/): the common interface of NBT tags, a plain replacement of Minecraft's class of that name.
package net.minecraft.nbt;

public interface Tag {
    byte getId();

    Tag copy();

    String getAsString();
}
