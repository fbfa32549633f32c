/*
 * Declares one Forge network channel and nine message records, each carrying its own encoder,
 * decoder and handler. register binds every record to the channel with an id taken from call
 * order. Messages sent to the server hand their fields to the Director, its current scene or
 * Watchers, always on behalf of the sending player. Messages sent to a client are passed to
 * ClientHandlers, and only when running on the client. send and toServer are the two ways to put a
 * message on the channel.
 */
package dev.dalbenor.thetilted.network;

import dev.dalbenor.thetilted.TheTilted;
import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.scene.IntroductionScene;
import dev.dalbenor.thetilted.director.scene.Scene;
import dev.dalbenor.thetilted.world.Watchers;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mod's network channel and its messages in both directions.
 */
public final class TiltedNetwork {

    /**
     * Both acceptance checks in CHANNEL compare the peer's reported string with this one exactly,
     * so any difference makes the peer's channel unacceptable.
     */
    private static final String VERSION = "8";
    private TiltedNetwork() {}

    /**
     * Built once when the class loads; the two VERSION::equals predicates are the client-side and
     * server-side acceptance checks.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            TheTilted.id("main"),
            () -> VERSION,
            VERSION::equals,
            VERSION::equals
    );

    /**
     * The counter gives ids in call order: ScreenState 0, ViewReport 1, Dread 2, Cue 3,
     * ContactCheck 4, ContactReply 5, IntroductionWatch 6, IntroductionSeen 7, EntitySeen 8. The
     * id is what identifies a message on the wire, so client and server must register the same
     * list in the same order; inserting one in the middle shifts every later id.
     */
    public static void register() {
        int id = 0;
        // consumerMainThread runs each handler on the game's main thread rather than the network
        // thread, so handlers can call into game state directly.
        CHANNEL.messageBuilder(ScreenState.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ScreenState::encode).decoder(ScreenState::decode)
                .consumerMainThread(ScreenState::handle).add();
        CHANNEL.messageBuilder(ViewReport.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ViewReport::encode).decoder(ViewReport::decode)
                .consumerMainThread(ViewReport::handle).add();
        CHANNEL.messageBuilder(Dread.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Dread::encode).decoder(Dread::decode)
                .consumerMainThread(Dread::handle).add();
        CHANNEL.messageBuilder(Cue.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Cue::encode).decoder(Cue::decode)
                .consumerMainThread(Cue::handle).add();
        CHANNEL.messageBuilder(ContactCheck.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ContactCheck::encode).decoder(ContactCheck::decode)
                .consumerMainThread(ContactCheck::handle).add();
        CHANNEL.messageBuilder(ContactReply.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ContactReply::encode).decoder(ContactReply::decode)
                .consumerMainThread(ContactReply::handle).add();
        CHANNEL.messageBuilder(IntroductionWatch.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(IntroductionWatch::encode).decoder(IntroductionWatch::decode)
                .consumerMainThread(IntroductionWatch::handle).add();
        CHANNEL.messageBuilder(IntroductionSeen.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(IntroductionSeen::encode).decoder(IntroductionSeen::decode)
                .consumerMainThread(IntroductionSeen::handle).add();
        CHANNEL.messageBuilder(EntitySeen.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(EntitySeen::encode).decoder(EntitySeen::decode)
                .consumerMainThread(EntitySeen::handle).add();
    }

    /**
     * Client -> server: the player observed this entity at this position.
     */
    public record EntitySeen(UUID actor, int placement, double x, double y, double z) {
        /**
         * The write order here is the wire format; decode reads the same five values in the same
         * order, and any mismatch shifts every later field.
         */
        static void encode(EntitySeen m, FriendlyByteBuf b) {
            b.m_130077_(m.actor).m_130130_(m.placement)
                    .writeDouble(m.x).writeDouble(m.y).writeDouble(m.z);
        }

        static EntitySeen decode(FriendlyByteBuf b) {
            return new EntitySeen(b.m_130259_(), b.m_130242_(),
                    b.readDouble(), b.readDouble(), b.readDouble());
        }

        /**
         * getSender is null when there is no sending server player; the message is then ignored
         * but still marked handled.
         */
        static void handle(EntitySeen m, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                Director.get().onObserved(player, m.actor, m.placement, new Vec3(m.x, m.y, m.z));
            }
            // Every handler marks its packet handled on every path, including when it does nothing
            // with it.
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Server -> client: the creature of an introduction, its token, placement and position,
     * for the client to present.
     */
    public record IntroductionWatch(int entityId, UUID creatureId, UUID token,
                                    int placement, double x, double y, double z) {
        /**
         * Same layout as ContactCheck: entity id, creature id, token, placement, then the three
         * doubles.
         */
        static void encode(IntroductionWatch m, FriendlyByteBuf b) {
            b.m_130130_(m.entityId).m_130077_(m.creatureId).m_130077_(m.token).m_130130_(m.placement);
            b.writeDouble(m.x).writeDouble(m.y).writeDouble(m.z);
        }

        /**
         * The two UUIDs come back in write order, creature id before token; since both are UUIDs,
         * swapping them here would go unnoticed by the compiler.
         */
        static IntroductionWatch decode(FriendlyByteBuf b) {
            return new IntroductionWatch(b.m_130242_(), b.m_130259_(), b.m_130259_(),
                    b.m_130242_(), b.readDouble(), b.readDouble(), b.readDouble());
        }

        static void handle(IntroductionWatch m, Supplier<NetworkEvent.Context> ctx) {
            // The nested supplier defers even naming ClientHandlers until the client side is
            // confirmed, so a dedicated server never loads those client classes and just marks the
            // packet handled.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandlers.introduction(m));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Client -> server: the player discovered the creature of an introduction; passed to the
     * current {@link IntroductionScene}, if any.
     */
    public record IntroductionSeen(UUID token, UUID creatureId,
                                   int placement, boolean closeFace) {
        /**
         * Token, creature id, placement, then closeFace as one boolean; decode mirrors that order.
         */
        static void encode(IntroductionSeen m, FriendlyByteBuf b) {
            b.m_130077_(m.token).m_130077_(m.creatureId).m_130130_(m.placement).writeBoolean(m.closeFace);
        }

        static IntroductionSeen decode(FriendlyByteBuf b) {
            return new IntroductionSeen(b.m_130259_(), b.m_130259_(), b.m_130242_(), b.readBoolean());
        }

        static void handle(IntroductionSeen m, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            // The pattern test checks the scene's type and binds it at once; if no scene is
            // running, or it is another kind, the discovery is dropped.
            if (player != null && Director.get().scene() instanceof IntroductionScene intro) {
                intro.discovered(player, m.token, m.creatureId, m.placement, m.closeFace);
            }
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Server -> client: identify your creature. The receiving client checks whether the
     * entity with this id is the one it knows.
     */
    public record ContactCheck(int entityId, UUID creatureId, UUID token,
                               int placement, double x, double y, double z) {
        /**
         * Wire layout identical to IntroductionWatch, so the two records differ only in message id
         * and in which client handler they reach.
         */
        static void encode(ContactCheck m, FriendlyByteBuf b) {
            b.m_130130_(m.entityId).m_130077_(m.creatureId).m_130077_(m.token).m_130130_(m.placement);
            b.writeDouble(m.x).writeDouble(m.y).writeDouble(m.z);
        }

        static ContactCheck decode(FriendlyByteBuf b) {
            return new ContactCheck(b.m_130242_(), b.m_130259_(), b.m_130259_(), b.m_130242_(),
                    b.readDouble(), b.readDouble(), b.readDouble());
        }

        static void handle(ContactCheck m, Supplier<NetworkEvent.Context> ctx) {
            // Client-only dispatch, as in IntroductionWatch.handle.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandlers.contact(m));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Client -> server: the answer to a contact check, passed to the current scene.
     */
    public record ContactReply(UUID token, UUID creatureId, boolean ready) {
        /**
         * Token and creature id travel with the ready flag; decode reads them back in this order.
         */
        static void encode(ContactReply m, FriendlyByteBuf b) {
            b.m_130077_(m.token).m_130077_(m.creatureId).writeBoolean(m.ready);
        }

        static ContactReply decode(FriendlyByteBuf b) {
            return new ContactReply(b.m_130259_(), b.m_130259_(), b.readBoolean());
        }

        /**
         * Any active Scene receives the reply, not just an IntroductionScene; with no active scene
         * or no sender it is dropped.
         */
        static void handle(ContactReply m, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            Scene scene = Director.get().scene();
            if (player != null && scene != null) {
                scene.contactReply(player, m.token, m.creatureId, m.ready);
            }
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Client -> server: the player's view — field of view, aspect ratio, render distance
     * and camera mode.
     */
    public record ViewReport(float fov, float aspect, int renderDistance, int camera) {
        static void encode(ViewReport m, FriendlyByteBuf buf) {
            buf.writeFloat(m.fov); buf.writeFloat(m.aspect);
            // The camera int is written as one byte, so only its low eight bits travel: 3 arrives
            // as 3, while 200 arrives as -56 because readByte is signed.
            buf.m_130130_(m.renderDistance); buf.writeByte(m.camera);
        }

        static ViewReport decode(FriendlyByteBuf buf) {
            // fov and aspect are raw floats and can arrive as NaN or infinity, which handle has to
            // screen out.
            return new ViewReport(buf.readFloat(), buf.readFloat(),
                    buf.m_130242_(), buf.readByte());
        }

        static void handle(ViewReport m, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            // A report whose fov or aspect is NaN or infinite is discarded whole; fov and
            // renderDistance are otherwise passed on unclamped.
            if (player != null && Float.isFinite(m.fov) && Float.isFinite(m.aspect)) {
                // Aspect is clamped to 0.5..4.0, so 10 becomes 4.0 and 0.2 becomes 0.5. floorMod
                // turns any camera byte into a valid Camera index: with N constants, -1 maps to
                // N-1 and N maps to 0.
                Watchers.report(player, new Watchers.View(m.fov,
                        Math.max(0.5F, Math.min(4.0F, m.aspect)),
                        m.renderDistance,
                        Watchers.Camera.values()[Math.floorMod(m.camera, Watchers.Camera.values().length)]));
            }
            ctx.get().setPacketHandled(true);
        }
    }

    /** Client -> server: whether a screen is open, and whether it is a discovery menu. */
    public record ScreenState(boolean open, boolean discoveryMenu) {
        /**
         * Two booleans, written and read in the same order: open first, then discoveryMenu.
         */
        static void encode(ScreenState m, FriendlyByteBuf buf) {
            buf.writeBoolean(m.open);
            buf.writeBoolean(m.discoveryMenu);
        }

        static ScreenState decode(FriendlyByteBuf buf) {
            return new ScreenState(buf.readBoolean(), buf.readBoolean());
        }

        /**
         * Forwards both flags to the Director for the sender; with no sender the Director is not
         * touched.
         */
        static void handle(ScreenState m, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) Director.get().onScreen(player, m.open, m.discoveryMenu);
            ctx.get().setPacketHandled(true);
        }
    }

    /** Server -> client: the director's dread state. */
    public record Dread(float dread, float silence, boolean chase, boolean near, boolean last) {
        /**
         * Two floats, then three booleans; decode must read them in exactly this order.
         */
        static void encode(Dread m, FriendlyByteBuf buf) {
            buf.writeFloat(m.dread);
            buf.writeFloat(m.silence);
            buf.writeBoolean(m.chase);
            buf.writeBoolean(m.near);
            buf.writeBoolean(m.last);
        }

        static Dread decode(FriendlyByteBuf buf) {
            return new Dread(buf.readFloat(), buf.readFloat(),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
        }

        /**
         * Dread here is this record, and ClientHandlers hands it to the client-side Dread class of
         * the same simple name.
         */
        static void handle(Dread m, Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandlers.dread(m));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Server -> client: a one-shot cue of some kind at a position, with a strength. */
    public record Cue(Kind kind, double x, double y, double z, float strength) {
        /**
         * kind is both written and read through this enum, so client and server need identical
         * constants.
         */
        public enum Kind {
            STATIC_SWELL, STATIC_CUT, VANISH, HIT, BREATH, SILENCE,
            FINAL_NIGHT, TAKEN, BLACKOUT, SCREAM, RELEASE
        }

        /**
         * Copies the vector's three components into x, y and z in that order.
         */
        public static Cue at(Kind kind, Vec3 pos, float strength) {
            return new Cue(kind, pos.f_82479_, pos.f_82480_, pos.f_82481_, strength);
        }

        /**
         * Kind goes first, then position, then strength; decode reads the kind back by passing
         * Kind.class.
         */
        static void encode(Cue m, FriendlyByteBuf buf) {
            buf.m_130068_(m.kind);
            buf.writeDouble(m.x); buf.writeDouble(m.y); buf.writeDouble(m.z);
            buf.writeFloat(m.strength);
        }

        static Cue decode(FriendlyByteBuf buf) {
            return new Cue(buf.m_130066_(Kind.class), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readFloat());
        }

        static void handle(Cue m, Supplier<NetworkEvent.Context> ctx) {
            // Client-only dispatch, as in the other server-to-client handlers.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandlers.cue(m));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Targets exactly the given player's connection; the supplier only returns that player.
     */
    public static void send(ServerPlayer player, Object message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Has no player argument because the server learns the sender from the connection, as the
     * getSender calls in the handlers show.
     */
    public static void toServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
