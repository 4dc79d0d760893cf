// Test helper: starts DCDraw in MicroEmulator headless in this JVM (one start per JVM: surefire
// forks a JVM per test class), sends keys to the game's canvas on the display thread, and reads the
// flow state and what the program printed.
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import static org.junit.Assert.assertTrue;

final class GameDriver {

	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;

	static final ByteArrayOutputStream output = new ByteArrayOutputStream();

	static DCDraw game;

	/** Starts the game with the given JAD properties ("DCHOC-16: on" ...), fresh record store. */
	static DCDraw start(String... properties) throws Exception {
		// Output is captured with autoflush so tests can read what the game printed.
		System.setOut(new PrintStream(output, true));
		// The system class loader lets the tests read the same static fields the game runs with.
		String[] args = { "--usesystemclassloader", "DCDraw" };
		if (properties.length > 0) {
			File jad = File.createTempFile("dcdraw", ".jad");
			jad.deleteOnExit();
			FileWriter w = new FileWriter(jad);
			for (String p : properties) {
				w.write(p + "\n");
			}
			w.close();
			args = new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "DCDraw" };
		}
		org.microemu.app.Headless.main(args);
		game = (DCDraw) GameMidlet.instance;
		return game;
	}

	/** From the start: logo, sound question (yes), intro (skipped), trial intro, main menu. */
	static void toMainMenu() {
		waitState(7);
		key(FIRE);
		waitState(17);
		keys(FIRE, FIRE);
		waitState(20);
		key(SOFT_LEFT);
		waitState(0);
	}

	/** From the main menu with Play focused: Play, Play demo, the game's level map. */
	static void toLevelMap() throws Exception {
		key(FIRE);
		waitState(3);
		key(FIRE);
		waitState(23);
		waitTop(3);
	}

	/** The current flow state, or -1 while a change is pending. */
	static int state() {
		TileMap m = game.map;
		// While nextState is set, the current index is the old screen, so -1 is reported.
		return m == null || m.nextState != -1 ? -1 : m.currentIndex;
	}

	static void waitState(int state) {
		long end = System.currentTimeMillis() + 15000;
		// Polls every 20 ms for up to 15 s, then waits 100 ms more before returning.
		while (state() != state) {
			assertTrue("state " + state + " not reached, at " + state(), System.currentTimeMillis() < end);
			sleep(20);
		}
		sleep(100);
	}

	/** The game's own state inside flow screen 23 (top of StateStack), or -1. */
	static int top() throws Exception {
		// An empty StateStack gives -1.
		int depth = (Integer) field(StateStack.class, "stackDepth");
		return depth > 0 ? ((int[]) field(StateStack.class, "stateStack"))[depth - 1] : -1;
	}

	static void waitTop(int state) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (top() != state) {
			assertTrue("game state " + state + " not reached, at " + top(), System.currentTimeMillis() < end);
			sleep(20);
		}
		sleep(100);
	}

	/** Waits (up to 2 s) for what a key's event does on the next frames. */
	static void until(BooleanSupplier done) {
		// At most 100 polls of 20 ms each. A timeout returns quietly, and the caller's assertion
		// reports it.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			sleep(20);
		}
	}

	/** A field read by reflection: a static one when o is a Class. */
	static Object field(Object o, String name) throws Exception {
		Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// A static field is read with a null receiver.
		return f.get(o instanceof Class ? null : o);
	}

	/** Runs on the display thread, between the game's frames (they share the loaded container). */
	static <T> T onDisplay(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		Display.getDisplay(game).callSerially(task);
		// A failed call comes back as ExecutionException. No result within 5 s throws
		// TimeoutException.
		return task.get(5, TimeUnit.SECONDS);
	}

	/** Presses the keys in this order between two of the game's ticks (it waits on its key queue), then releases them. */
	static void pressInOneTick(final int... codes) throws Exception {
		final Object queue = field(GameFlow.class, "pendingOps");
		final MainCanvas canvas = (MainCanvas) Display.getDisplay(game).getCurrent();
		onDisplay(() -> {
			// Holding the queue's monitor keeps the game thread from taking the first key before
			// the rest are queued.
			synchronized (queue) {
				for (int code : codes) {
					canvas.keyPressed(code);
				}
			}
			return null;
		});
		sleep(80);
		onDisplay(() -> {
			for (int code : codes) {
				canvas.keyReleased(code);
			}
			return null;
		});
		sleep(120);
	}

	static void key(final int code) {
		final MainCanvas canvas = (MainCanvas) Display.getDisplay(game).getCurrent();
		Display.getDisplay(game).callSerially(new Runnable() {
			public void run() {
				canvas.keyPressed(code);
			}
		});
		// Each key stays down 80 ms, then 120 ms pass after the release, about 200 ms per key.
		sleep(80);
		Display.getDisplay(game).callSerially(new Runnable() {
			public void run() {
				canvas.keyReleased(code);
			}
		});
		sleep(120);
	}

	static void keys(int... codes) {
		for (int code : codes) {
			key(code);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
