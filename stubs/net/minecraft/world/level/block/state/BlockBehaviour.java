// Stand-in for Minecraft's BlockBehaviour: block properties, per-state behaviour and the state base class.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    // ---- per-state behaviour, overridden by the blocks that differ ----

    protected VoxelShape shape(BlockState state) {
        return !properties.collision ? Shapes.empty() : properties.shape != null ? properties.shape : Shapes.block();
    }

    protected FluidState fluidState(BlockState state) {
        // Any block with a true waterlogged property counts as water in this stub, while
        // Minecraft's base method always gives an empty fluid and leaves waterlogging to each
        // block's own override.
        return state.m_61138_(BlockStateProperties.WATERLOGGED) && state.m_61143_(BlockStateProperties.WATERLOGGED)
                ? FluidState.WATER : FluidState.EMPTY;
    }

    protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) { return true; }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** Whether the block below (or beside) offers a full face to stand or hang on. */
    protected static boolean sturdy(BlockGetter level, BlockPos pos, Direction face) {
        return level.m_8055_(pos).m_60783_(level, pos, face);
    }

    public static class Properties {
        boolean collision = true, air, replaceable, opaque = true, seeThrough;
        float destroyTime = 1.5f;
        ToIntFunction<BlockState> light = s -> 0;
        SoundType sound = SoundType.STONE;
        PushReaction push = PushReaction.NORMAL;
        VoxelShape shape;
        Block drops;

        public static Properties of() { return new Properties(); }

        /** A copy of another block's properties. */
        public static Properties m_60926_(BlockBehaviour block) {
            Properties o = block.properties, p = new Properties();
            p.collision = o.collision; p.air = o.air; p.replaceable = o.replaceable; p.opaque = o.opaque;
            p.seeThrough = o.seeThrough; p.destroyTime = o.destroyTime; p.light = o.light; p.sound = o.sound;
            p.push = o.push; p.shape = o.shape; p.drops = o.drops;
            return p;
        }

        /** No collision (and so no occlusion). */
        public Properties m_60910_() { collision = false; opaque = false; return this; }
        public Properties m_60916_(Block drops) { this.drops = drops; return this; }
        public Properties m_60918_(SoundType sound) { this.sound = sound; return this; }
        public Properties m_60953_(ToIntFunction<BlockState> light) { this.light = light; return this; }
        public Properties m_60966_() { destroyTime = 0; return this; }
        public Properties m_278166_(PushReaction push) { this.push = push; return this; }
        /**
         * Sets only the destroy time, because this stub has no explosion resistance, which
         * Minecraft's one-argument strength also sets to the same value.
         */
        public Properties strength(float destroyTime) { this.destroyTime = destroyTime; return this; }
        /** Lets light through (glass, leaves, small blocks). */
        public Properties noOcclusion() { opaque = false; return this; }
        /** Sight passes through it (glass): its visual shape is empty. */
        public Properties seeThrough() { seeThrough = true; opaque = false; return this; }
        public Properties shape(VoxelShape shape) { this.shape = shape; opaque = false; return this; }
        public Properties air() { air = true; replaceable = true; return m_60910_(); }
        public Properties replaceable() { replaceable = true; return this; }
    }

    /** All block state behaviour: property values, tags, shapes, light, fluid. */
    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = values;
        }

        private BlockState self() { return (BlockState) this; }
        private Properties props() { return ((BlockBehaviour) owner).properties; }

        public Block m_60734_() { return owner; }
        public boolean m_60713_(Block block) { return owner == block; }
        public boolean m_204336_(TagKey<Block> tag) { return owner.tags().contains(tag); }
        public Map<Property<?>, Comparable<?>> values() { return values; }
        public boolean m_61138_(Property<?> property) { return values.containsKey(property); }

        public <T extends Comparable<T>> T m_61143_(Property<T> property) {
            Comparable<?> v = values.get(property);
            if (v == null) throw new IllegalArgumentException("No property " + property + " on " + this);
            return property.type().cast(v);
        }

        public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
            if (!values.containsKey(property)) throw new IllegalArgumentException("No property " + property + " on " + this);
            if (!property.values().contains(value)) throw new IllegalArgumentException(value + " is not a value of " + property);
            Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
            changed.put(property, value);
            return owner.stateDefinition().with(changed);
        }

        public boolean m_60795_() { return props().air; }
        public boolean m_247087_() { return props().replaceable; }
        public boolean m_155947_() { return owner instanceof EntityBlock; }
        /**
         * Only air is INVISIBLE here and no block can give ENTITYBLOCK_ANIMATED, which Minecraft's
         * chest block returns.
         */
        public RenderShape m_60799_() { return props().air ? RenderShape.INVISIBLE : RenderShape.MODEL; }
        public float m_60800_(BlockGetter level, BlockPos pos) { return props().destroyTime; }
        public int lightEmission() { return props().light.applyAsInt(self()); }
        /** Blocks sky and block light. */
        public boolean opaque() { return props().opaque && m_60838_(null, null); }
        public PushReaction pushReaction() { return props().push; }
        public SoundType getSoundType(BlockGetter level, BlockPos pos, Entity entity) { return props().sound; }
        public FluidState m_60819_() { return owner.fluidState(self()); }
        public boolean m_60710_(BlockGetter level, BlockPos pos) { return owner.canSurvive(self(), level, pos); }

        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return owner.shape(self()); }
        /** What blocks sight: the collision shape, except for see-through blocks such as glass. */
        public VoxelShape visualShape() { return props().seeThrough ? Shapes.empty() : owner.shape(self()); }
        /** The collision shape is the whole block. */
        public boolean m_60838_(BlockGetter level, BlockPos pos) { return owner.shape(self()) == Shapes.block(); }
        /** A full, opaque block (a wall that light and redstone do not pass). */
        public boolean m_60804_(BlockGetter level, BlockPos pos) { return opaque(); }

        /** Whether the shape covers the whole face on that side. */
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
            Direction.Axis axis = face.m_122434_();
            boolean positive = face.m_122421_() == Direction.AxisDirection.POSITIVE;
            // Each box must cover the whole face alone, so a face filled by two boxes together
            // does not count here, while Minecraft tests the face of the whole shape.
            for (AABB b : owner.shape(self()).toAabbs()) {
                double lo = axis.m_6150_(b.f_82288_, b.f_82289_, b.f_82290_), hi = axis.m_6150_(b.f_82291_, b.f_82292_, b.f_82293_);
                boolean touches = positive ? hi >= 1 : lo <= 0;
                boolean covers = (axis == Direction.Axis.X || b.f_82288_ <= 0 && b.f_82291_ >= 1)
                        && (axis == Direction.Axis.Y || b.f_82289_ <= 0 && b.f_82292_ >= 1)
                        && (axis == Direction.Axis.Z || b.f_82290_ <= 0 && b.f_82293_ >= 1);
                if (touches && covers) return true;
            }
            return false;
        }

        /** Turns the horizontal facing and the 16-step rotation, where the block has them. */
        public BlockState m_60717_(Rotation rotation) {
            BlockState s = self();
            if (s.m_61138_(BlockStateProperties.f_61374_))
                s = s.m_61124_(BlockStateProperties.f_61374_, rotation.rotate(s.m_61143_(BlockStateProperties.f_61374_)));
            if (s.m_61138_(BlockStateProperties.ROTATION_16))
                s = s.m_61124_(BlockStateProperties.ROTATION_16, rotation.rotate(s.m_61143_(BlockStateProperties.ROTATION_16), 16));
            return s;
        }

        /** Forge: whether an entity may break it (anything breakable). */
        public boolean canEntityDestroy(BlockGetter level, BlockPos pos, Entity entity) { return props().destroyTime >= 0; }

        /** A player uses the block (right click). */
        public InteractionResult use(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.m_6227_(self(), level, hit.m_82425_(), player, hand, hit);
        }

        @SuppressWarnings("unchecked")
        private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
            return property.valueName((T) value);
        }

        @Override public String toString() {
            StringBuilder b = new StringBuilder(owner.toString());
            if (!values.isEmpty()) {
                b.append('[');
                values.forEach((p, v) -> b.append(p.name()).append('=').append(name(p, v)).append(','));
                b.setCharAt(b.length() - 1, ']');
            }
            return b.toString();
        }
    }
}
