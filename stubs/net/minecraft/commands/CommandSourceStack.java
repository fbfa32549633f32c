// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and with what permission.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final Vec3 position;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permission;

    /** The launcher's source for a player's command: the player's place and facing at this moment. */
    public CommandSourceStack(ServerPlayer player, int permission) {
        this.player = player;
        this.position = player.m_20182_();
        this.rotation = new Vec2(player.m_146909_(), player.m_146908_());
        this.level = player.m_284548_();
        this.permission = permission;
    }

    public boolean m_6761_(int level) { return permission >= level; }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    @Nullable
    public ServerPlayer m_230896_() { return player; }

    public ServerLevel m_81372_() { return level; }

    public Vec3 m_81371_() { return position; }

    public Vec2 m_81376_() { return rotation; }

    /**
     * allowLogging is ignored and the supplier always runs; Minecraft also broadcasts the message
     * to operators when allowLogging is true.
     */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) { player.sendSystemMessage(message.get()); }

    /**
     * Sent unstyled; Minecraft's sendFailure colours the message red.
     */
    public void m_81352_(Component message) { player.sendSystemMessage(message); }
}
