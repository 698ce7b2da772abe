// Stand-in (stubs/): Minecraft's block entity type; its name lives in BuiltInRegistries.BLOCK_ENTITY_TYPE.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class BlockEntityType<T extends BlockEntity> {
    private final Factory<T> factory;

    public BlockEntityType(Factory<T> factory) {
        this.factory = factory;
    }

    public static <T extends BlockEntity> BlockEntityType<T> register(String id, Factory<T> factory) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.parse(id),
                new BlockEntityType<>(factory));
    }

    /**
     * Takes only a position, unlike Minecraft's create, which also needs the block state there.
     */
    public T create(BlockPos pos) {
        return factory.create(pos);
    }

    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        T create(BlockPos pos);
    }
}
