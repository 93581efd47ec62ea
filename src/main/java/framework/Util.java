package framework;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import framework.util.TextRenderer;

public final class Util {
  
  private Util() {}

	public static short readShort(InputStream inputStream) throws IOException {
		// Big-endian, high byte first. Bytes 0x12,0x34 give 0x1234; end of stream yields -1 per
		// read, so the result is garbage rather than an exception.
		return (short) ((inputStream.read() << 8) + inputStream.read());
	}

	public static short readCompactShort(DataInputStream dataInputStream) throws IOException {
		// A non-negative byte is the whole value (0..127); a negative one starts a two-byte value.
		short s = dataInputStream.readByte();
		if (s < 0) {
			// With bit 6 clear the sign bit is dropped and the result is positive: 0x81,0x02 gives
			// 0x0102. With bit 6 set the high byte stays negative: 0xC1,0x02 gives 0xC102 as a
			// negative short.
			if ((s & 0x40) == 0) {
				s &= 127;
			}

			// The low byte is masked to 0..255 so its sign does not spill into the high byte.
			s = (short) ((s << 8) | (short) dataInputStream.readByte() & 255);
		}

		return s;
	}

	public static void writeInt(int v, byte[] data, int offset) {
		// Stores the int big-endian in four bytes starting at offset; the array needs room for
		// offset+3.
		data[offset+3] = (byte) (v & 0xFF);
		data[offset+2] = (byte) ((v & 0xFF00) >> 8);
		data[offset+1] = (byte) ((v & 0xFF0000) >> 16);
		data[offset+0] = (byte) ((v & 0xFF000000) >> 24);
	}

	public static int readInt(byte[] data, int offset) {
		// Each byte is masked before shifting so a negative byte does not sign-extend into the
		// higher bits. Reverses writeInt.
		return (0xFF & data[offset]) << 24 | (0xFF & data[offset+1]) << 16 | (0xFF & data[offset+2]) << 8 | (0xFF & data[offset+3]);
	}

	public static void writeShort(short v, byte[] data, int offset) {
		// Big-endian two-byte store; readShortAt reverses it.
		data[offset+1] = (byte) (v & 0xFF);
		data[offset+0] = (byte) ((v & 0xFF00) >> 8);
	}

	public static short readShortAt(byte[] data, int offset) {
		return (short) ((0xFF & data[offset+0]) << 8 | (0xFF & data[offset+1]));
	}

	// Text functions; a negative font id uses the system font, otherwise the bitmap font renderer
	
	public static void drawAligned(Graphics g, String text, int x, int y, int anchor, int fontId)
	{
		// Only the horizontal anchor bits are looked at; LEFT, or no horizontal bit, leaves x
		// unchanged.
		switch (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT))
		{
			case Graphics.HCENTER:	x -= stringWidth(text, fontId) / 2; break;
			case Graphics.RIGHT:		x -= stringWidth(text, fontId);		break;
		}
		
		// TOP and BASELINE both leave y unchanged here, so BASELINE behaves like TOP.
		switch (anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM))
		{
			case Graphics.VCENTER:	y -= getFontHeight(fontId) / 2;		break;
			case Graphics.BOTTOM:	y -= getFontHeight(fontId);			break;
		}
		
		// After the offsets above the text is always drawn from its top-left corner.
		if (fontId < 0)
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		else
		{
			TextRenderer tr = AppCanvas.getProjectData().textRenderer;
			// The shared renderer's font is switched on every call, so later calls that assume a
			// font must set it again.
			tr.fontId = fontId;
			tr.drawString(g, x, y, text);
		}
	}
	
	public static int stringWidth(String text, int fontId)
	{
		// This compares references, so only the interned empty literal returns 0 early; other
		// empty strings go on to the font.
		if (text == null || text == "")
			return 0;

		if(fontId < 0)
			return AppCanvas.getProjectData().font.stringWidth(text);
		else
		{
			TextRenderer tr = AppCanvas.getProjectData().textRenderer;
			tr.fontId = fontId;
			return tr.getStringWidth(text);
		}
	}
	
	public static int getFontHeight(int fontId)
	{
		if (fontId < 0)
			return AppCanvas.getProjectData().fontHeight;
		else
		{
			TextRenderer tr = AppCanvas.getProjectData().textRenderer;
			tr.fontId = fontId;
			return tr.getHeight();
		}
	}
	
	public static void setCharSpacing(int charSpacing)
	{
		TextRenderer tr = AppCanvas.getProjectData().textRenderer;
		tr.charSpacing = charSpacing;
	}
	
	public static void setDefaultCharWidth(int defaultCharWidth)
	{
		TextRenderer tr = AppCanvas.getProjectData().textRenderer;
		tr.defaultCharWidth = defaultCharWidth;
	}
	
	
	/**
	 * Layout function that wraps a given string to fit to a limited horizontal space of given max width when drawn 
	 *  with the given font. For example if you given "hello hello" and limit is 50 px, and the width of "hello" is 30px,
	 *  it will return a string array of two ["hello","hello"]. This function only accepts spaces as breaks. 
	 *  Additionally if there is a slash char ('/') in the text then it will be used as a line break regardless of space placement. 
	 */
	public final static String[] wrapText(String text, int limitW, int fontId)
	{
		int breakPos = 0;
			
		final Vector lines = new Vector();
		
		// Each pass emits one line; an empty text gives an empty array.
		while (breakPos < text.length())
		{
			// Skip leading spaces and user breaks, if needed
			int start = breakPos;
			// The loop condition keeps breakPos below the length here. A slash right after a
			// skipped space is also skipped, and the skipping stops at the end of the text.
			while (start < text.length() && text.charAt(start) == ' ')
			{
				start++;
				if (start >= text.length())
					break;
				else if (text.charAt(start) == '/')
					start++;
			}

			// findBreak returns an index at or after start; text that is a single word wider than
			// the limit still comes back as one line.
			breakPos = findBreak(text, start, limitW, fontId);
			lines.addElement(text.substring(start, breakPos));
			
			// Skip the break char, if there is one
			if (breakPos < text.length() && text.charAt(breakPos) == '/')
				breakPos++;
		}

		// Convert the vector to an array for return
		final String[] returnList = new String[lines.size()];
		// Vector keeps the order of addition, so the lines stay in reading order.
		for (int i = 0; i < returnList.length; i++)
			returnList[i] = (String)lines.elementAt(i);

		return returnList;		

	}

	
	/**
	 * Finds the index where line has to be wrapped at given the width limitation,
	 *  breaking at spaces or at a slash.
	 * 
	 * @param text
	 * @param start
	 * @param limitW
	 * @param fontId
	 * @return
	 */
	private final static int findBreak(String text, int start, int limitW, int fontId)
	{
		final int indexOfSlash = text.indexOf('/', start);
		int indexOfSpace = text.indexOf(' ', start);
		int r = 0;
									
		// Found slash before space? use that.. 
		if (indexOfSlash != -1 && (indexOfSlash < indexOfSpace || indexOfSpace == -1))
			r = indexOfSlash;
		else if (indexOfSpace != -1)
		{
			// The first word is always kept, even if it alone is wider than limitW.
			r = indexOfSpace;
			
			// The line grows one word at a time while the text up to the current candidate break
			// stays narrower than limitW. r is the last break that fit.
			while (stringWidth(text.substring(start, indexOfSpace ), fontId) < limitW)
			{
				r = indexOfSpace;

				// We're at the end of the string or space -> marks the end of the word
				if (indexOfSpace == indexOfSlash || indexOfSpace == text.length())
					break;
				
				indexOfSpace = text.indexOf(' ', indexOfSpace+1);
				
				// Found slash before space? use that..
				if (indexOfSlash != -1 && (indexOfSlash < indexOfSpace || indexOfSpace == -1))
					indexOfSpace = indexOfSlash;
				else if (indexOfSpace == -1)
					indexOfSpace = text.length();
			}
		}
		else
			return text.length();
		return r;		
	}
	
	// Draws a tiled frame: corners 0-3, top/bottom/left/right fills 4-7 and center fill 8
	public final static void drawFrame(Graphics g, int x, int y, int w, int h,
			int tsrcid, int ftwidth, int ftheight,
			boolean drawCenter, boolean fillerTransform){
		
		ResourceLoader rl = ResourceLoader.getInstance();
		
		int cy = 0;
		int cx = 0;

		//fill
		int sy = 0,ey = 0;
		int sx = 0,ex = 0;
		// With fillerTransform the center tile covers the whole frame starting at 0,0 and the
		// border is drawn over it; otherwise it fills only the inner area.
		if (drawCenter) {
			if (fillerTransform){
				sx = 0;sy = 0;
				ex = w;ey = h;
				g.setClip(x + sx, y + sy, ex - sx, ey - sy);	
			}else{
				sx = ftwidth;sy = ftheight;
				ex = w - ftwidth ; ey = h - ftheight;
				g.setClip(x + sx, y + sy, ex - sx, ey - sy);				
			}
			// Tiles are stepped by the full tile size and the clip trims the last partial row and
			// column.
			for (cx = sx;cx < ex; cx+= ftwidth){
				if (fillerTransform)
					for (cy = 0;cy < ey; cy+= ftheight)
						rl.drawSprite(g, tsrcid, 8, 0, x+cx, y+cy);
				else 
					for (cy = sy;cy < ey; cy+= ftheight)
						rl.drawSprite(g, tsrcid, 8, 0, x+cx, y+cy);
			}
		}

		//top 
		cy = 0;
		// Edges run between the corners. For example, w=40 and ftwidth=8 draws top tiles at cx
		// 8,16,24 inside a 24 px clip.
		g.setClip(x + ftwidth, y + cy, w - ftwidth*2, ftheight);
		for (cx = ftwidth;cx < w - ftwidth; cx+= ftwidth)
			rl.drawSprite(g, tsrcid, 4, 0, x+cx,  y+cy);
		//bottom
		cy = h - ftheight;	
		g.setClip(x + ftwidth, y + cy, w - ftwidth*2, ftheight);	
		for (cx = ftwidth;cx < w - ftwidth; cx+= ftwidth)
			rl.drawSprite(g, tsrcid, 5, 0, x+cx,  y+cy);	
		//left
		cx = 0;
		g.setClip(x + cx, y + ftheight, ftwidth, h - ftheight*2);	
		for (cy = ftheight;cy < h - ftheight; cy+= ftheight)
			{
			rl.drawSprite(g, tsrcid, 6,0, x+cx, y+cy);
			}
		//right
		cx = w - ftwidth;
		g.setClip(x + cx, y + ftheight, ftwidth, h - ftheight*2);		
		for (cy = ftheight;cy < h - ftheight; cy+= ftheight)
			{
			rl.drawSprite(g, tsrcid, 7,0, x+cx, y+cy);
			}
		// The clip is reset to the full screen so the corners are not trimmed. They are drawn
		// last, on top of the edges.
		g.setClip(0,0,AppCanvas.getProjectData().screenWidth,AppCanvas.getProjectData().screenHeight);	
		rl.drawSprite(g, tsrcid, 0,0,           x,           y);
		rl.drawSprite(g, tsrcid, 1,0,      x+w-ftwidth,           y);
		rl.drawSprite(g, tsrcid, 2,0,          x,           y+h-ftheight);
		rl.drawSprite(g, tsrcid, 3,0, x+w-ftwidth,           y+h-ftheight);
	}
	
	
/**
 * 
 * @param x left edge of the drawn area
 * @param y top edge of the drawn area
 * @param width of the drawn area
 * @param height of the drawn area
 * @param tileWidth
 * @param tileheight
 * @return
 */
	public static final int [] createBounds(int x, int y, int width, int height, int tileWidth, int tileheight)
	{
		// Layout: 0 x, 1 y, 2 view width, 3 view height, 4 content width, 5 content height, 6
		// cursor x, 7 cursor y.
		int backGroundBounds[] = new int [8];
		
		backGroundBounds[0] = x;//x
		backGroundBounds[1] = y;//y
		backGroundBounds[2] = width;//width
		backGroundBounds[3] = height;//height
		backGroundBounds[4] = tileWidth;//tilewidth
		backGroundBounds[5] = tileheight;//tileheight
		backGroundBounds[6] = 0;//cursorX
		backGroundBounds[7] = 0;//cursorY
		
		return backGroundBounds;
	}
	
/**
 * 
 * @param boundsArray
 * @param newX new position of the cursor in X
 * @param newY new position of the cursor in Y
 */
	public static final void clampScroll(int[] boundsArray, int newX, int newY)
	{
		int x = boundsArray[2];
		int y = boundsArray[3];
		int width = boundsArray[4];
		int height = boundsArray[5];
		
		// On each axis the cursor moves only when the content is larger than the view; otherwise
		// the old cursor is kept.
		if (x < width) 
		{
			// The cursor is limited to 0..content-view. For example, content 300 and view 240
			// allow 0..60.
			if (newX > width - x)
				newX = width - x;
			
			if (newX < 0)
				newX = 0;
			
			boundsArray[6] = newX ;		
		}

		if (y < height) 
		{
			if (newY > height - y)
				newY = height - y;
			
			if (newY < 0)
				newY = 0;

			boundsArray[7] = newY;
		}
	}
	
	public static final Object[] createDiamondBackground(int tileWidth, int tileHeight, int[] boundsArray)
	{
		int[] bufferInfo = new int[6];
		// Buffer cells are half a diamond tile in each direction.
		int halfWidth = tileWidth / 2;
		int halfHeight = tileHeight / 2;
		
		bufferInfo[0] = halfWidth;//tile w
		bufferInfo[1] = halfHeight;//tile h
		// MAX_VALUE for the old cursor makes sure the first draw does not match any real position,
		// so every cell is painted.
		bufferInfo[2] = Integer.MAX_VALUE;//scrollX
		bufferInfo[3] = Integer.MAX_VALUE;//scrollY
		// One more cell than the view needs gives room for the part scrolled off the edge. For
		// example, a 240 px view with 16 px cells uses 16 cells.
		bufferInfo[4] = boundsArray[2] / halfWidth + 1;//tiles horizontal
		bufferInfo[5] = boundsArray[3] / halfHeight + 1;//tiles vertical
		
		final int bufferHeight = bufferInfo[5] * halfHeight;
		final int bufferWidth = bufferInfo[4] * halfWidth;
		
		final Image buffer = Image.createImage(bufferWidth, bufferHeight);
		final Graphics gc = buffer.getGraphics();

		Object[] bufferData = new Object[3];
		bufferData[0] = bufferInfo;
		bufferData[1] = buffer;
		bufferData[2] = gc;
		return bufferData;
	}
	
	public static final void drawDiamondTiles(Graphics g, int[] boundsArray, Object[] bufferData, Tile[][][] tileBuffer, int tileColor, int offsetY)
	{
		int[] bufferInfo = (int[])bufferData[0];
		Image buffer = (Image)bufferData[1];
		Graphics gc = (Graphics)bufferData[2];
		
		int cursorX = boundsArray[6];
		int cursorY = boundsArray[7];   
		int tileWidth = bufferInfo[0]; 				
		int tileHeight = bufferInfo[1]; 
		int oldCursorX = bufferInfo[2]; 			
		int oldCursorY = bufferInfo[3]; 			
		int backgroundWidth = bufferInfo[4]; 		
		int backgroundHeight = bufferInfo[5]; 	

		int xDiff, yDiff;
		
		// Only the first layer of tileBuffer is drawn, indexed [x][y]; width+height is the
		// diamond's extent in cells.
		final Tile[][] tiles = tileBuffer[0];
		final int width = tiles.length;
		final int height = tiles[0].length;
	
		for (int posY = 0; posY < backgroundHeight; ++posY)
		{
			for (int posX = 0; posX < backgroundWidth; ++posX)
			{
				// Tile position for this buffer cell at the new cursor position
				int tileX = wrapIndex(cursorX, posX, backgroundWidth, width + height, tileWidth);
				// The tile limit uses the same sum on both axes because a diamond map of width by
				// height spans width+height cells each way.
				int tileY = wrapIndex(cursorY, posY, backgroundHeight, height + width, tileHeight);

				// Tile position for this buffer cell at the old cursor position
				int oldTileX = wrapIndex(oldCursorX, posX, backgroundWidth, width + height, tileWidth);
				int oldTileY = wrapIndex(oldCursorY, posY, backgroundHeight, height + width, tileHeight);

				// Redraw the buffer cell only if the tile it shows has changed
				if (tileX != oldTileX || tileY != oldTileY)
				{
					// Get information on the diamond tiles covering this cell
					int[] tileData = diamondNeighbors(tileX, tileY, width, height);
					
	    			int px = posX * tileWidth;
	    			int py = posY * tileHeight;
	    			
    				gc.setClip(px, py, tileWidth, tileHeight);
    				gc.setColor(tileColor);
    				// The cell is cleared to tileColor first, so corners that no diamond covers
    				// show that color.
    				gc.fillRect(px, py, tileWidth, tileHeight);
					// dir takes the values 0 and 2, the two diamonds that may overlap this cell.
					for (int dir = 0; dir <= 2; dir += 2)
					{
						xDiff = (posX + tileData[dir + 4]) * tileWidth;
						yDiff = (posY + tileData[dir + 5]) * tileHeight; 							

						// Paint background if tile is available
						if ( tileData[dir] >= 0 && tiles[ tileData[dir] ][ tileData[dir + 1] ] != null)
						{
							final ResourceLoader rl = ResourceLoader.getInstance();
	    					rl.drawFrame(gc, 0, xDiff, yDiff, tiles[ tileData[dir] ][ tileData[dir + 1] ]);
						}
					}
				}
			}
		}
		
		// Save cursor info for next frame
		oldCursorX = cursorX;							
		oldCursorY = cursorY;
		
		bufferInfo[2] = oldCursorX; 			
		bufferInfo[3] = oldCursorY; 			

		// The buffer is a ring: startCol/startRow is the cell at the view origin, and the sub-cell
		// offset shifts everything by offX/offY.
		int offX = oldCursorX % tileWidth;
		int offY = oldCursorY % tileHeight;
		
		int startCol = oldCursorX / tileWidth % backgroundWidth;
		int startRow = oldCursorY / tileHeight % backgroundHeight;
		
		int b, e;
		b = startRow * tileHeight;
		e = startCol * tileWidth; 
		
		final int leftTileWidth = e;
		final int topTileHeight = b;
		final int rightTileWidth = tileWidth * (backgroundWidth - startCol);
		final int bottomTileHeight = tileHeight * (backgroundHeight - startRow);

		// Paint background
		g.setClip(boundsArray[0], boundsArray[1], boundsArray[2], boundsArray[3]);
		
		// Home position
		int destX, destY;
		destY = boundsArray[1] + offsetY;
		destX = boundsArray[0];
		
		// The four copies lay the ring buffer out in order: origin to end, then wrapped left
		// columns, wrapped top rows, and the corner.
		drawRegionRotated(g, buffer, 
						destX + 0 - offX, 
						destY + 0 - offY,
						e, b, 
						rightTileWidth, bottomTileHeight, 
						0);
		
		// Right
		destX = boundsArray[0] + rightTileWidth - offX;
		drawRegionRotated(g, buffer, 
						destX, 
						destY + 0 - offY, 
						0, b, leftTileWidth, bottomTileHeight, 
						0);

		// Below
		destY = boundsArray[1] + offsetY + bottomTileHeight - offY;
		destX = boundsArray[0] + 0 - offX;
		drawRegionRotated(g, buffer, 
					destX, destY, 
					e, 0, 
					rightTileWidth, topTileHeight, 
					0);
		// Below/Right
		destX = boundsArray[0] + rightTileWidth - offX;
		drawRegionRotated(g, buffer, 
						destX, destY, 
						0, 0, 
						leftTileWidth, topTileHeight, 
						0);	
		
     
	}

/**
* Wraps a buffer cell index to the tile index it shows at the given scroll position
* 
* @param scroll World scroll or map cursor position
* @param num Cell number [0..backgroundWidth)
* @param backgroundWidth Width/Height of buffer (in cells)
* @param limit Index from which the result is wrapped back by one buffer size
* @param tileSize_ Tile width/height in pixels
* @return
*/
	private static int wrapIndex(int scroll, int num, int backgroundWidth, int limit, int tileSize_) 
	{
	    // delta is the tile under the cursor and modulo is its ring slot. The cell gets the tile
	    // that maps to its slot. For example, delta=7 and width 5 give modulo 2; cell 1 maps to
	    // 7+1+5-2=11.
	    int delta = scroll / tileSize_;
	    int modulo = delta % backgroundWidth;
	            
		if (num > modulo) 
	    	delta += num - modulo;
	     
		if (num < modulo)
			delta += num + backgroundWidth - modulo;
	
		// Tiles past the map end are pulled back one buffer width so the cell shows a nearer
		// index.
		if (delta >= limit)
			delta -= backgroundWidth;
	
		return delta;
	}

	private static void drawRegionRotated(Graphics g, Image buffer, int destX, int destY, int srcX, int srcY, int width, int height, int transMode)
	{
		switch(transMode) {
			case 0:
				// transMode is passed as a Sprite transform constant: 0 none, 1 uses 2 (mirror), 2
				// uses 1 (mirror rot 180), 3 uses 3 (rot 180). Any other mode draws nothing.
				g.drawRegion(buffer,
						srcX, srcY, 
						width, height, 
						0,
						destX,destY,
				        Graphics.TOP|Graphics.LEFT);
				break;
			case 1:
				g.drawRegion(buffer,
						srcX, srcY, 
						width, height, 
						2,
						destX,destY,
				        Graphics.TOP|Graphics.LEFT);
				break;
			case 2:
				g.drawRegion(buffer,
						srcX, srcY, 
						width, height, 
						1,
						destX,destY,
				        Graphics.TOP|Graphics.LEFT);
				break;
			case 3:
				g.drawRegion(buffer,
						srcX, srcY, 
						width, height, 
						3,
						destX,destY,
				        Graphics.TOP|Graphics.LEFT);
				break;
			default:
		}
		
	}
	
    /**
     * Gets the diamond tiles that cover one buffer cell.
     * 
     * Returns an int array: [0],[1] and [2],[3] are the indices of the two
     * tiles to draw (-1 when there is none), [4],[5] and [6],[7] are their
     * cell offsets.
     */
	private static int[] diamondNeighbors(int x, int y, int lowerLimit, int upperLimit) 
	{
		// Slots that a branch leaves unset stay 0 from array creation, such as [7] in the empty
		// branches.
		int[] result = new int[8];

		if ( x < upperLimit && y < upperLimit ) // Inside area, Upper Left Diamond Side 
		{											
			// The cell lies on the edge diagonal, so only one diamond half covers it.
			if ((x + y) == upperLimit - 1) // Half way from adjacent side
			{											
				result[0] =-1;
				result[1] =-1;
				result[2] = 0;
				result[3] = y;
				result[4] = 0;
				result[5] = 0;
				result[6] = 1;
				result[7] = 1;
			} 
			else if ((x + y) < (upperLimit - 1)) // near side
			{											
				result[0] =-1;
				result[1] =-1;
				result[2] =-1;
				result[3] =-1;
				result[4] = 0;
				result[5] = 0;
				result[6] = 0;
			} 
			else // far side
			{											
				// The same formulas in every branch map a cell to diamond map coordinates; parity
				// chooses whether the second diamond is one step down in y or one step across in
				// x.
				result[0] = ((x + y) - upperLimit ) / 2;
				result[1] = (((upperLimit  + y) - x) + (upperLimit % 2)) / 2 - (x % 2) * (y % 2) - ((x + 1) % 2) * ((y + 1) % 2) - ((x + y) % 2) * (upperLimit  % 2);
				if ((x + y + upperLimit) % 2 == 0) 
				{
					result[2] = result[0];
					result[3] = result[1] + 1;
					result[4] = 1;
					result[5] = 0;
					result[6] = 0;
					result[7] = 1;
				} 
				else 
				{
					result[2] = result[0] + 1;
					result[3] = result[1];
					result[4] = 0;
					result[5] = 0;
					result[6] = 1;
					result[7] = 1;
				}
			}
		}
		else if ( x >= upperLimit && y < lowerLimit ) // Outside upper limits, Upper Right Diamond Side
		{												
			if ((x - y) == upperLimit)
			{												
				result[0] =-1;
				result[1] =-1;
				result[2] = x - upperLimit;
				result[3] = 0;
				result[4] = 0;
				result[5] = 0;
				result[6] = 0;
				result[7] = 1;
			} 
			else if ((x - y) > upperLimit)
			{												
				result[0] =-1;
				result[1] =-1;
				result[2] =-1;
				result[3] =-1;
				result[4] = 0;
				result[5] = 0;
				result[6] = 0;
			} 
			else 
			{
				result[0] = ((x + y) - upperLimit) / 2;
				result[1] = (((upperLimit  + y) - x) + (upperLimit % 2)) / 2 - (x % 2) * (y % 2) - ((x + 1) % 2) * ((y + 1) % 2) - ((x + y) % 2) * (upperLimit  % 2);
				if ((x + y + upperLimit) % 2 == 0) {
					result[2] = result[0];
					result[3] = result[1] + 1;
					result[4] = 1;
					result[5] = 0;
					result[6] = 0;
					result[7] = 1;
				} else {
					result[2] = result[0] + 1;
					result[3] = result[1];
					result[4] = 0;
					result[5] = 0;
					result[6] = 1;
					result[7] = 1;
				}
			}
		} 
		else if ( x < lowerLimit && y >= upperLimit ) // Outside upper limits, Lower Left Diamond Side
		{												
			if ((y - x) == upperLimit) // Middle row corner piece
			{												
				result[0] =-1;
				result[1] =-1;
				result[2] = y - upperLimit;
				result[3] = upperLimit - 1;
				result[4] = 0;
				result[5] = 0;
				result[6] = 1;
			} 
			else if ((y - x) > upperLimit)
			{												
				result[0] =-1;
				result[1] =-1;
				result[2] =-1;
				result[3] =-1;
				result[4] = 0;
				result[5] = 0;
				result[6] = 0;
			} 
			else 
			{
				result[0] = ((x + y) - upperLimit) / 2;
				result[1] = (((upperLimit  + y) - x) + (upperLimit % 2)) / 2 - (x % 2) * (y % 2) - ((x + 1) % 2) * ((y + 1) % 2) - ((x + y) % 2) * (upperLimit  % 2);
				if ((x + y + upperLimit) % 2 == 0) {
					result[2] = result[0];
					result[3] = result[1] + 1;
					result[4] = 1;
					result[5] = 0;
					result[6] = 0;
					result[7] = 1;
				} else {
					result[2] = result[0] + 1;
					result[3] = result[1];
					result[4] = 0;
					result[5] = 0;
					result[6] = 1;
					result[7] = 1;
				}
			}
		} 
		else if ( x >= lowerLimit && y >= lowerLimit ) // Outside all limits, Lower Right Diamond Side
		{												
			if ((x + y - 2 * lowerLimit) == upperLimit - 1) // Right corner tile, left diagonal
			{												
				result[0] =-1;
				result[1] =-1;
				result[2] = lowerLimit - 1;
				result[3] = y - lowerLimit;
				result[4] = 0;
				result[5] = 0;
				result[6] = 0;
			} 
			else if ((x + y - 2 * lowerLimit) > (upperLimit - 1)) 
			{		// Out of bounds (far)
				result[0] =-1;
				result[1] =-1;
				result[2] =-1;
				result[3] =-1;
				result[4] = 0;
				result[5] = 0;
				result[6] = 0;
			} 
			else 
			{ // Valid tile
				result[0] = ((x + y) - upperLimit) / 2;
				result[1] = (((upperLimit  + y) - x) + (upperLimit % 2)) / 2 - (x % 2) * (y % 2) - ((x + 1) % 2) * ((y + 1) % 2) - ((x + y) % 2) * (upperLimit  % 2);
				if ((x + y + upperLimit) % 2 == 0) {
					result[2] = result[0];
					result[3] = result[1] + 1;
					result[4] = 1;
					result[5] = 0;
					result[6] = 0;
					result[7] = 1;
				} else {
					result[2] = result[0] + 1;
					result[3] = result[1];
					result[4] = 0;
					result[5] = 0;
					result[6] = 1;
					result[7] = 1;
				}
			}
		}
		return result;
	}

}
