// Stand-in for the Paper/Minecraft host (not the real server): main or off hand.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
