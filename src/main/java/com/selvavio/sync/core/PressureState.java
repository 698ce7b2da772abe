/*
 * Pressure levels set by PressureController and read by PressurePolicy.
 */
package com.selvavio.sync.core;

public enum PressureState {
    NORMAL,
    PRESSURE,
    CRITICAL,
    RECOVERY
}
