/**
 * Runs the game's screen-state machine. advanceState does the setup for a mode as it is entered,
 * and the returning flag changes or skips parts of that setup. handleKeyEvent turns each key event
 * into StateStack push, pop or replace calls, or hands it on to ScreenRenderer, GameBoard or
 * PuzzleView; both methods pass mode 1 whole to GameScene. GameState.running ties the two
 * together: key handlers set it before replacing into a later mode, and entering mode 10 or 14
 * starts and prepares a fresh round only when it is set, then clears it. stageIndex and
 * currentLane carry the lane choice across modes 14, 16 and 17.
 */
public final class ScreenStateController {
    public static void advanceState(int mode, boolean returning) {
        if (mode == 1) {
            GameScene.initGame();
            return;
        }

        // Every mode except 1 resets the scroll; updateLayout then picks music 1 or 0 and stays
        // false for modes 8 to 18 and for a mode 7 that skips ahead.
        ScreenLayout.scrollOffset = 0;
        boolean updateLayout = false;

        switch (mode) {
            case 2:
                // Returning to mode 2 only pops it; first entry lays out the screen, loads the
                // tables and labels, then pushes mode 3.
                if (returning) {
                    StateStack.popState();
                } else {
                    ScreenLayout.layoutScreen();
                    ScreenRenderer.initialize();
                    ResourceTables.loadDrawingTables();
                    PuzzleView.initLabels();
                    StateStack.pushState(3);
                }
                updateLayout = true;
                break;

            case 3:
                // The counts are zeroed only on first entry and kept on return.
                if (!returning) {
                    LayoutUtil.setValue(ProgressStore.mainCounts, 0);
                    LayoutUtil.setValue(ProgressStore.subCounts, 0);
                }
                PuzzleView.initLayout();
                updateLayout = true;
                break;

            case 4:
            case 5:
                updateLayout = true;
                break;

            case 6:
                if (!returning) {
                    ScreenRenderer.showMode(mode);
                }
                updateLayout = true;
                break;

            case 7:
                LevelConfig.startLevel(ProgressStore.getMainCounter(), ProgressStore.getSubCounter());
                // On first entry, if ProgressStore.markUnlock returns false, the level goes
                // straight to mode 6 (main counter 1) or mode 8. These are the same targets a
                // confirm key uses in mode 7, and the music stays 0.
                if (!returning && !ProgressStore.markUnlock(ProgressStore.getMainCounter(), ProgressStore.getSubCounter())) {
                    if (ProgressStore.getMainCounter() == 1) {
                        StateStack.replaceState(6);
                    } else {
                        StateStack.replaceState(8);
                    }
                    break;
                }
                ProgressStore.flushIfDirty();
                ScreenRenderer.showMode(mode);
                updateLayout = true;
                break;

            case 8:
                GameState.loadTemplates();
                GameState.startGame();
                ScreenLayout.setButtonTheme(ProgressStore.getMainCounter());
                // Row value minus one is the item index. A row at 0 or below leaves the name null
                // and the id 0, while a value of 3 gives item 2, string 30 and id 136. Lane scores
                // are cleared for all four lanes.
                if (ProgressStore.isModeActive()) {
                    for (int i = 0; i < 4; i++) {
                        int item = LayoutUtil.getValue(ProgressStore.tableRows[i]) - 1;
                        ScreenRenderer.itemNames[i] = (item >= 0) ? ResourceTables.getString(item + 28) : null;
                        ScreenRenderer.itemIds[i] = (item >= 0) ? item + 134 : 0;
                        GameState.laneScores[i] = 0;
                    }
                    StateStack.replaceState(13);
                } else {
                    StateStack.replaceState(9);
                }
                break;

            case 9:
                ScreenRenderer.showMode(mode);
                break;

            case 10:
                // A fresh round is started and prepared only when a key handler has set running;
                // otherwise only beginRound runs.
                if (GameState.running) {
                    GameState.startRound();
                    GameState.prepareRound();
                    GameState.running = false;
                }
                GameState.beginRound();
                ScreenRenderer.showMode(mode);
                break;

            case 11:
                GameState.showPhaseMessage();
                ScreenRenderer.setTitle(null);
                break;

            case 12:
                ScreenRenderer.layoutForMode(mode);
                if (GameState.isLevelWon()) {
                    GameFlow.playEffect(3, false);
                } else {
                    GameFlow.playEffect(7, false);
                }
                ProgressStore.flushIfDirty();
                break;

            case 13:
            case 18:
                for (int i = 0; i < 4; i++) {
                    int item = LayoutUtil.getValue(ProgressStore.tableRows[i]) - 1;
                    // Rows with an item show their lane score as text, and empty rows get null.
                    ScreenRenderer.itemDescriptions[i] = item >= 0 ? Integer.toString(GameState.laneScores[i]) : null;
                }
                ScreenRenderer.sortItems();
                ScreenRenderer.showMode(mode);
                break;

            case 14:
                if (GameState.running) {
                    GameState.startRound();
                    GameState.prepareRound();
                    // stageIndex becomes a mask of the lanes whose row value is above 0, so values
                    // 2, 0, 1, 0 give 0b0101 = 5; currentLane stays -1 until mode 14 picks a lane.
                    GameState.stageIndex = 0;
                    for (int i = 0; i < 4; i++) {
                        if (LayoutUtil.getValue(ProgressStore.tableRows[i]) > 0) {
                            GameState.stageIndex |= 1 << i;
                        }
                    }
                    GameState.running = false;
                }
                GameState.beginRound();
                GameState.currentLane = -1;
                ScreenRenderer.showMode(mode);
                break;

            case 15:
                ScreenRenderer.setTitle(ResourceTables.getString(90));
                break;

            case 16:
                ScreenRenderer.setTitle(null);
                GameState.beginRound();
                ScreenRenderer.showMode(mode);
                GameState.resetEnergy();
                break;

            case 17:
                GameState.showPhaseMessage();
                ScreenRenderer.setTitle(ResourceTables.getString(91));
                break;

            default:
                break;
        }

        GameFlow.setMusic(updateLayout ? 1 : 0);
        GameFlow.discardInput();
    }

    public static void handleKeyEvent(int mode, int type, int code) {
        if (mode == 1) {
            GameScene.onKeyEvent(type, code);
            return;
        }

        // fire is any type-0 event, and nav is a type-3 event with code 0, 1 or 19. Because &&
        // binds before ||, confirm is fire with code 53, or any nav.
        boolean fire = type == 0;
        boolean nav = type == 3 && (code == 1 || code == 0 || code == 19);
        boolean back = false;
        boolean confirm = fire && code == 53 || nav;

        // These type-3 codes act in every mode except 1, before the per-mode switch: code 9
        // redraws, and codes 5 and 13 pop.
        if (type == 3) {
            if (code == 9) {
                GameFlow.requestPartialRedraw();
                return;
            }
            if (code == 5 || code == 13) {
                StateStack.popState();
                return;
            }
        }

        switch (mode) {
            case 2:
            case 4:
            case 5:
                return;

            case 12:
            case 18:
                if (confirm) {
                    StateStack.popState();
                } else {
                    ScreenRenderer.updateState(mode, type, code);
                }
                return;

            case 3:
                if (PuzzleView.handleKey(type, code)) {
                    StateStack.pushState(7);
                }
                return;

            case 6:
                if (nav) {
                    StateStack.replaceState(8);
                } else {
                    ScreenRenderer.updateState(mode, type, code);
                }
                return;

            case 7:
                if (confirm) {
                    if (ProgressStore.getMainCounter() == 1) {
                        StateStack.replaceState(6);
                    } else {
                        StateStack.replaceState(8);
                    }
                } else {
                    ScreenRenderer.updateState(mode, type, code);
                }
                return;

            case 9:
                if (confirm) {
                    StateStack.replaceState(10);
                } else {
                    ScreenRenderer.updateState(mode, type, code);
                }
                return;

            case 10:
                // When GameBoard reports a result, back is true if hudSlots reads 0, and effect 5
                // plays. Otherwise blinkTimer is set to 8192 for ScreenLayout's red blend and the
                // phone vibrates.
                if (GameBoard.handleKey(type, code)) {
                    back = LayoutUtil.getValue(GameState.hudSlots) == 0;
                    GameState.onRoundResult(back);
                    if (back) {
                        GameFlow.playEffect(5, true);
                    } else {
                        ScreenLayout.blinkTimer = 8192;
                        GameFlow.vibrate();
                    }
                }
                return;

            case 11:
                if (!confirm) {
                    return;
                }
                // Confirm goes to results (mode 12) when finished; otherwise it sets running so
                // that mode 10 starts a fresh round.
                if (GameState.isFinished()) {
                    StateStack.replaceState(12);
                } else {
                    GameState.running = true;
                    StateStack.replaceState(10);
                }
                return;

            case 13:
                if (confirm) {
                    StateStack.replaceState(14);
                } else {
                    ScreenRenderer.updateState(mode, type, code);
                }
                return;

            case 14:
                if (fire) {
                    // The key's position in LevelConfig.keyCodes is the lane. It counts only if
                    // that lane's bit is still in stageIndex, so with mask 5 lane 1 is ignored.
                    int lane = LayoutUtil.indexOfInt(LevelConfig.keyCodes, code, -1, 0);
                    if (lane >= 0 && (GameState.stageIndex & (1 << lane)) != 0) {
                        GameState.currentLane = lane;
                        StateStack.replaceState(15);
                    }
                }
                return;

            case 15:
                if (confirm) {
                    StateStack.replaceState(16);
                }
                return;

            case 16:
                if (GameBoard.handleKey(type, code)) {
                    back = LayoutUtil.getValue(GameState.hudSlots) == 0;
                    GameState.onLaneResult(back);
                    if (back) {
                        GameFlow.playEffect(5, true);
                    } else {
                        ScreenLayout.blinkTimer = 8192;
                        GameFlow.vibrate();
                    }
                }
                return;

            case 17:
                if (!confirm) {
                    return;
                }
                // back picks mode 18 over 13 when the mode is active and enough rounds are done. A
                // failed round clears the current lane's bit, and if lanes are left play returns
                // to 14; for example, mask 5 losing lane 0 leaves 4. A win, a round that did not
                // fail, or running out of lanes sets running and moves on.
                back = ProgressStore.isModeActive() && GameState.roundCount >= LevelConfig.targetValue;
                if (GameState.isRoundWon() || !GameState.isRoundFailed()) {
                    nav = true;
                } else {
                    GameState.stageIndex &= ~(1 << GameState.currentLane);
                    nav = LayoutUtil.bitCount(GameState.stageIndex) == 0;
                }
                if (nav) {
                    GameState.running = true;
                    StateStack.replaceState(back ? 18 : 13);
                    return;
                }
                StateStack.replaceState(14);
                return;

            default:
                return;
        }
    }
}
