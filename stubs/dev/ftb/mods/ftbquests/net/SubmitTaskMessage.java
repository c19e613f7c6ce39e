/* Stand-in for FTB Quests' "submit this task" message, acted on by the server. */
package dev.ftb.mods.ftbquests.net;

import dev.architectury.networking.NetworkManager;
import dev.ftb.mods.ftbquests.client.ClientQuestFile;
import dev.ftb.mods.ftbquests.quest.task.Task;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public record SubmitTaskMessage(long id) implements CustomPacketPayload {
    public static final Type<SubmitTaskMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ftbquests", "submit_task"));

    static {
        NetworkManager.registerC2S(TYPE, SubmitTaskMessage::handle);
    }

    @Override
    public Type<SubmitTaskMessage> type() {
        return TYPE;
    }

    /**
     * Unlike FTB Quests, no check here that the task's quest can be started.
     */
    private void handle(ServerPlayer player) {
        ClientQuestFile file = ClientQuestFile.INSTANCE;
        if (file != null && file.getBase(id) instanceof Task t) file.getTeamData().submitTask(player, t);
    }
}
