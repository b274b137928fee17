// Stand-in for the Hytale server: fills the asset maps from the base game's names and from asset packs.
package com.hypixel.hytale.server.core.asset;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import org.bson.BsonDocument;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.asset.type.item.config.InteractionConfiguration;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.ui.UiDocument;
import com.hypixel.hytale.server.core.universe.world.connectedblocks.ConnectedBlockRuleSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * What the server does with assets at startup, in the stand-in's plain form.
 * <ul>
 * <li>{@link #loadBaseGame()} registers the base-game names listed in {@code stand-in/base-game.json}
 * (a classpath resource of the stand-in).</li>
 * <li>{@link #loadPack(Path)} reads an asset pack the way the server reads a plugin's pack: every
 * {@code Server/Item/Items/**.json} is an item named after its file; one with a {@code BlockType} is
 * also a block, and one with a {@code Recipe} gets that recipe (output: the item itself). Every
 * {@code Common/UI/Custom/**.ui} becomes a layout that custom pages may append.</li>
 * </ul>
 * Items are made with the default use distance of 5.
 */
public final class AssetLoader {

    private static final String BASE_GAME = "/stand-in/base-game.json";
    private static final Map<String, UiDocument> LAYOUTS = new ConcurrentHashMap<>();
    private static final Set<String> BENCHES = ConcurrentHashMap.newKeySet();
    private static final Map<String, JsonObject> INTERACTION_ASSETS = new ConcurrentHashMap<>();
    private static final Map<String, Interaction> INTERACTIONS = new ConcurrentHashMap<>();

    private AssetLoader() {
    }

    /** Registers the base game's blocks, fluids, items, environments and weathers. */
    public static void loadBaseGame() {
        JsonObject names;
        try (InputStream in = AssetLoader.class.getResourceAsStream(BASE_GAME)) {
            if (in == null) throw new IllegalStateException(BASE_GAME + " is not on the classpath");
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                names = JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String name : strings(names, "NonSolidBlocks")) {
            BlockType.getAssetMap().register(name, new BlockType(name, false, null));
        }
        for (String name : strings(names, "SolidBlocks")) registerBlockItem(name, false);
        for (String name : strings(names, "ConnectedBlocks")) registerBlockItem(name, true);
        for (String name : strings(names, "ConnectedBlockVariants")) {
            BlockType.getAssetMap().register(name, new BlockType(name, true, null));
        }
        for (String name : strings(names, "Fluids")) Fluid.getAssetMap().register(name);
        for (String name : strings(names, "Environments")) Environment.getAssetMap().register(name);
        for (String name : strings(names, "Weathers")) Weather.getAssetMap().register(name);
        for (String name : strings(names, "Items")) {
            Item.getAssetMap().register(name, new Item(name, generatedIcon(name), new InteractionConfiguration(5f)));
        }
        BENCHES.addAll(strings(names, "Benches"));
        names.getAsJsonObject("Interactions").entrySet()
                .forEach(e -> INTERACTION_ASSETS.put(e.getKey(), e.getValue().getAsJsonObject()));
    }

    /**
     * Decodes the base game's interaction assets by their {@code Type}, as the server does once the
     * plugins have registered their interaction types in setup().
     */
    public static void loadInteractions() {
        INTERACTION_ASSETS.forEach((id, json) -> {
            BsonDocument doc = BsonDocument.parse(json.toString());
            INTERACTIONS.put(id, Interaction.CODEC.decode(doc.getString("Type").getValue(), doc, new ExtraInfo()));
        });
    }

    /** A decoded interaction asset of the base game, or null. */
    @Nullable
    public static Interaction interaction(String id) {
        return INTERACTIONS.get(id);
    }

    /**
     * Reads the asset pack whose root is {@code packRoot}: a directory such as {@code target/classes},
     * or the root of the plugin jar opened as a zip file system. A file that cannot be read or parsed
     * is skipped with a printed line, as a server logs a broken asset and goes on.
     */
    public static void loadPack(Path packRoot) {
        Path items = packRoot.resolve("Server/Item/Items");
        for (Path file : files(items, ".json")) {
            String name = file.getFileName().toString();
            String id = name.substring(0, name.length() - ".json".length());
            try {
                registerPackItem(id, JsonParser.parseString(Files.readString(file)).getAsJsonObject());
            } catch (Exception e) {
                System.out.println("[assets] skipped " + relative(packRoot, file) + ": " + e.getMessage());
            }
        }
        Path custom = packRoot.resolve("Common/UI/Custom");
        for (Path file : files(custom, ".ui")) {
            String path = relative(custom, file);
            try {
                LAYOUTS.put(path, UiDocument.parse(path, Files.readString(file)));
            } catch (Exception e) {
                System.out.println("[assets] skipped " + relative(packRoot, file) + ": " + e.getMessage());
            }
        }
    }

    /** The loaded layout at this path relative to {@code Common/UI/Custom/}, or null if no pack holds it. */
    @Nullable
    public static UiDocument layout(String path) {
        return LAYOUTS.get(path);
    }

    /** Whether a crafting bench with this id exists in the base game (e.g. {@code Alchemybench}). */
    public static boolean isBench(String benchId) {
        return BENCHES.contains(benchId);
    }

    private static void registerBlockItem(String name, boolean connected) {
        BlockType.getAssetMap().register(name, new BlockType(name, true, connected ? new ConnectedBlockRuleSet() : null));
        Item.getAssetMap().register(name, new Item(name, generatedIcon(name), new InteractionConfiguration(5f)));
    }

    /** The base game's icon path for an item, {@code Icons/ItemsGenerated/<id>.png}. */
    private static String generatedIcon(String id) {
        return "Icons/ItemsGenerated/" + id + ".png";
    }

    private static void registerPackItem(String id, JsonObject json) {
        String icon = json.has("Icon") ? json.get("Icon").getAsString() : null;
        Item.getAssetMap().register(id, new Item(id, icon, new InteractionConfiguration(5f)));
        if (json.has("BlockType")) {
            JsonObject block = json.getAsJsonObject("BlockType");
            String material = block.has("Material") ? block.get("Material").getAsString() : "Solid";
            ConnectedBlockRuleSet rules = block.has("ConnectedBlockRuleSet") ? new ConnectedBlockRuleSet() : null;
            BlockType.getAssetMap().register(id, new BlockType(id, "Solid".equals(material), rules));
        }
        if (json.has("Recipe")) {
            JsonObject recipe = json.getAsJsonObject("Recipe");
            List<MaterialQuantity> inputs = new ArrayList<>();
            for (JsonElement input : recipe.getAsJsonArray("Input")) {
                JsonObject o = input.getAsJsonObject();
                if (!o.has("ItemId")) throw new IllegalArgumentException("the stand-in reads only ItemId inputs");
                inputs.add(new MaterialQuantity(o.get("ItemId").getAsString(), quantity(o)));
            }
            String bench = null;
            JsonArray benches = recipe.getAsJsonArray("BenchRequirement");
            if (benches != null && !benches.isEmpty()) bench = benches.get(0).getAsJsonObject().get("Id").getAsString();
            int count = recipe.has("OutputQuantity") ? recipe.get("OutputQuantity").getAsInt() : 1;
            CraftingRecipe.register(new CraftingRecipe(inputs.toArray(new MaterialQuantity[0]), bench,
                    new MaterialQuantity(id, count)));
        }
    }

    private static int quantity(JsonObject o) {
        return o.has("Quantity") ? o.get("Quantity").getAsInt() : 1;
    }

    private static List<String> strings(JsonObject json, String key) {
        List<String> out = new ArrayList<>();
        if (json.has(key)) for (JsonElement e : json.getAsJsonArray(key)) out.add(e.getAsString());
        return out;
    }

    private static List<Path> files(Path dir, String suffix) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(suffix))
                    .sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** {@code file} relative to {@code dir}, with '/' separators. */
    private static String relative(Path dir, Path file) {
        StringBuilder sb = new StringBuilder();
        for (Path part : dir.relativize(file)) {
            if (sb.length() > 0) sb.append('/');
            sb.append(part.getFileName().toString());
        }
        return sb.toString();
    }
}
