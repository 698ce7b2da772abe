// Stand-in (stubs/): Minecraft's ticking block entity: ticked by its level while its chunk ticks.
package net.minecraft.world.level.block.entity;

public interface TickingBlockEntity {
    void tick();
}
