// Stand-in (stubs/): Mekanism's block range in one dimension.
package mekanism.common.lib.math;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record Range3D(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax, ResourceKey<Level> dimension) {
}
