// Stand-in for Minecraft's Mob: AI controls and navigation, driven in vanilla order each server tick.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

import org.jetbrains.annotations.Nullable;

public abstract class Mob extends LivingEntity {
    private static final EntityDataAccessor<Boolean> NO_AI = SynchedEntityData.m_135353_(Mob.class, EntityDataSerializers.f_135035_);
    protected MoveControl f_21342_;  // moveControl
    private final LookControl lookControl;
    private final JumpControl jumpControl;
    private final BodyRotationControl bodyRotationControl;
    private final PathNavigation navigation;
    public int f_21363_;             // ambientSoundTime: there are no ambient sounds here, so nothing counts it
    protected int f_21364_;          // xpReward: nothing drops experience here
    private final Map<BlockPathTypes, Float> pathfindingMalus = new EnumMap<>(BlockPathTypes.class);
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21342_ = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        this.bodyRotationControl = m_7560_();
        this.navigation = m_6037_(level);
    }

    /** defineSynchedData: NoAI is entity data, so the client's copy knows it too. */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(NO_AI, false);
    }

    /** createMobAttributes */
    public static AttributeSupplier.Builder m_21552_() {
        return new AttributeSupplier.Builder().m_22268_(Attributes.f_22276_, 20.0).m_22268_(Attributes.f_22277_, 16.0)
                .m_22268_(Attributes.f_22279_, 0.7).m_22268_(Attributes.f_22278_, 0.0);
    }

    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); }  // createNavigation
    protected BodyRotationControl m_7560_() { return new BodyRotationControl(this); }               // createBodyControl

    public PathNavigation m_21573_() { return navigation; }   // getNavigation
    public MoveControl m_21566_() { return f_21342_; }        // getMoveControl
    public LookControl m_21563_() { return lookControl; }     // getLookControl
    public JumpControl m_21569_() { return jumpControl; }     // getJumpControl

    /** getPathfindingMalus: the mob's own cost for a path type, else the type's default. */
    public float m_21439_(BlockPathTypes type) {
        Float own = pathfindingMalus.get(type);
        return own != null ? own : type.m_77124_();
    }

    public void m_21441_(BlockPathTypes type, float malus) { pathfindingMalus.put(type, malus); }  // setPathfindingMalus

    /** setSpeed: a mob's speed is also its forward input. */
    @Override
    public void m_7910_(float speed) {
        super.m_7910_(speed);
        m_21564_(speed);
    }

    public boolean m_21525_() { return f_19804_.m_135370_(NO_AI); }    // isNoAi
    public void m_21557_(boolean noAi) { f_19804_.m_135381_(NO_AI, noAi); }  // setNoAi
    public void m_21530_() { persistenceRequired = true; }         // setPersistenceRequired
    public boolean m_6785_(double distanceSq) { return true; }     // removeWhenFarAway
    public boolean m_6051_() { return false; }                     // a flag The Tilted turns off; nothing reads it here
    public boolean m_6573_(Player player) { return !(this instanceof Enemy); }  // canBeLeashed

    /** checkDespawn: a mob that may despawn goes once no player is within 128 blocks. */
    public void m_6043_() {
        if (persistenceRequired) return;
        Player near = m_9236_().m_45930_(this, -1.0);
        // Only the 128-block rule applies here; Minecraft also despawns idle mobs at random beyond
        // 32 blocks.
        if (near != null && near.m_20280_(this) > 128 * 128 && m_6785_(near.m_20280_(this))) m_146870_();
    }

    /** finalizeSpawn: a mob spawned here needs no further set-up. */
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        return data;
    }

    /** customServerAiStep */
    protected void m_8024_() {}

    /** Vanilla order: despawn check, navigation, customServerAiStep, then the move, look and jump controls. */
    @Override
    protected void serverAiStep() {
        m_6043_();
        // No goal or target selectors run here, unlike Minecraft; only navigation and the controls
        // drive the mob.
        navigation.tick();
        m_8024_();
        f_21342_.m_8126_();
        lookControl.tick();
        jumpControl.tick();
    }

    /** Without AI a mob only checks for despawning: it neither thinks nor moves. */
    @Override
    protected void aiStep() {
        if (m_21525_()) m_6043_();
        else super.aiStep();
    }

    @Override
    protected void tickHeadTurn() { bodyRotationControl.m_8121_(); }
}
