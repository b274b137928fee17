// Stand-in for the Hytale server: the top-level commands a plugin registered.
package com.hypixel.hytale.server.core.command.system;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandRegistry {

    private final List<AbstractCommand> commands = new CopyOnWriteArrayList<>();

    public void registerCommand(AbstractCommand command) {
        commands.add(command);
    }

    public List<AbstractCommand> getCommands() {
        return Collections.unmodifiableList(commands);
    }
}
