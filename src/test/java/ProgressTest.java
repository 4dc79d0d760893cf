/*
 * Tests the static progress stores directly. Raising a mode's cap opens the next level and moves
 * the map to it, and a lower cap closes nothing. Intro marks fire once per range of levels. The
 * second test serializes, resets and reads the record back after its version byte.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Unlocking and the saved progress (ProgressStore, StateStack.serializeState), without the emulator. */
public class ProgressTest {

	@Test
	public void winningALevelOpensTheNextAndEachModeIntroShowsOnce() {
		ProgressStore.reset();
		// After reset modes 0 and 1 have cap 0 and modes 2 to 4 cap 1, so only level 1 of those
		// modes is open.
		assertArrayEquals(new int[] { 0, 0, 1, 1, 1 }, ProgressStore.levelCaps);
		LayoutUtil.setValue(ProgressStore.mainCounts, 2);
		LayoutUtil.setValue(ProgressStore.subCounts, 1);
		assertTrue(ProgressStore.canAdvance(2, 1) && !ProgressStore.canAdvance(2, 2));
		ProgressStore.raiseCap(2, 2);
		assertTrue(ProgressStore.canAdvance(2, 2));
		assertEquals(2, ProgressStore.getSubCounter()); // the map moves to the new level
		assertTrue(ProgressStore.isAtCap(2, 2) && !ProgressStore.isAtCap(2, 1) && !ProgressStore.isAtCap(0, 0));
		ProgressStore.raiseCap(2, 1); // replaying a level closes nothing
		assertEquals(2, ProgressStore.levelCaps[2]);
		ProgressStore.raiseCap(2, 11); // the challenge won: the mode is complete
		assertEquals(11, ProgressStore.levelCaps[2]);
		assertEquals(2, ProgressStore.getSubCounter());
		assertTrue(ProgressStore.markUnlock(2, 1) && ProgressStore.dirty);
		assertFalse(ProgressStore.markUnlock(2, 5)); // one intro for levels 1-9
		assertTrue(ProgressStore.markUnlock(2, 10) && ProgressStore.markUnlock(3, 1));
	}

	@Test
	public void theProgressRecordLoadsBackWhatWasSaved() {
		ProgressStore.reset();
		ProgressStore.levelCaps[3] = 4;
		ProgressStore.hitMatrix[3][2] = 1234;
		ProgressStore.missMatrix[4][10] = 7;
		ProgressStore.markUnlock(3, 1);
		byte[] record = StateStack.serializeState(); // what GameFlow.saveState writes as gamedata0
		assertEquals("version byte that StateStack.handleCommand(2) checks", 4, record[0]);
		ProgressStore.reset();
		Object[] in = LayoutUtil.newReader(record);
		// The version byte is read by hand, since load expects the reader placed just past it.
		LayoutUtil.readByte(in);
		ProgressStore.load(in);
		assertEquals(0, LayoutUtil.remaining(in));
		assertEquals(4, ProgressStore.levelCaps[3]);
		assertEquals(1234, ProgressStore.hitMatrix[3][2]);
		assertEquals(7, ProgressStore.missMatrix[4][10]);
		// A loaded record is not dirty, and the mark saved for mode 3 level 1 also covers level 2.
		assertFalse(ProgressStore.dirty || ProgressStore.markUnlock(3, 2));
	}
}
