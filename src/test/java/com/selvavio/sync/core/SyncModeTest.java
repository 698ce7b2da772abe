/*
 * Covers SyncMode.parse: input is trimmed of whitespace, tabs included, and matched regardless of
 * case, while an unknown or blank name throws IllegalArgumentException.
 */
package com.selvavio.sync.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SyncModeTest {
    @Test
    void parseTrimsAndIgnoresCase() {
        assertEquals(SyncMode.ENFORCE, SyncMode.parse(" enforce\t"));
        assertEquals(SyncMode.OBSERVE, SyncMode.parse("Observe"));
    }

    @Test
    void unknownNameThrows() {
        assertThrows(IllegalArgumentException.class, () -> SyncMode.parse("on"));
        assertThrows(IllegalArgumentException.class, () -> SyncMode.parse(" "));
    }
}
