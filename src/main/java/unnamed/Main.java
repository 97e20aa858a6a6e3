/*
 * MIDlet entry point: the constructor registers itself with ScreenManager, startApp runs
 * ScreenManager's one-time startup, and startOnce shows the game screen and starts its loop at
 * most once; destroyApp stops the screen and asks for shutdown.
 */
package unnamed;

import app.screen.ScreenManager;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet implements Runnable {
    private boolean  started;
    private static Main instance;

    public Main() {
        ScreenManager.midlet = this;
    }

    public void startApp() {
        ScreenManager.instance.start();
    }

    public static Main getInstance() {
        return instance;
    }

    public void launch() {
        instance = this;
        ScreenManager.showScreen(Display.getDisplay(this), GameScreen.getInstance());
        GameScreen.getInstance().startLoop();
    }

    public void startOnce() {
        if (!started) {
            started = true;
            launch();
        }
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional) {
        GameScreen.getInstance().stop();
        ScreenManager.showScreen(Display.getDisplay(this), null);
        // exit is synchronized and guarded by its exited flag, so this thread and the direct call
        // below shut down only once.
        new Thread(this).start();
        ScreenManager.exit();
    }

    public final void run() {
        ScreenManager.exit();
    }
}
