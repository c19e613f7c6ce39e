/*
 * Polls Pufferfish's Skills and PlayerEx from tick(), every tenth client tick while a player and a
 * level exist. Each read goes into a scratch buffer (scratch, pxScratch) and is copied into
 * categories or playerEx, with display texts rebuilt, only when it differs. Every visible change
 * increments version, which SkillsApp compares to decide when to rebuild, and refreshes pending,
 * pendingText and totalLeftText. Notifications are sent only once settled() holds, and a read
 * failure sets a broken flag that nothing here resets, which stops further reads of that mod.
 */
package fr.syvalio.client;

import fr.syvalio.SyvaLio;
import fr.syvalio.compat.Compat;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

// Lecture des mods de compétences (Pufferfish's Skills, PlayerEx) : sondage toutes les
// dix ticks tant que le joueur est en jeu, état préparé pour l'affichage, et
// notifications de montée de niveau ou de points gagnés.
public final class SkillsData {
    // Nombre maximal de catégories lues.
    static final int MAX_CATEGORIES = 32;

    // Lecture toutes les dix ticks.
    private static final int EVERY = 10;

    /** Instantané d'une catégorie de compétences, prêt à afficher. */
    static final class Category {
        /**
         * Identity used to match a category between two reads for notifications.
         */
        ResourceLocation id;
        String title = "";
        boolean hasXp; // Catégorie à niveaux d'XP.

        int level;
        int levelLimit; // 0 = sans plafond de niveau.
        int xp;
        /**
         * A value of 0 or less is shown as a full bar.
         */
        int xpNeeded;

        int pointsLeft;
        int earned; // Total des points gagnés sur cette catégorie.

        // Les trois formes d'icône, par ordre de priorité.
        ItemStack iconItem;
        ResourceLocation iconTexture;
        TextureAtlasSprite iconSprite;

        // Textes préparés au tick pour le rendu.
        String levelText = "";
        String xpText = "";
        String pointsText = "";
        float progress;

        /**
         * Copies only the raw fields; readPuffish recomputes the texts and progress straight
         * after.
         */
        void copyFrom(Category other) {
            id = other.id;
            title = other.title;
            hasXp = other.hasXp;
            level = other.level;
            levelLimit = other.levelLimit;
            xp = other.xp;
            xpNeeded = other.xpNeeded;
            pointsLeft = other.pointsLeft;
            earned = other.earned;
            iconItem = other.iconItem;
            iconTexture = other.iconTexture;
            iconSprite = other.iconSprite;
        }

        /**
         * A null id on the argument always counts as different. Items and sprites are compared by
         * reference, and the texture by equals.
         */
        boolean sameAs(Category other) {
            return other.id != null && other.id.equals(id) && other.title.equals(title)
                    && other.hasXp == hasXp && other.level == level
                    && other.levelLimit == levelLimit && other.xp == xp
                    && other.xpNeeded == xpNeeded && other.pointsLeft == pointsLeft
                    && other.earned == earned && other.iconItem == iconItem
                    && Objects.equals(other.iconTexture, iconTexture)
                    && other.iconSprite == iconSprite;
        }
    }

    /** Fiche PlayerEx du joueur local : niveau, points, remboursements et attributs. */
    static final class PlayerEx {
        int level;
        int points;
        int refunds;

        // Valeurs d'attributs, indexées comme leurs noms.
        final double[] values = new double[8];

        // Textes préparés au tick pour le rendu.
        String levelText = "";
        String pointsText = "";
        String refundsText = "";
        final String[] names = new String[8];
        final String[] valueTexts = new String[8];
    }

    /**
     * Slots are allocated once in the static block; reads overwrite them in place.
     */
    static final Category[] categories = new Category[MAX_CATEGORIES];

    // Tampon de lecture : comparé aux catégories avant d'y être recopié, sans allocation.
    private static final Category[] scratch = new Category[MAX_CATEGORIES];
    /**
     * Only the first categoryCount slots are valid.
     */
    static int categoryCount;

    static final PlayerEx playerEx = new PlayerEx();
    // Tampon de lecture de la fiche, recopié dans playerEx s'il a changé.
    private static final PlayerEx pxScratch = new PlayerEx();
    /**
     * Stays 0 until the first PlayerEx read fetches it, then is capped at 8, the length of the
     * arrays.
     */
    static int attributeCount;
    static boolean playerExReady;

    // Mod présent mais illisible : l'écran l'explique au lieu d'attendre indéfiniment.
    static boolean puffishBroken;
    static boolean playerExBroken;
    // Incrémenté à chaque changement visible ; l'onglet se reconstruit dessus.
    static int version;
    // Points non dépensés des deux mods, et le texte correspondant.
    static int pending;
    static String pendingText = "";
    // Points libres de Pufferfish's Skills (ligne d'en-tête).
    static String totalLeftText = "";
    /**
     * Set after the first poll in a world and cleared by clear(); notifications wait for it.
     */
    private static boolean primed;
    private static int ticks;
    /**
     * Counts every tick in a world, not only the polling ones.
     */
    private static int alive;
    private static final int SETTLE_TICKS = 100;
    /**
     * Compared by reference; starting at null, the first poll always counts as a language change.
     */
    private static Language language;

    static {
        for (int i = 0; i < MAX_CATEGORIES; i++) {
            categories[i] = new Category();
            scratch[i] = new Category();
        }
    }

    private SkillsData() {
    }

    static boolean puffish() {
        return Compat.PUFFISH_SKILLS.client();
    }

    static boolean playerEx() {
        return Compat.PLAYEREX.client();
    }

    public static boolean any() {
        return puffish() || playerEx();
    }

    /**
     * Appelé à chaque tick client : lit les mods toutes les {@link #EVERY} ticks tant que
     * le joueur est en jeu, et vide l'état hors monde. Un changement de langue force la
     * reconstruction des textes.
     */
    public static void tick() {
        // Does nothing at all while neither mod is present.
        if (!any()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            // Hors monde : état oublié, le prochain monde repart de zéro.
            if (primed || categoryCount > 0 || playerExReady) clear();
            return;
        }
        alive++;
        // ticks is never reset, so the polling phase carries over between worlds.
        if (++ticks % EVERY != 0) return;
        Language lang = Language.getInstance();
        boolean langChanged = lang != language;
        language = lang;

        boolean changed = langChanged;
        // A compound assignment always evaluates its right side, so both mods are read even after
        // the first reports a change.
        if (puffish() && !puffishBroken) changed |= readPuffish(langChanged);
        if (playerEx() && !playerExBroken) changed |= readPlayerEx(mc, langChanged);
        if (changed) {
            // Points libres : Pufferfish's Skills d'abord, puis PlayerEx s'il est lu.
            int total = 0;
            // Negative point counts are treated as 0; the Pufferfish's Skills share is kept apart
            // for the header text.
            for (int i = 0; i < categoryCount; i++) total += Math.max(0, categories[i].pointsLeft);
            int puffishLeft = total;
            if (playerExReady) total += Math.max(0, playerEx.points);
            pending = total;
            // Left empty when nothing is pending.
            pendingText = total > 0 ? Tr.n("ui.home.skill_points", total) : "";
            totalLeftText = Tr.n("ui.skills.total_left", puffishLeft);
            version++;
        }
        primed = true;
    }

    // Pas de notification avant SETTLE_TICKS ticks en jeu, ni si les notifications de
    // compétences sont coupées.
    private static boolean settled() {
        // With SETTLE_TICKS at 100, the first 100 ticks in a world send nothing, whatever changes.
        return primed && alive > SETTLE_TICKS && NotifSettings.skillsOn();
    }

    // Oublie l'état lu et remet le compteur de temps en jeu à zéro.
    private static void clear() {
        // Category contents, broken flags and attributeCount are left as they are; only the counts
        // and flags hide them.
        primed = false;
        alive = 0;
        categoryCount = 0;
        playerExReady = false;
        pending = 0;
        pendingText = "";
        version++;
    }

    /**
     * Lit Pufferfish's Skills dans le tampon, puis recopie et prépare les textes si
     * quelque chose a changé. Renvoie vrai si l'état a changé.
     */
    private static boolean readPuffish(boolean rebuild) {
        int count;
        try {
            // Fills scratch and returns how many slots it filled.
            count = PuffishReader.read(scratch);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            SyvaLio.LOGGER.warn(
                    "[SyvaLio] Pufferfish's Skills illisible (version non prise en charge ?) : {}",
                    e.toString());
            // The count drops to 0 and true is returned, so version changes and the tab shows the
            // unsupported message.
            puffishBroken = true;
            categoryCount = 0;
            return true;
        }
        // A new count or a forced rebuild is a change; otherwise each slot is compared with
        // sameAs, which is skipped once a change is found.
        boolean changed = rebuild || count != categoryCount;
        for (int i = 0; i < count; i++) {
            Category next = scratch[i];
            if (changed || !next.sameAs(categories[i])) changed = true;
        }
        if (!changed) return false;

        // Notification par catégorie déjà connue : montée de niveau en priorité, sinon
        // points gagnés.
        if (settled()) {
            for (int i = 0; i < count; i++) {
                Category next = scratch[i];
                for (int j = 0; j < categoryCount; j++) {
                    Category old = categories[j];
                    if (old.id == null || !old.id.equals(next.id)) continue;
                    if (next.hasXp && next.level > old.level) {
                        Notifier.skills(Tr.t("ui.skills.notif.level", next.title, next.level));
                    } else if (next.earned > old.earned) {
                        Notifier.skills(Tr.n("ui.skills.notif.points", next.earned - old.earned, next.title));
                    }
                    // Stops at the first old category with the same id.
                    break;
                }
            }
        }

        // Recopie l'instantané et prépare les textes.
        for (int i = 0; i < count; i++) {
            Category c = categories[i];
            c.copyFrom(scratch[i]);
            // A levelLimit of 0 means no cap, so the category is never at its maximum.
            boolean max = c.hasXp && c.levelLimit > 0 && c.level >= c.levelLimit;
            c.levelText = !c.hasXp ? "" : max
                    ? Tr.t("ui.skills.level_max", c.level)
                    : Tr.t("ui.skills.level", c.level);
            // Au niveau maximal, pas de texte d'XP : la barre est pleine.
            c.xpText = (c.hasXp && !max) ? Tr.t("ui.skills.xp", c.xp, c.xpNeeded) : "";
            // For example, xp 30 of 120 gives 0.25; at the maximum, or with xpNeeded 0 or less,
            // the bar is full.
            c.progress = !c.hasXp ? 0f
                    : max || c.xpNeeded <= 0 ? 1f
                    : Math.min(1f, (float) c.xp / c.xpNeeded);
            c.pointsText = c.pointsLeft > 0
                    ? Tr.n("ui.skills.points_left", c.pointsLeft)
                    : Tr.t("ui.skills.no_points");
        }
        // Updated only after the notifications, which compare against the old count.
        categoryCount = count;
        return true;
    }

    /**
     * Lit la fiche PlayerEx du joueur local. Les noms d'attributs sont relus à la
     * première lecture et au changement de langue. Renvoie vrai si l'état a changé.
     */
    private static boolean readPlayerEx(Minecraft mc, boolean rebuild) {
        PlayerEx next = pxScratch;
        PlayerEx cur = playerEx;
        boolean ok;
        try {
            // Fetched on the first read; forcing rebuild then loads the names.
            if (attributeCount == 0) {
                attributeCount = Math.min(cur.values.length, PlayerExReader.attributeCount());
                rebuild = true;
            }
            // false means no sheet is available this time.
            ok = PlayerExReader.read(next, mc.player);
            if (rebuild) {
                // Names are written straight into playerEx, not the scratch sheet, before any
                // change test.
                for (int i = 0; i < attributeCount; i++) cur.names[i] = PlayerExReader.attributeName(i);
            }
        } catch (LinkageError | RuntimeException e) {
            SyvaLio.LOGGER.warn("[SyvaLio] PlayerEx illisible (version non prise en charge ?) : {}",
                    e.toString());
            // Branche abandonnée : l'écran affiche un message à la place.
            playerExBroken = true;
            playerExReady = false;
            return true;
        }
        if (!ok) {
            // Reports a change only on the read that goes from ready to not ready, so the tab
            // shows the waiting message once.
            boolean was = playerExReady;
            playerExReady = false;
            return was;
        }

        // The first successful read always counts as a change.
        boolean changed = rebuild || !playerExReady
                || next.level != cur.level || next.points != cur.points
                || next.refunds != cur.refunds;
        for (int i = 0; !changed && i < attributeCount; i++) {
            // Double.compare plutôt que != : deux NaN comptent comme égaux.
            changed = Double.compare(next.values[i], cur.values[i]) != 0;
        }
        if (!changed) return false;

        // Pas de notification à la première lecture ni avant stabilisation.
        if (settled() && playerExReady) {
            if (next.level > cur.level) {
                Notifier.skills(Tr.t("ui.skills.notif.px_level", next.level));
            } else if (next.points > cur.points) {
                Notifier.skills(Tr.n("ui.skills.notif.px_points",
                        next.points - cur.points));
            }
        }

        cur.level = next.level;
        cur.points = next.points;
        cur.refunds = next.refunds;
        for (int i = 0; i < attributeCount; i++) {
            double v = next.values[i];
            cur.values[i] = v;
            // Entier sans décimale, sinon une décimale ; "-" si la valeur manque.
            cur.valueTexts[i] = Double.isNaN(v) ? "-"
                    : v == Math.rint(v) ? Long.toString((long) v)
                    : String.format(Locale.ROOT, "%.1f", v);
        }
        cur.levelText = Tr.t("ui.skills.px.level", cur.level);
        cur.pointsText = Tr.n("ui.skills.px.points", cur.points);
        // Empty at 0 refunds; SkillsApp then hides the line and moves the grid up.
        cur.refundsText = cur.refunds > 0 ? Tr.n("ui.skills.px.refunds", cur.refunds) : "";
        playerExReady = true;
        return true;
    }

    /**
     * Ouvre l'arbre de Pufferfish's Skills : null pour l'arbre sans catégorie précise,
     * sinon celui de la catégorie donnée.
     */
    static void openPuffish(ResourceLocation category) {
        try {
            // Failures are logged and shown as a notice instead of being thrown to the caller.
            PuffishReader.open(category);
        } catch (LinkageError | RuntimeException e) {
            SyvaLio.LOGGER.warn("[SyvaLio] arbre de Pufferfish's Skills : {}", e.toString());
            ClientPhoneState.notice(Tr.t("ui.skills.cannot_open"));
        }
    }

    /** Ouvre la fiche PlayerEx. */
    static void openPlayerEx() {
        try {
            PlayerExReader.open();
        } catch (LinkageError | RuntimeException e) {
            SyvaLio.LOGGER.warn("[SyvaLio] fiche PlayerEx : {}", e.toString());
            ClientPhoneState.notice(Tr.t("ui.skills.cannot_open"));
        }
    }
}
