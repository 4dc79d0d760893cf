
/*
 * Checks the settings record starts as 0, 3, 0, that lowering the volume and turning vibration on
 * in options are written to it on leaving, and that a new GameMenu restores both after they are
 * reset.
 */
import javax.microedition.lcdui.Display;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OptionsTest {

	@Test
	public void volumeAndVibrationAreSavedAndRestoredAtStart() throws Exception {
		GameDriver.start();
		GameDriver.toMainMenu();
		assertArrayEquals(new byte[] { 0, 3, 0 }, MainCanvas.readRecord("settings"));
		GameDriver.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.waitState(4);
		MenuList options = GameDriver.game.map.menus[4];
		assertEquals(1, options.focusedIndex);
		GameDriver.keys(GameDriver.DOWN, GameDriver.DOWN);
		assertEquals("volume, vibration and no language item (one language)", 1, options.focusedIndex);
		GameDriver.key(GameDriver.LEFT);
		GameDriver.until(() -> MainCanvas.getVolume() == 2);
		assertEquals(2, MainCanvas.getVolume());
		assertEquals("the test sound plays", 65758, GameDriver.field(MainCanvas.class, "soundId"));
		GameDriver.keys(GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.until(MainCanvas::isVibrateEnabled);
		assertTrue(MainCanvas.isVibrateEnabled());
		GameDriver.key(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(0);
		// Leaving options has written volume 2 and vibration on.
		assertArrayEquals(new byte[] { 0, 2, 1 }, MainCanvas.readRecord("settings"));
		// the next start reads them back (GameMenu is built at start)
		Display.getDisplay(GameDriver.game).callSerially(new Runnable() {
			public void run() {
				MainCanvas.setVolume(0);
				MainCanvas.setVibrateEnabled(false);
				new GameMenu(GameDriver.game);
			}
		});
		GameDriver.until(() -> MainCanvas.getVolume() == 2);
		assertEquals(2, MainCanvas.getVolume());
		assertTrue(MainCanvas.isVibrateEnabled());
	}
}
