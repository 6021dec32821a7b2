// Stand-in for the Paper/Minecraft host (not the real server): an end crystal: any hit makes it explode.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) {
        super(type, level);
    }

    @Override public boolean isPickable() { return true; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // No invulnerability or ender dragon checks, unlike Minecraft, where dragon damage leaves
        // the crystal intact.
        if (isRemoved()) return false;
        discard();
        if (!source.is("explosion")) level.explode(this, source.getEntity(), getX(), getY(), getZ(), 6.0f);
        return true;
    }
}
