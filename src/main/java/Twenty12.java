/*
 * MIDlet entry point: the first startApp builds the GameScreen and shows it, and later calls
 * resume it through showNotify; pauseApp hides it and destroyApp sets state 3.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Twenty12
extends MIDlet {
    private GameEngine game;
    public void startApp() {
        if (this.game == null) {
            this.game = new GameScreen(this);
            Display.getDisplay(this).setCurrent(this.game);
        } else {
            this.game.showNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        this.game.setState(3);
    }

    public void pauseApp() {
        this.game.hideNotify();
    }
}
