// Stand-in for the Hytale server: a command argument that must be given.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import javax.annotation.Nullable;

public class RequiredArg<T> extends Argument<T> {

    public RequiredArg(String name, String description, ArgumentType<T> type) {
        super(name, description, type);
    }

    /** The parsed value, or null if the context has none. */
    @Nullable
    @Override
    public T get(CommandContext context) {
        return context.getArgument(this);
    }
}
