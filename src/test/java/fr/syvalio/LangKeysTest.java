/*
 * Checks en_us.json against the keys the code under src/main/java uses, read as text: literal keys
 * of Tr.t / Tr.n / Component.translatable / I18n.get / notice / PhotoUnavailable calls (with their
 * argument counts), key-like literals ("key|arg" wire forms too), and the families built at run
 * time; and the app icons. Run from the project root.
 */
package fr.syvalio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class LangKeysTest {
    static final Path SRC = Path.of("src/main/java/fr/syvalio");
    static final Path ASSETS = Path.of("src/main/resources/assets/syvalio");
    static final Pattern CALL = Pattern.compile("\\b(Tr\\.t|Tr\\.n|Component\\.translatable|I18n\\.get|notice|PhotoUnavailable)\\s*\\(");
    static final Pattern LIT = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    static final Pattern KEY = Pattern.compile("(syvalio\\.)?(ui|notice|error|photo|report|command|jammer|sound|configuration)(\\.[a-z0-9_]*[a-z0-9])+"
            + "|(item|block|key|itemGroup)(\\.[a-z0-9_]+)*\\.syvalio(\\.[a-z0-9_]+)*");
    static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?s");
    static final Pattern COMMENT = Pattern.compile("\"(?:[^\"\\\\\n]|\\\\.)*\"|'(?:[^'\\\\\n]|\\\\.)*'|//[^\n]*|/\\*[\\s\\S]*?\\*/");
    static final String DYES = "white orange magenta light_blue yellow lime pink gray light_gray cyan purple blue brown green red black";
    /** Kinds of the garage mod's GarageEvent (an enum outside this mod, lower-cased by GarageBridge). */
    static final String GARAGE_ALERTS = "arrived ready impounded";

    final Map<String, String> lang = new HashMap<>();
    final Map<String, String> src = new TreeMap<>();
    final List<String> problems = new ArrayList<>();

    @Test
    void everyKeyAndIconExists() throws IOException {
        JsonParser.parseString(Files.readString(ASSETS.resolve("lang/en_us.json"))).getAsJsonObject()
                .entrySet().forEach(e -> lang.put(e.getKey(), e.getValue().getAsString()));
        try (Stream<Path> files = Files.walk(SRC)) {
            for (Path p : files.filter(f -> f.toString().endsWith(".java")).toList())
                src.put(SRC.relativize(p).toString().replace('\\', '/'), strip(Files.readString(p)));
        }
        src.forEach((file, s) -> {
            Matcher m = CALL.matcher(s);
            while (m.find()) call(file, m.group(1), args(s, m.end() - 1));
            Matcher l = LIT.matcher(s);
            while (l.find()) {
                String[] parts = l.group(1).split("\\|", -1);
                if (!KEY.matcher(parts[0]).matches()) continue;
                String k = parts[0].matches("(item|block|key|itemGroup|syvalio)\\..*") ? parts[0] : "syvalio." + parts[0];
                if (lang.containsKey(k + ".one")) continue; // Tr.n base: .one/.many come from the call
                check(file + " literal", k, parts.length > 1 ? parts.length - 1 : -1, true);
            }
        });
        // Families built at run time, with their argument counts.
        List<String> apps = enumOf("client/TabletScreen.java", "App");
        family("ui.app.", apps, 0);
        for (String app : apps) // AppIcons: every app but home draws textures/gui/apps/<app>.png
            if (!app.equals("home") && !Files.isRegularFile(ASSETS.resolve("textures/gui/apps/" + app + ".png"))) problems.add("no icon " + app);
        family("ui.settings.notif_mode.", enumOf("client/NotifSettings.java", "Mode"), 0);
        family("ui.wallpaper.motif.", enumOf("client/Wallpaper.java", "Motif"), 0);
        family("ui.camera.view.", enumOf("client/FrontCamera.java", "View"), 0);
        family("ui.video.", enumOf("client/VideoCall.java", "Mode"), 0);
        family("ui.settings.dye.", List.of(DYES.split(" ")), 0);
        family("ui.settings.sub_", List.of("crack", "breach", "crush"), 0);
        family("ui.garage.alert.", List.of(GARAGE_ALERTS.split(" ")), 2);
        family("ui.garage.kind.", List.of("0", "1", "2", "3"), 0);
        family("ui.garage.", all(src.get("client/GarageApp.java"), "line\\(g, px, pw, ly, \"(\\w+)\""), 0);
        family("ui.garage.state.", List.of("arriving", "parked", "departing"), 1);
        family("ui.sub.", List.of("hud_on_short", "hud_off_short"), 0);
        family("ui.sub.", List.of("margin_short"), 1);
        List<String> events = all(src.get("server/GroupStore.java"), "\"\\\\u0001(\\w+)\"");
        family("ui.groups.event.", events, 1);
        family("ui.groups.preview.", events, 0);
        String reasons = all(src.get("server/Moderation.java"), "REASONS = List\\.of\\(([^)]*)\\)").get(0);
        family("report.reason.", IntStream.range(0, reasons.split(",").length).mapToObj(String::valueOf).toList(), 0);
        family("configuration.compat.", all(src.get("compat/Compat.java"), "\\w+\\(\"[^\"]*\", \"(\\w+)\""), 0);
        family("configuration.", all(src.get("PocketConfig.java") + src.get("ClientConfig.java"), "push\\(\"(\\w+)\"\\)"), 0);
        for (String id : all(src.get("registry/ModItems.java"), "ITEMS\\.register\\(\"(\\w+)\""))
            if (!lang.containsKey("item.syvalio." + id) && !lang.containsKey("block.syvalio." + id)) problems.add("no name for item " + id);
        for (String id : all(src.get("registry/ModBlocks.java"), "BLOCKS\\.register\\(\"(\\w+)\"")) check("block", "block.syvalio." + id, 0, true);
        // Ponder: a header per scene, then text_1.. in caption order: liaison's text calls, 3 lines per jammer scene.
        String ponder = src.get("client/PocketPonder.java");
        family("ponder.", all(ponder, "scene\\.title\\(\"(\\w+)\"").stream().map(id -> id + ".header").toList(), 0);
        int liaison = all(ponder.substring(ponder.indexOf("void liaison"), ponder.indexOf("void zone")), "(text\\(\\s*scene)").size();
        for (int i = 1; i <= liaison; i++) check("ponder", "syvalio.ponder.liaison.text_" + i, 0, true);
        for (int i = 1; i <= 3; i++) family("ponder.", List.of("jammer.text_" + i, "music_jammer.text_" + i), 0);
        assertTrue(problems.isEmpty(), problems.size() + " problem(s):\n" + String.join("\n", problems));
    }

    void call(String file, String name, List<String> a) {
        int at = name.equals("notice") || name.equals("PhotoUnavailable") ? 1 : 0;
        if (a.size() <= at || a.get(at).contains("+") || !LIT.matcher(a.get(at)).find()) return;
        List<String> keys = all(a.get(at), LIT.pattern());
        int n = name.equals("PhotoUnavailable") ? 0 : a.size() - at - 1;
        for (String k : keys) {
            if ((name.startsWith("Tr.") || name.equals("notice")) && !k.startsWith("syvalio.")) k = "syvalio." + k;
            for (String key : name.equals("Tr.n") ? List.of(k + ".one", k + ".many") : List.of(k))
                check(file + " " + name, key, n, keys.size() == 1);
        }
    }

    /** The key must exist; with a known count, its %s must not outnumber the arguments (exactly match when exact). */
    void check(String where, String key, int args, boolean exact) {
        String v = lang.get(key);
        if (v == null) { problems.add(where + ": missing " + key); return; }
        if (args < 0) return;
        int have = 0; // %s counted one by one, %n$s by its highest n
        for (Matcher m = ARG.matcher(v.replace("%%", "")); m.find(); )
            have = m.group(1) != null ? Math.max(have, Integer.parseInt(m.group(1))) : have + 1;
        if (have > args || exact && have != args) problems.add(where + ": " + key + " has " + have + " %s for " + args + " argument(s)");
    }

    void family(String prefix, List<String> suffixes, int args) {
        if (suffixes.isEmpty()) problems.add("family " + prefix + " found no members");
        for (String s : suffixes) check("family " + prefix, "syvalio." + prefix + s, args, true);
    }

    List<String> enumOf(String file, String name) {
        String body = all(src.get(file), "enum " + name + "\\s*\\{([^;}]*)").get(0).replaceAll("\\([^)]*\\)", "");
        return Arrays.stream(body.split(",")).map(x -> x.trim().toLowerCase(Locale.ROOT)).filter(x -> !x.isEmpty()).toList();
    }

    static List<String> all(String s, String regex) {
        List<String> out = new ArrayList<>();
        for (Matcher m = Pattern.compile(regex).matcher(s); m.find(); ) out.add(m.group(1));
        return out;
    }

    /** The arguments of the call whose '(' is at open, split at top-level commas. */
    static List<String> args(String s, int open) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = open + 1;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\'') { for (i++; s.charAt(i) != c; i++) if (s.charAt(i) == '\\') i++; }
            else if ("([{".indexOf(c) >= 0) depth++;
            else if (")]}".indexOf(c) >= 0 && --depth == 0) {
                String last = s.substring(start, i).trim();
                if (!last.isEmpty() || !out.isEmpty()) out.add(last);
                return out;
            } else if (c == ',' && depth == 1) { out.add(s.substring(start, i).trim()); start = i + 1; }
        }
        return out;
    }

    /** Blanks out comments, keeping string and char literals. */
    static String strip(String s) {
        return COMMENT.matcher(s).replaceAll(m -> m.group().startsWith("/") ? " " : Matcher.quoteReplacement(m.group()));
    }
}
