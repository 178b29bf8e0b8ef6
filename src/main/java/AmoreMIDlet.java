import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * La classe MIDlet etend de la classe abstraite MIDlet et definie le cycle de vie du MIDlet
 */
public class AmoreMIDlet extends MIDlet {

    public GameCanvas gameScreen; // L'ecran principale du MIDlet
    public Thread thread; // Le thread qui execute le GameScreen, qui implemente l'interface Runnable.
    public static AmoreMIDlet instance; //Singleton, l'instance du MIDlet

    public AmoreMIDlet() {
        instance = this;
    }

    public static AmoreMIDlet getInstance() {
        return instance;
    }

    /**
     * Methode appelé au demarage de l'application.
     */
    public void startApp(){
        // startApp also runs again after a pause: the game then goes on with its screen and thread.
        if (gameScreen != null) {
            Display.getDisplay(this).setCurrent(gameScreen);
            return;
        }
        gameScreen = new GameCanvas();
        thread = new Thread(gameScreen);

        // The screen is made current before the thread starts, so the game loop never runs while
        // the display still shows another screen.
        Display.getDisplay(this).setCurrent(gameScreen);

        try {
            // Lights at level 100 on light 0; the empty catch keeps startup going on devices where
            // this Nokia call fails.
            DeviceControl.setLights(0, 100);
        } catch(Exception e){}
        thread.start();
    }

    public void pauseApp() {
    	
    }

    public void exit() {
        destroyApp(true);
    }

    /**
     * Methode appelé a la fermeture de l'application
     * @param unconditional indique si la fermeture est inconditionnelle
     */
    public void destroyApp( boolean unconditional ) {
        thread = null;
        gameScreen = null;
        System.gc();
        // Tells the platform the MIDlet is finished; references are cleared first so the collector
        // can free them.
        notifyDestroyed();
    }
}
