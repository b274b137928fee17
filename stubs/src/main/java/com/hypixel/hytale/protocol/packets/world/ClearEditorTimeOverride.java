// Stand-in for the Hytale server: packet ending a client-side time override.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Packet;

public class ClearEditorTimeOverride implements Packet {

    public ClearEditorTimeOverride() {
    }
}
