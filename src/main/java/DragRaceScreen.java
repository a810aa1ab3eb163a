/*
 * Runs a J2ME drag-racing game screen as a frame-driven state machine. Each drawContent call turns
 * a pending nextState into currentState, noting the previous state and whether the state was just
 * entered, then draws that state and reads input, and sets nextState for the following frame. Menu
 * states call setupMenu once on entry, drawMenu every frame, and leaveMenu on exit, which stores
 * the cursor the next menu restores. High scores, race times and settings are read from three
 * record stores at construction and written back together by saveRecords. Race flows hand their
 * per-frame work to a MenuScreen held in dialog, with InputRecorder buffering timed key events for
 * the versus rounds.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

public final class DragRaceScreen extends GameView
{
    /**
     * Values of the inherited action field. drawMenu treats 5 and 10 as select and 11 as back, and
     * uses the literals 1 and 2 for cursor up and down.
     */
    private static final int ACTION_SELECT      = 5;
    private static final int ACTION_SELECT2     = 10;
    private static final int ACTION_BACK        = 11;

    /**
     * Named states used by drawMenu. drawContent mostly switches on the same values as plain
     * literals, so a renumbering must change both.
     */
    private static final byte STATE_SPLASH     = 2;
    private static final byte STATE_MAIN       = 7;
    private static final byte STATE_OPTIONS    = 8;

    /**
     * Each store has its own byte layout, and loadRecords must read the fields in exactly the
     * order saveRecords writes them.
     */
    private static final String RMS_HIGHSCORES  = "NHRA_RMS_HIGHSCORES_v1-02";
    private static final String RMS_SETTINGS    = "NHRA_RMS_SETTINGS_v1-02";
    private static final String RMS_RACE_TIMES  = "NHRA_RMS_RACE_TIMES_v1-02";

    /**
     * Style ids accepted by setFontStyle. setupMenu, drawMenu and drawContent also pass the
     * default id to ensureLoaded and textHeight.
     */
    private static final int TEXT_FONT_DEFAULT  = -1;
    private static final int TEXT_FONT_LARGE    = -3;
    private static final int TEXT_FONT_MEDIUM   = -2;

    private static final int COL_WHITE    = 0x00FFFFFF;
    private static final int COL_BLACK    = 0x00000000;
    /**
     * A packed cell code keeps the column in its low 5 bits and the row in the bits above. The
     * three codes below are exceptions that unpackCell maps to fixed cells.
     */
    private static final int PACKED_ROW_SHIFT = 5;
    private static final int PACKED_COL_MASK  = 0x001F;
    private static final int PACKED_FIX_CODE_0 = 161;
    private static final int PACKED_FIX_CODE_1 = 191;
    private static final int PACKED_FIX_CODE_2 = 146;
    private static final int FIX_COL_0 = 23;
    private static final int FIX_ROW_0 = 3;
    private static final int FIX_COL_1 = 23;
    private static final int FIX_ROW_1 = 4;
    private static final int FIX_COL_2 = 7;

    /**
     * Shared outputs: setFontStyle writes font and fontColor, and unpackCell writes cellCol and
     * cellRow, so callers read them right after the call.
     */
    public static Font font;
    public static int fontColor;
    public static int cellCol, cellRow;

    private Sprite backgroundSprite;
    private Sprite footerSprite;
    private Sprite bannerSprite;
    private int titleStringId;
    private int subtitleStringId;
    private String[] items;
    private boolean selectable;
    /**
     * Highlighted row in selectable menus. On text screens drawMenu uses it as the first visible
     * line instead.
     */
    private int cursorIndex;
    /**
     * Cursor for the next selectable setupMenu to restore. setupMenu resets it to 0 after using
     * it, so each value is applied once.
     */
    private int savedCursor;
    private int topMargin;
    /**
     * Number of rows drawMenu draws. setupMenu computes it from the space between topMargin and
     * statusBarY.
     */
    private int visibleRows;
    private int firstRowY;
    private int scrollOffset;
    /**
     * Per-item suffix state: 0 draws no suffix, and 1 or 2 add a suffix that depends on
     * soundEnabled. It exists only for selectable menus.
     */
    private int[] itemStates;
    private Sprite scrollArrowSprite;
    /**
     * Set when the background must be repainted. Each drawn row sets it again, so any menu with
     * visible rows repaints every frame.
     */
    private boolean needsRedraw;
    private boolean itemsDirty;

    public String playerName;
    public String playerTag;
    public byte unlockLevel;
    /**
     * Four rows of six shorts. They are stored row by row in the race-times record store and
     * cleared by the reset screen.
     */
    public short[][] raceTimes;
    /**
     * Ten entries where 0 marks an empty slot. insertHighScore keeps the filled slots in ascending
     * order, with names in the matching highScoreNames slot.
     */
    public short[] highScores;
    public String[] highScoreNames;
    /**
     * -1 means no setting was stored, which makes the constructor detect the language from the
     * device locale.
     */
    public int languageIndex;

    public final String appVersion;
    public Random random;
    public final boolean ready;
    public byte lastLevel;
    private MenuScreen dialog;

    /**
     * Zero means stay in the current state. Any other value is picked up at the start of the next
     * drawContent call and then cleared.
     */
    public byte nextState;
    private byte currentState;
    private int previousState;
    private int menuTop;
    /**
     * frameCount value after which a splash state moves on by itself.
     */
    private int transitionEndTime;
    private Sprite transitionSprite;
    private Sprite fadeSprite;
    private MenuScreen2 nameForm;
    private boolean pendingFlag;
    /**
     * State that state 10 moves to after the name form has saved.
     */
    private byte returnState;
    private byte nameFormBackState;
    /**
     * State the language menu (13) goes to after a language is chosen or the menu is backed out
     * of.
     */
    private byte afterMenuState;
    public String cpuName;
    /**
     * 0 or 1 (1 when key 35 was pressed as the difficulty was confirmed) for a recorded versus
     * round. 2 means a CPU round started from the results screen.
     */
    private int opponentMode;

    /**
     * Sets the shared font and colour. Medium and large both give a small proportional black font,
     * the default id gives the same font in white, and any other id leaves font null with black.
     */
    public static void setFontStyle(int style)
    {
        switch (style)
        {
            case TEXT_FONT_MEDIUM:
                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                fontColor = COL_BLACK;
                break;

            case TEXT_FONT_LARGE:
                font =
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                fontColor = COL_BLACK;
                break;

            case TEXT_FONT_DEFAULT:
                font =
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                fontColor = COL_WHITE;
                break;

            default:
                font = null;
                fontColor = COL_BLACK;
                break;
        }
    }

    /**
     * Maps an index to a sprite id by a fixed offset, so index 3 gives sprite 60.
     */
    public static int spriteIdFor(int index)
    {
        return 57 + index;
    }

    // Splits a packed code into column (low 5 bits) and row, with a few special codes remapped.
    public static void unpackCell(int code, int reserved)
    {
        // For example, code 200 gives col 200 & 31 = 8 and raw row 6. The decrement makes row 5,
        // which then becomes 3.
        int col = code & PACKED_COL_MASK;
        int row = code >> PACKED_ROW_SHIFT;

        if (row >= 1)
            row--;

        // Rows of 5 and above close a gap of two rows. The special codes are tested only below
        // that, which all three reach: 161 and 191 unpack to row 4 and 146 to row 3.
        if (row >= 5)
            row -= 2;
        else if (code == PACKED_FIX_CODE_0)
        {
            row = FIX_ROW_0;
            col = FIX_COL_0;
        }
        else if (code == PACKED_FIX_CODE_1)
        {
            row = FIX_ROW_1;
            col = FIX_COL_1;
        }
        else if (code == PACKED_FIX_CODE_2)
            col = FIX_COL_2;

        cellCol = col;
        cellRow = row;
    }

    public void resetCursor()
    {
        savedCursor = 0;
    }

    /**
     * Prepares a menu or text screen for drawMenu. It loads the sprites and fonts, works out how
     * many rows fit and where the first row sits, and restores the saved cursor. This must run on
     * the frame a state is entered, before its first drawMenu call.
     */
    public void setupMenu(String[] itemLabels, String[] infoTexts, int backgroundId, int titleId, int subtitleId, boolean selectable, int topMargin)
    {
        // Sprite 40 holds the scroll arrows: frame 0 points up and frame 1 points down.
        scrollArrowSprite = getSprite(40);
        titleStringId    = titleId;
        subtitleStringId = subtitleId;
        if (backgroundId != -1)
            backgroundSprite = getSprite(backgroundId);

        footerSprite      = getSprite(22);
        items             = itemLabels;
        this.selectable    = selectable;
        this.topMargin     = topMargin;

        // Selectable menus draw in font 0 and text screens in the default font. drawMenu
        // repeats this choice and the lineH adjustment below, and the two must stay the same or
        // the rows drift away from firstRowY.
        int fid = (this.selectable ? 0 : TEXT_FONT_DEFAULT);
        ensureLoaded(fid);

        if (selectable)
            ensureLoaded(1);

        int lineH = textHeight(fid);
        if (this.selectable && screenHeight >= 200)
            lineH++;

        // Example: topMargin 40, statusBarY 200 and lineH 12 give an area of 158 and 13 rows. With
        // 20 items that drops to 11 to leave room for the arrows, so firstRowY = 41 + (158 - 132)
        // / 2 = 54. With 8 items all 8 fit, and no rows are removed.
        int top = this.topMargin + 1;
        int bottom = statusBarY - 1;
        int area = bottom - top;

        visibleRows = area / lineH;

        if (visibleRows > items.length)
            visibleRows = items.length;

        if (visibleRows != items.length)
            visibleRows -= 2;

        int totalH = visibleRows * lineH;
        firstRowY = top + (area - totalH) / 2;

        // Text screens get no itemStates array, so setItemState may only be called on selectable
        // menus.
        if (selectable) itemStates = new int[items.length];
        cursorIndex = 0;
        scrollOffset = 0;

        if (selectable) {
            cursorIndex = savedCursor;
            // A saved cursor past the end of a shorter list falls back to the first item.
            if (cursorIndex > (items.length - 1)) cursorIndex = 0;
            savedCursor =0;
        }

        setViewport(0, 0, screenWidth, screenHeight);
        needsRedraw = true;
        itemsDirty  = true;
    }

    /**
     * Ends a menu. It swaps the footer, and the background too when hasBackground is true, for
     * peekSprite results, drops the item states, and stores the cursor the next selectable menu
     * opens on. hasBackground requires a background to have been set by setupMenu.
     */
    public void leaveMenu(boolean hasBackground, int savedCursor)
    {
        footerSprite = peekSprite(22);

        if (hasBackground)
            backgroundSprite = peekSprite(backgroundSprite.resourceIndex);
        else
            backgroundSprite = null;

        itemStates  = null;
        this.savedCursor = savedCursor;
    }

    /**
     * true stores 2 and false stores 1. drawMenu then shows one of two suffixes depending on
     * soundEnabled.
     */
    public void setItemState(int index, boolean state)
    {
        itemStates[index] = state ? 2 : 1;
    }

    /**
     * Draws one frame of the current menu and handles its input. It returns 0 when nothing was
     * chosen, 1 for back, and 2 plus the cursor index on select, so the third item selected
     * returns 4.
     */
    public int drawMenu()
    {
        // Draws from the shared generator on every menu frame, so the position in its sequence
        // depends on how long menus stay open.
        random.nextInt();

        String left  = titleStringId  != -1 ? readString(titleStringId)  : null;
        String right = subtitleStringId != -1 ? readString(subtitleStringId) : null;
        setSoftKeys(left, right, true, COL_WHITE, false);

        // Keeps the cursor inside the window. For example, with 5 visible rows, cursor 7 and
        // offset 0, the offset becomes 7 - 4 = 3.
        if (!selectable)
            scrollOffset = cursorIndex;
        else if (scrollOffset > cursorIndex)
            scrollOffset = cursorIndex;
        else if (scrollOffset < cursorIndex - (visibleRows - 1))
            scrollOffset = cursorIndex - (visibleRows - 1);

        if (needsRedraw)
        {
            if (selectable)
            {
                graphics.setColor(COL_WHITE);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                if (screenWidth <= 128)
                {
                    if (backgroundSprite != null)
                        drawSpriteAligned(backgroundSprite, 0, 0, true, 0, false, 0);
                }
                else if (backgroundSprite != null)
                {
                    drawSpriteAligned(backgroundSprite, 0, 0, true, 0, true, 0);
                }


                // Subtraction binds tighter than the shift, so this centres the footer
                // horizontally: (screenWidth - frameWidth) / 2.
                footerSprite.draw(screenWidth - footerSprite.frameWidth  >> 1, 0, 0, 0);
            }
            else
            {
                graphics.setColor(COL_BLACK);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            needsRedraw = false;
        }

        // Arrows appear only when the list is longer than the window: up above the first row when
        // scrolled down, and down above the status bar when rows remain below.
        if (visibleRows < items.length)
        {
            if (scrollOffset != 0)
            {
                int arrowX = (screenWidth - scrollArrowSprite.frameWidth  >> 1);
                int arrowY = firstRowY - scrollArrowSprite.frameHeight - 2;
                scrollArrowSprite.draw(arrowX, arrowY, 0, 0);
            }

            if (scrollOffset + visibleRows < items.length)
            {
                int arrowX = screenWidth - scrollArrowSprite.frameWidth  >> 1;
                int arrowY = statusBarY - scrollArrowSprite.frameHeight - 2;
                scrollArrowSprite.draw(arrowX, arrowY, 1, 0);
            }
        }

        int unselectedFont = (this.selectable ? 0 : TEXT_FONT_DEFAULT);
        // The highlighted entry blinks between font 1 and the normal font.
        int selectedFont  = this.selectable && (frameCount & 2) == 0 ? 1 : unselectedFont;
        int lineH = textHeight(unselectedFont);

        if (this.selectable && screenHeight >= 200)
            lineH++;

        int labelId   = -1;
        int messageY  = (screenHeight / 2) + 10;

        // Only the options state adds an extra label, drawn 10 pixels below the screen's middle.
        if (currentState == STATE_OPTIONS)
            labelId = 45115;

        if (labelId != -1)
            drawTextAligned(readString(labelId), unselectedFont, true, 0, false, messageY);

        for (int i = 0; i < visibleRows; i++)
        {
            int index = scrollOffset + i;

            if (index < items.length)
            {
                int fontId = (index == cursorIndex ? selectedFont : unselectedFont);
                String text = items[index];

                if (this.selectable)
                {
                    // Adds one suffix string to items in state 2 while sound is on, and another to
                    // items in state 1 while sound is off. The options menu sets item 0 from
                    // soundEnabled every frame, so that item always shows exactly one of them.
                    if (itemStates[index] == 2 && soundEnabled)
                        text = text + ": " + readString(135227);
                    else if (itemStates[index] == 1 && !soundEnabled)
                        text = text + ":" + readString(143419);
                }

                needsRedraw = true;
                drawTextAligned(text, fontId, itemsDirty, 0, false, firstRowY + i * lineH);
            }
        }

        // Up and down stop at the ends of the list and do not wrap. A select in the same frame
        // reports the cursor after any move.
        if (action == 1)
        {
            if (cursorIndex > 0)
            {
                cursorIndex--;
                needsRedraw = true;
            }
        }
        else if (action == 2 && cursorIndex < items.length - 1)
        {
            cursorIndex++;
            needsRedraw = true;
        }

        if (action == ACTION_SELECT2 || action == ACTION_SELECT)
        {
            needsRedraw = true;
            return 2 + cursorIndex;
        }

        if (action == ACTION_BACK)
        {
            needsRedraw = true;
            return 1;
        }

        return 0;
    }

    /**
     * Reads the three record stores into the fields. A missing store gives defaults instead: empty
     * score slots named "None", zero race times, sound on, languageIndex -1, empty name and tag,
     * and unlock level 0.
     */
    public void loadRecords()
    {
        // Layout for each of the ten slots: a score short, a name-length short, then one short per
        // name character.
        if (loadRecordStore(RMS_HIGHSCORES))
        {
            for (int i = 0; i < highScores.length; i++)
            {
                highScores[i] = (short) readRecordShort();
                int nameLen = readRecordShort();
                StringBuffer buf = new StringBuffer("");

                for (int j = 0; j < nameLen; j++)
                    buf.append((char) readRecordShort());

                highScoreNames[i] = new String(buf);
            }
        }
        else
        {
            for (int i = 0; i < highScores.length; i++)
            {
                highScores[i]      = 0;
                highScoreNames[i]  = new String("None");
            }
        }

        if (loadRecordStore(RMS_RACE_TIMES))
        {
            for (int r = 0; r < 4; r++)
                for (int c = 0; c < 6; c++)
                    raceTimes[r][c] = (short) readRecordShort();

            clearBuffer();
        }
        else
        {
            for (int r = 0; r < 4; r++)
                for (int c = 0; c < 6; c++)
                    raceTimes[r][c] = 0;
        }

        // Layout: sound flag, language byte, then name length and name bytes, tag length and tag
        // bytes, and finally the unlock level byte.
        if (loadRecordStore(RMS_SETTINGS))
        {
            soundEnabled     = readBool();
            languageIndex    = readUnsignedByte();
            byte len         = (byte) readUnsignedByte();
            playerName       = "";

            for (int i = 0; i < len; i++)
                playerName = playerName + (char) readUnsignedByte();

            len        = (byte) readUnsignedByte();
            playerTag = "";

            for (int i = 0; i < len; i++)
                playerTag = playerTag + (char) readUnsignedByte();

            unlockLevel = (byte) readUnsignedByte();
            clearBuffer();
        }
        else
        {
            soundEnabled     = true;
            languageIndex    = -1;
            playerName      = "";
            playerTag  = "";
            unlockLevel = 0;
        }
    }

    /**
     * Writes all three stores in full, each from a fresh write buffer. The settings store keeps
     * only the low 8 bits of each name and tag character, which loadRecords reads back as unsigned
     * bytes.
     */
    public void saveRecords()
    {
        createWriteBuffer();

        for (int i = 0; i < highScores.length; i++)
        {
            writeShort(highScores[i]);
            writeShort(highScoreNames[i].length());

            for (int j = 0; j < highScoreNames[i].length(); j++)
                writeShort((short) highScoreNames[i].charAt(j));
        }

        saveRecordStore(RMS_HIGHSCORES);
        createWriteBuffer();
        writeBool(soundEnabled);
        writeByte(languageIndex);
        writeByte(playerName.length());

        for (int i = 0; i < playerName.length(); i++)
            writeByte((byte) playerName.charAt(i));

        writeByte(playerTag.length());

        for (int i = 0; i < playerTag.length(); i++)
            writeByte((byte) playerTag.charAt(i));

        writeByte(unlockLevel);
        saveRecordStore(RMS_SETTINGS);
        createWriteBuffer();

        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 6; c++)
                writeShort(raceTimes[r][c]);

        saveRecordStore(RMS_RACE_TIMES);
        clearBuffer();
    }
    /**
     * Sets up storage, then loads the saved records. loadRecords must run before the language
     * check, because it sets languageIndex. For example, statusBarY 160 gives menuTop 80, or 63 on
     * screens 128 pixels wide or narrower.
     */
    public DragRaceScreen(CMIDlet midlet)
    {
        super(midlet);
        raceTimes      = new short[4][6];
        highScores     = new short[10];
        highScoreNames = new String[10];
        ready          = true;
        appVersion     = midlet.getAppProperty("MIDlet-Version");
        random         = new Random();
        pendingFlag = false;
        menuTop         = statusBarY / 2;

        if (screenWidth <= 128)
            menuTop -= 10 + 7;

        resetCursor();
        loadRecords();
        nextState = STATE_SPLASH;
        bannerSprite = getSprite(35);

        // On first run, the detected language bank is stored at once, so later starts skip
        // detection and restore it with setBankBase.
        if (languageIndex == -1) {
            detectLanguage();
            languageIndex = getBankBase();
            saveRecords();
        } else {
            setBankBase(languageIndex);
        }
    }

    /**
     * Runs one frame. Clearing nextState before the switch means any transition set below takes
     * effect on the next call, when that state is seen as just entered.
     */
    public void drawContent() {
        int  lineH        = 0;
        String newLine     = null;
        String[] newCard    = null;
        boolean justEntered = nextState != 0;

        if (justEntered) {
            previousState = currentState;
            currentState  = nextState;
        }

        nextState = 0;

        switch (currentState) {
            // Splash: sprite 36 is shown for 20 frames or until any action, then state 5 follows.
            case 2:
                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                if (justEntered) {
                    transitionSprite  = getSprite(36);
                    transitionEndTime = frameCount + 20;
                }

                int initFontId = selectable ? 0 : TEXT_FONT_DEFAULT;
                drawSpriteAligned(transitionSprite, 0, 0, true, 0, true, 0);

                if (frameCount > transitionEndTime || action != 0) {
                    transitionSprite  = peekSprite(36);
                    nextState         = 5;
                }

                // Key 35 on the splash screen skips straight to the main menu with a preset name.
                if (keysPressed == 35) {
                    playerName  = "RaceAce";
                    playerTag  = "G";
                    nextState = STATE_MAIN;
                }
                break;

            // Third splash: sprite 56 with the footer for 30 frames. It then opens the language
            // menu, which leads on to the main menu.
            case 4:
                if (justEntered) {
                    fadeSprite        = getSprite(22);
                    transitionSprite  = getSprite(56);
                    transitionEndTime = frameCount + 30;
                }

                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int stateFontId = selectable ? 0 : TEXT_FONT_DEFAULT;

                drawSpriteAligned(transitionSprite, 0, 0, true, 0, true, 0);

                fadeSprite.draw((screenWidth - fadeSprite.frameWidth) >> 1, 0, 0, 0);

                if (frameCount > transitionEndTime || action != 0) {
                    fadeSprite        = peekSprite(22);
                    transitionSprite  = peekSprite(56);
                    onStateChanged(false);
                    afterMenuState    = STATE_MAIN;
                    nextState         = 13;
                }
                break;

            // Second splash: sprite 37 with a line of text below the middle, then state 4.
            case 5:
                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                if (justEntered) {
                    transitionSprite  = getSprite(37);
                    transitionEndTime = frameCount + 20;
                }

                lineH = textHeight(TEXT_FONT_MEDIUM);

                int fontId36 = selectable ? 0 : TEXT_FONT_MEDIUM;
                drawSpriteAligned(transitionSprite, 0, 0, true, 0, true, 0);

                drawTextAligned("POWERED BY FIRE (TM)", fontId36, true, 0, false,
                        (screenHeight / 2) + lineH * 3);

                if (frameCount > transitionEndTime || action != 0) {
                    transitionSprite = releaseSprite(transitionSprite);
                    nextState        = 4;
                }
                break;

            // Opens the name-entry form once on entry. This state draws nothing itself, and the
            // form is built with state 10 for OK and nameFormBackState for back.
            case 9:
                if (justEntered) {
                    nameForm = new MenuScreen2(Display.getDisplay(midlet), this, (byte)10, nameFormBackState);
                    nameForm.setInputState();
                    nameForm.createCommands();
                    nameForm.show();
                }
                break;

            // Saves, including the name just entered, then continues to whichever state set
            // returnState.
            case 10:
                saveRecords();
                nextState = returnState;
                break;

            case 7:
                if (justEntered) {
                    dialog  = null;
                    items = new String[] {
                            readString(12347),
                            readString(20539),
                            readString(36923),
                            readString(45115),
                            readString(61499),
                            readString(53307),
                            readString(880699),
                            readString(69691)
                    };

                    setupMenu(items, newCard, 56, 495675,
                            -1, true, menuTop);
                }

                // The return codes 2 to 9 follow the item order above. The cursor value passed to
                // leaveMenu is the index the main menu highlights when it is shown again.
                switch (drawMenu())
                {
                    case 2:
                        nextState = 19;
                        leaveMenu(true, 0);
                        break;

                    case 3:
                        nextState = 27;
                        leaveMenu(true, 1);
                        break;

                    case 4:
                        nextState = 17;
                        leaveMenu(false, 0);
                        break;

                    case 5:
                        nextState = 8;
                        leaveMenu(false, 0);
                        break;

                    case 6:
                        nextState = 15;
                        leaveMenu(false, 0);
                        break;

                    case 7:
                        nextState = 14;
                        leaveMenu(false, 0);
                        break;

                    case 8:
                        nextState = 16;
                        leaveMenu(false, 0);
                        break;

                    case 9:
                        nextState = 32;
                        leaveMenu(false, 0);
                        break;
                }
                break;

            // Options: item 0 toggles sound and saves at once, item 1 opens the reset
            // confirmation, and item 2 opens the language menu. Back returns to the main menu with
            // the options entry highlighted.
            case 8:
                if (justEntered) {
                    playSound(66);
                     items = new String[] {
                            readString(708667), readString(151611),
                            readString(118843)
                    };
                    setupMenu(items, newCard, 56, 495675,
                            487483, true, menuTop);
                }

                setItemState(0, soundEnabled);

                switch (drawMenu()) {
                    case 1:
                        nextState = 7;
                        leaveMenu(false, 3);
                        break;

                    case 2:
                        soundEnabled = !soundEnabled;
                        playSound(64);
                        saveRecords();
                        break;

                    case 3:
                        nextState = 12;
                        break;

                    // The current language bank becomes the saved cursor, so the language menu
                    // opens on the active language. afterMenuState brings the player back here.
                    case 4:
                        int currentLang = getBankBase();
                        leaveMenu(false, currentLang);
                        afterMenuState = 8;
                        nextState      = 13;
                        break;
                }
                break;

            // Reset confirmation as a text screen. Select returns 2 only while the text is
            // scrolled to the top, because the return value adds the scroll position. The reset
            // clears progress, race times, name and tag but keeps high scores and language.
            case 12:
                if (justEntered) {
                    setupMenu(
                            formatText(new StringBuffer(readString(159803)), null),
                            newCard, 56, 77883, 86075,
                            false, menuTop);
                }

                nextState = 0;

                switch (drawMenu()) {
                    case 1:
                        nextState = 8;
                        break;

                    case 2:
                        unlockLevel          = 0;
                        soundEnabled         = true;

                        for (int row = 0; row < 4; row++)
                            for (int col = 0; col < 6; col++)
                                raceTimes[row][col] = 0;

                        playerName   = "";
                        playerTag    = "";

                        saveRecords();
                        nextState = 8;
                        break;
                }
                break;

            // Language menu. When reached from the splash sequence it has no back label and back
            // does nothing, so a language must be chosen. Choices 2 to 6 select banks 0 to 4, so
            // choice 4 selects bank 2.
            case 13:
                if (justEntered) {
                    int savedLang = getBankBase();
                    cursorIndex  = savedLang;

                    String[] langItems = new String[5];
                    langItems[0] = readString(815163);
                    langItems[1] = readString(823355);
                    langItems[2] = readString(831547);
                    langItems[3] = readString(847931);
                    langItems[4] = readString(839739);

                    if (previousState == 4)
                        setupMenu(langItems, newCard, 56, 495675, -1, true, menuTop);
                    else
                        setupMenu(langItems, newCard, 56, 495675,
                                487483, true, menuTop);
                }

                nextState = 0;
                int choice = drawMenu();

                switch (choice)
                {
                    case 1:
                        if (previousState != 4)
                            nextState = afterMenuState;
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        setBankBase(0 + choice - 2);
                        languageIndex = getBankBase();
                        saveRecords();
                        nextState = afterMenuState;
                        break;
                }
                break;

            // Text screens in states 14, 15 and 16 return to the main menu on any back or select.
            // Each passes the cursor index of the main-menu item that opened it.
            case 14:
                if (justEntered) {
                    playSound(66);
                    StringBuffer buf = new StringBuffer(readString(413755));
                    newLine = " ";
                    String[] lines = { newLine };
                    setupMenu(formatText(buf, lines), lines, -1, -1, 487483,
                            false, 0);
                }

                if (drawMenu() != 0) {
                    nextState = 7;
                    leaveMenu(false, 5);
                }
                break;

            case 15:
                if (justEntered) {
                    newLine = midlet.getAppProperty("MIDlet-Version");
                    String[] lines = { newLine };
                    playSound(66);
                    setupMenu(formatText(new StringBuffer(readString(479291)), lines),
                            lines, -1, -1, 487483, false, 0);
                }

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                if (drawMenu() != 0) {
                    nextState = 7;
                    leaveMenu(false, 4);
                }
                break;

            case 16:
                if (justEntered) {
                    playSound(66);
                    StringBuffer buf = new StringBuffer(readString(888891));
                    newLine = appVersion;
                    String[] lines = { newLine };
                    setupMenu(formatText(buf, lines), lines, -1, -1, 487483,
                            false, 0);
                }

                if (drawMenu() != 0) {
                    nextState = 7;
                    leaveMenu(false, 6);
                }
                break;

            // Difficulty selector, then results in mode 2, then back to the main menu with item 2
            // highlighted. A result of -2 cancels to the main menu.
            case 17:
                if (justEntered) {
                    playSound(66);
                    dialog = new MenuScreen(this);
                }

                byte result = dialog.showDifficultySelector(justEntered);

                if (result == -2)
                    nextState = 7;
                else if (result == 0)
                    nextState = 18;
                break;

            case 18:
                if (dialog.showResults(justEntered, (byte)2) != -1) {
                    dialog    = null;
                    nextState = STATE_MAIN;
                    leaveMenu(false, 2);
                }
                break;

            case 19:
                if (playerName == "") {
                    playerName = readString(913467);
                }

                // The dialog is created before the name form so that state 20 can use it after the
                // name is saved.
                dialog    = new MenuScreen(this);
                // The name-entry form opens prefilled; OK saves (state 10) and goes on to the
                // level select, Back returns to the main menu.
                returnState = 20;
                nameFormBackState   = STATE_MAIN;
                nextState   = 9;
                break;

            // Career loop: difficulty (20), board (21), race (22), results (23). After three
            // phases the board leads to an intro (25) and back to 20 while startOffset is below 4,
            // and to the ending screen (26) once it reaches 4.
            case 20:
                if (justEntered)
                    playSound(66);

                byte diff = dialog.showDifficultySelector(justEntered);

                if (diff == -2) {
                    dialog    = null;
                    nextState = 7;
                } else if (diff == 0) {
                    // A fresh bracket: the player's name among shuffled names, later rounds empty.
                    dialog.shuffleLabels();
                    nextState = 21;
                }
                break;

            case 21:
                if (justEntered)
                    playSound(66);

                byte boardResult = dialog.showBoard(justEntered);

                if (boardResult == -2) {
                    dialog    = null;
                    nextState = 7;
                } else if (boardResult >= 0) {
                    if (dialog.phase < 3)
                        nextState = 22;
                    else if (dialog.startOffset < 4)
                        nextState = 25;
                    else
                        nextState = 26;
                }
                break;

            case 22:
                if (justEntered)
                    dialog.startRound(false, false, 1, 2, false, false, true);

                int roundResult = dialog.tickRound();

                if (roundResult == -2) {
                    dialog    = null;
                    nextState = 7;
                } else if (roundResult == 1) {
                    dialog.assignSlots();
                    dialog.phase++;

                    // Winning the third phase moves startOffset on, and unlockLevel follows it
                    // upward and is saved. A lower startOffset never lowers unlockLevel.
                    if (dialog.outcome == 1 && dialog.phase == 3) {
                        dialog.startOffset++;

                        if (unlockLevel < dialog.startOffset) {
                            unlockLevel++;
                            saveRecords();
                        }
                    }

                    nextState = 23;
                }
                break;

            case 23:
                // Outcome 4 skips the results and goes straight to the closing screen in state 24,
                // clearing the outcome.
                if (dialog.outcome == 4) {
                    dialog.outcome = 0;
                    nextState      = 24;
                    break;
                }

                int resultAction = dialog.showResults(justEntered, (byte)0);

                if (resultAction == 1) {
                    boolean carWon = dialog.outcome == 1;

                    if (carWon)
                        nextState = 21;
                    else
                        nextState = 24;
                }
                break;

            case 24:
                if (dialog.showBriefing(justEntered) != -1)
                {
                    dialog    = null;
                    nextState = 7;
                }
                break;

            case 25:
                if (dialog.showIntroScreen(justEntered) != -1)
                    nextState = 20;
                break;

            case 26:

                if (dialog.showCredits(justEntered) != -1)
                {
                    dialog    = null;
                    nextState = 7;
                }
                break;

            // Versus flow: 27 makes a new dialog, 28 picks difficulty, 29 runs the round and 31
            // shows the results. A -2 from the results starts a CPU round (mode 2) without
            // creating new recorders.
            case 27:
                dialog    = new MenuScreen(this);
                nextState = 28;
                break;

            case 28:
                if (justEntered) {
                    playSound(66);
                    dialog.replayEnabled = true;
                }

                byte replayDiff = dialog.showDifficultySelector(justEntered);

                if (replayDiff == -2) {
                    dialog    = null;
                    nextState = 7;
                } else if (replayDiff == 0) {
                    opponentMode = keysPressed == 35 ? 1 : 0;
                    nextState    = 29;
                }
                break;

            case 29:
                if (justEntered) {
                    if (opponentMode == 2) {
                        cpuName = "CPU";
                        dialog.startRound(false, false, 3, 4, false, true, true);
                    } else {
                        // Two fresh recorders replace the previous ones for each recorded round.
                        // Each takes a new seed from the shared generator.
                        dialog.cells[0] = new
                                InputRecorder();
                        dialog.cells[1] = new
                                InputRecorder();
                        dialog.startRound(true, true, 1, 2, false, opponentMode == 1, true);
                    }
                }

                int vsResult = dialog.tickRound();

                if (vsResult == -2) {
                    dialog    = null;
                    nextState = 27;
                } else if (vsResult == 1) {
                    nextState = 31;
                }
                break;

            case 31:
                int replayResult = dialog.showResults(justEntered, opponentMode == 2 ? dialog.viewMode : (byte)1);

                if (replayResult == 1) {
                    nextState = 27;
                } else if (replayResult == -2) {
                    opponentMode = 2;
                    nextState    = 29;
                }
                break;

            // Quit confirmation: select at the top of the text stops sounds and moves to state 33,
            // which saves and quits. Back returns to the main menu.
            case 32:
                if (justEntered) {
                    StringBuffer buf = new StringBuffer(readString(938043));
                    setupMenu(formatText(buf, null), newCard, 56, 77883,
                            86075, false, menuTop);
                }

                nextState = 0;

                switch (drawMenu()) {
                    case 1:
                        nextState = 7;
                        leaveMenu(false, 0);
                        break;

                    case 2:
                        nextState = 33;
                        stopSounds();
                        leaveMenu(false, 0);
                        break;
                }
                break;

            case 33:
                saveRecords();
                midlet.quit();
                break;
        }

        useCustomColor = false;
    }



    /**
     * Lets code outside this class choose the next state. It takes effect on the next drawContent
     * call.
     */
    public void setNextState(byte state) {
        nextState = state;
    }

    /**
     * When the screen is hidden, sounds stop and any active dialog releases its round.
     */
    public void hideNotify() {
        stopSounds();
        if (dialog != null) dialog.releaseRound();
    }

    public void showNotify() {}


    /**
     * Matches the first two letters of the locale with case-sensitive comparison: en gives 0, fr
     * 1, de 2, es 3 and it 4. A null or other locale gives 0, so "de-DE" selects bank 2.
     */
    public void detectLanguage()
    {
        String locale = System.getProperty("microedition.locale");

        if (locale == null)
        {
            setBankBase(0);
            return;
        }

        if (locale.regionMatches(false, 0, "en", 0, 2))
        {
            setBankBase(0);
            return;
        }

        if (locale.regionMatches(false, 0, "fr", 0, 2))
        { setBankBase(1); return; }

        if (locale.regionMatches(false, 0, "de", 0, 2))
        { setBankBase(2); return; }

        if (locale.regionMatches(false, 0, "it", 0, 2))
        { setBankBase(4); return; }

        if (locale.regionMatches(false, 0, "es", 0, 2))
        { setBankBase(3); return; }

        setBankBase(0);
    }

    /**
     * Lower scores rank first and 0 marks an empty slot. The loop runs from the end without
     * stopping, so the smallest matching index wins. Example: with [500, 600, 0, ...] and score
     * 550, the empty slots match, then 550 < 600 gives index 1. Later entries shift down one and
     * the last entry is dropped.
     */
    public void insertHighScore(short score) {
        int insertAt = -1;

        for (int i = highScores.length - 1; i >= 0; i--) {
            if (highScores[i] == 0) {
                // A score of 0 never takes an empty slot, because it must be greater than the
                // stored 0.
                if (score > highScores[i]) {
                    insertAt = i;
                }
            }
            else if (score < highScores[i]) {
                insertAt = i;
            }
        }

        if (insertAt >= 0 && insertAt < highScores.length) {
            for (int k = highScores.length - 1; k > insertAt; k--) {
                highScores[k]      = highScores[k - 1];
                highScoreNames[k]  = new String(highScoreNames[k - 1]);
            }

            highScores[insertAt] = score;
            highScoreNames[insertAt] = new String(playerName);
        }
    }

    // Stores up to 100 timed key events and hands them back once their time is reached.
    class InputRecorder
    {
        public int elapsed;
        public int seed;
        public int state;
        public int count;
        public int readIndex;
        public int launchTick;
        public int startDistance;
        public byte[] keys = new byte[100];
        public int[] times = new int[100];

        {
            // The instance initializer takes the next value of the shared generator, so the seed
            // depends on how many draws came before.
            seed = DragRaceScreen.this.random.nextInt();
        }

        /**
         * Events past the hundredth are silently dropped.
         */
        public void record(byte key, int time)
        {
            if (count < 100)
            {
                this.keys[count] = key;
                this.times[count] = time;
                count++;
            }
        }

        /**
         * Returns at most one due key per call, in recorded order, and 0 when none is due. For
         * example, with times 5, 5 and 9, calls at time 6 return the first key, then the second,
         * then 0 until time 9.
         */
        public byte next(int time)
        {
            if (readIndex < count && this.times[readIndex] <= time)
                return this.keys[readIndex++];

            return 0;
        }
    }
}
