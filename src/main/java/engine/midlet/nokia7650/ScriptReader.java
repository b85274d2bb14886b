/*
 * Reads a resource file into a character buffer and hands out integers, bytes and tokens from a
 * shared read position, either in line-oriented text mode (textMode 1) or raw binary mode (0).
 * Loaded buffers are cached through the owning GameScreen, so a later reader of the same file
 * reuses that buffer. In text mode readInt and readToken peek without moving past the value, so
 * callers follow them with skipLine.
 */
package engine.midlet.nokia7650;

import java.io.IOException;
import java.io.InputStream;

public class ScriptReader
{
	private GameScreen owner;	
	private int position;
	private boolean loadError;
	
	private StringBuffer buffer;
	
	private String filename;
	
	private int len
	= 0; 
	
	private int textMode; 
	
	private int sp // space     
	= 32;
	
	private int tab // tabulator 
	= 9; 
	
	private int cr // carriage return
	= 13; 
	
	private int lf // line feed   
	= 10; 

	private int num0 // 0 
	= 48; 
	
	private int num9 // 9 
	= 57; 
	
	
	private int sub // minus 
	= 45; 
	
	public
	ScriptReader(GameScreen owner, String filename, int textMode)
	{
		this.owner = owner;
		position = 0;
		loadError = false;
		this.filename = filename;
		this.textMode = textMode;
		buffer = this.owner.getFileBuffer(this.filename);
		
		if(buffer != null)
		{
			len = buffer.length();
			return; 
		}
		else
		{
			// Each byte of the resource becomes one char of the buffer; if the resource is missing
			// the buffer stays empty with len 0, loadError is set and the owner shows an error.
			try
			{
				InputStream is
				= getClass().getResourceAsStream ("/"+filename);
				
				buffer = new StringBuffer();
				if(is == null)
				{
					throw new IOException();
				}
				int count;
				while((count = is.read())!=-1)
				{
					buffer.append((char)count);
				}
				len = buffer.length();
				
				is.close();
				
				this.owner.addFile(buffer, this.filename);
			}
			catch (IOException x)
			{
				loadError = true;
				this.owner.showError("file: "+this.filename);
			}
		}
	}
	
	public int
	getPosition()
	{
		return position;
	}
	
	public void
	setPosition(int position)
	{
		this.position = position;
	}
	
	public byte
	readByte()
	{
		// Past the end it yields 0 rather than throwing.
		if(position >= len)
		{
			return 0;
		}
		return (byte)buffer.charAt(position++);
	}
	
	public int
	getLength()
	{
		return len;
	}
	
	/**
	 * Copies at most len bytes and stops early at the end of the buffer, leaving the rest of data
	 * untouched.
	 */
	public void
	readBytes(byte[] data, int len)
	{
		int i = 0;
		while(len-- > 0)
		{
			if(position >= this.len)
			{
				break;
			}
			data[i++] = (byte)(buffer.charAt(position++)&0xFF);
		}
	}
	
	
	public int
	readInt()
	{
		// Text mode scans digits and minus signs without moving position, so for "120\n" it parses
		// "120"; reaching the buffer end mid-number returns 0.
		if(textMode == 1)
		{
			int pos = position;
			
			while(true)
			{
				
				int str = (byte)buffer.charAt(pos) & 0xFF;
				if((str >= num0 &&
						str <= num9) || str == sub)
				{
					pos++;
					if(pos >= len)
					{
						return 0;
					};
				}
				else
				{
					break;
				};
			}
			
			if(pos - position > 0)
			{
				char[] num = new char[pos - position];
				
				buffer.getChars(position, pos, num, 0);
				
				return Integer.parseInt(new String(num));
			}
			else
			{
				return 0;
			}
		}
		else
		{
			// Binary mode reads four little-endian bytes, so 16 39 0 0 gives 16 + 39*256 = 10000.
			return (((byte)buffer.charAt(position++) & 0xFF)
			   | (((byte)buffer.charAt(position++) & 0xFF) << 8)
			   | (((byte)buffer.charAt(position++) & 0xFF) << 16)
			   | (((byte)buffer.charAt(position++) & 0xFF) << 24));
		}
	}
	
	
	/**
	 * Moves just past the next line feed; returns true only if characters remain after it, and
	 * false in binary mode or at the end.
	 */
	public boolean
	skipLine()
	{
		if(textMode == 0)
		{
			return false;
		}
		
		int handle = 0;
		while(true)
		{
			if(((byte)buffer.charAt(position) & 0xFF) != lf)
			{
				position++;
				if(position >= len)
				{
					break;
				};
			}
			else
			{
				handle = 1;
				break;
			};
		};
		
		if(handle == 1)
		{
			position++;
			if(position >= len)
			{
				return false;
			};
		}
		else
		{
			return false;
		};
		
		return true;
	}
	
	public boolean
	skipSeparators()
	{
		if(textMode == 0)
		{
			return false;
		}
		
		while(true)
		{
			int k = ((byte)buffer.charAt(position) & 0xFF);
			
			if(k == sp ||
					k == tab ||
					k == cr ||
					k == lf)
			{
				position++;
				if(position >= len)
				{
					break;
				};
			}
			else
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Compares without moving position; ScrollText uses it to find the ":end" line.
	 */
	public boolean
	matchesAt(String token)
	{
		if(textMode == 0)
		{
			return false;
		}
		int len = token.length();
		for(int i = 0; i < len; i++)
		{
			if(token.charAt(i) != buffer.charAt(position+i))
			{
				return false;
			}
		}
		return true;
	}
	
	public String
	readToken()
	{
		// Binary mode returns a zero-terminated string and steps past the terminator; with no
		// terminator it moves to the end and returns ":end".
		if(textMode == 0)
		{
			int pos = position;
			while(((byte)buffer.charAt(pos) & 255) != 0)
			{
				pos++;
				if(pos < len)
				{
					continue;
				}
				else
				{
					position = pos;
					return ":end";
				}
			}
			char[] num = new char[pos - position];
			buffer.getChars(position, pos, num, 0);
			position = pos + 1;
			return new String(num);
		}
		else
		{
			// Text mode returns the rest of the line up to CR or LF, leaving position unchanged; a
			// last line with no line break yields ":end".
			int pos = position;
			while(true)
			{
				int k = ((byte)buffer.charAt(pos) & 0xFF);
				if(k == cr ||
						k == lf)
				{
					break;
				}
				else
				{
					pos++;
					if(pos < len)
					{
						continue;
					}
					else
					{
						return ":end";
					}
				}
			}
			char[] num = new char[pos - position];
			buffer.getChars(position, pos, num, 0);
			return new String(num);
		}
	}
	
}
