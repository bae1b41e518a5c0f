import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable {
	static int screenWidth;

	static int screenHeight;
	private Image screenImage;
	private Scene scene;
	SkillTable gameData;
	Hero[] heroes = new Hero[partySize];
	private HeroEquipScreen bag;
	AssetLoader assets;
	private Marker[] markers;
	private DamageCalc mapData;
	GameData gameData2;
	ItemTable itemTable;
	static byte mode;
	private static byte maxLevel = 31;
	public static byte partySize = 3;
	static byte[] flags;
	private static boolean[] attributeFlags;
	private byte activeLinkSlot;
	private byte[][] grid;
	public byte soundOn;
	public byte roleIndex;
	private Image logoFirst;
	private int activeHero = 0;
	int frameCount2;
	private static int cameraX;
	private static int cameraY;
	byte direction;
	private Image bufferImage;
	private int enemyIndex;
	private Image cornerImage2;
	boolean actionDone = false;
	private byte[] slotHeads = new byte[3];
	private String[] slotNames = new String[3];
	private String[] slotDetails = new String[3];
	private int[] slotGold = new int[3];
	byte moveStep;
	private Image[] headImages = new Image[3];
	private Image[] buttonImgs;
	boolean autoMove;
	private int attacker = 0;
	private Enemy[] enemies;

	/**
	 * Reads record 1 field by field in exactly the order saveGame writes it; any added, removed or
	 * reordered field must change both methods. An empty store returns with nothing changed. A
	 * read failure stops part-way and keeps whatever was already applied.
	 */
	private void loadGame() {
		try {
			if(this.gameData2.saveStores[moveStep].getNumRecords() == 0) {
				return;
			}

			byte[] record = this.gameData2.saveStores[moveStep].getRecord(1);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			// Skip the slot header, the mode and the flag values.
			dataInputStream.readByte();
			dataInputStream.readUTF();
			dataInputStream.readUTF();
			dataInputStream.readInt();
			dataInputStream.readByte();
			// These two loops read exactly maxLevel entries each, so maxLevel sizes the flags and
			// attributeFlags blocks in the record; changing it makes older saves misalign every
			// field after it.
			for(int i = 0; i < maxLevel; ++i) {
				dataInputStream.readByte();
			}
			for(int i = 0; i < maxLevel; ++i) {
				dataInputStream.readBoolean();
			}
			this.assets.viewOrigin[0] = (short)dataInputStream.readInt();
			this.assets.viewOrigin[1] = (short)dataInputStream.readInt();
			this.assets.spawnPoints[0][0] = (short)dataInputStream.readInt();
			this.assets.spawnPoints[0][1] = (short)dataInputStream.readInt();
			this.bag.clearAllSlots();
			for(int k = 0; k < 25; ++k) {
				String string = dataInputStream.readUTF();
				// saveGame writes itemGrid[k][19] here; on load it goes only to loadPattern and is
				// not stored back into column 19 directly.
				byte itemLevel = dataInputStream.readByte();
				// The placeholder string is what saveGame writes for a null item name, so such a
				// slot gets no pattern.
				if(!string.equals("\u7a7a")) {
					if(string.indexOf("\u5f3a\u5316\u7684") == -1 && string.indexOf("\u8d85\u5f3a\u7684") == -1
							&& string.indexOf("\u795e\u5668.") == -1) {
						// Both of these names are looked up under one shared base name.
						if(!string.equals("\u9f99\u9aa8\u5251") && !string.equals("\u9f99\u795e\u5251")) {
							this.loadPattern(string, (int)itemLevel);
						}
						else {
							this.loadPattern("\u9f99\u9aa8\u523a", (int)itemLevel);
						}
					}
					else {
						// prefixed names keep the full name, the base item is looked up without the prefix
						this.loadPattern(string.substring(3), (int)itemLevel);
						this.bag.itemNames[k] = string;
					}
				}
				// Saved as int but held as short, so values outside the short range do not
				// round-trip.
				this.bag.itemGrid[k][3] = (short)dataInputStream.readInt();
				this.bag.itemGrid[k][0] = (short)dataInputStream.readInt();
				this.bag.itemGrid[k][9] = (short)dataInputStream.readInt();
				this.bag.itemGrid[k][4] = (short)dataInputStream.readInt();
				this.bag.itemGrid[k][21] = (short)dataInputStream.readInt();
				this.bag.itemGrid[k][6] = (short)dataInputStream.readInt();
				this.bag.itemGrid[k][8] = (short)dataInputStream.readInt();
				this.bag.itemGrid[k][16] = (short)dataInputStream.readInt();
				this.bag.itemGrid[k][17] = (short)dataInputStream.readInt();
				this.bag.itemGrid[k][18] = (short)dataInputStream.readInt();
				// Columns 16 to 18 hold skill ids; zero means no skill in that column.
				for(int s = 0; s < 3; ++s) {
					if(this.bag.itemGrid[k][s + 16] != 0) {
						if(this.bag.itemSkills[k] == null) {
							this.bag.itemSkills[k] = new StringBuffer(String.valueOf(this.gameData.skillNames[this.bag.itemGrid[k][s + 16]][0])).append("+1\u6280\u80fd\u7b49\u7ea7  ").toString();
						}
						else {
							final String[] itemSkills = this.bag.itemSkills;
							itemSkills[k] = new StringBuffer(String.valueOf(itemSkills[k])).append(this.gameData.skillNames[this.bag.itemGrid[k][s + 16]][0]).append("+1\u6280\u80fd\u7b49\u7ea7  ").toString();
						}
					}
				}
			}
			for(int i = 0; i < partySize; ++i) {
				for(int j = 0; j < 17; ++j) {
					this.heroes[i].baseStats[j] = dataInputStream.readShort();
				}
			}
			for(int i = 0; i < partySize; ++i) {
				for(int j = 0; j < 5; ++j) {
					String equipName;
					if(!(equipName = dataInputStream.readUTF()).equals("\u7a7a")) {
						this.heroes[i].titles[j] = equipName;
						if(equipName.indexOf("\u5f3a\u5316\u7684") == -1 && equipName.indexOf("\u8d85\u5f3a\u7684") == -1
								&& equipName.indexOf("\u795e\u5668.") == -1) {
							if(equipName.equals("\u9f99\u9aa8\u5251") || equipName.equals("\u9f99\u795e\u5251")) {
								equipName = "\u9f99\u9aa8\u523a";
							}
						}
						else {
							equipName = equipName.substring(3);
						}
						// equipmentStats is first filled from the item table, and then the saved
						// columns below overwrite those indices.
						final short typeIndex = (short)this.findTypeIndex(equipName);
						this.heroes[i].effectNames[j] = this.itemTable.itemNames[typeIndex][1];
						for(int k = 0; k < 13; ++k) {
							this.heroes[i].equipmentStats[j][k] = this.itemTable.itemStats[typeIndex][k + 1];
						}
					}
					this.heroes[i].equipmentStats[j][15] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][3] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][0] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][9] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][4] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][21] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][6] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][8] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][16] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][17] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][18] = dataInputStream.readShort();
					// Only columns 0 to 9 go into the effect text; skill columns are handled by
					// the next loop.
					for(int k = 0; k <= 9; ++k) {
						if(this.heroes[i].equipmentStats[j][k] != 0) {
							if(this.heroes[i].effectTexts[j] == null) {
								this.heroes[i].effectTexts[j] = new StringBuffer(String.valueOf(HeroEquipScreen.attrName((byte)k))).append("+").append(this.heroes[i].equipmentStats[j][k]).toString();
							}
							else {
								final String[] effectTexts = this.heroes[i].effectTexts;
								effectTexts[j] = new StringBuffer(String.valueOf(effectTexts[j])).append(HeroEquipScreen.attrName((byte)k)).append("+").append(this.heroes[i].equipmentStats[j][k]).toString();
							}
						}
					}
					for(int k = 0; k < 3; ++k) {
						if(this.heroes[i].equipmentStats[j][k + 16] != 0) {
							if(this.heroes[i].buffNames[j] == null) {
								this.heroes[i].buffNames[j] = new StringBuffer().append(this.gameData.skillNames[this.heroes[i].equipmentStats[j][k + 16]]).append("+1\u6280\u80fd\u7b49\u7ea7  ").toString();
							}
							else {
								final String[] buffNames = this.heroes[i].buffNames;
								buffNames[j] = new StringBuffer(String.valueOf(buffNames[j])).append(this.gameData.skillNames[this.heroes[i].equipmentStats[j][k + 16]]).append("+1\u6280\u80fd\u7b49\u7ea7  ").toString();
							}
						}
					}
				}
				// Called once per hero, after all five equipment slots have been loaded.
				this.heroes[i].computeFinalStats();
			}
			for(int i = 0; i < partySize; ++i) {
				for(int j = 0; j < 30; ++j) {
					this.heroes[i].skillIds[j] = dataInputStream.readByte();
					this.heroes[i].skillLevels[j] = dataInputStream.readShort();
					this.heroes[i].skillUses[j] = dataInputStream.readByte();
					this.heroes[i].skillLabels[j] = dataInputStream.readUTF();
					this.heroes[i].itemLabels[j] = dataInputStream.readUTF();
				}
			}
			// A null eventId was saved as the placeholder plus "event", so that string comes back
			// here instead of null.
			this.assets.eventId = dataInputStream.readUTF();
			this.bag.equipHero = dataInputStream.readByte();
		}
		catch(RecordStoreNotOpenException ex) {
			ex.printStackTrace();
		}
		catch(IOException ex) {
			ex.printStackTrace();
		}
		catch(InvalidRecordIDException ex) {
			ex.printStackTrace();
		}
		catch(RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes the slot header fields first so loadSlotHeaders can read just those four without
	 * parsing the rest.
	 */
	final void saveGame() {
		// Refreshes the cached slot header so drawSaveSlots shows the new save without reading the
		// store again.
		this.slotHeads[moveStep] = this.roleIndex;
		this.slotNames[moveStep] = this.assets.playerName;
		this.slotDetails[moveStep] = getTimeString();
		this.slotGold[moveStep] = this.bag.totalMoney;
		try {
			// recreate the store so the save is always record 1
			if(this.gameData2.saveStores[moveStep].getNumRecords() != 0) {
				RecordStore.deleteRecordStore(new StringBuffer("ds").append(moveStep).toString());
				this.gameData2.saveStores[moveStep] = RecordStore.openRecordStore(new StringBuffer("ds").append(moveStep).toString(), true);
			}
		}
		catch(RecordStoreNotOpenException ex) {
			ex.printStackTrace();
		}
		catch(RecordStoreNotFoundException ex) {
			ex.printStackTrace();
		}
		catch(RecordStoreException ex) {
			ex.printStackTrace();
		}
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			dataOutputStream.writeByte(this.roleIndex);
			dataOutputStream.writeUTF(this.assets.playerName);
			dataOutputStream.writeUTF(getTimeString());
			dataOutputStream.writeInt(this.bag.totalMoney);
			dataOutputStream.writeByte(mode);
			// Same maxLevel count that loadGame reads back; the two must stay equal.
			for(int i = 0; i < maxLevel; ++i) {
				dataOutputStream.writeByte(flags[i]);
			}
			for(int i = 0; i < maxLevel; ++i) {
				dataOutputStream.writeBoolean(attributeFlags[i]);
			}
			// Rounds the camera to a 16-pixel step and flips its sign. Example: cameraX = -37
			// gives -37 / 16 = -2, shifted to -32, written as 32. Division truncates toward zero,
			// so rounding goes toward zero for both signs.
			dataOutputStream.writeInt(-(cameraX / 16 << 4));
			dataOutputStream.writeInt(-(cameraY / 16 << 4));
			dataOutputStream.writeInt(this.heroes[0].sprite.getPosX());
			dataOutputStream.writeInt(this.heroes[0].sprite.getPosY());
			for(int k = 0; k < 25; ++k) {
				String s = "\u7a7a";
				if(this.bag.itemNames[k] != null) {
					s = this.bag.itemNames[k];
				}
				dataOutputStream.writeUTF(s);
				// Narrowed to a byte, so only the low 8 bits of column 19 are kept.
				dataOutputStream.writeByte((byte)this.bag.itemGrid[k][19]);
				// This column order must match the reads in loadGame one for one.
				dataOutputStream.writeInt(this.bag.itemGrid[k][3]);
				dataOutputStream.writeInt(this.bag.itemGrid[k][0]);
				dataOutputStream.writeInt(this.bag.itemGrid[k][9]);
				dataOutputStream.writeInt(this.bag.itemGrid[k][4]);
				dataOutputStream.writeInt(this.bag.itemGrid[k][21]);
				dataOutputStream.writeInt(this.bag.itemGrid[k][6]);
				dataOutputStream.writeInt(this.bag.itemGrid[k][8]);
				dataOutputStream.writeInt(this.bag.itemGrid[k][16]);
				dataOutputStream.writeInt(this.bag.itemGrid[k][17]);
				dataOutputStream.writeInt(this.bag.itemGrid[k][18]);
			}
			for(int i = 0; i < partySize; ++i) {
				for(int j = 0; j < 17; ++j) {
					dataOutputStream.writeShort(this.heroes[i].baseStats[j]);
				}
			}
			for(int i = 0; i < partySize; ++i) {
				for(int j = 0; j < 5; ++j) {
					String s2 = "\u7a7a";
					if(this.heroes[i].titles[j] != null) {
						s2 = this.heroes[i].titles[j];
					}
					dataOutputStream.writeUTF(s2);
					// Same eleven columns in the same order as loadGame reads them into
					// equipmentStats.
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][15]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][3]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][0]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][9]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][4]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][21]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][6]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][8]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][16]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][17]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][18]);
				}
			}
			for(int i = 0; i < partySize; ++i) {
				for(int j = 0; j < 30; ++j) {
					dataOutputStream.writeByte(this.heroes[i].skillIds[j]);
					dataOutputStream.writeShort(this.heroes[i].skillLevels[j]);
					dataOutputStream.writeByte(this.heroes[i].skillUses[j]);
					String s3;
					// Null labels are written as the placeholder and come back as that string, not
					// null.
					dataOutputStream.writeUTF((s3 = this.heroes[i].skillLabels[j]) == null ? "\u7a7a" : s3);
					String s4;
					dataOutputStream.writeUTF((s4 = this.heroes[i].itemLabels[j]) == null ? "\u7a7a" : s4);
				}
			}
			if(this.assets.eventId != null) {
				dataOutputStream.writeUTF(this.assets.eventId);
			}
			else {
				dataOutputStream.writeUTF("\u7a7aevent");
			}
			dataOutputStream.writeByte(this.bag.equipHero);
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			// Expected to become record 1 because the store was recreated above when it already
			// held a record.
			this.gameData2.saveStores[moveStep].addRecord(byteArray, 0, byteArray.length);
		}
		catch(IOException ex) {
			ex.printStackTrace();
		}
		catch(RecordStoreFullException ex) {
			ex.printStackTrace();
		}
		catch(RecordStoreNotOpenException ex) {
			ex.printStackTrace();
		}
		catch(RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads only the leading four fields of each slot; a slot that fails to read keeps its
	 * previous cached values.
	 */
	private void loadSlotHeaders() {
		for(int i = 0; i < 3; ++i) {
			try {
				if(this.gameData2.saveStores[i].getNumRecords() != 0) {
					final byte[] array = this.gameData2.saveStores[i].getRecord(1);
					final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
					final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
					this.slotHeads[i] = dataInputStream.readByte();
					this.slotNames[i] = dataInputStream.readUTF();
					this.slotDetails[i] = dataInputStream.readUTF();
					this.slotGold[i] = dataInputStream.readInt();
				}
			}
			catch(RecordStoreNotOpenException ex) {
				ex.printStackTrace();
			}
			catch(InvalidRecordIDException ex) {
				ex.printStackTrace();
			}
			catch(RecordStoreException ex) {
				ex.printStackTrace();
			}
			catch(IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	final void drawSaveSlots(final Graphics graphics) {
		for(int i = 0; i < 3; ++i) {
			// The selected slot gets the highlight colour and a 5-pixel shift from
			// getSelectionOffset.
			if(moveStep != i) {
				graphics.setColor(182, 171, 151);
			}
			else {
				graphics.setColor(252, 250, 107);
			}
			try {
				if(this.gameData2.saveStores[i].getNumRecords() == 0) {
					// Anchor 17 is HCENTER|TOP, so the text is centred on the screen; rows are 63
					// pixels apart starting at y = 17.
					graphics.drawString("\u7a7a\u8bb0\u5f55", GameCanvas.screenWidth / 2 + this.getSelectionOffset(i), 35 + i * 63, 17);
				}
				else {
					// A null name means the headers were never read, so all three slots are
					// reloaded at once.
					if(this.slotNames[i] == null) {
						this.loadSlotHeaders();
					}
					final byte offset = this.getSelectionOffset(i);
					// Indexes headImages, which has three entries, so a saved roleIndex must be 0
					// to 2.
					final byte head = this.slotHeads[i];
					// head portraits are loaded on first use
					if(this.headImages[head] == null) {
						try {
							this.headImages[head] = Image.createImage(new StringBuffer("/head/h").append(head).append(".png").toString());
						}
						catch(IOException ex) {
							System.out.println("head error");
						}
					}
					graphics.drawImage(this.headImages[head], offset, 17 + i * 63, 0);
					graphics.drawString(this.slotNames[i], 56 + this.getSelectionOffset(i), 28 + i * 63, 0);
					graphics.drawString(this.slotDetails[i], 56 + this.getSelectionOffset(i), 52 + i * 63, 0);
					// Anchor 24 is RIGHT|TOP, so the gold amount ends 10 pixels from the right
					// edge.
					graphics.drawString(new StringBuffer(String.valueOf(this.slotGold[i])).append("\u91d1\u5e01").toString(), GameCanvas.screenWidth - 10 + this.getSelectionOffset(i), 28 + i * 63, 24);
				}
				this.drawFrame(0, 17 + i * 63, GameCanvas.screenWidth, 63, graphics);
			}
			catch(RecordStoreNotOpenException ex) {
				ex.printStackTrace();
			}
		}
		// Inner frame for the selected slot, inset 3 pixels inside that slot's outer frame.
		this.drawFrame(3, 20 + moveStep * 63, GameCanvas.screenWidth - 6, 58, graphics);
	}

	private void clearHeadImages() {
		for(int i = 0; i < this.headImages.length; ++i) {
			this.headImages[i] = null;
		}
	}

	/**
	 * Horizontal shift in pixels: 5 for the selected slot, 0 otherwise.
	 */
	private byte getSelectionOffset(final int n) {
		return (byte)((n == moveStep) ? 5 : 0);
	}

	/**
	 * Draws four nested one-pixel outlines inside the n, n2, n3, n4 box, then corner art. n3 and
	 * n4 are width and height, so they need to be at least 8 for the innermost rectangle.
	 */
	final void drawFrame(final int n, final int n2, final int n3, final int n4, final Graphics graphics) {
		graphics.setColor(57, 16, 24);
		graphics.drawRect(n, n2, n3 - 1, n4 - 1);
		graphics.setColor(97, 65, 33);
		graphics.drawRect(n + 1, n2 + 1, n3 - 3, n4 - 3);
		graphics.drawRect(n + 2, n2 + 2, n3 - 5, n4 - 5);
		graphics.setColor(120, 82, 43);
		graphics.drawRect(n + 3, n2 + 3, n3 - 7, n4 - 7);
		if(this.cornerImage2 == null) {
			try {
				this.cornerImage2 = Image.createImage("/icon/corner.png");
			}
			catch(IOException ex) {
				System.out.println("Image Corner Erroe");
			}
		}
		// One corner image is reused with transforms 0, 2, 1 and 3 (none, mirror,
		// mirror-rotate-180, rotate-180) for the four corners; the -8 offsets assume it is 8
		// pixels across.
		graphics.drawRegion(this.cornerImage2, 0, 0, this.cornerImage2.getWidth(), this.cornerImage2.getHeight(), 0, n, n2, 0);
		graphics.drawRegion(this.cornerImage2, 0, 0, this.cornerImage2.getWidth(), this.cornerImage2.getHeight(), 2, n + n3 - 8, n2, 0);
		graphics.drawRegion(this.cornerImage2, 0, 0, this.cornerImage2.getWidth(), this.cornerImage2.getHeight(), 1, n, n2 + n4 - 8, 0);
		graphics.drawRegion(this.cornerImage2, 0, 0, this.cornerImage2.getWidth(), this.cornerImage2.getHeight(), 3, n + n3 - 8, n2 + n4 - 8, 0);
	}

	private void drawSpellIcons(final byte spellId, final byte iconWidth, final byte iconHeight, final byte targetType, final byte stage, final Graphics graphics) {
		// Spell images load on first use and stay cached until clearSpellImages drops them.
		if(this.buttonImgs[spellId] == null) {
			try {
				this.buttonImgs[spellId] = Image.createImage(new StringBuffer("/spell/").append(spellId).append(".png").toString());
			}
			catch(IOException ex) {
				System.out.println("spell\u9b54\u6cd5\u56fe\u7247\u52a0\u8f7d\u51fa\u9519");
			}
		}
		if(this.enemies[this.enemyIndex].effectId != -1) {
			final byte effectId = this.enemies[this.enemyIndex].effectId;
			int n;
			// Heroes 0 and 2 get a 10-pixel vertical offset and the others get 6.
			if(this.attacker != 0 && this.attacker != 2) {
				n = 6;
			}
			else {
				n = 10;
			}
			if(targetType == 2) {
				if(stage == 1) {
					// Centres the icon horizontally on the hero: for example, lowerBound 40 and
					// iconWidth 20 give x = 40 + 18 - 10 = 48.
					this.drawEffect(this.buttonImgs[spellId], this.heroes[this.attacker].lowerBound + 18 - iconWidth / 2, this.heroes[this.attacker].upperBound + 35 - iconHeight + n, this.attacker, effectId, (byte)0, graphics);
				}
			}
		}
		// -1 in lockedSlots means no skill is linked for this slot.
		if(this.heroes[this.activeHero].lockedSlots[this.activeLinkSlot] != -1) {
			final byte enemySlot = this.grid[this.activeLinkSlot][this.activeHero];
			final byte skillSlot = this.heroes[this.activeHero].lockedSlots[this.activeLinkSlot];
			final byte skillUse = this.heroes[this.activeHero].skillUses[skillSlot];
			if(targetType == 1) {
				if(stage == 1) {
					// Centres the icon on a quarter of the enemy image's width, then shifts it by
					// 6 pixels on both axes.
					this.drawEffect(this.buttonImgs[spellId], this.enemies[enemySlot].posX + this.enemies[enemySlot].image.getWidth() / 4 - iconWidth / 2 + 6, this.enemies[enemySlot].posY + this.enemies[enemySlot].image.getHeight() - iconHeight + 6, enemySlot, skillSlot, skillUse, graphics);
				}
			}
		}
	}

	/**
	 * Drops every cached spell image so each one is loaded again the next time it is drawn.
	 */
	private void clearSpellImages() {
		for(int i = 0; i < this.buttonImgs.length; ++i) {
			this.buttonImgs[i] = null;
		}
	}
}
