/*
 * Renders text from one horizontal strip image that holds the glyphs side by side in charTable
 * order, with each glyph's pixel width at the same index of charWidths. A glyph is drawn by
 * clipping to its cell and shifting the whole strip left by the sum of the widths before it. Width
 * measurement and the pen advance both add letterSpacing to each character's width, so measured
 * and drawn widths agree. Both draw methods finish by resetting the clip to a 96 by 65 area.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontRenderer {
	private Image fontImage;

	private char charTable[];

	private int charWidths[];

	private int fontHeight;

	/**
	 * The default of -1 makes neighbouring glyph cells overlap by one pixel.
	 */
	private int letterSpacing = -1;

	private int glyphGap;

	public FontRenderer() {
		try {
			fontImage = Image.createImage("/smallfonts.png");
		} catch (IOException e) {
			System.out.println("nie zaladowana czcionka");
		}

		char Polish[] = { 'a', '\u0105', 'b', 'c', '\u0107', 'd', 'e', '\u0119',
				'f', 'g', 'h', 'i', 'j', 'k', 'l', '\u0142', 'm', 'n',
				'\u0144', 'o', '\u00F3', 'p', 'q', 'r', 's', '\u015B',
				't', 'u', 'w', 'x', 'y', 'z', '\u017C', '\u017A', 'A',
				'\u0104', 'B', 'C', '\u0106', 'D', 'E', '\u0118', 'F',
				'G', 'H', 'I', 'J', 'K', 'L', '\u0141', 'M', 'N',
				'\u0143', 'O', '\u00D3', 'P', 'Q', 'R', 'S', '\u015A',
				'T', 'U', 'W', 'X', 'Y', 'Z', '\u017B', '\u0179', '1',
				'2', '3', '4', '5', '6', '7', '8', '9', '0', '!', '@',
				'#', '$', '%', '^', '&', '*', '(', ')', '<', '>', ':',
				';', ',', '.', '[', ']', '(', ')', '+', '-', '_', '=',
				'/', '\\', '"', '\'', '?', 'v', 'V' };
		int PolishW[] = { 6, 6, 6, 5, 5, 6, 6, 6, 5, 6, 6, 3, 4, 6, 3, 5,
				7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 5, 6, 7, 5, 6, 6, 6, 6, 6,
				6, 6, 5, 5, 6, 5, 5, 5, 6, 6, 5, 6, 6, 5, 5, 7, 6, 6, 6,
				6, 6, 6, 6, 6, 6, 5, 6, 7, 6, 6, 5, 5, 5, 4, 6, 6, 6, 6,
				6, 6, 6, 6, 6, 3, 7, 7, 6, 7, 5, 7, 5, 4, 4, 5, 5, 3, 3,
				3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 7, 7, 5, 3, 6, 6, 6 };

		charTable = Polish;
		charWidths = PolishW;
		fontHeight = fontImage.getHeight();
	}

	public int getFontHeight() {
		return fontHeight;
	}

	// Set space between characters
	public void setLetterSpacing(int letterSpacing) {
		this.letterSpacing = letterSpacing;
	}

	public int getCharWidth(char c) {
		// Space and underscore are answered before the table lookup; any other character absent
		// from the table yields -1.
		if (c == ' ')
			return 4;

		if (c == '_')
			return 6;

		// Find width
		int index = 0;
		// The linear search stops at the first match, so '(' and ')', which are listed twice,
		// always use their first entry.
		while (index < charTable.length && charTable[index] != c)
			index++;
		if (index < charTable.length)
			return charWidths[index];
		else
			return -1;
	}

	private int getCharOffset(char c) {
		// Sum the widths of all glyphs before this one in the font image
		int offset = 0;
		int index = 0;
		// A character not in the table gets the total strip width as its offset.
		while (index < charTable.length && charTable[index] != c) {
			offset += charWidths[index];
			index++;
		}
		return offset;
	}

	public int getTextWidth(String text) {
		int width = 0;
		// Example with spacing -1: "ab" gives (6-1)+(6-1)=10.
		for (int index = 0; index < text.length(); index++)
			width += getCharWidth(text.charAt(index)) + letterSpacing;
		return width;
	}

	public int getPartialTextWidth(String text, int beginIndex, int length) {
		int width = 0;
		// Reads characters beginIndex through beginIndex+length-1; the caller must keep that range
		// inside text.
		for (int index = beginIndex; index < beginIndex + length; index++)
			width += getCharWidth(text.charAt(index)) + letterSpacing;
		return width;
	}

	public void drawText(Graphics g, String text, int x, int y) {
		for (int index = 0; index < text.length(); index++) {

			char c = text.charAt(index);
			int charWidth = getCharWidth(c);

			// Spaces draw nothing but still advance the pen.
			if (c != ' ') {
				int charOffset = getCharOffset(c);
				g.setClip(x, y, charWidth, fontHeight);
				g.drawImage(fontImage, x - charOffset, y, Graphics.LEFT | Graphics.TOP);
			}

			x += charWidth + letterSpacing;

		}
		g.setClip(0, 0, 96, 65);
	}

	public void drawTextUpTo(Graphics g, String text, int x, int y, int head) {
		for (int index = 0; index < text.length(); index++) {

			char c = text.charAt(index);
			int charWidth = getCharWidth(c);

			if (c != ' ') {
				int charOffset = getCharOffset(c);
				// Glyphs starting right of head are skipped while the pen still advances, so a
				// growing head reveals the text left to right; with spacing -1 each 'a' advances 5
				// pixels, so a head 10 past the start shows three of them.
				if (x <= head) {
					g.setClip(x, y, charWidth, fontHeight);
					g.drawImage(fontImage, x - charOffset, y, Graphics.LEFT
							| Graphics.TOP);
				}
			}

			x += charWidth + letterSpacing;

		}
		g.setClip(0, 0, 96, 65);
	}

}
