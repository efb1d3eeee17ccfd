/*
 * Models one enemy helicopter that crosses the screen sideways, weaving up and down above a ground
 * line, and can drop one paratrooper and be shot down. The first constructor picks a random speed,
 * starting side and height. The stream constructor runs it and then overwrites the motion state in
 * the order save writes it. Each paint call draws the sprite and then calls update, so painting
 * moves the simulation forward one tick at a time. Callers poll canDrop before dropParatrooper,
 * pass shell positions to hit, and drop the helicopter once isGone is true.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Helicopter {

    private static final int MAX_START_SPEED = 60;
    private static final int MAX_START_VY = 30;
    private static final int EDGE_OFFSET = 70;
    private static final int BASE_Y_OFFSET = 35;
    private static final int FLIGHT_PERIOD = 20;
    private static final int EXPLODE_TICKS = 6;
    /**
     * Motion is kept in hundredths of a pixel in subX and subY; whole pixels move into x and y
     * only once a remainder reaches this unit.
     */
    private static final int PIXEL_UNIT = 100;
    private static Random random;
    private static Image heliImage;
    public static Image explosionImage;
    private GameCanvas game;
    private int width;
    private int height;
    private int rightLimit;
    private int groundY;
    private int speedX;
    private int speedY;
    private int x;
    private int y;
    private int subX;
    private int subY;
    private int flapTimer;
    private int dropTimer;
    private int explodeTimer;
    private int explosionFrame = 0;
    static int explosionSize;
    private boolean gone = false;
    private boolean dropReady = false;
    private boolean dropped = false;
    private boolean hit = false;

    public Helicopter(GameCanvas game) {
        this.game = game;

        if (heliImage == null) {
            try {
                heliImage = Image.createImage("/heli.png");
                explosionImage = Image.createImage("/explosion.png");
                explosionSize = explosionImage.getHeight();
            } catch (IOException e) {
            }
        }
        random = game.getRandom();

        width = heliImage.getWidth();
        height = heliImage.getHeight();
        rightLimit = game.getWidth() - 1;
        // The bottom edge is kept at or above groundY while descending; a 65-pixel-high canvas
        // gives 65 * 35 / 100 = 22.
        groundY = game.getHeight() * BASE_Y_OFFSET / 100;

        // random.nextInt() % 60 lies in -59..59, so either draw can be negative or zero before the
        // sign flips below.
        speedX = random.nextInt() % MAX_START_SPEED; //predkosc pozioma
        speedY = random.nextInt() % MAX_START_VY;

        //losowanie:
        if (Math.abs(random.nextInt()) % 2 == 1) {
            speedX = -speedX;
        }

        if (Math.abs(random.nextInt()) % 2 == 0) {
            speedY = -speedY;
        }

        // A positive speed starts just off the left edge, otherwise at the right limit;
        // EDGE_OFFSET pushes the magnitude away from zero, so 10 becomes 80, -10 becomes -80, and
        // 0 takes the else branch and becomes -70.
        if (speedX > 0) {
            x = -width;
            speedX += EDGE_OFFSET;
        } else {
            x = rightLimit;
            speedX -= EDGE_OFFSET;
        }

        // A zero vertical draw lands in the else branch and becomes -35, moving up.
        if (speedY > 0) {
            speedY += BASE_Y_OFFSET;
        } else {
            speedY -= BASE_Y_OFFSET;
        }

        // Starting y lies in 2..groundY - height - 1, so the whole sprite starts above the ground
        // line; groundY - height - 2 must not be 0, or the modulo throws ArithmeticException.
        y = Math.abs(random.nextInt() % (groundY - height - 2)) + 2;
        flapTimer = Math.abs(random.nextInt() % FLIGHT_PERIOD);
        dropTimer = Math.abs(random.nextInt() % (rightLimit - width + 1) + width);
        explodeTimer = EXPLODE_TICKS;
        dropped = false;
        dropReady = false;
        hit = false;
        gone = false;
    }

    public Helicopter(GameCanvas game, DataInputStream dataInputStream) throws IOException {
        // The random constructor runs first to load images and compute sizes and limits, which
        // save does not store; the reads below must follow save's write order exactly.
        this(game);

        speedX = dataInputStream.readInt();
        speedY = dataInputStream.readInt();
        x = dataInputStream.readInt();
        y = dataInputStream.readInt();
        subX = dataInputStream.readInt();
        subY = dataInputStream.readInt();
        flapTimer = dataInputStream.readInt();
        dropTimer = dataInputStream.readInt();
        explodeTimer = dataInputStream.readInt();
        gone = dataInputStream.readBoolean();
        dropReady = dataInputStream.readBoolean();
        dropped = dataInputStream.readBoolean();
        hit = dataInputStream.readBoolean();
        explosionFrame = dataInputStream.readInt();
    }

    public void save(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(speedX);
        dataOutputStream.writeInt(speedY);
        dataOutputStream.writeInt(x);
        dataOutputStream.writeInt(y);
        dataOutputStream.writeInt(subX);
        dataOutputStream.writeInt(subY);
        dataOutputStream.writeInt(flapTimer);
        dataOutputStream.writeInt(dropTimer);
        dataOutputStream.writeInt(explodeTimer);
        dataOutputStream.writeBoolean(gone);
        dataOutputStream.writeBoolean(dropReady);
        dataOutputStream.writeBoolean(dropped);
        dataOutputStream.writeBoolean(hit);
        dataOutputStream.writeInt(explosionFrame);
    }

    public boolean hit(int posX, int posY) {
        // The box test is inclusive, and the !hit clause means only the first hit on this
        // helicopter returns true.
        if (posX >= x && posX <= x + width - 1
                && posY >= y && posY <= y + height - 1
                && !hit) {
            hit = true;
            return true;
        }
        return false;
    }

    public boolean isGone() {
        return gone;
    }

    public boolean isHit() {
        return hit;
    }

    public Paratrooper dropParatrooper() {
        dropped = true;
        // Setting dropped keeps canDrop false from now on, so each helicopter drops at most one
        // paratrooper.
        return new Paratrooper(x + width / 2, y + height / 2, game);
    }

    public boolean canDrop() {
        // Drops happen only at least one sprite width from each edge; width 16 and rightLimit 95
        // allow x from 16 to 79.
        return dropReady && !dropped && x >= width && x <= rightLimit - width;
    }

    private void update() {
        // Once hit, these sums keep growing but are never applied, so the wreck stays where it was
        // hit.
        subX += speedX;
        subY += speedY;

        if (hit) //kiedy trafiony
        {
            if (explosionFrame < 5) {
                explosionFrame++;
            }

            // Starting from 6, the helicopter is gone on the 7th update after the hit.
            if (--explodeTimer < 0) {
                gone = true;
            }
        } else {
            // Integer division keeps the sign: subX = -250 moves x left by 2, and the modulo below
            // leaves -50.
            if (Math.abs(subX) >= PIXEL_UNIT) {
                x += subX / PIXEL_UNIT;
            }

            // Climbing applies only at y >= 2 with a full unit pending, and descending only while
            // the bottom is at or above groundY; otherwise the same step is subtracted, pushing
            // the helicopter back. Below one unit, both branches add 0.
            if ((Math.abs(subY) >= PIXEL_UNIT && y >= 2 && speedY < 0) || (y + height <= groundY && speedY > 0)) {
                y += subY / PIXEL_UNIT;
            } else {
                y -= subY / PIXEL_UNIT;
            }

            subX %= PIXEL_UNIT;
            subY %= PIXEL_UNIT;

            // The return skips the timers once the helicopter has left the screen.
            if (x + width < 0 || x > rightLimit) {
                gone = true;
                return;
            }

            // Flipping speedY every 21 ticks gives the zigzag path.
            if (--flapTimer < 0) {
                flapTimer = FLIGHT_PERIOD;
                speedY = -speedY;
            }

            if (!dropped && --dropTimer < 0) {
                dropReady = true;
            }
        }
    }

    public synchronized void paint(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        if (speedX > 0) {
            dg.drawImage(heliImage, x, y, Graphics.TOP | Graphics.LEFT, 0);

        } else {
            dg.drawImage(heliImage, x, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }

        //jesli trafiony
        if (hit) {
            if (speedX > 0)
            {
                // The clip is one explosionSize square, and shifting the image left by
                // explosionFrame cells chooses which cell shows through it.
                g.setClip(x + width / 2, y, explosionSize, explosionSize);
                dg.drawImage(explosionImage, x + width / 2 - explosionFrame * explosionSize, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

            } else {
                g.setClip(x + width / 4, y, explosionSize, explosionSize);
                dg.drawImage(explosionImage, x + width / 4 - explosionFrame * explosionSize, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
            g.setClip(0, 0, 96, 65);
        }
        // The position is advanced after drawing, so each frame shows the state from the previous
        // tick.
        update();
    }
}
