/*
 * Checks the final ranking text of party play. Each case writes four lanes' player and score
 * values, sorts, shows mode 18 and reads the pending text by reflection. The test first walks to
 * the level map so the game is running.
 */
import javax.microedition.lcdui.Display;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PartyRankingTest {

	/** Final ranking text (state 18) for players on the given lanes with the given scores. */
	static String ranking(final int[] picture, final int[] scores) throws Exception {
		// The writes run through callSerially so they happen on the display thread; the sleep
		// gives the game time to build the text before it is read.
		Display.getDisplay(GameDriver.game).callSerially(new Runnable() {
			public void run() {
				for (int i = 0; i < 4; i++) {
					LayoutUtil.setValue(ProgressStore.tableRows[i], picture[i]);
					GameState.laneScores[i] = scores[i];
					ScreenRenderer.itemNames[i] = "P" + i;
				}
				ScreenRenderer.sortItems();
				ScreenRenderer.showMode(18);
			}
		});
		GameDriver.sleep(300);
		return (String) GameDriver.field(ScreenRenderer.class, "pendingText");
	}

	@Test
	public void highestScoreWinsAndEqualTopScoresDraw() throws Exception {
		GameDriver.start();
		GameDriver.toMainMenu();
		GameDriver.key(GameDriver.DOWN);
		GameDriver.toLevelMap();
		GameDriver.key(GameDriver.RIGHT);
		String draw = ResourceTables.getString(10);
		// Lane 1 has value 0 and holds no player; the top score 700 is on lane 2, so P2 fills
		// format string 11.
		assertEquals(LayoutUtil.formatString(11, "P2"), ranking(new int[] { 1, 0, 2, 3 }, new int[] { 300, 0, 700, 600 }));
		assertEquals(draw, ranking(new int[] { 1, 0, 2, 3 }, new int[] { 700, 0, 700, 300 }));
		// lanes without a player never rank, even above players with no points
		assertEquals(LayoutUtil.formatString(11, "P3"), ranking(new int[] { 0, 0, 1, 2 }, new int[] { 0, 0, 0, 1 }));
		assertEquals(draw, ranking(new int[] { 0, 0, 1, 2 }, new int[] { 0, 0, 0, 0 }));
	}
}
