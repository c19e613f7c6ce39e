/*
 * Stand-in for Curios' API: every player has the curio slots the world file names, kept per
 * player in memory. The host puts an item in a slot with equip(player, "belt", 0, stack).
 *
 * World-file section "curios" (read at first use):
 * { "slots": { "belt": 1 } }
 * Slot types and how many slots of each a player has; without it, one "belt" slot.
 */
package top.theillusivec4.curios.api;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosApi {
    private static final Map<UUID, Inventory> INVENTORIES = new ConcurrentHashMap<>();
    private static Map<String, Integer> slots;

    private CuriosApi() {}

    public static Optional<ICuriosItemHandler> getCuriosInventory(Player player) {
        return Optional.of(INVENTORIES.computeIfAbsent(player.getUUID(), id -> new Inventory(slotCounts())));
    }

    /** Host hook: puts the stack in the player's slot; false when he has no such slot. */
    public static boolean equip(Player player, String identifier, int index, ItemStack stack) {
        return getCuriosInventory(player).flatMap(h -> h.getStacksHandler(identifier))
                .filter(h -> index >= 0 && index < h.getSlots())
                .map(h -> {
                    h.getStacks().setStackInSlot(index, stack);
                    return true;
                }).orElse(false);
    }

    private static synchronized Map<String, Integer> slotCounts() {
        if (slots == null) {
            JsonObject section = host.WorldFile.section("curios");
            slots = new LinkedHashMap<>();
            if (section.has("slots")) {
                JsonObject s = section.getAsJsonObject("slots");
                for (String type : s.keySet()) slots.put(type, s.get(type).getAsInt());
            } else {
                slots.put("belt", 1);
            }
        }
        return slots;
    }

    private static final class Inventory implements ICuriosItemHandler {
        private final Map<String, Stacks> types = new LinkedHashMap<>();

        Inventory(Map<String, Integer> counts) {
            counts.forEach((type, n) -> types.put(type, new Stacks(n)));
        }

        @Override
        public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
            return Optional.ofNullable(types.get(identifier));
        }

        @Override
        public Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
            for (Stacks s : types.values()) {
                for (ItemStack stack : s.stacks) {
                    if (!stack.isEmpty() && filter.test(stack)) return Optional.of(new SlotResult(stack));
                }
            }
            return Optional.empty();
        }
    }

    private static final class Stacks implements ICurioStacksHandler, IDynamicStackHandler {
        private final ItemStack[] stacks;

        Stacks(int n) {
            stacks = new ItemStack[n];
            Arrays.fill(stacks, ItemStack.EMPTY);
        }

        @Override
        public int getSlots() {
            return stacks.length;
        }

        @Override
        public IDynamicStackHandler getStacks() {
            return this;
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            stacks[slot] = stack;
        }
    }
}
