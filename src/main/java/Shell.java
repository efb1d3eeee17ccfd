import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Velocity points along (muzzle − from) and is scaled to SPEED hundredths of a pixel per frame.
 * Example: muzzle (50,60), from (20,20) gives 30 and 40, length 50, so dx = 114 and dy = 152.
 */
public class Shell {

    private static final int SUB_PIXEL_UNIT = 100;
    private static final int SPEED = 190; // predkosc pocisku
    private static Image bulletImage;

    private static GameCanvas game;

    public int dx; // predkosc w osiach x i y
    public int dy;
    private int posX; // polozenie
    private int posY;
    private int subX; // resthita polozenia
    private int subY;

    public Shell(GameCanvas game, int fromX, int fromY, int muzzleX, int muzzleY) {
        this.game = game;
        if (bulletImage == null) {
            try {
                bulletImage = Image.createImage("/bullet.png");
            } catch (IOException e) {
            }
        }

        // dY/dX = (y1 - y2) / (x1 - x2)
        // jesli sk = sqrt(x*x + y*y) to
        // x = S * (x1 - x2) / sk
        // y = S * (y1 - y2) / sk
        int br_dx = muzzleX - fromX;
        int br_dy = muzzleY - fromY;
        // Two equal points give length 0, taken as 1, so the shell stays still.
        int br_h = Math.max(1, sqrt(br_dx * br_dx + br_dy * br_dy));

        dx = SPEED * br_dx / br_h;
        dy = SPEED * br_dy / br_h;

        posX = muzzleX;
        posY = muzzleY;
    }

    public int getX() // kolizje
    {
        return this.posX + 1;
    }

    public int getY() {
        return this.posY + 1;
    }

    private void move() {
        subX += dx;
        subY += dy;

        // Whole pixels move into pos. The remainder keeps its sign, because Java % follows the
        // dividend. Example: subX 114 gives posX + 1 and subX 14.
        if (Math.abs(subX) >= SUB_PIXEL_UNIT) {
            posX += subX / SUB_PIXEL_UNIT;
            subX %= SUB_PIXEL_UNIT;
        }
        if (Math.abs(subY) >= SUB_PIXEL_UNIT) {
            posY += subY / SUB_PIXEL_UNIT;
            subY %= SUB_PIXEL_UNIT;
        }


    }

    /**
     * Draws before moving, so each frame shows the position from before this step.
     */
    public void paint(Graphics g) {
        g.drawImage(bulletImage, posX, posY, 0);
        move();
    }

    /**
     * Integer Newton iteration with a fixed 30 rounds, starting from value / 2. Example: 2500
     * gives 50. 0 and 1 are their own roots, and value / 2 would be 0 for them.
     */
    private int sqrt(int value) {
        int i, t = value / 2;

        if (value < 2) {
            return value;
        }

        for (i = 0; i < 30; i++) {
            t = (t + value / t) / 2;
        }

        return t;
    }

    public boolean isActive() {
        if (posX > 0 && posX < game.getWidth() - 1
                && posY > 0 && posY < game.getHeight() - 1) {
            return true;
        } else {
            return false;
        }
    }
}
