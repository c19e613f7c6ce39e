/*
 * Stand-in for Create's LinkedControllerServerHandler: keys a player holds on a controller
 * transmit full strength on their frequency pairs from the player's position. A press lasts
 * TIMEOUT ticks unless pressed again; a release ends it at once. tick() (run after each server tick
 * through the listener AllBlocks.register adds) counts the timeouts down.
 */
package com.simibubi.create.content.redstone.link.controller;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Linkable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;

public final class LinkedControllerServerHandler {
    public static final int TIMEOUT = 30;

    private record Key(UUID player, Couple<Frequency> frequency) {}

    /** A held key: a transmitter at the player's position. */
    private static final class HeldKey implements Linkable {
        final Couple<Frequency> frequency;
        BlockPos pos;
        int ticksLeft;

        HeldKey(Couple<Frequency> frequency) {
            this.frequency = frequency;
        }

        @Override
        public Couple<Frequency> getNetworkKey() {
            return frequency;
        }

        @Override
        public BlockPos getLocation() {
            return pos;
        }

        @Override
        public boolean isListening() {
            return false;
        }

        @Override
        public int getTransmittedStrength() {
            return 15;
        }

        @Override
        public void setReceivedStrength(int power) {}
    }

    private static final Map<LevelAccessor, Map<Key, HeldKey>> HELD = new HashMap<>();

    private LinkedControllerServerHandler() {}

    public static void receivePressed(LevelAccessor level, BlockPos pos, UUID uniqueID,
            List<Couple<Frequency>> collect, boolean pressed) {
        Map<Key, HeldKey> held = HELD.computeIfAbsent(level, l -> new HashMap<>());
        for (Couple<Frequency> frequency : collect) {
            Key key = new Key(uniqueID, frequency);
            if (!pressed) {
                HeldKey gone = held.remove(key);
                if (gone != null) Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, gone);
                continue;
            }
            HeldKey h = held.get(key);
            boolean added = h == null;
            if (added) held.put(key, h = new HeldKey(frequency));
            h.pos = pos;
            h.ticksLeft = TIMEOUT;
            if (added) Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, h);
            else Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, frequency);
        }
    }

    /** Ends presses not renewed within TIMEOUT ticks. */
    public static void tick() {
        for (Map.Entry<LevelAccessor, Map<Key, HeldKey>> e : HELD.entrySet()) {
            Iterator<HeldKey> it = e.getValue().values().iterator();
            while (it.hasNext()) {
                HeldKey h = it.next();
                if (--h.ticksLeft > 0) continue;
                it.remove();
                Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(e.getKey(), h);
            }
        }
    }
}
