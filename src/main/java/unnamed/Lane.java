package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A container that has an array of Vehicle objects
 * <p>
 * Manages collections of vehicles in a lane, new vehicle addition, user/vehicle
 * collision
 *
 */
public class Lane {

    private Vehicle[] vehicles = new Vehicle[8];
    private int vehicleCount = 0;
    private int propCount = 0;
    private Coin[] props = new Coin[3];
    private int y;
    /**
     * Distance the nearest vehicle must travel before the next spawn; rerolled after every spawn.
     */
    private int nextSpawn = GameScreen.nextRandom() % 50;
    private int kind; //car, off-screen road, filler etc
    private boolean reverse;
    private boolean special;
    private LaneSet laneSet;
    private int laneNum; //where are we?
    public static Image[] tileImages;
    /**
     * Random column where the plain road tile 5 is drawn as tile 14 instead.
     */
    private int safeCol = GameScreen.nextRandom()%13;

    public static SpriteStrip houseSprite;
    /**
     * Images load once, when the class is first used, before any lane paints.
     */
    static
    {
        Lane.loadImages();
    }
    

    public static void loadImages(){
        ImageSlicer is = new ImageSlicer("/bg_tiles.png",  10, 10, 0,  0);
        Lane.tileImages = is.getFrames();
        Lane.houseSprite = new SpriteStrip("/house.png",27,22,true);
    }

    /*
     * Use parameters to customise lane behaviour
     */
    private int startX = 10;
    private int maxVehicles = 50;
    private int gap = 8;
    private int vehicleLength = 20;


    /**
     * Lane constructor
     *
     * @param l the lane set holding this lane
     * @param laneNum index of this lane in the set
     * @param y vertical position of the lane
     * @param startX lower bound for spawn distance, first slot position on slot lanes
     * @param maxVehicles upper bound for spawn distance, slot count on slot lanes
     * @param gap speed of new vehicles, slot spacing on slot lanes
     * @param vehicleLength length of new vehicles in pixels
     * @param reverse whether vehicles travel right to left
     * @param kind car, avoid, log, diagonal etc
     */
    public Lane( LaneSet l, int laneNum, int y, int startX, int maxVehicles, int gap, int vehicleLength, boolean reverse, int kind ) {
        this.laneSet = l;
        this.laneNum = laneNum;
        this.y = y;
        this.startX = startX;
        this.maxVehicles = maxVehicles;
        this.gap = gap;
        this.vehicleLength = vehicleLength;
        this.reverse = reverse;
        this.kind = kind;
        // Kind 2 lanes are special: their vehicles carry the player, and getSurfaceAt reports the
        // vehicle's speed instead of a hazard code.
        if( kind==2 ) special = true;
    }

    /**
     * Add a vehicle to the lane
     *
     * @param v the vehicle to add
     */
    public void addVehicle (Vehicle v) {
        // Stores v in the first free slot; vehicleCount ends as that slot's index. When all eight
        // slots are taken the vehicle is dropped, but the spawn distance is still rerolled.
        // maxVehicles must exceed startX or the modulo divides by zero; e.g. startX 10 and
        // maxVehicles 50 give distances 10 to 49.
        vehicleCount = 0;
        for( int i=0; i<vehicles.length; i++ ){
            if( vehicles[i]==null ){
                vehicles[i] = v;
                break;
            }
            vehicleCount++;
        }

        //when to add next vehicle?
        nextSpawn = startX+GameScreen.nextRandom()%(maxVehicles-startX);
    }

    /**
     * Add a coin (prop) to the lane
     *
     * @param c the coin object to add
     */
    public void addPropToLane( Coin c ){
        for (int i = 0; i < props.length; i++) {
            if( props[i]==null ){
                props[i] = c;
                propCount++;
                break;
            }
        }
    }

    /**
     * Moves the vehicles, removes those off screen and spawns new ones
     */
    public void update () {
        // Slot lanes (3) and kind 4 lanes hold no moving vehicles.
        if( kind == 3 || kind == 4 ) return;

        //update the vehicles
        for( int i=0; i<vehicles.length; i++ ){
            if( vehicles[i]!=null ){
                Vehicle v = vehicles[i];
                v.move();
                if( v.isOffScreen() ) vehicles[i] = null;
            }
        }

        //spawn a new vehicle?
        if( nearestGap()>=nextSpawn ) addVehicle( new Vehicle(vehicleLength,gap,reverse,kind) );
    }

    /**
     * Returns whether this is a special lane (that is, contains logs etc)
     *
     * @return log, raft etc
     */
    public boolean isSpecial(){
        return special;
    }

    /**
     * Order matters: background under coins, then road or track, vehicles, coins on top, house
     * last. When dragged the full-width background is skipped and only the strips vehicles just
     * left are repainted.
     */
    public void paintLane( Graphics g, boolean dragged ){
        //paint under coins
        if( propCount > 0 ) for (int i = 0; i < props.length; i++) {
            if( props[i]!=null ) paintRow(props[i].posX,10,g);
        }

        if( kind == 3 ){
            //paint slots
            if (!dragged) paintTrack(g);
        }else{

            if( !dragged ) paintRoad(g,0,240,kind);

            //anything to paint?
            if( kind != 4 ){
                for( int i=0; i<vehicles.length; i++ ){
                    if( vehicles[i]!=null ){
                        //yes paint the vehicles
                        Vehicle v = vehicles[i];
                        v.paintVehicle(g,y);

                        //paintRow road and object under horizontal strip
                        if( !reverse ){
                            // Moving right, the vacated strip runs from the old x up to the new x.
                            paintRow(v.getPreviousX(),v.getX()-v.getPreviousX(), g);
                        }else{
                            // Moving left, the vacated strip starts at the new right end and is as
                            // wide as the distance moved.
                            paintRow(v.getX()+v.getLength(),v.getPreviousX()-v.getX(),g);
                        }
                    }
                }
            }
        }

        //paint coins last
        if( propCount > 0 ) for (int i = 0; i < props.length; i++) {
            if( props[i]!=null ) props[i].draw(g,y);
        }

        //paint house
        if( laneNum == 3 ){
            // House only on lane 3: frame 0 once the level is complete, frame 1 otherwise.
            houseSprite.draw( 56, y+GameScreen.scrollY-10, GameScreen.levelComplete?0:1, g);
        }

        //and clear clip
        GameScreen.setFullClip(g);
    }

    /**
     * Clipped to this lane's 10-pixel-high strip, so only that piece of road or track is redrawn.
     */
    public void paintRow( int x, int w, Graphics g ){
            //set a clip for speed
            GameScreen.clipRegion(x, y+GameScreen.scrollY,w,10, g);

            if( kind == 3 ) paintTrack(g);
            else paintRoad(g,x,w,kind);

            //clear clip for other things
            GameScreen.setFullClip(g);
    }

    /**
     * Edge tiles depend on the kinds of the neighbouring lanes; beyond the set, the lane above
     * counts as kind 2 and the lane below as kind 0 (see getLaneType).
     */
    private void paintRoad(Graphics g,int x,int w, int kind) {
        int tile;
        int offTile;
        if( kind == 0 ){ //sidewalk
            if (laneSet.getLaneType(laneNum+1)==0) tile = 9;
            else tile = 10;
            offTile = 11;
        }else if( kind == 2 ){ //avoid
            if(      laneSet.getLaneType(laneNum+1)==0 ) tile = 1;
            else if( laneSet.getLaneType(laneNum-1)==0 ) tile = 15;
            else tile = 0;
            offTile = 2;
        }else{ //road
            if( laneSet.getLaneType(laneNum-1)==2 ){
                if(laneSet.getLaneType(laneNum+1)==2) tile = 16;
                else tile = 3;
            }else if(laneSet.getLaneType(laneNum-1)==0) tile = 8;
            else if( laneSet.getLaneType(laneNum+1)==2 ){
                if(laneSet.getLaneType(laneNum-1)==2) tile = 16;
                else tile = 4;
            }else if(laneSet.getLaneType(laneNum+1)==0) tile = 7;
            else tile = 5;
            offTile = 6;
        }

        //use offTile where the column in the lane above is free
        for( int i=x/10; i<x/10+w/10+2; i++ ){

            // The loop covers columns x/10 to x/10+w/10+1, so partly covered tiles at both ends
            // are included; e.g. x 15, w 12 paints columns 1 to 3 (pixels 10 to 39).
            int t = tile;
            if( t == 5 && i==safeCol )
                t=14;
            // Where the lane above has a free column, offTile replaces the chosen tile.
            g.drawImage(tileImages[laneSet.isClear(laneNum-1,i)?offTile:t],i*10,y+GameScreen.scrollY, Graphics.TOP|Graphics.LEFT);
        }
    }

    /**
     * Return whether player can jump on this row of grid column
     *
     * @param column the column in the screen to check, not the track column
     */
    public boolean isFreeColumn(int column) {
        // column is in 10-pixel units. Only slot lanes have free columns, except the columns at
        // startX and startX+gap.
        int x = column*10;
        return (kind==3 && (x != startX && x != startX+gap));
    }

    /**
     * Paint the track (typically coloured road)
     */
    private void paintTrack (Graphics g) {
        // Draws 25 ten-pixel columns (250 px). The column at the next slot gets a road tile, the
        // column before it tile 12, all others tile 13. Slots match only when startX and gap are
        // multiples of 10. After maxVehicles slots, slotX stops advancing and no more slots
        // appear.
        int slotX = startX;
        int slotsDrawn = 0;
        for( int i=0; i<25; i+=1 ){
            //draw things depending upon position of the slot
            if( i*10 == slotX ){
                // This is a lane kind passed to paintRoad, not a tile index: sidewalk look (0)
                // between two kind-0 lanes, road look otherwise.
                int tile = 4;
                if (laneSet.getLaneType(laneNum-1)==0 && laneSet.getLaneType(laneNum+1)==0) tile = 0;
                paintRoad(g,i*10,10,tile);

                //until next position...
                if (slotsDrawn < maxVehicles-1) {
                    slotX += gap;
                    slotsDrawn++;
                }
            }else if( i*10+10 == slotX ){
                g.drawImage(tileImages[12],i*10,y+GameScreen.scrollY, Graphics.TOP|Graphics.LEFT);
            }else{
                g.drawImage(tileImages[13],i*10,y+GameScreen.scrollY, Graphics.TOP|Graphics.LEFT);
            }
        }
    }

    /**
     * How near on edge is the closest car getting to the respawn point?
     *
     * @return the nearness metric
     */
    private int nearestGap(){
        // Pixels the closest vehicle has travelled in from its entry edge. An empty lane gives
        // 10000, so a vehicle spawns at once. Forward vehicles enter at x = -length, so a new
        // 20-pixel car counts as -20.
        int min = 10000;
        if( reverse ){
            //REVERSE
            for( int i=0; i<vehicles.length; i++ ){
                if( vehicles[i]!=null ){
                    int g = 240-(vehicles[i].getX()+vehicleLength);
                    if( g<min ) min = g;
                }
            }
        }else{
            //NORMAL ORDER
            for( int i=0; i<vehicles.length; i++ ){
                if( vehicles[i]!=null ){
                    int g = vehicles[i].getX();
                    if( g<min ) min = g;
                }
            }
        }
        return min;
    }

    /**
     * Does an on-screen vehicle intersect the horizontal position x?
     *
     * @param x the horizontal position to check
     * @return the vehicle there, or null
     */
    public Vehicle vehicleAt(int x){
        // x is in eighths of a pixel, because Vehicle.covers compares against raw positions. The
        // first match in slot order is returned.
        for( int i=0; i<vehicles.length; i++ ){
            if( vehicles[i]!=null ){
                Vehicle v = vehicles[i];
                if( v.covers(x) ) return v;
            }
        }
        return null;
    }

    /**
     * Is a prop within this column? Removes it when found
     *
     * @param x the column to check
     * @return true when coin is here
     */
    public boolean removePropAt(int x){
        // At most one coin is removed per call.
        for( int i=0; i<props.length; i++ ){
            if( props[i]!=null ){
                if( props[i].isNear(x) ){
                    props[i] = null;
                    propCount--;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * How close are we to the CLOSEST next slot
     *
     * @param x the x to check
     */
    public int distanceToSlot(int x) {
        // Signed x minus the nearest slot position; ties keep the earlier slot. Other kinds return
        // 1000. E.g. slots at 20 and 40 with x 33 give -7.
        int min = 1000;
        if( kind == 3 ){
            //look at all slots
            int slotX = startX;
            for( int i=0; i<maxVehicles; i++ ){
                //check distance
                if( Math.abs(x-slotX) < Math.abs(min) ){
                    min = x-slotX;
                }

                slotX += gap;
            }
        }
        return min;
    }

    public int getKind(){
        return kind;
    }
}
