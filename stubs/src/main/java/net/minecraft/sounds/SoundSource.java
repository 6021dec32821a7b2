// Stand-in for the Paper/Minecraft host (not the real server): sound categories.
package net.minecraft.sounds;

/**
 * Only three categories exist in this stub; the game's enum has more, such as MASTER and HOSTILE.
 */
public enum SoundSource { BLOCKS, NEUTRAL, PLAYERS }
