/*
 * Draws a box of word-wrapped text, optionally inside a frame. setText lays all lines out as one
 * page and resizes the box to sit above the HUD, resetting the horizontal margins to 10, while
 * setTextPaged keeps the box size and splits the lines into pages that scrollUp and nextPage step
 * through. Wrapping uses the width left after the margins, so margins must be set before the text.
 * paint and paintScroll draw the current page.
 */
package project;

import framework.AppCanvas;
import framework.ResourceLoader;
import framework.Util;

import javax.microedition.lcdui.Graphics;

public final class TextPager
{
  private int marginLeft;
  private int marginRight;
  private int marginTop;
  private int marginBottom;
  private int x;
  private int y;
  private int width;
  private int height;
  private int lineSpacing;
  private int font;
  private int lineHeight;
  private int currentPage;
  private int pageCount;
  private String[] lines;
  private int linesPerPage;
  /**
   * -1 means no frame is painted; setFrame replaces it.
   */
  private int highlightId;
  private int highlightArg1;
  private int highlightArg2;

  public TextPager(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;

    marginLeft = 10;
    marginRight = 17;
    marginTop = 5;
    marginBottom = 5;

    highlightId = -1;
  }

  public final void setFrame(int highlightId, int highlightArg1, int highlightArg2)
  {
    this.highlightId = highlightId;
    this.highlightArg1 = highlightArg1;
    this.highlightArg2 = highlightArg2;
  }

  public final void setMargins(int marginTop, int marginBottom, int marginLeft, int marginRight)
  {
    this.marginLeft = marginLeft;
    this.marginRight = marginRight;
    this.marginTop = marginTop;
    this.marginBottom = marginBottom;
  }

  /**
   * The needed height is lines times line height plus spacing, minus one trailing spacing, plus
   * the vertical margins and 2; four 12-pixel lines with spacing 2 and margins 5 give 66, over the
   * 60-pixel minimum.
   */
  public final void setText(String str, int lineSpacing, int font)
  {
    this.lineSpacing = lineSpacing;
    this.font = font;

    lineHeight = Util.getFontHeight(font);

    marginLeft = 10;
    marginRight = 10;

    lines = null;

    if (str != null)
    {
      lines = Util.wrapText(str, width - marginLeft - marginRight, font);
      linesPerPage = lines.length;
      currentPage = 0;
      pageCount = 1;
    }

    // Grow the box to fit all lines, anchored above the bottom bar; at least 60 pixels high
    int l;
    if ((l = 2 + marginTop + marginBottom + (lineHeight + lineSpacing) * (lines == null ? 0 : lines.length) - lineSpacing) > 60)
    {
      y = AppCanvas.getProjectData().screenHeight - AppCanvas.getProjectData().hudHeight - 2 - l;
      height = l;
    }
    else
    {
      height = 60;
      y = AppCanvas.getProjectData().screenHeight - AppCanvas.getProjectData().hudHeight - 2 - height;
    }
  }

  public final void setTextPaged(String str, int lineSpacing, int font)
  {
    this.lineSpacing = lineSpacing;
    this.font = font;
    lineHeight = Util.getFontHeight(font);
    lines = null;
    if (str != null) {
      lines = Util.wrapText(str, width - marginLeft - marginRight, font);
    }

    // Fits one line, then as many line-plus-spacing steps as remain: height 60, margins 5 and 5,
    // line height 12 and spacing 2 give 38 / 14 + 1 = 3 lines.
    linesPerPage = ((height - marginTop - marginBottom) - lineHeight) / (lineHeight + lineSpacing) + 1;
    if (lines != null) {
      // Ceiling division: 7 lines at 3 per page give 2 + 1 = 3 pages.
      pageCount = (lines.length / linesPerPage);
      pageCount += (lines.length % linesPerPage == 0 ? 0 : 1);
      currentPage = 0;
    }
  }

  public final void scrollUp()
  {
    if (lines != null) {
      currentPage -= 1;
      if (currentPage < 0)
        currentPage = 0;
    }
  }

  public final void nextPage()
  {
    if (lines != null) {
      currentPage += 1;
      if (currentPage > pageCount - 1)
        currentPage = (pageCount - 1);
    }
  }

  /**
   * Having no text counts as being on the last page.
   */
  public final boolean isLastPage()
  {
    if (lines != null) {
      if (currentPage == pageCount - 1) {
        return true;
      }
    } else {
      return true;
    }return false;
  }

  public final void paint(Graphics g, boolean drawArrow, int arrowFrame)
  {
    if (highlightId != -1) {
      GameScreen2.paintFrame(g, x, y, width, height, highlightId, highlightArg1, highlightArg2, true, false);
    }

    if (lines != null) {
      for (int i = 0; i < linesPerPage; i++) {
        int l;
        // Stops at the end of the text, so the final page may be partly filled.
        if ((l = currentPage * linesPerPage + i) > lines.length - 1) {
          break;
        }
        g.setColor(16777215);
        Util.drawAligned(g, lines[l], x + marginLeft, y + marginTop + (lineHeight + lineSpacing) * i, 0, font);
      }
    }

    if (drawArrow) {
      ResourceLoader.getInstance().drawSprite(g, 441, 17, arrowFrame, x + width - 4, y + height - 4);
    }
  }

  /**
   * Adds an up arrow unless on the first page and a down arrow unless on the last.
   */
  public final void paintScroll(Graphics g) {
    paint(g, false, 0);

    if (lines != null) {
      if (currentPage != 0)
        ResourceLoader.getInstance().drawSprite(g, 441, 12, 0, AppCanvas.getProjectData().screenWidth >> 1, y + marginTop - 5);
      if (currentPage != pageCount - 1)
        ResourceLoader.getInstance().drawSprite(g, 441, 13, 0, AppCanvas.getProjectData().screenWidth >> 1, y + height - marginBottom + 5);
    }
  }
}
