/*
 * Stand-in for Minecraft's Util: the platform (from os.name), opening files in the desktop's
 * viewer (here the request is printed, since the host runs without a desktop), and a shared pool
 * for background work.
 */
package net.minecraft;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private Util() {}

    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4)), r -> {
                Thread t = new Thread(r, "Worker-Main");
                t.setDaemon(true);
                return t;
            });

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("solaris") || name.contains("sunos")) return OS.SOLARIS;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        public void openFile(File file) {
            System.out.println("[Util] open " + file.getAbsolutePath());
        }
    }
}
