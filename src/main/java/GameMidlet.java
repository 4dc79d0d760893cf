/*
 * Runs the MIDlet lifecycle and a frame loop: Display.callSerially queues run, and run queues
 * itself again each pass until the app is paused or destroyed. Each pass measures the frame time
 * and smooths it over eight frames. It charges the frame against the controller's time limit, then
 * calls update, flushes keys and renders through MainCanvas. handleEvent gets 2 on the first run,
 * 1 on resume, 0 on pause, 3 on destroy and 5 when the time limit runs out.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet
  implements Runnable
{

  private long lastFrameTime;

  private int frameIndex;

  private int[] frameTimes;

  private int smoothedTime;

  private boolean started;

  private boolean initialized;

  protected boolean destroyed;

  private boolean forcedDestroy;

  private boolean paused;

  private boolean resumePending;

  private boolean repaintQueued;

  static GameMidlet instance;

  /**
   * When set, the next frame skips the time-limit charge; every frame clears it.
   */
  static boolean skipNextTick;

  protected GameMidlet()
  {
    instance = this;
    MainCanvas.setMidlet(this);
  }

  public void run()
  {
    try
    {

      // First pass only: frameTimes must exist before resetTiming fills it.
      if (!initialized) {
        frameTimes = new int[8];
        resetTiming();
        MainCanvas.initialize();
        handleEvent(2);
        initialized = true;
      }

      if (resumePending)
      {
        handleEvent(1);
        MainCanvas.flushKeys(1);
        paused = false;
        resumePending = false;
        MainCanvas.renderFrame();
      }

      if (!paused && !destroyed) {
        long now = System.currentTimeMillis();
        int elapsed = (int)(now - lastFrameTime);
        lastFrameTime = now;
        // smoothedTime is the sum of the eight stored times, each capped at 500 ms; swapping a 40
        // for a 900 ms frame gives 320 - 40 + 500 = 780, an average of 97.
        smoothedTime -= Math.min(frameTimes[frameIndex], 500);
        smoothedTime += Math.min(elapsed, 500);
        frameTimes[frameIndex] = elapsed;
        frameIndex = frameIndex + 1 & 7;
        int averageTime = smoothedTime >> 3;

        if (!skipNextTick)
        {
          DemoController controller = MainCanvas.getController();
          int prevIndex = frameIndex - 1;
          if (prevIndex < 0)
            prevIndex = 7;
          // frameIndex has already moved on, so prevIndex points at the time just recorded.
          int prevTime = frameTimes[prevIndex];
          DemoController ctrl = controller;
          if (controller.continueChosen && ctrl.timeLimitMs != 0) {
            ctrl.elapsedMs += prevTime;
            if (ctrl.elapsedMs > ctrl.timeLimitMs) {
              ctrl.menuIndex = 1;
              ctrl.continueChosen = false;
              instance.handleEvent(5);
            }
          }
        }
        skipNextTick = false;
        update(averageTime);
        MainCanvas.flushKeys(2);
        MainCanvas.renderFrame();
        MainCanvas.keepLightsOn();
      }
      Thread.yield();
	}catch (Exception ex) {
			// a failed frame is dropped; the loop is rescheduled below
	}
	finally {
      // Clearing repaintQueued when run is not queued again lets startApp queue it on resume.
      if (!destroyed && !paused)
        Display.getDisplay(this).callSerially(this);
      else {
        synchronized (this) {
          repaintQueued = false;
        }
      }
    }

    // A non-forced destroy ends here after the last pass, so handleEvent(3) runs before
    // notifyDestroyed.
    if (destroyed && !forcedDestroy)
    {
      MainCanvas.resetPlayer();
      MainCanvas.resetSound();
      handleEvent(3);
      notifyDestroyed();
    }
  }

  protected void destroyApp(boolean forced)
  {
    MainCanvas.resetPlayer();
    MainCanvas.resetSound();
    forcedDestroy = forced;
    destroyed = true;
    if (forced)
      handleEvent(3);
    else
      return;
  }

  protected void pauseApp()
  {
    if (!paused) {
      MainCanvas.stopSound();
      MainCanvas.resetPlayer();
      handleEvent(0);
      MainCanvas.flushKeys(0);
      paused = true;
    }
  }

  protected void startApp()
  {
    if (started && paused)
    {
      // Restarting the clock keeps the paused time out of the first resumed frame.
      lastFrameTime = System.currentTimeMillis();
      resumePending = true;

      synchronized (this) {
        if (paused && !repaintQueued) {
          repaintQueued = true;
          Display.getDisplay(this).callSerially(this);
        }
      }
    }
    else if (!started) {
      MainCanvas.setCanvasShown(true);

      synchronized (this) {
        if (!repaintQueued) {
          repaintQueued = true;
          Display.getDisplay(this).callSerially(this);
        }
      }

      started = true;
    }
  }

  public abstract void paint(Graphics graphics);

  public abstract void update(int frameTime);

  public abstract void onKeyEvent(int key, int type);

  public abstract void handleEvent(int event);

  protected final void resetTiming()
  {
    lastFrameTime = System.currentTimeMillis();
    frameIndex = 0;
    for ( int i = 0; i < 8; i++)
      frameTimes[i] = 40;
    // Eight frames of 40 ms give the starting sum of 320.
    smoothedTime = 320;
  }

  public static void setDisplay(Displayable displayable)
  {
    Display.getDisplay(instance).setCurrent(displayable);
  }

  public static boolean openUrl(String url) {
    boolean ok = true;
    try {
      instance.platformRequest(url);
      // After platformRequest succeeds, destroyApp(false) marks the app destroyed so the run loop
      // shuts it down; any exception returns false.
      instance.destroyApp(false);
    } catch (Exception ex) {
      ok = false;
    }

    return ok;
  }
}
