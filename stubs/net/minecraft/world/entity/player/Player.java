// Stand-in for Minecraft's Player: an inventory-free player with a name, a game mode and its abilities, and sleep.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public static final EntityType<Player> TYPE =
            EntityType.Builder.<Player>m_20704_((type, level) -> null, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20712_("minecraft:player");
    static {
        AttributeSupplier.BY_TYPE.put(TYPE, new AttributeSupplier.Builder().m_22268_(Attributes.f_22276_, 20.0).m_22268_(Attributes.f_22279_, 0.1).m_22265_());
    }

    private final String name;
    private final Abilities abilities = new Abilities();
    private GameType gameMode = GameType.SURVIVAL;
    private int sleepCounter;
    public boolean containerOpen;

    /** The UUID comes from the name, as in an offline world: the same for the local and the server player, and after a restart. */
    protected Player(Level level, String name) {
        super(TYPE, level);
        this.name = name;
        setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public Abilities m_150110_() { return abilities; }                 // getAbilities
    public GameType getGameMode() { return gameMode; }
    public boolean m_7500_() { return gameMode == GameType.CREATIVE; }  // isCreative
    @Override public boolean m_5833_() { return gameMode == GameType.SPECTATOR; }  // isSpectator

    /** Sets the game mode and the abilities it gives. */
    public void setGameMode(GameType mode) {
        gameMode = mode;
        boolean free = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.f_35934_ = abilities.f_35936_ = free;
        abilities.f_35937_ = mode == GameType.CREATIVE;
        abilities.f_35935_ = mode == GameType.SPECTATOR || (free && abilities.f_35935_);
    }

    /** isScoping: nothing is ever in use here. */
    public boolean m_150108_() { return false; }

    /** closeContainer */
    public void m_6915_() { containerOpen = false; }

    /** isInvulnerableTo: creative and spectator players, except to damage that bypasses invulnerability. */
    @Override
    public boolean m_6673_(DamageSource source) {
        // Minecraft also spares players from drowning, fall, fire and freeze damage when those
        // game rules are off; not here.
        return abilities.f_35934_ && !source.m_269533_(DamageTypeTags.f_268738_);
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        // Swimming and gliding poses get the standing 1.62 here; Minecraft gives them 0.4.
        return pose == Pose.SLEEPING ? 0.2F : pose == Pose.CROUCHING ? 1.27F : 1.62F;
    }

    @Override public String m_6302_() { return name; }
    @Override public Component m_5446_() { return Component.m_237113_(name); }
    @Override public SoundSource m_5720_() { return SoundSource.PLAYERS; }

    /** playSound: a player's own sounds (its steps) play on its own client; the server sends them to the others. */
    @Override
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        m_9236_().m_6263_(this, m_20185_(), m_20186_(), m_20189_(), sound, m_5720_(), volume, pitch);
    }

    /** Whether the player has slept the 100 ticks that skipping the night needs. */
    public boolean isSleepingLongEnough() { return m_5803_() && sleepCounter >= 100; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        sleepCounter = m_5803_() ? Math.min(100, sleepCounter + 1) : 0;
    }

    /** Why a player cannot sleep. */
    public enum BedSleepingProblem { NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE }
}
