/*
 * Boots the game to the main menu and checks that the pc record's first byte is 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {

	@Test
	public void logoSoundQuestionIntroAndTrialLeadToTheMainMenu() throws Exception {
		GameDriver.start();
		GameDriver.waitState(16);
		GameDriver.toMainMenu();
		assertEquals(1, MainCanvas.readRecord("pc")[0]);
	}
}
