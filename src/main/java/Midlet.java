import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it hands the life cycle to GameCanvas.
 */
public class Midlet extends MIDlet {
    public void startApp() {
        GameCanvas.midlet = this;
        GameCanvas.startGame();
    }

    public void pauseApp() {
        GameCanvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.stopGame();
    }
}
