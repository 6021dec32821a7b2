// Stand-in for the Paper/Minecraft host (not the real server): a particle kind.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
}
