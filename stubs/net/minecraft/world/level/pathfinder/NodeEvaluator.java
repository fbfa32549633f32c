// Stand-in for Minecraft's NodeEvaluator: tells the path finder what each cell is for the mob.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;

public abstract class NodeEvaluator {
    protected PathNavigationRegion level;
    protected Mob mob;
    private boolean canPassDoors;

    /** Before a search: the blocks and the mob. */
    public void m_6028_(PathNavigationRegion region, Mob mob) {
        this.level = region;
        this.mob = mob;
    }

    /** After a search. */
    public void m_6802_() {
        this.level = null;
        this.mob = null;
    }

    public void m_77351_(boolean canPassDoors) { this.canPassDoors = canPassDoors; }
    public boolean canPassDoors() { return canPassDoors; }

    /** What the cell with the mob's feet at x, y, z is. */
    public abstract BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob);
}
