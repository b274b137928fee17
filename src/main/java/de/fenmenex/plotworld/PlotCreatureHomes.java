/*
 * Keeps an in-memory concurrent map from entity UUID to a four-value array holding x, y, z and the
 * last-update time in milliseconds. The map is loaded from a JSON file at construction and written
 * back by saveIfDirty. set and remove raise a volatile dirty flag, and saveIfDirty clears it.
 * Saving prunes stale entries, writes a ".tmp" sibling and moves it over the file, raising the
 * flag again on failure.
 */
package de.fenmenex.plotworld;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persisted last home positions of plot creatures, keyed by entity UUID.
 * A load fault starts with an empty map. Entries unseen for 30 days are
 * pruned; a hard cap limits growth.
 */
final class PlotCreatureHomes {

    static final long SAVE_SECONDS = 30;
    /**
     * Thirty days is 2,592,000,000 ms, which exceeds the int maximum, so the 30L literal keeps the
     * product in long arithmetic.
     */
    private static final long PRUNE_MS = 30L * 24 * 3600 * 1000;
    private static final int HARD_CAP = 50_000;
    private static final Gson GSON = new Gson();
    private static final Type MAP_TYPE = new TypeToken<HashMap<String, double[]>>() {}.getType();

    private final Path file;
    private final ConcurrentHashMap<UUID, double[]> map = new ConcurrentHashMap<>(); // x, y, z, lastUpdated(ms)
    private volatile boolean dirty = false;

    PlotCreatureHomes(@Nonnull Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) {
                HashMap<String, double[]> loaded = GSON.fromJson(Files.readString(file), MAP_TYPE);
                long cutoff = System.currentTimeMillis() - PRUNE_MS;
                if (loaded != null) for (var e : loaded.entrySet()) {
                    double[] v = e.getValue();
                    // Entries with fewer than four values, or whose timestamp is older than the
                    // cutoff, are skipped. A malformed UUID key drops only that entry.
                    if (v == null || v.length < 4 || v[3] < cutoff) continue;
                    try { map.put(UUID.fromString(e.getKey()), v); } catch (Exception ignored) {}
                }
            }
        } catch (Exception e) {
            System.out.println("[FenmenexPlotWorld] creature-homes load failed (starting empty): " + e);
        }
    }

    /**
     * The stored array itself is returned, so later set calls change what a caller holds.
     */
    @Nullable double[] get(@Nonnull UUID uuid) { return map.get(uuid); }

    void set(@Nonnull UUID uuid, double x, double y, double z) {
        double[] existing = map.get(uuid);
        if (existing == null) {
            // At 50,000 entries, new UUIDs are ignored while existing ones still update.
            if (map.size() >= HARD_CAP) return;
            map.put(uuid, new double[]{ x, y, z, System.currentTimeMillis() });
            dirty = true;
            return;
        }
        // only a block-level move marks the file for saving
        if (Math.floor(existing[0]) != Math.floor(x) || Math.floor(existing[1]) != Math.floor(y) || Math.floor(existing[2]) != Math.floor(z)) dirty = true;
        existing[0] = x; existing[1] = y; existing[2] = z; existing[3] = System.currentTimeMillis();
    }

    void remove(@Nonnull UUID uuid) { if (map.remove(uuid) != null) dirty = true; }
    int size() { return map.size(); }

    void saveIfDirty() {
        if (!dirty) return;
        // The flag is cleared before writing, so a change made during the write marks the map
        // dirty again.
        dirty = false;
        try {
            long cutoff = System.currentTimeMillis() - PRUNE_MS;
            HashMap<String, double[]> out = new HashMap<>();
            var it = map.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                // Pruning goes through the live map's iterator, so stale entries leave memory as
                // well as the file.
                if (e.getValue()[3] < cutoff) { it.remove(); continue; }
                out.put(e.getKey().toString(), e.getValue());
            }
            Path dir = file.getParent();
            if (dir != null) Files.createDirectories(dir);
            Path tmp = Paths.get(file.toString() + ".tmp");
            Files.writeString(tmp, GSON.toJson(out, MAP_TYPE));
            try {
                // An atomic replace is tried first, and a plain replacing move is used if the file
                // system rejects it.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception mv) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            // Restoring the flag makes the next call retry the save.
            dirty = true;
            System.out.println("[FenmenexPlotWorld] creature-homes save failed: " + e);
        }
    }
}
