
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpTest {

	static int scroll() {
		try {
			return (Integer) GameDriver.field(GameDriver.game.map.activeLayer, "scrollOffset");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void helpAndAboutTextsAreReachedAndScrolled() throws Exception {
		GameDriver.start();
		GameDriver.toMainMenu();
		GameDriver.keys(GameDriver.UP, GameDriver.FIRE); // about
		GameDriver.waitState(1);
		GameDriver.key(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(0);
		GameDriver.keys(GameDriver.UP, GameDriver.FIRE); // help
		GameDriver.waitState(2);
		int[] topics = { 13, 15, 5 };
		for (int i = 0; i < 3; i++) {
			GameDriver.key(GameDriver.FIRE);
			GameDriver.waitState(topics[i]);
			assertEquals(0, scroll());
			GameDriver.keys(GameDriver.DOWN, GameDriver.DOWN);
			GameDriver.until(() -> scroll() > 0);
			int down = scroll();
			assertTrue("text " + topics[i] + " scrolls down", down > 0);
			GameDriver.key(GameDriver.UP);
			GameDriver.until(() -> scroll() < down);
			assertTrue("and up", scroll() < down);
			GameDriver.key(GameDriver.SOFT_RIGHT);
			GameDriver.waitState(2);
			GameDriver.key(GameDriver.DOWN);
		}
		GameDriver.key(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(0);
		assertEquals(5, GameDriver.game.map.activeLayer.focusedIndex);
	}
}
