// Stand-in for the Hytale server: a command argument with a default value.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

public class DefaultArg<T> extends Argument<T> {

    private final T defaultValue;
    private final String defaultDescription;

    public DefaultArg(String name, String description, ArgumentType<T> type, T defaultValue, String defaultDescription) {
        super(name, description, type);
        this.defaultValue = defaultValue;
        this.defaultDescription = defaultDescription;
    }

    /** The parsed value, or the default if the context has none. */
    @Override
    public T get(CommandContext context) {
        return context.hasArgument(this) ? context.getArgument(this) : defaultValue;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public String getDefaultDescription() {
        return defaultDescription;
    }
}
