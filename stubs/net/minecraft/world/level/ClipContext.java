// Stand-in for Minecraft's ClipContext: a ray from one point to another, and what it may hit.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 from() { return from; }
    public Vec3 to() { return to; }
    public Block block() { return block; }
    public Fluid fluid() { return fluid; }
    public Entity entity() { return entity; }

    /** Which block shape stops the ray: collision, outline, or what blocks sight (glass does not). */
    public enum Block { COLLIDER, OUTLINE, VISUAL }

    /** Which fluids stop the ray. */
    public enum Fluid { NONE, SOURCE_ONLY, ANY }
}
