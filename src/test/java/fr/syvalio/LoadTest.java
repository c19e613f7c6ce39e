/*
 * Checks that the mod starts inside the test host and that a player can open and then lose the
 * tablet screen. The first test resolves the registered blocks, block entity, items and data
 * component. It also counts the mod's game events and creative-tab entries, and checks that each
 * payload nested in Packets is registered. Finally it reads the key mapping, item tint, item
 * property and config list. The second test drives a joined player through typed host commands and
 * inspects the client's open screen.
 */
package fr.syvalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.syvalio.client.ClientEvents;
import fr.syvalio.client.TabletScreen;
import fr.syvalio.network.Packets;
import fr.syvalio.registry.ModBlocks;
import fr.syvalio.registry.ModComponents;
import fr.syvalio.registry.ModItems;
import fr.syvalio.registry.ModTabs;

import host.Start;
import host.TestGame;

import java.util.List;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

class LoadTest {

    /** J01: the mod loads in its host and every registered thing resolves. */
    @Test
    void modLoadsAndEverythingResolves() throws Exception {
        Start host = TestGame.get();
        assertNotNull(ModBlocks.JAMMER.get());
        assertNotNull(ModBlocks.MUSIC_JAMMER.get());
        assertNotNull(ModBlocks.JAMMER_BE.get());
        for (var item : List.of(ModItems.LINK_TABLET, ModItems.PHONE, ModItems.JAMMER, ModItems.MUSIC_JAMMER))
            assertNotNull(item.get());
        assertNotNull(ModComponents.BINDINGS.get());
        // Only game event keys in the mod's namespace are counted, so events added by other mods
        // do not change the expected six.
        assertEquals(6, BuiltInRegistries.GAME_EVENT.keySet().stream().filter(k -> k.getNamespace().equals(SyvaLio.MODID)).count());
        CreativeModeTab tab = ModTabs.MAIN.get(); // built by the start with each tab's event entries
        assertEquals(4 + 2 * 16, tab.getDisplayItems().size());
        for (var key : List.of(CreativeModeTabs.TOOLS_AND_UTILITIES, CreativeModeTabs.REDSTONE_BLOCKS))
            assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.get(key.location()).getDisplayItems().stream()
                    .map(ItemStack::getItem).anyMatch(i -> i == ModItems.JAMMER.get()));
        // Each nested class of Packets that implements CustomPacketPayload must expose a public
        // static TYPE field; getField throws when it is missing, which fails the test, and
        // get(null) works because the field is static.
        for (Class<?> c : Packets.class.getDeclaredClasses())
            if (CustomPacketPayload.class.isAssignableFrom(c)) {
                var type = (CustomPacketPayload.Type<?>) c.getField("TYPE").get(null);
                assertNotNull(PayloadRegistrar.get(type.id()), c.getSimpleName());
            }
        assertEquals("key.syvalio.open_tablet", ClientEvents.OPEN_TABLET.getName());
        ItemStack dyed = tab.getDisplayItems().get(4);
        // The tint at layer 0 is expected to be the stack's dyed colour with the alpha byte forced
        // full, e.g. rgb 0x336699 gives 0xFF336699; the fifth tab entry must carry DYED_COLOR or
        // this line throws.
        assertEquals(0xFF000000 | dyed.get(DataComponents.DYED_COLOR).rgb(), RegisterColorHandlersEvent.Item.tint(dyed, 0));
        assertEquals(1f, ItemProperties.getProperty(dyed.getItem(), SyvaLio.id("dyed")).unclampedCall(dyed, null, null, 0));
        // Order matters here: the server config must be registered before the client config.
        assertEquals(List.of(ModConfig.Type.SERVER, ModConfig.Type.CLIENT),
                host.container.getConfigs().stream().map(ModConfig::getType).toList());
    }

    /** J02: using the phone opens the tablet screen; it closes when no device is carried. */
    @Test
    void usingThePhoneOpensTheDevice() throws Exception {
        Start host = TestGame.run("join opener", "as opener", "give syvalio:phone", "use", "tick 2");
        assertInstanceOf(TabletScreen.class, host.mc.screen);
        // Clearing the inventory leaves no device carried, and five ticks give the client time to
        // close the screen.
        host.command("clear");
        host.command("tick 5");
        assertNull(host.mc.screen);
    }
}
