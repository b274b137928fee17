// Stand-in for the Hytale server: a packet sent to a client.
package com.hypixel.hytale.protocol;

public interface Packet {
}
