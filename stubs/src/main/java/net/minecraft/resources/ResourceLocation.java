// Stand-in (stubs/): Minecraft's namespaced id, a plain replacement of the class of that name.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final Codec<ResourceLocation> CODEC = Codec.STRING.comapFlatMap(ResourceLocation::read,
            ResourceLocation::toString);

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in location: " + namespace + ":" + path);
        }
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    /** "path" alone takes the minecraft namespace. */
    public static ResourceLocation parse(String text) {
        // Text that starts with a colon fails here because its namespace is empty; Minecraft reads
        // such text as the minecraft namespace.
        int colon = text.indexOf(':');
        return colon < 0 ? withDefaultNamespace(text)
                : fromNamespaceAndPath(text.substring(0, colon), text.substring(colon + 1));
    }

    public static DataResult<ResourceLocation> read(String text) {
        try {
            return DataResult.success(parse(text));
        } catch (IllegalArgumentException failure) {
            return DataResult.error(() -> "Not a valid resource location: " + text);
        }
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location
                && location.namespace.equals(namespace) && location.path.equals(path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + path; }

    /**
     * Orders by the whole "namespace:path" text; Minecraft's ResourceLocation compares paths first
     * and namespaces only on a tie.
     */
    @Override
    public int compareTo(ResourceLocation other) { return toString().compareTo(other.toString()); }
}
