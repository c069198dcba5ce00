package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draw wipe transition
 *
 */
public class WipeTransition {

    private int columns = 4;
    private int colWidth = -1;
    private int prevColY[] = new int[columns];
    private int colSpeed[] = new int[columns];
    private int width;
    private int height;
    private int kind;
    private int xSlots = 20;
    private int pos = 0;
    private int colour;

    public int divisor = 2;

    /**
     * Construct wipe effect
     *
     * @param screenWidth width of screen
     * @param screenHeight height of screen
     * @param kind kind (see GameScreen)
     * @param colour fill colour
     */
    public WipeTransition (int screenWidth,int screenHeight,int kind, int colour) {
        this.width = screenWidth;
        this.height = screenHeight;
        this.kind = kind;
        this.colour = colour;
    }

    /**
     * Paint next frame of transition
     *
     * @param g graphics to paint to
     * @return for kind 0, true when done; for other kinds, false when done
     */
    public boolean paintFrame (Graphics g) {
        if( kind==0 ){

            if( colWidth == -1 ){
                // One extra pixel per column lets four columns span the width despite rounding,
                // e.g. width 240 gives 61.
                colWidth = width/columns+1;
                // Start values 0, -5, -10 and -15 stagger the columns. A waiting column is filled
                // completely and counts up by one each frame.
                for( int i=0; i<columns; i++ ) prevColY[i] = -i*5;
            }

            boolean done=true;

            // Positions are eighths of a pixel. The wipe ends once the last column's position
            // reaches the height; until then false is returned.
            if( prevColY[prevColY.length-1]>>3 < height ){

                //set colour
                g.setColor(colour);

                //draw next step
                for( int i=0; i<columns; i++ ){
                    //columns wait while negative
                    if( prevColY[i] < 0 ){
                        g.fillRect(i*colWidth,0,colWidth,height);
                        prevColY[i]++;
                    }else{
                        //even columns slide down, odd columns slide up
                        if( i%2==0 ){
                            int offsetY = prevColY[i]>>3;
                            g.fillRect(i*colWidth,offsetY,colWidth,height-offsetY+1);
                        }else{
                            g.fillRect(i*colWidth,0,colWidth,height-(prevColY[i]>>3));
                        }
                        prevColY[i] += colSpeed[i];
                        // Speed grows by 3 eighths every frame, so the columns accelerate.
                        colSpeed[i] += 3;
                    }
                }

                //still painting
                done = false;
            }

            return done;
        }else{
            // Strip height, e.g. height 320 gives 16; computed on the first frame only. Strips up
            // to xSlots+1 cover the rows lost to this division.
            if( pos==0 ) colWidth = (height/xSlots);

            g.setColor(colour);

            boolean under=false;
            for( int i=0; i<=xSlots+1; i++ ){
                // Strip i grows by pos/divisor pixels minus a delay of i/3, so lower strips trail.
                // A larger divisor slows the wipe.
                int y =  i*colWidth + (pos/divisor) - (i/3);
                if( y > i*colWidth && y <= i*colWidth + colWidth ){
                    g.fillRect(0,i*colWidth,width,y-(i*colWidth));

                    under = false;
                }else if( y > i*colWidth + colWidth ){
                    g.fillRect(0,i*colWidth,width,colWidth);
                    under=true;
                }
            }
            pos++;

            // under reflects the highest strip that drew this frame; false is returned once that
            // strip is full.
            return !under;
        }
    }

}
