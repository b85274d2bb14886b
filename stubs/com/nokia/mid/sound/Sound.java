package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves. It keeps the clip and its gain;
 * there is no audio device here, so play and stop make no sound.
 */
public class Sound
{
	public static final int FORMAT_WAV = 5;

	private byte[] data;
	private int gain;

	public Sound(byte[] data, int type)
	{
		this.data = data;
	}

	public void setGain(int gain)
	{
		this.gain = gain;
	}

	public void play(int loop)
	{
	}

	public void stop()
	{
	}
}
