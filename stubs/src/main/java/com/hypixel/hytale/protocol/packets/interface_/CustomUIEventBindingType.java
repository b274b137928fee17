// Stand-in for the Hytale server: which UI element event a binding reacts to.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating
}
