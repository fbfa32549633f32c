// Stand-in for Minecraft's TextureSheetParticle: a camera-facing quad of a size showing one sprite.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends Particle {
    /**
     * Fixed here; Minecraft's starts each particle at a random size.
     */
    protected float f_107663_ = 0.1F;  // quadSize
    protected TextureAtlasSprite sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    // setSprite
    protected void m_108337_(TextureAtlasSprite sprite) { this.sprite = sprite; }

    // pickSprite
    protected void m_108335_(SpriteSet sprites) { m_108337_(sprites.m_213979_(f_107223_)); }
}
