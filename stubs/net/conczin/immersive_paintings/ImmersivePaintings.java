/*
 * Stand-in for Immersive Paintings' main class: its "immersive_paintings:painting" item, whose use
 * opens the painting editor (ImmersivePaintingScreen) on the client. The host calls
 * register(modBus) with the other mods' registrations so the item is in the item registry.
 */
package net.conczin.immersive_paintings;

import net.conczin.immersive_paintings.client.gui.ImmersivePaintingScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ImmersivePaintings {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "immersive_paintings");

    static {
        ITEMS.register("painting", () -> new Item(new Item.Properties()) {
            @Override
            public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
                if (level.isClientSide) Minecraft.getInstance().setScreen(new ImmersivePaintingScreen());
                return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
            }
        });
    }

    private ImmersivePaintings() {}

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
