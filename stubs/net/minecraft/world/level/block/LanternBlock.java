// Stand-in for Minecraft's LanternBlock: a lantern standing on a floor or hanging from a ceiling.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.Shapes;

public class LanternBlock extends Block {
    public static final BooleanProperty f_153459_ = BlockStateProperties.HANGING;

    public LanternBlock(BlockBehaviour.Properties properties) {
        // One box serves both standing and hanging, while Minecraft's hanging lantern sits higher
        // in its block than its standing one.
        super(properties.shape(Shapes.box(5 / 16.0, 0, 5 / 16.0, 11 / 16.0, 9 / 16.0, 11 / 16.0)));
        m_49959_(f_49792_.m_61090_().m_61124_(f_153459_, false).m_61124_(BlockStateProperties.WATERLOGGED, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_153459_, BlockStateProperties.WATERLOGGED);
    }

    @Override protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_61143_(f_153459_) ? sturdy(level, pos.m_7494_(), Direction.DOWN) : sturdy(level, pos.m_7495_(), Direction.UP);
    }
}
