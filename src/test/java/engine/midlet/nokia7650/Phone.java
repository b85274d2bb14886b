package engine.midlet.nokia7650;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for the tests: MicroEmulator in-process, running the game's MIDlet. Keys and paints go
 * through the emulator's event queue, between two of the game's frames, as the phone's own do.
 */
class Phone
{
	/**
	 * These are Nokia's key codes. Number keys are passed as their character, such as '2'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

	final Start midlet;
	final CyclingGame game;

	Phone()
	{
		// With the system class loader the MIDlet's classes are the test's own; otherwise the cast
		// to Start and the static fields that tests read would belong to other classes.
		Headless.main(new String[] { "--usesystemclassloader", Start.class.getName() });
		midlet = (Start) MIDletBridge.getCurrentMIDlet();
		game = midlet.core;
	}

	/** Runs the job on the event thread and waits for it; what it throws is thrown here. */
	void run(final Runnable job)
	{
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] thrown = new Throwable[1];
		midlet.display.callSerially(new Runnable()
		{
			public void run()
			{
				try
				{
					job.run();
				}
				catch(Throwable t)
				{
					thrown[0] = t;
				}
				// This sits after the catch, so a job that throws still releases the waiting test.
				done.countDown();
			}
		});
		try
		{
			// A blocked event thread fails the test after 10 seconds instead of hanging it.
			if(!done.await(10, TimeUnit.SECONDS))
				throw new AssertionError("the event thread does not answer");
		}
		catch(InterruptedException e)
		{
			throw new AssertionError(e);
		}
		// Errors, assertion failures among them, pass through unchanged; any other throwable is
		// wrapped.
		if(thrown[0] instanceof Error)
			throw (Error) thrown[0];
		if(thrown[0] != null)
			throw new AssertionError(thrown[0]);
	}

	void hold(final int key)
	{
		run(() -> game.keyPressed(key));
	}

	void release(final int key)
	{
		run(() -> game.keyReleased(key));
	}

	/** A press of a few frames, then the release. */
	void press(int key)
	{
		hold(key);
		// Three frames let the game's loop see the key down before it goes up.
		frames(3);
		release(key);
	}

	/** From the title screen to the main menu, past the frames that swallow held keys. */
	void toMainMenu()
	{
		press(FIRE);
		waitFor(() -> game.state == 0, 5000);
		frames(21);
	}

	/** Moves the selection down to the entry and confirms it. */
	void choose(int entry)
	{
		for(int i = 0; i < entry; i++)
			press(DOWN);
		press(FIRE);
	}

	/** The race that the game runs (CyclingGame keeps it private). */
	RoadGame ride()
	{
		try
		{
			// Found by name, so renaming the field breaks this.
			Field ride = CyclingGame.class.getDeclaredField("ride");
			ride.setAccessible(true);
			return (RoadGame) ride.get(game);
		}
		catch(ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Waits until the game has drawn n more frames. */
	void frames(int n)
	{
		for(int i = 0; i < n; i++)
		{
			final int[] before = { 0 };
			// Read on the event thread, between two frames. Each pass waits for one change, so at
			// least n frames pass.
			run(() -> before[0] = game.frameCount);
			waitFor(() -> game.frameCount != before[0], 5000);
		}
	}

	void waitFor(BooleanSupplier condition, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting, game state " + game.state);
			try
			{
				Thread.sleep(5);
			}
			catch(InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** Has the game paint one whole frame (the stage select's static part too) and returns it. */
	Screen screen()
	{
		final Screen s = new Screen();
		run(() -> {
			CyclingGame.needsRedraw = true;
			game.paint(s);
		});
		return s;
	}

	/**
	 * A Graphics that keeps what is drawn on it: texts, images, and the lettering of the big bitmap
	 * font, read back from its clips (big.txt: glyph i is row i of the sheet), one entry per row.
	 */
	static class Screen extends Graphics
	{
		private static final String bigGlyphs;
		private static final int bigSpace;
		static
		{
			// big.txt holds the glyph count, a number not used here, the space's width, then each
			// glyph's character followed by a number not used here.
			Scanner script = new Scanner(Phone.class.getResourceAsStream("/big.txt"));
			int count = script.nextInt();
			script.nextInt();
			bigSpace = script.nextInt();
			StringBuilder glyphs = new StringBuilder();
			for(int i = 0; i < count; i++)
			{
				glyphs.append(script.next());
				script.nextInt();
			}
			bigGlyphs = glyphs.toString();
		}

		final List<String> texts = new ArrayList<String>();
		final List<Integer> textY = new ArrayList<Integer>();
		final List<Integer> textColors = new ArrayList<Integer>();
		final List<Image> images = new ArrayList<Image>();
		final List<String> lettering = new ArrayList<String>();
		private int color, clipY, clipW, clipH;
		private int letteringY = Integer.MIN_VALUE;

		boolean shows(String text)
		{
			return texts.contains(text) || lettering.contains(text);
		}

		boolean shows(Sprite sprite)
		{
			return images.contains(sprite.image);
		}

		public void drawString(String text, int x, int y, int anchor)
		{
			texts.add(text);
			textY.add(y);
			textColors.add(color);
		}

		public void drawImage(Image image, int x, int y, int anchor)
		{
			images.add(image);
			// A clip 14 high over an image 14 rows per glyph tall means a glyph cut from the big
			// font's sheet.
			if(clipH == 14 && clipW > 0 && image.getHeight() == 14 * bigGlyphs.length())
			{
				// A new clip y starts a new row of lettering.
				if(clipY != letteringY)
				{
					lettering.add("");
					letteringY = clipY;
				}
				// The sheet is drawn shifted up so that its row lands in the clip. For example,
				// glyph 3 is drawn at y = clipY - 42, and 42 / 14 = 3.
				char glyph = clipW == bigSpace ? ' ' : bigGlyphs.charAt((clipY - y) / 14);
				lettering.set(lettering.size() - 1, lettering.get(lettering.size() - 1) + glyph);
			}
		}

		public void setColor(int rgb)
		{
			color = rgb;
		}

		public void setColor(int r, int g, int b)
		{
			// Packed as 0xRRGGBB, so (255, 214, 0) gives 0xffd600.
			color = (r << 16) | (g << 8) | b;
		}

		public void setClip(int x, int y, int w, int h)
		{
			clipY = y;
			clipW = w;
			clipH = h;
		}

		public void fillRect(int x, int y, int w, int h)
		{
		}

		public void drawRect(int x, int y, int w, int h)
		{
		}

		public void drawLine(int x1, int y1, int x2, int y2)
		{
		}

		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah)
		{
		}
	}
}
