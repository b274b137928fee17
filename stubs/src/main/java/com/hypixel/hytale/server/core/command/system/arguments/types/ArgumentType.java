// Stand-in for the Hytale server: how a typed token becomes an argument value.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

import javax.annotation.Nullable;

public final class ArgumentType<T> {

    private final String name;
    private final Function<String, T> parser;

    public ArgumentType(String name, Function<String, T> parser) {
        this.name = name;
        this.parser = parser;
    }

    public String getName() {
        return name;
    }

    /** Throws IllegalArgumentException if the token does not parse; may return null (e.g. no such player). */
    @Nullable
    public T parse(String token) {
        return parser.apply(token);
    }
}
