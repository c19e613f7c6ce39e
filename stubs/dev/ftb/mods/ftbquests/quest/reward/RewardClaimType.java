/* Stand-in for FTB Quests' claim states of a reward for one player. */
package dev.ftb.mods.ftbquests.quest.reward;

public enum RewardClaimType {
    CANT_CLAIM, CAN_CLAIM, CLAIMED
}
