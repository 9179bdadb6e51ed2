// Replacement for Brigadier's CommandContext (Brigadier is not served): the source and parsed arguments of a command.
package com.mojang.brigadier.context;

import java.lang.invoke.MethodType;
import java.util.Map;

/** What a command sees: who runs it and its argument values by name. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() {
        return source;
    }

    /** The parsed value of an argument; IllegalArgumentException if missing or of another type. */
    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (!MethodType.methodType(clazz).wrap().returnType().isInstance(value)) { // also if missing
            throw new IllegalArgumentException("No " + clazz.getSimpleName() + " argument '" + name + "'");
        }
        return (V) value;
    }
}
