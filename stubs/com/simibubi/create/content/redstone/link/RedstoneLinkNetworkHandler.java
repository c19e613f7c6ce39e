/*
 * Stand-in for Create's RedstoneLinkNetworkHandler (Create.REDSTONE_LINK_NETWORK_HANDLER): per
 * level, networks keyed by a frequency pair. Each member either transmits a strength or listens;
 * whenever a network changes, each listener receives the strongest transmission on its frequency
 * pair from within RANGE blocks.
 */
package com.simibubi.create.content.redstone.link;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class RedstoneLinkNetworkHandler {
    public static final int RANGE = 256;

    /** One half of a frequency pair: an item with its components, count ignored. */
    public static final class Frequency {
        public static final Frequency EMPTY = new Frequency(ItemStack.EMPTY);

        private final ItemStack stack;

        private Frequency(ItemStack stack) {
            this.stack = stack;
        }

        public static Frequency of(ItemStack stack) {
            return stack.isEmpty() ? EMPTY : new Frequency(stack.copyWithCount(1));
        }

        public ItemStack getStack() {
            return stack;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Frequency f && ItemStack.isSameItemSameComponents(stack, f.stack);
        }

        @Override
        public int hashCode() {
            return ItemStack.hashItemAndComponents(stack);
        }

        @Override
        public String toString() {
            return stack.toString();
        }
    }

    /** A member of a network: a link block or a held controller key. */
    public interface Linkable {
        Couple<Frequency> getNetworkKey();

        BlockPos getLocation();

        boolean isListening();

        int getTransmittedStrength();

        void setReceivedStrength(int power);
    }

    private final Map<LevelAccessor, Map<Couple<Frequency>, Set<Linkable>>> networks = new HashMap<>();

    public void addToNetwork(LevelAccessor level, Linkable member) {
        networkOf(level, member.getNetworkKey()).add(member);
        updateNetworkOf(level, member.getNetworkKey());
    }

    public void removeFromNetwork(LevelAccessor level, Linkable member) {
        Set<Linkable> network = networkOf(level, member.getNetworkKey());
        network.remove(member);
        if (member.isListening()) member.setReceivedStrength(0);
        updateNetworkOf(level, member.getNetworkKey());
    }

    /** Gives each listener of the pair the strongest transmission in range. */
    public void updateNetworkOf(LevelAccessor level, Couple<Frequency> key) {
        Set<Linkable> network = networkOf(level, key);
        for (Linkable listener : network) {
            if (!listener.isListening()) continue;
            int power = 0;
            for (Linkable t : network)
                if (!t.isListening() && t.getLocation().distSqr(listener.getLocation()) <= (double) RANGE * RANGE)
                    power = Math.max(power, t.getTransmittedStrength());
            listener.setReceivedStrength(power);
        }
    }

    private Set<Linkable> networkOf(LevelAccessor level, Couple<Frequency> key) {
        return networks.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(key, k -> new LinkedHashSet<>());
    }
}
