// Stand-in (stubs/): nameless root of the command tree, a plain replacement of brigadier's class of that name.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() {
        return "";
    }
}
