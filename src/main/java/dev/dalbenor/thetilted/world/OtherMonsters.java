package dev.dalbenor.thetilted.world;

import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.entity.TiltedEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/**
 * Keeps other monsters out of the overworld while the only-threat option is on,
 * except those brought in on purpose.
 */
public final class OtherMonsters {

	private static final String CHOSEN = "thetilted:chosen";

	private OtherMonsters() {}

	private static boolean active(LevelAccessor level) {
		// Only a full Level in the overworld dimension qualifies. Any other LevelAccessor is never
		// affected.
		return TiltedConfig.SERVER.onlyThreat.get()
				&& level instanceof Level overworld
				&& overworld.m_46472_() == Level.f_46428_;
	}

	/** Whether monsters of this type are kept out of the level. */
	public static boolean keptOut(EntityType<?> type, LevelAccessor level) {
		// This goes by category alone, so it exempts neither the creature nor the two types that
		// the entity check spares.
		return type.m_20674_() == MobCategory.MONSTER && active(level);
	}

	/** Whether this enemy is kept out of its level; the creature itself and two exempt types never are. */
	public static boolean keptOut(Entity entity) {
		if (entity instanceof Enemy && !(entity instanceof TiltedEntity)) {
			EntityType<?> type = entity.m_6095_();
			return type != EntityType.f_20565_ && type != EntityType.f_20496_ && active(entity.m_9236_());
		}
		return false;
	}

	/** Spawn reasons that bring a monster in on purpose. */
	public static boolean chosen(MobSpawnType reason) {
		return switch (reason) {
			// Every other reason, including natural and structure spawns, is not an allowance.
			case SPAWN_EGG, COMMAND, DISPENSER, BUCKET, BREEDING, CONVERSION -> true;
			default -> false;
		};
	}

	/** Records the allowance in the mob's persistent data, so it is saved with the mob. */
	public static void markChosen(Entity entity) {
		entity.getPersistentData().m_128379_(CHOSEN, true);
	}

	/** True for a kept-out monster that was neither brought in on purpose nor given a custom name. */
	public static boolean leftoverFromSave(Entity entity) {
		// A custom name spares the monster even without the chosen flag.
		return keptOut(entity)
				&& !entity.getPersistentData().m_128471_(CHOSEN)
				&& !entity.m_8077_();
	}
}
