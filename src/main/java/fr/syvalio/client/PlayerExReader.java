/*
 * Reads PlayerEX's client-side state for the skills view: level, skill points, refundable points
 * and the current value of six attributes. The attribute ids and their registry holders are
 * resolved once, lazily, on the first call to any method. They are kept as parallel arrays, so
 * index i names the same attribute in ids, holders and out.values.
 */
package fr.syvalio.client;

import com.bibireden.playerex.api.attribute.PlayerEXAttributes;
import com.bibireden.playerex.client.PlayerExScreen;
import com.bibireden.playerex.state.ClientPlayerExState;
import com.bibireden.playerex.state.PlayerExState;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

/** Lecture seule de l'état de PlayerEX, isolée dans cette classe. */
final class PlayerExReader {
	private PlayerExReader() {}

	/**
	 * Attributs lus, dans cet ordre :
	 * constitution · force · dextérité · intelligence · chance · focus.
	 */
	private static ResourceLocation[] ids;
	private static Holder<Attribute>[] holders;

	/** Résolution paresseuse des attributs. */
	private static void lookUp() {
		// ids doubles as the done flag; holders is filled in the same call.
		if (ids != null) return;
		ids = new ResourceLocation[] {
				PlayerEXAttributes.CONSTITUTION_ID,
				PlayerEXAttributes.STRENGTH_ID,
				PlayerEXAttributes.DEXTERITY_ID,
				PlayerEXAttributes.INTELLIGENCE_ID,
				PlayerEXAttributes.LUCKINESS_ID,
				PlayerEXAttributes.FOCUS_ID
		};
		holders = new Holder[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// An id missing from the registry leaves a null holder instead of failing; every
			// reader falls back on it.
			holders[i] = BuiltInRegistries.ATTRIBUTE.getHolder(ids[i]).orElse(null);
		}
	}

	static int attributeCount() {
		lookUp();
		return ids.length;
	}

	/** Nom traduit de l'attribut, ou son chemin s'il est inconnu. */
	static String attributeName(int i) {
		lookUp();
		Holder<Attribute> h = holders[i];
		// Unknown attribute: shows the id's path without its namespace.
		return h == null ? ids[i].getPath() : Component.translatable(h.value().getDescriptionId()).getString();
	}

	/** Lit l'état de PlayerEX dans {@code out} ; faux s'il est absent. */
	static boolean read(SkillsData.PlayerEx out, Player player) {
		lookUp();
		PlayerExState state = ClientPlayerExState.current();
		if (state == null) return false; // pas d'état PlayerEX

		// out is filled in place; its values array needs at least attributeCount entries.
		out.level = state.getLevel();
		out.points = state.getSkillPoints();
		out.refunds = state.getRefundablePoints();

		for (int i = 0; i < ids.length; i++) {
			AttributeInstance inst = holders[i] == null ? null : player.getAttribute(holders[i]);
			// NaN : attribut introuvable.
			out.values[i] = inst == null ? Double.NaN : inst.getValue();
		}
		return true;
	}

	/** Ouvre l'écran de stats de PlayerEX. */
	static void open() {
		PlayerExScreen.Companion.open();
	}
}
