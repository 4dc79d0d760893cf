import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SoloPlayTest {

	@Test
	public void winningAClassicLevelUnlocksTheNextAndTheProgressRecordLoadsBack() throws Exception {
		GameDriver.start();
		GameDriver.toMainMenu();
		GameDriver.key(GameDriver.DOWN); // main menu: Play
		GameDriver.toLevelMap();
		GameDriver.keys(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.DOWN); // Classic, level 1
		assertEquals(2, ProgressStore.getMainCounter());
		assertEquals(1, ProgressStore.getSubCounter());
		assertFalse("level 2 locked", ProgressStore.canAdvance(2, 2));
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitTop(7); // mode intro, first visit
		// Five rounds, which the loop below plays in full to win.
		assertEquals(5, LevelConfig.targetValue);
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitTop(9); // level card
		GameDriver.key(GameDriver.FIRE);
		for (int round = 1; round <= 5; round++) {
			GameDriver.waitTop(10);
			assertEquals(round, GameState.getRoundCount());
			// In round 1 it stops one slot past the answer, so the LEFT pressed in the same tick
			// must take effect before FIRE for the answer to be right.
			while (LayoutUtil.getValue(GameState.hudSlots) != (round == 1 ? 1 : 0)) { // slot 0 holds the right answer
				GameDriver.key(GameDriver.RIGHT);
			}
			if (round == 1) {
				GameDriver.pressInOneTick(GameDriver.LEFT, GameDriver.FIRE); // turned back to it, then answered
			} else {
				GameDriver.key(GameDriver.FIRE);
			}
			GameDriver.waitTop(11);
			// Only the fifth right answer wins the level.
			assertEquals(round == 5, GameState.isLevelWon());
			GameDriver.key(GameDriver.FIRE);
		}
		GameDriver.waitTop(12); // result
		assertTrue("score recorded", ProgressStore.hitMatrix[2][1] > 0);
		assertEquals("level 2 unlocked", 2, ProgressStore.levelCaps[2]);
		assertTrue(ProgressStore.canAdvance(2, 2) && ProgressStore.isAtCap(2, ProgressStore.getSubCounter()));
		// Once sorted, the first 100 entries must be 0 to 99, so none is lost or repeated.
		int[] queue = Arrays.copyOf(LevelConfig.drawingQueue[1], LayoutUtil.storeSize(LevelConfig.drawingQueue));
		Arrays.sort(queue);
		for (int i = 0; i < 100; i++) {
			assertEquals("each drawing stays queued once", i, queue[i]);
		}
		// the trial writes no progress record; a full game writes this one
		assertNull(MainCanvas.readRecord("gamedata0"));
		MainCanvas.writeRecord("gamedata0", StateStack.serializeState(), 1);
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitTop(3);
		GameDriver.key(GameDriver.SOFT_RIGHT); // back to the main menu
		GameDriver.waitState(0);
		// Lowering the cap in memory means the 2 checked below can only come from the loaded
		// record.
		ProgressStore.levelCaps[2] = 1;
		GameDriver.toLevelMap(); // Play loads record gamedata0, as after a restart
		assertEquals(2, ProgressStore.levelCaps[2]);
		assertTrue(ProgressStore.hitMatrix[2][1] > 0);
	}
}
