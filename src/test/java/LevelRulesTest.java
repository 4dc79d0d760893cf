import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Level setup per mode (LevelConfig) and the scoring of a round (GameState), without the emulator. */
public class LevelRulesTest {

	/**
	 * Progress is reset every time, so each case starts with only this mode and level set.
	 */
	static void play(int mode, int level) {
		ProgressStore.reset();
		LayoutUtil.setValue(ProgressStore.mainCounts, mode);
		LayoutUtil.setValue(ProgressStore.subCounts, level);
		GameState.startGame();
		GameState.prepareRound();
	}

	@Test
	public void eachModeAndLevelSetsItsGoalClockAndCostOfAWrongAnswer() {
		play(2, 1); // 5 drawings, 20 s each, a wrong answer ends the game
		assertEquals(0, LevelConfig.stageType);
		assertEquals(5, LevelConfig.targetValue);
		assertEquals(20000, LevelConfig.timeAllowance);
		assertTrue(LevelConfig.scoreEnabled && !LevelConfig.timedStage);
		play(2, 2); // as many as you can in 50 s; a wrong answer costs 7 s, a right one gives 7 s
		assertEquals(1, LevelConfig.stageType);
		assertEquals(50000, LevelConfig.timeLimit);
		assertTrue(!LevelConfig.scoreEnabled && LevelConfig.timedStage);
		assertEquals(7000, LevelConfig.timePenalty);
		assertEquals(7000, LevelConfig.timeBonus);
		play(2, 3); // 5 drawings on a 100 s clock, a wrong answer costs 7 s
		assertEquals(2, LevelConfig.stageType);
		assertEquals(5, LevelConfig.targetValue);
		assertEquals(100000, LevelConfig.timeAllowance);
		assertEquals(0, LevelConfig.timeBonus);
		play(2, 4); // the next group of three: more drawings, bonus strokes
		assertEquals(10, LevelConfig.targetValue);
		assertTrue(LevelConfig.rotateDrawing);
		play(3, 1); // the next mode starts one step further in the cycle
		assertEquals(1, LevelConfig.stageType);
		assertTrue(LevelConfig.lineFades);
		play(2, 10); // challenge: 11 drawings of its own group, yes/no answers
		assertEquals(1, LevelConfig.answerMode);
		assertEquals(11, LevelConfig.targetValue);
		// The challenge queue holds exactly the 11 drawings of the goal.
		assertEquals(11, LayoutUtil.storeSize(LevelConfig.drawingQueue));
		play(0, 0); // marathon: no goal, 100 drawings, the clock shrinks round by round
		assertEquals(0, LevelConfig.targetValue);
		assertEquals(100, LayoutUtil.storeSize(LevelConfig.drawingQueue));
		assertEquals(20000, LevelConfig.timeAllowance);
		// Passing round 30 shrinks the clock below 20 s and turns on rotation.
		LevelConfig.updateLevel(0, 0, 30);
		assertTrue(LevelConfig.timeAllowance < 20000 && LevelConfig.rotateDrawing);
	}

	@Test
	public void rightAnswersScoreAndWinAtTheGoalWrongOnesEndTheGameOrCostTime() {
		play(2, 1);
		GameState.onRoundResult(true); // answered at once: 1000 points, next round
		assertTrue(GameState.isIdle() && !GameState.isFinished());
		GameState.prepareRound();
		// The score shows only after the next prepareRound.
		assertEquals(1000, GameState.getDisplayedScore());
		assertEquals(1000, ProgressStore.hitMatrix[2][1]);
		// roundCount is set directly so this answer is the 5th without playing four rounds.
		GameState.roundCount = 5;
		GameState.onRoundResult(true); // the 5th: level won, the next one opens
		assertTrue(GameState.isFinished() && GameState.isLevelWon());
		// Winning level 1 of mode 2 raises its cap from 1 to 2. Losing, below, leaves it at 1.
		assertEquals(2, ProgressStore.levelCaps[2]);
		play(2, 1);
		GameState.onRoundResult(false);
		assertTrue(GameState.isFinished() && !GameState.isLevelWon());
		assertEquals(1, ProgressStore.levelCaps[2]);
		play(2, 2);
		// Each round of this level shows 20 s, while the level clock is 50 s.
		assertEquals(20000, GameState.displayedTime);
		GameState.onRoundResult(false); // the round goes on, 7 s less
		GameState.prepareRound();
		// A wrong answer costs 7 s: 20000 - 7000 = 13000.
		assertEquals(13000, GameState.displayedTime);
		assertFalse(GameState.isFinished());
		GameState.onRoundResult(true);
		GameState.prepareRound();
		// A right one gives 7 s back: 13000 + 7000 = 20000.
		assertEquals(20000, GameState.displayedTime);
		assertFalse(GameState.isFinished());
	}
}
