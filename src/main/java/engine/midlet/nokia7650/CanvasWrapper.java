/*
 * Routes drawing calls to a MIDP Graphics object, anchoring text and images at their top-left
 * corner; the width and height given at construction bound only drawPixel, and Sprite builds one
 * over an image's Graphics.
 */
package engine.midlet.nokia7650;

import javax.microedition.lcdui.Graphics;

public class CanvasWrapper
{
	public Graphics graphics;
	
	private int width;
	private int height;
	
	private int px;
	private int py;
	private int r;
	
	
	private int bottom;
	
	protected
	CanvasWrapper(Graphics graphics, int width, int height)
	{
		this.graphics = graphics;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * A negative x or y is moved to zero and the width or height shrunk by the same amount, so x =
	 * -5, w = 20 becomes x = 0, w = 15.
	 */
	public void setClip(int x, int y, int w, int h)
	{
		if(y < 0)
		{
			h += y;
			y = 0;
		}
		
		if(x < 0)
		{
			w += x;
			x = 0;
		}
		
		graphics.setClip(x, y, w, h);
				
		px = x;
		py = y;
		r = x + w;
		bottom = y + h;
		
	}
	
	public void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}
	
	public void drawText(String text, int x, int y)
	{
		graphics.drawString(text, x, y, Graphics.LEFT|Graphics.TOP);
	}
	
	public void drawRect(int x, int y, int w, int h)
	{
		graphics.drawRect(x, y, w, h);
	}
	
	public void fillRect(int x, int y, int w, int h)
	{
		graphics.fillRect(x, y, w, h);
	}
	
	public void fillRoundRect(int x, int y, int w, int h, int aw, int ah)
	{
		graphics.fillRoundRect(x, y, w, h, aw, ah);
	}
	
	public void setColor(int color)
	{
		graphics.setColor(color);
	}
	
	public void setColorRgb(int r, int g, int b)
	{
		graphics.setColor(r, g, b);
	}
	
	public void drawSprite(Sprite sprite, int x, int y)
	{
		graphics.drawImage(sprite.image, x, y, Graphics.LEFT|Graphics.TOP);
	}
	
	/**
	 * Plots through a 1×1 fill; points outside width × height are dropped.
	 */
	public void drawPixel(int x, int y)
	{
		if(x < 0 || x >= width ||
		y < 0 || y >= height)return;
		
		fillRect(x, y, 1, 1);
	}
}
