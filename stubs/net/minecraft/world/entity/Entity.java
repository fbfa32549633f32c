// Stand-in for Minecraft's Entity: position, motion with block collision, rotation, box, synched data and ticking.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final DamageSource FALL = new DamageSource(Holder.m_205709_(new DamageType("fall")));

    private final EntityType<?> type;
    private Level level;
    private int id = IDS.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final RandomSource f_19796_ = RandomSource.m_216327_();  // random
    protected final SynchedEntityData f_19804_;                         // entityData
    public int f_19797_;                                                // tickCount
    public double f_19854_, f_19855_, f_19856_;                         // xo, yo, zo: position at the start of the tick
    public double f_19790_, f_19791_, f_19792_;                         // xOld, yOld, zOld: the same, for drawing
    public float f_19859_, f_19860_;                                    // yRotO, xRotO
    public float f_19788_;                                              // moveDist: distance walked, for step sounds
    public float f_19789_;                                              // fallDistance
    public boolean hurtMarked;                                          // motion changed by the server, to send to the client
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot, xRot, maxUpStep = 0.6f, nextStep = 1;
    private AABB bb;
    private boolean onGround, removed, invisible, crouching;
    @Nullable private Entity vehicle;
    @Nullable private CompoundTag persistentData;
    private int lerpSteps;
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot, lerpXRot;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
        m_6034_(0, 0, 0);
    }

    /** defineSynchedData: subclasses define their synched values here. */
    protected void m_8097_() {}

    public EntityType<?> m_6095_() { return type; }  // getType
    public Level m_9236_() { return level; }         // level
    public void setLevel(Level level) { this.level = level; }
    public int m_19879_() { return id; }             // getId
    public void setId(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }          // getUUID
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public SynchedEntityData getEntityData() { return f_19804_; }

    /** Forge's persistent data: a tag kept with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // position and box

    public double m_20185_() { return x; }  // getX
    public double m_20186_() { return y; }  // getY
    public double m_20189_() { return z; }  // getZ
    public Vec3 m_20182_() { return new Vec3(x, y, z); }                 // position
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }  // blockPosition
    public AABB m_20191_() { return bb; }                                // getBoundingBox
    public AABB m_6921_() { return bb; }                                 // getBoundingBoxForCulling
    public EntityDimensions getDimensions() { return type.getDimensions(); }
    public float m_20205_() { return getDimensions().width; }            // getBbWidth
    public float m_20206_() { return getDimensions().height; }           // getBbHeight

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = getDimensions().makeBoundingBox(x, y, z);
    }

    /** moveTo: places and turns the entity, with no motion since the last tick. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_19915_(yRot, xRot);
        setOldPosAndRot();
    }

    public void setOldPosAndRot() {
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    /** getPosition: the position between the last tick and this one. */
    public Vec3 m_20318_(float partial) {
        return new Vec3(Mth.m_14139_(partial, f_19854_, x), Mth.m_14139_(partial, f_19855_, y), Mth.m_14139_(partial, f_19856_, z));
    }

    /** getRopeHoldPosition: where a lead would be tied. */
    public Vec3 m_7371_(float partial) { return m_20318_(partial).m_82520_(0, m_20192_() * 0.7, 0); }

    // rotation and looking

    public float m_146908_() { return yRot; }            // getYRot
    public float m_146909_() { return xRot; }            // getXRot
    public void m_146922_(float yRot) { this.yRot = yRot; }  // setYRot
    public void m_146926_(float xRot) { this.xRot = xRot; }  // setXRot
    /**
     * Gives the body yaw, unlike Minecraft's Entity, which gives 0; only LivingEntity keeps a head
     * yaw there.
     */
    public float m_6080_() { return yRot; }              // getYHeadRot

    /** setRot */
    protected void m_19915_(float yRot, float xRot) {
        this.yRot = yRot % 360.0F;
        this.xRot = xRot % 360.0F;
    }

    /** getStandingEyeHeight */
    protected float m_6431_(Pose pose, EntityDimensions dimensions) { return dimensions.height * 0.85F; }

    public float m_20192_() { return m_6431_(m_20089_(), getDimensions()); }               // getEyeHeight
    public Vec3 m_146892_() { return new Vec3(x, y + m_20192_(), z); }                     // getEyePosition
    public Vec3 m_20299_(float partial) { return m_20318_(partial).m_82520_(0, m_20192_(), 0); }  // getEyePosition(partial)

    /** getViewVector: the unit look vector between the last tick and this one. */
    public Vec3 m_20252_(float partial) {
        return Vec3.m_82498_(Mth.m_14179_(partial, f_19860_, xRot), Mth.m_14179_(partial, f_19859_, yRot));
    }

    public Vec3 m_20154_() { return m_20252_(1.0F); }  // getLookAngle

    // distances

    public double m_20275_(double x, double y, double z) {  // distanceToSqr
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_20238_(Vec3 v) { return m_20275_(v.f_82479_, v.f_82480_, v.f_82481_); }  // distanceToSqr
    public double m_20280_(Entity e) { return m_20275_(e.x, e.y, e.z); }                      // distanceToSqr
    public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); }                // distanceTo

    // state

    public boolean m_20096_() { return onGround; }               // onGround
    public void m_6853_(boolean onGround) { this.onGround = onGround; }  // setOnGround
    public Pose m_20089_() { return crouching ? Pose.CROUCHING : Pose.STANDING; }  // getPose
    public boolean m_6047_() { return crouching; }               // isCrouching
    public void setShiftKeyDown(boolean down) { crouching = down; }
    public void m_20225_(boolean invisible) { this.invisible = invisible; }  // setInvisible
    public boolean isInvisible() { return invisible; }
    public boolean m_5833_() { return false; }                   // isSpectator
    public boolean m_8077_() { return false; }                   // hasCustomName: nothing is named here
    public float getStepHeight() { return maxUpStep; }           // Forge
    public void m_274367_(float step) { maxUpStep = step; }      // setMaxUpStep

    /**
     * Only the fluid at the block position counts, unlike Minecraft, which tracks each tick
     * whether the box touches water.
     */
    public boolean m_20069_() { return level.m_6425_(m_20183_()).m_205070_(FluidTags.f_13131_); }  // isInWater
    public boolean m_20072_() { return m_20069_(); }  // isInWaterOrBubble: there are no bubble columns here
    public boolean m_20077_() { return level.m_6425_(m_20183_()).m_205070_(FluidTags.LAVA); }  // isInLava

    public boolean m_20159_() { return vehicle != null; }  // isPassenger
    @Nullable public Entity m_20202_() { return vehicle; }  // getVehicle

    /** startRiding */
    public boolean m_7998_(Entity vehicle, boolean force) {
        // Sets the vehicle with no checks and always returns true, unlike Minecraft, which refuses
        // itself or a loop and adds this to the vehicle's passengers.
        this.vehicle = vehicle;
        return true;
    }

    public void stopRiding() { vehicle = null; }

    /** Nothing burns in the stand-in, so there is no fire to put out. */
    public void clearFire() {}

    // hooks a subclass may override (their callers are the stand-in's physics, or none here)
    public boolean m_6094_() { return false; }        // isPushable
    public void m_7334_(Entity other) {}              // push: entities do not push each other here
    public boolean m_6063_() { return true; }         // isPushedByFluid
    public boolean m_6072_() { return true; }         // canChangeDimensions
    public boolean m_6128_() { return false; }        // ignoreExplosion
    public boolean m_142079_() { return true; }       // canFreeze
    public boolean m_142391_() { return false; }      // a flag The Tilted turns off; nothing reads it here
    public int m_6056_() { return 3; }                // getMaxFallDistance
    /**
     * The hurt below never sets hurtMarked, unlike Minecraft's Entity.hurt, which sets it whenever
     * isInvulnerableTo is false.
     */
    public boolean m_6673_(DamageSource source) { return false; }  // isInvulnerableTo

    /** hurt: a plain entity takes no damage. */
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    /** causeFallDamage: a plain entity takes none. */
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }

    // naming

    public String m_6302_() { return uuid.toString(); }                  // getScoreboardName
    public Component m_5446_() { return Component.m_237113_(type.getId()); }  // getDisplayName

    // removal

    public void m_146870_() { removed = true; }          // discard
    public boolean m_213877_() { return removed; }       // isRemoved
    public boolean m_6084_() { return !removed; }        // isAlive

    // motion

    public Vec3 m_20184_() { return deltaMovement; }               // getDeltaMovement
    public void m_20256_(Vec3 v) { deltaMovement = v; }            // setDeltaMovement
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    /** tick: remembers last tick's position and rotation; a client copy moves on toward its lerp target. */
    public void m_8119_() {
        setOldPosAndRot();
        f_19797_++;
        if (lerpSteps > 0) {
            m_6034_(x + (lerpX - x) / lerpSteps, y + (lerpY - y) / lerpSteps, z + (lerpZ - z) / lerpSteps);
            m_19915_(yRot + Mth.m_14177_(lerpYRot - yRot) / lerpSteps, xRot + (lerpXRot - xRot) / lerpSteps);
            lerpSteps--;
        }
    }

    /** lerpTo: a client copy moves to the server's position over the given ticks. */
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        // Any plain Entity here eases over the steps, unlike Minecraft's Entity, which jumps at
        // once and leaves easing to subclasses such as LivingEntity.
        if (steps <= 0) {
            m_6034_(x, y, z);
            m_19915_(yRot, xRot);
            lerpSteps = 0;
            return;
        }
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        lerpXRot = xRot;
        lerpSteps = steps;
    }

    /** getAddEntityPacket: what the client needs to make its copy of this entity. */
    public ClientboundAddEntityPacket getAddEntityPacket() { return new ClientboundAddEntityPacket(this); }

    /** recreateFromPacket: a client copy takes the identity and place of the server entity. */
    public void m_141965_(ClientboundAddEntityPacket packet) {
        setId(packet.getId());
        setUUID(packet.getUUID());
        m_7678_(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
    }

    /**
     * move: applies a motion, stopped by block shapes (vertical first, then along x and z). On the
     * ground, a blocked move climbs onto the highest surface within step height.
     */
    public void move(Vec3 motion) {
        double mx = motion.f_82479_, my = motion.f_82480_, mz = motion.f_82481_;
        List<double[]> blocks = blockBoxes(mx, my, mz);
        double[] box = {bb.f_82288_, bb.f_82289_, bb.f_82290_, bb.f_82291_, bb.f_82292_, bb.f_82293_};
        // Always clips x before z and only against blocks, unlike Minecraft, which clips the
        // larger of x and z first and also meets entity shapes and the world border.
        double dy = clip(1, my, box, 0, 0, 0, blocks), dx = clip(0, mx, box, 0, dy, 0, blocks), dz = clip(2, mz, box, dx, dy, 0, blocks);
        boolean landing = onGround || (dy != my && my < 0);
        if (landing && maxUpStep > 0 && (dx != mx || dz != mz)) {
            double up = clip(1, maxUpStep, box, 0, 0, 0, blocks);
            double sx = clip(0, mx, box, 0, up, 0, blocks), sz = clip(2, mz, box, sx, up, 0, blocks);
            double down = clip(1, -up + Math.min(0, my), box, sx, up, sz, blocks);
            if (sx * sx + sz * sz > dx * dx + dz * dz + 1.0E-7) {
                dx = sx;
                dy = up + down;
                dz = sz;
            }
        }
        m_6034_(x + dx, y + dy, z + dz);
        onGround = (dy != my && my < 0) || (landing && dy > 0);
        deltaMovement = new Vec3(dx != mx ? 0 : deltaMovement.f_82479_, dy != my ? 0 : deltaMovement.f_82480_,
                dz != mz ? 0 : deltaMovement.f_82481_);
        checkFallDamage(dy, onGround);
        if (onGround) {
            f_19788_ += (float) Math.sqrt(dx * dx + dz * dz) * 0.6F;
            if (f_19788_ > nextStep) {
                nextStep = m_6059_();
                BlockPos below = BlockPos.m_274561_(x, y - 0.2, z);
                BlockState state = level.m_8055_(below);
                if (!state.m_60795_()) m_7355_(below, state);
            }
        }
    }

    /** A fall adds up while going down; landing (on the server) turns it into fall damage. */
    protected void checkFallDamage(double dy, boolean onGround) {
        if (onGround) {
            // Calls causeFallDamage itself with multiplier 1, unlike Minecraft, which goes through
            // the block landed on (hay or slime change it) and also clears a fall in water.
            if (f_19789_ > 0 && !level.f_46443_) m_142535_(f_19789_, 1.0F, FALL);
            f_19789_ = 0;
        } else if (dy < 0) {
            f_19789_ -= (float) dy;
        }
    }

    /** nextStep: the walked distance at which the next step sound plays. */
    protected float m_6059_() { return (int) f_19788_ + 1; }

    /** playStepSound: the block's own step sound. */
    protected void m_7355_(BlockPos pos, BlockState state) {
        SoundType sound = state.getSoundType(level, pos, this);
        m_5496_(sound.m_56776_(), sound.m_56773_() * 0.15F, sound.m_56774_());
    }

    /** playSound: heard by everyone near the entity. */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        level.m_6263_(null, x, y, z, sound, m_5720_(), volume, pitch);
    }

    /** getSoundSource */
    public SoundSource m_5720_() { return SoundSource.NEUTRAL; }

    // the boxes (minX, minY, minZ, maxX, maxY, maxZ) of the block shapes near a move, with the step height
    private List<double[]> blockBoxes(double mx, double my, double mz) {
        List<double[]> boxes = new ArrayList<>();
        BlockPos from = BlockPos.m_274561_(bb.f_82288_ + Math.min(0, mx) - 1, bb.f_82289_ + Math.min(0, my) - 1, bb.f_82290_ + Math.min(0, mz) - 1);
        BlockPos to = BlockPos.m_274561_(bb.f_82291_ + Math.max(0, mx) + 1, bb.f_82292_ + Math.max(0, my) + maxUpStep + 1, bb.f_82293_ + Math.max(0, mz) + 1);
        for (BlockPos p : BlockPos.m_121940_(from, to)) {
            VoxelShape shape = level.m_8055_(p).m_60812_(level, p);
            if (shape.m_83281_()) continue;
            double[] b = new double[6];
            for (Direction.Axis axis : Direction.Axis.values()) {
                int i = axis.ordinal(), base = i == 0 ? p.m_123341_() : i == 1 ? p.m_123342_() : p.m_123343_();
                b[i] = base + shape.m_83288_(axis);
                b[i + 3] = base + shape.m_83297_(axis);
            }
            boxes.add(b);
        }
        return boxes;
    }

    // how far a box, shifted by (sx, sy, sz), can move by d along one axis (0 x, 1 y, 2 z) before it meets a block
    private static double clip(int axis, double d, double[] box, double sx, double sy, double sz, List<double[]> blocks) {
        double[] shift = {sx, sy, sz};
        for (double[] b : blocks) {
            if (d == 0) break;
            boolean overlaps = true;
            for (int o = 0; o < 3; o++) {
                if (o != axis && (box[o] + shift[o] >= b[o + 3] - 1.0E-7 || box[o + 3] + shift[o] <= b[o] + 1.0E-7)) overlaps = false;
            }
            if (!overlaps) continue;
            double min = box[axis] + shift[axis], max = box[axis + 3] + shift[axis];
            if (d > 0 && b[axis] >= max - 1.0E-7) d = Math.min(d, b[axis] - max);
            else if (d < 0 && b[axis + 3] <= min + 1.0E-7) d = Math.max(d, b[axis + 3] - min);
        }
        return d;
    }
}
