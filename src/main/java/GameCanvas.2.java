import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	static int screenWidth;
	static int screenHeight;

	SkillTable gameData;

	/**
	 * Sized once from partySize when the canvas is built, and every party loop runs to partySize,
	 * so partySize must never exceed heroes.length.
	 */
	Hero[] heroes = new Hero[GameCanvas.partySize];
	private CursorAnimator dialog;
	MapData assets;
	public static byte partySize = 3;

	private byte activeLinkSlot;
	private byte[][] grid;

	Random random;

	private int encounterTimer;

	public byte roleIndex;

	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	private int activeHero = 0;
	private Image cornerImage;
	private Image headImage;
	private String pendingText;

	int frameCount2;

	private byte partyView;
	private boolean autoMove;
	private boolean downHeld;
	private boolean keyLeft;
	private boolean keyRight;
	private int lastAction;
	private Graphics bufferGraphics;
	private int offsetX;
	private int offsetY2;
	private int enemyIndex;
	private int attacker = 0;
	private int drawOffsetY;

	private int effectMode;
	private Enemy[] enemies;

	private void applyHeroSkill(byte toCure, byte hero)
	{
		// Power is derived from effectMode: mode 0 uses the enemy level, e.g. level 25 gives
		// 25/10+1 = 3; mode 1 uses the acting hero's level in the linked skill; any other mode
		// keeps 1.
		byte power = 1;
		if (effectMode == 0)
		{
			power = (byte) (enemies[enemyIndex].level / 10 + 1);
		} else if (effectMode == 1)
		{
			power = heroes[activeHero].findSkillLevel(heroes[activeHero].lockedSlots[activeLinkSlot]);
		}

		switch (toCure)
		{
			case 11:
			{
				// The amount is computed before either stat changes, so both stats get the same
				// value. Division happens first, e.g. stat 30 with power 2 gives 7*2 = 14.
				int amount = heroes[hero].finalStats[8] / 4 * power;
				heroes[hero].finalStats[7] = applyCure(heroes[hero].finalStats[7], amount, 999, hero, (short) 7);
				heroes[hero].finalStats[8] = applyCure(heroes[hero].finalStats[8], amount, 999, hero, (short) 8);
			}
				break;
			case 12:
			{
				int amount = heroes[hero].finalStats[6] / 4 * power;
				heroes[hero].finalStats[6] = applyCure(heroes[hero].finalStats[6], amount, 999, hero, (short) 6);
				heroes[hero].finalStats[5] = applyCure(heroes[hero].finalStats[5], amount, 999, hero, (short) 5);
			}
				break;
			case 13:
				// Scales by power tenths, e.g. 120 with power 3 adds 36. Ids 15 to 19 instead add
				// a flat power*5 capped at 75.
				heroes[hero].finalStats[3] = applyCure(heroes[hero].finalStats[3], heroes[hero].finalStats[3] * power / 10, 999, hero, (short) 3);
				break;
			case 14:
				heroes[hero].finalStats[4] = applyCure(heroes[hero].finalStats[4], heroes[hero].finalStats[4] * power / 10, 999, hero, (short) 4);
				break;
			case 15:
				heroes[hero].finalStats[9] = applyCure(heroes[hero].finalStats[9], power * 5, 75, hero, (short) 9);
				break;
			case 16:
				heroes[hero].finalStats[10] = applyCure(heroes[hero].finalStats[10], power * 5, 75, hero, (short) 10);
				break;
			case 17:
				heroes[hero].finalStats[11] = applyCure(heroes[hero].finalStats[11], power * 5, 75, hero, (short) 11);
				break;
			case 18:
				heroes[hero].finalStats[12] = applyCure(heroes[hero].finalStats[12], power * 5, 75, hero, (short) 12);
				break;
			case 19:
				heroes[hero].finalStats[13] = applyCure(heroes[hero].finalStats[13], power * 5, 75, hero, (short) 13);
				break;
			case 20:
			case 21:
				break;
			case 22:
				heroes[hero].finalStats[3] = applyDamage(heroes[hero].finalStats[3], heroes[hero].finalStats[3] * power / 10, hero, (short) 3);
				break;
			case 23:
				heroes[hero].finalStats[9] = applyDamage(heroes[hero].finalStats[9], power * 5, hero, (short) 9);
				break;
			case 24:
				heroes[hero].finalStats[4] = applyDamage(heroes[hero].finalStats[4], heroes[hero].finalStats[4] * power / 10, hero, (short) 4);
				break;
			case 25:
				heroes[hero].finalStats[10] = applyDamage(heroes[hero].finalStats[10], power * 5, hero, (short) 10);
				break;
			case 26:
				heroes[hero].finalStats[11] = applyDamage(heroes[hero].finalStats[11], power * 5, hero, (short) 11);
				break;
			case 27:
				heroes[hero].finalStats[12] = applyDamage(heroes[hero].finalStats[12], power * 5, hero, (short) 12);
				break;
			case 28:
				heroes[hero].finalStats[13] = applyDamage(heroes[hero].finalStats[13], power * 5, hero, (short) 13);
				break;
			default:
				break;
		}
	}

	private void applyEnemySkill(byte effectId, byte target)
	{
		byte power = 1;
		if (effectMode == 0)
		{
			// Enemies scale twice as fast as heroes: level 25 gives 25/5+1 = 6.
			power = (byte) (enemies[enemyIndex].level / 5 + 1);
		} else if (effectMode == 1)
		{
			power = heroes[activeHero].findSkillLevel(heroes[activeHero].lockedSlots[activeLinkSlot]);
		}

		switch (effectId)
		{
			// Unlike the hero side, id 11 changes nothing on an enemy.
			case 11:
			case 20:
			case 21:
				break;
			case 12:
				enemies[target].attack = applyEnemyCure(enemies[target].attack, enemies[target].attack * power / 10, 999, target, (short) 5);
				break;
			case 13:
				enemies[target].defense = applyEnemyCure(enemies[target].defense, enemies[target].defense * power / 10, 999, target, (short) 3);
				break;
			case 14:
				enemies[target].spirit = applyEnemyCure(enemies[target].spirit, enemies[target].spirit * power / 10, 999, target, (short) 4);
				break;
			case 15:
				enemies[target].accuracy = applyEnemyCure(enemies[target].accuracy, power * 5, 75, target, (short) 9);
				break;
			case 16:
				enemies[target].buffs[1] = applyEnemyCure(enemies[target].buffs[1], power * 5, 75, target, (short) 10);
				break;
			case 17:
				enemies[target].buffs[0] = applyEnemyCure(enemies[target].buffs[0], power * 5, 75, target, (short) 11);
				break;
			case 18:
				enemies[target].buffs[2] = applyEnemyCure(enemies[target].buffs[2], power * 5, 75, target, (short) 12);
				break;
			case 19:
				enemies[target].buffs[3] = applyEnemyCure(enemies[target].buffs[3], power * 5, 75, target, (short) 13);
				break;
			case 22:
				enemies[target].defense = applyEnemyDamage(enemies[target].defense, enemies[target].defense * power / 10, target, (short) 3);
				break;
			case 23:
				enemies[target].accuracy = applyEnemyDamage(enemies[target].accuracy, power * 5, target, (short) 9);
				break;
			case 24:
				enemies[target].spirit = applyEnemyDamage(enemies[target].spirit, enemies[target].spirit * power / 10, target, (short) 4);
				break;
			case 25:
				enemies[target].buffs[1] = applyEnemyDamage(enemies[target].buffs[1], power * 5, target, (short) 10);
				break;
			case 26:
				enemies[target].buffs[0] = applyEnemyDamage(enemies[target].buffs[0], power * 5, target, (short) 11);
				break;
			case 27:
				enemies[target].buffs[2] = applyEnemyDamage(enemies[target].buffs[2], power * 5, target, (short) 12);
				break;
			case 28:
				enemies[target].buffs[3] = applyEnemyDamage(enemies[target].buffs[3], power * 5, target, (short) 13);
				break;
			default:
				break;
		}
	}

	/** Undoes a hero status effect once it wears off. */
	private void applyHeroFixedEffect(byte heal, byte target)
	{
		// Amounts here are fixed (100, 50, or 100 times the hero's bonus for 11 and 12) and do not
		// depend on the power used when the effect was applied.
		switch (heal)
		{
			case 11:
				heroes[target].finalStats[8] = applyDamage(heroes[target].finalStats[8], 100 * heroes[target].attackBonus, target, (short) 8);
				heroes[target].finalStats[7] = applyDamage(heroes[target].finalStats[7], 100 * heroes[target].attackBonus, target, (short) 7);
				break;
			case 12:
				heroes[target].finalStats[5] = applyDamage(heroes[target].finalStats[5], 100 * heroes[target].defenseBonus, target, (short) 5);
				heroes[target].finalStats[6] = applyDamage(heroes[target].finalStats[6], 100 * heroes[target].defenseBonus, target, (short) 6);
				break;
			case 13:
				heroes[target].finalStats[3] = applyDamage(heroes[target].finalStats[3], 100, target, (short) 3);
				break;
			case 14:
				heroes[target].finalStats[4] = applyDamage(heroes[target].finalStats[4], 100, target, (short) 4);
				break;
			case 15:
				heroes[target].finalStats[9] = applyDamage(heroes[target].finalStats[9], 100, target, (short) 9);
				break;
			case 16:
				heroes[target].finalStats[10] = applyDamage(heroes[target].finalStats[10], 50, target, (short) 10);
				break;
			case 17:
				heroes[target].finalStats[11] = applyDamage(heroes[target].finalStats[11], 50, target, (short) 11);
				break;
			case 18:
				heroes[target].finalStats[12] = applyDamage(heroes[target].finalStats[12], 50, target, (short) 12);
				break;
			case 19:
				heroes[target].finalStats[13] = applyDamage(heroes[target].finalStats[13], 50, target, (short) 13);
				break;
			case 20:
			case 21:
				break;
			case 22:
				heroes[target].finalStats[3] = applyCure(heroes[target].finalStats[3], 100, 999, target, (short) 3);
				break;
			case 23:
				heroes[target].finalStats[9] = applyCure(heroes[target].finalStats[9], 100, 999, target, (short) 9);
				break;
			case 24:
				heroes[target].finalStats[4] = applyCure(heroes[target].finalStats[4], 100, 999, target, (short) 4);
				break;
			case 25:
				heroes[target].finalStats[10] = applyCure(heroes[target].finalStats[10], 50, 75, target, (short) 10);
				break;
			case 26:
				heroes[target].finalStats[11] = applyCure(heroes[target].finalStats[11], 50, 75, target, (short) 11);
				break;
			case 27:
				heroes[target].finalStats[12] = applyCure(heroes[target].finalStats[12], 50, 75, target, (short) 12);
				break;
			case 28:
				heroes[target].finalStats[13] = applyCure(heroes[target].finalStats[13], 50, 75, target, (short) 13);
				break;
			default:
				break;
		}
	}

	/** Undoes an enemy status effect once it wears off. */
	private void applyEnemyFixedEffect(byte effectId, byte target)
	{
		switch (effectId)
		{
			case 11:
			case 20:
			case 21:
				break;
			case 12:
				enemies[target].attack = applyEnemyDamage(enemies[target].attack, 100, target, (short) 5);
				break;
			case 13:
				enemies[target].defense = applyEnemyDamage(enemies[target].defense, 100, target, (short) 3);
				break;
			case 14:
				enemies[target].spirit = applyEnemyDamage(enemies[target].spirit, 100, target, (short) 4);
				break;
			case 15:
				enemies[target].accuracy = applyEnemyDamage(enemies[target].accuracy, 100, target, (short) 9);
				break;
			case 16:
				enemies[target].buffs[1] = applyEnemyDamage(enemies[target].buffs[1], 50, target, (short) 10);
				break;
			case 17:
				enemies[target].buffs[0] = applyEnemyDamage(enemies[target].buffs[0], 50, target, (short) 11);
				break;
			case 18:
				enemies[target].buffs[2] = applyEnemyDamage(enemies[target].buffs[2], 50, target, (short) 12);
				break;
			case 19:
				enemies[target].buffs[3] = applyEnemyDamage(enemies[target].buffs[3], 50, target, (short) 13);
				break;
			case 22:
				enemies[target].defense = applyEnemyCure(enemies[target].defense, 100, 999, target, (short) 3);
				break;
			case 23:
				enemies[target].accuracy = applyEnemyCure(enemies[target].accuracy, 100, 999, target, (short) 9);
				break;
			case 24:
				enemies[target].spirit = applyEnemyCure(enemies[target].spirit, 100, 999, target, (short) 4);
				break;
			case 25:
				enemies[target].buffs[1] = applyEnemyCure(enemies[target].buffs[1], 50, 75, target, (short) 10);
				break;
			case 26:
				enemies[target].buffs[0] = applyEnemyCure(enemies[target].buffs[0], 50, 75, target, (short) 11);
				break;
			case 27:
				enemies[target].buffs[2] = applyEnemyCure(enemies[target].buffs[2], 50, 75, target, (short) 12);
				break;
			case 28:
				enemies[target].buffs[3] = applyEnemyCure(enemies[target].buffs[3], 50, 75, target, (short) 13);
				break;
			default:
				break;
		}
	}

	/** Draws a map object limited to the 8-pixel strip along the scrolling edge. */
	private void drawSpriteClipped(int drawX, int drawY, int frame, int index, Graphics graphics)
	{
		if (keyRight)
		{
			// Each strip is 8 pixels wide and centred on the screen edge, 4 on each side, in view
			// coordinates. Right takes precedence over left, then autoMove (top edge), then
			// downHeld (bottom edge).
			bufferGraphics.setClip(-offsetX + screenWidth - 4, -offsetY2, 8, screenHeight);
		} else if (keyLeft)
		{
			bufferGraphics.setClip(-offsetX - 4, -offsetY2, 8, screenHeight);
		} else if (autoMove)
		{
			bufferGraphics.setClip(-offsetX, -offsetY2 - 4, screenWidth, 8);
		} else if (downHeld)
		{
			bufferGraphics.setClip(-offsetX, -offsetY2 + screenHeight - 4, screenWidth, 8);
		}

		graphics.drawRegion(assets.objectImages[assets.objectImageIndex[index]], 0, 0, assets.objectImages[assets.objectImageIndex[index]].getWidth(),
				assets.objectImages[assets.objectImageIndex[index]].getHeight(), frame, drawX - offsetX, drawY - offsetY2, 0);
		// Restores the clip to the whole buffer, which is 16 pixels larger than the screen in each
		// direction.
		bufferGraphics.setClip(0, 0, screenWidth + 16, screenHeight + 16);
	}

	private void drawMapObjects(int camX, int camY, boolean edgeOnly, boolean fullClip, Graphics graphics)
	{
		int viewX = -offsetX;
		int viewY = -offsetY2;
		int viewW = screenWidth;
		int viewH = screenHeight;

		for (int index = 0; index < assets.objectCount; index++)
		{
			int drawX = assets.entries[assets.objectOffset + index][1] - camX;
			int drawY = assets.objectY[index] - camY;
			int w = assets.imageWidths[assets.objectImageIndex[index]];
			int h = assets.imageHeights[assets.objectImageIndex[index]];
			int frame = assets.entries[assets.objectOffset + index][5];

			if (fullClip)
			{
				if (Geometry.intersects(drawX, drawY, w, h, viewX, viewY, viewW, viewH))
				{
					graphics.drawRegion(assets.objectImages[assets.objectImageIndex[index]], 0, 0, assets.objectImages[assets.objectImageIndex[index]].getWidth(),
							assets.objectImages[assets.objectImageIndex[index]].getHeight(), frame, drawX, drawY, 0);
				}
			} else if (edgeOnly)
			{
				// Only objects touching the 2-pixel border on the side being scrolled are redrawn.
				if (Geometry.overlaps(screenWidth - 2, 0, 2, screenHeight, drawX, drawY, w, h) && keyRight)
				{
					drawSpriteClipped(drawX, drawY, frame, index, graphics);
				} else if (Geometry.overlaps(0, 0, 2, screenHeight, drawX, drawY, w, h) && keyLeft)
				{
					drawSpriteClipped(drawX, drawY, frame, index, graphics);
				} else if (Geometry.overlaps(drawX, drawY, w, h, 0, 0, screenWidth, 2) && autoMove)
				{
					drawSpriteClipped(drawX, drawY, frame, index, graphics);
				} else if (Geometry.overlaps(drawX, drawY, w, h, 0, screenHeight - 2, screenWidth, 2) && downHeld)
				{
					drawSpriteClipped(drawX, drawY, frame, index, graphics);
				}
			} else
			{
				// redraw the part of an object that covers the lead hero's feet
				int heroX = this.heroes[0].sprite.getX();
				// The feet box is 20x4 starting 26 pixels below the sprite's y.
				int heroY = this.heroes[0].sprite.getY() + 30 - 4;

				if (Geometry.intersects(heroX, heroY, 20, 4, drawX, drawY, w, h))
				{
					clipX = heroX - drawX;
					// If the object starts right of the hero, the clip runs from the object's left
					// to the hero's right, e.g. drawX 100 and heroX 90 give x 100 width 10.
					// Otherwise it runs from the hero's left to the object's right.
					if (clipX <= 0)
					{
						clipX = drawX;
						clipWidth = heroX + 20 - drawX;
					} else
					{
						clipX = heroX;
						clipWidth = drawX + w - heroX;
					}

					clipY = drawY;
					// The clip spans from the object's top down to the bottom of the feet box.
					clipHeight = heroY + 4 - drawY;
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					graphics.drawRegion(assets.objectImages[assets.objectImageIndex[index]], 0, 0, assets.objectImages[assets.objectImageIndex[index]].getWidth(),
							assets.objectImages[assets.objectImageIndex[index]].getHeight(), frame, drawX, drawY, 0);
					// Resets to the screen size only, not the 16-pixel margin used elsewhere.
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
			}
		}
	}

	private void tickEncounter()
	{
		encounterTimer++;
		if (encounterTimer >= 30)
		{
			// Since nextInt() % 10 lies in -9..9, abs gives 0..9, so each roll has a 2-in-10
			// chance. A miss leaves the timer at the roll, so the next roll comes 21 to 30 ticks
			// later, and a hit restarts the full 30.
			encounterTimer = Math.abs(random.nextInt() % 10);
			if (encounterTimer < 2 && assets.encounterType != 0)
			{
				encounterTimer = 0;
				beginFade((byte) 1);
			}
		}
	}

	private void applyPendingMove()
	{
		switch (lastAction)
		{
			case 1:
				heroes[0].sprite.move(0, 4);
				break;
			case 2:
				heroes[0].sprite.move(0, -4);
				break;
			case 3:
				heroes[0].sprite.move(4, 0);
				break;
			case 4:
				heroes[0].sprite.move(-4, 0);
				break;
			default:
				break;
		}

		// Clearing the action makes each pending 4-pixel step apply only once.
		lastAction = 0;
	}

	private void triggerEvents(byte triggerType)
	{
		switch (triggerType)
		{
			case 1:
				// In this enemy-turn case, param 5 equal to 1 aims the effect at the attacked hero
				// and any other value aims it at the acting enemy.
				if (gameData.skillParams[enemies[enemyIndex].skillIndex][0] >= 11)
				{
					if (gameData.skillParams[enemies[enemyIndex].skillIndex][5] == 1)
					{
						// Effect ids 11 to 28 map to flag slots 0 to 17, so buffActive and learned
						// need at least 18 entries. The stat change is applied only when the flag
						// is clear, so repeating an effect does not stack it.
						if (!heroes[attacker].buffActive[gameData.skillParams[enemies[enemyIndex].skillIndex][0] - 11])
						{
							applyHeroSkill(gameData.skillParams[enemies[enemyIndex].skillIndex][0], (byte) attacker);
						}

						heroes[attacker].buffActive[gameData.skillParams[enemies[enemyIndex].skillIndex][0]
								- 11] = true;
					} else
					{
						if (!enemies[enemyIndex].learned[gameData.skillParams[enemies[enemyIndex].skillIndex][0] - 11])
						{
							applyEnemySkill(gameData.skillParams[enemies[enemyIndex].skillIndex][0], (byte) enemyIndex);
						}

						enemies[enemyIndex].learned[gameData.skillParams[enemies[enemyIndex].skillIndex][0] - 11] = true;
					}
				}
				break;
			case 2:
				// The -1 test must come first, because a locked slot of -1 would otherwise index
				// skillParams at -1.
				if (heroes[activeHero].lockedSlots[activeLinkSlot] != -1
						&& gameData.skillParams[heroes[activeHero].lockedSlots[activeLinkSlot]][0] >= 11)
				{
					// A skillUses count of 0 means a single target and anything else hits the
					// whole side. Param 5 equal to 1 aims at enemies and any other value at
					// heroes.
					if (heroes[activeHero].skillUses[heroes[activeHero].lockedSlots[activeLinkSlot]] == 0)
					{
						// single target
						if (gameData.skillParams[heroes[activeHero].lockedSlots[activeLinkSlot]][5] == 1)
						{
							if (!enemies[grid[activeLinkSlot][activeHero]].learned[gameData.skillParams[heroes[activeHero].lockedSlots[activeLinkSlot]][0]
									- 11])
							{
								applyEnemySkill(gameData.skillParams[heroes[activeHero].lockedSlots[activeLinkSlot]][0],
										grid[activeLinkSlot][activeHero]);
							}

							enemies[grid[activeLinkSlot][activeHero]].learned[gameData.skillParams[heroes[activeHero].lockedSlots[activeLinkSlot]][0]
									- 11] = true;
						} else
						{
							if (!heroes[heroes[activeHero].hitCounters[activeLinkSlot]].buffActive[gameData.skillParams[heroes[activeHero].lockedSlots[activeLinkSlot]][0]
									- 11])
							{
								applyHeroSkill(gameData.skillParams[heroes[activeHero].lockedSlots[activeLinkSlot]][0],
										heroes[activeHero].hitCounters[activeLinkSlot]);
							}

							heroes[heroes[activeHero].hitCounters[activeLinkSlot]].buffActive[gameData.skillParams[heroes[activeHero].lockedSlots[activeLinkSlot]][0]
									- 11] = true;
						}
					} else
					{
						// whole group
						if (gameData.skillParams[heroes[activeHero].lockedSlots[activeLinkSlot]][5] == 1)
						{
							// Assumes enemies holds at least three slots; empty slots are null and
							// dead enemies are skipped.
							for (int i = 0; i < 3; i++)
							{
								if (enemies[i] != null && enemies[i].alive)
								{
									if (!enemies[i].learned[gameData.skillParams[heroes[activeHero].lockedSlots[activeLinkSlot]][0]
											- 11])
									{
										applyEnemySkill(gameData.skillParams[heroes[activeHero].lockedSlots[activeLinkSlot]][0],
												(byte) i);
									}

									enemies[i].learned[gameData.skillParams[heroes[activeHero].lockedSlots[activeLinkSlot]][0]
											- 11] = true;
								}
							}
						} else
						{
							for (int i = 0; i < partySize; i++)
							{
								if (heroes[i].ready)
								{
									if (!heroes[i].buffActive[gameData.skillParams[heroes[activeHero].lockedSlots[activeLinkSlot]][0]
											- 11])
									{
										applyHeroSkill(gameData.skillParams[heroes[activeHero].lockedSlots[activeLinkSlot]][0],
												(byte) i);
									}

									heroes[i].buffActive[gameData.skillParams[heroes[activeHero].lockedSlots[activeLinkSlot]][0]
											- 11] = true;
								}
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	private void drawDialog(int x, int y, int width, int pad, Graphics graphics)
	{
		// On a failed load the image stays null, and the load is retried on the next call.
		if (cornerImage == null)
		{
			try
			{
				cornerImage = Image.createImage("/diaCorner.png");
			} catch (IOException ignored) { }
		}

		graphics.setColor(226, 171, 117);
		graphics.fillRect(0, y, width + 12, 50);
		graphics.setColor(215, 138, 65);
		graphics.drawRect(0, y, width + 12, 50);
		graphics.drawRect(2, y + 2, width + 8, 46);
		graphics.setColor(16, 17, 16);
		graphics.drawRect(1, y + 1, width + 10, 48);
		graphics.setColor(90, 58, 29);
		graphics.drawRect(3, y + 3, width + 6, 44);
		// Transforms 0, 2, 1 and 3 are none, mirror, mirror-rotate-180 and rotate-180 in MIDP,
		// giving the top-left, top-right, bottom-left and bottom-right corners. A 12-pixel corner
		// at y+38 sits flush with the 50-pixel box.
		graphics.drawRegion(cornerImage, 0, 0, 12, 12, 0, 0, y, 0);
		graphics.drawRegion(cornerImage, 0, 0, 12, 12, 2, width + 0, y, 0);
		graphics.drawRegion(cornerImage, 0, 0, 12, 12, 1, 0, y + 38, 0);
		graphics.drawRegion(cornerImage, 0, 0, 12, 12, 3, width + 0, y + 38, 0);

		CursorAnimator text = this.dialog;
		byte charsPerLine = 10;
		int lineY = y - 16;
		int lineX = 0;
		int step = 16;
		text.lineLength = charsPerLine;

		// typewriter reveal: widen the first line, then the second, one step per tick
		text.tick++;
		// tick is reset to 0 after each step, so one step lands per call. Ten steps of 16 widen a
		// line by 160 pixels, and revealStep runs to lineLength*2 = 20 across both lines. Once
		// revealDone is set, tick is no longer reset and keeps counting up.
		if (text.line1Width <= 150 && text.tick == 1 && text.revealStep < text.lineLength)
		{
			text.line1Width += step;
			text.revealStep++;
			text.tick = 0;
		} else if (text.line2Width <= 150 && text.tick == 1 && text.revealStep >= text.lineLength && text.revealStep < text.lineLength << 1)
		{
			text.line2Width += step;
			text.revealStep++;
			text.tick = 0;
		} else if (text.tick == 1)
		{
			text.revealDone = true;
		}

		graphics.setColor(text.textColor);

		// Cells are sized to a CJK ideograph so full-width glyphs fit.
		byte charWidth = (byte) graphics.getFont().charWidth('\u4f8b');
		byte firstSkipped = 0;
		byte secondSkipped = 0;

		// control characters take no cell, so each line reads that many extra characters
		if (text.visibleEnd - text.pageStart >= charsPerLine)
		{
			// The bound is re-read on every pass, so each control character that bumps
			// firstSkipped stretches the loop by one and the line still draws up to charsPerLine
			// visible cells.
			for (int i = 0; i < firstSkipped + charsPerLine; ++i)
			{
				if (i + text.pageStart < text.chars.length)
				{
					if (CursorAnimator.isControlChar(text.chars[i + text.pageStart]))
					{
						++firstSkipped;
						text.applyControlChar(text.chars[i + text.pageStart], graphics);
					} else
					{
						graphics.drawChar(text.chars[i + text.pageStart], lineX + 8 + (i - firstSkipped) * charWidth, lineY + 25, 0);
					}
				}
			}
		} else
		{
			for (int i = 0; i < text.visibleEnd - text.pageStart + firstSkipped; ++i)
			{
				if (i + text.pageStart < text.chars.length)
				{
					if (CursorAnimator.isControlChar(text.chars[i + text.pageStart]))
					{
						++firstSkipped;
						text.applyControlChar(text.chars[i + text.pageStart], graphics);
					} else
					{
						graphics.drawChar(text.chars[i + text.pageStart], lineX + 8 + (i - firstSkipped) * charWidth, lineY + 25, 0);
					}
				}
			}
		}

		// The second line starts right after the first line's charsPerLine cells plus the control
		// characters the first line consumed, e.g. pageStart 0 with 2 skipped starts it at index
		// 12.
		if (text.visibleEnd - (text.pageStart + charsPerLine + firstSkipped) >= charsPerLine)
		{
			for (int i = 0; i < secondSkipped + charsPerLine; ++i)
			{
				if (i + text.pageStart + charsPerLine + firstSkipped < text.chars.length)
				{
					if (CursorAnimator.isControlChar(text.chars[i + text.pageStart + charsPerLine + firstSkipped]))
					{
						++secondSkipped;
						text.applyControlChar(text.chars[i + text.pageStart + charsPerLine + firstSkipped], graphics);
					} else
					{
						graphics.drawChar(text.chars[i + text.pageStart + charsPerLine + firstSkipped], lineX + 8 + (i - secondSkipped) * charWidth, lineY
								+ 43, 0);
					}
				}
			}
		} else
		{
			for (int i = 0; i < text.visibleEnd - text.pageStart - charsPerLine - firstSkipped; ++i)
			{
				if (i + text.pageStart + charsPerLine + firstSkipped < text.chars.length)
				{
					if (CursorAnimator.isControlChar(text.chars[i + text.pageStart + charsPerLine + firstSkipped]))
					{
						++secondSkipped;
						text.applyControlChar(text.chars[i + text.pageStart + charsPerLine + firstSkipped], graphics);
					} else
					{
						graphics.drawChar(text.chars[i + text.pageStart + charsPerLine + firstSkipped], lineX + 8 + (i - secondSkipped) * charWidth, lineY
								+ 43, 0);
					}
				}
			}
		}

		// Holds the control characters consumed on both lines of the current page.
		text.controlCount = firstSkipped + secondSkipped;

		int headY = ScreenConfig.sizeClass == 0 ? 95 : 207;

		if (headImage != null)
		{
			graphics.drawImage(headImage, 0, headY, 0);
		} else if (pendingText != null)
		{
			// name plate above the dialog box
			CursorAnimator plate = this.dialog;
			String name = pendingText;
			int plateWidth = 80;
			int plateY = y - 26;
			if (plate.cornerImage == null)
			{
				try
				{
					plate.cornerImage = Image.createImage("/corner.png");
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			graphics.setColor(213, 171, 110);
			graphics.fillRect(3, plateY + 3, plateWidth - 2, 24);
			graphics.setColor(0);
			graphics.drawRect(2, plateY, plateWidth - 2, 27);
			graphics.drawRect(0, plateY + 2, plateWidth + 3, 23);
			graphics.setColor(255, 188, 45);
			graphics.fillRect(1, plateY + 1, plateWidth + 2, 24);
			graphics.setColor(144, 74, 40);
			graphics.drawRect(2, plateY + 2, plateWidth - 1, 23);
			graphics.drawRegion(plate.cornerImage, 0, 0, 4, 4, 0, 0, plateY, 0);
			graphics.drawRegion(plate.cornerImage, 0, 0, 4, 4, 2, plateWidth + 0, plateY, 0);
			graphics.drawRegion(plate.cornerImage, 0, 0, 4, 4, 1, 0, plateY + 24, 0);
			graphics.drawRegion(plate.cornerImage, 0, 0, 4, 4, 3, plateWidth + 0, plateY + 24, 0);
			// Anchor 33 is HCENTER|BOTTOM, centred at half the plate width.
			graphics.drawString(name, 40, plateY + 24, 33);
		}
	}

	private void drawNumber(int value, Graphics graphics)
	{
		// Splits frameCount2 into digits, e.g. 347 gives 3, 4 and 7. Hundreds is not capped, so
		// 1000 or more gives a hundreds value above 9.
		int hundreds = frameCount2 / 100;
		int tens = frameCount2 % 100 / 10;
		int ones = frameCount2 % 100 % 10;

		// partyView 0 draws over the active hero only; any other value draws over every ready
		// hero.
		if (partyView == 0)
		{
			drawDigits(ones, tens, hundreds, heroes[activeHero].lowerBound,
					heroes[activeHero].upperBound + (37 + drawOffsetY), graphics);
		} else
		{
			for (int i = 0; i < partySize; i++)
			{
				if (heroes[i].ready)
				{
					drawDigits(ones, tens, hundreds, heroes[i].lowerBound,
							heroes[i].upperBound + (37 + drawOffsetY), graphics);
				}
			}
		}
	}

}
