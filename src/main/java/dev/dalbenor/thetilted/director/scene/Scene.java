package dev.dalbenor.thetilted.director.scene;

import dev.dalbenor.thetilted.director.ContactGate;
import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Escalation;
import dev.dalbenor.thetilted.director.Profile;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.world.Spots;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * An act in progress against one player. Each scene sets up its beats in {@link #beginScene}
 * and runs them itself in {@link #tick}; the base {@link #begin} and {@link #advance} apply the
 * eligibility gates first.
 */
public abstract class Scene {

    protected final Director director;
    protected final UUID targetId;
    private final ServerPlayer target;
    private final ContactGate contact;
    protected TiltedEntity tilted;
    protected int age; // Ticks advanced so far.

    private boolean forcedProgression;
    // The presence recorded when the scene began.
    private float admittedPresence;

    // While listening, the creature faces the sound; the stance, look target and yaw it had
    // before are restored afterwards.
    private Vec3 listeningAt;
    private long listenUntil;
    private TiltedAnimations.Stance beforeListening;
    private Entity beforeListeningLook;
    private float beforeListeningYaw;
    /**
     * Placement version taken when listening began. If it changes, the listening scene ends
     * without restoring the pose.
     */
    private int listeningPlacement;

    protected Scene(Director director, ServerPlayer target) {
        this.director = director;
        this.targetId = target.m_20148_();
        this.target = target;
        this.contact = new ContactGate(target);
    }

    /** Halts the body and checks the contact gate; blocked when the scene can't act here. */
    public final ContactGate.Status contactStatus(ServerPlayer player) {
        // Compared by reference, so only the exact player object this scene was built with passes.
        if (player != target || !canAct() || director.avoids(player.m_284548_(), player.m_20183_())) {
            return ContactGate.Status.BLOCKED;
        }
        // The body is halted only when not blocked, and before the gate is checked.
        tilted.halt();
        return contact.check(tilted, director.gameTime());
    }

    /** Passes the player's reply on to the contact gate. */
    public final void contactReply(ServerPlayer player, UUID token, UUID actor, boolean ready) {
        contact.reply(player, token, actor, ready, director.gameTime());
    }

    /** True while this scene could still affect the world. */
    public final boolean canAct() {
        // Listening counts as unable to act, which also stops a second listenTo from overwriting
        // the saved pose.
        return !isListening()
            && target.m_6084_() && !target.m_213877_()
            && tilted != null && tilted.m_6084_()
            && target.m_9236_() == tilted.m_9236_()
            && eligible(target);
    }

    /**
     * Lets this scene's beats proceed regardless of the profile's escalation level and the
     * introduction gate; proximity still applies.
     */
    public final void forceProgression() { forcedProgression = true; }

    /** Whether {@link #forceProgression} was called. */
    public final boolean progressionForced() { return forcedProgression; }

    /** The presence this scene was admitted at, fixed when it began. */
    public final float admittedPresence() { return admittedPresence; }

    /** The presence this scene is admitted at; defaults to the player's profile presence. */
    protected float initialPresence(ServerPlayer player) {
        return director.profile(player).presence;
    }

    public abstract Escalation escalation();

    /** Whether this scene carries the encounter on. Defaults to false. */
    public boolean continuesEncounter() { return false; }

    /** Extra context gates for optional scene families. */
    protected boolean contextEligible(ServerPlayer player) { return true; }

    /** Whether this scene may pause to listen to a sound. */
    protected boolean allowsListening() { return false; }

    /** Called each tick while listening; return false to end the scene. */
    protected boolean listeningTick(ServerPlayer player) { return true; }

    public final boolean isListening() { return listeningAt != null; }

    public final boolean listenTo(Vec3 source, int ticks) {
        if (!canAct() || !allowsListening()) return false;
        // The pose is saved before listenPose overwrites it, so it can be restored when listening
        // ends.
        beforeListening = tilted.stance();
        beforeListeningLook = tilted.lookTarget();
        beforeListeningYaw = tilted.body().yaw();
        listeningPlacement = tilted.placementVersion();
        listeningAt = source;
        // Duration is clamped to 1..60 ticks; for example, 200 gives 60 and 0 gives 1.
        listenUntil = director.gameTime() + Math.max(1, Math.min(60, ticks));
        listenPose();
        return true;
    }

    private void listenPose() {
        tilted.halt();
        tilted.setStance(TiltedAnimations.Stance.WATCH);
        tilted.setLookTarget(null);
        tilted.body().face(listeningAt);
    }

    /**
     * Whether the director allows this action at the target's proximity, and the target's
     * profile (or forced progression) permits it.
     */
    public final boolean permits(Escalation action) {
        return director.allowsProximity(target, action)
            && (forcedProgression || action.permits(director.profile(target)));
    }

    /** Whether the scene may still act for this player. */
    public final boolean eligible(ServerPlayer player) {
        // Introduction and withdraw scenes, and forced ones, skip the introduction gate.
        boolean introductionSafe = this instanceof IntroductionScene
            || this instanceof WithdrawScene
            || forcedProgression
            || !director.needsIntroduction(director.profile(target));
        // The player is compared by reference, as in contactStatus.
        return player == target && player.m_6084_() && !player.m_213877_()
            && introductionSafe && permits(escalation()) && contextEligible(player)
            // The body must not stand where the director avoids, except while withdrawing or
            // when there is no body to check.
            && (this instanceof WithdrawScene || tilted == null || !tilted.m_6084_()
                || !director.avoids((ServerLevel) tilted.m_9236_(), tilted.m_20183_()));
    }

    /** Runs {@code action} after {@code ticks} ticks through the director. */
    protected final void later(int ticks, Runnable action) { director.later(this, ticks, action); }

    public final boolean begin(ServerPlayer target) {
        // A live body in another dimension blocks the start; a dead one does not.
        if (!eligible(target) || (tilted != null && tilted.m_6084_() && tilted.m_9236_() != target.m_9236_())) return false;
        // Record the presence the scene was admitted at.
        float admittedPresence = initialPresence(target);
        boolean began = beginScene(target);
        if (began) this.admittedPresence = admittedPresence;
        return began;
    }

    public abstract String name();

    /** Sets the scene up once its gates pass; return false to abort before it starts. */
    protected abstract boolean beginScene(ServerPlayer target);

    /** Per-tick work; return false when the scene is over. */
    public abstract boolean tick(ServerPlayer target);

    public void end() {}

    /** Whether this scene is a sudden scare. Defaults to false. */
    public boolean isSpike() { return false; }

    /** Whether this scene counts as a close call: a spike that is still eligible. */
    public boolean countsAsCloseCall() { return isSpike() && eligible(target); }

    /** Whether the menu may advance past this scene. */
    public boolean allowsMenuAdvance() { return true; }

    /** Whether staring at the creature gets a response during this scene. */
    public boolean answersStaring() { return true; }

    /** Hook for attacks during this scene; does nothing by default. */
    public void onAttacked(ServerPlayer player) {}

    /** Hook for a block change; does nothing by default. */
    public void onBlockChanged(ServerLevel level, BlockPos pos) {}

    public UUID targetId() { return targetId; }
    @Nullable
    public TiltedEntity creature() { return tilted; }

    /** Takes over an existing body and applies the current aversion quirk to it. */
    public void adopt(TiltedEntity entity) {
        tilted = entity;
        // Every adopted body takes the current aversion quirk.
        entity.setAversion(director.data().quirks().aversion);
    }

    public final boolean advance(ServerPlayer target) {
        // Stop as soon as the scene loses eligibility, halting the body.
        if (!eligible(target) || (tilted != null && tilted.m_9236_() != target.m_9236_())) {
            if (tilted != null && tilted.m_6084_()) tilted.halt();
            return false;
        }
        // Counted before listening is handled, so listening ticks also advance age.
        age++;
        if (isListening()) {
            if (tilted == null || !tilted.m_6084_()
                || tilted.placementVersion() != listeningPlacement) return false;
            if (director.gameTime() < listenUntil) {
                // Reapplied every tick so anything that moved the pose during listening is
                // overridden.
                listenPose();
                return listeningTick(target);
            }
            // Cleared first so the restored pose holds and tick runs in this same call.
            listeningAt = null;
            tilted.setStance(beforeListening);
            // A saved look target that is dead or in another level is dropped.
            tilted.setLookTarget(beforeListeningLook != null && beforeListeningLook.m_6084_()
                && beforeListeningLook.m_9236_() == tilted.m_9236_() ? beforeListeningLook : null);
            tilted.body().faceYaw(beforeListeningYaw);
        }
        return tick(target);
    }

    /** Manifests the body at {@code spot}, turned toward {@code facing}; false if it couldn't appear. */
    protected boolean appear(ServerPlayer target, BlockPos spot, Vec3 facing) {
        Vec3 feet = Spots.feet(spot);
        TiltedEntity placed = director.manifest(target.m_284548_(), feet,
            Spots.yawTowards(feet, facing));
        if (placed == null) return false;
        tilted = placed;
        return true;
    }

    /** Records a sighting in the target's profile. */
    protected void sighted(ServerPlayer target) {
        Profile p = director.profile(target);
        p.normalCycleStarted();
        p.sightings++;
        p.lastSighting = director.gameTime();
        // Each sighting adds 0.08 presence.
        p.raisePresence(0.08f);
        director.data().m_77762_();
    }
}
