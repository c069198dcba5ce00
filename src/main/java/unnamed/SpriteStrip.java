/*
 * Draws one frame of a strip image. It clips to a frame-sized box at (x, y) and shifts the whole
 * strip so the wanted frame lands inside that box, stepping sideways or downward depending on the
 * flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapper for a graphics sequence
 * 
 */
public class SpriteStrip {

    private Image image;
    private boolean horizontal;
    private int frameWidth, frameHeight;


    public SpriteStrip(String sourceFile, int width, int height, boolean horizontal) {
        frameWidth = width;
        frameHeight = height;
        this.horizontal = horizontal;
        image = GameScreen.loadImage(sourceFile);
    }

    public void draw(int x, int y, int frame, Graphics g) {
        // The clip is left set afterwards, so later drawing on g stays inside this box until the
        // clip is reset.
        g.setClip(x, y, frameWidth, frameHeight);
        if (horizontal)
            g.drawImage(image, x - frameWidth*frame, y, Graphics.LEFT | Graphics.TOP);
        else
            g.drawImage(image, x, y - frameHeight*frame, Graphics.LEFT | Graphics.TOP);
    }

}
