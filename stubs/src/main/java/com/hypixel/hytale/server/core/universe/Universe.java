// Stand-in for the Hytale server: all worlds and online players.
package com.hypixel.hytale.server.core.universe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.standin.WorldFiles;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Worlds are kept by name and by UUID. Adding a world ({@link #addWorld}, or {@link #loadWorld} from
 * {@code universe/worlds/<name>/config.json} under the working directory) fires an {@link AddWorldEvent}.
 */
public final class Universe {

    private static final Universe INSTANCE = new Universe();
    private static final int SPAWN_CHUNKS = 2;

    private final Map<String, World> worldsByName = new ConcurrentHashMap<>();
    private final Map<UUID, World> worldsByUuid = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();

    private Universe() {
    }

    public static Universe get() {
        return INSTANCE;
    }

    @Nullable
    public World getWorld(String name) {
        return worldsByName.get(name);
    }

    @Nullable
    public World getWorld(UUID uuid) {
        return worldsByUuid.get(uuid);
    }

    /**
     * The loaded world of that name, or one made from its config.json (keys "UUID", as a string or as
     * {"$binary": base64}, and "Seed"). Runs on the calling thread; the future fails if there is no
     * readable config.
     */
    public synchronized CompletableFuture<World> loadWorld(String name) {
        World loaded = worldsByName.get(name);
        if (loaded != null) return CompletableFuture.completedFuture(loaded);
        try {
            Path file = Paths.get("universe", "worlds", name, "config.json");
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            UUID uuid = json.has("UUID") ? parseUuid(json.get("UUID")) : UUID.randomUUID();
            long seed = json.has("Seed") ? json.get("Seed").getAsLong() : 0L;
            World world = addWorld(name, new WorldConfig(uuid, seed));
            // The chunks around the spawn (0, 0) are made as the world loads, with the generator it has then.
            for (int cx = -SPAWN_CHUNKS; cx < SPAWN_CHUNKS; cx++) {
                for (int cz = -SPAWN_CHUNKS; cz < SPAWN_CHUNKS; cz++) world.getChunkAsync(ChunkUtil.indexChunk(cx, cz));
            }
            return CompletableFuture.completedFuture(world);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** The loaded worlds. */
    public Collection<World> getWorlds() {
        return Collections.unmodifiableCollection(worldsByName.values());
    }

    public Collection<PlayerRef> getPlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Nullable
    public PlayerRef getPlayerByUsername(String username, NameMatching matching) {
        for (PlayerRef player : players.values()) {
            if (player.getUsername().equals(username)) return player;
        }
        return null;
    }

    /** Creates and registers a world, then fires {@link AddWorldEvent}. The name must be free. */
    public synchronized World addWorld(String name, WorldConfig config) {
        if (worldsByName.containsKey(name)) throw new IllegalStateException("World already exists: " + name);
        WorldFiles.load(name);
        World world = new World(name, config);
        worldsByName.put(name, world);
        worldsByUuid.put(config.getUuid(), world);
        EventRegistry.dispatch(new AddWorldEvent(world));
        return world;
    }

    /** Marks the player online. */
    public void addPlayer(PlayerRef player) {
        players.put(player.getUuid(), player);
    }

    /** Marks the player offline. */
    public void removePlayer(PlayerRef player) {
        players.remove(player.getUuid());
    }

    private static UUID parseUuid(JsonElement element) {
        if (element.isJsonPrimitive()) return UUID.fromString(element.getAsString());
        JsonElement binary = element.getAsJsonObject().get("$binary");
        String base64 = binary.isJsonObject() ? binary.getAsJsonObject().get("base64").getAsString() : binary.getAsString();
        ByteBuffer bytes = ByteBuffer.wrap(Base64.getDecoder().decode(base64));
        return new UUID(bytes.getLong(), bytes.getLong());
    }
}
