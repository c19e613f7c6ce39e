package fr.syvalio.server;

import fr.syvalio.network.Packets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Group chats, saved with the world.
 *
 * A group is a name, an owner, members, pending invites and a capped message log.
 * The only state that differs between members is what each has read.
 */
public class GroupStore extends SavedData {

	public static final String NAME = "syvalio_groups";
	public static final int MAX_PER_GROUP = 300;
	public static final int MAX_NAME = 32;
	public static final int MAX_JOINED = 50;
	public static final int MAX_INVITES = 20;

	/** Texts of event entries ("X created ..."), not chat lines. */
	public static final String CREATED = "\u0001created";
	public static final String JOINED = "\u0001joined";
	public static final String LEFT = "\u0001left";

	/** Event entry for a group call. */
	public static final String CALL = "\u0001call";

	/** An entry of the log that is an event rather than a chat line. */
	public static boolean isEvent(Packets.Msg m) {
		return m.text().startsWith("\u0001");
	}

	private static final class Member {
		/** Id of the last message written before joining: the player sees nothing before. */
		final long since;
		/** Id of the last message read. Unread = strictly above this. */
		long read;
		Member(long since, long read) { this.since = since; this.read = read; }
	}

	public final class Group {
		public final UUID id;
		private String name;
		private UUID owner;
		/** Members and their read state. */
		private final Map<UUID, Member> members = new LinkedHashMap<>();
		/** Pending invites: invited player → who invited them. */
		private final Map<UUID, UUID> invites = new LinkedHashMap<>();
		private final List<Packets.Msg> messages = new ArrayList<>();
		private long nextId = 1;

		private Group(UUID id, String name, UUID owner) {
			this.id = id;
			this.name = name;
			this.owner = owner;
		}

		public String name() { return name; }
		public UUID owner() { return owner; }
		public Set<UUID> members() { return Collections.unmodifiableSet(members.keySet()); }
		public Map<UUID, UUID> invites() { return Collections.unmodifiableMap(invites); }
		public boolean has(UUID player) { return members.containsKey(player); }

		/** The latest messages after `since`, up to `limit`, oldest first. */
		public List<Packets.Msg> thread(UUID reader, Set<UUID> blocked, int limit) {
			Member me = members.get(reader);
			if (me == null) return List.of();
			List<Packets.Msg> out = new ArrayList<>();
			for (int i = messages.size() - 1; i >= 0 && out.size() < limit; i--) {
				Packets.Msg m = messages.get(i);
				if (m.id() <= me.since) break;
				if (!blocked.contains(m.from())) out.add(m);
			}
			Collections.reverse(out);
			return out;
		}

		/** How many messages after the player's read marker weren't written by him — the badge. */
		public int unread(UUID reader, Set<UUID> blocked) {
			Member me = members.get(reader);
			if (me == null) return 0;
			int n = 0;
			for (int i = messages.size() - 1; i >= 0; i--) {
				Packets.Msg m = messages.get(i);
				if (m.id() <= me.read || m.id() <= me.since) break;
				if (!m.from().equals(reader) && !blocked.contains(m.from()) && !isEvent(m)) n++;
			}
			return n;
		}

		/** Marks everything up to the last message as read. */
		public void markRead(UUID reader) {
			Member me = members.get(reader);
			if (me == null || me.read >= nextId - 1) return;
			me.read = nextId - 1;
			setDirty();
		}

		public Packets.Msg add(UUID from, String text, String photo, long time) {
			return append(from, MessageStore.clean(text), photo, time);
		}

		/** Event entry ("X joined"): written just like a message, excluded from the badge. */
		public Packets.Msg event(UUID who, String what, long time) {
			return append(who, what, "", time);
		}

		private Packets.Msg append(UUID from, String text, String photo, long time) {
			Packets.Msg m = new Packets.Msg(nextId++, from, id, time, text, photo == null ? "" : photo);
			messages.add(m);
			while (messages.size() > MAX_PER_GROUP) messages.remove(0);
			setDirty();
			return m;
		}

		public void rename(String to) {
			name = to;
			setDirty();
		}

		/** Records a pending invite until join() or uninvite(). */
		public void invite(UUID player, UUID by) {
			invites.put(player, by);
			invitesOf.computeIfAbsent(player, k -> new LinkedHashSet<>()).add(this);
			setDirty();
		}

		public boolean uninvite(UUID player) {
			if (invites.remove(player) == null) return false;
			drop(invitesOf, player, this);
			setDirty();
			return true;
		}

		public void join(UUID player) {
			uninvite(player);
			// since = read = last id: earlier messages are neither shown nor unread.
			members.put(player, new Member(nextId - 1, nextId - 1));
			byPlayer.computeIfAbsent(player, k -> new LinkedHashSet<>()).add(this);
			setDirty();
		}

		public void leave(UUID player) {
			if (members.remove(player) == null) return;
			drop(byPlayer, player, this);
			if (members.isEmpty()) {
				for (UUID u : new ArrayList<>(invites.keySet())) uninvite(u);
				groups.remove(id);
			} else if (owner.equals(player)) {
				owner = members.keySet().iterator().next();
			}
			setDirty();
		}

		/** Who posted since the player joined. */
		Set<UUID> authors(UUID reader) {
			Set<UUID> out = new LinkedHashSet<>();
			Member me = members.get(reader);
			if (me == null) return out;
			for (Packets.Msg m : messages) if (m.id() > me.since) out.add(m.from());
			return out;
		}
	}

	private static void drop(Map<UUID, Set<Group>> index, UUID player, Group g) {
		Set<Group> set = index.get(player);
		if (set == null) return;
		set.remove(g);
		if (set.isEmpty()) index.remove(player);
	}

	private final Map<UUID, Group> groups = new HashMap<>();
	private final Map<UUID, Set<Group>> byPlayer = new HashMap<>();
	private final Map<UUID, Set<Group>> invitesOf = new HashMap<>();

	public static final Factory<GroupStore> FACTORY =
			new Factory<>(GroupStore::new, GroupStore::load, null);

	public static GroupStore get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
	}

	public Group group(UUID id) { return id == null ? null : groups.get(id); }

	/** The group if the player is a member; null otherwise. */
	public Group of(UUID player, UUID id) {
		Group g = group(id);
		return g != null && g.has(player) ? g : null;
	}

	public Collection<Group> of(UUID player) {
		return byPlayer.getOrDefault(player, Set.of());
	}

	/** Groups where the player holds a pending invite. */
	public Collection<Group> invitesOf(UUID player) {
		return invitesOf.getOrDefault(player, Set.of());
	}

	/** Whether two players share at least one group. */
	public boolean together(UUID a, UUID b) {
		for (Group g : of(a)) if (g.has(b)) return true;
		return false;
	}

	public Group create(UUID owner, String name) {
		Group g = new Group(UUID.randomUUID(), name, owner);
		groups.put(g.id, g);
		g.join(owner);
		return g;
	}

	/** Photos the player RECEIVED in their groups, as photo → authors. */
	public Map<String, Set<UUID>> receivedPhotos(UUID player) {
		Map<String, Set<UUID>> out = new LinkedHashMap<>();
		for (Group g : of(player)) {
			long since = g.members.get(player).since;
			for (Packets.Msg m : g.messages) {
				if (m.id() <= since || m.photo().isEmpty() || m.from().equals(player)) continue;
				out.computeIfAbsent(m.photo(), k -> new LinkedHashSet<>()).add(m.from());
			}
		}
		return out;
	}

	public static String cleanName(String name) {
		String s = MessageStore.clean(name);
		return s.length() > MAX_NAME ? s.substring(0, MAX_NAME).strip() : s;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag list = new ListTag();
		for (Group g : groups.values()) {
			CompoundTag t = new CompoundTag();
			t.putUUID("id", g.id);
			t.putString("name", g.name);
			t.putUUID("owner", g.owner);
			t.putLong("nextId", g.nextId);
			ListTag members = new ListTag();
			g.members.forEach((u, m) -> {
				CompoundTag mt = new CompoundTag();
				mt.putUUID("uuid", u);
				mt.putLong("since", m.since);
				mt.putLong("read", m.read);
				members.add(mt);
			});
			t.put("members", members);
			ListTag invites = new ListTag();
			g.invites.forEach((u, by) -> {
				CompoundTag it = new CompoundTag();
				it.putUUID("uuid", u);
				it.putUUID("by", by);
				invites.add(it);
			});
			t.put("invites", invites);
			ListTag msgs = new ListTag();
			for (Packets.Msg m : g.messages) msgs.add(MessageStore.write(m));
			t.put("messages", msgs);
			list.add(t);
		}
		tag.put("groups", list);
		return tag;
	}

	public static GroupStore load(CompoundTag tag, HolderLookup.Provider registries) {
		GroupStore s = new GroupStore();
		for (Tag raw : tag.getList("groups", Tag.TAG_COMPOUND)) {
			CompoundTag t = (CompoundTag) raw;
			Group g = s.new Group(t.getUUID("id"), t.getString("name"), t.getUUID("owner"));
			for (Tag mr : t.getList("members", Tag.TAG_COMPOUND)) {
				CompoundTag mt = (CompoundTag) mr;
				g.members.put(mt.getUUID("uuid"), new Member(mt.getLong("since"), mt.getLong("read")));
			}
			if (g.members.isEmpty()) continue; // groups without members are dropped
			for (UUID u : g.members.keySet())
				s.byPlayer.computeIfAbsent(u, k -> new LinkedHashSet<>()).add(g);
			for (Tag ir : t.getList("invites", Tag.TAG_COMPOUND)) {
				CompoundTag it = (CompoundTag) ir;
				g.invites.put(it.getUUID("uuid"), it.getUUID("by"));
				s.invitesOf.computeIfAbsent(it.getUUID("uuid"), k -> new LinkedHashSet<>()).add(g);
			}
			for (Tag mr : t.getList("messages", Tag.TAG_COMPOUND))
				g.messages.add(MessageStore.read((CompoundTag) mr));
			g.nextId = t.getLong("nextId");
			s.groups.put(g.id, g);
		}
		return s;
	}
}
