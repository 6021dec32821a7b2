// Stand-in for the Paper/Minecraft host (not the real server): a player's food level, saturation and exhaustion; full food heals.
package net.minecraft.world.food;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0f;
    private float exhaustionLevel;
    private int tickTimer;

    public int getFoodLevel() { return foodLevel; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setFoodLevel(int n) { foodLevel = Math.max(0, Math.min(20, n)); }
    public void setSaturation(float s) { saturationLevel = Math.max(0, Math.min(s, foodLevel)); }
    public boolean needsFood() { return foodLevel < 20; }

    public void eat(int nutrition, float saturation) {
        foodLevel = Math.min(20, foodLevel + nutrition);
        saturationLevel = Math.min(saturationLevel + saturation, foodLevel);
    }

    public void eat(FoodProperties food) { eat(food.nutrition(), food.saturation()); }

    public void addExhaustion(float e) { exhaustionLevel = Math.min(exhaustionLevel + e, 40.0f); }

    /** Exhaustion eats saturation then food; full food heals, empty food starves. */
    public void tick(Player player) {
        // Exhaustion drains saturation and food even on peaceful here, which the game does not do.
        if (exhaustionLevel > 4.0f) {
            exhaustionLevel -= 4.0f;
            if (saturationLevel > 0) saturationLevel = Math.max(0, saturationLevel - 1.0f);
            else foodLevel = Math.max(0, foodLevel - 1);
        }
        boolean hurt = player.getHealth() < player.getMaxHealth();
        if (saturationLevel > 0 && hurt && foodLevel >= 20) {
            if (++tickTimer >= 10) {
                float f = Math.min(saturationLevel, 6.0f);
                player.heal(f / 6.0f);
                addExhaustion(f);
                tickTimer = 0;
            }
        } else if (foodLevel >= 18 && hurt) {
            if (++tickTimer >= 80) {
                player.heal(1.0f);
                addExhaustion(6.0f);
                tickTimer = 0;
            }
        } else if (foodLevel <= 0) {
            if (++tickTimer >= 80) {
                // Starving stops at 10 health on every difficulty here, while in the game that
                // holds only on easy: normal goes down to 1 and hard to death.
                if (player.getHealth() > 10.0f && player.level() instanceof ServerLevel sl) {
                    player.hurtServer(sl, sl.damageSources().starve(), 1.0f);
                }
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }
}
