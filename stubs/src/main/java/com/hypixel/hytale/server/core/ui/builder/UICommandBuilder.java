// Stand-in for the Hytale server: records UI document commands for a client.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class UICommandBuilder {

    /** One recorded command; unused parts are null. */
    public record Command(Type type, @Nullable String selector, @Nullable Object value) {
    }

    public enum Type { APPEND, SET, CLEAR }

    private final List<Command> commands = new ArrayList<>();

    public UICommandBuilder() {
    }

    /** Appends a document at the root. */
    public UICommandBuilder append(String documentPath) {
        commands.add(new Command(Type.APPEND, null, documentPath));
        return this;
    }

    /** Appends a document into the selected element. */
    public UICommandBuilder append(String selector, String documentPath) {
        commands.add(new Command(Type.APPEND, selector, documentPath));
        return this;
    }

    public UICommandBuilder set(String selector, String value) {
        commands.add(new Command(Type.SET, selector, value));
        return this;
    }

    public UICommandBuilder set(String selector, boolean value) {
        commands.add(new Command(Type.SET, selector, value));
        return this;
    }

    public UICommandBuilder set(String selector, Message value) {
        commands.add(new Command(Type.SET, selector, value));
        return this;
    }

    public UICommandBuilder clear(String selector) {
        commands.add(new Command(Type.CLEAR, selector, null));
        return this;
    }

    public List<Command> getCommands() {
        return Collections.unmodifiableList(commands);
    }
}
