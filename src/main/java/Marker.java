/**
 * An exit or trigger rectangle on the map, in map pixels. target -1 is a wall that pushes the
 * hero back; 0 and above is the scene the exit leads to.
 */
final class Marker {
	byte target;
	int x;
	int y;
	int width;
	int height;

	Marker(byte target, int x, int y, int width, int height) {
		this.target = target;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
