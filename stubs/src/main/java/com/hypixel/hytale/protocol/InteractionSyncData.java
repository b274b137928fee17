// Stand-in for the Hytale server: the state of an interaction shared between server and client.
package com.hypixel.hytale.protocol;

import javax.annotation.Nullable;

public class InteractionSyncData {

    @Nullable
    public InteractionState state;
    @Nullable
    public BlockFace blockFace;

    public InteractionSyncData() {
    }
}
