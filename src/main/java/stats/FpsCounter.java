/*
 * Keeps a frame count and a stream index shared through a lazily created singleton whose
 * getInstance() is synchronized; reset() zeroes fps and sets streamIndex to -1.
 */
package stats;

public class FpsCounter{

    private static FpsCounter instance = null;
    public static synchronized FpsCounter getInstance(){
        if ( instance == null ) {
            instance = new FpsCounter();
        }
        return instance;
    }

    public int fps;
    public int streamIndex;

    public FpsCounter(){
        fps = 0;
    }

    public void reset() {
        fps = 0;
        streamIndex = -1;
    }
}
