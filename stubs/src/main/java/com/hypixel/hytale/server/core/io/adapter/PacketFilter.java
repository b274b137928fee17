// Stand-in for the Hytale server: decides whether an outgoing packet is dropped.
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.io.PacketHandler;

@FunctionalInterface
public interface PacketFilter {

    /** True drops the packet. */
    boolean test(PacketHandler handler, Packet packet);
}
