// Stand-in for the Hytale server: a declared command argument.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import javax.annotation.Nullable;

public abstract class Argument<T> {

    private final String name;
    private final String description;
    private final ArgumentType<T> type;

    protected Argument(String name, String description, ArgumentType<T> type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    /** Parses a typed token with this argument's type and stores the value in the context. */
    public void parseInto(CommandContext context, String token) {
        context.setArgument(this, type.parse(token));
    }

    @Nullable
    public abstract T get(CommandContext context);
}
