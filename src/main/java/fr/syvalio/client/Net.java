/*
 * Sends a payload to the server, silently dropping it in demo mode or when there is no connection,
 * so callers need no checks.
 */
package fr.syvalio.client;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Petit passe-plat entre les apps du tablet et le réseau : n'envoie que s'il y a
 * une connexion et hors de la démo.
 */
public final class Net {
    private Net() {}

    public static void send(CustomPacketPayload payload) {
        if (ClientPhoneState.demo) return;
        if (Minecraft.getInstance().getConnection() == null) return;
        PacketDistributor.sendToServer(payload);
    }
}
