/*
 * Stand-in for Minecraft's EditBox: a one-line text field. When focused it takes typed characters
 * (up to maxLength), Backspace, Delete, Left, Right, Home and End; a click inside focuses it and
 * places the cursor. Drawn with an optional border, the hint while empty and unfocused, and a
 * cursor bar while focused.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private boolean textShadow = true;
    private int textColor = 0xE0E0E0;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextShadow(boolean shadow) {
        this.textShadow = shadow;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && active;
    }

    public void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) clean.append(c);
        int room = maxLength - value.length();
        String add = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        value = value.substring(0, cursor) + add + value.substring(cursor);
        cursor += add.length();
    }

    private static boolean allowed(char c) {
        return c >= ' ' && c != 127 && c != '\u00a7';
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput() || !allowed(c)) return false;
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (keyCode) {
            case 259 -> { // backspace
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
            }
            case 261 -> { // delete
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                }
            }
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || !isMouseOver(mouseX, mouseY)) return false;
        int textX = bordered ? x + 4 : x;
        // Any mouse button places the cursor and focuses the box here; Minecraft's widgets react
        // only to the left button.
        cursor = Math.max(0, Math.min(value.length(), (int) Math.round((mouseX - textX) / Font.GLYPH_WIDTH)));
        setFocused(true);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x, y, x + width, y + height, 0xFF000000);
        }
        int textX = bordered ? x + 4 : x;
        int textY = bordered ? y + (height - 8) / 2 : y;
        int inner = bordered ? width - 8 : width;
        if (value.isEmpty() && !isFocused() && hint != null) {
            g.drawString(font, font.plainSubstrByWidth(hint.getString(), inner), textX, textY, 0xFF808080, textShadow);
        }
        // Shows the end of the text that still fits, so the cursor stays in view.
        int fits = Math.max(1, inner / Font.GLYPH_WIDTH);
        int start = Math.max(0, cursor - fits);
        String shown = value.substring(start, Math.min(value.length(), start + fits));
        g.drawString(font, shown, textX, textY, textColor, textShadow);
        if (isFocused()) {
            int cx = textX + (cursor - start) * Font.GLYPH_WIDTH;
            g.fill(cx, textY - 1, cx + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
