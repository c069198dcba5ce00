package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 *
 * The Coin is a collectible item, provided by
 * CoinSpawner. 
 */
public class Coin {
    
    public int posX, posY;
    
    public static SpriteStrip sprite = new SpriteStrip("/coin.png", 10, 10, false);
    
    private int[] frameOrder = {4,3,3,0,0,0,1,2,2,2,1,0,0,0};
    
    /**
     * A negative start leaves the coin undrawn for that many draw calls, so coins don't animate in
     * step.
     */
    private int frame = -(GameScreen.nextRandom()%10);
    
    public Coin(int cellX, int cellY) {
        posX = cellX * 10;
        posY = cellY * 10;
    }
    
    public void draw(Graphics g, int baseY) {
        if (frame >= 0)
            sprite.draw(posX, baseY+GameScreen.scrollY, frameOrder[frame], g);
        
        // Frames 0 to 4 of frameOrder play only once; after that the cycle restarts at index 5.
        if (++frame >= frameOrder.length)
            frame = 5;
    }
    
    /**
     * @return true if the tested object is over or near the coin
     */
    public boolean isNear(int testedX) {
        // Exclusive range posX-10 to posX+20; e.g. posX 30 accepts 21..49.
        return testedX > posX - 10 && testedX < posX+10+10;
    }
    
}
