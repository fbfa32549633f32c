// Stand-in for Forge's ModConfig: a config spec of one type, kept in "<modid>-<type>.toml".
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.Locale;
import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public Type getType() { return type; }
    public String getFileName() { return fileName; }

    /** Launcher: loads (or writes with defaults) the file in a folder: config/ for CLIENT and COMMON, <world>/serverconfig/ for SERVER. */
    public void load(Path dir) { spec.load(dir.resolve(fileName)); }
}
