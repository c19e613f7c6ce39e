/* Stand-in for FTB Quests' client quest file: the quest file (see BaseQuestFile for its world-file
 * section), the own team's data, pinned quests, and the quest book. One JVM holds server and client,
 * so the server's messages act on this same file. */
package dev.ftb.mods.ftbquests.client;

import com.google.gson.JsonObject;

import dev.ftb.mods.ftbquests.client.gui.QuestScreen;
import dev.ftb.mods.ftbquests.quest.BaseQuestFile;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;

import net.minecraft.client.Minecraft;

public final class ClientQuestFile extends BaseQuestFile {
    /** The file, or null when the world file has no "ftbquests" section. */
    public static ClientQuestFile INSTANCE;
    public TeamData selfTeamData;

    static {
        JsonObject section = host.WorldFile.section("ftbquests");
        if (section.size() > 0) INSTANCE = new ClientQuestFile(section);
    }

    private ClientQuestFile(JsonObject json) {
        super(json);
        selfTeamData = getTeamData();
    }

    public static boolean exists() {
        return INSTANCE != null;
    }

    public static boolean isQuestPinned(long id) {
        return INSTANCE != null && INSTANCE.pinned.contains(id);
    }

    /** Opens the quest book. */
    public static void openGui() {
        Minecraft.getInstance().setScreen(new QuestScreen(INSTANCE, null));
    }

    /** Opens the quest book at the quest. */
    public static void openGui(Quest quest, boolean focus) {
        Minecraft.getInstance().setScreen(new QuestScreen(INSTANCE, quest));
    }
}
