package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

/**
 * A high score stored in RMS
 * <p>
 * Only the best 10 scores are kept
 *
 */
public class RecordScoreStore extends ScoreStore implements RecordFilter,RecordComparator {

    /**
     * The record store, opened for each operation
     */
    private RecordStore store = null;

    /**
     * Name used by the record filter
     */
    public static String playerName = null;

    /**
     * Construct a RMS scoreboard
     *
     * @throws Exception if struggling
     */
    public RecordScoreStore() throws Exception {
        //nothing much to do - opening is delayed until needed
    }

    /**
     * Open record store for read/write
     *
     * @throws Exception if struggling
     */
    private void openStore() throws Exception {
        // Creates the "scores" store if it is missing; every save and load opens and closes it.
        store = RecordStore.openRecordStore("scores", true);
    }

    /**
     * Close store for read/write
     *
     * @throws Exception if general error
     */
    private void closeStore() throws Exception {
        store.closeRecordStore();
    }

    public void save(int score, String name) throws Exception{
        //open recordstore, create new one if not present
        openStore();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream( bytes);

        // Record layout: int score, then UTF name. load, matches and compare read it in that
        // order.
        data.writeInt( score );
        data.writeUTF( name );

        byte [] bytearray = bytes.toByteArray();

        store.addRecord(bytearray, 0, bytearray.length);

        //close client
        closeStore();
    }

    public String[][] load() throws Exception{
        //open client
        openStore();

        //place results in a vector
        Vector v = new Vector();

        //get all records, in sort order
        RecordEnumeration re = store.enumerateRecords(null, this, false); //get them all

        //for each object
        while( re.hasNextElement() ){
            //get id
            int n = re.nextRecordId();

            //start getting scores but chop off at 10
            if( v.size() >= 10 ){
                // Records arrive highest first, so everything after the tenth is deleted here; the
                // store can hold more than ten until load runs.
                store.deleteRecord(n);
                continue;
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(n));
            DataInputStream data = new DataInputStream( bytes );

            // Rows are [score, name], with names upper-cased.
            String score = ""+data.readInt();
            String name = data.readUTF();

            //generate list of names
            v.addElement(new String[]{ score, name.toUpperCase() });
        }

        //as array
        String[][] s = new String[v.size()][2];
        v.copyInto( s );

        //close client
        closeStore();

        return s;
    }

    /**
     * Filter records by player name
     *
     * @param data the record data
     * @return true if name entry matches player, false otherwise
     */
    public boolean matches(byte[] data) throws IllegalArgumentException {

        // With no player name set, no record matches.
        if( playerName==null ){
            return false;
        }

        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream datar = new DataInputStream( bytes );

        String name = null;
        try {
            // The score is skipped to reach the name; an unreadable record leaves name null and
            // never matches.
            datar.readInt();
            name = datar.readUTF();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return playerName.equals( name );
    }

    /**
     * Higher score to be returned 1st
     *
     * @param object1 hi score entry
     * @param object2 hi score entry
     * @return 0 if equal, -1 if object1 precedes object2, 1 if object2 precedes object1
     */
    public int compare(byte[] object1, byte[] object2) {

        ByteArrayInputStream bytes = new ByteArrayInputStream(object1);
        DataInputStream data = new DataInputStream( bytes);

        ByteArrayInputStream bytes2 = new ByteArrayInputStream(object2);
        DataInputStream data2 = new DataInputStream( bytes2);

        int r1 = 0;
        int r2 = 0;
        try {
            // Operands are swapped: r1 holds object2's score, so a higher object1 score returns -1
            // (PRECEDES) and sorts first; e.g. 50 against 30 gives -1. An unreadable record counts
            // as score 0.
            r1 = data2.readInt();
            r2 = data.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if( r1 < r2 ) return -1;
        else if( r1 > r2 ) return 1;
        else return 0;
    }
}
