/*
 * Holds the client's latest quest snapshot in static state, refreshed by tick every EVERY ticks or
 * shortly after an action, and exposes it through data, version and drawIcon. Every call into
 * FtbQuestsBridge is wrapped, so a LinkageError or RuntimeException sets broken and stops all
 * further reads and actions. An icon draw failure is the exception: it only drops that one icon.
 * version is the change signal: it rises on a new snapshot, on the read that follows an action, on
 * a failure and on reset, and the app's caches are keyed on it.
 */
package fr.syvalio.client;

import fr.syvalio.SyvaLio;
import fr.syvalio.compat.Compat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;

/**
 * What the tablet knows of FTB Quests, read through the bridge, and the actions that act on it.
 * The first linkage or runtime error from the bridge turns the Quests app off for the session.
 */
final class QuestsData {
   // quest states
   static final int LOCKED = 0;
   /**
    * Also the indexes into the app's state label and color arrays.
    */
   static final int AVAILABLE = 1;
   static final int STARTED = 2;
   static final int DONE = 3;

   // claim states, the three things a reward can be
   static final int CANT_CLAIM = 0;
   static final int CAN_CLAIM = 1;
   static final int CLAIMED = 2;

   /**
    * Which button a task offers; ACTION_NONE means no button.
    */
   static final int ACTION_NONE = 0;
   static final int ACTION_GIVE = 1;
   static final int ACTION_DETECT = 2;
   static final int ACTION_CHECK = 3;

   /** Ticks between two regular reads. */
   private static final int EVERY = 20;
   private static final int MAX_NOTIFS = 3;

   /** Bumped when the page has something new to show. */
   static int version = 0;

   record Quest(long id, String title, String subtitle, int state, int progress,
           boolean unclaimed, boolean pinned) {}
   record Chapter(long id, String title, int progress, int unclaimed, List<Quest> quests) {}
   record Snapshot(String team, List<Chapter> chapters, List<Quest> pinned,
           int unclaimed, Map<Long, String> done) {}
   record Task(long id, String title, String progress, boolean done, int action) {}
   record Reward(long id, String title, int claim, boolean choice) {}

   record Detail(long id, String title, String subtitle, int state, int progress, boolean hidden,
           List<String> description, List<Task> tasks, List<Reward> rewards) {}

   static Snapshot data;

   /** Set for good the first time the bridge fails on this Quests version. */
   static boolean broken = false;

   /** The number of rewards waiting to be claimed, and the badge text for it. */
   static int pending = 0;
   static String pendingText = "";

   /** Icons of chapters and quests by id, as the bridge hands them. */
   private static final Map<Long, Object> icons = new HashMap<>();
   /**
    * Ids and names of the quests done at the last read; null until a first read, which is how the
    * first read is recognized.
    */
   private static Map<Long, String> lastDone;
   private static int ticks = 0;
   /**
    * Ticks left until an early read; -1 or 0 means none is pending.
    */
   private static int refreshIn = -1;

   private QuestsData() {}

   /** Whether the client half of FTB Quests is here. */
   static boolean available() {
      return Compat.FTB_QUESTS.client();
   }

   private static UUID me() {
      LocalPlayer p = Minecraft.getInstance().player;
      return p == null ? null : p.getUUID();
   }

   static void tick() {
      // With no player, a missing quests client or a broken bridge, nothing is read and the
      // current snapshot stays as it is.
      if (broken || !available() || Minecraft.getInstance().player == null) {
         return;
      }
      // After an action the page reads again a moment later rather than on the next regular read.
      if (refreshIn > 0 && --refreshIn == 0) {
         // While the countdown runs, the regular counter still advances. A tick that ends the
         // countdown reads instead of counting, so the two never read on the same tick.
         read();
         // An action can change what only the open quest page shows (one of several rewards
         // claimed), which the snapshot does not hold, so the page is fetched again.
         version++;
      } else if (++ticks % EVERY == 0) {
         read();
      }
   }

   static void refreshSoon() {
      // The next read comes on the sixth tick after this call.
      refreshIn = 6;
   }

   /**
    * Read a fresh snapshot through the bridge and publish it when it changed.
    */
   private static void read() {
      UUID me = me();
      if (me == null) {
         return;
      }
      // Icons are gathered apart and swapped in only once the read succeeded.
      Map<Long, Object> newIcons = new HashMap<>();
      Snapshot s;
      try {
         s = FtbQuestsBridge.snapshot(me, newIcons);
      } catch (LinkageError | RuntimeException e) {
         // Any failure turns the app off for good, and the previous icons and snapshot are left
         // untouched.
         fail(e);
         return;
      }
      if (s == null) {
         // nothing to read: keep what is shown rather than blank it
         return;
      }
      icons.clear();
      icons.putAll(newIcons);
      // Notifications are checked on every read, even when the snapshot turns out to be equal to
      // the last one.
      notifyDone(s.done());
      // Records compare by their components, so a read that brings nothing new leaves version
      // alone and the app keeps its caches.
      if (!s.equals(data)) {
         data = s;
         pending = s.unclaimed();
         pendingText = pending > 0 ? String.valueOf(pending) : "";
         version++;
      }
   }

   /** Tell of quests finished since the last read, at most MAX_NOTIFS at a time. */
   private static void notifyDone(Map<Long, String> done) {
      // On the first read, with lastDone still null, nothing is announced, so quests that were
      // already done are not reported.
      if (lastDone != null && NotifSettings.questsOn()) {
         int shown = 0;
         for (Map.Entry<Long, String> e : done.entrySet()) {
            if (lastDone.containsKey(e.getKey())) {
               continue;
            }
            // At most three are shown; a fourth new quest ends the loop.
            if (shown++ == MAX_NOTIFS) {
               break;
            }
            Notifier.quests(Tr.t("ui.quests.notif.done", e.getValue()));
         }
      }
      // The set of done quests is remembered whether or not notifications are on, so turning them
      // on later does not announce old quests.
      lastDone = Map.copyOf(done);
   }

   static Detail detail(long id) {
      UUID me = me();
      if (me == null || broken) {
         return null;
      }
      try {
         return FtbQuestsBridge.detail(me, id);
      } catch (LinkageError | RuntimeException e) {
         fail(e);
         return null;
      }
   }

   private static void fail(Throwable e) {
      broken = true;
      // Bumping version makes the app drop its cached labels and detail, and the next frame shows
      // the unsupported message.
      version++;
      SyvaLio.LOGGER.warn("Pocket Link: this version of FTB Quests is not supported, the Quests app is off", e);
   }

   private static void act(Runnable r) {
      try {
         r.run();
         // The early read is scheduled only when the action returned without an error.
         refreshSoon();
      } catch (LinkageError | RuntimeException e) {
         fail(e);
      }
   }

   static void claim(long rewardId) {
      act(() -> FtbQuestsBridge.claim(rewardId));
   }

   static void claimAll() {
      act(FtbQuestsBridge::claimAll);
   }

   static void submit(long taskId) {
      act(() -> FtbQuestsBridge.submit(taskId));
   }

   /** Open FTB Quests' own book at a quest. */
   static void openBook(long questId) {
      act(() -> FtbQuestsBridge.openBook(questId));
   }

   static void drawIcon(GuiGraphics g, long id, int x, int y) {
      Object icon = icons.get(id);
      if (icon == null || broken) {
         return;
      }
      try {
         FtbQuestsBridge.drawIcon(g, icon, x, y);
      } catch (LinkageError | RuntimeException e) {
         // Only this icon is forgotten and the app stays on; it comes back at the next successful
         // read if the bridge hands it over again.
         icons.remove(id);
      }
   }

   /** Forget everything read so far. */
   static void reset() {
      data = null;
      lastDone = null;
      pending = 0;
      pendingText = "";
      icons.clear();
      refreshIn = -1;
      // Bumped so the app's caches are dropped along with the data.
      version++;
   }
}
