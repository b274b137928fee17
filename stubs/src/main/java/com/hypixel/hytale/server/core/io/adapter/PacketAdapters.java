// Stand-in for the Hytale server: the registered packet filters.
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.io.PacketHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PacketAdapters {

    private static final List<PacketFilter> OUTBOUND = new CopyOnWriteArrayList<>();

    private PacketAdapters() {
    }

    public static void registerOutbound(PacketFilter filter) {
        OUTBOUND.add(filter);
    }

    public static void deregisterOutbound(PacketFilter filter) {
        OUTBOUND.remove(filter);
    }

    /** True if any outbound filter drops the packet. */
    public static boolean isDroppedOutbound(PacketHandler handler, Packet packet) {
        for (PacketFilter filter : OUTBOUND) if (filter.test(handler, packet)) return true;
        return false;
    }
}
