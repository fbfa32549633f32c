package dev.dalbenor.thetilted.world;

import dev.dalbenor.thetilted.entity.TiltedEntity;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Where a grabbed player's feet go, how far they can be lifted, and their body box. */
public record GrabSpace(Vec3 feet, double lift, AABB body) {
    /** Sweeps the player's body toward the creature's side every 0.1 block. */
    public static Optional<GrabSpace> plan(TiltedEntity creature,
                                           ServerPlayer player) {
        // Height is dropped; under 0.01 blocks of horizontal offset the direction falls back to
        // the creature's facing, since normalizing near zero is unstable.
        Vec3 away = player.m_20182_().m_82546_(creature.m_20182_())
                .m_82542_(1.0D, 0.0D, 1.0D);
        away = away.m_82556_() < 1.0E-4D
                ? Vec3.m_82498_(0.0F, creature.m_146908_()) : away.m_82541_();
        // One block from the creature horizontally, at the player's current height.
        Vec3 wanted = new Vec3(creature.m_20185_() + away.f_82479_,
                player.m_20186_(), creature.m_20189_() + away.f_82481_);
        Vec3 from = player.m_20182_();
        // Example: 2.35 blocks gives 24 steps and 25 samples, both ends included; zero distance
        // still gives 1 step.
        int steps = Math.max(1, (int) Math.ceil(from.m_82554_(wanted) / 0.1D));
        for (int step = 0; step <= steps; step++) {
            if (!clearAt(player, from.m_165921_(wanted,
                    (double) step / (double) steps))) return Optional.empty();
        }
        // Measure head clearance only once the horizontal path is known clear.
        double lift = liftClearance(player, wanted, 0.90D);
        return lift < 0.0D ? Optional.empty()
                : Optional.of(new GrabSpace(wanted, lift, bodyAtOrigin(player)));
    }

    /** Highest lift up to the requested one that keeps the body clear, or -1 if
     *  the feet position itself is blocked. */
    public static double liftClearance(ServerPlayer player, Vec3 feet,
                                       double requested) {
        return liftClearance(player, feet, bodyAtOrigin(player), requested);
    }

    /** Same, checked against the union of a captured body box and the current one;
     *  partial clearance is found by bisection. */
    public static double liftClearance(ServerPlayer player, Vec3 feet,
                                       AABB capturedBody, double requested) {
        // The union keeps the result valid for both the captured and the current box.
        AABB body = capturedBody.m_82367_(bodyAtOrigin(player));
        if (!clearAt(player, feet, body)) return -1.0D;
        double low = 0.0D;
        double high = Math.max(0.0D, requested);
        if (clearAt(player, feet.m_82520_(0.0D, high, 0.0D), body))
            return high;
        // Twelve halvings of a 0.90 range narrow it to about 0.0002; the 0.015 margin then stays
        // below the last blocked height, clamped at 0.
        for (int i = 0; i < 12; i++) {
            double middle = (low + high) / 2.0D;
            if (clearAt(player, feet.m_82520_(0.0D, middle, 0.0D), body))
                low = middle;
            else high = middle;
        }
        return Math.max(0.0D, low - 0.015D);
    }

    private static boolean clearAt(ServerPlayer player, Vec3 feet) {
        return clearAt(player, feet, bodyAtOrigin(player));
    }

    /** The player's bounding box relative to their position. */
    private static AABB bodyAtOrigin(ServerPlayer player) {
        return player.m_20191_().m_82383_(player.m_20182_().m_82490_(-1.0D));
    }

    private static boolean clearAt(ServerPlayer player, Vec3 feet, AABB body) {
        // Grown by 1.0E-5 on each side, so a box touching a surface exactly counts as blocked.
        AABB box = body.m_82383_(feet).m_82406_(1.0E-5D);
        return player.m_9236_().m_45756_(player, box);
    }
}
