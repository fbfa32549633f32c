// Stand-in for Minecraft's LevelStorageSource: the folder that holds the saved worlds, one folder each.
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;

public class LevelStorageSource {
    public final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    // levelExists
    public boolean m_78255_(String levelId) {
        return Files.isDirectory(baseDir.resolve(levelId));
    }
}
