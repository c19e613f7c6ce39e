/* Stand-in for Minecraft's FoodData: a player's hunger level (full by default). */
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }
}
