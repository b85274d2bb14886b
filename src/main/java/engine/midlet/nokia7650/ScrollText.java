/*
 * Shows a text file as a vertically scrolling window: the constructor reads layout numbers and
 * lines from "<filename>.txt", scrollUp and scrollDown move scrollY by scrollStep within bounds,
 * and draw renders lines from scrollY downward, lineHeight apart. Lines may embed colour markers
 * of the form C<r,g,b>, which drawMarkup parses and applies before drawing the text that follows.
 */
package engine.midlet.nokia7650;

public class ScrollText
{
	private int charWidth
	= 6;
	
	private int originX;
	private int originY;
	
	private int colorRed;
	private int colorGreen;
	private int colorBlue;
	
	private int clipWidth;
	private int clipHeight;
	private int lineHeight;
	
	private int scrollStep;
	private int lineCount;
	private String[] lines;
	
	private int parseIndex;
	
	private boolean redraw;
	private int scrollY;
	
	private GameScreen owner;
	
	public
	ScrollText(GameScreen owner, String filename)
	{
		this.owner = owner;
		
		// The file starts with six numbers, one per line: originX, originY, clipWidth, clipHeight,
		// lineHeight and scrollStep; one further line is then skipped.
		ScriptReader reader = 
		new ScriptReader(this.owner, filename+".txt", 1);	
		reader.skipSeparators();
		originX = reader.readInt();
		reader.skipLine();
		
		reader.skipSeparators();
		originY = reader.readInt();
		reader.skipLine();
		
		reader.skipSeparators();
		clipWidth = reader.readInt();
		reader.skipLine();
		
		reader.skipSeparators();
		clipHeight = reader.readInt();
		reader.skipLine();
				
		reader.skipSeparators();
		lineHeight = reader.readInt();
		reader.skipLine();
		
		reader.skipSeparators();
		scrollStep = reader.readInt();
		reader.skipLine();
		
		reader.skipSeparators();
		reader.skipLine();
		
		// A first pass counts lines up to the ":end" line, then the reader rewinds so the second
		// pass can fill an array of exactly that size.
		int pos = reader.getPosition();
		lineCount = 0;
		while(!reader.matchesAt(":end"))
		{
			reader.readToken();
			
			reader.skipLine();
			lineCount++;
		}
		reader.setPosition(pos);
		
		lines = new String[lineCount];
		for(int i = 0; i < lineCount; i++)
		{
			lines[i] = reader.readToken();
			
			reader.skipLine();
		}
		
		scrollY = originY;
		redraw = true;
	}
	
	public void scrollUp()
	{
		scrollY += scrollStep;
		
		if(scrollY > originY)scrollY = originY;
		redraw = true;
	}
	
	public void scrollDown()
	{
		scrollY -= scrollStep;
		
		// The lower bound puts the last line's bottom at the window's bottom: originY 20,
		// lineHeight 10, 30 lines and clipHeight 100 give 20 - 300 + 100 = -180.
		if(scrollY < originY - lineHeight * lineCount + clipHeight)
		{
			scrollY = originY - lineHeight * lineCount + clipHeight;
		}
		
		redraw = true;
	}
	
	/**
	 * Reads digits from parseIndex up to the next ',' or '>' and steps past that delimiter; for
	 * "C<255,0,128>" starting after "C<", successive calls return 255, 0 and 128.
	 */
	private int
	parseNumber(String text)
	{
		String tok = new String();
		
		int start = parseIndex;
		while(parseIndex < text.length())
		{
			tok = text.substring(parseIndex, parseIndex+1);
			
			if(tok.regionMatches(false,0, ",", 0, 1) || 
					tok.regionMatches(false, 0, ">", 0, 1))
			{
				tok = text.substring(start, parseIndex);				
				parseIndex++;
				
				return Integer.parseInt(tok);
			}
			parseIndex++;
		}
		return 0;
	}
	
	/**
	 * Returns false when the line holds no marker, telling draw to print it plainly; each drawn
	 * run advances xpos by its length times a fixed 6-pixel character width.
	 */
	private boolean 
	drawMarkup(String text, int xpos, int ypos, CanvasWrapper canvas)
	{
		parseIndex = 0;
		int start = 0;
		boolean handle = false;
		
		String tok = new String();
		while(parseIndex < text.length() -3)
		{			
			tok = text.substring(parseIndex, parseIndex+2);
			
			if(tok.regionMatches(false,0, "C<", 0, 2))
			{
				// Plain text before the first marker is drawn in the current colour.
				if(start == 0 && parseIndex > 0)
				{
					tok = text.substring(start, parseIndex);
					if(scrollY < originY + clipHeight)
					{
						canvas.drawText(tok, xpos, ypos);
					}
					xpos += tok.length() * charWidth;
				}
				
				parseIndex+=2;
				colorRed  = parseNumber(text);
				colorGreen = parseNumber(text);
				colorBlue = parseNumber(text);
				canvas.setColorRgb(colorRed, colorGreen, colorBlue);
				handle = true;
			}
			
			if(handle)
			{
				start = parseIndex;
				while(parseIndex < text.length()-1)
				{
					tok = text.substring(parseIndex, parseIndex+2);
					if(tok.regionMatches(false,0, "C<", 0, 2))
					{
						break;
					}
					parseIndex++;
				}
								
				if(parseIndex == text.length()-1)parseIndex++;
				
				tok = text.substring(start, parseIndex);
				if(scrollY < originY + clipHeight)
				{
					canvas.drawText(tok, xpos, ypos);
				}
				
				xpos += tok.length() * charWidth;
				parseIndex--;
			}
			parseIndex++;
		}
		
		return handle;
	}
	
	public void 
	draw(CanvasWrapper canvas)
	{	
		canvas.setClip(originX, originY, clipWidth, clipHeight);
		int vpos = 0;
		int ypos = scrollY;
		int end = ypos + lineHeight * lineCount;
					
		String line;
		if(!redraw)
		{
			return;
		}
					
		
		while(ypos < end)
		{
			line = lines[vpos];			
				
			if(!drawMarkup(line, originX, ypos, canvas))
			{
				// Plain lines are drawn only from one line height above the window down to its
				// bottom edge.
				if(ypos >= originY - lineHeight && 
						ypos < originY + clipHeight)
				{
					canvas.drawText(line, originX, ypos);
				}
			}
			vpos++;
			ypos += lineHeight;
		}
	}
}
