/* Stand-in for FTB Quests' "claim this reward" message, acted on by the server. */
package dev.ftb.mods.ftbquests.net;

import dev.architectury.networking.NetworkManager;
import dev.ftb.mods.ftbquests.client.ClientQuestFile;
import dev.ftb.mods.ftbquests.quest.reward.Reward;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public record ClaimRewardMessage(long id, boolean notifyPlayer) implements CustomPacketPayload {
    public static final Type<ClaimRewardMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ftbquests", "claim_reward"));

    static {
        NetworkManager.registerC2S(TYPE, ClaimRewardMessage::handle);
    }

    @Override
    public Type<ClaimRewardMessage> type() {
        return TYPE;
    }

    /**
     * notifyPlayer is never read here; FTB Quests passes it on when the reward is claimed.
     */
    private void handle(ServerPlayer player) {
        ClientQuestFile file = ClientQuestFile.INSTANCE;
        if (file != null && file.getBase(id) instanceof Reward r) file.getTeamData().claimReward(player, r);
    }
}
