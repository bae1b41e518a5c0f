import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One NPC or object on the map. Its image holds frames of width x height side by side: the
 * first row is the normal look, the second the transformed look (state 2, script ACT TRANS).
 * Position is in map pixels.
 */
final class Effect {
	String name;
	int x;
	int y;
	/** Frame size, also the hit box. */
	int width;
	int height;
	boolean visible = true;
	/** Wanders left and right when no script runs. */
	boolean movable;
	/** 0 normal, 2 transformed, 11 walking left, 12 walking right. */
	int state;
	/** Script MOV: walks by (targetX, targetY); offsetX/offsetY is the distance done so far. */
	boolean moving;
	int targetX;
	int targetY;
	int offsetX;
	int offsetY;
	/** Mood bubble of script EXP (0-4) and whether it is shown. */
	byte expression;
	boolean showExpression;
	private Image image;
	private int frame;
	private int frameCount;
	private Random random;
	private int walkTicks;

	/** The chat lines are not kept: the canvas reads them from assets.npcScripts. */
	Effect(GameCanvas canvas, String imagePath, String name, byte width, byte height, Random random,
			int x, int y, boolean movable, String[] lines) {
		this.name = name;
		this.width = width;
		this.height = height;
		this.random = random;
		this.x = x;
		this.y = y;
		this.movable = movable;
		try {
			image = Image.createImage(imagePath);
			frameCount = image.getWidth() / width;
		} catch (Exception e) {
			System.out.println("effect image error " + imagePath);
		}
	}

	void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	/**
	 * One wandering step: every 20 calls a new walk is drawn from random % range (below 0 left,
	 * 0 stand, above 0 right), then x moves 1 pixel, kept within min..max. A transformed sprite
	 * stays put.
	 */
	void moveClamped(int range, int min, int max) {
		if (state == 2) {
			return;
		}
		if (--walkTicks <= 0) {
			walkTicks = 20;
			int r = random.nextInt() % range;
			state = r < 0 ? 11 : r > 0 ? 12 : 0;
		}
		if (state == 11 && x > min) {
			x--;
		} else if (state == 12 && x < max) {
			x++;
		}
	}

	/** Next animation frame, back to the first after the last. */
	void advanceFrame() {
		if (++frame >= frameCount) {
			frame = 0;
		}
	}

	/** Draws the current frame at the map position minus the camera. */
	void draw(Graphics g, int camX, int camY) {
		if (visible) {
			g.drawRegion(image, frame * width, state == 2 ? height : 0, width, height, 0, x - camX, y - camY, 0);
		}
	}
}
