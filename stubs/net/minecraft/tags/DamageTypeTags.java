// Stand-in for Minecraft's DamageTypeTags: the vanilla damage type tag keys The Tilted asks about.
package net.minecraft.tags;

import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
    public static final TagKey<DamageType> f_268738_ = TagKey.vanilla("damage_type", "bypasses_invulnerability");
}
