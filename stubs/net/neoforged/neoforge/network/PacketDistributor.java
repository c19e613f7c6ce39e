/*
 * Stand-in for NeoForge's PacketDistributor: hands each payload to the host's Network (set with
 * setNetwork), which encodes it with the codec PayloadRegistrar recorded and delivers it.
 */
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {

    /** The host's side of the connection. */
    public interface Network {

        void sendToServer(CustomPacketPayload payload);

        void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);
    }

    private static Network network;

    private PacketDistributor() {
    }

    public static void setNetwork(Network n) {
        network = n;
    }

    public static void sendToServer(CustomPacketPayload payload) {
        network().sendToServer(payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        network().sendToPlayer(player, payload);
    }

    private static Network network() {
        if (network == null) throw new IllegalStateException("no network: the host has not called PacketDistributor.setNetwork");
        return network;
    }
}
