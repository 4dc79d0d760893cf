/*
 * Starts the game with DCHOC-16 set to on, types 7 4 2 8 6 9 3 on the main menu and checks that
 * only the last digit raises the menu overlay, gone two seconds later. It then opens the level
 * map, moves to mode 4, level 10, and checks ProgressStore opened it and set both counters.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CheatTest {

	@Test
	public void codeOnTheMainMenuConfirmsAndOpensEveryLevel() throws Exception {
		GameDriver.start("DCHOC-16: on");
		GameDriver.toMainMenu();
		// Locked before the code.
		assertFalse(ProgressStore.canAdvance(4, 10));
		GameDriver.keys(55, 52, 50, 56, 54, 57); // 7 4 2 8 6 9
		Object menu = GameDriver.field(GameDriver.game, "menu");
		assertNull(GameDriver.field(menu, "overlay"));
		GameDriver.key(51); // 3
		assertNotNull(GameDriver.field(menu, "overlay")); // "Cheats on!"
		GameDriver.sleep(2000);
		assertNull(GameDriver.field(menu, "overlay"));
		GameDriver.keys(GameDriver.DOWN, GameDriver.FIRE, GameDriver.FIRE); // Play, Play demo
		GameDriver.waitState(23);
		GameDriver.waitTop(3); // level map
		for (int i = 0; i < 4; i++) {
			GameDriver.key(GameDriver.RIGHT);
		}
		for (int i = 0; i < 10; i++) {
			GameDriver.key(GameDriver.DOWN);
		}
		assertEquals(10, ProgressStore.getSubCounter());
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitTop(7); // mode intro of the last level of the last mode
		assertTrue(ProgressStore.canAdvance(4, 10));
		assertEquals(4, ProgressStore.getMainCounter());
		assertEquals(10, ProgressStore.getSubCounter());
	}
}
