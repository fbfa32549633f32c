// Stand-in for Minecraft's ClientboundSoundPacket: a positional sound for one client, held as plain fields.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Minecraft sends coordinates in eighths of a block; these stay exact.
 */
public record ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z,
                                     float volume, float pitch, long seed) {}
