package engine.midlet.nokia7650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RaceTest
{
	/** From the main menu's entry (0 single stage, 1 tour) to a loaded race of stage 1. */
	private static RoadGame toRace(Phone phone, int entry)
	{
		phone.toMainMenu();
		phone.choose(entry);
		return loaded(phone, confirmStageAndBike(phone));
	}

	/** Confirms the stage, then the bike: the race that starts loading. */
	private static RoadGame confirmStageAndBike(Phone phone)
	{
		// State 4 is the stage select, 3 the bike select and 2 the race.
		phone.waitFor(() -> phone.game.state == 4, 5000);
		phone.press(Phone.FIRE);
		phone.waitFor(() -> phone.game.state == 3, 5000);
		phone.press(Phone.FIRE);
		phone.waitFor(() -> phone.game.state == 2, 5000);
		return phone.ride();
	}

	private static RoadGame loaded(Phone phone, RoadGame ride)
	{
		phone.waitFor(() -> !ride.loading, 20000);
		return ride;
	}

	/** A key starts the countdown, and the ride when it ends. */
	private static void startRide(Phone phone, RoadGame ride)
	{
		phone.press(Phone.UP);
		phone.waitFor(() -> ride.state == 0, 5000);
	}

	/** A single stage's race, from the end of its countdown. */
	private static RoadGame riding(Phone phone)
	{
		RoadGame ride = toRace(phone, 0);
		startRide(phone, ride);
		return ride;
	}

	/** Parks the field far ahead; the balancing brings it back from 400 rows behind, out of reach. */
	private static void parkTheField(Phone phone, RoadGame ride)
	{
		// Positions carry 8 fraction bits: 6000000 << 8 is 1536000000, which still fits in an int.
		phone.run(() -> Arrays.fill(ride.opponentPos, 6000000 << 8));
	}

	/** Rides the last stretch: pedals from just before the finish to the flag. */
	private static void finish(Phone phone, RoadGame ride)
	{
		startRide(phone, ride);
		// Distance is in rows with 8 fraction bits; this puts the rider 520 rows before the end.
		phone.run(() -> ride.distance = (ride.segmentCount - 520) << 8);
		phone.hold(Phone.UP);
		phone.waitFor(() -> ride.endingTicks != 0, 20000);
		phone.release(Phone.UP);
		phone.waitFor(() -> phone.game.state == 5, 5000);
	}

	/**
	 * One update of the game, from the energy given, with a pickup of the kind in the middle lane
	 * 40 rows ahead; returns the energy after it.
	 */
	private static int pickUp(Phone phone, RoadGame ride, int kind, int energy)
	{
		final int[] after = new int[1];
		phone.run(() -> {
			ride.energy = energy;
			int row = (ride.distance >> 8) + 40;
			// The kind times 16 plus lane 2, so kind 3 gives the byte 50.
			ride.segmentEvents[row] = (byte) (16 * kind + 2);
			phone.game.update();
			// A single update already takes the pickup and clears its event.
			assertEquals(0, ride.segmentEvents[row]);
			after[0] = ride.energy;
		});
		return after[0];
	}

	/** One update of the game with opponent 0 ten rows ahead in the rider's lane; the state after. */
	private static int meetOpponent(Phone phone, RoadGame ride)
	{
		final int[] state = new int[1];
		phone.run(() -> {
			ride.opponentPos[0] = 10 << 8;
			// The rider's lane is the high byte of steerAngle, which ranges up to 255 << 8 at the
			// right edge.
			ride.opponentLane[0] = ride.steerAngle >> 8;
			phone.game.update();
			state[0] = ride.state;
		});
		return state[0];
	}

	@Test
	public void aWholeRaceEndsOnTheResultsWithWhatItProduced()
	{
		Phone phone = new Phone();
		phone.toMainMenu();
		phone.choose(0);
		RoadGame ride = confirmStageAndBike(phone);
		int step = ride.loadStep;
		assertTrue(phone.screen().shows("loading ..."));
		phone.waitFor(() -> ride.loadStep > step, 5000);
		// one frame loop: between a job and the next one queued behind it, one update loads one step
		final int[] steps = { 0, -1 };
		phone.run(() -> {
			steps[0] = ride.loadStep;
			phone.midlet.display.callSerially(() -> steps[1] = ride.loadStep);
		});
		phone.waitFor(() -> steps[1] != -1, 5000);
		assertEquals(1, steps[1] - steps[0]);
		loaded(phone, ride);
		assertTrue(phone.screen().shows("Press any key"));
		phone.frames(10);
		// State 3 waits for a key, so ten frames pass without the race starting.
		assertEquals(3, ride.state);

		phone.hold(Phone.UP);
		phone.waitFor(() -> ride.state == 0, 5000);
		long start = System.currentTimeMillis();
		phone.waitFor(() -> ride.endingTicks != 0, 240000);
		phone.release(Phone.UP);
		phone.waitFor(() -> phone.game.state == 5, 5000);
		long riding = System.currentTimeMillis() - start;
		Phone.Screen results = phone.screen();

		int ms = (int) ride.elapsedMs;
		// elapsedMs must lie within one second below and 100 ms above the wall time measured
		// around the ride.
		assertTrue(ms > riding - 1000 && ms < riding + 100);
		// Minutes and seconds, so 83500 ms shows as 01:23.
		assertTrue(results.shows(String.format("time: %02d:%02d", ms / 60000, ms / 1000 % 60)));
		assertTrue(results.shows("position: " + ride.racePosition));
		assertTrue(results.shows("crashes: " + ride.crashCount));
		assertTrue(results.shows("energy packs: " + ride.energyPackCount));
		// No key is pressed here: the results return to the main menu on their own.
		phone.waitFor(() -> phone.game.state == 0, 5000);
	}

	@Test
	public void leavingTheRoadIsACrashFollowedByRecovery()
	{
		Phone phone = new Phone();
		RoadGame ride = riding(phone);
		phone.hold(Phone.UP);
		phone.hold(Phone.RIGHT);
		// 64000 is 250 << 8, the lane at which the crash is caught.
		phone.waitFor(() -> ride.state == 1 && ride.steerAngle == 64000, 20000);
		int crashes = ride.crashCount;
		phone.release(Phone.RIGHT);
		phone.release(Phone.UP);
		phone.waitFor(() -> ride.state == 2, 5000);
		assertEquals(crashes + 1, ride.crashCount);
		// The recovery puts the rider back at lane 128.
		assertEquals(128 << 8, ride.steerAngle);
		phone.waitFor(() -> ride.state == 0, 5000);

		// A right curve pushes a coasting rider past the right edge: he stays there, and falls on the next key.
		parkTheField(phone, ride);
		phone.run(() -> {
			int row = ride.distance >> 8;
			while(ride.segmentKinds[row] != -3)
				row++;
			ride.distance = row << 8;
			// 65200 is just under 255 << 8 = 65280, the edge where the curve's push stops without
			// a crash.
			ride.steerAngle = 65200;
			ride.speed = 20000;
			// paint also runs one update of the ride.
			phone.game.paint(new Phone.Screen());
			assertEquals(255 << 8, ride.steerAngle);
			assertEquals(0, ride.state);
		});
		phone.hold(Phone.UP);
		phone.waitFor(() -> ride.state == 1, 5000);
		phone.release(Phone.UP);
		phone.waitFor(() -> ride.state == 2, 5000);
		assertEquals(crashes + 2, ride.crashCount);
	}

	@Test
	public void touchingAnOpponentIsACrashButNotWhileTheGhostRuns()
	{
		Phone phone = new Phone();
		RoadGame ride = riding(phone);
		parkTheField(phone, ride);
		// A ghost that the road's random pickups put in the rider's way would shield him.
		phone.run(() -> ride.crashTimer = 0);
		assertEquals(1, meetOpponent(phone, ride));
		phone.waitFor(() -> ride.state == 0, 5000);
		pickUp(phone, ride, 5, ride.energy);
		assertEquals(0, meetOpponent(phone, ride));
	}

	@Test
	public void eachPickupDoesWhatItSays()
	{
		Phone phone = new Phone();
		RoadGame ride = riding(phone);

		// An energy pack (kind 1) adds 16 << 10 = 16384, so 10000 becomes 26384.
		assertEquals(10000 + (16 << 10), pickUp(phone, ride, 1, 10000));
		assertEquals(1, ride.energyPackCount);

		// Kind 2 leaves 4 << 10 = 4096 of the 8000.
		assertEquals(4 << 10, pickUp(phone, ride, 2, 8000));

		int steer = GameData.bikeStats[ride.bike][2] >> 1;
		pickUp(phone, ride, 3, ride.energy);
		assertTrue(ride.controlsSwapped);
		phone.run(() -> {
			int before = ride.steerAngle;
			ride.speed = 20000;
			phone.game.keyPressed(Phone.LEFT);
			phone.game.update();
			phone.game.keyReleased(Phone.LEFT);
			// With the controls swapped, left adds the bike's steer step, which is half its
			// bikeStats[2] value.
			assertEquals(before + steer, ride.steerAngle);
		});
		pickUp(phone, ride, 3, ride.energy);
		assertFalse(ride.controlsSwapped);

		pickUp(phone, ride, 4, ride.energy);
		phone.run(() -> {
			int before = ride.distance;
			ride.speed = 16000;
			phone.game.paint(new Phone.Screen());
			// After kind 4 a frame moves the ride by speed >> 4, so 16000 gives 1000.
			assertEquals(16000 >> 4, ride.distance - before);
		});
	}

	@Test
	public void thePauseKeepsTheClockStillThenResumesOrQuits()
	{
		Phone phone = new Phone();
		RoadGame ride = riding(phone);
		parkTheField(phone, ride);
		phone.frames(20);
		phone.press(Phone.SOFT_LEFT);
		assertEquals(4, ride.state);
		Phone.Screen pause = phone.screen();
		assertTrue(pause.shows("would you like to"));
		assertTrue(pause.shows("resume"));
		assertTrue(pause.shows("quit"));
		long clock = ride.elapsedMs;
		phone.frames(50);
		assertEquals(clock, ride.elapsedMs);

		phone.press(Phone.RIGHT);
		assertEquals(1, ride.menuSelection);
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		assertEquals(0, ride.state);
		phone.frames(3);
		assertTrue(ride.elapsedMs > clock && ride.elapsedMs < clock + 500);

		phone.press(Phone.SOFT_LEFT);
		// 6 and 5 act as right and fire: they choose quit, and the game goes back to the main
		// menu.
		phone.press('6');
		phone.press('5');
		phone.waitFor(() -> phone.game.state == 0, 5000);
	}

	@Test
	public void theTourLeadsThroughTheStandingsOverTheSevenStages()
	{
		Phone phone = new Phone();
		RoadGame ride = toRace(phone, 1);
		int overall = 0, time = 0, crashes = 0, packs = 0;
		for(int stage = 0; stage != 7; stage++)
		{
			final RoadGame current = ride;
			if(stage == 0)
				phone.run(() -> current.racePosition = 60);
			finish(phone, ride);
			phone.waitFor(() -> phone.game.state == 9, 5000);
			int place = ride.racePosition;
			// Moves halfway toward the stage place: from overall 50 and place 10, 50 - (41 >> 1) =
			// 30.
			overall = stage == 0 ? place : overall - ((overall - place + 1) >> 1);
			overall = Math.max(1, Math.min(50, overall));
			time += (int) ride.elapsedMs;
			crashes += ride.crashCount;
			packs += ride.energyPackCount;
			Phone.Screen standings = phone.screen();
			assertTrue(standings.shows("overall position: " + overall));
			assertTrue(standings.shows(String.format("time: %02d:%02d", time / 60000, time / 1000 % 60)));
			assertTrue(standings.shows("crashes: " + crashes));
			assertTrue(standings.shows("energy packs: " + packs));

			phone.press(Phone.FIRE);
			// After the seventh stage, fire leads to the main menu instead of the next stage
			// select.
			if(stage == 6)
				break;
			phone.waitFor(() -> phone.game.state == 4, 5000);
			assertEquals(stage + 1, CyclingGame.stageIndex);
			assertTrue(phone.screen().shows("race " + (stage + 2)));
			ride = loaded(phone, confirmStageAndBike(phone));
		}
		phone.waitFor(() -> phone.game.state == 0, 5000);
	}
}
