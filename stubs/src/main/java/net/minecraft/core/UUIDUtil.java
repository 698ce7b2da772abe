// Stand-in (stubs/): Minecraft's UUID codecs, a plain replacement of the class of that name.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.UUID;

public final class UUIDUtil {
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.comapFlatMap(text -> {
        try {
            return DataResult.success(UUID.fromString(text));
        } catch (IllegalArgumentException failure) {
            return DataResult.error(() -> "Invalid UUID " + text + ": " + failure.getMessage());
        }
    }, UUID::toString);

    private UUIDUtil() {
    }
}
