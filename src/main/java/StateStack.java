/**
 * Keeps a stack of screen states and sends work to the top one: dispatchKey and dispatchAction
 * pass input, updateFrame runs one 20 ms step and drawFrame paints, each switching on the state
 * number. pushState, popState and replaceState change the stack, tell ScreenStateController which
 * state is now active and rebuild the soft keys. They raise reentryDepth meanwhile, so input,
 * updates and drawing asked for during the change do nothing. handleCommand starts a fresh stack
 * and can load the progress record, which serializeState writes with a leading byte of 4.
 */
public final class StateStack {

  private static int[] stateStack = new int[8];

  private static int stackDepth;

  /**
   * Zeroed on every stack change and raised by 20 per update, matching the update step.
   */
  private static int frameTimer;

  /**
   * One 1024-byte buffer serves both loading and saving the progress record.
   */
  private static Object[] recordBuffer = LayoutUtil.newByteBuffer(1024);

  private static int reentryDepth;

  public static final void loadModeResources(int mode)
  {
    switch (mode) {
    case 1:
      // Mode 1 loads block 1 and modes 2, 5 and 6 load block 3, each after resetting the tables;
      // other modes keep what is loaded.
      ResourceTables.resetTables();
      ResourceTables.loadBlock(1);
      break;
    case 2:
    case 5:
    case 6:
      ResourceTables.resetTables();
      ResourceTables.loadBlock(3);
      break;
    }
  }

  public static void handleCommand(int command)
  {
    switch (command) {
    // Command 5 leaves the stack unchanged; 6 and 1 start a new stack with state 2 or 1.
    case 5:
      break;
    case 6:
      clearStack();
      pushState(2);
      break;
    case 1:
      clearStack();
      pushState(1);
      break;
    case 2:
      clearStack();
      ProgressStore.reset();
      byte[] data;
      if ((data = GameFlow.loadGameData()) != null) {
        LayoutUtil.resetBuffer(recordBuffer);
        LayoutUtil.writeBytes(recordBuffer, data, data.length);
        LayoutUtil.flipBuffer(recordBuffer);
        // The record loads only if it is not empty and starts with 4; otherwise progress stays
        // reset, and the game still goes to state 2.
        if ((LayoutUtil.remaining(recordBuffer) != 0) && (LayoutUtil.readByte(recordBuffer) == 4)) {
          ProgressStore.load(recordBuffer);
        }
      }
      pushState(2);
      break;
    }
  }

  public static void refreshSoftKeys()
  {
    int state;
    if (stackDepth <= 0)
      return;

    // State 1 keeps whatever soft keys are set; states 2 and 8 clear them and add none.
    if ((state = stateStack[(stackDepth - 1)]) == 1) {
      return;
    }
    GameFlow.clearSoftKeys();
    switch (state) {
    case 2:
    case 8:
      return;
    case 3:
    case 4:
      GameFlow.addSoftKey(13);
      GameFlow.addSoftKey(0);
      break;
    case 5:
      GameFlow.addSoftKey(5);
      GameFlow.addSoftKey(0);
      break;
    case 6:
      // The left key shows 8 or 5 depending on whether the current item is selected; key 1 is
      // added only when there are two or more items.
      GameFlow.addSoftKey((ScreenRenderer.isCurrentSelected()) ? 8 : 5);
      if (ScreenRenderer.countItems() >= 2) {
        GameFlow.addSoftKey(1);
      }
      break;
    case 7:
      GameFlow.addSoftKey(5);
      GameFlow.addSoftKey(1);
      break;
    case 9:
    case 11:
    case 12:
    case 13:
    case 15:
    case 17:
    case 18:
      // Every state from 9 to 18 carries soft key 9, the key GameFlow.hasPauseKey looks for.
      GameFlow.addSoftKey(9);
      GameFlow.addSoftKey(1);
      break;
    case 10:
    case 16:
      GameFlow.addSoftKey(9);
      GameFlow.addSoftKey(0);
      break;
    case 14:
      GameFlow.addSoftKey(9);
    }
  }

  private static void clearStack() {
    stackDepth = 0;
    frameTimer = 0;
  }

  public static final void dispatchKey(int key, int action)
  {
    if ((stackDepth > 0) && (reentryDepth == 0))
      ScreenStateController.handleKeyEvent(stateStack[(stackDepth - 1)], key, action);
  }

  public static final void dispatchAction(int action, int arg, int unused)
  {
    if ((stackDepth > 0) && (reentryDepth == 0)) {
      int top = stateStack[(stackDepth - 1)];
      int current = action;
      int state = top;
      // Only state 1 reacts to actions: action 0 becomes the call dispatchKey would make for kind
      // 0 with code 53, and the key argument and other states are ignored.
      if (top == 1) {
        if (current == 0) {
          ScreenStateController.handleKeyEvent(state, 0, 53);
        }
        return;
      }
    }
  }

  public static final void updateFrame()
  {
    frameTimer += 20;
    if ((stackDepth > 0) && (reentryDepth == 0)) {
      int state;
      // State 1 runs only GameScene and skips the blink update the other states share.
      if ((state = stateStack[(stackDepth - 1)]) == 1) {
        GameScene.update();
        return;
      }
      ScreenLayout.updateBlink();
      switch (state) {
      case 10:
        GameBoard.update();
        GameState.update();
        // States 10 and 16 run the button ring until GameState goes idle, then move to 11 and 17,
        // which keep the same updates; 14 also ends in 17.
        if (GameState.isIdle())
          replaceState(11);
        break;
      case 11:
        GameBoard.update();
        GameState.update();
        break;
      case 16:
        GameBoard.update();
        GameState.updateEnergyMode();
        if (GameState.isIdle())
          replaceState(17);
        break;
      case 17:
        GameBoard.update();
        GameState.updateEnergyMode();
        break;
      case 14:
        GameState.update();
        if (GameState.isIdle())
          replaceState(17);
        break;
      case 15:
        GameState.updateEnergyMode();
        break;
      case 2:
        break;
      case 9:
        ScreenRenderer.updateScroll();
        break;
      case 4:
      case 5:
        GameGrid.clearCells();
        break;
      case 12:
        break;
      case 7:
        ScreenRenderer.updateScroll();
        break;
      case 6:
        ScreenRenderer.updateScroll();
        break;
      case 13:
        ScreenRenderer.updateScroll();
        break;
      case 3:
        PuzzleView.updateBoard();
      }
    }
  }

  public static final void drawFrame()
  {
    if ((stackDepth > 0) && (reentryDepth == 0)) {
      int state;
      if ((state = stateStack[(stackDepth - 1)]) == 1) {
        GameScene.render();
        return;
      }
      switch (state) {
      case 2:
        break;
      case 6:
        ScreenLayout.clearScreen(16737792);
        ScreenRenderer.drawItems();
        break;
      case 7:
        ScreenRenderer.drawCurrent();
        break;
      case 9:
        // Stage type 2 shows its time allowance and other stages show their time limit, both in
        // whole seconds, so a 50000 ms limit shows 50.
        ScreenRenderer.drawFrame((LevelConfig.stageType == 2 ? LevelConfig.timeAllowance : LevelConfig.timeLimit) / 1000, LevelConfig.targetValue, -1);
        break;
      case 10:
        GameState.drawTrack();
        ScreenLayout.drawProgressBar(GameState.displayedTime, LevelConfig.maxTime, LevelConfig.timeBonus > 0, false);
        GameBoard.draw(ScreenLayout.softkeyRect);
        GameState.drawHud();
        break;
      case 11:
        GameState.drawTrack();
        ScreenLayout.drawProgressBar(GameState.displayedTime, LevelConfig.maxTime, LevelConfig.timeBonus > 0, false);
        ScreenRenderer.drawPending(GameState.getDisplayedScore());
        GameState.drawHud();
        break;
      case 16:
        GameState.drawTrack();
        // State 16 shows energy against a fixed full value of 6000 instead of the stage time.
        ScreenLayout.drawProgressBar(GameState.energy, 6000, false, true);
        GameBoard.draw(ScreenLayout.softkeyRect);
        GameState.drawHud();
        break;
      case 17:
        GameState.drawTrack();
        ScreenLayout.drawProgressBar(GameState.displayedTime, LevelConfig.maxTime, LevelConfig.timeBonus > 0, false);
        ScreenRenderer.drawPending(GameState.getDisplayedScore());
        GameState.drawHud();
        break;
      case 14:
        GameState.drawTrack();
        ScreenLayout.drawProgressBar(GameState.displayedTime, LevelConfig.maxTime, LevelConfig.timeBonus > 0, false);
        ScreenRenderer.drawIcons();
        GameState.drawHud();
        break;
      case 15:
        GameState.drawTrack();
        ScreenLayout.drawProgressBar(GameState.displayedTime, LevelConfig.maxTime, LevelConfig.timeBonus > 0, false);
        ScreenRenderer.drawSelectedTitle();
        GameState.drawHud();
        break;
      case 5:
        break;
      case 13:
        ScreenRenderer.drawFrame(0, GameState.getRoundCount() + 1, -1);
        break;
      case 18:
        ScreenRenderer.drawFrame(0, 0, -1);
        break;
      case 4:
        break;
      case 3:
        PuzzleView.drawCells(); break;
      case 12:
        ScreenRenderer.drawStatusLine();
      }
    }
  }

  public static byte[] serializeState() {
    LayoutUtil.resetBuffer(recordBuffer);
    LayoutUtil.writeByte(recordBuffer, 4);
    ProgressStore.save(recordBuffer);
    LayoutUtil.flipBuffer(recordBuffer);
    // The array is sized to the bytes written, tag included, so the record carries no padding.
    byte[] data = new byte[LayoutUtil.remaining(recordBuffer)];
    LayoutUtil.readBytes(recordBuffer, data, 0, data.length);
    return data;
  }

  public static void pushState(int state)
  {
    reentryDepth += 1;
    // The stack holds eight entries, so the depth must be below 8 here; the new state is stored
    // before advanceState runs.
    stateStack[(stackDepth++)] = state;
    frameTimer = 0;
    ScreenStateController.advanceState(state, false);
    refreshSoftKeys();
    reentryDepth -= 1;
  }

  public static void popState()
  {
    reentryDepth += 1;
    stackDepth -= 1;
    frameTimer = 0;
    // Emptying the stack activates nothing and only asks for a full redraw; otherwise the state
    // below is re-entered with true.
    if (stackDepth == 0) {
      GameFlow.requestFullRedraw();
    } else {
      ScreenStateController.advanceState(stateStack[(stackDepth - 1)], true);
      refreshSoftKeys();
    }
    reentryDepth -= 1;
  }

  public static void replaceState(int state)
  {
    reentryDepth += 1;
    // Needs at least one state on the stack; the top is overwritten, so a later pop returns to the
    // state below it.
    stateStack[(stackDepth - 1)] = state;
    frameTimer = 0;
    ScreenStateController.advanceState(state, false);
    refreshSoftKeys();
    reentryDepth -= 1;
  }
}
