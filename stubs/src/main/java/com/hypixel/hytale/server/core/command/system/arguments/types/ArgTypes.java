// Stand-in for the Hytale server: the argument types commands declare.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

public final class ArgTypes {

    public static final ArgumentType<String> STRING = new ArgumentType<>("string", token -> token);
    public static final ArgumentType<Integer> INTEGER = new ArgumentType<>("integer", token -> Integer.valueOf(token.trim()));
    public static final ArgumentType<Boolean> BOOLEAN = new ArgumentType<>("boolean", ArgTypes::parseBoolean);
    /** An online player by username (exact first, then ignoring case); null if none is online. */
    public static final ArgumentType<PlayerRef> PLAYER_REF = new ArgumentType<>("player", ArgTypes::findPlayer);

    private ArgTypes() {
    }

    private static Boolean parseBoolean(String token) {
        String t = token.trim();
        if (t.equalsIgnoreCase("true")) return Boolean.TRUE;
        if (t.equalsIgnoreCase("false")) return Boolean.FALSE;
        throw new IllegalArgumentException("Not a boolean: " + token);
    }

    private static PlayerRef findPlayer(String token) {
        Universe universe = Universe.get();
        PlayerRef exact = universe.getPlayerByUsername(token, NameMatching.EXACT);
        if (exact != null) return exact;
        for (PlayerRef player : universe.getPlayers()) {
            if (player.getUsername().equalsIgnoreCase(token)) return player;
        }
        return null;
    }
}
