// Stand-in for the Hytale server: what every command has (name, description, aliases, sub-commands, arguments).
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The arguments are kept in declaration order. To run a command, fill a {@link CommandContext}
 * (see {@link Argument#parseInto}) and call {@link #run}.
 */
public abstract class AbstractCommand {

    private final String name;
    private final String description;
    private final List<String> aliases = new ArrayList<>();
    private final List<AbstractCommand> subCommands = new ArrayList<>();
    private final List<Argument<?>> arguments = new ArrayList<>();
    private boolean permissionRequired = true;

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /** After this call the command needs no permission node. */
    public void requireNoPermission() {
        permissionRequired = false;
    }

    public void addSubCommand(AbstractCommand command) {
        subCommands.add(command);
    }

    public void addAliases(String... names) {
        Collections.addAll(aliases, names);
    }

    public <T> RequiredArg<T> withRequiredArg(String name, String description, ArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, description, type);
        arguments.add(arg);
        return arg;
    }

    public <T> DefaultArg<T> withDefaultArg(String name, String description, ArgumentType<T> type,
                                            T defaultValue, String defaultDescription) {
        DefaultArg<T> arg = new DefaultArg<>(name, description, type, defaultValue, defaultDescription);
        arguments.add(arg);
        return arg;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getAliases() {
        return Collections.unmodifiableList(aliases);
    }

    public List<AbstractCommand> getSubCommands() {
        return Collections.unmodifiableList(subCommands);
    }

    public List<Argument<?>> getArguments() {
        return Collections.unmodifiableList(arguments);
    }

    public boolean isPermissionRequired() {
        return permissionRequired;
    }

    /** Runs this command (not a sub-command) with the context's argument values; completes when done. */
    public abstract CompletableFuture<Void> run(CommandContext context);
}
