/*
 * Lists four payload kinds, each with a priority level and a channel string. Fluid and chemical
 * share level 0, the only level PressurePolicy allows under critical pressure.
 */
package com.selvavio.sync.core;

public enum PayloadKind {
    FLUID_NETWORK(0, "mekanism:fluid_network"),
    CHEMICAL_NETWORK(0, "mekanism:chemical_network"),
    MEK_TILE(1, "mekanism:update_tile"),
    NETWORK_SCALE(2, "mekanism:network_scale");

    private final int priority;
    private final String channel;

    PayloadKind(int priority, String channel) {
        this.priority = priority;
        this.channel = channel;
    }

    public int priority() {
        return priority;
    }

    public String channel() {
        return channel;
    }
}
