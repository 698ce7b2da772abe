/*
 * Three modes; parse trims and upper-cases, so " observe " gives OBSERVE.
 */
package com.selvavio.sync.core;

import java.util.Locale;

public enum SyncMode {
    OFF,
    OBSERVE,
    ENFORCE;

    public static SyncMode parse(String value) {
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
