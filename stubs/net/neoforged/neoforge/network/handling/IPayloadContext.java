/*
 * Stand-in for NeoForge's IPayloadContext: what a payload handler is given. The host implements it
 * per delivery: player() is the sender (on the server) or the local player (on the client), and
 * enqueueWork runs the work on the receiving side's thread.
 */
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {

    Player player();

    CompletableFuture<Void> enqueueWork(Runnable work);
}
