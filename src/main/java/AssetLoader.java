import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Scene database for the current scene GameCanvas.mode.
 * load() reads /scene/<mode>.txt: UTF-8 text, one "key=value" record per line, lines starting
 * with # are comments (the format is described at the top of each scene file). The file also
 * holds the scene script blocks "S<n>H man=<event NPC>, CE=<count>:[line]...[line] S<n>E"; the
 * block of the scene's plot number flags[mode] becomes scriptLines.
 */
public class AssetLoader {
	/** Banner text shown on entering the scene. */
	String sceneTitle;
	/** Scene music, e.g. /sound/village.mid. */
	String musicPath;
	/** Enemy pool level for random battles and BAT; the script command LEV changes it. */
	byte level;
	/** Non-zero: random battles while walking. */
	byte encounterType;

	/** Tileset image, a row of 16x16 cells; tile n is cell n. */
	String tilesetPath;
	/** Map size in tiles (columns, rows). */
	short mapWidth;
	short mapHeight;
	/** Tile numbers, tiles[row][column]. */
	byte[][] tiles;
	/** Start screen position {x, y} of hero 0, 1, ... */
	short[][] heroPositions;
	/** Start camera offset {x, y} in map pixels. */
	short[] cameraStart;

	/** Markers: the portals (whole box is tested) come first, then the triggers (lower half). */
	int portalCount;
	int triggerCount;
	int markerCount;
	/** {target scene or -1 for a wall, x, y, width, height} in map pixels. */
	short[][] markerData;
	/** Arrival {heroX, heroY, cameraX, cameraY} of an exit; null when the exit has none. */
	short[][] exitTargets;
	short[] exitHeroX;
	short[] exitHeroY;
	short[] exitCameraX;
	short[] exitCameraY;

	/** NPCs: name, image path, {x, y, frame width, frame height}, 1 = wanders, 10 chat lines. */
	int npcCount;
	String[] npcNames;
	String[] npcImagePaths;
	short[][] npcData;
	byte[] npcFlags;
	String[][] npcScripts;

	/** Objects, same columns as the NPCs; they are placed after the NPCs. */
	int objectCount;
	String[] objectNames;
	String[] objectImagePaths;
	short[][] objectData;
	byte[] objectFlags;
	String[][] objectScripts;

	/** Decorations drawn into the map buffer: decorEntries[decorOffset + i] = {image, x, y, w, h, transform}. */
	int decorCount;
	int decorOffset;
	short[][] decorEntries;
	short[] decorY;
	byte[] decorImageIndex;
	Image[] decorImages;
	short[] decorImageWidths;
	short[] decorImageHeights;

	/** Whole scene text holding the script blocks. */
	String scriptText;
	/** Lines of the current block and their number (0 = no script). */
	String[] scriptLines;
	int scriptLength;
	/** Event NPC of the current block: FIRE on it runs a plot of 10 and more. */
	String targetName;

	/**
	 * Loads every field for the scene GameCanvas.mode and the block of plot flags[mode]. A plot
	 * of 1..9 runs on entry, so scriptRunning is set for runScript; any other plot clears it.
	 */
	void load() {
		byte plot = GameCanvas.flags[GameCanvas.mode];
		String text = read("/scene/" + GameCanvas.mode + ".txt");
		scriptText = text;

		Vector heroes = new Vector();
		Vector portals = new Vector();
		Vector triggers = new Vector();
		Vector npcs = new Vector();
		Vector objects = new Vector();
		Vector decors = new Vector();
		Vector rows = new Vector();
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq < 0) {
				continue;
			}
			String key = line.substring(0, eq);
			String value = line.substring(eq + 1);
			// Script lines inside the blocks have no known key and are skipped here.
			if (key.equals("title")) {
				sceneTitle = value;
			} else if (key.equals("music")) {
				musicPath = value;
			} else if (key.equals("tileset")) {
				tilesetPath = value;
			} else if (key.equals("level")) {
				level = Byte.parseByte(value);
			} else if (key.equals("encounter")) {
				encounterType = Byte.parseByte(value);
			} else if (key.equals("camera")) {
				cameraStart = shorts(value);
			} else if (key.equals("hero")) {
				heroes.addElement(shorts(value));
			} else if (key.equals("portal")) {
				portals.addElement(shorts(value));
			} else if (key.equals("trigger")) {
				triggers.addElement(shorts(value));
			} else if (key.equals("npc")) {
				npcs.addElement(value.split(",", 8));
			} else if (key.equals("object")) {
				objects.addElement(value.split(",", 8));
			} else if (key.equals("decor")) {
				decors.addElement(value.split(","));
			} else if (key.equals("row")) {
				rows.addElement(value);
			}
		}

		heroPositions = new short[heroes.size()][];
		heroes.copyInto(heroPositions);

		// map
		mapHeight = (short) rows.size();
		mapWidth = (short) ((String) rows.elementAt(0)).length();
		tiles = new byte[mapHeight][mapWidth];
		for (int r = 0; r < mapHeight; r++) {
			String row = (String) rows.elementAt(r);
			for (int c = 0; c < mapWidth; c++) {
				tiles[r][c] = (byte) (row.charAt(c) - '0');
			}
		}

		// markers, portals first
		portalCount = portals.size();
		triggerCount = triggers.size();
		markerCount = portalCount + triggerCount;
		markerData = new short[markerCount][];
		exitTargets = new short[markerCount][];
		exitHeroX = new short[markerCount];
		exitHeroY = new short[markerCount];
		exitCameraX = new short[markerCount];
		exitCameraY = new short[markerCount];
		for (int i = 0; i < markerCount; i++) {
			short[] m = (short[]) (i < portalCount ? portals.elementAt(i) : triggers.elementAt(i - portalCount));
			markerData[i] = m;
			if (m.length >= 9) {
				exitTargets[i] = new short[] { m[5], m[6], m[7], m[8] };
				exitHeroX[i] = m[5];
				exitHeroY[i] = m[6];
				exitCameraX[i] = m[7];
				exitCameraY[i] = m[8];
			}
		}

		// NPCs
		npcCount = npcs.size();
		npcNames = new String[npcCount];
		npcImagePaths = new String[npcCount];
		npcData = new short[npcCount][];
		npcFlags = new byte[npcCount];
		npcScripts = new String[npcCount][];
		for (int i = 0; i < npcCount; i++) {
			String[] f = (String[]) npcs.elementAt(i);
			npcNames[i] = f[0];
			npcImagePaths[i] = f[1];
			npcData[i] = shorts(f[2] + "," + f[3] + "," + f[4] + "," + f[5]);
			npcFlags[i] = Byte.parseByte(f[6]);
			npcScripts[i] = talk(f[7]);
		}

		// objects
		objectCount = objects.size();
		objectNames = new String[objectCount];
		objectImagePaths = new String[objectCount];
		objectData = new short[objectCount][];
		objectFlags = new byte[objectCount];
		objectScripts = new String[objectCount][];
		for (int i = 0; i < objectCount; i++) {
			String[] f = (String[]) objects.elementAt(i);
			objectNames[i] = f[0];
			objectImagePaths[i] = f[1];
			objectData[i] = shorts(f[2] + "," + f[3] + "," + f[4] + "," + f[5]);
			objectFlags[i] = Byte.parseByte(f[6]);
			objectScripts[i] = talk(f[7]);
		}

		// decorations; each image file is loaded once
		decorCount = decors.size();
		decorOffset = 0;
		decorEntries = new short[decorCount][];
		decorY = new short[decorCount];
		decorImageIndex = new byte[decorCount];
		Vector paths = new Vector();
		for (int i = 0; i < decorCount; i++) {
			String path = ((String[]) decors.elementAt(i))[0];
			if (paths.indexOf(path) < 0) {
				paths.addElement(path);
			}
		}
		decorImages = new Image[paths.size()];
		decorImageWidths = new short[paths.size()];
		decorImageHeights = new short[paths.size()];
		for (int k = 0; k < paths.size(); k++) {
			try {
				decorImages[k] = Image.createImage((String) paths.elementAt(k));
				decorImageWidths[k] = (short) decorImages[k].getWidth();
				decorImageHeights[k] = (short) decorImages[k].getHeight();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < decorCount; i++) {
			String[] f = (String[]) decors.elementAt(i);
			byte k = (byte) paths.indexOf(f[0]);
			short x = Short.parseShort(f[1].trim());
			short y = Short.parseShort(f[2].trim());
			decorImageIndex[i] = k;
			decorY[i] = y;
			decorEntries[i] = new short[] { k, x, y, decorImageWidths[k], decorImageHeights[k], Short.parseShort(f[3].trim()) };
		}

		// script block of the current plot
		String block = cut(text, "S" + plot + "H", "S" + plot + "E", 0);
		int ce = block.indexOf("CE=");
		if (ce < 0) {
			scriptLength = 0;
			scriptLines = new String[0];
			targetName = null;
		} else {
			String head = block.substring(0, ce);
			targetName = head.indexOf("man=") < 0 ? null : cut(head, "man=", ",", 0);
			scriptLength = Integer.parseInt(cut(block, "CE=", ":", 0));
			scriptLines = new String[scriptLength];
			int point = 0;
			for (int i = 0; i < scriptLength; i++) {
				scriptLines[i] = cut(block, "[", "]", point);
				point = block.indexOf("]", point) + 1;
			}
		}
		GameCanvas.scriptRunning = plot >= 1 && plot <= 9;
	}

	/** Text between open and close, searching from index from; "" when not found. */
	private static String cut(String s, String open, String close, int from) {
		int a = s.indexOf(open, from);
		if (a < 0) {
			return "";
		}
		a += open.length();
		int b = s.indexOf(close, a);
		return b < 0 ? "" : s.substring(a, b);
	}

	/** "1,-2,3" -> {1, -2, 3}. */
	private static short[] shorts(String value) {
		String[] f = value.split(",");
		short[] v = new short[f.length];
		for (int i = 0; i < f.length; i++) {
			v[i] = Short.parseShort(f[i].trim());
		}
		return v;
	}

	/** "a|b" -> 10 chat lines, the unused ones null. */
	private static String[] talk(String value) {
		String[] f = value.split("\\|");
		String[] t = new String[10];
		for (int i = 0; i < f.length && i < 10; i++) {
			t[i] = f[i];
		}
		return t;
	}

	static String read(String path) {
		try {
			InputStream in = AssetLoader.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
