// Stand-in for the Paper/Minecraft host (not the real server): sounds the code plays.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent GENERIC_EAT = of("entity.generic.eat");
    public static final SoundEvent PLAYER_BURP = of("entity.player.burp");
    public static final SoundEvent BUCKET_EMPTY = of("item.bucket.empty");
    public static final SoundEvent WOODEN_DOOR_OPEN = of("block.wooden_door.open");

    private SoundEvents() {}

    private static SoundEvent of(String path) { return new SoundEvent(Identifier.withDefaultNamespace(path)); }
}
