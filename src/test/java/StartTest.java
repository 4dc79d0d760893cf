import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {

	@Test
	public void logoSoundQuestionIntroAndTrialLeadToTheMainMenu() throws Exception {
		GameDriver.start();
		GameDriver.waitState(16);
		GameDriver.waitState(7);
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitState(17);
		GameDriver.keys(GameDriver.FIRE, GameDriver.FIRE);
		GameDriver.waitState(20);
		GameDriver.key(GameDriver.SOFT_LEFT);
		GameDriver.waitState(0);
		assertEquals(1, MainCanvas.readRecord("pc")[0]);
	}
}
