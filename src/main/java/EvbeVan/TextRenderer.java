package EvbeVan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a BitmapFontImage in fixed cells. Each glyph is clipped to its own cell; the
 * clip the caller had is put back afterwards.
 */
public final class TextRenderer {

    public BitmapFontImage font;
    public int lineHeight;
    // 0 draws a one-pixel shadow under the glyphs, -1 none
    public int shadowMode;
    private final int cellWidth;
    private final int cellHeight;

    public TextRenderer(int w, int h) {
        cellWidth = w;
        cellHeight = h;
        lineHeight = h;
    }

    public int textWidth(String s) {
        return s.length() * cellWidth;
    }

    public void drawText(Graphics g, int x, int y, String s) {
        if (font == null || font.image == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (shadowMode == 0) {
            drawGlyphs(g, font.shadow, x + 1, y + 1, s);
        }
        drawGlyphs(g, font.image, x, y, s);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawGlyphs(Graphics g, Image sheet, int x, int y, String s) {
        for (int idx = 0; idx < s.length(); idx++) {
            int cell = s.charAt(idx) - ' ';
            if (cell < 0 || cell * cellWidth >= sheet.getWidth()) {
                cell = '?' - ' ';
            }
            int left = x + idx * cellWidth;
            g.setClip(left, y, cellWidth, cellHeight);
            g.drawImage(sheet, left - cell * cellWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws one line centred on cx and answers the y under it
    public int drawCentered(Graphics g, int cx, int y, String s) {
        drawText(g, cx - textWidth(s) / 2, y, s);
        return y + lineHeight;
    }

    /**
     * Breaks s at spaces into lines no wider than width, each centred on cx, and answers the y
     * under the last line. With draw false it only measures.
     */
    public int drawWrapped(Graphics g, int cx, int y, String s, int width, boolean draw) {
        String line = "";
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf(' ', start);
            if (end < 0) {
                end = s.length();
            }
            String word = s.substring(start, end);
            if (line.length() == 0) {
                line = word;
            } else if (textWidth(line + " " + word) <= width) {
                line = line + " " + word;
            } else {
                if (draw) {
                    drawCentered(g, cx, y, line);
                }
                y += lineHeight;
                line = word;
            }
            start = end + 1;
        }
        if (draw) {
            drawCentered(g, cx, y, line);
        }
        return y + lineHeight;
    }
}
