import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas and game loop. The static phase selects which input and loading branch run() takes,
 * and mode indexes per-scene state in flags and obstacleRemoved.
 */
public final class GameCanvas extends Canvas implements Runnable {
	static int screenWidth;
	static int screenHeight;
	boolean ready = true;
	private Image backgroundImage;
	SoundPlayer soundPlayer;
	private Camera camera;
	SkillTable skillTable;
	Hero[] heroes = new Hero[partySize];
	private HeroEquipScreen bag;
	private CursorAnimator dialog;
	AssetLoader assetLoader;
	private Marker[] markers;
	private Effect[] effectSprites;
	private ScriptRunner scriptRunner;
	LegendMidlet midlet;
	GameState gameState;
	ItemTable itemTable;
	private BattleData battleData;
	static byte mode;
	private boolean menuOpen = false;
	public static byte partySize = 3;
	static byte[] flags;
	private static boolean[] obstacleRemoved;
	static byte phase;
	private byte activeLinkSlot;
	Random random;
	public static byte maxLevel = 30;
	public byte soundOn;
	public byte vibrateOn;
	private String message;
	static boolean debugMode = false;
	private byte enemyCount;
	private int activeHero = 0;
	int money;
	private boolean upPressed;
	private boolean downPressed;
	private boolean leftPressed;
	private boolean rightPressed;
	private byte actionStep = 0;
	private static int cameraX;
	private static int cameraY;
	byte direction;
	private int lastAction;
	private Graphics bufferGraphics;
	private Image smsIcon;
	private long frameTime;
	private Image fingerImage;
	private byte targetNpc;
	private Image menuImage;
	private byte selectedIndex;
	private int cameraX2;
	private int cameraY2;
	private byte itemCursor;
	private int bottomY;
	private boolean mapLoaded = false;
	private Image bufferImage;
	private int scriptLine = 0;
	private int menuState = -1;
	private int popupRow;
	private byte fineX = 0;
	byte fineY;
	boolean transitioning = false;
	int animTick2;
	byte battleNum = 0;
	boolean yesNoPrompt;
	short savedX;
	short savedY;
	byte savedScene;
	private Image[] frames = new Image[partySize];
	boolean continueGame = false;
	byte choiceIndex;
	boolean finished;
	private byte cursor;
	private Enemy[] enemies;

	/**
	 * Draws text over a background of 40-pixel tiles, wrapping after charsPerLine characters. The
	 * tiled area is clipped to grow by one line height per extra wrapped line.
	 */
	private void drawMessageBox(String text, Graphics g) {
		int tileCols = screenWidth / 40;
		int tileRows = screenHeight / 40;
		try {
			if (smsIcon == null) {
				smsIcon = Image.createImage("/sms.png");
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		int charWidth = g.getFont().stringWidth("一");
		char[] chars = text.toCharArray();
		int length = chars.length;
		// With screenWidth 240 and a 12-pixel glyph, this gives 200 / 12 = 16 characters per line.
		// If one glyph is wider than screenWidth - 40, this is zero and the divisions below throw
		// ArithmeticException.
		int charsPerLine = (screenWidth - 40) / charWidth;
		byte column = 0;
		// For empty text, (length - 1) / charsPerLine truncates to 0, so the clip height stays at
		// 40.
		g.setClip(10, 50, screenWidth - 20,
				40 + (charWidth + 5) * ((length - 1) / charsPerLine));
		// The <= bounds draw one extra row and column so a partial tile covers the screen edge.
		for (int row = 0; row <= tileRows; row++) {
			for (int col = 0; col <= tileCols; col++) {
				g.drawImage(smsIcon, col * 40,
						row * 40, 0);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// 0xFFFFFF, white.
		g.setColor(16777215);
		for (int index = 0; index < length; index++) {
			g.drawChar(chars[index], column * charWidth + 30,
					60 + (charWidth + 5) * (index / charsPerLine), 17);
			// The column restarts at zero on the same index that moves the row down, so each
			// wrapped line starts at x = 30.
			column++;
			if (column >= charsPerLine) {
				column = 0;
			}
		}
		// Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) pin the two soft-key labels to the bottom
		// corners.
		g.drawString("确定", 2, screenHeight - 2, 36);
		g.drawString("退出", screenWidth - 2,
				screenHeight - 2, 40);
	}

	/**
	 * One frame per pass. Only one direction key is handled per frame, with priority down, up,
	 * left, right. Then a loading phase may run, then a synchronous repaint, then a wait.
	 */
	public final void run() {
		GameCanvas p0 = this;
		while (p0.ready) {
			p0.frameTime = System.currentTimeMillis();
			if (p0.downPressed) {
				switch (phase) {
				// While walking, the pressed flag is not cleared, so holding the key keeps moving
				// the hero every frame. Input is ignored during an active dialog or while
				// animTick2 > 0.
				case 0: {
					if (phase == 0 && p0.scriptLine < p0.assetLoader.lineCount - 1 && debugMode
							|| p0.animTick2 > 0
							|| p0.dialog.active) {
						break;
					}
					if (!p0.menuOpen) {
						p0.tickEncounter();
						p0.lastAction = 2;
						// The walk animation is reset only when the facing changes, so holding one
						// key keeps the current cycle running.
						if (p0.actionStep == 0 || p0.actionStep == 1
								|| p0.actionStep == 3
								|| p0.actionStep == 4) {
							p0.heroes[0].sprite.setAnimation(p0.heroes[0].animStates);
							p0.actionStep = 2;
						}
						// The hero walks freely until screen centre, then the map scrolls, and at
						// the map edge the hero walks on toward the screen border.
						if (p0.heroes[0].sprite.getY() < screenHeight / 2) {
							p0.heroes[0].sprite.move(0, 4);
						} else if (cameraY < p0.camera.height - screenHeight) {
							p0.scrollMap((byte) -2);
						} else if (p0.heroes[0].sprite.getY()
								+ p0.heroes[0].posY < screenHeight) {
							p0.heroes[0].sprite.move(0, 4);
						}
					} else {
						// With the menu open, direction cycles through 0..4 one step per press.
						if (p0.direction >= 4) {
							p0.direction = 0;
						} else {
							p0.direction++;
						}
						p0.downPressed = false;
					}
					break;
				}
				case 1: {
					// In phase 1, up and down wrap popupRow over 0..2, while left and right wrap
					// it over 0..3.
					if (p0.popupRow == 2) {
						p0.popupRow = 0;
					} else if (p0.popupRow < 2) {
						p0.popupRow++;
					}
					if (p0.menuState == 2) {
						// Three rows are visible. Past the last row the list scrolls by advancing
						// pageStart.
						if (p0.bag.rowIndex < 2) {
							++p0.bag.rowIndex;
						} else if (p0.bag.pageStart + p0.bag.rowIndex < p0.bag.itemNames.length) {
							++p0.bag.pageStart;
						}
					}
					// Moves through fineX 0..2 first, then fineY, keeping fineX + fineY within
					// 0..29.
					if (p0.menuState == 1
							&& p0.fineX + p0.fineY < 29) {
						if (p0.fineX < 2) {
							++p0.fineX;
						} else {
							++p0.fineY;
						}
					}
					// This loop skips dead enemies and wraps around. It terminates only if at
					// least one of the first enemyCount enemies is alive.
					if (p0.menuState == 4) { /* enemy target */
						if (p0.cursor >= p0.enemyCount - 1) {
							p0.cursor = 0;
						} else {
							++p0.cursor;
						}
						while (!p0.enemies[p0.cursor].alive) {
							++p0.cursor;
							if (p0.cursor > p0.enemyCount - 1) {
								p0.cursor = 0;
							}
						}
					}
					// Cycles the link target over party members, skipping ones not ready. It needs
					// at least one ready hero or the loop never ends.
					if (p0.menuState == 13) {
						if (p0.heroes[p0.activeHero].hitCounters[p0.activeLinkSlot] >= partySize - 1) {
							p0.heroes[p0.activeHero].hitCounters[p0.activeLinkSlot] = 0;
						} else {
							p0.heroes[p0.activeHero].hitCounters[p0.activeLinkSlot]++;
						}
						while (!p0.heroes[p0.heroes[p0.activeHero].hitCounters[p0.activeLinkSlot]].ready) {
							p0.heroes[p0.activeHero].hitCounters[p0.activeLinkSlot]++;
							if (p0.heroes[p0.activeHero].hitCounters[p0.activeLinkSlot] > partySize - 1) {
								p0.heroes[p0.activeHero].hitCounters[p0.activeLinkSlot] = 0;
							}
						}
					}
					p0.downPressed = false;
					break;
				}
				case 3: {
					p0.bag.handleKey(4);
					p0.downPressed = false;
					break;
				}
				case 9: {
					if (p0.selectedIndex < 4) {
						p0.selectedIndex++;
					} else {
						p0.selectedIndex = 0;
					}
					p0.downPressed = false;
					break;
				}
				case 14: {
					// In a yes/no prompt, up sets battleNum to 0 and down sets it to 1. Otherwise
					// three choices wrap over 0..2, unless battleNum is -1.
					if (p0.yesNoPrompt) {
						p0.battleNum = 1;
					} else if (p0.battleNum != -1) {
						if (p0.choiceIndex < 2) {
							++p0.choiceIndex;
						} else {
							p0.choiceIndex = 0;
						}
					}
					p0.downPressed = false;
					break;
				}
				default:
					break;
				}
			} else if (p0.upPressed) {
				switch (phase) {
				case 0: {
					if (phase == 0 && p0.scriptLine < p0.assetLoader.lineCount - 1 && debugMode
							|| p0.animTick2 > 0
							|| p0.dialog.active) {
						break;
					}
					if (!p0.menuOpen) {
						p0.tickEncounter();
						p0.lastAction = 1;
						if (p0.actionStep == 0 || p0.actionStep == 2
								|| p0.actionStep == 3
								|| p0.actionStep == 4) {
							p0.heroes[0].sprite.setAnimation(p0.heroes[0].moveFrames);
							p0.actionStep = 1;
						}
						if (p0.heroes[0].sprite.getY() > screenHeight / 2) {
							p0.heroes[0].sprite.move(0, -4);
						} else if (cameraY > 0) {
							p0.scrollMap((byte) -1);
						} else if (p0.heroes[0].sprite.getY() > 0) {
							p0.heroes[0].sprite.move(0, -4);
						}
					} else {
						if (p0.direction <= 0) {
							p0.direction = 4;
						} else {
							p0.direction--;
						}
						p0.upPressed = false;
					}
					break;
				}
				case 1: {
					if (p0.popupRow == 0) {
						p0.popupRow = 2;
					} else if (p0.popupRow <= 2) {
						p0.popupRow--;
					}
					if (p0.menuState == 2) {
						if (p0.bag.rowIndex > 0) {
							--p0.bag.rowIndex;
						} else if (p0.bag.pageStart > 0) {
							--p0.bag.pageStart;
						}
					}
					if (p0.menuState == 1
							&& p0.fineX + p0.fineY > 0) {
						if (p0.fineX > 0) {
							--p0.fineX;
						} else {
							--p0.fineY;
						}
					}
					if (p0.menuState == 4) {
						if (p0.cursor <= 0) {
							p0.cursor = (byte) (p0.enemyCount - 1);
						} else {
							p0.cursor--;
						}
						while (!p0.enemies[p0.cursor].alive) {
							p0.cursor--;
							if (p0.cursor < 0) {
								p0.cursor = (byte) (p0.enemyCount - 1);
							}
						}
					}
					if (p0.menuState == 13) {
						if (p0.heroes[p0.activeHero].hitCounters[p0.activeLinkSlot] <= 0) {
							p0.heroes[p0.activeHero].hitCounters[p0.activeLinkSlot] = (byte) (partySize - 1);
						} else {
							p0.heroes[p0.activeHero].hitCounters[p0.activeLinkSlot]--;
						}
						while (!p0.heroes[p0.heroes[p0.activeHero].hitCounters[p0.activeLinkSlot]].ready) {
							p0.heroes[p0.activeHero].hitCounters[p0.activeLinkSlot]--;
							if (p0.heroes[p0.activeHero].hitCounters[p0.activeLinkSlot] < 0) {
								p0.heroes[p0.activeHero].hitCounters[p0.activeLinkSlot] = (byte) (partySize - 1);
							}
						}
					}
					p0.upPressed = false;
					break;
				}
				case 3: {
					p0.bag.handleKey(3);
					p0.upPressed = false;
					break;
				}
				case 9: {
					if (p0.selectedIndex > 0) {
						p0.selectedIndex--;
					} else {
						p0.selectedIndex = 4;
					}
					p0.upPressed = false;
					break;
				}
				case 14: {
					if (p0.yesNoPrompt) {
						p0.battleNum = 0;
					} else if (p0.battleNum != -1) {
						if (p0.choiceIndex > 0) {
							--p0.choiceIndex;
						} else {
							p0.choiceIndex = 2;
						}
					}
					p0.upPressed = false;
					break;
				}
				default:
					break;
				}
			} else if (p0.leftPressed) {
				switch (phase) {
				case 0: {
					if (p0.scriptLine < p0.assetLoader.lineCount - 1 && debugMode
							|| p0.animTick2 > 0
							|| p0.dialog.active) {
						break;
					}
					if (!p0.menuOpen) {
						p0.tickEncounter();
						p0.lastAction = 3;
						if (p0.actionStep == 0 || p0.actionStep == 1
								|| p0.actionStep == 2
								|| p0.actionStep == 4) {
							p0.heroes[0].sprite.setAnimation(p0.heroes[0].attackSteps);
							p0.actionStep = 3;
						}
						if (p0.heroes[0].sprite.getX() > screenWidth / 2) {
							p0.heroes[0].sprite.move(-4, 0);
						} else if (cameraX > 0) {
							p0.scrollMap((byte) -3);
						} else if (p0.heroes[0].sprite.getX() > 0) {
							p0.heroes[0].sprite.move(-4, 0);
						}
					} else {
						if (p0.direction <= 0) {
							p0.direction = 4;
						} else {
							p0.direction--;
						}
						p0.leftPressed = false;
					}
					break;
				}
				case 1: {
					if (p0.popupRow == 0) {
						p0.popupRow = 3;
					} else if (p0.popupRow <= 3) {
						p0.popupRow--;
					}
					p0.leftPressed = false;
					break;
				}
				case 3: {
					p0.bag.onKey(2);
					p0.leftPressed = false;
					break;
				}
				case 9: {
					if (p0.selectedIndex > 0) {
						p0.selectedIndex--;
					} else {
						p0.selectedIndex = 4;
					}
					p0.leftPressed = false;
					break;
				}
				// itemCursor stays within 0..7. The pressed flag is cleared only when the cursor
				// actually moves.
				case 13: {
					if (p0.itemCursor > 0) {
						p0.itemCursor--;
						p0.leftPressed = false;
					}
					break;
				}
				default:
					break;
				}
			} else if (p0.rightPressed) {
				switch (phase) {
				case 0: {
					if (phase == 0 && p0.scriptLine < p0.assetLoader.lineCount - 1 && debugMode
							|| p0.animTick2 > 0
							|| p0.dialog.active) {
						break;
					}
					if (!p0.menuOpen) {
						p0.tickEncounter();
						p0.lastAction = 4;
						if (p0.actionStep == 0 || p0.actionStep == 1
								|| p0.actionStep == 2
								|| p0.actionStep == 3) {
							p0.heroes[0].sprite.setAnimation(p0.heroes[0].guardSteps);
							p0.actionStep = 4;
						}
						if (p0.heroes[0].sprite.getX() < screenWidth / 2) {
							p0.heroes[0].sprite.move(4, 0);
						} else if (cameraX < p0.camera.width - screenWidth) {
							p0.scrollMap((byte) -4);
						} else if (p0.heroes[0].sprite.getX()
								+ p0.heroes[0].posX < screenWidth) {
							p0.heroes[0].sprite.move(4, 0);
						}
					} else {
						if (p0.direction >= 4) {
							p0.direction = 0;
						} else {
							p0.direction++;
						}
						p0.rightPressed = false;
					}
					break;
				}
				case 1: {
					if (p0.popupRow == 3) {
						p0.popupRow = 0;
					} else if (p0.popupRow < 3) {
						p0.popupRow++;
					}
					p0.rightPressed = false;
					break;
				}
				case 3: {
					p0.bag.onKey(1);
					p0.rightPressed = false;
					break;
				}
				case 9: {
					if (p0.selectedIndex < 4) {
						p0.selectedIndex++;
					} else {
						p0.selectedIndex = 0;
					}
					p0.rightPressed = false;
					break;
				}
				case 13: {
					if (p0.itemCursor < 7) {
						p0.itemCursor++;
						p0.rightPressed = false;
					}
					break;
				}
				default:
					break;
				}
			}
			// Phases 7 and 10 are one-shot loads. Each ends by switching phase so it does not
			// repeat on the next frame.
			switch (phase) {
			case 7: {
				try {
					p0.setLoadProgress(0);
					p0.menuImage = Image
							.createImage("/sys/menu.png");
					p0.setLoadProgress(80);
				} catch (IOException ex) {
					System.out.println("menu load err");
				}
				p0.setLoadProgress(100);
				// soundOn uses 0 to mean sound enabled.
				if (soundOn == 0) {
					soundPlayer.load("/sound/menu.mid");
					soundPlayer.play();
				}
				p0.clearLoadingImages();
				phase = 8;
				break;
			}
			case 10: {
				if (soundOn == 0) {
					p0.soundPlayer.stop();
				}
				p0.setLoadProgress(0);
				p0.heroes[0] = new Hero("莱昂", 0, 0, screenHeight / 2 - 10, 20, 28, (byte) 2,
						(byte) 2, (byte) 4, (byte) 2, (byte) 4);
				p0.heroes[1] = new Hero("德克", 1, screenWidth / 2, screenHeight / 2, 14, 22, (byte) 3,
						(byte) 2, (byte) 3, (byte) 1, (byte) 8);
				p0.heroes[2] = new Hero("缇娜", 2, screenWidth / 2, screenHeight / 2, 14, 22, (byte) 1,
						(byte) 4, (byte) 2, (byte) 1, (byte) 2);
				p0.heroes[0].sprite.setVisible(true);
				mode = 2;
				flags[2] = 1;
				p0.setLoadProgress(10);
				p0.skillTable = new SkillTable();
				p0.dialog = new CursorAnimator();
				p0.setLoadProgress(20);
				p0.bag = new HeroEquipScreen(p0);
				p0.setLoadProgress(30);
				p0.battleData = new BattleData();
				p0.setLoadProgress(50);
				p0.assetLoader = new AssetLoader();

				// Clears every skill slot to -1 before the starting skills are assigned below.
				for (int heroIndex = 0; heroIndex < partySize; ++heroIndex) {
					for (int slot = 0; slot < p0.heroes[heroIndex].skillIds.length; ++slot) {
						p0.heroes[heroIndex].skillIds[slot] = -1;
					}
				}
				p0.heroes[1].skillIds[0] = 1;
				p0.heroes[1].skillLabels[0] = p0.skillTable.skillNames[1][0];
				p0.heroes[1].itemLabels[0] = p0.skillTable.skillNames[1][1];
				p0.heroes[2].skillIds[0] = 7;
				p0.heroes[2].skillLabels[0] = p0.skillTable.skillNames[7][0];
				p0.heroes[2].itemLabels[0] = p0.skillTable.skillNames[7][1];
				p0.setLoadProgress(70);
				// Must exist before the script parse, which receives itemTable.names and
				// itemTable.values.
				p0.itemTable = new ItemTable(p0);
				p0.scriptRunner = new ScriptRunner();
				InputStream resourceAsStream;
				if ((resourceAsStream = p0.scriptRunner.getClass().getResourceAsStream("/file/1.txt")) != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					try {
						// skip the UTF-8 byte order mark
						resourceAsStream.skip(3L);
						int read;
						while ((read = resourceAsStream.read()) != -1) {
							stream.write(read);
						}
						byte[] bytes = stream.toByteArray();
						p0.scriptRunner.parse(new String(bytes, "UTF-8"), p0.itemTable.names, p0.itemTable.values);
						resourceAsStream.close();
						stream.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				p0.setLoadProgress(85);
				p0.addItem("龙骨刺", 1);
				p0.addItem("兔肉", 2);
				p0.addItem("布甲", 1);
				p0.addItem("手斧", 1);
				p0.addItem("复活石", 3);
				p0.setLoadProgress(90);
				// Order is kept: loadSave, then load, then loadGame, then loadMap, then runScript.
				// handleTriggers likewise sets mode before load, then loadMap, then runScript.
				if (p0.continueGame) {
					p0.loadSave();
				}
				p0.assetLoader.load();
				if (p0.continueGame) {
					p0.loadGame();
				}
				p0.loadMap();

				p0.runScript();

				p0.setLoadProgress(100);
				p0.menuOpen = false;
				p0.clearLoadingImages();
				// A new game goes to phase 11 with bottomY starting at the screen bottom. A
				// continued game goes straight to the map phase 0.
				if (!p0.continueGame) {
					phase = 11;
					p0.bottomY = screenHeight;
				} else {
					phase = 0;
				}
				break;
			}
			default:
				break;
			}

			p0.repaint();
			p0.serviceRepaints();
			// Busy-yields until at least 35 ms have passed since the frame began, capping the loop
			// at about 28 frames per second.
			do {
				Thread.yield();
			} while (System.currentTimeMillis() < p0.frameTime + 35L);
		}
	}

	private void drawFinger(Graphics graphics) {
		if (fingerImage == null) {
			try {
				fingerImage = Image
						.createImage("/finger.png");
			} catch (Exception e) {
				System.out.println("1");
			}
		}
		// The marker is drawn only once the current scene's flag reaches 10. Anchor 36
		// (BOTTOM|LEFT) places it above the target's point, shifted from map to screen coordinates
		// by the camera.
		if (!debugMode && flags[mode] >= 10) {
			graphics.drawImage(fingerImage,
					effectSprites[targetNpc].x - cameraX,
					effectSprites[targetNpc].y - cameraY,
					36);
		}
	}

	/**
	 * Signs are dropped. Example: x = 37 gives tileX 2 and cameraX2 -5, so objects are drawn from
	 * the tile-aligned origin 32.
	 */
	private void setCameraOffset(int x, int y) {
		cameraX = Math.abs(x);
		cameraY = Math.abs(y);
		int i = cameraX / 16;
		int j = cameraY / 16;
		this.camera.tileX = i;
		this.camera.tileY = j;
		this.cameraX2 = (-cameraX % 16);
		this.cameraY2 = (-cameraY % 16);
		this.camera.draw(0, this.bufferGraphics);
		drawMapObjects(cameraX + this.cameraX2, cameraY + this.cameraY2,
				false, true, this.bufferGraphics);
	}

	private void loadMap() {
		int i;
		this.scriptLine = 0;

		// Clears 10 effect slots and 110 markers, so a scene may hold at most 10 NPCs plus objects
		// and 110 portals plus triggers.
		for (i = 0; i < 10; ++i) {
			if (this.effectSprites[i] != null) {
				this.effectSprites[i] = null;
			}
		}

		for (i = 0; i < 110; ++i) {
			this.markers[i] = null;
		}
		System.gc();
		// Music restarts only with sound on and when this scene's flag is still 0.
		if (soundOn == 0 && flags[mode] == 0) {
			soundPlayer.stop();
			soundPlayer.load(assetLoader.musicPath);
			soundPlayer.play();
		}

		// Portals occupy the first portalCount slots and triggers follow. handleTriggers relies on
		// this order.
		for (i = 0; i < assetLoader.portalCount + assetLoader.triggerCount; ++i) {
			this.markers[i] = new Marker(
					(byte) assetLoader.markerData[i][0],
					assetLoader.markerData[i][1],
					assetLoader.markerData[i][2],
					assetLoader.markerData[i][3], assetLoader.markerData[i][4]);
		}

		byte npcCreated = 0;
		for (i = 0; i < assetLoader.npcCount; ++i) {
			boolean flag;
			if (assetLoader.npcFlags[i] == 0) {
				flag = false;
			} else {
				flag = true;
			}
			// Once obstacleRemoved is set for this scene, NPCs named "障碍" are not recreated.
			if (!obstacleRemoved[mode]
					|| !assetLoader.npcNames[i].equals("障碍")) {
				this.effectSprites[i] = new Effect(this,
						assetLoader.npcTypes[i],
						assetLoader.npcNames[i],
						(byte) assetLoader.npcData[i][2],
						(byte) assetLoader.npcData[i][3], this.random,
						assetLoader.npcData[i][0],
						assetLoader.npcData[i][1], flag,
						assetLoader.npcScripts[i]);
				++npcCreated;
			}
		}

		for (i = 0; i < this.assetLoader.objectCount; ++i) {
			boolean flag;
			if (this.assetLoader.objectFlags[i] == 0) {
				flag = false;
			} else {
				flag = true;
			}
			// Objects go directly after the NPCs actually created, so skipped obstacles leave no
			// gaps.
			this.effectSprites[i + npcCreated] = new Effect(this,
					this.assetLoader.objectTypes[i],
					this.assetLoader.objectNames[i],
					(byte) this.assetLoader.objectData[i][2],
					(byte) this.assetLoader.objectData[i][3], this.random,
					this.assetLoader.objectData[i][0],
					this.assetLoader.objectData[i][1], flag,
					this.assetLoader.objectScripts[i]);
		}
		// The first effect whose name matches becomes targetNpc. Without a match, targetNpc keeps
		// its old value.
		if (this.assetLoader.targetName != null) {
			for (i = 0; i < this.effectSprites.length; ++i) {
				if (this.effectSprites[i] != null && this.effectSprites[i].name.equals(this.assetLoader.targetName)) {
					this.targetNpc = (byte) i;
					break;
				}
			}
		}

		this.message = this.assetLoader.sceneTitle;
		this.backgroundImage = null;
		try {
			this.backgroundImage = Image
					.createImage(this.assetLoader.imagePath);
		} catch (IOException e) {
			System.out.println("场景图加载出错");
		}

		short mapW = this.assetLoader.mapWidth;
		short mapH = this.assetLoader.mapHeight;
		byte[][] tiles = this.assetLoader.tiles;
		cameraX = 0;
		cameraY = 0;
		this.camera = new Camera(mapW,
				mapH, this.backgroundImage, tiles);
		// Only the Camera keeps the background image after this.
		this.backgroundImage = null;
		short[][] heroPositions = this.assetLoader.heroPositions;
		// Expects no more hero positions than partySize.
		for (i = 0; i < heroPositions.length; ++i) {
			this.heroes[i].sprite.setPosition(heroPositions[i][0],
					heroPositions[i][1]);
		}

		// The camera is zeroed above, then moved to the scene's start offset, and the first frame
		// is drawn into the buffer.
		this.setCameraOffset(
				this.assetLoader.cameraStart[0],
				this.assetLoader.cameraStart[1]);
		this.mapLoaded = true;
	}

	/**
	 * When flags[7] is -1 and a "兔肉" slot has itemGrid[i][19] of at least 3, the quest advances to
	 * stage 13 with "拉姆" as the target.
	 */
	final void checkQuestItem() {
		if (flags[7] == -1) {
			for (int i = 0; i < 25; i++) {
				if (bag.itemNames[i] != null
						&& bag.itemNames[i].equals("兔肉")
						&& bag.itemGrid[i][19] >= 3) {
					// Inside scene 7 the stage-13 script section is loaded at once. Elsewhere only
					// the flag and target name are set.
					if (mode == 7) {
						this.assetLoader.targetName = "拉姆";
						flags[mode] = 13;
						for (int j = 0; j < this.effectSprites.length; j++) {
							if ((this.effectSprites[j] != null) && (this.effectSprites[j].name
									.equals(this.assetLoader.targetName))) {
								this.targetNpc = (byte) j;
								break;
							}
						}
						this.scriptLine = 0;
						String section = ScriptRunner.extract(
								this.assetLoader.script, "S"
										+ flags[mode] + "H", "S"
										+ flags[mode] + "E", 0);
						// The section has the form "CE=n:" followed by n bracketed lines. For
						// example, "CE=2:[a][b]" gives lines a and b. Without "CE" the previous
						// lines stay, but scriptLine is still reset.
						if (section.indexOf("CE") != -1) {
							this.assetLoader.lineCount = Integer.parseInt(ScriptRunner
									.extract(section, "CE=", ":", 0));
							this.assetLoader.lines = new String[this.assetLoader.lineCount];
							int position = 0;
							for (int j = 0; j < this.assetLoader.lineCount; j++) {
								this.assetLoader.lines[j] = ScriptRunner
										.extract(section, "[", "]", position);
								// Moves the search past the closing bracket so the next extract
								// finds the following line.
								position = section.indexOf("]", position) + 1;
							}
						}
						return;
					}
					this.assetLoader.targetName = "拉姆";
					flags[7] = 13;
				}
			}
		}
	}

	/**
	 * Checks the lead hero against every marker. Portals use their full rectangle. Triggers use
	 * only the lower half, shortened by 2 pixels.
	 */
	private void handleTriggers(Graphics g) {
		for (int i = 0; i < 110; i++) {
			if ((this.markers[i] != null) && (((i >= assetLoader.portalCount) && (this.heroes[0]
					.intersects(
							this.markers[i].x - cameraX, this.markers[i].y + this.markers[i].height / 2 - cameraY, this.markers[i].width,
							this.markers[i].height / 2 - 2))) || ((i < assetLoader.portalCount) && (this.heroes[0]
									.intersects(
											this.markers[i].x - cameraX, this.markers[i].y - cameraY, this.markers[i].width,
											this.markers[i].height))))) {
				// Target -1 only applies the pending move and changes no scene.
				if (this.markers[i].target == -1) {
					this.applyPendingMove();
				} else if (this.markers[i].target >= 0 && this.scriptLine + 1 >= this.assetLoader.lineCount) {
					int heroX = -1;
					int heroY = 0;
					int camX = 0;
					int camY = 0;
					if (this.assetLoader.exitTargets[i] != null) {
						heroX = this.assetLoader.exitHeroX[i];
						heroY = this.assetLoader.exitHeroY[i];
						camX = this.assetLoader.exitCameraX[i];
						camY = this.assetLoader.exitCameraY[i];
					}
					this.applyPendingMove();
					mode = this.markers[i].target;
					this.assetLoader.load();
					this.loadMap();
					// Exit coordinates are applied after loadMap so they override its default hero
					// positions and camera start.
					if (heroX != -1) {
						this.heroes[0].sprite.setPosition(heroX, heroY);
						this.setCameraOffset(camX, camY);
					}
					this.runScript();
				}
			}
		}
	}

}
