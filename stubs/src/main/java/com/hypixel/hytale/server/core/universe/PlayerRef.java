// Stand-in for the Hytale server: an online player (also the player entity's component).
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.handlers.game.GamePacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

/** Chat messages sent to the player are recorded; the entity reference is set by the world it is in. */
public class PlayerRef implements CommandSender {

    private static final ComponentType<EntityStore, PlayerRef> TYPE =
            EntityStore.REGISTRY.registerComponent(PlayerRef.class, "PlayerRef", null);

    private final UUID uuid;
    private final String username;
    private final GamePacketHandler packetHandler;
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    @Nullable
    private volatile Ref<EntityStore> reference;
    @Nullable
    private volatile UUID worldUuid;

    public PlayerRef(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
        this.packetHandler = new GamePacketHandler(this);
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public void sendMessage(Message message) {
        messages.add(message);
        System.out.println("[to " + username + "] " + message.getRawText());
    }

    /** The player's entity, or null while the player is in no world. */
    @Nullable
    public Ref<EntityStore> getReference() {
        return reference;
    }

    @Nullable
    public UUID getWorldUuid() {
        return worldUuid;
    }

    /** The transform of the player's entity, or null while it has none. */
    @Nullable
    public Transform getTransform() {
        Ref<EntityStore> ref = reference;
        if (ref == null || !ref.isValid()) return null;
        TransformComponent transform = ref.getStore().getComponent(ref, TransformComponent.getComponentType());
        return transform != null ? transform.getTransform() : null;
    }

    public GamePacketHandler getPacketHandler() {
        return packetHandler;
    }

    /** Sets (or with nulls clears) the player's entity and the world it is in. */
    public void setReference(@Nullable Ref<EntityStore> reference, @Nullable UUID worldUuid) {
        this.reference = reference;
        this.worldUuid = worldUuid;
    }

    /** Every chat message sent to the player, in order. */
    public List<Message> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    @Override
    public String toString() {
        return username;
    }
}
