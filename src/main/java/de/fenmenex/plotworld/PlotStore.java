/*
 * Keeps claimed plots in a concurrent map keyed by PlotData.key(px, pz), and loads and saves them
 * as one pretty-printed JSON file. load replaces the map's contents with the file's, filling null
 * trusted, banned and weather fields. save writes a copy of the map to a .tmp sibling, then moves
 * it over the real file. Lookups, ownership queries and merge-group queries read the live map, so
 * put and remove take effect at once but reach disk only on the next save.
 */
package de.fenmenex.plotworld;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlotStore {
    private static final Type MAP_TYPE = new TypeToken<HashMap<String, PlotData>>(){}.getType();

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;

    private final Map<String, PlotData> plots = new ConcurrentHashMap<>();

    public PlotStore(Path file) {
        this.file = file;
    }

    public void load() {
        // Clearing first means a missing, blank or unreadable file leaves the store empty rather
        // than holding on to earlier entries.
        plots.clear();
        try {
            if (!Files.exists(file)) return;

            String json = Files.readString(file);
            if (json == null || json.isBlank()) return;

            Map<String, PlotData> loaded = gson.fromJson(json, MAP_TYPE);
            if (loaded == null) return;

            for (Map.Entry<String, PlotData> e : loaded.entrySet()) {
                PlotData p = e.getValue();
                if (p == null) continue;

                // Null-Safety
                if (p.trusted == null) p.trusted = new ArrayList<>();
                if (p.banned == null) p.banned = new ArrayList<>();
                if (p.weather == null) p.weather = "";

                // The entry keeps the key exactly as it appears in the file; it is not recomputed
                // from p.key().
                plots.put(e.getKey(), p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The unreadable file is copied aside, so the next save cannot take its plots with it.
            try { Files.copy(file, Paths.get(file + ".unreadable"), StandardCopyOption.REPLACE_EXISTING); } catch (Exception ignored) {}
        }
    }

    /**
     * Synchronized so that two concurrent saves never write the same .tmp file at once.
     */
    public synchronized void save() {
        try {
            Path parent = file.getParent();
            if (parent != null) Files.createDirectories(parent);

            Path tmp = Paths.get(file.toString() + ".tmp");

            // The map is copied into a plain HashMap so that Gson serializes a fixed set of
            // entries under the declared MAP_TYPE while other threads may still modify the live
            // map.
            String json = gson.toJson(new HashMap<>(plots), MAP_TYPE);
            Files.writeString(tmp, json);

            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception ignored) {
                // This fallback is for file systems that reject ATOMIC_MOVE; the plain replace
                // still swaps in the complete file.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --- API ---
    public PlotData get(int px, int pz) {
        return plots.get(PlotData.key(px, pz));
    }

    public boolean isClaimed(int px, int pz) {
        return plots.containsKey(PlotData.key(px, pz));
    }

    public void put(PlotData plot) {
        plots.put(plot.key(), plot);
    }

    public void remove(int px, int pz) {
        plots.remove(PlotData.key(px, pz));
    }

    public List<PlotData> ownedBy(String ownerUuid) {
        List<PlotData> out = new ArrayList<>();
        for (PlotData p : plots.values()) if (p.isOwner(ownerUuid)) out.add(p);
        // FIFO: ältestes zuerst, Tie-Break Key.
        out.sort((a, b) -> a.claimedAt != b.claimedAt
                ? Long.compare(a.claimedAt, b.claimedAt)
                : a.key().compareTo(b.key()));
        return out;
    }

    /**
     * Alle Plots, die mit {@code p} in einer Gruppe liegen (inkl. {@code p} selbst).
     * Gruppen-lose Plots sind immer Gruppe eins -> {@code [p]}.
     */
    public List<PlotData> mergeGroup(PlotData p) {
        List<PlotData> out = new ArrayList<>();
        if (p == null) return out;
        // A null or blank group id counts as a group of one; otherwise every stored plot with the
        // same id is collected, so p itself appears only if it is in the store.
        if (p.mergeGroup == null || p.mergeGroup.isBlank()) { out.add(p); return out; }
        for (PlotData q : plots.values()) {
            if (p.mergeGroup.equals(q.mergeGroup)) out.add(q);
        }
        return out;
    }

    public Collection<PlotData> all() {
        // This is the live values view of the concurrent map, not a copy; changes to the store
        // show through it.
        return plots.values();
    }

    /** Frische Gruppen-ID fuer einen neuen Zusammenschluss. */
    public static String newGroupId() {
        return java.util.UUID.randomUUID().toString();
    }
}
