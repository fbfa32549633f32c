/*
 * Implements a tall, climbing hostile mob that moves under orders from outside the class and is
 * drawn with a GeckoLib animation controller. Callers drive it through walkTo, approach,
 * stepToward, backAway, halt, place, setStance and trigger. Movement commands set the gait, stop
 * any triggered action and hand the path or wanted position to navigation. Synced data carries
 * stance, gait, mouth width, look target, finale, the scream flag and a placement counter to the
 * client. Each tick measures ground speed and heading from actual movement, and animate and
 * playbackRate use these with duck, step and climb state to choose clips and playback rate. The
 * server turns ledge-height rises into timed climbs, and the client turns position updates into
 * eased steps, climb offsets or hidden snaps.
 */
package dev.dalbenor.thetilted.entity;

import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Quirks;
import dev.dalbenor.thetilted.network.TiltedNetwork;
import dev.dalbenor.thetilted.registry.TiltedParticles;
import dev.dalbenor.thetilted.registry.TiltedSounds;
import dev.dalbenor.thetilted.world.AversionField;
import dev.dalbenor.thetilted.world.PeekGeometry;
import dev.dalbenor.thetilted.world.Spots;
import dev.dalbenor.thetilted.world.Watchers;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class TiltedEntity extends PathfinderMob implements GeoEntity {

    /**
     * isFinalNight counts HUNTING and TAKING, and setting TAKING also clears any scream state.
     */
    public enum Finale { NONE, HUNTING, TAKING, THREAT }

    /**
     * speedValue returns sqrt(blocksPerTick / GROUND_GAIN), so travel per tick grows with the
     * square of the speed value. The expression evaluates to about 2.1586.
     */
    private static final double GROUND_GAIN = 0.2116800196 / Math.pow(0.6, 3) / (1 - 0.6 * 0.91);

    /**
     * Stance, gait and finale are synced as byte ordinals. Their getters clamp the byte into the
     * enum's range, so an out-of-range value maps to the first or last constant instead of
     * throwing.
     */
    private static final EntityDataAccessor<Byte> STANCE =
            SynchedEntityData.m_135353_(TiltedEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> GAIT =
            SynchedEntityData.m_135353_(TiltedEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Float> MOUTH =
            SynchedEntityData.m_135353_(TiltedEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Entity id of the look target, or -1 for none.
     */
    private static final EntityDataAccessor<Integer> LOOK_TARGET =
            SynchedEntityData.m_135353_(TiltedEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> FINALE =
            SynchedEntityData.m_135353_(TiltedEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> TORN =
            SynchedEntityData.m_135353_(TiltedEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Counter bumped by each server-side place. A peek records it, so a peek cut short by a move
     * leaves no lingering visibility points.
     */
    private static final EntityDataAccessor<Integer> PLACEMENT =
            SynchedEntityData.m_135353_(TiltedEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Used both as the step-up height and as the standing eye height.
     */
    public static final float CLIMB_HEIGHT = 3.0f;
    public static final double FACE_HEIGHT = 3.0;
    /**
     * Top of the band that overhead checks for blocks.
     */
    public static final double STANDING_CLEARANCE = 3.35;
    /**
     * Base movement speed attribute. speedModifier divides by it, so callers can give speeds in
     * blocks per tick.
     */
    public static final double MOVEMENT_ATTRIBUTE = 0.25;

    /**
     * Blend length the main controller gets once the first pose runs, and again two ticks into a
     * climb.
     */
    private static final int BLEND_TICKS = 7;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    @Nullable private AnimationController<TiltedEntity> mainController;
    private final SmoothBody smoothBody = new SmoothBody(this);

    @Nullable private TiltedAnimations.Action activeAction;
    /**
     * The exact key that was triggered, plain or folded, so releaseAction stops the variant that
     * is actually playing.
     */
    private String activeKey;
    /**
     * True from controller registration until the first pose is running. Until then the controller
     * blends with length 0.
     */
    private boolean firstPose;

    /**
     * The entity last pathed to by walkTo(Entity), where it stood then, and how many calls have
     * passed since; together they decide when to replan.
     */
    @Nullable private Entity chased;
    private Vec3 chasedAt = Vec3.f_82478_;
    private int chasedPlanAge;

    /**
     * Smoothed horizontal travel per tick and its forward and sideways parts. heading is the
     * direction clip and changes only once headingVotes passes 3.
     */
    private double groundSpeed;
    private double moveForward;
    private double moveRight;
    private TiltedAnimations.Heading heading = TiltedAnimations.Heading.FORWARD;
    private int headingVotes;
    /**
     * Smoothed body yaw change per tick in degrees. Positive values pick the right-turn clips.
     */
    private float turnRate;
    /**
     * Set to 12 whenever a low ceiling is found and counted down otherwise, so ducking outlasts
     * the ceiling by 12 ticks.
     */
    private int duckTicks;
    /**
     * Set on the client when the body is created or snaps far. While it is set, small rises are
     * not eased into steps.
     */
    public boolean hiddenUntilUnseen;

    // Face offset last reported by the renderer.
    // Server-side it stays null and the estimate in facePosition is used.
    private Vec3 renderedFaceOffset;
    /**
     * -100 makes any face report stale from the start.
     */
    private int renderedFaceTick = -100;

    /**
     * Counts down from 30 after a scream. TORN is cleared when it reaches zero.
     */
    private int screamTicks;

    // server-side ticks left in a ledge climb, during which no new climb starts
    private int climbing;

    public int breathTick = -1;
    public int exhaleTicks;
    public int nextBreath = 40;
    /**
     * Vertical drawn offset of an eased step, its value on the previous tick (for interpolation),
     * and the offset the step started from.
     */
    private float stepOffset, stepOffsetO, stepFrom;
    private int stepTicks, stepDuration;
    /**
     * Client climb state: the rise and yaw captured at the start, the tick index (-1 means no
     * climb) and the length of 20 or 26 ticks.
     */
    private float climbRise, climbYaw;
    private int climbTick = -1;
    private int climbLength;
    /**
     * Keyframes of (progress, fraction done) for the vertical rise and for closing the gap to the
     * ledge. curve eases between them.
     */
    private static final float[][] CLIMB_RISE = {{0f, 0f}, {0.12f, 0f}, {0.55f, 0.62f}, {0.78f, 0.86f}, {1f, 1f}};
    private static final float[][] CLIMB_NEAR = {{0f, 0f}, {0.12f, 0.08f}, {0.55f, 0.42f}, {0.78f, 0.82f}, {1f, 1f}};
    /**
     * Horizontal distance the body is drawn back from the ledge when a climb starts.
     */
    private static final float LEDGE_START = 0.48125f;

    // the visibility points of a peek that just ended, kept for a short while
    private List<Vec3> retiringPeek = List.of();
    private long retiringPeekUntil;
    /**
     * Placement version when the current peek began, or -1 before any peek.
     */
    private int peekPlacement = -1;

    // highest aversion pressure endured since it last stood free of it
    private double escapeCeiling;
    private Quirks.Aversion aversion;

    public TiltedEntity(EntityType<? extends TiltedEntity> type, Level level) {
        super(type, level);
        // A step-up height of 3 lets pathing go up ledges, which then play as climbs. It gives no
        // experience, and movement goes through TiltedMoveControl.
        m_274367_(CLIMB_HEIGHT);
        this.f_21364_ = 0;
        this.f_21342_ = new TiltedMoveControl(this);
        // Pathfinding costs: water is expensive and its border less so, while -1 forbids lava,
        // fire, powder snow and closed doors.
        m_21441_(BlockPathTypes.WATER, 6f);
        m_21441_(BlockPathTypes.WATER_BORDER, 2f);
        m_21441_(BlockPathTypes.LAVA, -1f);
        m_21441_(BlockPathTypes.DANGER_FIRE, -1f);
        m_21441_(BlockPathTypes.DAMAGE_FIRE, -1f);
        m_21441_(BlockPathTypes.POWDER_SNOW, -1f);
        m_21441_(BlockPathTypes.DANGER_POWDER_SNOW, -1f);
        m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, -1f);
        m_21441_(BlockPathTypes.DOOR_IRON_CLOSED, -1f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Health 200, movement speed MOVEMENT_ATTRIBUTE, follow range 48 and knockback resistance
        // 1.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0)
                .m_22268_(Attributes.f_22279_, MOVEMENT_ATTRIBUTE)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        return new TiltedNavigation(this, level);
    }

    // a new aversion resets the ceiling and drops the current path
    public void setAversion(Quirks.Aversion aversion) {
        // Setting the same aversion again leaves the ceiling and the path untouched.
        if (this.aversion == aversion) return;
        this.aversion = aversion;
        this.escapeCeiling = 0;
        m_21573_().m_26573_();
    }

    @Nullable
    public Quirks.Aversion aversion() {
        return aversion;
    }

    // ratchets up while standing under pressure, resets once out of it
    public double escapeCeiling(AversionField field) {
        // Example: calls at pressures 3 and then 2 both return 3; a call at pressure 0 drops the
        // ceiling back to 0.
        double here = field.pressure(m_20183_());
        escapeCeiling = here <= 0 ? 0 : Math.max(escapeCeiling, here);
        return escapeCeiling;
    }

    // samples up to four blocks toward the point against the aversion field; only jukebox and
    // running water aversions restrict movement
    public boolean canMoveTowards(Vec3 point) {
        // On the client, and for every aversion except the two checked, any move is allowed.
        if (!(m_9236_() instanceof ServerLevel level)
                || (aversion != Quirks.Aversion.JUKEBOX && aversion != Quirks.Aversion.RUNNING_WATER)) {
            return true;
        }
        // The field covers radius 4 around the current block, which matches the 4-block cap on
        // sampling below.
        AversionField field = AversionField.capture(level, aversion, m_20183_(), 4);
        double ceiling = escapeCeiling(field);
        Vec3 delta = point.m_82546_(m_20182_());
        double length = delta.m_82553_();
        // A point at the current position is always allowed, which also avoids dividing by zero.
        if (length < 1e-5) return true;
        double checked = Math.min(4.0, length);
        // Four samples per block, up to four blocks. A point 2.5 away gives 10 samples 0.25 apart.
        // A point 10 away gives 16 samples that reach only 40 percent of the way, which is 4
        // blocks.
        int samples = Math.max(1, (int) Math.ceil(checked * 4.0));
        BlockPos previous = m_20183_();
        for (int i = 1; i <= samples; i++) {
            BlockPos next = BlockPos.m_274446_(m_20182_().m_82549_(delta.m_82490_(checked * i / (samples * length))));
            // Only newly entered blocks are tested, so the block it stands in never fails the
            // move, even under pressure.
            if (!next.equals(previous) && !field.permits(next, ceiling)) return false;
            previous = next;
        }
        return true;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults: idle stance, walking gait, mouth width 1.0, no look target, no finale, not
        // torn, placement 0.
        this.f_19804_.m_135372_(STANCE, (byte) TiltedAnimations.Stance.IDLE.ordinal());
        this.f_19804_.m_135372_(GAIT, (byte) TiltedAnimations.Gait.WALK.ordinal());
        this.f_19804_.m_135372_(MOUTH, 1.0f);
        this.f_19804_.m_135372_(LOOK_TARGET, -1);
        this.f_19804_.m_135372_(FINALE, (byte) Finale.NONE.ordinal());
        this.f_19804_.m_135372_(TORN, false);
        this.f_19804_.m_135372_(PLACEMENT, 0);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, @Nullable SpawnGroupData data,
                                  @Nullable CompoundTag tag) {
        // Each newly spawned body gets its own mouth width.
        rerollMouth();
        return super.m_6518_(level, difficulty, reason, data, tag);
    }

    // random mouth width between 0.8 and 1.22
    public void rerollMouth() {
        // A random float in [0,1) times 0.42 gives a width in [0.8, 1.22).
        this.f_19804_.m_135381_(MOUTH, 0.80f + f_19796_.m_188501_() * 0.42f);
    }

    public TiltedAnimations.Stance stance() {
        return TiltedAnimations.Stance.values()[
                Mth.m_14045_(f_19804_.m_135370_(STANCE), 0, TiltedAnimations.Stance.values().length - 1)];
    }

    public void setStance(TiltedAnimations.Stance stance) {
        TiltedAnimations.Stance previous = stance();
        // Server only. Leaving a peek for a non-peek stance keeps that peek's visibility points
        // for 20 game ticks. This happens only if no place has happened since the peek began;
        // otherwise those points would describe a spot the body has already left.
        if (!m_9236_().f_46443_
                && (previous == TiltedAnimations.Stance.PEEK_LEFT || previous == TiltedAnimations.Stance.PEEK_RIGHT)
                && stance != TiltedAnimations.Stance.PEEK_LEFT && stance != TiltedAnimations.Stance.PEEK_RIGHT
                && peekPlacement == placementVersion()) {
            retiringPeek = PeekGeometry.visibilityPoints(m_20182_(), f_20883_, previous == TiltedAnimations.Stance.PEEK_RIGHT);
            retiringPeekUntil = m_9236_().m_46467_() + 20;
        }
        // Records which placement this peek belongs to.
        if (!m_9236_().f_46443_ && (stance == TiltedAnimations.Stance.PEEK_LEFT || stance == TiltedAnimations.Stance.PEEK_RIGHT)) {
            peekPlacement = placementVersion();
        }
        // stance() still returns the old value here. Switching to FROZEN keeps the action, which
        // then holds still because playbackRate returns 0 while frozen.
        if (stance != stance() && stance != TiltedAnimations.Stance.FROZEN) releaseAction();
        this.f_19804_.m_135381_(STANCE, (byte) stance.ordinal());
    }

    public TiltedAnimations.Gait gait() {
        return TiltedAnimations.Gait.values()[
                Mth.m_14045_(f_19804_.m_135370_(GAIT), 0, TiltedAnimations.Gait.values().length - 1)];
    }

    public void setGait(TiltedAnimations.Gait gait) {
        this.f_19804_.m_135381_(GAIT, (byte) gait.ordinal());
    }

    public Finale finale() {
        return Finale.values()[
                Mth.m_14045_(f_19804_.m_135370_(FINALE), 0, Finale.values().length - 1)];
    }

    public void setFinale(Finale finale) {
        // A new TAKING finale starts with no scream running.
        if (finale == Finale.TAKING) {
            screamTicks = 0;
            this.f_19804_.m_135381_(TORN, false);
        }
        this.f_19804_.m_135381_(FINALE, (byte) finale.ordinal());
    }

    // set for the duration of a scream
    public boolean torn() {
        return f_19804_.m_135370_(TORN);
    }

    // plays the scream to players within 80 blocks, spits, and cues players within 40 blocks
    // who can see it
    public void scream(float volume) {
        if (!(m_9236_() instanceof ServerLevel server)) return;
        Vec3 at = facePosition(1.0f);
        // Pitch varies between 0.94 and 1.02.
        float pitch = 0.94f + f_19796_.m_188501_() * 0.08f;
        // 6400 is 80 squared.
        for (ServerPlayer p : server.m_6907_())
            if (p.m_20182_().m_82557_(at) < 6400.0) Director.get().playTo(p, TiltedSounds.SCREAM, at, volume, pitch);
        this.f_19804_.m_135381_(TORN, true);
        this.screamTicks = 30;
        // Twelve drops at once. The server tick then adds two more every other tick while more
        // than 8 scream ticks remain.
        spit(12);
        double radius = 40;
        for (ServerPlayer p : server.m_6907_()) {
            // Cue strength falls with distance. At 10 blocks it is 1.2 - 0.25 = 0.95. At 36 blocks
            // it bottoms out at 0.3. Within 8 blocks it clamps to 1.0.
            double d = Math.sqrt(p.m_20280_(this));
            if (d < radius && Watchers.sees(p, this))
                Director.get().cue(p, TiltedNetwork.Cue.Kind.SCREAM, m_20182_(),
                        (float) Mth.m_14008_(1.2 - d / radius, 0.3, 1.0));
        }
    }

    // spit particles sprayed from the mouth in a forward cone
    public void spit(int drops) {
        if (!(m_9236_() instanceof ServerLevel server)) return;
        // Forward direction from body yaw at zero pitch. The mouth sits 0.45 ahead of the face and
        // 0.1 below it.
        Vec3 forward = Vec3.m_82498_(0f, f_20883_);
        Vec3 mouth = facePosition(1.0f).m_82520_(0, -0.1, 0).m_82549_(forward.m_82490_(0.45));
        for (int i = 0; i < drops; i++) {
            // Each drop goes within 25 degrees either side of the body yaw, at a pitch from -8 to
            // 22 and a speed from 0.22 to 0.48.
            float yaw = f_20883_ + (f_19796_.m_188501_() - 0.5f) * 50;
            float pitch = -8 + f_19796_.m_188501_() * 30;
            Vec3 v = Vec3.m_82498_(pitch, yaw).m_82490_(0.22 + f_19796_.m_188501_() * 0.26);
            // With a count of 0, sendParticles treats the three offsets as the particle's motion,
            // scaled by the last argument, so each drop flies along v.
            server.m_8767_(TiltedParticles.SPIT.get(),
                    mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, 0, v.f_82479_, v.f_82480_, v.f_82481_, 1.0);
        }
    }

    public boolean isFinalNight() {
        return finale() == Finale.HUNTING || finale() == Finale.TAKING;
    }

    // width factor of the mouth, 1.0 by default
    public float mouthWidth() {
        return f_19804_.m_135370_(MOUTH);
    }

    @Nullable
    public Entity lookTarget() {
        int id = f_19804_.m_135370_(LOOK_TARGET);
        // The id is resolved through the level, so a target not loaded on this side yields null.
        return id < 0 ? null : m_9236_().m_6815_(id);
    }

    public void setLookTarget(@Nullable Entity entity) {
        this.f_19804_.m_135381_(LOOK_TARGET, entity == null ? -1 : entity.m_19879_());
    }

    // plays the action, its folded variant when folded; it ends by itself or through cancelAction
    public void trigger(TiltedAnimations.Action action) {
        activeAction = action;
        // Folding is sampled once, at trigger time; folding later does not switch the variant.
        activeKey = action.key(folded());
        triggerAnim("main", activeKey);
    }

    public void cancelAction(TiltedAnimations.Action action) {
        if (activeAction == action) activeAction = null;
        // Both keys are stopped because either one might be playing.
        stopTriggeredAnimation("main", action.key);
        if (action.foldedKey != null) stopTriggeredAnimation("main", action.foldedKey);
    }

    private void releaseAction() {
        if (activeAction != null) {
            stopTriggeredAnimation("main", activeKey);
            activeAction = null;
        }
    }

    public SmoothBody body() {
        return smoothBody;
    }

    // smoothed horizontal speed, measured from the movement of each tick
    public double groundSpeed() {
        return groundSpeed;
    }

    public TiltedAnimations.Heading heading() {
        return heading;
    }

    // ducking uses the terrain variants of the gait
    public TiltedAnimations.Clip movementClip() {
        return ducking()
                ? TiltedAnimations.Terrain.movement(gait(), heading)
                : gait().clip(heading);
    }

    // name of the clip the main controller is playing, without its prefix
    @Nullable
    public String currentClip() {
        // For an animation named with dots, only the text after the last dot is returned; a name
        // with no dot comes back whole.
        if (mainController == null || mainController.getCurrentAnimation() == null) return null;
        String name = mainController.getCurrentAnimation().animation().name();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    // seconds into the playing clip, 0 when it cannot be sampled
    public double clipSeconds() {
        // Only TiltedAnimationController can report a sample time.
        return mainController instanceof TiltedAnimationController c ? c.sampleSeconds() : 0;
    }

    public boolean blendingPose() {
        // True while the controller is easing from one clip to the next.
        return mainController != null
                && mainController.getAnimationState() == AnimationController.State.TRANSITIONING;
    }

    public boolean folded() {
        return overhead(m_20182_());
    }

    // the face position the renderer last reported, while it is fresh; otherwise an estimate
    // that depends on whether the body is folded
    public Vec3 facePosition(float partialTick) {
        // A report stays fresh for 2 ticks after trackRenderedFace. A folded body gets an
        // estimated face 1.55 up instead of 3.
        Vec3 offset = renderedFaceOffset != null && f_19797_ - renderedFaceTick <= 2
                ? renderedFaceOffset
                : new Vec3(0, folded() ? 1.55 : FACE_HEIGHT, 0);
        return m_20318_(partialTick).m_82549_(offset);
    }

    public boolean ducking() {
        // Ducking covers both a recent low ceiling (the 12-tick hold) and being folded right now.
        return duckTicks > 0 || folded();
    }

    public float turnRate() {
        return turnRate;
    }

    public boolean walkTo(Vec3 target, TiltedAnimations.Gait gait) {
        // Uses the gait's own speed.
        return walkTo(target, gait, gait.blocksPerTick());
    }

    public boolean walkTo(Vec3 target, TiltedAnimations.Gait gait, double blocksPerTick) {
        // Every movement command sets the gait, stops any triggered action and releases whatever
        // smoothBody was made to face.
        setGait(gait);
        releaseAction();
        smoothBody.release();
        double modifier = speedModifier(blocksPerTick);
        PathNavigation nav = m_21573_();
        // keep the current path when it already leads to the target
        BlockPos planned = nav.m_26567_();
        // A live path whose end lies within 1 block of the target is kept, with only its speed
        // updated, so repeated calls do not replan every tick.
        if (!nav.m_26571_() && planned != null && Vec3.m_82539_(planned).m_82557_(target) < 1.0) {
            nav.m_26517_(modifier);
            return true;
        }
        // Forgets the chase so the next walkTo(Entity) replans.
        chased = null;
        return nav.m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, modifier);
    }

    // replans only when the target changed or moved, the path is done, or every tenth call
    public boolean walkTo(Entity target, TiltedAnimations.Gait gait, double blocksPerTick) {
        setGait(gait);
        releaseAction();
        smoothBody.release();
        double modifier = speedModifier(blocksPerTick);
        PathNavigation nav = m_21573_();
        // The checks short-circuit, so the age only counts up on calls that reach it. A new target
        // or a finished path replans without it. A target that has moved 1.2 blocks from chasedAt
        // keeps the path; 1.5 blocks or more replans.
        if (target != chased || nav.m_26571_() || ++chasedPlanAge >= 10
                || target.m_20182_().m_82557_(chasedAt) >= 1.5 * 1.5) {
            chased = target;
            chasedAt = target.m_20182_();
            chasedPlanAge = 0;
            return nav.m_5624_(target, modifier);
        }
        // The path is unchanged and only the speed is refreshed.
        nav.m_26517_(modifier);
        return true;
    }

    // moves to the target while facing the watched entity
    public boolean backAway(Vec3 target, Entity watched, TiltedAnimations.Gait gait, double blocksPerTick) {
        // Unlike walkTo, the smooth body is not released here, so it keeps facing its target while
        // it walks.
        smoothBody.face(watched);
        return moveFacing(target, gait, blocksPerTick);
    }

    public boolean backAway(Vec3 target, Vec3 facing, TiltedAnimations.Gait gait, double blocksPerTick) {
        smoothBody.face(facing);
        return moveFacing(target, gait, blocksPerTick);
    }

    private boolean moveFacing(Vec3 target, TiltedAnimations.Gait gait, double blocksPerTick) {
        setGait(gait);
        releaseAction();
        chased = null;
        // Also stops any action and clears the chase, but leaves the smooth body's facing in
        // place.
        return m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, speedModifier(blocksPerTick));
    }

    public boolean follow(Path path, TiltedAnimations.Gait gait) {
        setGait(gait);
        releaseAction();
        smoothBody.release();
        return m_21573_().m_26536_(path, speedModifier(gait.blocksPerTick()));
    }

    public void approach(Entity target, TiltedAnimations.Gait gait, double blocksPerTick) {
        // close and at nearly the same height: step straight at it instead of pathing
        boolean close = m_20280_(target) < 3.2 * 3.2
                && Math.abs(target.m_20186_() - m_20186_()) < 1.0;
        if (close) {
            stepToward(target.m_20182_(), gait, blocksPerTick);
        } else {
            walkTo(target, gait, blocksPerTick);
        }
    }

    // straight onto a point, no path
    public void stepToward(Vec3 point, TiltedAnimations.Gait gait, double blocksPerTick) {
        setGait(gait);
        releaseAction();
        smoothBody.release();
        chased = null;
        // The path is stopped so navigation does not override the directly set wanted position.
        m_21573_().m_26573_();
        m_21566_().m_6849_(point.f_82479_, point.f_82480_, point.f_82481_, speedModifier(blocksPerTick));
    }

    public void halt() {
        chased = null;
        m_21573_().m_26573_();
        // stopping navigation does not clear a wanted position set directly on the move control
        if (m_21566_() instanceof TiltedMoveControl control) control.stop();
        // Horizontal velocity is zeroed and vertical velocity kept, so a fall continues.
        m_20256_(m_20184_().m_82542_(0, 1, 0));
        // Clears both movement inputs.
        this.f_20902_ = 0;
        this.f_20900_ = 0;
    }

    // navigation speed multiplier relative to the movement attribute
    private static double speedModifier(double blocksPerTick) {
        // Example: 0.1 blocks per tick gives speedValue sqrt(0.1 / 2.1586) ≈ 0.215 and a modifier
        // of about 0.861.
        return speedValue(blocksPerTick) / MOVEMENT_ATTRIBUTE;
    }

    static double speedValue(double blocksPerTick) {
        // Negative speeds count as 0.
        return Math.sqrt(Math.max(0, blocksPerTick) / GROUND_GAIN);
    }

    // center of the current peek, null when not peeking
    @Nullable
    public Vec3 leanPoint() {
        TiltedAnimations.Stance s = stance();
        if (s != TiltedAnimations.Stance.PEEK_LEFT && s != TiltedAnimations.Stance.PEEK_RIGHT) return null;
        return PeekGeometry.center(m_20182_(), f_20883_, s == TiltedAnimations.Stance.PEEK_RIGHT);
    }

    // points by which a peek can be seen; those of a peek that just ended linger briefly
    public List<Vec3> peekVisibilityPoints() {
        TiltedAnimations.Stance s = stance();
        if (s != TiltedAnimations.Stance.PEEK_LEFT && s != TiltedAnimations.Stance.PEEK_RIGHT) {
            // While not peeking, the points of a peek that just ended are returned until
            // retiringPeekUntil, then an empty list.
            return m_9236_().m_46467_() < retiringPeekUntil ? retiringPeek : List.of();
        }
        return PeekGeometry.visibilityPoints(m_20182_(), f_20883_, s == TiltedAnimations.Stance.PEEK_RIGHT);
    }

    public boolean climbing() {
        return climbing > 0;
    }

    // moves straight to a pose; the server bumps the placement version
    public void place(Vec3 pos, float yaw) {
        if (!m_9236_().f_46443_) {
            // Only the server bumps the counter, and the synced value reaches the client. Any peek
            // begun before this no longer matches, so setStance leaves no lingering points for it.
            f_19804_.m_135381_(PLACEMENT, placementVersion() + 1);
        }
        // Points of an earlier peek are dropped at once.
        retiringPeek = List.of();
        retiringPeekUntil = 0;
        halt();
        m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, 0);
        // Every yaw field and the smooth body are set, so it does not visibly turn from its old
        // facing.
        this.f_20886_ = yaw;
        this.f_20885_ = yaw;
        this.f_20884_ = yaw;
        this.f_20883_ = yaw;
        smoothBody.snap(yaw);
        m_20256_(Vec3.f_82478_);
    }

    public int placementVersion() {
        return f_19804_.m_135370_(PLACEMENT);
    }

    // the renderer reports where the drawn face sat, client side only
    public void trackRenderedFace(Vec3 worldPosition) {
        // Stored as an offset from the feet, so it moves with the body until the next report.
        renderedFaceOffset = worldPosition.m_82546_(m_20182_());
        renderedFaceTick = f_19797_;
    }

    // client side: small rises become eased steps or climbs, long moves snap into place
    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        // The server takes the update unchanged.
        if (!m_9236_().f_46443_) {
            super.m_6453_(x, y, z, yRot, xRot, steps, teleport);
            return;
        }
        // Example: a rise of 0.6 within 2 blocks horizontally becomes a step, a rise of 1.5
        // becomes a climb, and a 4-block horizontal jump becomes a snap.
        double flatSq = (x - m_20185_()) * (x - m_20185_()) + (z - m_20189_()) * (z - m_20189_());
        double rise = y - m_20186_();
        // Rises from 0.4 to 3.1 within 2 horizontal blocks, unless the body is hidden.
        if (rise >= 0.4 && rise <= 3.1 && flatSq < 4.0 && !hiddenUntilUnseen) {
            boolean climb = rise >= 1.2;
            // A climb passes 0 steps so the position lands at once; a step keeps the normal
            // horizontal interpolation.
            super.m_6453_(x, y, z, yRot, xRot, climb ? 0 : steps, teleport);
            if (climb) {
                // Climb: the feet move to the target now, with the old and previous-tick x and z
                // matching, so nothing interpolates; drawnOffset plays the movement instead.
                m_6034_(x, y, z);
                f_19790_ = x; f_19854_ = x;
                f_19792_ = z; f_19856_ = z;
            } else {
                // Step: only y jumps, while x and z keep interpolating.
                m_6034_(m_20185_(), y, m_20189_());
            }
            // The previous y values are matched so the rise is not interpolated; beginStep eases
            // it through the drawn offset instead.
            f_19791_ = y; f_19855_ = y;
            beginStep(rise);
            return;
        }
        // Moves shorter than 3 blocks in total interpolate normally.
        if (flatSq + rise * rise < 9.0) {
            super.m_6453_(x, y, z, yRot, xRot, steps, teleport);
            return;
        }
        super.m_6453_(x, y, z, yRot, xRot, 0, teleport);
        // far jumps snap without interpolation and hide the body until it is unseen
        m_6034_(x, y, z);
        m_19915_(yRot, xRot);
        f_19790_ = x; f_19854_ = x;
        f_19791_ = y; f_19855_ = y;
        f_19792_ = z; f_19856_ = z;
        f_19859_ = yRot; f_20884_ = yRot; f_20883_ = yRot;
        // Clearing the speed keeps the snap from being played as walking.
        groundSpeed = 0;
        hiddenUntilUnseen = true;
    }

    private boolean lowCeiling() {
        // Already under something counts as low. Below 0.01 blocks per tick it does not look
        // ahead.
        if (overhead(m_20182_())) return true;
        double dx = m_20185_() - f_19854_, dz = m_20189_() - f_19856_;
        double speed = Math.sqrt(dx * dx + dz * dz);
        if (speed < 0.01) return false;
        // looks further ahead the faster it moves, sampled every quarter block
        double reach = Mth.m_14008_(speed * 9.0 + 0.3, 0.7, 3.0);
        int samples = (int) Math.ceil(reach / 0.25);
        for (int i = 1; i <= samples; i++) {
            double distance = reach * i / samples;
            Vec3 ahead = m_20182_().m_82520_(dx / speed * distance, 0, dz / speed * distance);
            // the way ahead is blocked at body height, so there is nothing to duck under
            if (!Spots.passable(m_9236_(), BlockPos.m_274561_(ahead.f_82479_, m_20186_() + 1.0, ahead.f_82481_))) {
                return false;
            }
            // A 0.9-wide box from 0.05 to 1.8 above the sample. A collision there means the body
            // could not get under the ceiling.
            AABB entry = new AABB(ahead.f_82479_ - 0.45, ahead.f_82480_ + 0.05, ahead.f_82481_ - 0.45,
                    ahead.f_82479_ + 0.45, ahead.f_82480_ + 1.8, ahead.f_82481_ + 0.45);
            // a ceiling ahead with room to enter beneath it
            if (overhead(ahead) && !m_9236_().m_186434_(this, entry).iterator().hasNext()) return true;
        }
        return false;
    }

    // anything in the band between folded height and full standing clearance
    private boolean overhead(Vec3 at) {
        // 0.9 wide, from 1.98 to 3.35 above the feet.
        AABB crown = new AABB(at.f_82479_ - 0.45, at.f_82480_ + 1.98, at.f_82481_ - 0.45,
                at.f_82479_ + 0.45, at.f_82480_ + STANDING_CLEARANCE, at.f_82481_ + 0.45);
        return m_9236_().m_186434_(this, crown).iterator().hasNext();
    }

    private void beginStep(double rise) {
        if (rise >= 1.2) {
            // A rise of 2.4 or more plays the high mantle for 26 ticks, otherwise the plain mantle
            // for 20, matching the server's climbUp counter.
            boolean high = rise >= 2.4;
            // the climb starts without blending; the blend is restored a couple of ticks in
            if (mainController != null) mainController.transitionLength(0);
            triggerAnim("main", (high ? TiltedAnimations.Action.MANTLE_HIGH : TiltedAnimations.Action.MANTLE).key);
            climbRise = (float) rise;
            climbYaw = f_20883_;
            climbTick = 0;
            climbLength = high ? 26 : 20;
            return;
        }
        // The current offset is added, so a step that begins mid-step continues from where the
        // body is drawn: an offset of -0.3 plus a new rise of 0.5 starts at -0.8.
        stepFrom = (float) -rise + stepOffset;
        // Setting both current and previous offsets avoids an interpolation jump on the first
        // frame.
        stepOffset = stepOffsetO = stepFrom;
        stepDuration = 6;
        stepTicks = 0;
    }

    public Vec3 drawnOffset(float partialTick) {
        // The eased step offset, interpolated between ticks, applies with or without a climb.
        double y = Mth.m_14179_(partialTick, stepOffsetO, stepOffset);
        if (climbTick < 0) return y == 0 ? Vec3.f_82478_ : new Vec3(0, y, 0);
        // Climb progress from 0 to 1, including the partial tick.
        float u = Mth.m_14036_((climbTick + partialTick) / climbLength, 0, 1);
        // Example at tick 11 of 20 (u 0.55): the near curve gives 0.42, so the body is drawn back
        // 0.48125 × 0.58 ≈ 0.279, and the rise curve gives 0.62, leaving it 0.38 of the rise
        // below. At u 1 both are 0.
        float back = LEDGE_START * (1 - curve(CLIMB_NEAR, u));
        // Back means against the facing, hence the negated forward components.
        Vec3 forward = Vec3.m_82498_(0, climbYaw);
        return new Vec3(-forward.f_82479_ * back, y - climbRise * (1 - curve(CLIMB_RISE, u)),
                -forward.f_82481_ * back);
    }

    private static float curve(float[][] keys, float u) {
        // Finds the first key at or beyond u and eases between it and the previous key with
        // smootherstep 6s^5 − 15s^4 + 10s^3. With CLIMB_RISE, any u up to 0.12 gives 0, so the
        // body stays low for the first 12 percent.
        for (int i = 1; i < keys.length; i++) {
            if (u <= keys[i][0]) {
                float s = Mth.m_14036_((u - keys[i - 1][0]) / (keys[i][0] - keys[i - 1][0]), 0, 1);
                s = s * s * s * (s * (s * 6f - 15f) + 10f);
                return keys[i - 1][1] + (keys[i][1] - keys[i - 1][1]) * s;
            }
        }
        return keys[keys.length - 1][1];
    }

    // a body just added on the client stays hidden until it is unseen
    @Override
    public void m_141965_(ClientboundAddEntityPacket packet) {
        super.m_141965_(packet);
        hiddenUntilUnseen = true;
    }

    // render bounds widened and raised to cover the drawn model
    @Override
    public AABB m_6921_() {
        // Widened 0.7 on each horizontal side and raised 1.5 at the top.
        return m_20191_().m_82377_(0.7, 0, 0.7).m_82363_(0, 1.5, 0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // without AI, body and head yaw follow the entity yaw
        if (m_21525_()) this.f_20883_ = this.f_20884_ = this.f_20885_ = this.f_20886_ = m_146908_();
        if (m_9236_().f_46443_) {
            // the blend is enabled once the first pose is playing, so the first pose is not eased in
            if (firstPose && mainController != null
                    && mainController.getAnimationState() == AnimationController.State.RUNNING) {
                firstPose = false;
                // A climb in progress keeps blending off; it is restored at climb tick 2 instead.
                if (climbTick < 0) mainController.transitionLength(BLEND_TICKS);
            }
            // Each tick moves 40 percent of the way toward the latest body yaw change, wrapped
            // into -180..180 degrees.
            turnRate += (Mth.m_14177_(f_20883_ - f_20884_) - turnRate) * 0.4f;
            if (lowCeiling()) {
                duckTicks = 12;
            } else if (duckTicks > 0) {
                duckTicks--;
            }
            // Advances the climb, and -1 ends it after climbLength ticks.
            if (climbTick >= 0 && ++climbTick >= climbLength) climbTick = -1;
            if (climbTick == 2 && mainController != null) {
                mainController.transitionLength(BLEND_TICKS);
            }
            stepOffsetO = stepOffset;
            // Eased with smoothstep 3u² − 2u³ over the step duration. From -0.6, tick 3 (u 0.5)
            // gives -0.3 and tick 6 gives 0.
            if (stepTicks < stepDuration) {
                float u = (float) ++stepTicks / stepDuration;
                stepOffset = stepFrom * (1 - u * u * (3 - 2 * u));
            } else {
                stepOffset = 0;
            }
        } else {
            climbUp();
        }
        // Runs on both sides from the change since the previous tick. groundSpeed moves 35 percent
        // toward the new speed each tick, so stopping from 0.2 leaves 0.13 after one tick.
        double dx = m_20185_() - f_19854_, dz = m_20189_() - f_19856_;
        double speed = Math.sqrt(dx * dx + dz * dz);
        groundSpeed += (speed - groundSpeed) * 0.35;

        // travel split into forward and sideways parts relative to the body's facing
        float yaw = f_20883_ * 0.017453292F;
        // With body yaw 0, moving toward +z gives positive forward and moving toward -x gives
        // positive right.
        double forward = -dx * Mth.m_14031_(yaw) + dz * Mth.m_14089_(yaw);
        double right = -dx * Mth.m_14089_(yaw) - dz * Mth.m_14031_(yaw);
        // Each part is smoothed 30 percent per tick before heading votes on it.
        this.moveForward += (forward - moveForward) * 0.3;
        this.moveRight += (right - moveRight) * 0.3;
        updateHeading();
    }

    // a rise of a ledge's height while on ground is played as a climb
    private void climbUp() {
        // While this counts down, no new climb can start.
        if (climbing > 0) { climbing--; return; }
        // Rise since the previous tick. Rises under 1.2, or while not on ground, are ignored.
        double rise = m_20186_() - f_19855_;
        if (rise < 1.2 || !m_20096_()) return;
        // 0.42 forward in the body's facing.
        Vec3 ahead = Vec3.m_82498_(0, f_20883_).m_82542_(0.42, 0, 0.42);
        // nudge onto the ledge when there is room there and ground beneath it
        AABB onTop = m_20191_().m_82383_(ahead);
        // Moves only when the box ahead is free of collisions and the same box 0.2 lower is not,
        // which means there is ground to stand on.
        if (m_9236_().m_45756_(this, onTop) && !m_9236_().m_45756_(this, onTop.m_82386_(0, -0.2, 0))) {
            m_6034_(m_20185_() + ahead.f_82479_, m_20186_(), m_20189_() + ahead.f_82481_);
        }
        // 26 or 20 ticks, matching the client's climb length for the same rise.
        climbing = rise >= 2.4 ? 26 : 20;
        // Navigation and movement stop for the length of the climb.
        halt();
        m_5496_(TiltedSounds.GRAB.get(), 0.5f, 0.75f + f_19796_.m_188501_() * 0.1f);
        m_5496_(TiltedSounds.STEP.get(), 0.4f, 0.8f);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        smoothBody.serverTick();
        if (screamTicks > 0) {
            // From 30, drops come on even counts above 8 (30 down to 10), which is 11 bursts of
            // two. TORN clears on the 30th call.
            if (screamTicks > 8 && screamTicks % 2 == 0) spit(2);
            if (--screamTicks == 0) f_19804_.m_135381_(TORN, false);
        }
        // Triggers once the feet are more than 16 blocks below the level's minimum build height.
        if (m_20186_() < m_9236_().m_141937_() - 16) Director.get().onFellOutOfWorld(this);
    }

    // changes only after several ticks of a different heading, so it does not flicker
    private void updateHeading() {
        // Below 0.008 blocks per tick, heading stays and votes reset.
        if (groundSpeed < 0.008) {
            headingVotes = 0;
            return;
        }
        TiltedAnimations.Heading wanted;
        // Sideways wins only when it is 1.3 times larger: right 0.05 against forward 0.03 picks
        // RIGHT, while right 0.035 against the same forward picks FORWARD.
        if (Math.abs(moveRight) > Math.abs(moveForward) * 1.3) {
            wanted = moveRight > 0 ? TiltedAnimations.Heading.RIGHT : TiltedAnimations.Heading.LEFT;
        } else {
            wanted = moveForward < 0 ? TiltedAnimations.Heading.BACK : TiltedAnimations.Heading.FORWARD;
        }
        if (wanted == heading) {
            headingVotes = 0;
        } else if (++headingVotes > 3) {
            heading = wanted;
            headingVotes = 0;
        }
    }

    // the body yaw is left alone on the server; the client keeps it on the entity yaw
    @Override
    protected BodyRotationControl m_7560_() {
        return new BodyRotationControl(this) {
            @Override
            public void m_8121_() {
                if (TiltedEntity.this.m_9236_().f_46443_) {
                    TiltedEntity.this.f_20883_ = TiltedEntity.this.m_146908_();
                }
            }
        };
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Every hit from a player is reported, even one that does no damage.
        if (!m_9236_().f_46443_ && source.m_7639_() instanceof ServerPlayer player) {
            Director.get().onAttacked(this, player);
        }
        // Only sources in this tag reach normal damage handling; every other source reports no
        // hit.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Matches the damage filter above: every source outside the tag counts as one it is
        // invulnerable to.
        return !source.m_269533_(DamageTypeTags.f_268738_);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Death removes the body outright on the server.
        if (!m_9236_().f_46443_) m_146870_();
    }

    @Override
    @Nullable protected SoundEvent m_7975_(DamageSource source) { return null; }
    @Override
    @Nullable protected SoundEvent m_5592_() { return null; }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }

    @Override
    public int m_6056_() { return 12; }

    /**
     * These overrides answer with fixed values or do nothing, switching off the matching default
     * interactions for this mob.
     */
    @Override
    public boolean m_7301_(MobEffectInstance effect) { return false; }
    @Override
    public boolean m_6094_() { return false; }
    @Override
    public void m_7334_(Entity entity) { }
    @Override
    protected void m_7324_(Entity entity) { }
    @Override
    public boolean m_6063_() { return false; }

    @Override
    public boolean m_6040_() { return true; }

    @Override
    public boolean m_6573_(Player player) { return false; }

    @Override
    public boolean m_6128_() { return true; }
    @Override
    public boolean m_7998_(Entity vehicle, boolean force) { return false; }
    @Override
    public boolean m_142079_() { return false; }
    @Override
    public boolean m_6072_() { return false; }

    @Override
    public boolean m_142391_() { return false; }

    @Override
    public void m_6043_() { }

    @Override
    public boolean m_6785_(double distance) { return false; }

    @Override
    public boolean m_6051_() { return false; }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        // Eye height is fixed at CLIMB_HEIGHT, 3 blocks, whatever the pose.
        return CLIMB_HEIGHT;
    }

    @Override
    public Vec3 m_7371_(float partialTick) {
        // A point 1.2 above the interpolated position.
        return m_20318_(partialTick).m_82520_(0, 1.2, 0);
    }

    // its own step or crawl sound, the ground's step sound, and block dust on the server
    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // Running uses the crawl sound at 0.55, slow walking 0.22 and any other gait 0.32; the
        // ground's own step follows at 0.9 of that volume.
        boolean running = gait() == TiltedAnimations.Gait.RUN;
        SoundEvent sound = running ? TiltedSounds.CRAWL.get() : TiltedSounds.STEP.get();
        float volume = running ? 0.55f : gait() == TiltedAnimations.Gait.SLOW ? 0.22f : 0.32f;
        m_5496_(sound, volume, 0.92f + f_19796_.m_188501_() * 0.16f);
        SoundType ground = state.getSoundType(m_9236_(), pos, this);
        m_5496_(ground.m_56776_(), ground.m_56773_() * volume * 0.9f,
                ground.m_56774_() * (running ? 0.76f : 0.6f));
        if (!(m_9236_() instanceof ServerLevel server)) return;
        // No dust for air or for blocks with an invisible render shape.
        if (state.m_60795_() || state.m_60799_() == RenderShape.INVISIBLE) return;
        BlockParticleOption grit = new BlockParticleOption(ParticleTypes.f_123794_, state);
        // 7 puffs running, 1 slow and 3 otherwise.
        int count = running ? 7 : gait() == TiltedAnimations.Gait.SLOW ? 1 : 3;
        server.m_8767_(grit, m_20185_(), m_20186_() + 0.06, m_20189_(), count,
                0.18, 0.02, 0.18, 0.06);
        if (running) {
            // a second puff where the hands land, ahead of the body
            Vec3 hands = m_20182_().m_82549_(Vec3.m_82498_(0, f_20883_).m_82490_(0.95));
            server.m_8767_(grit, hands.f_82479_, m_20186_() + 0.06, hands.f_82481_, 5,
                    0.22, 0.02, 0.22, 0.07);
        }
    }

    // the distance to the next step follows the footfall of the playing clip
    @Override
    protected float m_6059_() {
        // A footfall of 1.0 sets the next step 0.6 further on. Footfalls under 0.25 are raised to
        // it, so steps are at least 0.15 apart.
        return f_19788_ + (float) (Math.max(0.25, movementClip().footfall()) * 0.6);
    }

    @Override
    public SoundSource m_5720_() {
        return SoundSource.HOSTILE;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // starts without blending; the blend is turned on once the first pose plays
        AnimationController<TiltedEntity> main = new TiltedAnimationController(this, "main", 0, this::animate);
        this.mainController = main;
        this.firstPose = true;
        // Playback rate comes from playbackRate on every sample.
        main.setAnimationSpeedHandler(TiltedEntity::playbackRate);
        // every action, plus its folded variant where there is one
        for (TiltedAnimations.Action action : TiltedAnimations.Action.values()) {
            // Each action is registered under its key so trigger and cancelAction can start and
            // stop it by name.
            main.triggerableAnim(action.key, action.animation);
            if (action.folded != null) main.triggerableAnim(action.foldedKey, action.folded);
        }
        controllers.add(main);
    }

    private PlayState animate(AnimationState<TiltedEntity> state) {
        TiltedAnimations.Stance stance = stance();
        if (stance == TiltedAnimations.Stance.FROZEN) {
            // Frozen keeps whatever clip is current, which playbackRate holds still at 0. It picks
            // duck idle or watch only when nothing is current.
            if (state.getController().getCurrentAnimation() != null) return PlayState.CONTINUE;
            return state.setAndContinue(ducking()
                    ? TiltedAnimations.Terrain.DUCK_IDLE
                    : TiltedAnimations.Stance.WATCH.animation);
        }
        // Above 0.008 blocks per tick the movement clip plays, whatever the stance.
        if (groundSpeed > 0.008) {
            return state.setAndContinue(movementClip().animation());
        }
        // turning on the spot
        if (Math.abs(turnRate) > 1.2f && (stance == TiltedAnimations.Stance.IDLE
                || stance == TiltedAnimations.Stance.WATCH || stance == TiltedAnimations.Stance.SEARCH)) {
            if (ducking()) return state.setAndContinue(turnRate > 0 ? TiltedAnimations.Terrain.DUCK_TURN_RIGHT : TiltedAnimations.Terrain.DUCK_TURN_LEFT);
            return state.setAndContinue(turnRate > 0 ? TiltedAnimations.Terrain.TURN_RIGHT : TiltedAnimations.Terrain.TURN_LEFT);
        }
        // Idle and watch switch to the duck idle while ducking.
        if (ducking() && (stance == TiltedAnimations.Stance.IDLE || stance == TiltedAnimations.Stance.WATCH)) {
            return state.setAndContinue(TiltedAnimations.Terrain.DUCK_IDLE);
        }
        // Otherwise the stance's own clip, or its folded clip when folded and one exists.
        return state.setAndContinue(stance.folded != null && folded() ? stance.folded : stance.animation);
    }

    private static double playbackRate(TiltedEntity entity) {
        // Frozen halts playback, and triggered actions always run at normal rate.
        if (entity.stance() == TiltedAnimations.Stance.FROZEN) return 0;
        if (entity.mainController != null && entity.mainController.isPlayingTriggeredAnimation()) return 1;
        if (entity.groundSpeed > 0.008) {
            // the movement clip plays at the rate the body actually travels
            return Mth.m_14008_(entity.groundSpeed / entity.movementClip().blocksPerTick(), 0.02, 4.0);
        }
        if (Math.abs(entity.turnRate) > 1.2f) {
            // Turning plays in proportion to the turn rate against the clip's own degrees per
            // tick, clamped to 0.3–5.5.
            return Mth.m_14008_(Math.abs(entity.turnRate) / TiltedAnimations.Terrain.TURN_DEGREES_PER_TICK, 0.3, 5.5);
        }
        return 1;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
