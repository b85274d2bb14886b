/*
 * Pairs an image with a CanvasWrapper over the given Graphics, sized to the image so drawPixel
 * stays within its bounds; CanvasWrapper.drawSprite draws the image top-left anchored.
 */
package engine.midlet.nokia7650;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	protected Image image = null;
	private  CanvasWrapper canvas = null;
	
	protected Sprite(Image image, Graphics g)
	{
		this.image = image;
		
		canvas = new CanvasWrapper(g, this.image.getWidth(),
				this.image.getHeight());
	}
	
	public int 
	getHeight()
	{
		return image.getHeight();
	}
	
	public int 
	getWidth()
	{
		return image.getWidth();	
	}
	
	public CanvasWrapper
	getCanvas()
	{
		return canvas;
	}
}
