// Stand-in for the Paper/Minecraft host (not the real server): the goat horn instruments.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Instruments {
    public static final Holder<Instrument> PONDER_GOAT_HORN = register("ponder_goat_horn");
    public static final Holder<Instrument> SING_GOAT_HORN = register("sing_goat_horn");
    public static final Holder<Instrument> SEEK_GOAT_HORN = register("seek_goat_horn");
    public static final Holder<Instrument> FEEL_GOAT_HORN = register("feel_goat_horn");
    public static final Holder<Instrument> ADMIRE_GOAT_HORN = register("admire_goat_horn");
    public static final Holder<Instrument> CALL_GOAT_HORN = register("call_goat_horn");
    public static final Holder<Instrument> YEARN_GOAT_HORN = register("yearn_goat_horn");
    public static final Holder<Instrument> DREAM_GOAT_HORN = register("dream_goat_horn");

    private Instruments() {}

    private static Holder<Instrument> register(String id) {
        return BuiltInRegistries.INSTRUMENT.wrapAsHolder(
                BuiltInRegistries.INSTRUMENT.register(Identifier.withDefaultNamespace(id), new Instrument()));
    }
}
