// Stand-in for Minecraft's DoorBlock: a two-high door that opens and closes (both halves).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DoorBlock extends Block {
    public static final DirectionProperty f_52726_ = BlockStateProperties.f_61374_; // facing
    public static final BooleanProperty f_52727_ = BlockStateProperties.OPEN;
    public static final EnumProperty<DoorHingeSide> f_52728_ = BlockStateProperties.DOOR_HINGE;
    public static final BooleanProperty f_52729_ = BlockStateProperties.POWERED;
    public static final EnumProperty<DoubleBlockHalf> f_52730_ = BlockStateProperties.DOUBLE_BLOCK_HALF;
    private final BlockSetType type;

    public DoorBlock(BlockBehaviour.Properties properties, BlockSetType type) {
        super(properties.noOcclusion());
        this.type = type;
        m_49959_(f_49792_.m_61090_().m_61124_(f_52726_, Direction.NORTH).m_61124_(f_52727_, false)
                .m_61124_(f_52728_, DoorHingeSide.LEFT).m_61124_(f_52729_, false).m_61124_(f_52730_, DoubleBlockHalf.LOWER));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_52730_, f_52726_, f_52727_, f_52728_, f_52729_);
    }

    public BlockSetType m_278711_() { return type; }

    /** A 3/16 panel: across the back of the block when closed, along the hinge side when open. */
    @Override protected VoxelShape shape(BlockState state) {
        Direction facing = state.m_61143_(f_52726_);
        Direction side = !state.m_61143_(f_52727_) ? facing.m_122424_()
                : state.m_61143_(f_52728_) == DoorHingeSide.RIGHT ? facing.m_122428_() : facing.m_122427_();
        double t = 3 / 16.0;
        return switch (side) {
            case NORTH -> Shapes.box(0, 0, 0, 1, 1, t);
            case SOUTH -> Shapes.box(0, 0, 1 - t, 1, 1, 1);
            case WEST -> Shapes.box(0, 0, 0, t, 1, 1);
            default -> Shapes.box(1 - t, 0, 0, 1, 1, 1);
        };
    }

    @Override protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_61143_(f_52730_) == DoubleBlockHalf.LOWER ? sturdy(level, pos.m_7495_(), Direction.UP)
                : level.m_8055_(pos.m_7495_()).m_60713_(this);
    }

    /** Opens or closes both halves, with the door's sound. */
    public void m_153165_(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.m_60713_(this) || state.m_61143_(f_52727_) == open) return;
        BlockPos other = state.m_61143_(f_52730_) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
        level.m_7731_(pos, state.m_61124_(f_52727_, open), 10);
        BlockState otherState = level.m_8055_(other);
        // Both halves are set directly here; in Minecraft only the clicked half is set and the
        // other half follows through its neighbour-shape update.
        if (otherState.m_60713_(this)) level.m_7731_(other, otherState.m_61124_(f_52727_, open), 10);
        // The sound gets no source entity, where Minecraft passes the entity that moved the door.
        level.m_5594_(null, pos, open ? type.f_271141_() : type.f_271502_(), SoundSource.BLOCKS, 1f, 0.9f + level.f_46441_.m_188501_() * 0.1f);
        level.m_142346_(entity, open ? GameEvent.f_157796_ : GameEvent.f_157793_, pos);
    }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!type.canOpenByHand()) return InteractionResult.PASS;
        m_153165_(player, level, state, pos, !state.m_61143_(f_52727_));
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
