// Stand-in for Minecraft's MinecraftServer: a world folder, its levels and players, commands, and a tick loop the host drives.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class MinecraftServer {
    private final Path worldDir;
    private final GameRules gameRules;
    private GameType defaultGameMode;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    /**
     * Host: opens the world folder (made if new) with its overworld and data storage, reads back the
     * time, game mode and rules saved in level.properties, and registers the commands.
     */
    public MinecraftServer(Path worldDir, GameType defaultGameMode, GameRules gameRules) throws IOException {
        this.worldDir = worldDir;
        this.defaultGameMode = defaultGameMode;
        this.gameRules = gameRules;
        Files.createDirectories(worldDir.resolve("data"));
        ServerLevel overworld = m_129880_(Level.f_46428_);
        Path saved = worldDir.resolve("level.properties");
        if (Files.exists(saved)) {
            Properties p = new Properties();
            try (Reader in = Files.newBufferedReader(saved)) { p.load(in); }
            overworld.gameTime = Long.parseLong(p.getProperty("gameTime", "0"));
            overworld.dayTime = Long.parseLong(p.getProperty("dayTime", "0"));
            this.defaultGameMode = GameType.valueOf(p.getProperty("gameType", defaultGameMode.name()));
            for (GameRules.Key k : GameRules.KEYS) gameRules.m_46170_(k).m_46246_(Boolean.parseBoolean(p.getProperty(k.name(), "" + k.defaultValue())), this);
        }
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
    }

    /** Host: posts ServerStartedEvent, once the mod may look at the levels. */
    public void start() { MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this)); }

    public Path getWorldPath() { return worldDir; }
    public GameRules getGameRules() { return gameRules; }
    public CommandDispatcher<CommandSourceStack> getCommands() { return commands; }
    public int getTickCount() { return tickCount; }

    /** overworld */
    public ServerLevel m_129783_() { return m_129880_(Level.f_46428_); }

    /** getLevel: a dimension's level, made the first time it is asked for, on the overworld's clock. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        // Minecraft returns null for a dimension it has no level for; this stub makes one.
        return levels.computeIfAbsent(dimension, key -> {
            ServerLevel level = new ServerLevel(this, key), overworld = levels.get(Level.f_46428_);
            if (overworld != null) {
                level.gameTime = overworld.gameTime;
                level.dayTime = overworld.dayTime;
            }
            return level;
        });
    }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    /** Runs a task on the server at the start of its next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Host: one server tick: tasks, ServerTickEvent START, each level (times, then entities), END. */
    public void tickServer() {
        // Tasks always wait for the next tick here, even from the server thread, where Minecraft
        // runs them at once.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        // Minecraft raises the tick count before ticking levels, so during a tick this reads one
        // lower.
        tickCount++;
    }

    /** Host: a player joins at the world spawn in the default game mode; posts PlayerLoggedInEvent. */
    public ServerPlayer addPlayer(String name) { return addPlayer(name, packet -> {}); }

    /** Host: the same, with the player's packets going to its client from the moment it logs in. */
    public ServerPlayer addPlayer(String name, java.util.function.Consumer<Object> client) {
        ServerLevel level = m_129783_();
        ServerPlayer player = new ServerPlayer(this, level, name);
        player.setGameMode(defaultGameMode);
        Vec3 at = level.spawnPoint();
        player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        player.f_8906_.client = client;
        playerList.m_11314_().add(player);
        level.addPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Host: a player leaves; posts PlayerLoggedOutEvent. */
    public void removePlayer(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_284548_().removePlayer(player);
        playerList.m_11314_().remove(player);
    }

    /** Host: writes dirty saved data of every level, and the time. */
    public void saveAll() throws IOException {
        for (ServerLevel level : levels.values()) level.m_8895_().m_78151_();
        Properties p = new Properties();
        p.setProperty("gameTime", Long.toString(m_129783_().m_46467_()));
        p.setProperty("dayTime", Long.toString(m_129783_().m_46468_()));
        p.setProperty("gameType", defaultGameMode.name());
        for (GameRules.Key k : GameRules.KEYS) p.setProperty(k.name(), Boolean.toString(gameRules.m_46207_(k)));
        try (Writer out = Files.newBufferedWriter(worldDir.resolve("level.properties"))) { p.store(out, "The Tilted stand-in world"); }
    }

    /** Host: posts ServerStoppingEvent, logs the players out and saves. */
    public void stop() throws IOException {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        for (ServerPlayer p : new ArrayList<>(playerList.m_11314_())) removePlayer(p);
        saveAll();
    }
}
