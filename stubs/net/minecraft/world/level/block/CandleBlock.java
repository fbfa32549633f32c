// Stand-in for Minecraft's CandleBlock: one to four candles, lit or not (3 light per lit candle).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.Shapes;

public class CandleBlock extends Block {
    public static final IntegerProperty f_152790_ = BlockStateProperties.CANDLES;
    public static final BooleanProperty f_152791_ = BlockStateProperties.LIT;

    public CandleBlock(BlockBehaviour.Properties properties) {
        // One box serves every candle count here, while Minecraft's candle shape changes with the
        // number of candles.
        super(properties.shape(Shapes.box(5 / 16.0, 0, 5 / 16.0, 11 / 16.0, 6 / 16.0, 11 / 16.0))
                .m_60953_(s -> s.m_61143_(f_152791_) ? 3 * s.m_61143_(f_152790_) : 0));
        m_49959_(f_49792_.m_61090_().m_61124_(f_152790_, 1).m_61124_(f_152791_, false).m_61124_(BlockStateProperties.WATERLOGGED, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_152790_, f_152791_, BlockStateProperties.WATERLOGGED);
    }

    @Override protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        return sturdy(level, pos.m_7495_(), Direction.UP);
    }
}
