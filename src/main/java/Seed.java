/*
 * Forwards each MIDlet lifecycle callback (start, pause, destroy) to the shared project data from
 * AppCanvas.getProjectData().
 */
import framework.AppCanvas;

import javax.microedition.midlet.MIDlet;

public class Seed extends MIDlet {
  
  protected void startApp() {
    AppCanvas.getProjectData().startGame(this);
  }

  protected void pauseApp() {
    AppCanvas.getProjectData().pauseGame();
  }

  protected void destroyApp(boolean unconditional) {
    AppCanvas.getProjectData().requestExit();
  }
}
