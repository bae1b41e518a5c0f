/**
 * The game's own animated sprite (not javax.microedition.lcdui.game.Sprite): a screen position,
 * visibility and the frame sequence being played. Hero.draw picks the image cell from
 * animation.getFrame().
 */
final class Sprite {
	/** drawRegion transforms, the same values as javax.microedition.lcdui.game.Sprite's. */
	static final int TRANS_NONE = 0, TRANS_MIRROR_ROT180 = 1, TRANS_MIRROR = 2, TRANS_ROT180 = 3;
	private int x;
	private int y;
	private boolean visible;
	/** The frame sequence being played; callers compare it by reference with Hero's arrays. */
	byte[] action;
	/** Steps through action. */
	final Animation animation = new Animation();

	/** cellWidth: width of one image cell (20 for the heroes); the cells are drawn by Hero. */
	Sprite(int cellWidth) {
	}

	int getX() {
		return x;
	}

	int getY() {
		return y;
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	void setVisible(boolean visible) {
		this.visible = visible;
	}

	boolean isVisible() {
		return visible;
	}

	/** Plays a new frame sequence from its first frame. */
	void setAction(byte[] frames) {
		action = frames;
		animation.index = 0;
	}

	/** True once a sequence is set; sequences loop. */
	boolean isPlaying() {
		return action != null;
	}

	/** Position in the current sequence. */
	final class Animation {
		int index;

		/** Next frame of the sequence, back to the first after the last. */
		void nextFrame() {
			if (++index >= action.length) {
				index = 0;
			}
		}

		/** Current frame number; 0 before any sequence is set. */
		int getFrame() {
			return action == null ? 0 : action[index];
		}
	}
}
