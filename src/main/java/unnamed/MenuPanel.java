/*
 * Shows a vertical list of ConnectTask items between a title bar and a soft-key status bar,
 * scrolls it while moving focus, and stacks menus and popups on top. The constructor sizes the
 * bars through loadResources, addItem appends items, and updateFocus then focuses the first
 * focusable one. paint positions every item from scrollOffset, and key handling reads those
 * positions afterwards, so the two share layout state. handleKeyEvent gives each key to the first
 * open layer: active popup, typing overlay, message stack, submenu stack, root menu, modal dialog,
 * and finally the list. The running flag marks the root menu as open and also keeps the run loop
 * going.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPanel
    implements Runnable, Command, CommandListener
{
    /**
     * Select and back use the controller's soft key codes; isSoftKey accepts further fixed codes
     * alongside them.
     */
    public static final int KEY_SELECT = MainController.leftSoftKey;
    public static final int KEY_BACK = MainController.rightSoftKey;
    public MainController display;
    /**
     * Shared by all instances and loaded only while still null, so the first constructed panel
     * loads it; the opaque and mid hint images work the same way.
     */
    public static Image backgroundImage;
    private static Image opaqueImage;
    private static Image midHintImage;
    /**
     * Loaded lazily by paint, and only while the connection icon is enabled.
     */
    private static Image connectionIcon;
    public static boolean initialized;
    /**
     * Static scroll bar width: -1 before any panel is built, 0 after the public constructor, and 5
     * once paint draws a bar; getNextId is derived from it.
     */
    private static int barWidth = -1;
    /**
     * Overwritten by loadResources with Account2's current text size.
     */
    public static int textSize = 2;
    public int width;
    public int height;
    /**
     * topY is both the title bar height and the y where the list view begins.
     */
    public int topY;
    public int barHeight;
    /**
     * Height of the list area, which is the screen height minus the title bar and the status bar.
     */
    public int viewHeight;
    /**
     * Zero or negative: it is how far the list has moved up, so paint places the first item at
     * topY + scrollOffset.
     */
    private int scrollOffset;
    /**
     * Total item height, floored at viewHeight by updateContentHeight, so it is never below the
     * view once that method has run.
     */
    private int contentHeight;
    /**
     * Indexes into entries of the first and last focusable item, or -1 when there is none;
     * updateFocus fills them and resetIndices clears them.
     */
    private int firstFocusable;
    private int lastFocusable;
    /**
     * Index into entries of the focused item, or -1 when no item has focus.
     */
    public int focusIndex;
    /**
     * Text input popup: keys reach it only while it is armed and no other layer is open, and run
     * polls its lastKeyTime.
     */
    public PopupWidget overlay;
    private PopupWidget[] menuItems;
    public PopupLayout dialog;
    /**
     * Popups painted from bottom to top; this field and popupStack become null rather than empty
     * when the last element is popped or the stack is cleared.
     */
    public Stack messageStack;
    public Stack popupStack;
    /**
     * Built by setMenuItems; the select key opens it while no other layer is open.
     */
    public PopupLayout rootMenu;
    private Image titleIcon;
    /**
     * Length in pixels of the scroll thumb; paint draws the bar only when this is positive.
     */
    public int thumbLength;
    /**
     * Grows by one slot for each addItem call, and slot i holds the item whose index was set to i.
     */
    public ConnectTask[] entries;
    private String title;
    public Font titleFont;
    public Font font;
    private int titleY;
    public String leftCommand;
    public String leftLabel;
    public String rightLabel;
    private int labelY;
    /**
     * Set true when the select key opens the root menu, when pushMenu adds a submenu, and by run;
     * setting it false closes the root menu layer and ends the run loop.
     */
    public boolean running;
    /**
     * While true and the list layer is reached, keys go to dialog instead of the list.
     */
    public boolean modalOpen;
    /**
     * Read and cleared by applyPendingClose.
     */
    public boolean pendingClose;
    public boolean showMidHint = false;
    public int pendingDialog;
    
    public MenuPanel() {
        leftCommand = Account2.getTextById(MainMenuScreen.MENU_LABEL_ID);
        scrollOffset = 0;
        contentHeight = 0;
        firstFocusable = -1;
        lastFocusable = -1;
        focusIndex = -1;
        thumbLength = -1;
        modalOpen = false;
        pendingClose = false;
        showMidHint = false;
        display = MainController.getInstance();
        width = display.getWidth();
        height = display.getHeight();
        // width and height must already be set here, because loadResources derives viewHeight from
        // height.
        loadResources();
        if(backgroundImage == null) {
            backgroundImage = display.getIconLoader().loadIcon("background");
        }
        if(opaqueImage == null) {
            opaqueImage = display.getIconLoader().loadIcon("opaque");
        }
        if(midHintImage == null) {
            midHintImage = display.getIconLoader().loadIcon("midhint");
        }
        // Leaves thumbLength at 1, so paint draws the scroll bar and then sets barWidth to 5.
        thumbLength = 1;
        barWidth = 0;
    }
    /**
     * Sets only the overlay: display stays null and every size stays 0.
     */
    private MenuPanel(PopupWidget popup) {
        overlay = popup;
    }
    
    /**
     * The settings argument is not read.
     */
    public MenuPanel(PopupWidget popup, Settings settings) {
        this(popup);
    }
    
    /**
     * Runs only the field initializers; the context is not read.
     */
    public MenuPanel(Context context)
    {
    }
    
    /**
     * Empty hook; reset and applyPendingClose call it.
     */
    public void onShow() {

    }
    
    public void onTick(int tick) {

    }
    
    public void onTimeout(int time) {

    }

    public void onAlertAccepted(int kind) {

    }

    public void onAlertCancelled(int kind) {

    }
    
    /**
     * Synchronized like run, whose wait releases the monitor, so this can run mid-loop; the loop
     * sees the flag within one 300 ms wait.
     */
    public synchronized void stopRunning() {
        running = false;
    }
    
    /**
     * Hook that paint calls after the status bar and the overlay field, but before the scroll bar
     * and the popup layers.
     */
    public void paintOverlay(Graphics g) {

    }
    
    /**
     * Hook for the back key, called only when the list layer receives the key.
     */
    public void onBackKey() {

    }
    
    /**
     * Hook for the select key, called only when the list layer receives the key.
     */
    public void onSelectKey() {

    }
    
    /**
     * Hook for FIRE that does not come from numeric key 5.
     */
    public void onMenuKey() {

    }
    
    /**
     * handleKeyEvent ignores the result this returns.
     */
    public boolean onUnhandledKey(int keyCode, int gameAction) {
        return false;
    }
    
    /**
     * focusIndex must already be valid, because the old entry is unfocused without any -1 check;
     * the new index is taken from the item itself.
     */
    public void selectItem(ConnectTask item) {
        entries[focusIndex].setFocused(false);
        item.setFocused(true);
        focusIndex = item.getIndex();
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
    
    public synchronized int getThumbLength() {
        return thumbLength;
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
    
    /**
     * Gates wrap-around at either end of the list; here it always allows it.
     */
    public boolean canScroll() {
        return true;
    }
    
    public static boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Clears the items, the menu, the labels and the indices first, then onShow may add new items,
     * and only after that does updateFocus pick the first focusable one.
     */
    public void reset() {
        clearItems();
        setMenuItems(null);
        leftLabel = null;
        rightLabel = null;
        resetIndices();
        onShow();
        updateFocus();
    }
    
    /**
     * popupTitle is not read; the new submenu comes from pushMenu.
     */
    public void showMessage(PopupWidget menu[], PopupWidget item, String popupTitle) {
        pushMenu(menu, item);
    }

    public static int getTextSize() {
        return textSize;
    }
    public static synchronized int getBarWidth() {
        return barWidth;
    }
    /**
     * Example: barWidth 3 gives 4, and 0 or below gives 0.
     */
    public static int getNextId() {
        if(barWidth <= 0) {
            return 0;
        } else {
            return barWidth + 1;
        }
    }
    
    public static synchronized void setBarWidth(int i) {
        barWidth = i;
    }
    
    public static void setInitialized(boolean flag) {
        initialized = flag;
    }

    public void handleKeyPress(int keyCode, int gameAction) {
        // Key press and key release both run the same handler.
        handleKeyEvent(keyCode, gameAction);
    }

    public void handleKeyRelease(int keyCode, int gameAction) {
        handleKeyEvent(keyCode, gameAction);
    }
    
    /**
     * True only when the whole item lies inside the view; it uses the y that the last paint set.
     */
    private boolean isItemVisible(ConnectTask item) {
        return item.getY() >= topY && item.getY() + item.getHeight() <= topY + viewHeight;
    }
    
    /**
     * Refreshes contentHeight first. Example: viewHeight 200 and content 500 give 200*200/500 =
     * 80; content up to the view height gives 0, and very tall content is clamped to 1.
     */
    public int getScrollThumbSize() {
        updateContentHeight();
        if(getContentHeight() == 0 || getContentHeight() <= viewHeight) {
            return 0;
        } else {
            int i = viewHeight * viewHeight / getContentHeight();
            return i >= 1 ? i : 1;
        }
    }
    
    /**
     * scrollOffset is zero or negative, so the thumb moves down. Example: topY 20, scrollOffset
     * -150, viewHeight 200, content 500 give 20 + 60 = 80. contentHeight must be nonzero here.
     */
    public int getScrollThumbY() {
        int i = topY - (getScrollOffset() * viewHeight) / getContentHeight();
        // If the thumb would reach the bottom line above the status bar, it moves up one pixel.
        if(i + thumbLength <= (height - barHeight) - 1) {
            return i;
        } else {
            return i - 1;
        }
    }
    
    /**
     * The container is set first; then the array is copied into one that is one slot longer, and
     * the item's index becomes its new slot. Adding the same item twice leaves it with the later
     * index.
     */
    public void addItem(ConnectTask item) {
        item.setContainer(this);
        ConnectTask grown[];
        if(entries != null) {
            grown = new ConnectTask[entries.length + 1];
        } else {
            grown = new ConnectTask[1];
        }
        if(entries != null) {
            System.arraycopy(entries, 0, grown, 0, entries.length);
        }
        grown[grown.length - 1] = item;
        item.setIndex(grown.length - 1);
        entries = grown;
    }
    
    /**
     * Vertical line from the top of the view down to just above the status bar; a typing overlay
     * shortens it by the overlay's available height.
     */
    public void drawSeparator(Graphics g, int x) {
        int bottom = (height - barHeight) - 1;
        if(overlay != null && overlay.isTyping()) {
            bottom -= overlay.getAvailableHeight();
        }
        g.drawLine(x, topY, x, bottom);
    }
    /**
     * thumbLength -1 hides the scroll bar; reset then rebuilds the list, and repaintCanvas shows
     * the result.
     */
    public void restart() {
        thumbLength = -1;
        reset();
        display.repaintCanvas();
    }
    
    // True for the left (left true) or right (left false) soft key codes of common handsets, unless the game action is a navigation/fire action.
    public static boolean isSoftKey(int keyCode, int gameAction, boolean left) {
        // && binds tighter than ||, so the left and right checks are two separate alternatives.
        return left && (keyCode == -6 || keyCode == 21 || keyCode == -21 || keyCode == -202 || keyCode == -1) && isOtherKey(gameAction) || !left && (keyCode == -7 || keyCode == 22 || keyCode == -22 || keyCode == -203 || keyCode == -4) && isOtherKey(gameAction);
    }
     
    /**
     * A game action of 0 (no action) also counts as other.
     */
    public static boolean isOtherKey(int gameAction) {
        return gameAction != Canvas.DOWN && gameAction != Canvas.UP && gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT && gameAction != Canvas.FIRE;
    }
    
    public boolean isCurrent() {
        return display.getCurrentScreen() == this;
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

    public synchronized void setThumbLength(int i) {
        thumbLength = i;
    }
    
    public void setRightLabel(String s) {
        rightLabel = s;
    }
    
    public void setLeftLabel(String s) {
        leftLabel = s;
    }

    public void setTitle(String s) {
        // Truncates the title to the screen width minus 16 pixels.
        title = Account2.truncateText(titleFont, width - 16, s);
    }
    
    /**
     * Narrows a title that is already set by a further twice the icon width plus 8; a title set
     * after the icon gets only the plain setTitle width.
     */
    public void setTitleIcon(Image image) {
        titleIcon = image;
        if(titleIcon != null && title != null) {
            title = Account2.truncateText(titleFont, (width - 16) - (titleIcon.getWidth() * 2 + 8), title);
        }
    }
    
    /**
     * A null menu removes the root menu, so the select key no longer opens anything.
     */
    public void setMenuItems(PopupWidget menu[]) {
        menuItems = menu;
        if(menuItems != null) {
            rootMenu = new PopupLayout(menu, 2, this, this, false, -1, 2);
        } else {
            rootMenu = null;
        }
    }
    
    /**
     * Only a MainMenuScreen with pendingClose set resets alerts and reruns onShow; the flag is
     * cleared in every case.
     */
    private void applyPendingClose() {
        if(this instanceof MainMenuScreen) {
            if(pendingClose) {
                ((MainMenuScreen)this).resetAlerts();
                onShow();
            }
        }
        pendingClose = false;
    }

    /**
     * Leaves the label alone while the root menu is open.
     */
    public void clearRightLabel() {
        if(!running) {
            rightLabel = null;
        }
    }

    /**
     * Returns null when no item has focus.
     */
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
     * Does nothing unless a message is already open; the new popup starts at the right edge of the
     * top message and uses item.offsetX as its preferred top.
     */
    public void pushMessage(PopupWidget menu[], PopupWidget item, String popupTitle) {
        if(messageStack != null && !messageStack.empty()) {
            PopupWidget topMessage = (PopupWidget)messageStack.peek();
            int left = topMessage.getLeft() + topMessage.getPopupWidth();
            int preferredTop = item.offsetX;
            addOverlay(new PopupWidget(menu, this, this, left, getWidth() - 20, popupTitle, true, preferredTop, 1));
        }
    }
    
    /**
     * The parent is the top submenu, or rootMenu when the stack is empty, so with neither open
     * this fails on a null parent. The new menu starts 2 pixels right of the parent's right edge.
     */
    public void pushMenu(PopupWidget menu[], PopupWidget item) {
        PopupLayout parent;
        if(popupStack != null && !popupStack.empty()) {
            parent = (PopupLayout)popupStack.peek();
        } else {
            parent = rootMenu;
        }
        int preferredTop = item.offsetX;
        int left = parent.getLeft() + parent.getMenuWidth() + 2;
        PopupLayout newmenu = new PopupLayout(menu, left, this, this, true, preferredTop, 2);
        // The submenu is stacked and running set only when a root menu exists.
        if(rootMenu != null) {
            if(popupStack == null) {
                popupStack = new Stack();
            }
            running = true;
            popupStack.addElement(newmenu);
        }
    }
    
    /**
     * Creates the stack on first use and closes the overlay field if it is typing.
     */
    public void addOverlay(PopupWidget window) {
        if(messageStack == null) {
            messageStack = new Stack();
        }
        messageStack.addElement(window);
        if(overlay != null && overlay.isTyping()) {
            overlay.close();
        }
    }
     
    public void onOverlayShown(PopupWidget window) {

    }
    
    /**
     * A window that is not an arrow closes every message and submenu; the root menu and the dialog
     * close in all cases, then the hook and the pending close run.
     */
    public void onItemSelected(PopupWidget window) {
        if(!window.isArrow()) {
            clearPopups();
            clearMessages();
        }
        running = false;
        modalOpen = false;
        onOverlayShown(window);
        applyPendingClose();
    }

    // Passes the typed text on after a 500 ms pause and closes the input field after 4 s without keys.
    public synchronized void run() {
        // sentKeyTime holds the key time whose text was last passed on, so the text is sent at most once
        // per keystroke. Polling every 300 ms means the text goes out 500 to 800 ms after the last
        // key.
        long sentKeyTime = 0L;
        // The same running flag also marks the root menu as open, so starting this loop sets it.
        for (running = true; running;) {
            try {
                boolean done = false;
                long now = System.currentTimeMillis();
                if (overlay.lastKeyTime != 0L) {
                    if (sentKeyTime != overlay.lastKeyTime) {
                        if ((now - overlay.lastKeyTime) > 500L) {
                            sentKeyTime = overlay.lastKeyTime;
                            // Whitespace-only text is not sent, but sentKeyTime has already moved
                            // on, so that keystroke is not retried. Example: a key at 1000 ms is
                            // sent at the first poll after 1500 ms.
                            if (PopupWidget.getHost(overlay) != null && overlay.getInputText() != null && overlay.getInputText().trim().length() > 0) {
                                PopupWidget.getHost(overlay).searchFor(overlay.getInputText());
                            }
                        }
                    }
                }
                // With the same key at 1000 ms, the first poll after 5000 ms closes the field and
                // ends the loop at once, without a final wait.
                if (overlay.lastKeyTime != 0L) {
                    if ((now - overlay.lastKeyTime) > 4000L) {
                        running = false;
                        overlay.close();
                        done = true;
                    }
                }
                if (!done) {
                    try {
                        // wait releases the monitor, so the other synchronized methods can run
                        // meanwhile; nothing here calls notify, so each wait runs the full 300 ms.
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

    /**
     * Unfocuses the old item when there is one; i must be a valid index into entries.
     */
    public void setFocusIndex(int i) {
        if(focusIndex != -1) {
            entries[focusIndex].setFocused(false);
        }
        entries[i].setFocused(true);
        focusIndex = i;
    }
    
    /**
     * With no items the content equals the view; otherwise it is the sum of the item heights,
     * floored at viewHeight so that getScrollThumbSize returns 0 for a short list.
     */
    private void updateContentHeight() {
        if(entries == null || entries.length == 0) {
            contentHeight = viewHeight;    
        } else {
            int total = 0;
            for(int i = 0; i < entries.length; i++) {                            
                total += entries[i].getHeight();
            }
            if(total < viewHeight) {
                total = viewHeight;
            }
            contentHeight = total;
        }
    }
    /**
     * Empties each slot and then drops the array; the items keep their old index and container.
     */
    public void clearItems() {
        if(entries != null && entries.length > 0) {
            for(int i = 0; i < entries.length; i++) {
                entries[i] = null;
            }
            entries = null;
        }
    }

    /**
     * Each item updates before it lays out, one item after another in list order.
     */
    public void updateItems() {
        if(entries != null) {
            for(int i = 0; i < entries.length; i++) {
                entries[i].update();
                entries[i].layout();                
            }
        }
    }
    
    /**
     * Expects resetIndices to have run first: firstFocusable is only set while it is -1, and any
     * item focused earlier is not unfocused here.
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

    /**
     * Example: font height 14 gives topY 16 and barHeight 16; an 18 pixel notification icon raises
     * barHeight to 22, and a height of 320 leaves viewHeight 282.
     */
    public void loadResources() {
        textSize = Account2.getTextSize();
        font = Account2.getBoldFont(textSize);
        titleFont = Account2.getFont(textSize);
        initialized = true;
        topY = font.getHeight() + 2;
        barHeight = font.getHeight() + 2;
        int iconHeight = 0;
        Image image = display.getIconLoader().loadIcon("notificationmessage");
        if(image != null) {
            iconHeight = image.getHeight();
            if(iconHeight + 4 > barHeight) {
                barHeight = iconHeight + 4;
            }
        }
        viewHeight = height - topY - barHeight;
        contentHeight = viewHeight;
        titleY = Account2.getBaseline(font);
        labelY = Account2.getBaseline(font);
        // When the icon set the bar height, labels move down by half the spare space: (22 - 14) /
        // 2 = 4.
        if(iconHeight > 0 && barHeight == iconHeight + 4) {
            labelY += (barHeight - font.getHeight()) / 2;
        }
    }

    /**
     * Draws the gradient, the optional centred hint, and the two soft-key labels, which depend on
     * the open layer.
     */
    private void drawStatusBar(Graphics g) {
        Account2.drawGradientBar(g, 0, height - barHeight, width, barHeight);
        if(display.getActivePopup() == null && showMidHint && midHintImage != null) {
            int hintHeight = midHintImage.getHeight();
            int hintY = (height - barHeight) + (barHeight - hintHeight) / 2;
            // Anchor 17 is HCENTER|TOP; the hint is centred in the bar and shows only while no
            // popup is set.
            g.drawImage(midHintImage, width / 2, hintY, 17);
        }
        g.setFont(font);
        g.setColor(16777215);
        PopupWidget activePopup = display.getActivePopup();
        // The menu label shows only when a root menu exists, leftLabel is null, and no popup,
        // typing field, menu, message or dialog is open.
        if((activePopup == null || !activePopup.isActive()) && (overlay == null || !overlay.isTyping())) {
            if(rootMenu != null && leftLabel == null && !running && (messageStack == null || messageStack.empty()) && !modalOpen) {
                g.drawString(leftCommand, 2, (height - barHeight) + labelY + 1, 68);
            }
        }
        boolean popupActive = false;
        boolean typing = false;
        // An active popup takes precedence over the typing overlay.
        if(display.getActivePopup() != null && display.getActivePopup().isActive()) {
            popupActive = true;
        } else if(overlay != null && overlay.isTyping()) {
            typing = true;
        }
        if(!popupActive) {
            if(typing) {
                g.setColor(16777215);
                // Anchor 72 is RIGHT|BOTTOM; the right edge is 3 pixels in from the screen edge.
                g.drawString(overlay.getHint(), width - 3, (height - barHeight) + labelY + 1, 72);
            } else {
                // While any menu, message or dialog is open, the popup labels replace leftLabel
                // and rightLabel, and the method returns early.
                if(running || messageStack != null && messageStack.size() > 0 || modalOpen) {
                    g.drawString(Account2.getTextById(MainMenuScreen.POPUP_LEFT_LABEL_ID), 2, (height - barHeight) + labelY + 1, 68);
                } else if(leftLabel != null) {
                    g.drawString(leftLabel, 2, (height - barHeight) + labelY + 1, 68);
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
            PopupWidget popup = display.getActivePopup();
            // The popup supplies both labels, and a null label is skipped.
            if(popup.hasText()) {
                String rightText = popup.getText();
                String leftText = popup.getDisplayText();
                if(leftText != null) {
                    g.drawString(leftText, 2, (height - barHeight) + labelY + 1, 68);
                }
                g.setColor(16777215);
                if(rightText != null) {
                    g.drawString(rightText, width - 3, (height - barHeight) + labelY + 1, 72);
                }
            }
        }
    }
    
    /**
     * Painting order sets what covers what: items, title bar, status bar, overlay field, hook,
     * scroll bar, dimming layer, menus and messages, then the active popup on top.
     */
    public void paint(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);
        if(backgroundImage != null) {
            // Anchor 24 is RIGHT|TOP, so the image's right edge sits at the screen edge, just
            // below the title bar.
            g.drawImage(backgroundImage, width, topY, 24);
        }
        if(entries != null && entries.length > 0) {
            // Every item gets its y here, including items it does not paint, and key handling
            // later reads those values. Example: scrollOffset -30 puts the first item at topY -
            // 30.
            int y = scrollOffset + topY;
            for(int i = 0; i < entries.length; i++) {
                entries[i].setY(y);
                boolean visible = entries[i].getY() + entries[i].getHeight() > topY && entries[i].getY() < topY + viewHeight;
                if(visible) {
                    entries[i].paint(g);
                }
                y += entries[i].getHeight();
            }
        }
        // Painted after the items so that items scrolled above topY are covered.
        Account2.drawHorizontalGradient(g, 0, 0, width, topY);
        g.setColor(16777215);
        g.setFont(titleFont);
        if(title == null) {
            title = Account2.getTextById(MainMenuScreen.DEFAULT_TITLE_ID);
        }
        // Anchor 65 is HCENTER|BOTTOM at the title baseline.
        g.drawString(title, width / 2, titleY + 1, 65);
        int titleWidth = titleFont.stringWidth(title);
        if(titleIcon != null) {
            // The icon sits 8 pixels right of the centred title and is centred vertically in the
            // title bar.
            g.drawImage(titleIcon, width / 2 + titleWidth / 2 + 8, (topY - titleIcon.getHeight()) / 2, 20);
        }
        
        if(MainController.connectionIconEnabled) {
            // If loading returns null, the load is tried again on each paint.
            if(connectionIcon == null) {
                connectionIcon = display.getIconLoader().loadIcon("connection");
            }
            if(MainController.connected && connectionIcon != null) {
                g.drawImage(connectionIcon, width / 2, topY, 3);
            }
        }
        drawStatusBar(g);
        if(overlay != null && overlay.isTyping()) {
            overlay.paintField(g);
        }
        paintOverlay(g);
        // The static barWidth becomes 5 here, so getBarWidth returns 5 afterwards. restart sets
        // thumbLength to -1, which hides the bar.
        if(thumbLength > 0) {
            barWidth = 5;
            // With barWidth 5, 5 / 2 is 2, so a 240 pixel screen puts the track line at x 236.
            int barX = width - barWidth / 2 - 1 - 1;
            g.setColor(0xcd3400);
            drawSeparator(g, barX);
            // A thumb not at the very top is moved down one pixel, leaving room for its frame.
            int thumbY = getScrollThumbY();
            if(thumbY != 0) {
                thumbY++;
            }
            Account2.drawVerticalGradient(g, ((width - barWidth) + 1) - 1, thumbY, barWidth - 2, thumbLength - 2, 1);
            g.setColor(0xcd3400);
            g.drawRect((width - barWidth) - 1, thumbY, barWidth - 1, thumbLength - 2);
        }
        g.setColor(0xcd3400);
        PopupWidget activePopup = display.getActivePopup();
        // Whenever any popup, message, menu or dialog is open, the opaque tile covers the list
        // area.
        if((activePopup != null && activePopup.isActive() || messageStack != null && !messageStack.empty() || running && rootMenu != null || modalOpen && dialog != null) && opaqueImage != null) {
            int tileHeight = opaqueImage.getHeight();
            int tileWidth = opaqueImage.getWidth();
            int tileY = topY;
            int bottom = height - barHeight;
            // Clipping keeps the tiles off the title and status bars; the full clip is restored
            // afterwards.
            g.setClip(0, topY, width, viewHeight);
            for(; tileY < bottom; tileY += tileHeight) {
                for(int tileX = 0; tileX < width; tileX += tileWidth) {
                    g.drawImage(opaqueImage, tileX, tileY, 20);
                }
            }
            g.setClip(0, 0, width, height);
        }
        // Only one of these three is drawn, in this order of precedence, so open messages hide the
        // root menu.
        if(messageStack != null && !messageStack.empty()) {
            for(int j1 = 0; j1 < messageStack.size(); j1++) {
                ((PopupWidget)messageStack.elementAt(j1)).paint(g);
            }
        } else if(running && rootMenu != null) {
            rootMenu.paint(g);
        } else if(modalOpen && dialog != null) {
            dialog.paint(g);
        }
        // Submenus are drawn over the layer below, oldest first.
        if(popupStack != null && !popupStack.empty()) {
            for(int j1 = 0; j1 < popupStack.size(); j1++) {
                ((PopupLayout)popupStack.elementAt(j1)).paint(g);
            }
        }
        // Drawn last, so the active popup is always on top.
        if(activePopup != null && activePopup.isActive()) {
            activePopup.paint(g);
        }
    }
    
    /**
     * Each key goes to the first open layer only; no key falls through to a lower layer.
     */
    private void handleKeyEvent(int keyCode, int gameAction) {
        PopupWidget activePopup = display.getActivePopup();
        if(activePopup != null && activePopup.isActive()) {
            // An active popup takes only the accept and cancel keys and ignores the rest.
            if(keyCode == KEY_SELECT || isSoftKey(keyCode, gameAction, true)) {
                activePopup.notifyAccepted();
            } else if(keyCode == KEY_BACK || isSoftKey(keyCode, gameAction, false)) {
                activePopup.notifyCancelled();
            }
        } else {
            // The overlay gets the key only when nothing else is open and it is armed; a key it
            // rejects falls through to the next checks.
            if(overlay != null && (messageStack == null || messageStack.empty()) && (rootMenu == null || !running) && !modalOpen && (activePopup == null || !activePopup.isActive()) && overlay.isArmed() && overlay.keyPressed(keyCode, gameAction)) {
                display.repaintCanvas();
            } else 
              
            if(rootMenu != null && (keyCode == KEY_SELECT || isSoftKey(keyCode, gameAction, true)) && !running && !modalOpen && (messageStack == null || messageStack.empty())) {
                // Opens the root menu with the select key when no layer is open.
                running = true;
                rootMenu.show();
                display.repaintCanvas();
            } else 
            if(messageStack != null && !messageStack.empty()) {
                if(messageStack.size() > 0) {
                    // LEFT closes only the top message, and the stack becomes null once it is
                    // empty.
                    if(gameAction == Canvas.LEFT) {
                        if(messageStack != null) {
                            messageStack.pop();
                            if(messageStack.size() == 0) {
                                messageStack = null;
                            }
                        }
                        display.repaintCanvas();
                        return;
                    }
                    // Back closes every message at once.
                    if(keyCode == KEY_BACK || isSoftKey(keyCode, gameAction, false)) {
                        clearMessages();
                        display.repaintCanvas();
                        return;
                    }
                }
                // Any other key goes to the top message only.
                if(((PopupWidget)messageStack.peek()).handleKey(keyCode, gameAction)) {
                    display.repaintCanvas();
                }
            } else
            if(popupStack != null && !popupStack.empty()) {
                if(popupStack.size() > 0) {
                    // LEFT closes only the top submenu and leaves the root menu open.
                    if(gameAction == Canvas.LEFT) {
                        if(popupStack != null) {
                            popupStack.pop();
                            if(popupStack.size() == 0) {
                                popupStack = null;
                            }
                        }
                        display.repaintCanvas();
                        return;
                    }
                    // Back closes every submenu and the root menu too, then runs the pending
                    // close.
                    if(keyCode == KEY_BACK || isSoftKey(keyCode, gameAction, false)) {
                        clearPopups();
                        running = false;
                        display.repaintCanvas();
                        applyPendingClose();
                        return;
                    }
                }
                // Any other key goes to the top submenu only.
                if(((PopupLayout)popupStack.peek()).handleKey(keyCode, gameAction)) {
                    display.repaintCanvas();
                }
            } else
            if(!running) {
                // Root menu closed: keys go to the list, or to the dialog while modalOpen.
                if(!modalOpen) {
                    if(entries != null) {
                        if(entries.length > 0) {
                            // By default one scroll step is the height of the title font.
                            int step = Account2.titleFont.getHeight();
                            // Game action DOWN scrolls unless it came from the numeric key 8,
                            // which is left to the item. `below` is how much content lies below the
                            // view. With none left and the last focusable item focused, the list
                            // wraps to the top.
                            if(gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
                                // Content left below the view. Example: content 500, view 200,
                                // scrollOffset -250 give 500 - 450 = 50.
                                int below = contentHeight - (-scrollOffset + viewHeight);
                                // Wraps to the top only with nothing below and the last focusable
                                // item, or no item, focused.
                                if(below <= 0 && (focusIndex == -1 || focusIndex == lastFocusable)) {
                                    if(canScroll()) {
                                        scrollOffset = 0;
                                        if(firstFocusable != -1) {
                                            setFocusIndex(firstFocusable);
                                        }
                                    }
                                } else {
                                    // Focus moves on only while the focused item is fully visible;
                                    // otherwise the list just scrolls toward it.
                                    if(focusIndex != -1 && isItemVisible(entries[focusIndex])) {
                                        int next = -1;
                                        if(entries != null && entries.length > 0) {
                                            for(int n = focusIndex + 1; n < entries.length; n++) {
                                                if(entries[n].isFocusable()) {
                                                    next = n;
                                                    break;
                                                }
                                            }
                                        }
                                        if(next != -1) {
                                            ConnectTask nextItem = entries[next];
                                            if(!isItemVisible(nextItem)) {
                                                ConnectTask focused = entries[focusIndex];
                                                int distance = (nextItem.getY() + nextItem.getHeight()) - (focused.getY() + focused.getHeight());
                                                // A next item that is off screen gets focus only if
                                                // reaching it scrolls less than one view; the step
                                                // then becomes the distance between the two items'
                                                // bottoms.
                                                if(distance < viewHeight) {
                                                    setFocusIndex(next);
                                                    step = distance;
                                                }
                                            } else {
                                                // A next item that is already visible takes focus
                                                // without scrolling.
                                                step = 0;
                                                setFocusIndex(next);
                                            }
                                        }
                                    }
                                    int shift = 0;
                                    // The scroll is capped at the content left below; in the
                                    // example above, a step of 14 moves scrollOffset to -264.
                                    if(step > below) {
                                        shift = below;
                                    } else {
                                        shift = step;
                                    }
                                    scrollOffset -= shift;
                                }
                                display.repaintCanvas();
                            } else 
                            if(gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
                                // UP from numeric key 2 is left to the item, as with 8. Content
                                // above the view is -scrollOffset.
                                int above = -scrollOffset;
                                if(above <= 0 && (focusIndex == -1 || focusIndex == firstFocusable)) {
                                    if(canScroll()) {
                                        // Wrapping to the bottom: content 500 and view 200 set
                                        // scrollOffset to -300.
                                        scrollOffset = viewHeight - contentHeight;
                                        if(lastFocusable != -1) {
                                            setFocusIndex(lastFocusable);
                                        }
                                    }
                                } else {
                                    // Unlike DOWN, this search runs whether or not the focused
                                    // item is visible; with no focus it finds nothing.
                                    int prev = -1;
                                    if(entries != null && entries.length > 0) {
                                        for(int n = focusIndex - 1; n >= 0; n--) {
                                            if(entries[n].isFocusable()) {
                                                prev = n;
                                                break;
                                            }
                                        }
                                    }
                                    if(prev != -1) {
                                        ConnectTask prevItem = entries[prev];
                                        if(!isItemVisible(prevItem)) {
                                            // The distance is measured between the tops of the two
                                            // items.
                                            int distance = entries[focusIndex].getY() - prevItem.getY();
                                            if(distance < viewHeight) {
                                                setFocusIndex(prev);
                                                step = distance;
                                            }
                                        } else {
                                            step = 0;
                                            setFocusIndex(prev);
                                        }
                                    }
                                    int shift = 0;
                                    // The scroll is capped at the content left above, so
                                    // scrollOffset never goes above 0.
                                    if(step <= above) {
                                        shift = step;
                                    } else {
                                        shift = above;
                                    }
                                    scrollOffset += shift;
                                }
                                display.repaintCanvas();
                            }
                        }
                        // Every key except the soft keys, the arrows included, goes on to the
                        // focused item after any scrolling.
                        if(keyCode != KEY_SELECT && !isSoftKey(keyCode, gameAction, true) && keyCode != KEY_BACK && !isSoftKey(keyCode, gameAction, false)) {
                            if(focusIndex == -1) {
                                // With no item focused, only a list of exactly one item gets the
                                // key.
                                if(entries.length == 1 && entries[0].handleKey(keyCode, gameAction)) {
                                    display.repaintCanvas();
                                }
                            } else if(entries[focusIndex].handleKey(keyCode, gameAction)) {
                                display.repaintCanvas();
                            }
                        }
                    }
                    // The hooks run after the item has had its chance at the key.
                    if(keyCode == KEY_SELECT || isSoftKey(keyCode, gameAction, true)) {
                        onSelectKey();
                    } else if(keyCode == KEY_BACK || isSoftKey(keyCode, gameAction, false)) {
                        onBackKey();
                    } else if(gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
                        onMenuKey();
                    } else {
                        onUnhandledKey(keyCode, gameAction);
                    }
                } else if(keyCode == KEY_BACK || isSoftKey(keyCode, gameAction, false)) {
                    // Back closes the dialog without passing the key on.
                    modalOpen = false;
                    display.repaintCanvas();
                    return;
                } else if(dialog.handleKey(keyCode, gameAction)) {
                    display.repaintCanvas();
                }
            } else if(keyCode != KEY_BACK && !isSoftKey(keyCode, gameAction, false)) {
                // While the root menu is open, keys other than back go to it.
                if(rootMenu.handleKey(keyCode, gameAction)) {
                    display.repaintCanvas();
                }
            } else {
                // Back closes the root menu, then runs the pending close.
                running = false;
                display.repaintCanvas();
                applyPendingClose();
                return;
            }
        }
    }
}
