// Stand-in (stubs/): the success-or-error result of encoding and decoding, a plain replacement of DataFixerUpper's class of that name.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final Optional<R> result;
    private final Optional<Error<R>> error;

    private DataResult(Optional<R> result, Optional<Error<R>> error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(Optional.of(result), Optional.empty());
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return fail(message.get(), Optional.empty());
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partialResult) {
        return fail(message.get(), Optional.ofNullable(partialResult));
    }

    private static <R> DataResult<R> fail(String message, Optional<R> partialResult) {
        return new DataResult<>(Optional.empty(), Optional.of(new Error<>(message, partialResult)));
    }

    /** The result, only on success. */
    public Optional<R> result() {
        return result;
    }

    /** On error, reports the message to {@code onError} and returns the partial result, if any. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (result.isPresent()) {
            return result;
        }
        onError.accept(error.get().message());
        return error.get().partialResult();
    }

    public Optional<R> resultOrPartial() {
        return result.isPresent() ? result : error.get().partialResult();
    }

    public boolean isSuccess() {
        return result.isPresent();
    }

    public boolean isError() {
        return result.isEmpty();
    }

    public Optional<Error<R>> error() {
        return error;
    }

    /** Maps the result, or on error the partial result. */
    public <R2> DataResult<R2> map(Function<? super R, ? extends R2> function) {
        if (result.isPresent()) {
            return success(function.apply(result.get()));
        }
        Error<R> e = error.get();
        return fail(e.message(), e.partialResult().map(function));
    }

    /**
     * On success applies {@code function}. On error with a partial result applies it to the partial
     * and stays an error, joining both messages with "; " when the function fails too.
     */
    public <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> function) {
        if (result.isPresent()) {
            return function.apply(result.get());
        }
        Error<R> e = error.get();
        if (e.partialResult().isEmpty()) {
            return fail(e.message(), Optional.empty());
        }
        DataResult<R2> second = function.apply(e.partialResult().get());
        if (second.result.isPresent()) {
            return fail(e.message(), second.result);
        }
        Error<R2> e2 = second.error.get();
        return fail(e.message() + "; " + e2.message(), e2.partialResult());
    }

    public record Error<R>(String message, Optional<R> partialResult) {
    }
}
