/*
 * Checks how the game starts: the title screen in state 11, a key opening the main menu, and the
 * error state -2 that a missing image or script switches to. The menu's big lettering is read back
 * glyph by glyph through Phone.Screen.
 */
package engine.midlet.nokia7650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsOnTheTitleScreenAndAKeyOpensTheMainMenu()
	{
		Phone phone = new Phone();
		CyclingGame game = phone.game;
		Phone.Screen title = phone.screen();
		assertEquals(11, game.state);
		assertTrue(title.shows("press any key ..."));
		assertTrue(title.shows(game.loadImage("tlo1")));

		phone.press(Phone.RIGHT);
		phone.waitFor(() -> game.state == 0, 5000);
		Phone.Screen menu = phone.screen();
		assertTrue(menu.shows(game.loadImage("tlo")));
		// Lettering is recorded as one string per clip row, so the four entries give six strings.
		assertEquals(Arrays.asList("freies", "fahren", "tour", "fahren", "optionen", "beenden"),
				menu.lettering);
	}

	@Test
	public void aResourceThatCannotBeLoadedShowsTheErrorScreenWithItsName()
	{
		Phone phone = new Phone();
		phone.run(() -> assertNull(phone.game.loadImage("no-such-image")));
		Phone.Screen error = phone.screen();
		assertEquals(-2, phone.game.state);
		assertTrue(error.shows("!! ERROR !!"));
		assertTrue(error.shows("load: no-such-image"));

		// A missing script file also makes the error screen name what failed.
		phone.run(() -> new ScriptReader(phone.game, "no-such-file.txt", 1));
		assertTrue(phone.screen().shows("file: no-such-file.txt"));
	}
}
