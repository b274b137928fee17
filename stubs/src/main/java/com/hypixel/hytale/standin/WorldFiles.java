// Stand-in for the Hytale server: a world's chunks on disk (universe/worlds/<name>/chunks.dat).
package com.hypixel.hytale.standin;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.AssetMap;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Blocks (by name, with rotation and filler) and fluids (by name, with level) of every chunk a world
 * had loaded, written when the server stops and read back when the world is added again. A saved
 * chunk is restored instead of generated.
 */
public final class WorldFiles {

    private static final Map<String, Saved> SAVED = new ConcurrentHashMap<>();

    private WorldFiles() {
    }

    private record Saved(List<String> blocks, List<String> fluids, Map<Long, byte[]> chunks) {
    }

    private static Path file(String world) {
        return Paths.get("universe", "worlds", world, "chunks.dat");
    }

    /** Reads the world's saved chunks, if any; called when the world is added. */
    public static void load(String world) {
        Path file = file(world);
        if (!Files.exists(file)) return;
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            List<String> blocks = readNames(in), fluids = readNames(in);
            Map<Long, byte[]> chunks = new ConcurrentHashMap<>();
            for (int n = in.readInt(); n > 0; n--) {
                long index = in.readLong();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                chunks.put(index, data);
            }
            SAVED.put(world, new Saved(blocks, fluids, chunks));
        } catch (IOException e) {
            System.out.println("[server] cannot read " + file + ": " + e);
        }
    }

    public static boolean hasSaved(String world, long index) {
        Saved saved = SAVED.get(world);
        return saved != null && saved.chunks().containsKey(index);
    }

    /** Fills a new, empty chunk from its saved copy. */
    public static void restore(ChunkStore store, WorldChunk chunk) {
        Saved saved = SAVED.get(store.getWorld().getName());
        byte[] data = saved.chunks().get(chunk.getIndex());
        int[] blockIds = ids(saved.blocks(), BlockType.getAssetMap());
        int[] fluidIds = ids(saved.fluids(), Fluid.getAssetMap());
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            for (int sy = 0; sy < ChunkUtil.SECTIONS; sy++) {
                if (!in.readBoolean()) continue;
                BlockSection blocks = store.getStore().getComponent(chunk.getSectionReference(sy), BlockSection.getComponentType());
                FluidSection fluids = store.getStore().getComponent(chunk.getSectionReference(sy), FluidSection.getComponentType());
                for (int y = 0; y < ChunkUtil.SIZE; y++) {
                    for (int z = 0; z < ChunkUtil.SIZE; z++) {
                        for (int x = 0; x < ChunkUtil.SIZE; x++) {
                            int block = in.readInt(), rotation = in.readByte(), filler = in.readInt();
                            int fluid = in.readInt(), level = in.readByte();
                            if (block != 0 || rotation != 0 || filler != 0) blocks.set(x, y, z, blockIds[block], rotation, filler);
                            if (fluid != 0) fluids.setFluid(x, y, z, fluidIds[fluid], (byte) level);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes every chunk the world has loaded, and keeps the saved ones it did not load. */
    public static void save(World world) throws IOException {
        Saved before = SAVED.get(world.getName());
        List<String> blockNames = new ArrayList<>(List.of("Empty")), fluidNames = new ArrayList<>(List.of("Empty"));
        Map<Integer, Integer> blockIndex = new HashMap<>(Map.of(0, 0)), fluidIndex = new HashMap<>(Map.of(0, 0));
        Map<Long, byte[]> chunks = new HashMap<>();
        if (before != null) {
            for (Map.Entry<Long, byte[]> e : before.chunks().entrySet()) {
                if (world.getChunkIfLoaded(e.getKey()) == null) chunks.put(e.getKey(), null);
            }
        }
        ChunkStore store = world.getChunkStore();
        for (long index : store.getLoadedChunkIndexes()) {
            WorldChunk chunk = world.getChunkIfLoaded(index);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int sy = 0; sy < ChunkUtil.SECTIONS; sy++) {
                BlockSection blocks = store.getStore().getComponent(chunk.getSectionReference(sy), BlockSection.getComponentType());
                FluidSection fluids = store.getStore().getComponent(chunk.getSectionReference(sy), FluidSection.getComponentType());
                boolean used = false;
                for (int c = 0; c < ChunkUtil.SIZE * ChunkUtil.SIZE * ChunkUtil.SIZE && !used; c++) {
                    int x = c & 31, z = (c >> 5) & 31, y = c >> 10;
                    used = blocks.get(x, y, z) != 0 || blocks.getRotationIndex(x, y, z) != 0 || fluids.getFluidId(x, y, z) != 0;
                }
                out.writeBoolean(used);
                if (!used) continue;
                for (int y = 0; y < ChunkUtil.SIZE; y++) {
                    for (int z = 0; z < ChunkUtil.SIZE; z++) {
                        for (int x = 0; x < ChunkUtil.SIZE; x++) {
                            out.writeInt(index(blockIndex, blockNames, blocks.get(x, y, z), BlockType.getAssetMap()));
                            out.writeByte(blocks.getRotationIndex(x, y, z));
                            out.writeInt(blocks.getFiller(x, y, z));
                            out.writeInt(index(fluidIndex, fluidNames, fluids.getFluidId(x, y, z), Fluid.getAssetMap()));
                            out.writeByte(fluids.getFluidLevel(x, y, z));
                        }
                    }
                }
            }
            out.flush();
            chunks.put(index, bytes.toByteArray());
        }
        if (chunks.isEmpty()) return;
        if (before != null) {
            // Saved chunks that were not loaded keep their bytes; their names join this file's lists.
            for (Map.Entry<Long, byte[]> e : chunks.entrySet()) {
                if (e.getValue() == null) e.setValue(remap(before, before.chunks().get(e.getKey()), blockNames, fluidNames));
            }
        }
        Path file = file(world.getName());
        Files.createDirectories(file.getParent());
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            writeNames(out, blockNames);
            writeNames(out, fluidNames);
            out.writeInt(chunks.size());
            for (Map.Entry<Long, byte[]> e : chunks.entrySet()) {
                out.writeLong(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
        }
    }

    private static int index(Map<Integer, Integer> indexes, List<String> names, int id, AssetMap<?> map) {
        return indexes.computeIfAbsent(id, k -> {
            String name = map.getName(k);
            names.add(name == null ? "Empty" : name);
            return names.size() - 1;
        });
    }

    /** Rewrites a chunk saved against another file's name lists to these lists. */
    private static byte[] remap(Saved from, byte[] data, List<String> blockNames, List<String> fluidNames) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int sy = 0; sy < ChunkUtil.SECTIONS; sy++) {
                boolean used = in.readBoolean();
                out.writeBoolean(used);
                if (!used) continue;
                for (int c = 0; c < ChunkUtil.SIZE * ChunkUtil.SIZE * ChunkUtil.SIZE; c++) {
                    out.writeInt(nameIndex(blockNames, from.blocks().get(in.readInt())));
                    out.writeByte(in.readByte());
                    out.writeInt(in.readInt());
                    out.writeInt(nameIndex(fluidNames, from.fluids().get(in.readInt())));
                    out.writeByte(in.readByte());
                }
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int nameIndex(List<String> names, String name) {
        int i = names.indexOf(name);
        if (i >= 0) return i;
        names.add(name);
        return names.size() - 1;
    }

    private static <V> int[] ids(List<String> names, AssetMap<V> map) {
        int[] ids = new int[names.size()];
        for (int i = 0; i < ids.length; i++) {
            int id = map.getIndex(names.get(i));
            ids[i] = id == Integer.MIN_VALUE ? 0 : id;
        }
        return ids;
    }

    private static List<String> readNames(DataInputStream in) throws IOException {
        List<String> names = new ArrayList<>();
        for (int n = in.readInt(); n > 0; n--) names.add(in.readUTF());
        return names;
    }

    private static void writeNames(DataOutputStream out, List<String> names) throws IOException {
        out.writeInt(names.size());
        for (String name : names) out.writeUTF(name);
    }
}
