/*
 * Drives the main menu through the emulated phone and checks where each entry leads: stage
 * selection from the first two entries, the settings state with its sound toggle and scrolling
 * instructions, and the end of the MIDlet from the last. Each test builds a new Phone, which
 * starts the MIDlet headless. Keys and frames run on the emulator's event thread, so each step
 * waits on the game's state or frame count before asserting. Static game fields such as stageIndex
 * and soundOn are read directly once those waits have passed.
 */
package engine.midlet.nokia7650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
	@Test
	public void singleStageAndTourOpenStageSelect()
	{
		// Entries 0 and 1 both reach state 4; mainMenuMode records which one was taken, and the
		// stage index is 0 for either.
		for(int entry = 0; entry != 2; entry++)
		{
			Phone phone = new Phone();
			phone.toMainMenu();
			phone.choose(entry);
			phone.waitFor(() -> phone.game.state == 4, 5000);
			assertEquals(entry, phone.game.mainMenuMode);
			assertEquals(0, CyclingGame.stageIndex);
		}
	}

	@Test
	public void exitEndsTheMidlet()
	{
		Phone phone = new Phone();
		phone.toMainMenu();
		// From selection 0, UP wraps to the last entry, 3.
		phone.press(Phone.UP);
		assertEquals(3, phone.game.menuSelection);
		// FIRE is held and never released; the test passes once MIDletBridge has no context left
		// for the MIDlet.
		phone.hold(Phone.FIRE);
		phone.waitFor(() -> MIDletBridge.getMIDletContext(phone.midlet) == null, 5000);
	}

	@Test
	public void theSelectionWrapsBothWays()
	{
		Phone phone = new Phone();
		phone.toMainMenu();
		// The key '2' moves up like UP, so from 0 it wraps to 3; DOWN then wraps back to 0, and
		// '8' moves down to 1.
		phone.press('2');
		assertEquals(3, phone.game.menuSelection);
		phone.press(Phone.DOWN);
		assertEquals(0, phone.game.menuSelection);
		phone.press('8');
		assertEquals(1, phone.game.menuSelection);
	}

	@Test
	public void aKeyFromTheScreenBeforeIsSwallowedAndBackReturnsToTheMenu()
	{
		Phone phone = new Phone();
		// The title screen's key opens the menu, and a second FIRE straight after it must be
		// swallowed: 25 frames later the state is still 0 and no loading has begun.
		phone.press(Phone.FIRE);
		phone.waitFor(() -> phone.game.state == 0, 5000);
		phone.press(Phone.FIRE);
		phone.frames(25);
		assertEquals(0, phone.game.state);
		assertFalse(CyclingGame.showLoading);

		// Entry 2 leads to state 10, whose first 21 frames are waited out as for the menu before
		// UP and FIRE bring the state back to 0.
		phone.choose(2);
		phone.waitFor(() -> phone.game.state == 10, 5000);
		phone.frames(21);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.waitFor(() -> phone.game.state == 0, 5000);
	}

	@Test
	public void theSoundEntryTogglesSoundAndNoEffectPlaysWhileItIsOff()
	{
		Phone phone = new Phone();
		phone.toMainMenu();
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		// the left soft key, held for a few frames, confirms once
		phone.hold(Phone.SOFT_LEFT);
		phone.frames(8);
		phone.release(Phone.SOFT_LEFT);
		phone.frames(25);
		assertEquals(10, phone.game.state);
		// Clearing sound lets the next menu move show whether a clip was assigned to it.
		phone.game.sound = null;
		phone.press(Phone.DOWN);
		assertNotNull(phone.game.sound);
		assertTrue(phone.screen().shows("lautstArke off"));

		phone.hold(Phone.SOFT_LEFT);
		phone.frames(8);
		phone.release(Phone.SOFT_LEFT);
		// Confirming the entry clears soundOn, and the drawn label changes from the off text to
		// the on text.
		assertFalse(CyclingGame.soundOn);
		assertTrue(phone.screen().shows("lautstArke on"));
		// Cleared again, sound stays null across two moves while soundOn is false.
		phone.game.sound = null;
		phone.press(Phone.UP);
		phone.press(Phone.DOWN);
		assertNull(phone.game.sound);

		// FIRE on the same entry sets soundOn again, so the soft key is not the only way to toggle
		// it.
		phone.press(Phone.FIRE);
		phone.frames(3);
		assertTrue(CyclingGame.soundOn);
	}

	@Test
	public void theInstructionsScrollWithinTheirBoundsAndFireReturnsToSettings()
	{
		Phone phone = new Phone();
		phone.toMainMenu();
		phone.choose(2);
		phone.waitFor(() -> phone.game.state == 10, 5000);
		phone.frames(21);
		// FIRE on the first settings entry opens state 1, whose first line sits at y 20 in colour
		// 0xffd600.
		phone.press(Phone.FIRE);
		phone.waitFor(() -> phone.game.state == 1, 5000);
		Phone.Screen top = phone.screen();
		assertEquals(20, yOf("race keys", top));
		assertEquals(0xffd600, top.textColors.get(top.texts.indexOf("race keys")).intValue());

		// 150 frames of holding DOWN are taken to reach the bound, so the check sees the scroll
		// stopped at its limit rather than part way.
		phone.hold(Phone.DOWN);
		phone.frames(150);
		phone.release(Phone.DOWN);
		// about.txt: the clip starts at 20 and is 170 high, a line 14: the last line ends at its bottom
		assertEquals(20 + 170 - 14, yOf("fire: back", phone.screen()));

		// Holding UP for as long brings the first line back to y 20.
		phone.hold(Phone.UP);
		phone.frames(150);
		phone.release(Phone.UP);
		assertEquals(20, yOf("race keys", phone.screen()));

		phone.press(Phone.FIRE);
		phone.waitFor(() -> phone.game.state == 10, 5000);

		// markup.txt: a line with text before its colour marker, in a clip one line high
		phone.run(() -> {
			// Built and drawn on the event thread with a recording Screen; after one scrollDown
			// the expected draws are the marked line split at its marker, and then "two".
			ScrollText text = new ScrollText(phone.game, "markup");
			text.scrollDown();
			Phone.Screen screen = new Phone.Screen();
			text.draw(new CanvasWrapper(screen, 176, 208));
			assertEquals(Arrays.asList("lead ", "marked", "two"), screen.texts);
		});
	}

	@Test
	public void aSpaceInTheMenuLetteringIsLeftBlank()
	{
		Phone phone = new Phone();
		phone.toMainMenu();
		// Pixels are copied into this array on the event thread and checked on the test thread
		// afterwards.
		final int[] rgb = new int[2];
		phone.run(() -> {
			Image image = Image.createImage(30, 14);
			// A new mutable image starts all white, so the pixel at (5,7) inside the first glyph
			// must change while the one at (13,7), in the space, stays 0xffffffff.
			CyclingGame.bigFont1Text.drawText(0, 0, "a a", new CanvasWrapper(image.getGraphics(), 176, 208));
			image.getRGB(rgb, 0, 1, 5, 7, 1, 1);
			image.getRGB(rgb, 1, 1, 13, 7, 1, 1);
		});
		assertNotEquals(0xffffffff, rgb[0]);
		assertEquals(0xffffffff, rgb[1]);
	}

	/**
	 * Returns the y of the last draw of the text, so after a scroll or a repeated draw the latest
	 * position counts; fails the test if the text was never drawn.
	 */
	private static int yOf(String text, Phone.Screen screen)
	{
		List<String> texts = screen.texts;
		assertTrue(text + " is drawn", texts.contains(text));
		return screen.textY.get(texts.lastIndexOf(text));
	}
}
