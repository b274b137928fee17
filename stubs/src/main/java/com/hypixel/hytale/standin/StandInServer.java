// Stand-in for the Hytale server: the host program, driven by typed lines (see README).
package com.hypixel.hytale.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.AssetLoader;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.Model;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;

/**
 * Loads the plugin named by the pack's manifest.json, calls setup() and start(), then reads typed lines
 * until {@code stop} or the end of input, and calls shutdown(). Runs in the current directory, which
 * holds {@code universe/} and the plugin's data folder under {@code mods/}.
 */
public final class StandInServer {

    static final double TICK_SECONDS = 0.05;
    private static final int MAX_REAL_WAIT_SECONDS = 7;

    private final ServerClock clock = (ServerClock) HytaleServer.SCHEDULED_EXECUTOR;
    private final Map<String, PlayerRef> online = new LinkedHashMap<>();
    private final Map<String, InteractiveCustomUIPage<?>> shownPages = new HashMap<>();
    private final Map<InteractiveCustomUIPage<?>, Integer> shownUpdates = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public UUID getUuid() {
            return null;
        }

        @Override
        public void sendMessage(Message message) {
            System.out.println("[console] " + message.getRawText());
        }
    };
    private JavaPlugin plugin;
    private PlayerActions actions;

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        server.start(Paths.get(args.length > 0 ? args[0] : "plugin.jar"));
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            server.run(in);
        }
        server.stop();
        System.exit(0);
    }

    /** Loads the base game's names, the world {@code default}, the saved worlds' chunks and the plugin. */
    public void start(Path pluginPath) throws Exception {
        Path root = Files.isDirectory(pluginPath) ? pluginPath : FileSystems.newFileSystem(pluginPath).getPath("/");
        JsonObject manifest = JsonParser.parseString(Files.readString(root.resolve("manifest.json"))).getAsJsonObject();
        AssetLoader.loadBaseGame();
        if (manifest.has("IncludesAssetPack") && manifest.get("IncludesAssetPack").getAsBoolean()) {
            AssetLoader.loadPack(root);
        }
        Universe.get().addWorld("default", new WorldConfig(UUID.nameUUIDFromBytes("world:default".getBytes()), 0));
        Path dataDir = Paths.get("mods", manifest.get("Group").getAsString() + "_" + manifest.get("Name").getAsString());
        Files.createDirectories(dataDir);
        plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDir));
        actions = new PlayerActions(this);
        plugin.setupPlugin();
        AssetLoader.loadInteractions();
        plugin.startPlugin();
        settle();
    }

    /** Leaves every player, calls the plugin's shutdown() and saves the worlds. */
    public void stop() throws Exception {
        for (String name : new ArrayList<>(online.keySet())) leave(name);
        plugin.shutdownPlugin();
        settle();
        for (World world : Universe.get().getWorlds()) WorldFiles.save(world);
    }

    /** Runs typed lines until {@code stop} or the end of input; lines not typed at a terminal are echoed as {@code > line}. */
    public void run(BufferedReader in) throws Exception {
        boolean echo = System.console() == null;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (echo) System.out.println("> " + line);
            if (line.equals("stop")) break;
            try {
                handle(line);
            } catch (Exception e) {
                System.out.println("[server] " + e.getMessage());
            }
            settle();
            for (World w : Universe.get().getWorlds()) onWorld(w, () -> {
                teleports(w);
                return null;
            });
            showPages();
        }
    }

    /** One typed line. */
    public void handle(String line) throws Exception {
        if (line.startsWith("/")) {
            command(console, line.substring(1));
            return;
        }
        String[] words = line.split("\\s+");
        if (words[0].startsWith("@") && words.length > 1) {
            String name = words[0].substring(1);
            if (words[1].startsWith("/")) {
                command(player(name), line.substring(line.indexOf('/') + 1));
            } else if (words[1].equals("join")) {
                join(name);
            } else if (words[1].equals("leave")) {
                leave(name);
            } else {
                playerLine(player(name), words[1], Arrays.copyOfRange(words, 2, words.length));
            }
            return;
        }
        String[] a = Arrays.copyOfRange(words, 1, words.length);
        switch (words[0]) {
            case "op" -> PermissionsModule.get().grant(uuidOf(a[0]), "*");
            case "perm" -> PermissionsModule.get().grant(uuidOf(a[0]), a[1]);
            case "worlds" -> {
                for (World w : Universe.get().getWorlds()) {
                    System.out.println("[server] " + w.getName() + " players=" + w.getPlayerCount()
                            + " worldEvents=" + (w.getWorldConfig().isWorldEventsEnabled() ? "on" : "off"));
                }
            }
            case "wait" -> waitSeconds(Double.parseDouble(a[0]));
            case "block" -> {
                World w = world(a[0]);
                int x = i(a[1]), y = i(a[2]), z = i(a[3]);
                onWorld(w, () -> {
                    System.out.println("[server] " + blockAt(w, x, y, z));
                    return null;
                });
            }
            case "column" -> {
                World w = world(a[0]);
                int x = i(a[1]), z = i(a[2]);
                onWorld(w, () -> {
                    StringBuilder out = new StringBuilder("[server] column " + x + " " + z + ":");
                    for (int y = 0; y < ChunkUtil.HEIGHT; y++) {
                        if (w.getBlock(x, y, z) != 0 || fluidAt(w, x, y, z) != 0) out.append(' ').append(y).append('=').append(blockAt(w, x, y, z));
                    }
                    System.out.println(out);
                    return null;
                });
            }
            case "setblock" -> {
                World w = world(a[0]);
                onWorld(w, () -> {
                    w.setBlock(i(a[1]), i(a[2]), i(a[3]), a[4]);
                    return null;
                });
            }
            case "fluid" -> {
                World w = world(a[0]);
                int x = i(a[1]), y = i(a[2]), z = i(a[3]);
                int id = Fluid.getAssetMap().getIndex(a[4]);
                if (id == Integer.MIN_VALUE) throw new IllegalArgumentException("Unknown fluid: " + a[4]);
                onWorld(w, () -> {
                    fluidSection(w, x, y, z).setFluid(x, y, z, id, (byte) (id == 0 ? 0 : 8));
                    return null;
                });
            }
            default -> {
                if (!actions.worldLine(words[0], a)) throw new IllegalArgumentException("Unknown input: " + line);
            }
        }
    }

    private void playerLine(PlayerRef p, String verb, String[] a) throws Exception {
        Ref<EntityStore> ref = p.getReference();
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        switch (verb) {
            case "goto" -> onWorld(world, () -> {
                store.getComponent(ref, TransformComponent.getComponentType()).setPosition(new Vector3d(d(a[0]), d(a[1]), d(a[2])));
                return null;
            });
            case "where" -> onWorld(world, () -> {
                Vector3d pos = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
                System.out.println("[server] " + p.getUsername() + " is in " + world.getName() + " at "
                        + fmt(pos.x) + " " + fmt(pos.y) + " " + fmt(pos.z));
                return null;
            });
            case "look" -> onWorld(world, () -> {
                Vector3d eye = eyeOf(ref, store);
                Vector3d dir = store.getComponent(ref, HeadRotation.getComponentType()).getDirection();
                dir.set(d(a[0]) + 0.5, d(a[1]) + 0.5, d(a[2]) + 0.5).sub(eye).normalize();
                return null;
            });
            case "hold" -> onWorld(world, () -> {
                // The hand is the first hotbar slot.
                int count = a.length > 1 ? i(a[1]) : 1;
                store.getComponent(ref, Player.getComponentType()).getInventory().getHotbar()
                        .setItemStack((short) 0, new ItemStack(a[0], count));
                System.out.println("[server] " + p.getUsername() + " holds " + a[0] + " x" + count);
                return null;
            });
            case "inv" -> onWorld(world, () -> {
                Player player = store.getComponent(ref, Player.getComponentType());
                StringBuilder out = new StringBuilder("[server] " + p.getUsername() + " has:");
                ItemContainer[] all = {player.getInventory().getHotbar(), player.getInventory().getStorage(),
                        player.getInventory().getTools(), player.getInventory().getUtility(), player.getInventory().getBackpack()};
                for (ItemContainer c : all) {
                    for (short s = 0; s < c.getCapacity(); s++) {
                        ItemStack stack = c.getItemStack(s);
                        if (stack != null) out.append(' ').append(stack.getItemId()).append(" x").append(stack.getQuantity());
                    }
                }
                System.out.println(out);
                return null;
            });
            case "page" -> {
                InteractiveCustomUIPage<?> page = openPage(p);
                if (page == null) System.out.println("[page " + p.getUsername() + "] no page open");
                else printUpdates(p, page, 0);
            }
            case "click" -> click(p, a);
            default -> {
                if (!actions.playerLine(p, verb, a)) throw new IllegalArgumentException("Unknown input: " + verb);
            }
        }
    }

    // ---- commands

    /** Runs a typed command line ({@code plot claim}) for the sender. */
    void command(CommandSender sender, String text) throws Exception {
        List<String> tokens = new ArrayList<>(Arrays.asList(text.trim().split("\\s+")));
        AbstractCommand cmd = find(plugin.getCommandRegistry().getCommands(), tokens.remove(0));
        if (cmd == null) {
            sender.sendMessage(Message.raw("Unknown command: /" + text));
            return;
        }
        while (!tokens.isEmpty()) {
            AbstractCommand sub = find(cmd.getSubCommands(), tokens.get(0));
            if (sub == null) break;
            cmd = sub;
            tokens.remove(0);
        }
        CommandContext ctx = new CommandContext(sender);
        // Typed values fill the required arguments in order, then the optional ones.
        List<Argument<?>> positional = new ArrayList<>();
        for (Argument<?> arg : cmd.getArguments()) if (!(arg instanceof DefaultArg)) positional.add(arg);
        int required = positional.size();
        for (Argument<?> arg : cmd.getArguments()) if (arg instanceof DefaultArg) positional.add(arg);
        int next = 0;
        for (String token : tokens) {
            if (token.startsWith("--") && token.contains("=")) {
                String key = token.substring(2, token.indexOf('='));
                Argument<?> arg = cmd.getArguments().stream().filter(x -> x.getName().equals(key)).findFirst().orElse(null);
                if (arg == null) {
                    sender.sendMessage(Message.raw("Unknown option: " + token));
                    return;
                }
                arg.parseInto(ctx, token.substring(token.indexOf('=') + 1));
            } else if (next < positional.size()) {
                positional.get(next++).parseInto(ctx, token);
            } else {
                sender.sendMessage(Message.raw("Too many arguments for /" + cmd.getName()));
                return;
            }
        }
        if (next < required) {
            sender.sendMessage(Message.raw("Missing argument <" + positional.get(next).getName() + "> for /" + cmd.getName()));
            return;
        }
        cmd.run(ctx).get(30, TimeUnit.SECONDS);
    }

    private static AbstractCommand find(List<AbstractCommand> commands, String name) {
        for (AbstractCommand c : commands) {
            if (c.getName().equalsIgnoreCase(name) || c.getAliases().contains(name.toLowerCase())) return c;
        }
        return null;
    }

    // ---- players

    static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8));
    }

    PlayerRef player(String name) {
        PlayerRef p = online.get(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** Joins the player where the player file says it left, else at the default world's spawn. */
    void join(String name) throws Exception {
        if (online.containsKey(name)) throw new IllegalArgumentException(name + " is already online");
        PlayerRef p = new PlayerRef(uuidOf(name), name);
        Path file = playerFile(p);
        World world = Universe.get().getWorld("default");
        Transform at = new Transform(0, 80, 0);
        if (Files.exists(file)) {
            JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            String lastName = saved.get("World").getAsString();
            World last = Universe.get().getWorld(lastName);
            if (last == null && Files.exists(Paths.get("universe", "worlds", lastName, "config.json"))) {
                last = Universe.get().loadWorld(lastName).get();
            }
            if (last != null) {
                world = last;
                at = new Transform(saved.get("X").getAsDouble(), saved.get("Y").getAsDouble(), saved.get("Z").getAsDouble());
            }
        }
        Universe.get().addPlayer(p);
        online.put(name, p);
        Player player = new Player(p, GameMode.Adventure);
        addToWorld(world, p, player, at);
        savePlayer(p);
        EventRegistry.dispatch(new PlayerReadyEvent(player));
        System.out.println("[server] " + name + " joined " + world.getName());
    }

    void leave(String name) throws Exception {
        PlayerRef p = player(name);
        savePlayer(p);
        EventRegistry.dispatch(new PlayerDisconnectEvent(p));
        World world = Universe.get().getWorld(p.getWorldUuid());
        onWorld(world, () -> {
            world.removePlayer(p);
            return null;
        });
        Universe.get().removePlayer(p);
        online.remove(name);
        System.out.println("[server] " + name + " left");
    }

    private void addToWorld(World world, PlayerRef p, Player player, Transform at) throws Exception {
        onWorld(world, () -> {
            Ref<EntityStore> ref = world.addPlayer(p, player, at);
            Store<EntityStore> store = ref.getStore();
            store.addComponent(ref, HeadRotation.getComponentType(), new HeadRotation(new Vector3d(0, 0, 1)));
            store.addComponent(ref, ModelComponent.getComponentType(), new ModelComponent(new Model(1.6f)));
            return null;
        });
    }

    private static Path playerFile(PlayerRef p) {
        return Paths.get("universe", "players", p.getUuid() + ".json");
    }

    private void savePlayer(PlayerRef p) throws Exception {
        JsonObject json = new JsonObject();
        json.addProperty("Username", p.getUsername());
        World world = Universe.get().getWorld(p.getWorldUuid());
        Transform t = p.getTransform();
        if (world != null && t != null) {
            json.addProperty("World", world.getName());
            json.addProperty("X", t.getPosition().x);
            json.addProperty("Y", t.getPosition().y);
            json.addProperty("Z", t.getPosition().z);
        }
        Files.createDirectories(playerFile(p).getParent());
        Files.writeString(playerFile(p), new Gson().toJson(json));
    }

    /** What the player holds in hand (the first hotbar slot), or null. */
    ItemStack heldItem(PlayerRef p) {
        Ref<EntityStore> ref = p.getReference();
        return ref.getStore().getComponent(ref, Player.getComponentType()).getInventory().getHotbar().getItemStack((short) 0);
    }

    static Vector3d eyeOf(Ref<EntityStore> ref, Store<EntityStore> store) {
        Vector3d eye = new Vector3d(store.getComponent(ref, TransformComponent.getComponentType()).getPosition());
        ModelComponent model = store.getComponent(ref, ModelComponent.getComponentType());
        if (model != null) eye.y += model.getModel().getEyeHeight(ref, null);
        return eye;
    }

    // ---- pages

    private InteractiveCustomUIPage<?> openPage(PlayerRef p) {
        Ref<EntityStore> ref = p.getReference();
        if (ref == null || !ref.isValid()) return null;
        Player player = ref.getStore().getComponent(ref, Player.getComponentType());
        return player == null ? null : player.getPageManager().getCustomPage();
    }

    /** Prints what each open page set and bound since it was last shown, and pages that closed. */
    private void showPages() {
        for (PlayerRef p : online.values()) {
            InteractiveCustomUIPage<?> page = openPage(p);
            InteractiveCustomUIPage<?> shown = shownPages.get(p.getUsername());
            if (page == null) {
                if (shown != null) System.out.println("[page " + p.getUsername() + "] closed");
                shownPages.remove(p.getUsername());
                continue;
            }
            int from = page == shown ? shownUpdates.getOrDefault(page, 0) : 0;
            if (from < page.getUpdates().size()) printUpdates(p, page, from);
            shownPages.put(p.getUsername(), page);
        }
    }

    private void printUpdates(PlayerRef p, InteractiveCustomUIPage<?> page, int from) {
        List<InteractiveCustomUIPage.Update> updates = page.getUpdates();
        for (int u = from; u < updates.size(); u++) {
            InteractiveCustomUIPage.Update update = updates.get(u);
            System.out.println("[page " + p.getUsername() + "] " + page.getClass().getSimpleName()
                    + (u == 0 ? "" : " update"));
            for (UICommandBuilder.Command c : update.commands().getCommands()) {
                String what = switch (c.type()) {
                    case APPEND -> "append " + (c.selector() == null ? "" : c.selector() + " ") + c.value();
                    case SET -> "set " + c.selector() + " = " + (c.value() instanceof Message m ? m.getRawText() : c.value());
                    case CLEAR -> "clear " + c.selector();
                };
                System.out.println("  " + what);
            }
            for (UIEventBuilder.Binding b : update.events().getBindings()) {
                System.out.println("  bind " + b.type() + " " + b.selector() + " " + b.data());
            }
        }
        shownUpdates.put(page, updates.size());
    }

    /** {@code click SELECTOR [@KEY=VALUE]}: sends the data bound to the element, as a client would. */
    private void click(PlayerRef p, String[] a) throws Exception {
        InteractiveCustomUIPage<?> page = openPage(p);
        if (page == null) throw new IllegalArgumentException(p.getUsername() + " has no page open");
        StringBuilder selector = new StringBuilder();
        Map<String, String> typed = new LinkedHashMap<>();
        for (String word : a) {
            int eq = word.indexOf('=');
            if (word.startsWith("@") && eq > 0) typed.put(word.substring(0, eq), word.substring(eq + 1));
            else selector.append(selector.length() == 0 ? "" : " ").append(word);
        }
        UIEventBuilder.Binding binding = null;
        for (InteractiveCustomUIPage.Update update : page.getUpdates()) {
            if (update.clear()) binding = null;
            for (UIEventBuilder.Binding b : update.events().getBindings()) {
                if (b.selector().equals(selector.toString())) binding = b;
            }
        }
        if (binding == null) throw new IllegalArgumentException("Nothing is bound to " + selector);
        Map<String, String> data = new LinkedHashMap<>();
        binding.data().getData().forEach((k, v) -> {
            if (!k.startsWith("@")) data.put(k, v);
        });
        data.putAll(typed);
        Ref<EntityStore> ref = p.getReference();
        onWorld(ref.getStore().getExternalData().getWorld(), () -> {
            page.handleEvent(ref, ref.getStore(), data);
            return null;
        });
    }

    // ---- worlds and time

    World world(String name) {
        World w = Universe.get().getWorld(name);
        if (w == null) throw new IllegalArgumentException("No world " + name);
        return w;
    }

    static int i(String s) {
        return Integer.parseInt(s);
    }

    static double d(String s) {
        return Double.parseDouble(s);
    }

    static String fmt(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.2f", v);
    }

    static String blockAt(World w, int x, int y, int z) {
        int id = w.getBlock(x, y, z);
        BlockType type = BlockType.getAssetMap().getAsset(id);
        String text = type == null ? "#" + id : type.getId();
        int rotation = w.getRotationIndex(x, y, z);
        if (rotation != 0) text += "@" + rotation;
        int fluid = fluidAt(w, x, y, z);
        if (fluid != 0) text += "+" + Fluid.getAssetMap().getName(fluid);
        return text;
    }

    static int fluidAt(World w, int x, int y, int z) {
        return fluidSection(w, x, y, z).getFluidId(x, y, z);
    }

    static FluidSection fluidSection(World w, int x, int y, int z) {
        w.getBlock(x, y, z);
        ChunkStore cs = w.getChunkStore();
        return cs.getStore().getComponent(cs.getChunkSectionReferenceAtBlock(x, y, z), FluidSection.getComponentType());
    }

    /** Runs the task on the world thread, waits for it and lets what it started settle. */
    <T> T onWorld(World world, Callable<T> task) throws Exception {
        CompletableFuture<T> done = new CompletableFuture<>();
        world.execute(() -> {
            try {
                done.complete(task.call());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        T result = done.get(60, TimeUnit.SECONDS);
        settle();
        return result;
    }

    /** Waits until the scheduler has nothing due and every world thread is idle, twice in a row. */
    void settle() throws InterruptedException {
        int quiet = 0;
        while (quiet < 2) {
            clock.awaitIdle();
            boolean idle = clock.isIdle();
            for (World w : Universe.get().getWorlds()) idle &= w.isIdle();
            if (idle) {
                quiet++;
                Thread.yield();
            } else {
                quiet = 0;
                Thread.sleep(1);
            }
        }
    }

    /**
     * First gives the plugin's own threads (such as its 3 s startup ticker) real time, up to
     * {@value #MAX_REAL_WAIT_SECONDS} s; then moves server time on in ticks, in each of which every
     * world's game time moves on with it, and the world ticks its systems, moves its projectiles and
     * carries out teleports.
     */
    void waitSeconds(double seconds) throws Exception {
        Thread.sleep((long) (Math.min(seconds, MAX_REAL_WAIT_SECONDS) * 1000));
        settle();
        long ticks = Math.max(1, Math.round(seconds / TICK_SECONDS));
        for (long t = 1; t <= ticks; t++) {
            clock.advance(TimeUnit.MILLISECONDS.toNanos(50));
            settle();
            for (World w : Universe.get().getWorlds()) tick(w);
            settle();
        }
        System.out.println("[server] " + fmt(seconds) + " s passed");
    }

    private void tick(World world) {
        world.execute(() -> {
            WorldTimeResource time = world.getEntityStore().getStore().getResource(WorldTimeResource.getResourceType());
            time.setGameTime(time.getGameTime().plusMillis((long) (TICK_SECONDS * 1000)));
            actions.moveProjectiles(world);
            world.getEntityStore().getStore().tick((float) TICK_SECONDS);
            teleports(world);
        });
    }

    /** Carries out the Teleport components of the world's entities, also into another world. */
    void teleports(World world) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        for (Ref<EntityStore> ref : store.getEntities()) {
            if (!ref.isValid()) continue;
            Teleport teleport = store.getComponent(ref, Teleport.getComponentType());
            if (teleport == null) continue;
            store.removeComponent(ref, Teleport.getComponentType());
            World target = teleport.getWorld() == null ? world : teleport.getWorld();
            Vector3d to = teleport.getTarget().getPosition();
            if (target == world) {
                store.getComponent(ref, TransformComponent.getComponentType()).setPosition(new Vector3d(to));
                continue;
            }
            PlayerRef p = store.getComponent(ref, PlayerRef.getComponentType());
            Player player = store.getComponent(ref, Player.getComponentType());
            if (p == null || player == null) continue;
            world.removePlayer(p);
            Transform at = new Transform(new Vector3d(to), teleport.getTarget().getRotation());
            target.execute(() -> {
                Ref<EntityStore> moved = target.addPlayer(p, player, at);
                moved.getStore().addComponent(moved, HeadRotation.getComponentType(), new HeadRotation(new Vector3d(0, 0, 1)));
                moved.getStore().addComponent(moved, ModelComponent.getComponentType(), new ModelComponent(new Model(1.6f)));
            });
        }
    }
}
