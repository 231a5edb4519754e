package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPanel
    implements Runnable, Command, CommandListener
{
    /**
     * The value is copied when the class loads, so later changes in MainController are not seen.
     */
    public static final int KEY_SELECT = MainController.leftSoftKey;
    public static final int KEY_BACK = MainController.rightSoftKey;
    public MainController display;
    public static Image backgroundImage;
    private static Image opaqueImage;
    private static Image midHintImage;
    private static Image connectionIcon;
    public static boolean initialized;
    private static int activeId = -1;
    public static int textSize = 2;
    public int width;
    public int height;
    public int topY;
    public int barHeight;
    public int viewHeight;
    private int scrollOffset;
    private int contentHeight;
    private int firstFocusable;
    private int lastFocusable;
    public int focusIndex;
    public PopupWidget overlay;
    private PopupWidget[] menuItems;
    public PopupLayout dialog;
    public Stack messageStack;
    public Stack popupStack;
    public PopupLayout rootMenu;
    private Image titleIcon;
    public int scrollBarWidth;
    public ConnectTask[] entries;
    private String title;
    public Font titleFont;
    public Font font;
    private int titleY;
    public String leftCommand;
    public String leftLabel;
    public String rightLabel;
    private int labelY;
    public boolean running;
    public boolean modalOpen;
    public boolean pendingClose;
    public boolean showMidHint = false;
    public int spareCounter;
    
    public MenuPanel() {
        leftCommand = Account2.getTextById(MainMenuScreen.MENU_LABEL_ID);
        scrollOffset = 0;
        contentHeight = 0;
        firstFocusable = -1;
        lastFocusable = -1;
        focusIndex = -1;
        scrollBarWidth = -1;
        modalOpen = false;
        pendingClose = false;
        showMidHint = false;
        display = MainController.getInstance();
        width = display.getWidth();
        height = display.getHeight();
        // loadResources needs display, width and height set first, since viewHeight comes from
        // height. The three images are static and loaded only while null, so all panels share
        // them.
        loadResources();
        if(backgroundImage == null) {
            backgroundImage = display.getRemoteSettings().loadIcon("background");
        }
        if(opaqueImage == null) {
            opaqueImage = display.getRemoteSettings().loadIcon("opaque");
        }
        if(midHintImage == null) {
            midHintImage = display.getRemoteSettings().loadIcon("midhint");
        }
        scrollBarWidth = 1;
        activeId = 0;
    }
    private MenuPanel(PopupWidget popupwidget) {
        overlay = popupwidget;
    }
    
    public MenuPanel(PopupWidget popupwidget, Settings hsettings) {
        this(popupwidget);
    }
    
    public MenuPanel(Context menudisplay)
    {
    }
    
    public void onShow() {

    }
    
    public void onTick(int tick) {

    }
    
    public void onTimeout(int time) {

    }

    public void onFocusLost(int kind) {

    }

    public void onFocusGained(int kind) {

    }
    
    /**
     * Needs the lock that run holds, so it gets through only while run is inside wait.
     */
    public synchronized void stopRunning() {
        running = false;
    }
    
    public void paintOverlay(Graphics g) {

    }
    
    public void onLeftKey() {

    }
    
    public void onSelectKey() {

    }
    
    public void onMenuKey() {

    }
    
    public boolean onUnhandledKey(int keycode, int keymess) {
        return false;
    }
    
    /**
     * focusIndex must already name an item, because -1 makes the array access throw. The new index
     * comes from the item, so the item must have been added with addItem.
     */
    public void selectItem(ConnectTask diviobject) {
        entries[focusIndex].setFocused(false);
        diviobject.setFocused(true);
        focusIndex = diviobject.getIndex();
    }
    
    public int getHeight() {
        return height;
    }
     
    public int getTopY() {
        return topY;
    }
    
    public synchronized int getViewHeight() {
        return viewHeight;
    }
    
    public synchronized int getScrollBarWidth() {
        return scrollBarWidth;
    }
    
    public int getWidth() {
        return width;
    }
    
    public int getContentHeight() {
        return contentHeight;        
    }
    
    public int getScrollOffset() {
        return scrollOffset;        
    }
    
    public int getBarHeight() {
        return barHeight;
    }
    
    public boolean canScroll() {
        return true;
    }
    
    public static boolean isInitialized() {
        return initialized;
    }
    
    public void reset() {
        clearItems();
        setMenuItems(((PopupWidget []) (null)));
        leftLabel = null;
        rightLabel = null;
        // This must run before updateFocus, which only takes a first focusable item while
        // firstFocusable is -1. With the items cleared, updateFocus just sets contentHeight back
        // to viewHeight.
        resetIndices();
        onShow();
        updateFocus();
    }
    
    public void showMessage(PopupWidget menu[], PopupWidget windowcontainer, String s) {
        pushMenu(menu, windowcontainer);
    }

    public static int getTextSize() {
        return textSize;
    }
    public static synchronized int getActiveId() {
        return activeId;
    }
    /**
     * Example: activeId 3 gives 4, and 0 or below gives 0.
     */
    public static int getNextId() {
        if(activeId <= 0) {
            return 0;
        } else {
            return activeId + 1;
        }
    }
    
    public static synchronized void setActiveId(int i) {
        activeId = i;
    }
    
    public static void setInitialized(boolean flag) {
        initialized = flag;
    }

    public void handleKeyPress(int i, int j) {
        handleKeyEvent(i, j);
    }

    public void handleKeyRelease(int i, int j) {
        handleKeyEvent(i, j);
    }
    
    /**
     * Counts as visible only when fully inside topY..topY+viewHeight.
     */
    private boolean isItemVisible(ConnectTask customwidget) {
        if(customwidget.getY() >= topY && customwidget.getY() + customwidget.getHeight() <= topY + viewHeight) {
            return true;
        }
        return false;
    }
    
    public int getScrollThumbSize() {
        updateContentHeight();
        if(getContentHeight() == 0 || getContentHeight() <= viewHeight) {
            return 0;
        } else {
            // The thumb length is the view height times the visible fraction, at least 1. Example:
            // viewHeight 200 and contentHeight 400 give 100.
            int i = viewHeight * viewHeight / getContentHeight();
            return i >= 1 ? i : 1;
        }
    }
    
    public int getScrollThumbY() {
        // scrollOffset is zero or negative, so the thumb moves down as the content moves up.
        // Example: topY 20, scrollOffset -100, viewHeight 200 and contentHeight 400 give 20 + 50 =
        // 70. The thumb moves up one pixel when its end would reach the status bar.
        int i = topY - (getScrollOffset() * viewHeight) / getContentHeight();
        if(i + scrollBarWidth <= (height - barHeight) - 1) {
            return i;
        } else {
            return i - 1;
        }
    }
    
    /**
     * The array grows by one with a full copy on each add. An item's index is its position, which
     * focus handling relies on.
     */
    public void addItem(ConnectTask customwidget) {
        customwidget.setContainer(this);
        ConnectTask acustomwidget[];
        if(entries != null) {
            acustomwidget = new ConnectTask[entries.length + 1];
        } else {
            acustomwidget = new ConnectTask[1];
        }
        if(entries != null) {
            System.arraycopy(entries, 0, acustomwidget, 0, entries.length);
        }
        acustomwidget[acustomwidget.length - 1] = customwidget;
        customwidget.setIndex(acustomwidget.length - 1);
        entries = acustomwidget;
    }
    
    public void drawSeparator(Graphics g, int i) {
        int j = topY;
        int k = (height - barHeight) - 1;
        // The line runs from topY to just above the status bar, shortened by the field's height
        // while typing.
        if(overlay != null && overlay.isTyping()) {
            k -= overlay.getAvailableHeight();
        }
        g.drawLine(i, j, i, k);
    }
    public void restart() {
        scrollBarWidth = -1;
        reset();
        display.repaintCanvas();
    }
    
    // True for the left (flag) or right (!flag) soft key codes of common handsets, unless the game action is a navigation/fire action.
    public static boolean isSoftKey(int i, int j, boolean flag) {
        if(flag && (i == -6 || i == 21 || i == -21 || i == -202 || i == -1) && isOtherKey(j) || !flag && (i == -7 || i == 22 || i == -22 || i == -203 || i == -4) && isOtherKey(j)) {
            return true;
        } else {
            return false;
        }
    }
     
    /**
     * Returns false for the game actions UP (1), LEFT (2), RIGHT (5), DOWN (6) and FIRE (8), so a
     * key mapped to one of them is never taken as a soft key.
     */
    public static boolean isOtherKey(int i) {
        if(i == 6 || i == 1 || i == 2 || i == 5 || i == 8) {
            return false;
        } else {
            return true;
        }
    }
    
    public boolean isCurrent() {
        while(display.getCurrentScreen() == this) {
            return true;
        }
        return false;
    }
    
    public void refresh() {
        display.repaintCanvas();
    }
    public void resetIndices() {
        firstFocusable = -1;
        lastFocusable = -1;
        focusIndex = -1;
        scrollOffset = 0;
    }

    public synchronized void setScrollBarWidth(int i) {
        scrollBarWidth = i;
    }
    
    public void setRightLabel(String s) {
        rightLabel = s;
    }
    
    public void setLeftLabel(String s) {
        leftLabel = s;
    }

    public void setTitle(String s) {
        // Leaves a 16-pixel margin. setTitleIcon must come after this: it shortens the current
        // title further, and a later setTitle drops that allowance.
        title = Account2.truncateText(titleFont, width - 16, s);
    }
    
    public void setTitleIcon(Image image) {
        titleIcon = image;
        if(titleIcon != null && title != null) {
            // The icon sits at width / 2 + textWidth / 2 + 8 beside the centered title, so twice
            // its width plus 8 is reserved. Example: width 176 and a 16-pixel icon leave 176 - 16
            // - 40 = 120 pixels.
            title = Account2.truncateText(titleFont, (width - 16) - (titleIcon.getWidth() * 2 + 8), title);
        }
    }
    
    public void setMenuItems(PopupWidget menu[]) {
        menuItems = menu;
        if(menuItems != null) {
            rootMenu = new PopupLayout(menu, 2, this, this, false, -1, 2);
        } else {
            rootMenu = null;
        }
    }
    
    private void closePendingOverlay() {
        // Only a MainMenuScreen with pendingClose reacts, but the flag is cleared for every panel.
        if(this instanceof MainMenuScreen) {
            if(pendingClose) {
                ((MainMenuScreen)this).resetAlerts();
                onShow();
            }
        }
        pendingClose = false;
    }

    public void clearRightLabel() {
        // The label is kept while the menu runs.
        if(!running) {
            rightLabel = null;
        }
    }

    public ConnectTask getSelectedItem() {
        if(focusIndex != -1) {
            return entries[focusIndex];
        } else {
            return null;
        }
    }
 
    public void clearPopups() {
        if(popupStack != null) {
            popupStack.removeAllElements();
            popupStack = null;
        }
    }
    
    public void clearMessages() {
        if(messageStack != null) {
            messageStack.removeAllElements();
            messageStack = null;
        }
    }
    
    /**
     * A window is added only when a message is already on the stack. The first one goes through
     * addOverlay.
     */
    public void pushMessage(PopupWidget menu[], PopupWidget windowcontainer, String s) {
        if(messageStack != null && !messageStack.empty()) {
            PopupWidget messagewindow = (PopupWidget)messageStack.peek();
            int i = messagewindow.getLeft() + messagewindow.getPopupWidth();
            int j = windowcontainer.offsetX;
            addOverlay(new PopupWidget(menu, this, this, i, getWidth() - 20, s, true, j, 1));
        }
    }
    
    public void pushMenu(PopupWidget menu[], PopupWidget windowcontainer) {
        PopupLayout popuplayout;
        // Builds on the top sub-menu, or on rootMenu when there is none, so rootMenu must exist
        // while the stack is empty. The layout is pushed and the menu marked running only while
        // rootMenu is set.
        if(popupStack != null && !popupStack.empty()) {
            popuplayout = (PopupLayout)popupStack.peek();
        } else {
            popuplayout = rootMenu;
        }
        int i = windowcontainer.offsetX;
        int j = popuplayout.getLeft() + popuplayout.getMenuWidth() + 2;
        PopupLayout newmenu = new PopupLayout(menu, j, this, this, true, i, 2);
        if(rootMenu != null) {
            if(popupStack == null) {
                popupStack = new Stack();
            }
            running = true;
            popupStack.addElement(newmenu);
        }
    }
    
    public void addOverlay(PopupWidget window) {
        if(messageStack == null) {
            messageStack = new Stack();
        }
        messageStack.addElement(window);
        // A typing field is closed so keys go to the new window.
        if(overlay != null && overlay.isTyping()) {
            overlay.close();
        }
    }
     
    public void onOverlayShown(PopupWidget window) {

    }
    
    public void onItemSelected(PopupWidget window) {
        // Arrow windows leave both stacks in place; any other window clears them.
        if(!window.isArrow()) {
            clearPopups();
            clearMessages();
        }
        running = false;
        modalOpen = false;
        onOverlayShown(window);
        closePendingOverlay();
    }

    // Passes the typed text on after a 500 ms pause and closes the input field after 4 s without keys.
    public synchronized void run() {
        // count holds the key time whose text was last passed on, so the text is sent at most once
        // per keystroke. Polling every 300 ms means the text goes out 500 to 800 ms after the last
        // key.
        long count = 0L;
        for (running = true; running;) {
            try {
                boolean done = false;
                long now = System.currentTimeMillis();
                if (overlay.lastKeyTime != 0L) {
                    if (count != overlay.lastKeyTime) {
                        if ((now - overlay.lastKeyTime) > 500L) {
                            count = overlay.lastKeyTime;
                            if (PopupWidget.getHost(overlay) != null && overlay.getInputText() != null && overlay.getInputText().trim().length() > 0) {
                                PopupWidget.getHost(overlay).searchFor(overlay.getInputText());
                            }
                        }
                    }
                }
                if (overlay.lastKeyTime != 0L) {
                    // Four seconds after the last key the field is closed and the loop ends. done
                    // skips the final wait.
                    if ((now - overlay.lastKeyTime) > 4000L) {
                        running = false;
                        overlay.close();
                        done = true;
                    }
                }
                if (!done) {
                    try {
                        // wait gives up this object's lock, so the synchronized stopRunning can
                        // run between polls. The loop then ends at its next check.
                        wait(300);
                    }
                    catch (Exception ignored) {
                    }
                }
            }
            catch (Exception ignored) {
            }
        }
    }

    public void setFocusIndex(int i) {
        if(focusIndex != -1) {
            entries[focusIndex].setFocused(false);
        }
        entries[i].setFocused(true);
        focusIndex = i;
    }
    
    private void updateContentHeight() {
        // Content height is never below viewHeight, so an empty or short list counts as one screen
        // and the thumb size is 0.
        if(entries == null || entries.length == 0) {
            contentHeight = viewHeight;    
        } else {
            int k = 0;
            for(int i = 0; i < entries.length; i++) {                            
                k += entries[i].getHeight();
            }
            if(k < viewHeight) {
                k = viewHeight;
            }
            contentHeight = k;
        }
        if(contentHeight > viewHeight) {
            return;
        }
    }
    public void clearItems() {
        if(entries != null && entries.length > 0) {
            for(int i = 0; i < entries.length; i++) {
                entries[i] = null;
            }
            entries = null;
        }
    }

    public void updateItems() {
        if(entries != null) {
            for(int i = 0; i < entries.length; i++) {
                entries[i].update();
                entries[i].layout();                
            }
        }
    }
    
    /**
     * Focuses the first focusable item without clearing focus on the others.
     */
    public void updateFocus() {
        updateContentHeight();
        if(entries != null) {
            for(int i = 0; i < entries.length; i++) {
                if(entries[i].isFocusable()) {
                    if(firstFocusable == -1) {
                        firstFocusable = i;
                        lastFocusable = i;
                    } else {
                        lastFocusable = i;
                    }
                }
            }
        }
        if(firstFocusable != -1) {
            entries[firstFocusable].setFocused(true);
            focusIndex = firstFocusable;
        }
    }

    public void loadResources() {
        textSize = Account2.getPageHeight();
        font = Account2.getBoldFont(textSize);
        titleFont = Account2.getFont(textSize);
        initialized = true;
        // topY and barHeight start at the font height plus 2, and the bar grows to the
        // notification icon height plus 4. Example: a 14-pixel font and a 20-pixel icon give topY
        // 16, barHeight 24 and viewHeight = height - 40.
        topY = font.getHeight() + 2;
        barHeight = font.getHeight() + 2;
        int j = 0;
        Image image = display.getRemoteSettings().loadIcon("notificationmessage");
        if(image != null) {
            j = image.getHeight();
            if(j + 4 > barHeight) {
                barHeight = j + 4;
            }
        }
        viewHeight = height - topY - barHeight;
        contentHeight = viewHeight;
        titleY = Account2.getFontHeight(font);
        labelY = Account2.getFontHeight(font);
        // When the icon set the bar height, labels move down by half the extra space: (24 - 14) /
        // 2 = 5 in the example.
        if(j > 0 && barHeight == j + 4) {
            labelY += (barHeight - font.getHeight()) / 2;
        }
    }

    private void drawStatusBar(Graphics g) {
        Account2.drawGradientBar(g, 0, height - barHeight, width, barHeight);
        if(display.getActivePopup() == null && showMidHint && midHintImage != null) {
            int i = midHintImage.getHeight();
            int k = width / 2;
            int l = (height - barHeight) + (barHeight - i) / 2;
            g.drawImage(midHintImage, k, l, 17);
        }
        g.setFont(font);
        if(leftLabel != null && 0 != 0) {
            int j = barHeight / 2 - 4;
            g.setColor(0xff6600);
            g.fillRect(0, (height - barHeight) + 1, width / 2 - j - 5, barHeight - 2);
        }
        g.setColor(16777215);
        PopupWidget messagewindow = display.getActivePopup();
        if((messagewindow == null || !messagewindow.isActive()) && (overlay == null || !overlay.isTyping())) {
            // The menu command shows only when there is no popup, no typing field, no own left
            // label and nothing open. Anchor 68 is LEFT|BASELINE and 72 is RIGHT|BASELINE.
            if(rootMenu != null && leftLabel == null && !running && (messageStack == null || messageStack.empty()) && !modalOpen) {
                g.drawString(leftCommand, 2, (height - barHeight) + labelY + 1, 68);
            }
        }
        boolean flag = false;
        boolean flag1 = false;
        if(display.getActivePopup() != null && display.getActivePopup().isActive()) {
            flag = true;
        } else if(overlay != null && overlay.isTyping()) {
            flag1 = true;
        }
        if(flag != true) {
            if(flag1 == true) {
                if(rightLabel != null && 0 != 0) {
                    int i1 = barHeight / 2 - 4;
                    g.setColor(0xff6600);
                    g.fillRect(width / 2 + i1 + 5, (height - barHeight) + 1, width / 2 - i1 - 5, barHeight - 2);
                }
                g.setColor(16777215);
                g.drawString(overlay.getHint(), width - 3, (height - barHeight) + labelY + 1, 72);
            } else {
                // An open menu, message or modal replaces both labels with the popup texts; the
                // return skips the panel's own right label.
                if(running || messageStack != null && messageStack.size() > 0 || modalOpen) {
                    g.drawString(Account2.getTextById(MainMenuScreen.POPUP_LEFT_LABEL_ID), 2, (height - barHeight) + labelY + 1, 68);
                } else if(leftLabel != null) {
                    g.drawString(leftLabel, 2, (height - barHeight) + labelY + 1, 68);
                }
                if(rightLabel != null && 0 != 0) {
                    int j1 = barHeight / 2 - 4;
                    g.setColor(0xff6600);
                    g.fillRect(width / 2 + j1 + 5, (height - barHeight) + 1, width / 2 - j1 - 5, barHeight - 2);
                }
                g.setColor(16777215);
                if(running || messageStack != null && messageStack.size() > 0 || modalOpen) {
                    g.drawString(Account2.getTextById(MainMenuScreen.POPUP_RIGHT_LABEL_ID), width - 3, (height - barHeight) + labelY + 1, 72);
                    return;
                } 
                if(rightLabel != null) {
                    g.drawString(rightLabel, width - 3, (height - barHeight) + labelY + 1, 72);
                }
            }
        } else {
            // The active popup supplies both labels: its display text on the left and its text on
            // the right.
            PopupWidget messagewindow1 = display.getActivePopup();
            if(messagewindow1.hasText()) {
                String s = messagewindow1.getText();
                String s1 = messagewindow1.getDisplayText();
                if(s1 != null) {
                    g.drawString(s1, 2, (height - barHeight) + labelY + 1, 68);
                }
                if(rightLabel != null && 0 != 0) {
                    int k1 = barHeight / 2 - 4;
                    g.setColor(0xff6600);
                    g.fillRect(width / 2 + k1 + 5, (height - barHeight) + 1, width / 2 - k1 - 5, barHeight - 2);
                }
                g.setColor(16777215);
                if(s != null) {
                    g.drawString(s, width - 3, (height - barHeight) + labelY + 1, 72);
                }
            }
        }
    }
    
    public void paint(Graphics g) {
        if(0 != 0) {
            drawStatusBar(g);
            return;
        } 
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);
        if(backgroundImage != null) {
            // Anchor 24 is TOP|RIGHT, so the image hangs from the right edge below the title bar.
            g.drawImage(backgroundImage, width, topY, 24);
        }
        if(entries != null && entries.length > 0) {
            // Items are laid out again on every paint from scrollOffset + topY, so their positions
            // follow scrolling. Only items overlapping topY..topY+viewHeight are painted. Example:
            // with topY 20, scrollOffset -50 and items 30 high, the first item sits at -30 and is
            // skipped. The second spans 0..30 and is drawn.
            int k = scrollOffset + topY;
            for(int i = 0; i < entries.length; i++) {
                entries[i].setY(k);
                boolean flag = entries[i].getY() + entries[i].getHeight() > topY && entries[i].getY() < topY + viewHeight;
                if(flag) {
                    entries[i].paint(g);
                }
                k += entries[i].getHeight();
            }
        }
        // This is drawn after the items so it covers any part scrolled above topY.
        Account2.drawHorizontalGradient(g, 0, 0, width, topY);
        g.setColor(16777215);
        g.setFont(titleFont);
        if(title == null) {
            title = Account2.getTextById(MainMenuScreen.DEFAULT_TITLE_ID);
        }
        // Anchor 65 is HCENTER|BASELINE.
        g.drawString(title, width / 2, titleY + 1, 65);
        int l = titleFont.stringWidth(title);
        if(titleIcon != null) {
            g.drawImage(titleIcon, width / 2 + l / 2 + 8, (topY - titleIcon.getHeight()) / 2, 20);
        }
        
        if(MainController.connectionIconEnabled) {
            if(connectionIcon == null) {
                connectionIcon = display.getRemoteSettings().loadIcon("connection");
            }
            int k1 = width / 2;
            int i2 = topY;
            if(MainController.connected && connectionIcon != null) {
                g.drawImage(connectionIcon, k1, i2, 3);
            }
        }
        drawStatusBar(g);
        if(overlay != null && overlay.isTyping()) {
            overlay.paintField(g);
        }
        paintOverlay(g);
        // Here scrollBarWidth is the thumb's length and the static activeId becomes the bar width
        // 5, so getActiveId returns 5 afterwards. restart sets scrollBarWidth to -1, which hides
        // the bar.
        if(scrollBarWidth > 0) {
            activeId = 5;
            int k1 = width - activeId / 2 - 1 - 1;
            g.setColor(0xcd3400);
            drawSeparator(g, k1);
            int contentY = getScrollThumbY();
            if(contentY != 0) {
                contentY++;
            }
            Account2.drawVerticalGradient(g, ((width - activeId) + 1) - 1, contentY, activeId - 2, scrollBarWidth - 2, 1);
            g.setColor(0xcd3400);
            g.drawRect((width - activeId) - 1, contentY, activeId - 1, scrollBarWidth - 2);
        }
        g.setColor(0xcd3400);
        PopupWidget messagewindow = display.getActivePopup();
        // While any popup, message, menu or dialog is open, the opaque image is tiled over the
        // content area, clipped to it, under those layers.
        if((messagewindow != null && messagewindow.isActive() || messageStack != null && !messageStack.empty() || running && rootMenu != null || modalOpen && dialog != null) && opaqueImage != null) {
            int h = opaqueImage.getHeight();
            int l1 = opaqueImage.getWidth();
            int i2 = topY;
            int j2 = height - barHeight;
            int k2 = width;
            g.setClip(0, topY, width, viewHeight);
            for(; i2 < j2; i2 += h) {
                for(int l2 = 0; l2 < k2; l2 += l1) {
                    g.drawImage(opaqueImage, l2, i2, 20);
                }
            }
            g.setClip(0, 0, width, height);
        }
        // Paint order sets the stacking: messages from bottom to top, else the root menu, else the
        // dialog; sub-menus come above that, and the active popup is drawn last.
        if(messageStack != null && !messageStack.empty()) {
            for(int j1 = 0; j1 < messageStack.size(); j1++) {
                ((PopupWidget)messageStack.elementAt(j1)).paint(g);
            }
        } else if(running && rootMenu != null) {
            rootMenu.paint(g);
        } else if(modalOpen && dialog != null) {
            dialog.paint(g);
        }
        if(popupStack != null && !popupStack.empty()) {
            for(int j1 = 0; j1 < popupStack.size(); j1++) {
                ((PopupLayout)popupStack.elementAt(j1)).paint(g);
            }
        }
        if(messagewindow != null && messagewindow.isActive()) {
            messagewindow.paint(g);
        }
    }
    
    /**
     * Keys go to the first open layer in this order: the active popup, the armed typing field,
     * opening the root menu, the message stack, the popup stack, the item list, the modal dialog,
     * then the running root menu. Each branch ends the event or repaints, so a key reaches only
     * one layer.
     */
    private void handleKeyEvent(int i, int j) {
        PopupWidget messagewindow = display.getActivePopup();
        if(messagewindow != null && messagewindow.isActive()) {
            if(i == KEY_SELECT || isSoftKey(i, j, true)) {
                messagewindow.notifyFocusLost();
            } else if(i == KEY_BACK || isSoftKey(i, j, false)) {
                messagewindow.notifyFocusGained();
            }
        } else {
            // The typing field gets keys only when it is armed and nothing else is open. A key it
            // does not take falls through to the later branches.
            if(overlay != null && (messageStack == null || messageStack.empty()) && (rootMenu == null || !running) && modalOpen != true && (messagewindow == null || !messagewindow.isActive()) && overlay.isArmed() && overlay.keyPressed(i, j)) {
                display.repaintCanvas();
            } else 
              
            if(rootMenu != null && (i == KEY_SELECT || isSoftKey(i, j, true)) && !running && !modalOpen && (messageStack == null || messageStack.empty())) {
                running = true;
                rootMenu.show();
                display.repaintCanvas();
            } else 
            if(messageStack != null && !messageStack.empty()) {
                if(messageStack.size() > 0) {
                    // Game action LEFT closes only the top message, while back closes all of them.
                    // The stack is set to null once empty, and the rest of the class treats null
                    // like an empty stack.
                    if(j == 2) {
                        if(messageStack != null) {
                            messageStack.pop();
                            if(messageStack.size() == 0) {
                                messageStack = null;
                            }
                        }
                        display.repaintCanvas();
                        return;
                    }
                    if(i == KEY_BACK || isSoftKey(i, j, false)) {
                        clearMessages();
                        display.repaintCanvas();
                        return;
                    }
                }
                if(((PopupWidget)messageStack.peek()).handleKey(i, j)) {
                    display.repaintCanvas();
                }
            } else
            if(popupStack != null && !popupStack.empty()) {
                if(popupStack.size() > 0) {
                    // Sub-menus follow the same rule. Closing them with back also stops the root
                    // menu.
                    if(j == 2) {
                        if(popupStack != null) {
                            popupStack.pop();
                            if(popupStack.size() == 0) {
                                popupStack = null;
                            }
                        }
                        display.repaintCanvas();
                        return;
                    }
                    if(i == KEY_BACK || isSoftKey(i, j, false)) {
                        clearPopups();
                        running = false;
                        display.repaintCanvas();
                        closePendingOverlay();
                        return;
                    }
                }
                if(((PopupLayout)popupStack.peek()).handleKey(i, j)) {
                    display.repaintCanvas();
                }
            } else
            if(!running) {
                if(!modalOpen) {
                    if(entries != null) {
                        if(entries.length > 0) {
                            int k = Account2.titleFont.getHeight();
                            // Game action DOWN scrolls unless it came from the numeric key 8,
                            // which is left to the item. i1 is how much content lies below the
                            // view. With none left and the last focusable item focused, the list
                            // wraps to the top.
                            if(j == 6 && i != 56) {
                                int i1 = contentHeight - (-scrollOffset + viewHeight);
                                if(i1 <= 0 && (focusIndex == -1 || focusIndex == lastFocusable)) {
                                    if(canScroll()) {
                                        scrollOffset = 0;
                                        if(firstFocusable != -1) {
                                            setFocusIndex(firstFocusable);
                                        }
                                    }
                                } else {
                                    // Focus moves on only while the current item is fully visible.
                                    // An off-screen next item gets focus only when its bottom is
                                    // less than one view height away, and that distance becomes
                                    // the step. Otherwise the step stays one title font height.
                                    if(focusIndex != -1 && isItemVisible(entries[focusIndex])) {
                                        int j1 = -1;
                                        if(entries != null && entries.length > 0) {
                                            for(int l = focusIndex + 1; l < entries.length; l++) {
                                                if(entries[l].isFocusable()) {
                                                    j1 = l;
                                                    break;
                                                }
                                            }
                                        }
                                        if(j1 != -1) {
                                            ConnectTask customwidget = entries[j1];
                                            if(!isItemVisible(customwidget)) {
                                                ConnectTask customwidget1 = entries[focusIndex];
                                                int k1 = (customwidget.getY() + customwidget.getHeight()) - (customwidget1.getY() + customwidget1.getHeight());
                                                if(k1 < viewHeight) {
                                                    setFocusIndex(j1);
                                                    k = k1;
                                                }
                                            } else {
                                                k = 0;
                                                setFocusIndex(j1);
                                            }
                                        }
                                    }
                                    // The step is capped at the content left below, so
                                    // scrollOffset never passes viewHeight - contentHeight.
                                    // Example: 30 left and a step of 50 moves by 30.
                                    int l1 = 0;
                                    if(k > i1) {
                                        l1 = i1;
                                    } else {
                                        l1 = k;
                                    }
                                    scrollOffset -= l1;
                                }
                                display.repaintCanvas();
                            } else 
                            if(j == 1 && i != 50) {
                                int i1 = -scrollOffset;
                                if(i1 <= 0 && (focusIndex == -1 || focusIndex == firstFocusable)) {
                                    if(canScroll()) {
                                        scrollOffset = viewHeight - contentHeight;
                                        if(lastFocusable != -1) {
                                            setFocusIndex(lastFocusable);
                                        }
                                    }
                                } else {
                                    int k1 = -1;
                                    if(entries != null && entries.length > 0) {
                                        for(int i2 = focusIndex - 1; i2 >= 0; i2--) {
                                            if(entries[i2].isFocusable()) {
                                                k1 = i2;
                                                break;
                                            }
                                        }
                                    }
                                    if(k1 != -1) {
                                        ConnectTask customwidget2 = entries[k1];
                                        if(!isItemVisible(customwidget2)) {
                                            int j2 = entries[focusIndex].getY() - customwidget2.getY();
                                            if(j2 < viewHeight) {
                                                setFocusIndex(k1);
                                                k = j2;
                                            }
                                        } else {
                                            k = 0;
                                            setFocusIndex(k1);
                                        }
                                    }
                                    // Capping at the content above keeps scrollOffset from rising
                                    // past 0.
                                    int l1 = 0;
                                    if(k <= i1) {
                                        l1 = k;
                                    } else {
                                        l1 = i1;
                                    }
                                    scrollOffset += l1;
                                }
                                display.repaintCanvas();
                            }
                        }
                        // Soft keys are held back from the items. Any other key, navigation keys
                        // included, also reaches the focused item, or the only item when nothing
                        // is focused.
                        if(i != KEY_SELECT && !isSoftKey(i, j, true) && i != KEY_BACK && !isSoftKey(i, j, false)) {
                            if(focusIndex == -1) {
                                if(entries.length == 1 && entries[0].handleKey(i, j)) {
                                    display.repaintCanvas();
                                }
                            } else if(entries[focusIndex].handleKey(i, j)) {
                                display.repaintCanvas();
                            }
                        }
                    }
                    if(i == KEY_SELECT || isSoftKey(i, j, true)) {
                        onSelectKey();
                    } else if(i == KEY_BACK || isSoftKey(i, j, false)) {
                        onLeftKey();
                    } else if(j == 8 && i != 53) {
                        onMenuKey();
                    } else {
                        onUnhandledKey(i, j);
                    }
                } else if(i == KEY_BACK || isSoftKey(i, j, false)) {
                    modalOpen = false;
                    display.repaintCanvas();
                    return;
                } else if(dialog.handleKey(i, j)) {
                    display.repaintCanvas();
                }
            } else if(i != KEY_BACK && !isSoftKey(i, j, false)) {
                if(rootMenu.handleKey(i, j)) {
                    display.repaintCanvas();
                }
            } else {
                running = false;
                display.repaintCanvas();
                closePendingOverlay();
                return;
            }
        }
    }
}
