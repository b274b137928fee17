package de.fenmenex.plotworld;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Plot plugin - every player gets their own plots in the shared plot world.
 */

public class FenmenexPlotWorld extends JavaPlugin {

    private Path templatesDir;
    private Path activeTemplateFile;
    // Active road template. The RAW form is loaded from disk; the RESOLVED form is built
    // lazily, and only when the raw one was made for the CURRENT plotSize/roadWidth.
    private volatile PlotRoadTemplate activeTemplateRaw;
    private volatile PlotRoadTemplate.Resolved activeTemplate; // cached, rebuilt when empty
    // Admin currently running the road wizard.
    private volatile UUID wizardAdmin;
    // pending shared-world creation request
    private final AtomicBoolean creationRequested = new AtomicBoolean(false);
    /**
     * Pretty printing keeps saved templates readable when edited by hand.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private PlotConfig config = new PlotConfig();

    private PlotStore store;

    private ScheduledFuture<?> banScannerTask;
    // per-section cache, keyed by packed 32x32 section coordinates
    private final HashMap<Long, int[]> structSectionCtr = new HashMap<>();

    /**
     * Drops the cached entries of every 32x32 section touching the given area.
     */
    void invalidateStructCache(int px0, int pz0, int px1, int pz1) {
        // floorDiv rounds toward negative infinity, so block -1 maps to section -1 and block -33
        // to section -2; plain division would put both in section 0 and -1.
        int ox0 = Math.floorDiv(px0, 32);
        int ox1 = Math.floorDiv(px1, 32);
        int oz0 = Math.floorDiv(pz0, 32);
        int oz1 = Math.floorDiv(pz1, 32);
        // The key puts the section x in the high 32 bits and z in the low 32 bits. The mask stops
        // a negative z from sign-extending over x: ox=1, oz=-1 gives 0x00000001FFFFFFFF. It must
        // match the packing used when entries are stored.
        for (int ox = ox0; ox <= ox1; ox++)
            for (int oz = oz0; oz <= oz1; oz++)
                structSectionCtr.remove(((long) ox << 32) ^ (oz & 0xFFFFFFFFL));
    }

    // ===== plot tokens (Plot Deed) =====

    /**
     * Counts the items with the given id across all inventory containers of the player.
     */
    public int countToken(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull String itemId) {
        try {
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null)
                return 0;
            Inventory inv = player.getInventory();
            if (inv == null)
                return 0;
            // Any exception in the lookup counts as zero tokens, which makes token-gated actions
            // refuse.
            return countIn(inv.getHotbar(), itemId) + countIn(inv.getStorage(), itemId)
                    + countIn(inv.getTools(), itemId) + countIn(inv.getUtility(), itemId)
                    + countIn(inv.getBackpack(), itemId);
        } catch (Exception e) {
            return 0;
        }
    }

    private int countIn(ItemContainer container, String itemId) {
        if (container == null)
            return 0;
        int total = 0;
        try {
            short cap = container.getCapacity();
            for (short i = 0; i < cap; i++) {
                ItemStack s = container.getItemStack(i);
                if (s != null && itemId.equals(s.getItemId()))
                    total += s.getQuantity();
            }
        } catch (Exception ignored) {
        }
        // If a slot read throws, the total counted so far is returned, not zero.
        return total;
    }

    /** Removes exactly one token, trying each container in turn. */
    public boolean consumeToken(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nonnull String itemId) {
        try {
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null)
                return false;
            Inventory inv = player.getInventory();
            if (inv == null)
                return false;
            // Only one item is taken, from the first container that succeeds, in the order hotbar,
            // storage, tools, utility, backpack.
            ItemStack take = new ItemStack(itemId, 1);
            if (inv.getHotbar() != null && inv.getHotbar().removeItemStack(take).succeeded())
                return true;
            if (inv.getStorage() != null && inv.getStorage().removeItemStack(take).succeeded())
                return true;
            if (inv.getTools() != null && inv.getTools().removeItemStack(take).succeeded())
                return true;
            if (inv.getUtility() != null && inv.getUtility().removeItemStack(take).succeeded())
                return true;
            if (inv.getBackpack() != null && inv.getBackpack().removeItemStack(take).succeeded())
                return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /** Gives one token to the player; failures are ignored. */
    public void giveToken(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull String itemId) {
        try {
            if (store.getComponent(ref, Player.getComponentType()) != null)
                Player.giveItem(new ItemStack(itemId, 1), ref, store);
        } catch (Exception ignored) {
        }
    }

    /** Gives one token to an online player, on their world's thread when known. */
    public boolean giveTokenTo(@Nonnull PlayerRef player, @Nonnull String itemId) {
        Ref<EntityStore> reference = player.getReference();
        if (reference == null)
            return false;
        // With no known world the gift runs on the calling thread.
        World world = player.getWorldUuid() != null ? Universe.get().getWorld(player.getWorldUuid()) : null;
        Runnable give = () -> giveToken(reference.getStore(), reference, itemId);
        if (world != null)
            world.execute(give);
        else
            give.run();
        // True only means a player reference existed and the gift was run or queued; giveToken
        // drops its own failures.
        return true;
    }

    /**
     * Merge: opens the walls between the owner's neighbouring plots. Wall and underground styles
     * are reset to the default look.
     */
    public String doMerge(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
            @Nonnull PlotData data) {
        UUID uuid = player.getUuid();
        // The permit is only counted here and consumed after a merge actually happened, so a
        // request with no adjacent plot costs nothing.
        if (mergeTokenRequired(uuid) && countToken(store, ref, "FenmenexPlotWorld_MergePermit") <= 0)
            return "You need a Merge Permit to merge (craft 4x Greater Essence of Life at the Alchemy bench).";
        int merged = mergeAdjacent(data.px, data.pz, data.ownerUuid);
        if (merged == 0)
            return "No adjacent plot of yours to merge with. Claim a neighbour first.";
        if (mergeTokenRequired(uuid))
            consumeToken(store, ref, "FenmenexPlotWorld_MergePermit");
        return "Merged with " + merged
                + " adjacent plot(s) - the walls are opening up. Note: wall & underground styles were reset to the default look.";
    }

    public String transferPlot(@Nonnull PlotData data, @Nonnull String targetName) {
        PlayerRef target = resolvePlayer(targetName);
        if (target == null)
            return "Player '" + targetName + "' must be online to receive a plot.";
        String to = target.getUuid().toString();
        if (to.equals(data.ownerUuid))
            return target.getUsername() + " already owns this.";
        List<PlotData> group = store.mergeGroup(data);
        // Capacity check for the RECEIVER too (ops are exempt)
        int cap = plotCapFor(target.getUuid());
        // A negative cap means no limit. The whole merge group moves, so the group size counts:
        // owning 3, receiving a group of 2, cap 4 gives 5 > 4 and the transfer is refused.
        if (!isOp(target.getUuid()) && cap >= 0 && store.ownedBy(to).size() + group.size() > cap) {
            return target.getUsername() + " would exceed their plot limit (" + cap + "). Transfer cancelled.";
        }

        // Every plot of the group changes owner together, so a merge group never ends up with
        // mixed owners.
        for (PlotData p : group) {
            p.ownerUuid = to;
            p.ownerName = target.getUsername();
        }
        store.save();

        World pw = Universe.get().getWorld(config.worldKey);
        // Repainting only happens while the plot world is loaded; ownership is already saved
        // either way.
        if (pw != null)
            applyStyleRepaint(pw, group);
        String scope = group.size() > 1 ? "the merge (" + group.size() + " plots)" : "this plot";
        target.sendMessage(Message.raw("You received " + scope + " in the plot world."));
        return "Transferred " + scope + " to " + target.getUsername() + ".";
    }

    /**
     * Claims the plot the player is standing on.
     */
    public String claimUnderFeet(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nullable World world, @Nonnull PlayerRef player) {
        if (world == null)
            return "The plot world is still loading - try again in a moment.";
        int[] coords = currentPlotCoords(world, store, ref);
        if (coords == null)
            return "Stand on a plot (not a road) to claim it.";

        if (this.store.isClaimed(coords[0], coords[1])) {
            PlotData owner = this.store.get(coords[0], coords[1]);
            return "This plot is already claimed by " + (owner != null ? owner.ownerName : "someone") + ".";
        }
        UUID uuid = player.getUuid();
        if (atPlotCap(uuid)) {
            return "You've reached your plot limit (" + config.maxPlotsPerPlayer + ").";
        }
        if (claimTokenRequired(uuid) && countToken(store, ref, "FenmenexPlotWorld_Deed") <= 0) {
            return "You need a Plot Deed to claim (craft 4x Greater Essence of Life at the Alchemy bench).";
        }
        PlotData data = new PlotData(coords[0], coords[1], uuid.toString(), player.getUsername(),
                System.currentTimeMillis());
        // The claim is saved before the deed is taken.
        this.store.put(data);
        this.store.save();
        if (claimTokenRequired(uuid)) {
            consumeToken(store, ref, "FenmenexPlotWorld_Deed");
        }

        applyStyleRepaint(world, this.store.mergeGroup(data));
        return "Plot (" + coords[0] + "," + coords[1] + ") claimed - build away!";
    }

    /** Claims the next free plot and teleports the player there. */
    public String claimNextFreeAndTeleport(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nullable World world, @Nonnull PlayerRef player) {
        if (world == null)
            return "The plot world is still loading - try again in a moment.";
        UUID uuid = player.getUuid();
        if (atPlotCap(uuid)) {
            return "You've reached your plot limit (" + config.maxPlotsPerPlayer + ").";
        }
        if (claimTokenRequired(uuid) && countToken(store, ref, "FenmenexPlotWorld_Deed") <= 0) {
            return "You need a Plot Deed to claim (craft 4x Greater Essence of Life at the Alchemy bench).";
        }
        int[] next = findNextFreePlot();
        if (next == null)
            return "No free plot found.";
        PlotData data = new PlotData(next[0], next[1], uuid.toString(), player.getUsername(),
                System.currentTimeMillis());
        this.store.put(data);
        // The plot limit and deed are checked before the search, so a refused claim never looks
        // for a free plot.
        this.store.save();
        if (claimTokenRequired(uuid)) {
            consumeToken(store, ref, "FenmenexPlotWorld_Deed");
        }
        applyStyleRepaint(world, this.store.mergeGroup(data));
        teleportToPlot(store, ref, world, next[0], next[1]);
        return "Claimed plot (" + next[0] + "," + next[1] + ") - teleporting you there.";
    }

    /**
     * Trusts a player on the plot; on a merge, on every plot of the merge group.
     */
    public String trustAdd(@Nonnull PlotData data, @Nonnull PlayerRef actor, @Nonnull String name) {
        PlayerRef target = resolvePlayer(name);
        if (target == null)
            return "Player '" + name + "' must be online to be trusted.";
        String to = target.getUuid().toString();
        // Only the given plot's owner is checked; transfers keep the whole group under one owner.
        if (data.isOwner(to))
            return target.getUsername() + " owns this plot.";
        List<PlotData> group = store.mergeGroup(data);
        // True if at least one plot of the group lacked the entry; plots that already have it get
        // no duplicate.
        boolean added = false;
        for (PlotData p : group) {
            if (!p.isTrusted(to)) {
                p.trusted.add(new PlotData.Entry(to, target.getUsername()));
                added = true;
            }
        }
        if (!added)
            return target.getUsername() + " is already trusted.";
        store.save();
        target.sendMessage(Message.raw(actor.getUsername() + " trusted you on their plot."));
        return target.getUsername() + " can now build" + (group.size() > 1 ? " on the whole merge." : " here.");
    }

    /** Removes a trusted player by name from every plot of the merge group. */
    public String trustRemove(@Nonnull PlotData data, @Nonnull String name) {
        // Matching is by stored name, case-insensitive, so offline players can be removed. Only
        // the first match per plot is removed, and the reported name is the last one found.
        String removed = null;
        for (PlotData p : store.mergeGroup(data)) {
            PlotData.Entry hit = null;
            for (PlotData.Entry t : p.trusted) {
                if (t.name != null && t.name.equalsIgnoreCase(name)) {
                    hit = t;
                    break;
                }
            }
            if (hit != null) {
                p.trusted.remove(hit);
                removed = hit.name;
            }
        }
        if (removed == null)
            return "'" + name + "' is not trusted here.";
        store.save();
        return removed + " is no longer trusted.";
    }

    /** Bans a player from the plot (whole merge group); a ban also drops their trust. */
    public String banAdd(@Nonnull PlotData data, @Nonnull String name) {
        PlayerRef target = resolvePlayer(name);
        if (target == null)
            return "Player '" + name + "' must be online to ban.";
        String to = target.getUuid().toString();
        if (data.isOwner(to))
            return "You can't ban the owner.";
        List<PlotData> group = store.mergeGroup(data);
        boolean added = false;
        for (PlotData p : group) {
            if (!p.isBanned(to)) {
                p.banned.add(new PlotData.Entry(to, target.getUsername()));
                added = true;
            }

            // Trust is dropped on every plot of the group, even where the ban already existed.
            p.trusted.removeIf(t -> to.equals(t.uuid));
        }
        if (!added)
            return target.getUsername() + " is already banned.";
        store.save();
        return target.getUsername() + " is banned" + (group.size() > 1 ? " from the whole merge." : " from this plot.");
    }

    /** Removes a ban by name from every plot of the merge group. */
    public String banRemove(@Nonnull PlotData data, @Nonnull String name) {
        String removed = null;
        for (PlotData p : store.mergeGroup(data)) {
            PlotData.Entry hit = null;
            for (PlotData.Entry b : p.banned) {
                if (b.name != null && b.name.equalsIgnoreCase(name)) {
                    hit = b;
                    break;
                }
            }
            if (hit != null) {
                p.banned.remove(hit);
                removed = hit.name;
            }
        }
        if (removed == null)
            return "'" + name + "' is not banned here.";
        store.save();
        return removed + " is no longer banned.";
    }

    /**
     * Gives every plot of a merge group the same trust and ban lists.
     */
    private void syncGroupLists(@Nonnull List<PlotData> group) {
        // union of all trust and ban sets across the merge group (first-in wins, display name too)
        LinkedHashMap<String, String> trust = new LinkedHashMap<>();
        LinkedHashMap<String, String> ban = new LinkedHashMap<>();
        // Entries without a UUID are left out of the union, so they vanish from every plot.
        for (PlotData p : group) {
            for (PlotData.Entry t : p.trusted)
                if (t.uuid != null)
                    trust.putIfAbsent(t.uuid, t.name);
            for (PlotData.Entry b : p.banned)
                if (b.uuid != null)
                    ban.putIfAbsent(b.uuid, b.name);
        }
        // Each plot gets fresh lists in the same order: group order first, then list order within
        // each plot.
        for (PlotData p : group) {
            p.trusted = new ArrayList<>();
            for (Map.Entry<String, String> e : trust.entrySet())
                p.trusted.add(new PlotData.Entry(e.getKey(), e.getValue()));
            p.banned = new ArrayList<>();
            for (Map.Entry<String, String> e : ban.entrySet())
                p.banned.add(new PlotData.Entry(e.getKey(), e.getValue()));
        }
    }

    // ===== plot menu: single plots, and each merge once via its anchor

    public static class MenuEntry {
        public final String label, plotKey;

        public MenuEntry(String label, String plotKey) {
            this.label = label;
            this.plotKey = plotKey;
        }
    }

    /** Plots of an online player by UUID, otherwise all plots whose owner name matches case-insensitively. */
    public List<PlotData> plotsOfPlayer(@Nonnull String ownerName) {
        PlayerRef p = resolvePlayer(ownerName);
        if (p != null)
            return store.ownedBy(p.getUuid().toString());
        List<PlotData> out = new ArrayList<>();
        for (PlotData d : store.all())
            if (d.ownerName != null && d.ownerName.equalsIgnoreCase(ownerName))
                out.add(d);
        // Claim time, then plot key, gives a stable order; this sort applies only to the
        // name-based lookup, not the online-player branch.
        out.sort((p1, p2) -> p1.claimedAt != p2.claimedAt ? Long.compare(p1.claimedAt, p2.claimedAt) : p1.key().compareTo(p2.key()));
        return out;
    }

    /** A merge group's stable anchor: spawn plot if present, else earliest-claimed. */
    @Nonnull
    public PlotData anchorOf(@Nonnull PlotData data) {
        List<PlotData> g = store.mergeGroup(data);
        PlotData anchor = null;
        for (PlotData d : g) {
            if (d.hasSpawn)
                return d;
            // Strict less-than keeps the earlier plot in group order when claim times are equal,
            // so the anchor stays the same across calls.
            if (anchor == null || d.claimedAt < anchor.claimedAt)
                anchor = d;

        }
        // Falls back to the given plot if the group is empty.
        return anchor != null ? anchor : data;
    }

    /** Menu entries for the player's own plots. */
    public List<MenuEntry> ownedEntries(@Nonnull UUID uuid) {
        return entriesFor(store.ownedBy(uuid.toString()));
    }

    /** Each unmerged plot is one entry; each merge group is one entry keyed by its anchor. */
    public List<MenuEntry> entriesFor(@Nonnull List<PlotData> owned) {
        List<MenuEntry> out = new ArrayList<>();
        Set<String> seenGroups = new HashSet<>();
        int mergeIdx = 0;
        for (PlotData d : owned) {
            // A null or blank merge group means the plot is unmerged.
            if (d.mergeGroup == null || d.mergeGroup.isBlank()) {
                out.add(new MenuEntry("(" + d.px + ", " + d.pz + ")", d.key()));
            } else if (seenGroups.add(d.mergeGroup)) {
                mergeIdx++;

                out.add(new MenuEntry("Merge " + mergeIdx + " (" + store.mergeGroup(d).size() + " plots)", anchorOf(d).key()));
            }
        } return out;
    }

    // ===== ban scanner: banned players standing on a plot are sent to the spawn plot

    private void startBanScanner() {
        // The task catches its own exceptions because a periodic task that throws is never run
        // again. The first scan runs after 2 seconds, then every second.
        banScannerTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try {
                scanBans();
            } catch (Exception ignored) {
            }
        }, 2, 1, TimeUnit.SECONDS);
    }

    private void scanBans() {
        World pw = Universe.get().getWorld(config.worldKey);
        if (pw == null)
            return;
        for (PlayerRef ref : pw.getPlayerRefs()) {
            if (ref == null)
                continue;
            UUID u = ref.getUuid();
            if (isOp(u))
                continue; // ops exempt

            Transform tf = ref.getTransform();
            if (tf == null)
                continue;
            // Floor before the cast so negative positions round down: x=-0.5 gives block -1, while
            // a bare cast would give 0 and test the wrong plot near the origin.
            int px = (int) Math.floor(tf.getPosition().x());
            int pz = (int) Math.floor(tf.getPosition().z());
            PlotData plot = claimedPlotAt(config.worldKey, px, pz);
            if (plot == null || !plot.isBanned(u.toString()))
                continue;
            // the teleport component is added on the world thread
            pw.execute(() -> {
                try {
                    // Banned players always go to the centre of plot index 0, one block above
                    // floor height plus one, offset by 0.5 to the middle of the block.
                    int cx = PlotMath.plotCenterX(0, config.plotSize, config.roadWidth);
                    int cz = PlotMath.plotCenterZ(0, config.plotSize, config.roadWidth);

                    Teleport tp = Teleport.createForPlayer(pw, new Transform(cx + 0.5, config.floorHeight + 2, cz + 0.5));
                    // The reference is read again on the world thread because the player may have
                    // left between the scan and this task running.
                    Ref<EntityStore> refNow = ref.getReference();
                    if (refNow != null) {
                        refNow.getStore().addComponent(refNow, Teleport.getComponentType(), tp);
                    }
                } catch (Exception ignored) {
                }
            });
            // This is sent from the scanner thread before the queued teleport runs, and repeats
            // every second while the player stays on the plot.
            ref.sendMessage(Message.raw("You are banned from this plot."));
        }
    }

    PlotRoadTemplate.Resolved roadTemplate() {
        return activeTemplate;
    }

    // ===== road templates

    private void loadActiveTemplate() {
        try {
            if (!Files.exists(activeTemplateFile))
                return;
            // A template with no cells is ignored and the previous raw template is kept. Read
            // errors are printed, not thrown, so the plugin still starts.
            PlotRoadTemplate tpl = gson.fromJson(Files.readString(activeTemplateFile), PlotRoadTemplate.class);
            if (tpl != null && tpl.cells != null && !tpl.cells.isEmpty())
                activeTemplateRaw = tpl;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Lazily rebuilds the resolved form against the CURRENT plot dimensions. Mismatch = template disabled. */
    private void ensureTemplateResolved() {
        PlotRoadTemplate raw = activeTemplateRaw;
        // Nothing to do without a raw template, or when a resolved one is already cached; clearing
        // activeTemplate is what forces a rebuild.
        if (raw == null || activeTemplate != null)
            return;
        try {
            PlotRoadTemplate.Resolved r = raw.resolve(config.plotSize, config.roadWidth, this::blockId);
            if (r == null) {
                log("Road template '" + raw.name + "' was built for plotSize=" + raw.plotSize + "/roadWidth="

                        + raw.roadWidth + " but config says " + config.plotSize + "/" + config.roadWidth
                        + " - template disabled until they match again.");

                // Dropping the raw template makes the mismatch log appear once instead of on every
                // call; only a reload brings it back.
                activeTemplateRaw = null;
                return;
            }
            activeTemplate = r;
            // The section cache is cleared so no section keeps entries computed before this
            // template was resolved.
            structSectionCtr.clear();
        } catch (Exception e) {
            // On failure the raw template stays and the resolved one stays null, so the next call
            // tries again.
            e.printStackTrace();
        }
    }

    private static String safeTemplateName(String raw) {
        if (raw == null)
            return null;
        // Everything except letters, digits, underscore and hyphen is removed, so " My Road!"
        // becomes "MyRoad". The empty and 32-character checks apply to the stripped name.
        String s = raw.trim().replaceAll("[^A-Za-z0-9_-]", "");
        return (s.isEmpty() || s.length() > 32) ? null : s;
    }

    // ===== shared plot world =====

    public boolean plotWorldOnDisk() {
        // Either a loaded world or an existing world directory counts as present.
        return Universe.get().getWorld(config.worldKey) != null || worldDirExists();
    }

    /** Requests creation of the plot world unless it already exists. */
    public void createWorldDefault(@Nonnull PlayerRef admin) {
        if (plotWorldOnDisk()) {
            admin.sendMessage(Message.raw("The plot world already exists - /plotworld takes you there."));
            return;
        }
        creationRequested.set(true); // the world is created elsewhere, not on the command thread
        admin.sendMessage(Message.raw("Creating the plot world... ready in a few seconds. Then use /plotworld to enter."));
    }

    /** Names of the saved templates, alphabetically. */
    public List<String> listTemplates() {
        ArrayList<String> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(templatesDir)) {
            s.forEach(p -> {
                String fn = p.getFileName().toString();

                // Strips the 5-character ".json" suffix: "main.json" lists as "main". A missing or
                // unreadable directory gives an empty or partial list.
                if (fn.endsWith(".json"))
                    out.add(fn.substring(0, fn.length() - 5));
            });

        } catch (Exception ignored) {
        }
        Collections.sort(out);
        return out;
    }

    /** Starts the road wizard: requests the world and brings the admin to the workshop. */
    public void startRoadWizard(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World pw) {
        wizardAdmin = player.getUuid();
        // The request flag is set even if the world already exists, unlike createWorldDefault.
        creationRequested.set(true);
        enterWorkshop(store, ref, player, pw);
    }
}
