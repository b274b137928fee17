package de.fenmenex.plotworld;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nullable;

/** Shared protection helpers. */
final class PlotProtection {

    private PlotProtection() {}

    /** Show the denial {@code reason} to {@code ref}, if it is a real player. */
    static void deny(@Nullable PlayerRef ref, String reason) {
        // A null ref sends nothing, so callers can pass a missing player without checking.
        if (ref != null) ref.sendMessage(Message.raw(reason));
    }
}
