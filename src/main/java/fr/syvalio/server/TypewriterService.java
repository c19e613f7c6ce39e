/*
 * Turns each Binding into a pair of redstone link frequencies built from its two items and hands
 * them all to Create's linked controller handler as pressed or released, using the given position
 * and source uuid.
 */
package fr.syvalio.server;

import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerServerHandler;

import fr.syvalio.data.Binding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;

/**
 * Presses and releases redstone link frequencies through Create's linked controller handler.
 */
public final class TypewriterService {
	private TypewriterService() {}

	/** The binding's two items as a frequency pair. */
	public static Couple<RedstoneLinkNetworkHandler.Frequency> frequencyOf(Binding b) {
		return Couple.create(RedstoneLinkNetworkHandler.Frequency.of(b.first()), RedstoneLinkNetworkHandler.Frequency.of(b.second()));
	}

	/** Reports all bindings as pressed or released at the given position. */
	public static void emit(LevelAccessor level, BlockPos pos, UUID source, Collection<Binding> bindings, boolean pressed) {
		// An empty collection returns before calling Create's handler.
		if (bindings.isEmpty()) return;
		List<Couple<RedstoneLinkNetworkHandler.Frequency>> couples = new ArrayList<>(bindings.size());
		for (Binding b : bindings) couples.add(frequencyOf(b));
		// All couples go in one call, so every binding in the collection gets the same pressed
		// state together.
		LinkedControllerServerHandler.receivePressed(level, pos, source, couples, pressed);
	}
}
