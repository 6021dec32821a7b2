// Stand-in for Mojang's Brigadier library (not the real one): text shown for an error or a tooltip.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
