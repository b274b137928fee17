// Stand-in for the Hytale server: the connection of a player in game.
package com.hypixel.hytale.server.core.io.handlers.game;

import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public class GamePacketHandler extends PacketHandler {

    private final PlayerRef playerRef;

    public GamePacketHandler(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    @Override
    public String toString() {
        return playerRef.getUsername();
    }
}
