/*
 * Gives the phone the tablet's use and block-click behaviour, but with hasKeys false, so sneak-use
 * opens the tablet screen instead of quick link. Its tooltip has no key count and no sneak line.
 */
package fr.syvalio.item;

import fr.syvalio.client.ClientHooks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.fml.loading.FMLEnvironment;

/** A Link Tablet without keys: using it always opens the tablet screen. */
public class PhoneItem extends LinkTabletItem {

    public PhoneItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean hasKeys() {
        // False also makes Tablets.isTablet reject the phone, so findTablet skips it while
        // Tablets.find still returns it.
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.syvalio.phone.tooltip").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.syvalio.link_tablet.tooltip.use").withStyle(ChatFormatting.GOLD));
        if (FMLEnvironment.dist.isClient()) {
            tooltip.add(Component.translatable("item.syvalio.link_tablet.tooltip.key", ClientHooks.openKeyName())
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
