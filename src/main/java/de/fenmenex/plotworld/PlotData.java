/*
 * Holds the persisted state of one claimed plot: its grid coordinates, owner, trusted and banned
 * players, merge group, public permission flags, environment and style settings, and an optional
 * spawn point. The fields are public and mutable, and the no-argument constructor leaves them at
 * their defaults. The membership checks treat a null list as empty and skip entries whose uuid is
 * null.
 */
package de.fenmenex.plotworld;

import java.util.ArrayList;
import java.util.List;

public class PlotData {
    public int px, pz;
    public String ownerUuid, ownerName;
    public long claimedAt;
    public List<Entry> trusted = new ArrayList<>();
    public List<Entry> banned = new ArrayList<>();
    public String mergeGroup;

    // Public permissions on the plot
    public boolean pubBuild, pubBreak, pubInteract, pubDamageEntities, pubDropItems;
    public String weather = "";
    /**
     * Marked transient, so serializers that honour the modifier neither write nor read it.
     */
    public transient int weatherIndex;
    public int timeHour = -1;
    public String wallStyle = "";
    public String underStyle = "";
    public long changedAt, snapshotAt;

    public boolean hasSpawn;
    public double spawnX, spawnY, spawnZ;
    public float spawnYaw, spawnPitch;

    public PlotData() {}
    public PlotData(int px, int pz, String ownerUuid, String ownerName, long claimedAt) {
        this.px = px; this.pz = pz; this.ownerUuid = ownerUuid; this.ownerName = ownerName;
        this.claimedAt = claimedAt;
    }

    public String key() { return key(px, pz); }

    /**
     * Builds the store key from grid coordinates: plot (3, -2) gives "3:-2". key() uses the same
     * format.
     */
    public static String key(int px, int pz) { return px + ":" + pz; }
    public boolean isOwner(String uuid) { return ownerUuid != null && ownerUuid.equals(uuid); }
    public boolean isTrusted(String uuid) {
        if (trusted == null) return false;
        for (Entry e : trusted) if (e.uuid != null && e.uuid.equals(uuid)) return true;
        return false;
    }
    public boolean isBanned(String uuid) {
        if (banned == null) return false;
        for (Entry e : banned) if (e.uuid != null && e.uuid.equals(uuid)) return true;
        return false;
    }

    /** Player entry (uuid and name) in the trusted or banned list. */
    public static class Entry {
        public String uuid, name;
        public Entry() {}
        public Entry(String uuid, String name) { this.uuid = uuid; this.name = name; }
    }
}
