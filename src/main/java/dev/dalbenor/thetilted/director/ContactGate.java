package dev.dalbenor.thetilted.director;

import dev.dalbenor.thetilted.TheTilted;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.network.TiltedNetwork;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Placement-bound contact check that the target's client confirms or rejects; expires after a timeout. */
public final class ContactGate {
    private static final int TIMEOUT = 80;
    public enum Status { WAITING, READY, BLOCKED }

    private final ServerPlayer target;
    private TiltedEntity actor;
    private UUID token;
    private Vec3 position;
    private int placement;
    private long requestedAt;
    private Status status = Status.WAITING;

    public ContactGate(ServerPlayer target) {
        this.target = target;
    }

    public Status check(TiltedEntity creature, long now) {
        if (!target.isAlive() || target.isRemoved() || !creature.isAlive()
                || target.level() != creature.level()) {
            return Status.BLOCKED;
        }
        if (actor != creature || position == null || placement != creature.placementVersion()
                || creature.position().distanceToSqr(position) > 0.04) {
            actor = creature;
            position = creature.position();
            placement = creature.placementVersion();
            token = UUID.randomUUID();
            requestedAt = now;
            status = Status.WAITING;
            if (TheTilted.DEBUG) TheTilted.LOG.info("Contact check at {} for {}", position, target.getScoreboardName());
            TiltedNetwork.send(target, new TiltedNetwork.ContactCheck(creature.getId(), creature.getUUID(),
                    token, placement, position.x, position.y, position.z));
        }
        if (now - requestedAt > TIMEOUT) status = Status.BLOCKED;
        return status;
    }

    public void reply(ServerPlayer sender, UUID requestToken, UUID creatureId, boolean clear, long now) {
        if (sender != target || status != Status.WAITING || token == null
                || !token.equals(requestToken)
                || actor == null || !actor.getUUID().equals(creatureId)
                || !actor.isAlive() || actor.placementVersion() != placement
                || !target.isAlive() || target.isRemoved()
                || target.level() != actor.level()
                || actor.position().distanceToSqr(position) > 0.04
                || now - requestedAt > TIMEOUT) return;
        status = clear ? Status.READY : Status.BLOCKED;
        if (TheTilted.DEBUG) TheTilted.LOG.info("Contact reply {} at {} for {}", status, position, target.getScoreboardName());
    }
}
