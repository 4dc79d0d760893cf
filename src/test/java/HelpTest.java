
/*
 * Reaches the about screen and three help topics from the main menu, checking each text starts at
 * offset 0, scrolls down on two DOWN keys and back on UP, and that focus returns to item 5. A list
 * built directly then checks that text taller than the view scrolls its OK item into view.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpTest {

	/**
	 * Wraps the reflection exception so the helper fits until's BooleanSupplier lambdas.
	 */
	static int scroll() {
		try {
			return (Integer) GameDriver.field(GameDriver.game.map.activeMenu, "scrollOffset");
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
			// Moves the help menu's focus to the next topic.
			GameDriver.key(GameDriver.DOWN);
		}
		GameDriver.key(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(0);
		assertEquals(5, GameDriver.game.map.activeMenu.focusedIndex);
		// a text list taller than its view scrolls to its selectable item
		MenuList list = GameDriver.onDisplay(() -> {
			MenuList l = new MenuList();
			l.init(1, 2, 3); // wrapped text, as the help texts
			l.setItem(0, 1, MainCanvas.readString(90), null, 0);
			l.setItem(1, 0, "OK", null, 7);
			l.layout(MainCanvas.getScreenWidth(), 100);
			return l;
		});
		int[] items = (int[]) GameDriver.field(list, "itemLayout");
		// Entries 5 and 7 of itemLayout are item 1's top and height; subtracting scrollOffset
		// gives its place in the view.
		int top = items[5] - (Integer) GameDriver.field(list, "scrollOffset");
		assertEquals(1, list.focusedIndex);
		assertTrue("OK in view at " + top, top > 0 && top + items[7] <= (Integer) GameDriver.field(list, "viewHeight"));
	}
}
