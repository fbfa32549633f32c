/*
 * Draws one obsession, one aversion and one door block, and stores and restores that trio. roll
 * picks each part uniformly by index from the random source. save writes the enum names and the
 * door's registry id. load reads them back and rolls a fresh trio when either stored name fails to
 * parse.
 */
package dev.dalbenor.thetilted.director;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** A Director's obsession, aversion and chosen door. */
public final class Quirks {
  public enum Obsession { BEDS, LANTERNS, DOORS, CANDLES, FLOWER_POTS }
  public enum Aversion { RUNNING_WATER, BELLS, JUKEBOX, NOTE_BLOCKS }

  /**
   * roll picks by the list's size, so adding or removing entries changes the choices without
   * touching other code.
   */
  private static final List<Block> DOOR_CHOICES = List.of(
          Blocks.f_50154_, Blocks.f_50484_, Blocks.f_50485_, Blocks.f_50486_,
          Blocks.f_50487_, Blocks.f_50488_,
          Blocks.f_220853_, Blocks.f_271169_);

  public final Obsession obsession;
  public final Aversion aversion;
  public final Block door;

  private Quirks(Obsession obsession, Aversion aversion, Block door) {
    this.obsession = obsession;
    this.aversion = aversion;
    this.door = door;
  }

  public static Quirks roll(RandomSource random) {
    Obsession obsession = Obsession.values()[random.m_188503_(Obsession.values().length)];
    Aversion aversion = Aversion.values()[random.m_188503_(Aversion.values().length)];
    return new Quirks(obsession, aversion, DOOR_CHOICES.get(random.m_188503_(DOOR_CHOICES.size())));
  }

  public CompoundTag save() {
    CompoundTag tag = new CompoundTag();
    tag.m_128359_("obsession", obsession.name());
    tag.m_128359_("aversion", aversion.name());
    tag.m_128359_("door", BuiltInRegistries.f_256975_.m_7981_(door).toString());
    return tag;
  }

  public static Quirks load(CompoundTag tag, RandomSource random) {
    try {
      ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("door"));
      // A door id that doesn't parse falls back to the first door in the choice list.
      Block door = id == null ? Blocks.f_50154_ : BuiltInRegistries.f_256975_.m_7745_(id);
      // An unknown door id resolves to air; fall back to the default door.
      return new Quirks(Obsession.valueOf(tag.m_128461_("obsession")),
              Aversion.valueOf(tag.m_128461_("aversion")),
              door == Blocks.f_50016_ ? Blocks.f_50154_ : door);
    } catch (IllegalArgumentException invalid) {
      // One bad enum name discards the whole stored trio, including a valid door, so a repaired
      // profile gets all three traits rerolled.
      return roll(random);
    }
  }
}
