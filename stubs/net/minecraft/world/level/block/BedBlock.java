// Stand-in for Minecraft's BedBlock: a two-block bed (foot and head) facing from foot to head.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

public class BedBlock extends Block {
    public static final DirectionProperty f_54117_ = BlockStateProperties.f_61374_; // facing
    public static final EnumProperty<BedPart> f_49440_ = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;

    public BedBlock(BlockBehaviour.Properties properties) {
        super(properties.shape(net.minecraft.world.phys.shapes.Shapes.box(0, 0, 0, 1, 9 / 16.0, 1)));
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(f_49440_, BedPart.FOOT).m_61124_(OCCUPIED, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_54117_, f_49440_, OCCUPIED); }

    /** A player lies down in the bed (the server decides whether they may). */
    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.CONSUME;
        BlockPos head = state.m_61143_(f_49440_) == BedPart.HEAD ? pos : pos.m_121945_(m_49557_(state));
        // Unlike Minecraft's bed, nothing here checks the dimension or whether the bed is already
        // occupied, and the outcome of startSleepInBed is ignored, so SUCCESS comes back either
        // way.
        if (player instanceof ServerPlayer sleeper) sleeper.startSleepInBed(head);
        return InteractionResult.SUCCESS;
    }

    /** From this part toward the other part of the bed. */
    public static Direction m_49557_(BlockState state) {
        Direction facing = state.m_61143_(f_54117_);
        return state.m_61143_(f_49440_) == BedPart.HEAD ? facing.m_122424_() : facing;
    }
}
