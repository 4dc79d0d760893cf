/**
 * Runs a timed scene that draws a vector picture progressively and then closes it with a growing
 * colored band. initGame decodes resource 287 through PathRenderer into a shared buffer and hands
 * that buffer to PathDecoder. update eases the view toward cameraPos and advances the timer, and
 * render draws the picture up to a progress value taken from that timer. The timer drives each
 * phase: drawing runs until 25000, the band grows until 26500, and the state pops at 28500 or on a
 * second press of key 53.
 */
public final class GameScene {

    private static Object[] screenBuffer;
    private static int[] cameraPos = new int[2];
    private static int[] viewBounds = new int[4];
    private static int[] screenSize = new int[2];
    private static int[] tmpA = new int[4];
    private static int[] smoothPos = new int[2];
    private static int[] screenOffset = new int[2];
    private static int timer;

    public static void initGame() {
        Object[] os = LayoutUtil.newReader(ResourceTables.getBytes(287));
        screenBuffer = LayoutUtil.newByteBuffer(16384);
        // Amount 0 gives no jitter and rotation is off, so the picture is laid out at scale 440.
        // Flag false turns any mode-1 path into an empty record.
        PathRenderer.configure(false, 0);
        PathRenderer.setScale(440);
        PathRenderer.render(os, screenBuffer, false);
        PathDecoder.loadPath(screenBuffer, 0, 0);
        timer = 0;
        viewBounds[2] = 440;
        viewBounds[3] = 440;
        smoothPos[0] = 0;
        smoothPos[1] = 0;
        screenSize[0] = GraphicsUtil.getWidth();
        screenSize[1] = GraphicsUtil.getHeight();
    }

    public static void releaseBuffer() {
        screenBuffer = null;
    }

    public static void update() {
        tmpA[0] = cameraPos[0];
        tmpA[1] = cameraPos[1];
        tmpA[2] = 1;
        tmpA[3] = 1;
        LayoutUtil.mergeRanges(tmpA, viewBounds, screenSize, 13);
        // The position is shifted into 13-bit fixed point before easing and back down afterwards,
        // so smoothPos can move by fractions of a pixel on each update.
        tmpA[0] <<= 13;
        tmpA[1] <<= 13;
        LayoutUtil.approach(smoothPos, tmpA, 512, 128);
        screenOffset[0] = LayoutUtil.shiftDown13(smoothPos[0]);
        screenOffset[1] = LayoutUtil.shiftDown13(smoothPos[1]);
        // At 20 per update, the scene pops itself after 1425 updates.
        if((timer += 20) >= 28500) {
            StateStack.popState();
        }
    }

    public static void render() {
        GraphicsUtil.setColor(16777215);
        GraphicsUtil.fillScreen();
        int progress;
        if((progress = LayoutUtil.toFixed(timer) / 25000) > 8192) {
            progress = 8192;
        }
        PathDecoder.setOrigin(-screenOffset[0], -screenOffset[1]);
        // cameraPos is handed to drawRange here and read back in update; nothing else in this
        // class writes it.
        PathDecoder.drawRange(0, progress, cameraPos);
        if(timer >= 25000) {
            int fadeH;
            // The band height grows linearly over 1500 timer units. At 25750 it is half the screen
            // height, and the clip below centers it, so it starts a quarter of the way down.
            if((fadeH = (timer - 25000) * GraphicsUtil.getHeight() / 1500) > GraphicsUtil.getHeight()) {
                fadeH = GraphicsUtil.getHeight();
            }
            GraphicsUtil.setClip(0, GraphicsUtil.getHeight() - fadeH >> 1, GraphicsUtil.getWidth(), fadeH);
            GraphicsUtil.setColor(16737792);
            GraphicsUtil.fillScreen();
            LayoutUtil.drawAt(1, null, 0, 0, 4096, 4096);
            GraphicsUtil.setClip(0, 0, GraphicsUtil.getWidth(), GraphicsUtil.getHeight());
        }
    }

    public static void onKeyEvent(int i, int j) {
        // The first press jumps to the start of the closing band. A press while the band is
        // showing pops the state.
        if(i == 0 && j == 53) {
            if(timer < 25000) {
                timer = 25000;
            } else {
                StateStack.popState();
            }
        }
    }
}
