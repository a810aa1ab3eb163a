/*
 * Runs one drag race as a per-frame state machine. The screen calls update() each frame; pause and
 * resume use actions 10 and 11, and otherwise the code dispatches on currentState, which only
 * changes by copying nextState at the start of the following call. State 1 is a pre-start phase,
 * or a direct jump to the start when playerControlled is set. State 2 scrolls the camera, 3 shows
 * a lost life, 4 runs the countdown, and 5 steps both Players, records split ticks and decides
 * winner. Both Players share this controller, the screen and replayData, whose cells hold seeds,
 * launch ticks and recorded inputs for replay players.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class RaceController
{
    public Player player1;
    public Player player2;
    public DragRaceScreen gameScreen;
    /**
     * Per-player control code: 1 reads keys, 2 is driven automatically, and 3 or more plays back
     * replayData.cells[idx]; stepPlayer also treats 4 like 2 for steering drift.
     */
    public int [] playerTypes;
    public Player [] players;
    public MenuScreen replayData;
    /**
     * When set for a player, stepPlayer and prepareRun write that player's launch tick, start
     * distance and actions into replayData.cells[idx] as they happen.
     */
    public boolean [] recordInputs;
    private Sprite vehicleSprite;
    private Sprite digit1;
    private Sprite digit2;
    private Sprite digit3;
    private Sprite digit4;
    private Sprite digit5;
    private Sprite trackTile;
    /**
     * Vertical scroll shared by drawTrack and Player.render; track marks are drawn at scrollY
     * minus a distance, so a mark is on screen when scrollY is near that distance.
     */
    private int scrollY;
    private Sprite laneTile;
    private Sprite topBar;
    private Sprite bottomBar;
    private Sprite goSign;
    private Sprite checkpointSprite;
    private Sprite finishLine;
    private Sprite background;
    private Sprite ground;
    private Sprite cloud;
    private Sprite hill;
    /**
     * Starts at -4 on entry to state 1 and rises once per frame in states 4 and 5; drawScene
     * compares it with finishLimit to light the start lamps.
     */
    private short elapsed;
    /**
     * Race clock in frames, zeroed on entry to state 5; split ticks, launch thresholds, replay
     * lookups and the timer (tick * 92 ms) all use it.
     */
    private short tick;
    /**
     * Set when a keyed player presses action 5 during the countdown and loses a life for it; while
     * set, the countdown never moves to state 5 and drawScene returns to state 1 instead.
     */
    private boolean reachedFinish;
    /**
     * Tick that player2.reachedTarget is checked against in state 1; set there to 58 minus a
     * random 1..9, so it lies in 49..57.
     */
    private short startDelay;
    /**
     * Pixels between player1 and the status bar line; scrollY = player1 distance + statusBarY -
     * cameraOffset.
     */
    private short cameraOffset;
    /**
     * Holds -65536 as a marker meaning not yet captured; drawScene stores the first race-view
     * scrollY here so the bars can slide away relative to it.
     */
    private int cameraBase;
    private int mode;
    /**
     * Only update() writes currentState, copying nextState when it is non-zero, so a transition
     * asked for in one frame takes effect in the next.
     */
    private byte currentState;
    private byte nextState;
    /**
     * Counts frames after player1 launches during the countdown; it drives the rising vehicle and
     * digit sprites and ends the countdown view at 5 (or at over 20 in the other branch).
     */
    private short stepCounter;
    private Sprite flagSprite;
    private int carFrame;
    private int roadFrame;
    private int dirtFrame;
    private int skyFrame;
    private int cloudFrame;
    private int hillFrame;
    /**
     * Recomputed on each drawScene call: 20 in mode 0, otherwise 10; once elapsed passes it the
     * finish lamp shows and state 4 may move to state 5.
     */
    private short finishLimit;
    /**
     * Once true, drawScene stops drawing the countdown and draws the scrolling race view with the
     * moving camera.
     */
    private boolean raceOver;
    private boolean showMessage;
    public int lives;
    public boolean paused;
    public boolean done;
    public boolean mirrored;
    public boolean penalize;
    public boolean playerControlled;
    public boolean twoPlayer;
    public boolean ghost;
    /**
     * 0 while undecided, 1 when player1 wins, 2 when player2 wins, and 4 when player1 crashes or
     * runs out of lives.
     */
    public int winner;
    public int tickCount;
    /**
     * tickCount when winner was decided; a crash moves it 35 ticks earlier and penalize moves a
     * player1 win 100 ticks earlier.
     */
    private int finishTick;
    private boolean countingDown;
    public int [] positions;
    /**
     * Per-player tick at which a non-keyed player launches, set by prepareRun.
     */
    public long [] thresholds;

    public RaceController(DragRaceScreen  gameScreen, MenuScreen  replayData, int  mode, boolean  recordP1, boolean  recordP2, int  typeP1, int  typeP2, boolean  penalize, boolean  playerControlled, boolean  ghost)
    {
        player1 = null;
        player2 = null;
        lives = 3;
        players = new Player[2];
        playerTypes = new int[2];
        recordInputs = new boolean[2];
        thresholds = new long[2];
        positions = new int[2];
        this.gameScreen = gameScreen;
        this.replayData = replayData;
        this.penalize = penalize;
        this.playerControlled = playerControlled;
        this.mode = mode;
        recordInputs[0] = recordP1;
        recordInputs[1] = recordP2;
        playerTypes[0] = typeP1;
        playerTypes[1] = typeP2;
        this.ghost = ghost;
        // Both players being replays marks a replay session; this decides whether mirrored is
        // stored or read back and whether names and the REPLAY label are drawn.
        twoPlayer = (typeP1 >= 3 && typeP2 >= 3);
        countingDown = true;
        nextState = 1;
        // A random low byte below 128 picks the lane side, about half the time; a live race saves
        // it in replayData.finished, and a replay reads it back so both lanes match the recorded
        // run.
        mirrored = ((gameScreen.random.nextInt() & 255) < 128);
        if (!twoPlayer) {
            replayData.finished = mirrored;
        }
        else {
            mirrored = replayData.finished;
        }
        // Replay players get their own Random built from the recorded seed so their random choices
        // repeat; all other players share the screen's generator.
        Random p1Rng = gameScreen.random;
        Random p2Rng = gameScreen.random;
        if (replayData.cells[0] != null) {
            p1Rng = new Random(replayData.cells[0].seed);
        }
        if (replayData.cells[1] != null) {
            p2Rng = new Random(replayData.cells[1].seed);
        }
        player1 = new Player(gameScreen, mode, mirrored, true, this.mode, this, p1Rng);
        // Player2 always gets the opposite side from player1, so the two never share a lane.
        player2 = new Player(gameScreen, mode, !mirrored, false, this.mode, this, p2Rng);
        players[0] = player1;
        players[1] = player2;
        // Modes 0 to 3 each choose a vehicle sprite; any other mode leaves vehicleSprite null.
        if (this.mode == 0) {
            vehicleSprite = gameScreen.getSprite(0);
        }
        else if (this.mode == 1) {
            vehicleSprite = gameScreen.getSprite(7);
        }
        else if (this.mode == 2) {
            vehicleSprite = gameScreen.getSprite(1);
        }
        else if (this.mode == 3) {
            vehicleSprite = gameScreen.getSprite(2);
        }
        flagSprite = gameScreen.getSprite(33);
        digit1 = gameScreen.getSprite(26);
        digit2 = gameScreen.getSprite(27);
        digit3 = gameScreen.getSprite(28);
        digit4 = gameScreen.getSprite(29);
        digit5 = gameScreen.getSprite(30);
        // (short)nextInt() % 3 lies in -2..2, so negating a negative value folds it into 0..2;
        // each value picks one set of track, background and scenery frames (the lane frame is 53
        // in all three).
        short colorIndex = (short)((short)gameScreen.random.nextInt() % 3);
        if (colorIndex < 0) {
            colorIndex = (short)-colorIndex;
        }
        if (colorIndex == 0) {
            carFrame = 52;
            roadFrame = 53;
            dirtFrame = 13;
            skyFrame = 8;
            cloudFrame = 9;
            hillFrame = 10;
        }
        else if (colorIndex == 1) {
            carFrame = 20;
            roadFrame = 53;
            dirtFrame = 15;
            skyFrame = 25;
            cloudFrame = 17;
            hillFrame = 12;
        }
        else if (colorIndex == 2) {
            carFrame = 21;
            roadFrame = 53;
            dirtFrame = 14;
            skyFrame = 24;
            cloudFrame = 16;
            hillFrame = 11;
        }
        trackTile = gameScreen.getSprite(carFrame);
        laneTile = gameScreen.getSprite(roadFrame);
        background = gameScreen.getSprite(dirtFrame);
        ground = gameScreen.getSprite(skyFrame);
        cloud = gameScreen.getSprite(cloudFrame);
        hill = gameScreen.getSprite(hillFrame);
        topBar = gameScreen.getSprite(55);
        bottomBar = gameScreen.getSprite(54);
        goSign = gameScreen.getSprite(43);
        checkpointSprite = gameScreen.getSprite(42);
        finishLine = gameScreen.getSprite(41);
        scrollY = 0;
        cameraOffset = 50;
    }

    public final void reset()
    {
        // Runs the two per-player checks and then has the screen release every sprite this
        // controller fetched.
        verifyPlayer(0);
        verifyPlayer(1);
        gameScreen.releaseAllSprites();
    }

    public final int getWinner()
    {
        return winner;
    }

    public final int getFinishTick()
    {
        return finishTick;
    }

    public final void pause()
    {
        if (!paused) {
            // Clearing the action and key bits keeps the same action 10 from being seen again by
            // the paused branch and resuming at once.
            gameScreen.action = 0;
            gameScreen.resetKeyBits();
            paused = true;
        }
    }

    public final void resume()
    {
        if (paused) {
            paused = false;
        }
    }

    public final int update()
    {
        if (paused) {
            // While paused, the frame draws only the pause text and soft keys: action 10 resumes
            // and action 11 sets done for the caller to leave the race.
            gameScreen.drawTextAligned(gameScreen.readString(905275), 0, true, 0, false, (gameScreen.screenHeight >> 1) - 8);
            gameScreen.setSoftKeys(gameScreen.readString(438331), gameScreen.readString(69691), true, 16777215, false);
            if (gameScreen.action == 10) {
                resume();
            }
            else if (gameScreen.action == 11) {
                done = true;
            }
        }
        else if (gameScreen.action == 10) {
            pause();
        }
        else {
            tickCount++;
            gameScreen.setSoftKeys(gameScreen.readString(897083), " ", true, 16777215, false);
            // Because nextState is consumed here, the stateChanged blocks in each case run only on
            // the first frame after a transition, which is where per-state setup lives.
            boolean stateChanged = nextState != 0;
            if (stateChanged) {
                currentState = nextState;
            }
            nextState = 0;
            switch (currentState) {
                default: {
                    break;
                }
                case 1: {
                    if (stateChanged) {
                        player1.realdist = 0;
                        player2.realdist = 0;
                        player1.reset();
                        player2.reset();
                        tick = 0;
                        // (short)nextInt() % 5 gives -4..4, so delay is 1..9 and startDelay
                        // becomes 49..57.
                        short delay = (short)((short)((short)gameScreen.random.nextInt() % 5) + 5);
                        startDelay = 58;
                        startDelay -= delay;
                        // Starting at -4 gives a few frames before the first lamp, which lights
                        // only once elapsed passes 5.
                        elapsed = -4;
                        reachedFinish = false;
                        stepCounter = 0;
                        // Resets the camera marker so the bars slide from the new race's first
                        // camera position.
                        cameraBase = -65536;
                    }
                    // With playerControlled the pre-start phase is skipped: both cars are placed
                    // at 60, or at the recorded start distance for replay players, and the race
                    // goes straight to the countdown.
                    if (playerControlled) {
                        player1.realdist = 60;
                        player2.realdist = 60;
                        if (playerTypes[0] >= 3) {
                            player1.realdist = replayData.cells[0].startDistance;
                        }
                        if (playerTypes[1] >= 3) {
                            player2.realdist = replayData.cells[1].startDistance;
                        }
                        nextState = 4;
                        // Same camera rule as the race view: distance / 86 + 50, so at distance 60
                        // the offset is 0 + 50 = 50, and at 860 it is 10 + 50 = 60.
                        short playerDist = (short)player1.getDistance();
                        playerDist /= (short)86;
                        playerDist += 50;
                        cameraOffset = playerDist;
                        scrollY = player1.getDistance() + (gameScreen.statusBarY - cameraOffset);
                        stepCounter = 0;
                    }
                    else {
                        // Pre-start phase with a fixed scroll of 120: holding key bit 2 raises
                        // player1's power and releasing it lowers it, while both cars creep
                        // forward.
                        scrollY = 120;
                        drawTrack();
                        player1.render(scrollY);
                        player2.render(scrollY);
                        bottomBar.draw(gameScreen.screenWidth - bottomBar.frameWidth, 0, 0, 0);
                        if ((gameScreen.latchKeyState() & 2) != 0) {
                            player1.adjustPower(true);
                        }
                        else {
                            player1.adjustPower(false);
                        }
                        player1.advanceDistance();
                        player2.advanceDistance();
                        // advance turns true once player2 has reached startDelay; player1 can only
                        // move on after that.
                        boolean advance = player2.reachedTarget(startDelay);
                        int playerDist = player1.getDistance();
                        if (playerDist > 20) {
                            topBar.draw(gameScreen.screenWidth - topBar.frameWidth, 2, 0, 0);
                        }
                        drawLines(MenuScreen.splitLines(gameScreen.readString(634939)), gameScreen.screenHeight - 40, 10);
                        drawNames();
                        if (playerDist > 40) {
                            topBar.draw(gameScreen.screenWidth - topBar.frameWidth, -6, 0, 0);
                            // Past distance 40, a power level of 0 with player2 ready moves on to
                            // state 2; if player1 instead passes 60 it costs a life and shows
                            // state 3.
                            if (player1.getPowerLevel() == 0 && advance) {
                                nextState = 2;
                            }
                            else if (playerDist > 60) {
                                // On the last life winner becomes 4 and the break leaves the
                                // switch at once, so the lower text block is not drawn that frame.
                                if (lives <= 1) {
                                    winner = 4;
                                    break;
                                }
                                nextState = 3;
                                --lives;
                            }
                        }
                        drawLines(MenuScreen.splitLines(gameScreen.readString(643131)), 1, 30);
                    }
                    break;
                }
                case 2: {
                    // Scrolls 3 pixels per frame until the view reaches the race camera position
                    // (offset 50), then starts the countdown.
                    if (scrollY < player1.getDistance() + (gameScreen.statusBarY - 50)) {
                        scrollY += 3;
                    }
                    else {
                        nextState = 4;
                    }
                    drawTrack();
                    player1.render(scrollY);
                    player2.render(scrollY);
                    // Text that splits into several lines is raised 30 pixels more so the block
                    // still fits above the bottom of the screen.
                    if (MenuScreen.splitLines(gameScreen.readString(372795)).length > 1) {
                        drawLines(MenuScreen.splitLines(gameScreen.readString(372795)), gameScreen.screenHeight - 60, 0);
                    }
                    else {
                        drawLines(MenuScreen.splitLines(gameScreen.readString(372795)), gameScreen.screenHeight - 30, 0);
                    }
                    bottomBar.draw(gameScreen.screenWidth - bottomBar.frameWidth, 0, 0, 0);
                    topBar.draw(gameScreen.screenWidth - topBar.frameWidth, 2, 0, 0);
                    topBar.draw(gameScreen.screenWidth - topBar.frameWidth, -6, 0, 0);
                    drawNames();
                    break;
                }
                case 3: {
                    drawTrack();
                    // Drawing the cars only on even frames makes them blink while the lost-life
                    // message is shown.
                    if ((gameScreen.frameCount & 0x1) == 0x0) {
                        player1.render(scrollY);
                        player2.render(scrollY);
                    }
                    bottomBar.draw(gameScreen.screenWidth - bottomBar.frameWidth, 0, 0, 0);
                    String num = Integer.toString(lives, 10);
                    drawLines(MenuScreen.splitLines(gameScreen.readString(651323)), gameScreen.screenHeight / 2, 0);
                    drawLines(MenuScreen.splitLines(gameScreen.readString(929851)), gameScreen.screenHeight / 2 + 30, 5);
                    drawLines(MenuScreen.splitLines(num), gameScreen.screenHeight / 2 + 30, (lives < 2) ? -45 : -50);
                    player1.advanceDistance();
                    player2.advanceDistance();
                    // Only player1's fall decides when to go back to state 1; player2's fall is
                    // still updated each frame.
                    if (player1.updateFall()) {
                        nextState = 1;
                    }
                    player2.updateFall();
                    break;
                }
                case 4: {
                    if (stateChanged) {
                        player1.reset();
                        player2.reset();
                    }
                    drawScene();
                    if (!countingDown) {
                        drawNames();
                    }
                    // A keyed player pressing action 5 before the race starts is a false start: it
                    // launches, costs a life (or ends the game with winner 4 on the last one) and
                    // blocks the move to state 5.
                    if (playerTypes[0] == 1 && gameScreen.action == 5) {
                        player1.launched = true;
                        if (lives <= 1) {
                            winner = 4;
                            break;
                        }
                        reachedFinish = true;
                        --lives;
                    }
                    ++elapsed;
                    // finishLimit was just set inside drawScene, so the check uses this frame's
                    // value: 20 in mode 0, otherwise 10.
                    if (elapsed > finishLimit && !reachedFinish) {
                        nextState = 5;
                        break;
                    }
                    break;
                }
                case 5: {
                    // Race setup runs once: the clock restarts at 0 and each player gets its
                    // launch threshold and replay or recording state.
                    if (stateChanged) {
                        tick = 0;
                        prepareRun(0);
                        prepareRun(1);
                    }
                    drawScene();
                    if (twoPlayer) {
                        drawNames();
                    }
                    stepPlayer(0);
                    stepPlayer(1);
                    checkMilestones(0);
                    checkMilestones(1);
                    // winner is set only once. If both finish in the same frame, the larger
                    // distance wins and a tie goes to player1; player2 alone wins only when
                    // playerControlled is off. finishTick takes the current tickCount.
                    if (winner == 0) {
                        if (player1.gameFinished || player2.gameFinished) {
                            if (player1.gameFinished && player2.gameFinished) {
                                winner = ((player1.getDistance() >= player2.getDistance()) ? 1 : 2);
                            }
                            else if (player1.gameFinished) {
                                winner = 1;
                            }
                            else if (player2.gameFinished && !playerControlled) {
                                winner = 2;
                            }
                            finishTick = tickCount;
                        }
                        // This test sits inside the winner == 0 block, so the sound and the
                        // 100-tick penalty apply only on the frame player1 first becomes the
                        // winner.
                        if (winner == 1) {
                            gameScreen.playSound(67);
                            if (penalize) {
                                finishTick -= 100;
                            }
                        }
                    }
                    if (winner != 0) {
                        // Runs each frame after a winner exists, but computeSpeed itself stores
                        // each player's speed only once.
                        computeSpeed(0);
                        computeSpeed(1);
                    }
                    ++elapsed;
                    ++tick;
                    break;
                }
            }
        }
        // Drawn in every frame of a replay session, paused or not.
        if (twoPlayer) {
            gameScreen.drawTextAligned("REPLAY", 0, true, 0, false, 36);
        }
        return 0;
    }

    private void prepareRun(int idx)
    {
        // Runs once per race when state 5 starts. A recording restarts its action count and saves
        // the distance the player starts from.
        players[idx].initZone();
        if (recordInputs[idx]) {
            replayData.cells[idx].startDistance = players[idx].realdist;
            replayData.cells[idx].count = 0;
        }
        if (playerTypes[idx] == 2) {
            // The random part is 0..3 and the stored phase is subtracted: random 2 with phase 1
            // gives a launch at tick 1, and phase 5 gives -3, clamped to tick 0.
            long randomPhase = (gameScreen.random.nextInt() & 0x3L) - replayData.phase;
            if (randomPhase < 0L) {
                randomPhase = 0L;
            }
            thresholds[idx] = randomPhase;
        }
        else if (playerTypes[idx] >= 3) {
            // Playback rewinds to the first recorded action and launches at the recorded tick.
            replayData.cells[idx].readIndex = 0;
            thresholds[idx] = replayData.cells[idx].launchTick;
        }
    }

    private void verifyPlayer(int idx)
    {
        if (recordInputs[idx]) {
        }
        if (playerTypes[idx] >= 3) {}
    }

    private void stepPlayer(int idx)
    {
        // Called once per tick in state 5 for each player. boosting and accelerating are cleared
        // first so only this tick's actions set them. Physics and distance advance every tick,
        // even before launch.
        Player p = players[idx];
        p.boosting = false;
        p.accelerating = false;
        // Before launch, a keyed player launches on action 5 and the others launch once tick
        // reaches their threshold. splits[0] keeps the launch tick, and a recording also keeps it
        // as launchTick.
        if (!p.launched) {
            if (playerTypes[idx] == 1) {
                if (gameScreen.action == 5) {
                    p.splits[0] = tick;
                    p.launched = true;
                    if (recordInputs[idx]) {
                        replayData.cells[idx].launchTick = tick;
                    }
                }
            }
            else if (tick >= thresholds[idx]) {
                if (recordInputs[idx]) {
                    replayData.cells[idx].launchTick = tick;
                }
                p.splits[0] = tick;
                p.launched = true;
            }
        }
        else if (p.getDistance() < 4284) {
            // Drifting more than 10 off centre costs 100 speed per tick, but speed never drops
            // below 1000 from this penalty.
            if ((playerTypes[idx] >= 1 || playerTypes[idx] >= 3) && (p.lateralOffset > 10 || p.lateralOffset < -10)) {
                p.speed -= 100;
                if (p.speed < 1000) {
                    p.speed = 1000;
                }
            }
            if (playerTypes[idx] == 1) {
                // Key mask 0x64 steers left and 0x188 steers right; each is recorded with the same
                // codes that replay later feeds back.
                if ((gameScreen.latchKeyState() & 0x64) != 0x0) {
                    if (recordInputs[idx]) {
                        replayData.cells[idx].record((byte)2, tick);
                    }
                    p.tiltLeft();
                }
                if ((gameScreen.latchKeyState() & 0x188) != 0x0) {
                    if (recordInputs[idx]) {
                        replayData.cells[idx].record((byte)3, tick);
                    }
                    p.tiltRight();
                }
                if ((gameScreen.latchKeyState() & 0x2) != 0x0) {
                    if (recordInputs[idx]) {
                        replayData.cells[idx].record((byte)4, tick);
                    }
                    p.boost();
                }
                // Certain player names unlock a distance boost
                if ((gameScreen.latchKeyState() & 0x1) != 0x0 && (gameScreen.playerName.equals("Amiga") || gameScreen.playerName.equals("DannyBoy"))) {
                    p.realdist += 4000;
                }
                // A gear change needs action 5 while not boosting and below gear 3, so at most
                // three changes come from this path.
                if (gameScreen.action == 5 && !p.boosting && p.gear < 3) {
                    if (recordInputs[idx]) {
                        replayData.cells[idx].record((byte)1, tick);
                    }
                    p.nextStage();
                }
            }
            else if (playerTypes[idx] == 2) {
                // The automatic driver changes gear once speed passes windowEnd plus offset.
                if ((p.type == 0 || p.type == 1) && p.speed > p.windowEnd + p.offset) {
                    if (recordInputs[idx]) {
                        replayData.cells[idx].record((byte)1, tick);
                    }
                    p.nextStage();
                }
            }
            else if (playerTypes[idx] >= 3) {
                // A replay can hold several actions for one tick, so the loop keeps draining them
                // until nextAction returns a code outside 1..4. The codes match the bytes passed
                // to record() for keyed input: 1 nextStage, 2 tiltLeft, 3 tiltRight, 4 boost.
                while (true) {
                switch (replayData.cells[idx].next(tick)) {
                    case 1: {
                        p.nextStage();
                        continue;
                    }
                    case 2: {
                        p.tiltLeft();
                        continue;
                    }
                    case 3: {
                        p.tiltRight();
                        continue;
                    }
                    case 4: {
                        p.boost();
                        continue;
                    }
                }
                    break;
                }
            }
            // Automatic players and type 4 steer back toward straight by one unit of angle per
            // tick.
            if (playerTypes[idx] == 2 || playerTypes[idx] == 4) {
                if (p.angle < 0) {
                    ++p.angle;
                }
                else if (p.angle > 0) {
                    --p.angle;
                }
            }
            p.accelerate();
        }
        else {
            // Past the finish the player stops accelerating and shows sparks while slowing.
            p.startSparks();
            p.relax();
        }
        p.updatePhysics();
        p.advanceDistance();
    }

    private void checkMilestones(int idx)
    {
        // Checks each tick for a crash and for the next split distance.
        Player p = players[idx];
        if (winner == 0 && playerTypes[idx] != 2 && playerTypes[idx] != 4 && p.crashed) {
            // Only keyed and replay players can crash out: a crash by player1 gives winner 4 and
            // one by player2 gives winner 1, with finishTick set 35 ticks back.
            winner = ((idx == 0) ? 4 : 1);
            finishTick = tickCount - 35;
            showMessage = true;
        }
        // Splits fill in order and at most one per call, since a later slot is tested only after
        // the earlier one is non-zero; the distances 192, 1056, 2112 and 3200 match the yellow
        // marks in drawTrack.
        if (p.splits[1] == 0) {
            if (p.getDistance() >= 192) {
                p.splits[1] = tick;
            }
        }
        else if (p.splits[2] == 0) {
            if (p.getDistance() >= 1056) {
                p.splits[2] = tick;
            }
        }
        else if (p.splits[3] == 0) {
            if (p.getDistance() >= 2112) {
                p.splits[3] = tick;
            }
        }
        else if (p.splits[4] == 0) {
            if (p.getDistance() >= 3200) {
                p.splits[4] = tick;
            }
        }
        else if (p.splits[5] == 0 && p.getDistance() > 4284) {
            p.gameFinished = true;
            p.splits[5] = tick;
        }
    }

    private void computeSpeed(int idx)
    {
        Player p = players[idx];
        // Computed once per player: finishSpeed stays non-zero afterwards. For power level 52
        // the speed is 104 + 13 + 4 = 121. For bank base 1, 2 or 4 it is scaled by 1000/622,
        // giving 194.
        if (p.finishSpeed == 0) {
            int speed = (short)p.getPowerLevel() * 2 + (short)p.getPowerLevel() / 4 + (short)p.getPowerLevel() / 13;
            if (gameScreen.getBankBase() == 1 || gameScreen.getBankBase() == 2 || gameScreen.getBankBase() == 4) {
                speed = speed * 1000 / 622;
            }
            p.finishSpeed = (short)speed;
        }
    }

    /**
     * Draws either the countdown view (before raceOver) or the race view with the moving camera,
     * and during the countdown also decides when state 4 hands back to state 1.
     */
    private void drawScene()
    {
        if (!raceOver) {
            if (countingDown) {
                int xOffset;
                ground.draw(0, gameScreen.screenHeight - ground.frameHeight, 0, mirrored ? 0 : 1);
                background.draw(0, 0, 0, 0);
                cloud.draw(0, 68, 0, mirrored ? 0 : 1);
                hill.draw(0, 113, 0, mirrored ? 0 : 1);
                // The vehicle rises 8 pixels per step, from y 130 at step 0 to y 90 at step 5; the
                // unmirrored side is drawn 20 pixels further right.
                if (mirrored) {
                    xOffset = 0;
                    vehicleSprite.draw(60, 130 - stepCounter * 8, stepCounter, 0);
                }
                else {
                    xOffset = 20;
                    vehicleSprite.draw(80, 130 - stepCounter * 8, stepCounter, 0);
                }
                // Steps 1 to 5 each show their own digit sprite, drawn twice with frames 1 and 0,
                // rising 5 pixels per step.
                switch (stepCounter) {
                    case 1: {
                        digit1.draw(68 + xOffset, 140 - stepCounter * 5, 1, 0);
                        digit1.draw(27 + xOffset, 140 - stepCounter * 5, 0, 0);
                        break;
                    }
                    case 2: {
                        digit2.draw(68 + xOffset, 140 - stepCounter * 5, 1, 0);
                        digit2.draw(27 + xOffset, 140 - stepCounter * 5, 0, 0);
                        break;
                    }
                    case 3: {
                        digit3.draw(68 + xOffset, 140 - stepCounter * 5, 1, 0);
                        digit3.draw(27 + xOffset, 140 - stepCounter * 5, 0, 0);
                        break;
                    }
                    case 4: {
                        digit4.draw(68 + xOffset, 140 - stepCounter * 5, 1, 0);
                        digit4.draw(27 + xOffset, 140 - stepCounter * 5, 0, 0);
                        break;
                    }
                    case 5: {
                        digit5.draw(68 + xOffset, 140 - stepCounter * 5, 1, 0);
                        digit5.draw(27 + xOffset, 140 - stepCounter * 5, 0, 0);
                        break;
                    }
                }
            }
            else {
                drawTrack();
                player2.render(scrollY);
                player1.render(scrollY);
                player1.drawGauge(scrollY);
            }
            bottomBar.draw(gameScreen.screenWidth - bottomBar.frameWidth, 0, 0, 0);
            topBar.draw(gameScreen.screenWidth - topBar.frameWidth, 2, 0, 0);
            topBar.draw(gameScreen.screenWidth - topBar.frameWidth, -6, 0, 0);
            // finishLimit is set here each frame, before update() compares it with elapsed.
            finishLimit = 10;
            if (mode == 0) {
                finishLimit = 20;
            }
            // Mode 0 lights one lamp at a time at elapsed 6..9, 11..14 and 16..19; other modes
            // light all three together at elapsed 6..9.
            if (mode == 0) {
                if (elapsed > 5 && elapsed < 10) {
                    checkpointSprite.draw(gameScreen.screenWidth - checkpointSprite.frameWidth, 2, 0, 0);
                }
                else if (elapsed > 10 && elapsed < 15) {
                    checkpointSprite.draw(gameScreen.screenWidth - checkpointSprite.frameWidth, 17, 0, 0);
                }
                else if (elapsed > 15 && elapsed < 20) {
                    checkpointSprite.draw(gameScreen.screenWidth - checkpointSprite.frameWidth, 32, 0, 0);
                }
            }
            else if (elapsed > 5 && elapsed < 10) {
                checkpointSprite.draw(gameScreen.screenWidth - checkpointSprite.frameWidth, 2, 0, 0);
                checkpointSprite.draw(gameScreen.screenWidth - checkpointSprite.frameWidth, 17, 0, 0);
                checkpointSprite.draw(gameScreen.screenWidth - checkpointSprite.frameWidth, 32, 0, 0);
            }
            if (elapsed > (int)finishLimit) {
                finishLine.draw(gameScreen.screenWidth - finishLine.frameWidth, 47, 0, 0);
            }
            if (!twoPlayer) {
                // Each tick counts as 92 ms, so tick 50 shows as 4600 ms, formatted "04.600".
                int timerValue = tick * 92;
                drawLines(new String[] { gameScreen.readString(692283), formatTime(timerValue) }, 1, 0);
            }
            if (countingDown) {
                if (elapsed > (int)finishLimit && !reachedFinish) {
                    drawLines(new String[] { gameScreen.readString(348219) }, gameScreen.screenWidth - 30, 0);
                }
                else {
                    String[] lines = MenuScreen.splitLines(gameScreen.readString(659515));
                    if (lines.length == 3) {
                        drawLines(lines, 30, 0);
                    }
                    else {
                        drawLines(lines, 50, 20);
                    }
                }
                // After launch stepCounter advances each frame; after a false start the message
                // shows until step 5 and then state 1 restarts, otherwise step 5 switches to the
                // race view.
                if (player1.launched) {
                    if (reachedFinish) {
                        if (stepCounter >= 5) {
                            nextState = 1;
                        }
                        else {
                            goSign.draw(gameScreen.screenWidth - goSign.frameWidth, 61, 0, 0);
                            drawLines(MenuScreen.splitLines(gameScreen.readString(553019)), gameScreen.screenHeight / 2, 0);
                            String num = Integer.toString(lives, 10);
                            if (lives < 2) {
                                drawLines(MenuScreen.splitLines(gameScreen.readString(929851)), gameScreen.screenHeight / 2 + 30, 5);
                                drawLines(MenuScreen.splitLines(num), gameScreen.screenHeight / 2 + 30, -45);
                            }
                            else {
                                drawLines(MenuScreen.splitLines(gameScreen.readString(921659)), gameScreen.screenHeight / 2 + 30, 5);
                                drawLines(MenuScreen.splitLines(num), gameScreen.screenHeight / 2 + 30, -50);
                            }
                        }
                    }
                    else if (stepCounter >= 5) {
                        raceOver = true;
                    }
                    ++stepCounter;
                }
            }
            else {
                if (elapsed > (int)finishLimit && !reachedFinish) {
                    if (!twoPlayer) {
                        drawLines(new String[] { gameScreen.readString(348219) }, gameScreen.screenHeight / 2, 0);
                    }
                }
                else if (!twoPlayer) {
                    drawLines(MenuScreen.splitLines(gameScreen.readString(659515)), 25, 0);
                }
                if (player1.launched) {
                    if (reachedFinish) {
                        if (stepCounter > 20) {
                            nextState = 1;
                        }
                        else {
                            goSign.draw(gameScreen.screenWidth - goSign.frameWidth, 61, 0, 0);
                            drawLines(MenuScreen.splitLines(gameScreen.readString(553019)), gameScreen.screenWidth - 30, 0);
                            String num = Integer.toString(lives, 10);
                            drawLines(MenuScreen.splitLines(gameScreen.readString(929851)), gameScreen.screenHeight / 2 + 20, 5);
                            // The count text moves to offset -45 with fewer than 2 lives and to 50
                            // otherwise.
                            drawLines(MenuScreen.splitLines(num), gameScreen.screenHeight / 2 + 20, (lives < 2) ? -45 : 50);
                        }
                    }
                    else {
                        raceOver = true;
                    }
                    ++stepCounter;
                }
            }
        }
        else {
            // The camera offset grows with distance until the finish, e.g. 4000 / 86 = 46, giving
            // 96, and stays fixed after 4284.
            if (player1.getDistance() < 4284) {
                short playerDist = (short)player1.getDistance();
                playerDist /= (short)86;
                playerDist += 50;
                cameraOffset = playerDist;
            }
            scrollY = player1.getDistance() + (gameScreen.statusBarY - cameraOffset);
            drawTrack();
            player2.render(scrollY);
            player1.render(scrollY);
            player1.drawGauge(scrollY);
            // On the first race-view frame cameraBase is captured, so cameraShift starts at 0 and
            // the start bars slide diagonally until the shift reaches the bar width.
            if (cameraBase == -65536) {
                cameraBase = scrollY;
            }
            int cameraShift = scrollY - cameraBase;
            if (cameraShift < bottomBar.frameWidth) {
                bottomBar.draw(gameScreen.screenWidth - bottomBar.frameWidth + cameraShift, 0 + cameraShift, 0, 0);
                topBar.draw(gameScreen.screenWidth - topBar.frameWidth + cameraShift, 2 + cameraShift, 0, 0);
                topBar.draw(gameScreen.screenWidth - topBar.frameWidth + cameraShift, -6 + cameraShift, 0, 0);
                finishLine.draw(gameScreen.screenWidth - finishLine.frameWidth + cameraShift, 47 + cameraShift, 0, 0);
                drawLines(new String[] { gameScreen.readString(348219) }, gameScreen.screenHeight / 2, 0);
            }
            int timerValue = tick * 92;
            // Once player1 has finished, the timer freezes at the finish split.
            if (player1.splits[5] != 0) {
                timerValue = player1.splits[5] * 92;
            }
            drawLines(new String[] { gameScreen.readString(692283), formatTime(timerValue) }, 1, 0);
        }
        // Set only by a crash in checkMilestones; the message then stays centred at y 100 in later
        // frames.
        if (showMessage) {
            gameScreen.drawText(gameScreen.readString(561211), (gameScreen.screenWidth - gameScreen.textWidth(0, gameScreen.readString(561211))) / 2, 100, 0, 0);
        }
    }

    private void drawNames()
    {
        // An empty player name is shown as "PLAYER". Each name is drawn 60 pixels below its car;
        // the x offset is measured from screen centre because drawLines centres text.
        String name = gameScreen.playerName.toUpperCase();
        if (name.length() == 0) {
            name = "PLAYER";
        }
        drawLines(new String[] { name }, player1.body.y + 60, player1.getCenterX() - gameScreen.screenWidth / 2);
        if (twoPlayer) {
            name = gameScreen.cpuName;
            drawLines(new String[] { name.toUpperCase() }, player2.body.y + 60, player2.getCenterX() - gameScreen.screenWidth / 2);
        }
    }

    public final void drawTrack()
    {
        Graphics g = gameScreen.graphics;
        // The track tile is drawn at offset - height and at offset, so two tiles fill the view as
        // scrollY wraps around the tile height.
        int offset = scrollY % trackTile.frameHeight;
        trackTile.draw(0, offset - trackTile.frameHeight, 0, 0);
        trackTile.draw(0, offset, 0, 0);
        gameScreen.applyClip();
        int x1;
        int x2;
        if (mirrored) {
            x1 = 4;
            x2 = 85;
        }
        else {
            x1 = gameScreen.screenWidth;
            // The lane tile sits 85 pixels plus its own width in from the right edge, mirroring x2
            // = 85 on the other side.
            x2 = gameScreen.screenWidth - 80 - 5 - laneTile.frameWidth;
        }
        g.setColor(214, 214, 214);
        g.drawLine(x1 - 4, 0, x1 - 4, gameScreen.screenHeight);
        g.drawLine(x1 - 3, 0, x1 - 3, gameScreen.screenHeight);
        g.setColor(57, 57, 57);
        g.drawLine(x1 - 2, 0, x1 - 2, gameScreen.screenHeight);
        g.setColor(99, 90, 99);
        g.drawLine(x1 - 1, 0, x1 - 1, gameScreen.screenHeight);
        g.drawLine(x1 - 0, 0, x1 - 0, gameScreen.screenHeight);
        laneTile.draw(x2, scrollY % laneTile.frameHeight - laneTile.frameHeight, 0, 0);
        // One more tile than statusBarY needs, plus the one drawn above, covers the area down to
        // the status bar at any scroll.
        int tiles = gameScreen.statusBarY / laneTile.frameHeight + 1;
        for (int i = 0; i < tiles; ++i) {
            laneTile.draw(x2, scrollY % laneTile.frameHeight + i * laneTile.frameHeight, 0, 0);
        }
        gameScreen.applyClip();
        g.setColor(255, 255, 255);
        // The start line is at distance 60 and is drawn only while it can still be on screen; the
        // finish line at 4284 appears once scrollY passes it.
        if (scrollY < gameScreen.screenHeight + 60) {
            g.drawLine(0, scrollY - 60, gameScreen.screenWidth, scrollY - 60);
            g.drawLine(0, scrollY - 60 - 1, gameScreen.screenWidth, scrollY - 60 - 1);
        }
        if (scrollY > 4284) {
            g.drawLine(0, scrollY - 4284, gameScreen.screenWidth, scrollY - 4284);
            g.drawLine(0, scrollY - 4284 - 1, gameScreen.screenWidth, scrollY - 4284 - 1);
        }
        g.setColor(255, 255, 99);
        x1 = gameScreen.screenWidth - 80 - 5 - laneTile.frameWidth + laneTile.frameWidth;
        x2 = x1 - laneTile.frameWidth - 14;
        if (mirrored) {
            x1 = 85 + laneTile.frameWidth;
            x2 = 71;
        }
        // Yellow ticks on both sides of the lane mark the split distances that checkMilestones
        // records.
        int y = scrollY - 192;
        g.drawLine(x1, y, x1 + 14, y);
        g.drawLine(x2, y, x2 + 14, y);
        y = scrollY - 1056;
        g.drawLine(x1, y, x1 + 14, y);
        g.drawLine(x2, y, x2 + 14, y);
        y = scrollY - 2112;
        g.drawLine(x1, y, x1 + 14, y);
        g.drawLine(x2, y, x2 + 14, y);
        y = scrollY - 3200;
        g.drawLine(x1, y, x1 + 14, y);
        g.drawLine(x2, y, x2 + 14, y);
    }

    public void drawLines(String[] lines, int y, int offset)
    {
        // lines must hold at least one string, since lines[0] is read before the loop.
        int count = lines.length;
        int maxWidth = gameScreen.textWidth(0, lines[0]);
        for (int i = 1; i < count; ++i) {
            if (maxWidth < gameScreen.textWidth(0, lines[i])) {
                maxWidth = gameScreen.textWidth(0, lines[i]);
            }
        }
        int lineHeight = gameScreen.textHeight(0);
        for (int i = 0; i < count; ++i) {
            // Each line is centred on its own width, moved by offset, and stacked one text height
            // apart from y.
            gameScreen.drawText(lines[i], gameScreen.screenWidth / 2 - gameScreen.textWidth(0, lines[i]) / 2 + offset, y + lineHeight * i, 0, 0);
        }
    }

    /**
     * Seconds are capped at 99 and padded to two digits, milliseconds padded on the left to three.
     * 1500 gives "01.500", 1012 gives "01.012".
     */
    public static String formatTime(int ms)
    {
        // With the cap, 120500 ms gives "99.500": seconds stop at 99 but the milliseconds part
        // still comes from the real value.
        int seconds = ms / 1000;
        int millis = ms - seconds * 1000;
        if (seconds > 99) {
            seconds = 99;
        }
        String result1 = new StringBuffer().append("").append(seconds).append(".").toString();
        if (seconds <= 9) {
            result1 = new StringBuffer().append("0").append(result1).toString();
        }
        // Adding 1000 and dropping the first digit pads milliseconds to three digits: 12 becomes
        // "1012", then "012".
        String result2 = new StringBuffer().append("").append(1000 + millis).toString().substring(1);
        String result = new StringBuffer().append(result1).append(result2).toString();
        return result;
    }

}
