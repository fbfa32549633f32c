/*
 * Holds a creature's contact with one target player until that player's client confirms it. check
 * sends a fresh token whenever the creature, its placement version or its position changes, and
 * reports WAITING until reply accepts a matching answer as READY or BLOCKED. Past TIMEOUT, check
 * reports BLOCKED. The token, position and placement stored by check are what reply must match.
 */
package dev.dalbenor.thetilted.director;

import dev.dalbenor.thetilted.TheTilted;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.network.TiltedNetwork;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Placement-bound contact check that the target's client confirms or rejects; expires after a timeout. */
public final class ContactGate {
    /**
     * Counted in the units of the now arguments; even a READY answer is turned to BLOCKED by check
     * once more than this has passed since the request.
     */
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
        if (!target.m_6084_() || target.m_213877_() || !creature.m_6084_()
                || target.m_9236_() != creature.m_9236_()) {
            return Status.BLOCKED;
        }
        // A different creature, a new placement version or movement beyond 0.04 on the m_82557_
        // measure makes the old request stale, so the client is asked again about the current spot
        // with a new token.
        if (actor != creature || position == null || placement != creature.placementVersion()
                || creature.m_20182_().m_82557_(position) > 0.04) {
            actor = creature;
            position = creature.m_20182_();
            placement = creature.placementVersion();
            token = UUID.randomUUID();
            requestedAt = now;
            status = Status.WAITING;
            if (TheTilted.DEBUG) TheTilted.LOG.info("Contact check at {} for {}", position, target.m_6302_());
            TiltedNetwork.send(target, new TiltedNetwork.ContactCheck(creature.m_19879_(), creature.m_20148_(),
                    token, placement, position.f_82479_, position.f_82480_, position.f_82481_));
        }
        // Runs after a possible new request, so a fresh request never times out at once; an
        // expired one stays BLOCKED until something triggers a new request.
        if (now - requestedAt > TIMEOUT) status = Status.BLOCKED;
        return status;
    }

    public void reply(ServerPlayer sender, UUID requestToken, UUID creatureId, boolean clear, long now) {
        // Ignores replies from other players, stale tokens, another creature, a moved or re-placed
        // creature, late answers, and anything once status has left WAITING, so only the first
        // valid answer counts.
        if (sender != target || status != Status.WAITING || token == null
                || !token.equals(requestToken)
                || actor == null || !actor.m_20148_().equals(creatureId)
                || !actor.m_6084_() || actor.placementVersion() != placement
                || !target.m_6084_() || target.m_213877_()
                || target.m_9236_() != actor.m_9236_()
                || actor.m_20182_().m_82557_(position) > 0.04
                || now - requestedAt > TIMEOUT) return;
        status = clear ? Status.READY : Status.BLOCKED;
        if (TheTilted.DEBUG) TheTilted.LOG.info("Contact reply {} at {} for {}", status, position, target.m_6302_());
    }
}
