/*
 * Plays a level, pauses it with the right soft key and checks four things. The clock stands while
 * paused. Resume returns to play. The pause options change volume and vibration. The pause menu
 * leads to the level map and to the main menu, where the settings record holds the changed values.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PauseTest {

	/** Level map -> mode intro -> pre-level -> playing. */
	static void play() throws Exception {
		// Each FIRE press advances one screen; the bound of 8 presses fails the test instead of
		// looping forever when state 10 never comes.
		for (int i = 0; GameDriver.top() != 10; i++) {
			assertTrue("playing, at " + GameDriver.top(), i < 8);
			GameDriver.key(GameDriver.FIRE);
			GameDriver.sleep(300);
		}
	}

	@Test
	public void pauseMenuResumesSetsSoundGoesToLevelMapAndMainMenu() throws Exception {
		GameDriver.start();
		GameDriver.toMainMenu();
		GameDriver.key(GameDriver.DOWN);
		GameDriver.toLevelMap();
		play();
		GameDriver.key(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(11);
		int t = GameState.displayedTime;
		GameDriver.sleep(500);
		assertEquals("the game stands while paused", t, GameState.displayedTime);
		GameDriver.key(GameDriver.FIRE); // resume
		GameDriver.waitState(23);
		assertEquals(10, GameDriver.top());
		// After resume the displayed time may have dropped by less than 1500 but must not exceed
		// the paused value.
		assertTrue(GameState.displayedTime > t - 1500 && GameState.displayedTime <= t);
		// options: volume 3 -> 2, vibration on
		GameDriver.key(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(11);
		GameDriver.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.waitState(10);
		GameDriver.key(GameDriver.LEFT);
		GameDriver.until(() -> MainCanvas.getVolume() == 2);
		GameDriver.keys(GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.until(MainCanvas::isVibrateEnabled);
		assertEquals(2, MainCanvas.getVolume());
		assertTrue(MainCanvas.isVibrateEnabled());
		GameDriver.key(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(11);
		GameDriver.keys(GameDriver.UP, GameDriver.FIRE); // level map
		GameDriver.waitState(23);
		assertEquals(3, GameDriver.top());
		play();
		GameDriver.key(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(11);
		GameDriver.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE); // main menu (focus kept on level map)
		GameDriver.waitState(0);
		assertArrayEquals(new byte[] { 0, 2, 1 }, MainCanvas.readRecord("settings"));
	}
}
