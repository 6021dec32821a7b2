// Stand-in for the Paper/Minecraft host (not the real server): a particle to show (there is no client here, so nothing is drawn).
package net.minecraft.core.particles;

/**
 * Declares no getType(), which the game's interface has.
 */
public interface ParticleOptions {
}
