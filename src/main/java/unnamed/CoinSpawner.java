package unnamed;

import java.util.Vector;

public class CoinSpawner {
     
    private int[] xs, ys, rows;
    private int next = 0;
    private LaneSet target;
    
    public CoinSpawner(LaneSet target, int level) {
        Vector coins = new Vector();
        int coins2[][];
        
        for(int row = DataTable.rows[level].length-1; row >= 0; row--) {
            int top = (DataTable.rows[level][row].length - 6)/2;
            
            for(int coin = 0; coin < top; coin++) {
                int[] x2 = new int[3];
                
                x2[0] = DataTable.rows[level][row][6 + coin*2];
                x2[1] = row + DataTable.rows[level][row][6 + coin*2 + 1];
                x2[2] = row;
                
                coins.addElement(x2);
            }
        }
        
        coins2 = new int[coins.size()][];
        coins.copyInto(coins2);
        
        this.target = target;
        
        xs = new int[coins2.length];
        ys = new int[coins2.length];
        rows = new int[coins2.length];
        
        for(int coin = 0; coin < xs.length; coin++) {
            xs[coin] = coins2[coin][0];
            ys[coin] = coins2[coin][1];
            rows[coin] = coins2[coin][2];
        }
    }
    
    public void spawnRow(int level, int row) {
        row = row/10;
        
        while (next < rows.length && rows[next] == row) { // yes, 'while'
            target.addProp(ys[next], new Coin(xs[next], ys[next]));
            next++;
        }
    }     
}
