// Stand-in for Forge's NetworkEvent: holds the Context a message handler gets.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(@Nullable ServerPlayer sender) { this.sender = sender; }

        /** The player who sent a client-to-server message; null on the client. */
        @Nullable
        public ServerPlayer getSender() { return sender; }

        public void setPacketHandled(boolean handled) { packetHandled = handled; }
    }
}
