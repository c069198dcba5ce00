/*
 * Turns the level's row table into flat coin arrays ordered from the last row to the first, then
 * hands coins to the LaneSet as spawnRow is called with pixel rows. A single cursor walks those
 * arrays, so coins are released only when the requested row matches the next stored entry.
 */
package unnamed;

import java.util.Vector;

public class CoinSpawner {
     
    private int[] xs, ys, rows;
    private int next = 0;
    private LaneSet target;
    
    public CoinSpawner(LaneSet target, int level) {
        Vector coins = new Vector();
        int entries[][];
        
        // Walking rows backwards makes the entries come out in descending row order, which the
        // single cursor in spawnRow depends on.
        for(int row = DataTable.rows[level].length-1; row >= 0; row--) {
            // The first six values of a row are skipped and the rest are (x, y offset) pairs, e.g.
            // a row of length 10 gives (10-6)/2 = 2 coins.
            int coinsInRow = (DataTable.rows[level][row].length - 6)/2;
            
            for(int coin = 0; coin < coinsInRow; coin++) {
                int[] entry = new int[3];
                
                entry[0] = DataTable.rows[level][row][6 + coin*2];
                entry[1] = row + DataTable.rows[level][row][6 + coin*2 + 1];
                entry[2] = row;
                
                coins.addElement(entry);
            }
        }
        
        entries = new int[coins.size()][];
        coins.copyInto(entries);
        
        this.target = target;
        
        xs = new int[entries.length];
        ys = new int[entries.length];
        rows = new int[entries.length];
        
        for(int coin = 0; coin < xs.length; coin++) {
            xs[coin] = entries[coin][0];
            ys[coin] = entries[coin][1];
            rows[coin] = entries[coin][2];
        }
    }
    
    public void spawnRow(int x, int row) {
        // Pixel row to cell row, e.g. 47 becomes 4; x is not used.
        row = row/10;
        
        // Releases every consecutive entry for this row; a row that does not match the next entry
        // adds nothing and leaves the cursor in place.
        while (next < rows.length && rows[next] == row) { // yes, 'while'
            target.addProp(ys[next], new Coin(xs[next], ys[next]));
            next++;
        }
    }     
}
