// Stand-in for the Paper/Minecraft host (not the real server): an active status effect with duration and amplifier.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier);
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }

    /** Merges a new application: a stronger amplifier wins; at the same amplifier the longer duration wins. */
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        // A weaker but longer effect is dropped here; the game keeps it as a hidden effect that
        // resumes when the stronger one ends.
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && (other.isInfiniteDuration() || !isInfiniteDuration() && other.duration > duration)) {
            duration = other.duration;
            changed = true;
        }
        return changed;
    }

    /** Counts one tick down; false once the effect has run out. */
    public boolean tick() {
        if (isInfiniteDuration()) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }

    @Override public int compareTo(MobEffectInstance o) { return Integer.compare(duration, o.duration); }

    @Override public boolean equals(Object o) {
        return o instanceof MobEffectInstance m && m.effect.equals(effect) && m.duration == duration && m.amplifier == amplifier;
    }

    @Override public int hashCode() { return effect.hashCode() * 31 + duration * 7 + amplifier; }

    @Override public String toString() {
        return effect.unwrapKey().map(k -> k.identifier().getPath()).orElse("?") + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
