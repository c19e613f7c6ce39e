/* Stand-in for PlayerEx's per-player state: level, unspent skill points and refundable points. Host
 * hook: levelUp(levels) raises the level, each level giving a skill point. */
package com.bibireden.playerex.state;

public final class PlayerExState {
    private int level;
    private int skillPoints;
    private final int refundablePoints;

    public PlayerExState(int level, int skillPoints, int refundablePoints) {
        this.level = level;
        this.skillPoints = skillPoints;
        this.refundablePoints = refundablePoints;
    }

    public void levelUp(int levels) {
        level += levels;
        skillPoints += levels;
    }

    public int getLevel() {
        return level;
    }

    public int getSkillPoints() {
        return skillPoints;
    }

    public int getRefundablePoints() {
        return refundablePoints;
    }
}
