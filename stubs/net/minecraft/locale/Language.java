/*
 * Stand-in for Minecraft's Language: the en_us translations of every namespace found on the
 * classpath (assets/<namespace>/lang/en_us.json), loaded on first use. A missing key reads as the
 * key itself. format() fills %s and %1$s style arguments (and %% for a percent sign).
 */
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.network.chat.Component;

public class Language {
    private static volatile Language instance;

    private final Map<String, String> table;

    public Language(Map<String, String> table) {
        this.table = table;
    }

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                l = instance;
            }
        }
        return l;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    /** Fills %s (in order), %N$s (by position) and %% in a translation; component arguments give their text. */
    public static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(arg(args, next++));
                i++;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    out.append(arg(args, Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                    i = j + 1;
                } else {
                    out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String arg(Object[] args, int i) {
        // An out-of-range index, such as the -1 that %0$s yields, gives an empty string in this
        // stub, whereas Minecraft's translatable text rejects such a pattern.
        if (i < 0 || i >= args.length) return "";
        Object a = args[i];
        return a instanceof Component comp ? comp.getString() : String.valueOf(a);
    }

    /** Reads assets/<ns>/lang/en_us.json for every namespace under assets/ on the classpath. */
    private static Language loadDefault() {
        // This stub reads every namespace it finds, while Minecraft's built-in default language
        // reads only the minecraft namespace and gets the others from loaded resource packs.
        Map<String, String> table = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        TreeSet<String> namespaces = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    File[] dirs = new File(root.toURI()).listFiles(File::isDirectory);
                    if (dirs != null) for (File f : dirs) namespaces.add(f.getName());
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                        String name = en.nextElement().getName();
                        if (name.startsWith("assets/") && name.endsWith("/lang/en_us.json"))
                            namespaces.add(name.substring(7, name.indexOf('/', 7)));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            System.err.println("Language: could not list assets: " + e);
        }
        for (String ns : namespaces) {
            String path = "assets/" + ns + "/lang/en_us.json";
            try {
                Enumeration<URL> files = loader.getResources(path);
                while (files.hasMoreElements()) {
                    try (Reader r = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : o.entrySet()) table.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("Language: could not read " + path + ": " + e);
            }
        }
        return new Language(table);
    }
}
