/*
 * Forge builds this class from the @Mod annotation, and its constructor hands the loading context
 * to TheTilted.init.
 */
package dev.dalbenor.thetilted;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The entry point that Forge constructs.
 */
@Mod(TheTilted.MODID)
public final class TheTiltedMod {

    public TheTiltedMod(FMLJavaModLoadingContext context) {
        TheTilted.init(context);
    }
}
