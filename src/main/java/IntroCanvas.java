import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The intro animation. run() advances one tick roughly every 37 ms and changes state, paint()
 * draws the frame for the current state, and STATE_DONE ends it.
 */
public class IntroCanvas extends FullCanvas implements Runnable {
   public static int screenWidth, screenHeight;

   /**
    * LEFT is 6 and RIGHT is 89.
    */
   public static int LEFT = 8 - 2;
   public static int RIGHT = 95 - 6;
   public static int TOP = 8;
   public static int MIDDLE = 31;
   public static int BOTTOM = 56;

   /**
    * BOARD_WIDTH is 84 and BOARD_HEIGHT is 24.
    */
   public static int BOARD_WIDTH = RIGHT - LEFT + 1;
   public static int BOARD_HEIGHT = MIDDLE - TOP + 1;

   public static int SEGMENT_WIDTH = 14;
   public static int SEGMENT_HEIGHT = 15;

   public static int TEXT_Y = 14;
   public static int TEXT_X = 14;

   public static int CENTER_X = 14;

   // left edges of the blinking segments
   public static int X1 = 14 + 13;
   /**
    * X2 is 40, X3 is 55 and X4 is 71.
    */
   public static int X2 = 27 + 13;
   public static int X3 = 40 + 13 + 2;
   public static int X4 = 71;

   // right edges used for clipping the revealed text
   public static int X5 = X1;
   public static int X6 = 39;
   public static int X7 = 53;
   public static int X8 = 68;

   public static int FACE_Y = 34;
   public static int FACE_X = 14;

   public static int DOG_Y = 22;

   public static int LOGO_Y = 11;

   /**
    * MIDP setColor ignores the high byte, so only the RGB part matters.
    */
   public static final int COLOR_BLACK = 0xFF000000;
   public static final int COLOR_WHITE = 0xFFFFFFFF;
   public static final int WHITE_VALUE = 0xFFFFFFFF;

   public static final int STATE_INTRO = 0,
         STATE_PIPE = 1,
         STATE_BREAK = 2,
         STATE_SHAKE = 3,
         STATE_FACE = 4,
         STATE_DONE = 5;
   private boolean running;
   private Thread thread;
   public volatile int state;

   private int introTicks;
   private int pipeTicks;
   private int breakTicks;

   private int faceTicks;

   public Image breakImage;
   public Image pointImage;
   public Image pointSmallImage;

   public Image pointBigImage;
   private boolean vibrated;

   private int initialWidth = 96;

   private int initialHeight = 65;

   public IntroCanvas() {
      screenWidth = initialWidth;
      screenHeight = initialHeight;
      state = STATE_INTRO;
      // The side lines grow one pixel per tick from MIDDLE to BOTTOM, which takes 25 ticks.
      pipeTicks = MIDDLE;
      try {
         breakImage = Image.createImage("/break.png");
         pointImage = Image.createImage("/point.png");
         pointSmallImage = Image.createImage("/point_s.png");
         pointBigImage = Image.createImage("/point_b.png");
      } catch (IOException e) {

      }
      vibrated = false;
   }

   protected void paint(Graphics g) {
      g.setColor(COLOR_WHITE);
      g.fillRect(0, 0, screenWidth, screenHeight);

      switch (state) {
      case STATE_INTRO:
         g.setColor(COLOR_BLACK);
         g.fillRect(LEFT, TOP, BOARD_WIDTH, BOARD_HEIGHT);
         break;
      case STATE_PIPE:
         g.setColor(COLOR_BLACK);
         g.fillRect(LEFT, TOP, BOARD_WIDTH, BOARD_HEIGHT);
         g.drawLine(LEFT, MIDDLE, LEFT, pipeTicks);
         g.drawLine(RIGHT, MIDDLE, RIGHT, pipeTicks);
         break;
      case STATE_BREAK:
         g.setColor(COLOR_BLACK);
         g.fillRect(LEFT, TOP, BOARD_WIDTH, BOARD_HEIGHT);
         g.drawLine(LEFT, MIDDLE, LEFT, BOTTOM);
         g.drawLine(RIGHT, MIDDLE, RIGHT, BOTTOM);
         g.drawLine(LEFT, BOTTOM, RIGHT, BOTTOM);
         // breakTicks reveals the text in steps of 6 ticks, with clip widths 14, 26, 40, 55 and
         // then the full text. On two of every three ticks a white box hides the next segment,
         // which makes it flicker.
         if (breakTicks > 30) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(breakImage, TEXT_X, TEXT_Y, Graphics.TOP |
                        Graphics.LEFT);
         } else if (breakTicks > 24) {

            g.setClip(TEXT_X, TEXT_Y, X8 - TEXT_X + 1, SEGMENT_HEIGHT);
            g.drawImage(breakImage, TEXT_X, TEXT_Y, Graphics.TOP |
                        Graphics.LEFT);
            // The full clip is restored so the white box is not cut off.
            g.setClip(0, 0, screenWidth, screenHeight);
            if (breakTicks % 3 != 0) {
               g.setColor(COLOR_WHITE);
               g.fillRect(X4, TEXT_Y, SEGMENT_WIDTH, SEGMENT_HEIGHT);
            }
         } else if (breakTicks > 18) {
            g.setClip(TEXT_X, TEXT_Y, X7 - TEXT_X + 1, SEGMENT_HEIGHT);
            g.drawImage(breakImage, TEXT_X, TEXT_Y, Graphics.TOP |
                        Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (breakTicks % 3 != 0) {
               g.setColor(COLOR_WHITE);
               g.fillRect(X3, TEXT_Y, SEGMENT_WIDTH, SEGMENT_HEIGHT);
            }
         } else if (breakTicks > 12) {
            g.setClip(TEXT_X, TEXT_Y, X6 - TEXT_X + 1, SEGMENT_HEIGHT);
            g.drawImage(breakImage, TEXT_X, TEXT_Y, Graphics.TOP |
                        Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (breakTicks % 3 != 0) {
               g.setColor(COLOR_WHITE);
               g.fillRect(X2, TEXT_Y, SEGMENT_WIDTH, SEGMENT_HEIGHT);
            }
         } else if (breakTicks > 6) {
            g.setClip(TEXT_X, TEXT_Y, X5 - TEXT_X + 1, SEGMENT_HEIGHT);
            g.drawImage(breakImage, TEXT_X, TEXT_Y, Graphics.TOP |
                        Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (breakTicks % 3 != 0) {
               g.setColor(COLOR_WHITE);
               g.fillRect(X1, TEXT_Y, SEGMENT_WIDTH, SEGMENT_HEIGHT);
            }
         } else {
            if (breakTicks % 3 != 0) {
               g.setColor(COLOR_WHITE);
               g.fillRect(CENTER_X, TEXT_Y, SEGMENT_WIDTH, SEGMENT_HEIGHT);
            }
         }
         break;
      case STATE_SHAKE:
         // faceTicks runs from 1 to 26. Ticks 1..5 show the plain board, 6..8 the big image, 9..11
         // the small one, 12..20 shake right, left-down and up, and 21..26 the face.
         if (faceTicks > 20) {
            g.setColor(COLOR_BLACK);
            g.fillRect(LEFT, TOP, BOARD_WIDTH, BOARD_HEIGHT);
            g.drawLine(LEFT, MIDDLE, LEFT, BOTTOM);
            g.drawLine(RIGHT, MIDDLE, RIGHT, BOTTOM);
            g.drawLine(LEFT, BOTTOM, RIGHT, BOTTOM);
            g.drawImage(breakImage, TEXT_X, TEXT_Y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(pointImage, FACE_X, FACE_Y, Graphics.TOP | Graphics.LEFT);
         } else if (faceTicks > 17) {
            g.setColor(COLOR_BLACK);
            g.fillRect(LEFT, TOP - 1, BOARD_WIDTH, BOARD_HEIGHT);
            g.drawLine(LEFT, MIDDLE - 1, LEFT, BOTTOM - 1);
            g.drawLine(RIGHT, MIDDLE - 1, RIGHT, BOTTOM - 1);
            g.drawLine(LEFT, BOTTOM - 1, RIGHT, BOTTOM - 1);
            g.drawImage(breakImage, TEXT_X, TEXT_Y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawImage(pointImage, FACE_X, FACE_Y - 1, Graphics.TOP | Graphics.LEFT);
         } else if (faceTicks > 14) {
            g.setColor(COLOR_BLACK);
            g.fillRect(LEFT - 1, TOP + 1, BOARD_WIDTH, BOARD_HEIGHT);
            g.drawLine(LEFT - 1, MIDDLE + 1, LEFT - 1, BOTTOM + 1);
            g.drawLine(RIGHT - 1, MIDDLE + 1, RIGHT - 1, BOTTOM + 1);
            g.drawLine(LEFT - 1, BOTTOM + 1, RIGHT - 1, BOTTOM + 1);
            g.drawImage(breakImage, TEXT_X - 1, TEXT_Y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawImage(pointImage, FACE_X - 1, FACE_Y + 1, Graphics.TOP | Graphics.LEFT);
         } else if (faceTicks > 11) {
            g.setColor(COLOR_BLACK);
            g.fillRect(LEFT + 1, TOP, BOARD_WIDTH, BOARD_HEIGHT);
            g.drawLine(LEFT + 1, MIDDLE, LEFT + 1, BOTTOM);
            g.drawLine(RIGHT + 1, MIDDLE, RIGHT + 1, BOTTOM);
            g.drawLine(LEFT + 1, BOTTOM, RIGHT + 1, BOTTOM);
            g.drawImage(breakImage, TEXT_X + 1, TEXT_Y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(pointImage, FACE_X + 1, FACE_Y, Graphics.TOP | Graphics.LEFT);
            if (!vibrated) {
               try {
                  // The vibration runs at level 100 for 50 ms. vibrated limits it to one pulse,
                  // although this branch is painted for three ticks.
                  DeviceControl.startVibra(100, 50);
                  Thread.sleep(50);
               } catch (Exception e) {
               }
               vibrated = true;
            }
         } else if (faceTicks > 8) {
            g.setColor(COLOR_BLACK);
            g.fillRect(LEFT, TOP, BOARD_WIDTH, BOARD_HEIGHT);
            g.drawLine(LEFT, MIDDLE, LEFT, BOTTOM);
            g.drawLine(RIGHT, MIDDLE, RIGHT, BOTTOM);
            g.drawLine(LEFT, BOTTOM, RIGHT, BOTTOM);
            g.drawImage(breakImage, TEXT_X, TEXT_Y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(pointSmallImage, 0, DOG_Y, Graphics.TOP | Graphics.LEFT);
         } else if (faceTicks > 5) {
            g.setColor(COLOR_BLACK);
            g.fillRect(LEFT, TOP, BOARD_WIDTH, BOARD_HEIGHT);
            g.drawLine(LEFT, MIDDLE, LEFT, BOTTOM);
            g.drawLine(RIGHT, MIDDLE, RIGHT, BOTTOM);
            g.drawLine(LEFT, BOTTOM, RIGHT, BOTTOM);
            g.drawImage(breakImage, TEXT_X, TEXT_Y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(pointBigImage, 0, LOGO_Y, Graphics.TOP | Graphics.LEFT);
         } else {
            g.setColor(COLOR_BLACK);
            g.fillRect(LEFT, TOP, BOARD_WIDTH, BOARD_HEIGHT);
            g.drawLine(LEFT, MIDDLE, LEFT, BOTTOM);
            g.drawLine(RIGHT, MIDDLE, RIGHT, BOTTOM);
            g.drawLine(LEFT, BOTTOM, RIGHT, BOTTOM);
            g.drawImage(breakImage, TEXT_X, TEXT_Y, Graphics.TOP | Graphics.LEFT);
         }
         break;
      case STATE_FACE:
         g.setColor(COLOR_BLACK);
         g.fillRect(LEFT, TOP, BOARD_WIDTH, BOARD_HEIGHT);
         g.drawLine(LEFT, MIDDLE, LEFT, BOTTOM);
         g.drawLine(RIGHT, MIDDLE, RIGHT, BOTTOM);
         g.drawLine(LEFT, BOTTOM, RIGHT, BOTTOM);
         g.drawImage(breakImage, TEXT_X, TEXT_Y, Graphics.TOP | Graphics.LEFT);
         g.drawImage(pointImage, FACE_X, FACE_Y, Graphics.TOP | Graphics.LEFT);
         // Finishing inside paint() means the final frame is drawn before GameMidlet stops
         // waiting. Clearing running also ends run().
         state = STATE_DONE;
         running = false;
         break;
      }
   }

   public void run() {
      // A thread that showNotify has replaced ends, so only one advances the counters.
      while (running && thread == Thread.currentThread()) {
         switch (state) {
         case STATE_INTRO:
            introTicks++;
            // The blank board is held for 5 ticks.
            if (introTicks == 5) {
               state = STATE_PIPE;
            }
            break;
         case STATE_PIPE:
            pipeTicks++;
            if (pipeTicks == BOTTOM) {
               state = STATE_BREAK;
            }
            break;
         case STATE_BREAK:
            breakTicks++;
            // The break phase lasts 34 ticks.
            if (breakTicks > 33) {
               state = STATE_SHAKE;
            }
            break;
         case STATE_SHAKE:
            faceTicks++;
            if (faceTicks > 25) {
               state = STATE_FACE;
            }
            break;
         }
         if (state != STATE_DONE) {
            // serviceRepaints() blocks until paint() returns, so ticks and frames stay in step.
            repaint();
            serviceRepaints();
         }
         try {
            Thread.sleep(37);
         } catch (InterruptedException ie) {
         }
      }
   }

   /**
    * Any key skips straight to the final frame.
    */
   protected void keyPressed(int keyCode) {
      if (state != STATE_FACE && state != STATE_DONE) {
         state = STATE_FACE;
      }
   }

   /**
    * Hiding stops the tick loop. showNotify() starts a new thread that resumes from the current
    * counters, and an old one still asleep ends on waking.
    */
   protected void hideNotify() {
      running = false;
      thread = null;
   }

   protected void showNotify() {
      running = true;
      thread = new Thread(this);
      thread.start();
   }

}
