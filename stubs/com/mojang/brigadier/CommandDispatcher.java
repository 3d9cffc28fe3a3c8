// Stand-in for Brigadier (com.mojang:brigadier), which no registry here serves: holds the command tree,
// runs a typed command word by word and offers completions for a partial one.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";

    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Runs the input, typed without its slash. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S, ?> node = root;
        String rest = input;
        while (!rest.isEmpty()) {
            node = child(node, rest, context);
            if (node == null) throw new CommandSyntaxException(UNKNOWN);
            int space = rest.indexOf(' ');
            rest = takesRest(node) || space < 0 ? "" : rest.substring(space + 1);
        }
        if (node.getCommand() == null) throw new CommandSyntaxException(UNKNOWN);
        return node.getCommand().run(context);
    }

    /** Completions for the last, unfinished part of the input, typed without its slash. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S, ?> node = root;
        int start = 0;
        try {
            while (input.indexOf(' ', start) >= 0) {
                ArgumentBuilder<S, ?> child = child(node, input.substring(start), context);
                if (child == null) return CompletableFuture.completedFuture(new Suggestions(List.of()));
                if (takesRest(child)) break;
                node = child;
                start = input.indexOf(' ', start) + 1;
            }
            SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            for (ArgumentBuilder<S, ?> child : node.getArguments()) {
                SuggestionProvider<S> provider = suggestionsProvider(child);
                if (child instanceof LiteralArgumentBuilder<?> literal) {
                    // This stub matches literals against the typed prefix with case, unlike
                    // Brigadier, which compares both in lower case.
                    if (literal.getLiteral().startsWith(builder.getRemaining())) builder.suggest(literal.getLiteral());
                } else if (provider != null) {
                    provider.getSuggestions(context, builder).join();
                }
            }
            return builder.buildFuture();
        } catch (CommandSyntaxException e) {
            return CompletableFuture.completedFuture(new Suggestions(List.of()));
        }
    }

    /** The child that reads the start of the text: a matching literal wins over an argument. */
    private ArgumentBuilder<S, ?> child(ArgumentBuilder<S, ?> node, String text, CommandContext<S> context)
            throws CommandSyntaxException {
        int space = text.indexOf(' ');
        String word = space < 0 ? text : text.substring(0, space);
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) return child;
        }
        // Only the first argument child is tried, and its parse error is thrown at once; Brigadier
        // tries every argument child and keeps the best parse.
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                context.putArgument(argument.getName(),
                        argument.getType().parse(argument.getType().takesRest() ? text : word));
                return child;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <S> SuggestionProvider<S> suggestionsProvider(ArgumentBuilder<S, ?> node) {
        return node instanceof RequiredArgumentBuilder<?, ?> argument
                ? (SuggestionProvider<S>) argument.getSuggestionsProvider() : null;
    }

    private static boolean takesRest(ArgumentBuilder<?, ?> node) {
        return node instanceof RequiredArgumentBuilder<?, ?> argument && argument.getType().takesRest();
    }
}
