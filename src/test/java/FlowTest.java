import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FlowTest {

	static int history() {
		return GameDriver.game.map.historyLen;
	}

	@Test
	public void branchesUnrecordedStatesBackAndHistory() throws Exception {
		GameDriver.start();
		GameDriver.waitState(7); // logo, branch 26: language known (one), first-run language passed over
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitState(17);
		GameDriver.keys(GameDriver.FIRE, GameDriver.FIRE); // -2: the screen's first event, branch 27: demo
		GameDriver.waitState(20);
		assertEquals("logo, sound question and intro are not recorded", 0, history());
		// This map is built on the display thread and no state has been entered in it. Its event
		// goes straight to its target.
		TileMap fresh = GameDriver.onDisplay(() -> new TileMap(196608, (GameMenu) GameDriver.field(GameDriver.game, "menu")));
		fresh.handleInput(18); // an event before any state was entered: on to its target, branch 26
		assertEquals(26, fresh.nextState);
		GameDriver.key(GameDriver.SOFT_LEFT);
		GameDriver.waitState(0);
		GameDriver.keys(GameDriver.DOWN, GameDriver.FIRE); // play menu
		GameDriver.waitState(3);
		// History counts recorded states: 0 at the main menu, 1 at the play menu, 2 at the
		// question.
		assertEquals(1, history());
		GameDriver.keys(GameDriver.DOWN, GameDriver.FIRE); // reset progress?
		GameDriver.waitState(6);
		assertEquals(2, history());
		// Going back to the top of the history removes that entry, so the count drops back to 1.
		GameDriver.key(GameDriver.FIRE); // yes: event 14 goes to 3, the top of the history
		GameDriver.waitState(3);
		assertEquals(1, history());
		// The play menu keeps the focus it had before the question.
		assertEquals("focus kept", 1, GameDriver.game.map.activeMenu.focusedIndex);
		GameDriver.key(GameDriver.SOFT_RIGHT); // -3
		GameDriver.waitState(0);
		assertEquals(0, history());
		assertEquals(1, GameDriver.game.map.activeMenu.focusedIndex);
	}
}
