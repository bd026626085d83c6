import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Text drawn from the glyphs of a .fnt resource: the line height, the first character and the
 * glyph count, then for each glyph its advance and one byte per pixel row, bit 7 the leftmost
 * pixel. Characters outside the font are skipped.
 */
public class BitmapFont {
	private int lineHeight;
	private int firstChar;
	/**
	 * Empty until a font loads, so if the resource is missing or short, glyph() returns -1 for
	 * every character: stringWidth gives 0 and drawString draws nothing.
	 */
	private int advances[] = new int[0];
	private byte glyphRows[][];
	private int color;

	public BitmapFont(String name, int screenWidth, int screenHeight)
	{
		try {
			// A missing resource gives a null stream, and the first read then throws; the catch
			// below keeps the font empty.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name));
			lineHeight = in.readUnsignedByte();
			firstChar = in.readUnsignedByte();
			int count = in.readUnsignedByte();
			// Each glyph has lineHeight row bytes, so a glyph is at most 8 pixels wide.
			glyphRows = new byte[count][lineHeight];
			advances = new int[count];
			for(int i = 0; i < count; i++)
			{
				advances[i] = in.readUnsignedByte();
				in.readFully(glyphRows[i]);
			}
			in.close();
		}
		catch(Exception e) { }
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public int getHeight()
	{
		return lineHeight;
	}

	private int glyph(char c)
	{
		// -1 for a character the font does not hold
		int i = c - firstChar;
		return i >= 0 && i < advances.length ? i : -1;
	}

	public int stringWidth(String text)
	{
		int width = 0;
		for(int i = 0; i < text.length(); i++)
		{
			int c = glyph(text.charAt(i));
			if(c >= 0)
				width += advances[c];
		}
		return width;
	}

	// (x, y) is the top-left corner of the text. The Graphics keeps its own colour.
	public void drawString(Graphics g, String text, int x, int y)
	{
		int oldColor = g.getColor();
		g.setColor(color);
		for(int i = 0; i < text.length(); i++)
		{
			int c = glyph(text.charAt(i));
			if(c < 0)
				continue;
			// Shifting left by bit moves pixel bit to 0x80. For example, row 0x40 at bit 1 gives
			// 0x80, a pixel at x + 1.
			for(int row = 0; row < lineHeight; row++)
				for(int bit = 0; bit < 8; bit++)
					if((glyphRows[c][row] << bit & 0x80) != 0)
						g.fillRect(x + bit, y + row, 1, 1);
			x += advances[c];
		}
		g.setColor(oldColor);
	}
}
