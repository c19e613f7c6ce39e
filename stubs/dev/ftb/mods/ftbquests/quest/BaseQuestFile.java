/*
 * Stand-in for FTB Quests' quest file: chapter groups, chapters, quests, tasks and rewards read from
 * the world file, every object findable by its id, and the one team's data.
 *
 * World-file section "ftbquests":
 * {
 *   "team": {"name": "Explorers", "locked": false},
 *   "pinned": [<quest id>, ...],
 *   "groups": [ {"id": 1, "title": "Main", "chapters": [
 *     {"id": 10, "title": "Start", "icon": "minecraft:book", "quests": [
 *       {"id": 100, "title": "Dig", "subtitle": "", "description": ["line", ...], "icon": "minecraft:dirt",
 *        "dependencies": [<quest id>, ...], "hidden": false, "hide_details_until_startable": false,
 *        "tasks": [ {"id": 1000, "type": "item", "item": "minecraft:dirt", "count": 16, "consume": true, "progress": 0},
 *                   {"id": 1001, "type": "checkmark", "progress": 0},
 *                   {"id": 1002, "type": "custom", "title": "Kill 5 zombies", "max": 5, "progress": 2} ],
 *        "rewards": [ {"id": 2000, "type": "item", "item": "minecraft:diamond", "count": 2,
 *                      "claimed_by": ["<player uuid>", ...], "blocked": false},
 *                     {"id": 2001, "type": "choice", "title": "Pick a tool", "item": "minecraft:iron_pickaxe"} ]} ]} ]} ]
 * }
 * Ids are numbers; titles default to the item's name and count; "progress" and "claimed_by" are the
 * team's starting state.
 */
package dev.ftb.mods.ftbquests.quest;

import static host.WorldFile.array;
import static host.WorldFile.bool;
import static host.WorldFile.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.ftb.mods.ftblibrary.icon.Icon;
import dev.ftb.mods.ftbquests.quest.reward.ChoiceReward;
import dev.ftb.mods.ftbquests.quest.reward.Reward;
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

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public abstract class BaseQuestFile {
    private final List<ChapterGroup> groups = new ArrayList<>();
    private final Map<Long, QuestObjectBase> objects = new HashMap<>();
    protected final Set<Long> pinned = new HashSet<>();
    protected final TeamData team;

    protected BaseQuestFile(JsonObject json) {
        JsonObject t = json.has("team") ? json.getAsJsonObject("team") : new JsonObject();
        team = new TeamData(this, str(t, "name", "Team"), t.has("locked") && t.get("locked").getAsBoolean());
        for (JsonElement p : array(json, "pinned")) pinned.add(p.getAsLong());
        for (JsonElement ge : array(json, "groups")) {
            JsonObject g = ge.getAsJsonObject();
            ChapterGroup group = add(new ChapterGroup(g.get("id").getAsLong(), str(g, "title", "")));
            groups.add(group);
            for (JsonElement ce : array(g, "chapters")) {
                JsonObject c = ce.getAsJsonObject();
                Chapter chapter = add(new Chapter(c.get("id").getAsLong(), str(c, "title", ""), icon(c)));
                group.chapters.add(chapter);
                for (JsonElement qe : array(c, "quests")) chapter.quests.add(quest(qe.getAsJsonObject()));
            }
        }
    }

    private Quest quest(JsonObject q) {
        List<String> description = new ArrayList<>();
        for (JsonElement d : array(q, "description")) description.add(d.getAsString());
        Quest quest = add(new Quest(q.get("id").getAsLong(), str(q, "title", ""), str(q, "subtitle", ""),
                description, icon(q), bool(q, "hidden", false), bool(q, "hide_details_until_startable", false)));
        for (JsonElement d : array(q, "dependencies")) quest.dependencies.add(d.getAsLong());
        for (JsonElement te : array(q, "tasks")) {
            JsonObject t = te.getAsJsonObject();
            long id = t.get("id").getAsLong();
            String type = str(t, "type", "custom");
            Task task;
            if (type.equals("item")) {
                Item item = item(str(t, "item", "minecraft:air"));
                long count = t.has("count") ? t.get("count").getAsLong() : 1;
                task = new ItemTask(id, str(t, "title", count + "x " + new ItemStack(item).getHoverName().getString()),
                        quest, item, count, !t.has("consume") || t.get("consume").getAsBoolean());
            } else if (type.equals("checkmark")) {
                task = new CheckmarkTask(id, str(t, "title", "Checkmark"), quest);
            } else {
                task = new Task(id, str(t, "title", "Task"), quest, t.has("max") ? t.get("max").getAsLong() : 1);
            }
            add(task);
            quest.tasks.add(task);
            if (t.has("progress")) team.progress.put(id, t.get("progress").getAsLong());
        }
        for (JsonElement re : array(q, "rewards")) {
            JsonObject r = re.getAsJsonObject();
            long id = r.get("id").getAsLong();
            ItemStack stack = r.has("item")
                    ? new ItemStack(item(r.get("item").getAsString()), r.has("count") ? r.get("count").getAsInt() : 1)
                    : ItemStack.EMPTY;
            String title = str(r, "title", stack.isEmpty() ? "Reward" : stack.getCount() + "x " + stack.getHoverName().getString());
            Reward reward = add(str(r, "type", "item").equals("choice")
                    ? new ChoiceReward(id, title, quest, stack) : new Reward(id, title, quest, stack));
            quest.rewards.add(reward);
            Set<UUID> who = new HashSet<>();
            for (JsonElement u : array(r, "claimed_by")) who.add(UUID.fromString(u.getAsString()));
            team.claimed.put(id, who);
            if (bool(r, "blocked", false)) team.blocked.add(id);
        }
        return quest;
    }

    private <T extends QuestObjectBase> T add(T object) {
        objects.put(object.id, object);
        return object;
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    private static Icon icon(JsonObject o) {
        return o.has("icon") ? Icon.ofItem(new ItemStack(item(o.get("icon").getAsString()))) : Icon.empty();
    }

    public List<ChapterGroup> getChapterGroups() {
        return groups;
    }

    public QuestObjectBase getBase(long id) {
        return objects.get(id);
    }

    public Quest getQuest(long id) {
        return objects.get(id) instanceof Quest q ? q : null;
    }

    /** The team's data (one team in this stand-in). */
    public TeamData getTeamData() {
        return team;
    }
}
