public final class LevelConfig {

  public static final int[] palette = { 7587105, 16737792, 183779, 16632322, 11734523 };

  private static int[] paletteAlt = { 4822528, 12861184, 37029, 12875264, 7471246 };

  public static final int[] keyCodes = { 49, 51, 55, 57 };

  public static final String[] keyLabels = { "1", "3", "7", "9" };

  private static int[] stageTargets = { 5, 10, 13 };

  private static int[] stageTimes = { 50, 100, 130 };

  private static int[] stageTargetsAlt = { 5, 12, 15 };

  public static int stageType;

  public static boolean timedStage;

  public static boolean stageActive;

  public static int timeLimit;

  public static int stageSelected;

  public static boolean scoreEnabled;

  public static int timeRemaining;

  public static int timeStart;

  public static int targetValue;

  public static int targetScore;

  public static int timeoutMs;

  public static boolean bonusEnabled;

  public static int extraDelay;

  public static boolean fastMode;

  public static int levelIndex;

  public static int spareCounter;

  public static int maxTime;

  public static int baseSpeed;

  public static int baseSpeedAlt;

  public static int[][] gridTable = LayoutUtil.newStore();

  public static boolean bonusRound;

  public static void startLevel(int level, int mode)
  {
    timedStage = false;
    scoreEnabled = true;
    bonusEnabled = false;
    extraDelay = 0;
    fastMode = false;
    stageSelected = 0;
    targetValue = 0;
    stageActive = true;
    timeoutMs = 20000;
    timeLimit = 0;
    bonusRound = false;
    baseSpeed = palette[level];
    baseSpeedAlt = paletteAlt[level];
    levelIndex = 0;
    stageType = -1;
    if (isChallengeMode(mode))
    {
      levelIndex = level - 2 + 1;

      stageSelected = 1;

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
        bonusEnabled = true;
        targetValue = 10;
        targetScore = 40000;
        timeoutMs = 30000;
        break;
      case 2:
        bonusEnabled = (mode >= 4);
        break;
      case 3:
        bonusEnabled = (mode >= 4);
        fastMode = true;
        break;
      case 4:
        bonusEnabled = (mode >= 4);
        extraDelay = (2048 + mode * 6144 / 10);
      }

      if (level >= 2) {
        int rawIndex;
        stageType = ((rawIndex = mode - 1) + (level - 2)) % 3;
        int group = rawIndex / 3;
        switch (stageType)
        {
        case 0:
          timedStage = false;
          targetScore = 20000;
          maxTime = 20000;
          targetValue = stageTargets[group];
          timeLimit = 0;
          scoreEnabled = true;
          timeStart = 0;
          timeRemaining = 0;

          break;
        case 1:
          timedStage = true;
          targetScore = 20000;
          maxTime = 20000 << 1;
          targetValue = 0;
          timeLimit = (stageTimes[group] * 1000);

          scoreEnabled = false;
          timeStart = 7000;
          timeRemaining = 7000;

          break;
        case 2:
          timedStage = true;
          targetScore = 100000;
          maxTime = 100000;
          targetValue = stageTargetsAlt[group];
          timeLimit = 0;
          scoreEnabled = false;
          timeStart = 7000;
          timeRemaining = 0;
        }
      }
    }

    LayoutUtil.fillSequence(gridTable, ResourceTables.getDrawingCount(levelIndex));
    LayoutUtil.shuffleItems(gridTable);
    updateLevel(level, mode, 1);
  }

  public static void updateLevel(int level, int mode, int count)
  {
    if (!timedStage)
      maxTime = targetScore;
    if (isChallengeMode(mode))
      targetScore = (LayoutUtil.max(3, computeBonus(5, count - 1)) * 1000);
    else if ((level == 0)) {
      targetScore = (LayoutUtil.max(3, computeBonus(3, count - 1)) * 1000);
      bonusEnabled = (count >= 30);
    }
  }

  private static int computeBonus(int percent, int amount)
  {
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
