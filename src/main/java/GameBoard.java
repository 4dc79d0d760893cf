/**
 * Shows a ring of labelled buttons and runs its selection. setup measures the labels, and
 * handleKey moves or confirms the selection held in GameState.hudSlots. update eases the slide
 * offset and the press timers once per tick, and draw places the buttons on an ellipse and paints
 * them back to front with an arrow on each side. All state is static and shared, so setup must run
 * before draw, and each array holds four items.
 */
public final class GameBoard
{
  private static String[] labels = new String[4];
  private static int count;
  /**
   * Reused as a rectangle: setup sets [2] to the button width and [3] to the font height, while
   * draw rewrites [0] and [1] with each button's top-left corner before painting it.
   */
  private static int[] layout = new int[4];
  private static int offsetX;
  /**
   * Press timers per slot: confirm sets one to 8192, and update lowers it by 327 each call, so a
   * press lasts 26 updates.
   */
  private static int[] timers = new int[4];
  /**
   * Four ints per item: negated y, x, slot index and timer, so item k starts at k << 2.
   */
  private static int[] drawBuffer = new int[16];
  private static int[] sortScratch = new int[4];

  public static void setup(int[] ids, int count)
  {
    for (int i = 0; i < count; i++) {
      GameBoard.labels[i] = ResourceTables.getString(ids[i]);
      timers[i] = 0;
    }
    GameBoard.count = count;
    offsetX = 0;
    layout[3] = GraphicsUtil.fontHeight(1);
    layout[2] = 0;
    for (int i = 0; i < GameBoard.count; i++) {
      int width;
      if ((width = GraphicsUtil.textWidth(1, GameBoard.labels[i])) > layout[2])
        layout[2] = width;
    }
    // The button width is the widest label, capped at availableWidth() minus 42; with 150
    // available, a 120-wide label gives 108.
    int i = GraphicsUtil.availableWidth() - 42;
    if (layout[2] > i)
      layout[2] = i;
  }

  public static boolean handleKey(int action, int key) {
    if ((GameFlow.isCheatOn()) && (action == 0) && (key == 49))
    {
      LayoutUtil.setValue(GameState.hudSlots, 0);
      key = 53;
    }
    int isZero = action == 0 ? 1 : 0;
    // Confirm is key 53 on action 0, or key 0 or 1 on action 3; it starts the selected slot's
    // press timer and returns true, and every other input returns false.
    if ((isZero != 0 && (key == 53) ? 1 : 0) != 0 || (action == 3 && ((key == 1) || (key == 0)) ? 1 : 0) != 0) {
      timers[LayoutUtil.getValue(GameState.hudSlots)] = 8192;
      return true;
    }
    int dir;
    if ((isZero != 0) && ((dir = LayoutUtil.keyDirectionX(key)) != 0)) {
      LayoutUtil.advanceWrapping(GameState.hudSlots, dir);
      offsetX = (dir * 200);
      GameFlow.playEffect(4, true);
      ScreenLayout.resetScroll();
    }
    return false;
  }

  public static void update() {
    LayoutUtil.updateAccumulator(GameState.hudSlots);
    // Steps offsetX 20 toward zero and stops at 0 instead of crossing it: 200, 180, …, 20, 0.
    int next = offsetX - LayoutUtil.sign(offsetX) * 20;
    offsetX = offsetX * next < 0 ? 0 : next;
    for (int k = 0; k < 4; k++)
      if (timers[k] > 0) {
        timers[k] -= 327;
        if (timers[k] < 0)
          timers[k] = 0;
      }
  }

  public static void draw(int[] rect)
  {
    int ox = (rect[2] - layout[2] >> 1) - 6;
	int zeroVal = 0;
    int clampX = LayoutUtil.clampRange(ox, layout[2] >> 1, layout[2]);
    int oy = rect[3] - layout[3] >> 1;
	int zeroVal1 = 0;
    int clampY = LayoutUtil.clampRange(oy, layout[3] >> 1, layout[3]);
    int cx = rect[0] + (rect[2] >> 1);
    int cy = rect[1] + (rect[3] >> 1);
    // The start angle comes from count minus the selection accumulator, scaled into the 51470
    // period and divided by count; each item then adds 51470 / count, wrapping at 51470.
    int angle = LayoutUtil.mod(LayoutUtil.multiplyFixed(LayoutUtil.toFixed(count) - LayoutUtil.getAccumulator(GameState.hudSlots), 51470) / count, 51470);
    for (int k = 0; k < count; k++) {
      int cosv = LayoutUtil.fixedCos(angle);
      int dx = LayoutUtil.shiftDown13(clampX * LayoutUtil.fixedSin(angle));
      int dy = -LayoutUtil.shiftDown13(clampY * cosv);

      drawBuffer[(k << 2)] = (-(cy + dy));
      drawBuffer[((k << 2) + 1)] = (cx + dx);
      drawBuffer[((k << 2) + 2)] = k;
      drawBuffer[((k << 2) + 3)] = timers[k];
      if ((angle += 51470 / count) >= 51470) {
        angle -= 51470;
      }
    }
    // rows of four ints are sorted so the items further back are drawn first
    LayoutUtil.sortRows(drawBuffer, sortScratch, 0, count - 1);

    for (int k = 0; k < count; k++)
    {
      int base = k << 2;
      int slot = drawBuffer[(base + 2)];
      int x = drawBuffer[(base + 1)];
      int y = -drawBuffer[(base)];
      int timer = drawBuffer[(base + 3)];

      int lx = x - (layout[2] >> 1);
      int ly = y - (layout[3] >> 1);
      // A pressed button drops by (timer << 2) >> 13 pixels: 4 at 8192, falling to 0 as the timer
      // runs out.
      if (timer > 0) ly += (LayoutUtil.shiftDown13(timer << 2));

      layout[0] = lx;
      layout[1] = ly;

      boolean selected;
      ScreenLayout.drawButtonFrame((selected = slot == LayoutUtil.getValue(GameState.hudSlots)) ? ScreenLayout.selectedButtonImage : ScreenLayout.buttonImage, layout);
      int color = selected ? LevelConfig.darkThemeColor : 16777215;
      ScreenLayout.drawText(selected ? 3 : 1, labels[slot], layout, 4096, color, selected);
    }

    int textY = cy - clampY - 10;
    int textX = cx - (layout[2] >> 1) - 13 - 2 - 4;
    int leftIcon;
    // Arrow images are 178 plus an index: the left arrow uses 2 instead of 0 while offsetX is
    // negative, and the right uses 3 instead of 1 while it is positive, until update returns the
    // offset to zero.
    GraphicsUtil.drawImage((leftIcon = offsetX < 0 ? 2 : 0) + 178, textX, textY);
    int rightX = cx + (layout[2] >> 1) + 2 + 6;
    int rightIcon;
    GraphicsUtil.drawImage((rightIcon = offsetX > 0 ? 3 : 1) + 178, rightX, textY);
  }
}
