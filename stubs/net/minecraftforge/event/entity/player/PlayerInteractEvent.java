// Stand-in for Forge's PlayerInteractEvent: a player clicking a block, before the game acts on it.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos) {
        super(player);
        this.hand = hand;
        this.pos = pos;
    }

    public InteractionHand getHand() { return hand; }
    public BlockPos getPos() { return pos; }
    public Level getLevel() { return getEntity().m_9236_(); }

    /** A left click (attack) on a block; the action says whether digging starts, stops or aborts. */
    @Cancelable
    public static class LeftClickBlock extends PlayerInteractEvent {
        public enum Action { START, STOP, ABORT, CLIENT_HOLD }

        private final Action action;

        public LeftClickBlock(Player player, BlockPos pos, Action action) {
            super(player, InteractionHand.MAIN_HAND, pos);
            this.action = action;
        }

        public Action getAction() { return action; }
    }

    /** A right click (use) on a block. The host uses the block unless getUseBlock() is DENY (no listener here sets it). */
    @Cancelable
    public static class RightClickBlock extends PlayerInteractEvent {
        /**
         * Fixed at DEFAULT with no setter here, unlike Forge, where listeners may set it.
         */
        private final Result useBlock = Result.DEFAULT;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos) {
            super(player, hand, pos);
        }

        public Result getUseBlock() { return useBlock; }
    }
}
