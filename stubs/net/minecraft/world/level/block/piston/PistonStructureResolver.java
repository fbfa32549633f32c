// Stand-in for Minecraft's PistonStructureResolver: the line of blocks a piston would push or break.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

public class PistonStructureResolver {
    private static final int MAX_PUSH = 12;
    private final Level level;
    private final BlockPos start;
    private final Direction push;
    private final boolean extending;
    private final List<BlockPos> toPush = new ArrayList<>(), toDestroy = new ArrayList<>();

    /** For a piston at pistonPos facing `facing`: extending pushes along it, retracting moves nothing (no sticky pistons). */
    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
        this.level = level;
        this.extending = extending;
        this.push = facing;
        this.start = pistonPos.m_121945_(facing);
    }

    /** Walks the line: stops at air or a breakable block; fails on an immovable block or more than 12 blocks. */
    public boolean m_60422_() {
        toPush.clear();
        toDestroy.clear();
        if (!extending) return true;
        BlockPos pos = start;
        while (true) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || state.m_247087_()) return true;
            PushReaction reaction = state.pushReaction();
            if (reaction == PushReaction.DESTROY) { toDestroy.add(pos); return true; }
            if (reaction == PushReaction.BLOCK || state.m_60800_(level, pos) < 0 || toPush.size() >= MAX_PUSH) return false;
            // Each block is pushed alone; Minecraft's also drags blocks stuck to slime or honey.
            toPush.add(pos);
            pos = pos.m_121945_(push);
        }
    }

    public List<BlockPos> m_60436_() { return toPush; }
    public List<BlockPos> m_60437_() { return toDestroy; }
}
