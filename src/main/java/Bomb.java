/*
 * Models a projectile that flies in a straight line from its start toward a target point, can be
 * set off by a point inside its image, blinks through a short countdown once exploded and then
 * reports itself finished. Motion is fixed-point: velocities and the carried remainders are in
 * hundredths of a pixel. Each render call runs update first, so drawing a frame is what advances
 * movement or the countdown. save and the stream constructor must keep the same field order.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bomb {

	private GameCanvas owner;

	private int x;

	private int y;

	private int width;

	private int height;

	// velocity is scaled by 100
	private int velocityX;

	private int velocityY;

	// remaining fractional part of each coordinate from previous updates
	private int subPixelX;

	private int subPixelY;

	private boolean exploded;

	// timer used by explosion animation
	private int fuseTimer;

	// set once the explosion animation has run out
	private boolean finished;

	// set once the bomb has reached its target height
	private boolean hitTarget;

	private static Random random;

	private static Image bombImage;

	private static final int VELOCITY_SCALE = 180;

	private static final int FRACTION_SCALE = 100;

	private int targetX, targetY;

	public Bomb(GameCanvas canvas, int x, int y, int targetX, int targetY) {
		exploded = false;
		finished = false;
		hitTarget = false;
		owner = canvas;
		if (bombImage == null) {
			try {
				bombImage = Image.createImage("/Bomb.png");
			} catch (IOException e) {
			}
		}
		random = owner.getRandom();
		width = bombImage.getWidth();
		height = bombImage.getHeight();
		this.targetX = targetX;
		this.targetY = targetY;
		int dx = targetX - x;
		int dy = targetY - y;
		// Example: dx=30 and dy=40 give dist 50, so velocityX=108 and velocityY=144, a speed of
		// 1.8 pixels per frame.
		int dist = sqrt(dx * dx + dy * dy);
		velocityX = VELOCITY_SCALE * dx / dist;
		velocityY = VELOCITY_SCALE * dy / dist;
		this.x = x;
		this.y = y;
		fuseTimer = 6;
	}

	public Bomb(GameCanvas canvas, DataInputStream stream) throws IOException {
		// Runs the normal constructor to load the shared image and random source, then replaces
		// every saved field in the order save writes them.
		this(canvas, 0, 0, 10, 10);
		x = stream.readInt();
		y = stream.readInt();
		velocityX = stream.readInt();
		velocityY = stream.readInt();
		subPixelX = stream.readInt();
		subPixelY = stream.readInt();
		targetX = stream.readInt();
		targetY = stream.readInt();
		fuseTimer = stream.readInt();
		exploded = stream.readBoolean();
		finished = stream.readBoolean();
		hitTarget = stream.readBoolean();
	}
	
	public void save(DataOutputStream stream) throws IOException {
		stream.writeInt(x);
		stream.writeInt(y);
		stream.writeInt(velocityX);
		stream.writeInt(velocityY);
		stream.writeInt(subPixelX);
		stream.writeInt(subPixelY);
		stream.writeInt(targetX);
		stream.writeInt(targetY);
		stream.writeInt(fuseTimer);
		stream.writeBoolean(exploded);
		stream.writeBoolean(finished);
		stream.writeBoolean(hitTarget);
	}

	public boolean detonateAt(int touchX, int touchY) {
		// Bounds are inclusive of the last pixel row and column, and an already exploded bomb
		// never reports a second hit.
		if (touchX >= x && touchX <= x + width - 1 && touchY >= y
				&& touchY <= y + height - 1 && !exploded) {
			// point lies on the bomb: trigger explosion animation
			exploded = true;
			return true;
		}
		return false;
	}

	public void render(Graphics g) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		update();
		// While exploded, the bomb is drawn only on even timer values: from 6 the timer goes 5, 4,
		// 3, 2, 1, 0, so it shows at 4, 2 and 0.
		if (!exploded || fuseTimer % 2 == 0) {
			dg.drawImage(bombImage, x, y, Graphics.LEFT | Graphics.TOP, 0);
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isExploded() {
		return exploded;
	}

	public void setExploded(boolean b) {
		exploded = b;
	}

	public boolean hasHitTarget() {
		return hitTarget;
	}

	private void update() {
		if (exploded) {
			// Once exploded the bomb stops moving, and finished becomes true on the seventh
			// update, when the timer reaches -1.
			fuseTimer--;
			if (fuseTimer < 0) {
				finished = true;
			}
			return;
		}
		// advance using fractional velocity
		subPixelX += velocityX;
		subPixelY += velocityY;
		// Java's % keeps the sign, so negative motion works: subPixelX=-150 moves x by -1 and
		// leaves -50.
		if (Math.abs(subPixelX) >= FRACTION_SCALE) {
			x += subPixelX / FRACTION_SCALE;
			subPixelX %= FRACTION_SCALE;
		}
		if (Math.abs(subPixelY) >= FRACTION_SCALE) {
			y += subPixelY / FRACTION_SCALE;
			subPixelY %= FRACTION_SCALE;
		}
		// Example: targetY=60 and height 8 set hitTarget once y reaches 54.
		if (y + height >= targetY + 2) {
			hitTarget = true;
		}
	}

	/**
	 * Integer square root by thirty Newton steps starting from n/2; for n=2500 it settles at 50.
	 */
	private int sqrt(int n) {
		int x = n / 2;
		for (int i = 0; i < 30; i++) {
			x = (x + n / x) / 2;
		}
		return x;
	}

}
