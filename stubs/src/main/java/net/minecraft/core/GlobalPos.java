// Stand-in (stubs/): Minecraft's dimension-qualified position, a plain replacement of the record of that name.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    private static final Codec<ResourceKey<Level>> DIMENSION_CODEC = ResourceKey.codec(Registries.DIMENSION);
    private static final Codec<BlockPos> POS_CODEC = Codec.INT_STREAM.comapFlatMap(stream -> {
        int[] values = stream.toArray();
        return values.length == 3 ? DataResult.success(new BlockPos(values[0], values[1], values[2]))
                : DataResult.error(() -> "Block position needs 3 values, found " + values.length);
    }, pos -> IntStream.of(pos.getX(), pos.getY(), pos.getZ()));

    /** Encoded as a map {dimension, pos}. */
    public static final Codec<GlobalPos> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<GlobalPos> parse(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Map<String, T> fields = new LinkedHashMap<>();
                entries.forEach(entry -> ops.getStringValue(entry.getFirst())
                        .result().ifPresent(key -> fields.put(key, entry.getSecond())));
                if (!fields.containsKey("dimension") || !fields.containsKey("pos")) {
                    return DataResult.error(() -> "Missing dimension or pos in " + input);
                }
                return DIMENSION_CODEC.parse(ops, fields.get("dimension")).flatMap(dimension ->
                        POS_CODEC.parse(ops, fields.get("pos")).map(pos -> new GlobalPos(dimension, pos)));
            });
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, GlobalPos value) {
            return DIMENSION_CODEC.encodeStart(ops, value.dimension()).flatMap(dimension ->
                    POS_CODEC.encodeStart(ops, value.pos()).map(pos -> {
                        Map<T, T> fields = new LinkedHashMap<>();
                        fields.put(ops.createString("dimension"), dimension);
                        fields.put(ops.createString("pos"), pos);
                        return ops.createMap(fields);
                    }));
        }
    };

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }
}
