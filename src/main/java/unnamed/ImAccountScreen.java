/*
 * Runs an account setup flow on one menu panel: picking a region and a country, entering a phone
 * number, confirming a name, switching the buzz option, editing the e-mail address, and
 * registering or removing IM transports. Key handlers (onSelectKey, onMenuKey, onBackKey) branch
 * on the state field. Many steps show a progress alert and send a client request, and handleResult
 * reads the reply under the current state before moving on. Alert answers come back through
 * onAlertAccepted, onAlertCancelled and onItemSelected as an alert kind. Static fields carry the
 * country lists, code, number, protocol and names across instances of the screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu panel whose items and keys depend on state. A transition always sets state, then calls
 * updateOverlayForState and updateMidHintForState, then restart to rebuild. Requests register
 * this screen as the account listener and are answered in handleResult, where the current
 * state decides what a reply means.
 */
public class ImAccountScreen extends MenuPanel implements KeyHandler, ActionHandler, CommandListener
{
    /**
     * The numbers are not sequential, and some code compares them by size: onBackKey treats every
     * value below STATE_REGISTER_ACCOUNT_INPUT as one group. Renumbering a state can therefore
     * change where Back leads.
     */
    private static final int STATE_ENABLE_BUZZ = 1;
    private static final int STATE_DIALOG = 2;
    private static final int STATE_COUNTRY_AREA = 4;
    private static final int STATE_COUNTRY_LIST = 5;
    private static final int STATE_MOBILE_NUMBER = 6;
    private static final int STATE_SEARCH_ACCOUNT = 7;
    private static final int STATE_REGISTER_ACCOUNT_INPUT = 9;
    private static final int STATE_UPDATE_ACCOUNT_INPUT = 10;
    private static final int STATE_UNREGISTER_ACCOUNT_MENU = 11;
    private static final int STATE_UPDATE_ACCOUNT_MENU = 12;
    private static final int STATE_IM_ACCOUNT_MENU = 19;
    private static final int STATE_EDIT_ACCOUNT_MENU = 20;
    private static final int STATE_EDIT_EMAIL = 21;
    /**
     * STATE_INCOMPLETE_ACCOUNT is 13, above STATE_REGISTER_ACCOUNT_INPUT, so it is outside the
     * "below 9" group in onBackKey. That is why onBackKey checks it first.
     */
    private static final int STATE_INCOMPLETE_ACCOUNT = 13;
    private static final int STATE_DELETE_ACCOUNT_MENU = 15;
    private static final int STATE_CHANGE_NAME_MENU = 16;
    private static final int STATE_SELECT_REGION = 17;
    private static final int STATE_INCOMPLETE_DELETE_ACCOUNT_MENU = 18;

    /**
     * The current step. It holds the base state after constructor mapping, so the values 10, 12,
     * 15, 16, 17, 18 and 20 passed to the constructor are stored as other states with isEdit set.
     * Later transitions assign it directly, and onAlertAccepted can set 11 or 12 without mapping.
     */
    private int state;
    private Object argument;

    /**
     * Both groups are created in onShow only for their own state and stay null until then.
     * getContentHeight and getScrollOffset dereference them without a null check in
     * STATE_COUNTRY_AREA and STATE_COUNTRY_LIST, so those calls require onShow to have run for
     * that state. listChoice keeps its reference after the state changes, so searchFor can still
     * move its focus later.
     */
    private ChoiceGroup listChoice, regionChoice;
    /**
     * accountField is shared by the phone-number and name steps and is replaced on each onShow of
     * either step. userField and passwordField exist only after the register form has been built.
     */
    private TextFieldItem accountField, passwordField;
    private TextFieldItem userField;
    private TextFieldItem emailField;
    private CheckBoxItem buzzCheckBox;

    /**
     * These values are static, so every instance of this screen shares them. userName holds the
     * number read from a server reply and prefills the name field. phoneNumber keeps what was
     * typed in the number step. emailText keeps the last text submitted from the e-mail step.
     */
    private static String userName, phoneNumber, emailText;
    /**
     * Set in onMenuKey from the focused account entry. It is read again when the registration
     * query reply arrives, to open the login form or to choose the attribute that holds the
     * registered user name.
     */
    private String selectedProtocol;
    /**
     * Protocol key used to build the address for register and remove requests, as key + "." +
     * server domain. It is also used to remove the entry from display.getTransports() after a
     * successful removal.
     */
    private static String protocolName;

    private static String displayName;

    /**
     * Country code chosen in the country list. It is saved in the account record and sent with
     * both the number-correction request and the name "set" request.
     */
    private static String selectedCode;

    /**
     * labels and codes are parallel lists filled together from one country reply, so index i of
     * each belongs to the same country. They are static and replaced as a whole on every new
     * country reply.
     */
    private static Vector labels, codes;
    /**
     * Protocol keys in the same order as the check-box items of the account list, so
     * contactKeys.elementAt(focusIndex) in onMenuKey names the focused protocol.
     */
    private Vector contactKeys;

    /**
     * buzzEnabled keeps the option value read in onShow so onSelectKey can tell whether the box
     * was changed. The two success flags are set from register and remove replies and decide in
     * onAlertAccepted whether the form returns to the account list.
     */
    private boolean buzzEnabled,
                    registerSucceeded = false,
                    unregisterSucceeded = false;
    /**
     * Set by the constructor for the edit variants, and also by onAlertAccepted and onItemSelected
     * after a kind-48 removal. It chooses between the first-time and edit targets for Back, for
     * soft-key labels and for the next screen after a reply.
     */
    private boolean isEdit = false;

    /**
     * argument is the protocol key for the register form and the initial e-mail text for
     * STATE_EDIT_EMAIL. The two helpers run again after it is set, even though this(state)
     * already ran them.
     */
    public ImAccountScreen(int state, Object argument)
    {
        this(state);
        this.argument = argument;
        updateOverlayForState();
        updateMidHintForState();
    }

    public ImAccountScreen(int state)
    {
        // the edit variants of some states map onto their base state
        switch (state)
        {
            // For example, new ImAccountScreen(10) stores state 9 with isEdit true. onShow then
            // builds the register form, and Back from that form returns to the account list.
            case STATE_UPDATE_ACCOUNT_INPUT: this.state = STATE_REGISTER_ACCOUNT_INPUT; isEdit = true; break;
            case STATE_UPDATE_ACCOUNT_MENU: this.state = STATE_UNREGISTER_ACCOUNT_MENU; isEdit = true; break;
            case STATE_SELECT_REGION: this.state = STATE_CHANGE_NAME_MENU; isEdit = true; break;
            case STATE_DELETE_ACCOUNT_MENU: this.state = STATE_INCOMPLETE_ACCOUNT; isEdit = true; break;
            case STATE_INCOMPLETE_DELETE_ACCOUNT_MENU: this.state = STATE_COUNTRY_AREA; isEdit = true; break;
            case STATE_EDIT_ACCOUNT_MENU: this.state = STATE_IM_ACCOUNT_MENU; isEdit = true; break;
            // Any other value is stored unchanged, and isEdit keeps its default false.
            default:
                this.state = state;
        }
        updateOverlayForState();
        updateMidHintForState();
    }

    /**
     * Turns the middle hint on for the dialog states and off otherwise.
     */
    private void updateMidHintForState()
    {
        switch (state)
        {
            case STATE_DIALOG:
            case STATE_INCOMPLETE_ACCOUNT:
                showMidHint = true;
                break;
            default:
                showMidHint = false;
        }
    }

    /**
     * Only STATE_COUNTRY_LIST gets a new armed PopupWidget. Every other state disarms an existing
     * one but keeps the reference, so onPopupOpened and onPopupClosed can still read its height.
     */
    private void updateOverlayForState()
    {
        switch (state)
        {
            case STATE_COUNTRY_LIST:
                // Each entry into the country list replaces the previous popup object with a fresh
                // one built from the current font and bar height.
                overlay = new PopupWidget(1, font, barHeight, this);
                overlay.setArmed(true);
                break;
            default:
                if (overlay != null)
                {
                    overlay.setArmed(false);
                }
        }
    }

    public void paintOverlay(Graphics g)
    {
    }

    public synchronized void onPopupOpened()
    {
        synchronized (this)
        {
            // The overlay height is subtracted here and added back in onPopupClosed, so the
            // two calls must stay paired. For example viewHeight 200 with a 40 pixel overlay
            // becomes 160 here and 200 again there. Both methods require overlay to be non-null.
            viewHeight = viewHeight - overlay.getAvailableHeight();
        }
        // Outside the country list, listChoice may be null. viewHeight still shrinks, but no
        // choice group is resized.
        if (listChoice != null)
        {
            listChoice.setViewHeight(viewHeight);
        }
    }

    public synchronized void onPopupClosed()
    {
        synchronized (this)
        {
            viewHeight = viewHeight + overlay.getAvailableHeight();
        }
        if (listChoice != null)
        {
            listChoice.setViewHeight(viewHeight);
            // After the view grows back, the list is reset with setTop(0) and its focus is
            // recomputed for the larger area.
            listChoice.setTop(0);
            listChoice.updateFocus();
        }
    }

    /**
     * The region and country states report the height of their single choice group. All other
     * states use the panel's own item height.
     */
    public int getContentHeight()
    {
        switch (state)
        {
            case STATE_COUNTRY_AREA:
                {
                    return regionChoice.getContentHeight();
                }

            case STATE_COUNTRY_LIST:
                return listChoice.getContentHeight();
            default:
                return super.getContentHeight();
        }
    }

    public int getScrollOffset()
    {
        switch (state)
        {
            case STATE_COUNTRY_AREA:
                {
                    return regionChoice.getScrollOffset();
                }

            case STATE_COUNTRY_LIST:
                return listChoice.getScrollOffset();
            default:
                return super.getScrollOffset();
        }
    }

    /**
     * Always returns false, so no key is claimed here beyond the handlers below.
     */
    public boolean onUnhandledKey(int keyCode, int gameAction)
    {
        return false;
    }

    /**
     * Moves the focus of the country list to the entry that Account2.findIndexByName finds for
     * text. A result of -1, a null list or null items leaves the focus unchanged and skips the
     * repaint.
     */
    public synchronized void searchFor(String text)
    {
        if (listChoice != null)
        {
            String[] items = listChoice.getItems();
            if (items != null)
            {
                int idx = Account2.findIndexByName(items, text);
                if (idx != -1)
                {
                    listChoice.setFocusIndex(idx);
                    listChoice.updateFocus();
                    display.repaintCanvas();
                }
            }
        }
    }

    /**
     * Adds the protocol to the first vector if the server offers it as a transport,
     * otherwise to the second one.
     */
    private void partitionProtocol(String protocol, Vector offered, Vector others)
    {
        if (display.offersTransport(protocol))
        {
            offered.addElement(protocol);
        }
        else
        {
            others.addElement(protocol);
        }
    }

    /**
     * Builds a new vector by insertion sort on Contact.getDisplayName, using String.compareTo, so
     * ordering follows character codes and uppercase sorts before lowercase. Elements that are not
     * String are dropped. An empty input is returned as the same instance rather than a copy.
     * Example with display names B, A, C: [B], then A < B inserts at 0 giving [A, B], then C is
     * not below A or B and is appended at the last index, giving [A, B, C].
     */
    public static Vector sortByDisplayName(Vector vector)
    {
        Vector sortedvector;
        int vectorsize = vector.size();
        if (vectorsize > 0)
        {
            sortedvector = new Vector(vectorsize);
            for (int i = 0; i < vectorsize; ++i)
            {
                Object element = vector.elementAt(i);
                if (element instanceof String)
                {
                    String item = (String) element;

                    String name = Contact.getDisplayName(item);
                    if (sortedvector.size() == 0)
                    {
                        sortedvector.addElement(item);
                    }
                    else
                    {
                        for (int j = 0, k = sortedvector.size(); j < k; ++j)
                        {
                            // The comparison is strict, so an item whose name equals an existing
                            // one goes after it, and equal names keep their input order.
                            if (name.compareTo(Contact.getDisplayName((String) sortedvector.elementAt(j))) < 0)
                            {
                                sortedvector.insertElementAt(item, j);
                                break;
                            }
                            else // check next, if further sortedvector items
                            {
                                // Reaching the last sorted element without finding a larger name
                                // means the item belongs at the end.
                                if (j == k - 1) // last element of sortedvector
                                {
                                    sortedvector.addElement(item);
                                    break;
                                }
                            }
                        } // end for
                    }
                }
            }
            return sortedvector;
        }
        else // no items in vector given
        {
            return vector;
        }
    }

    /**
     * Dispatches on the popup's y value. Value 1 opens the number step and values 2 and 3 restart
     * from region selection, each through a state change and restart. Value 4 shows the delete
     * progress text and sends a "set" request with an empty name, whose reply is read in
     * handleResult under whatever state is current. Other values are ignored.
     */
    public void onOverlayShown(PopupWidget popup)
    {
        switch (popup.y)
        {
            case 1:
            {
                state = STATE_MOBILE_NUMBER;
                updateMidHintForState();
                updateOverlayForState();
                restart();
            }
            break;
            case 2:
            case 3:
            {
                state = STATE_COUNTRY_AREA;
                updateMidHintForState();
                updateOverlayForState();
                restart();
            }
            break;
            case 4:
            {
                display.showAlert(1,
                                  null, null,
                                  Account2.getTextById(TextIds.DELETE_PROGRESS),
                                  this, null);
                // The listener is registered before each request so the reply reaches handleResult
                // on this instance.
                display.getClient().setAccountListener(this);
                display.getClient().sendRequest("set", "", null, null);
            }
            break;
            default:
                break;
        }
    }

    /**
     * kind 47 is tested before 48. In STATE_UNREGISTER_ACCOUNT_MENU any cancelled alert returns to
     * the account list. STATE_EDIT_ACCOUNT_MENU is the value the constructor maps to the account
     * list with isEdit set.
     */
    public void onAlertCancelled(int kind)
    {
        // 47 and 48 are the ids of the "registered as" alerts shown from handleResult.
        if (kind == 47 || state == STATE_UNREGISTER_ACCOUNT_MENU)
        {
            display.showSettings(STATE_IM_ACCOUNT_MENU);
        }
        else if (kind == 48 || state == STATE_UPDATE_ACCOUNT_MENU)
        {
            display.showSettings(STATE_EDIT_ACCOUNT_MENU);
        }
        else
        {
            display.restoreDisplayable();
        }
    }

    /**
     * Maps a protocol key to an icon name by appending "online". For example, "gtalk" loads
     * "gtalkonline", while "live" and "msn" share "msnonline". Any key not listed returns null.
     * The protocolName parameter shadows the static field of the same name.
     */
    public Image getProtocolIcon(String protocolName, Vector registered)
    {
        Image image = null;
        if (protocolName.equals("aim"))
        {
            image = display.getIconLoader().loadIcon("aimonline");
        }
        else
        {
            if (protocolName.equals("icq"))
            {
                image = display.getIconLoader().loadIcon("icqonline");
            }
            else
            {
                if (protocolName.equals("live") || protocolName.equals("msn"))
                {
                    image = display.getIconLoader().loadIcon("msnonline");
                }
                else
                {
                    if (protocolName.equals("gtalk"))
                    {
                        image = display.getIconLoader().loadIcon("gtalkonline");
                    }
                    else
                    {
                        if (protocolName.equals("yahoo"))
                        {
                            image = display.getIconLoader().loadIcon("yahooonline");
                        }
                        else
                        {
                            if (protocolName.equals("skype"))
                            {
                                image = display.getIconLoader().loadIcon("skypeonline");
                            }
                            else
                            {
                                if (protocolName.equals("hyves"))
                                {
                                    image = display.getIconLoader().loadIcon("hyvesonline");
                                }
                                else
                                {
                                    if (protocolName.equals("xmpp"))
                                    {
                                        image = display.getIconLoader().loadIcon("xmpponline");
                                    }
                                    else
                                    {
                                        if (protocolName.equals("studivz"))
                                        {
                                            image = display.getIconLoader().loadIcon("studivzonline");
                                        }
                                        else
                                        {
                                            if (protocolName.equals("gadugadu"))
                                            {
                                                image = display.getIconLoader().loadIcon("gadugaduonline");
                                            }
                                            else
                                            {
                                                if (protocolName.equals("schuelervz"))
                                                {
                                                    image = display.getIconLoader().loadIcon("schuelervzonline");
                                                }
                                                else
                                                {
                                                    if (protocolName.equals("myspace"))
                                                    {
                                                        image = display.getIconLoader().loadIcon("myspaceonline");
                                                    }
                                                    else
                                                    {
                                                        if (protocolName.equals("facebook"))
                                                        {
                                                            image = display.getIconLoader().loadIcon("facebookonline");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return image;
    }

    /**
     * When called, method sets title and spawnes widgets.
     */
    public void onShow()
    {
        switch (state)
        {
            case STATE_ENABLE_BUZZ:
                {
                    // Each state's title is cut to the panel width with titleFont before it is
                    // set.
                    setTitle(Account2.truncateText(titleFont, width, Account2.getTextById(TextIds.BUZZ_TITLE)));
                    addItem(new LabelItem(0, 20, 4, 0, 2, 2,
                                          this, Account2.getTextById(TextIds.BUZZ_DESCRIPTION),
                                          font));
                    buzzCheckBox = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font, 1,
                                                    Account2.getTextById(TextIds.BUZZ_ENABLE_LABEL));
                    addItem(buzzCheckBox);
                    // The stored option counts as on only when its text is "true" in any letter
                    // case. A null value counts as off. The result is kept in buzzEnabled for the
                    // comparison in onSelectKey.
                    if (display.getOwnProfile().allowBuzz != null)
                    {
                        buzzEnabled = display.getOwnProfile().allowBuzz.toLowerCase().equals("true");
                    }
                    else
                    {
                        buzzEnabled = false;
                    }
                    buzzCheckBox.setChecked(buzzEnabled);
                }
                break;
            case STATE_DIALOG:
            case STATE_INCOMPLETE_ACCOUNT:
                {
                    setTitle(Account2.truncateText(titleFont, width, Account2.getTextById(TextIds.SETUP_TITLE)));
                    // A profile with data shows the registered name and its hint, then leaves the
                    // switch early so the not-registered hint is skipped. The soft-key switch
                    // below checks the same flag.
                    if (display.getOwnProfile().hasData)
                    {
                        addItem(new LabelItem(0, 20, 4, 0, 2, 2, this,
                                              Account2.getTextById(TextIds.REGISTERED_NAME_LABEL) + ":",
                                              font));
                        addItem(new LabelItem(0, 20, 4, 0, 2, 2, this,
                                              display.getOwnProfile().userName,
                                              titleFont));
                        addItem(new LabelItem(0, 20, 4, 0, 2, 2, this,
                                              Account2.getTextById(TextIds.REGISTERED_NAME_HINT), font));
                        break;
                    }
                    addItem(new LabelItem(0, 20, 4, 0, 2, 2, this,
                                          Account2.getTextById(TextIds.NOT_REGISTERED_HINT),
                                          font));
                }
                break;
            case STATE_COUNTRY_AREA:
                {
                    setTitle(Account2.truncateText(titleFont, width, Account2.getTextById(TextIds.SETUP_TITLE)));
                    regionChoice = new ChoiceGroup(width, viewHeight,
                                                   4,
                                                   this,
                                                   3,
                                                   font);
                    addItem(regionChoice);
                    regionChoice.setLabel(Account2.getTextById(TextIds.REGION_LABEL) + ":", font);
                    // The order of these seven entries must match the index switch in onSelectKey.
                    // For example, index 0 (Africa) sends "AFR" and index 6 (South America) sends
                    // "SAM".
                    String[] items = {Account2.getTextById(TextIds.REGION_AFRICA),
                                      Account2.getTextById(TextIds.REGION_ANTARCTICA), Account2.getTextById(TextIds.REGION_ASIA),
                                      Account2.getTextById(TextIds.REGION_EUROPE), Account2.getTextById(TextIds.REGION_NORTH_AMERICA),
                                      Account2.getTextById(TextIds.REGION_OCEANIA), Account2.getTextById(TextIds.REGION_SOUTH_AMERICA)};
                    regionChoice.setItems(items);
                    // The first region is preselected, so OK without moving the focus asks for the
                    // first region's countries.
                    regionChoice.setSelected(0, true);
                }
                break;
            case STATE_COUNTRY_LIST:
                {
                    setTitle(Account2.truncateText(titleFont, width, Account2.getTextById(TextIds.SETUP_TITLE)));
                    listChoice = new ChoiceGroup(width, viewHeight,
                                                 4,
                                                 this,
                                                 3,
                                                 font);
                    addItem(listChoice);
                    listChoice.setLabel(Account2.getTextById(TextIds.COUNTRY_LABEL) + ":", font);
                    // labels must already hold the countries from a reply handled under
                    // STATE_COUNTRY_AREA. Otherwise labels.size() fails on a null vector. The
                    // label order matches codes, which onSelectKey relies on.
                    String[] labelArray = new String[labels.size()];
                    for (int i = 0, c = labels.size(); i < c; ++i)
                    {
                        labelArray[i] = (String) labels.elementAt(i);
                    }
                    listChoice.setItems(labelArray);
                    listChoice.setSelected(0, true);
                }
                break;
            case STATE_MOBILE_NUMBER:
                {
                    setTitle(Account2.truncateText(titleFont, width, Account2.getTextById(TextIds.SETUP_TITLE)));
                    addItem(new LabelItem(0, 20, 4, 0, 2, 2,
                                          this, Account2.getTextById(TextIds.PHONE_NUMBER_HINT),
                                          font));
                    accountField = new TextFieldItem(0, 20, 4, 0, 2, 2, this, font,
                                                     3,
                                                     25,
                                                     Account2.getTextById(TextIds.PHONE_NUMBER_LABEL),
                                                     titleFont);
                    addItem(accountField);
                }
                break;
            case STATE_SEARCH_ACCOUNT:
                {
                    setTitle(Account2.truncateText(titleFont, width, Account2.getTextById(TextIds.SETUP_TITLE)));
                    addItem(new LabelItem(0, 20, 4, 0, 2, 2,
                                          this, Account2.getTextById(TextIds.CHOOSE_NAME_HINT),
                                          font));
                    accountField = new TextFieldItem(0, 20, 4, 0, 2, 2,
                                                     this, font, 3,
                                                     25,
                                                     Account2.getTextById(TextIds.PHONE_NUMBER_LABEL),
                                                     titleFont);
                    addItem(accountField);
                    // Prefills the name with the number read from the reply to the number step.
                    accountField.setText(userName);
                }
                break;
            case STATE_REGISTER_ACCOUNT_INPUT:
            case STATE_UPDATE_ACCOUNT_INPUT:
                {
                    // The static protocolName and displayName are overwritten here from the
                    // constructor argument. The register request and its reply texts read them
                    // afterwards.
                    protocolName = (String) argument;
                    displayName = Contact.getDisplayName(protocolName);
                    setTitle(Account2.truncateText(titleFont, width,
                                                 Account2.formatTextWithArg(TextIds.TRANSPORT_TITLE, displayName)));
                    addItem(new LabelItem(0, 20, 4, 0, 2, 2, this,
                                          Account2.formatTextWithArg(TextIds.TRANSPORT_LOGIN_HINT, displayName), font));
                    userField = new TextFieldItem(0, 20, 4, 0, 2, 2, this, font, 0,
                                                  100, Account2.getTextById(TextIds.USER_NAME_LABEL),
                                                  titleFont);
                    addItem(userField);
                    passwordField = new TextFieldItem(0, 20, 4, 0, 2, 2, this, font, 65536,
                                                      50, Account2.getTextById(TextIds.PASSWORD_LABEL), titleFont);
                    addItem(passwordField);
                }
                break;
            case STATE_IM_ACCOUNT_MENU:
                {
                    setTitle(Account2.truncateText(titleFont, width, Account2.getTextById(TextIds.IM_ACCOUNTS_TITLE)));

                    // Protocols the server offers go to knownProtocols and are the only ones
                    // listed. The rest are collected in otherProtocols.
                    Vector knownProtocols = new Vector();
                    Vector otherProtocols = new Vector();
                    // The same vector is reused across rebuilds and cleared first, so it never
                    // keeps keys from an earlier list.
                    if (contactKeys == null)
                    {
                        contactKeys = new Vector();
                    }
                    else
                    {
                        contactKeys.removeAllElements();
                    }
                    partitionProtocol("aim", knownProtocols, otherProtocols);
                    partitionProtocol("gtalk", knownProtocols, otherProtocols);
                    partitionProtocol("hyves", knownProtocols, otherProtocols);
                    partitionProtocol("icq", knownProtocols, otherProtocols);
                    partitionProtocol("xmpp", knownProtocols, otherProtocols);
                    partitionProtocol("live", knownProtocols, otherProtocols);
                    partitionProtocol("skype", knownProtocols, otherProtocols);
                    partitionProtocol("yahoo", knownProtocols, otherProtocols);
                    partitionProtocol("studivz", knownProtocols, otherProtocols);
                    partitionProtocol("schuelervz", knownProtocols, otherProtocols);
                    partitionProtocol("gadugadu", knownProtocols, otherProtocols);
                    partitionProtocol("myspace", knownProtocols, otherProtocols);
                    partitionProtocol("facebook", knownProtocols, otherProtocols);
                    // Only protocols the server offers as transports are listed.
                    Vector sortedProtocols = sortByDisplayName(knownProtocols);
                    sortByDisplayName(otherProtocols);

                    Vector registered = display.getTransports();
                    // The first check box gets 1 as its third constructor argument and every later
                    // one gets 0. For example, with three protocols the values are 1, 0, 0.
                    int idx = 1;
                    for (int i = 0, c = sortedProtocols.size(); i < c; ++i)
                    {
                        if (i != 0 && idx == 1)
                        {
                            idx = 0;
                        }
                        String contactKey = (String) sortedProtocols.elementAt(i);
                        // The sorted vector has no repeats, so every key is added and key i stays
                        // aligned with item i for onMenuKey.
                        if (!contactKeys.contains(contactKey))
                        {
                            contactKeys.addElement(contactKey);
                        }
                        String itemText = Contact.getDisplayName(contactKey);
                        // Protocols found in display.getTransports() get the registered marker
                        // appended, for example the display name followed by " (" + marker + ")".
                        if (registered != null && registered.indexOf(contactKey) != -1)
                        {
                            itemText = itemText + " (" + Account2.getTextById(TextIds.REGISTERED_MARKER) + ")";
                        }
                        addItem(new CheckBoxItem(0, 20,
                                                 idx, 0, 2, 2,
                                                 this, font, getProtocolIcon(contactKey, registered),
                                                 null, null, itemText));
                    }
                }
                break;
            case STATE_EDIT_EMAIL:
                {
                    setTitle(Account2.truncateText(titleFont, width, Account2.getTextById(TextIds.EDIT_EMAIL_TITLE)));
                    addItem(new LabelItem(0, 20, 4, 0, 2, 2,
                                          this, Account2.getTextById(TextIds.EDIT_EMAIL_HINT),
                                          font));

                    String initialEmail = "";
                    // A null or non-String argument leaves the field empty.
                    if (argument!=null && argument instanceof String)
                        initialEmail = (String)argument;
                    emailField = new TextFieldItem(0, 20, 4, 0, 2, 2,
                                                     this, font, 1,
                                                     60, Account2.getTextById(TextIds.EMAIL_LABEL),
                                                     titleFont);
                    emailField.setText(initialEmail);
                    addItem(emailField);
                }
                break;
            default:
                break;
        }
        // A second pass sets the soft-key labels for the same state, after the items exist.
        switch (state)
        {
            case STATE_ENABLE_BUZZ:
                setLeftLabel(Account2.getTextById(TextIds.CMD_OK));
                setRightLabel(Account2.getTextById(TextIds.CMD_BACK));
                break;
            case STATE_DIALOG:
            case STATE_INCOMPLETE_ACCOUNT:
                // With profile data the left key opens an Options menu of Change and Delete, and
                // no right label is set in this branch. Otherwise the left and right keys read
                // Continue and Skip.
                if (display.getOwnProfile().hasData)
                {
                    setMenuItems(new PopupWidget[]{
                            new PopupWidget(3, Account2.getTextById(TextIds.CMD_CHANGE)),
                            new PopupWidget(4, Account2.getTextById(TextIds.CMD_DELETE))});
                    setLeftLabel(Account2.getTextById(TextIds.CMD_OPTIONS));
                    break;
                }
                setLeftLabel(Account2.getTextById(TextIds.CMD_CONTINUE));
                setRightLabel(Account2.getTextById(TextIds.CMD_SKIP));
                break;
            case STATE_COUNTRY_AREA:
            case STATE_COUNTRY_LIST:
            case STATE_EDIT_EMAIL:
                setLeftLabel(Account2.getTextById(TextIds.CMD_OK));
                setRightLabel(Account2.getTextById(TextIds.CMD_BACK));
                break;
            case STATE_MOBILE_NUMBER:
            case STATE_SEARCH_ACCOUNT:
                {
                    setLeftLabel(Account2.getTextById(TextIds.CMD_OK));
                    setRightLabel(Account2.getTextById(TextIds.CMD_BACK));
                }
                break;
            case STATE_REGISTER_ACCOUNT_INPUT:
            case STATE_UPDATE_ACCOUNT_INPUT:
                {
                    setLeftLabel(Account2.getTextById(TextIds.CMD_OK));
                    setRightLabel(Account2.getTextById(TextIds.CMD_BACK));
                }
                break;
            case STATE_CHANGE_NAME_MENU:
                setLeftLabel(Account2.getTextById(TextIds.CMD_CONTINUE));
                setRightLabel(Account2.getTextById(TextIds.CMD_SKIP));
                break;
            case STATE_IM_ACCOUNT_MENU:
                // The account list sets only a right label: Done when editing, Options in the
                // first-time flow.
                if (isEdit)
                {
                    setRightLabel(Account2.getTextById(TextIds.CMD_DONE));
                }
                else
                {
                    setRightLabel(Account2.getTextById(TextIds.CMD_OPTIONS));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Confirms the choice lists or queries the registration of the focused protocol.
     */
    public void onMenuKey()
    {
        switch (state)
        {
            case STATE_COUNTRY_AREA:
            case STATE_COUNTRY_LIST:
                // In the two list states the menu key confirms the same way the select key does.
                onSelectKey();
                break;
            case STATE_IM_ACCOUNT_MENU:
                {
                    // focusIndex must point at a check-box item of the account list. A focus past
                    // the last key would make elementAt throw.
                    String protocol = (String) contactKeys.elementAt(focusIndex);
                    // When the focused key is not offered, selectedProtocol keeps its earlier
                    // value. If none was ever set, no query is sent.
                    if (display.offersTransport(protocol))
                    {
                        selectedProtocol = protocol;
                    }
                    if (selectedProtocol != null)
                    {
                        protocolName = selectedProtocol;
                        displayName = Contact.getDisplayName(selectedProtocol);
                        display.showAlert(1,
                                          null, null,
                                          Account2.formatTextWithArg(TextIds.QUERY_TRANSPORT_PROGRESS, displayName),
                                          this, null);
                        display.getClient().setAccountListener(this);
                        // The reply is handled under STATE_IM_ACCOUNT_MENU in handleResult,
                        // either by opening the login prompt or by showing the registered name.
                        display.getClient().queryTransportRegistration(selectedProtocol + "." + MainController.getServerDomain());
                    }
                }
                break;
            default:
        }
    }

    /**
     * Handles the positive answer to an alert shown by this screen.
     * @param kind Kind of the alert.
     */
    public void onAlertAccepted(int kind)
    {
        // After a register result, the first restoreDisplayable dismisses the alert. If neither
        // success flag is set, it restores once more and returns without changing state.
        if (state == STATE_REGISTER_ACCOUNT_INPUT)
        {
            display.restoreDisplayable();
            if (!registerSucceeded && !unregisterSucceeded)
            {
                display.restoreDisplayable();
                return;
            }
            // Only the first-time flow calls display.openNextItem. Both paths then return to the
            // account list.
            if (!isEdit)
            {
                display.openNextItem();
                state = STATE_IM_ACCOUNT_MENU;
                updateOverlayForState();
                updateMidHintForState();
            }
            else
            {
                state = STATE_IM_ACCOUNT_MENU;
                updateMidHintForState();
            }
            restart();
            return;
        }
        // In the removal states, only kind 3 rebuilds the account list. Any other kind just
        // restores the previous displayable.
        if (state == STATE_UNREGISTER_ACCOUNT_MENU)
        {
            display.restoreDisplayable();
            if (kind == 3)
            {
                state = STATE_IM_ACCOUNT_MENU;
                updateOverlayForState();
                updateMidHintForState();
                restart();
            }
            return;
        }
        if (state == STATE_UPDATE_ACCOUNT_MENU)
        {
            display.restoreDisplayable();
            if (kind == 3)
            {
                state = STATE_IM_ACCOUNT_MENU;
                updateOverlayForState();
                updateMidHintForState();
                // After the edit removal path, the rebuilt list keeps isEdit, so its right key
                // reads Done.
                isEdit = true;
                restart();
            }
            return;
        }
        // Kind 45 is the alert handleResult shows after the name is confirmed in
        // STATE_SEARCH_ACCOUNT. The first-time flow goes home, while the edit flow opens screen
        // 32.
        if (kind == 45)
        {
            if (!isEdit)
            {
                display.showHomeScreen();
            }
            else
            {
                display.showScreen(32, this);
            }
            return;
        }
        if (state == STATE_SEARCH_ACCOUNT)
        {
            display.restoreDisplayable();
            return;
        }
        // STATE_CHANGE_NAME_MENU moves to the account list on any accepted alert kind.
        if (state == STATE_CHANGE_NAME_MENU)
        {
            state = STATE_IM_ACCOUNT_MENU;
            updateOverlayForState();
            updateMidHintForState();
            restart();
            return;
        }
        // For kind 3, the number and e-mail steps go back to the previous displayable, and every
        // other state goes home.
        if (kind == 3)
        {
            if (state == STATE_MOBILE_NUMBER || state == STATE_EDIT_EMAIL)
            {
                display.restoreDisplayable();
                return;
            }
            display.showHomeScreen();
            return;
        }
        if (kind == 2)
        {
            display.restoreDisplayable();
            return;
        }
        // Any kind that reached this point and is neither 47 nor 48 ends on the home screen.
        if (kind != 47 && kind != 48)
        {
            display.showHomeScreen();
            return;
        }
        // The state is switched before the request is sent, so the reply is routed to the
        // unregister branch of handleResult. 47 maps to STATE_UNREGISTER_ACCOUNT_MENU and 48
        // to STATE_UPDATE_ACCOUNT_MENU.
        if (kind == 47)
        {
            state = STATE_UNREGISTER_ACCOUNT_MENU;
            updateMidHintForState();
        }
        else if (kind == 48)
        {
            state = STATE_UPDATE_ACCOUNT_MENU;
            updateMidHintForState();
        }
        // Cleared before the request, so a success from an earlier removal cannot count for this
        // one.
        unregisterSucceeded = false;
        display.showAlert(1,
                          null,
                          Account2.formatTextWithArg(TextIds.UNREGISTER_TRANSPORT_PROGRESS, displayName),
                          this);
        display.getClient().setAccountListener(this);
        // Uses the static protocolName that onMenuKey set when the registration was queried.
        display.getClient().removeTransportRegistration(protocolName + "." + MainController.getServerDomain());
    }

    /**
     * Follows the same routing as onAlertAccepted without the kind-3 checks. In the register
     * state, isEdit does not change the outcome here.
     */
    public void onItemSelected(int kind)
    {
        if (state == STATE_REGISTER_ACCOUNT_INPUT)
        {
            if (!isEdit)
            {
                state = STATE_IM_ACCOUNT_MENU;
                updateOverlayForState();
                updateMidHintForState();
            }
            else
            {
                state = STATE_IM_ACCOUNT_MENU;
                updateOverlayForState();
                updateMidHintForState();
            }
            restart();
            return;
        }
        // kind 47 is tested before kind 48, and each is also matched by the state it leads to.
        if (kind == 47 || state == STATE_UNREGISTER_ACCOUNT_MENU)
        {
            state = STATE_IM_ACCOUNT_MENU;
            updateOverlayForState();
            updateMidHintForState();
            restart();
            return;
        }
        if (kind == 48 || state == STATE_UPDATE_ACCOUNT_MENU)
        {
            state = STATE_IM_ACCOUNT_MENU;
            updateOverlayForState();
            updateMidHintForState();
            isEdit = true;
            restart();
            return;
        }
        // Every other case only restores the previous displayable.
        display.restoreDisplayable();
    }

    public void onSelectKey()
    {
        switch (state)
        {
            case STATE_ENABLE_BUZZ:
                {
                    // A request is sent only when the checkbox differs from the value read in
                    // onShow. Turning the option off saves "False" directly. Turning it on first
                    // sends a "get" request, and the reply handled under STATE_ENABLE_BUZZ in
                    // handleResult saves "True" only if a number is present.
                    if (buzzEnabled != buzzCheckBox.isChecked())
                    {
                        if (!buzzCheckBox.isChecked())
                        {
                            display.showAlert(1,
                                              null,null,
                                              Account2.getTextById(TextIds.SAVE_SETTING_PROGRESS),
                                              this, null);
                            display.getClient().setAccountListener(this);
                            display.getClient().saveAccountSetting("allowbuzz", "False");
                        }
                        else
                        {
                            display.showAlert(1,
                                              null,null,
                                              Account2.getTextById(TextIds.LOADING_PROGRESS),
                                              this, null);
                            display.getClient().setAccountListener(this);
                            display.getClient().sendRequest("get", null, null, null);
                        }
                    }
                    else
                    {
                        display.showHomeScreen();
                    }
                }
                break;
            case STATE_DIALOG:
            case STATE_INCOMPLETE_ACCOUNT:
                {
                    // Both setup dialogs continue with region selection.
                    state = STATE_COUNTRY_AREA;
                    updateOverlayForState();
                    updateMidHintForState();
                    restart();
                }
                break;
            case STATE_COUNTRY_AREA:
                {
                    String geoLocDesignator = null;
                    // An index outside 0 to 6, such as -1 with nothing selected, leaves
                    // geoLocDesignator null, and null is passed to requestCountryList.
                    switch (regionChoice.getSelectedIndex())
                    {
                        case 0:
                            geoLocDesignator = "AFR";
                        break;
                        case 1:
                            geoLocDesignator = "ANT";
                        break;
                        case 2:
                            geoLocDesignator = "ASI";
                        break;
                        case 3:
                            geoLocDesignator = "EUR";
                        break;
                        case 4:
                            geoLocDesignator = "NAM";
                        break;
                        case 5:
                            geoLocDesignator = "OCE";
                        break;
                        case 6:
                            geoLocDesignator = "SAM";
                        break;
                        default:
                        break;
                    }
                    display.showAlert(1,
                                      null,null,
                                      Account2.getTextById(TextIds.LOADING_COUNTRIES_PROGRESS), this, null);
                    display.getClient().setAccountListener(this);
                    // The reply is read under STATE_COUNTRY_AREA in handleResult, which fills
                    // labels and codes and switches to the country list.
                    display.getClient().requestCountryList(geoLocDesignator);
                }
                break;
            case STATE_COUNTRY_LIST:
                {
                    // The selected index of the list picks the code at the same index in codes,
                    // which holds because both vectors were filled together from one reply. The
                    // code is saved in the account record before the number is requested.
                    selectedCode = (String) codes.elementAt(listChoice.getSelectedIndex());
                    display.getAccount().countryCode = selectedCode;
                    Account2.saveAccount(display.getAccount());
                    state = STATE_MOBILE_NUMBER;
                    updateOverlayForState();
                    updateMidHintForState();
                    restart();
                }
                break;
            case STATE_MOBILE_NUMBER:
                // The entered phone number is kept in the static phoneNumber field and sent together
                // with the selected country code.
                phoneNumber = accountField.getText();
                display.showAlert(1,
                                  null,null,
                                  Account2.getTextById(TextIds.SENDING_NUMBER_PROGRESS),
                                  this, null);
                display.getClient().setAccountListener(this);
                // The reply is read under STATE_MOBILE_NUMBER in handleResult, which stores the
                // returned number in userName or reports that the lookup failed.
                display.getClient().sendNumberCorrection(selectedCode, phoneNumber);
                break;
            case STATE_SEARCH_ACCOUNT:
                {
                    // The name is written to the profile and the account is saved before the
                    // server confirms it. The reply is read under STATE_SEARCH_ACCOUNT.
                    display.getOwnProfile().userName = accountField.getText();
                    Account2.saveAccount(display.getAccount());
                    display.showAlert(1,
                                      null,null,
                                      Account2.getTextById(TextIds.SAVING_NAME_PROGRESS),
                                      this, null);
                    display.getClient().setAccountListener(this);
                    display.getClient().sendRequest("set", display.getOwnProfile().userName, null, selectedCode);
                }
                break;
            case STATE_REGISTER_ACCOUNT_INPUT:
            case STATE_UPDATE_ACCOUNT_INPUT:
            {
                // Reset before validation, so an earlier success does not count for this attempt.
                registerSucceeded = false;
                try
                {
                    // The user field is checked before the password field, and only the first
                    // empty one is reported. Its label travels as the exception message into
                    // FIELD_REQUIRED. For example, with both fields empty the user field gets
                    // focus and the alert names the user-name label.
                    if (userField.getText().length() == 0)
                    {
                        selectItem(userField);
                        throw new Exception(Account2.getTextById(TextIds.USER_NAME_LABEL));
                    }
                    else
                    {
                        if (passwordField.getText().length() == 0)
                        {
                            selectItem(passwordField);
                            throw new Exception(Account2.getTextById(TextIds.PASSWORD_LABEL));
                        }
                    }
                }
                catch (Exception e)
                {
                    String message = e.getMessage();
                    display.showAlert(3,
                                      null, Account2.formatTextWithArg(TextIds.FIELD_REQUIRED, message),
                                      this);
                    // Leaves the switch with no request sent. When both fields have text, control
                    // continues to the request below.
                    break;
                }
            }
                display.showAlert(1,
                                  null,null,
                                  Account2.formatTextWithArg(TextIds.REGISTER_TRANSPORT_PROGRESS, displayName),
                                  this, null);
                display.getClient().setAccountListener(this);
                // The reply arrives as a register stanza and is read in handleResult under the
                // register state.
                display.getClient().registerTransport(protocolName + "." + MainController.getServerDomain(),
                                                     userField.getText(), passwordField.getText());
                break;
            case STATE_EDIT_EMAIL:
                emailText = emailField.getText();
                // A null field text is treated as empty, so the trim and compare below cannot fail
                // on null.
                if (emailText == null)
                    emailText = "";

                String initialEmail = (String)argument;

                // Only the trimmed text is compared with the initial argument. For example, the
                // initial value with trailing spaces counts as unchanged and just goes home. A
                // null argument never matches, so any entry counts as changed.
                if (!emailText.trim().equals(initialEmail))
                {
                    // An empty entry is allowed and is sent as is. A non-empty entry must pass
                    // Account2.isValidEmail, or its field is focused and the invalid alert is
                    // shown.
                    if (!emailText.trim().equals("") && !Account2.isValidEmail(emailText))
                    {
                        selectItem(emailField);
                        display.showAlert(3, null, Account2.getTextById(TextIds.INVALID_EMAIL), this);
                        break;
                    }
                    // The home screen is shown before the progress alert. The reply is recognized
                    // by Account2.isUpdateEmail in handleResult.
                    display.showHomeScreen();
                    display.showAlert(1, null, null, Account2.getTextById(TextIds.UPDATING_EMAIL_PROGRESS), this, null);
                    display.getClient().setAccountListener(this);
                    display.getClient().updateEmail(emailText);
                }
                else
                    display.showHomeScreen();
                break;
            default:
                break;
        }
    }

    public void onBackKey()
    {
        if (state == STATE_INCOMPLETE_ACCOUNT)
        {
            display.showScreen(32, this);
            return;
        }
        // Covers states 1, 2, 4, 5, 6 and 7. The edit flow goes to screen 32, and the first-time
        // flow goes home.
        if (state < STATE_REGISTER_ACCOUNT_INPUT)
        {
            if (isEdit)
            {
                display.showScreen(32, this);
                return;
            }
            display.showHomeScreen();
            return;
        }
        // Both isEdit branches return to the account list.
        if (state == STATE_REGISTER_ACCOUNT_INPUT || state == STATE_CHANGE_NAME_MENU)
        {
            if (isEdit)
            {
                state = STATE_IM_ACCOUNT_MENU;
                updateOverlayForState();
                updateMidHintForState();
            }
            else
            {
                state = STATE_IM_ACCOUNT_MENU;
                updateOverlayForState();
                updateMidHintForState();
            }
            restart();
            return;
        }
        // From the account list, the edit flow opens screen 39 and the first-time flow goes home.
        // STATE_UNREGISTER_ACCOUNT_MENU and STATE_UPDATE_ACCOUNT_MENU match none of these checks,
        // so Back does nothing in them.
        if (state == STATE_IM_ACCOUNT_MENU)
        {
            if (isEdit)
            {
                display.showScreen(39, null);
                return;
            }
            display.showHomeScreen();
        }
        else if (state == STATE_EDIT_EMAIL)
        {
            display.showHomeScreen();
        }
    }

    public void handleResult(XmlElement element, int id)
    {
        if (element instanceof Stanza)
        {
            Stanza iq = (Stanza) element;
            // With id 4 the stanza is read as an error. A 406 code gets its own text, then the
            // error text carried by the stanza is used, and a generic message is the last resort.
            if (id == 4)
            {
                String description = null;
                int errcode = Account2.getErrorNumber(iq);
                switch (errcode)
                {
                    case 406:
                        description = Account2.getTextById(TextIds.ERROR_NOT_ACCEPTABLE);
                        break;
                    default:
                        break;
                }

                if (description == null)
                {
                    description = Account2.getErrorText(iq);
                }

                if (description != null)
                {
                    display.showAlert(3, null, description, this);
                    return;
                }
                display.showAlert(3, null, Account2.getTextById(TextIds.ERROR_GENERIC), this);
                return;
            }
            // Privacy results skip this block and are handled in the final else. Every other
            // stanza is sorted by kind: number and country replies, register replies, voicemail
            // replies and e-mail updates.
            if (!Account2.isPrivacyResult(iq))
            {
                if (Account2.isPxsIq(iq))
                {
                    if (state == STATE_COUNTRY_AREA)
                    {
                        // The capacity of 50 is only an initial size, and the vectors grow as
                        // needed. Creating new vectors drops any country list from an earlier
                        // reply.
                        labels = new Vector(50);
                        codes = new Vector(50);
                        // The vectors must be filled before state switches and restart rebuilds
                        // the items, because onShow for STATE_COUNTRY_LIST reads labels.
                        // restoreDisplayable then dismisses the loading alert.
                        Account2.readCountryList(iq, labels, codes);
                        state = STATE_COUNTRY_LIST;
                        updateOverlayForState();
                        updateMidHintForState();
                        restart();
                        display.restoreDisplayable();
                    }
                    else if (state == STATE_MOBILE_NUMBER)
                    {
                        // The number is kept in the static userName and prefills the name field. A
                        // null or empty number keeps the state and shows the lookup-failed alert.
                        userName = Account2.getNumber(iq);
                        if (userName != null && userName.length() > 0)
                        {
                            state = STATE_SEARCH_ACCOUNT;
                            updateOverlayForState();
                            updateMidHintForState();
                            restart();
                            display.restoreDisplayable();
                            return;
                        }
                        String msg = Account2.getTextById(TextIds.NAME_LOOKUP_FAILED);
                        display.showAlert(3, null, msg, this);
                        return;
                    }
                }
                else
                {
                    if (Account2.isRegisterIq(iq))
                    {
                        if (state == STATE_REGISTER_ACCOUNT_INPUT || state == STATE_UPDATE_ACCOUNT_INPUT)
                        {
                            // A reply of type 3 counts as success. registerSucceeded lets the
                            // dismissal of this alert return to the account list.
                            if (iq.getType() == 3)
                            {
                                registerSucceeded = true;
                                // The same display name fills both placeholders of the success
                                // text.
                                String[] parms = {displayName, displayName};
                                String description = Account2.formatText(TextIds.REGISTER_TRANSPORT_SUCCESS, parms);
                                display.showAlert(3, null, description, this);
                                return;
                            }
                            display.showAlert(3, null, Account2.getTextById(TextIds.REGISTER_TRANSPORT_FAILED), this);
                            return;
                        }
                        // STATE_UPDATE_ACCOUNT_MENU is reached only through onAlertAccepted for
                        // kind 48, just before the removal request is sent.
                        if (state == STATE_UNREGISTER_ACCOUNT_MENU || state == STATE_UPDATE_ACCOUNT_MENU)
                        {
                            if (iq.getType() == 3)
                            {
                                unregisterSucceeded = true;
                                // The protocol is removed from display.getTransports(), so the
                                // rebuilt list no longer appends the registered marker to it.
                                display.getTransports().removeElement(protocolName);
                                display.showAlert(3, null, Account2.formatTextWithArg(TextIds.UNREGISTER_TRANSPORT_SUCCESS, displayName), this);
                                return;
                            }
                            display.showAlert(3, null, Account2.getTextById(TextIds.UNREGISTER_TRANSPORT_FAILED), this);
                            return;
                        }
                        if (state == STATE_IM_ACCOUNT_MENU)
                        {
                            // An unregistered transport opens the login prompt. The constructor
                            // maps STATE_UPDATE_ACCOUNT_INPUT to the register form with isEdit set.
                            boolean registered = Account2.isTransportRegistered(iq);
                            // The progress alert is dismissed before the login form opens for
                            // selectedProtocol.
                            if (!registered)
                            {
                                display.restoreDisplayable();
                                if (!isEdit)
                                {
                                    display.showSettings(STATE_REGISTER_ACCOUNT_INPUT, selectedProtocol);
                                    return;
                                }
                                display.showSettings(STATE_UPDATE_ACCOUNT_INPUT, selectedProtocol);
                                return;
                            }
                            displayName = Contact.getDisplayName(selectedProtocol);
                            String attributeName;
                            // The registered user name is read from the root attribute "user" for
                            // msn and "username" for every other protocol. If the attribute is
                            // missing, nothing further happens for this reply.
                            if (!selectedProtocol.equals("msn"))
                            {
                                attributeName = "username";
                            }
                            else
                            {
                                attributeName = "user";
                            }
                            String transportUser = Account2.getRootValue(iq, attributeName);
                            if (transportUser != null)
                            {
                                StringBuffer strBuf = new StringBuffer();
                                strBuf.append(Account2.formatTextWithArg(TextIds.TRANSPORT_REGISTERED_AS, displayName) + "\n\n");
                                strBuf.append(transportUser + "\n\n");
                                strBuf.append(Account2.getTextById(TextIds.TRANSPORT_REGISTERED_HINT));
                                // The alert id tells a first-time flow (47) from the edit variant
                                // (48). onAlertAccepted receives that id back as its kind and
                                // continues into the matching unregister path.
                                if (!isEdit)
                                {
                                    display.showAlert(47,
                                                      null,
                                                      null,
                                                      strBuf.toString(),
                                                      this, null);
                                    return;
                                }
                                display.showAlert(48,
                                                  null,
                                                  null,
                                                  strBuf.toString(),
                                                  this, null);
                                return;
                            }
                        }
                    }
                    else
                    {
                        if (Account2.isVoicemailIq(iq))
                        {
                            // In STATE_SEARCH_ACCOUNT, a non-empty number saves allowbuzz
                            // "True". An empty or missing number shows the failure alert instead.
                            if (state == STATE_SEARCH_ACCOUNT)
                            {
                                String number = Account2.getNumber(iq);
                                if (number != null && number.length() > 0)
                                {
                                    display.showAlert(1,
                                                      null,null,
                                                      Account2.getTextById(TextIds.SAVE_SETTING_PROGRESS),
                                                      this, null);
                                    display.getClient().setAccountListener(this);
                                    display.getClient().saveAccountSetting("allowbuzz", "True");
                                    return;
                                }
                                display.showAlert(3,
                                                  null,
                                                  Account2.getTextById(TextIds.BUZZ_SETUP_FAILED),
                                                  this);
                                return;
                            }
                            // If a number is present, "True" is saved. Otherwise setup continues
                            // from STATE_DIALOG.
                            if (state == STATE_ENABLE_BUZZ)
                            {
                                String number = Account2.getNumber(iq);
                                if (number != null && number.length() > 0)
                                {
                                    display.showAlert(1,
                                                      null,null,
                                                      Account2.getTextById(TextIds.SAVE_SETTING_PROGRESS),
                                                      this, null);
                                    display.getClient().setAccountListener(this);
                                    display.getClient().saveAccountSetting("allowbuzz", "True");
                                    return;
                                }
                                state = STATE_DIALOG;
                                updateOverlayForState();
                                updateMidHintForState();
                                restart();
                                display.restoreDisplayable();
                                return;
                            }
                            // The reply is checked only in STATE_DIALOG or
                            // STATE_INCOMPLETE_ACCOUNT. If it carries no number, the option is
                            // switched off: a notice is shown, a message is sent and "False" is
                            // saved.
                            boolean inDialog, inIncompleteAccount;
                            // Both flags are computed separately and combined with a
                            // non-short-circuit or, which yields the same result as || here.
                            if (state == STATE_DIALOG)
                            {
                                inDialog = true;
                            }
                            else
                            {
                                inDialog = false;
                            }

                            if (state == STATE_INCOMPLETE_ACCOUNT)
                            {
                                inIncompleteAccount = true;
                            }
                            else
                            {
                                inIncompleteAccount = false;
                            }

                            if (inDialog | inIncompleteAccount)
                            {
                                String number = Account2.getNumber(iq);
                                // When a number is present in either dialog state, the reply
                                // changes nothing.
                                if (number == null || number.length() == 0)
                                {
                                    display.showAlert(3, null, Account2.getTextById(TextIds.BUZZ_DISABLED_NOTICE), this);
                                    // Account2.BUZZ_FEATURE and the " " separator are the same pair
                                    // that is appended at the registered reply in
                                    // STATE_SEARCH_ACCOUNT.
                                    MainController.featureTokens = Account2.removeToken(" ", MainController.featureTokens, Account2.BUZZ_FEATURE);

                                    // The presence is sent after the token is removed from
                                    // MainController.featureTokens. It passes 0 where the
                                    // registered path passes the user's current status.
                                    display.getClient().sendPresence(2, null, "10", 0, display.getUser().getStatusMessage());
                                    display.getClient().saveAccountSetting("allowbuzz", "False");
                                    return;
                                }
                            }
                        }
                        else
                        {
                            if (Account2.isUpdateEmail(iq))
                            {
                                // The confirmation text is shown through display.showError with
                                // both flags false.
                                display.showError(Account2.getTextById(TextIds.EMAIL_UPDATED), false, false);
                                return;
                            }
                        }
                    }
                }
            }
            else
            {
                // A registered reply means different things by state. In ENABLE_BUZZ it ends on
                // the home screen with a notice. In SEARCH_ACCOUNT the name is marked as
                // registered and alert 45 is shown, which onAlertAccepted answers.
                if (state == STATE_ENABLE_BUZZ)
                {
                    String text = Account2.getTextById(TextIds.ALREADY_REGISTERED);
                    // The home screen is shown first, so the notice appears on top of it.
                    display.showHomeScreen();
                    display.showAlert(3, null,text, this);
                    return;
                }
                if (state == STATE_SEARCH_ACCOUNT)
                {
                    // hasData is the flag onShow checks to show the registered name and the
                    // Change/Delete options.
                    display.getOwnProfile().hasData = true;
                    MainController.featureTokens = Account2.appendWithSeparator(" ", MainController.featureTokens, Account2.BUZZ_FEATURE);
                    // The presence goes out after the buzz token is appended, so it carries the
                    // updated tokens and the user's current status and message.
                    display.getClient().sendPresence(2, null, "10", display.getUser().status, display.getUser().getStatusMessage());
                    // Dismisses the saving progress alert before alert 45 is shown.
                    display.restoreDisplayable();
                    display.showAlert(45,
                                      null,null,
                                      Account2.getTextById(TextIds.BUZZ_ENABLED_NOTICE),
                                      this, null);
                    return;
                }
            }
        }
    }
}
