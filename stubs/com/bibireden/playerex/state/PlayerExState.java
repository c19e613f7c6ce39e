/* Stand-in for PlayerEx's per-player state: level, unspent skill points and refundable points. */
package com.bibireden.playerex.state;

public final class PlayerExState {
    private final int level;
    private final int skillPoints;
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
}
