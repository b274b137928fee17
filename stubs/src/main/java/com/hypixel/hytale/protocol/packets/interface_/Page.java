// Stand-in for the Hytale server: the built-in pages a player can have open.
package com.hypixel.hytale.protocol.packets.interface_;

public enum Page {
    None
}
