import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State of the map dialog box drawn by GameCanvas.drawDialog: the queued lines, the page of the
 * line being shown (two lines of lineLength cells), the typewriter reveal and the control
 * characters. Control characters take no cell: '{' switches to the highlight colour, '}' back
 * to textColor.
 */
final class CursorAnimator {
	private static final int HIGHLIGHT = 0xC00000;

	/** The box is shown; blocks walking. */
	boolean active;
	/** Queued lines; each next non-null one opens after a 30-paint pause. */
	String[] lines = new String[10];
	/** Line being shown. */
	int index;
	/** Characters of the line being shown and their number. */
	char[] chars;
	int visibleEnd;
	/** First character of the shown page. */
	int pageStart;
	/** Cells per line (set by drawDialog). */
	int lineLength = 10;
	/** Control characters on the shown page (set by drawDialog). */
	int controlCount;
	/** Typewriter: paints since the last step, steps done (up to 2 * lineLength), revealed widths. */
	int tick;
	int revealStep;
	int line1Width;
	int line2Width;
	/** The whole page is revealed: the next FIRE turns the page. */
	boolean revealDone;
	int textColor = 0x000000;
	/** Name plate corner, /corner.png. */
	Image cornerImage;
	/** Pause before a queued line opens. */
	boolean pending;
	int waitTicks;

	/** Shows lines[index] from its first page. */
	void start() {
		pageStart = 0;
		update();
	}

	/** Restarts the reveal for the page at pageStart; takes lines[index] when there is one. */
	void update() {
		if (index < lines.length && lines[index] != null) {
			chars = lines[index].toCharArray();
			visibleEnd = chars.length;
		}
		tick = 0;
		revealStep = 0;
		line1Width = 0;
		line2Width = 0;
		revealDone = false;
	}

	static boolean isControlChar(char c) {
		return c == '{' || c == '}';
	}

	void applyControlChar(char c, Graphics g) {
		g.setColor(c == '{' ? HIGHLIGHT : textColor);
	}
}
