package de.fenmenex.plotworld;

import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import javax.annotation.Nonnull;

/**
 * Shared base for the plugin's non-player commands. {@link CommandBase#requireNoPermission} drops
 * the permission node, so access is decided by the checks inside each command.
 */
abstract class OpenCommandBase extends CommandBase {

    OpenCommandBase(@Nonnull String name, @Nonnull String description) {
        super(name, description);
        // Without this call the command keeps its default permission node; after it, every
        // subclass must check access itself.
        requireNoPermission();
    }
}
