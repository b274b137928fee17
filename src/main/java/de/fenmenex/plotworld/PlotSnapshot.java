package de.fenmenex.plotworld;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A gzipped snapshot of a plot group: its plot data, a block palette with run-length encoded
 * columns, fluid data and holder data.
 *
 * <p>One file per window, inside the group's folder ({@link #folderName}), named by
 * {@link #fileName}. An {@link Index} next to them lists the windows without opening any gzip.
 */
public class PlotSnapshot {

    /** Current snapshot format version. */
    public static final int FORMAT = 1;

    /** Palette slot 0 means air / unset. */
    public static final int AIR = 0;
    /** Filler marker; like AIR, its fluid value is not stored in the runs. */
    public static final int FILLER = -1;

    // --- reasons: a SINGLE source of truth ---------------------------------------
    public static final String R_PERIODIC = "periodic";
    public static final String R_MANUAL = "manual";
    public static final String R_DELETE = "delete";
    public static final String R_CLEAR = "clear";
    public static final String R_UNMERGE = "unmerge";
    public static final String R_AUTOUNCLAIM = "autounclaim";

    public static final int KEEP_RESET = 3;

    /**
     * Html escaping is off, so characters such as <, > and = stay literal in the stored JSON.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Pretty printing is used only for the index, which is plain JSON and not gzipped.
     */
    private static final Gson GSON_PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    // --- identity ----------------------------------------------------------
    public int format = FORMAT;
    public long time;           //epoch ms the snapshot was cut
    public String reason;
    public String worldKey;
    public int plotSize;
    public int roadWidth;
    public int floorHeight;
    /** Bounding box of the group's footprint. */
    public int[] bbox;

    /** Members of the group at snapshot time; a single entry for a plain plot. */
    public List<PlotData> plots = new ArrayList<>();

    // --- blocks ------------------------------------------------------------

    /**
     * Palette: index -> block id. Index 0 is air, stored as the string {@code "Empty"}.
     * Anything else is a real block id.
     */
    public List<String> palette = new ArrayList<>();

    /** Each column: x, z and its RLE runs [count, paletteIndex, fluid]. */
    public List<Column> columns = new ArrayList<>();

    /** Fluid data kept alongside the columns. */
    public int[] fluids = new int[0];

    /** Serialized holder data and the number of holders in it. */
    public String holders;
    public int holderCount;

    /** SHA-1 over palette, columns, fluids and holders, for cheap "did anything change" comparisons. */
    public String hash;

    /**
     * The no-arg constructor lets Gson build columns when reading.
     */
    public static class Column {
        public int x, z;
        public int[] runs;         //flat [count, paletteIndex, fluid, ...]
        public Column() {}
        public Column(int x, int z, int[] runs) { this.x = x; this.z = z; this.runs = runs; }
    }

    // --- palette helpers (session-local; never serialized) ------------------
    private transient java.util.Map<String, Integer> paletteIndex;

    /**
     * Returns the palette slot for a block id, adding the id on first sight. Null, empty and
     * "Empty" all map to AIR.
     */
    public int pal(String blockId) {
        if (blockId == null || blockId.isEmpty() || "Empty".equals(blockId)) return AIR;
        // The lookup map is transient and built lazily, so it starts from whatever palette was
        // read from disk.
        if (paletteIndex == null) {
            paletteIndex = new java.util.HashMap<>();
            // Seeding "Empty" into an empty palette keeps slot 0 as AIR, so the first real block
            // gets slot 1.
            if (palette.isEmpty()) palette.add("Empty"); //slot 0 = AIR marker
            for (int i = 0; i < palette.size(); i++) paletteIndex.put(palette.get(i), i);
        }
        Integer idx = paletteIndex.get(blockId);
        if (idx != null) return idx;
        palette.add(blockId);
        paletteIndex.put(blockId, palette.size() - 1);
        return palette.size() - 1;
    }

    // --- RLE ---------------------------------------------------------------

    /** One column's worth: identical runs get a count instead of being repeated.
     *  Trailing AIR is dropped; {@link #expand} clears to AIR first, so it reads back the same. */
    public static int[] rle(int[] slots, int[] fluids) {
        // Dropping trailing AIR shortens the column. For example, slots [3,3,0,5,0,0] encode only
        // the first four; an all-AIR column gives an empty array.
        int n = slots.length;
        while (n > 0 && slots[n - 1] == AIR) n--;
        List<int[]> runs = new ArrayList<>();
        int i = 0;
        while (i < n) {
            int s = slots[i];
            // fluids must be at least as long as slots wherever the slot is not AIR or FILLER.
            int f = (s == AIR || s == FILLER) ? 0 : fluids[i]; //no fluid stored for AIR/FILLER positions
            int j = i + 1;
            while (j < n && slots[j] == s && ((s == AIR || s == FILLER) ? 0 : fluids[j]) == f) j++;
            runs.add(new int[]{j - i, s, f});
            i = j;
        }
        int[] out = new int[runs.size() * 3];
        for (int k = 0; k < runs.size(); k++) {
            out[k * 3] = runs.get(k)[0];
            out[k * 3 + 1] = runs.get(k)[1];
            out[k * 3 + 2] = runs.get(k)[2];
        }
        return out;
    }

    /** Reverse of {@link #rle}: fill the two column arrays (cleared to AIR first). */
    public static void expand(int[] runs, int[] slots, int[] fluids) {
        java.util.Arrays.fill(slots, AIR);
        java.util.Arrays.fill(fluids, 0);
        int w = 0;
        // A trailing incomplete triple is ignored. Writing stops once slots is full, so extra runs
        // are cut off.
        for (int k = 0; k + 2 < runs.length && w < slots.length; k += 3) {
            int c = runs[k];
            // fluids must be at least as long as slots. A zero or negative count writes nothing.
            for (int r = 0; r < c && w < slots.length; r++, w++) {
                slots[w] = runs[k + 1];
                fluids[w] = runs[k + 2];
            }
        }
    }

    /** Position inside a column: 9-bit y, x above it. */
    public static int localIndex(int x, int y) { return (x << 9) | (y & 511); }
    /**
     * colOf inverts localIndex only for x from 0 to 4194303. y wraps modulo 512, so localIndex(3,
     * 70) = 1606 and colOf/yOf give back 3 and 70.
     */
    public static int colOf(int li) { return li >>> 9; }
    public static int yOf(int li) { return li & 511; }

    // --- addressing ----------------------------------------------------------

    /** Anchor of a group = the member with the smallest grid position (ties: smallest x, then z). */
    public static int[] anchorOf(List<PlotData> members) {
        // With an empty list, both coordinates stay Integer.MAX_VALUE.
        int ax = Integer.MAX_VALUE, az = Integer.MAX_VALUE;
        for (PlotData m : members) {
            // The comparison is px first, then pz.
            if (m.px < ax || (m.px == ax && m.pz < az)) { ax = m.px; az = m.pz; }
        }
        return new int[]{ax, az};
    }

    /** One folder = one plot group window history. */
    public static String folderName(int anchorPx, int anchorPz) { return "p" + anchorPx + "_" + anchorPz; }

    /** File name for a window; sortable chronologically by name. */
    public static String fileName(long time, String reason) {
        // Names use UTC at whole-second resolution. Two windows with the same reason in the same
        // second get the same name, and write replaces the earlier one.
        return SNAPSHOT_TS.format(Instant.ofEpochMilli(time)) + "_" + reason + ".json.gz";
    }
    private static final java.time.format.DateTimeFormatter SNAPSHOT_TS =
            java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(java.time.ZoneOffset.UTC);

    /** True for snapshots cut by a reset: delete, clear, unmerge or autounclaim. */
    public static boolean isResetReason(String reason) {
        // Null, periodic, manual and any unknown reason count as non-reset.
        return R_DELETE.equals(reason) || R_CLEAR.equals(reason)
                || R_UNMERGE.equals(reason) || R_AUTOUNCLAIM.equals(reason);
    }

    /**
     * Owner data comes from the first member only.
     */
    public String ownerUuid() { return plots.isEmpty() ? null : plots.get(0).ownerUuid; }
    public String ownerName() { return plots.isEmpty() ? null : plots.get(0).ownerName; }
    public int[][] members() {
        int[][] m = new int[plots.size()][];
        for (int i = 0; i < plots.size(); i++) m[i] = new int[]{plots.get(i).px, plots.get(i).pz};
        return m;
    }

    // --- hashing -------------------------------------------------------------

    public String computeHash() {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
            // The feed order is palette, columns in list order, fluids, then holders. Reordering
            // any of these changes every hash.
            md.update(String.join("\n", palette).getBytes(StandardCharsets.UTF_8));
            for (Column c : columns) {
                // Only the top and low byte of x and z are fed.
                md.update((byte) (c.x >> 24)); md.update((byte) c.x);
                md.update((byte) (c.z >> 24)); md.update((byte) c.z);
                for (int v : c.runs) { md.update((byte) (v >> 24)); md.update((byte) (v >> 16));
                    md.update((byte) (v >> 8)); md.update((byte) v); }
            }
            // Only the low 16 bits of each fluid value are fed.
            for (int v : fluids) { md.update((byte) (v >> 8)); md.update((byte) v); }
            if (holders != null) md.update(holders.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            // The result is stored in the hash field as a side effect: 40 lowercase hex
            // characters.
            return hash = sb.toString();
        } catch (Exception e) { hash = null; return null; }
    }

    // --- I/O -------------------------------------------------------------------

    public static void write(Path file, PlotSnapshot s) throws java.io.IOException {
        Path parent = file.getParent();
        if (parent != null) Files.createDirectories(parent);
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        // The gzip stream is closed before the move, so the target only ever sees a complete file.
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(tmp)), StandardCharsets.UTF_8)) {
            GSON.toJson(s, w);
        }
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // This fallback runs when the atomic move throws, for example on a filesystem without
            // atomic moves.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static PlotSnapshot read(Path file) throws java.io.IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(Files.newInputStream(file)), StandardCharsets.UTF_8))) {
            PlotSnapshot s = GSON.fromJson(r, PlotSnapshot.class);
            // Null collections in the JSON are normalized so that callers can iterate without null
            // checks. The hash is not recomputed here.
            if (s.plots == null) s.plots = new ArrayList<>();
            if (s.palette == null) s.palette = new ArrayList<>();
            if (s.columns == null) s.columns = new ArrayList<>();
            if (s.fluids == null) s.fluids = new int[0];
            for (PlotData p : s.plots) {
                if (p.trusted == null) p.trusted = new ArrayList<>();
                if (p.banned == null) p.banned = new ArrayList<>();
                if (p.weather == null) p.weather = "";
            }
            return s;
        }
    }

    // --- the index -------------------------------------------------------------

    public static class Index {
        public List<Entry> entries = new ArrayList<>();

        public static class Entry {
            public String file;
            public long time;
            public String reason;
            public int[][] members;   //[[px,pz], ...]
            public String ownerUuid;
            public String ownerName;
            public String hash;
            public long bytes;
            public int columns;
            public int holders;       //storage/shop points in the window

            public boolean covers(int px, int pz) {
                if (members == null) return false;
                for (int[] m : members) if (m[0] == px && m[1] == pz) return true;
                return false;
            }
        }

        public static Index read(Path file) {
            try {
                // A missing file, a JSON null or null entries all give an empty index.
                if (!Files.exists(file)) return new Index();
                Index i = GSON.fromJson(Files.readString(file), Index.class);
                if (i == null) i = new Index();
                if (i.entries == null) i.entries = new ArrayList<>();
                return i;
            } catch (Exception e) {
                //An unreadable index is treated as an empty one.
                return new Index();
            }
        }

        public void write(Path file) throws java.io.IOException {
            Path parent = file.getParent();
            if (parent != null) Files.createDirectories(parent);
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON_PRETTY.toJson(this));
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }

        /**
         * Newest first. The copy leaves the order of entries unchanged.
         */
        public List<Entry> sorted() {
            List<Entry> out = new ArrayList<>(entries);
            out.sort((a, b) -> Long.compare(b.time, a.time));
            return out;
        }

        public Entry newestPeriodic() {
            Entry best = null;
            for (Entry e : entries) {
                // Any non-reset reason counts, manual included. On equal times the earlier entry
                // in the list wins. Returns null when there are none.
                if (!PlotSnapshot.isResetReason(e.reason) && (best == null || e.time > best.time)) best = e;
            }
            return best;
        }
    }

    // --- retention ---------------------------------------------------------------

    /**
     * Which entries fall out of retention. Two pots: non-reset windows keep their newest
     * {@code keepRegular}, reset snapshots keep their newest {@code keepReset}.
     * Returns the entries beyond those limits, i.e. the ones to drop.
     */
    public static List<Index.Entry> prune(List<Index.Entry> entries, int keepRegular, int keepReset) {
        List<Index.Entry> regular = new ArrayList<>();
        List<Index.Entry> resets = new ArrayList<>();
        for (Index.Entry e : entries) (isResetReason(e.reason) ? resets : regular).add(e);
        regular.sort((a, b) -> Long.compare(b.time, a.time));
        resets.sort((a, b) -> Long.compare(b.time, a.time));
        List<Index.Entry> drop = new ArrayList<>();
        // A negative keep counts as 0. For example, five regular entries with keepRegular 2 drop
        // the three oldest. Regular drops come before reset drops in the result.
        for (int i = Math.max(0, keepRegular); i < regular.size(); i++) drop.add(regular.get(i));
        for (int i = Math.max(0, keepReset); i < resets.size(); i++) drop.add(resets.get(i));
        return drop;
    }

    // --- deep copy through JSON ----------------------------------------------------

    public static List<PlotData> copyPlots(List<PlotData> src) {
        List<PlotData> out = new ArrayList<>();
        for (PlotData p : src) {
            // The JSON round trip yields copies independent of the source. Gson skips transient
            // fields.
            PlotData c = GSON.fromJson(GSON.toJson(p), PlotData.class);
            if (c.trusted == null) c.trusted = new ArrayList<>();
            if (c.banned == null) c.banned = new ArrayList<>();
            if (c.weather == null) c.weather = "";
            out.add(c);
        }
        return out;
    }

    public static String formatTime(long epochMs) {
        // Uses the system zone, unlike fileName, which uses UTC.
        return java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                .withZone(java.time.ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(epochMs));
    }
}
