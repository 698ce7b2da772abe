// Stand-in (stubs/): FML's well-known folders, under the server's working folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/**
 * These are just two folders, while FML also has MODSDIR and FMLCONFIG.
 */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path root) {
        for (FMLPaths path : values()) {
            path.absolute = root.resolve(path.relative).toAbsolutePath().normalize();
        }
    }

    public Path get() {
        return absolute;
    }
}
