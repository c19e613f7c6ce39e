/*
 * Registers the tablet and phone items, each stacking to one, plus block items that place the two
 * jammers.
 */
package fr.syvalio.registry;

import fr.syvalio.item.LinkTabletItem;
import fr.syvalio.item.PhoneItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("syvalio");

    public static final DeferredItem<LinkTabletItem> LINK_TABLET = ITEMS.register("link_tablet",
            () -> new LinkTabletItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<PhoneItem> PHONE = ITEMS.register("phone",
            () -> new PhoneItem(new Item.Properties().stacksTo(1)));

    /**
     * Calling get() inside the supplier means the block must already be registered when items are
     * built.
     */
    public static final DeferredItem<BlockItem> JAMMER = ITEMS.register("jammer",
            () -> new BlockItem(ModBlocks.JAMMER.get(), new Item.Properties()));

    public static final DeferredItem<BlockItem> MUSIC_JAMMER = ITEMS.register("music_jammer",
            () -> new BlockItem(ModBlocks.MUSIC_JAMMER.get(), new Item.Properties()));

    private ModItems() {
    }
}
