// Stand-in for Minecraft's ServerGamePacketListenerImpl: a server player's connection to its client, in the same process.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    /**
     * Host: where this player's packets go: chat (a Component), ClientboundSoundPacket, Teleport,
     * Motion, Health, Particles and CloseContainer. The launcher points it at the client; until then they are dropped.
     */
    public Consumer<Object> client = packet -> {};

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    /** send */
    public void m_9829_(Object packet) { client.accept(packet); }

    /** teleport: moves the server player and tells its client to move there too. */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        // Minecraft also ignores the client's moves until it confirms this teleport; nothing waits
        // here.
        player.m_7678_(x, y, z, yRot, xRot);
        client.accept(new Teleport(x, y, z, yRot, xRot));
    }

    /** The client must put its player here. */
    public record Teleport(double x, double y, double z, float yRot, float xRot) {}

    /** The server changed the player's motion (hurtMarked): the client's player takes it. */
    public record Motion(double x, double y, double z) {}

    /** The player's health changed (0: dead, the client shows its death screen until it asks to respawn). */
    public record Health(float health) {}

    /** The client must close its menu screen. */
    public record CloseContainer() {}

    /** Particles the server level shows at a point: count of them spread by (dx, dy, dz). */
    public record Particles(ParticleOptions type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {}
}
