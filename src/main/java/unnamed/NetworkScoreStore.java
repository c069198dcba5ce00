package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import main.MainMIDlet;

/**
 * A high score stored on the network
 *
 */
public class NetworkScoreStore extends ScoreStore {

    private String url;
    private MainMIDlet midlet;

    /**
     * Construct a network score store
     *
     * @param midlet MIDlet used to show errors
     * @param url general HTTP-compliant URL to hiscores
     * @throws Exception if struggling
     */
    public NetworkScoreStore(MainMIDlet midlet, String url) throws Exception {
        this.url = url;
        this.midlet = midlet;
    }

    public void save(int score, String name) throws Exception{
        // Create a client connection object
        //
        StreamConnection            connection  = null;

        DataInputStream inputStream = null;

        try {
            // Percent-encode the name's UTF-8 bytes so that spaces and accents keep the URL valid
            StringBuffer query = new StringBuffer(url+"?score="+score+"&name=");
            // name must not be null. Only A-Z and 0-9 pass through; every other UTF-8 byte becomes
            // %xx in lowercase hex.
            byte[] bytes = name.getBytes("UTF-8");
            for( int i=0; i<bytes.length; i++ ){
                int b = bytes[i] & 0xff;
                // 0x100 | b forces three hex digits, so dropping the first keeps a leading zero: b
                // 0x0A gives "10a", appended as %0a.
                if( (b>='A' && b<='Z') || (b>='0' && b<='9') ) query.append((char) b);
                else query.append('%').append(Integer.toHexString(0x100 | b).substring(1));
            }

            // Open a HTTP connection to the URL
            connection = (StreamConnection) Connector.open(query.toString());

            // Put the stream into a DataInputStream
            // so we can read the reply code from the server
            inputStream = new DataInputStream( connection.openInputStream() );

            //right or wrong?
            int reply = inputStream.readInt();
            // The server replies with a four-byte big-endian int. Any non-zero value is shown as
            // an alert, not thrown.
            if( reply!=0 ){
                midlet.showScreen( new Alert("HiScore Error", "Error code: " + reply, null, AlertType.ERROR ));
            }
        } finally {
            // Clean up the connection and stream

            if (inputStream != null) {
                // The stream closes before its connection; exceptions still reach the caller.
                inputStream.close();
            }
            if( connection != null ) {
                connection.close();
            }
        }
    }

    public String[][] load() throws Exception{
        // Create a client connection object
        //
        StreamConnection            connection  = null;

        DataInputStream inputStream = null;

        try {
            // Open a HTTP connection to the URL
            connection = (StreamConnection) Connector.open(url);

            // Put the stream into a DataInputStream
            // so we can read the reply from the server
            inputStream = connection.openDataInputStream();

            //guard against creating a huge array
            int count = inputStream.readInt();
            // Reply format: int count, then for each entry a UTF name and an int score. More than
            // 10 aborts, and a negative count fails when the array is allocated.
            if( count > 10 ) throw new Exception("Strange number of scores, aborting");

            String scores[][] = new String[count][2];

            for( int i=0; i<count; i++ ){
                scores[i][1] = inputStream.readUTF();
                // Rows are [score, name], the same order RecordScoreStore returns.
                scores[i][0] = ""+inputStream.readInt();
            }

            return scores;
        } finally {
            // Clean up the connection and stream

            if (inputStream != null) {
                inputStream.close();
            }
            if( connection != null ) {
                connection.close();
            }
        }
    }
}
