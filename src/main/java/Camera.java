import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the 16x16 tile map into the back buffer, which is one tile larger than the screen in
 * each direction. tileX/tileY is the map tile at the buffer's top-left corner.
 */
final class Camera {
	/** Map size in tiles. */
	int mapCols;
	int mapRows;
	/** Map size in pixels. */
	int width;
	int height;
	/** Tiles held by the back buffer. */
	int viewCols;
	int viewRows;
	/** Map tile drawn at the buffer's top-left corner. */
	int tileX;
	int tileY;
	private Image tileset;
	private byte[][] map;

	/** mapW, mapH: map size in tiles; map[row][column] = tile n, cell n of the tileset (rows of 16x16 cells). */
	Camera(short mapW, short mapH, Image tileset, byte[][] map) {
		this.mapCols = mapW;
		this.mapRows = mapH;
		this.width = mapW * 16;
		this.height = mapH * 16;
		this.viewCols = GameCanvas.screenWidth / 16 + 1;
		this.viewRows = GameCanvas.screenHeight / 16 + 1;
		this.tileset = tileset;
		this.map = map;
	}

	/** Redraws the whole buffer from (tileX, tileY). layer is always 0. */
	void draw(int layer, Graphics g) {
		for (int r = 0; r < viewRows; r++) {
			for (int c = 0; c < viewCols; c++) {
				drawTile(c, r, g);
			}
		}
	}

	/** Draws the tiles just scrolled in: 1 left column, 2 right column, 3 top row, 4 bottom row. */
	void redrawEdge(int edge, Graphics g) {
		if (edge == 1 || edge == 2) {
			int c = edge == 1 ? 0 : viewCols - 1;
			for (int r = 0; r < viewRows; r++) {
				drawTile(c, r, g);
			}
		} else {
			int r = edge == 3 ? 0 : viewRows - 1;
			for (int c = 0; c < viewCols; c++) {
				drawTile(c, r, g);
			}
		}
	}

	/** Buffer cell (c, r) shows map tile (tileX + c, tileY + r); the buffer may reach past the map edge. */
	private void drawTile(int c, int r, Graphics g) {
		int col = tileX + c;
		int row = tileY + r;
		if (col >= mapCols || row >= mapRows) {
			return;
		}
		int n = map[row][col] & 0xFF;
		int cols = tileset.getWidth() / 16;
		g.drawRegion(tileset, n % cols * 16, n / cols * 16, 16, 16, 0, c * 16, r * 16, 0);
	}
}
