package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cuts an image into equally sized frames
 * separated by padding.
 * The frames are extracted always left -> right, up -> down.
 */
public class ImageSlicer {
 
    
    public Vector frames = new Vector();
    
    /**
     * @param src the source file of the mass image
     * @param frameWidth the width of the frames to be extracted
     * @param frameHeight the height of the frames to be extracted
     * @param haloX the horizontal padding around the frames
     * @param haloY the vertical padding around the frames
     */
    public ImageSlicer(String src, int frameWidth, int frameHeight, int haloX, int haloY) {
        Image source = null;
        
        // If loading fails, source stays null and getWidth below throws NullPointerException.
        try { source = Image.createImage(src); }
        catch (Exception ex) { ex.printStackTrace(); }
        
        // Padding also comes before the first frame: width 10 and haloX 1 give frames at x = 1,
        // 12, 23.
        int baseX = haloX;
        int baseY =  haloY;
        
        for (;;) {
            // The row check runs before the height check, so slicing ends when a whole frame row
            // no longer fits.
            if (baseX + frameWidth > source.getWidth()) {
                baseX = haloX;
                baseY += frameHeight + haloY;
            }
            
            if (baseY + frameHeight > source.getHeight())
                break;
            
            Image frame = Image.createImage(frameWidth, frameHeight);
            // A negative offset copies only the frame's region into the new mutable image.
            frame.getGraphics().drawImage(source, -baseX, -baseY, Graphics.LEFT | Graphics.TOP);
            
            frames.addElement(frame);
            baseX += frameWidth + haloX;
        }
    }
    
    public Image[] getFrames() {
        Image[] val = new Image[frames.size()];
        frames.copyInto(val);
        return val;
    }
}
