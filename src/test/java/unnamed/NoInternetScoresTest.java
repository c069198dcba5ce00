package unnamed;

import static org.junit.Assert.assertNull;
import static unnamed.Emulator.*;

import org.junit.Test;

/** Job 9: with nothing at the hiscore server's end the intro says so. */
public class NoInternetScoresTest {

    @Test
    public void introShowsNoInternetScores() throws Exception {
        // The proxy points at a free port where nothing listens, so the score fetch fails.
        InternetScoresTest.proxyPort();
        InternetScoresTest.internetScoresOn();
        waitFor("the message", () -> Strings.texts[2].equals(get("statusMessage")));
        assertNull(get("remoteScoreTable"));
    }
}
