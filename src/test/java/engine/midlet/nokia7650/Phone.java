package engine.midlet.nokia7650;

import java.util.ArrayList;
import java.util.List;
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
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

	final Start midlet;
	final CyclingGame game;

	Phone()
	{
		Headless.main(new String[] { "--usesystemclassloader", Start.class.getName() });
		midlet = (Start) MIDletBridge.getCurrentMIDlet();
		game = midlet.core;
	}

	/** Runs the job on the event thread and waits for it. */
	void run(final Runnable job)
	{
		final CountDownLatch done = new CountDownLatch(1);
		midlet.display.callSerially(new Runnable()
		{
			public void run()
			{
				try
				{
					job.run();
				}
				finally
				{
					done.countDown();
				}
			}
		});
		try
		{
			if(!done.await(10, TimeUnit.SECONDS))
				throw new AssertionError("the event thread does not answer");
		}
		catch(InterruptedException e)
		{
			throw new AssertionError(e);
		}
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
		frames(3);
		release(key);
	}

	/** Waits until the game has drawn n more frames. */
	void frames(int n)
	{
		for(int i = 0; i < n; i++)
		{
			final int[] before = { 0 };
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

	/** Has the game paint one frame and returns what it drew. */
	Screen screen()
	{
		final Screen s = new Screen();
		run(() -> game.paint(s));
		return s;
	}

	/** A Graphics that keeps the texts and images drawn on it. */
	static class Screen extends Graphics
	{
		final List<String> texts = new ArrayList<String>();
		final List<Integer> textY = new ArrayList<Integer>();
		final List<Integer> textColors = new ArrayList<Integer>();
		final List<Image> images = new ArrayList<Image>();
		private int color;

		boolean shows(String text)
		{
			return texts.contains(text);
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
		}

		public void setColor(int rgb)
		{
			color = rgb;
		}

		public void setColor(int r, int g, int b)
		{
			color = (r << 16) | (g << 8) | b;
		}

		public void setClip(int x, int y, int w, int h)
		{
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
