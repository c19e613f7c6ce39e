/*
 * Opens the tablet screen, either on its home app or straight into the LINK app. Each path first
 * sends RequestSync, so the screen is refreshed from a new sync.
 */
package fr.syvalio.client;

import fr.syvalio.network.Packets;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ClientHooks {

    private ClientHooks() {
    }

    public static Component openKeyName() {
        return ClientEvents.OPEN_TABLET.getTranslatedKeyMessage();
    }

    public static void openTablet() {
        Net.send(new Packets.RequestSync());
        Minecraft.getInstance().setScreen(new TabletScreen(TabletScreen.App.HOME));
    }

    /**
     * Falls back to the home screen while the phone is in use, or when LINK is not installed (with
     * a notice to install it). Quick link starts only after the screen is set.
     */
    public static void openQuickLink() {
        if (AppStore.phoneInUse()) {
            openTablet();
            return;
        }
        if (!AppStore.isInstalled(TabletScreen.App.LINK)) {
            openTablet();
            ClientPhoneState.notice(Tr.t("ui.locked.install", TabletScreen.App.LINK.title()));
            return;
        }
        Net.send(new Packets.RequestSync());
        TabletScreen screen = new TabletScreen(TabletScreen.App.LINK);
        Minecraft.getInstance().setScreen(screen);
        screen.startQuickLink();
        if (ClientPhoneState.jammed)
            ClientPhoneState.notice(Tr.t("notice.jammed"));
    }
}
