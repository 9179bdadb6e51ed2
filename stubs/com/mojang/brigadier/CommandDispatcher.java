// Replacement for Brigadier's CommandDispatcher (Brigadier is not served): parses and runs lines against the tree.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Holds the command tree; parses, runs and completes lines whose words are split by single spaces. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Builds the command and adds it under the root (replacing one of the same name). */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public ParseResults<S> parse(String command, S source) {
        ParseResults<S> start = new ParseResults<>(command, source, List.of(), Map.of(), null, 0, root, null,
                Map.of());
        return parseChildren(start, new StringReader(command));
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs the command of the last node parsed; throws if the line was not fully understood. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        String input = parse.input;
        if (parse.cursor < input.length()) {
            if (parse.exceptions.size() == 1) {
                throw parse.exceptions.values().iterator().next();
            }
            if (parse.nodes.isEmpty()) {
                throw new CommandSyntaxException("Unknown or incomplete command", input, wordEnd(input, 0));
            }
            throw new CommandSyntaxException("Incorrect argument for command", input,
                    wordEnd(input, parse.cursor + 1));
        }
        if (parse.command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return parse.command.run(parse.getContext());
    }

    /** Completions for the last (possibly empty) word of the parsed line. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.input;
        ParseResults<S> at = parse;
        if (at.cursor == input.length() && at.previous != null) {
            at = at.previous; // the last word was read whole: offer it and its siblings
        }
        int start = at.nodes.isEmpty() ? 0 : at.cursor + 1;
        String typed = input.substring(start).toLowerCase(Locale.ROOT);
        SuggestionsBuilder literals = new SuggestionsBuilder(input, start);
        List<CompletableFuture<Suggestions>> parts = new ArrayList<>();
        for (CommandNode<S> child : at.next.getChildren()) {
            if (!child.canUse(at.source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode) {
                if (child.getName().toLowerCase(Locale.ROOT).startsWith(typed)) {
                    literals.suggest(child.getName());
                }
            } else if (child instanceof ArgumentCommandNode<S, ?> argument
                    && argument.getSuggestionProvider() != null) {
                parts.add(provide(argument.getSuggestionProvider(), at, input, start));
            }
        }
        parts.add(literals.buildFuture());
        return CompletableFuture.allOf(parts.toArray(new CompletableFuture<?>[0])).thenApply(done -> {
            SuggestionsBuilder all = new SuggestionsBuilder(input, start);
            for (CompletableFuture<Suggestions> part : parts) {
                for (Suggestion suggestion : part.join().getList()) {
                    all.suggest(suggestion.getText());
                }
            }
            return all.build();
        });
    }

    /** Asks one provider; a failing provider counts as offering nothing. */
    private CompletableFuture<Suggestions> provide(SuggestionProvider<S> provider, ParseResults<S> at, String input,
            int start) {
        Suggestions none = new SuggestionsBuilder(input, start).build();
        // Real Brigadier turns only a CommandSyntaxException from a provider into no suggestions;
        // this stub also swallows runtime exceptions, null futures and futures that fail.
        try {
            return provider.getSuggestions(at.getContext(), new SuggestionsBuilder(input, start))
                    .handle((result, error) -> result == null ? none : result);
        } catch (CommandSyntaxException | RuntimeException e) { // also a null future
            return CompletableFuture.completedFuture(none);
        }
    }

    /** Reads the children of {@code here.next} from the reader's cursor, keeping the branch that gets furthest. */
    private ParseResults<S> parseChildren(ParseResults<S> here, StringReader reader) {
        int start = reader.getCursor();
        if (!reader.canRead()) {
            return here;
        }
        String input = reader.getString();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : candidates(here.next, here.source, input, start)) {
            reader.setCursor(start);
            Object value;
            try {
                value = child.parse(reader);
                // Real Brigadier reports trailing text after an argument as "Expected whitespace
                // to end one argument, but found trailing data"; this stub reports it as
                // "Incorrect argument for command".
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Incorrect argument for command", input,
                            wordEnd(input, reader.getCursor()));
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            ParseResults<S> result = here.step(child, value, reader.getCursor());
            if (reader.getCursor() + 1 < input.length()) {
                reader.skip(); // the space; then the next word
                result = parseChildren(result, reader);
            }
            if (best == null || better(result, best)) {
                best = result;
            }
        }
        return best != null ? best : here.withExceptions(errors);
    }

    /** The usable literal naming the next word, or else all usable argument children. */
    private List<CommandNode<S>> candidates(CommandNode<S> parent, S source, String input, int start) {
        String word = input.substring(start, wordEnd(input, start));
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode) {
                if (child.getName().equals(word)) {
                    return List.of(child);
                }
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }

    /** A runnable complete parse wins, then the one that read further. */
    private boolean better(ParseResults<S> a, ParseResults<S> b) {
        boolean aRuns = a.cursor == a.input.length() && a.command != null;
        boolean bRuns = b.cursor == b.input.length() && b.command != null;
        if (aRuns != bRuns) {
            return aRuns;
        }
        return a.cursor > b.cursor;
    }

    private static int wordEnd(String input, int from) {
        int space = input.indexOf(' ', Math.min(from, input.length()));
        return space < 0 ? input.length() : space;
    }
}
