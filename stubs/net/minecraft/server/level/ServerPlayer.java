// Stand-in for Minecraft's ServerPlayer: the server's player, moved by its client; chat, sleep, spawn point, respawn and dimensions.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerSetSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;

import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl f_8906_;  // connection
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    @Nullable private BlockPos respawnPosition;
    private float sentHealth = -1;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }  // serverLevel

    /** The local player is an operator, as in a single-player world with cheats. */
    public boolean hasPermissions(int level) { return true; }

    /** Chat to this player, shown by its client. */
    public void sendSystemMessage(Component message) { f_8906_.m_9829_(message); }

    /** closeContainer: also closes the menu screen on the client. */
    @Override
    public void m_6915_() {
        super.m_6915_();
        f_8906_.m_9829_(new ServerGamePacketListenerImpl.CloseContainer());
    }

    /** Each tick a changed health, and a motion the server gave the player (hurtMarked), go to its client. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_21223_() != sentHealth) f_8906_.m_9829_(new ServerGamePacketListenerImpl.Health(sentHealth = m_21223_()));
        if (!hurtMarked) return;
        hurtMarked = false;
        f_8906_.m_9829_(new ServerGamePacketListenerImpl.Motion(m_20184_().f_82479_, m_20184_().f_82480_, m_20184_().f_82481_));
    }

    /** A server player walks on its client: the server does not move it. */
    @Override
    protected void aiStep() {}

    /** Host: the client's position for this tick; a fall is measured and landed here, as on a real server. */
    public void moveFromClient(double x, double y, double z, float yRot, float xRot, boolean onGround) {
        double dy = y - m_20186_();
        m_6034_(x, y, z);
        m_19915_(yRot, xRot);
        f_20885_ = yRot;
        m_6853_(onGround);
        checkFallDamage(dy, onGround);
    }

    /** Host: lies down in a bed; null when asleep, else why not (a PlayerSleepInBedEvent listener may refuse). */
    @Nullable
    public Player.BedSleepingProblem startSleepInBed(BlockPos bed) {
        PlayerSleepInBedEvent event = new PlayerSleepInBedEvent(this, bed);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResultStatus() != null) return event.getResultStatus();
        setRespawnPosition(m_9236_().m_46472_(), bed);
        // Only the event and daytime refuse here, unlike Minecraft, which also refuses a bed too
        // far away, obstructed or with monsters near.
        if (!m_9236_().m_46462_()) return Player.BedSleepingProblem.NOT_POSSIBLE_NOW;
        startSleeping(bed);
        return null;
    }

    /** Host: sets the spawn point (null clears it) unless a PlayerSetSpawnEvent listener cancels. */
    public void setRespawnPosition(ResourceKey<Level> dimension, @Nullable BlockPos pos) {
        if (MinecraftForge.EVENT_BUS.post(new PlayerSetSpawnEvent(this, dimension, pos))) return;
        respawnDimension = dimension;
        respawnPosition = pos;
    }

    @Nullable public BlockPos getRespawnPosition() { return respawnPosition; }

    /** Host: back to life at the spawn point (or the world spawn), in its dimension. */
    public void respawn() {
        // The same object is revived, unlike Minecraft, whose PlayerList makes a new ServerPlayer
        // and first checks that the bed still stands.
        ServerLevel home = server.m_129880_(respawnDimension);
        if (home == null) home = server.m_129783_();
        if (home != m_9236_()) changeDimension(home);
        Vec3 at = respawnPosition != null ? Vec3.m_82539_(respawnPosition.m_7494_()) : home.spawnPoint();
        stopSleeping();
        m_21153_(getMaxHealth());
        f_19789_ = 0;
        m_20256_(Vec3.f_82478_);
        f_8906_.m_9774_(at.f_82479_, at.f_82480_, at.f_82481_, m_146908_(), 0);
    }

    /** Host: moves the player to another level, keeping its position, and posts PlayerChangedDimensionEvent. */
    public void changeDimension(ServerLevel to) {
        m_284548_().removePlayer(this);
        setLevel(to);
        to.addPlayer(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
    }
}
