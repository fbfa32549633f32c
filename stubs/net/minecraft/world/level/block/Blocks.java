// Stand-in for Minecraft's Blocks: the vanilla blocks The Tilted (and the host's flat worlds and tests) use, registered by id.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.common.Tags;

import static net.minecraft.world.phys.shapes.Shapes.box;

public class Blocks {
    public static final Block f_50016_ = reg("air", new Block(Properties.of().air().m_60966_())); // air
    public static final Block f_50069_ = reg("stone", new Block(p(1.5f, SoundType.STONE))); // stone
    public static final Block GRASS_BLOCK = reg("grass_block", new Block(p(0.6f, SoundType.GRASS)));
    public static final Block DIRT = reg("dirt", new Block(p(0.5f, SoundType.GRAVEL)));
    public static final Block BEDROCK = reg("bedrock", new Block(p(-1f, SoundType.STONE).m_278166_(PushReaction.BLOCK)));
    public static final Block OAK_PLANKS = reg("oak_planks", new Block(p(2f, SoundType.f_56736_)), BlockTags.f_13090_);
    /**
     * Oak log and leaves are plain Blocks here, so the log has no axis property and the leaves
     * never decay, unlike Minecraft's pillar and leaves blocks.
     */
    public static final Block OAK_LOG = reg("oak_log", new Block(p(2f, SoundType.f_56736_)), BlockTags.f_13106_);
    public static final Block OAK_LEAVES = reg("oak_leaves", new Block(p(0.2f, SoundType.GRASS).noOcclusion()), BlockTags.f_13035_);
    public static final Block f_50044_ = reg("light_blue_wool", new Block(p(0.8f, SoundType.WOOL))); // light blue wool
    public static final Block GLASS = reg("glass", new Block(p(0.3f, SoundType.GLASS).seeThrough()), Tags.Blocks.GLASS);
    public static final Block f_152498_ = reg("tinted_glass", new Block(p(0.3f, SoundType.GLASS).seeThrough()), Tags.Blocks.GLASS); // tinted glass
    /**
     * Pane and bars keep one fixed cross shape, while in Minecraft they connect to their
     * neighbours and change shape to match.
     */
    public static final Block GLASS_PANE = reg("glass_pane", new Block(p(0.3f, SoundType.GLASS).shape(cross()).seeThrough()), Tags.Blocks.GLASS_PANES);
    public static final Block f_50183_ = reg("iron_bars", new Block(p(5f, SoundType.METAL).shape(cross()).seeThrough())); // iron bars
    public static final Block GLOWSTONE = reg("glowstone", new Block(p(0.3f, SoundType.GLASS).m_60953_(s -> 15)));
    public static final Block f_50450_ = reg("magma_block", new Block(p(0.5f, SoundType.STONE).m_60953_(s -> 3))); // magma block
    public static final Block f_50077_ = reg("tnt", new Block(p(0f, SoundType.GRASS))); // tnt
    public static final Block f_50085_ = reg("spawner", new Block(p(5f, SoundType.METAL).noOcclusion())); // spawner

    public static final Block f_50081_ = reg("torch", new TorchBlock(torch(14), ParticleTypes.f_123762_)); // torch
    public static final Block f_50082_ = reg("wall_torch", new WallTorchBlock(torch(14).m_60916_(f_50081_), ParticleTypes.f_123762_)); // wall torch
    /**
     * Soul torches get the same flame particle as plain torches here, where Minecraft gives them
     * soul fire flames.
     */
    public static final Block f_50139_ = reg("soul_torch", new TorchBlock(torch(10), ParticleTypes.f_123762_)); // soul torch
    public static final Block f_50140_ = reg("soul_wall_torch", new WallTorchBlock(torch(10).m_60916_(f_50139_), ParticleTypes.f_123762_)); // soul wall torch
    public static final Block f_50681_ = reg("lantern", new LanternBlock(p(3.5f, SoundType.METAL).m_60953_(s -> 15))); // lantern
    public static final Block f_152482_ = reg("candle", new CandleBlock(p(0.1f, SoundType.WOOL))); // candle
    public static final Block f_50276_ = reg("flower_pot", new Block(p(0f, SoundType.STONE).shape(box(5 / 16.0, 0, 5 / 16.0, 11 / 16.0, 6 / 16.0, 11 / 16.0)))); // flower pot
    public static final Block f_50680_ = reg("bell", new Block(p(5f, SoundType.METAL).shape(box(0.25, 0.25, 0.25, 0.75, 13 / 16.0, 0.75)))); // bell
    public static final Block NOTE_BLOCK = reg("note_block", new Block(p(0.8f, SoundType.f_56736_)));
    public static final Block JUKEBOX = reg("jukebox", new JukeboxBlock(p(2f, SoundType.f_56736_)));
    /**
     * Campfire and fire are plain Blocks with a constant light of 15: the campfire has no lit
     * state and the fire never spreads or burns out, unlike Minecraft.
     */
    public static final Block CAMPFIRE = reg("campfire", new Block(p(2f, SoundType.f_56736_).m_60953_(s -> 15).shape(box(0, 0, 0, 1, 7 / 16.0, 1))), BlockTags.f_13087_);
    public static final Block FIRE = reg("fire", new Block(Properties.of().m_60910_().m_60966_().replaceable().m_60953_(s -> 15)), BlockTags.f_13076_);
    public static final Block f_50149_ = reg("oak_sign", new StandingSignBlock(p(1f, SoundType.f_56736_))); // oak sign
    public static final Block f_50066_ = reg("white_bed", new BedBlock(p(0.2f, SoundType.f_56736_)), BlockTags.f_13038_); // white bed

    public static final Block f_50154_ = door("oak_door"); // oak door
    public static final Block f_50484_ = door("spruce_door"); // spruce door
    public static final Block f_50485_ = door("birch_door"); // birch door
    public static final Block f_50486_ = door("jungle_door"); // jungle door
    public static final Block f_50487_ = door("acacia_door"); // acacia door
    public static final Block f_50488_ = door("dark_oak_door"); // dark oak door
    public static final Block f_220853_ = door("mangrove_door"); // mangrove door
    public static final Block f_271169_ = door("cherry_door"); // cherry door
    public static final Block IRON_DOOR = reg("iron_door", new DoorBlock(p(5f, SoundType.METAL), BlockSetType.IRON), BlockTags.f_13103_);

    public static final Block WATER = reg("water", new LiquidBlock(p(100f, SoundType.STONE), false));
    public static final Block LAVA = reg("lava", new LiquidBlock(p(100f, SoundType.STONE).m_60953_(s -> 15), true));
    /**
     * Cactus, sweet berry bush, powder snow, wither rose and pointed dripstone are plain Blocks,
     * so they lack the effects Minecraft's own classes give entities that touch them.
     */
    public static final Block CACTUS = reg("cactus", new Block(p(0.4f, SoundType.WOOL).shape(box(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 1, 15 / 16.0))));
    public static final Block SWEET_BERRY_BUSH = reg("sweet_berry_bush", new Block(p(0f, SoundType.GRASS).m_60910_()));
    public static final Block POWDER_SNOW = reg("powder_snow", new Block(p(0.25f, SoundType.WOOL).m_60910_()));
    public static final Block WITHER_ROSE = reg("wither_rose", new Block(p(0f, SoundType.GRASS).m_60910_()));
    public static final Block POINTED_DRIPSTONE = reg("pointed_dripstone", new Block(p(1.5f, SoundType.STONE).shape(box(0.3125, 0, 0.3125, 0.6875, 1, 0.6875))));

    private static Properties p(float strength, SoundType sound) { return Properties.of().strength(strength).m_60918_(sound); }

    private static Properties torch(int light) {
        return Properties.of().m_60910_().m_60966_().m_60953_(s -> light).m_60918_(SoundType.f_56736_).m_278166_(PushReaction.DESTROY);
    }

    /** A pane or bars: a thin cross through the middle of the block. */
    private static net.minecraft.world.phys.shapes.VoxelShape cross() {
        return net.minecraft.world.phys.shapes.Shapes.or(box(7 / 16.0, 0, 0, 9 / 16.0, 1, 1), box(0, 0, 7 / 16.0, 1, 1, 9 / 16.0));
    }

    private static Block door(String name) {
        return reg(name, new DoorBlock(p(3f, SoundType.f_56736_), BlockSetType.OAK), BlockTags.f_13095_, BlockTags.f_13103_);
    }

    @SafeVarargs
    private static <B extends Block> B reg(String name, B block, TagKey<Block>... tags) {
        block.tags().addAll(List.of(tags));
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", name), block);
    }
}
