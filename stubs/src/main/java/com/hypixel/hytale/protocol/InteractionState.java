// Stand-in for the Hytale server: the outcome state of an interaction run.
package com.hypixel.hytale.protocol;

public enum InteractionState {
    Finished,
    Failed
}
