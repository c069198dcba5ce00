package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A container for an array of Lane objects. Also easy to enable some
 * global effects on a group of lanes - eg change the look of the lanes
 *
 */
public class LaneSet {

    /**
     * The lane objects. Has to be a lowly array - no
     * generics in J2ME :-(
     */
    private Lane[] lanes;

    /**
     * Construct set of lanes
     * <p>
     * Uses data from the DataTable for the number of lanes and their behaviour
     *
     * @param setNumber number of the lane set, see DataTable
     * @param cycle number of times the lane set has been repeated
     */
    public LaneSet (int setNumber, int cycle) {

        /**
         * We don't know the number of lanes at compile time, so must use
         * lowly array
         */
        lanes = new Lane[DataTable.rows[setNumber].length];

        /**
         * When we repeat a lane set, the gap value of the lanes is increased
         * (except for slot lanes). We need this factor to do this
         */
        int gapIncrement = 0;
        // gapIncrement: set 0 gets 5 on its first pass, other sets 0. The first repeat adds 22
        // (set 0), 12 (set 4) or 15, and each later repeat adds 10 more; e.g. set 1 on cycle 3
        // gets 35.
        if( setNumber==0 && cycle==0 ){
            gapIncrement = 5;
        }else if( cycle == 1 ){
            //first repeat
            if( setNumber == 0 ) gapIncrement = 22;
            else if( setNumber == 4 ) gapIncrement = 12;
            else gapIncrement = 15;
        }else if( cycle > 1 ){
            //subsequent repeats
            if( setNumber == 0 ) gapIncrement = 22+(cycle-1)*10;
            else if( setNumber == 4 ) gapIncrement = 12+(cycle-1)*10;
            else gapIncrement = 15+(cycle-1)*10;
        }

        //create the lanes
        for( int i=0; i<lanes.length; i++ ){
            // DataTable row columns: 0 startX, 1 maxVehicles, 2 gap, 3 vehicle length, 4 reverse
            // flag (1 = reverse), 5 kind. Lanes are 10 pixels high, so lane i sits at y = i*10.
            // Slot lanes keep their gap because it spaces the slots.
            lanes[i] = new Lane(  this,
                                                    i,
                                                    i*10,
                                                    DataTable.rows[setNumber][i][0],
                                                    DataTable.rows[setNumber][i][1],
                                                    DataTable.rows[setNumber][i][2]+( (DataTable.rows[setNumber][i][5]==3) ? 0 : gapIncrement ),  //not for slot lanes
                                                    DataTable.rows[setNumber][i][3],
                                                    DataTable.rows[setNumber][i][4]==1,
                                                    DataTable.rows[setNumber][i][5]
                                                 );
        }
        
    }

    /**
     * Tick the lanes between top..bottom inclusive
     *
     * @param top topmost lane row
     * @param bottom bottom-most lane row
     */
    public void tickLanes( int top, int bottom ){
        //if ends are wrong, make correct
        if( top<0 ) top = 0;
        // After clamping, a range with top above bottom ticks nothing.
        if( bottom>=lanes.length ) bottom = lanes.length-1;

        for( int i=top; i<=bottom; i++ ){
            lanes[i].update();
        }
    }

    /**
     * Paint the lanes between top..bottom (inclusive)
     *
     * @param g the graphics to draw to
     * @param top topmost row
     * @param bottom bottom row
     * @param dragged when dragged do lower quality painting
     */
    public void paintLanes( Graphics g, int top, int bottom, boolean dragged ){
        //if ends are wrong, make correct
        if( top<0 ) top = 0;
        // After clamping, a range with top above bottom paints nothing.
        if( bottom>=lanes.length ) bottom = lanes.length-1;

        for( int i=top; i<=bottom; i++ ){
            lanes[i].paintLane( g, dragged );
        }
    }

    /**
     * Return number of lanes
     *
     * @return number of lanes
     */
    public int getLaneCount(){
        return lanes.length;
    }

    /**
     * Add a prop - a coin - to the scene
     *
     * @param laneNumber lane number 0..(LaneCount-1)
     * @param c the coin object to add
     */
    public void addProp( int laneNumber, Coin c ){
        lanes[laneNumber].addPropToLane( c );
    }

    /**
     * Return the roughness/surface of the lane under the player's foot
     *
     * @param lane the lane to test
     * @param footXInEighths the foot x position to test
     * @return the "roughness" or lane type of the foot position (negative codes),
     *         or the speed of a vehicle in a special lane
     */
    public int getSurfaceAt (int lane, int footXInEighths) {
        //get the lane reference
        Lane l = lanes[lane];

        //check for coin collisions
        if( l.removePropAt((footXInEighths>>3)) ){
            // The coin check runs first, so a coin under the foot wins over a car. Codes: -4000
            // coin, -3000 car, -2000 water, -1000 ground. Any other value is a carrying vehicle's
            // speed in eighths per frame, negative in reverse lanes.
            return -4000;
        }

        //get vehicle under foot position
        Vehicle v = l.vehicleAt(footXInEighths);

        //if no vehicle there...
        if( v == null ){
            if( l.isSpecial() ){
                //check left and right
                Vehicle vl = l.vehicleAt(footXInEighths-40);
                // Special lanes allow 40 eighths (5 pixels) of slack on either side before the
                // player counts as in water.
                if( vl == null ) vl = l.vehicleAt(footXInEighths+40);
                if( vl != null ){
                    //is a log or raft
                    return vl.getSpeed();
                }else
                    //is water nothing in it
                    return -2000;
            }else
                //onna grass
                return -1000;
        }else{
            //if vehicle found and is a log or raft
            if( l.isSpecial() ){
                return v.getSpeed();
            }else
                //is a car
                return -3000;
        }
    }

    /**
     * Return the type of a lane
     *
     * @param lane the lane to test, may be off the set
     * @return the type of the lane (see DataTable)
     */
    public int getLaneType(int lane){
        // Above the first lane reads as kind 2 and below the last as kind 0; paintRoad relies on
        // this for edge tiles.
        if( lane < 0 ) return 2; //before the first lane
        if( lane >= lanes.length ) return 0; //after the last lane
        return lanes[lane].getKind();
    }

    /**
     * We need to sometimes paint pieces of lanes to remove coins etc
     *
     * @param lane the lane number to paint
     * @param x the x of the left of the clip to paint
     * @param width the width of the clip to paint
     * @param g the graphics to print to
     */
    public void drawLaneRow (int lane, int x, int width, Graphics g) {
        // Out-of-range lanes are ignored.
        if( lane >= 0 && lane < lanes.length ){
            lanes[lane].paintRow(x, width, g);
        }
    }

    /**
     * Is the square above this column in this lane clear?
     *
     * @param lane the lane to check
     * @param column
     * @return true when clear
     */
    public boolean isClear(int lane, int column ){
        // Out-of-range lanes are never clear.
        if( lane < 0 || lane >= lanes.length ) return false;
        return lanes[lane].isFreeColumn(column);
    }

    /**
     * Return the offset a frog jumping should settle upon
     *
     * @param lane the lane to check
     * @param x the foot x of the frog (or middle of the frog)
     * @return the amount to move middle of frog
     */
    public int getSnapOffset (int lane, int x, int frogWidth) {
        //get the lane reference
        Lane l = lanes[lane];

        //only slot lanes snap
        if( l.getKind() == 3 ){
            // lane must be in range, since it is not checked here. Distance is measured from x
            // minus frogWidth. A snap happens when under twice frogWidth, e.g. under 16 for width
            // 8. -10000 means no slot is in reach; non-slot lanes return 0.
            int d = l.distanceToSlot(x-frogWidth);
            //jump snap when close enough, ensure next slot doesnt 'steal' from current slot
            if( Math.abs(d) < frogWidth<<1 ) return -d;
            else{
                //no slot close enough
                return -10000;
            }
        }else return 0;
    }
}
