// Stand-in for the Hytale server: a custom UI page that sends typed event data back to the server.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bson.BsonDocument;
import org.bson.BsonString;

/**
 * Every build and update is recorded as an {@link Update}: the first one (clear = true) comes from
 * {@link PageManager#openCustomPage}, later ones from {@link #sendUpdate}.
 */
public abstract class InteractiveCustomUIPage<T> {

    private final PlayerRef playerRef;
    private final CustomPageLifetime lifetime;
    private final BuilderCodec<T> eventDataCodec;
    private final List<Update> updates = new CopyOnWriteArrayList<>();

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> eventDataCodec) {
        this.playerRef = playerRef;
        this.lifetime = lifetime;
        this.eventDataCodec = eventDataCodec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder commandBuilder, UIEventBuilder eventBuilder,
                               Store<EntityStore> store);

    public abstract void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data);

    protected void sendUpdate(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, boolean clear) {
        updates.add(new Update(commandBuilder, eventBuilder, clear));
    }

    /** Decodes the key/value pairs of a UI event with the page's codec and passes them to handleDataEvent. */
    public void handleEvent(Ref<EntityStore> ref, Store<EntityStore> store, Map<String, String> data) {
        BsonDocument document = new BsonDocument();
        data.forEach((key, value) -> document.put(key, new BsonString(value)));
        handleDataEvent(ref, store, eventDataCodec.decode(document, new ExtraInfo()));
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public CustomPageLifetime getLifetime() {
        return lifetime;
    }

    public List<Update> getUpdates() {
        return Collections.unmodifiableList(updates);
    }

    /** One batch of UI commands and event bindings sent to the client. */
    public record Update(UICommandBuilder commands, UIEventBuilder events, boolean clear) {
    }
}
