/*
 * Collects client-side event handlers: each client tick advances Dread and the introduction watch,
 * then reports the open screen and view settings to the server. The other handlers mute music,
 * echo nearby footsteps, freeze movement input and hide the hand and foreign HUD overlays while
 * Dread reports taken or blackout. The instance fields remember the last values sent, so the
 * server hears only changes. Logging out clears them with the other client trackers, so the next
 * session starts with fresh reports.
 */
package dev.dalbenor.thetilted.client;

import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.client.fx.Dread;
import dev.dalbenor.thetilted.client.fx.PostEffects;
import dev.dalbenor.thetilted.client.fx.SoundEffects;
import dev.dalbenor.thetilted.network.TiltedNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ClientEvents {
	/**
	 * Last screen flags sent to the server; both start false, matching no screen open.
	 */
	private boolean reportedOpen, reportedDiscovery;
	/**
	 * The -1 sentinels differ from any real value, so the first view check after login always
	 * sends a report.
	 */
	private float lastFov = -1f, lastAspect = -1f;
	private int lastRender = -1, lastCamera = -1;

	@SubscribeEvent
	public void clientTick(TickEvent.ClientTickEvent event) {
		// Only the end phase runs, so the work happens once a tick.
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		// Skips the tick until both a local player and a connection exist.
		if (mc.f_91074_ == null || mc.m_91403_() == null) return;
		Dread.tick();
		IntroductionPresentation.tick();
		reportScreen(mc.f_91080_);
		reportView(mc);
	}

	private void reportScreen(Screen screen) {
		// Any screen counts as open except pause, death, chat, level-receiving and progress
		// screens; only inventory and crafting screens also count as discovery.
		boolean open = screen != null && !(screen instanceof PauseScreen) && !(screen instanceof DeathScreen)
			&& !(screen instanceof ChatScreen) && !(screen instanceof ReceivingLevelScreen)
			&& !(screen instanceof ProgressScreen);
		boolean discovery = screen instanceof InventoryScreen || screen instanceof CraftingScreen;
		// Sends only when a flag changes; opening an inventory from no screen sends (true, true)
		// once and nothing more while it stays open.
		if (open != reportedOpen || discovery != reportedDiscovery) {
			reportedOpen = open;
			reportedDiscovery = discovery;
			TiltedNetwork.toServer(new TiltedNetwork.ScreenState(open, discovery));
		}
	}

	/**
	 * Sends the effective field of view (FOV setting x FOV effect modifier, x0.1 while scoping), the window aspect
	 * ratio, the effective render distance and the camera type to the server whenever one of them changes noticeably.
	 */
	private void reportView(Minecraft mc) {
		// Interpolates between 1 and the player's FOV modifier by the effect setting; e.g. setting
		// 70, modifier 1.1 and full effect give 77, or 7.7 while scoping.
		float modifier = (float) Mth.m_14139_(mc.f_91066_.m_231925_().m_231551_(), 1d, mc.f_91074_.m_108565_());
		float fov = mc.f_91066_.m_231837_().m_231551_() * modifier * (mc.f_91074_.m_150108_() ? 0.1f : 1f);
		// Height is floored at 1, so a zero-height window cannot divide by zero.
		float aspect = (float) mc.m_91268_().m_85441_() / Math.max(1, mc.m_91268_().m_85442_());
		int render = mc.f_91066_.m_193772_();
		int camera = mc.f_91066_.m_92176_().ordinal();
		// Small jitter is ignored: a FOV move from 70 to 71 sends nothing, while any render
		// distance or camera change sends at once.
		if (Math.abs(fov - lastFov) > 1.5f || Math.abs(aspect - lastAspect) > 0.02f || render != lastRender || camera != lastCamera) {
			lastFov = fov;
			lastAspect = aspect;
			lastRender = render;
			lastCamera = camera;
			TiltedNetwork.toServer(new TiltedNetwork.ViewReport(fov, aspect, render, camera));
		}
	}

	@SubscribeEvent
	public void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
		Dread.reset();
		ContactChecks.reset();
		IntroductionPresentation.reset();
		EncounterPresentation.reset();
		reportedOpen = false;
		reportedDiscovery = false;
		// With lastFov at -1 again, the next view check always sends.
		lastFov = -1f;
		lastRender = -1;
		lastCamera = -1;
	}

	@SubscribeEvent
	public void sound(PlaySoundEvent event) {
		SoundInstance sound = event.getSound();
		if (sound == null) return;
		// Music is dropped only once the client config has loaded and its game music option is
		// off.
		if (sound.m_8070_() == SoundSource.MUSIC && TiltedConfig.CLIENT_SPEC.isLoaded() && !TiltedConfig.CLIENT.gameMusic.get()) {
			event.setSound(null);
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || sound.m_8070_() != SoundSource.PLAYERS) return;
		String path = sound.m_7904_().m_135815_();
		// Only player-source sounds whose path ends in .step and that play closer than 2 blocks
		// (squared distance under 4) get an echo.
		if (path.endsWith(".step") && mc.f_91074_.m_20275_(sound.m_7772_(), sound.m_7780_(), sound.m_7778_()) < 4d) {
			SoundEffects.echoStep(sound);
		}
	}

	@SubscribeEvent
	public void input(MovementInputUpdateEvent event) {
		if (Dread.taken()) {
			Input in = event.getInput();
			// Zeroes both impulse values and clears each listed key flag, so movement stops while
			// Dread reports taken.
			in.f_108567_ = 0;
			in.f_108566_ = 0;
			in.f_108573_ = false;
			in.f_108572_ = false;
			in.f_108571_ = false;
			in.f_108570_ = false;
			in.f_108569_ = false;
			in.f_108568_ = false;
		}
	}

	@SubscribeEvent
	public void hand(RenderHandEvent event) {
		// Hides the first-person hand in both Dread states.
		if (Dread.taken() || Dread.blackout()) event.setCanceled(true);
	}

	/** Draws the dread post effect once a frame, over the finished world and under the HUD. */
	@SubscribeEvent
	public void postEffect(RenderGuiEvent.Pre event) {
		PostEffects.render(event.getPartialTick());
	}

	@SubscribeEvent
	public void hud(RenderGuiOverlayEvent.Pre event) {
		// Cancels every overlay outside the thetilted namespace, so the mod's own overlays still
		// draw.
		if ((Dread.taken() || Dread.blackout()) && !event.getOverlay().id().m_135827_().equals("thetilted")) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public void screenOpening(ScreenEvent.Opening event) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || mc.m_91403_() == null) return; // not in a world yet: nothing meaningful to report
		// Reports the new screen as soon as it opens; a close is caught by the next tick, which
		// reads the current screen.
		reportScreen(event.getNewScreen());
	}
}
