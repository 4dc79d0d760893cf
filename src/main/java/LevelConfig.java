/**
 * Holds the current level's settings as static fields. startLevel resets them to defaults and
 * fills them either for challenge mode (mode 10) or for the normal modes by level and mode. It
 * then shuffles the drawing order and calls updateLevel, which recomputes the time allowance as
 * the round count grows. Colors, key codes and stage tables are fixed arrays indexed by level or
 * stage group.
 */
public final class LevelConfig {

  public static final int[] palette = { 7587105, 16737792, 183779, 16632322, 11734523 };

  private static int[] darkPalette = { 4822528, 12861184, 37029, 12875264, 7471246 };

  public static final int[] keyCodes = { 49, 51, 55, 57 };

  public static final String[] keyLabels = { "1", "3", "7", "9" };

  private static int[] stageTargets = { 5, 10, 13 };

  private static int[] stageTimes = { 50, 100, 130 };

  private static int[] stageTargetsAlt = { 5, 12, 15 };

  public static int stageType;

  public static boolean timedStage;

  public static boolean stageActive;

  public static int timeLimit;

  public static int answerMode;

  public static boolean scoreEnabled;

  public static int timeBonus;

  public static int timePenalty;

  public static int targetValue;

  public static int timeAllowance;

  public static int timeoutMs;

  public static boolean rotateDrawing;

  public static int shakeAmount;

  public static boolean lineFades;

  public static int levelIndex;

  public static int drawingId;

  public static int maxTime;

  public static int themeColor;

  public static int darkThemeColor;

  public static int[][] drawingQueue = LayoutUtil.newStore();

  public static boolean bonusRound;

  public static void startLevel(int level, int mode)
  {
    timedStage = false;
    scoreEnabled = true;
    rotateDrawing = false;
    shakeAmount = 0;
    lineFades = false;
    answerMode = 0;
    targetValue = 0;
    stageActive = true;
    timeoutMs = 20000;
    timeLimit = 0;
    bonusRound = false;
    themeColor = palette[level];
    darkThemeColor = darkPalette[level];
    levelIndex = 0;
    stageType = -1;
    if (isChallengeMode(mode))
    {
      // Challenge levels 2 to 4 use level index level - 1, answer mode 1, stage type 0 and targets
      // 11, 12 and 10.
      levelIndex = level - 2 + 1;

      answerMode = 1;

      switch (level) {
      case 2:
        targetValue = 11;
        break;
      case 3:
        targetValue = 12;
        break;
      case 4:
        targetValue = 10;
      }

      stageType = 0;
      bonusRound = true;
    } else {
      switch (level) {
      case 1:
        rotateDrawing = true;
        targetValue = 10;
        timeAllowance = 40000;
        timeoutMs = 30000;
        break;
      case 2:
        rotateDrawing = (mode >= 4);
        break;
      case 3:
        rotateDrawing = (mode >= 4);
        lineFades = true;
        break;
      case 4:
        rotateDrawing = (mode >= 4);
        // Shake grows with mode: mode 5 gives 2048 + 30720 / 10 = 5120.
        shakeAmount = (2048 + mode * 6144 / 10);
      }

      if (level >= 2) {
        int rawIndex;
        // Stage type cycles with mode and level, and group picks the table entry. Mode 5 at level
        // 3 gives raw index 4, type (4 + 1) % 3 = 2 and group 1, so a target of 12 and 100000 ms.
        // The tables hold groups 0 to 2, which covers modes 1 to 9.
        stageType = ((rawIndex = mode - 1) + (level - 2)) % 3;
        int group = rawIndex / 3;
        switch (stageType)
        {
        case 0:
          timedStage = false;
          timeAllowance = 20000;
          maxTime = 20000;
          targetValue = stageTargets[group];
          timeLimit = 0;
          scoreEnabled = true;
          timePenalty = 0;
          timeBonus = 0;

          break;
        case 1:
          timedStage = true;
          timeAllowance = 20000;
          maxTime = 20000 << 1;
          targetValue = 0;
          // Timed stages count down from stageTimes seconds (50 s for group 0) and allow twice the
          // usual maximum.
          timeLimit = (stageTimes[group] * 1000);

          scoreEnabled = false;
          timePenalty = 7000;
          timeBonus = 7000;

          break;
        case 2:
          timedStage = true;
          timeAllowance = 100000;
          maxTime = 100000;
          targetValue = stageTargetsAlt[group];
          timeLimit = 0;
          scoreEnabled = false;
          timePenalty = 7000;
          timeBonus = 0;
        }
      }
    }

    LayoutUtil.fillSequence(drawingQueue, ResourceTables.getDrawingCount(levelIndex));
    LayoutUtil.shuffleItems(drawingQueue);
    updateLevel(level, mode, 1);
  }

  public static void updateLevel(int level, int mode, int count)
  {
    // maxTime takes the allowance before it is recomputed below, so the order matters.
    if (!timedStage)
      maxTime = timeAllowance;
    if (isChallengeMode(mode))
      timeAllowance = (LayoutUtil.max(3, computeBonus(5, count - 1)) * 1000);
    else if ((level == 0)) {
      timeAllowance = (LayoutUtil.max(3, computeBonus(3, count - 1)) * 1000);
      rotateDrawing = (count >= 30);
    }
  }

  private static int computeBonus(int percent, int amount)
  {
    // Returns 20 times ((100 - percent) / 100) to the power of amount in fixed point, shifted down
    // to whole units; percent 5 with amount 0 gives 20, and each added round multiplies by 0.95.
    return LayoutUtil.shiftDown13(20 * LayoutUtil.fixedPow(LayoutUtil.toFixed(100 - percent) / 100, LayoutUtil.toFixed(amount)));
  }

  public static String getLevelLabel(int index, int mode)
  {
    if (isChallengeMode(mode) && index >= 2)
      return ResourceTables.getString(index + 79 - 2);
    return ResourceTables.getString(index + 40);
  }

  public static boolean isChallengeMode(int mode)
  {
    if (mode == 10)
      return true;

    return false;
  }
}
