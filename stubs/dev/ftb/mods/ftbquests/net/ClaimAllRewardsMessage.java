/* Stand-in for FTB Quests' "claim all my rewards" message: every reward the player may claim,
 * except choice rewards (picked in the book). */
package dev.ftb.mods.ftbquests.net;

import dev.architectury.networking.NetworkManager;
import dev.ftb.mods.ftbquests.client.ClientQuestFile;
import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.ChapterGroup;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.reward.ChoiceReward;
import dev.ftb.mods.ftbquests.quest.reward.Reward;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public record ClaimAllRewardsMessage(boolean notifyPlayer) implements CustomPacketPayload {
    public static final Type<ClaimAllRewardsMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ftbquests", "claim_all_rewards"));

    static {
        NetworkManager.registerC2S(TYPE, ClaimAllRewardsMessage::handle);
    }

    @Override
    public Type<ClaimAllRewardsMessage> type() {
        return TYPE;
    }

    /**
     * Checks no quest completion here and never reads notifyPlayer, whereas FTB Quests claims only
     * completed quests' rewards and hands the notify flag on.
     */
    private void handle(ServerPlayer player) {
        ClientQuestFile file = ClientQuestFile.INSTANCE;
        if (file == null) return;
        for (ChapterGroup g : file.getChapterGroups())
            for (Chapter c : g.getVisibleChapters(file.getTeamData()))
                for (Quest q : c.getQuests())
                    for (Reward r : q.getRewards())
                        if (!(r instanceof ChoiceReward)) file.getTeamData().claimReward(player, r);
    }
}
