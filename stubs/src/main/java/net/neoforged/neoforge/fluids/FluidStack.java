// Stand-in (stubs/): NeoForge's fluid stack, reduced to a fluid name and an amount.
package net.neoforged.neoforge.fluids;

public record FluidStack(String fluid, int amount) {
    public FluidStack copy() {
        return new FluidStack(fluid, amount);
    }
}
