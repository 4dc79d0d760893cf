/*
 * Exercises the SMS recommendation screen opened from the main menu. The number form's commands
 * are fired through the form's own listener. The sent text is checked on the captured standard
 * output. An empty number leads to step 5 and sends nothing. A filled number sends one message.
 * Cancel returns to the main menu without sending.
 */
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TellAFriendTest {

	/** Waits until the host shows a Displayable of the given class. */
	static Displayable shown(Class<?> type) {
		// Polls every 20 ms for up to 300 tries, about six seconds, then asserts; the extra 100 ms
		// lets the screen settle before the caller uses it.
		for (int i = 0; i < 300 && !type.isInstance(Display.getDisplay(GameDriver.game).getCurrent()); i++) {
			GameDriver.sleep(20);
		}
		Displayable d = Display.getDisplay(GameDriver.game).getCurrent();
		assertTrue(type + " not shown, " + d, type.isInstance(d));
		GameDriver.sleep(100);
		return d;
	}

	/** Chooses the form's command with this label, as the host does when its soft key is pressed. */
	static void command(final Displayable form, String label) throws Exception {
		// The form's commands and listener are read by reflection. The matching command runs on
		// the display thread, and waiting for MainCanvas confirms the form closed before the
		// caller reads the SMS step.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		final CommandListener l = (CommandListener) listener.invoke(form);
		for (Object c : (Iterable<?>) commands.invoke(form)) {
			final Command command = (Command) c;
			if (command.getLabel().equals(label)) {
				Display.getDisplay(GameDriver.game).callSerially(() -> l.commandAction(command, form));
				shown(MainCanvas.class);
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/** The SMS screen's step: 0 question, 1 number form, 3 sent, 5 "enter a number". */
	static int smsState() throws Exception {
		GameDriver.sleep(300);
		return (Integer) GameDriver.field(SmsMenuScreen.class, "state");
	}

	@Test
	public void numberFormSendsTheRecommendationOrAsksForANumberAndCancelGoesBack() throws Exception {
		GameDriver.start();
		GameDriver.toMainMenu();
		GameDriver.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.waitState(18);
		assertEquals(0, smsState());
		GameDriver.key(GameDriver.SOFT_LEFT);
		command(shown(Form.class), "Send"); // no number
		assertEquals(5, smsState());
		assertFalse(GameDriver.output.toString().contains("SMS to"));
		GameDriver.key(GameDriver.SOFT_LEFT);
		Form form = (Form) shown(Form.class);
		((TextField) form.get(0)).setString("5551234");
		command(form, "Send");
		assertEquals(3, smsState());
		assertTrue(GameDriver.output.toString().contains("SMS to sms://5551234: Check out this drawing game!"));
		GameDriver.key(GameDriver.SOFT_LEFT);
		GameDriver.waitState(0);
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitState(18);
		GameDriver.key(GameDriver.SOFT_LEFT);
		command(shown(Form.class), "Cancel");
		GameDriver.waitState(0);
		// Splitting on the marker yields one piece more than there are matches, so exactly one
		// message was sent in the whole run.
		assertEquals(1, GameDriver.output.toString().split("SMS to").length - 1); // nothing sent on cancel
	}
}
