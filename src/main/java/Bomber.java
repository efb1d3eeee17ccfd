import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An enemy plane that crosses the upper part of the screen, can drop one bomb, and plays an
 * explosion before it is removed once it has been hit.
 */
public class Bomber {
   private GameCanvas canvas;
   private int width, height, maxX;

   /**
    * subX and subY collect movement in hundredths of a pixel, since fallLimit is 100. Whole pixels
    * are moved into x and y, and the remainder carries over.
    */
   private int groundY, speedX, speedY, x, y, subX, subY, flapTimer, bombTimer;

   private int explodeTimer;
   private boolean dead = false;

   /** bomber sprite, shared by all instances */
   private static Image bomberImage;

   private static final int maxSpeed = 90;
   private static final int maxSpeedY = 45;

   private static final int speedXOffset = 70;
   private static final int speedYOffset = 35;
   private static final int flapPeriod = 20;

   private static final int explodeFrames = 6;

   private boolean ready = false, dropped = false, hit = false;
   private int hitFrames = 0;

   private static final int fallLimit = 100;
   private static Random random;

   public Bomber(GameCanvas canvas) {
      this.canvas = canvas;
      if (bomberImage == null) {
         try {
            bomberImage = Image.createImage("/Bomber.png");
         } catch (IOException e) {
         }
      }

      // The generator is static, so every new Bomber replaces it with the canvas's generator.
      random = canvas.getRandom();

      width = bomberImage.getWidth();
      height = bomberImage.getHeight();
      maxX = canvas.getWidth() - 1;

      // With a canvas height of 65, groundY is 65 * 35 / 100 = 22.
      groundY = (canvas.getHeight() * 35) / 100;
      // 35% of play area approx

      /*
       * set random initial speeds
       */
      speedX = (random.nextInt() % maxSpeed);
      // The remainder of a negative int is negative, so the raw speeds lie in -89..89 and -44..44
      // before the random sign flips below.
      speedY = (random.nextInt() % maxSpeedY);

      if (Math.abs(random.nextInt()) % 2 == 1)
         speedX = -speedX;
      if (Math.abs(random.nextInt()) % 2 == 0)
         speedY = -speedY;

      /*
       * start just outside the side the bomber flies in from
       */
      if (speedX > 0) {
         // A speedX of zero falls into the else branch, so the plane flies left at -70. Adding
         // speedXOffset and speedYOffset keep |speedX| at 70..159 and |speedY| at 35..79 hundredths
         // of a pixel per tick.
         x = -width;
         speedX += speedXOffset;
      } else {
         x = maxX;
         speedX -= speedXOffset;
      }

      if (speedY > 0)
         speedY += speedYOffset;
      else
         speedY -= speedYOffset;

      // The top edge falls in 2..groundY - height - 1. The divisor must be positive, because a
      // zero divisor throws ArithmeticException.
      y = Math.abs(random.nextInt() % (groundY - height - 2)) + 2;

      // This is the number of ticks before the first vertical direction flip, 0..19.
      flapTimer = Math.abs(random.nextInt() % (flapPeriod));
      // This is the number of ticks before a bomb may be dropped, at most maxX.
      bombTimer = Math.abs(random.nextInt() % (maxX - width + 1) + width);
      explodeTimer = explodeFrames;

      dropped = false;
      ready = false;
      hit = false;
      dead = false;

   }

   /**
    * The call to this(canvas) loads the image and draws new random values, which the saved fields
    * then overwrite. The read order must match save() exactly.
    */
   public Bomber(GameCanvas canvas, DataInputStream in) throws IOException {
      this(canvas);

      speedX = in.readInt();
      speedY = in.readInt();

      x = in.readInt();
      y = in.readInt();

      subX = in.readInt();
      subY = in.readInt();

      flapTimer = in.readInt();
      bombTimer = in.readInt();
      explodeTimer = in.readInt();

      dead = in.readBoolean();
      ready = in.readBoolean();
      dropped = in.readBoolean();

      hit = in.readBoolean();
      hitFrames = in.readInt();
   }

   public void save(DataOutputStream out) throws IOException {
      out.writeInt(speedX);
      out.writeInt(speedY);

      out.writeInt(x);
      out.writeInt(y);

      out.writeInt(subX);
      out.writeInt(subY);

      out.writeInt(flapTimer);
      out.writeInt(bombTimer);
      out.writeInt(explodeTimer);

      out.writeBoolean(dead);
      out.writeBoolean(ready);
      out.writeBoolean(dropped);

      out.writeBoolean(hit);
      out.writeInt(hitFrames);
   }

   /**
    * Only the first hit inside the sprite box returns true, so a plane is counted once.
    */
   public boolean hit(int px, int py) {
      if (px >= x && px <= x + width - 1 && py >= y && py <= y + height - 1
            && !hit) {
         hit = true;
         return true;
      }
      return false;
   }

   public boolean isDead() {
      return dead;
   }

   public boolean isHit() {
      return hit;
   }

   /**
    * The bomb starts at the sprite centre. Setting dropped makes canDrop() false from then on.
    */
   public Bomb dropBomb(int targetX, int targetY) {
      dropped = true;
      return new Bomb(canvas, x + width / 2, y + height / 2, targetX,
            targetY);
   }

   /**
    * Dropping is allowed only while the plane is at least width + canvas width / 12 from both
    * edges. For a 96-wide canvas that margin is width + 8.
    */
   public boolean canDrop() {
      return ready && !dropped && x >= width + canvas.getWidth() / 12
            && x <= maxX - width - canvas.getWidth() / 12;
   }

   private void update() {
      subX += speedX;
      subY += speedY;

      // A hit plane stops moving. hitFrames stops at the last explosion frame, 5, and dead is set
      // after 7 ticks (explodeTimer 6 down to -1).
      if (hit) {
         if (hitFrames < (explodeFrames - 1))
            hitFrames++;
         explodeTimer--;
         if (explodeTimer < 0)
            dead = true;
      } else {
         if (Math.abs(subX) >= fallLimit) {
            // For example, speedX 120 moves x by 1 and leaves 20. Integer division and % truncate
            // toward zero, so leftward motion keeps its negative remainder.
            x += subX / fallLimit;
         }

         // The plane moves with speedY while it climbs at y >= 17 or descends with its bottom at
         // most groundY + 15. Otherwise it steps the opposite way, back into that band.
         if ((Math.abs(subY) >= fallLimit && y >= 17 && speedY < 0)
               || (y + height <= groundY + 15 && speedY > 0)) {
            y += subY / fallLimit;
         } else {
            y -= subY / fallLimit;
         }
         subX = subX % fallLimit;
         subY = subY % fallLimit;

         // Leaving either side kills the plane and skips the timers.
         if (x + width < 0 || x > maxX) {
            dead = true;
            return;
         }

         flapTimer--;
         // The vertical direction flips every flapPeriod + 1 ticks, so the plane weaves.
         if (flapTimer < 0) {
            flapTimer = flapPeriod;
            speedY = -speedY;
         }

         if (!dropped) {
            bombTimer--;
            if (bombTimer < 0)
               ready = true;
         }
      }
   }

   public void paint(Graphics g) {
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);

      // The sprite faces left and is mirrored when the plane flies right.
      if (speedX > 0)
         dg.drawImage(bomberImage, x, y, Graphics.LEFT | Graphics.TOP,
               DirectGraphics.FLIP_HORIZONTAL);
      else
         dg.drawImage(bomberImage, x, y, Graphics.LEFT | Graphics.TOP, 0);

      if (hit) {
         if (speedX > 0) {
            // The clip shows one frame of the explosion strip, which is shifted left by hitFrames
            // frames.
            g.setClip(x + width / 2, y, Helicopter.explosionSize,
                  Helicopter.explosionSize);
            dg.drawImage(Helicopter.explosionImage, x + width / 2 - hitFrames
                  * Helicopter.explosionSize, y, Graphics.LEFT | Graphics.TOP, 0);
         } else {
            g.setClip(x + width / 4, y, Helicopter.explosionSize,
                  Helicopter.explosionSize);
            dg.drawImage(Helicopter.explosionImage, x + width / 4 - hitFrames
                  * Helicopter.explosionSize, y, Graphics.LEFT | Graphics.TOP, 0);
         }
         // restore the full screen clip
         g.setClip(0, 0, 96, 65);
      }
      // Motion is applied after drawing, so each frame shows the previous tick's position.
      update();
   }
}
