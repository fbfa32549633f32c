// Stand-in for Minecraft's Block: a block kind with its state definition, default state and tags.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour {
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;
    private final Set<TagKey<Block>> tags = new HashSet<>();

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        f_49792_ = builder.create();
        m_49959_(f_49792_.m_61090_());
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void m_49959_(BlockState state) { defaultState = state; }
    public final BlockState m_49966_() { return defaultState; }
    public StateDefinition<Block, BlockState> stateDefinition() { return f_49792_; }
    /**
     * Tags sit in a set on the block, filled once by Blocks at registration; in Minecraft block
     * tags are loaded from data and bound to the registry holder instead.
     */
    public Set<TagKey<Block>> tags() { return tags; }

    /** Client-side ambient effects (smoke, flames). */
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {}

    /** The stack pick-block gives. */
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) { return ItemStack.EMPTY; }

    @Override public String toString() { return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}"; }
}
