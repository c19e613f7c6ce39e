/*
 * Lists the schematic files of the game's schematics folder, works out each one's material bill
 * and draws that bill against what the player carries. The tick rescans the folder every 40 ticks.
 * The draw asks parsed for the open file, which hands the work to a background reader and returns
 * null until the static CACHE holds a result. CACHE and READING are shared by every instance, and
 * reads run off the render thread, which is why both are concurrent maps. In demo mode, fixed
 * files, bills and inventory replace all disk and player access.
 */
package fr.syvalio.client;

import com.simibubi.create.content.schematics.requirement.ItemRequirement;

import fr.syvalio.SyvaLio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.FMLPaths;

/// The Schematic Board.
///
/// Lists the schematic files of the game's `schematics` folder; each one opens
/// to its material bill, with the dimensions, against what the player carries.
///
/// The reading happens in the client only. Every file is parsed once, off the
/// render thread, and kept in a cache keyed by path and modification time.
final class SchematicsApp extends TabletApp {

	/// A schematic bigger than this is never parsed.
	static final long MAX_FILE = 8 * 1024 * 1024;
	/// At most this many files are listed from the folder.
	static final int MAX_FILES = 300;

	record Material(ItemStack item, int count) {}
	/**
	 * sx, sy and sz are the size from the file's own "size" tag. total is the sum of every
	 * material count. error is null on success; otherwise the bill is empty and the sizes are 0.
	 */
	record Parsed(int sx, int sy, int sz, List<Material> materials, int total, String error) {}
	record Entry(Path path, String name, long modified, long bytes) {}

	private List<Entry> files = List.of();
	/**
	 * Keyed by key(entry), so a file whose modification time changes gets a fresh key and is
	 * parsed again rather than served stale.
	 */
	private static final Map<String, Parsed> CACHE = new ConcurrentHashMap<>();
	/**
	 * Marks keys with a read already queued, so repeated draws of the same unread file queue only
	 * one read.
	 */
	private static final Map<String, Boolean> READING = new ConcurrentHashMap<>();
	private String selected;
	private int listScroll;
	/**
	 * Counts ticks down to the next rescan; rescan resets it to 40.
	 */
	private int rescanIn;
	/// Phone only : is the open schematic filling the screen, or is the pane the
	/// file picker ? One pane at a time.
	boolean phoneDetail;

	SchematicsApp(TabletScreen s) {
		super(s);
	}

	static Path folder() {
		return FMLPaths.GAMEDIR.get().resolve("schematics");
	}

	@Override
	void onOpen() {
		rescan();
	}

	@Override
	void tick() {
		if (--rescanIn <= 0)
			rescan();
	}

	private void rescan() {
		// Resetting the counter here also postpones the tick's rescan when onOpen has just
		// scanned.
		rescanIn = 40;
		if (ClientPhoneState.demo) {
			files = DEMO_FILES;
			if (selected == null)
				selected = files.get(0).name();
			return;
		}
		List<Entry> out = new ArrayList<>();
		Path dir = folder();
		if (Files.isDirectory(dir)) {
			try (Stream<Path> st = Files.list(dir)) {
				// The cap of MAX_FILES is taken in the folder's listing order, before the
				// newest-first sort below.
				st.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".nbt") && Files.isRegularFile(p))
						.limit(MAX_FILES)
						.forEach(p -> {
							// A file that vanishes or cannot be stat'ed between listing and
							// reading is just left out.
							try {
								String n = p.getFileName().toString();
								// Strips the four-character ".nbt" suffix, which the filter above
								// guarantees is present.
								out.add(new Entry(p, n.substring(0, n.length() - 4),
										Files.getLastModifiedTime(p).toMillis(), Files.size(p)));
							} catch (IOException ignored) {
							}
						});
			} catch (IOException e) {
				SyvaLio.LOGGER.warn("Dossier des schémas illisible", e);
			}
		}
		out.sort(Comparator.comparingLong(Entry::modified).reversed());
		files = out;
		// The selection is kept by name across rescans. Only when it disappears does it jump to
		// the newest file, and the board scroll is reset so it doesn't point past the new bill.
		if (selected == null || files.stream().noneMatch(f -> f.name().equals(selected))) {
			selected = files.isEmpty() ? null : files.get(0).name();
			s.scroll = 0;
		}
	}

	private static String key(Entry e) {
		return e.path() + "@" + e.modified();
	}

	private Parsed parsed(Entry e) {
		if (ClientPhoneState.demo)
			return DEMO.get(e.name());
		String k = key(e);
		Parsed p = CACHE.get(k);
		if (p != null)
			return p;
		// putIfAbsent returns null only for the first caller, so exactly one task is queued per
		// key.
		if (READING.putIfAbsent(k, true) == null)
			PhotoLibrary.IO.execute(() -> {
				// The result is stored before the reading mark is removed. The other order would
				// leave a moment where a draw sees neither and queues a second read.
				CACHE.put(k, read(e));
				READING.remove(k);
			});
		return null; // the drawing shows we are reading, not an empty bill
	}

	/**
	 * Runs on the IO thread. Every failure becomes a Parsed carrying a translated error instead of
	 * an exception, so the caller always gets something to cache.
	 */
	static Parsed read(Entry e) {
		if (e.bytes() > MAX_FILE)
			return new Parsed(0, 0, 0, List.of(), 0, Tr.t("ui.schematics.too_big"));
		try {
			CompoundTag tag = NbtIo.readCompressed(e.path(), NbtAccounter.unlimitedHeap());
			// Tag type 3 is int. A size list of any length other than three gives a 0×0×0 size,
			// but the bill is still computed.
			ListTag size = tag.getList("size", 3);
			int sx = size.size() == 3 ? size.getInt(0) : 0;
			int sy = size.size() == 3 ? size.getInt(1) : 0;
			int sz = size.size() == 3 ? size.getInt(2) : 0;
			// Type 9 is a list and 10 a compound. With several palettes only the first is priced.
			ListTag palette = tag.contains("palettes", 9)
					? tag.getList("palettes", 9).getList(0)
					: tag.getList("palette", 10);
			// Only the states the build actually uses are worth the item query.
			int[] uses = new int[palette.size()];
			for (Tag t : tag.getList("blocks", 10)) {
				int i = ((CompoundTag) t).getInt("state");
				// Indexes outside the palette are skipped rather than failing the whole file.
				if (i >= 0 && i < uses.length)
					uses[i]++;
			}
			Map<Item, Integer> counts = new HashMap<>();
			HolderLookup.RegistryLookup<Block> blocks =
					BuiltInRegistries.BLOCK.asLookup();
			for (int i = 0; i < uses.length; i++) {
				if (uses[i] == 0)
					continue;
				// Each used palette state is priced once and then multiplied by its use count. For
				// example, a state used 50 times whose requirement is one stack of 2 adds 100 to
				// that item.
				BlockState state = NbtUtils.readBlockState(blocks, palette.getCompound(i));
				if (state.isAir())
					continue;
				// The real ask comes from Create's own cost table ; only when
				// that fails outright does the block's own item stand in.
				List<ItemStack> needs = new ArrayList<>();
				try {
					// The block entity argument is null, so the price comes from the state alone.
					ItemRequirement req = ItemRequirement.of(state, null);
					// An invalid requirement adds nothing. Only items consumed by the build count
					// toward the bill.
					if (!req.isInvalid())
						for (ItemRequirement.StackRequirement r : req.getRequiredItems())
							if (r.usage == ItemRequirement.ItemUseType.CONSUME)
								needs.add(r.stack);
				} catch (RuntimeException ex) {
					// a state Create cannot price — fall back to the block
					Item item = state.getBlock().asItem();
					if (item != Items.AIR)
						needs.add(new ItemStack(item));
				}
				for (ItemStack st : needs)
					if (!st.isEmpty())
						counts.merge(st.getItem(), st.getCount() * uses[i], Integer::sum);
			}
			List<Material> mats = new ArrayList<>();
			int total = 0;
			for (var en : counts.entrySet()) {
				mats.add(new Material(new ItemStack(en.getKey()), en.getValue()));
				total += en.getValue();
			}
			// Largest count first, so the bill opens with the bulk materials.
			mats.sort(Comparator.comparingInt(Material::count).reversed());
			return new Parsed(sx, sy, sz, mats, total, null);
		} catch (IOException | RuntimeException ex) {
			SyvaLio.LOGGER.warn("Schéma illisible : {}", e.path(), ex);
			return new Parsed(0, 0, 0, List.of(), 0, Tr.t("ui.schematics.unreadable"));
		}
	}

	/* ---------------------------------------------------------------- input */

	@Override
	boolean scrolled(double px, int dir) {
		// Only wheel turns over the list pane scroll it. listScroll is clamped at 0 here and
		// against the list length in draw.
		if (px < s.SX + 6 + (s.phone && !phoneDetail ? s.SW - 12 : listWidth())) {
			// A positive dir lowers listScroll, moving the list back toward the newest file.
			listScroll = Math.max(0, listScroll - dir);
			return true;
		}
		return false;
	}

	private int listWidth() {
		// 38 percent of the inner width, but never under 140. For example, SW 412 gives 400*38/100
		// = 152.
		return Math.max(140, (s.SW - 12) * 38 / 100);
	}

	private Map<Item, Integer> carried() {
		// Keyed by Item alone, so stacks that differ only in components count together. With no
		// player, the map stays empty and every material shows as missing.
		Map<Item, Integer> have = new HashMap<>();
		if (ClientPhoneState.demo) {
			have.put(Items.BRICKS, 312);
			have.put(Items.GLASS, 96);
			have.put(Items.OAK_PLANKS, 64);
			have.put(item("create:andesite_casing"), 30);
			return have;
		}
		if (minecraft.player == null)
			return have;
		Inventory inv = minecraft.player.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack st = inv.getItem(i);
			if (!st.isEmpty())
				have.merge(st.getItem(), st.getCount(), Integer::sum);
		}
		return have;
	}

	/* ----------------------------------------------------------------- draw */

	@Override
	boolean back() {
		// Returning true tells the screen the back press was used to close the opened schematic;
		// otherwise the screen handles it.
		if (s.phone && phoneDetail) {
			phoneDetail = false;
			return true;
		}
		return false;
	}

	@Override
	void draw(GuiGraphics g) {
		s.stone(g);
		int top = s.areaTop() + 4, bottom = s.areaBottom() - 4;
		int x0 = s.SX + 6, w = s.SW - 12;
		int lw = listWidth();
		// px and pw are the board pane to the right of the list, past a 6-pixel gap.
		int px = x0 + lw + 6, pw = w - lw - 6;
		// On the phone the two panes of a big screen become one at a time,
		// with a back row above the opened schematic.
		boolean showList = true, showBoard = true;
		if (s.phone) {
			showList = !phoneDetail;
			showBoard = phoneDetail;
			if (phoneDetail) {
				top = s.backRow(g, x0, top, w, null, () -> phoneDetail = false);
				px = x0;
				pw = w;
			} else
				lw = w;
		}

		// ---- the library, by name, newest first ----
		Entry current = null;
		for (Entry e : files)
			if (e.name().equals(selected))
				current = e;
		if (showList) {
			s.text(g, Tr.t("ui.schematics.title", files.size()), x0, top + 3, 0xFFE3B357);
			String folderL = Tr.t("ui.schematics.folder");
			int fw = font.width(folderL) + 12;
			s.button(g, folderL, x0 + lw - fw, top, fw, 14, false,
					() -> ClientPaths.open(folder()));
			int y = top + 18, rowH = 18;
			if (files.isEmpty()) {
				s.small(g, Tr.t("ui.schematics.empty1"), x0 + 2, y + 4, 0xFFA8A69C);
				s.small(g, Tr.t("ui.schematics.empty2"), x0 + 2, y + 14, 0xFFA8A69C);
			}
			// Rows of 18 pixels plus a 2-pixel gap, at least one. For example, 198 pixels below y
			// gives (198+2)/20 = 10 rows.
			int visible = Math.max(1, (bottom - y + 2) / (rowH + 2));
			listScroll = Math.max(0, Math.min(listScroll, Math.max(0, files.size() - visible)));
			// When the list scrolls, rows narrow by 6 pixels to leave room for the bar.
			int listW = files.size() > visible ? lw - 6 : lw;
			if (files.size() > visible)
				s.scrollBar(g, x0 + lw - 4, y, visible * (rowH + 2) - 2, files.size(), visible, listScroll);
			for (Entry e : files.subList(listScroll, Math.min(files.size(), listScroll + visible))) {
				boolean sel = e.name().equals(selected);
				if (sel)
					s.brassBar(g, x0, y, listW, rowH);
				else
					s.bar(g, x0, y, listW, rowH);
				// The list only peeks at CACHE and never calls parsed, so sizes appear only for
				// files already read. Unread files show nothing and failed ones show "!".
				Parsed p = CACHE.get(key(e));
				if (ClientPhoneState.demo)
					p = DEMO.get(e.name());
				String dims = p == null ? "" : p.error() != null ? "!"
						: p.sx() + "×" + p.sy() + "×" + p.sz();
				int dw = s.smallWidth(dims);
				s.text(g, s.fit(e.name(), listW - 14 - dw), x0 + 6, y + 5, sel ? 0xFFFFEB8C : 0xFFE6E2D6);
				s.small(g, dims, x0 + listW - 5 - dw, y + 6, 0xFFA8A69C);
				s.hit(x0, y, listW, rowH, () -> {
					selected = e.name();
					// On a big screen this only selects; on the phone it also switches the pane to
					// the bill.
					phoneDetail = s.phone; // on the phone, choosing IS opening
					s.scroll = 0;
				});
				y += rowH + 2;
			}
		}

		if (!showBoard)
			return;
		s.panel(g, px, top, pw, bottom - top);
		if (current == null) {
			s.small(g, Tr.t("ui.schematics.pick"), px + 6, top + 8, 0xFFA8A69C);
			return;
		}
		// Selecting a file is what starts its background read; until it finishes, this returns
		// null and the "reading" line is shown.
		Parsed p = parsed(current);
		s.text(g, s.fit(current.name(), pw - 12), px + 6, top + 6, 0xFFE3B357);
		if (p == null) {
			s.small(g, Tr.t("ui.schematics.reading"), px + 6, top + 22, 0xFFA8A69C);
			return;
		}
		if (p.error() != null) {
			s.small(g, p.error(), px + 6, top + 22, 0xFFFF7A66);
			return;
		}
		Map<Item, Integer> have = carried();
		// Counts bill lines the carried amount does not cover, for the footer; every line is
		// counted, not just the visible ones.
		int missing = 0;
		for (Material m : p.materials())
			if (have.getOrDefault(m.item().getItem(), 0) < m.count())
				missing++;
		s.small(g, Tr.t("ui.schematics.summary", p.sx(), p.sy(), p.sz(), p.total()),
				px + 6, top + 17, 0xFFA8A69C);

		// ---- the bill, against the load ----
		int hy = top + 29;
		String needL = Tr.t("ui.schematics.col_need"), haveL = Tr.t("ui.schematics.col_have");
		// Right edges of the two number columns; need is right-aligned 44 pixels left of have.
		int cHave = px + pw - 6, cNeed = cHave - 44;
		s.small(g, Tr.t("ui.schematics.col_item"), px + 6, hy, 0xFFA8A69C);
		s.small(g, needL, cNeed - s.smallWidth(needL), hy, 0xFFA8A69C);
		s.small(g, haveL, cHave - s.smallWidth(haveL), hy, 0xFFA8A69C);
		g.fill(px + 4, hy + 9, px + pw - 4, hy + 10, 0x40FFFFFF);
		int ly = hy + 12, lineH = 17, footer = 14;
		// Rows of 17 pixels above a 14-pixel footer, at least one.
		int rows = Math.max(1, (bottom - footer - ly) / lineH);
		List<Material> mats = p.materials();
		if (mats.isEmpty())
			s.small(g, Tr.t("ui.schematics.nothing"), px + 6, ly + 4, 0xFFA8A69C);
		// The bill scrolls with the screen's shared scroll, which selecting a file and losing the
		// selection in rescan both reset to 0.
		int skip = s.clampScroll(mats.size(), rows);
		int nameW = cNeed - 40 - (px + 24);
		if (mats.size() > rows)
			s.scrollBar(g, px + pw - 5, ly, rows * lineH, mats.size(), rows, skip);
		// the right edge belongs to the bar while this one scrolls
		int shift = mats.size() > rows ? 6 : 0;
		for (Material m : mats.subList(skip, Math.min(mats.size(), skip + rows))) {
			g.renderItem(m.item(), px + 5, ly);
			s.text(g, s.fit(m.item().getHoverName().getString(), nameW), px + 24, ly + 4, 0xFFE0E0E0);
			String need = fmt(m.count());
			int got = have.getOrDefault(m.item().getItem(), 0);
			String gotS = fmt(got);
			s.text(g, need, cNeed - shift - font.width(need), ly + 4, 0xFFE0E0E0);
			s.text(g, gotS, cHave - shift - font.width(gotS), ly + 4,
					got >= m.count() ? 0xFF8FD47A : 0xFFFF7A66);
			ly += lineH;
		}
		String foot = missing == 0 ? Tr.t("ui.schematics.all_there")
				: Tr.n("ui.schematics.missing", missing);
		s.small(g, foot, px + 6, bottom - 10, missing == 0 ? 0xFF8FD47A : 0xFFFF7A66);
	}

	/**
	 * Groups digits by three with spaces from the right: 1240 gives "1 240" and 1234567 gives "1
	 * 234 567".
	 */
	private static String fmt(int n) {
		String d = Integer.toString(n);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < d.length(); i++) {
			if (i > 0 && (d.length() - i) % 3 == 0)
				out.append(' ');
			out.append(d.charAt(i));
		}
		return out.toString();
	}

	private static Item item(String id) {
		return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
	}

	/* ----------------------------------------------------------------- demo */

	/// Test-only lookup of one schematic's bill.
	Parsed testParsed(String name) {
		for (Entry e : files)
			if (e.name().equals(name))
				return parsed(e);
		return null;
	}

	/**
	 * The modified values run 4 down to 1 so the list is already newest first; rescan uses this
	 * list without sorting it.
	 */
	private static final List<Entry> DEMO_FILES = List.of(
			new Entry(Path.of("gare_v2.nbt"), "gare_v2", 4, 0),
			new Entry(Path.of("moulin.nbt"), "moulin", 3, 0),
			new Entry(Path.of("pont_rail.nbt"), "pont_rail", 2, 0),
			new Entry(Path.of("maison_A.nbt"), "maison_A", 1, 0));

	private static final Map<String, Parsed> DEMO = new LinkedHashMap<>();

	static {
		DEMO.put("gare_v2", new Parsed(38, 12, 20, List.of(
				new Material(new ItemStack(Items.BRICKS), 1240),
				new Material(new ItemStack(Items.OAK_PLANKS), 384),
				new Material(new ItemStack(item("create:track")), 140),
				new Material(new ItemStack(Items.GLASS), 96),
				new Material(new ItemStack(item("create:andesite_casing")), 22),
				new Material(new ItemStack(item("create:track_station")), 2),
				new Material(new ItemStack(Items.LANTERN), 16)), 1900, null));
		DEMO.put("moulin", new Parsed(9, 14, 9, List.of(
				new Material(new ItemStack(Items.STONE_BRICKS), 410)), 410, null));
		DEMO.put("pont_rail", new Parsed(64, 8, 5, List.of(
				new Material(new ItemStack(Items.IRON_BLOCK), 96)), 96, null));
		DEMO.put("maison_A", new Parsed(12, 9, 10, List.of(
				new Material(new ItemStack(Items.SPRUCE_PLANKS), 520)), 520, null));
	}
}
