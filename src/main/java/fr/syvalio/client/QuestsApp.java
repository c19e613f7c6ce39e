/*
 * Draws the tablet's quest pages from the shared snapshot in QuestsData. The chapter and quest
 * fields choose one of three views: the list of chapters, one chapter's quests, or one quest's
 * page. Clicks register hit areas with the screen, and those areas later change these fields or
 * call QuestsData actions, so each frame simply redraws from the current state. One scroll offset
 * serves every view; it is reset on each change of view and clamped while drawing. The fitted
 * labels and the open quest's detail are cached and dropped whenever QuestsData.version moves.
 */
package fr.syvalio.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The quests of the player's team. Three screens: chapters, then a chapter's quests, and a quest
 * with its tasks, its rewards and a button that opens FTB Quests' own book.
 */
final class QuestsApp extends TabletApp {
   /**
    * A row slate is 24 px tall and rows are laid out every 26 px, which leaves a 2 px gap between
    * them.
    */
   private static final int ROW_H = 24;
   private static final int ROW_STEP = 26;
   /**
    * Height of a one-line entry on a quest page, such as the state line or the hidden note.
    */
   private static final int LINE = 11;
   /**
    * Both arrays are indexed by the quest state, LOCKED 0 through DONE 3, so their order must
    * follow those constants in QuestsData.
    */
   private static final int[] STATE_COLOR = {0xFFA8A69C, 0xFFE6E2D6, 0xFFE3B357, 0xFF8FD47A};
   private static final String[] STATE_KEY = {"ui.quests.state.locked", "ui.quests.state.available",
            "ui.quests.state.started", "ui.quests.state.done"};

   /** A pseudo chapter id that stands for the quests the team has pinned. */
   private static final long PINNED = Long.MIN_VALUE;

   /** The open chapter, {@link #PINNED}, or 0 for the list of chapters. */
   long chapter = 0L;
   /** The open quest, or 0 for a chapter. */
   long quest = 0L;

   /**
    * First visible row in a list, or first measured line on a quest page; it is never negative,
    * and each draw method lowers it to its own maximum.
    */
   int scroll = 0;

   /**
    * The open quest's detail, fetched once and kept until QuestsData.version differs from
    * detailVersion; the starting value of detailVersion forces the first fetch.
    */
   private QuestsData.Detail detail;
   private int detailVersion = Integer.MIN_VALUE;

   /**
    * Keys join the width and the text with a NUL character, so the same text fitted to two widths
    * gets two entries.
    */
   private final Map<String, String> fitted = new HashMap<>();
   private int fittedVersion = Integer.MIN_VALUE;

   QuestsApp(TabletScreen s) {
      super(s);
   }

   /**
    * Clearing detail is enough to force a new fetch, whatever detailVersion still holds.
    */
   @Override void reset() {
      chapter = 0L;
      quest = 0L;
      scroll = 0;
      detail = null;
   }

   /**
    * Steps back one level at a time, from a quest to its chapter and then to the list; it returns
    * false only when already at the list, with nothing to undo.
    */
   @Override boolean back() {
      if (quest != 0L) {
         quest = 0L;
         detail = null;
         scroll = 0;
         return true;
      }
      if (chapter != 0L) {
         chapter = 0L;
         scroll = 0;
         return true;
      }
      return false;
   }

   @Override boolean scrolled(double x, int delta) {
      // A positive delta moves toward the top. Only the lower bound is kept here; the upper one
      // depends on the list and is applied during drawing.
      scroll = Math.max(0, scroll - delta);
      return true;
   }

   /**
    * A label cut to a width. The quests rebuild many labels every frame, so the result is served
    * from a cache until the data changes under it.
    */
   private String fit(String text, int maxW) {
      // Any data change empties the whole cache, so a stale fitted label never outlives the text
      // it came from.
      if (fittedVersion != QuestsData.version) {
         fitted.clear();
         fittedVersion = QuestsData.version;
      }
      return fitted.computeIfAbsent(maxW + "\0" + text, k -> s.fit(text, maxW));
   }

   @Override void draw(GuiGraphics g) {
      int top = s.areaTop();
      int bottom = s.areaBottom();
      int x0 = s.SX + 6;
      int w = s.SW - 12;
      g.fill(s.SX, top, s.SX + s.SW, s.SY + s.SH, 0xFF1D2025);
      g.fill(s.SX, top, s.SX + s.SW, top + 1, 0x30FFFFFF);

      QuestsData.Snapshot d = QuestsData.data;
      // A failed bridge has priority over an old snapshot, which may still be set.
      if (QuestsData.broken) {
         message(g, x0, top + 8, w, Tr.t("ui.quests.unsupported"), Tr.t("ui.quests.unsupported_hint"));
         return;
      }
      if (d == null) {
         message(g, x0, top + 8, w, Tr.t("ui.quests.waiting"), "");
         return;
      }
      // The open quest is checked first, so a set quest shows its page whatever chapter is also
      // set.
      if (quest != 0L) {
         drawQuest(g, x0, top, w, bottom);
      } else if (chapter != 0L) {
         drawChapter(g, d, x0, top, w, bottom);
      } else {
         drawChapters(g, d, x0, top, w, bottom);
      }
   }

   private void message(GuiGraphics g, int x, int y, int w, String title, String hint) {
      s.text(g, s.fit(title, w), x + 2, y, 0xFFE6E2D6);
      int ly = y + 13;
      if (!hint.isEmpty()) {
         for (String l : s.smallLines(hint, w - 4)) {
            s.small(g, l, x + 2, ly, 0xFFA8A69C);
            ly += 8;
         }
      }
   }

   private void drawChapters(GuiGraphics g, QuestsData.Snapshot d, int x0, int top, int w, int bottom) {
      int y = top + 5;
      String head = d.team().isEmpty() ? Tr.t("ui.app.quests") : d.team();
      s.text(g, fit(head, w - 4), x0 + 2, y, 0xFFE3B357);
      y += 13;

      // The claim-all button takes the last 22 px; without unclaimed rewards the list runs down to
      // the bottom instead.
      int footY = bottom - 22;
      if (d.unclaimed() > 0) {
         String label = Tr.t("ui.quests.claim_all", d.unclaimed());
         // On a phone the button spans the full width; otherwise it is sized to its label plus 24
         // px and pushed to the right.
         int bw = s.phone ? w : Math.min(w, font.width(label) + 24);
         s.button(g, label, s.phone ? x0 : x0 + w - bw, footY, bw, 18, true, QuestsData::claimAll);
      } else {
         footY = bottom;
      }
      int listBottom = footY - 4;

      List<Row> rows = new ArrayList<>();
      if (!d.pinned().isEmpty()) {
         // The pinned entry goes first and uses progress -1, so drawRows draws no progress bar for
         // it.
         rows.add(new Row(PINNED, Tr.t("ui.quests.pinned"), -1, 0, true));
      }
      for (QuestsData.Chapter c : d.chapters()) {
         rows.add(new Row(c.id(), c.title(), c.progress(), c.unclaimed(), false));
      }
      if (rows.isEmpty()) {
         message(g, x0, y + 4, w, Tr.t("ui.quests.none"), Tr.t("ui.quests.none_hint"));
         return;
      }
      // Choosing a row opens that chapter, or the pinned quests when the id is PINNED, from the
      // top of its list.
      drawRows(g, rows, x0, y, w, listBottom, r -> {
         chapter = r.id;
         scroll = 0;
      });
   }

   private record Row(long id, String title, int progress, int unclaimed, boolean pinned) {}
   private interface Pick { void pick(Row r); }

   /** One of the measured lines a quest page is built from. */
   private interface Line { void draw(int y); }

   /** Draw a scrollable column of rows, each with its icon and, for a chapter, its progress. */
   private void drawRows(GuiGraphics g, List<Row> rows, int x0, int y, int w, int maxY, Pick pick) {
      // Counts whole rows only, and at least one. With 128 px of room, (128 + 2) / 26 gives 5
      // rows, because the last row needs no gap below it.
      int visible = Math.max(1, (maxY - y + 2) / ROW_STEP);
      int max = Math.max(0, rows.size() - visible);
      if (scroll > max) {
         scroll = max;
      }
      boolean bar = rows.size() > visible;
      // When the list overflows, rows shrink by 6 px to leave room for the 3 px scrollbar at the
      // right edge.
      int rw = bar ? w - 6 : w;
      for (int k = 0; k < visible && scroll + k < rows.size(); k++) {
         Row r = rows.get(scroll + k);
         int ry = y + k * ROW_STEP;
         // The slate is lit while the mouse is over this row.
         slate(g, x0, ry, rw, ROW_H, s.inside(x0, ry, rw, ROW_H));
         if (r.pinned) {
            // the pinned row has no quest icon, a plain square stands in for it
            g.fill(x0 + 6, ry + 6, x0 + 18, ry + 18, 0xFFE3B357);
         } else {
            QuestsData.drawIcon(g, r.id, x0 + 4, ry + 4);
         }
         int right = x0 + rw - 6;
         // An unclaimed badge takes 14 px off the right end, and the title is fitted into what is
         // left.
         if (r.unclaimed > 0) {
            s.badge(g, right - 9, ry + 3, r.unclaimed);
            right -= 14;
         }
         s.text(g, fit(r.title, right - (x0 + 25) - 2), x0 + 25, ry + 3, 0xFFE6E2D6);
         if (r.progress >= 0) {
            String pct = r.progress + " %";
            int pw = font.width(pct);
            int bx = x0 + 25;
            // The bar runs from the title column to 6 px before the percentage text, so bw works
            // out to rw - pw - 37. The floor of 10 keeps it visible when a row is very narrow.
            int bw = Math.max(10, x0 + rw - 6 - pw - 6 - bx);
            g.fill(bx, ry + 16, bx + bw, ry + 19, 0xFF101114);
            // Progress above 100 is capped for the fill. For example, 40 % of a 100 px bar fills
            // 40 px, and the bar turns green at 100.
            g.fill(bx, ry + 16, bx + Math.round(bw * Math.min(100, r.progress) / 100.0F), ry + 19,
                     r.progress >= 100 ? 0xFF74C25A : 0xFFE3B357);
            // Small text appears to be drawn at three quarters of the font width, so it is shifted
            // by 0.75 of its measured width to end where the bar's space ends.
            s.small(g, pct, x0 + rw - 6 - Math.round(pw * 0.75F), ry + 14, 0xFFA8A69C);
         }
         // The hit action runs after this frame, so the row is copied into a local for the lambda
         // to hold.
         Row picked = r;
         s.hit(x0, ry, rw, ROW_H, () -> pick.pick(picked));
      }
      if (bar) {
         int h = visible * ROW_STEP - 2;
         // The thumb is as tall as the share of rows shown, but at least 8 px. With h = 128, 5
         // visible and 10 rows it is 64 px, and it moves (128 - 64) * scroll / 5 down the track.
         int thumb = Math.max(8, h * visible / rows.size());
         int ty = y + (max == 0 ? 0 : (h - thumb) * scroll / max);
         g.fill(x0 + w - 3, y, x0 + w, y + h, 0xFF15171B);
         g.fill(x0 + w - 3, ty, x0 + w, ty + thumb, 0xFFE3B357);
      }
   }

   /** The quests of one chapter: an icon, a title and how it stands. */
   private void drawChapter(GuiGraphics g, QuestsData.Snapshot d, int x0, int top, int w, int bottom) {
      List<QuestsData.Quest> quests = null;
      // The title starts as the pinned label and is replaced only when a real chapter matches the
      // id.
      String title = Tr.t("ui.quests.pinned");
      if (chapter == PINNED) {
         quests = d.pinned();
      } else {
         for (QuestsData.Chapter c : d.chapters()) {
            if (c.id() == chapter) {
               quests = c.quests();
               title = c.title();
            }
         }
      }
      if (quests == null) {
         chapter = 0L; // the chapter is gone
         return;
      }
      int y = top + 4;
      s.button(g, "<", x0, y, 16, 14, false, this::back);
      s.text(g, fit(title, w - 24), x0 + 22, y + 3, 0xFFE3B357);
      y += 20;
      if (quests.isEmpty()) {
         message(g, x0, y + 4, w, Tr.t("ui.quests.empty_chapter"), "");
         return;
      }
      List<QuestsData.Quest> list = quests;
      // Room is measured from below the header down to 4 px above the bottom, with the same
      // whole-row rule as drawRows.
      int visible = Math.max(1, (bottom - 4 - y + 2) / ROW_STEP);
      int max = Math.max(0, list.size() - visible);
      if (scroll > max) {
         scroll = max;
      }
      boolean bar = list.size() > visible;
      int rw = bar ? w - 6 : w;
      for (int k = 0; k < visible && scroll + k < list.size(); k++) {
         QuestsData.Quest q = list.get(scroll + k);
         int ry = y + k * ROW_STEP;
         slate(g, x0, ry, rw, ROW_H, s.inside(x0, ry, rw, ROW_H));
         QuestsData.drawIcon(g, q.id(), x0 + 4, ry + 4);
         int right = x0 + rw - 6;
         if (q.unclaimed()) {
            String r = Tr.t("ui.quests.reward_waiting");
            // Width of the reward note as drawn in small text, which makes it about three quarters
            // of its measured width.
            int rwid = Math.round(font.width(r) * 0.75F);
            s.small(g, r, right - rwid, ry + 4, 0xFFFF7A66);
            right -= rwid + 4;
         }
         s.text(g, fit(q.title(), right - (x0 + 25) - 2), x0 + 25, ry + 3,
                 q.state() == QuestsData.LOCKED ? 0xFFA8A69C : 0xFFE6E2D6);
         // The state index picks the label and, below, its color; a started quest also shows its
         // percentage.
         String state = Tr.t(STATE_KEY[q.state()]);
         if (q.state() == QuestsData.STARTED) {
            state += " \u00b7 " + q.progress() + " %";
         }
         s.small(g, state, x0 + 25, ry + 14, STATE_COLOR[q.state()]);
         // The id is copied out before the lambda, so the click opens this row's quest even after
         // the list has moved on.
         long id = q.id();
         s.hit(x0, ry, rw, ROW_H, () -> {
            quest = id;
            scroll = 0;
            detail = null;
         });
      }
      if (bar) {
         int h = visible * ROW_STEP - 2;
         int thumb = Math.max(8, h * visible / list.size());
         int ty = y + (max == 0 ? 0 : (h - thumb) * scroll / max);
         g.fill(x0 + w - 3, y, x0 + w, y + h, 0xFF15171B);
         g.fill(x0 + w - 3, ty, x0 + w, ty + thumb, 0xFFE3B357);
      }
   }

   /**
    * A quest: its state and its write-up, then the tasks and the rewards.
    */
   private void drawQuest(GuiGraphics g, int x0, int top, int w, int bottom) {
      // The detail is fetched only once per data version rather than every frame. A null result
      // means the quest is gone, so the page falls back to the chapter on the next frame.
      if (detail == null || detailVersion != QuestsData.version) {
         detail = QuestsData.detail(quest);
         detailVersion = QuestsData.version;
         if (detail == null) {
            quest = 0L; // it is gone too
            return;
         }
      }
      QuestsData.Detail q = detail;
      int y = top + 4;
      s.button(g, "<", x0, y, 16, 14, false, this::back);
      QuestsData.drawIcon(g, q.id(), x0 + 20, y - 1);
      s.text(g, fit(q.title(), w - 42), x0 + 40, y + 3, 0xFFE3B357);
      y += 20;

      // The book button sits at the foot; the list stops above it.
      int footY = bottom - 22;
      String book = Tr.t("ui.quests.open_book");
      int bw = s.phone ? w : Math.min(w, font.width(book) + 24);
      // The book button is drawn at every width, full width on a phone, and opens the quest by the
      // id of the detail being shown.
      s.button(g, book, s.phone ? x0 : x0 + w - bw, footY, bw, 18, false, () -> QuestsData.openBook(q.id()));
      int maxY = footY - 4;

      // A quest page does not all fit: measure what has to go in, then show it from a scroll.
      List<Line> lines = new ArrayList<>();
      List<Integer> heights = new ArrayList<>();
      // Content is 6 px narrower than the page so that wrapped text stays clear of the scrollbar.
      int cw = w - 6;
      String state = Tr.t(STATE_KEY[q.state()]) + (q.state() == QuestsData.STARTED ? " \u00b7 " + q.progress() + " %" : "");
      // Each entry is a drawing callback and its height; measuring first lets the scroll count
      // whole lines, and the callbacks run in this same frame.
      add(lines, heights, LINE, yy -> s.small(g, state, x0 + 2, yy + 1, STATE_COLOR[q.state()]));
      if (!q.subtitle().isEmpty()) {
         for (String l : s.smallLines(q.subtitle(), cw)) {
            add(lines, heights, 9, yy -> s.small(g, l, x0 + 2, yy, 0xFFA8A69C));
         }
      }
      if (q.hidden()) {
         add(lines, heights, LINE, yy -> s.small(g, Tr.t("ui.quests.hidden"), x0 + 2, yy + 2, 0xFFA8A69C));
      }
      for (String para : q.description()) {
         if (para.isBlank()) {
            // A blank paragraph draws nothing and only adds a 5 px gap.
            add(lines, heights, 5, yy -> {});
            continue;
         }
         for (String l : s.smallLines(para, cw)) {
            add(lines, heights, 9, yy -> s.small(g, l, x0 + 2, yy, 0xFFE6E2D6));
         }
      }
      if (!q.tasks().isEmpty()) {
         add(lines, heights, 14, yy -> s.text(g, Tr.t("ui.quests.tasks"), x0 + 2, yy + 4, 0xFFE3B357));
         for (QuestsData.Task t : q.tasks()) {
            add(lines, heights, 20, yy -> task(g, t, x0, yy, cw));
         }
      }
      if (!q.rewards().isEmpty()) {
         add(lines, heights, 14, yy -> s.text(g, Tr.t("ui.quests.rewards"), x0 + 2, yy + 4, 0xFFE3B357));
         for (QuestsData.Reward r : q.rewards()) {
            add(lines, heights, 20, yy -> reward(g, r, x0, yy, cw));
         }
      }

      int total = lines.size();
      if (scroll > total - 1) {
         scroll = Math.max(0, total - 1);
      }
      // the furthest scroll that still fills the page
      int maxScroll = 0;
      int h = 0;
      // Walks up from the last line, summing heights until they no longer fit. For 100 px of room
      // and six 20 px lines at the end, the sum passes 100 on the sixth, so maxScroll is total - 5
      // and the last five lines fill the page. If everything fits, it stays 0.
      for (int i = total - 1; i >= 0; i--) {
         h += heights.get(i);
         if (h > maxY - y) {
            maxScroll = i + 1;
            break;
         }
      }
      if (scroll > maxScroll) {
         scroll = maxScroll;
      }
      int i = scroll;
      // A line is drawn only when it fits completely above maxY, so the page is cut at a whole
      // line rather than partway through one.
      for (int yy = y; i < total && yy + heights.get(i) <= maxY; yy += heights.get(i), i++) {
         lines.get(i).draw(yy);
      }
      if (maxScroll > 0) {
         int h1 = maxY - y;
         // The thumb size treats every line as 12 px tall instead of using the measured heights,
         // and is at least 8 px.
         int thumb = Math.max(8, h1 * h1 / Math.max(h1, total * 12));
         int ty = y + (h1 - thumb) * scroll / maxScroll;
         g.fill(x0 + w - 3, y, x0 + w, y + h1, 0xFF15171B);
         g.fill(x0 + w - 3, ty, x0 + w, ty + thumb, 0xFFE3B357);
      }
   }

   /**
    * Keeps the two lists the same length, so index i always pairs a line with its height.
    */
   private static void add(List<Line> lines, List<Integer> heights, int h, Line l) {
      lines.add(l);
      heights.add(h);
   }

   /** A task, its done mark, its progress and, when it can be acted on from here, the button that does it. */
   private void task(GuiGraphics g, QuestsData.Task t, int x, int y, int w) {
      slate(g, x, y, w, 18, false);
      g.fill(x + 4, y + 5, x + 12, y + 13, t.done() ? 0xFF74C25A : 0xFF101114);
      String right = t.done() ? Tr.t("ui.quests.task_done") : t.progress();
      int bw = 0;
      if (t.action() != QuestsData.ACTION_NONE) {
         // Any action other than give or detect, such as ACTION_CHECK, falls to the check label.
         String s = switch (t.action()) {
            case QuestsData.ACTION_GIVE -> "ui.quests.give";
            case QuestsData.ACTION_DETECT -> "ui.quests.detect";
            default -> "ui.quests.check";
         };
         String label = Tr.t(s);
         // The button takes at most a third of the row. bw then grows by 4 so that the progress
         // text and the title keep clear of it.
         bw = Math.min(w / 3, font.width(label) + 12);
         long id = t.id();
         this.s.button(g, label, x + w - bw - 2, y + 2, bw, 14, true, () -> QuestsData.submit(id));
         bw += 4;
      }
      // An empty progress string takes no room, so the title can use that space.
      int rw = right.isEmpty() ? 0 : Math.round(font.width(right) * 0.75F);
      if (rw > 0) {
         this.s.small(g, right, x + w - bw - 4 - rw, y + 6, t.done() ? 0xFF8FD47A : 0xFFA8A69C);
      }
      // The title width subtracts the 16 px done mark, the button, the progress text and a margin.
      this.s.text(g, fit(t.title(), w - 18 - bw - rw - 8), x + 16, y + 5,
               t.done() ? 0xFFA8A69C : 0xFFE6E2D6);
   }

   /** A reward, its name and the button that earns it. */
   private void reward(GuiGraphics g, QuestsData.Reward r, int x, int y, int w) {
      slate(g, x, y, w, 18, false);
      int bw = 0;
      if (r.claim() == QuestsData.CAN_CLAIM) {
         String label = Tr.t(r.choice() ? "ui.quests.choose" : "ui.quests.claim");
         bw = Math.min(w / 3, font.width(label) + 12);
         long id = r.id();
         // The quest id is read now, so a choice button opens the book at the quest that drew it.
         long questId = quest;
         s.button(g, label, x + w - bw - 2, y + 2, bw, 14, true,
                 r.choice() ? () -> QuestsData.openBook(questId) : () -> QuestsData.claim(id));
         bw += 4;
      } else {
         String st = Tr.t(r.claim() == QuestsData.CLAIMED ? "ui.quests.claimed" : "ui.quests.not_yet");
         // A reward that cannot be claimed shows a small status text in place of a button, and its
         // width plus 6 px is kept clear of the title.
         bw = Math.round(font.width(st) * 0.75F) + 6;
         s.small(g, st, x + w - bw, y + 6, r.claim() == QuestsData.CLAIMED ? 0xFF8FD47A : 0xFFA8A69C);
      }
      s.text(g, fit(r.title(), w - 8 - bw - 4), x + 5, y + 5,
              r.claim() == QuestsData.CLAIMED ? 0xFFA8A69C : 0xFFE6E2D6);
   }

   /**
    * A row background with a light line along the top and a dark line along the bottom.
    */
   private void slate(GuiGraphics g, int x, int y, int bw, int h, boolean hover) {
      g.fill(x, y, x + bw, y + h, hover ? 0xFF434853 : 0xFF353941);
      g.fill(x, y, x + bw, y + 1, 0xFF4A4F58);
      g.fill(x, y + h - 1, x + bw, y + h, 0xFF22252A);
   }
}
