// Stand-in for the Hytale server: the base class of a plugin.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

/** The host drives the lifecycle with {@link #setupPlugin}, {@link #startPlugin} and {@link #shutdownPlugin}. */
public abstract class JavaPlugin {

    private final JavaPluginInit init;
    private final EventRegistry eventRegistry = new EventRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public final void setupPlugin() {
        setup();
    }

    public final void startPlugin() {
        start();
    }

    public final void shutdownPlugin() {
        shutdown();
    }

    public Path getDataDirectory() {
        return init.getDataDirectory();
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    /** Systems registered here run in every world's entity store. */
    public ComponentRegistry<EntityStore> getEntityStoreRegistry() {
        return EntityStore.REGISTRY;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }
}
