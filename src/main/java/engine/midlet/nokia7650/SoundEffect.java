/*
 * Loads "<name>.wav" in binary mode into a Nokia Sound; play does nothing unless the owner is
 * running, and first stops the sound held in owner.sound so one effect plays at a time.
 */
package engine.midlet.nokia7650;

import com.nokia.mid.sound.Sound;

public class SoundEffect
{
	private GameScreen owner;
	private Sound sound;
	private byte[] data;
	
	public  
	SoundEffect(GameScreen owner, String name, int channel)
	{
		this.owner = owner;
				
		ScriptReader rd = new ScriptReader(owner, name+".wav", 0);
		
		int len = rd.getLength();
		
		data = new byte[len];
		rd.readBytes(data, len);
		sound = new Sound(data, Sound.FORMAT_WAV);
	}
	
	public void
	setVolume(int vol)
	{
		sound.setGain(vol);
	}
	
	public void
	play()
	{
		if(owner.running)
		{
			if(owner.sound != null)
			{
				owner.sound.stop();
			}
			
			owner.sound = sound;
			sound.play(1);
		}
	}
	
}
