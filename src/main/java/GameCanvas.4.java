import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int screenWidth;
    static int screenHeight;
    private Image logoFirst;
    SoundPlayer soundPlayer;
    private DamageCalc damageCalc;
    SkillTable skillTable;
    Hero[] heroes = new Hero[partySize];
    private HeroEquipScreen bag;
    private CursorAnimator dialog;
    AssetLoader assets;
    private Marker[] markers;
    private Effect[] effectSprites;
    private BattleData battleData;
    LegendMidlet midlet;
    GameData saveData;
    ItemTable itemTable;
    private HintBox hintBox;
    static byte mode;
    private boolean loading = false;
    public static byte partySize = 3;
    static byte[] flags;
    static byte phase;
    private byte activeLinkSlot;
    private byte[][] grid;
    Random random;
    private int encounterTimer;
    private int encounterMax;
    private static byte actThreshold = 6;
    public static byte maxLevel = 30;
    public byte soundOn;
    public byte roleIndex;
    private Image background;
    private Image backgroundImage;
    private Image cursorImage;
    private Image iconImage;
    static int lineHeight;
    static boolean debugMode = false;
    private int activeHero = 0;
    private Image headImage;
    private String pendingText;
    int effectValue;
    private byte partyView;
    private boolean keyUp;
    private boolean downHeld;
    private boolean keyLeft;
    private boolean keyRight;
    private static int cameraX;
    private static int cameraY;
    byte menuTab;
    private boolean registered;
    private byte eventIndex;
    private Image menuImage;
    private byte selectedIndex;
    private byte itemCursor;
    private int menuState = -1;
    private int popupRow;
    private byte fineX = 0;
    byte fineY;
    boolean actionDone = false;
    int animTick;
    byte actionIndex = 0;
    boolean battleOver;
    short anchorX;
    short anchorY;
    byte bossState;
    private int busyState;
    private boolean needsRedraw = true;
    private byte damageKind;
    private int comboCount;
    boolean battleActive = false;
    byte settingsCursor;
    private int dialogState;
    private byte resultTimer;
    private boolean[] heroPanelFlags;
    private boolean levelUpShown;
    boolean autoMove;
    private int drawOffsetY;
    private byte cursor;

    protected final void keyPressed(int keyCode) {
        // In phase 8, once registered, any key returns to phase 9 and releases the menu image.
        if (phase == 8 && registered) {
            phase = 9;
            menuImage = null;
        } else if (getGameAction(keyCode) == 1) {
            keyUp = true;
        } else if (getGameAction(keyCode) == 6) {
            downHeld = true;
        } else if (getGameAction(keyCode) == 2) {
            keyLeft = true;
        } else if (getGameAction(keyCode) == 5) {
            keyRight = true;
        } else if (getGameAction(keyCode) == 8) {
            switch (phase) {
                case 0:
                    if (!loading) {
                        // Hit boxes are grown by 2 pixels on every side (width and height + 4),
                        // and the camera offset converts map coordinates to screen coordinates.
                        // Once flags[mode] reaches 10, touching the event sprite starts the script
                        // instead of an enemy dialog.
                        if (flags[mode] >= 10 && !debugMode && heroes[0].intersects(effectSprites[eventIndex].left - 2 - cameraX, effectSprites[eventIndex].top - 2 - cameraY, effectSprites[eventIndex].width + 4, effectSprites[eventIndex].height + 4)) {
                            debugMode = true;
                            runScript();
                        } else if (!debugMode) {
                            GameCanvas canvas = this;
                            for (int enemyIndex = 0; enemyIndex < canvas.assets.enemyCount; enemyIndex += 1) {
                                // Only one dialog can be active, so after the first overlapping
                                // sprite opens one, the others are skipped.
                                if (canvas.effectSprites[enemyIndex] != null && canvas.heroes[0]
                                        .intersects(canvas.effectSprites[enemyIndex].left - 2 - cameraX, canvas.effectSprites[enemyIndex].top - 2 - cameraY, canvas.effectSprites[enemyIndex].width + 4, canvas.effectSprites[enemyIndex].height + 4)
                                        && !canvas.dialog.active) {
                                    canvas.headImage = null;
                                    canvas.dialog.active = true;
                                    canvas.dialog.frame = 0;
                                    byte selectionIndex;
                                    // pick a random non-empty drop slot
                                    do {
                                        // nextInt() % 10 lies in -9..9, so Math.abs gives a slot
                                        // from 0 to 9. The loop only ends if at least one of this
                                        // enemy's first ten drop entries is non-null.
                                        selectionIndex = (byte) Math.abs(canvas.random.nextInt() % 10);
                                    } while (canvas.assets.monsterDrops[enemyIndex][selectionIndex] == null);
                                    // Sprites named "障碍" open the dialog with no name line.
                                    if (canvas.effectSprites[enemyIndex].name.equals("障碍")) {
                                        canvas.pendingText = null;
                                    } else {
                                        canvas.pendingText = canvas.effectSprites[enemyIndex].name;
                                    }
                                    canvas.dialog.items[0] = canvas.assets.monsterDrops[enemyIndex][selectionIndex];
                                    canvas.dialog.start();
                                }
                            }
                        }
                        if (animTick <= 0) {
                            GameCanvas canvas = this;
                            if (dialog.active && !canvas.dialog.looping) {
                                CursorAnimator anim = canvas.dialog;
                                canvas.dialog.holdLeft = 150;
                                anim.holdTime = 150;
                            }
                            if (canvas.dialog.active && canvas.dialog.looping) {
                                // A looping dialog advances by twice its speed plus accel per
                                // step. It closes when animPos reaches animLength, which moves to
                                // the next frame and, in script mode, the next turn.
                                canvas.dialog.animPos += canvas.dialog.speed << 1;
                                canvas.dialog.animPos += canvas.dialog.accel;
                                canvas.dialog.update();
                            }
                            if (canvas.dialog.animPos >= canvas.dialog.animLength) {
                                canvas.dialog.active = false;
                                canvas.dialog.frame += 1;
                                canvas.dialog.animPos = 0;
                                canvas.dialog.update();
                                if (debugMode) {
                                    canvas.advanceTurn();
                                }
                            }
                        }
                        HeroEquipScreen screen = bag;
                        int cursorX = heroes[0].sprite.getWidth() + 2;
                        int cursorY = heroes[0].sprite.getHeight() + 15;
                        int cellSize = 15;
                        int scrollX = cameraX;
                        int scrollY = cameraY;
                        for (int slotIndex = 0; slotIndex < 6; slotIndex += 1) {
                            // Pickup slot positions are spread by 4 pixels in x and 2 in y per
                            // index (slot 3 is offset +12, +6). The break limits a press to one
                            // pickup. The ids are read before removeAt clears them.
                            if (screen.game.itemTable.hitTest((byte) slotIndex, cursorX, cursorY, cellSize, ItemTable.originX + (slotIndex << 2) - scrollX, ItemTable.originY + (slotIndex << 1) - scrollY, 16)) {
                                screen.addMagic(screen.game.itemTable.magicIds[slotIndex], screen.game.itemTable.magicLevels[slotIndex]);
                                screen.game.itemTable.removeAt((byte) slotIndex);
                                break;
                            }
                        }
                    }
                    // Fire while loading is set opens the bag screen on the remembered tab.
                    if (loading) {
                        phase = 3;
                        bag.tab = menuTab;
                    }
                    break;
                case 1:
                    {
                        GameCanvas canvas = this;
                        switch (menuState) {
                            case 1:
                                // This sets a skill slot only if the cursor is on a learned skill
                                // (id != -1). The skill is locked in before the mana check. If
                                // mana is short, the menu stays in state 1 with the lock still
                                // set.
                                if (canvas.heroes[canvas.activeHero].skillIds[canvas.fineX + canvas.fineY] != -1) {
                                    canvas.heroes[canvas.activeHero].lockedSlots[canvas.activeLinkSlot] = canvas.heroes[canvas.activeHero].skillIds[canvas.fineX + canvas.fineY];
                                    // Mana cost is ten per skill level, so a level 3 skill needs
                                    // 30 from stat 7. Column 5 of the skill data picks the next
                                    // state: 0 goes to 13 (no target stored), anything else goes
                                    // to 4.
                                    short manaCost = (short) (canvas.heroes[canvas.activeHero].skillLevels[canvas.fineX + canvas.fineY] * 10);
                                    if (canvas.heroes[canvas.activeHero].finalStats[7] >= manaCost) {
                                        if (canvas.skillTable.skillData[canvas.heroes[canvas.activeHero].skillIds[canvas.fineX + canvas.fineY]][5] == 0) {
                                            canvas.menuState = 13;
                                        } else {
                                            canvas.menuState = 4;
                                        }
                                        canvas.actionDone = false;
                                    } else {
                                        canvas.actionDone = false;
                                    }
                                }
                                break;
                            case 2:
                                // A bag entry can be used in battle only if it exists, is not
                                // equipment (type 15 < 1), and no other action is busy.
                                if (canvas.bag.itemNames[canvas.bag.listOffset + canvas.bag.listCursor] != null && canvas.bag.itemGrid[canvas.bag.listOffset + canvas.bag.listCursor][15] < 1 && canvas.busyState == 0) {
                                    canvas.showEffect((byte) 4, canvas.heroes[canvas.activeHero].lowerBound, canvas.heroes[canvas.activeHero].upperBound);
                                    canvas.damageKind = 2;
                                    canvas.actionDone = false;
                                    // The item named "复活石" marks the hero ready again and fills
                                    // stats 5 and 7 up to stats 6 and 8. The amount shown is the
                                    // value in stat 6.
                                    if (canvas.bag.itemNames[canvas.bag.listCursor + canvas.bag.listOffset].equals("复活石")) {
                                        canvas.heroes[canvas.activeHero].ready = true;
                                        canvas.resetUnit((byte) canvas.activeHero, (byte) 1);
                                        canvas.heroes[canvas.activeHero].finalStats[5] = canvas.heroes[canvas.activeHero].finalStats[6];
                                        canvas.heroes[canvas.activeHero].finalStats[7] = canvas.heroes[canvas.activeHero].finalStats[8];
                                        canvas.effectValue = canvas.heroes[canvas.activeHero].finalStats[6];
                                    } else if (canvas.bag.itemNames[canvas.bag.listCursor + canvas.bag.listOffset].equals("经验之书")) {
                                        if (canvas.heroes[canvas.activeHero].baseStats[14] < maxLevel) {
                                            canvas.heroes[canvas.activeHero].baseStats[15] += 10;
                                        }
                                        // level up while the experience bar is full
                                        while (canvas.heroes[canvas.activeHero].baseStats[15] >= canvas.heroes[canvas.activeHero].baseStats[16]) {
                                            canvas.heroes[canvas.activeHero].baseStats[14] += 1;
                                            canvas.heroes[canvas.activeHero].baseStats[15] -= canvas.heroes[canvas.activeHero].baseStats[16];
                                            // The threshold is stored as a short, so this formula
                                            // has to stay under 32767. At the level cap of 30 it
                                            // gives (150 - 2) * 10 = 1480.
                                            canvas.heroes[canvas.activeHero].baseStats[16] = (short) ((canvas.heroes[canvas.activeHero].baseStats[14] * 5 - 2) * 10);
                                            // Bonuses must be reapplied before computeFinalStats
                                            // so the new level feeds the final stats. The
                                            // set-bonus check and equipment upgrade then read
                                            // those final stats. Only hero 0 gets upgradeEquip.
                                            canvas.heroes[canvas.activeHero].applyBonuses();
                                            canvas.heroes[canvas.activeHero].computeFinalStats();
                                            canvas.bag.checkSetBonus((byte) canvas.activeHero);
                                            if (canvas.activeHero == 0) {
                                                canvas.bag.upgradeEquip((byte) canvas.heroes[canvas.activeHero].baseStats[14]);
                                            }
                                        }
                                        canvas.effectValue = 10;
                                    } else if (canvas.bag.itemGrid[canvas.bag.listCursor + canvas.bag.listOffset][15] == -2) {
                                        canvas.partyView = 1;
                                        for (int heroIdx = 0; heroIdx < partySize; heroIdx += 1) {
                                            if (canvas.heroes[heroIdx].ready) {
                                                canvas.addStatBonus((byte) heroIdx);
                                            }
                                        }
                                    } else {
                                        canvas.partyView = 0;
                                        canvas.addStatBonus((byte) canvas.activeHero);
                                    }
                                    canvas.needsRedraw = true;
                                    canvas.heroes[canvas.activeHero].active = false;
                                    canvas.drawOffsetY = 0;
                                    // Column 19 is the stack count. One use is taken, and when the
                                    // last one goes the slot is cleared and the list compacted.
                                    if (canvas.bag.itemGrid[canvas.bag.listOffset + canvas.bag.listCursor][19] > 1) {
                                        canvas.bag.itemGrid[canvas.bag.listOffset + canvas.bag.listCursor][19] -= 1;
                                    } else {
                                        canvas.bag.clearSlot(canvas.bag.listCursor + canvas.bag.listOffset);
                                        canvas.bag.compactItems();
                                    }
                                }
                                break;
                            case 4:
                                if (canvas.heroes[canvas.activeHero].lockedSlots[canvas.activeLinkSlot] != -1) {
                                    // The cost is recomputed from the current cursor, so fineX and
                                    // fineY must still point at the skill chosen in state 1. Mana
                                    // is only spent if a skill is locked for this slot.
                                    short manaCost = (short) (canvas.heroes[canvas.activeHero].skillLevels[canvas.fineX + canvas.fineY] * 10);
                                    canvas.heroes[canvas.activeHero].finalStats[7] -= manaCost;
                                }
                                // State 4 records the target cursor for this link slot and hero.
                                // State 13 skips this step.
                                canvas.grid[canvas.activeLinkSlot][canvas.activeHero] = canvas.cursor;
                                if (canvas.activeHero <= partySize - 1) {
                                    canvas.menuState = 10;
                                }
                                break;
                            case 9:
                                // Row 0 of the battle popup goes straight to targeting (state 4).
                                // Row 1 opens skills unless status flag 9 is positive. Row 2 opens
                                // items.
                                if (canvas.popupRow == 0) {
                                    canvas.menuState = 4;
                                    canvas.popupRow = 0;
                                    canvas.actionDone = false;
                                    break;
                                }
                                // While status flag 9 is positive, choosing skills does nothing
                                // and the popup stays open.
                                if (canvas.popupRow == 1 && canvas.heroes[canvas.activeHero].statusFlags[9] <= 0) {
                                    canvas.menuState = 1;
                                    canvas.popupRow = 0;
                                    canvas.actionDone = false;
                                    break;
                                }
                                if (canvas.popupRow == 2) {
                                    canvas.menuState = 2;
                                    canvas.popupRow = 0;
                                    canvas.actionDone = false;
                                }
                                break;
                            case 11:
                                // The result screen advances from state 1 to 2 only after
                                // resultTimer reaches 40. Because of the else, a single press can
                                // never skip from 1 to 3.
                                if (canvas.resultTimer >= 40 && canvas.dialogState == 1) {
                                    canvas.actionDone = false;
                                    canvas.dialogState = 2;
                                } else if (canvas.dialogState == 2) {
                                    canvas.actionDone = false;
                                    canvas.dialogState = 3;
                                }
                                // In state 4, each press closes only the first open overlay in
                                // this priority order, so several presses may be needed.
                                if (canvas.dialogState == 4) {
                                    canvas.actionDone = false;
                                    if (canvas.autoMove) {
                                        canvas.autoMove = false;
                                    } else if (canvas.levelUpShown) {
                                        canvas.levelUpShown = false;
                                    } else if (canvas.heroPanelFlags[0]) {
                                        canvas.heroPanelFlags[0] = false;
                                    } else if (canvas.heroPanelFlags[1]) {
                                        canvas.heroPanelFlags[1] = false;
                                    } else if (canvas.heroPanelFlags[2]) {
                                        canvas.heroPanelFlags[2] = false;
                                    }
                                }
                                break;
                            case 13:
                                if (canvas.heroes[canvas.activeHero].lockedSlots[canvas.activeLinkSlot] != -1) {
                                    short manaCost = (short) (canvas.heroes[canvas.activeHero].skillLevels[canvas.fineX + canvas.fineY] * 10);
                                    canvas.heroes[canvas.activeHero].finalStats[7] -= manaCost;
                                }
                                if (canvas.activeHero <= partySize - 1) {
                                    canvas.menuState = 10;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 3:
                    {
                        HeroEquipScreen screen = bag;
                        switch (screen.tab) {
                            case 0:
                                switch (screen.game.bossState) {
                                    // Fire on a non-empty entry (count != 0) opens the item action
                                    // popup. An empty entry does nothing.
                                    case 0:
                                        if (screen.itemGrid[screen.listCursor + screen.listOffset][19] != 0) {
                                            screen.game.bossState = 1;
                                            screen.game.setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                            screen.blinkTimer = 0;
                                        }
                                        break;
                                    case 1:
                                        // In state 1, blinkTimer holds the chosen row of the item
                                        // action popup. Row 0 uses the item, row 1 starts fusion
                                        // and row 2 discards it. State 3 then reuses the same
                                        // field as the target hero index, which is why it is reset
                                        // to 0 here.
                                        switch (screen.blinkTimer) {
                                            case 0:
                                                // Items with type 15 >= 1 are equipment (types 1-5
                                                // are what the equip tab accepts). They cannot be
                                                // used from here and get result code -5.
                                                if (screen.itemGrid[screen.listCursor + screen.listOffset][15] >= 1) {
                                                    screen.game.bossState = -5;
                                                    screen.game.setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                                    break;
                                                }
                                                screen.game.bossState = 3;
                                                screen.game.setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                                screen.blinkTimer = 0;
                                                break;
                                            case 1:
                                                {
                                                    GameCanvas owner = screen.game;
                                                    screen.game.anchorY = 0;
                                                    owner.anchorX = 0;
                                                    // This remembers the first fusion pick as an
                                                    // absolute list index (cursor plus scroll offset).
                                                    // anchorY is cleared until the second pick is made
                                                    // in state 2.
                                                    screen.game.anchorX = (short) (screen.listCursor + screen.listOffset);
                                                    screen.game.actionDone = false;
                                                    break;
                                                }
                                            case 2:
                                                // Items that isDragonBone accepts cannot be
                                                // discarded, and get code -9 instead. Every other
                                                // item is cleared and the list compacted.
                                                if (HeroEquipScreen.isDragonBone(screen.itemNames[screen.listCursor + screen.listOffset])) {
                                                    screen.game.bossState = -9;
                                                    screen.game.setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                                    break;
                                                }
                                                screen.game.bossState = -8;
                                                screen.clearSlot(screen.listCursor + screen.listOffset);
                                                screen.compactItems();
                                                screen.game.setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 2:
                                        {
                                            screen.game.anchorY = (short) (screen.listCursor + screen.listOffset);
                                            // Picking the same slot twice needs a stack of at
                                            // least 2. Both decrements below then come out of that
                                            // one stack: a count of 2 drops to 1, then the slot is
                                            // cleared.
                                            if (screen.game.anchorX == screen.game.anchorY && screen.itemGrid[screen.game.anchorX][19] < 2) {
                                                screen.game.bossState = -2;
                                                screen.game.setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                                break;
                                            }
                                            if (screen.itemGrid[screen.game.anchorY][19] == 0) {
                                                screen.game.bossState = -2;
                                                screen.game.setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                                break;
                                            }
                                            // Both picks must share the same value in column 20,
                                            // or fusion is refused with code -3.
                                            if (screen.itemGrid[screen.game.anchorX][20] != screen.itemGrid[screen.game.anchorY][20]) {
                                                screen.game.bossState = -3;
                                                screen.game.setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                                break;
                                            }
                                            // The fusion fee is four times the shared field-20
                                            // value, sign dropped. A value of -3 costs |-12| = 12
                                            // gold. When gold is short, the attempt stops here
                                            // before anything is spent.
                                            if (Math.abs(screen.itemGrid[screen.game.anchorX][20] << 2) > screen.gold) {
                                                screen.game.bossState = -10;
                                                screen.game.setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                                break;
                                            }
                                            // The success panel is twice the usual height; all
                                            // other result panels here are one line plus 8 pixels.
                                            screen.game.bossState = -4;
                                            screen.game.setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, (lineHeight + 8) << 1);
                                            screen.gold -= Math.abs(screen.itemGrid[screen.game.anchorX][20] << 2);
                                            byte selectionIndex;
                                            // The roll is 0..9. Values 0-5 (6 in 10) pass the
                                            // pair's shared value to adjustHealth, 6-8 (3 in 10)
                                            // pass -2, and 9 (1 in 10) passes -4. The gold was
                                            // already charged whatever the outcome.
                                            if ((selectionIndex = (byte) Math.abs(screen.game.random.nextInt() % 10)) <= 5) {
                                                screen.game.itemTable.adjustHealth(screen.itemGrid[screen.game.anchorX][20]);
                                            } else if (selectionIndex <= 8) {
                                                screen.game.itemTable.adjustHealth((short) -2);
                                            } else {
                                                screen.game.itemTable.adjustHealth((short) -4);
                                            }
                                            // Decrement or clear both picks first and compact once
                                            // afterwards. Compacting between the two would shift
                                            // entries, and anchorY could then name a different
                                            // item.
                                            if (screen.itemGrid[screen.game.anchorX][19] > 1) {
                                                screen.itemGrid[screen.game.anchorX][19] -= 1;
                                            } else {
                                                screen.clearSlot(screen.game.anchorX);
                                            }
                                            if (screen.itemGrid[screen.game.anchorY][19] > 1) {
                                                screen.itemGrid[screen.game.anchorY][19] -= 1;
                                            } else {
                                                screen.clearSlot(screen.game.anchorY);
                                            }
                                            screen.compactItems();
                                            // addMagic reads cellX and cellY from itemTable right
                                            // after adjustHealth has run, so these two calls must
                                            // stay in this order.
                                            screen.addMagic(screen.game.itemTable.cellX, screen.game.itemTable.cellY);
                                            break;
                                        }
                                    case 3:
                                        if (screen.itemNames[screen.listCursor + screen.listOffset].equals("复活石")) {
                                            screen.game.heroes[screen.blinkTimer].ready = true;
                                            screen.game.resetUnit((byte) screen.blinkTimer, (byte) 1);
                                            screen.game.heroes[screen.blinkTimer].finalStats[5] = screen.game.heroes[screen.blinkTimer].finalStats[6];
                                            screen.game.heroes[screen.blinkTimer].finalStats[7] = screen.game.heroes[screen.blinkTimer].finalStats[8];
                                            screen.game.bossState = -6;
                                            screen.game.setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                        } else if (screen.itemNames[screen.listCursor + screen.listOffset].equals("经验之书")) {
                                            if (screen.game.heroes[screen.blinkTimer].baseStats[14] < maxLevel) {
                                                screen.game.heroes[screen.blinkTimer].baseStats[15] += 10;
                                            }
                                            if (screen.game.heroes[screen.blinkTimer].baseStats[15] < screen.game.heroes[screen.blinkTimer].baseStats[16]) {
                                                screen.game.bossState = -6;
                                                screen.game.setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                            }
                                            // This is the same level-up rule as in battle, for the
                                            // hero at index blinkTimer. Each level gained
                                            // overwrites the result code with -7. If the book
                                            // levels nobody up, the code set just above (-6)
                                            // stays.
                                            while (screen.game.heroes[screen.blinkTimer].baseStats[15] >= screen.game.heroes[screen.blinkTimer].baseStats[16]) {
                                                screen.game.heroes[screen.blinkTimer].baseStats[14] += 1;
                                                screen.game.heroes[screen.blinkTimer].baseStats[15] -= screen.game.heroes[screen.blinkTimer].baseStats[16];
                                                screen.game.heroes[screen.blinkTimer].baseStats[16] = (short) ((screen.game.heroes[screen.blinkTimer].baseStats[14] * 5 - 2) * 10);
                                                screen.game.setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                                screen.game.bossState = -7;
                                                screen.game.heroes[screen.blinkTimer].applyBonuses();
                                                screen.game.heroes[screen.blinkTimer].computeFinalStats();
                                                screen.checkSetBonus((byte) screen.blinkTimer);
                                                if (screen.blinkTimer == 0) {
                                                    screen.upgradeEquip((byte) screen.game.heroes[screen.blinkTimer].baseStats[14]);
                                                }
                                            }
                                        } else if (screen.itemGrid[screen.listCursor + screen.listOffset][15] == -1) {
                                            screen.game.addStatBonus((byte) screen.blinkTimer);
                                            screen.game.effectValue = 0;
                                            screen.game.bossState = -6;
                                            screen.game.setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                        } else if (screen.itemGrid[screen.listCursor + screen.listOffset][15] == -2) {
                                            // From the bag, a party item (type -2) applies
                                            // addStatBonus to every party slot. In battle the same
                                            // item only reaches heroes whose ready flag is set.
                                            for (int heroIdx = 0; heroIdx < partySize; heroIdx += 1) {
                                                screen.game.addStatBonus((byte) heroIdx);
                                            }
                                            screen.game.bossState = -6;
                                            screen.game.setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                        }
                                        // One use is taken from the stack after any branch above,
                                        // even if no branch matched the item.
                                        if (screen.itemGrid[screen.listCursor + screen.listOffset][19] > 1) {
                                            screen.itemGrid[screen.listCursor + screen.listOffset][19] -= 1;
                                            break;
                                        }
                                        screen.clearSlot(screen.listCursor + screen.listOffset);
                                        screen.compactItems();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                switch (screen.detailMode) {
                                    case 0:
                                        screen.detailMode = 1;
                                        screen.filterByType();
                                        screen.game.setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, (lineHeight + 8) << 2);
                                        break;
                                    case 1:
                                        {
                                            HeroEquipScreen list = screen;
                                            // Only types 1 to 5 can be equipped. Confirming on any
                                            // other entry does nothing and stays in detail mode.
                                            if (list.filteredGrid[list.scrollRow + list.scrollCol][15] >= 1 && list.filteredGrid[list.scrollRow + list.scrollCol][15] <= 5) {
                                                int slot = list.detailTab;
                                                HeroEquipScreen equip = list;
                                                boolean found = false;
                                                equip.hintText = equip.filteredNames[equip.scrollRow + equip.scrollCol];
                                                for (int copyIndex = 0; copyIndex < 22; copyIndex += 1) {
                                                    equip.tempStats[copyIndex] = equip.filteredGrid[equip.scrollRow + equip.scrollCol][copyIndex];
                                                }
                                                // The worn copy is always a single item, whatever
                                                // the bag stack count was.
                                                equip.tempStats[19] = 1;
                                                if (HeroEquipScreen.isDragonBone(equip.hintText)) {
                                                    equip.equipHero = equip.selectedHero;
                                                }
                                                for (int searchIndex = 0; searchIndex < equip.itemNames.length; searchIndex += 1) {
                                                    // Names are matched with == here and below, so only
                                                    // the very String object stored in the list matches,
                                                    // not an equal copy.
                                                    if (equip.itemNames[searchIndex] != equip.hintText) continue;
                                                    equip.cursor = searchIndex;
                                                    equip.subtitle = equip.itemInfos[searchIndex];
                                                    equip.footer = equip.itemAttrs[searchIndex];
                                                    equip.caption = equip.itemSkills[searchIndex];
                                                    break;
                                                }
                                                // The bag loses one item before the old item is
                                                // returned. If the old item had the same name
                                                // object, it then stacks back onto this slot or
                                                // fills the first empty slot.
                                                if (equip.itemGrid[equip.cursor][19] == 1) {
                                                    equip.clearSlot(equip.cursor);
                                                } else if (equip.itemGrid[equip.cursor][19] > 1) {
                                                    equip.itemGrid[equip.cursor][19] -= 1;
                                                }
                                                // return the currently worn item to the bag and undo its skills
                                                if (equip.game.heroes[equip.selectedHero].titles[slot] != null) {
                                                    if (HeroEquipScreen.isDragonBone(equip.game.heroes[equip.selectedHero].titles[slot])) {
                                                        equip.equipHero = -1;
                                                    }
                                                    for (int spellIdx = 0; spellIdx < 3; spellIdx += 1) {
                                                        if (equip.game.heroes[equip.selectedHero].equipmentStats[slot][spellIdx + 16] > 0) {
                                                            // This undoes each skill granted by the item being
                                                            // removed, stored in equipment stats 16-18, by
                                                            // lowering its level on the hero by one.
                                                            byte heroSlot = equip.selectedHero;
                                                            byte skillId = (byte) equip.game.heroes[equip.selectedHero].equipmentStats[slot][spellIdx + 16];
                                                            HeroEquipScreen owner = equip;
                                                            for (int gIdx = 0; gIdx < owner.game.heroes[heroSlot].skillIds.length; gIdx += 1) {
                                                                if (owner.game.heroes[heroSlot].skillIds[gIdx] == skillId) {
                                                                    owner.game.heroes[heroSlot].skillLevels[gIdx] -= 1;
                                                                    // Skill ids below 8 with a use mark of 1 are not
                                                                    // dropped when their level falls to 0. They revert
                                                                    // to level 4 with their built-in name, so the hero
                                                                    // keeps them.
                                                                    if (skillId < 8 && owner.game.heroes[heroSlot].skillLevels[gIdx] <= 0
                                                                            && owner.game.heroes[heroSlot].skillUses[gIdx] == 1) {
                                                                        owner.game.heroes[heroSlot].skillLevels[gIdx] = 4;
                                                                        owner.game.heroes[heroSlot].skillUses[gIdx] = 0;
                                                                        String[] names = owner.game.heroes[heroSlot].skillLabels;
                                                                        int nameIdx = gIdx;
                                                                        String spellName;
                                                                        switch (skillId) {
                                                                            case 1:
                                                                                spellName = "雷电击";
                                                                                break;
                                                                            case 2:
                                                                                spellName = "火云气";
                                                                                break;
                                                                            case 3:
                                                                                spellName = "冰尖柱";
                                                                                break;
                                                                            case 4:
                                                                                spellName = "腐蚀气";
                                                                                break;
                                                                            case 5:
                                                                                spellName = "摄魂术";
                                                                                break;
                                                                            case 6:
                                                                                spellName = "魔法回复";
                                                                                break;
                                                                            case 7:
                                                                                spellName = "生命回复";
                                                                                break;
                                                                            default:
                                                                                spellName = "名称错误";
                                                                                break;
                                                                        }
                                                                        names[nameIdx] = spellName;
                                                                    }
                                                                    // Once a skill reaches level 0 it is removed and
                                                                    // every later entry shifts one place left. The loop
                                                                    // reads index shiftIdx + 1 up to 29, so these five
                                                                    // per-hero arrays need at least 30 entries. Vacated
                                                                    // tail slots are reset to id -1, level 1 and no
                                                                    // labels.
                                                                    if (owner.game.heroes[heroSlot].skillLevels[gIdx] == 0) {
                                                                        owner.game.heroes[heroSlot].skillIds[gIdx] = -1;
                                                                        owner.game.heroes[heroSlot].skillLabels[gIdx] = null;
                                                                        owner.game.heroes[heroSlot].itemLabels[gIdx] = null;
                                                                        for (int shiftIdx = gIdx; shiftIdx < 29; shiftIdx += 1) {
                                                                            owner.game.heroes[heroSlot].skillLabels[shiftIdx] = owner.game.heroes[heroSlot].skillLabels[shiftIdx + 1];
                                                                            owner.game.heroes[heroSlot].itemLabels[shiftIdx] = owner.game.heroes[heroSlot].itemLabels[shiftIdx + 1];
                                                                            owner.game.heroes[heroSlot].skillIds[shiftIdx] = owner.game.heroes[heroSlot].skillIds[shiftIdx + 1];
                                                                            owner.game.heroes[heroSlot].skillLevels[shiftIdx] = owner.game.heroes[heroSlot].skillLevels[shiftIdx + 1];
                                                                            owner.game.heroes[heroSlot].skillUses[shiftIdx] = owner.game.heroes[heroSlot].skillUses[shiftIdx + 1];
                                                                            owner.game.heroes[heroSlot].skillLabels[shiftIdx + 1] = null;
                                                                            owner.game.heroes[heroSlot].itemLabels[shiftIdx + 1] = null;
                                                                            owner.game.heroes[heroSlot].skillIds[shiftIdx + 1] = -1;
                                                                            owner.game.heroes[heroSlot].skillLevels[shiftIdx + 1] = 1;
                                                                            owner.game.heroes[heroSlot].skillUses[shiftIdx + 1] = 0;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            System.out.println(new StringBuffer("undo id=")
                                                                    .append(equip.game.heroes[equip.selectedHero].equipmentStats[slot][spellIdx + 16]).toString());
                                                        }
                                                    }
                                                    for (int itemIdx = 0; itemIdx < equip.itemNames.length; itemIdx += 1) {
                                                        // The returned item first joins an existing stack
                                                        // with the same name object. Otherwise it takes the
                                                        // first free bag slot with all 22 stats copied and a
                                                        // count of 1.
                                                        if (equip.itemNames[itemIdx] == equip.game.heroes[equip.selectedHero].titles[slot]) {
                                                            equip.itemGrid[itemIdx][19] += 1;
                                                            found = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!found) {
                                                        for (int itemIdx = 0; itemIdx < equip.itemNames.length; itemIdx += 1) {
                                                            if (equip.itemNames[itemIdx] == null) {
                                                                equip.itemNames[itemIdx] = equip.game.heroes[equip.selectedHero].titles[slot];
                                                                equip.itemInfos[itemIdx] = equip.game.heroes[equip.selectedHero].effectNames[slot];
                                                                equip.itemAttrs[itemIdx] = equip.game.heroes[equip.selectedHero].effectTexts[slot];
                                                                equip.itemSkills[itemIdx] = equip.game.heroes[equip.selectedHero].buffNames[slot];
                                                                for (int statIdx = 0; statIdx < 22; statIdx += 1) {
                                                                    equip.itemGrid[itemIdx][statIdx] = equip.game.heroes[equip.selectedHero].equipmentStats[slot][statIdx];
                                                                }
                                                                equip.itemGrid[itemIdx][19] = 1;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                // The new item's text and stats are written only
                                                // after the old item's skills were undone, so
                                                // granted skills never count twice for one slot.
                                                equip.game.heroes[equip.selectedHero].titles[slot] = equip.hintText;
                                                equip.game.heroes[equip.selectedHero].effectNames[slot] = equip.subtitle;
                                                equip.game.heroes[equip.selectedHero].effectTexts[slot] = equip.footer;
                                                equip.game.heroes[equip.selectedHero].buffNames[slot] = equip.caption;
                                                for (int statIdx = 0; statIdx < 22; statIdx += 1) {
                                                    equip.game.heroes[equip.selectedHero].equipmentStats[slot][statIdx] = equip.tempStats[statIdx];
                                                }
                                                for (int spellIdx = 0; spellIdx < 3; spellIdx += 1) {
                                                    if (equip.tempStats[spellIdx + 16] > 0) {
                                                        equip.addMagic(equip.selectedHero, (byte) equip.tempStats[spellIdx + 16]);
                                                    }
                                                }
                                                // Final stats are recomputed after both the removal
                                                // and the new grants. The filtered list is then
                                                // rebuilt, and the set bonus checked against the new
                                                // equipment.
                                                equip.game.heroes[equip.selectedHero].computeFinalStats();
                                                equip.filteredCount = 0;
                                                equip.filterByType();
                                                list.compactItems();
                                                list.checkSetBonus(list.selectedHero);
                                                list.scrollRow = 0;
                                                list.scrollCol = 0;
                                                list.filteredCount = 0;
                                                list.detailMode = 0;
                                                list.game.actionDone = false;
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                if (screen.systemPage == 2) {
                                    if (screen.game.settingsCursor == 0) {
                                        // soundOn is inverted: 0 means sound is playing and 1
                                        // means muted. Turning sound back on reloads the sound
                                        // data before playing.
                                        if (screen.game.soundOn == 0) {
                                            screen.game.soundOn = 1;
                                            screen.game.soundPlayer.stop();
                                            break;
                                        }
                                        if (screen.game.soundOn == 1) {
                                            screen.game.soundOn = 0;
                                            screen.game.soundPlayer.load(screen.game.assets.soundData);
                                            screen.game.soundPlayer.play();
                                        }
                                        break;
                                    }
                                    if (screen.game.settingsCursor == 1) {
                                        phase = 7;
                                        if (screen.game.soundOn == 0) {
                                            screen.game.soundPlayer.stop();
                                        }
                                        break;
                                    }
                                    if (screen.game.settingsCursor == 2) {
                                        // Role index cycles 0, 1, 2 and back to 0, and the scene
                                        // image is reloaded for the new value.
                                        if (screen.game.roleIndex == 0) {
                                            screen.game.roleIndex = 1;
                                        } else if (screen.game.roleIndex == 1) {
                                            screen.game.roleIndex = 2;
                                        } else if (screen.game.roleIndex == 2) {
                                            screen.game.roleIndex = 0;
                                        }
                                        screen.game.loadSceneImage();
                                        break;
                                    }
                                    if (screen.game.settingsCursor == 3) {
                                        screen.game.midlet.showMenu();
                                    }
                                    break;
                                }
                                // Only the save page (0) and the load page (1) get here, and
                                // loading requires a record at the selected slot.
                                if (screen.systemPage != 0 && screen.systemPage != 1 || screen.systemPage == 1 && !screen.game.saveData.hasRecord(screen.game.settingsCursor)) {
                                    break;
                                }
                                // An actionIndex of -1 means the confirm dialog was accepted. It
                                // is reset to 0 before saving or starting the load.
                                if (screen.game.actionIndex == -1) {
                                    screen.game.actionDone = false;
                                    screen.game.animTick = 0;
                                    screen.game.actionIndex = 0;
                                    if (screen.systemPage == 0) {
                                        screen.game.saveGame();
                                        break;
                                    }
                                    if (screen.systemPage == 1) {
                                        screen.game.battleActive = true;
                                        phase = 10;
                                    }
                                    break;
                                }
                                // First press shows the confirm panel, with battleOver used as its
                                // open flag. Next press with row 0 cancels, or with row 1 arms
                                // actionIndex = -1 for the following press.
                                if (!screen.game.battleOver) {
                                    screen.game.setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                    screen.game.battleOver = true;
                                    break;
                                }
                                if (screen.game.actionIndex == 0) {
                                    screen.game.actionDone = false;
                                    screen.game.battleOver = false;
                                    break;
                                }
                                if (screen.game.actionIndex == 1) {
                                    screen.game.actionDone = false;
                                    screen.game.battleOver = false;
                                    screen.game.actionIndex = -1;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 9:
                    // Main menu rows: 0 continues without battleActive, 1 opens loading (phase
                    // 14), 2 returns to the midlet menu, and 3 and 4 open phases 12 and 13.
                    if (selectedIndex == 0) {
                        battleActive = false;
                        phase = 10;
                        break;
                    }
                    if (selectedIndex == 2) {
                        midlet.showMenu();
                        break;
                    }
                    if (selectedIndex == 3) {
                        phase = 12;
                        break;
                    }
                    if (selectedIndex == 4) {
                        phase = 13;
                        break;
                    }
                    if (selectedIndex == 1) {
                        phase = 14;
                    }
                    break;
                case 14:
                    // The load menu asks for confirmation only when the chosen slot has a record.
                    // Otherwise it falls through to the actionIndex checks below.
                    if (saveData.hasRecord(settingsCursor) && !battleOver && actionIndex != -1) {
                        setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                        battleOver = true;
                        break;
                    }
                    if (actionIndex == 0 && battleOver) {
                        battleOver = false;
                        actionDone = false;
                        break;
                    }
                    if (actionIndex == 1 && battleOver) {
                        actionIndex = -1;
                        battleOver = false;
                        actionDone = false;
                        break;
                    }
                    // An armed confirm starts loading (phase 10 with battleActive set) and closes
                    // the menu.
                    if (actionIndex == -1) {
                        actionDone = false;
                        animTick = 0;
                        actionIndex = 0;
                        battleActive = true;
                        phase = 10;
                        closeMenu();
                    }
                    break;
                default:
                    break;
            }
        }
        // Key -6 answers the sound prompt in phase 5 with sound on (soundOn 0). Otherwise, while
        // not registered, it starts the worker or completes registration.
        if (keyCode == -6) {
            if (phase == 5) {
                soundOn = 0;
                phase = 7;
            } else if (!registered) {
                // InputHandler states 0 to 2 start a new Worker. State 3 completes registration,
                // moves to state 4 and writes record 1. Other states are ignored.
                if (InputHandler.state != 0 && InputHandler.state != 1 && InputHandler.state != 2) {
                    if (InputHandler.state == 3) {
                        registered = true;
                        InputHandler.state = 4;
                        saveRecord(1);
                    }
                } else {
                    new Worker(this).start();
                }
            }
        }
        if (keyCode == -7) {
            // Once comboCount reaches 20, key -7 resets the game and goes to phase 7 before the
            // phase-specific handling below runs.
            if (comboCount >= 20) {
                reset();
                if (soundOn == 0) {
                    soundPlayer.stop();
                }
                phase = 7;
            }
            switch (phase) {
                case 0:
                    if (!debugMode) {
                        // On the map, key -7 toggles loading. Closing it also drops three of the
                        // bag screen's images.
                        if (!loading) {
                            loading = true;
                            return;
                        }
                        loading = false;
                        HeroEquipScreen screen = bag;
                        screen.dialog = null;
                        screen.redCircle = null;
                        screen.boardWord = null;
                        return;
                    }
                    break;
                case 1:
                    switch (menuState) {
                        // Backing out of skill selection or targeting returns to the popup and
                        // clears any locked skill, so no mana is spent.
                        case 1:
                            menuState = 9;
                            fineY = 0;
                            fineX = 0;
                            heroes[activeHero].lockedSlots[activeLinkSlot] = -1;
                            break;
                        case 2:
                            menuState = 9;
                            return;
                        case 4:
                        case 13:
                            menuState = 9;
                            heroes[activeHero].lockedSlots[activeLinkSlot] = -1;
                            return;
                        default:
                            break;
                    }
                    return;
                case 3:
                    switch (bag.tab) {
                        case 0:
                            switch (bossState) {
                                case 0:
                                    phase = 0;
                                    bag.listBackground = null;
                                    bag.listOffset = 0;
                                    bag.listCursor = 0;
                                    return;
                                case 1:
                                    actionDone = false;
                                    bossState = 0;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 1:
                            switch (bag.detailMode) {
                                case 0:
                                    phase = 0;
                                    bag.listBackground = null;
                                    bag.slotImage = null;
                                    bag.frameImage = null;
                                    bag.headerImage = null;
                                    bag.detailTab = 0;
                                    bag.selectedHero = 0;
                                    return;
                                case 1:
                                    bag.scrollRow = 0;
                                    bag.scrollCol = 0;
                                    bag.filteredCount = 0;
                                    bag.detailMode = 0;
                                    actionDone = false;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 2:
                            {
                                phase = 0;
                                HeroEquipScreen screen = bag;
                                screen.headerImage = null;
                                screen.frameImage = null;
                                screen.slotImage = null;
                                screen.goodsImage = null;
                                screen.priceImage = null;
                                screen.counterImage = null;
                                screen.listBackground = null;
                                screen.shopImage = null;
                                bag.selectedHero = 0;
                                bag.shopPage = 1;
                                return;
                            }
                        case 3:
                            phase = 0;
                            bag.listBackground = null;
                            bag.slotImage = null;
                            bag.frameImage = null;
                            bag.headerImage = null;
                            bag.selectedHero = 0;
                            return;
                        case 4:
                            // With no confirm showing, back closes the system page. Otherwise it
                            // only cancels the confirm and resets the choice to row 0.
                            if (!battleOver && actionIndex != -1) {
                                phase = 0;
                                bag.listBackground = null;
                                bag.recordImage = null;
                                bag.frameImage = null;
                                bag.headerImage = null;
                                closeMenu();
                                break;
                            }
                            actionDone = false;
                            actionIndex = 0;
                            battleOver = false;
                            return;
                        default:
                            break;
                    }
                    break;
                case 4:
                    if (soundOn == 0) {
                        soundPlayer.stop();
                    }
                    bag.systemPage = 2;
                    phase = 7;
                    return;
                case 5:
                    // This check always holds inside case 5. Back on the sound prompt chooses
                    // muted (soundOn 1).
                    if (phase == 5) {
                        soundOn = 1;
                        phase = 7;
                        return;
                    }
                    break;
                case 8:
                    if (!registered) {
                        midlet.showMenu();
                        return;
                    }
                    break;
                case 12:
                    phase = 9;
                    backgroundImage = null;
                    cursorImage = null;
                    return;
                case 13:
                    phase = 9;
                    itemCursor = 0;
                    backgroundImage = null;
                    cursorImage = null;
                    iconImage = null;
                    return;
                case 14:
                    // Back first dismisses an open confirm panel, and only a second press leaves
                    // the load menu.
                    if (battleOver) {
                        battleOver = false;
                        actionIndex = 0;
                        actionDone = false;
                        return;
                    }
                    phase = 9;
                    backgroundImage = null;
                    cursorImage = null;
                    closeMenu();
                    return;
                default:
                    break;
            }
        }
    }
}
