/*
 * Prints the claimed plot the player stands on: its grid coordinates, owner name, comma-joined
 * trusted and banned names, and the merge-group size for merged plots. Finding the plot is left to
 * PlotCommand.currentClaimed, which gets the command context and returns null when no plot
 * applies. In that case this command prints nothing itself.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

class PlotInfoCommand extends OpenPlayerCommand {
    private final FenmenexPlotWorld plugin;

    PlotInfoCommand(FenmenexPlotWorld plugin) { super("info", "Info about the plot you stand on"); this.plugin = plugin; }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        PlotData p = PlotCommand.currentClaimed(plugin, ctx, store, ref, world);
        if (p == null) return;
        ctx.sendMessage(Message.raw("=== Plot (" + p.px + "," + p.pz + ") ==="));
        ctx.sendMessage(Message.raw("Owner: " + p.ownerName));
        StringBuilder trusted = new StringBuilder();
        // A separator is added only before the second and later names, so entries a and b give "a,
        // b" with no trailing comma.
        for (PlotData.Entry e : p.trusted) { if (trusted.length() > 0) trusted.append(", "); trusted.append(e.name); }
        // An empty list prints "-" rather than an empty field.
        ctx.sendMessage(Message.raw("Trusted: " + (trusted.length() == 0 ? "-" : trusted)));
        StringBuilder banned = new StringBuilder();
        for (PlotData.Entry e : p.banned) { if (banned.length() > 0) banned.append(", "); banned.append(e.name); }
        ctx.sendMessage(Message.raw("Banned: " + (banned.length() == 0 ? "-" : banned)));
        // A null or whitespace-only merge group means the plot stands alone. Otherwise the count
        // shown is the size of the store's lookup of the plot's merge group.
        if (p.mergeGroup != null && !p.mergeGroup.isBlank()) {
            ctx.sendMessage(Message.raw("Merged: yes (" + plugin.store().mergeGroup(p).size()
                + " plots, shared trust/ban)"));
        }
    }
}
