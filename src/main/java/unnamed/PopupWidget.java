/*
 * Implements one popup class that takes several roles, chosen by constructor: a scrollable list
 * popup whose items are themselves instances of the class (entries and separator lines), a text
 * popup showing wrapped lines, a single entry or separator inside a list, and a numeric-keypad
 * input field with multi-tap entry. All roles share one set of fields, so most fields hold
 * different values per role, as the field comments note. A list popup is built by measuring every
 * item and then placing itself on screen. paint then lays out the items and records each item's
 * top and bottom, and handleKey reads these to decide how far to scroll and whether the selection
 * may move. The input field's keyPressed turns digit presses into text through setText, starts a
 * background MenuPanel task on the first digit and stops it in close, telling its KeyHandler host
 * in both cases.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PopupWidget {
    // Characters cycled through by each numeric key (multi-tap input)
    private static final String[] multiTapChars = new String[] { "0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

    /**
     * Icon drawn left of an entry's text, or inside the input field frame; a text popup also
     * stores the icon passed to it here.
     */
    private Image         icon;
    /**
     * Receives onPopupOpened when typing starts and onPopupClosed from close; when null, no
     * notifications are sent.
     */
    private KeyHandler    host;
    private String        title;
    /**
     * On a popup this gates list navigation in handleKey. On an item built by the boolean or entry
     * constructors, it is set from the platform string, and paint then draws that item's text one
     * pixel higher.
     */
    private boolean       armed;
    /**
     * Second image drawn over an entry's icon, offset by that item's scrollY and titleHeight.
     */
    private Image         overlayIcon;
    /**
     * Font for the title bar and for the input field.
     */
    private Font          font;
    /**
     * Typed input of the field; setText replaces null with an empty string.
     */
    private String        text;
    /**
     * Background task started by the first digit press and stopped in close; it is only created
     * while null, so at most one is started per typing session.
     */
    private MenuPanel     repeatTask;
    private boolean       selected;
    /**
     * Marks an entry that draws a right-pointing triangle and that RIGHT can open.
     */
    private boolean       hasArrow;
    /**
     * Popup content kind: 1 is a list and 2 is a text popup; for any other value, handleKey
     * ignores keys and paint draws no content. The input field reuses it as the position within
     * the current key's character cycle, and an arrow entry stores its arrow width 6 here.
     */
    private int           mode;
    /**
     * Graphics anchor for text popup lines, set to 17 (TOP plus HCENTER).
     */
    private int           anchor;
    /**
     * Horizontal centre of the popup, where text popup lines are anchored.
     */
    private int           textX;
    private int           lineHeight;
    /**
     * Height of the title bar, 0 without a title. The input field reuses it as the maximum number
     * of characters, and an overlay entry as the overlay's y offset.
     */
    private int           titleHeight;
    /**
     * Baseline offset of the title text below the popup top.
     */
    private int           titleBaseline;
    /**
     * Bottom y of the last text line as measured by the latest paint, or -1 before that; handleKey
     * scrolls down only while this lies below the popup bottom.
     */
    private int           textBottom;
    /**
     * Text popup kind, passed to the listener callbacks and used to place a shrunk popup; the
     * input field reuses it as its frame height.
     */
    private int           type;

    public PopupWidget[]  items;
    /**
     * Wrapped text lines: the message of a text popup, or the display text of an entry.
     */
    public String[]       lines;
    /**
     * True while the input field is collecting digits. A list popup reads it as a request to use
     * its preferred top and not to centre horizontally. An item from the boolean or entry
     * constructors gets it from the platform string, and paint then draws that item's text two
     * pixels lower at font size 1.
     */
    public boolean        typing;
    /**
     * Bold font at the size index held in y, used for list entries and text popup lines.
     */
    public Font           textFont;
    /**
     * Time of the digit press before the latest one, 0 until a second press; cycleMultiTap
     * compares it with lastKeyTime.
     */
    public long           previousKeyTime;
    /**
     * In a list popup, the preferred top y (-1 for none), which updatePopupPosition may reduce. In
     * an item, its total height in pixels. In the input field, the field width.
     */
    public int            width;
    /**
     * Receives onItemSelected for chosen entries and the accept and cancel callbacks of a text
     * popup.
     */
    public Command        listener;
    public MainController app;
    /**
     * Screen the popup is placed against; its size also bounds the clip that paint restores.
     */
    public MenuPanel      screen;
    /**
     * In a popup, the font size index for Account2; in an entry, the index it was built with; in
     * the input field, the y of its box.
     */
    public int            y;
    public long           lastKeyTime;
    /**
     * An unselectable entry is drawn in another colour and skipped by nextSelectable and
     * prevSelectable.
     */
    public boolean        selectable;
    /**
     * Text shown for an entry, or the possibly shortened input shown in the field.
     */
    public String         displayText;
    /**
     * Popup width; the value passed in is also the wrap width used when items are measured.
     */
    public int            popupWidth;
    /**
     * Popup height including the title bar; an arrow entry stores its arrow height 9 here, and the
     * input field its left x.
     */
    public int            height;
    /**
     * Popup x; an item stores its line height here, and the input field its distance from the
     * screen bottom.
     */
    public int            left;
    /**
     * Popup y; an item stores the width of its first line plus icon and arrow room, which sizes
     * the popup; the input field stores its box height.
     */
    public int            top;
    /**
     * y where content starts, just below the title bar; each place that sets it computes top plus
     * titleHeight.
     */
    public int            contentTop;
    /**
     * Index of the selected item in a list popup, -1 when nothing can be selected. An item uses 1
     * for an entry and 2 for a separator; the input field stores its font baseline here.
     */
    public int            selectedIndex;
    /**
     * In a list popup, the item index that scrolling is anchored to. In an item, its bottom y from
     * the latest paint. In the input field, the text baseline offset inside the frame.
     */
    public int            itemIndex;
    /**
     * Vertical content offset, 0 or negative, added to item and line positions in paint. The input
     * field reuses it as the last key code (-1 for none), and an overlay entry as the overlay's x
     * offset.
     */
    public int            scrollY;
    /**
     * Height of the content area below the title bar.
     */
    public int            contentHeight;
    /**
     * List layout flag: 1 centres the popup horizontally and widens it to at least half the
     * screen. Items store their own index here, and the input field its icon y offset.
     */
    public int            layout;
    /**
     * In an item, its top y from the latest paint; in a text popup, the extra offset that centres
     * the text vertically; in the input field, the text x offset past the icon.
     */
    public int            offsetX;

    /**
     * handleKey sets this back to true after every navigation key.
     */
    public void setArmed(final boolean armed) {
        this.armed = armed;
    }

    /**
     * Builds a separator item: selectedIndex 2 makes paint draw a line and makes the selection
     * methods skip it.
     */
    public PopupWidget(final boolean separator) {
        this.y = -1;
        this.displayText = "";
        this.selectedIndex = 2;
        this.selectable = true;

        // Only the longer prefix sets armed, and the shorter one sets typing only when the longer
        // did not match, so at most one of the two flags is set.
        if (MainController.getInstance().getPlatform() != null) {
            this.armed = MainController.getInstance().getPlatform().toLowerCase().startsWith("nokia6230i");

            if (!this.armed) {
                this.typing = MainController.getInstance().getPlatform().toLowerCase().startsWith("nokia6230");
            }
        }
    }

    /**
     * Builds a selectable entry (selectedIndex 1); the list constructor and paint fill in its
     * lines, sizes and positions.
     */
    public PopupWidget(final int index, final String displayText, final boolean reserved, final boolean hasArrow) {
        this.selectable = true;
        this.selectedIndex = 1;
        this.y = index;
        this.displayText = displayText;
        this.hasArrow = hasArrow;

        if (MainController.getInstance().getPlatform() != null) {
            this.armed = MainController.getInstance().getPlatform().toLowerCase().startsWith("nokia6230i");

            if (!this.armed) {
                this.typing = MainController.getInstance().getPlatform().toLowerCase().startsWith("nokia6230");
            }
        }
    }

    /**
     * Base for popups: font size index 2 until initFont runs, plus the shared controller.
     */
    public PopupWidget() {
        y = 2;
        app = MainController.getInstance();
    }

    /**
     * The list constructor measures entries with the font set here, so this must run before
     * measuring.
     */
    public void initFont() {
        y = Account2.getTextSize();
        textFont = Account2.getBoldFont(y);
    }

    /**
     * Called after scrollY has changed. If the first item would be visible at the new offset, the
     * content snaps back to the top (0). Otherwise, if the last item would be visible, it is
     * pinned with its bottom at the popup bottom. Both tests use positions from the latest paint,
     * shifted by the change in scroll.
     */
    private void adjustScroll(final int oldScroll, final int newScroll) {
        final int deltaY = newScroll - oldScroll;

        if (!this.fitsAt(0, deltaY)) {
            if (this.fitsAt(this.items.length - 1, deltaY)) {
                this.scrollToEnd(oldScroll);
            }
        }
        else {
            this.scrollY = 0;
        }
    }

    /**
     * Starts a new character with the first letter of the key's cycle and resets the cycle
     * position. The key must be 48 to 57, which keyPressed checks.
     */
    private synchronized void appendCharacter(final int key) {
        // Subtracting 48 from the key code maps "0".."9" to the table. Key 50 ("2") gives
        // "abc2", so "a" is added and the cycle restarts at position 0.
        final String postfix = PopupWidget.multiTapChars[key - 48].substring(0, 1);
        this.mode = 0;
        this.setText(this.getInputText() + postfix);
    }

    // Replaces the last character of the input with the given text
    private synchronized void appendText(String postfix) {
        final String text = this.getInputText();
        final int    len = text.length();

        // With empty input nothing is replaced, and the postfix becomes the whole text.
        if (len > 0) {
            postfix = text.substring(0, len - 1) + postfix;
        }

        this.setText(postfix);
    }

    /**
     * Screen height less the box y and the bottom offset; with the values setFont stores, this
     * equals the box height plus 1.
     */
    public int getAvailableHeight() {
        return MainController.getInstance().getHeight() - this.y - this.left;
    }

    public String getHint() {
        if (this.getInputText().length() == 0) {
            return Account2.getTextById(MainMenuScreen.HINT_EMPTY);
        }

        return Account2.getTextById(MainMenuScreen.HINT_TYPING);
    }

    public boolean hasText() {
        return (this.text != null) || (this.displayText != null);
    }

    /**
     * Returns true as soon as a second selectable entry is found; separators and unselectable
     * entries are not counted.
     */
    public boolean hasMultipleSelectable() {
        int count = 0;

        for (int a = 0; a < this.items.length; a++) {
            final PopupWidget item = this.items[a];

            if ((item.selectedIndex == 1) && item.selectable) {
                if (++count > 1) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isArmed() {
        return this.armed;
    }

    public boolean isArrow() {
        return this.hasArrow;
    }

    public boolean isCenterKind() {
        return this.type == 2;
    }

    public boolean isEdgeKind() {
        return this.type == 3;
    }

    public boolean isActive() {
        return true;
    }

    public boolean isTop() {
        return this.type == 0;
    }

    public boolean isTyping() {
        return this.typing;
    }

    /**
     * Uses the bottom (itemIndex) and top (offsetX) recorded by the latest paint. The bottom may
     * touch the popup's bottom edge, but the top must lie strictly below contentTop: with
     * contentTop 40, a top of 40 counts as hidden.
     */
    public boolean isVisibleAt(final int popupTop, final int popupHeight, final int contentTop) {
        return (this.itemIndex <= (popupTop + popupHeight)) && (this.offsetX > contentTop);
    }

    /**
     * Handles keys for a list (mode 1) or a text popup (mode 2); any other mode returns false. UP
     * and DOWN game actions produced by keys 2 and 8 are not treated as moves. In list mode the
     * result depends on item positions from the latest paint.
     */
    public boolean handleKey(final int keyCode, final int action) {
        if (this.mode == 1) {
            if (((action == Canvas.DOWN) && (keyCode != Canvas.KEY_NUM8)) || ((action == Canvas.UP) && (keyCode != Canvas.KEY_NUM2))) {
                final int previous = this.selectedIndex;
                final int last = this.items.length - 1;
                boolean handled = false;

                if (action != Canvas.DOWN) {
                    if (action == Canvas.UP) {
                        handled = true;

                        // Guards against re-entrant navigation while the list is being moved
                        if (this.armed) {
                            this.armed = false;

                            // When both ends of the list are visible, the whole list fits, so only
                            // the selection moves, wrapping from the first selectable entry to the
                            // last.
                            if (this.items[0].isVisibleAt(this.top, this.height, this.contentTop)
                                    && this.items[last].isVisibleAt(this.top, this.height, this.contentTop)) {
                                this.selectedIndex = this.prevSelectable(this.selectedIndex);
                            }
                            else if (this.hasMultipleSelectable()) {
                                int shift = 0;
                                final int oldScroll = this.scrollY;

                                this.selectedIndex = this.prevSelectable(this.selectedIndex);

                                // Walks from the anchor index downward to the nearest entry that
                                // is currently hidden; gives -1 when none is found or the anchor
                                // is already 0.
                                int visible = this.itemIndex;

                                if (visible != 0) {
                                    while (true) {
                                        if (visible < 0) {
                                            visible = -1;
                                            break;
                                        }

                                        if ((this.items[visible].selectedIndex == 1)
                                                && !this.items[visible].isVisibleAt(this.top, this.height, this.contentTop)) {
                                            break;
                                        }

                                        visible--;
                                    }
                                }
                                else {
                                    visible = -1;
                                }

                                this.itemIndex = visible;

                                // The selection wrapped to the end while a hidden entry remains
                                // above. The old selection is kept, and that entry is scrolled to
                                // contentTop + 2, the spot paint uses for the first item at scroll
                                // 0.
                                if ((this.selectedIndex > previous) && (this.itemIndex != -1)) {
                                    this.selectedIndex = previous;
                                    this.scrollY = this.contentTop - this.items[this.itemIndex].offsetX + 2 + this.scrollY;
                                    this.adjustScroll(oldScroll, this.scrollY);
                                }
                                else if ((this.selectedIndex >= previous) && (this.itemIndex == -1)) {
                                    this.itemIndex = last;
                                    this.scrollToEnd(oldScroll);
                                }
                                else if (!this.items[this.selectedIndex].isVisibleAt(this.top, this.height, this.contentTop)) {
                                    // The hidden entry lies above the new selection, so the
                                    // selection itself is scrolled to the top edge and becomes the
                                    // anchor.
                                    if ((this.itemIndex != last) && (this.itemIndex < this.selectedIndex)) {
                                        this.itemIndex = this.selectedIndex;
                                        this.scrollY = this.contentTop - this.items[this.itemIndex].offsetX + 2 + this.scrollY;
                                        this.adjustScroll(oldScroll, this.scrollY);
                                    }
                                    else if (this.itemIndex >= this.selectedIndex) {
                                        if (this.itemIndex != last) {
                                            if (this.itemIndex != 0) {
                                                shift = this.contentTop - this.items[this.itemIndex].offsetX + 2;
                                                this.scrollY += shift;
                                                this.adjustScroll(oldScroll, this.scrollY);
                                            }
                                            else {
                                                this.scrollY = 0;
                                            }
                                        }
                                        else {
                                            this.scrollToEnd(oldScroll);
                                        }

                                        if (!this.fitsAt(this.selectedIndex, this.scrollY - oldScroll)) {
                                            this.selectedIndex = previous;
                                        }
                                    }
                                }
                                else {
                                    // The selection is already visible, so scrolling is anchored
                                    // to it.
                                    this.itemIndex = this.selectedIndex;
                                }
                            }
                            else {
                                // With a single selectable entry the press only scrolls. The
                                // nearest hidden item above the anchor is brought to the top edge,
                                // or the view wraps to the end of the list when none is hidden.
                                final int oldScroll = this.scrollY;

                                this.itemIndex--;

                                int found = 0;

                                while ((found == 0) && (this.itemIndex >= 0)) {
                                    if (this.items[this.itemIndex].isVisibleAt(this.top, this.height, this.contentTop)) {
                                        this.itemIndex--;
                                        continue;
                                    }

                                    found = 1;
                                }

                                if (found == 0) {
                                    this.itemIndex = last;
                                }

                                if (this.itemIndex != last) {
                                    // Moves the item's top to contentTop + 2: a top of 30 with
                                    // contentTop 40 adds 12 to scrollY.
                                    this.scrollY -= this.items[this.itemIndex].offsetX - this.contentTop - 2;
                                }
                                else {
                                    // Subtracts the last item's bottom less the popup bottom, so
                                    // that bottom lines up with the edge: a bottom of 150 against
                                    // an edge of 121 subtracts 29.
                                    this.scrollY -= this.items[this.itemIndex].itemIndex + 1 - (this.top + this.height) - 1;
                                }

                                this.adjustScroll(oldScroll, this.scrollY);
                            }
                        }
                    }
                }
                else {
                    // DOWN mirrors UP. Wrapping goes to the first selectable entry, hidden entries
                    // are searched below the anchor, and scrolling aligns item bottoms with the
                    // popup bottom.
                    handled = true;

                    if (this.armed) {
                        this.armed = false;

                        if (this.items[0].isVisibleAt(this.top, this.height, this.contentTop)
                                && this.items[last].isVisibleAt(this.top, this.height, this.contentTop)) {
                            this.selectedIndex = this.nextSelectable(this.selectedIndex);
                        }
                        else if (this.hasMultipleSelectable()) {
                            final int oldScroll = this.scrollY;

                            this.selectedIndex = this.nextSelectable(this.selectedIndex);

                            int visible = this.itemIndex;

                            if (visible != (this.items.length - 1)) {
                                while (true) {
                                    if (visible >= this.items.length) {
                                        visible = -1;
                                        break;
                                    }

                                    if ((this.items[visible].selectedIndex == 1)
                                            && !this.items[visible].isVisibleAt(this.top, this.height, this.contentTop)) {
                                        break;
                                    }

                                    visible++;
                                }
                            }
                            else {
                                visible = -1;
                            }

                            this.itemIndex = visible;

                            if ((this.selectedIndex < previous) && (this.itemIndex != -1)) {
                                this.selectedIndex = previous;
                                // Shifts by the hidden entry's bottom plus 2 less the popup
                                // bottom: a bottom of 130 with an edge of 121 subtracts 11,
                                // leaving that bottom at 119.
                                this.scrollY = -(this.items[this.itemIndex].itemIndex + 1 - ((this.top + this.height) - 1)) + this.scrollY;
                                this.adjustScroll(oldScroll, this.scrollY);
                            }
                            else if ((this.selectedIndex <= previous) && (this.itemIndex == -1)) {
                                this.itemIndex = 0;
                                this.scrollY = 0;
                            }
                            else if (!this.items[this.selectedIndex].isVisibleAt(this.top, this.height, this.contentTop)) {
                                if ((this.itemIndex != 0) && (this.itemIndex > this.selectedIndex)) {
                                    this.itemIndex = this.selectedIndex;
                                    this.scrollY = -(this.items[this.selectedIndex].itemIndex + 1 - ((this.top + this.height) - 1)) + this.scrollY;
                                    this.adjustScroll(oldScroll, this.scrollY);
                                }
                                else if (this.itemIndex <= this.selectedIndex) {
                                    int shift;

                                    if (this.itemIndex != 0) {
                                        shift = -(this.items[this.itemIndex].itemIndex + 1 - ((this.top + this.height) - 1));
                                        this.scrollY += shift;
                                        this.adjustScroll(oldScroll, this.scrollY);
                                    }
                                    else {
                                        this.scrollY = 0;
                                    }

                                    if (!this.fitsAt(this.selectedIndex, this.scrollY - oldScroll)) {
                                        this.selectedIndex = previous;
                                    }
                                }
                            }
                            else {
                                this.itemIndex = this.selectedIndex;
                            }
                        }
                        else {
                            // With a single selectable entry, the next hidden item below the
                            // anchor is scrolled to the bottom edge, or the view returns to the
                            // top when none is hidden.
                            final int oldScroll = this.scrollY;

                            this.itemIndex++;

                            int found = 0;

                            while ((found == 0) && (this.itemIndex <= last)) {
                                if (this.items[this.itemIndex].isVisibleAt(this.top, this.height, this.contentTop)) {
                                    this.itemIndex++;
                                    continue;
                                }

                                found = 1;
                            }

                            if (found == 0) {
                                this.itemIndex = 0;
                            }

                            if (this.itemIndex != 0) {
                                this.scrollY -= this.items[this.itemIndex].itemIndex + 1 - (this.top + this.height) - 1;
                            }
                            else {
                                this.scrollY = 0;
                            }

                            this.adjustScroll(oldScroll, this.scrollY);
                        }
                    }
                }

                // Only the highlight flags of the two items change; paint draws from these flags.
                if (this.selectedIndex != previous) {
                    this.items[this.selectedIndex].selected = true;
                    this.items[previous].selected = false;
                }

                // Re-arms navigation for the next press. When armed was false on entry, the moves
                // above were skipped, but the key is still reported handled.
                this.armed = true;

                return handled;
            }

            // RIGHT opens the item only if it is an entry with an arrow. FIRE (but not from key
            // "5"), the select key and the positive soft key open any entry.
            if (action != Canvas.RIGHT) {
                if ((((action == Canvas.FIRE) && (keyCode != Canvas.KEY_NUM5)) || (keyCode == MenuPanel.KEY_SELECT) || MenuPanel.isSoftKey(keyCode, action, true))
                        && (this.listener != null) && (this.items[this.selectedIndex].selectedIndex == 1)) {
                    this.listener.onItemSelected(this.items[this.selectedIndex]);
                    return true;
                }

                return false;
            }

            // RIGHT opens only a selectable entry with an arrow; after the callback, the method
            // falls through to return true.
            if ((this.listener == null) || (this.items[this.selectedIndex].selectedIndex != 1) || !this.items[this.selectedIndex].hasArrow) {
                return false;
            }

            this.listener.onItemSelected(this.items[this.selectedIndex]);
        }
        else {
            // The remaining branch handles keys only for a text popup; any other mode reports the
            // key unhandled.
            if (this.mode != 2) {
                return false;
            }

            if ((action == Canvas.DOWN) && (keyCode != Canvas.KEY_NUM8)) {
                System.out.println("m_textBottomPosition: " + this.textBottom);
                System.out.println("( m_popUpTop + m_popUpHeight ): " + (this.top + this.height));

                // Scrolls only while the measured text bottom lies below the popup. The step is
                // one text line, or the remaining overhang if that is smaller: with a 14 px font
                // and text 10 px past the edge, the step is 10.
                if ((this.textBottom != -1) && (this.textBottom > (this.top + this.height))) {
                    int step = this.textFont.getHeight();

                    if (step > (this.textBottom - (this.top + this.height))) {
                        step = this.textBottom - (this.top + this.height);
                    }

                    this.scrollY += -step;

                    return true;
                }
            }
            else if ((action == Canvas.UP) && (keyCode != Canvas.KEY_NUM2) && (this.scrollY < 0)) {
                // UP scrolls back by one line, capped at -scrollY so the offset never rises above
                // 0.
                int step = this.textFont.getHeight();

                if (step > -this.scrollY) {
                    step = -this.scrollY;
                }

                this.scrollY += step;

                return true;
            }
        }

        // Reached after a list callback and for every other key in a text popup, so a text popup
        // consumes all keys.
        return true;
    }

    /**
     * Handles keys for the input field. Back and the negative soft key delete the last character,
     * or close the field when it is empty. The select and positive soft keys are reported handled
     * only while typing. Digits 0 to 9 type through multi-tap.
     */
    public synchronized boolean keyPressed(final int key, final int keyType) {
        if ((key == MenuPanel.KEY_BACK) || MenuPanel.isSoftKey(key, keyType, false)) {
            // Storing the back key code here means the next digit never matches it, so that digit
            // starts a new character.
            this.scrollY = key;

            if (this.typing) {
                if (this.getInputText().length() == 0) {
                    this.close();
                }
                else {
                    this.lastKeyTime = System.currentTimeMillis();

                    final int len = this.getInputText().length();

                    if (len > 0) {
                        this.setText(this.getInputText().substring(0, len - 1));
                    }
                    else {
                        this.setText("");
                    }
                }
            }
            else {
                return false;
            }

            return true;
        }

        int action = 0;

        // getGameAction may throw for key codes the canvas does not map; such keys get action 0.
        try {
            action = MainController.getInstance().getCanvas().getGameAction(key);
        }
        catch (final Exception e) {
            action = 0;
        }

        boolean remove = false;

        // Codes 8 and -8 act as delete when MenuPanel.isOtherKey accepts their game action.
        if (((key == -8) || (key == 8)) && MenuPanel.isOtherKey(action)) {
            remove = true;
        }

        if (remove) {
            this.scrollY = key;

            if (this.typing) {
                if (this.getInputText().length() == 0) {
                    this.close();
                }
                else {
                    this.lastKeyTime = System.currentTimeMillis();

                    final int len = this.getInputText().length();

                    if (len > 0) {
                        this.setText(this.getInputText().substring(0, len - 1));
                    }
                    else {
                        this.setText("");
                    }
                }
            }
            else {
                return false;
            }

            return true;
        }

        if ((key == MenuPanel.KEY_SELECT) || MenuPanel.isSoftKey(key, keyType, true)) {
            if (!this.typing) {
                return false;
            }

            return true;
        }

        // 48 to 57 are the key codes of digits 0 to 9.
        if ((key < 48) || (key > 57)) {
            return false;
        }

        // Both timestamps are kept so cycleMultiTap can measure the pause between this press and
        // the previous one.
        this.previousKeyTime = this.lastKeyTime;
        this.lastKeyTime = System.currentTimeMillis();

        if (this.typing) {
            this.cycleMultiTap(key);
        }
        else {
            // First digit: its first letter is inserted, typing mode begins, the host is told, and
            // the background task starts.
            this.scrollY = key;
            this.appendCharacter(key);
            this.typing = true;

            if (this.host != null) {
                this.host.onPopupOpened();
            }

            // Created only while none exists, so a second press before close does not start
            // another thread.
            if (this.repeatTask == null) {
                this.repeatTask = new MenuPanel(this, null);
                new Thread(this.repeatTask).start();
            }
        }

        return true;
    }

    /**
     * Multi-tap step. Pressing the same key within 500 ms advances through that key's characters,
     * replacing the last one typed: key 50 ('abc2') gives a, b, c, 2, and a fifth press returns to
     * a. A different key, a longer pause, or a key with one character starts a new character.
     */
    private synchronized void cycleMultiTap(final int key) {
        boolean newCharacter = false;
        boolean hadPrevious = false;

        // With no earlier press recorded there is no pause to measure.
        if (this.previousKeyTime != 0L) {
            hadPrevious = true;
        }

        // A pause of more than half a second starts a new character
        if (hadPrevious && ((this.lastKeyTime - this.previousKeyTime) > 500)) {
            newCharacter = true;
        }

        final int digit = key - 48;

        // Keys whose cycle holds one character never cycle, so each press adds a character.
        if (!newCharacter && (PopupWidget.multiTapChars[digit].length() == 1)) {
            newCharacter = true;
        }

        if ((key == this.scrollY) && !newCharacter) {
            // Position + 1 equal to the cycle length means the last character is showing, so the
            // cycle wraps to the first.
            if ((this.mode + 1) == PopupWidget.multiTapChars[digit].length()) {
                this.appendText(PopupWidget.multiTapChars[digit].substring(0, 1));
                this.mode = 0;
            }
            else {
                this.appendText(PopupWidget.multiTapChars[digit].substring(this.mode + 1, this.mode + 2));
                this.mode++;
            }
        }
        else if (this.getInputText().length() >= this.titleHeight) {
            this.appendText(PopupWidget.multiTapChars[digit].substring(0, 1));
            this.mode = 0;
        }
        else {
            this.appendCharacter(key);
        }

        // Remembers this key for the next same-key comparison.
        this.scrollY = key;
    }

    /**
     * Passes the text popup kind so the listener can tell which popup was cancelled;
     * notifyAccepted does the same for acceptance.
     */
    public void notifyCancelled() {
        if (this.listener != null) {
            this.listener.onAlertCancelled(this.type);
        }
    }

    public void notifyAccepted() {
        if (this.listener != null) {
            this.listener.onAlertAccepted(this.type);
        }
    }

    /**
     * Draws the input field from the geometry setFont computed. A filled box is drawn at x height
     * and y y, with width width and height top. A frame of height type is centred inside it; since
     * the box is 2 px taller, the frame starts one pixel down. The remaining count is drawn
     * right-aligned (anchor 72, RIGHT plus BASELINE) and the text left-aligned (68), on the same
     * baseline.
     */
    public synchronized void paintField(final Graphics graphics) {
        final int boxY = this.y;

        graphics.setFont(this.font);
        graphics.setColor(16777215);
        graphics.fillRect(this.height, boxY, this.width, this.top);
        graphics.setColor(0);

        final int frameY = boxY + ((this.top - this.type) / 2);

        graphics.drawRect(this.height, frameY, this.width, this.type);

        if (this.icon != null) {
            // Icon anchored top-left (20) and moved down by layout so it is centred in the frame.
            graphics.drawImage(this.icon, this.height + 2, frameY + this.layout + 1, 20);
        }

        // Number of characters still available
        String remaining = " 5";

        if (this.getInputText() != null) {
            // Remaining count is the maximum length less the typed length: with a maximum of 20
            // and 'abc' typed, ' 17' is shown.
            final int count = this.titleHeight - this.getInputText().length();
            remaining = " " + count;
        }

        graphics.setColor(11053224);
        graphics.drawString(remaining, this.height + this.width - 2, frameY + this.itemIndex, 72);
        graphics.setColor(0);
        graphics.setFont(this.font);
        // Text starts after 4 px of padding plus the icon room stored in offsetX.
        graphics.drawString(this.displayText, this.height + 4 + this.offsetX, frameY + this.itemIndex, 68);
    }

    /**
     * Paints the popup: the background, the content clipped below the title, and then the title
     * bar, border, shadow and scroll indicators on top. List painting records each item's top and
     * bottom, which handleKey, fitsAt and isVisibleAt later read; text painting records
     * textBottom.
     */
    public void paint(final Graphics graphics) {
        graphics.setColor(16513531);
        graphics.fillRect(this.left, this.top, this.popupWidth, this.height);

        // The clip keeps scrolled content from drawing over the title bar or border.
        graphics.setClip(this.left, this.contentTop + 1, this.popupWidth + 2, this.height - 2 - this.titleHeight);

        int     topIndicatorPos = 0;
        int     bottomIndicatorPos = 0;

        switch (this.mode) {
            case 1: {
                int popUpLeftPadding = 2;
                int popUpPadding = 3;

                // The first item starts 2 px below contentTop, shifted by the scroll offset.
                int currentY = this.contentTop + popUpLeftPadding + this.scrollY;

                for (int i = 0; i < this.items.length; i++) {
                    final PopupWidget item = this.items[i];

                    final Font font = this.textFont;
                    final int  fontSize = this.y;
                    final int  left = this.left;
                    final int  popUpW = this.popupWidth;

                    // Records this item's top and bottom at the current scroll for later
                    // visibility tests.
                    item.offsetX = currentY;
                    item.itemIndex = currentY + item.width;

                    if (item.selectedIndex == 1) {
                        final int itemWidth = popUpW - popUpPadding;

                        // A selected entry gets a filled highlight bar across its full height.
                        if (item.selected) {
                            graphics.setColor(6724044);

                            graphics.fillRect(left + popUpLeftPadding, currentY, itemWidth, item.width);
                            graphics.setColor(16777215);
                        }
                        else {
                            graphics.setColor(0);
                        }

                        int textY = currentY + 1;

                        graphics.setFont(font);

                        // The per-item flags set from the platform string move the text: two
                        // pixels lower at font size 1, or one pixel higher.
                        if (item.typing) {
                            if (fontSize == 1) {
                                textY += 2;
                            }
                        }
                        else if (item.armed) {
                            textY -= 1;
                        }

                        int textOffset = 0;

                        if (item.hasArrow) {
                            // Centres the arrow in the first line and makes the padding odd: with
                            // line height 18 and arrow height 9 the half gap is 4, which is even,
                            // so the arrow starts 5 px down.
                            final int verticalPad = ((item.left - item.height) / 2) % 2 == 0 ? (((item.left - item.height) / 2) + 1) : ((item.left - item.height) / 2);

                            final int arrowTop = currentY + verticalPad;
                            final int arrowBottom = (arrowTop + item.height) - 1;
                            final int arrowMiddle = arrowTop + (item.height / 2);

                            // The arrow's flat left side sits mode + 2 px inside the popup's right
                            // edge, and its tip lies 4 px to the right of that side.
                            final int arrowLeft = (left + popUpW) - item.mode - 2;
                            final int arrowRight = (arrowLeft + item.mode) - 2;

                            if (!item.selected) {
                                graphics.setColor(0);
                            }
                            else {
                                graphics.setColor(16777215);
                            }

                            Account2.drawTriangle(graphics, arrowLeft, arrowTop, arrowLeft, arrowBottom, arrowRight, arrowMiddle);
                        }

                        if (item.icon != null) {
                            final int iconHeight = item.icon.getHeight();

                            textOffset = 4 + iconHeight;

                            // The icon is centred vertically within one line (item.left).
                            final int iconY = currentY + ((item.left - iconHeight) / 2);
                            final int iconX = left + popUpLeftPadding + 4;

                            graphics.drawImage(item.icon, iconX, iconY, 20);

                            // When the icon is taller than the font, the text is centred on the
                            // icon instead.
                            if (font.getHeight() < iconHeight) {
                                textY = iconY + ((iconHeight - font.getHeight()) / 2);
                            }

                            if (item.overlayIcon != null) {
                                graphics.drawImage(item.overlayIcon, iconX + item.scrollY, iconY + item.titleHeight, 20);
                            }
                        }

                        if (item.selectable) {
                            if (!item.selected) {
                                graphics.setColor(0);
                            }
                            else {
                                graphics.setColor(16777215);
                            }
                        }
                        else {
                            graphics.setColor(11053224);
                        }

                        // Each line advances by the item's line height, so an entry moves currentY
                        // by its line count times the line height, the total the list constructor
                        // stored in item.width.
                        for (int j = 0; j < item.lines.length; j++) {
                            graphics.drawString(item.lines[j], left + 6 + textOffset, textY, 20);
                            textY += item.left;
                            currentY += item.left;
                        }
                    }
                    else if (item.selectedIndex == 2) {
                        // A separator draws a line through its middle, 6 px in from each side, and
                        // advances by its height.
                        graphics.setColor(10066329);

                        final int lineY = currentY + (item.width / 2);

                        graphics.drawLine(left + 6, lineY, left + 6 + (popUpW - 12), lineY);
                        currentY += item.width;
                    }
                }

                // An up indicator is shown when the first item's top is above contentTop, and a
                // down indicator when the last item's bottom passes the popup bottom.
                if ((this.items != null) && (this.items.length > 0)) {
                    if (this.items[0].offsetX < this.contentTop) {
                        topIndicatorPos = 1;
                    }

                    if (this.items[this.items.length - 1].itemIndex > (this.top + this.height)) {
                        bottomIndicatorPos = 1;
                    }
                }

                break;
            }

            case 2: {
                graphics.setFont(this.textFont);

                // Text starts 2 px below contentTop, moved by the scroll offset and by the
                // centring offset computed in the constructor.
                int lineY = (this.contentTop + 2 + this.scrollY) + this.offsetX;

                if (this.lines != null) {
                    graphics.setColor(0);

                    for (int i = 0; i < this.lines.length; i++) {
                        graphics.drawString(this.lines[i], this.textX, lineY, this.anchor);

                        if (i == (this.lines.length - 1)) {
                            // Records the bottom of the last line for handleKey's downward scroll
                            // limit.
                            this.textBottom = lineY + this.textFont.getHeight();
                        }

                        if ((i == 0) && (this.scrollY < 0)) {
                            topIndicatorPos = 1;
                        }

                        if ((i == (this.lines.length - 1)) && (this.textBottom > (this.top + this.height))) {
                            bottomIndicatorPos = 1;
                        }

                        lineY += this.lineHeight;
                    }
                }

                break;
            }

            default:
                break;
        }

        // Restores a full-screen clip so the title, border, shadow and indicators can draw outside
        // the content area.
        graphics.setClip(0, 0, this.screen.getWidth(), this.screen.getHeight());

        if (this.title != null) {
            // A list popup uses the list title bar; other popups use a horizontal gradient.
            if (this.mode != 1) {
                Account2.drawHorizontalGradient(graphics, this.left + 1, this.top, this.popupWidth - 1, this.titleHeight);
            }
            else {
                Account2.drawListTitleBar(graphics, this.left + 1, this.top, this.popupWidth - 1, this.titleHeight);
            }

            graphics.setColor(16777215);
            graphics.setFont(this.font);

            // The title is shortened to the popup width and drawn centred on its baseline (anchor
            // 65, HCENTER plus BASELINE).
            final String text = Account2.truncateText(this.font, this.popupWidth, this.title);
            graphics.drawString(text, this.left + (this.popupWidth / 2), this.top + this.titleBaseline, 65);
        }

        final int bottomEdge = this.top + this.height;
        final int rightEdge = this.left + this.popupWidth;

        graphics.setColor(3355443);
        graphics.drawRect(this.left, this.top, this.popupWidth, this.height);

        // Drop shadow
        graphics.setColor(10066329);
        // The shadow is a one-pixel line below and right of the border, starting 2 px in from the
        // left.
        graphics.drawLine(this.left + 2, bottomEdge + 1, rightEdge + 1, bottomEdge + 1);
        graphics.drawLine(rightEdge + 1, this.top + 1, rightEdge + 1, bottomEdge + 1);

        graphics.setColor(0);

        graphics.setColor(3368601);

        // Both indicators are 8 px wide triangles centred 6 px in from the popup's left edge. The
        // top one points up from contentTop + 1; the bottom one points down to 2 px above the
        // popup bottom.
        final int arrowX = this.left + 2 + 4;

        if (topIndicatorPos != 0) {
            final int arrowTip = this.contentTop + 1;
            final int arrowBase = arrowTip + 4;

            Account2.drawTriangle(graphics, arrowX, arrowTip, arrowX - 4, arrowBase, arrowX + 4, arrowBase);
        }

        if (bottomIndicatorPos != 0) {
            final int arrowTip = (this.top + this.height) - 2;
            final int arrowBase = arrowTip - 4;

            Account2.drawTriangle(graphics, arrowX, arrowTip, arrowX - 4, arrowBase, arrowX + 4, arrowBase);
        }

        graphics.setColor(0);
    }

    /**
     * If maxHeight is smaller than the content height, the popup is clamped to titleHeight +
     * maxHeight at screen top + topOffset, and true tells the caller it must scroll. Otherwise
     * updateTop places it.
     */
    public boolean placeAt(final MenuPanel paintCanvas, final int maxHeight, final int topOffset) {
        boolean mustScroll = false;

        if (maxHeight < this.contentHeight) {
            this.height = this.titleHeight + maxHeight;
            this.top = paintCanvas.getTopY() + topOffset;

            mustScroll = true;
        }
        else {
            this.updateTop();
        }

        // contentTop follows top in both branches, because paint and isVisibleAt measure from it.
        this.contentTop = this.top + this.titleHeight;

        return mustScroll;
    }

    /**
     * Returns the nearest selectable entry before item, wrapping past the start, or -1 when there
     * is none. The scan starts one step back (from 0 at the last index, from a negative index at
     * 0), goes down to 0, then continues from the end down to just after the start. With 5 items,
     * selectable at 1 and 3, and item 1, the first scan checks only 0, and the wrap finds 3.
     */
    public int prevSelectable(final int item) {
        int prev = (item >= 0) ? ((item <= 0) ? (this.items.length - 1) : (item - 1)) : 0;

        if (this.items == null) {
            return -1;
        }

        int sel = -1;

        if ((prev > this.items.length) || (prev < 0)) {
            prev = this.items.length - 1;
        }

        for (int a = prev; a >= 0; a--) {
            if ((this.items[a].selectedIndex == 1) && this.items[a].selectable) {
                sel = a;

                break;
            }
        }

        // Wrap around to the end of the list
        if ((prev != (this.items.length - 1)) && (sel == -1)) {
            for (int a = this.items.length - 1; a > prev; a--) {
                if ((this.items[a].selectedIndex == 1) && this.items[a].selectable) {
                    sel = a;

                    break;
                }
            }
        }

        return sel;
    }

    /**
     * measuredScroll is the scroll value at which the last item's bottom was measured. The result
     * puts that bottom at the popup bottom - 1. A bottom of 150 at scroll -10 with bottom edge 121
     * gives -40.
     */
    private void scrollToEnd(final int measuredScroll) {
        this.scrollY = -(this.items[this.items.length - 1].itemIndex - measuredScroll - ((this.top + this.height) - 1));
    }

    /**
     * Tests whether the item at index would be visible after scrolling by delta. Its painted top
     * and bottom are shifted, tested and then restored, so the item is unchanged afterwards.
     */
    private boolean fitsAt(final int index, final int delta) {
        final PopupWidget item = this.items[index];
        final int bottom = item.itemIndex;
        final int itemTop = item.offsetX;

        item.itemIndex += delta;
        item.offsetX += delta;

        final boolean visible = item.isVisibleAt(this.top, this.height, this.contentTop);

        item.itemIndex = bottom;
        item.offsetX = itemTop;

        return visible;
    }

    /**
     * Forward counterpart of prevSelectable. It starts at item + 1 (0 after the last index or for
     * a negative one), scans to the end, then wraps from 0 to just before the start, returning -1
     * when nothing is selectable. Passing -1 scans every item from 0.
     */
    public int nextSelectable(final int item) {
        int next = (item >= 0) ? ((item < (this.items.length - 1)) ? (item + 1) : 0) : 0;

        if (this.items == null) {
            return -1;
        }

        int sel = -1;

        for (int a = next; a < this.items.length; a++) {
            if ((this.items[a].selectedIndex == 1) && this.items[a].selectable) {
                sel = a;

                break;
            }
        }

        // Wrap around to the start of the list
        if ((next != 0) && (sel == -1)) {
            for (int a = 0; a < next; a++) {
                if ((this.items[a].selectedIndex == 1) && this.items[a].selectable) {
                    sel = a;

                    break;
                }
            }
        }

        return sel;
    }

    /**
     * Clears every highlight, selects the first selectable entry, and returns the anchor and
     * scroll to the top.
     */
    public void resetSelection() {
        if (this.items != null) {
            for (int a = 0; a < this.items.length; a++) {
                this.items[a].selected = false;
            }
        }

        this.selectedIndex = this.nextSelectable(-1);

        this.itemIndex = 0;

        if (this.selectedIndex != -1) {
            this.items[this.selectedIndex].selected = true;
        }

        this.scrollY = 0;
    }

    /**
     * Leaves typing mode and resets the input state: empty text, no last key (-1), cycle position
     * 0, and both timestamps 0. The next digit therefore takes keyPressed's first-digit path
     * again. Also stops the background task, tells the host and repaints.
     */
    public synchronized void close() {
        this.typing = false;

        this.setText("");
        this.scrollY = -1;
        this.mode = 0;
        this.previousKeyTime = 0;
        this.lastKeyTime = 0;
        this.repeatTask.stopRunning();
        this.repeatTask = null;

        if (this.host != null) {
            this.host.onPopupClosed();
        }

        this.requestRepaint();
    }

    /**
     * Input field: x becomes the field's left (height), and bottomOffset its distance from the
     * screen bottom. The icon is loaded before setFont because setFont sizes the frame and the
     * text offset from it.
     */
    public PopupWidget(final int x, final Font font, final int bottomOffset, final KeyHandler host) {
        this.text = "";
        this.displayText = "";
        // No last key yet, so the first digit cannot count as a repeat.
        this.scrollY = -1;

        // setFont overwrites this with the computed maximum character count.
        this.titleHeight = 8;
        this.height = x;

        this.host = host;

        this.icon = MainController.getInstance().getIconLoader().loadIcon("find");

        this.setFont(bottomOffset, font);
    }

    /**
     * Entry with an overlay image: scrollY and titleHeight hold the overlay's x and y offsets from
     * the icon, read by paint.
     */
    public PopupWidget(final int index, final String text, final Image icon, final Image overlayIcon, final int overlayX, final int overlayY, final boolean selectable, final boolean hasArrow) {
        this(index, text, icon, selectable, hasArrow);

        this.overlayIcon = overlayIcon;
        this.scrollY = overlayX;
        this.titleHeight = overlayY;
    }

    /**
     * Entry with an icon; a false selectable makes it drawn in another colour and skipped by
     * selection.
     */
    public PopupWidget(final int index, final String text, final Image icon, final boolean selectable, final boolean hasArrow) {
        this(index, text, false, false);

        this.icon = icon;
        this.selectable = selectable;
        this.hasArrow = hasArrow;
    }

    public PopupWidget(final int index, final String text) {
        this(index, text, false, false);
    }

    public int getLeft() {
        return this.left;
    }

    public int getPopupWidth() {
        return this.popupWidth;
    }

    public String getDisplayText() {
        return this.displayText;
    }

    /**
     * Loads the font for size index y. Only with a title does titleHeight become the font height;
     * for layout 1 the popup height then grows by that amount, so the content keeps its height.
     */
    private void loadFont() {
        this.font = Account2.getFont(this.y);

        if (this.title != null) {
            this.titleHeight = this.font.getHeight();
            this.titleBaseline = Account2.getBaseline(this.font);

            if (this.layout == 1) {
                this.height = this.contentHeight + this.titleHeight;
            }
        }
    }

    public String getText() {
        return this.text;
    }

    public synchronized String getInputText() {
        return this.text;
    }

    /**
     * Fits the popup on screen. The height limit is the screen height less the bar, the top inset,
     * 10 px of margin and the title; a popup over that limit is placed 5 px below the screen top.
     * The right edge is then kept at least 11 px from the screen edge by moving left, but x never
     * drops below 2: on a 176 px screen the limit is 165, so left 10 with width 170 would become
     * -5 and is raised to 2.
     */
    public boolean layoutInScreen(final MenuPanel paintCanvas) {
        final boolean mustScroll = this.placeAt(paintCanvas, this.app.getHeight() - paintCanvas.getBarHeight() - paintCanvas.getTopY() - 10 - this.titleHeight, 5);
        final int     popUpMaxX = this.app.getWidth() - 5 - 1 - 5;

        if ((this.left + this.popupWidth) > popUpMaxX) {
            this.left -= (this.left + this.popupWidth) - popUpMaxX;

            if (this.left < 2) {
                this.left = 2;
            }
        }

        return mustScroll;
    }

    public void requestRepaint() {
        MainController.getInstance().repaintCanvas();
    }

    /**
     * Lays out the input field for a font (null means Account2.titleFont). Each value builds on
     * the ones before it: the frame height from the font and icon, the box height from the frame,
     * the box y from the box height, and the maximum length from the width and icon offset.
     */
    public void setFont(final int bottomOffset, final Font font) {
        if (font == null) {
            this.font = Account2.titleFont;
        }
        else {
            this.font = font;
        }

        this.left = bottomOffset;
        this.type = this.font.getHeight() + 3;

        // The frame is at least 3 px taller than the icon.
        if ((this.icon != null) && (this.type < (this.icon.getHeight() + 3))) {
            this.type = this.icon.getHeight() + 3;
        }

        if (this.icon != null) {
            // Icon y offset that centres the icon in the frame.
            this.layout = (this.type - this.icon.getHeight()) / 2;
        }

        this.top = this.type + 2;

        this.selectedIndex = Account2.getBaseline(this.font);
        this.itemIndex = this.selectedIndex + 3;

        this.offsetX = 0;

        if (this.icon != null) {
            this.offsetX = this.icon.getWidth() + 3;
        }

        // The field spans from its x to 2 px short of the screen's right edge.
        this.width = MainController.getInstance().getWidth() - this.height - 2;
        // Puts the box's bottom one pixel above the bottom offset.
        this.y = MainController.getInstance().getHeight() - this.left - this.top - 1;

        // Text room is the field width less 8 px of padding, the icon offset, and the width of '
        // N' kept for the count: width 150, no icon and a 9 px ' N' give 133.
        final int maxTextWidth = this.height + this.width - 2 - this.font.stringWidth(" N") - (this.height + 4 + this.offsetX) - 2;

        final StringBuffer buf = new StringBuffer();

        // Count how many wide characters fit into the input field
        this.titleHeight = -1;

        int textWidth = 0;

        // This counts "N"s until their width passes maxTextWidth, less the one that passed it. With
        // a 6 px "N" and a limit of 40 the loop stops at 7, so titleHeight is 6.
        while (textWidth <= maxTextWidth) {
            buf.append("N");

            textWidth = this.font.stringWidth(buf.toString());

            this.titleHeight++;
        }
    }

    /**
     * Stores the input (null becomes empty) and derives displayText. If the text wraps to two or
     * more lines at width - height - 1, the first line loses its last three characters and gains
     * '...', so 'abcdefghij' becomes 'abcdefg...'. Always requests a repaint.
     */
    public void setText(final String text) {
        if (text != null) {
            this.text = text;
        }
        else {
            this.text = "";
        }

        final String fullText = this.text;

        final String[] wrapped = Account2.wrapText(fullText, this.font, this.width - this.height - 1, this.width - this.height - 1, false);

        if (wrapped.length >= 2) {
            this.displayText = wrapped[0];
            this.displayText = this.displayText.substring(0, this.displayText.length() - 3) + "...";
        }
        else {
            this.displayText = fullText;
        }

        this.requestRepaint();
    }

    /**
     * Without typing set, the popup is centred in the screen's view; with it set, the preferred
     * top is used.
     */
    public void updateTop() {
        if (!this.typing) {
            this.top = this.screen.getTopY() + ((this.screen.getViewHeight() - this.height) / 2);

            return;
        }

        this.updatePopupPosition();
    }

    /**
     * Uses the preferred top stored in width when it is not -1. If the popup would end below the
     * screen height less the bar and 5 px, the top is raised by the overflow, and if that lands
     * above the screen top + 2 the popup is centred instead. With preferred top 100, height 100,
     * screen height 208 and bar 20, the limit is 183, the overflow is 17, and the top becomes 83.
     */
    public void updatePopupPosition() {
        if (this.width > -1) {
            boolean validTop = true;

            if ((this.width + this.height) > (this.app.getHeight() - this.screen.getBarHeight() - 5)) {
                // The raised value is kept in width for later calls.
                this.width -= (this.width + this.height) - (this.app.getHeight() - this.screen.getBarHeight() - 5);

                if (this.width < (this.screen.getTopY() + 2)) {
                    validTop = false;
                }
            }

            if (validTop) {
                this.top = this.width;
            }
            else {
                this.top = this.screen.getTopY() + ((this.screen.getViewHeight() - this.height) / 2);
            }
        }
    }

    /**
     * Text popup: wraps the message to the popup width less 4 and starts at the largest height
     * that fits below the screen top with 10 px spare, then shrinks to fit shorter text. loadFont
     * must run before contentHeight is taken, because it sets titleHeight.
     */
    public PopupWidget(final int type, final String message, final Command listener, final MenuPanel screen, final boolean centeredText, final int popupWidth, final String title, final String displayText, final String text, final Image icon) {
        this();

        this.armed = true;
        // Stays -1 until paint measures the text, so handleKey has nothing to scroll down to
        // before then.
        this.textBottom = -1;

        this.type = type;
        this.mode = 2;
        this.title = title;
        this.screen = screen;
        this.anchor = 17;
        this.displayText = displayText;
        this.text = text;
        this.listener = listener;
        this.icon = icon;

        this.y = Account2.getTextSize();
        this.textFont = Account2.getBoldFont(this.y);
        this.height = this.app.getHeight() - screen.getBarHeight() - screen.getTopY() - 10;

        this.loadFont();

        this.contentHeight = this.height - this.titleHeight;
        this.popupWidth = popupWidth;
        this.top = screen.getTopY() + 5;
        this.left = (this.app.getWidth() - this.popupWidth) / 2;
        this.contentTop = this.top + this.titleHeight;

        this.lineHeight = this.textFont.getHeight();

        if (message != null) {
            this.lines = Account2.wrapText(message.trim(), this.textFont, this.popupWidth - 4, this.popupWidth - 4, true);

            final int textHeight = this.lineHeight * this.lines.length;
            // Height needed for the text plus the title plus 8 px of padding.
            final int fittedHeight = textHeight + this.titleHeight + 8;

            // Shrink the popup to its text and position it by type
            if (this.height > fittedHeight) {
                this.height = fittedHeight;

                // A shrunk popup of type 0, 2 or 3 is centred in the view, type 1 sits 2 px above
                // the bar, and other types keep the top 5 px below the screen top.
                if ((this.type != 0) && (this.type != 2) && (this.type != 3)) {
                    if (this.type == 1) {
                        this.top = screen.getHeight() - screen.getBarHeight() - this.height - 2;
                    }
                }
                else {
                    this.top = screen.getTopY() + ((this.screen.getViewHeight() - this.height) / 2);
                }

                this.contentTop = this.top + this.titleHeight;
                this.contentHeight = this.height - this.titleHeight;
            }

            if (centeredText) {
                // Vertical centring offset for the text: height 66, title 16 and three 14 px lines
                // give (66 - 16 - 42) / 2 = 4; negative results become 0.
                this.offsetX = (this.height - this.titleHeight - textHeight) / 2;

                if (this.offsetX < 0) {
                    this.offsetX = 0;
                }
            }
        }
        else {
            this.lines = null;
        }

        this.textX = this.left + (this.popupWidth / 2);
    }

    public static KeyHandler getHost(final PopupWidget popup) {
        return popup.host;
    }

    public int getAvailableWidthPlaceholderUnused() {
        return 0;
    }

    /**
     * List popup 10 px from the left, no wider than the screen less 20, with no preferred top and
     * layout 1, which the constructor turns into a centred popup at least half the screen wide.
     */
    public static PopupWidget createListPopup(final PopupWidget[] items, final Command listener, final MenuPanel screen, final String title) {
        return new PopupWidget(items, listener, screen, 10, screen.getWidth() - 20, title, false, -1, 1);
    }

    /**
     * Text popup with its text centred vertically, 20 px narrower than the screen.
     */
    public static PopupWidget createTextPopup(final int type, final String message, final Command listener, final MenuPanel screen, final String title, final String displayText, final String text, final Image icon) {
        return new PopupWidget(type, message, listener, screen, true, screen.getWidth() - 20, title, displayText, text, icon);
    }

    /**
     * Titled list popup: measures the items through the other list constructor, switches to list
     * mode, and places itself with layoutInScreen. titleHeight is zeroed before loadFont so that a
     * popup without a title reserves no title space.
     */
    public PopupWidget(final PopupWidget[] items, final Command listener, final MenuPanel screen, final int left, final int popupWidth, final String title, final boolean typing, final int preferredTop, final int layout) {
        this(items, listener, screen, left, popupWidth, layout, typing);

        this.offsetX = 0;
        this.titleHeight = 0;
        this.armed = true;
        this.textBottom = -1;
        this.mode = 1;
        this.title = title;
        // Preferred top, read by updatePopupPosition; -1 means none.
        this.width = preferredTop;

        this.loadFont();
        this.layoutInScreen(screen);
    }

    /**
     * Measures the items, then sizes and positions the popup. Each entry gets a line height,
     * wrapped lines, a total height (width) and a content width (top); each separator gets a small
     * odd height. The popup's height is their sum plus 3 px, its width is the widest entry plus
     * 12, and its top sits 3 px above the bar.
     */
    public PopupWidget(final PopupWidget[] items, final Command listener, final MenuPanel screen, final int left, final int popupWidth, final int layout, final boolean typing) {
        this();

        this.items = items;
        this.listener = listener;
        this.screen = screen;
        this.layout = layout;
        this.typing = typing;

        // -1 is accepted here and later becomes x 2.
        if (left > 0 || left == -1) {
            this.left = left;
        }

        if (popupWidth > 0) {
            this.popupWidth = popupWidth;
        }

        // The selection depends only on item kinds and selectable flags, so it can be chosen
        // before measuring.
        this.resetSelection();

        this.initFont();

        // Measure every item
        for (int a = 0; a < this.items.length; a++) {
            // Each item stores its own index in layout.
            this.items[a].layout = a;

            final PopupWidget item = this.items[a];

            final Font font = this.textFont;
            final int  maxW = this.popupWidth;

            if (item.selectedIndex == 1) {
                if (item.displayText != null) {
                    int iconHeight = 0;
                    int iconWidth = 0;
                    int hasIcon = 0;
                    int iconGap = 0;

                    if (item.icon != null) {
                        iconHeight = item.icon.getHeight();
                        iconWidth = item.icon.getWidth();
                        hasIcon = 1;

                        if (iconWidth > 0) {
                            iconGap = 4;
                            // Icon room used for the wrap width and the content width is the icon
                            // width plus 6.
                            iconWidth += 4 + 2;
                        }
                    }

                    // Line height is the icon height plus 4 when the icon is taller than the font,
                    // else the font height plus 2, then rounded up to even: a 15 px font with no
                    // icon gives 18.
                    if ((hasIcon != 0) && (iconHeight > font.getHeight())) {
                        item.left = iconHeight + 4;
                    }
                    else {
                        item.left = font.getHeight() + 2;
                    }

                    if (item.left % 2 != 0) {
                        item.left += 1;
                    }

                    // The wrap width leaves room for the icon, its gap and 12 px of padding, from
                    // the popupWidth passed in.
                    final int maxWidth = maxW - iconWidth - iconGap - 12;

                    item.lines = Account2.wrapText(item.displayText, font, maxWidth, maxWidth, true);

                    if (item.lines != null) {
                        // Total item height; paint advances by the same amount.
                        item.width = item.lines.length * item.left;

                        // Content width is the icon room plus the first line's width, with 6 px
                        // more for an arrow of height 9 and width 6.
                        item.top = iconWidth + font.stringWidth(item.lines[0]);

                        if (item.hasArrow) {
                            item.height = 9;
                            item.mode = 6;
                            item.top += item.mode;
                        }
                    }
                    else {
                        item.width = item.left;
                    }
                }
            }
            else {
                // Separator height is a quarter of the font height, made odd: a 16 px font gives
                // 4, which is lowered to 3.
                item.width = font.getHeight() / 4;

                if (item.width % 2 == 0) {
                    item.width -= 1;
                }
            }
        }

        if (this.items.length != 0) {
            // Content height starts with 3 px of padding.
            this.contentHeight = 3;

            for (int a = 0; a < this.items.length; a++) {
                this.contentHeight += this.items[a].width;
            }

            this.height = this.contentHeight;

            int widestItem = 0;

            for (int a = 0; a < this.items.length; a++) {
                if (this.items[a].selectedIndex == 1) {
                    final int itemWidth = this.items[a].top;

                    if (itemWidth > widestItem) {
                        widestItem = itemWidth;
                    }
                }
            }

            // Width is the widest entry plus 12 px, capped at the screen width less 20; layout 1
            // widens it to at least half the screen.
            this.popupWidth = widestItem + 4 + 8;

            final int halfScreenWidth = this.screen.getWidth() / 2;

            if (this.popupWidth <= (this.screen.getWidth() - 20)) {
                if ((this.layout == 1) && (this.popupWidth < halfScreenWidth)) {
                    this.popupWidth = halfScreenWidth;
                }
            }
            else {
                this.popupWidth = this.screen.getWidth() - 20;
            }

            // Layout 1 centres the popup unless typing is set; an x of -1 becomes 2.
            if (this.left != -1) {
                if ((this.layout == 1) && (!this.typing)) {
                    this.left = (this.screen.getWidth() - this.popupWidth) / 2;
                }
            }
            else {
                this.left = 2;
            }

            // The initial top puts the popup's bottom 3 px above the bar; layoutInScreen and
            // updateTop may move it later.
            this.top = this.app.getHeight() - this.screen.getBarHeight() - this.height - 3;

            return;
        }

        // With no items the popup has zero width and height.
        this.popupWidth = 0;
        this.height = 0;
    }
}
