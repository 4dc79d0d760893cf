/*
 * Runs the fixed-step loop and the platform glue. queueOp buffers input under a lock on
 * pendingOps, and consumeTick drains it into StateStack, runs as many 20 ms updates as elapsed
 * time owes (at most ten) and returns the pending redraw level. The same static state covers soft
 * keys, music and effects, random numbers and the saved progress record kept through MainCanvas.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameFlow {

  private static int[] pendingOps = new int[64];

  private static int pendingCount;

  private static Random random = new Random();

  private static int activeMode;

  private static int timeSpent;

  private static int timeLeft;

  private static int redrawLevel;

  private static boolean cheatOn;

  private static int[] softKeys = new int[3];

  private static int softKeyCount;

  private static int musicTrack;

  /**
   * Deadline set by discardInput; consumeTick drops ops queued before it passes, then clears it.
   */
  private static long discardInputUntil;

  public static long timeMillis()
  {
    return System.currentTimeMillis();
  }

  public static void requestFullRedraw()
  {
    redrawLevel = 2;
  }

  public static void requestPartialRedraw()
  {
    // Redraw levels only rise until consumeTick reads and resets them, so a request for 1 never
    // lowers a pending 2.
    if (redrawLevel < 1)
      redrawLevel = 1;
  }

  public static void copyArray(Object src, int srcPos, Object dest, int destPos, int length)
  {
    System.arraycopy(src, srcPos, dest, destPos, length);
  }

  public static void clearBytes(byte[] bytes, int from, int count)
  {
    for (int index = 0; index < count; index++)
      bytes[from + index] = 0;
  }

  public static int randomInt(int bound)
  {
    // Clearing the sign bit keeps the result between 0 and bound - 1; a bound of 0 throws
    // ArithmeticException.
    return (random.nextInt() & 0x7FFFFFFF) % bound;
  }

  public static void vibrate()
  {
    MainCanvas.vibrate(300);
  }

  public static void discardInput()
  {
    synchronized (pendingOps) {
      discardInputUntil = System.currentTimeMillis() + 10L;
      pendingCount = 0;
    }
  }

  public static void playEffect(int effect, boolean quiet)
  {
    // Effects play only when quiet is false and no music track is set.
    if (!quiet && musicTrack == 0)
      MainCanvas.playSound(ResourceTables.getDataAt(effect), 1);
  }

  public static void setMusic(int track)
  {
    if (track != musicTrack) {
      musicTrack = track;
      playMusic();
    }
  }

  protected static void playMusic() {
    if (musicTrack == 0)
      MainCanvas.resetSound();
    else
      MainCanvas.playSound(ResourceTables.getDataAt(musicTrack), -1);
  }

  public static byte[] loadGameData() {
    // The progress record is stored under the name gamedata0.
    return MainCanvas.readRecord((new StringBuffer()).append("gamedata").append(0).toString());
  }

  private static void saveGameData(byte[] data) {
    MainCanvas.writeRecord((new StringBuffer()).append("gamedata").append(0).toString(), data, 0);
  }

  public static void saveState() {
    if (!cheatOn)
      saveGameData(StateStack.serializeState());
  }

  public static void clearSavedData() {
    saveGameData(null);
  }

  public static void clearSoftKeys() {
    MainCanvas.clearSoftKeys();
    softKeyCount = 0;
  }

  public static void addSoftKey(int key) {
    // softKeys holds three entries; reset registers them again after it clears the canvas keys.
    softKeys[softKeyCount++] = key;
    MainCanvas.setSoftKey(key, 0);
  }

  public static int getScreenOffset() {
    return MainCanvas.getRowHeight() - 2;
  }

  public static boolean isCheatOn() {
    return cheatOn;
  }

  public static int consumeTick(int elapsedMs)
  {
    synchronized (pendingOps)
    {
      int code;
      int key;
      int kind;
      if (discardInputUntil > 0L)
      {
        if (System.currentTimeMillis() < discardInputUntil)
          pendingCount = 0;
        discardInputUntil = 0L;
      }

      // each queued op is four ints: flag, kind, key, code
      for (int index = 0; index < pendingCount; )
      {
        // queueOp always writes flag 0, so queued ops reach dispatchKey with their kind and mapped
        // code.
        int flag = pendingOps[index++];
        kind = pendingOps[index++];
        key = pendingOps[index++];
        code = pendingOps[index++];
        if (flag == 0)
          StateStack.dispatchKey(kind, code);
        else
          StateStack.dispatchAction(kind, key, code);
      }
      pendingCount = 0;
    }

    // timeLeft holds the time owed to updates: from 0 with 50 ms elapsed, it runs three 20 ms
    // steps and keeps 10 ms. After ten steps in one call, the rest of the debt is dropped.
    timeLeft -= elapsedMs;
    int attempts = 0;
    while (timeLeft < 0)
    {
      if (attempts++ == 10)
      {
        timeLeft = 0;
        break;
      }

      StateStack.updateFrame();
      timeLeft += 20;
      timeSpent += 20;
    }

    int result = redrawLevel;
    redrawLevel = 0;

    return result;
  }

  public static void render(Graphics graphics) {
    GraphicsUtil.fillBackground(graphics, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
    StateStack.drawFrame();
  }

  public static void queueOp(int key, int kind) {
    synchronized (pendingOps) {
      // The limit counts ints, so at most four ops (16 ints) wait between ticks; any more are
      // dropped.
      if (pendingCount < 16)
      {
        int code;
        // Kind 3 keeps the raw key as its code; other kinds are mapped by MainCanvas.
        if (kind == 3)
          code = key;
        else {
          code = MainCanvas.mapKeyCode(key);
        }
        pendingOps[pendingCount++] = 0;
        pendingOps[pendingCount++] = kind;
        pendingOps[pendingCount++] = key;
        pendingOps[pendingCount++] = code;
      }
    }
  }

  public static void requestRedraw() {
    redrawLevel = 2;
  }

  public static void resetView() {
    GraphicsUtil.setScreenSize(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
    ResourceTables.initTables();
  }

  public static void enableCheat() {
    cheatOn = true;
  }

  public static void setMode(int mode) {
    StateStack.loadModeResources(mode);
    // The mode is kept so the next reset runs it once through StateStack.handleCommand.
    activeMode = mode;
    ResourceTables.clearEntries();
  }

  public static void reset() {
    if (activeMode != 0) {
      StateStack.handleCommand(activeMode);
      activeMode = 0;
    }
    MainCanvas.clearSoftKeys();
    for ( int i = 0; i < softKeyCount; i++)
      MainCanvas.setSoftKey(softKeys[i], 0);
    timeLeft = 0;
    timeSpent = 0;
    redrawLevel = 0;
    // reset also clears the update debt and restarts the midlet's frame timing, so the next tick
    // starts from zero.
    GameMidlet.instance.resetTiming();
  }

  public static boolean hasPauseKey() {
    for ( int i = 0; i < softKeyCount; i++)
      if (softKeys[i] == 9)
        return true;
    return false;
  }
}
