/*
 * Defines how the tablet item behaves and serves as the base class for PhoneItem. Using it in the
 * air only opens a screen on the client; the server just reports success. A sneaking click on a
 * block that DeepSeasCompat accepts as a barometer, while that compat is on, makes the server link
 * the submarine through SubmarineService. hasKeys decides whether sneak-use offers the quick link
 * screen, and subclasses override it. The tooltip reads the key count from the BINDINGS component.
 */
package fr.syvalio.item;

import fr.syvalio.client.ClientHooks;
import fr.syvalio.compat.Compat;
import fr.syvalio.compat.DeepSeasCompat;
import fr.syvalio.data.TabletBindings;
import fr.syvalio.registry.ModComponents;
import fr.syvalio.server.SubmarineService;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLEnvironment;

/** The multi-key tablet. Crouch + use opens the quick link screen; use opens the tablet screen. Crouch + use on a
 *  DeepSeas barometer links the submarine. */
public class LinkTabletItem extends Item {

    public LinkTabletItem(Properties properties) {
        super(properties);
    }

    /**
     * Subclasses that return false lose the quick link screen, and Tablets.isTablet rejects them.
     */
    public boolean hasKeys() {
        return true;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Screens exist only on the client. sidedSuccess gives SUCCESS there and CONSUME on the
        // server, so both sides agree the use was handled.
        if (level.isClientSide) {
            if (hasKeys() && player.isSecondaryUseActive()) ClientHooks.openQuickLink();
            else ClientHooks.openTablet();
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Player player = ctx.getPlayer();
        // All four conditions must hold; otherwise PASS lets the click go on to other handling.
        if (player != null && player.isSecondaryUseActive() && Compat.DEEP_SEAS.on()
                && DeepSeasCompat.isBarometer(ctx.getLevel().getBlockState(ctx.getClickedPos()))) {
            // Linking runs only on the server-side player and level. The client still returns
            // success below so that its result matches the server's.
            if (player instanceof ServerPlayer sp && ctx.getLevel() instanceof ServerLevel level) {
                SubmarineService.link(sp, level, ctx.getClickedPos());
            }
            return InteractionResult.sidedSuccess(ctx.getLevel().isClientSide);
        }
        return InteractionResult.PASS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // A stack without the component counts as 0 keys.
        TabletBindings bindings = stack.getOrDefault(ModComponents.BINDINGS.get(), TabletBindings.EMPTY);
        tooltip.add(Component.translatable("item.syvalio.link_tablet.tooltip.keys", bindings.keys().size()).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.syvalio.link_tablet.tooltip.use").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("item.syvalio.link_tablet.tooltip.sneak").withStyle(ChatFormatting.GOLD));
        // ClientHooks is only reached on the physical client, so a dedicated server building this
        // tooltip never touches it.
        if (FMLEnvironment.dist.isClient()) {
            tooltip.add(Component.translatable("item.syvalio.link_tablet.tooltip.key", ClientHooks.openKeyName())
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
