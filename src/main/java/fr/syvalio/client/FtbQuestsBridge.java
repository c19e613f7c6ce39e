/*
 * Turns the client-side FTB Quests state of the player's own team into the pad's QuestsData
 * records, and sends the pad's actions back as FTB Quests network messages. team() gates every
 * read: with no quest file or with locked team data, snapshot and detail return null. snapshot
 * builds the chapter list, pins and counters in one pass and fills a caller-owned icon map that
 * drawIcon later renders, while detail builds a single quest's view on demand. The remaining
 * helpers send claim and submit requests, reopen the quest book, and check whether an id still
 * names a valid quest object.
 */
package fr.syvalio.client;

import dev.architectury.networking.NetworkManager;
import dev.ftb.mods.ftblibrary.icon.Icon;
import dev.ftb.mods.ftbquests.client.ClientQuestFile;
import dev.ftb.mods.ftbquests.net.ClaimAllRewardsMessage;
import dev.ftb.mods.ftbquests.net.ClaimRewardMessage;
import dev.ftb.mods.ftbquests.net.SubmitTaskMessage;
import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.ChapterGroup;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestObjectBase;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.reward.ChoiceReward;
import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.reward.RewardClaimType;
import dev.ftb.mods.ftbquests.quest.task.CheckmarkTask;
import dev.ftb.mods.ftbquests.quest.task.ItemTask;
import dev.ftb.mods.ftbquests.quest.task.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Everything shared with FTB Quests is read and written through here.
 */
final class FtbQuestsBridge {

    private FtbQuestsBridge() {
    }

    /**
     * A null component becomes the empty string, so titles and subtitles in the records are never
     * null.
     */
    private static String text(Component c) {
        return c == null ? "" : c.getString();
    }

    /** null until the client quest file exists and the own team data is unlocked. */
    private static TeamData team() {
        if (!ClientQuestFile.exists()) return null;
        TeamData td = ClientQuestFile.INSTANCE.selfTeamData;
        // Locked team data is treated the same as none, so callers get null rather than partial
        // data.
        return td == null || td.isLocked() ? null : td;
    }

    /**
     * The visible chapters and quests, the pinned quests, the completed quest
     * titles and the number of quests with unclaimed rewards. The icon of every
     * chapter and quest shown is put into {@code icons}.
     */
    static QuestsData.Snapshot snapshot(UUID me,
            Map<Long, Object> icons) {
        TeamData td = team();
        if (td == null) return null;
        ClientQuestFile file = ClientQuestFile.INSTANCE;
        List<QuestsData.Chapter> chapters = new ArrayList<>();
        List<QuestsData.Quest> pinned = new ArrayList<>();
        Map<Long, String> done = new HashMap<>();
        // the same chapter can surface in several groups; count it once
        Set<Long> seen = new HashSet<>();
        int unclaimed = 0;
        for (ChapterGroup group : file.getChapterGroups()) {
            for (Chapter ch : group.getVisibleChapters(td)) {
                // add returns false for an id already seen, so a repeated chapter is skipped along
                // with its quests and counts.
                if (!seen.add(ch.id)) continue;
                List<QuestsData.Quest> quests = new ArrayList<>();
                int chapterUnclaimed = 0;
                for (Quest q : ch.getQuests()) {
                    if (!q.isVisible(td)) continue;
                    boolean completed = td.isCompleted(q);
                    // 3 completed, 0 locked, 2 started, 1 available
                    int state = completed ? QuestsData.DONE
                            : !td.canStartTasks(q) ? QuestsData.LOCKED
                            : td.isStarted(q) ? QuestsData.STARTED
                            : QuestsData.AVAILABLE;
                    // Only completed quests can be waiting, and chapterUnclaimed counts such
                    // quests rather than individual rewards.
                    boolean waiting = completed && td.hasUnclaimedRewards(me, q);
                    // Pinned quests are gathered only from visible quests in visible chapters, and
                    // each appears both in its chapter and in the pinned list.
                    boolean pin = ClientQuestFile.isQuestPinned(q.id);
                    String title = text(q.getTitle());
                    QuestsData.Quest info = new QuestsData.Quest(q.id, title,
                            text(q.getSubtitle()), state, td.getRelativeProgress(q),
                            waiting, pin);
                    quests.add(info);
                    if (pin) pinned.add(info);
                    if (waiting) chapterUnclaimed++;
                    if (completed) done.put(q.id, title);
                    // Quest and chapter icons share one map keyed by id, so the caller must pass a
                    // mutable map.
                    icons.put(q.id, q.getIcon());
                }
                icons.put(ch.id, ch.getIcon());
                unclaimed += chapterUnclaimed;
                chapters.add(new QuestsData.Chapter(ch.id, text(ch.getTitle()),
                        td.getRelativeProgress(ch), chapterUnclaimed, List.copyOf(quests)));
            }
        }
        return new QuestsData.Snapshot(td.getName(), List.copyOf(chapters),
                List.copyOf(pinned), unclaimed, done);
    }

    /**
     * A quest's detail view. Image and page-break lines of the description are
     * dropped.
     */
    static QuestsData.Detail detail(UUID me, long id) {
        TeamData td = team();
        if (td == null) return null;
        Quest q = ClientQuestFile.INSTANCE.getQuest(id);
        // An unknown or invisible quest gives null, just as a missing team does.
        if (q == null || !q.isVisible(td)) return null;
        boolean canStart = td.canStartTasks(q);
        boolean completed = td.isCompleted(q);
        // A hidden quest keeps its state and progress but gets empty description, task and reward
        // lists.
        boolean hidden = q.hideDetailsUntilStartable() && !canStart;
        // Same state codes as snapshot; completion is tested before startability, so a completed
        // quest always reads 3.
        int state = completed ? QuestsData.DONE
                : !canStart ? QuestsData.LOCKED
                : td.isStarted(q) ? QuestsData.STARTED
                : QuestsData.AVAILABLE;
        List<String> description = new ArrayList<>();
        List<QuestsData.Task> tasks = new ArrayList<>();
        List<QuestsData.Reward> rewards = new ArrayList<>();
        if (!hidden) {
            for (Component line : q.getDescription()) {
                String s = text(line);
                // Lines whose text begins with the image or page-break markup are skipped, so only
                // plain text lines reach the description.
                if (s.startsWith("{image") || s.startsWith("{@pagebreak")) continue;
                description.add(s);
            }
            for (Task t : q.getTasksAsList()) {
                boolean tDone = td.isCompleted(t);
                // tasks that hide their progress numbers show none
                String progress = tDone ? ""
                        : t.hideProgressNumbers() ? ""
                        : t.formatProgress(td, td.getProgress(t))
                                + " / " + t.formatMaxProgress();
                // 0 none, 1 take items, 2 submit items, 3 checkmark
                int action = 0;
                // Actions are offered only for unfinished tasks of a startable quest.
                // CheckmarkTask is tested before ItemTask, and any other task type keeps 0.
                if (!tDone && canStart) {
                    if (t instanceof CheckmarkTask) action = 3;
                    else if (t instanceof ItemTask it)
                        action = it.consumesResources() ? 1
                                : 2;
                }
                // progress is empty when the task is done or hides its numbers; otherwise it reads
                // like "3 / 10", built from formatProgress and formatMaxProgress.
                tasks.add(new QuestsData.Task(t.id, text(t.getTitle()), progress, tDone, action));
            }
            for (Reward r : q.getRewards()) {
                // The claim type is looked up per player, which is why the player's UUID is
                // passed.
                RewardClaimType type = td.getClaimType(me, r);
                // 2 claimed, 1 claimable, 0 not claimable
                int claim = type == RewardClaimType.CLAIMED ? 2
                        : type == RewardClaimType.CAN_CLAIM && !td.isRewardBlocked(r)
                                ? 1 : 0;
                // A CAN_CLAIM reward that is blocked reads 0, and the last field is true only for
                // ChoiceReward instances.
                rewards.add(new QuestsData.Reward(r.id, text(r.getTitle()), claim,
                        r instanceof ChoiceReward));
            }
        }
        return new QuestsData.Detail(q.id, text(q.getTitle()), text(q.getSubtitle()),
                state, td.getRelativeProgress(q), hidden, List.copyOf(description),
                List.copyOf(tasks), List.copyOf(rewards));
    }

    /** Asks the server to claim one reward. */
    static void claim(long rewardId) {
        // Only sends the request; nothing here waits for or reports the result.
        NetworkManager.sendToServer(new ClaimRewardMessage(rewardId, true));
    }

    /** Asks the server to claim all rewards. */
    static void claimAll() {
        NetworkManager.sendToServer(new ClaimAllRewardsMessage(false));
    }

    /** Asks the server to submit a task. */
    static void submit(long taskId) {
        NetworkManager.sendToServer(new SubmitTaskMessage(taskId));
    }

    /** Closes the pad and opens the quest book, at the quest if it exists. */
    static void openBook(long questId) {
        // The quest is looked up before the pad closes. If the file is missing or the id is
        // unknown, the book opens without a target quest.
        Quest q = ClientQuestFile.exists() ? ClientQuestFile.INSTANCE.getQuest(questId) : null;
        // The pad screen is cleared first, and only then is the quest GUI opened.
        Minecraft.getInstance().setScreen(null);
        if (q != null) ClientQuestFile.openGui(q, true);
        else ClientQuestFile.openGui();
    }

    /** FTB Library's own icon draw. */
    static void drawIcon(GuiGraphics g, Object icon, int x, int y) {
        // Anything that is not an FTB Library Icon, null included, draws nothing; empty icons are
        // skipped too, and every other icon is drawn 16×16 at x, y.
        if (icon instanceof Icon i && !i.isEmpty()) i.draw(g, x, y, 16, 16);
    }

    static boolean exists(long id) {
        // True only when the file exists and the id resolves to an object that reports itself
        // valid.
        if (!ClientQuestFile.exists()) return false;
        QuestObjectBase o = ClientQuestFile.INSTANCE.getBase(id);
        return o != null && o.isValid();
    }
}
