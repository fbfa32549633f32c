// Stand-in for Minecraft's LivingEntity: health, attributes, effects, sleeping, hands and walking physics.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;

import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    public float f_20883_, f_20884_;  // yBodyRot, yBodyRotO
    public float f_20885_, f_20886_;  // yHeadRot, yHeadRotO
    public float f_20900_, f_20902_;  // xxa (sideways input), zza (forward input)
    private final AttributeSupplier attributes;
    private float health, absorption, speed;
    private boolean jumping;
    private int deathTime;
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    private final ItemStack[] hands = {ItemStack.EMPTY, ItemStack.EMPTY};
    @Nullable private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = AttributeSupplier.of(type);
        this.health = getMaxHealth();
    }

    /**
     * Gives the base value only; Minecraft's getAttributeValue also applies the attribute's
     * modifiers.
     */
    public double m_21133_(Attribute attribute) { return attributes.getBaseValue(attribute); }  // getAttributeValue

    // health and damage

    public float m_21223_() { return health; }  // getHealth
    public float getMaxHealth() { return (float) m_21133_(Attributes.f_22276_); }
    public void m_21153_(float health) { this.health = Mth.m_14036_(health, 0.0F, getMaxHealth()); }  // setHealth
    public void setAbsorptionAmount(float amount) { absorption = Math.max(0, amount); }

    @Override
    public boolean m_6084_() { return super.m_6084_() && health > 0; }

    /** hurt: posts LivingAttackEvent, then takes the damage from absorption first and dies at no health. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || m_6673_(source) || health <= 0) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source))) return false;
        // No armour, resistance or hurt cooldown applies here, unlike Minecraft, so every accepted
        // hit takes its full amount.
        float soaked = Math.min(absorption, amount);
        absorption -= soaked;
        m_21153_(health - (amount - soaked));
        SoundEvent sound = health > 0 ? m_7975_(source) : m_5592_();
        if (sound != null) m_5496_(sound, 1.0F, 1.0F);
        if (health <= 0) m_6667_(source);
        return true;
    }

    /** die: a dead mob is removed after a short while; a dead player waits to respawn. */
    public void m_6667_(DamageSource source) { health = 0; }

    @Nullable protected SoundEvent m_7975_(DamageSource source) { return null; }  // getHurtSound
    @Nullable protected SoundEvent m_5592_() { return null; }                     // getDeathSound

    /** causeFallDamage: posts LivingFallEvent, then takes a point per block beyond three. */
    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        int damage = (int) Math.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier());
        return damage > 0 && m_6469_(source, damage);
    }

    // effects

    public boolean addEffect(MobEffectInstance effect) {
        if (!m_7301_(effect)) return false;
        // A new instance replaces any of the same effect, unlike Minecraft, which merges the two
        // and keeps the stronger.
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(MobEffect effect) { return effects.containsKey(effect); }
    public boolean m_7301_(MobEffectInstance effect) { return true; }  // canBeAffected

    // hands (no inventory: just what each hand holds)

    public ItemStack m_21120_(InteractionHand hand) { return hands[hand.ordinal()]; }  // getItemInHand
    public void setItemInHand(InteractionHand hand, ItemStack stack) { hands[hand.ordinal()] = stack; }
    public void m_21190_(InteractionHand hand) {}  // broadcastBreakEvent: the break animation is not shown here
    public void m_5810_() {}                        // stopUsingItem: no item is ever in use here

    // sleeping

    public boolean m_5803_() { return sleepingPos != null; }                        // isSleeping
    public Optional<BlockPos> m_21257_() { return Optional.ofNullable(sleepingPos); }  // getSleepingPos

    public void startSleeping(BlockPos bed) {
        sleepingPos = bed;
        m_6034_(bed.m_123341_() + 0.5, bed.m_123342_() + 0.6875, bed.m_123343_() + 0.5);
        m_20256_(Vec3.f_82478_);
    }

    public void stopSleeping() { sleepingPos = null; }

    @Override
    public Pose m_20089_() { return m_5803_() ? Pose.SLEEPING : super.m_20089_(); }

    @Override
    public float m_6080_() { return f_20885_; }

    // input and walking

    public float getSpeed() { return speed; }
    public void m_7910_(float speed) { this.speed = speed; }  // setSpeed
    public void m_21564_(float zza) { f_20902_ = zza; }        // setZza
    public void m_21570_(float xxa) { f_20900_ = xxa; }        // setXxa
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public boolean m_6040_() { return false; }                // canBreatheUnderwater: nobody drowns here
    protected void m_7324_(Entity other) {}                    // doPush: entities do not push each other here

    @Override
    public boolean m_6094_() { return m_6084_(); }

    @Override
    public void m_141965_(ClientboundAddEntityPacket packet) {
        super.m_141965_(packet);
        f_20883_ = f_20884_ = f_20885_ = f_20886_ = packet.getYHeadRot();
    }

    /** tick: the server runs the AI and walks; every side turns the body; effects run out; the dead fade. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        if (!m_9236_().f_46443_) {
            if (health > 0) aiStep();
            effects.values().removeIf(e -> !e.tick());
            if (health <= 0 && !(this instanceof net.minecraft.world.entity.player.Player) && ++deathTime >= 20) m_146870_();
        }
        tickHeadTurn();
    }

    /** The body turns to where it walks. */
    protected void tickHeadTurn() {
        if (m_20185_() != f_19854_ || m_20189_() != f_19856_) f_20883_ = m_146908_();
    }

    /** Thinks (serverAiStep), jumps when asked, then walks by the forward and sideways input. */
    protected void aiStep() {
        serverAiStep();
        if (jumping && m_20096_()) setDeltaMovement(m_20184_().f_82479_, 0.42, m_20184_().f_82481_);
        f_20900_ *= 0.98F;
        f_20902_ *= 0.98F;
        travel(new Vec3(f_20900_, 0, f_20902_));
    }

    protected void serverAiStep() {}

    /**
     * travel: the input accelerates the body along its facing (on the ground as much as the
     * speed, less friction), then it moves, falls with gravity and slows by friction.
     */
    protected void travel(Vec3 input) {
        boolean ground = m_20096_();
        float friction = ground ? 0.6F * 0.91F : 0.91F;
        float push = ground ? speed * (0.21600002F / (0.6F * 0.6F * 0.6F)) : 0.02F;
        double length = input.m_82556_();
        Vec3 v = m_20184_();
        if (length > 1.0E-7) {
            Vec3 in = (length > 1 ? input.m_82541_() : input).m_82490_(push);
            float sin = Mth.m_14031_(m_146908_() * 0.017453292F), cos = Mth.m_14089_(m_146908_() * 0.017453292F);
            v = v.m_82520_(in.f_82479_ * cos - in.f_82481_ * sin, in.f_82480_, in.f_82481_ * cos + in.f_82479_ * sin);
        }
        m_20256_(v);
        move(v);
        v = m_20184_();
        setDeltaMovement(v.f_82479_ * friction, (v.f_82480_ - 0.08) * 0.98, v.f_82481_ * friction);
    }
}
