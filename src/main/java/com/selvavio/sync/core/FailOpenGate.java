/*
 * Runs an enqueue decision and, on any RuntimeException, reports it and answers false, so a
 * failure never cancels the original action.
 */
package com.selvavio.sync.core;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class FailOpenGate {
    private FailOpenGate() {
    }

    public static boolean shouldCancel(BooleanSupplier enqueue, Consumer<RuntimeException> onFailure) {
        try {
            return enqueue.getAsBoolean();
        } catch (RuntimeException exception) {
            onFailure.accept(exception);
            return false;
        }
    }
}
