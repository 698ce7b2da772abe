// Stand-in (stubs/): Minecraft's data-fixer types; the stand-in applies no data fixing.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL,
    SAVED_DATA_COMMAND_STORAGE
}
