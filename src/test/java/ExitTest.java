/*
 * Sends the right soft key on the main menu through the display thread and checks the MIDlet is
 * marked destroyed and the host has dropped its context.
 */
import javax.microedition.lcdui.Display;

import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ExitTest {

	@Test
	public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
		GameDriver.start();
		GameDriver.toMainMenu();
		final MainCanvas canvas = (MainCanvas) Display.getDisplay(GameDriver.game).getCurrent();
		Display.getDisplay(GameDriver.game).callSerially(new Runnable() {
			public void run() {
				canvas.keyPressed(GameDriver.SOFT_RIGHT);
			}
		});
		GameDriver.sleep(500);
		assertTrue(GameDriver.game.destroyed);
		assertNull("notifyDestroyed", org.microemu.MIDletBridge.getMIDletContext(GameDriver.game));
	}
}
