/*
 * Holds one Snake game in static state shared with the drawing code and advances it one step every
 * few client ticks. Each cell is one int, x + y * COLS, so every index depends on the current grid
 * width, and shape resets the game when that width changes. turn and togglePause start games as
 * needed. tick moves the head, grows the snake on food, and ends the game on a wall or body hit,
 * saving a new best score for the current player profile.
 */
package fr.syvalio.client;

import fr.syvalio.SyvaLio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * Le Snake : l'état de la partie, avancé d'un pas tous les quelques ticks.
 *
 * Le serpent est une liste de cases (la tête en premier). Sa vitesse gagne un cran tous les cinq
 * points, jusqu'à un plancher. Le meilleur score est gardé par joueur dans un fichier.
 */
public final class SnakeGame {

    /**
     * L'aire de jeu, qui suit le format de l'écran (téléphone ou tablette).
     */
    public static int COLS = 30;
    public static int ROWS = 14;

    /**
     * Cinq ticks entre deux pas au départ, deux au plus rapide.
     */
    private static final int START_DELAY = 5;
    private static final int MIN_DELAY = 2;

    /**
     * Au changement de format, la partie en cours est effacée et repart sur la nouvelle grille.
     */
    static void shape(boolean phone) {

        // The phone grid is 15×24 and the tablet grid 30×14. Matching sizes return early, so
        // calling this on every frame keeps the game going.
        int cols = phone ? 15 : 30;
        int rows = phone ? 24 : 14;

        if (cols == COLS && rows == ROWS) {

            return;
        }

        COLS = cols;
        ROWS = rows;

        // Old indices would decode to other cells under the new width, so the body and apple are
        // dropped; an OVER state is kept.
        body.clear();

        food = -1;

        if (state != State.OVER) {

            state = State.READY;
        }
    }

    public enum State {

        READY,
        PLAYING,
        PAUSED,
        OVER
    }

    static State state = State.READY;
    static final Deque<Integer> body = new ArrayDeque<>();
    /**
     * dx/dy is the direction of the last step, and nextDx/nextDy the requested one, applied at the
     * next step. Because turn tests reversal against dx/dy, two quick turns within one step cannot
     * fold the snake back onto its neck.
     */
    static int dx = 1, dy = 0;
    static int nextDx = 1, nextDy = 0;
    static int food = -1;
    static int score;
    /**
     * -1 marks best as not loaded yet; best() fills it from the owner's file.
     */
    static int best = -1;
    private static int wait;
    private static final Random RANDOM = new Random();

    /**
     * Propriétaire de {@link #best}.
     */
    private static UUID owner;

    private SnakeGame() {

    }

    static void start() {

        body.clear();

        int y = ROWS / 2;

        // Builds a four-cell snake on the middle row, head at x = 6 and tail at x = 3, heading
        // right. On the tablet grid the head is cell 6 + 7 × 30 = 216.
        for (int x = 6; x >= 3; x--) {

            body.add(x + y * COLS);
        }

        dx = nextDx = 1;
        dy = nextDy = 0;
        score = 0;
        wait = START_DELAY;

        placeFood();

        state = State.PLAYING;
    }

    /**
     * Lance ou reprend la partie, puis retient le sens voulu pour le prochain pas ; un demi-tour
     * sur place est ignoré.
     */
    static void turn(int x, int y) {

        if (state == State.READY || state == State.OVER) {

            start();
        } else if (state == State.PAUSED) {

            state = State.PLAYING;
        }

        // Because start sets dx = 1, pressing left while READY starts the game but the left turn
        // itself is ignored.
        if (x == -dx && y == -dy) {

            return;
        }

        nextDx = x;
        nextDy = y;
    }

    static void togglePause() {

        if (state == State.PLAYING) {

            state = State.PAUSED;
        } else if (state == State.PAUSED) {

            state = State.PLAYING;
        } else {

            start();
        }
    }

    /**
     * En quittant l'application, la partie en cours se met en pause.
     */
    static void leave() {

        if (state == State.PLAYING) {

            state = State.PAUSED;
        }
    }

    static void tick() {

        if (state != State.PLAYING) {

            return;
        }

        if (--wait > 0) {

            return;
        }

        // The delay drops by one tick per five points: a score of 0 to 4 gives 5 ticks, 10 gives
        // 3, and 15 or more gives 2.
        wait = Math.max(MIN_DELAY, START_DELAY - score / 5);
        dx = nextDx;
        dy = nextDy;

        int head = body.peekFirst();
        // Bounds are checked on x and y, not on cell, because x = COLS would otherwise wrap into
        // the first cell of the next row.
        int x = head % COLS + dx;
        int y = head / COLS + dy;
        int cell = x + y * COLS;

        boolean eats = cell == food;

        if (x < 0 || y < 0 || x >= COLS || y >= ROWS || hits(cell, eats)) {

            state = State.OVER;

            // best() runs first, and it also sets owner, the profile that saveBest writes to.
            if (score > best()) {

                saveBest(score);
            }

            ClientPhoneState.notice(score > 0 ? Tr.n("notice.lost_score", score) : Tr.t("notice.lost"));

            return;
        }

        // The new head is added before the tail is dropped. On food the tail stays, so the snake
        // grows by one cell.
        body.addFirst(cell);

        if (eats) {

            score++;

            placeFood();

            SoundBank.play("xylophone", 0.6f);
        } else {

            body.removeLast();
        }
    }

    /**
     * La queue libère sa case au même pas : y entrer n'est une collision que si le serpent mange
     * et grandit.
     */
    private static boolean hits(int cell, boolean grows) {

        int i = 0;
        // With a body of 4 cells, last = 3, so moving onto the cell at index 3 is a hit only when
        // grows is true.
        int last = body.size() - 1;

        for (int c : body) {

            if (c == cell && (grows || i != last)) {

                return true;
            }
            i++;
        }

        return false;
    }

    /**
     * Tirage au hasard jusqu'à tomber sur une case libre ; aucune pomme si la grille est pleine.
     */
    private static void placeFood() {

        // Without this check, the random loop below would never end on a full grid.
        if (body.size() >= COLS * ROWS) {

            food = -1;

            return;
        }

        do {

            food = RANDOM.nextInt(COLS * ROWS);
        } while (body.contains(food));
    }

    private static Path file(UUID id) {

        return ClientPaths.apps().resolve(id + "-snake.txt");
    }

    static int best() {

        UUID me = Minecraft.getInstance().getUser().getProfileId();

        // Reloads when another profile is signed in or nothing is loaded yet; an unreadable or
        // non-numeric file counts as 0.
        if (!me.equals(owner) || best < 0) {

            owner = me;
            best = 0;

            try {

                Path f = file(me);

                if (Files.exists(f)) {

                    best = Integer.parseInt(Files.readString(f, StandardCharsets.UTF_8).trim());
                }
            } catch (IOException | NumberFormatException e) {

                best = 0;
            }
        }

        return best;
    }

    private static void saveBest(int value) {

        best = value;

        // The path is taken now, outside the task, and best is set before the write. Later reads
        // therefore see the new value even if the write fails, which is only logged.
        Path f = file(owner);

        PhotoLibrary.IO.execute(() -> {

            try {

                Files.createDirectories(f.getParent());

                Files.writeString(f, String.valueOf(value), StandardCharsets.UTF_8);
            } catch (IOException e) {

                SyvaLio.LOGGER.warn("Meilleur score du Snake non enregistré", e);
            }
        });
    }
}
