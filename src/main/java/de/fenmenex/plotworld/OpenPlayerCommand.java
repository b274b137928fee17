package de.fenmenex.plotworld;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;

import javax.annotation.Nonnull;

/**
 * Player variant of {@link OpenCommandBase}: an {@link AbstractPlayerCommand} without a permission
 * node, so access is decided by the checks inside each command.
 */
abstract class OpenPlayerCommand extends AbstractPlayerCommand {

    OpenPlayerCommand(@Nonnull String name, @Nonnull String description) {
        super(name, description);
        // Without this call the command keeps its default permission node; after it, every
        // subclass must check access itself.
        requireNoPermission();
    }
}
