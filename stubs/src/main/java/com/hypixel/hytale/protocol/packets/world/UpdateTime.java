// Stand-in for the Hytale server: packet with the world time.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Packet;

public class UpdateTime implements Packet {

    public UpdateTime() {
    }
}
