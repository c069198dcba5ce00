package unnamed;

/**
 * A class that can store a high score
 * <p>
 * Concrete classes store the scores in different places, for example
 * in RMS or on the network
 *
 */
public abstract class ScoreStore {

    public abstract void save( int score, String name ) throws Exception;
    /**
     * Each row is {score, name}, both as strings.
     */
    public abstract String[][] load() throws Exception;
}
