// Stand-in for the Hytale server: one execution of a command (sender, argument values, replies).
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

/** Replies are recorded here and also passed to the sender. */
public class CommandContext {

    @Nullable
    private final CommandSender sender;
    private final Map<Argument<?>, Object> values = new ConcurrentHashMap<>();
    private final List<Message> messages = new CopyOnWriteArrayList<>();

    public CommandContext(@Nullable CommandSender sender) {
        this.sender = sender;
    }

    public void sendMessage(Message message) {
        messages.add(message);
        if (sender != null) sender.sendMessage(message);
    }

    public boolean isPlayer() {
        return sender instanceof PlayerRef;
    }

    @Nullable
    public CommandSender sender() {
        return sender;
    }

    /** Sets a parsed argument value (a null value leaves the argument unset). */
    public <T> void setArgument(Argument<T> argument, @Nullable T value) {
        if (value == null) values.remove(argument);
        else values.put(argument, value);
    }

    public boolean hasArgument(Argument<?> argument) {
        return values.containsKey(argument);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getArgument(Argument<T> argument) {
        return (T) values.get(argument);
    }

    /** Every message sent through this context, in order. */
    public List<Message> getMessages() {
        return Collections.unmodifiableList(messages);
    }
}
