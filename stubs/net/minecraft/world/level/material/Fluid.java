// Stand-in for Minecraft's Fluid: a fluid kind (empty, water, lava) with its tags.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

public class Fluid {
    private final String name;
    final Set<TagKey<Fluid>> tags;

    public Fluid(String name, Set<TagKey<Fluid>> tags) {
        this.name = name;
        this.tags = tags;
    }

    public String name() { return name; }

    @Override public String toString() { return name; }
}
