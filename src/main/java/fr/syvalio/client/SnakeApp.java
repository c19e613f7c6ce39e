/*
 * Draws the Snake game and forwards key presses to it. All game state lives in the static
 * SnakeGame, which this class reads on every draw and drives through turn, togglePause, tick and
 * leave. Each draw first calls SnakeGame.shape so that the grid matches the current screen format.
 * It then lays out a header row with the score, best score, button and help text, and fits the
 * board into the height that is left.
 */
package fr.syvalio.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

import org.lwjgl.glfw.GLFW;

/**
 * Snake — jeu au clavier (flèches ou WASD, espace ou P pour la pause). L'aire de jeu change de
 * format selon que l'écran est celui du téléphone ou de la tablette.
 */
final class SnakeApp extends TabletApp {

    SnakeApp(TabletScreen screen) {

        super(screen);
    }

    @Override
    void tick() {

        SnakeGame.tick();
    }

    @Override
    void onLeave() {

        SnakeGame.leave();
    }

    @Override
    boolean keyPressed(int key, int scanCode, int modifiers) {

        // When a text field has focus, returning false leaves every key, including WASD and space,
        // to that field instead of steering the snake.
        if (s.getFocused() instanceof EditBox) {

            return false; // Les touches vont au champ de saisie.
        }

        switch (key) {

            // Returning true marks the key as consumed. SnakeGame.turn also starts a game from
            // READY or OVER and resumes one from PAUSED, so any arrow key also works as a play
            // key.
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_W -> {

                SnakeGame.turn(0, -1);

                return true;
            }
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_S -> {

                SnakeGame.turn(0, 1);

                return true;
            }
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A -> {

                SnakeGame.turn(-1, 0);

                return true;
            }
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D -> {

                SnakeGame.turn(1, 0);

                return true;
            }
            case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_P -> {

                SnakeGame.togglePause();

                return true;
            }
            default -> { return false; }
        }
    }

    @Override
    void draw(GuiGraphics g) {

        // This must run before any size is read, because a format change resets COLS, ROWS and the
        // body that the layout and board below depend on.
        SnakeGame.shape(s.phone);

        s.stone(g);

        int top = s.areaTop() + 4;
        int bottom = s.areaBottom() - 4;
        int x0 = s.SX + 6;
        int w = s.SW - 12;

        String score = Tr.t("ui.snake.score", SnakeGame.score);

        s.text(g, score, x0, top + 3, 0xFFE3B357);

        // On the phone, best is drawn only if the score, a 10-pixel gap and best fit within w
        // minus the resume label's width and another 20 pixels. The check measures the resume
        // label, not the current button text.
        String best = Tr.t("ui.snake.best", SnakeGame.best());

        // Sur téléphone, le meilleur score s'efface quand l'espace manque plutôt que de déborder sur le bouton.

        if (!s.phone || font.width(score) + 10 + s.smallWidth(best) < w - font.width(Tr.t("ui.snake.resume")) - 20) {

            s.small(g, best, x0 + font.width(score) + 10, top + 4, 0xFFA8A69C);
        }

        String main = switch (SnakeGame.state) {
            case PLAYING -> Tr.t("ui.snake.pause");
            case PAUSED -> Tr.t("ui.snake.resume");
            case READY -> Tr.t("ui.snake.play");
            case OVER -> Tr.t("ui.snake.replay");
        };

        // The button is its label plus 8 pixels of padding on each side and 14 pixels high,
        // right-aligned in the header. Its boolean argument is true in every state except PLAYING.
        int bw = font.width(main) + 16;

        s.button(g, main, x0 + w - bw, top, bw, 14, SnakeGame.state != SnakeGame.State.PLAYING, SnakeGame::togglePause);

        // Sur téléphone, l'aide passe sous la ligne du score, raccourcie à la largeur ; sinon elle se
        // place à gauche du bouton.

        String help = Tr.t("ui.snake.help");

        // by is the top of the board area: 18 pixels below the header on the tablet, and 30 on the
        // phone, where the help line takes the row under the score.
        int by = top + 18;

        if (s.phone) {

            s.small(g, s.ellipsize(help, w), x0, top + 18, 0xFFA8A69C);

            by = top + 30;
        } else {

            s.small(g, help, x0 + w - bw - 8 - s.smallWidth(help), top + 4, 0xFFA8A69C);
        }

        int bh = bottom - by;
        // The cell is the largest square that fits both ways, and never below 2. For example, w =
        // 200 and bh = 100 on the 30×14 grid give min(6, 7) = 6, which makes a 180×84 board
        // centred with 10 pixels left and right and 8 above and below.
        int cell = Math.max(2, Math.min(w / SnakeGame.COLS, bh / SnakeGame.ROWS));
        int gw = cell * SnakeGame.COLS;
        int gh = cell * SnakeGame.ROWS;
        int gx = x0 + (w - gw) / 2;
        int gy = by + (bh - gh) / 2;

        g.drawManaged(() -> board(g, gx, gy, cell));

        String overlay = switch (SnakeGame.state) {
            case PAUSED -> Tr.t("ui.snake.pause");
            case READY -> Tr.t("ui.snake.press_to_play");
            case OVER -> Tr.n("ui.snake.over", SnakeGame.score);
            case PLAYING -> "";
        };

        // Le message se centre sur l'écran, à mi-hauteur de la grille.

        if (!overlay.isEmpty()) {

            int ow = font.width(overlay) + 16;
            // The 16-pixel band is centred vertically on the middle of the board (gy + gh / 2 −
            // 8), and horizontally on SX + SW / 2 rather than on the board.
            int oy = gy + gh / 2 - 8;

            g.fill(s.SX + s.SW / 2 - ow / 2, oy, s.SX + s.SW / 2 + ow / 2, oy + 16, 0xDD15171B);
            g.renderOutline(s.SX + s.SW / 2 - ow / 2, oy, ow, 16, 0xFFE3B357);
            s.centered(g, overlay, s.SX + s.SW / 2, oy + 4, 0xFFECE8DC);
        }
    }

    /** La grille, la pomme, et le serpent avec ses yeux dans le sens de sa marche. */
    private void board(GuiGraphics g, int gx, int gy, int cell) {

        int gw = cell * SnakeGame.COLS;
        int gh = cell * SnakeGame.ROWS;

        // Nested fills draw two 1-pixel frame rings, each one overpainted by the next smaller
        // fill, and then the board background.
        g.fill(gx - 2, gy - 2, gx + gw + 2, gy + gh + 2, 0xFF9E6947);
        g.fill(gx - 1, gy - 1, gx + gw + 1, gy + gh + 1, 0xFFE3B357);
        g.fill(gx, gy, gx + gw, gy + gh, 0xFF14161A);

        // Damier léger.

        for (int c = 0; c < SnakeGame.COLS; c++) {
            for (int r = 0; r < SnakeGame.ROWS; r++) {
                if ((c + r) % 2 == 0) {

                    g.fill(gx + c * cell, gy + r * cell, gx + (c + 1) * cell, gy + (r + 1) * cell, 0xFF181B20);
                }
            }
        }

        // food is -1 when there is no apple. Otherwise its index splits into column food % COLS
        // and row food / COLS.
        if (SnakeGame.food >= 0) {

            int fx = gx + SnakeGame.food % SnakeGame.COLS * cell;
            int fy = gy + SnakeGame.food / SnakeGame.COLS * cell;

            g.fill(fx + 1, fy + 1, fx + cell - 1, fy + cell - 1, 0xFFE3B357);
            g.fill(fx + cell / 2 - 1, fy, fx + cell / 2 + 1, fy + cell, 0xFFE3B357);
            g.fill(fx, fy + cell / 2 - 1, fx + cell, fy + cell / 2 + 1, 0xFFE3B357);
            g.fill(fx + cell / 2 - 1, fy + cell / 2 - 1, fx + cell / 2 + 1, fy + cell / 2 + 1, 0xFF9E6947);
        }

        int i = 0;

        for (int c : SnakeGame.body) {

            int sx = gx + c % SnakeGame.COLS * cell;
            int sy = gy + c / SnakeGame.COLS * cell;

            g.fill(sx, sy, sx + cell, sy + cell, 0xFF2B1C10);
            // Contour sombre, tête plus claire, corps en deux teintes alternées.
            g.fill(sx + 1, sy + 1, sx + cell - 1, sy + cell - 1, i == 0 ? 0xFF4E9A3A : i % 2 == 0 ? 0xFF74C25A : 0xFF68B550);

            // Les yeux seulement quand la case est assez grande pour les montrer.

            if (i == 0 && cell >= 5) {

                // The eyes sit a quarter cell ahead of the centre in the travel direction and
                // spread sideways from it: ex is set when moving vertically, ey when moving
                // horizontally. For cell = 8 moving right, cx = sx + 6 and cy = sy + 4, so the
                // 1-pixel eyes land at (sx + 6, sy + 2) and (sx + 6, sy + 6).
                int ex = SnakeGame.dy != 0 ? 1 : 0;
                int ey = SnakeGame.dx != 0 ? 1 : 0;
                int cx = sx + cell / 2 + SnakeGame.dx * cell / 4;
                int cy = sy + cell / 2 + SnakeGame.dy * cell / 4;

                g.fill(cx - ex * cell / 4 - (ex == 0 ? 0 : 0), cy - ey * cell / 4, cx - ex * cell / 4 + 1, cy - ey * cell / 4 + 1, 0xFF101010);
                g.fill(cx + ex * cell / 4, cy + ey * cell / 4, cx + ex * cell / 4 + 1, cy + ey * cell / 4 + 1, 0xFF101010);
            }

            i++;
        }
    }
}
