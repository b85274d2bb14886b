/*
 * Loads a bitmap font description through ScriptReader and draws strings from a sprite sheet that
 * holds glyphs in a single column, each lineHeight pixels tall. The file gives the glyph count,
 * the line height and the space width, then a key byte and a width for each glyph. Every character
 * is drawn by clipping to its cell and shifting the sheet up by its row offset.
 */
package engine.midlet.nokia7650;

public class BitmapFont {

  private int spaceCode = 0x20;
  
  private int[] glyphOffsets;
  private int[] glyphWidths;
  private int lineHeight;
  private int glyphCount;
  
  private Sprite glyphSheet;
  private GameScreen canvas;
  
  public BitmapFont(GameScreen can, Sprite sprite,String recName){
    
    canvas=can;
    
    glyphSheet = sprite;
    
    ScriptReader scriptReader = new ScriptReader(can,recName,1);
    
    scriptReader.skipSeparators();
    glyphCount  = scriptReader.readInt();
    scriptReader.skipLine();
    
    scriptReader.skipSeparators();
    lineHeight  = scriptReader.readInt();
    
    glyphOffsets = new int[256];
    glyphWidths  = new int[256];
            
    scriptReader.skipLine();

    scriptReader.skipSeparators();
    // Space needs no row of its own in the sheet: its offset is the row after the last glyph,
    // which leaves the clip blank.
    glyphWidths[spaceCode]  = scriptReader.readInt();
    glyphOffsets[spaceCode] = glyphCount*lineHeight;
    
    for(int i=0;i<glyphCount ;i++){
      scriptReader.skipLine();
      scriptReader.skipSeparators();
      // The key is masked to 0–255 so it always indexes the 256-entry tables.
      int key = scriptReader.readByte() & 0xFF;
      glyphOffsets[key] = i*lineHeight;
      scriptReader.skipLine();
      glyphWidths[key]  = scriptReader.readInt();
    }
    
  }
  
  public void drawText(int x,int y,String str,CanvasWrapper gc){
  
    int glyph = 0;
    
    for(int i=0;i<str.length() ;i++){
      
      glyph=str.charAt(i) & 0xFF;
      
      gc.setClip(x, y, glyphWidths[glyph], lineHeight);
      // Example: the glyph on the third row with lineHeight 12 has offset 24, so the sheet is
      // drawn 24 pixels higher and only that row shows through the clip. A character that is
      // missing from the file keeps width 0, so it draws nothing and does not advance x.
      gc.drawSprite(glyphSheet,x,y-glyphOffsets[glyph]);
      
      x+=glyphWidths[glyph];
    }
    
  }
  
  public void drawTextSpaced(int x,int y,int space,String str,CanvasWrapper gc){
    
    int glyph = 0;
    
    for(int i=0;i<str.length() ;i++){
      
      glyph=str.charAt(i) & 0xFF;
      
      gc.setClip(x, y, glyphWidths[glyph], lineHeight);
      gc.drawSprite(glyphSheet,x,y-glyphOffsets[glyph]);
      
      // This works like drawText, but adds a fixed gap of space pixels after each glyph.
      x+=glyphWidths[glyph]+space;
    }
    
  }
  
}
