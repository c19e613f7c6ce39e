/*
 * Registers one creative tab that lists the tablet, the phone and both jammer items, followed by a
 * dyed copy of each handheld item in every dye color.
 */
package fr.syvalio.registry;

import fr.syvalio.item.LinkTabletItem;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModTabs {

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "syvalio");

    /**
     * Because the icon is a supplier, the tablet item is looked up only when the tab is drawn,
     * after items exist.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = TABS.register("main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.syvalio"))
                    .icon(() -> new ItemStack(ModItems.LINK_TABLET.get()))
                    .displayItems((params, output) -> {
                        // The undyed entries come first, in this order, before any dyed variant.
                        output.accept(ModItems.LINK_TABLET.get());
                        output.accept(ModItems.PHONE.get());
                        output.accept(ModItems.JAMMER.get());
                        output.accept(ModItems.MUSIC_JAMMER.get());
                        // Every shell once more in each dye color.
                        for (LinkTabletItem body : List.of(ModItems.LINK_TABLET.get(), ModItems.PHONE.get())) {
                            // Colors follow DyeColor declaration order, giving one stack per
                            // constant for each of the two bodies.
                            for (DyeColor color : DyeColor.values()) {
                                ItemStack stack = new ItemStack(body);
                                // The mask keeps the low 24 RGB bits and drops the alpha byte. The
                                // true flag lets the color appear in the tooltip.
                                stack.set(DataComponents.DYED_COLOR,
                                        new DyedItemColor(color.getTextureDiffuseColor() & 0xFFFFFF, true));
                                output.accept(stack);
                            }
                        }
                    })
                    .build());

    private ModTabs() {
    }
}
