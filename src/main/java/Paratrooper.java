import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A soldier that falls from a given point, opens a parachute after a random delay, and lands or
 * blinks out after being shot.
 */
public class Paratrooper {
   private static final int STATE_STANDING = 0;
   private static final int STATE_PARACHUTE = 1;

   /**
    * images[0] = "stickman", images[1] = "parachute"
    */
   private static Image[] images = new Image[2];

   /*
    * trooperHeight = stickman.h, parachuteHeight = parachute.h
    */
   private int trooperHeight, parachuteHeight, parachuteOffsetX, trooperWidth,
         parachuteWidth;

   /*
    * width and height directly relate to the image. x,y denotes the top left
    * corner of paratrooper
    */
   private int x, y, width, height;
   private boolean parachuteOpen;

   private int state; // 1 or 0

   /**
    * fallAccum is in hundredths of a pixel, since DROP_LIMIT is 100.
    */
   private int groundY, fallAccum, parachuteTimer;
   private boolean reachedGround = false, shot = false;
   private int blinkTimer;

   private boolean dead = false;
   private static Random random;

   private static final int DROP_LIMIT = 100;

   private static final int FALL_STEP = 80;

   Paratrooper(GameCanvas canvas, DataInputStream in)
         throws IOException {
      // This delegates with the saved x and y = 0 to load the images and set groundY for that x
      // and the random generator. The read order below must match save().
      this(in.readInt(), 0, canvas);

      y = in.readInt();
      state = in.readInt();

      fallAccum = in.readInt();
      parachuteTimer = in.readInt();
      blinkTimer = in.readInt();

      parachuteOpen = in.readBoolean();
      reachedGround = in.readBoolean();
      shot = in.readBoolean();
      dead = in.readBoolean();

      // Width and height are not saved, so they are rebuilt from the restored state.
      updateSize();
   }

   public Paratrooper(int x, int y, GameCanvas canvas) {
      // load images
      if (images[STATE_PARACHUTE] == null)
         try {
            images[STATE_STANDING] = Image.createImage("/trooper.png");
            images[STATE_PARACHUTE] = Image.createImage("/parachute.png");
         } catch (IOException e) {
         }

      parachuteHeight = images[STATE_PARACHUTE].getHeight();
      trooperHeight = images[STATE_STANDING].getHeight();

      trooperWidth = images[STATE_STANDING].getWidth();
      parachuteWidth = images[STATE_PARACHUTE].getWidth();
      // This centres the trooper under the parachute. For example, widths 15 and 5 give an offset
      // of 5.
      parachuteOffsetX = (parachuteWidth - trooperWidth) / 2;

      this.x = x;
      this.y = y;

      random = canvas.getRandom();

      parachuteOpen = false;
      state = STATE_STANDING;
      updateSize();

      // groundY = total height, minus the bunker height when the trooper
      // falls above the bunker

      groundY = canvas.getHeight();

      // Over the bunker, which is centred on the canvas, the ground is raised by the bunker's
      // height.
      if (x > canvas.getWidth() / 2 - GameCanvas.bunkerImage.getWidth() / 2
            && x < canvas.getWidth() / 2 + GameCanvas.bunkerImage.getWidth()
                  / 2) {
         groundY = groundY - GameCanvas.bunkerImage.getHeight();
         // The parachute delay is up to half the drop height over the bunker and up to two thirds
         // elsewhere. y must not exceed groundY, because y = groundY + 1 makes the divisor zero.
         parachuteTimer = Math.abs(random.nextInt() % (groundY - y + 1)) * 1 / 2;
      } else {
         parachuteTimer = Math.abs(random.nextInt() % (groundY - y + 1)) * 2 / 3;
      }

      // After a shot the trooper blinks for 7 ticks (6 down to -1) before dead is set.
      blinkTimer = 6;
   }

   /**
    * Only the first shot counts.
    */
   public boolean hit(int px, int py) {
      if (px >= x && px <= x + width - 1 && py >= y && py <= y + height - 1
            && !shot) {
         shot = true;
         return true;
      }

      if (parachuteOpen) {
         if (px >= x + parachuteOffsetX
               && px <= x + parachuteOffsetX + trooperWidth - 1
               && py >= y + parachuteHeight
               && py <= y + parachuteHeight + trooperHeight - 1 && !shot) {
            shot = true;
            return true;
         }
      }
      return false;
   }

   public void paint(Graphics g) {
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      // Unlike Bomber, this moves before drawing.
      update();

      // A shot trooper is drawn only on even blinkTimer values, which makes it blink.
      if (!shot || blinkTimer % 2 == 0) {
         if (state == STATE_PARACHUTE) {
            // paint parachute
            dg.drawImage(images[STATE_PARACHUTE], x, y,
                  Graphics.LEFT | Graphics.TOP, 0);
            // paint trooper
            dg.drawImage(images[STATE_STANDING], x + parachuteOffsetX, y
                  + parachuteHeight, Graphics.LEFT | Graphics.TOP, 0);
         } else {
            dg.drawImage(images[state], x, y, Graphics.LEFT | Graphics.TOP, 0);
         }
      }
   }

   public boolean isDead() {
      return dead;
   }

   public boolean isShot() {
      return shot;
   }

   public boolean hasReachedGround() {
      return reachedGround;
   }

   public void openParachute() {
      if (!parachuteOpen) {
         state = STATE_PARACHUTE;
         parachuteOpen = true;
         // The parachute is centred over the trooper, and its bottom lines up with the trooper's
         // old bottom. For example, trooper 5x8 and chute 15x10 give x - 5, y - 2 and height 18.
         x += (width - parachuteWidth) / 2; // x center parachute
         y += height - parachuteHeight;
         width = parachuteWidth;
         height = parachuteHeight + trooperHeight;
      }
   }

   public void closeParachute() {
      if (parachuteOpen) {
         state = STATE_STANDING;
         parachuteOpen = false;
         x += (width - trooperWidth) / 2; // x center paratrooper
         y += height - trooperHeight;
         width = trooperWidth;
         height = trooperHeight;
      }
   }

   private void update() {
      if (shot) { // if shot
         blinkTimer--;

         if (blinkTimer < 0)
            dead = true;
      } else {
         if (parachuteOpen) {
            // Free fall moves 80/100 px per tick, and with the parachute open it moves 26/100 px.
            fallAccum += FALL_STEP / 3;
         } else {
            fallAccum += FALL_STEP;
         }

         // Falling stops once the bottom reaches groundY, but the remainder is still trimmed.
         if (fallAccum >= DROP_LIMIT && y + height < groundY) {
            y += fallAccum / DROP_LIMIT;
         }
         fallAccum = fallAccum % DROP_LIMIT;

         parachuteTimer--;
         if (parachuteTimer < 0 && !parachuteOpen) {
            openParachute();
         }

         // Landing is registered only with the parachute open, so reachedGround is set no earlier
         // than the tick the parachute opens.
         if (parachuteOpen && y + height >= groundY) {// land!
            closeParachute();
            reachedGround = true;
         }
      }
   }

   /**
    * The write order must match the reading constructor.
    */
   public void save(DataOutputStream out) throws IOException {
      out.writeInt(x);
      out.writeInt(y);
      out.writeInt(state);

      out.writeInt(fallAccum);
      out.writeInt(parachuteTimer);
      out.writeInt(blinkTimer);

      out.writeBoolean(parachuteOpen);
      out.writeBoolean(reachedGround);
      out.writeBoolean(shot);
      out.writeBoolean(dead);
   }

   private void updateSize() {
      width = images[state].getWidth();
      height = images[state].getHeight();
      // An open parachute's height includes the trooper under it, as openParachute sets it.
      if (state == STATE_PARACHUTE)
         height += trooperHeight;
   }
}
