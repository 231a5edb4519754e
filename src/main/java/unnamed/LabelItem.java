/*
 * Read-only text wrapped into lines once in the constructor, then drawn top to bottom starting at
 * y plus padY.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Read-only text, word-wrapped to the panel width.
 */
public class LabelItem extends ConnectTask {
    private final String text;
    private final int padX;
    private final int padY;
    private String[] lines;

    public LabelItem(int a, int anchor, int c, int d, int padX, int padY, MenuPanel panel, String text, Font font) {
        super(panel, panel.getWidth(), font);
        this.text = text;
        this.padX = padX;
        this.padY = padY;
        // paint reads lines, so layout must run before the first paint.
        layout();
    }

    public void layout() {
        // With width 176 and padX 4, text wraps at 176-8-6=162 pixels.
        int w = width - 2 * padX - BAR_SPACE;
        lines = text == null ? new String[0] : Account2.wrapText(text, font, w, w, true);
        // Null text gives no lines, yet the height still counts one font line.
        height = 2 * padY + (lines.length > 0 ? lines.length : 1) * font.getHeight();
    }

    public void paint(Graphics g) {
        g.setFont(font);
        g.setColor(0);
        int lineY = y + padY;
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], padX, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += font.getHeight();
        }
    }
}
