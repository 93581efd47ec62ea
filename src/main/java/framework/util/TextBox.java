package framework.util;

import javax.microedition.lcdui.Graphics;

import framework.Util;

/**
 * A block of wrapped text inside a box, as AppCanvas's demo menu shows it: the text is wrapped to
 * the box width and painted at an anchor inside the box.
 * 
 * @see framework.AppCanvas#initMenu()
 */
public final class TextBox {

	/** Space kept free at the left and right edge of the box, as TextPager keeps it. */
	private static final int MARGIN = 10;

	private int x;
	private int y;
	private int width;
	private int height;
	private boolean filled;
	private int backColor;
	private int textColor;
	private int lineSpacing;
	private int fontId;
	private int lineHeight;
	private String[] lines;

	/**
	 * Instances come only from create(); the colours stay 0 and lines stays null until setColors()
	 * and setText() are called.
	 */
	private TextBox() {
	}


	/**
	 * @param filled
	 *            true fills the box with the background colour before the text is drawn
	 */
	public static TextBox create(int x, int y, int width, int height, boolean filled) {
		TextBox box = new TextBox();
		box.x = x;
		box.y = y;
		box.width = width;
		box.height = height;
		box.filled = filled;
		return box;
	}


	public final void setColors(int backColor, int textColor) {
		this.backColor = backColor;
		this.textColor = textColor;
	}


	/**
	 * Wraps text to the box width less the margins; a negative font id uses the system font (see Util).
	 */
	public final void setText(String text, int lineSpacing, int fontId) {
		this.lineSpacing = lineSpacing;
		this.fontId = fontId;
		lineHeight = Util.getFontHeight(fontId);
		// Cleared first, so null text removes earlier lines and paint() then only fills the box.
		lines = null;
		if (text != null) {
			// For example, a 100-pixel box wraps its text at 80 pixels.
			lines = Util.wrapText(text, width - 2 * MARGIN, fontId);
		}
	}


	/**
	 * Draws the lines as one block placed in the box by anchor: LEFT, HCENTER or RIGHT aligns each
	 * line, TOP, VCENTER or BOTTOM places the block.
	 */
	public final void paint(Graphics g, int anchor) {
		if (filled) {
			g.setColor(backColor);
			g.fillRect(x, y, width, height);
		}
		if (lines == null) {
			return;
		}

		// No spacing follows the last line. For example, 3 lines of 12 pixels with spacing 2 give
		// 14 * 3 - 2 = 40.
		int blockHeight = (lineHeight + lineSpacing) * lines.length - lineSpacing;
		int top = y;
		// VCENTER is tested before BOTTOM, so VCENTER wins when both bits are set.
		if ((anchor & Graphics.VCENTER) != 0) {
			top = y + (height - blockHeight) / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			top = y + height - blockHeight;
		}

		int left = x + MARGIN;
		int hAnchor = Graphics.LEFT;
		if ((anchor & Graphics.HCENTER) != 0) {
			// Centred text keeps no margin; only LEFT and RIGHT keep one.
			left = x + width / 2;
			hAnchor = Graphics.HCENTER;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			left = x + width - MARGIN;
			hAnchor = Graphics.RIGHT;
		}

		g.setColor(textColor);
		for (int i = 0; i < lines.length; i++) {
			Util.drawAligned(g, lines[i], left, top + (lineHeight + lineSpacing) * i, hAnchor | Graphics.TOP, fontId);
		}
	}
}
