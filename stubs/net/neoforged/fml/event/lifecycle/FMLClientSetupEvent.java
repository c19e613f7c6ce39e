/*
 * Stand-in for FML's FMLClientSetupEvent: posted on the mod bus once the client is set up. The
 * host posts it on its main thread, so enqueued work runs at once there.
 */
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
