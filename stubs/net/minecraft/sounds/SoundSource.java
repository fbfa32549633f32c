// Stand-in for Minecraft's SoundSource: the volume categories The Tilted uses.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, MUSIC, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT
}
