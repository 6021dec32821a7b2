// Stand-in for the Paper/Minecraft host (not the real server): particle types.
package net.minecraft.core.particles;

/**
 * These types are plain objects, not entries in any registry as in the game.
 */
public final class ParticleTypes {
    public static final ParticleType<ItemParticleOption> ITEM = new ParticleType<>();
    public static final SimpleParticleType CRIT = new SimpleParticleType();

    private ParticleTypes() {}
}
