/*
 * Runs the game's menu screen. It draws a title image and a one-line main-menu bar that cycles
 * through labels, and on every other screen it adds a bordered panel above the bar with a
 * scrollable list of text lines and animated corner-bracket cursors. keyPressed only stores one
 * key. The MenuLoop thread started by startLoop turns that key into a game action and routes it by
 * currentScreen to one handler, which swaps menuItems, currentScreen and the cursor fields that
 * paint then reads. The same thread runs the settings blink and the cursor animation, repaints,
 * and paces itself to a 30 ms cycle. The network screens put a request address and flags on the
 * midlet and call its startRequest, parseServerReply turns a reply into ranking lines, and
 * choosing continue or new game stops the loop so the thread can hand control back through
 * resumeGame or startNewGame.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BunkerCanvas extends FullCanvas
{

    /**
     * Six letter slots for the name entry screen, where '_' marks an empty slot. UP and DOWN in
     * handleNameEntryKey cycle the slot at initIndex, and confirming keeps everything up to the
     * last non-underscore slot.
     */
    private char initials[] = {'_', '_', '_', '_', '_', '_'};
    /**
     * Slot being edited, from 0 to initials.length inclusive. The value initials.length means the
     * [OK] field is selected rather than a letter, which is why every use of initials[initIndex]
     * is guarded first.
     */
    private int initIndex = 0;
    /**
     * Holds all six slots during a confirm and is reset to empty right after the name is cut from
     * it, so each confirm starts from a blank buffer.
     */
    private String nickName = "";

    private final int cHiddY = -10, cSpacerX = 10, cSpacerY = 10;
    /**
     * The menu bar is placed just above this y, and the panel height and visible row count are
     * derived from it in the constructor.
     */
    private final int panelTop = 65;
    /**
     * Used to center labels horizontally with (screenWidth - textWidth) / 2.
     */
    private final int screenWidth = 96;
    private FontRenderer font;

    private final String LBL_BACK = "Powrót";
    private final String LBL_CONTINUE = "Kontynuuj";
    private final String LBL_NEW_GAME = "Nowa gra";
    private final String LBL_BEST = "Najlepsi";
    private final String LBL_INSTRUCTIONS = "Instrukcje";
    private final String LBL_OPTIONS = "Opcje";
    private final String LBL_AUTHORS_ITEM = "Autorzy";
    private final String LBL_EXIT = "Wyjście";
    private final String LBL_SOUND = "Dźwięk : ";
    private final String LBL_VIBRA = "Wibracja : ";
    private final String LBL_ON = "wł ";
    private final String LBL_OFF = "wył";

    /**
     * Instruction text already split into short lines so each fits the panel without wrapping. The
     * empty entry gives a blank row before the key help.
     */
    private final String LBL_INFO_MENU_ITEMS[] = {
                                        "Gra polega", "na obronie bunkra", "przed nalotem", "wrogich helikopterów",
                                        "i bombowców.", "Każdy helikopter", "może w dowolnym", "momencie zrzucić",
                                        "spadochroniarza,", "a każdy", "bombowiec - bombę.", "Każdy",
                                        "spadochroniarz,", "który zdoła", "wylądowąć", "lub każda bomba,", "która trafi",
                                        "w bunkier,", "osłabią Twoje", "umocnienia.", "Nie dopuść", "do tego",
                                        "i staraj się", "zestrzelić", "wszystko,", "co tylko możesz.", "Uważaj jednak,",
                                        "gdyż za każdy", "oddany strzał", "tracisz jeden", "cenny punkt,",
                                        "więc strzelanie", "na ślepo", "nie ma sensu.", "Po każdym", "tysiącu punktów",
                                        "część umocnień", "jest odnawiana.", "", "1,4,7 - w lewo", "3,6,9 - w prawo",
                                        "2,5,8 -","stop/strzał", "0 - pauza"
                                        };
    /**
     * Lines shown on the credits screen; the empty entries give blank rows.
     */
    private final String LBL_AUTHORS[] = {"Gra wyprodukowana", "przez", "GameStudio", "", "www.studio.example",
                                         "", "Wszystkie prawa", "zastrzeżone"};

    private final String LBL_FIELD_BEST_SCORE = "Najlepszy wynik";
    private final String LBL_FIELD_CELL = "Komórka";
    private final String LBL_FIELD_DOWNLOAD = "Pobierz";
    private final String LBL_FIELD_SEND = "Wyślij";

    /**
     * Name put into a score submission by sendScore when the player name compares equal to the
     * empty literal.
     */
    public final String DEFAULT_NICK_NAME = "GRACZ";

    public final String MSG_SENDOK[] = {"Komunikacja", "zakończona", "Powrót"};
    public final String MSG_SENDFAILED[] = {"Komunikacja", "Przerwana", "Próbuj ponownie", "Powrót"};
    public final String MSG_ALREADYSENT[] = {"Komunikacja", "zakończona", "Zobacz", "Powrót"};
    public final String MSG_NEWRECORD = "Nowy rekord ";
    public final String MSG_QUERY[] = {"Wprowadź nicka"};
    private final String MSG_COMMINUCATION_IN_PROGRESS = "Trwa komunikacja...";

    /**
     * lastKeyCode and keyPending hand one key from keyPressed to the loop thread. The loop clears
     * keyPending after dispatching the key.
     */
    private int lastKeyCode;
    /**
     * Read by MenuLoop after its loop ends: 1 starts a new game and 0 resumes the current one.
     */
    private int exitAction;
    /**
     * Set by parseServerReply: true only after a reply with the expected tag has been fully read
     * into rankings.
     */
    public boolean rankingLoaded;
    /**
     * Six lines, two per place: a numbered name line followed by a points line.
     */
    public String rankings[] = null;
    /**
     * Chooses between the two key branches on the send and result screens. While it is false and a
     * request is pending, MenuLoop keeps redrawing the waiting animation.
     */
    boolean canShowRanking = false;

    private static final int MODE_INIT = 0;
    private static final int MODE_REQUESTED = 1;
    private static final int MODE_RESPONSED = 2;

    /**
     * Screen ids used by MenuLoop to pick a key handler and by paint to decide what to draw.
     */
    private static final int screenMENU = 0;
    private static final int screenSETTINGS = 1;
    private static final int screenNETWORK = 2;
    /**
     * Ids of 50 and above are drawn by paintTextItem as compact rows from the top of the panel;
     * ids below 50 are vertically centered with 2-pixel gaps.
     */
    private static final int screenINSTRUCTIONS = 51;
    private static final int screenAUTHORS = 55;
    private static final int screenENTERNICK = 53;
    private static final int screenINFO = 41;
    private static final int screenSEND = 42;
    private static final int screenSENDORESULT = 43;
    private static final int screenRANKING = 52;

    /**
     * Colors are given as 0xAARRGGBB values.
     */
    private static final int colorBorder = 0xff9d9dff;
    private static final int colorBackground = 0xdddfdfff;
    private static final int colorText = 0xff000000;
    private static final int colorTextRed = 0xffff0000;
    private static final int colorTextPressed = 0xffff0000;

    private static final int ctxMenu = 1;
    private static final int ctxMenuTitle = 1;
    private static final int ctxSubmenu = 2;
    private static final int flagNONE = 0;

    /**
     * Absolute index into menuItems of the row highlighted when printCursorOnField is set, unlike
     * xPos, which counts from topVisibleRow.
     */
    public int cursorPointerOnField;
    /**
     * 1 means on and 0 means off, matching isSoundOn and setSoundOn; indexVibra uses the same
     * encoding.
     */
    private int indexSound;
    private int indexVibra;

    /**
     * Lines of the panel on the current screen. The handlers swap in a different array on each
     * screen change, and scrolling, cursor movement and painting all read its length.
     */
    public String menuItems[];
    private String mainMenuItems[];
    private String menuItemsSettings[];
    private String menuItemsTitleSettings[];
    private String menuItemsTitleWeb[];
    private String webItems[];
    private String menuItemsTitle[];
    private String menuItemsTitleAuthor[];
    private String sendOrResult[];
    /**
     * Best-score text of three newline-separated parts, wrapped into lines by wrapText when the
     * info screen opens.
     */
    private String infoText;
    private int selectionHelpMenu;

    private MenuLoop loopThread;
    private boolean running = false;
    /**
     * Direction of the cursor animation: true makes truncCounter shrink and false makes it grow.
     */
    private boolean SinMove;

    private final int cursorTextH_ = 10;
    private final int poleRozmiar = 5;
    /**
     * Horizontal inset of the cursor corner brackets in pixels, animated between 5 and 9 by
     * MenuLoop.
     */
    private int truncCounter = 9;
    private final int arrowOffset = 4;
    private final int blinkTime = 8;
    /**
     * Target length of one MenuLoop cycle in milliseconds.
     */
    private static final int CYCLE_TIME = 30;
    private final int waitDotStep = 3;
    private final int emptySpaceSize = 10;
    private boolean blinking = false;
    private final byte NO_KEY_PRESSED = -1;

    private ParaMIDlet midlet;
    /**
     * Number of panel rows that fit, worked out in the constructor.
     */
    private int visibleRowsCount;
    /**
     * Index in menuItems of the first row shown; scrollUp and scrollDown keep it between 0 and
     * menuItems.length - visibleRowsCount.
     */
    private int topVisibleRow;
    /**
     * Top y of the menu bar; the panel fills the area above it.
     */
    private int menuY1;
    /**
     * Game action for the pending key, set by MenuLoop. The right soft key is mapped to -1, which
     * the handlers treat as back.
     */
    private int userAction;
    /**
     * Starts at -1, which no MenuLoop case matches, until setGameInProgress sets a real screen.
     */
    private int currentScreen = -1;
    /**
     * Index into mainMenuItems of the label on the bar. Index 0, the continue entry, can only be
     * reached while a game is in progress.
     */
    private int selectedItem;
    /**
     * Row of the arrow cursor counted from topVisibleRow, so the selected item is topVisibleRow +
     * xPos.
     */
    private int xPos;
    /**
     * Scroll position and cursor row of the settings screen, saved on FIRE and restored by
     * backToSettings.
     */
    private int settingsTopr;
    private int sTopr;
    /**
     * sTopr and sXPos do the same for the network menu and are restored by backFromInfo.
     */
    private int settingsXPos;
    private int sXPos;

    private Image imgTitle;
    /**
     * Indices 0 and 1 are drawn at the two ends of the menu bar, and 2 to 5 are the scroll
     * indicators chosen in paintArrows.
     */
    private Image[] images;
    private boolean gameInProgress;
    /**
     * When set, paintTextItem draws the cursor brackets on the row at xPos.
     */
    private boolean hasArrows;
    /**
     * When set, paintTextItem draws the cursor brackets on the row at cursorPointerOnField.
     */
    public boolean printCursorOnField;
    /**
     * When set, the next setGameInProgress opens the best-score lines instead of the main menu,
     * and the flag is then cleared.
     */
    private boolean showInfoOnStart;
    /**
     * Steps through 1, 0, 3, 2 and repeats while a request is pending. paintTextItem clips the
     * waiting message 3 pixels per step, so its end grows and shrinks.
     */
    private int repeatLimiter = 2;
    /**
     * True until the first showNotify, which loads the saved state only once.
     */
    private boolean afterLoad = true;
    private int blinkCounter = 15;
    /**
     * Where a finished action leads. After a blink, 0 returns to settings and 1 to the network
     * menu. After name entry, 2 returns to the send form and any other value returns to the main
     * menu.
     */
    private int targetScreen = -1;
    /**
     * While waiting for a reply, MenuLoop repaints only when this reaches 0. It is then reset to
     * 4, so the first repaint comes after 2 cycles and later ones every 4.
     */
    private int repaintCountdown = 2;
    /**
     * Set by keyPressed and cleared by MenuLoop once the key has been handled, so at most one key
     * is processed per cycle.
     */
    private boolean keyPending = false;

    public BunkerCanvas(ParaMIDlet midlet)
    {
        this.font = midlet.font;
        mainMenuItems = new String[]{LBL_CONTINUE, LBL_NEW_GAME, LBL_OPTIONS, LBL_BEST,
            LBL_INSTRUCTIONS, LBL_AUTHORS_ITEM, LBL_EXIT};
        // Filled by loadImages on each showNotify; paint needs them loaded before drawing.
        images = new Image[6];
        afterLoad = true;
        // Reuses the title image held statically by GameCanvas rather than loading it again.
        imgTitle = GameCanvas.titleImage;
        menuItemsSettings = new String[]{LBL_SOUND, LBL_VIBRA, LBL_BACK};
        this.midlet = midlet;
        // Places the bar one font height plus 2 pixels above panelTop.
        menuY1 = panelTop - font.getFontHeight() - 2;
        // Divides the panel height, less 7 pixels of border and margin, by the font height and
        // keeps one row spare. For example, a font height of 8 gives menuY1 55 and (55 - 7) / 8 -
        // 1 = 5 rows.
        visibleRowsCount = ((menuY1 - 1 - 1 - 5) / (font.getFontHeight())) - 1;
        menuItemsTitleAuthor = LBL_AUTHORS;
        menuItemsTitle = LBL_INFO_MENU_ITEMS;
        webItems = new String[]{LBL_FIELD_CELL, LBL_FIELD_DOWNLOAD, LBL_FIELD_SEND, LBL_BACK};
        infoText = new String();
    }

    /**
     * Index 1 reads as on, as the options screen sets it, matching setSoundOn.
     */
    public boolean isSoundOn()
    {
        return indexSound == 1;
    }


    public boolean isVibraOn()
    {
        return indexVibra == 1;
    }


    public void setSoundOn(boolean b)
    {
        indexSound = b?1:0;
    }


    public void setVibraOn(boolean b)
    {
        indexVibra = b?1:0;
    }


    public void refreshInfo()
    {
        buildInfoText();
    }

    public boolean isGameInProgress()
    {
        return gameInProgress;
    }


    public int getBestScore()
    {
        return midlet.bestScore;
    }


    public void setGameInProgress(boolean b)
    {

        gameInProgress = b;
        // With the flag set, the network screen shows the wrapped best-score lines and the bar
        // points at index 3.
        if(showInfoOnStart)
        {
            menuItems = wrapText(infoText);
            selectedItem = 3;
            currentScreen = screenNETWORK;
            showInfoOnStart = false;
        }
        else
        {
            // The continue entry is only valid with a game in progress, so the bar starts on it,
            // or on new game (1) when there is none.
            selectedItem = gameInProgress?0:1;
            currentScreen = screenMENU;
        }
    }


    private void scrollUp()
    {
        if(topVisibleRow > 0){
            topVisibleRow--;
        }
    }


    private void scrollDown()
    {
        // Stops once the last item is visible. For example, with 8 items and 5 rows, topVisibleRow
        // stops at 3.
        if(topVisibleRow + visibleRowsCount < menuItems.length){
            topVisibleRow++;
        }
    }


    private void moveCursorUp()
    {
        // The cursor moves within the visible rows first and scrolls the list only from the top
        // row.
        if(xPos > 0)
            xPos--;
        else
            scrollUp();
    }


    private void moveCursorDown()
    {
        // Number of rows actually shown, which is smaller than visibleRowsCount near the end of a
        // short list. With 4 items and 5 rows this is 4, so xPos stops at 3 and scrollDown then
        // does nothing.
        int lastVisibleRow = ( menuItems.length - topVisibleRow >= visibleRowsCount ) ?
            visibleRowsCount : menuItems.length - topVisibleRow;
        if(xPos < lastVisibleRow - 1)
            xPos++;
        else
            scrollDown();
    }


    private void moveSelectionUp()
    {
        // Stops at row 0.
        if(cursorPointerOnField > 0)
            cursorPointerOnField--;
    }


    private void moveSelectionUp2(int countItems)
    {
        // countItems is a lower bound here: the cursor never moves above that index.
        // moveSelectionUp3 keeps the same rule.
        if(cursorPointerOnField > countItems)
            cursorPointerOnField--;
    }


    private void moveSelectionUp3(int countItems)
    {
        if(cursorPointerOnField > countItems)
            cursorPointerOnField--;
    }


    private void moveSelectionDown(int countItems)
    {
        // Upper bound is countItems - 1, so passing the list length keeps the cursor on the last
        // row.
        if(cursorPointerOnField < (countItems-1))
            cursorPointerOnField++;
    }


    private void buildInfoText()
    {
        // The newlines make wrapText start a new line for each of label, name and score.
        infoText = new StringBuffer().
            append(LBL_FIELD_BEST_SCORE).append("\n").
            append(midlet.playerName).append("\n").
            append(midlet.bestScore).toString();
    }

    protected void keyPressed(int keyCode)
    {
        // the key is handled later by the loop thread
        if(!keyPending)
        {
            // A key that arrives while another is still pending is dropped, not queued.
            lastKeyCode = keyCode;
            keyPending = true;
        }
    }
    /**
     * Handles main menu keys
     * @param key
     */
    private void handleMainMenuKey(int key)
    {
        // key is the game action passed by MenuLoop, with -1 for the right soft key.
        switch(key)
        {
        case UP: selectedItem--;
                 // Reads as (!gameInProgress && selectedItem < 1) || selectedItem < 0. Moving back
                 // past new game when there is no game, or past continue, wraps to the last entry.
                 // For example, with no game, 1 becomes 0 and then 6.
                 if(!gameInProgress && selectedItem < 1 || selectedItem < 0)
                 {
                    selectedItem = mainMenuItems.length - 1;
                 }
                 break;
        case LEFT: selectedItem--;
                 if(!gameInProgress && selectedItem < 1 || selectedItem < 0)
                 {
                    selectedItem = mainMenuItems.length - 1;
                 }
                 break;
        case RIGHT: selectedItem++;
                // Moving past the last entry wraps to continue when a game is in progress,
                // otherwise to new game.
                if(selectedItem == mainMenuItems.length )
                    selectedItem = gameInProgress ? 0 : 1;
            break;
        case DOWN: selectedItem++;
                if(selectedItem == mainMenuItems.length )
                    selectedItem = gameInProgress ? 0 : 1;
            break;
        case FIRE:
                switch(selectedItem)
                {
                   // Stopping the loop is the exit path. When run() leaves its while loop it calls
                   // resumeGame for exitAction 0 and startNewGame for 1.
                   case 0: exitAction = 0;
                           setRunning(false);
                           break;
                   case 1: exitAction = 1;
                           setRunning(false);
                           break;
                   // paintTextItem overwrites the first two entries of this array on every paint
                   // to show on or off.
                   case 2:menuItems = menuItemsSettings;
                          hasArrows = true;
                          xPos = 0;
                          currentScreen = screenSETTINGS;
                          break;
                   case 3:menuItems = webItems;
                          hasArrows = true;
                          xPos = 0;
                          currentScreen = screenNETWORK;
                          break;
                   case 4:menuItems = menuItemsTitle;
                          currentScreen = screenINSTRUCTIONS;
                       break;
                   case 5:menuItems = menuItemsTitleAuthor;
                          currentScreen = screenAUTHORS;
                       break;
                   case 6:
                       // Exit hands over to the midlet's destroyApp.
                       midlet.destroyApp(true);
                       break;
                }
            break;
        }
    }

    private void handleInstructionsKey(int key)
    {
        // Switches on the userAction field, which MenuLoop set to the same value it passes in.
        switch(userAction)
        {
           // -1 is the right soft key, mapped in MenuLoop; it returns to the main menu with the
           // scroll reset.
           case -1:
                     topVisibleRow = 0;
                     currentScreen = screenMENU;
               break;
           case UP: scrollUp();
               break;
           // LEFT falls through RIGHT into FIRE: -2 then +1 moves the bar one entry back, RIGHT
           // moves it one forward, and both close the screen.
           case LEFT: selectedItem-=2;
           case RIGHT: selectedItem++;
           case FIRE:
                     topVisibleRow = 0;
                     currentScreen = screenMENU;
               break;
           case DOWN: scrollDown();
               break;
        }
    }

    private void handleCreditsKey(int key)
    {
        switch(userAction)
        {
           case UP: scrollUp();
               break;
           // Same fall-through as the instructions screen, with no case for the back key.
           case LEFT: selectedItem-=2;
           case RIGHT: selectedItem++;
           case FIRE:
                     topVisibleRow = 0;
                     currentScreen = screenMENU;
               break;
           case DOWN: scrollDown();
               break;
        }
    }

    /**
     * Handles network menu keys
     * @param key
     */
    private void handleNetworkMenuKey(int key)
    {
        // Rows are taken from webItems in order: 0 shows the best score, 1 requests rankings, 2
        // opens the send form and 3 goes back.
        switch(userAction)
        {
            case -1:
                printCursorOnField = false;
                hasArrows = false;
                currentScreen = screenMENU;
               break;
           case UP:
                   moveCursorUp();
               break;
           case DOWN:
                   moveCursorDown();
               break;
           case FIRE:{
                        // Saved so backFromInfo can bring the cursor back to this row after the
                        // sub-screen.
                        sTopr = topVisibleRow;
                        sXPos = xPos;
                        // Absolute item index, the scroll offset plus the cursor row.
                        int pos = topVisibleRow + xPos;
                        topVisibleRow = 0;
                        printCursorOnField = true;
                        switch(pos)
                        {
                           case 0:{
                                          menuItems = wrapText(infoText);
                                          printCursorOnField = false;
                                          hasArrows = false;
                                          currentScreen = screenINFO;
                            }break;
                           case 1:
                                   // waitingForResponse is set before startRequest, so a second
                                   // FIRE while the request runs starts nothing.
                                   if(!midlet.waitingForResponse)
                                   {
                                       midlet.waitingForResponse = true;
                                       hasArrows = false;
                                       requestRankings();
                                       midlet.startRequest();
                                       topVisibleRow = 0;
                                       // On the send screen paintTextItem draws the animated
                                       // waiting text while the request is pending, in place of
                                       // these lines.
                                       menuItems = wrapText(MSG_COMMINUCATION_IN_PROGRESS);
                                       currentScreen = screenSEND;
                                   }
                           break;
                           case 2:
                                  printCursorOnField = true;
                                  hasArrows = false;
                                  // The form has four rows: name, score, send and back. The
                                  // highlight starts on send.
                                  cursorPointerOnField = 2;
                                  sendOrResult = new String[]{midlet.playerName, "" + midlet.bestScore,
                                                              LBL_FIELD_SEND, LBL_BACK};
                                  menuItems = sendOrResult;
                                  currentScreen = screenSENDORESULT;
                                  break;
                           case 3:
                                  printCursorOnField = false;
                                  hasArrows = false;
                                  currentScreen = screenMENU;
                                  break;
                        }

                    }break;
        }
    }


    private void handleScoresKey(int key)
    {
        switch(userAction)
        {
           case -1: topVisibleRow = 0;
                    backFromInfo();
               break;
           case UP: scrollUp();
               break;
           case LEFT: selectedItem-=2;
           case RIGHT: selectedItem++;
           case FIRE:
                     topVisibleRow = 0;
                     backFromInfo();
               break;
           case DOWN: scrollDown();
               break;
        }
    }


    private void handleSendingKey(int key)
    {
        // With a reply present but no ranking read from it, only the last two rows are active: row
        // 2 asks for the rankings again and row 3 goes back. When canShowRanking is false no
        // branch runs and keys are ignored.
        if(canShowRanking && !rankingLoaded)
        {

            switch(userAction)
            {
               case -1:
                if(!midlet.waitingForResponse)
                {
                    midlet.serverReply = null;
                    topVisibleRow = 0;
                    printCursorOnField = false;
                    canShowRanking = false;
                    printCursorOnField = false;
                    backFromInfo();
                }
                break;
               case UP:
                        // Keeps the highlight on rows 2 and 3 of a four-row list.
                        moveSelectionUp3(2);
                   break;
               case DOWN:
                        moveSelectionDown(4);
                   break;
               case FIRE:
                            // Leaving is refused while a request is still pending, so the reply
                            // can't arrive for a screen that is gone.
                            switch (topVisibleRow + cursorPointerOnField)
                            {
                                    case 2:
                                        if (!midlet.waitingForResponse)
                                        {
                                            midlet.waitingForResponse = true;
                                            requestRankings();
                                            midlet.startRequest();
                                        }
                                        break;
                                case 3:
                                    if(!midlet.waitingForResponse)
                                    {
                                        midlet.serverReply = null;
                                        topVisibleRow = 0;
                                        printCursorOnField = false;
                                        canShowRanking = false;
                                        printCursorOnField = false;
                                        backFromInfo();
                                    }
                                    break;
                            }
                   break;
            }

        }
        else
        if(canShowRanking)
        {
            // A ranking was read: row 2 opens the ranking list and row 3 returns to the network
            // menu.
            switch (userAction)
            {
                case -1:
                    midlet.serverReply = null;
                    topVisibleRow = 0;
                    canShowRanking = false;
                    backFromInfo();
                    break;
                case UP:
                         // Lower bound menuItems.length - 2 limits the cursor to the last two
                         // rows.
                         moveSelectionUp2(menuItems.length-2);
                    break;
                case DOWN:
                         moveSelectionDown(menuItems.length);
                    break;
                case FIRE:
                             switch (topVisibleRow + cursorPointerOnField)
                             {
                                 case 2:printCursorOnField = false;
                                        midlet.serverReply = null;
                                        topVisibleRow = 0;
                                        // The ranking screen shows the six lines filled by
                                        // parseServerReply.
                                        menuItems = rankings;
                                        currentScreen = screenRANKING;
                                        canShowRanking = false;
                                     break;
                                 case 3:
                                     midlet.serverReply = null;
                                     topVisibleRow = 0;
                                     canShowRanking = false;
                                     backFromInfo();
                                     break;
                             }
                    break;
            }
        }

    }


    private void handleRankingKey(int key)
    {
        switch(userAction)
        {
           case -1: topVisibleRow = 0;
                    backFromInfo();
               break;
           case UP: scrollUp();
               break;
           case DOWN: scrollDown();
               break;
           case FIRE: topVisibleRow = 0;
                      backFromInfo();
               break;
        }
    }


    private void handleSendResultKey(int key)
    {
        if(canShowRanking)
        {
            // A three-line result list acts as a single button: FIRE on any row leaves once no
            // request is pending.
            if(menuItems.length == 3 && userAction == FIRE)
            {
                if(!midlet.waitingForResponse)
                {
                    midlet.resultPending = false;
                    midlet.serverReply = null;
                    topVisibleRow = 0;
                    backFromInfo();
                    canShowRanking = false;
                    printCursorOnField = false;
                }
                return;
            }
            switch (userAction)
            {
                case -1:
                         if(!midlet.waitingForResponse)
                         {
                             midlet.resultPending = false;
                             midlet.serverReply = null;
                             topVisibleRow = 0;
                             backFromInfo();
                             canShowRanking = false;
                             printCursorOnField = false;
                         }
                    break;
                case UP:
                        moveSelectionUp3(2);
                    break;
                case DOWN:
                        moveSelectionDown(menuItems.length);
                    break;
                case FIRE:
                            switch (topVisibleRow + cursorPointerOnField)
                            {
                                    // When row 2 is also the last row it acts as back; otherwise
                                    // FIRE on it sends the score again.
                                    case 2: if(cursorPointerOnField == menuItems.length-1)
                                            {
                                                if(!midlet.waitingForResponse)
                                                {
                                                    midlet.resultPending = false;
                                                    midlet.serverReply = null;
                                                    topVisibleRow = 0;
                                                    backFromInfo();
                                                    canShowRanking = false;
                                                    printCursorOnField = false;
                                                }
                                                break;
                                            }
                                            if(!midlet.waitingForResponse)
                                            {
                                                midlet.waitingForResponse = true;
                                                sendScore();
                                                midlet.startRequest();
                                            }
                                     break;
                                case 3:
                                    if(!midlet.waitingForResponse)
                                    {
                                        midlet.resultPending = false;
                                        midlet.serverReply = null;
                                        topVisibleRow = 0;
                                        backFromInfo();
                                        canShowRanking = false;
                                        printCursorOnField = false;
                                    }
                                    break;
                            }
                    break;
            }
        }
        else
        {

            // Form before any reply: UP and DOWN jump between the name row (0) and send (2),
            // skipping the score row.
            switch (userAction)
            {
                case -1:
                         if(!midlet.waitingForResponse)
                         {
                             midlet.resultPending = false;
                             midlet.serverReply = null;
                             topVisibleRow = 0;
                             backFromInfo();
                             cursorPointerOnField = 0;
                         }
                    break;
                case UP:
                        // From send, UP goes straight to the name row; elsewhere the cursor cannot
                        // pass row 2 upward.
                        if(cursorPointerOnField == 2)
                            cursorPointerOnField = 0;
                        else
                            moveSelectionUp3(2);
                    break;
                case DOWN:
                        // From the name row, DOWN jumps to send, and below that the cursor is
                        // limited to row 3.
                        if(cursorPointerOnField == 0)
                            cursorPointerOnField = 2;
                        else
                            moveSelectionDown(4);
                    break;
                case FIRE:
                            switch (topVisibleRow + cursorPointerOnField)
                            {
                                    case 0:
                                        // FIRE on the name row opens name entry with empty slots.
                                        // targetScreen 2 makes the OK field come back to this form
                                        // with the new name.
                                        menuItems = MSG_QUERY;
                                        printCursorOnField = false;
                                        hasArrows = false;
                                        // The value 2 is read only by handleNameEntryKey.
                                        targetScreen = 2;
                                        for(int i = 0; i < initials.length; i++)
                                        {
                                            initials[i] = '_';
                                        }
                                        currentScreen = screenENTERNICK;
                                    break;
                                    case 2:
                                        if (!midlet.waitingForResponse)
                                        {midlet.waitingForResponse = true;sendScore();
                                        midlet.startRequest();}
                                        break;
                                case 3:
                                    if(!midlet.waitingForResponse)
                                    {
                                        midlet.resultPending = false;
                                        midlet.serverReply = null;
                                        topVisibleRow = 0;
                                        backFromInfo();
                                        cursorPointerOnField = 0;
                                    }
                                    break;
                            }
                    break;
            }
        }
    }

    private void handleSettingsKey(int key)
    {
        // The right soft key (-1) goes back to the main menu without restoring the scroll.
        switch(userAction)
        {
           case -1:
                     printCursorOnField = false;
                     currentScreen = screenMENU;
               break;
           case UP: moveCursorUp();
               break;
           // LEFT falls through RIGHT: the net change of -1 or +1 moves the main-menu selection
           // one step, then the screen closes.
           case LEFT: selectedItem -= 2;
           case RIGHT: selectedItem ++;
                     printCursorOnField = false;
                     hasArrows = false;
                     currentScreen = screenMENU;
               break;
           case DOWN: moveCursorDown();
               break;
           case FIRE:{
                        // Saved so backToSettings restores the cursor after the blink.
                        settingsTopr = topVisibleRow;
                        settingsXPos = xPos;
                        int pos = topVisibleRow + xPos;
                        topVisibleRow = 0;
                        printCursorOnField = true;
                        hasArrows = false;

                           // Rows: 0 toggles sound, 1 toggles vibration and 2 goes back. Any other
                           // index is ignored.
                           switch(pos)
                            {
                               // printCursorOnField highlights the toggled row while the blink
                               // runs. Because targetScreen is 0, the loop then calls
                               // backToSettings.
                               case 0:cursorPointerOnField = 0;
                                      // The midlet flag and the local index are changed together
                                      // so isSoundOn and the painted label agree, and the new
                                      // index is passed to SoundManager right away.
                                      if(midlet.soundOn)
                                      {
                                        midlet.soundOn = false;
                                        indexSound = 0;
                                        SoundManager.playSound(indexSound);
                                      }
                                      else
                                      {
                                        midlet.soundOn = true;
                                        indexSound = 1;
                                        SoundManager.playSound(indexSound);
                                      }
                                      startBlink();
                                      targetScreen = 0;
                                      return;
                               case 1:cursorPointerOnField = 1;
                                      if(midlet.vibraOn)
                                      {
                                        midlet.vibraOn = false;
                                        indexVibra = 0;
                                      }
                                      else
                                      {
                                        try
                                        {
                                            // Short vibration as feedback when vibration is turned
                                            // on, with a frequency of 100 and a duration of 100
                                            // ms; any failure from the device call is ignored and
                                            // the option is still turned on.
                                            DeviceControl.startVibra(100, 100L);
                                        }
                                        catch(Exception ex)
                                        {
                                        }
                                        midlet.vibraOn = true;
                                        indexVibra = 1;
                                      }
                                      startBlink();
                                      targetScreen = 0;
                                      return;
                               case 2:
                                      printCursorOnField = false;
                                      currentScreen = screenMENU;
                                      return;
                               default:
                                      return;
                            }
                        }
        }
    }

    public void startNameEntry()
    {
        // The record score and the prompt are joined with a newline so wrapText puts the prompt on
        // its own line.
        menuItems = wrapText(MSG_NEWRECORD + midlet.bestScore + "\n" + MSG_QUERY[0]);

        printCursorOnField = false;
        hasArrows = false;
        for(int i = 0; i < initials.length; i++)
        {
            initials[i] = '_';
        }
        currentScreen = screenENTERNICK;
        // Any value other than 2 makes the OK field return to the main menu.
        targetScreen = 0;
    }

    private void handleNameEntryKey(int key)
    {
        switch(userAction)
        {
            case UP:
                // Letters change only while a slot, not the [OK] field, is selected.
                if(initIndex < initials.length)
                {
                   // UP cycles _ to A, through to Z, then back to _. Any other character jumps to
                   // A.
                   if(initials[initIndex] == '_')
                        initials[initIndex] = 'A';
                   else if(initials[initIndex] == 'Z')
                        initials[initIndex] = '_';
                   else
                        initials[initIndex] = (initials[initIndex] >= 'A') && (initials[initIndex] < 'Z') ?
                                (char)(initials[initIndex] + 1) : 'A';
                }
                break;
            case LEFT: if( initIndex > 0) initIndex--;
                    break;
            case RIGHT: if(initIndex < initials.length) initIndex++;
                    break;
            // DOWN runs the other way: _ to Z, down to A, then back to _. Any other character
            // jumps to Z.
            case DOWN: if(initIndex < initials.length)
                           if(initials[initIndex] == '_')
                               initials[initIndex] = 'Z';
                           else
                                if(initials[initIndex] == 'A')
                                    initials[initIndex] = '_';
                                else
                                   initials[initIndex] = (initials[initIndex] > 'A') && (initials[initIndex] <= 'Z') ?
                                      (char)(initials[initIndex] - 1) : 'Z';
                    break;
            // z starts as the slot count, 6, and ends as the length of the name to keep.
            case FIRE:byte z = (byte)initials.length;
                        if(initIndex == initials.length)
                        {
                            // Spaces are skipped but underscores are kept, so nickName gets all
                            // six slots and the underscores inside the name stay.
                            for(int i = 0; i < initials.length; i++)
                            {
                                if(initials[i] != ' ') {
                                    nickName = nickName + initials[i];
                                }
                            }

                            // trailing underscores are not part of the nick
                            for(int i = initials.length - 1; (i >= 0) && (initials[i] == '_'); i --)
                            {
                                z--;
                            }
                            // Examples: AB____ gives z = 2 and the name AB, and A_B___ gives A_B.
                            // If every slot is an underscore, z is 0 and the old name stays.
                            if(z > 0)
                                midlet.playerName = nickName.substring(0, z);
                            // Rebuilds the best-score text so the info screen shows the new name.
                            buildInfoText();
                            nickName = "";
                            initIndex = 0;
                            for(int i = 0; i < initials.length; i++)
                            {
                                initials[i] = '_';
                            }
                            printCursorOnField = false;
                            hasArrows = false;
                            // Called from the send form (targetScreen 2): it is rebuilt with the
                            // new name and the highlight stays on.
                            if(targetScreen == 2)
                            {
                                printCursorOnField = true;
                                sendOrResult = new String[]{midlet.playerName, "" + midlet.bestScore,
                                                             LBL_FIELD_SEND, LBL_BACK};
                                menuItems = sendOrResult;
                                currentScreen = screenSENDORESULT;
                                break;
                            }
                            currentScreen = screenMENU;
                            break;
                        }
                        // FIRE on a letter moves to the next slot, so repeated FIRE walks to [OK]
                        // and then confirms.
                        if(initIndex < initials.length) initIndex++;
                    break;
        }
    }

    /**
     * Returns to the settings screen at the row saved when FIRE was pressed there, once a settings
     * blink ends.
     */
    private void backToSettings()
    {
        menuItems = menuItemsSettings;
        topVisibleRow = settingsTopr;
        xPos = settingsXPos;
        printCursorOnField = false;
        hasArrows = true;
        currentScreen = screenSETTINGS;
    }


    private void backFromInfo()
    {
        menuItems = webItems;
        topVisibleRow = sTopr;
        xPos = sXPos;
        printCursorOnField = false;
        hasArrows = true;
        currentScreen = screenNETWORK;
    }


    /**
     * Makes a list of lines from given text.
     * Splits the string at spaces and newlines into lines not wider than 88 pixels,
     * breaking inside a word when a single word is too wide.
     *
     * @param text
     * @return array of string, every item of returned array contains line of text
     */
    final String[] wrapText(String text)
    {
        // Holds start and end offsets in pairs, so at most 100 lines can be recorded.
        int offArr[] =  new int[200];
        int offCount = 0;
        // Width limit in pixels for one line, from 4 pixels inside each edge of the 96-pixel
        // screen.
        int pixelsPerLine = 88;
        int pastIndex = 0;
        int currIndex = 1;
        while(true)
        {
            // index holds the last break candidate and currIndex the next space. The search starts
            // after offset 1.
            int index = currIndex;
            currIndex = text.indexOf(' ', currIndex + 1);
            // Reads as currIndex == -1 || (too wide && index == pastIndex + 1). This is true when
            // no spaces are left, or when the first word on a line is too wide by itself; the line
            // is then filled character by character.
            if(currIndex == -1 || midlet.font.getPartialTextWidth(text, pastIndex, currIndex - pastIndex + 1) > pixelsPerLine
                && index == pastIndex + 1)
            {
                // take as many characters as fit into the line
                for(; index < text.length() && midlet.font.getPartialTextWidth(text, pastIndex, index - pastIndex + 1) <= pixelsPerLine; index++)
                {
                }
                // The loop stops one past the last character that fits, so stepping back gives the
                // last character kept on the line.
                index--;
                // If the last character was reached, no more text follows and the -1 marks the
                // end.
                currIndex = index + 1;
                if(currIndex > text.length() - 1)
                    currIndex = -1;
            }
            // While the text up to the next space still fits, the line keeps growing by whole
            // words.
            if(currIndex != -1 && midlet.font.getPartialTextWidth(text, pastIndex, currIndex - pastIndex + 1) <= pixelsPerLine)
            {
                continue;
            }
            // cutting a line
            int k = text.indexOf(0x0a, pastIndex);
            // A newline before the chosen break ends the line early at that newline.
            if((k != -1) && (k < index))
            {
                index = k;
            }

            // Records the line as the range from pastIndex to index + 1, end excluded.
            offCount ++;
            offArr[offCount-1] = pastIndex;
            offCount ++;
            offArr[offCount-1] = index + 1;
            pastIndex = index + 1;
            // The next line starts after the break character and the space search skips one more
            // character. Example: for "ab cd" when all of it fits, the space at 2 is taken, the
            // next search returns -1, the characters fill up to index 4, and one line "ab cd"
            // results.
            currIndex = index + 2;
            // Finishes once a line ends at the last character. Each offset pair becomes one
            // substring.
            if(index >= text.length() - 1)
            {
                String lines[] = new String[offCount / 2];
                int txtOff = 0;
                int lineIdx = 0;
                while(txtOff < offCount)
                {
                    lines[lineIdx] = text.substring(offArr[txtOff], offArr[txtOff+1]);
                    txtOff+=2;
                    lineIdx++;
                }
                return lines;
            }
        }
    }


    protected void paint(Graphics g)
    {
        // The title image is redrawn first on every paint, so it clears the previous frame.
        g.drawImage(imgTitle, 0, 0, Graphics.TOP | Graphics.LEFT);

        paintMenu(g);
        // On the main menu only the bar is drawn; every other screen adds the panel and its text.
        if(currentScreen != screenMENU)
        {
            paintArrows(g);
            paintTextItem(g);
        }
    }


    private void paintMenu(Graphics g)
    {
        // Centers the selected label between the two bar images drawn at the screen edges.
        int x2 = ( screenWidth - font.getTextWidth(mainMenuItems[selectedItem]))/2;
        g.drawImage(images[1], 0, menuY1, Graphics.TOP| Graphics.LEFT);
        g.drawImage(images[0], screenWidth - 1, menuY1, Graphics.TOP| Graphics.RIGHT);
        font.drawText(g, mainMenuItems[selectedItem], x2, menuY1+1);
    }


    private void paintArrows(Graphics g)
    {
        // 1 when the whole list fits without scrolling.
        int numSlots = (menuItems.length <= visibleRowsCount ? 1:0);
        int canScrollUp = (topVisibleRow > 0 ? 1:0);
        int canScrollDown = (topVisibleRow + visibleRowsCount < menuItems.length ?1:0);

        DirectUtils.getDirectGraphics(g);
        g.setColor(colorBackground);
        g.fillRect(2, 2, 92, menuY1 - 2- 1);
        g.setColor(colorBorder);
        g.drawRect(2, 2, 91, menuY1 - 3 - 1);
        // Name entry draws six 10-pixel slots from x 7 on the fourth text row, with the [OK] field
        // after them.
        if (currentScreen == screenENTERNICK)
        {
            int xStart = 7;
            font.setLetterSpacing(1);
            g.setColor(colorTextRed);

            for(int i = 0; i < initials.length; i++)
            {
                int x =  xStart + i * 10;
                if(i == initIndex)
                {
                    // Centers the highlight box under the current letter by half the spare width
                    // of its 10-pixel slot.
                    int xlzabs = (10 - font.getTextWidth("" + initials[i])) / 2;
                    g.fillRect(x - xlzabs, -7 + 4 * (font.getFontHeight() + 2), 10, font.getFontHeight() + 1);
                }
                font.setLetterSpacing(0);
                font.drawText(g, "" + initials[i], x, -6 + 4 * (font.getFontHeight() + 2));
            }
            // When no slot is selected the highlight moves to [OK], which starts at x 68 for six
            // slots.
            if(initIndex == initials.length)
            {
                g.setColor(colorTextRed);
                g.fillRect(xStart + 1 + initials.length * 10, -7 + 4 * (font.getFontHeight() + 2),
                        font.getTextWidth("[OK]") + 1, font.getFontHeight() + 1);
            }
            font.setLetterSpacing(-1);
            font.drawText(g, " [OK]", xStart + initials.length * 10, -6 + 4 * (font.getFontHeight() + 2));
        }

        // Image 2 when everything fits, 3 when both scroll directions are open, 4 when only up is
        // open, and 5 in every other case. For example, 8 items, 5 rows and topVisibleRow 3 pick
        // image 4.
        int arrowsType = numSlots != 0 ? 2 :
        ((canScrollDown != 0 && canScrollUp != 0) ? 3 : ((canScrollUp != 0) ? 4 : 5));
        g.drawImage(images[arrowsType], screenWidth/2, menuY1-4, Graphics.HCENTER | Graphics.BOTTOM);
    }


    /**
     * Paints selected menu's text
     * @param g
     */
    private void paintTextItem(Graphics g)
    {
        // Number of rows drawn, as in moveCursorDown.
        int itemsCount = (menuItems.length - topVisibleRow >= visibleRowsCount) ?
        visibleRowsCount : menuItems.length - topVisibleRow;
        // On the send and result screens a pending request replaces the list with the waiting
        // text.
        if( (currentScreen != screenSENDORESULT && currentScreen != screenSEND) || !midlet.waitingForResponse)
        {
            // Vertically centers the rows (font height plus 2 each) in the panel. With menuY1 55,
            // font height 8 and 3 rows: (52 - 30) / 2 + 3 = 14.
            int  _y = (menuY1 - 2 - 1 - itemsCount * (font.getFontHeight() + 2) )/2 + 1 + 2;
            // The settings labels are drawn here with their on or off suffix. x comes from the
            // width of the off text, so the label does not shift when it is toggled.
            if(currentScreen == screenSETTINGS)
            {
                if(midlet.soundOn)
                {
                    menuItems[0] = LBL_SOUND + LBL_ON;
                }
                else
                {
                    menuItems[0] = LBL_SOUND + LBL_OFF;
                }

                if(midlet.vibraOn)
                {
                    menuItems[1] = LBL_VIBRA + LBL_ON;
                }
                else
                {
                    menuItems[1] = LBL_VIBRA + LBL_OFF;
                }
                int len = font.getTextWidth(LBL_SOUND + LBL_OFF);
                font.drawText(g, menuItems[0], (screenWidth-len)/2, _y);
                // The entry is blanked after drawing so the loop below draws nothing over it; the
                // next paint writes it again.
                menuItems[0] = "";
                len = font.getTextWidth(LBL_VIBRA + LBL_OFF);
                font.drawText(g, menuItems[1], (screenWidth-len)/2, _y + font.getFontHeight() + 2);
                menuItems[1] = "";
            }
            for(int i = 0; i < itemsCount; i++)
            {
                int _recY = 4 + i * font.getFontHeight();
                // Screens with ids from 50 up use the compact layout, starting at y 4 with no gap
                // between rows.
                if(currentScreen < 50)
                    _recY = _y + i * ( font.getFontHeight() + 2);

                String itm = menuItems[i + topVisibleRow];
                // printCursorOnField compares the absolute index, while the hasArrows cursor below
                // compares the row within the window.
                if(printCursorOnField && cursorPointerOnField == (i+topVisibleRow))
                {
                   paintRect(g, _recY - 4 - 3);
                }
                else
                {
                    g.setColor(colorText);
                }
                int len = (screenWidth - font.getTextWidth(itm))/2;
                font.drawText(g, itm, len, _recY );
                if(hasArrows && xPos == i)
                {
                    paintRect(g, _recY - 4 - 3);
                }
            }
        }
        else
        {
            String waitingInfo = MSG_COMMINUCATION_IN_PROGRESS;
            int len = font.getTextWidth(waitingInfo);
            // Clips 3 * repeatLimiter pixels, from 0 to 9, off the end of the centered message as
            // repeatLimiter steps.
            font.drawTextUpTo(g, waitingInfo, (screenWidth - len) / 2, 32 - font.getFontHeight(), (screenWidth - len) / 2 + len - 3 * repeatLimiter);
        }
    }


    private void paintRect(Graphics g, int poziomyKwadraty)
    {
        // Each of the four corners gets an outer L of 3-pixel arms and an inner L of 2-pixel arms
        // one pixel inside it. The left corners are inset truncCounter from x 2 and the right ones
        // from x 93.
        final int cursorCharW = 2;
        g.setColor(colorTextPressed);
        // The parameter is the row's text y minus 7, so the brackets cover from 3 pixels above
        // that y to 7 below, a span of cursorTextH_.
        g.drawLine(2 + truncCounter, poziomyKwadraty + 4, 2 + truncCounter, poziomyKwadraty + 4 + 3);
        g.drawLine(2 + truncCounter, poziomyKwadraty + 4, 2 + truncCounter + 3, poziomyKwadraty + 4);

        g.drawLine(93 - truncCounter, poziomyKwadraty + 4, 93 - truncCounter - 3, poziomyKwadraty + 4);
        g.drawLine(93 - truncCounter, poziomyKwadraty + 4, 93 - truncCounter, poziomyKwadraty + 4 + 3);

        g.drawLine(2 + truncCounter, poziomyKwadraty + 4 + cursorTextH_, 2 + truncCounter, poziomyKwadraty + 4 + cursorTextH_ - 3);
        g.drawLine(2 + truncCounter, poziomyKwadraty + 4 + cursorTextH_, 2 + truncCounter + 3, poziomyKwadraty + 4 + cursorTextH_);

        g.drawLine(93 - truncCounter, poziomyKwadraty + 4 + cursorTextH_, 93 - truncCounter, poziomyKwadraty + 4 + cursorTextH_ - 3);
        g.drawLine(93 - truncCounter, poziomyKwadraty + 4 + cursorTextH_, 93 - truncCounter - 3, poziomyKwadraty + 4 + cursorTextH_);


        g.drawLine(2 + truncCounter + 1, poziomyKwadraty + 4 + 1, 2 + truncCounter + 1, poziomyKwadraty + 4 + 1 + cursorCharW);
        g.drawLine(2 + truncCounter + 1, poziomyKwadraty + 4 + 1, 2 + truncCounter + 1 + cursorCharW, poziomyKwadraty + 4 + 1);

        g.drawLine(92 - truncCounter, poziomyKwadraty + 4 + 1, 92 - truncCounter - cursorCharW, poziomyKwadraty + 4 + 1);
        g.drawLine(92 - truncCounter, poziomyKwadraty + 4 + 1, 92 - truncCounter, poziomyKwadraty + 4 + 1 + cursorCharW);

        g.drawLine(2 + truncCounter + 1, poziomyKwadraty + 4 + cursorTextH_ - 1, 2 + truncCounter + 1, poziomyKwadraty + 4 + cursorTextH_ - 1 - cursorCharW);
        g.drawLine(2 + truncCounter + 1, poziomyKwadraty + 4 + cursorTextH_ - 1, 2 + truncCounter + 1 + cursorCharW, poziomyKwadraty + 4 + cursorTextH_ - 1);

        g.drawLine(92 - truncCounter, poziomyKwadraty + 4 + cursorTextH_ - 1, 92 - truncCounter, poziomyKwadraty + 4 + cursorTextH_ - 1 - cursorCharW);
        g.drawLine(92 - truncCounter, poziomyKwadraty + 4 + cursorTextH_ - 1, 92 - truncCounter - cursorCharW, poziomyKwadraty + 4 + cursorTextH_ - 1);

    }

    /**
     * With blinkCounter 8 the blink lasts 9 loop cycles, about 270 ms at the 30 ms cycle.
     */
    private void startBlink()
    {
        blinking = true;
        blinkCounter = 8;
    }

    public void releaseImages()
    {
        // Frees the six images; showNotify loads them again before the canvas is painted.
        images[0] = null;
        images[1] = null;
        images[2] = null;
        images[3] = null;
        images[4] = null;
        images[5] = null;
        System.gc();
    }


    /**
     * Called when the canvas leaves the screen; it passes 0 to SoundManager, and showNotify passes
     * 1.
     */
    protected void hideNotify()
    {
        SoundManager.playSound(0);
    }


    public void loadImages()
    {
        // A failed load is ignored, and the images from that one on stay as they were.
        try
        {
            images[0] = Image.createImage("/arrow_left.png");
            images[1] = Image.createImage("/arrow_right.png");
            images[2] = Image.createImage("/arrows_none.png");
            images[3] = Image.createImage("/arrows_up_down.png");
            images[4] = Image.createImage("/arrows_up.png");
            images[5] = Image.createImage("/arrows_down.png");
        }
        catch (Exception ex)
        {
        }
    }


    protected synchronized void showNotify()
    {
        // Loads the images on every show, since releaseImages may have cleared them.
        loadImages();
        // First show only: reads the saved settings and drops the intro canvas and its images to
        // free memory.
        if(afterLoad)
        {
            midlet.loadState();
            refreshSettings();
            afterLoad = false;
            midlet.introCanvas.breakImage = null;
            midlet.introCanvas.pointImage = null;
            midlet.introCanvas.pointSmallImage = null;
            midlet.introCanvas.pointBigImage = null;
            midlet.introCanvas = null;
        }
        SoundManager.playSound(1);
    }


    /**
     * Drives the menu: each cycle handles at most one key, runs the animation, repaints and
     * sleeps.
     */
    private static class MenuLoop extends Thread {

        private final BunkerCanvas canvas;

        private MenuLoop(BunkerCanvas canvas) {
            this.canvas = canvas;
        }

        public synchronized void run() {
        // Ends when setRunning(false) is called from the main menu; the flag is read through
        // synchronized accessors so the change made on the key-handling side is seen here.
        while (canvas.isRunning()) {
                long startTime = System.currentTimeMillis();
                if (canvas.isShown())
                {
                    canvas.midlet.currentScreen = null;
                    System.gc();
                }
                if(canvas.keyPending)
                {
                    // Maps the raw key code to UP, DOWN, LEFT, RIGHT or FIRE; keys that have no
                    // game action never match any handler case.
                    canvas.userAction = canvas.getGameAction(canvas.lastKeyCode);
                    // left soft key acts as fire, right soft key as back
                    if(canvas.lastKeyCode == -6)
                        canvas.userAction = FIRE;
                    if(canvas.lastKeyCode == -7)
                        canvas.userAction = -1;
                    // The handlers given lastKeyCode still switch on the userAction field, except
                    // name entry, which also does.
                    switch(canvas.currentScreen)
                    {
                        case screenMENU:
                            canvas.handleMainMenuKey(canvas.userAction);
                            break;
                        case screenSETTINGS:
                            canvas.handleSettingsKey(canvas.userAction);
                            break;
                        case screenNETWORK:
                            canvas.handleNetworkMenuKey(canvas.userAction);
                            break;
                        case screenINFO:
                            canvas.handleScoresKey(canvas.userAction);
                            break;
                        case screenSEND:
                            canvas.handleSendingKey(canvas.lastKeyCode);
                            break;
                        case screenSENDORESULT:
                            canvas.handleSendResultKey(canvas.lastKeyCode);
                            break;
                        case screenINSTRUCTIONS:
                            canvas.handleInstructionsKey(canvas.userAction);
                            break;
                        case screenRANKING:
                            canvas.handleRankingKey(canvas.userAction);
                            break;
                        case screenENTERNICK:
                            canvas.handleNameEntryKey(canvas.lastKeyCode);
                            break;
                        case screenAUTHORS:
                            canvas.handleCreditsKey(canvas.userAction);
                            break;
                    }
                    // Cleared only after the handler has run, so keyPressed drops any key pressed
                    // during handling.
                    canvas.keyPending = false;
                }

                if(canvas.blinking)
                {
                    // The counter runs from 8 down to 0 and the blink ends on the next cycle. Only
                    // then does the screen change chosen by targetScreen happen.
                    if(canvas.blinkCounter > 0) {
                        canvas.blinkCounter--;
                    } else {
                        canvas.blinking = false;
                        canvas.blinkCounter = 8;
                        if(canvas.targetScreen == 0)
                        {
                            canvas.backToSettings();
                        }
                        else if(canvas.targetScreen == 1)
                        {
                            canvas.backFromInfo();
                        }
                    }
                }
                else
                {
                    // cursor corners bounce between 5 and 9
                    if( canvas.truncCounter == 5)
                    {
                        canvas.SinMove = false;
                    }
                    else if(canvas.truncCounter == 9)
                    {
                        canvas.SinMove = true;
                    }
                    if(canvas.SinMove == false)
                    {
                        // The value stays between 5 and 9, so the modulo never wraps. Example:
                        // from 9 the inset moves 8, 7, 6, 5, then turns and grows again.
                        canvas.truncCounter = (canvas.truncCounter + 1 ) % 10;
                    }
                    else
                    {
                        canvas.truncCounter = (10+canvas.truncCounter-1)%10;
                    }
                }

                // Without a pending request the screen is redrawn every cycle.
                if(!canvas.midlet.waitingForResponse && canvas.isRunning())
                {
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                else
                if(!canvas.canShowRanking && canvas.midlet.waitingForResponse && --canvas.repaintCountdown == 0 && canvas.isRunning())
                {
                    // Reached only while a request is pending and no reply screen is shown. It
                    // steps the waiting animation and redraws every fourth cycle.
                    if(--canvas.repeatLimiter == -1)
                    {
                       canvas.repeatLimiter = 3;
                    }
                    canvas.repaint();
                    canvas.serviceRepaints();
                    canvas.repaintCountdown = 4;
                }
                long elapsedTime = System.currentTimeMillis() - startTime;
                try {
                    // Sleeps the rest of the 30 ms cycle and at least 1 ms. For example, 12 ms of
                    // work leads to an 18 ms sleep.
                    Thread.sleep(CYCLE_TIME - elapsedTime > 1 ? CYCLE_TIME - elapsedTime : 1);
                } catch (InterruptedException ex) {
                }

            }
        // Reached once the loop has stopped; any exitAction other than 0 or 1 ends the thread
        // without handing over.
        if(canvas.exitAction == 1)
            canvas.midlet.startNewGame();
        else
            if(canvas.exitAction == 0)
                canvas.midlet.resumeGame();
        }
    }

    /**
     * running is set before the thread starts so its first check passes. Each call starts a new
     * MenuLoop.
     */
    public void startLoop() {
        setRunning(true);
        loopThread = new MenuLoop(this);
        loopThread.start();
    }

    /**
     * Synchronized so the loop thread sees the change made from the key handlers.
     */
    private synchronized void setRunning(boolean set)
    {
        running = set;
    }

    private synchronized boolean isRunning()
    {
        return running;
    }

    /**
     * Copies the midlet's sound, vibration and saved-game state, which also resets the screen
     * through setGameInProgress.
     */
    public void refreshSettings()
    {
        setSoundOn(midlet.soundOn);
        setVibraOn(midlet.vibraOn);
        setGameInProgress(midlet.hasSavedGame);
        buildInfoText();
    }

    /**
     * The input is not read; the request uses whatever the midlet already holds.
     */
    public void onSubmit(String input)
    {
        midlet.startRequest();
    }

    /**
     * Expects a 7-character tag, then the count and the nick and points fields, all separated by
     * '='. Example: for GMRR-OK=2=AAA=1234abc=BBB=999abc= the lines become 1. AAA, 1234, 2. BBB,
     * 999, 3. empty2 and -*-.
     */
    public void parseServerReply(String sReply) {
        if(sReply == null) {
            return;
        }
        // Cleared first, so a reply that fails to parse leaves it false.
        rankingLoaded = false;
        String z1 = "GMRR-OK";
        String z2 = "";
        String z3 = "";
        int num = 0;
        Object authorMsg = null;
        try
        {
            // A reply shorter than 7 characters throws here and is caught below.
            if(sReply.substring(0, 7).equals(z1))
            {
                // Room for three places of two lines each.
                rankings = new String[3*2];

                // Everything after the first '=' begins with the record count.
                String reply = sReply.substring( sReply.indexOf("=") + 1 , sReply.length());

                // At most three records are read, whatever count the reply gives.
                int numOfRec = Integer.parseInt(reply.substring(0, reply.indexOf("=")));

                // only three places fit into the table
                if(numOfRec > 3)
                    numOfRec = 3;

                String text = "empty";

                // Placeholder lines for places the reply does not fill.
                for(int i = 0; i < 3; i++)
                {
                    rankings[(i * 2) + 0] = "" + (i + 1) + ". " + text + (i);
                    rankings[(i * 2) + 1] = "-*-";
                }
                // Skips the tag and the count, leaving the first nick at the start.
                reply = sReply.substring( sReply.indexOf("=") + 1 , sReply.length());
                reply = reply.substring(reply.indexOf("=") + 1 , reply.length());

                for(int i = 0; i < numOfRec; i++)
                {
                    String nick = reply.substring(0, reply.indexOf("="));
                    String rest = reply.substring(reply.indexOf("=") + 1 , reply.length());
                    // Drops the last 3 characters of the points field, as in 1234abc becoming
                    // 1234.
                    String points = rest.substring(0, rest.indexOf("=") - 3);
                    reply = rest.substring(rest.indexOf("=") + 1 , rest.length());
                    rankings[(i * 2) + 0] = "" + (i + 1) + ". " + nick;
                    rankings[(i * 2) + 1] = points;
                }
                rankingLoaded = true;
            }
            else
            {
                rankingLoaded = false;
            }
        }
        catch(Exception e)
        {
            // A malformed reply ends here with rankingLoaded false, and rankings may be only
            // partly filled.
            System.out.println("yu");
        }
    }

    /**
     * Prepares a score submission; the caller then sets waitingForResponse and calls
     * midlet.startRequest.
     */
    private void sendScore()
    {
        // false marks the request as a score submission; requestRankings sets it to true.
        midlet.rankingRequest = false;
        String nick = midlet.playerName;

        if(nick == "") nick = DEFAULT_NICK_NAME;
        String points = Integer.toString(midlet.bestScore);

        // Puts the player name, a fixed game segment and the best score as slash-separated path
        // parts of the request address.
        midlet.requestUrl = "http://games.studio.example:8080/gamma/req?MAX/R/" +
        nick + "/" +
        "Bunkier/" +
        points;
        // Clears the previous response and success flag so the old result is not read as the new
        // one.
        midlet.responseText = null;
        midlet.setSucceeded(false);
    }

    /**
     * Prepares a request for the top three places; the reply is later given to parseServerReply.
     */
    private void requestRankings()
    {
        midlet.rankingRequest = true;
        midlet.requestUrl = "http://games.studio.example:8080/gamma/req?GMRR/R/0/Bunkier/3/0/R";
        midlet.responseText = null;
        midlet.setSucceeded(false);
    }
}
