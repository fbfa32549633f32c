// Stand-in for Minecraft's ServerLevel: a server's level: its players, data storage, sounds and particles sent to clients, sleep and ticking.
package net.minecraft.server.level;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.SleepFinishedTimeEvent;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    /** Host: a dimension of the server, with its saved data in the world folder (the overworld's in data/). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, null);
        this.server = server;
        this.gameRules = server.getGameRules();
        String id = dimension.m_135782_().toString().replace(':', '/');
        File root = server.getWorldPath().toFile();
        this.dataStorage = new DimensionDataStorage(dimension == f_46428_ ? new File(root, "data") : new File(root, "dimensions/" + id + "/data"));
    }

    public MinecraftServer m_7654_() { return server; }        // getServer
    public DimensionDataStorage m_8895_() { return dataStorage; }  // getDataStorage

    /** players */
    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : entities()) if (e instanceof ServerPlayer p && !p.m_213877_()) players.add(p);
        return players;
    }

    /** Host: where a player without a spawn point appears: on the ground at the world's centre. */
    public Vec3 spawnPoint() { return new Vec3(0.5, m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5); }

    /** addFreshEntity: posts EntityJoinLevelEvent; a cancelled entity stays out. */
    @Override
    public boolean m_7967_(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false))) return false;
        return super.m_7967_(entity);
    }

    public void addPlayer(ServerPlayer player) { m_7967_(player); }
    public void removePlayer(ServerPlayer player) { removeEntity(player); }

    /** playSound: posts PlayLevelSoundEvent.AtPosition, then sends the sound to each player in earshot. */
    @Override
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        PlayLevelSoundEvent.AtPosition event = new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), Holder.m_205709_(sound), volume);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getSound() == null) return;
        double range = Math.max(16.0, event.getNewVolume() * 16.0);
        for (ServerPlayer p : m_6907_()) {
            if (p != except && p.m_20275_(x, y, z) < range * range) {
                p.f_8906_.m_9829_(new ClientboundSoundPacket(event.getSound(), source, x, y, z, event.getNewVolume(), pitch, f_46441_.m_188505_()));
            }
        }
    }

    /** sendParticles: sends them to each player within 32 blocks; returns how many players got them. */
    public int m_8767_(ParticleOptions type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer p : m_6907_()) {
            if (p.m_20275_(x, y, z) < 32 * 32) {
                p.f_8906_.m_9829_(new ServerGamePacketListenerImpl.Particles(type, x, y, z, count, dx, dy, dz, speed));
                sent++;
            }
        }
        return sent;
    }

    /**
     * Host: one tick: the clock; a night slept through by every player (SleepFinishedTimeEvent while
     * still in bed, then morning and everyone up); then every entity.
     */
    public void tick() {
        tickTime();
        List<ServerPlayer> players = m_6907_();
        // Every player must sleep here; Minecraft needs only the playersSleepingPercentage share.
        if (!players.isEmpty() && players.stream().allMatch(p -> p.m_5833_() || p.isSleepingLongEnough())) {
            MinecraftForge.EVENT_BUS.post(new SleepFinishedTimeEvent(this));
            // The event's new time is ignored here; Minecraft sets the day time its handlers leave
            // in it.
            if (gameRules.m_46207_(GameRules.f_46140_)) dayTime += 24000L - dayTime % 24000L;
            // Minecraft clears the weather here only when the doWeatherCycle rule is on.
            raining = thundering = false;
            players.forEach(ServerPlayer::stopSleeping);
        }
        tickEntities();
    }
}
