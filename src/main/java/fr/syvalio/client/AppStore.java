/*
 * Tracks which tablet apps the signed-in account has installed or seen, and keeps that list in a
 * per-account text file. Most queries first call load(), which reads the file only when the
 * account changes, and every change goes through save(), which writes the file off the main
 * thread. Installing is timed: install() records a start, progress() derives the gauge from
 * elapsed time, and installing() finishes the job once the gauge is full. Demo mode and the
 * everything flag bypass the stored list entirely.
 */
package fr.syvalio.client;

import fr.syvalio.SyvaLio;
import fr.syvalio.compat.GarageCompat;
import fr.syvalio.item.Tablets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/**
 * Applis du Store, par compte et enregistrées localement : installation, mise au compte et
 * dé-installation. Accueil, réglages et le Store lui-même ne se téléchargent pas.
 */
public final class AppStore {

    /** Les trois ancres du tiroir, jamais téléchargeables. */
    static final Set<TabletScreen.App> BUILT_IN = EnumSet.of(
            TabletScreen.App.HOME, TabletScreen.App.SETTINGS, TabletScreen.App.STORE);

    /** Déjà au compte à la création. */
    static final List<TabletScreen.App> PREINSTALLED = List.of(
            TabletScreen.App.MESSAGES, TabletScreen.App.CONTACTS, TabletScreen.App.CAMERA,
            TabletScreen.App.GALLERY);

    /** Les applis téléchargeables, dans l'ordre d'affichage. */
    static final List<TabletScreen.App> OFFER = List.of(
            TabletScreen.App.MESSAGES, TabletScreen.App.CALLS, TabletScreen.App.CAMERA,
            TabletScreen.App.GALLERY, TabletScreen.App.MUSIC, TabletScreen.App.CONTACTS,
            TabletScreen.App.LINK, TabletScreen.App.STATIONS, TabletScreen.App.SCHEMATICS,
            TabletScreen.App.GARAGE, TabletScreen.App.SKILLS, TabletScreen.App.QUESTS,
            TabletScreen.App.SUBMARINE, TabletScreen.App.SNAKE);

    /**
     * Ajoutées sans passer par le Store dès qu'elles deviennent disponibles, une seule fois.
     * L'appli reste retirable ensuite.
     */
    static final Set<TabletScreen.App> AUTO_INSTALLED = EnumSet.of(
            TabletScreen.App.SKILLS, TabletScreen.App.QUESTS, TabletScreen.App.SUBMARINE);

    /** Durée d'une installation, en millisecondes. */
    static final long INSTALL_MS = 1200L;

    /**
     * Account whose list is currently held; null until the first load, and save() does nothing
     * while it is null.
     */
    private static UUID owner;
    private static final Set<TabletScreen.App> installed = EnumSet.noneOf(TabletScreen.App.class);

    /** Applis connues du Store (téléchargées ou vues). */
    private static final Set<TabletScreen.App> seen = EnumSet.noneOf(TabletScreen.App.class);

    /**
     * At most one installation runs at a time; null means none is running.
     */
    private static TabletScreen.App installing;
    private static long installStart;
    /**
     * When set, every existing app counts as installed, nothing counts as new, and nothing is
     * saved.
     */
    static boolean everything;
    /**
     * Used only in demo mode: null means every existing app counts as installed.
     */
    static Set<TabletScreen.App> demoInstalled;

    private AppStore() {}

    /** L'appli existe-t-elle dans ce monde ? Selon les données disponibles et les mods présents. */
    private static boolean exists(TabletScreen.App a) {
        if (a == TabletScreen.App.SKILLS) return SkillsData.any();
        if (a == TabletScreen.App.QUESTS) return QuestsData.available();
        if (a == TabletScreen.App.SUBMARINE)
            return ClientPhoneState.demo || SubmarineInfo.available();
        // seulement si le joueur n'a pas déjà un téléphone en main
        if (a == TabletScreen.App.LINK) return !phoneInUse();
        // Only GARAGE needs the demo or the compat check; any other app not matched above always
        // exists.
        return a != TabletScreen.App.GARAGE
                || ClientPhoneState.demo || GarageCompat.available();
    }

    /** Le joueur a-t-il déjà un téléphone (et non une tablette) ? */
    static boolean phoneInUse() {
        // Demo mode answers from a flag instead of looking at the player's inventory.
        if (ClientPhoneState.demo) return ClientPhoneState.demoPhone;
        ItemStack t = Tablets.find(Minecraft.getInstance().player);
        return !t.isEmpty() && !Tablets.isTablet(t);
    }

    /** Les applis téléchargeables que ce monde connaît. */
    static List<TabletScreen.App> offer() {
        // Filtering keeps OFFER's display order and drops apps that do not exist in this world.
        return OFFER.stream().filter(AppStore::exists).toList();
    }

    static String description(TabletScreen.App a) {
        // HOME, SETTINGS, STORE and any other app without a case get no blurb text.
        return switch (a) {
            case MESSAGES -> Tr.t("ui.store.blurb.messages");
            case CALLS -> Tr.t("ui.store.blurb.calls");
            case CAMERA -> Tr.t("ui.store.blurb.camera");
            case GALLERY -> Tr.t("ui.store.blurb.gallery");
            case CONTACTS -> Tr.t("ui.store.blurb.contacts");
            case LINK -> Tr.t("ui.store.blurb.link");
            case MUSIC -> Tr.t("ui.store.blurb.music");
            case SNAKE -> Tr.t("ui.store.blurb.snake");
            case STATIONS -> Tr.t("ui.store.blurb.stations");
            case SCHEMATICS -> Tr.t("ui.store.blurb.schematics");
            case GARAGE -> Tr.t("ui.store.blurb.garage");
            case SKILLS -> Tr.t("ui.store.blurb.skills");
            case QUESTS -> Tr.t("ui.store.blurb.quests");
            case SUBMARINE -> Tr.t("ui.store.blurb.submarine");
            default -> "";
        };
    }

    /** Une appli par ligne : préfixe «+» si installée, «=» si seulement vue. */
    private static Path file(UUID id) {
        return ClientPaths.apps().resolve(id + ".txt");
    }

    /** Charge la liste du compte connecté (une fois par compte). */
    private static void load() {
        // The list is reloaded only when the profile id differs from owner; owner starts null, so
        // the first call always reads.
        UUID me = Minecraft.getInstance().getUser().getProfileId();
        if (me.equals(owner)) return;
        owner = me;
        // Both sets are cleared first so apps from the previous account cannot carry over.
        installed.clear();
        seen.clear();
        try {
            Path f = file(me);
            // A missing file seeds the preinstalled apps; the file is created only at the next
            // save().
            if (!Files.exists(f)) {
                // Premier lancement du compte : les applis de base passent pour téléchargées.
                installed.addAll(PREINSTALLED);
                seen.addAll(PREINSTALLED);
                return;
            }
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                // A line needs a prefix character plus at least one name character.
                if (line.length() < 2) continue;
                TabletScreen.App a;
                try {
                    // The first character is the prefix; for example, "+CAMERA" becomes installed
                    // and seen, while "=MUSIC" becomes seen only.
                    a = TabletScreen.App.valueOf(line.substring(1).trim());
                } catch (IllegalArgumentException ignored) {
                    continue; // nom inconnu : ignoré
                }
                if (line.charAt(0) == '+') installed.add(a);
                seen.add(a);
            }
        } catch (IOException e) {
            // A read failure keeps whatever was parsed so far, and owner is already set, so the
            // read is not retried for this account.
            SyvaLio.LOGGER.warn("Liste des applis illisible", e);
        }
    }

    /** Réécrit la liste du compte, en arrière-plan sur l'IO des photos. */
    private static void save() {
        if (everything || owner == null) return;
        List<String> lines = new ArrayList<>();
        // Walking OFFER writes lines in display order and never writes built-in apps.
        for (TabletScreen.App a : OFFER) {
            if (installed.contains(a)) lines.add("+" + a.name());
            else if (seen.contains(a)) lines.add("=" + a.name());
        }
        Path f = file(owner);
        // The lines are built on the calling thread, so the background task writes that state even
        // if the sets change afterwards.
        PhotoLibrary.IO.execute(() -> {
            try { Files.createDirectories(f.getParent());
                Files.write(f, lines, StandardCharsets.UTF_8);
            } catch (IOException e) {
                SyvaLio.LOGGER.warn("Liste des applis non enregistrée", e);
            }
        });
    }

    /** L'appli est-elle au compte ? */
    public static boolean isInstalled(TabletScreen.App a) {
        // Existence is checked first, so LINK reads as not installed while a phone is in use, even
        // if it was downloaded.
        if (!exists(a)) return false;
        if (BUILT_IN.contains(a) || everything) return true;
        if (ClientPhoneState.demo) return demoInstalled == null || demoInstalled.contains(a);
        load();
        // Every query gives newly available auto-installed apps a chance to be added.
        autoInstall();
        return installed.contains(a);
    }

    /** Les applis gagnées dans le jeu deviennent au compte sans cérémonie — une seule fois,
     *  jamais une appli que le joueur a retirée lui-même. */
    private static void autoInstall() {
        boolean added = false;
        for (TabletScreen.App a : AUTO_INSTALLED) {
            // Checking seen rather than installed keeps an app the player removed from being added
            // again, because removal leaves it seen.
            if (!seen.contains(a) && exists(a)) {
                installed.add(a);
                seen.add(a);
                added = true;
            }
        }
        // The file is rewritten only when something was actually added.
        if (added) save();
    }

    /** Nouveauté : ni téléchargée au compte, ni jamais vue. */
    static boolean isNew(TabletScreen.App a) {
        // In demo mode with a demo list, only LINK is flagged as new.
        if (ClientPhoneState.demo) return demoInstalled != null && a == TabletScreen.App.LINK;
        if (everything) return false;
        load();
        return !seen.contains(a) && !installed.contains(a);
    }

    /** Toutes les applis disponibles passent pour vues. */
    static void markSeen() {
        if (everything || ClientPhoneState.demo) return;
        load();
        // Skipping the save when nothing is new avoids rewriting the file every time the Store is
        // opened.
        if (seen.containsAll(offer())) return; // rien de nouveau
        seen.addAll(offer());
        save();
    }

    /** Lance une installation ; la jauge la pousse jusqu'au bout, puis l'appli est au compte. */
    static void install(TabletScreen.App a) {
        // A request is ignored while another installation is running or if the app is already
        // installed.
        if (isInstalled(a) || installing != null) return;
        installing = a;
        installStart = System.currentTimeMillis();
    }

    /** Dé-installe (sans effet sur les ancres : Accueil, Réglages et le Store restent). */
    static void uninstall(TabletScreen.App a) {
        if (BUILT_IN.contains(a)) return;
        load();
        // remove() returns false for an app that was not installed, so no save is made in that
        // case.
        if (installed.remove(a)) save();
    }

    /** L'installation en cours — la terminer met l'appli au compte. */
    static TabletScreen.App installing() {
        // Completion happens lazily when this is polled; for example, at 600 ms progress is 0.5,
        // and from 1200 ms onward the app is added and null is returned.
        if (installing != null && progress() >= 1f) {
            load();
            installed.add(installing);
            seen.add(installing); // le téléchargement vaut consultation
            installing = null;
            save();
        }
        return installing;
    }

    static float progress() {
        // Elapsed time is divided by INSTALL_MS and capped at 1; for example, 1800 ms gives 1.5,
        // which is clamped to 1.
        return installing == null ? 0f
                : Math.min(1f, (System.currentTimeMillis() - installStart) / (float) INSTALL_MS);
    }

    /** Met toutes les applis au compte. */
    public static void installAll() {
        load();
        // Adds the whole OFFER list without checking exists(); save() is still skipped when
        // everything is set.
        installed.addAll(OFFER);
        seen.addAll(OFFER);
        save();
    }
}
