// Stand-in for the Hytale server: which input started an interaction.
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Primary,
    Secondary,
    Use
}
