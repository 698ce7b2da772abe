// Stand-in (stubs/): command parse/execution failure, a plain replacement of brigadier's class of that name.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (input == null || cursor < 0) {
            return message;
        }
        // No "..." is put before text cut to ten characters, unlike brigadier.
        int end = Math.min(cursor, input.length());
        return message + " at position " + cursor + ": "
            + input.substring(Math.max(0, end - 10), end) + "<--[HERE]";
    }
}
