/*
 * Checks that SafePayloadClassifier maps the channel names listed in PayloadKind and nothing else,
 * whether given as strings or as parsed ResourceLocations, and that a bundle is classified only
 * when every entry is known and the count fits the limit.
 */
package com.selvavio.sync.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class SafePayloadClassifierTest {
    @Test
    void onlyKnownChannelStringsMapToKinds() {
        for (PayloadKind kind : PayloadKind.values()) {
            // Every kind's channel must classify back to that kind, so a kind added without a
            // matching channel fails here.
            assertEquals(Optional.of(kind), SafePayloadClassifier.classify(kind.channel()));
        }
        assertEquals(Optional.empty(), SafePayloadClassifier.classify("mekanism:other"));
        // Matching is case-sensitive: the same text with a capital first letter is unknown.
        assertNull(SafePayloadClassifier.classifyOrNull("Mekanism:update_tile"));
    }

    @Test
    void locationNeedsExactMekanismNamespace() {
        for (PayloadKind kind : PayloadKind.values()) {
            assertEquals(kind, SafePayloadClassifier.classifyOrNull(ResourceLocation.parse(kind.channel())));
        }
        // A namespace that only begins with the expected one is rejected, even with a known path.
        assertNull(SafePayloadClassifier.classifyOrNull(ResourceLocation.parse("mekanism_extras:update_tile")));
        assertNull(SafePayloadClassifier.classifyOrNull(ResourceLocation.parse("mekanism:other")));
    }

    @Test
    void bundleKeepsOrderAndIsUnmodifiable() {
        List<PayloadKind> kinds = SafePayloadClassifier.classifyBundle(
                List.of("mekanism:network_scale", "mekanism:fluid_network"), 2).orElseThrow();
        assertEquals(List.of(PayloadKind.NETWORK_SCALE, PayloadKind.FLUID_NETWORK), kinds);
        // The returned list cannot be changed by callers.
        assertThrows(UnsupportedOperationException.class, () -> kinds.add(PayloadKind.MEK_TILE));
    }

    @Test
    void bundleIsAllOrNothing() {
        String tile = "mekanism:update_tile";
        // An empty list, three entries over a limit of 2, or one unknown entry each give an empty
        // result instead of a partial list.
        assertEquals(Optional.empty(), SafePayloadClassifier.classifyBundle(List.of(), 2));
        assertEquals(Optional.empty(), SafePayloadClassifier.classifyBundle(List.of(tile, tile, tile), 2));
        assertEquals(Optional.empty(), SafePayloadClassifier.classifyBundle(List.of(tile, "mekanism:x"), 2));
    }
}
