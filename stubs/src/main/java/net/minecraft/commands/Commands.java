// Stand-in (stubs/): Minecraft's command registry. Building it posts RegisterCommandsEvent, as the
// game does when it loads its commands.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // Only commands added by event listeners exist here; Minecraft's constructor also
        // registers the vanilla commands.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line (a leading "/" is dropped); every failure reaches the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException failure) {
            // Vanilla sends the raw message and then a second line showing where parsing stopped;
            // here getMessage() goes out as one line.
            source.sendFailure(Component.literal(failure.getMessage()));
        } catch (RuntimeException failure) {
            LogUtils.getLogger().error("Command exception: /{}", line, failure);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    /** The completions offered for a partly typed command line. */
    public List<String> suggestions(CommandSourceStack source, String command) {
        return dispatcher.getCompletionSuggestions(dispatcher.parse(command, source)).join()
                .getList().stream().map(Suggestion::getText).toList();
    }
}
