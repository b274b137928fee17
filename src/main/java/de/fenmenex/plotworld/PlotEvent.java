/*
 * Carries the fields of a GUI page event. CODEC fills them by key, so the "Action" and "Name"
 * entries that the pages put into EventData arrive in action and name. A key missing from an event
 * leaves its field null, which is why handlers check action and name before using them.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/** Event payload for the plot GUI pages. */
final class PlotEvent {
    @Nonnull
    public static final BuilderCodec<PlotEvent> CODEC = BuilderCodec.builder(PlotEvent.class, PlotEvent::new)
                    .append(new KeyedCodec<>("Action", Codec.STRING), (o, v) -> o.action = v, o -> o.action).add()
                    .append(new KeyedCodec<>("Plot", Codec.STRING), (o, v) -> o.plot = v, o -> o.plot).add()
                    .append(new KeyedCodec<>("Name", Codec.STRING), (o, v) -> o.name = v, o -> o.name).add()
                    .append(new KeyedCodec<>("@PlayerName", Codec.STRING, true), (o, v) -> o.playerName = v, o -> o.playerName).add()
            .build();

    public String action;
    public String plot;
    public String name;
    public String playerName;

    public PlotEvent() {}
}
