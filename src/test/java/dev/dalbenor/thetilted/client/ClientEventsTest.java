/*
 * Drives the client with cues and packets sent over the mod's channel and checks its reactions.
 * Input is locked and the hand and HUD hidden while taken or blacked out. Music is muted unless
 * the gameMusic setting is on. Screen and camera changes reach the server's watch state, and
 * logging out resets the Dread values. Each test starts a fresh host and ticks once; cue sends and
 * then ticks, so the client has handled the packet before the next assertion.
 */
package dev.dalbenor.thetilted.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.client.fx.Dread;
import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.network.TiltedNetwork;
import dev.dalbenor.thetilted.network.TiltedNetwork.Cue.Kind;
import dev.dalbenor.thetilted.world.Watchers;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.CameraType;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.main.Main;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientEventsTest {
    private Main h;

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        h = Main.start(dir, "world");
        h.tick();
    }

    @AfterEach
    void stop() throws IOException {
        h.stop();
    }

    /**
     * Cues at the server player's position with strength 2, then one tick so the client has acted
     * on it.
     */
    private void cue(Kind kind) throws IOException {
        TiltedNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> h.player()),
                TiltedNetwork.Cue.at(kind, h.player().m_20182_(), 2));
        h.tick();
    }

    /** Whether the hand, a vanilla HUD layer and the mod's own overlay would be drawn this frame. */
    private boolean[] drawn() {
        // Picks the first overlay whose id's m_135827_ is thetilted, and throws if there is none.
        NamedGuiOverlay ours = h.mc().f_91065_.overlays.stream()
                .filter(o -> o.id().m_135827_().equals("thetilted")).findFirst().orElseThrow();
        // Forge's post returns true when a handler cancelled the event, so each flag is true only
        // when nothing stopped that layer being drawn.
        return new boolean[] {!MinecraftForge.EVENT_BUS.post(new RenderHandEvent()),
                !MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(VanillaGuiOverlay.HOTBAR.type())),
                !MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(ours))};
    }

    @Test
    void takenLocksInputAndHidesHandAndHudAsDoesBlackout() throws Exception {
        // Holds the key at f_92085_ down; after one tick the local input's f_108567_ reads 1, so
        // the later 0 is the lock and not a released key.
        h.mc().f_91066_.f_92085_.m_7249_(true);
        h.tick();
        assertEquals(1, h.localPlayer().input.f_108567_);
        assertTrue(drawn()[0] && drawn()[1]);
        cue(Kind.TAKEN);
        // Five ticks for the lock to take hold, then the position is sampled. Five more ticks with
        // the key still held must leave x and z within 0.001 of it.
        h.tick(5);
        Vec3 held = h.localPlayer().m_20182_();
        h.tick(5);
        assertEquals(0, h.localPlayer().input.f_108567_);
        assertEquals(held.f_82479_, h.localPlayer().m_20182_().f_82479_, 1.0E-3);
        assertEquals(held.f_82481_, h.localPlayer().m_20182_().f_82481_, 1.0E-3);
        boolean[] drawn = drawn();
        assertTrue(!drawn[0] && !drawn[1] && drawn[2], "hand and other HUD hidden, the dread overlay kept");
        // RELEASE gives input back within the one tick cue runs, so the still-held key shows 1
        // again.
        cue(Kind.RELEASE);
        assertEquals(1, h.localPlayer().input.f_108567_);
        // BLACKOUT right after RELEASE, with the player no longer taken, must hide the hand and
        // HUD in the same way while keeping the mod's overlay.
        cue(Kind.BLACKOUT);
        drawn = drawn();
        assertTrue(!drawn[0] && !drawn[1] && drawn[2]);
    }

    @Test
    void musicIsMutedUnlessGameMusic() {
        // A looping sound on the MUSIC source at music.game, started through m_120367_ and checked
        // with m_120403_.
        SoundInstance music = new SimpleSoundInstance(new ResourceLocation("minecraft", "music.game"), SoundSource.MUSIC,
                1, 1, RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        h.mc().m_91106_().m_120367_(music);
        // Before gameMusic is set to true, the same sound must not be playing.
        assertFalse(h.mc().m_91106_().m_120403_(music));
        TiltedConfig.CLIENT.gameMusic.set(true);
        try {
            h.mc().m_91106_().m_120367_(music);
            assertTrue(h.mc().m_91106_().m_120403_(music));
        } finally {
            TiltedConfig.CLIENT.gameMusic.set(false);
        }
    }

    @Test
    void screenAndViewReachTheServerWhenTheyChangeAndLogoutResets() throws Exception {
        // One tick after the inventory screen opens, the server's watch of this player has both
        // inMenu and inDiscoveryMenu set; a chat screen clears both.
        h.mc().m_91152_(new InventoryScreen(h.localPlayer()));
        h.tick();
        var watch = Director.get().watch(h.player());
        assertTrue(watch.inMenu && watch.inDiscoveryMenu);
        h.mc().m_91152_(new ChatScreen());
        h.tick();
        assertFalse(watch.inMenu || watch.inDiscoveryMenu);
        // First person before the camera change, third person after; two ticks give the change
        // time to reach the server.
        assertTrue(Watchers.firstPerson(h.player()));
        h.mc().f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        h.tick(2);
        assertFalse(Watchers.firstPerson(h.player()));

        // A Dread packet with all three flags true plus a TAKEN cue leave state to clear, so after
        // stop every Dread flag must read false and each level 0.
        TiltedNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> h.player()), new TiltedNetwork.Dread(1, 1, true, true, true));
        cue(Kind.TAKEN);
        h.stop();
        assertFalse(Dread.taken() || Dread.chasing() || Dread.near());
        assertEquals(0, Dread.dread());
        assertEquals(0, Dread.silence());
    }
}
