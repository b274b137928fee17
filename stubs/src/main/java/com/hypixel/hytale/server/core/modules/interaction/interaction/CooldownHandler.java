// Stand-in for the Hytale server: tracks interaction cooldowns of an entity.
package com.hypixel.hytale.server.core.modules.interaction.interaction;

public class CooldownHandler {

    public CooldownHandler() {
    }
}
