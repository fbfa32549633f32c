// Stand-in for Minecraft's WorldOpenFlows: opens a saved world or creates a new one, through the host's opener.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

import org.jetbrains.annotations.Nullable;

public class WorldOpenFlows {
    @FunctionalInterface
    public interface Opener {
        /** Opens the world of that folder name; settings and options are given when it is to be created. */
        void open(String levelId, @Nullable LevelSettings settings, @Nullable WorldOptions options);
    }

    private final Opener opener;

    public WorldOpenFlows(Opener opener) {
        this.opener = opener;
    }

    // loadLevel
    public void m_233133_(Screen lastScreen, String levelId) {
        // lastScreen is unused; Minecraft's loadLevel goes back to it when loading is refused or
        // fails.
        opener.open(levelId, null, null);
    }

    // createFreshLevel: new worlds are flat here, whatever the dimensions function asks for
    public void m_233157_(String levelId, LevelSettings settings, WorldOptions options,
            Function<RegistryAccess, WorldDimensions> dimensions) {
        opener.open(levelId, settings, options);
    }
}
