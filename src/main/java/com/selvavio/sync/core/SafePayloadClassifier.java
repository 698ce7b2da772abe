/*
 * Maps channel identifiers, given as plain strings or namespaced resource locations, to a
 * PayloadKind. Any channel outside the fixed set of four gives null or empty.
 */
package com.selvavio.sync.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class SafePayloadClassifier {
    private SafePayloadClassifier() {
    }

    public static Optional<PayloadKind> classify(String channel) {
        return Optional.ofNullable(classifyOrNull(channel));
    }

    public static PayloadKind classifyOrNull(String channel) {
        // Matching is exact and case-sensitive, and a null channel throws NullPointerException.
        return switch (channel) {
            case "mekanism:fluid_network" -> PayloadKind.FLUID_NETWORK;
            case "mekanism:chemical_network" -> PayloadKind.CHEMICAL_NETWORK;
            case "mekanism:update_tile" -> PayloadKind.MEK_TILE;
            case "mekanism:network_scale" -> PayloadKind.NETWORK_SCALE;
            default -> null;
        };
    }

    public static PayloadKind classifyOrNull(ResourceLocation channel) {
        // The namespace must match before the path is compared against the same four names.
        if (!"mekanism".equals(channel.getNamespace())) {
            return null;
        }
        return switch (channel.getPath()) {
            case "fluid_network" -> PayloadKind.FLUID_NETWORK;
            case "chemical_network" -> PayloadKind.CHEMICAL_NETWORK;
            case "update_tile" -> PayloadKind.MEK_TILE;
            case "network_scale" -> PayloadKind.NETWORK_SCALE;
            default -> null;
        };
    }

    /**
     * Accepts all or nothing: an empty list, more than maximum channels, or any unknown channel
     * gives empty, for example 33 channels with maximum 32. Success returns an unmodifiable copy.
     */
    public static Optional<List<PayloadKind>> classifyBundle(List<String> channels, int maximum) {
        if (channels.isEmpty() || channels.size() > maximum) {
            return Optional.empty();
        }
        List<PayloadKind> result = new ArrayList<>(channels.size());
        for (String channel : channels) {
            PayloadKind kind = classifyOrNull(channel);
            if (kind == null) {
                return Optional.empty();
            }
            result.add(kind);
        }
        return Optional.of(List.copyOf(result));
    }
}
