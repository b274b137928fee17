// Stand-in for the Hytale server: packet setting the weather a client shows.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Packet;

public class UpdateWeather implements Packet {

    public int weatherIndex;
    public float transitionSeconds;

    public UpdateWeather(int weatherIndex, float transitionSeconds) {
        this.weatherIndex = weatherIndex;
        this.transitionSeconds = transitionSeconds;
    }
}
