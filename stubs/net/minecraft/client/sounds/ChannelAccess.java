// Stand-in for Minecraft's ChannelAccess: only the handle to a playing sound's channel.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.util.function.Consumer;

public class ChannelAccess {
    public static class ChannelHandle {
        public final Channel channel = new Channel();

        // execute
        public void m_120154_(Consumer<Channel> task) {
            // Runs the task at once on the calling thread; Minecraft queues it to run later on the
            // sound thread.
            task.accept(channel);
        }
    }
}
