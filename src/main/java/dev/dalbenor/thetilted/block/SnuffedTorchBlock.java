/*
 * A standing torch that shows only the occasional particle from Relighting and becomes a lit torch
 * when a player uses a relighting item on it. One boolean block state picks which of two lit
 * blocks it becomes and which item a pick action returns.
 */
package dev.dalbenor.thetilted.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

public class SnuffedTorchBlock extends TorchBlock {
	/**
	 * Shared with SnuffedWallTorchBlock, which registers the same property, so both blocks read
	 * the variant from one key.
	 */
	public static final BooleanProperty SOUL = BooleanProperty.m_61465_("soul");

	public SnuffedTorchBlock(BlockBehaviour.Properties properties) {
		super(properties, ParticleTypes.f_123762_);
		// The default state must set SOUL because the property is registered below; new placements
		// start as the non-soul variant.
		m_49959_(f_49792_.m_61090_().m_61124_(SOUL, false));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		// This override does not call the superclass, so SOUL is the only property it adds.
		builder.m_61104_(SOUL);
	}

	@Override
	public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// The particle starts at the block's horizontal centre, 0.62 blocks up.
		Relighting.smoulder(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.62, pos.m_123343_() + 0.5, random);
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// SOUL chooses which of two lit blocks replaces this one, in that block's default state.
		BlockState relit = (state.m_61143_(SOUL) ? Blocks.f_50139_ : Blocks.f_50081_).m_49966_();
		return Relighting.tryRelight(level, pos, relit, player, hand);
	}

	@Override
	public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
		// Returns one of the two items Relighting also accepts as a torch, again chosen by SOUL.
		return new ItemStack(state.m_61143_(SOUL) ? Items.f_42053_ : Items.f_42000_);
	}
}
