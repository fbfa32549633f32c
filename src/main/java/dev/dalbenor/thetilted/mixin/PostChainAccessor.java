/*
 * Exposes the private list of post-processing passes inside a PostChain through a generated
 * accessor, so mod code can reach them.
 */
package dev.dalbenor.thetilted.mixin;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PostChain.class)
public interface PostChainAccessor {
    @Accessor("passes")
    List<PostPass> thetilted$passes();
}
