package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapper for an image that contains monospace glyphs
 */
public class BitmapFont {

    private Image glyphs;
    private String charset;
    private int charWidth, charHeight;
    private int spacing = 1;

    /**
     * Wraps a bitmap font.
     * @param bitmap an image containing the characters to be drawn
     * @param charWidth the width of each character in a single line
     * @param charHeight the height of each character line
     * @param charset a string defining the order of the chars in the glyph image
     * @param horizontalSpacing the number of pixels to add between two chars and between lines
     */
    public BitmapFont(Image bitmap, int charWidth, int charHeight, String charset, int horizontalSpacing) {
        this.charWidth = charWidth;
        this.charHeight = charHeight;
        this.charset = charset;
        spacing = horizontalSpacing;
        this.glyphs = bitmap;
    }

    public int drawText(String text, int x, int y, Graphics g)
    {
        // A wrap column of 10000 pixels leaves any line narrower than that on a single row.
        return drawTextWrapped(text, x, y, 10000, g); // no wrapping
    }


    /**
     * Returns the y just below the last drawn row (row top plus charHeight+spacing). Text that
     * starts wholly above or below the clip is skipped, and y comes back unchanged.
     */
    public int drawTextWrapped(String text, int x, int y, int wrapAt, Graphics g)
    {
        // do not draw when is out of screen
        if (y < -charHeight)
            return y;

        if (y > g.getClipHeight())
            return y;

        int glyph;

        for (int i = 0; i < text.length(); i++)
        {
            // Characters missing from charset draw nothing but still advance x by one cell.
            glyph = charset.indexOf(text.charAt(i));

            if (glyph != -1)
                drawGlyph(glyph, x, y, g);

            x += charWidth+spacing;

            // A wrapped row restarts at x = 0, not at the x passed in.
            if (x+charWidth > wrapAt) {
                x = 0;
                y += charHeight+spacing;
            }
        }

        y += charHeight+spacing;

        // drawGlyph narrows the clip to one cell, so the clip is widened again before returning.
        // The early returns above skip this reset.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight*2);

        return y;
    }

    private void drawGlyph(int glyph, int x, int y, Graphics g)
    {
        g.setClip(x, y, charWidth, charHeight);
        // The glyph image is one horizontal strip. Shifting it left selects the cell, e.g. glyph 3
        // at charWidth 6 is drawn from x-18.
        g.drawImage(glyphs, x-charWidth*glyph, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * @param lineString the text to be measured
     * @return the needed width to draw the specified text, using this font
     */
    public int measureText(String lineString)
    {
        // Spacing follows the last char too: "abc" with charWidth 5 and spacing 1 measures 18.
        return (lineString.length() * (charWidth+spacing));
    }

    public int getCharHeight() {
        return charHeight;
    }
}
