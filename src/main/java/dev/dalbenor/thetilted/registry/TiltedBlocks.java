/*
 * Declares the deferred block register for the "thetilted" namespace and two torch blocks built
 * from one shared property chain; neither block is constructed until the register fires.
 */
package dev.dalbenor.thetilted.registry;

import dev.dalbenor.thetilted.block.SnuffedTorchBlock;
import dev.dalbenor.thetilted.block.SnuffedWallTorchBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class TiltedBlocks {
    public static final DeferredRegister<Block> REGISTER =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "thetilted");

    /** A spent torch that gives no light. */
    public static final RegistryObject<Block> SNUFFED_TORCH = REGISTER.register(
            "snuffed_torch",
            () -> new SnuffedTorchBlock(torchProperties()));

    /**
     * Its supplier calls SNUFFED_TORCH.get(), so it relies on the floor torch already existing;
     * that entry is registered earlier on the same REGISTER.
     */
    public static final RegistryObject<Block> SNUFFED_WALL_TORCH = REGISTER.register(
            "snuffed_wall_torch",
            () -> new SnuffedWallTorchBlock(
                    torchProperties().m_60916_(SNUFFED_TORCH.get())));

    private TiltedBlocks() {}

    private static BlockBehaviour.Properties torchProperties() {
        // Every call re-runs this whole chain, and the wall torch appends m_60916_ to the result
        // of its own call; the m_60953_ lambda returns 0 whatever state it receives.
        return BlockBehaviour.Properties.m_60926_(Blocks.f_50081_)
                .m_60910_()
                .m_60966_()
                .m_60953_(state -> 0)
                .m_60918_(SoundType.f_56736_)
                .m_278166_(PushReaction.DESTROY);
    }
}
