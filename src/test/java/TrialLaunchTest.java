/*
 * Starts a headless emulator with a temporary JAD that sets DCHOC-12 to 1, plays the first launch
 * to the trial screen and exits. It then relaunches on the same emulator and checks that the trial
 * screen opens on the expired entry with buy and exit keys. The helpers reach the running instance
 * through MIDletBridge and reflection, never through the test's static references.
 */
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Launches past DCHOC-12: the game is started twice on one emulator (one record store), each time
 * as the host starts a MIDlet from its jar: in its own class loader, with fresh statics. The
 * launched game's objects are read by reflection.
 */
public class TrialLaunchTest {

	static MIDlet game() {
		return MIDletBridge.getCurrentMIDlet();
	}

	static Object demo() throws Exception {
		// The class is loaded from the MIDlet's class loader and called statically, so the
		// controller returned belongs to the launched game.
		Method m = game().getClass().getClassLoader().loadClass("MainCanvas").getDeclaredMethod("getController");
		m.setAccessible(true);
		return m.invoke(null);
	}

	static void waitState(int state) throws Exception {
		for (int i = 0; i < 500; i++, GameDriver.sleep(20)) {
			// A state counts as reached only when map has no pending change and shows the wanted
			// index; polling gives up after 500 tries of 20 ms, about ten seconds.
			Object map = game().getClass().getName().equals("DCDraw") ? GameDriver.field(game(), "map") : null;
			if (map != null && (Integer) GameDriver.field(map, "nextState") == -1 && (Integer) GameDriver.field(map, "currentIndex") == state) {
				GameDriver.sleep(100);
				return;
			}
		}
		throw new AssertionError("state " + state + " not reached");
	}

	static void key(int code) throws Exception {
		for (String event : new String[] { "keyPressed", "keyReleased" }) {
			// Once the current MIDlet is no longer DCDraw the press has closed the game, so the
			// release is skipped.
			if (!game().getClass().getName().equals("DCDraw")) {
				return; // the key ended the game
			}
			final Object canvas = Display.getDisplay(game()).getCurrent();
			// Each event is invoked directly on the current canvas on the display thread, with 150
			// ms after it so the game handles it before the next one.
			final Method m = canvas.getClass().getDeclaredMethod(event, int.class);
			m.setAccessible(true);
			Display.getDisplay(game()).callSerially(() -> {
				try {
					m.invoke(canvas, code);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			GameDriver.sleep(150);
		}
	}

	/** Up to the trial screen: logo, sound question (yes), intro (skipped), trial screen 20. */
	static Object toTrialScreen() throws Exception {
		waitState(7);
		key(GameDriver.FIRE);
		waitState(17);
		key(GameDriver.FIRE);
		key(GameDriver.FIRE);
		waitState(20);
		return demo();
	}

	static String text(Object demo) throws Exception {
		return String.join(" ", ((String[][]) GameDriver.field(GameDriver.field(demo, "currentMenu"), "itemTextLines"))[1]);
	}

	@Test
	public void pastTheLaunchCountTheGameOpensOnTheExpiredScreen() throws Exception {
		File jad = File.createTempFile("dcdraw", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("DCHOC-12: 1\n");
		w.close();
		org.microemu.app.Headless.main(new String[] { "--propertiesjad", jad.getPath(), "DCDraw" });
		Object demo = toTrialScreen();
		assertEquals(0, GameDriver.field(demo, "menuIndex"));
		assertEquals("This is a demo version. Plays left: 1", text(demo));
		key(GameDriver.SOFT_LEFT);
		waitState(0);
		key(GameDriver.SOFT_RIGHT); // exit
		// Waits up to two seconds for the exit to replace the current MIDlet before relaunching.
		for (int i = 0; i < 100 && game().getClass().getName().equals("DCDraw"); i++) {
			GameDriver.sleep(20);
		}
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true); // second launch
		demo = toTrialScreen();
		assertEquals(2, GameDriver.field(demo, "launchCount"));
		assertEquals(1, GameDriver.field(demo, "menuIndex"));
		assertTrue(text(demo).startsWith("The demo has expired. Select Buy"));
		assertArrayEquals(new int[] { 24, 6 }, (int[]) GameDriver.field(GameDriver.field(demo, "currentMenu"), "softKeyCodes"));
	}
}
