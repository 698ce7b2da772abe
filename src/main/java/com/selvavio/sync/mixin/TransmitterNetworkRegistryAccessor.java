/*
 * Mixin accessor that exposes the static networks set of Mekanism's TransmitterNetworkRegistry;
 * the body runs, throwing AssertionError, only if the mixin was not applied.
 */
package com.selvavio.sync.mixin;

import java.util.Set;

import mekanism.common.lib.transmitter.DynamicNetwork;
import mekanism.common.lib.transmitter.TransmitterNetworkRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = TransmitterNetworkRegistry.class, remap = false)
public interface TransmitterNetworkRegistryAccessor {
    @Accessor(value = "networks", remap = false)
    static Set<DynamicNetwork<?, ?, ?>> selvavio$getNetworks() {
        throw new AssertionError("Mixin accessor was not applied");
    }
}
