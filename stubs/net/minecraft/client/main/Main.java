// Stand-in for Minecraft's client main class: the launcher, and the in-process host that it and the tests drive.
package net.minecraft.client.main;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.RegisterEvent;

public class Main {
    /** The mods by id, loaded once per process (registries and game-bus listeners are global). */
    private static final Map<String, FMLJavaModLoadingContext> MODS = new LinkedHashMap<>();

    private final Path gameDir;
    private final Minecraft mc;
    private final List<String> chat = new ArrayList<>();
    private final List<Object> early = new ArrayList<>();
    private final Map<Entity, Entity> tracked = new HashMap<>();
    private final Random random = new Random();
    /** A dead player asks to respawn on the next tick (as if the death screen's button were pressed). */
    public boolean autoRespawn = true;
    private Runnable pendingOpen;
    private MinecraftServer server;
    private ServerPlayer player;
    private ServerLevel serverLevel;
    private ClientLevel level;
    private LocalPlayer local;
    private boolean shiftSent;

    /** java ... net.minecraft.client.main.Main [--gameDir DIR] [WORLD]: stdin lines starting with / are commands; end of input stops. */
    public static void main(String[] args) throws Exception {
        String gameDir = "run", world = "world";
        // Only --gameDir is read as an option, and any other argument names the world to open.
        // Minecraft's launcher instead takes many options and ignores arguments that are not
        // options.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = args[++i];
            else world = args[i];
        }
        Main host = start(Path.of(gameDir), world, Boolean.getBoolean("thetilted.dev"));
        BlockingQueue<Optional<String>> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(Optional.of(line));
            } catch (IOException ignored) {
            }
            input.add(Optional.empty());
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (host.mc.isRunning()) {
            Optional<String> line = input.peek();
            if (line != null && (line.isEmpty() || host.player != null)) {
                input.poll();
                if (line.isEmpty()) break;
                if (line.get().startsWith("/")) host.command(line.get());
            }
            host.tick();
            // Each 50 ms step runs one tick and, through tick, one frame at partial tick 1. The
            // game instead draws frames as often as it can and runs as many 50 ms ticks as the
            // elapsed time calls for, so partial ticks between 0 and 1 never occur here.
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
        }
        host.stop();
        System.exit(0);
    }

    /** Starts the client in gameDir (mods loaded on the first start), then opens or creates the world; in dev mode the mod opens its own. */
    public static Main start(Path gameDir, String world, boolean dev) throws Exception {
        Main host = new Main(gameDir);
        if (!dev) host.open(world, null);
        return host;
    }

    public static Main start(Path gameDir, String world) throws Exception { return start(gameDir, world, false); }

    private Main(Path gameDir) throws Exception {
        this.gameDir = gameDir;
        mc = new Minecraft(gameDir.toFile());
        mc.worldOpener = (id, settings, options) -> pendingOpen = () -> {
            try {
                open(id, settings);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
        boolean first = MODS.isEmpty();
        if (first) constructMods();
        for (FMLJavaModLoadingContext mod : MODS.values()) {
            for (ModConfig config : mod.getConfigs()) {
                if (config.getType() != ModConfig.Type.SERVER) config.load(gameDir.resolve("config"));
            }
        }
        if (first) {
            MODS.values().forEach(mod -> RegisterEvent.postAll(mod.getModEventBus()));
            for (FMLJavaModLoadingContext mod : MODS.values()) {
                EntityAttributeCreationEvent attributes = new EntityAttributeCreationEvent();
                mod.getModEventBus().post(attributes);
                AttributeSupplier.BY_TYPE.putAll(attributes.getAttributes());
            }
            for (FMLJavaModLoadingContext mod : MODS.values()) {
                FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
                mod.getModEventBus().post(setup);
                setup.runEnqueuedWork();
            }
        }
        MODS.forEach((id, mod) -> {
            IEventBus bus = mod.getModEventBus();
            bus.post(new EntityRenderersEvent.RegisterRenderers(mc.m_91290_()));
            bus.post(new RegisterParticleProvidersEvent(mc.particleEngine));
            bus.post(new RegisterGuiOverlaysEvent(id, mc.f_91065_.overlays));
            bus.post(new RegisterShadersEvent(mc.m_91098_()));
            bus.post(new RegisterClientReloadListenersEvent(mc.reloadListeners));
        });
        mc.m_91391_();
        mc.m_91152_(null);
    }

    /** As Forge: each mod file (a classpath root with META-INF/mods.toml) gives its @Mod classes and its en_us language. */
    private static void constructMods() throws Exception {
        ClassLoader loader = Main.class.getClassLoader();
        Map<String, String> language = new HashMap<>();
        List<Class<?>> found = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            URI uri = url.toURI();
            Path root = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()).getPath("/") : Path.of(uri).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(file).toString().replace('\\', '/');
                    // Only en_us files are read, all merged into one map where a later mod's key
                    // overwrites an earlier one. The game loads the chosen language over en_us
                    // through its resource manager.
                    if (name.matches("assets/[^/]+/lang/en_us\\.json")) {
                        language.putAll(new Gson().fromJson(Files.readString(file), new TypeToken<Map<String, String>>() {}.getType()));
                    } else if (name.endsWith(".class") && new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1)
                            .contains("Lnet/minecraftforge/fml/common/Mod;")) {
                        // A class counts as a mod when its bytes mention the Mod annotation and
                        // the loaded class carries it. Forge instead takes its mod list from
                        // mods.toml.
                        Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                        if (type.isAnnotationPresent(Mod.class)) found.add(type);
                    }
                }
            }
        }
        Component.setLanguage(language);
        for (Class<?> type : found) {
            FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(type.getAnnotation(Mod.class).value());
            MODS.put(type.getAnnotation(Mod.class).value(), context);
            Constructor<?> constructor = type.getConstructors()[0];
            constructor.newInstance(constructor.getParameterCount() == 0 ? new Object[0] : new Object[] {context});
        }
    }

    /** Opens <gameDir>/saves/<name> (created with the settings if new, else survival with default rules) and joins it as "Dev". */
    public void open(String name, LevelSettings settings) throws IOException {
        Path dir = gameDir.resolve("saves").resolve(name);
        for (FMLJavaModLoadingContext mod : MODS.values()) {
            for (ModConfig config : mod.getConfigs()) {
                if (config.getType() == ModConfig.Type.SERVER) config.load(dir.resolve("serverconfig"));
            }
        }
        // Of the settings, only the game type and game rules reach the server, so a new world's
        // other settings make no difference here.
        server = new MinecraftServer(dir, settings != null ? settings.gameType() : GameType.SURVIVAL,
                settings != null ? settings.gameRules() : new GameRules());
        server.start();
        player = server.addPlayer("Dev", this::receive);
        ClientPacketListener connection = new ClientPacketListener(this::runCommand, () -> {
            if (player.m_21223_() <= 0) player.respawn();  // as the server: a living player's respawn request is ignored
        });
        serverLevel = player.m_284548_();
        level = new ClientLevel(serverLevel);
        local = new LocalPlayer(mc, level, connection, "Dev");
        shiftSent = false;
        local.setId(player.m_19879_());
        local.setUUID(player.m_20148_());
        local.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        mc.joinWorld(level, local);
        mc.singleplayerServer = server;
        List<Object> queued = List.copyOf(early);
        early.clear();
        queued.forEach(this::receive);
    }

    /** The player changed dimension: the client enters a copy of its new level. */
    private void changeLevel(ServerLevel at) {
        tracked.values().forEach(Entity::m_146870_);
        tracked.clear();
        serverLevel = at;
        level = new ClientLevel(at);
        local.setLevel(level);
        mc.joinWorld(level, local);
    }

    /** One tick: the server (its network, the local player's move, its tick, the entity tracker), then the client and a frame. */
    public void tick() throws IOException {
        if (pendingOpen != null) {
            Runnable open = pendingOpen;
            pendingOpen = null;
            open.run();
        }
        if (server != null) {
            SimpleChannel.drain(NetworkDirection.PLAY_TO_SERVER, player);
            player.moveFromClient(local.m_20185_(), local.m_20186_(), local.m_20189_(), local.m_146908_(), local.m_146909_(), local.m_20096_());
            if (local.m_6047_() != shiftSent) player.setShiftKeyDown(shiftSent = local.m_6047_());  // the shift key press or release
            server.tickServer();
            track();
            SimpleChannel.drain(NetworkDirection.PLAY_TO_CLIENT, player);
        }
        mc.tick();
        if (autoRespawn && local != null && mc.f_91080_ instanceof DeathScreen) local.m_7583_();
        if (level != null && mc.m_91288_() != null) frame(1.0F);
    }

    public void tick(int ticks) throws IOException {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** Sends a command line (with or without the slash) as the local player; returns the chat lines it printed. */
    public List<String> command(String line) {
        int from = chat.size();
        local.f_108617_.m_246623_(line.startsWith("/") ? line.substring(1) : line);
        return List.copyOf(chat.subList(from, chat.size()));
    }

    /** Every chat line printed since start. */
    public List<String> chat() { return Collections.unmodifiableList(chat); }

    /** The client leaves, then the server stops (stopping event, logout, save). */
    public void stop() throws IOException {
        if (server == null) return;
        mc.leaveWorld();
        server.stop();
        mc.singleplayerServer = null;
        server = null;
        player = null;
        local = null;
        level = null;
        serverLevel = null;
        tracked.clear();
    }

    public Minecraft mc() { return mc; }
    public MinecraftServer server() { return server; }
    public ServerPlayer player() { return player; }
    public LocalPlayer localPlayer() { return local; }
    public ClientLevel level() { return level; }

    /** The server runs a player's command: a syntax error goes back to the player's chat, as does a crash in the command. */
    private void runCommand(String command) {
        try {
            // Every command runs at permission level 4 whatever the world's cheat setting, while
            // the game grants that level in single player only when cheats are on.
            server.getCommands().execute(command, new CommandSourceStack(player, 4));
        } catch (CommandSyntaxException e) {
            player.sendSystemMessage(Component.m_237113_(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            player.sendSystemMessage(Component.m_237113_("An unexpected error occurred trying to execute that command"));
        }
    }

    /** A packet from the server to this client's player (held back until the client has joined). */
    private void receive(Object packet) {
        if (local == null) {
            early.add(packet);
        } else if (packet instanceof Component message) {
            List<Component> lines = mc.f_91065_.m_93076_().messages;
            int before = lines.size();
            mc.m_91403_().handleSystemChat(message);
            if (lines.size() > before) chat.add(lines.get(before).getString());
        } else if (packet instanceof ClientboundSoundPacket s) {
            level.playLocalSound(s.x(), s.y(), s.z(), s.sound().m_203334_(), s.source(), s.volume(), s.pitch());
        } else if (packet instanceof ServerGamePacketListenerImpl.Teleport t) {
            local.m_7678_(t.x(), t.y(), t.z(), t.yRot(), t.xRot());
        } else if (packet instanceof ServerGamePacketListenerImpl.Motion m) {
            local.setDeltaMovement(m.x(), m.y(), m.z());
        } else if (packet instanceof ServerGamePacketListenerImpl.Health h) {
            local.m_21153_(h.health());
            if (h.health() > 0 && mc.f_91080_ instanceof DeathScreen) mc.m_91152_(null);
        } else if (packet instanceof ServerGamePacketListenerImpl.Particles p) {
            for (int i = 0; i < Math.max(1, p.count()); i++) {
                if (p.count() == 0) level.m_7106_(p.type(), p.x(), p.y(), p.z(), p.dx() * p.speed(), p.dy() * p.speed(), p.dz() * p.speed());
                else level.m_7106_(p.type(), p.x() + random.nextGaussian() * p.dx(), p.y() + random.nextGaussian() * p.dy(),
                        p.z() + random.nextGaussian() * p.dz(), random.nextGaussian() * p.speed(), random.nextGaussian() * p.speed(),
                        random.nextGaussian() * p.speed());
            }
        } else if (packet instanceof ServerGamePacketListenerImpl.CloseContainer) {
            mc.m_91152_(null);
        }
    }

    /** The entity tracker: a client copy of each other entity in the player's level, kept up with the server's. */
    private void track() {
        if (player.m_284548_() != serverLevel) changeLevel(player.m_284548_());
        Set<Entity> live = new HashSet<>();
        // Every non-player entity of the level gets a client copy whatever its distance, updated
        // on every tick. The game's tracker sends only entities within each type's tracking range,
        // at each type's update interval, and tracks other players too.
        for (Entity e : serverLevel.entities()) {
            if (e instanceof Player || e.m_213877_()) continue;
            live.add(e);
            Entity copy = tracked.get(e);
            if (copy == null) {
                ClientboundAddEntityPacket packet = e.getAddEntityPacket();
                copy = packet.getType().m_20615_(level);
                if (copy == null) continue;
                copy.m_141965_(packet);
                copy.getEntityData().assignValues(e.getEntityData().all());
                e.getEntityData().takeDirty();
                level.m_7967_(copy);
                tracked.put(e, copy);
            } else {
                copy.getEntityData().assignValues(e.getEntityData().takeDirty());
                copy.m_6453_(e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_146908_(), e.m_146909_(), 3, false);
                if (e instanceof LivingEntity from && copy instanceof LivingEntity to) {
                    to.f_20885_ = from.f_20885_;
                    to.f_20883_ = from.f_20883_;
                }
            }
        }
        tracked.entrySet().removeIf(t -> {
            if (live.contains(t.getKey())) return false;
            t.getValue().m_146870_();
            level.removeEntity(t.getValue());
            return true;
        });
    }

    /** Draws a frame (nothing reaches a screen): camera, viewport events, the entities in view, the hand and the HUD. */
    private void frame(float partial) {
        Camera camera = mc.f_91063_.m_109153_();
        Entity viewer = mc.m_91288_();
        camera.setup(viewer, partial);
        ViewportEvent.ComputeFov fovEvent = new ViewportEvent.ComputeFov(camera, partial,
                mc.f_91066_.m_231837_().m_231551_() * local.m_108565_(), true);
        MinecraftForge.EVENT_BUS.post(fovEvent);
        double fov = fovEvent.getFOV();
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(camera, partial, camera.getYRot(), camera.m_90589_(), 0);
        MinecraftForge.EVENT_BUS.post(angles);
        camera.setRotation(angles.getYaw(), angles.getPitch());
        float distance = mc.f_91066_.m_193772_() * 16F;
        FogRenderer.setupColor(camera, partial, level.m_104805_(partial));
        FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_SKY, distance, partial);
        FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_TERRAIN, distance, partial);

        // Only entities are drawn: no terrain, sky, particles or block entities as in the game.
        // The hand is only a posted RenderHandEvent whose cancel result is never checked.
        PoseStack pose = new PoseStack();
        pose.m_252931_(GameRenderer.viewMatrix(camera, angles.getRoll()));
        Frustum frustum = mc.f_91063_.frustum(fov, angles.getRoll());
        Vec3 cam = camera.m_90583_();
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        for (Entity e : List.copyOf(level.entities())) {
            if (e == viewer && firstPerson || !dispatcher.shouldRender(e, frustum, cam.f_82479_, cam.f_82480_, cam.f_82481_)) continue;
            Vec3 at = e.m_20318_(partial);
            BlockPos probe = BlockPos.m_274446_(e.m_20299_(partial));
            int light = LightTexture.m_109885_(level.m_45517_(LightLayer.BLOCK, probe), level.m_45517_(LightLayer.SKY, probe));
            dispatcher.render(e, at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_,
                    Mth.m_14179_(partial, e.f_19859_, e.m_146908_()), partial, pose, buffers, light);
        }
        if (mc.f_91066_.f_92062_) return;
        if (firstPerson) MinecraftForge.EVENT_BUS.post(new RenderHandEvent());
        mc.f_91065_.renderOverlays(new GuiGraphics(), partial);
    }
}
