// Stand-in for the Hytale server: packet overriding the time a client shows.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.InstantData;
import com.hypixel.hytale.protocol.Packet;

import javax.annotation.Nullable;

public class UpdateEditorTimeOverride implements Packet {

    @Nullable
    public InstantData gameTime;
    public boolean paused;

    public UpdateEditorTimeOverride() {
    }
}
