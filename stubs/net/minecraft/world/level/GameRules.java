// Stand-in for Minecraft's GameRules: the boolean rules The Tilted and the host read, by key.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key f_46132_ = new Key("mobGriefing", true);
    public static final Key f_46134_ = new Key("doMobSpawning", true);
    public static final Key f_46140_ = new Key("doDaylightCycle", true);
    public static final Key f_46150_ = new Key("doWeatherCycle", true);
    /** Host: every rule, to save and read back with the world. */
    public static final java.util.List<Key> KEYS = java.util.List.of(f_46132_, f_46134_, f_46140_, f_46150_);

    private final Map<Key, BooleanValue> rules = new HashMap<>();

    public BooleanValue m_46170_(Key key) { return rules.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue)); }
    public boolean m_46207_(Key key) { return m_46170_(key).value; }

    public record Key(String name, boolean defaultValue) {}

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }
        /**
         * The server is ignored: no change callback runs, as one would in Minecraft.
         */
        public void m_46246_(boolean value, MinecraftServer server) { this.value = value; }
    }
}
