/*
 * Starts the game with DCHOC-11 set to 2 and opens the get-full-game screen, then leaves it. Time
 * spent in menus does not count as play time, while playing does, until the play-time screen
 * appears. Choosing buy there requests the buy address and destroys the MIDlet.
 */
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TrialTest {

	@Test
	public void playTimeRunsOutOnTheExpiredScreenAndBuyShowsTheLastMessage() throws Exception {
		// The messages list is taken before start so the later buy request is captured for
		// requestedUrl.
		List<String> messages = MoreGamesTest.messages();
		GameDriver.start("DCHOC-11: 2");
		GameDriver.toMainMenu();
		DemoController demo = MainCanvas.getController();
		GameDriver.key(GameDriver.FIRE); // "Get full game"
		GameDriver.waitState(22);
		assertEquals(2, demo.menuIndex);
		assertEquals("Thanks for playing! Get the full game now.", TrialLaunchTest.text(demo));
		assertArrayEquals(new int[] { 24, 5 }, demo.currentMenu.softKeyCodes); // buy, back
		GameDriver.key(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(0);
		GameDriver.sleep(2500); // time in menus is not play time
		assertEquals(0, GameDriver.state());
		assertTrue(demo.elapsedMs < 500); // only the frames of state changes count
		GameDriver.keys(GameDriver.DOWN, GameDriver.FIRE, GameDriver.FIRE); // Play, Play demo
		GameDriver.waitState(23);
		GameDriver.keys(GameDriver.FIRE, GameDriver.FIRE); // level map, mode intro
		GameDriver.waitState(21);
		assertTrue(demo.elapsedMs > 2000);
		assertEquals(1, demo.menuIndex);
		assertTrue(TrialLaunchTest.text(demo).startsWith("Your play time is up. Select Buy"));
		assertArrayEquals(new int[] { 24, 6 }, demo.currentMenu.softKeyCodes); // buy, exit
		// pressLast sends the soft key to the current screen, which ends the game, so the usual
		// driver key helper is not used.
		MoreGamesTest.pressLast(GameDriver.SOFT_LEFT);
		assertEquals("http://127.0.0.1:8080/buy", MoreGamesTest.requestedUrl(messages));
		assertTrue(GameDriver.game.destroyed);
	}
}
