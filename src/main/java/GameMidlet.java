import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet base that shows the intro. Its worker thread waits for the intro to finish, then calls
 * update() and render().
 */
public abstract class GameMidlet extends MIDlet implements Runnable {

  protected IntroCanvas introCanvas;
  public static Display display;

  // time per frame
  protected int frameDelay = 1000;

  public GameMidlet() {
    display = Display.getDisplay(this);
    introCanvas = new IntroCanvas();
    display.setCurrent(introCanvas);
    new Thread(this).start();
  }

  public final void run() {
    // This spins without sleeping until IntroCanvas.paint() sets STATE_DONE.
    while (introCanvas.state != IntroCanvas.STATE_DONE) {
      // wait until the intro has finished
    }

    long tmrStart;
    long tmrEnd;

    tmrStart = System.currentTimeMillis();
    update();
    tmrEnd = System.currentTimeMillis();
    // The time spent in update() is taken off the delay. For example, 200 ms of update leaves 800
    // ms of sleep.
    frameDelay += tmrStart - tmrEnd;
    try {
      if (frameDelay > 0) {
        Thread.sleep(frameDelay);
      }
      render();
    } catch (Exception e) {
    }
  }

  /**
   * MIDlets override it to update their entities positions in this method
   */
  protected void update() {
  }

  /**
   * MIDlets override it to draw their entities in this method
   */
  protected void render() {
  }
}
