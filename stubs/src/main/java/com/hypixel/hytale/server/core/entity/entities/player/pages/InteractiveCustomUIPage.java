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

import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonString;

/**
 * Every build and update that the client takes is recorded as an {@link Update}: the first one
 * (clear = true) comes from {@link PageManager#openCustomPage}, later ones from {@link #sendUpdate}.
 */
public abstract class InteractiveCustomUIPage<T> {

    private final PlayerRef playerRef;
    private final CustomPageLifetime lifetime;
    private final BuilderCodec<T> eventDataCodec;
    private final List<Update> updates = new CopyOnWriteArrayList<>();
    /** The client's element tree of this page, once an update was taken. */
    @Nullable
    private UiPageModel model;

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> eventDataCodec) {
        this.playerRef = playerRef;
        this.lifetime = lifetime;
        this.eventDataCodec = eventDataCodec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder commandBuilder, UIEventBuilder eventBuilder,
                               Store<EntityStore> store);

    public abstract void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data);

    /**
     * Sends an update to the open page. One that appends a layout no asset pack holds, or sets, clears,
     * appends into or binds an element that no appended layout holds, is refused as a client refuses
     * it: a line says why, and neither the update nor the page changes.
     */
    protected void sendUpdate(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, boolean clear) {
        offer(commandBuilder, eventBuilder, clear);
    }

    /**
     * Checks the commands and bindings against the page's elements (a fresh page when {@code clear})
     * and records them as an {@link Update} if the client takes them; returns whether it does.
     */
    boolean offer(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, boolean clear) {
        synchronized (updates) {
            UiPageModel next = clear || model == null ? new UiPageModel() : model.copy();
            String refused = next.apply(commandBuilder, eventBuilder);
            if (refused != null) {
                System.out.println("[page " + playerRef.getUsername() + "] " + getClass().getSimpleName()
                        + (clear ? " refused: " : " update refused: ") + refused);
                return false;
            }
            model = next;
            updates.add(new Update(commandBuilder, eventBuilder, clear));
            return true;
        }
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
