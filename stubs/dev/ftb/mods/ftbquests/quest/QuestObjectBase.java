/* Stand-in (skeleton): to be written from the mod's callers. */
package dev.ftb.mods.ftbquests.quest;

public class QuestObjectBase {
}
