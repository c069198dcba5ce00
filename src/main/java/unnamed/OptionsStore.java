/*
 * Keeps the game's unlocked level and sound flag in a three-byte record of the "GameOptions"
 * record store, and opens and closes the store around each access. The internet-scores flag lives
 * only in memory: save writes its byte as 0, and load always resets it to false.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class OptionsStore {
    
    private RecordStore store;
    private int recordId;
    private boolean soundOn, internetScores;
    private int unlockedLevel;
    
    public OptionsStore() throws Exception {
        openStore();
        
        // A new store gets a default record: unlocked level 2, sound on, third byte 0.
        if (store.getNumRecords() == 0)
            recordId = store.addRecord(new byte[]{
                    2, 1, 0
            }, 0, 3);
        else
            recordId = store.enumerateRecords(null, null, false).nextRecordId();
        
        closeStore();
        
        load();
    }
    
    private void openStore() throws Exception {
        store = RecordStore.openRecordStore("GameOptions", true);
    }
    
    private void closeStore() throws Exception {
        store.closeRecordStore();
    }
    
    public void setSoundOn(boolean on) throws Exception {
        if (soundOn != on) {
            soundOn = on;
            save();
        }
    }
    
    public void setInternetScores(boolean on) throws Exception {
        if (internetScores != on) {
            internetScores = on;
            save();
        }
        
    }
    
    public void setUnlockedLevel(int level) throws Exception {
        // This only raises the level; a lower or equal value is ignored and nothing is written.
        if (unlockedLevel < level) {
            unlockedLevel = level;
            save();
        }
    }
    
    public boolean isInternetScores() {
        return internetScores;
    }
    
    public int getUnlockedLevel() {
        return unlockedLevel;
    }
    
    public boolean isSoundOn() {
        return soundOn;
    }
    
    public void load() throws Exception {
        try {
            openStore();
        } catch (Exception e) {e.printStackTrace();}
        
        byte[] output = new byte[3];
        
        try {
            store.getRecord(recordId, output, 0);
        } catch (Exception e) {
            recordId = store.addRecord(new byte[]{
                    2, 1, 0
            }, 0, 3);
        }
        
        unlockedLevel = output[0];
        soundOn = output[1] == 1;
        internetScores = false;
        closeStore();
    }
    
    public void save() throws Exception {
        openStore();
        
        // The byte cast keeps only the low eight bits of unlockedLevel.
        byte[] record = new byte[]{
                (byte)unlockedLevel,
                soundOn ? (byte)1 : (byte)0,
                0
        };
        
        store.setRecord(recordId, record, 0, record.length);
        closeStore();
    }
}
