// Stand-in for Forge's SimpleChannel: messages encoded to bytes, queued per direction and handled on the receiving side's next tick.
package net.minecraftforge.network.simple;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<M>(NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
        void receive(FriendlyByteBuf buf, ServerPlayer sender) {
            NetworkEvent.Context context = new NetworkEvent.Context(sender);
            consumer.accept(decoder.apply(buf), () -> context);
        }
    }

    /** A message on its way: its bytes, and the player it goes to (to client only). */
    private record Packet(Message<?> message, FriendlyByteBuf buf, ServerPlayer player) {}

    private static final Map<NetworkDirection, Deque<Packet>> QUEUES = new EnumMap<>(Map.of(
            NetworkDirection.PLAY_TO_CLIENT, new ArrayDeque<>(), NetworkDirection.PLAY_TO_SERVER, new ArrayDeque<>()));

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> messages = new LinkedHashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    /** The message classes registered so far, in registration order. */
    public Collection<Class<?>> getMessageTypes() { return messages.keySet(); }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        // The index is ignored here; Forge uses it as the message's id on the wire.
        return new MessageBuilder<>(this, type, direction);
    }

    public void send(PacketDistributor.PacketTarget target, Object message) {
        queue(NetworkDirection.PLAY_TO_CLIENT, message, target.player());
    }

    public void sendToServer(Object message) {
        queue(NetworkDirection.PLAY_TO_SERVER, message, null);
    }

    @SuppressWarnings("unchecked")
    private <M> void queue(NetworkDirection direction, M message, ServerPlayer player) {
        Message<M> m = (Message<M>) messages.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        if (m.direction != direction) throw new IllegalStateException(message.getClass().getSimpleName() + " is " + m.direction + " only");
        FriendlyByteBuf buf = new FriendlyByteBuf();
        m.encoder.accept(message, buf);
        QUEUES.get(direction).add(new Packet(m, buf, player));
    }

    /**
     * Host, once a tick per side: handles the messages queued before this call, in order. {@code clientPlayer} is the
     * server player of the one local client: PLAY_TO_SERVER (server tick) messages come from it; PLAY_TO_CLIENT
     * (client tick) messages to it are handled, those to other players have no client here and are dropped.
     */
    public static void drain(NetworkDirection direction, ServerPlayer clientPlayer) {
        Deque<Packet> queue = QUEUES.get(direction);
        for (int n = queue.size(); n > 0; n--) {
            Packet p = queue.poll();
            if (direction == NetworkDirection.PLAY_TO_SERVER) p.message.receive(p.buf, clientPlayer);
            else if (p.player == clientPlayer) p.message.receive(p.buf, null);
        }
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }

        /** The handler, run on the receiving side's main thread (the host's tick). */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() { channel.messages.put(type, new Message<>(direction, encoder, decoder, consumer)); }
    }
}
