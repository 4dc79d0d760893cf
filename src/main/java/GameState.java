/**
 * Runs one drawing-guess level as a fixed 20 ms tick state machine held entirely in static fields.
 * A level starts with startGame. Each round then calls startRound, prepareRound and beginRound in
 * that order, so that the drawing, timer, reveal speed and answer slots are set before the path is
 * decoded and shown. While a round runs, update (or updateEnergyMode in the lane/energy variant)
 * is called every tick to reveal the path and count time down. onRoundResult or onLaneResult
 * reports each answer and moves the phase on. The draw and message methods read the same shared
 * fields, and every phase change is pushed to PuzzleView with the current score.
 */
public final class GameState {

    private static char[] timerChars;
    private static char[] scoreChars;
    private static char[] hintChars;
    public static int stageIndex;
    public static int[] laneScores = new int[11];
    public static int currentLane;
    public static int roundCount;
    private static int[] choiceSlots = new int[4];
    private static String statusText;
    private static Object[] savedState;
    private static Object[] bufferObjects = LayoutUtil.newByteBuffer(14000);
    private static int phase;
    private static boolean levelWon;
    private static int score;
    private static int displayedScore;
    private static int elapsedTime;
    private static int timeLeft;
    public static int displayedTime;
    private static int revealDuration;
    private static int visibleStart;
    private static int initialTime;
    private static int progress;
    private static int[] penTarget = new int[2];
    private static int[] penPos = new int[2];
    public static boolean running;
    public static int energy;
    private static boolean stateChanged;
    private static int frameTicks;
    public static int[] hudSlots = LayoutUtil.newCursor(0);

    /**
     * Must run before drawHud, which writes digits into these arrays in place.
     */
    public static void loadTemplates() {
        timerChars = ResourceTables.getString(94).toCharArray();
        scoreChars = ResourceTables.getString(93).toCharArray();
        hintChars = ResourceTables.getString(92).toCharArray();
    }

    public static final void startGame() {
        // Timed stages set timeLeft once here and carry it across rounds. Untimed stages refill it
        // in startRound.
        LevelConfig.startLevel(ProgressStore.getMainCounter(), ProgressStore.getSubCounter());
        phase = 0;
        score = 0;
        elapsedTime = 0;
        timeLeft = 0;
        roundCount = 0;
        running = true;
        if (LevelConfig.timedStage) {
            timeLeft = LevelConfig.timeAllowance;
        }
    }

    public static final void startRound() {
        // Level parameters are refreshed every round, so per-round values such as timeAllowance
        // can change as roundCount grows.
        roundCount++;
        LevelConfig.updateLevel(ProgressStore.getMainCounter(), ProgressStore.getSubCounter(), roundCount);
        if (!LevelConfig.timedStage) {
            timeLeft = LevelConfig.timeAllowance;
        }
        // Kept for onLaneResult, which scores by the fraction of this starting time that is left.
        initialTime = timeLeft;
        // Rotates the drawing queue: the head lane is taken for this round and reinserted at a
        // negative position. Bonus rounds always use -1; other rounds use -1 minus a random value
        // below half the queue size.
        int laneIndex = LayoutUtil.removeAt(LevelConfig.drawingQueue, 0);
        int insertPos = !LevelConfig.bonusRound ? -1 - GameFlow.randomInt(LayoutUtil.storeSize(LevelConfig.drawingQueue) >> 1) : -1;
        LayoutUtil.insertAt(LevelConfig.drawingQueue, insertPos, laneIndex);
        LevelConfig.drawingId = ResourceTables.getDrawingId(LevelConfig.levelIndex, laneIndex);
        PathRenderer.configure(LevelConfig.rotateDrawing, LevelConfig.shakeAmount);
        PathDecoder.resetTransform(false);
        int choiceCount = 0;
        switch (LevelConfig.answerMode) {
            case 0:
                choiceCount = 4;
                ResourceTables.pickAnswers(choiceSlots, LevelConfig.levelIndex, laneIndex, choiceCount);
                break;
            case 1:
                choiceCount = 2;
                ResourceTables.pickAnswers(choiceSlots, LevelConfig.levelIndex, laneIndex, choiceCount);
                // In the two-answer mode one picked answer becomes the statement text, and both
                // slots are then replaced by the fixed ids 13 and 14. Which position receives 13
                // follows the random pick.
                int pick = GameFlow.randomInt(2);
                statusText = ResourceTables.getString(choiceSlots[pick]);
                choiceSlots[pick] = 13;
                choiceSlots[pick ^ 1] = 14;
                break;
        }
        // Mode values other than 0 and 1 leave choiceCount at 0, so the board gets no choices.
        LayoutUtil.setCapacity(hudSlots, choiceCount);
        GameBoard.setup(choiceSlots, choiceCount);
    }

    public static final void prepareRound() {
        progress = 0x0;
        // Capping the reveal at the time left makes the drawing finish no later than the clock
        // runs out. For example, timeLeft 3000 and timeoutMs 5000 give a 3000 ms reveal.
        revealDuration = LayoutUtil.min(timeLeft, LevelConfig.timeoutMs);
        displayedTime = timeLeft;
        // Scores are eased in the same 13-bit fixed point used for progress, so the animated
        // counter moves smoothly between whole values.
        displayedScore = score << 13;
        frameTicks = 0;
        penPos[0] = 0;
        penPos[1] = 0;
    }

    public static final void beginRound() {
        savedState = LayoutUtil.newReader(ResourceTables.getBytes(LevelConfig.drawingId));
        PathRenderer.setScale(ScreenLayout.barWidth);
        PathRenderer.render(savedState, bufferObjects, true);
        // Centres the square drawing of side barWidth inside centerRect. The shift binds after the
        // subtraction, so with x 10, width 200 and barWidth 100, rx is 10 + 50 = 60.
        int rx = ScreenLayout.centerRect[0] + (ScreenLayout.centerRect[2] - ScreenLayout.barWidth >> 1);
        int ry = ScreenLayout.centerRect[1] + (ScreenLayout.centerRect[3] - ScreenLayout.barWidth >> 1);
        PathDecoder.loadPath(bufferObjects, rx, ry);
        phase = 1;
        // Only answer mode 1 gets a title. A null title makes drawHud show the timer or round
        // counter instead.
        String title = null;
        switch (LevelConfig.answerMode) {
            case 1:
                title = LayoutUtil.formatTwoValues(87, roundCount, LevelConfig.targetValue) + ' ' + LayoutUtil.formatString(85, statusText);
                break;
        }
        ScreenRenderer.setTitle(title);
        // Selects a random starting choice among the slots sized in startRound.
        LayoutUtil.setValue(hudSlots, GameFlow.randomInt(LayoutUtil.getCapacity(hudSlots)));
    }

    public static final void update() {
        int lastProgress = progress;
        frameTicks++;
        if (phase == 1) {
            // Each call stands for one 20 ms frame.
            elapsedTime += 20;
            timeLeft -= 20;
            if (revealDuration > 0) {
                // progress is fixed point with 13 fractional bits
                progress = progress + (20 << 13) / revealDuration;
            }
            // When lines fade, the visible part starts at half the current progress, so the start
            // of the path disappears behind the pen.
            visibleStart = LevelConfig.lineFades ? 1 * progress >> 1 : 0;
            // Running out of the overall level time limit ends the level as won (phase 11).
            // Running out of round time ends it as a timeout (phase 12).
            if (LevelConfig.timeLimit > 0 && elapsedTime >= LevelConfig.timeLimit) {
                setPhase(11);
            } else if (timeLeft <= 0) {
                setPhase(12);
            }
        } else {
            // Outside the drawing phase the path keeps easing to fully drawn, and the faded start
            // eases back to 0, so the whole picture is revealed.
            progress = LayoutUtil.approachValue(progress, 8 << 10, 32 << 4, 256);
            visibleStart = LayoutUtil.approachValue(visibleStart, 0, 32 << 4, 256);
        }
        displayedTime = LayoutUtil.approachValue(displayedTime, timeLeft, 32 << 4, 10);
        displayedScore = LayoutUtil.approachValue(displayedScore, score << 13, 32 << 4, 128);
        // 8 << 10 is 1.0 in 13-bit fixed point, which is the end of the path.
        if (progress > 8 << 10) {
            progress = 8 << 10;
        }
        // Tells drawTrack whether the pen moved this frame, which drives the sprite animation.
        stateChanged = lastProgress != progress;
    }

    public static final void resetEnergy() {
        // At 20 per tick this lasts 300 ticks, about 6 seconds, before updateEnergyMode fails the
        // lane.
        energy = 6000;
    }

    public static final void updateEnergyMode() {
        int lastProgress = progress;
        frameTicks++;
        if (phase == 1) {
            energy -= 1 * 20;
            if (energy <= 0) {
                setPhase(5);
            }
            // Indexes laneScores without a guard, so currentLane must be a valid lane (0 to 10)
            // while phase is 1.
            displayedScore = laneScores[currentLane] << 13;
        } else if (phase == 4) {
            progress = LayoutUtil.approachValue(progress, 8 << 10, 32 << 4, 256);
            visibleStart = LayoutUtil.approachValue(visibleStart, 0, 32 << 4, 256);
        }
        displayedTime = LayoutUtil.approachValue(displayedTime, timeLeft, 32 << 4, 10);
        if (currentLane >= 0) {
            displayedScore = LayoutUtil.approachValue(displayedScore, laneScores[currentLane] << 13, 32 << 4, 128);
        }
        stateChanged = lastProgress != progress;
    }

    /**
     * Phase 1 is the only drawing phase. 3 and 5 are failures, 4 is a won lane, 6 moves to the
     * next round, and 10 and above end the level.
     */
    public static final boolean isIdle() {
        return phase != 1;
    }

    public static final boolean isFinished() {
        return phase >= 10;
    }

    public static final boolean isLevelWon() {
        return levelWon;
    }

    public static final boolean isRoundWon() {
        return phase == 4;
    }

    public final static boolean isRoundFailed() {
        return phase == 3 || phase == 5;
    }

    public final static void onRoundResult(boolean result) {
        if (result) {
            if (LevelConfig.stageActive) {
                // The bonus rewards early guesses: ((8192 - progress) * 1000) >> 13. A guess at
                // half reveal (progress 4096) earns 500, and a guess before any reveal earns 1000.
                score += LayoutUtil.shiftDown13(((8 << 10) - progress) * 1000);
                if (!LevelConfig.timedStage) {
                    timeLeft = 0;
                }
            }
            // Reaching the target round count wins the level. Otherwise timed stages look up the
            // next round's parameters to add its time bonus.
            if (LevelConfig.targetValue > 0 && roundCount >= LevelConfig.targetValue) {
                setPhase(11);
            } else {
                if (LevelConfig.timedStage) {
                    LevelConfig.updateLevel(ProgressStore.getMainCounter(), ProgressStore.getSubCounter(), roundCount + 1);
                    timeLeft += LevelConfig.timeBonus;
                }
                setPhase(6);
            }
        } else if (LevelConfig.scoreEnabled) {
            setPhase(15);
        } else {
            timeLeft -= LevelConfig.timePenalty;
        }
    }

    public static final void onLaneResult(boolean result) {
        if (result) {
            setPhase(4);
            // Adds up to 1000 per lane in proportion to the time left. For example, 3000 left of
            // 6000 adds 500. initialTime must be non-zero, which startRound ensures only if
            // timeAllowance is.
            laneScores[currentLane] += timeLeft * 1000 / initialTime;
            timeLeft = 0;
        } else {
            setPhase(3);
        }
    }

    private static final void setPhase(int val) {
        // A timeout zeroes the clock so the displayed time eases to 0. Only phase 11 counts as a
        // win, and every change is reported to PuzzleView.
        switch (val) {
            case 12:
                timeLeft = 0;
                break;
        }
        phase = val;
        levelWon = val == 11;
        PuzzleView.markCell(ProgressStore.getMainCounter(), ProgressStore.getSubCounter(), score, roundCount, levelWon);
    }

    public static final void drawTrack() {
        ScreenLayout.clearScreen(ScreenLayout.backgroundColor);
        ScreenLayout.drawHighlight(ScreenLayout.centerRect, 4);
        // drawRange fills penTarget with the pen's position at the current progress. When the pen
        // is idle, the x target is replaced by a target from GraphicsUtil, measured relative to
        // the path origin.
        PathDecoder.drawRange(visibleStart, progress, penTarget);
        if (!stateChanged) {
            penTarget[0] = GraphicsUtil.getTargetX() - PathDecoder.getOriginX() + 4;
        }
        // Moved into 13-bit fixed point to match penPos.
        penTarget[0] <<= 13;
        penTarget[1] <<= 13;
        int carIndex;
        if (stateChanged) {
            // Changes frame every 256 ms. The values 0,1,2,3 are folded to 0,1,2,1 (3 becomes 2 +
            // (2 - 3) = 1), so the moving sprite ping-pongs between three frames starting at 160.
            carIndex = (int) GameFlow.timeMillis() >> 8 & 3;
            if (carIndex >= 2) {
                carIndex = 2 + (2 - carIndex);
            }
            carIndex += 160;
        } else {
            carIndex = 0 + 160;
        }
        // Eases the sprite once for each tick counted since the last draw, so its speed follows
        // game time rather than draw rate.
        while (frameTicks > 0) {
            frameTicks--;
            LayoutUtil.approach(penPos, penTarget, 1 << 10, ScreenLayout.barWidth << 7);
        }
        // The -4 offsets balance the +4 added to the idle x target.
        GraphicsUtil.drawSprite(carIndex, LayoutUtil.shiftDown13(penPos[0]) + PathDecoder.getOriginX() - 4, LayoutUtil.shiftDown13(penPos[1]) + PathDecoder.getOriginY() - 4);
    }

    public static final void drawHud() {
        if (ScreenRenderer.title != null) {
            ScreenRenderer.drawTitle();
        } else if (LevelConfig.timeLimit > 0) {
            // Rounds the remaining seconds up: 1500 ms left shows 2, and exactly 1000 ms shows 1.
            int val = (LevelConfig.timeLimit - elapsedTime + 1000 - 1) / 1000;
            // The template string is passed again as the pattern, so placeholder positions are
            // found even after earlier digits were written into the array.
            LayoutUtil.writeNumber(timerChars, ResourceTables.getString(94), '0', val, ' ');
            ScreenRenderer.drawCenteredChars(123, timerChars);
        } else {
            if (LevelConfig.targetValue > 0) {
                LayoutUtil.writeNumber(scoreChars, ResourceTables.getString(93), '0', roundCount, ' ');
                LayoutUtil.writeNumber(scoreChars, ResourceTables.getString(93), '1', LevelConfig.targetValue, ' ');
                ScreenRenderer.drawCenteredChars(124, scoreChars);
            } else {
                LayoutUtil.writeNumber(hintChars, ResourceTables.getString(92), '0', roundCount, ' ');
                ScreenRenderer.drawCenteredChars(124, hintChars);
            }
        }
    }

    public static final void showPhaseMessage() {
        String text = null;
        // Phases not listed give null, which clears any pending message.
        switch (phase) {
            case 3:
            case 7:
            case 15:
                text = ResourceTables.getString(6);
                break;
            case 6:
            case 4:
                text = ResourceTables.getString(2);
                break;
            case 12:
            case 5:
                text = ResourceTables.getString(96);
                break;
            case 11:
                text = ResourceTables.getString(9);
                break;
        }
        ScreenRenderer.setPendingText(text);
    }

    public final static int getRoundCount() {
        return roundCount;
    }

    public static final int getDisplayedScore() {
        int value = -1;
        // Returns -1 while no lane is selected, so callers can hide the score.
        if (currentLane >= 0) {
            value = displayedScore >> 13;
        }
        return value;
    }
}
