import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text drawn with the sprite font AssetStore.currentFont, and word wrap.
 */
public final class TextUtil {
    /**
     * Draw a string, character c as font frame c - 32.
     * @param g graphics; null only measures.
     * @param x left edge; 10000 centres the text on the screen.
     * @return text width.
     */
    public final int drawText(Graphics g, String s, int x, int y) {
        Sprite font = AssetStore.currentFont;
        int width = s.length() * font.width;
        if (g != null) {
            if (x == 10000) {
                x = (AssetStore.display.getWidth() - width) / 2;
            }
            for (int i = 0; i < s.length(); i++) {
                font.drawFrame(g, s.charAt(i) - 32, x + i * font.width, y);
            }
        }
        return width;
    }

    /**
     * Break a text at spaces into lines no wider than width, filling each line greedily.
     * @return the lines.
     */
    public final String[] wrap(String s, int width) {
        Vector lines = new Vector();
        String line = null;
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf(' ', start);
            if (end < 0) {
                end = s.length();
            }
            String word = s.substring(start, end);
            if (line == null) {
                line = word;
            } else if (drawText(null, line + " " + word, 0, 0) <= width) {
                line = line + " " + word;
            } else {
                lines.addElement(line);
                line = word;
            }
            start = end + 1;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
