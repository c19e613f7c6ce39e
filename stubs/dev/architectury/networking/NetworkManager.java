/* Stand-in for Architectury's NetworkManager: client-to-server messages. A mod registers a receiver
 * for its payload type; sendToServer runs that receiver on the server thread for the local client's
 * player (one JVM holds both sides, so the message object itself is handed over). */
package dev.architectury.networking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class NetworkManager {
    private static final Map<CustomPacketPayload.Type<?>, BiConsumer<CustomPacketPayload, ServerPlayer>> RECEIVERS =
            new ConcurrentHashMap<>();

    private NetworkManager() {}

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void registerC2S(CustomPacketPayload.Type<T> type,
                                                                   BiConsumer<T, ServerPlayer> receiver) {
        RECEIVERS.put(type, (p, player) -> receiver.accept((T) p, player));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        BiConsumer<CustomPacketPayload, ServerPlayer> receiver = RECEIVERS.get(payload.type());
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Minecraft mc = Minecraft.getInstance();
        if (receiver == null || server == null || mc == null || mc.player == null) return;
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(mc.player.getUUID());
            if (player != null) receiver.accept(payload, player);
        });
    }
}
