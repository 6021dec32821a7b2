// Stand-in for the Paper/Minecraft host (not the real server): which teleport components are relative.
package net.minecraft.world.entity;

/**
 * No ROTATE_DELTA constant here, unlike Minecraft.
 */
public enum Relative { X, Y, Z, Y_ROT, X_ROT, DELTA_X, DELTA_Y, DELTA_Z }
