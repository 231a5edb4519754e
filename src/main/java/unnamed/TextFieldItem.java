/*
 * A focusable form item that draws a label above a framed one-line value box. FIRE opens the
 * controller's text box with this item as listener, and onTextEntered stores the result and hides
 * the box again. layout sets the item's height from the label font and the value font, and paint
 * masks password input with stars and cuts the value to the box width.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * A label over a framed one-line box. FIRE opens the phone's text box to edit the value.
 */
public class TextFieldItem extends ConnectTask implements TextInputListener {
    private final int padX;
    private final int padY;
    private final int constraints;
    private final int maxSize;
    private final String label;
    private final Font labelFont;
    private String text = "";
    private int boxTop;
    private int boxHeight;

    public TextFieldItem(int a, int b, int c, int d, int padX, int padY, MenuPanel panel, Font font, int constraints, int maxSize, String label, Font labelFont) {
        super(panel, panel.getWidth(), font);
        this.padX = padX;
        this.padY = padY;
        this.constraints = constraints;
        this.maxSize = maxSize;
        this.label = label;
        this.labelFont = labelFont;
        // Called after the fields are set because it reads labelFont and padY.
        layout();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public boolean isFocusable() {
        return true;
    }

    public void layout() {
        // With padY 2, a 12-pixel label font and a 14-pixel value font: boxTop 15, boxHeight 18,
        // height 35.
        boxTop = padY + labelFont.getHeight() + 1;
        boxHeight = font.getHeight() + 4;
        height = boxTop + boxHeight + padY;
    }

    public boolean handleKey(int keyCode, int gameAction) {
        // The key code check means a press of the 5 key reported as FIRE does not open the editor.
        if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            MainController.getInstance().showTextBox(null, this, label, getText(), maxSize, constraints, false, null, null, false);
            return true;
        }
        return false;
    }

    public void onTextEntered(String s) {
        // A null result leaves the value unchanged; the text box is hidden either way.
        if (s != null) {
            setText(s);
        }
        MainController.getInstance().hideTextBox();
    }

    public void paint(Graphics g) {
        if (label != null) {
            g.setFont(labelFont);
            g.setColor(0);
            g.drawString(label, padX, y + padY, Graphics.TOP | Graphics.LEFT);
        }
        int boxY = y + boxTop;
        // BAR_SPACE stays free at the right edge on top of the padding on both sides.
        int boxWidth = width - 2 * padX - BAR_SPACE;
        g.setColor(0xffffff);
        g.fillRect(padX, boxY, boxWidth, boxHeight);
        if (focused) {
            // Focus adds an inner frame and leaves the colour set, so the outer frame is drawn in
            // the highlight colour too.
            g.setColor(HIGHLIGHT);
            g.drawRect(padX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
        } else {
            g.setColor(0x333333);
        }
        g.drawRect(padX, boxY, boxWidth, boxHeight);
        String shown = text;
        // A password value is shown as one star per character.
        if ((constraints & TextField.PASSWORD) != 0) {
            StringBuffer stars = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                stars.append('*');
            }
            shown = stars.toString();
        }
        g.setFont(font);
        g.setColor(0);
        // The value is cut to the box width less 4 and drawn 3 pixels in from the frame.
        g.drawString(Account2.truncateText(font, boxWidth - 4, shown), padX + 3, boxY + 2, Graphics.TOP | Graphics.LEFT);
    }
}
