import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PartyPlayTest {

	/** The player on buzz key 1/3/7/9 buzzes in and picks the right answer (slot 0) or a wrong one. */
	static void buzz(int key, boolean right) throws Exception {
		GameDriver.key(key);
		GameDriver.waitTop(15);
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitTop(16);
		// RIGHT moves through the answers until the focused slot is 0 for a right answer or not 0
		// for a wrong one.
		while ((LayoutUtil.getValue(GameState.hudSlots) == 0) != right) {
			GameDriver.key(GameDriver.RIGHT);
		}
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitTop(17);
		GameDriver.key(GameDriver.FIRE);
	}

	@Test
	public void twoPlayersBuzzInAnswerScoreAndAreRanked() throws Exception {
		GameDriver.start();
		GameDriver.toMainMenu();
		GameDriver.key(GameDriver.DOWN);
		GameDriver.toLevelMap();
		GameDriver.keys(GameDriver.RIGHT, GameDriver.FIRE); // level map: party mode
		GameDriver.waitTop(7);
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitTop(6);
		// players on keys 1 and 3 pick a picture each, then OK
		GameDriver.keys(GameDriver.RIGHT, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.SOFT_LEFT);
		GameDriver.waitTop(13);
		String[] names = ScreenRenderer.itemNames;
		assertTrue(names[0] != null && names[1] != null && !names[0].equals(names[1]));
		// Two players were chosen, so the third name stays null.
		assertNull(names[2]);

		// round 1: key 7 has no player; 1 answers wrong and is out, 3 answers right
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitTop(14);
		// Key 7 has no player, so the screen stays at 14.
		GameDriver.key(55);
		assertEquals(14, GameDriver.top());
		buzz(49, false);
		GameDriver.waitTop(14);
		assertEquals(2, GameState.stageIndex);
		buzz(51, true);
		GameDriver.waitTop(13);
		int score3 = GameState.laneScores[1];
		// A right answer after a wait scores more than 0 and less than 1000.
		assertTrue(score3 > 0 && score3 < 1000);
		assertEquals(0, GameState.laneScores[0]);

		// round 2: 3 buzzes and lets the answer time run out, 1 then answers right
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitTop(14);
		GameDriver.key(51);
		GameDriver.waitTop(15);
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitTop(17);
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitTop(14);
		assertEquals(1, GameState.stageIndex);
		buzz(49, true);
		GameDriver.waitTop(13);
		// Player 3 timed out, so their score is unchanged.
		assertEquals(score3, GameState.laneScores[1]);
		assertTrue(GameState.laneScores[0] > 0);

		// rounds 3-10: 1 answers right; then the final ranking names the winner
		for (int round = 3; round <= 10; round++) {
			assertEquals(round - 1, GameState.roundCount);
			GameDriver.key(GameDriver.FIRE);
			GameDriver.waitTop(14);
			buzz(49, true);
			// After round 10 the game goes to the ranking screen 18 instead of 13.
			GameDriver.waitTop(round < 10 ? 13 : 18);
		}
		assertEquals(score3, GameState.laneScores[1]);
		assertTrue(GameState.laneScores[0] > score3);
		// The ranking text names player 1, who scored more than player 3.
		assertEquals(LayoutUtil.formatString(11, names[0]), GameDriver.field(ScreenRenderer.class, "pendingText"));
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitTop(3);
	}
}
