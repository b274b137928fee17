// Stand-in for the Hytale server: a client connection's outgoing side.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Packets that no outbound filter drops are recorded as sent. */
public class PacketHandler {

    private final List<Packet> sent = new CopyOnWriteArrayList<>();

    public void write(Packet packet) {
        if (PacketAdapters.isDroppedOutbound(this, packet)) return;
        // In this stub a packet is only recorded and printed, unlike the Hytale server, which
        // sends it to the client.
        sent.add(packet);
        StringBuilder line = new StringBuilder("[packet " + this + "] " + packet.getClass().getSimpleName());
        for (Field field : packet.getClass().getFields()) {
            try {
                line.append(' ').append(field.getName()).append('=').append(field.get(packet));
            } catch (IllegalAccessException ignored) {
            }
        }
        System.out.println(line);
    }

    public List<Packet> getSentPackets() {
        return Collections.unmodifiableList(sent);
    }
}
