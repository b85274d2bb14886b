/*
 * Checks the stage and bike selection reached from the main menu. Browsing wraps both ways, each
 * stage loads its run data and names, the tour keeps the stage fixed, and confirming a bike moves
 * to state 2. toStageSelect gives each test a new Phone already in state 4 from the given menu
 * entry. runsOf reads the stage files themselves as the reference for what was loaded.
 */
package engine.midlet.nokia7650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class SelectTest
{
	private static Phone toStageSelect(int mode)
	{
		Phone phone = new Phone();
		phone.toMainMenu();
		phone.choose(mode);
		phone.waitFor(() -> phone.game.state == 4, 5000);
		return phone;
	}

	/** The run count, the stage file's first byte. */
	private static int runsOf(int stage) throws IOException
	{
		// Stage n is read from rd0{n+1}.txt, so stage 0 uses rd01.txt; the byte read must equal
		// the length of segmentLength once the game has loaded that stage.
		return SelectTest.class.getResourceAsStream("/rd0" + (stage + 1) + ".txt").read();
	}

	@Test
	public void stageBrowsingWrapsOverTheSevenStagesAndLoadsEachPreview() throws IOException
	{
		Phone phone = toStageSelect(0);
		CyclingGame game = phone.game;
		// LEFT from stage 0 wraps to the last stage, 6, and '8' then steps forward to 0.
		phone.press(Phone.LEFT);
		assertEquals(6, CyclingGame.stageIndex);
		phone.press('8');
		for(int stage = 0; stage != 7; stage++)
		{
			assertEquals(stage, CyclingGame.stageIndex);
			assertEquals(runsOf(stage), game.segmentLength.length);
			Phone.Screen screen = phone.screen();
			assertTrue(screen.shows(GameData.stageNames[0][stage]));
			assertTrue(screen.shows(GameData.cityNames[0][stage]));
			// RIGHT and DOWN alternate, each advancing one stage, so after seven presses the index
			// has wrapped back to 0.
			phone.press(stage % 2 == 0 ? Phone.RIGHT : Phone.DOWN);
		}
		assertEquals(0, CyclingGame.stageIndex);
		// The key '2' and UP each step back one stage: from 0 to 6, then to 5.
		phone.press('2');
		phone.press(Phone.UP);
		assertEquals(5, CyclingGame.stageIndex);
		assertEquals(runsOf(5), game.segmentLength.length);
	}

	@Test
	public void inTheTourTheStageIsFixed()
	{
		Phone phone = toStageSelect(1);
		// In tour mode RIGHT leaves stage 0 as it is, and the screen labels it "race 1".
		phone.press(Phone.RIGHT);
		assertEquals(0, CyclingGame.stageIndex);
		assertTrue(phone.screen().shows("race 1"));
	}

	@Test
	public void bikeBrowsingWrapsAndShowsEachBikeThenConfirmStartsTheRace()
	{
		Phone phone = toStageSelect(0);
		phone.press(Phone.FIRE);
		phone.waitFor(() -> phone.game.state == 3, 5000);
		// From bike 0, LEFT wraps to the last of five bikes, 4, and RIGHT returns to 0.
		phone.press(Phone.LEFT);
		assertEquals(4, CyclingGame.bikeIndex);
		phone.press(Phone.RIGHT);
		for(int bike = 0; bike != 5; bike++)
		{
			assertEquals(bike, CyclingGame.bikeIndex);
			Phone.Screen screen = phone.screen();
			// Passes only when the Sprite from loadImage holds the image the screen drew, since
			// shows compares Sprite.image with the recorded images.
			assertTrue(screen.shows(phone.game.loadImage("bike" + (bike + 1))));
			assertTrue(screen.shows(GameData.riderNames[bike]));
			assertTrue(screen.shows("max speed: " + GameData.bikeStats[bike][3]));
			assertTrue(screen.shows("accelerate: " + GameData.bikeStats[bike][4]));
			assertTrue(screen.shows("traction: " + GameData.bikeStats[bike][5]));
			phone.press(Phone.RIGHT);
		}
		assertEquals(0, CyclingGame.bikeIndex);
		phone.press(Phone.FIRE);
		phone.waitFor(() -> phone.game.state == 2, 5000);
	}
}
