import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MoreGamesTest {

	/** Collects what MicroEmulator shows through org.microemu.app.ui.Message (platformRequest logs there). */
	static List<String> messages() {
		// Vector, because the emulator adds messages while the test reads the list.
		final List<String> list = new Vector<String>();
		// The listener is added before start so messages from startup are caught too. It is never
		// removed.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				list.add(text);
			}
		});
		return list;
	}

	/** Waits for the host's "handle the following URL" message and returns the URL. */
	static String requestedUrl(List<String> messages) {
		String prefix = "MIDlet requests that the device handle the following URL: ";
		// Up to 200 tries 25 ms apart, about 5 s. Null if the message never came.
		for (int i = 0; i < 200; i++, GameDriver.sleep(25)) {
			for (String m : messages) {
				if (m.startsWith(prefix)) {
					return m.substring(prefix.length());
				}
			}
		}
		return null;
	}

	/** Presses a key whose action ends the app (no release: the display is gone by then). */
	static void pressLast(final int code) {
		final MainCanvas canvas = (MainCanvas) Display.getDisplay(GameDriver.game).getCurrent();
		Display.getDisplay(GameDriver.game).callSerially(() -> canvas.keyPressed(code));
	}

	@Test
	public void linksScreenPagesWith4And6AndSelectHandsTheUrlToTheHost() throws Exception {
		List<String> messages = messages();
		GameDriver.start();
		GameDriver.toMainMenu();
		GameDriver.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.waitState(19);
		assertEquals(0, LinkMenu.focusIndex);
		GameDriver.key(GameDriver.RIGHT); // 6
		assertEquals(1, LinkMenu.focusIndex);
		// From 1, a first 4 goes to 0 and a second wraps to the last. Ending on 1 means two links.
		GameDriver.keys(GameDriver.LEFT, GameDriver.LEFT); // 4, 4: back to the first, then round to the last
		assertEquals(1, LinkMenu.focusIndex);
		// Selecting a link hands the URL to the host and ends the MIDlet.
		pressLast(GameDriver.SOFT_LEFT);
		assertEquals("http://127.0.0.1:8080/game2&aid=1086&clk=0&car=null&lng=en", requestedUrl(messages));
		assertTrue(GameDriver.game.destroyed);
	}
}
