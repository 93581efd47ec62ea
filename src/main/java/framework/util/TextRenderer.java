package framework.util;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text renderer for the font ids >= 0 that Util's text helpers pass on. The glyph art and the
 * mapping from characters to glyphs are not part of the code, so every font id is drawn with the
 * device's default font, in the colour the caller set on the Graphics; the list fonts 442 and 443,
 * for which the menus set no colour, in fixed colours that stand for their glyph art. charSpacing and
 * defaultCharWidth belong to the bitmap glyphs and are kept but not applied: the menus set a spacing
 * of -5 for their wide glyphs, which would make the device font's glyphs overlap.
 * 
 * @see framework.Util
 */
public final class TextRenderer {

	/** Font resource id; Util sets it before every call. */
	public int fontId;

	/** Extra space between glyphs of the bitmap font (Util.setCharSpacing). */
	public int charSpacing;

	/** Advance of a glyph the bitmap font does not map (Util.setDefaultCharWidth). */
	public int defaultCharWidth;

	public TextRenderer() {
	}


	/**
	 * Draws text with its top-left corner at x, y. The Graphics keeps its own font afterwards, so
	 * system-font text drawn later in the same paint is not changed.
	 */
	public final void drawString(Graphics g, int x, int y, String text) {
		// The font and the colour are saved so both can be restored after the draw, including the
		// colour replaced for 442 and 443.
		Font old = g.getFont();
		int colour = g.getColor();
		// The list fonts' glyph art carries its colours, so the menus set none: dark for 442, an
		// entry, and orange for 443, the selected entry, so both show on the white menus.
		if (fontId == 442 || fontId == 443) {
			g.setColor(fontId == 442 ? 0x203050 : 0xE07020);
		}
		g.setFont(Font.getDefaultFont());
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		g.setFont(old);
		g.setColor(colour);
	}


	public final int getStringWidth(String text) {
		// Measured with the same default font that drawString() uses, so widths match the drawn
		// text; charSpacing is not added.
		return Font.getDefaultFont().stringWidth(text);
	}


	public final int getHeight() {
		// The default font's line height, whatever fontId holds.
		return Font.getDefaultFont().getHeight();
	}
}
