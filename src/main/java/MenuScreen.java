/**
 * Runs the menu screens and the eight-driver tournament bracket around drag races run by
 * RaceController. Each show* method draws one frame of its screen through owner, takes a
 * first-draw flag and returns -1 to stay, 0 or 1 to go on, or -2 when a soft key is pressed.
 * showIntroScreen calls shuffleLabels to seed the bracket with the player in slot 1..5. After each
 * race, assignSlots uses outcome and phase to fill the first-round, semifinal and final winners
 * that showBoard draws. startRound creates the RaceController for level startOffset, and tickRound
 * advances it, copies its splits through saveScores and stores a new best through recordHighScore.
 * showResults prints those splits beside the records in owner.raceTimes.
 */
public final class MenuScreen {
    /**
     * Supplies drawing, string lookup, input state, random numbers and the persisted race records;
     * every screen here reads and writes through it.
     */
    public DragRaceScreen owner;
    /**
     * Six split times of the player's latest race, each the controller's split multiplied by 92;
     * index 5 is the final time that recordHighScore compares against owner.raceTimes.
     */
    public short[] playerScores;
    /**
     * The player's finishSpeed, printed on the total row by showResults.
     */
    public short playerTotal;
    public short[] opponentScores;
    public short opponentTotal;
    /**
     * When set, saveScores leaves the player's stored splits and total untouched and
     * recordHighScore records nothing.
     */
    public boolean playerSaved;
    public boolean opponentSaved;
    /**
     * Copied from round.winner by saveScores: showResults reads 1 as a win, 10 as a draw and 2 as
     * a loss, while assignSlots treats any value other than 1 as a loss.
     */
    public int outcome;
    public String resultText;
    /**
     * tickRound dereferences this without a check, so it must be non-null there; tickRound sets it
     * back to null when the race ends.
     */
    public RaceController round;
    /**
     * Stage read by assignSlots: 0 is the first round, 1 the semifinals, and any other value the
     * final; shuffleLabels resets it to 0.
     */
    public int phase;
    public boolean finished;
    /**
     * Makes keysPressed 35 a confirm key in showDifficultySelector and labels the right soft key
     * REPLAY in showResults.
     */
    public boolean replayEnabled;
    /**
     * The selected level 0..3, restored from owner.lastLevel and passed to each RaceController.
     */
    public byte startOffset;
    /**
     * showResults layout: 1 shows the player against their stored record, 2 shows stored records
     * per level, and any other value shows the player against the opponent; 3 also switches to
     * fixed result messages.
     */
    public byte viewMode;
    /**
     * Set only when showResults opens in mode 1; it lets keysPressed 35 flip between modes 1 and
     * 0.
     */
    private boolean autoAdvance;
    private Sprite cursor;
    private Sprite banner;
    /**
     * Level under the arrows in showDifficultySelector and showResults. It is copied from
     * startOffset on the first draw and written back only when a level is confirmed.
     */
    private byte cursorIndex;
    public DragRaceScreen.InputRecorder[] cells;
    /**
     * Names for bracket slots 0..7 plus the blank entry 8. The winner arrays hold indices into
     * this array, and showBoard and drawLabelBox compare its entries by reference.
     */
    private String[] opponentNames;
    /**
     * Per-row text for the left and right columns of showResults, rebuilt on every frame.
     */
    private String[] leftLabels = new String[6];
    private String[] rightLabels = new String[6];

    /**
     * Allocates the six-entry score arrays and a nine-entry name table whose first eight entries
     * start as empty strings; shuffleLabels fills entry 8.
     */
    public MenuScreen(DragRaceScreen dragScreen) {
        playerScores = new short[6];
        opponentScores = new short[6];
        cells = new DragRaceScreen.InputRecorder[2];
        owner = dragScreen;
        if (opponentNames == null) { // opponent names array
            opponentNames = new String[9]; // 8 opponents + placeholder
            for (int nameIdx = 0; nameIdx < 8; nameIdx++) {
                opponentNames[nameIdx] = new String();
            }
        } else if (opponentNames[0].equals("")) {
            opponentNames = new String[9];
            for (int nameIdx = 0; nameIdx < 8; nameIdx++) {
                opponentNames[nameIdx] = new String();
            }
        }
        // Reopens on the level last chosen, which showDifficultySelector stores in
        // owner.lastLevel.
        startOffset = owner.lastLevel;
    }

    /**
     * Only pauses the race and keeps the reference, unlike the end path in tickRound, which resets
     * the controller and drops it.
     */
    public void releaseRound() {
        if (round != null) {
            round.pause();
        }

    }

    public byte playerSlot; // the player's slot in the bracket
    public byte finalsWinner; // the finals winner, 8 while undecided
    private byte[] spareBytes = new byte[8];
    /**
     * Seeds a new tournament: places the player, fills the seven other slots with names drawn at
     * random from the built-in list, and sets every winner back to the blank entry.
     */
    public void shuffleLabels() {
        phase = 0; // first round

        int playerSlot = owner.random.nextInt()%3; // the player's slot, 1 to 5
        // nextInt()%3 keeps the sign of the random value, so it lies in -2..2, and adding 3 gives
        // 1..5; for example -7 % 3 = -1 gives slot 2.
        playerSlot += 3;
        this.playerSlot = (byte)playerSlot;
        int index = 0;
        // Names are cut at each lowercase x, so no name may contain that letter.
        String concat = "A.STONEx"+ // all names, delimited by x
                        "B.HARPERx"+
                        "C.MORROWx"+
                        "D.QUILL"+
                        "x"+
                        "E.VARGAx"+
                        "F.LINDQUIST"+
                        "x"+
                        "G.ORTONx"+
                        "H.BECK"+
                        "x"+
                        "I.TALBOT"+
                        "x"+
                        "K.WINTER"+
                        "x"+
                        "L.ASHBYx"+
                        "M.CORDELLx"+
                        "N.PIKE"+
                        "x"+
                        "O.RENTONx"+
                        "P.SAWYERx"+
                        "R.DOYLE"+
                        "x"+
                        "S.MERCER"+
                        "x"+
                        "T.HOLLOW"+
                        "x"+
                        "U.GRANTx"+
                        "V.CARVERx"+
                        "W.ELDONx"+
                        "Y.FORD"+
                        "x"+
                        "Z.KEMPER";
        String[] tokens = new String[20]; // # of names
        for (int tokenIdx = 0; tokenIdx < 20; tokenIdx++) {
            tokens[tokenIdx] = new String("");

            // Each of the first 20 names must be followed by an x; otherwise charAt would run past
            // the end of the string and throw StringIndexOutOfBoundsException.
            while (concat.charAt(index) != 'x') {
                tokens[tokenIdx] = tokens[tokenIdx]+concat.charAt(index); // this appends each name string from the concat string
                index++;
            }
            index++; //  onto the names array, as delimited by the xs
        }
        // Fifty random pairwise swaps; when sw1 equals sw2 a pass changes nothing.
        for (int s = 0; s < 50; s++) { // shuffle the names
            int sw1 = owner.random.nextInt()%20;
            int sw2 = owner.random.nextInt()%20;
            // A negative random value leaves a negative remainder, so the sign is dropped to get
            // an index in 0..19.
            if (sw1 < 0) {
                sw1 = -sw1;
            }
            if (sw2 < 0) {
                sw2 = -sw2;
            }
            String sTemp = tokens[sw1];
            tokens[sw1] = tokens[sw2];
            tokens[sw2] = sTemp;
        }
        int ri = 1;

        // Slot i takes the shuffled token at index i, so the token at the player's index is
        // skipped.
        for (int mapSlot = 0; mapSlot < 8; mapSlot++) {
            if (mapSlot == playerSlot) {
                opponentNames[mapSlot] = owner.playerName;
                continue; // we want the player's label in this one
            }
            opponentNames[mapSlot] = tokens[mapSlot]; // map the names array into the player labels array
        }
        // Index 8 is the blank entry drawn for any undecided position. firstRoundWinners,
        // semifinalWinners and finalsWinner all start at 8, so the board shows empty boxes until
        // assignSlots fills them.
        opponentNames[8] = "";
        finalsWinner = 8; // the undetermined player, always 8
        firstRoundWinners[0] = 8;
        firstRoundWinners[1] = 8;
        firstRoundWinners[2] = 8;
        firstRoundWinners[3] = 8;

        semifinalWinners[0] = 8;
        semifinalWinners[1] = 8;
        // Scrolls the board back to (10, 10), the largest offsets showBoard's clamps allow.
        labelOffsetX = 10;
        labelOffsetY = 10;
    }
    private int labelOffsetX; // board labels x offset
    private int labelOffsetY; // board labels y offset
    /**
     * Winner indices into opponentNames for the four first-round pairs; 8 means undecided.
     */
    private byte[] firstRoundWinners = new byte[4];
    /**
     * Winner indices for the two semifinals: [0] for the upper half from pairs 0 and 1, [1] for
     * the lower half from pairs 2 and 3.
     */
    private byte[] semifinalWinners = new byte[2];
    /**
     * Records the results of the stage in phase after the player's race. The player's result comes
     * from outcome, and a match the player lost goes to the first other candidate. Matches without
     * the player are settled with owner.random, and a player win scrolls the board for the next
     * showBoard.
     */
    public void assignSlots() {
        int recordHeight = owner.textHeight(0);
        // Same value as showBoard's 109 px column pitch.
        int slotPitch = 109;
        boolean playerWins = outcome == 1;
        if (phase == 0) {
            // first round winners
            if (playerWins) { // game win

                // After a first-round win, the next showBoard starts at (-80, -20).
                labelOffsetX = -80;
                labelOffsetY = -20;
            }
            // Pair teamIdx covers slots 2*teamIdx and 2*teamIdx+1, so firstRoundWinners[teamIdx]
            // holds that pair's first-round winner. The player's pair is playerSlot/2.
            for (byte teamIdx = 0; teamIdx < 4; teamIdx++) {
                if (teamIdx == (playerSlot / 2)) {
                    if (!playerWins) {
                        // A lost pair goes to the partner slot: odd slot 5 gives 4 and even slot 2
                        // gives 3.
                        if ((playerSlot & 1) == 1) {
                            firstRoundWinners[teamIdx] = playerSlot;
                            firstRoundWinners[teamIdx]--;
                        } else {
                            firstRoundWinners[teamIdx] = playerSlot;
                            firstRoundWinners[teamIdx]++;
                        }
                    } else {
                        firstRoundWinners[teamIdx] = playerSlot;
                    }
                } else {
                    // In pairs without the player, a positive remainder gives the pair's even
                    // slot, and zero or a negative one gives the odd slot; teamIdx 1 picks slot 2
                    // or 3.
                    if (owner.random.nextInt()%100 > 0) {
                        firstRoundWinners[teamIdx] = teamIdx;
                        firstRoundWinners[teamIdx] *= 2;
                    } else {
                        firstRoundWinners[teamIdx] = teamIdx;
                        firstRoundWinners[teamIdx] *= 2;
                        firstRoundWinners[teamIdx]++;
                    }
                }
            }
        } else if (phase == 1) { // semis
            // determine the semifinal winners
            if (playerWins) { // game win

                // After a semifinal win, the board is left at (-170, -30) for the next showBoard.
                labelOffsetX = -200;
                labelOffsetY = -30;
                labelOffsetX = -170;
            }
            // semifinalWinners[0] is the semifinal winner taken from firstRoundWinners[0] and [1],
            // and semifinalWinners[1] the one taken from firstRoundWinners[2] and [3].
            if (playerSlot < 4) { // if the player is in the upper half
                if (!playerWins) { // if the player doesn't win the tourney
                    semifinalWinners[0] = firstRoundWinners[0]; // the first available slot
                    if (semifinalWinners[0] == playerSlot) { // if its the player
                        semifinalWinners[0] = firstRoundWinners[1]; // use the second match
                    }
                } else { // if the player wins, its automatic
                    semifinalWinners[0] = playerSlot;
                }
            } else {
                // With the player in the lower half, this semifinal is random: a positive
                // remainder gives firstRoundWinners[1], otherwise [0].
                if (owner.random.nextInt()%100 > 0) {
                    semifinalWinners[0] = firstRoundWinners[1]; // usually the second match wins
                } else {
                    semifinalWinners[0] = firstRoundWinners[0];
                }
            }
            if (playerSlot >= 4) { // if the player is in the lower half
                if (!playerWins) { // unless the player wins it all

                    semifinalWinners[1] = firstRoundWinners[2]; // the first available slot
                    if (semifinalWinners[1] == playerSlot) { // if its the player
                        semifinalWinners[1] = firstRoundWinners[3]; // use the second match
                    }
                } else { // if the player wins, its automatic
                    semifinalWinners[1] = playerSlot;
                }
            } else { // otherwise pick a random lower half winner
                // abs(nextInt() % 2) is 0 or 1, so the pick is firstRoundWinners[2] or [3].
                int scratch = owner.random.nextInt()%2;
                if (scratch < 0) {
                    scratch = -scratch;
                }
                scratch = scratch+2;
                semifinalWinners[1] = firstRoundWinners[scratch];
            }
        } else { // finals
            // determine the finals winner
            if (!playerWins) { // if the player doesn't win it all

                // A finals loss gives 10 - 2*109 = -208 and four text heights down. The title goes
                // to semifinalWinners[0] unless that is the player, in which case it goes to
                // semifinalWinners[1].
                labelOffsetX = 10-slotPitch-slotPitch;
                labelOffsetY = recordHeight*4;
                finalsWinner = semifinalWinners[0]; // the first available slot
                if (finalsWinner == playerSlot) { // if its the player
                    finalsWinner = semifinalWinners[1]; // use the second match
                }
            } else { // if the player wins, its automatic
                // These offsets are replaced by the block below, which leaves (-300, -30); -300 is
                // showBoard's leftmost limit.
                labelOffsetX = 10-slotPitch-slotPitch-slotPitch;
                labelOffsetY = recordHeight*5;
                finalsWinner = playerSlot;
            }
            if (playerWins) { // game win

                labelOffsetX = -300;
                labelOffsetY = -30;
            }
        }
    }

    /**
     * Plays sound 66 and builds the race for level startOffset with the given flags;
     * owner.resetAll runs only after the controller exists.
     */
    public void startRound(boolean isGame, boolean isTuning, int opponentCode, int badge, boolean penalize, boolean arcadeMode, boolean burstScore) {
        owner.playSound(66);
        round = new RaceController(owner, this, startOffset, isGame, isTuning, opponentCode, badge, penalize, arcadeMode, burstScore);
        owner.resetAll();
    }

    /**
     * Advances the race one frame. Returns -2 when the controller reports done, 1 once the result
     * has stayed up more than 50 ticks past the finish, and -1 otherwise.
     */
    public int tickRound() {
        round.update();
        // done is checked before any winner, so this path resets and drops the round without
        // saving scores or recording a time.
        if (round.done) {
            round.reset();
            round = null;
            return -2;
        } else {
            if (round.getWinner() != 0) {
                // Runs on every frame once a winner is known, so the stored splits and outcome
                // follow the controller until the 50-tick hold ends.
                saveScores();

                if (outcome == 1) {
                    resultText = owner.readString(774203);
                } else if (outcome == 10) {
                    resultText = "Draw";
                } else {
                    resultText = owner.readString(782395);
                }
                // The result text is drawn 50 px above the screen bottom only for winner codes up
                // to 2, and only when the round was not started with penalize.
                if (round.getWinner() <= 2 && !round.penalize) {
                    String[] lines = splitLines(resultText);
                    round.drawLines(lines, owner.screenHeight-50, 0);
                }
                // With getFinishTick() at 300, tickCount 351 is the first tick that records the
                // time and ends the round.
                if (round.tickCount > round.getFinishTick()+50) {
                    recordHighScore();
                    round.reset();
                    round = null;

                    return 1;
                }
            }
        }
        return -1;
    }

    /**
     * Copies each car's six splits (scaled by 92 and cast to short) and its finish speed, unless
     * that side's saved flag is set. outcome is refreshed from round.winner in every case; a split
     * of 12 is stored as 1104.
     */
    public void saveScores() {
        if (!playerSaved) {
            for (int scoreIdx = 0; scoreIdx < 6; scoreIdx++) {
                playerScores[scoreIdx] = (short)(round.player1.splits[scoreIdx]*92);
            }
            playerTotal = round.player1.finishSpeed;
        }
        if (!opponentSaved) {
            for (int scoreIdx = 0; scoreIdx < 6; scoreIdx++) {
                opponentScores[scoreIdx] = (short)(round.player2.splits[scoreIdx]*92);
            }
            opponentTotal = round.player2.finishSpeed;
        }
        outcome = round.winner;
    }

    /**
     * A time counts only when its final split is nonzero. A stored 0 means no record yet;
     * otherwise the new final split must be strictly smaller, so a tie keeps the old record.
     */
    public void recordHighScore() {
        // if completed a time trial, record the newest time
        if (!playerSaved && playerScores[5] != 0
        && (owner.raceTimes[startOffset][5] == 0
        || playerScores[5] < owner.raceTimes[startOffset][5])) { // new personal record, save it

            // All six splits are replaced together, so the stored row always comes from a single
            // race; the row is then persisted and the final time is passed on as a high-score
            // entry.
            for (int scoreIdx = 0; scoreIdx < 6; scoreIdx++) {
                owner.raceTimes[startOffset][scoreIdx] = playerScores[scoreIdx];
            }
            owner.saveRecords();
            owner.insertHighScore(playerScores[5]);
        }
    }

    /**
     * Paints only on the first draw; later frames only set the soft keys and poll for action 10,
     * returning 1 when it arrives and -1 otherwise.
     */
    public int showBriefing(boolean firstDraw) {
        owner.setSoftKeys(owner.readString(716859), "  ", true, 16777215, false);
        if (firstDraw) {
            owner.playSound(68);
            // draw a blue background
            owner.graphics.setColor(50, 50, 200);
            owner.graphics.fillRect(0, 0, owner.screenWidth, owner.screenHeight);
            String scrapeText = "";
            String[] text = splitLines(owner.readString(380987));
            int lineY = 5;
            int lineHeight = owner.textHeight(0);
            owner.useCustomColor = true;
            for (int lineIdx = 0; lineIdx < text.length; lineIdx++) {
                // Each line is centred by its own width and placed one text height below the
                // previous line, starting at y 5.
                owner.drawText(text[lineIdx], (owner.screenWidth - owner.textWidth(0, text[lineIdx])) / 2, lineY, 0, 0);
                lineY += lineHeight;
            }
            owner.useCustomColor = false;
        }
        if (owner.action == 10) { // ok
            owner.playSound(66);
            return 1;
        }
        return -1; // break
    }

    /**
     * Same flow as showBriefing but with sound 67. The lines go through drawMultiline and are
     * spaced a fixed 10 px apart instead of by text height.
     */
    public int showCredits(boolean firstDraw) {
        owner.setSoftKeys(owner.readString(716859), "  ", true, 16777215, false);
        if (firstDraw) {
            owner.playSound(67);
            // draw a blue background
            owner.graphics.setColor(50, 50, 200);
            owner.graphics.fillRect(0, 0, owner.screenWidth, owner.screenHeight);
            String[] text = splitLines("");
            int lineY = 5;
            int lineHeight = owner.textHeight(0);
            owner.useCustomColor = true;
            String[] scrollerText = splitLines(owner.readString(405563));
            String scrapeText = "";

            for (int lineIdx = 0; lineIdx < scrollerText.length; lineIdx++) {
                owner.drawMultiline(scrollerText[lineIdx], (owner.screenWidth - owner.textWidth(0, scrollerText[lineIdx])) / 2, lineY+10*lineIdx, 0, 0);
            }
            owner.useCustomColor = false;
        }
        if (owner.action == 10) { // ok
            owner.playSound(66);
            return 1;
        }
        return -1; // break
    }

    /**
     * Lets the player pick a level 0..3 with the arrow actions. Returns 0 once an unlocked level
     * is confirmed and stored in startOffset, -2 on the soft key, and -1 to keep showing.
     */
    public byte showDifficultySelector(boolean firstDraw) {
        owner.setSoftKeys(owner.readString(495675), owner.readString(487483), true, 16777215, false);
        if (firstDraw) {
            cursor = owner.getSprite(39); // arrows
            cursorIndex = startOffset;
        }
        // The banner is drawn before the key is applied, so a left or right press shows up on the
        // next frame.
        drawLevelBanner(cursorIndex);

        // display a left arrow if the cursor is not desending to the limit
        if (cursorIndex > 0) {
            // Frames 0 and 1 are drawn for arrows that can still move and frames 2 and 3 at the
            // bounds. A press is read only while its arrow can move, which keeps cursorIndex
            // within 0..3.
            cursor.draw(27, owner.screenHeight-40, 0, 0);

            if (owner.action == 3) { // left arrow key pressed
                cursorIndex--;
            }
        } else{
            cursor.draw(27, owner.screenHeight-40, 2, 0);
        }

        // display a right arrow if the cursor is not ascending to the limit
        if (cursorIndex < 3) {
            cursor.draw(owner.screenWidth-40, owner.screenHeight-40, 1, 0);

            if (owner.action == 4) { // right arrow key pressed
                cursorIndex++;
            }
        } else{
            cursor.draw(owner.screenWidth-40, owner.screenHeight-40, 3, 0);
        }
        if (owner.action == 10 // OK pressed
        || owner.action == 5 // "select" key pressed on android
        || (replayEnabled && owner.keysPressed == 35)) { // replay pressed
            // Level 0 is always open. Higher levels need cursorIndex no greater than unlockLevel,
            // unless playerName is one of the two listed names and playerTag is "G". A locked
            // choice plays sound 65 and stays on this screen.
            if (cursorIndex > owner.unlockLevel
            && cursorIndex != 0
            && !((owner.playerName.equals("TestDriver") || owner.playerName.equals("G"))
            && owner.playerTag.equals("G"))) { // level still locked
                owner.playSound(65);
            } else { // start a new round
                // Each exit path calls peekSprite(39), which pairs with the getSprite(39) made on
                // the first draw.
                cursor = owner.peekSprite(39); // arrows
                startOffset = cursorIndex;

                // lastLevel mirrors the choice, so a new MenuScreen starts on the same level.
                owner.lastLevel = startOffset;
                return 0;
            }
        } else if (owner.action == 11) { // soft-key(s) pressed
            cursor = owner.peekSprite(39); // arrows
            return -2;
        }
        return -1; // break
    }

    /**
     * Paints the picture for level test: a black clear, sprite 23 at the origin, a black band
     * behind two title lines, and sprite 3+test. When the level is locked it adds a notice, using
     * the same rule as showDifficultySelector but without the name exception.
     */
    public void drawLevelBanner(int test) {
        int cellOffsetY = 5;
        int fontHeight = owner.textHeight(0);
        owner.graphics.setColor(0, 0, 0);
        owner.graphics.fillRect(0, 0, owner.screenWidth, owner.screenHeight);
        banner = owner.getSprite(23);
        banner.draw(0, 0, 0, 0);
        banner = owner.peekSprite(23);

        owner.graphics.setColor(0, 0, 0);
        owner.graphics.fillRect(0, cellOffsetY-4, owner.screenWidth, 2*fontHeight+6);
        owner.graphics.fillRect(0, cellOffsetY-2, owner.screenWidth, 2*fontHeight+2);
        banner = owner.getSprite(3+test);
        // Placed at statusBarY minus its frame height, so its bottom edge lands on statusBarY.
        banner.draw(0, owner.statusBarY-banner.frameHeight, 0, 0);
        banner = owner.peekSprite(3+test);
        // Level name ids are 8192 apart: level 2 gives 225339 + 16384 = 241723, the same id
        // showResults uses for its third level.
        String levelName = owner.readString(225339+(test*8192));
        owner.drawText(levelName,
        (owner.screenWidth-owner.textWidth(0, levelName))/2,
        cellOffsetY, 0, 0);
        owner.drawText(owner.readString(725051),
        (owner.screenWidth-owner.textWidth(0, owner.readString(725051)))/2,
        cellOffsetY+fontHeight, 0, 0);
        if (test > owner.unlockLevel && test != 0) {
            owner.useCustomColor = true;
            owner.drawText(owner.readString(684091),
            (owner.screenWidth-owner.textWidth(0, owner.readString(684091)))/2+1*2,
            90, 0, 0);
            owner.useCustomColor = false;
        }
    }

    /**
     * Redraws the intro text on every frame. Confirming with action 10 or 5 seeds a fresh bracket
     * through shuffleLabels before returning 0, which resets phase and all winners.
     */
    public byte showIntroScreen(boolean firstDraw) {
        owner.setSoftKeys(owner.readString(716859), "  ", true, 16777215, false);

        // draw a blue background
        owner.graphics.setColor(50, 50, 200);
        owner.graphics.fillRect(0, 0, owner.screenWidth, owner.screenHeight);
        // draw title text
        String[] introText = splitLines(owner.readString(397371));
        int cellOffsetY = 5;
        int fontHeight = owner.textHeight(0);
        for (int helpLineIdx = 0; helpLineIdx < introText.length; helpLineIdx++) {
            owner.drawText(introText[helpLineIdx], (owner.screenWidth-owner.textWidth(0, introText[helpLineIdx]))/2, cellOffsetY, 0, 0);
            cellOffsetY += fontHeight;
        }
        if (owner.action == 10  // OK
        || owner.action == 5) { // "select" key pressed on android
            shuffleLabels();
            return 0;
        }
        return -1; // break
    }

    /**
     * Draws the eight-slot bracket as four columns of boxes shifted by labelOffsetX and
     * labelOffsetY, and lets the latched direction bits scroll it. Returns 1 on OK or select, -2
     * on the soft key, and -1 otherwise.
     */
    public byte showBoard(boolean firstDraw) {
        owner.setSoftKeys(owner.readString(716859), owner.readString(487483), true, 16777215, false);
        int boxHeight = owner.textHeight(0);
        int boxSpaceX = 109;
        // draw a blue background
        owner.graphics.setColor(52, 52, 228);
        owner.graphics.fillRect(0, 0, owner.screenWidth, owner.screenHeight);

        String titleText = owner.readString(266299);
        if (owner.getBankBase() == 1) {
            owner.drawText(titleText+" 1 ", labelOffsetX+0, labelOffsetY, 0, 0);
            owner.drawText(titleText+" 2 ", labelOffsetX+115, labelOffsetY, 0, 0);
            owner.drawText(titleText+" 3 ", labelOffsetX+230, labelOffsetY, 0, 0);
        } else {
            owner.drawText(titleText+" 1 ", labelOffsetX+20, labelOffsetY, 0, 0);
            owner.drawText(titleText+" 2 ", labelOffsetX+135, labelOffsetY, 0, 0);
            owner.drawText(titleText+" 3 ", labelOffsetX+240, labelOffsetY, 0, 0);
        }

        // background rectangle
        owner.graphics.setColor(52, 52, 228);
        owner.graphics.fillRect(0, 0, owner.screenWidth, owner.screenHeight);
        // Rows are two text heights apart, starting two rows below y 5; the columns sit at
        // labelOffsetX+3 plus 0, 109, 218 and 327.
        int contentY = 5;
        contentY += boxHeight+boxHeight;
        // draw the bracket
        boolean slot0InPlay = true;
        boolean slot1InPlay = true;
        // In a decided pair, the slot whose name is not the winner's is drawn out of play; names
        // are compared by reference on entries of opponentNames.
        if (firstRoundWinners[0] != 8) {
            if (opponentNames[firstRoundWinners[0]] == opponentNames[0]) {
                slot1InPlay = false;
            } else {
                slot0InPlay = false;
            }
        }
        drawLabelBox(labelOffsetX+3, contentY+labelOffsetY, opponentNames[0], 1, slot0InPlay);
        contentY += boxHeight+boxHeight;
        drawLabelBox(labelOffsetX+3, contentY+labelOffsetY, opponentNames[1], 4, slot1InPlay);
        boolean semi0InPlay = true;
        boolean semi1InPlay = true;
        if (semifinalWinners[0] != 8 ) {
            if (opponentNames[semifinalWinners[0]] == opponentNames[firstRoundWinners[0]]) {
                semi1InPlay = false;
            } else {
                semi0InPlay = false;
            }
        }
        // The second column shows the pair winners, each with an in-play flag taken from the
        // matching semifinal.
        drawLabelBox((labelOffsetX)+3+boxSpaceX, contentY+labelOffsetY, opponentNames[firstRoundWinners[0]], 1, semi0InPlay);
        boolean slot2InPlay = true;
        boolean slot3InPlay = true;
        if (firstRoundWinners[1] != 8) {
            if (opponentNames[firstRoundWinners[1]] == opponentNames[2]) {
                slot3InPlay = false;
            } else {
                slot2InPlay = false;
            }
        }
        contentY += boxHeight+boxHeight;
        drawLabelBox(labelOffsetX+3, contentY+labelOffsetY, opponentNames[2], 4, slot2InPlay);
        drawLabelBox(labelOffsetX+3+boxSpaceX, contentY+labelOffsetY, opponentNames[firstRoundWinners[1]], 6, semi1InPlay);
        contentY += boxHeight+boxHeight;
        drawLabelBox(labelOffsetX+3, contentY+labelOffsetY, opponentNames[3], 0, slot3InPlay);
        boolean finalistInPlay = true;
        // Once the final is decided, each finalist who is not the champion is drawn out of play.
        if (finalsWinner != 8 && opponentNames[finalsWinner] != opponentNames[semifinalWinners[0]]) {
            finalistInPlay = false;
        }
        drawLabelBox((labelOffsetX)+3+boxSpaceX+boxSpaceX, contentY+labelOffsetY, opponentNames[semifinalWinners[0]], 1, finalistInPlay);
        boolean slot4InPlay = true;
        boolean slot5InPlay = true;
        if (firstRoundWinners[2] != 8) {
            if (opponentNames[firstRoundWinners[2]] == opponentNames[4]) {
                slot5InPlay = false;
            } else {
                slot4InPlay = false;
            }
        }
        contentY += boxHeight+boxHeight;
        drawLabelBox(labelOffsetX+3, contentY+labelOffsetY, opponentNames[4], 1, slot4InPlay);
        finalistInPlay = true;
        if (finalsWinner != 8 && opponentNames[finalsWinner] != opponentNames[semifinalWinners[1]]) {
            finalistInPlay = false;
        }
        drawLabelBox((labelOffsetX)+3+boxSpaceX+boxSpaceX, contentY+labelOffsetY, opponentNames[semifinalWinners[1]], 4, finalistInPlay);

        // The champion box uses connector 7, so nothing is drawn to its right, and it always
        // passes inPlay as true.
        drawLabelBox((labelOffsetX)+3+boxSpaceX+boxSpaceX+boxSpaceX, contentY+labelOffsetY, opponentNames[finalsWinner], 7, true);
        contentY += boxHeight+boxHeight;
        drawLabelBox(labelOffsetX+3, contentY+labelOffsetY, opponentNames[5], 4, slot5InPlay);
        boolean semi2InPlay = true;
        boolean semi3InPlay = true;
        if (semifinalWinners[1] != 8) {
            if (opponentNames[semifinalWinners[1]] == opponentNames[firstRoundWinners[2]]) {
                semi3InPlay = false;
            } else {
                semi2InPlay = false;
            }
        }
        drawLabelBox((labelOffsetX)+3+boxSpaceX, contentY+labelOffsetY, opponentNames[firstRoundWinners[2]], 5, semi2InPlay);
        contentY += boxHeight+boxHeight;
        boolean slot7InPlay = true;
        boolean slot6InPlay = true;
        if (firstRoundWinners[3] != 8) {
            if (opponentNames[firstRoundWinners[3]] == opponentNames[6]) {
                slot7InPlay = false;
            } else {
                slot6InPlay = false;
            }
        }
        drawLabelBox(labelOffsetX+3, contentY+labelOffsetY, opponentNames[6], 4, slot6InPlay);
        drawLabelBox((labelOffsetX)+3+boxSpaceX, contentY+labelOffsetY, opponentNames[firstRoundWinners[3]], 0, semi3InPlay);
        // Slot 7 sits one row below slot 6, in the eighth row.
        drawLabelBox(labelOffsetX+3, contentY+labelOffsetY+boxHeight+boxHeight, opponentNames[7], 0, slot7InPlay);
        // Bits 4 and 8 move the board 30 px right or left within -300..10, and bits 1 and 2 move
        // it down or up within -120..10; from -80, four right presses give -50, -20, 10 and then
        // 10 again.
        if ((owner.latchKeyState() & 4) != 0) {
            labelOffsetX += 30;
            if (labelOffsetX > 10) {
                labelOffsetX = 10;
            }
        }
        if ((owner.latchKeyState() & 8) != 0) {
            labelOffsetX -= 30;
            if (labelOffsetX < -300) {
                labelOffsetX = -300;
            }
        }
        if ((owner.latchKeyState() & 1) != 0) {
            labelOffsetY += 30;
            if (labelOffsetY > 10) {
                labelOffsetY = 10;
            }
        }
        if ((owner.latchKeyState() & 2) != 0) {
            labelOffsetY -= 30;
            if (labelOffsetY < -120) {
                labelOffsetY = -120;
            }
        }
        if (owner.action == 10  // OK
        || owner.action == 5) { // "select" key pressed on android
            return 1;
        } else if (owner.action == 11) { // soft-key(s) pressed
            return -2;
        }
        return -1; // continue menu negotiation
    }

    /**
     * Draws an 86 px box with a 1 px black border and the label centred about x+43. connector 0..6
     * adds a connector from the right edge at mid-height; 7 draws none.
     */
    private void drawLabelBox(int x, int y, String label, int connector, boolean inPlay) {
        int boxWidth = 86;
        int boxHeight = owner.textHeight(0)+4;
        int stringWidth = owner.textWidth(0, label);

        owner.applyClip();
        owner.graphics.setColor(0, 0, 0);

        // The black fill is two pixels wider and taller than the inner fill drawn next, which
        // leaves the border.
        owner.graphics.fillRect(x, y, boxWidth+2, boxHeight+2);

        // The player's box gets its own fill colour, and a driver beaten in a decided pair (inPlay
        // false) the board's blue.
        if (opponentNames[playerSlot] == label) {
            owner.graphics.setColor(208, 42, 2);
        } else if (!inPlay) {
            owner.graphics.setColor(51, 51, 221);
        } else {
            owner.graphics.setColor(69, 18, 102);
        }
        owner.graphics.fillRect(x+1, y+1, boxWidth, boxHeight);

        // The width was measured before upper-casing, so centring uses the width of the label as
        // passed in.
        label = label.toUpperCase();
        owner.drawText(label,
        x+40-stringWidth/2+3,
        y+3,
        0, 0);
        // Connectors start at x+88, just past the border, at half the inner box height.
        switch(connector) {
            case 0:
                drawConnector(boxWidth+x+2, (boxHeight/2)+y, 0);
                break;
            case 1:
                drawConnector(boxWidth+x+2, (boxHeight/2)+y, 1);
                break;
            case 2:
                drawConnector(boxWidth+x+2, (boxHeight/2)+y, 2);
                break;
            case 3:
                drawConnector(boxWidth+x+2, (boxHeight/2)+y, 3);
                break;
            case 4:
                drawConnector(boxWidth+x+2, (boxHeight/2)+y, 4);
                break;
            case 5:
                drawConnector(boxWidth+x+2, (boxHeight/2)+y, 5);
                break;
            case 6:
                drawConnector(boxWidth+x+2, (boxHeight/2)+y, 6);
                break;
            case 7: // nothing
                break;
        }
    }

    /**
     * Draws black bracket lines from (x, y). Codes 0 and 1 run 10 px right, then 24 px up or down;
     * 2 is the 10 px stub alone; 3 adds a diagonal centred on (x, y); 4 is a straight 20 px line;
     * 5 and 6 add a 10 px step right after the vertical. A 20 px reach ends at box x+108, one
     * pixel before the next column's box at 109.
     */
    private void drawConnector(int x, int y, int code) {
        int boxInsetX = 10;
        int boxInsetY = 24;
        owner.graphics.setColor(0, 0, 0);
        owner.applyClip();
        switch(code) {
            case 0:
                owner.graphics.drawLine(x, y, x+boxInsetX, y);
                owner.graphics.drawLine(x+boxInsetX, y, x+boxInsetX, y-boxInsetY);
                break;
            case 1:
                owner.graphics.drawLine(x, y, x+boxInsetX, y);
                owner.graphics.drawLine(x+boxInsetX, y, x+boxInsetX, y+boxInsetY);
                break;
            case 2:
                owner.graphics.drawLine(x, y, x+boxInsetX, y);
                break;
            case 3:
                owner.graphics.drawLine(x, y, x+boxInsetX, y);
                owner.graphics.drawLine(x-boxInsetX, y+boxInsetX, x+boxInsetX, y-boxInsetX);
                break;
            case 4:
                owner.graphics.drawLine(x, y, x+boxInsetX+boxInsetX, y);
                break;
            case 5:
                owner.graphics.drawLine(x, y, x+boxInsetX, y);
                owner.graphics.drawLine(x+boxInsetX, y, x+boxInsetX, y-boxInsetY);
                owner.graphics.drawLine(x+boxInsetX, y-boxInsetY, x+boxInsetX+boxInsetX, y-boxInsetY);
                break;
            case 6:
                owner.graphics.drawLine(x, y, x+boxInsetX, y);
                owner.graphics.drawLine(x+boxInsetX, y, x+boxInsetX, y+boxInsetY);
                owner.graphics.drawLine(x+boxInsetX, y+boxInsetY, x+boxInsetX+boxInsetX, y+boxInsetY);
                break;
        }
    }
    // show a times summary screen
    public int showResults(boolean firstLoop, byte timeViewMode) {
        if (firstLoop) {
            cursorIndex = startOffset;
            cursor = owner.getSprite(39); // arrows
            owner.ensureLoaded(0);
            autoAdvance = timeViewMode == 1;
            viewMode = timeViewMode;
        }
        owner.useCustomColor = false;
        if (viewMode == 2) { // high score
            owner.setSoftKeys(" ", owner.readString(487483), true, 16777215, false);
        } else {
            owner.setSoftKeys(owner.readString(716859), replayEnabled ? "REPLAY" : " ", true, 16777215, false);
        }
        owner.useCustomColor = true;
        int fontHeight = owner.textHeight(0);
        int cellOffsetX = 5;
        int cellOffsetY = 5;
        int rowHeight = fontHeight;

        owner.graphics.setColor(50, 50, 200);
        owner.graphics.fillRect(0, 0, owner.screenWidth, owner.screenHeight);

        // Mode 1 and the race layout put the name row two rows down, while mode 2 stacks the level
        // name and a caption from the top.
        if (viewMode == 1) { // just me
            String playerTitle = owner.playerName.toUpperCase();
            cellOffsetY += rowHeight+rowHeight;
            owner.drawText(playerTitle, cellOffsetX, cellOffsetY, 0, 0);
            String levelName = owner.readString(282683);
            owner.drawText(levelName, owner.screenWidth-owner.textWidth(0, levelName)-cellOffsetX, cellOffsetY, 0, 0);
            cellOffsetY += rowHeight;
        } else if (viewMode == 2) { // high scores
            // These string ids step by 8192 per level, the same ids drawLevelBanner derives.
            if (cursorIndex == 0) { // first level
                owner.drawTextAligned(owner.readString(225339), 0, true, 0, false, cellOffsetY);
            } else if (cursorIndex == 1) { // second
                owner.drawTextAligned(owner.readString(233531), 0, true, 0, false, cellOffsetY);
            } else if (cursorIndex == 2) { // third
                owner.drawTextAligned(owner.readString(241723), 0, true, 0, false, cellOffsetY);
            } else if (cursorIndex == 3) { // fourth
                owner.drawTextAligned(owner.readString(249915), 0, true, 0, false, cellOffsetY);
            }
            cellOffsetY += rowHeight;
            owner.drawText(owner.readString(282683), (owner.screenWidth-owner.textWidth(0, owner.readString(282683)))/2, cellOffsetY, 0, 0);
            cellOffsetY += rowHeight;
        } else { // a race
            cellOffsetY += rowHeight+rowHeight;
            String playerTitle = owner.playerName.toUpperCase();
            String opponentTitle = "CPU";
            owner.drawText(playerTitle, cellOffsetX, cellOffsetY, 0, 0);
            owner.drawText(opponentTitle, owner.screenWidth-owner.textWidth(0, opponentTitle+"")-cellOffsetX, cellOffsetY, 0, 0);
        }
        cellOffsetY += rowHeight;

        // formatTime turns each scaled split into text; mode 1 compares the player against the
        // stored record of the level under cursorIndex, which starts as startOffset.
        for (int rowIdx = 0; rowIdx < 6; rowIdx++) {
            if (viewMode == 1) { // just me
                leftLabels[rowIdx] = RaceController.formatTime(playerScores[rowIdx]);
                rightLabels[rowIdx] = RaceController.formatTime(owner.raceTimes[cursorIndex][rowIdx]);
            } else if (viewMode == 2) { // high scores
                leftLabels[rowIdx] = RaceController.formatTime(owner.raceTimes[cursorIndex][rowIdx]);
                rightLabels[rowIdx] = "";
            } else { // a race
                leftLabels[rowIdx] = RaceController.formatTime(playerScores[rowIdx]);
                rightLabels[rowIdx] = RaceController.formatTime(opponentScores[rowIdx]);
            }
        }

        // Index 6 labels the total row, which is drawn only outside mode 2; the loop below uses
        // indices 0..5.
        String[] rowLabels = new String[7];
        rowLabels[0] = owner.readString(307259);
        rowLabels[1] = "60FT";
        rowLabels[2] = "330FT";
        rowLabels[3] = "660FT";
        rowLabels[4] = "1000FT";
        rowLabels[5] = owner.readString(315451);
        rowLabels[6] = owner.readString(323643);
        for (int rowIdx = 0; rowIdx < 6; rowIdx++) {
            owner.drawText(leftLabels[rowIdx], cellOffsetX, cellOffsetY, 0, 0);
            // The middle column is centred on half the screen width, computed with shifts.
            owner.drawText(rowLabels[rowIdx]+"", ((owner.screenWidth >> 1)-(owner.textWidth(0, rowLabels[rowIdx]) >> 1)), cellOffsetY, 0, 0);
            owner.drawText(rightLabels[rowIdx], owner.screenWidth-owner.textWidth(0, rightLabels[rowIdx])-cellOffsetX, cellOffsetY, 0, 0);
            // step down to the next row
            cellOffsetY += rowHeight;
        }
        if (viewMode != 2) { // high scores don't get totals or result messsages

            // label the total row and draw the totals
            owner.drawText(rowLabels[6], ((owner.screenWidth >> 1)-(owner.textWidth(0, rowLabels[6]) >> 1)), cellOffsetY, 0, 0);
            // The totals are the finish speeds kept by saveScores, printed as plain numbers.
            owner.drawText(playerTotal+"", cellOffsetX, cellOffsetY, 0, 0);
            if (viewMode != 1) { // not just me
                owner.drawText(opponentTotal+"", owner.screenWidth-owner.textWidth(0, opponentTotal+"")-cellOffsetX, cellOffsetY, 0, 0);
            }
        }
        cellOffsetY += rowHeight;

        // display a result message
        if (viewMode == 1) { // just me
            // no text
        } else {
            String message = "";
            // Mode 3 uses fixed messages. Other modes use the string ids that tickRound also uses,
            // so a draw leaves the message empty there.
            if (viewMode == 3) {
                if (outcome == 1) {
                    message = "YOU WON!";
                } else if (outcome == 10) {
                    message = "DRAW!";
                } else if (outcome == 2) {
                    message = "YOU LOST!";
                }
            } else if (outcome == 1) {
                message = owner.readString(774203);
            } else if (outcome == 2) {
                message = owner.readString(782395);
            }
            cellOffsetY += rowHeight;
            if (viewMode != 2) { // high scores don't get result messsages
                owner.drawText(message, (owner.screenWidth-owner.textWidth(0, message))/2, cellOffsetY, 0, 0);
            }
        }
        if (viewMode == 2) { // high score
            // display a left arrow if the cursor is not desending to the limit
            if (cursorIndex > 0) {
                cursor.draw(0, 5, 0, 0);

                if (owner.action == 3) { // left arrow key pressed
                    cursorIndex--;
                }
            } else{
                cursor.draw(0, 5, 2, 0);
            }

            // display a right arrow if the cursor is not ascending to the limit
            if (cursorIndex < owner.unlockLevel) {
                cursor.draw(owner.screenWidth-cursor.frameWidth, 5, 1, 0);

                if (owner.action == 4) { // right arrow key pressed
                    cursorIndex++;
                }
            } else{
                cursor.draw(owner.screenWidth-cursor.frameWidth, 5, 3, 0);
            }
        }
        if (owner.action == 10  // OK
        || owner.action == 5) { // "select" key pressed on android
            cursor = owner.peekSprite(39); // arrows
            return 1;
        } else if (owner.action == 11) { // soft-key(s) pressed
            cursor = owner.peekSprite(39); // arrows
            return -2;
        } else {
            // keysPressed 35 toggles between the player-only view and the race view, but only when
            // the screen was opened in mode 1.
            if (owner.keysPressed == 35 && autoAdvance) {
                if (viewMode == 1) { // just me
                    viewMode = 0; // vs opponent
                } else if (viewMode == 0) { // vs opponent
                    viewMode = 1; // just me
                }
            }
            return -1; // continue menu negotiation
        }
    }

    /**
     * Splits on '\n' into one more piece than there are newlines, keeping empty pieces: "AB\nC"
     * gives {"AB","C"}, "" gives one empty string, and a trailing newline adds a trailing empty
     * string.
     */
    public static String[] splitLines(String input) {
        int length = 1;
        for (int charIdx = 0; charIdx < input.length(); charIdx++) {
            if (input.charAt(charIdx) == '\n') {
                length++;
            }
        }
        String[] out = new String[length];
        for (int clearIdx = 0; clearIdx < length; clearIdx++) {
            out[clearIdx] = new String("");
        }
        int section = 0;
        for (int charIdx = 0; charIdx < input.length(); charIdx++) {
            if (input.charAt(charIdx) != '\n') {
                // Appending one character at a time builds a new String for every character.
                out[section] += input.charAt(charIdx);
                continue;
            }
            section++;
        }
        return out;
    }
}
