/*
 * Holds the mod's persistent state in one SavedData: rolled quirks, per-player profiles keyed by
 * UUID, mimic-placed blocks per dimension, and a list of recorded breakages. get finds the
 * instance through the level from server.m_129783_(), building it with load when a saved tag
 * exists and with create otherwise. Methods that add or remove records call m_77762_ after a
 * change; profile is the exception, since it creates entries lazily without that call. m_7176_
 * writes the four sections into one tag, and load reads them back, skipping entries it cannot
 * resolve instead of failing.
 */
package dev.dalbenor.thetilted.director;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Everything The Tilted remembers, stored as one save-data blob on the overworld.
 */
public final class TiltedData extends SavedData {

	private static final String NAME = "thetilted";
	/**
	 * Only the last factor carries the L suffix: 180*24*60 = 259,200 fits in an int, and
	 * multiplying by 60_000L makes the product a long, 15,552,000,000, which is beyond int range.
	 */
	private static final long FORGET_AFTER_MILLIS = 180 * 24 * 60 * 60_000L; // 180 days

	/** A set of distinct positions in one dimension, each with the block state recorded for it. */
	public record Broken(ResourceKey<Level> dimension, List<BlockPos> positions, List<BlockState> states) {

		/**
		 * Rejects an empty list, lists of different lengths, or repeated positions with
		 * IllegalArgumentException, so positions.get(i) always pairs with states.get(i).
		 */
		public Broken(ResourceKey<Level> dimension, List<BlockPos> positions,
				List<BlockState> states) {
			// Positions are mapped through m_7949_ before the distinctness check, so duplicates
			// are judged on the mapped values.
			positions = positions.stream().map(BlockPos::m_7949_).toList();
			states = List.copyOf(states);
			if (positions.isEmpty() || positions.size() != states.size()
					|| positions.stream().distinct().count() != positions.size()) {
				throw new IllegalArgumentException("A repair needs distinct positions and one state per position");
			}
			this.dimension = dimension;
			this.positions = positions;
			this.states = states;
		}
	}

	private Quirks quirks;
	private final Map<UUID, Profile> profiles = new HashMap<>();
	// Blocks placed by mimics, per dimension, keyed by packed position.
	private final Map<ResourceKey<Level>, Long2ObjectMap<Block>> mimics = new HashMap<>();
	// Recorded breakages awaiting repair.
	private final List<Broken> broken = new ArrayList<>();

	/**
	 * load gets the overworld-side level's f_46441_ random, which is used only to roll quirks when
	 * the tag has none.
	 */
	public static TiltedData get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(
				tag -> load(tag, server.m_129783_().f_46441_), TiltedData::create, NAME);
	}

	private static TiltedData create() {
		TiltedData d = new TiltedData();
		// A brand-new blob rolls its quirks once, and m_77762_ is called right away, as the other
		// mutators do after a change.
		d.quirks = Quirks.roll(RandomSource.m_216327_());
		d.m_77762_();
		return d;
	}

	public Quirks quirks() {
		return quirks;
	}

	public Profile profile(UUID player) {
		// Lookup never returns null; an unknown UUID gets a fresh Profile, added without calling
		// m_77762_.
		return profiles.computeIfAbsent(player, Profile::new);
	}

	public Iterable<Profile> profiles() {
		return profiles.values();
	}

	public void forget(UUID player) {
		profiles.remove(player);
		m_77762_();
	}

	/** Drop profiles that were last seen more than FORGET_AFTER_MILLIS ago. */
	public void pruneProfiles(long nowMillis) {
		// A lastSeenMillis of 0 or less never matches, so such profiles are kept however old
		// nowMillis is; m_77762_ runs only if something was removed.
		if (profiles.values().removeIf(p -> p.lastSeenMillis > 0
				&& nowMillis - p.lastSeenMillis > FORGET_AFTER_MILLIS)) {
			m_77762_();
		}
	}

	/** A mimic placed a block here and the same block is still there; stale records are dropped. */
	public boolean isMimic(ResourceKey<Level> dim, BlockPos pos, BlockState now) {
		Long2ObjectMap<Block> map = mimics.get(dim);
		if (map == null) {
			return false;
		}
		Block placed = map.get(pos.m_121878_());
		if (placed == null) {
			return false;
		}
		// The record stores a Block, not a full state, so any state of the same block still counts
		// as the mimic; a mismatch deletes the record as a side effect of this query.
		if (now.m_60734_() != placed) {
			map.remove(pos.m_121878_());
			m_77762_();
			return false;
		}
		return true;
	}

	public boolean hasMimicRecord(ResourceKey<Level> dim, BlockPos pos) {
		Long2ObjectMap<Block> map = mimics.get(dim);
		return map != null && map.containsKey(pos.m_121878_());
	}

	public void addMimic(ResourceKey<Level> dim, BlockPos pos, Block block) {
		mimics.computeIfAbsent(dim, k -> new Long2ObjectOpenHashMap<>())
				.put(pos.m_121878_(), block);
		m_77762_();
	}

	public void removeMimic(ResourceKey<Level> dim, BlockPos pos) {
		Long2ObjectMap<Block> map = mimics.get(dim);
		if (map != null && map.remove(pos.m_121878_()) != null) {
			m_77762_();
		}
	}

	/**
	 * Returns the backing list itself, not a copy.
	 */
	public List<Broken> broken() {
		return broken;
	}

	public void addBroken(Broken b) {
		broken.add(b);
		m_77762_();
	}

	/**
	 * Layout: "quirks" compound, "profiles" list, "mimics" compound keyed by dimension id string
	 * whose values are lists of {pos as a long, block id string}, and "broken" list of {dim,
	 * parts}.
	 */
	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		tag.m_128365_("quirks", quirks.save());
		ListTag ps = new ListTag();
		profiles.values().forEach(p -> ps.add(p.save()));
		tag.m_128365_("profiles", ps);
		CompoundTag m = new CompoundTag();
		mimics.forEach((dim, map) -> {
			ListTag entries = new ListTag();
			map.forEach((pos, block) ->
					{
						CompoundTag e = new CompoundTag();
						e.m_128356_("pos", pos);
						e.m_128359_("block", BuiltInRegistries.f_256975_.m_7981_(block).toString());
						entries.add(e);
					});
			m.m_128365_(dim.m_135782_().toString(), entries);
		});
		tag.m_128365_("mimics", m);
		ListTag bs = new ListTag();
		for (Broken b : broken) {
			CompoundTag bt = new CompoundTag();
			bt.m_128359_("dim", b.dimension().m_135782_().toString());
			ListTag parts = new ListTag();
			// Parts are written in index order, each holding the position and state at the same
			// index, which keeps the pairing Broken requires.
			for (int i = 0; i < b.positions().size(); i++) {
				CompoundTag part = new CompoundTag();
				part.m_128365_("pos", NbtUtils.m_129224_(b.positions().get(i)));
				part.m_128365_("state", NbtUtils.m_129202_(b.states().get(i)));
				parts.add(part);
			}
			bt.m_128365_("parts", parts);
			bs.add(bt);
		}
		tag.m_128365_("broken", bs);
		return tag;
	}

	/**
	 * Each section is read independently; an absent section yields an empty list or compound, so a
	 * missing key leaves that collection empty.
	 */
	static TiltedData load(CompoundTag tag, RandomSource random) {
		TiltedData d = new TiltedData();
		// Saves without quirks get a fresh roll.
		d.quirks = tag.m_128441_("quirks") ? Quirks.load(tag.m_128469_("quirks"), random) : Quirks.roll(random);
		for (Tag t : tag.m_128437_("profiles", Tag.TAG_COMPOUND)) {
			// Profiles for which m_128403_("id") is false are skipped before Profile.load sees
			// them.
			if (!((CompoundTag) t).m_128403_("id")) {
				continue;
			}
			Profile p = Profile.load((CompoundTag) t);
			d.profiles.put(p.id, p);
		}
		CompoundTag m = tag.m_128469_("mimics");
		for (String key : m.m_128431_()) {
			ResourceLocation id = ResourceLocation.m_135820_(key);
			// A key that m_135820_ cannot parse drops that whole dimension's mimic records.
			if (id == null) {
				continue;
			}
			Long2ObjectMap<Block> map = new Long2ObjectOpenHashMap<>();
			for (Tag et : m.m_128437_(key, Tag.TAG_COMPOUND)) {
				CompoundTag e = (CompoundTag) et;
				ResourceLocation blockId = ResourceLocation.m_135820_(e.m_128461_("block"));
				// Entries whose block id cannot be parsed or fails the m_7804_ check are dropped
				// one by one; the rest of the dimension is kept.
				if (blockId != null && BuiltInRegistries.f_256975_.m_7804_(blockId)) {
					map.put(e.m_128454_("pos"), BuiltInRegistries.f_256975_.m_7745_(blockId));
				}
			}
			d.mimics.put(ResourceKey.m_135785_(Registries.f_256858_, id), map);
		}
		for (Tag t : tag.m_128437_("broken", Tag.TAG_COMPOUND)) {
			var bt = (CompoundTag) t;
			ResourceLocation id = ResourceLocation.m_135820_(bt.m_128461_("dim"));
			if (id == null) {
				continue;
			}
			List<BlockPos> positions = new ArrayList<>();
			List<BlockState> states = new ArrayList<>();
			for (Tag pt : bt.m_128437_("parts", Tag.TAG_COMPOUND)) {
				var part = (CompoundTag) pt;
				positions.add(NbtUtils.m_129239_(part.m_128469_("pos")));
				states.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), part.m_128469_("state")));
			}
			// Skip malformed entries and ones that would restore air.
			if (positions.isEmpty() || positions.stream().distinct().count() != positions.size()
					|| states.stream().anyMatch(BlockBehaviour.BlockStateBase::m_60795_)) {
				continue;
			}
			// Broken's constructor would throw on empty or duplicate positions; filtering them
			// above keeps one bad entry from aborting the whole load.
			d.broken.add(new Broken(ResourceKey.m_135785_(Registries.f_256858_, id), positions, states));
		}
		return d;
	}
}
