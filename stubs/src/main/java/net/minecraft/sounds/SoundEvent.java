// Stand-in for the Paper/Minecraft host (not the real server): a sound (nobody hears it here).
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvent {
    private final Identifier location;

    public SoundEvent(Identifier location) {
        this.location = location;
    }

    @Override public String toString() { return location.toString(); }
}
