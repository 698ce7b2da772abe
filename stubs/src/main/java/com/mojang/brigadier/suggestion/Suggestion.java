// Stand-in (stubs/): one completion text, a plain replacement of brigadier's class of that name.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final String text;

    public Suggestion(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
