/* Stand-in for PlayerEx's per-player state: level, unspent skill points and refundable points.
 * levelUp (a host hook) adds a level and its skill point. */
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

    public int getLevel() {
        return level;
    }

    public int getSkillPoints() {
        return skillPoints;
    }

    public int getRefundablePoints() {
        return refundablePoints;
    }

    public void levelUp() {
        level++;
        skillPoints++;
    }
}
