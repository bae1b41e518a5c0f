/**
 * Rectangle tests of the map object drawing, both on (x, y, width, height) pairs.
 */
final class Geometry {
	/** True when the two rectangles share at least one pixel. */
	static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * True when the two rectangles share a pixel or touch along an edge. Used for the 2-pixel
	 * scroll strips, where an object ending right at the strip still has pixels inside the
	 * 8-pixel redraw band around the screen edge.
	 */
	static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
	}
}
