// Stand-in (stubs/): Minecraft's registry lookup, a plain replacement; the stand-in has no registries to look up.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
        Provider EMPTY = new Provider() { };
    }
}
