package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A continually moving vehicle held by a lane
 * <p>
 * Vehicles are drawn as 10 pixel wide sections from the sprite strip
 *
 */
public class Vehicle {

    /**
     * Speed of vehicle on next cycle
     */
    private int speed;

    /**
     * Length of vehicle in eighth pixels
     */
    private int length;

    /**
     * Parameters for the vehicle
     */
    private int position = 0;
    /**
     * Positions are in eighths of a pixel. previousPosition lets the lane repaint the strip just
     * vacated.
     */
    private int previousPosition = 0;
    private boolean reverse;
    private int spriteNum;
    private int kind;
    public static SpriteStrip spriteSheet = new SpriteStrip("/sprites.png", 10,9,true);
    private static int spawnCount = 0;

    /**
     * Construct vehicle and set its parameters
     *
     * @param len length of vehicle in pixels
     * @param spd speed the vehicle will travel on next cycle
     * @param rev whether vehicle moves right to left
     * @param kind lane kind the vehicle belongs to
     */
    public Vehicle (int len, int spd, boolean rev, int kind) {
        if( this.length%10!=0 ) throw new RuntimeException("Sprite object width must multiple of sprite image width");

        this.kind = kind;

        //vehicle parameters
        speed = spd;
        // Stored in eighths: 20 pixels become 160. Lengths should be multiples of 10 pixels,
        // because painting draws whole 10-pixel sections and drops any remainder.
        length = len<<3;

        //vehicles can move either way sometimes
        reverse = rev;
        // Reverse vehicles start at the right edge (240 px = 1920 eighths) and move with negated
        // speed; forward ones start fully off the left edge.
        if( rev ){
            position = 240<<3;
            speed = -speed;
        }else{
            position = -length;
        }

        //check for graphic variety
        int w = length>>3;
        
        //divide through object width
        w = w/10;

        //allow more variation in sprites here
        if( kind==2 ){
            // Kind 2 uses frame 21 as head, with 22 and 23 for body and tail. Two-section vehicles
            // use 8 and 9. One-section vehicles take 0-4 (mirrored to 20-16 when reversed) or
            // 10-12. Longer ones start at 13 or 5.
            spriteNum = 21;
        }else if( w==2 ){
            spriteNum = 8;
        }else if( w==1 ){
            //one-sprite length vehicles
            int r = GameScreen.nextRandom()%10000;
            if( r<5000 ){
                //different starting sprites going left or right
                spriteNum = GameScreen.nextRandom()%5;
                if( rev ) spriteNum = 20 - spriteNum;
            }else{
                spriteNum = 10+GameScreen.nextRandom()%3;
            }
        }else{
            if( rev ) spriteNum = 13;
            else spriteNum = 5;
        }
    }
    
    /**
     * Paint the vehicle
     *
     * @param g the Graphics to draw upon
     * @param y y position on the graphics
     */
    public void paintVehicle (Graphics g, int y) {
        int x = position>>3;
        
        int w = length>>3;
        
        //divide through by small segment length 10
        w = w/10;

        // Kind 2, and vehicles of three or more sections, draw head, repeated middle and tail
        // frames. Shorter ones draw consecutive frames from spriteNum. A vehicle under 10 pixels
        // draws nothing.
        if( kind==2 || w>=3 ){
            //each section is also 10
            for( int i=0; i<w; i++ ){

                //work out sprite num - is ugly but works
                int s = spriteNum;
                if( i==0 ) /* first */;
                else if( i==w-1 ) s+=2;
                else s+=1;

                //draw it!
                spriteSheet.draw(x,y+GameScreen.scrollY,s,g);

                //ready for next bit
                x+=10;
            }
        }else{
            //each section is also 10
            for( int i=0; i<w; i++ ){

                //draw it!
                spriteSheet.draw(x,y+GameScreen.scrollY,spriteNum+i,g);

                //ready for next bit
                x+=10;
            }
        }
    }

    /**
     * Move vehicle according to speeds - typically called in each frame
     */
    public void move () {
        // speed is in eighths per call, e.g. 8 moves one pixel per frame.
        previousPosition = position;
        position += speed;
    }

    /**
     * Access position as x metric coords
     */
    public int getX () {
        return position>>3;
    }

    /**
     * Access previous position
     */
    public int getPreviousX () {
        return previousPosition>>3;
    }

    /**
     * Access length
     */
    public int getLength () {
        return length>>3;
    }

    /**
     * Access speed
     */
    public int getSpeed () {
        return speed;
    }

    /**
     * Code to tell when the vehicle has disappeared from
     * the screen and can be removed from the array
     */
    public boolean isOffScreen () {
        // Removed 20 pixels (160 eighths) past the far edge, once the whole vehicle has left the
        // screen.
        if( reverse ) return position < -length-160;
        else return position > (240<<3)+160;
    }

    /**
     * Does this vehicle intersect the horizontal position x?
     *
     * @param x the horizontal position to check
     * @return true when it does intersect
     */
    public boolean covers (int x) {
        // x is in eighths; both ends are exclusive.
        return x > position && x < position+length;
    }
}
