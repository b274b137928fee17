// Stand-in for the Hytale server: who runs a command (a player or the console).
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.UUID;

import javax.annotation.Nullable;

public interface CommandSender {

    @Nullable
    UUID getUuid();

    void sendMessage(Message message);
}
