// Stand-in for Minecraft's Minecraft: the client singleton, with plain host methods to make it, join or leave a world and tick.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    private static Minecraft instance;

    public final File f_91069_;                 // gameDirectory
    public final Options f_91066_ = new Options();  // options
    public LocalPlayer f_91074_;                // player
    public ClientLevel f_91073_;                // level
    public Screen f_91080_;                     // screen
    public final GameRenderer f_91063_;         // gameRenderer
    public final ForgeGui f_91065_;             // gui
    public final ParticleEngine particleEngine;
    public final List<ResourceManagerReloadListener> reloadListeners = new ArrayList<>();
    /** Opens or creates a world when the mod asks to (the launcher sets it). */
    public WorldOpenFlows.Opener worldOpener;
    /** The in-process server of a single-player game (the launcher sets it). */
    public MinecraftServer singleplayerServer;
    public Entity cameraEntity;

    private final Window window = new Window(854, 480);
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private final ResourceManager resourceManager;
    private final TextureManager textureManager;
    private final SoundManager soundManager = new SoundManager();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final Tutorial tutorial = new Tutorial();
    private final ToastComponent toasts = new ToastComponent();
    private final LevelStorageSource levelSource;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private boolean running = true;

    /** Makes the client and the singleton; resources come from assets/ on the classpath, worlds from <dir>/saves. */
    public Minecraft(File gameDirectory) {
        instance = this;
        f_91069_ = gameDirectory;
        resourceManager = ResourceManager.classpath(Minecraft.class.getClassLoader());
        textureManager = new TextureManager(resourceManager);
        particleEngine = new ParticleEngine(resourceManager);
        entityRenderDispatcher = new EntityRenderDispatcher(resourceManager);
        levelSource = new LevelStorageSource(gameDirectory.toPath().resolve("saves"));
        f_91063_ = new GameRenderer(this);
        f_91065_ = new ForgeGui(this);
    }

    // getInstance
    public static Minecraft m_91087_() { return instance; }

    /** Enters a world: the level, the local player (put in the level; its connection comes along), screen closed. */
    public void joinWorld(ClientLevel level, LocalPlayer player) {
        level.m_7967_(player);
        f_91073_ = level;
        f_91074_ = player;
        cameraEntity = player;
        connection = player.f_108617_;
        f_91063_.m_109153_().setup(player, 1.0F);
        m_91152_(null);
    }

    /** Leaves the world: posts LoggingOut, drops level, player, particles and sounds, and shows the title screen. */
    public void leaveWorld() {
        if (f_91074_ != null) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        f_91073_ = null;
        f_91074_ = null;
        cameraEntity = null;
        connection = null;
        particleEngine.particles.clear();
        soundManager.stopAll();
        m_91152_(null);
    }

    /** One client tick: queued tasks, ClientTickEvent START, the world (unless paused), sounds, then END. */
    public void tick() {
        // Every task from execute waits for this loop, even one sent from the client thread, which
        // Minecraft would run at once.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        // Pausing here needs only a pause screen; Minecraft also requires an unpublished
        // single-player server.
        boolean paused = m_91104_();
        if (f_91073_ != null && !paused) {
            f_91063_.tick();
            f_91073_.tickEntities();
            particleEngine.tick();
            if (cameraEntity != null) f_91063_.m_109153_().setup(cameraEntity, 1.0F);
            if (f_91074_ != null && !f_91074_.m_6084_() && !(f_91080_ instanceof DeathScreen)) m_91152_(new DeathScreen());
        }
        soundManager.tick(paused);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Runs the task on the client's next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    public boolean isRunning() { return running; }

    // stop
    public void m_91395_() { running = false; }

    // setScreen: null closes the screen (the title screen out of a world, the death screen while dead);
    // a screen to open posts ScreenEvent.Opening first, which may keep it shut
    public void m_91152_(Screen screen) {
        if (screen == null && f_91073_ == null) screen = new TitleScreen();
        else if (screen == null && f_91074_ != null && !f_91074_.m_6084_()) screen = new DeathScreen();
        if (screen != null && MinecraftForge.EVENT_BUS.post(new ScreenEvent.Opening(f_91080_, screen))) return;
        // The old screen's removed() is not called, unlike Minecraft.
        f_91080_ = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    // isPaused
    public boolean m_91104_() { return f_91080_ != null && f_91080_.isPauseScreen(); }

    // getConnection
    public ClientPacketListener m_91403_() { return connection; }

    // getWindow
    public Window m_91268_() { return window; }

    // getMainRenderTarget: sized to the window
    public RenderTarget m_91385_() {
        // Resized on each call; Minecraft resizes it when the window changes.
        if (mainRenderTarget.f_83915_ != window.m_85441_() || mainRenderTarget.f_83916_ != window.m_85442_()) {
            mainRenderTarget.resize(window.m_85441_(), window.m_85442_());
        }
        return mainRenderTarget;
    }

    // getTextureManager
    public TextureManager m_91097_() { return textureManager; }

    // getResourceManager
    public ResourceManager m_91098_() { return resourceManager; }

    // getSoundManager
    public SoundManager m_91106_() { return soundManager; }

    // getEntityRenderDispatcher
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }

    // getCameraEntity
    public Entity m_91288_() { return cameraEntity; }

    // getTutorial
    public Tutorial m_91301_() { return tutorial; }

    // getToasts
    public ToastComponent m_91300_() { return toasts; }

    // getLevelSource
    public LevelStorageSource m_91392_() { return levelSource; }

    // createWorldOpenFlows
    public WorldOpenFlows m_231466_() { return new WorldOpenFlows(worldOpener); }

    // getSingleplayerServer
    public MinecraftServer m_91092_() { return singleplayerServer; }

    // reloadResourcePacks: textures load again, then every reload listener runs
    public CompletableFuture<Void> m_91391_() {
        // Runs at once on the caller; Minecraft reloads in the background and completes the future
        // later.
        textureManager.reload();
        reloadListeners.forEach(listener -> listener.onResourceManagerReload(resourceManager));
        return CompletableFuture.completedFuture(null);
    }
}
