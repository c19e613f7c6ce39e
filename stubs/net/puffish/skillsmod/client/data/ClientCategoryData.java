/* Stand-in for Pufferfish's Skills' client data of one category: level, experience and points.
 * addExperience levels up (one point per level) as experience reaches what the level requires
 * (xpBase + level * xpStep). */
package net.puffish.skillsmod.client.data;

import net.puffish.skillsmod.client.config.ClientCategoryConfig;

public final class ClientCategoryData {
    private final ClientCategoryConfig config;
    private final boolean experience;
    private final int xpBase;
    private final int xpStep;
    private int level;
    private int currentExperience;
    private int pointsLeft;
    private int earnedPoints;

    public ClientCategoryData(ClientCategoryConfig config, boolean experience, int xpBase, int xpStep, int level,
                              int currentExperience, int pointsLeft, int earnedPoints) {
        this.config = config;
        this.experience = experience;
        this.xpBase = xpBase;
        this.xpStep = xpStep;
        this.level = level;
        this.currentExperience = currentExperience;
        this.pointsLeft = pointsLeft;
        this.earnedPoints = earnedPoints;
    }

    public ClientCategoryConfig getConfig() {
        return config;
    }

    public boolean hasExperience() {
        return experience;
    }

    public int getCurrentLevel() {
        return level;
    }

    public int getCurrentExperience() {
        return currentExperience;
    }

    public int getRequiredExperience() {
        return xpBase + level * xpStep;
    }

    public int getPointsLeft() {
        return pointsLeft;
    }

    public int getEarnedPoints() {
        return earnedPoints;
    }

    /** Experience gained in this category; each level reached gives one skill point. */
    public void addExperience(int amount) {
        if (!experience) return;
        currentExperience += amount;
        while (currentExperience >= getRequiredExperience()
                && (config.levelLimit() <= 0 || level < config.levelLimit())) {
            currentExperience -= getRequiredExperience();
            level++;
            pointsLeft++;
            earnedPoints++;
        }
    }
}
