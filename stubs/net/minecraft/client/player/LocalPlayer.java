// Stand-in for Minecraft's LocalPlayer: the client's own player, moved by the key input each tick.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class LocalPlayer extends Player {
    public final ClientPacketListener f_108617_;  // connection
    public final Input input = new Input();
    private final Minecraft minecraft;
    private boolean sprinting;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, String name) {
        super(level, name);
        this.minecraft = minecraft;
        this.f_108617_ = connection;
    }

    // getFieldOfViewModifier: sprinting widens the view
    public float m_108565_() { return sprinting ? 1.15F : 1.0F; }

    // respawn: asks the server to respawn this player
    public void m_7583_() { f_108617_.respawn(); }

    /** The client moves its own player: the common tick, then input and walking while alive. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_6084_()) aiStep();
    }

    /** Reads the keys, posts MovementInputUpdateEvent, then walks by what the input says after it. */
    @Override
    protected void aiStep() {
        input.tick(minecraft.f_91066_);
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(input));
        // Sprinting needs only the key, forward input over 0.8 and no sneaking here; Minecraft's
        // also checks hunger and more.
        sprinting = minecraft.f_91066_.f_92091_.isDown() && input.f_108567_ > 0.8F && !input.f_108573_;
        m_21570_(input.f_108566_);
        m_21564_(input.f_108567_);
        setJumping(input.f_108572_);
        setShiftKeyDown(input.f_108573_);
        m_7910_((float) m_21133_(Attributes.f_22279_) * (sprinting ? 1.3F : 1.0F));
        super.aiStep();
    }
}
