// Stand-in for the Paper/Minecraft host (not the real server): a player profile on a head item.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

public final class ResolvableProfile {
    private final GameProfile profile;

    private ResolvableProfile(GameProfile profile) {
        this.profile = profile;
    }

    public static ResolvableProfile createResolved(GameProfile profile) { return new ResolvableProfile(profile); }

    public GameProfile partialProfile() { return profile; }

    @Override public boolean equals(Object o) { return o instanceof ResolvableProfile r && r.profile.equals(profile); }

    @Override public int hashCode() { return profile.hashCode(); }
}
