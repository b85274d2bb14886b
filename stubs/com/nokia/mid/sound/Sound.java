package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves. There is no audio device here,
 * so a clip is taken and makes no sound.
 */
public class Sound
{
	public static final int FORMAT_WAV = 5;

	public Sound(byte[] data, int type)
	{
	}

	public void setGain(int gain)
	{
	}

	/**
	 * Plays nothing in this stub, unlike Nokia's Sound.
	 */
	public void play(int loop)
	{
	}

	public void stop()
	{
	}
}
