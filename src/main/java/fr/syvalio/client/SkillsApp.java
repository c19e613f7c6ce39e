/*
 * Draws the skills tab of the tablet from the state that SkillsData prepares. draw calls layout
 * only when its cache key changes: SkillsData.version, the chosen tab, scroll, phone mode or the
 * screen rectangle. layout fills the positions, the truncated strings and the click regions,
 * through message, layoutPuffish or layoutPlayerEx. drawPuffish and drawPlayerEx then only read
 * those fields. Clicks run TabletUi.Hit callbacks that change tab and scroll or call the
 * SkillsData open methods, and the next draw sees the changed key and rebuilds.
 */
package fr.syvalio.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

// App "Compétences" : un onglet par mod présent (Pufferfish's Skills, PlayerEx), avec
// son bouton d'ouverture en pied. Pufferfish's Skills : liste défilante des catégories
// (niveau, barre d'XP, points libres) ; cliquer une ligne ouvre l'arbre de cette
// catégorie. PlayerEx : niveau, points, remboursements et grille des attributs.
final class SkillsApp extends TabletApp {
    /**
     * These indices also index tabLabel, tabX and tabW, so they must stay 0 and 1.
     */
    private static final int TAB_PUFFISH = 0;
    private static final int TAB_PLAYEREX = 1;

    // Hauteur d'une ligne-catégorie, et son pas (la ligne + 2 px d'air).
    private static final int ROW_H = 26;
    private static final int ROW_STEP = 28;

    // Onglet choisi (-1 : aucun encore), et première catégorie affichée (molette).
    // Un onglet dont le mod n'est plus là retombe sur celui qui existe.
    int tab = -1;
    int scroll;

    /**
     * These sentinels can never match real values (scroll is never negative), so the first draw
     * always runs layout.
     */
    private int builtVersion = Integer.MIN_VALUE;
    private int builtTab = -1;
    private int builtScroll = -1;
    private int builtSX;
    private int builtSY;
    private int builtSW;
    private int builtSH;
    private boolean builtPhone;
    /**
     * Click regions are computed once per layout and replayed into s.hits on every draw; layout
     * clears the list before refilling it.
     */
    private final List<TabletUi.Hit> cachedHits = new ArrayList<>();

    // — Géométrie préparée —----------------------------------------------------
    private boolean bothTabs;
    private int top;
    private int bottom;
    private int x0;
    private int w;

    private final String[] tabLabel = new String[2];
    private final int[] tabX = new int[2];
    private final int[] tabW = new int[2];
    private int tabY;

    private String footLabel = "";
    private int footX;
    private int footY;
    private int footW;

    // Message (titre + indice replié), jusqu'à 3 lignes ; si lineCount > 0, il
    // remplace le contenu de l'onglet.
    private final String[] lines = new String[3];
    private int lineCount;
    private int linesY;

    // Onglet Pufferfish's Skills.
    private String header = "";
    private int headerY;
    private int rowsTop;
    private int first;
    private int shown;
    private int rowX;
    private int rowW;
    // Titres déjà tronqués (remplis au layout).
    private final String[] rowTitle = new String[SkillsData.MAX_CATEGORIES];
    private int barX;
    private int barW;
    private int scrollBarX;
    private int scrollBarH;
    private int thumbY;
    private int thumbH;
    private boolean scrollBar;

    // Onglet PlayerEx : fiche préparée (grille de 3 colonnes, 2 sur téléphone).
    private String pxLevel = "";
    private String pxPoints = "";
    private String pxRefunds = "";
    private int pxY;
    private int cellCols;
    private int cellW;
    private int cellsTop;
    // Noms d'attribut tronqués (remplis à la construction de la fiche).
    private final String[] cellName = new String[8];

    SkillsApp(TabletScreen s) {
        super(s);
    }

    @Override
    void reset() {
        // Only the scroll is reset, so reopening the app keeps the last chosen tab.
        scroll = 0;
    }

    // L'onglet choisi s'il existe encore ; sinon le meilleur disponible (défaut Puffish).
    private int currentTab() {
        boolean puffish = SkillsData.puffish();
        boolean playerEx = SkillsData.playerEx();
        // A tab still set to -1, or one whose mod has gone, fails this test and falls through to
        // the fallback.
        if (tab == TAB_PUFFISH && puffish || tab == TAB_PLAYEREX && playerEx) return tab;
        // Pufferfish's Skills wins when present; otherwise PlayerEx is chosen, even when neither
        // mod is present.
        tab = puffish ? TAB_PUFFISH : TAB_PLAYEREX;
        return tab;
    }

    @Override
    boolean scrolled(double px, int dir) {
        if (currentTab() != TAB_PUFFISH) return false;
        // A positive dir moves towards the first row, and scroll never drops below 0. The upper
        // bound is not checked here: layoutPuffish clamps scroll to the last full page on the next
        // layout.
        scroll = Math.max(0, scroll - dir);
        return true;
    }

    @Override
    void draw(GuiGraphics g) {
        int tabIndex = currentTab();
        // Any difference in the cache key rebuilds the geometry and the hit list; otherwise the
        // frame reuses the prepared fields.
        if (builtVersion != SkillsData.version || builtTab != tabIndex
                || builtScroll != scroll
                || builtPhone != s.phone || builtSX != s.SX || builtSY != s.SY
                || builtSW != s.SW || builtSH != s.SH) {
            layout(tabIndex);
        }
        // Background runs from areaTop to the bottom of the screen, with a faint 1-px line on its
        // top edge.
        g.fill(s.SX, top, s.SX + s.SW, s.SY + s.SH, 0xFF1D2025);

        g.fill(s.SX, top, s.SX + s.SW, top + 1, 0x30FFFFFF);

        if (bothTabs) {
            for (int i = 0; i < 2; i++) {
                button(g, tabLabel[i], tabX[i], tabY, tabW[i], 16, i == tabIndex);
            }
        }

        // A prepared message takes the place of the whole tab body; the tab row and the foot
        // button are still drawn.
        if (lineCount > 0) {
            for (int i = 0; i < lineCount; i++) {
                g.drawString(font, lines[i], x0 + 2, linesY + i * 11,
                        i == 0 ? 0xFFE6E2D6 : 0xFFA8A69C, false);
            }
        } else if (tabIndex == TAB_PUFFISH) {
            drawPuffish(g);
        } else {
            drawPlayerEx(g);
        }

        // Bouton du pied (absent si le mod est illisible).
        if (!footLabel.isEmpty())
            button(g, footLabel, footX, footY, footW, 18, true);

        // The regions are copied rather than rebuilt, so a frame without a layout still has
        // working clicks.
        int hitCount = cachedHits.size();
        for (int i = 0; i < hitCount; i++) s.hits.add(cachedHits.get(i));
    }

    private void drawPuffish(GuiGraphics g) {
        // En-tête : points libres, teinté s'il reste des points à dépenser.
        g.drawString(font, header, x0 + 2, headerY,
                SkillsData.pending > 0 ? 0xFFFF7A66 : 0xFFE3B357, false);

        // Rows cover categories first to first + shown - 1; rowTitle is indexed by the absolute
        // category, not by the visible row.
        for (int k = 0; k < shown; k++) {
            int i = first + k;
            SkillsData.Category c = SkillsData.categories[i];
            int y = rowsTop + k * ROW_STEP;
            // Hover is tested live each frame, so it is not part of the cache key.
            boolean hover = s.inside(rowX, y, rowW, ROW_H);
            slate(g, rowX, y, rowW, ROW_H, hover);

            icon(g, c, rowX + 5, y + 5);
            g.drawString(font, rowTitle[i], rowX + 26, y + 4, 0xFFE6E2D6, false);
            // The points text is right-aligned 6 px from the row edge, and is red while points
            // remain.
            int pw = font.width(c.pointsText);
            g.drawString(font, c.pointsText, rowX + rowW - 6 - pw, y + 4,
                    c.pointsLeft > 0 ? 0xFFFF7A66 : 0xFFA8A69C, false);

            if (c.hasXp) {
                int ly = y + 15;
                g.drawString(font, c.levelText, rowX + 26, ly, 0xFFE3B357, false);
                // Barre d'XP (4 px) : piste sombre, remplissage vert une fois pleine.
                int bx = barX;
                int bw = barW;
                g.fill(bx, ly + 2, bx + bw, ly + 6, 0xFF101114);
                // The fill width is barW times progress, e.g. barW 40 and progress 0.5 give 20 px;
                // it turns green only at progress 1.
                g.fill(bx, ly + 2, bx + Math.round(bw * c.progress), ly + 6,
                        c.progress >= 1f ? 0xFF74C25A : 0xFFE3B357);
                if (!c.xpText.isEmpty())
                    g.drawString(font, c.xpText, bx + bw + 5, ly, 0xFFA8A69C, false);
            }
        }

        // Curseur de scroll.
        if (scrollBar) {
            // The track spans the visible rows; thumbY and thumbH come from layoutPuffish.
            g.fill(scrollBarX, rowsTop, scrollBarX + 3, rowsTop + scrollBarH, 0xFF15171B);
            g.fill(scrollBarX, thumbY, scrollBarX + 3, thumbY + thumbH, 0xFFE3B357);
        }
    }

    private void drawPlayerEx(GuiGraphics g) {
        SkillsData.PlayerEx sheet = SkillsData.playerEx;
        g.drawString(font, pxLevel, x0 + 2, pxY, 0xFFE3B357, false);
        g.drawString(font, pxPoints, x0 + 2, pxY + 12,
                sheet.points > 0 ? 0xFFFF7A66 : 0xFFA8A69C, false);
        if (!pxRefunds.isEmpty())
            g.drawString(font, pxRefunds, x0 + 2, pxY + 23, 0xFFA8A69C, false);

        // Grille des attributs : nom à gauche, valeur à droite.
        int cellH = 20;
        // Cells fill row by row: with 3 columns, attribute 4 lands in column 1 of row 1, at x0 +
        // cellW + 4 and cellsTop + 22.
        for (int i = 0; i < SkillsData.attributeCount; i++) {
            int cx = x0 + (i % cellCols) * (cellW + 4);
            int cy = cellsTop + (i / cellCols) * (cellH + 2);
            slate(g, cx, cy, cellW, cellH, false);
            g.drawString(font, cellName[i], cx + 6, cy + 6, 0xFFE6E2D6, false);
            // A missing value shows "-", the same fallback layoutPlayerEx used when measuring the
            // room for the name.
            String v = sheet.valueTexts[i] == null ? "-" : sheet.valueTexts[i];
            g.drawString(font, v, cx + cellW - 6 - font.width(v), cy + 6, 0xFFE3B357, false);
        }
    }

    // — Géométrie —--------------------------------------------------------------

    private void layout(int tabIndex) {
        // The key is stored first; builtScroll alone is stored at the end, after layoutPuffish may
        // have clamped scroll.
        builtVersion = SkillsData.version;
        builtTab = tabIndex;
        builtPhone = s.phone;
        builtSX = s.SX;
        builtSY = s.SY;
        builtSW = s.SW;
        builtSH = s.SH;
        cachedHits.clear();
        // Clearing lineCount keeps an old message from hiding content that can now be shown.
        lineCount = 0;

        top = s.areaTop();
        bottom = s.areaBottom();
        x0 = s.SX + 6;
        w = s.SW - 12;
        bothTabs = SkillsData.puffish() && SkillsData.playerEx();

        int y = top + 4;
        // Rangée d'onglets, seulement si les deux mods sont là ; libellés tronqués à
        // leur largeur.
        if (bothTabs) {
            tabLabel[0] = "Pufferfish's Skills";
            tabLabel[1] = "PlayerEx";
            // Two equal tabs with a 4-px gap: w = 200 gives tw = 98, with tabs at x0 and x0 + 102.
            int tw = (w - 4) / 2;
            tabY = y;
            for (int i = 0; i < 2; i++) {
                tabX[i] = x0 + i * (tw + 4);
                tabW[i] = tw;
                tabLabel[i] = s.fit(tabLabel[i], tw - 6);
                // A copy of the loop index, so each lambda keeps its own tab.
                final int pick = i;
                cachedHits.add(new TabletUi.Hit(tabX[i], tabY, tw, 16,
                        () -> {
                            // Changing tab also resets scroll; both differ from the cache key, so
                            // the next draw rebuilds.
                            tab = pick;
                            scroll = 0;
                        }));
            }
            y += 22;
        }

        // Bouton pied : pleine largeur sur téléphone, à la taille du libellé sinon.
        footY = bottom - 22;
        // The foot button sits 22 px above the bottom of the area; layoutPuffish stops its rows
        // above it.
        boolean puffish = tabIndex == TAB_PUFFISH;
        footLabel = puffish ? Tr.t("ui.skills.open_tree") : Tr.t("ui.skills.open_sheet");
        // Off the phone, the width is the label plus 24 px, right-aligned: a 60-px label gives an
        // 84-px button ending at x0 + w.
        footW = s.phone ? w : Math.min(w, font.width(footLabel) + 24);
        footX = s.phone ? x0 : x0 + w - footW;
        // Mod trouvé mais illisible : message précis, et pas de bouton d'ouverture.
        boolean broken = puffish ? SkillsData.puffishBroken : SkillsData.playerExBroken;
        // With an unreadable mod the label is emptied and no region is added, so the button is
        // neither drawn nor clickable.
        if (broken) {
            footLabel = "";
        } else {
            cachedHits.add(new TabletUi.Hit(footX, footY, footW, 18,
                    puffish ? () -> SkillsData.openPuffish(null) : SkillsData::openPlayerEx));
        }

        if (broken) {
            message(y, Tr.t("ui.skills.unsupported", puffish ? "Pufferfish's Skills" : "PlayerEx"),
                    Tr.t("ui.skills.unsupported_hint"));
        } else if (puffish) {
            if (SkillsData.categoryCount == 0) {
                message(y, Tr.t("ui.skills.no_category"),
                        Tr.t("ui.skills.no_category_hint"));
            } else {
                layoutPuffish(y);
            }
        } else if (!SkillsData.playerExReady) {
            message(y, Tr.t("ui.skills.px.waiting"), "");
        } else {
            layoutPlayerEx(y);
        }
        // Recorded after any clamping, so a clamped scroll does not trigger another layout on the
        // next frame.
        builtScroll = scroll;
    }

    private void message(int y, String title, String hint) {
        linesY = y + 6;
        lineCount = 0;
        // The title is truncated to one line; the wrapped hint fills the rest, so at most two hint
        // lines fit in the three slots.
        lines[lineCount++] = s.fit(title, w - 4);
        if (!hint.isEmpty()) {
            for (FormattedCharSequence line : font.split(Component.literal(hint), w - 4)) {
                // Wrapped lines past the third slot are dropped.
                if (lineCount == lines.length) break;
                StringBuilder sb = new StringBuilder();
                // Flattens the styled line into a plain string, code point by code point; styling
                // is lost.
                line.accept((idx, style, cp) -> {
                    sb.appendCodePoint(cp);
                    return true;
                });
                lines[lineCount++] = sb.toString();
            }
        }
    }

    private void layoutPuffish(int y) {
        header = SkillsData.totalLeftText;
        headerY = y + 2;
        rowsTop = y + 14;
        int count = SkillsData.categoryCount;
        // Rows that fit between rowsTop and 4 px above the foot button; the +2 counts the last
        // row, which has no gap after it. A span of 110 px gives 112 / 28 = 4 rows, and always at
        // least 1.
        int rows = Math.max(1, ((bottom - 22) - 4 - rowsTop + 2) / ROW_STEP);
        // The highest first row that still fills a page; an empty scroll range gives 0.
        int max = Math.max(0, count - rows);
        if (scroll > max) scroll = max;
        first = scroll;
        shown = Math.min(rows, count - first);
        scrollBar = count > rows;
        rowX = x0;
        // With a scrollbar, rows leave 6 px on the right for the 3-px track at x0 + w - 3.
        rowW = scrollBar ? w - 6 : w;
        scrollBarX = x0 + w - 3;
        scrollBarH = rows * ROW_STEP - 2;
        // The thumb is proportional to the visible share and at least 8 px. With 4 rows of 10 and
        // scrollBarH 110, thumbH is 44. max is 6, so first 3 puts the thumb 66 * 3 / 6 = 33 px
        // down.
        thumbH = Math.max(8, scrollBarH * rows / Math.max(1, count));
        thumbY = rowsTop + (max == 0 ? 0 : (scrollBarH - thumbH) * first / max);

        // Colonnes de la ligne : niveau, barre, XP. Les largeurs du niveau et de l'XP
        // sont mesurées sur toutes les catégories, pas seulement la page visible.
        int levelW = 0;
        int xpW = 0;
        // Measured over every category so that the columns do not move while scrolling.
        for (int i = 0; i < count; i++) {
            levelW = Math.max(levelW, font.width(SkillsData.categories[i].levelText));
            xpW = Math.max(xpW, font.width(SkillsData.categories[i].xpText));
        }
        // The bar starts after the 26-px icon column, the widest level text and a 6-px gap.
        barX = rowX + 26 + levelW + 6;
        // The bar takes what is left before the widest XP text and a 5-px gap, and is at least 16
        // px wide.
        barW = Math.max(16, (rowX + rowW - 6) - xpW - 5 - barX);
        if (barX + barW > rowX + rowW - 6) {
            // Pas la place : la barre se réduit (8 px au moins).
            barW = Math.max(8, (rowX + rowW - 6) - barX);
        }
        // Titles are fitted for every category, not just the visible page, in the room left after
        // the icon column, the points text and two 6-px margins.
        for (int i = 0; i < count; i++) {
            SkillsData.Category c = SkillsData.categories[i];
            rowTitle[i] = s.fit(c.title,
                    rowW - 26 - 6 - font.width(c.pointsText) - 6);
        }
        // Regions exist only for the visible rows; each callback captures its own category id.
        for (int k = 0; k < shown; k++) {
            ResourceLocation id = SkillsData.categories[first + k].id;
            cachedHits.add(new TabletUi.Hit(rowX, rowsTop + k * ROW_STEP, rowW, ROW_H,
                    () -> SkillsData.openPuffish(id)));
        }
    }

    private void layoutPlayerEx(int y) {
        SkillsData.PlayerEx sheet = SkillsData.playerEx;
        pxY = y + 4;
        pxLevel = sheet.levelText;
        pxPoints = sheet.pointsText;
        pxRefunds = sheet.refundsText;
        // The grid starts below two text lines (28 px), or below three (38 px) when a refunds line
        // is shown.
        cellsTop = pxY + (pxRefunds.isEmpty() ? 28 : 38);
        cellCols = s.phone ? 2 : 3;
        // Equal columns with 4-px gaps: w = 200 with 3 columns gives (200 - 8) / 3 = 64 px.
        cellW = (w - 4 * (cellCols - 1)) / cellCols;
        for (int i = 0; i < SkillsData.attributeCount; i++) {
            String v = sheet.valueTexts[i] == null ? "-" : sheet.valueTexts[i];
            // A name gets the cell width minus 6 px of padding on each side, the value text and a
            // 4-px gap; a null name becomes empty. attributeCount never exceeds 8 because
            // SkillsData caps it at the length of values, so cellName cannot overflow.
            cellName[i] = s.fit(sheet.names[i] == null ? "" : sheet.names[i],
                    cellW - 12 - font.width(v) - 4);
        }
    }

    // — Briques visuelles —------------------------------------------------------

    private void slate(GuiGraphics g, int x, int y, int bw, int h, boolean hover) {
        // The tile body, lighter when hovered, with a light top edge and a dark bottom edge.
        g.fill(x, y, x + bw, y + h, hover ? 0xFF434853 : 0xFF353941);
        g.fill(x, y, x + bw, y + 1, 0xFF4A4F58);
        g.fill(x, y + h - 1, x + bw, y + h, 0xFF22252A);
    }

    private void button(GuiGraphics g, String label, int x, int y, int bw, int h, boolean accent) {
        int c = accent ? 0xFF3E7A3A : 0xFF4A4F58;
        // Hover lightens the base colour, and the top edge is lightened from that same colour.
        if (s.inside(x, y, bw, h)) c = TabletScreen.lighten(c);
        g.fill(x, y, x + bw, y + h, c);
        g.fill(x, y, x + bw, y + 1, TabletScreen.lighten(c));
        g.fill(x, y + h - 1, x + bw, y + h, 0xFF000000);
        int lw = font.width(label);
        // The label is centred horizontally and vertically, with a shadow.
        g.drawString(font, label, x + (bw - lw) / 2, y + (h - 8) / 2, 0xFFFFFFFF, true);
    }

    // Icône d'une ligne-catégorie (16 px) : item, texture, ou sprite, sinon une puce.
    private void icon(GuiGraphics g, SkillsData.Category c, int x, int y) {
        // The first non-null form wins: item, then texture, then atlas sprite.
        if (c.iconItem != null) {
            g.renderItem(c.iconItem, x, y);
        } else if (c.iconTexture != null) {
            g.blit(c.iconTexture, x, y, 0f, 0f, 16, 16, 16, 16);
        } else if (c.iconSprite != null) {
            g.blit(x, y, 0, 16, 16, c.iconSprite);
        } else {
            // Ni item, ni texture, ni sprite : une puce neutre plutôt qu'un trou.
            g.fill(x + 3, y + 3, x + 13, y + 13, 0xFFE3B357);
        }
    }
}
