import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle canvas: draws spell effects, steps through the victory results and detects a cleared
 * stage.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static int screenWidth;
    static int screenHeight;
    SoundPlayer soundPlayer;
    /**
     * Instance initializers run after static ones, so this reads partySize as 3; assigning
     * partySize later resizes neither this array nor frames.
     */
    Hero[] heroes = new Hero[partySize];
    private HeroEquipScreen bag;
    AssetLoader assets;
    ItemTable itemTable;
    public static byte partySize = 3;
    Random random;
    public static byte maxLevel = 30;
    public byte soundEnabled;
    public byte tickCounter;
    static int lineHeight;
    static boolean debugMode = false;
    private Image bgImage;

    private byte enemyCount;
    private int activeHero = 0;
    private static int cameraX;
    private static int cameraY;
    byte direction;
    private Image backgroundImage2;
    private Image hitIcons;
    private Image greenHitImage;
    private Image frameImage2;
    private Image cursorImage2;
    private int menuState = -1;
    byte fineY;
    boolean actionDone = false;
    int animTick2;
    private short panelX = 20;
    private short panelY = 30;
    private short panelWidth = 120;

    private Image fireballImage;
    private Image dikoSwordImage1;
    private Image dikoSwordImage2;
    private Image dikoSwordImage3;
    private Image earthImage;

    private Image skillImage1;
    private Image numberSprites;
    private Image skillImage3;
    private Image bloodSprite;

    private Image[] frames = new Image[partySize];
    private Image effectImage3;

    private int comboCount;

    private Image overlay;

    private int effectFrame3;
    private int[] effectOffsetX;
    private int[] effectOffsetY;
    private boolean effectActive3 = false;
    private static byte effectType2;
    private static byte effectParam;
    private static byte effectStage;

    private int dialogState;
    private byte resultTimer;

    private int expGained = 0;
    private int goldGained = 0;

    private boolean[] heroPanelFlags;
    private boolean levelUpShown;
    boolean autoMove;
    private byte cursor;
    private byte currentEnemy;
    private int battleMode;

    private Image glowImage;
    private Enemy[] enemies;

    /**
     * Draws one frame of spell effect types 1 to 5, with effectFrame3 as the frame clock;
     * effectOffsetX and effectOffsetY need a slot for heroIdx.
     */
    private void drawEffect(Image img, int x, int y, int heroIdx, byte type, byte stage, Graphics g) {
        int srcX = 0;
        // Non-zero screen types move drawings down 80 pixels: the fixed-position copies of types
        // 1, 4 and 5, and both stages of type 3.
        int crouchOffset = Device.screenType == 0 ? 0 : 80;

        switch (type) {
        case 1: {
            // Stage 0 draws one copy at x, y. The other stage draws up to five copies at fixed
            // positions, added as effectFrame3 passes 6, 10, 11 and 14.
            if (stage == 0) {
                if (effectFrame3 == 1) {
                    effectOffsetX[heroIdx] = -5;
                    effectOffsetY[heroIdx] = -5;
                }
                // srcX steps through 31-pixel cells; frames 7 to 13 stay on the third cell, and
                // frame 20 ends the effect.
                if (effectFrame3 <= 3) srcX = 0;
                else if (effectFrame3 <= 6) srcX = 31;
                else if (effectFrame3 <= 10) srcX = 62;
                else if (effectFrame3 <= 13) srcX = 62;
                else if (effectFrame3 <= 19) srcX = 93;
                else {
                    // Once the effect ends, nothing is drawn in this call.
                    effectActive3 = false;
                    clearSpellImages();
                }
                if (effectActive3)
                    g.drawRegion(img, srcX, 0, 31, 64, 0, x + effectOffsetX[heroIdx], y + effectOffsetY[heroIdx], 0);
            } else {
                if (effectFrame3 <= 3) srcX = 0;
                else if (effectFrame3 <= 6) srcX = 31;
                else if (effectFrame3 <= 10) srcX = 62;
                else if (effectFrame3 <= 13) srcX = 62;
                else if (effectFrame3 <= 19) srcX = 93;
                else {
                    effectActive3 = false;
                    clearSpellImages();
                }
                if (effectActive3) {
                    g.drawRegion(img, srcX, 0, 31, 64, 0, 21 + 19, 10 + crouchOffset, 0);
                    if (effectFrame3 > 6)
                        g.drawRegion(img, srcX, 0, 31, 64, 0, 21, 25 + crouchOffset, 0);
                    if (effectFrame3 > 10)
                        g.drawRegion(img, srcX, 0, 31, 64, 0, 21 + 17, 53 + crouchOffset, 0);
                    if (effectFrame3 > 11)
                        g.drawRegion(img, srcX, 0, 31, 64, 0, 8, 32 + 10 + crouchOffset, 0);
                    if (effectFrame3 > 14)
                        g.drawRegion(img, srcX, 0, 31, 64, 0, 5 + 21, 66 + 5 + crouchOffset, 0);
                }
            }
            break;
        }
        case 2: {
            if (stage == 0) {
                if (effectFrame3 == 1) {
                    effectOffsetX[heroIdx] = -30;
                    effectOffsetY[heroIdx] = -40;
                }
                // Offsets reset at frame 1 and move 3 right and 5 down on each of frames 1 to 8,
                // ending at (-6, 0); frame 31 ends the effect.
                if (effectFrame3 <= 8) {
                    effectOffsetX[heroIdx] += 3;
                    effectOffsetY[heroIdx] += 5;
                    srcX = 0;
                } else if (effectFrame3 <= 15) srcX = 37;
                else if (effectFrame3 <= 20) srcX = 74;
                else if (effectFrame3 <= 25) srcX = 111;
                else if (effectFrame3 <= 30) srcX = 148;
                else {
                    effectActive3 = false;
                    clearSpellImages();
                }
                if (effectActive3)
                    g.drawRegion(img, srcX, 0, 37, 37, 0, x + effectOffsetX[heroIdx], y + effectOffsetY[heroIdx], 0);
            } else {
                if (effectFrame3 == 1) {
                    effectOffsetX[heroIdx] = -30;
                    effectOffsetY[heroIdx] = -40;
                }
                if (effectFrame3 <= 8) {
                    effectOffsetX[heroIdx] += 3;
                    effectOffsetY[heroIdx] += 5;
                    srcX = 0;
                } else if (effectFrame3 <= 15) srcX = 37;
                else if (effectFrame3 <= 20) srcX = 74;
                else if (effectFrame3 <= 25) srcX = 111;
                else if (effectFrame3 <= 30) srcX = 148;
                else {
                    effectActive3 = false;
                    clearSpellImages();
                }
                // Four copies, each offset left or down from the first.
                if (effectActive3) {
                    g.drawRegion(img, srcX, 0, 37, 37, 0, x + effectOffsetX[heroIdx], y + effectOffsetY[heroIdx], 0);
                    g.drawRegion(img, srcX, 0, 37, 37, 0, x + effectOffsetX[heroIdx] - 20, y + effectOffsetY[heroIdx] + 30, 0);
                    g.drawRegion(img, srcX, 0, 37, 37, 0, x + effectOffsetX[heroIdx] - 10, y + effectOffsetY[heroIdx] + 35, 0);
                    g.drawRegion(img, srcX, 0, 37, 37, 0, x + effectOffsetX[heroIdx], y + effectOffsetY[heroIdx] + 45, 0);
                }
            }
            break;
        }
        case 3: {
            if (stage == 0) {
                if (effectFrame3 == 1) {
                    effectOffsetX[heroIdx] = -48;
                    effectOffsetY[heroIdx] = crouchOffset - 40;
                }
                // Offsets start at (-48, crouchOffset - 40) and move 6 each way on frames 1 to 6,
                // ending at (-12, crouchOffset - 4); frame 27 ends the effect.
                if (effectFrame3 <= 6) {
                    effectOffsetX[heroIdx] += 6;
                    effectOffsetY[heroIdx] += 6;
                    srcX = 0;
                } else if (effectFrame3 <= 11) srcX = 58;
                else if (effectFrame3 <= 19) srcX = 116;
                else if (effectFrame3 <= 21) srcX = 174;
                else if (effectFrame3 <= 26) srcX = 232;
                else {
                    effectActive3 = false;
                    clearSpellImages();
                }
                if (effectActive3)
                    g.drawRegion(img, srcX, 0, 58, 70, 0, x + effectOffsetX[heroIdx], y + effectOffsetY[heroIdx], 0);
            } else {
                if (effectFrame3 == 1) {
                    effectOffsetX[heroIdx] = -48;
                    effectOffsetY[heroIdx] = crouchOffset - 40;
                }
                if (effectFrame3 <= 6) {
                    effectOffsetX[heroIdx] += 6;
                    effectOffsetY[heroIdx] += 6;
                    srcX = 0;
                } else if (effectFrame3 <= 11) srcX = 58;
                else if (effectFrame3 <= 16) srcX = 116;
                else if (effectFrame3 <= 21) srcX = 174;
                else if (effectFrame3 <= 26) srcX = 232;
                else {
                    effectActive3 = false;
                    clearSpellImages();
                }
                if (effectActive3) {
                    g.drawRegion(img, srcX, 0, 58, 70, 0, 20 + effectOffsetX[heroIdx], 30 + effectOffsetY[heroIdx], 0);
                    g.drawRegion(img, srcX, 0, 58, 70, 0, 40 + effectOffsetX[heroIdx], 40 + effectOffsetY[heroIdx], 0);
                    g.drawRegion(img, srcX, 0, 58, 70, 0, 10 + effectOffsetX[heroIdx], 60 + effectOffsetY[heroIdx], 0);
                }
            }
            break;
        }
        case 4: {
            if (stage == 0) {
                if (effectFrame3 == 1) {
                    effectOffsetX[heroIdx] = 0;
                    effectOffsetY[heroIdx] = 0;
                }
                // Cells are 60 pixels wide. Frames 6 to 35 alternate between the second and third
                // cells every five frames, then the last two cells play; frame 46 ends it.
                if (effectFrame3 <= 5) srcX = 0;
                else if (effectFrame3 <= 10) srcX = 60;
                else if (effectFrame3 <= 15) srcX = 120;
                else if (effectFrame3 <= 20) srcX = 60;
                else if (effectFrame3 <= 25) srcX = 120;
                else if (effectFrame3 <= 30) srcX = 60;
                else if (effectFrame3 <= 35) srcX = 120;
                else if (effectFrame3 <= 40) srcX = 180;
                else if (effectFrame3 <= 45) srcX = 240;
                else {
                    effectActive3 = false;
                    clearSpellImages();
                }
                if (effectActive3)
                    g.drawRegion(img, srcX, 0, 60, 58, 0, x + effectOffsetX[heroIdx], y + effectOffsetY[heroIdx], 0);
            } else {
                if (effectFrame3 == 1) {
                    effectOffsetX[heroIdx] = 0;
                    effectOffsetY[heroIdx] = crouchOffset;
                }
                if (effectFrame3 <= 5) srcX = 0;
                else if (effectFrame3 <= 10) srcX = 60;
                else if (effectFrame3 <= 15) srcX = 120;
                else if (effectFrame3 <= 20) srcX = 60;
                else if (effectFrame3 <= 25) srcX = 120;
                else if (effectFrame3 <= 30) srcX = 60;
                else if (effectFrame3 <= 35) srcX = 120;
                else if (effectFrame3 <= 40) srcX = 180;
                else if (effectFrame3 <= 45) srcX = 240;
                else {
                    effectActive3 = false;
                    clearSpellImages();
                }
                if (effectActive3) {
                    // The two outer copies appear only after frame 20.
                    if (effectFrame3 > 20) {
                        g.drawRegion(img, srcX, 0, 60, 58, 0, effectOffsetX[heroIdx], 30 + effectOffsetY[heroIdx], 0);
                        g.drawRegion(img, srcX, 0, 60, 58, 0, effectOffsetX[heroIdx], 70 + effectOffsetY[heroIdx], 0);
                    }
                    g.drawRegion(img, srcX, 0, 60, 58, 0, 20 + effectOffsetX[heroIdx], 50 + effectOffsetY[heroIdx], 0);
                }
            }
            break;
        }
        case 5: {
            if (stage == 0) {
                if (effectFrame3 == 1) {
                    effectOffsetX[heroIdx] = 0;
                    effectOffsetY[heroIdx] = 0;
                    if (overlay == null) {
                        // If loading fails, only the message is printed, and frames 21 to 60 draw
                        // nothing.
                        try {
                            overlay = Image.createImage("/spell/sleep1.png");
                        } catch (IOException e) {
                            System.out.println("sleep1 img error");
                        }
                    }
                }
                // Frames 1 to 20 use 39-pixel cells of img; frames 21 to 60 use 32-pixel cells of
                // overlay, which is loaded on frame 1 and dropped at frame 61. Each later phase
                // shifts the local x and y by a fixed amount, so shifts do not build up between
                // calls.
                if (effectFrame3 <= 5) srcX = 0;
                else if (effectFrame3 <= 10) srcX = 39;
                else if (effectFrame3 <= 15) srcX = 78;
                else if (effectFrame3 <= 20) srcX = 39;
                else if (effectFrame3 <= 25) {
                    srcX = 0;
                    x += 4;
                    y -= 8;
                } else if (effectFrame3 <= 30) {
                    srcX = 32;
                    x += 20;
                    y -= 25;
                } else if (effectFrame3 <= 35) {
                    srcX = 64;
                    x += 23;
                    y -= 32;
                } else if (effectFrame3 <= 40) {
                    srcX = 96;
                    x += 32;
                    y -= 37;
                } else if (effectFrame3 <= 45) {
                    srcX = 64;
                    x += 23;
                    y -= 32;
                } else if (effectFrame3 <= 50) {
                    srcX = 96;
                    x += 32;
                    y -= 37;
                } else if (effectFrame3 <= 55) {
                    srcX = 64;
                    x += 23;
                    y -= 32;
                } else if (effectFrame3 <= 60) {
                    srcX = 96;
                    x += 32;
                    y -= 37;
                } else {
                    effectActive3 = false;
                    clearSpellImages();
                    overlay = null;
                }
                if (effectFrame3 <= 20 && effectActive3 && img != null)
                    g.drawRegion(img, srcX, 0, 39, 39, 0, x + effectOffsetX[heroIdx], y + effectOffsetY[heroIdx], 0);
                else if (effectFrame3 <= 60 && effectActive3 && overlay != null)
                    g.drawRegion(overlay, srcX, 0, 32, 32, 0, x + effectOffsetX[heroIdx], y + effectOffsetY[heroIdx], 0);
            } else {
                if (effectFrame3 == 1) {
                    effectOffsetX[heroIdx] = 0;
                    effectOffsetY[heroIdx] = 0;
                    if (overlay == null) {
                        try {
                            overlay = Image.createImage("/spell/sleep1.png");
                        } catch (IOException e) {
                            System.out.println("sleep1 img error");
                        }
                    }
                }
                if (effectFrame3 <= 5) srcX = 0;
                else if (effectFrame3 <= 10) srcX = 39;
                else if (effectFrame3 <= 15) srcX = 78;
                else if (effectFrame3 <= 20) srcX = 39;
                else if (effectFrame3 <= 25) srcX = 0;
                else if (effectFrame3 <= 30) srcX = 32;
                else if (effectFrame3 <= 35) srcX = 64;
                else if (effectFrame3 <= 40) srcX = 96;
                else if (effectFrame3 <= 45) srcX = 64;
                else if (effectFrame3 <= 50) srcX = 96;
                else if (effectFrame3 <= 55) srcX = 64;
                else if (effectFrame3 <= 60) srcX = 96;
                else {
                    effectActive3 = false;
                    clearSpellImages();
                    overlay = null;
                }
                // three copies at fixed screen positions, independent of x and y
                if (effectFrame3 <= 20 && effectActive3 && img != null)
                    g.drawRegion(img, srcX, 0, 39, 39, 0, 35 + effectOffsetX[heroIdx], 50 + effectOffsetY[heroIdx] + crouchOffset, 0);
                else if (effectFrame3 <= 60 && effectActive3 && overlay != null)
                    g.drawRegion(overlay, srcX, 0, 32, 32, 0, 35 + effectOffsetX[heroIdx], 50 + effectOffsetY[heroIdx] + crouchOffset, 0);
                if (effectFrame3 <= 20 && effectActive3 && img != null)
                    g.drawRegion(img, srcX, 0, 39, 39, 0, 35 + effectOffsetX[heroIdx], 20 + effectOffsetY[heroIdx] + crouchOffset, 0);
                else if (effectFrame3 <= 60 && effectActive3 && overlay != null)
                    g.drawRegion(overlay, srcX, 0, 32, 32, 0, 35 + effectOffsetX[heroIdx], 20 + effectOffsetY[heroIdx] + crouchOffset, 0);
                if (effectFrame3 <= 20 && effectActive3 && img != null)
                    g.drawRegion(img, srcX, 0, 39, 39, 0, 35 + effectOffsetX[heroIdx], 70 + effectOffsetY[heroIdx] + crouchOffset, 0);
                else if (effectFrame3 <= 60 && effectActive3 && overlay != null)
                    g.drawRegion(overlay, srcX, 0, 32, 32, 0, 35 + effectOffsetX[heroIdx], 70 + effectOffsetY[heroIdx] + crouchOffset, 0);
            }
            break;
        }
        // Unknown types draw nothing.
        default:
            return;
        }
    }

    private void startEffect(byte heroIdx, byte type, byte duration) {
        effectActive3 = true;
        // The first argument goes into effectType2, which drawEffects switches on; the second
        // becomes effectParam, and the stage always starts at 1.
        effectType2 = heroIdx;
        effectParam = type;
        effectStage = 1;
        // Frame restarts at 0 and drawEffects increments before drawing, so the first drawn frame
        // is 1, the frame on which drawEffect resets its per-hero offsets.
        effectFrame3 = 0;
    }

    private void drawEffects(Graphics g) {
        // Effects are clipped to the top 150 pixels; the full-screen clip is restored afterwards.
        g.setClip(0, 0, screenWidth, 150);
        if (effectActive3) {
            effectFrame3++;
            switch (effectType2) {
            case 0:
                // Cases 1 to 4 pass the same cell widths and heights that drawEffect uses for
                // those types.
                drawSpellIcons((byte) 0, (byte) 0, (byte) 0, effectParam, effectStage, g);
                break;
            case 1:
                drawSpellIcons((byte) 1, (byte) 31, (byte) 64, effectParam, effectStage, g);
                break;
            case 2:
                drawSpellIcons((byte) 2, (byte) 37, (byte) 37, effectParam, effectStage, g);
                break;
            case 3:
                drawSpellIcons((byte) 3, (byte) 58, (byte) 70, effectParam, effectStage, g);
                break;
            case 4:
                drawSpellIcons((byte) 4, (byte) 60, (byte) 58, effectParam, effectStage, g);
                break;
            case 5:
                drawSpellIcons((byte) 5, (byte) 38, (byte) 38, effectParam, effectStage, g);
                break;
            default:
                break;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Returns battle state to its start and releases enemies and battle images; every hero must be
     * non-null.
     */
    private void reset() {
        menuState = -1;
        battleMode = 4;
        activeHero = 0;
        cursor = 0;
        comboCount = 0;
        currentEnemy = 0;
        for (int i = 0; i < partySize; i++) {
            // ~99 is -100 and ~0 is -1.
            heroes[i].upperBound = ~99;
            heroes[i].lowerBound = ~99;
            for (int j = 0; j < 2; j++) {
                heroes[i].lockedSlots[j] = ~0;
            }
        }
        for (int i = 0; i < partySize; i++) {
            resetHeroState((byte) i, (byte) 1);
        }
        // Only the first enemyCount slots are cleared.
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i] != null) {
                enemies[i] = null;
            }
        }
        effectImage3 = null;
        backgroundImage2 = null;
        greenHitImage = null;
        hitIcons = null;
        frameImage2 = null;
        cursorImage2 = null;
        skillImage1 = null;
        numberSprites = null;
        skillImage3 = null;
        bloodSprite = null;
        // Fixed indices 0 to 2 assume partySize is 3.
        frames[0] = null;
        frames[1] = null;
        frames[2] = null;
        fireballImage = null;
        dikoSwordImage1 = null;
        dikoSwordImage2 = null;
        dikoSwordImage3 = null;
        earthImage = null;
        glowImage = null;
        bgImage = null;
        for (int i = 0; i < partySize; i++) {
            heroes[i].avatarImage = null;
        }
        // Dropping the image references lets their memory be reclaimed; System.gc only requests a
        // collection.
        System.gc();
    }

    /**
     * Stores the panel geometry that drawResult centres its text on once animTick2 reaches the
     * width.
     */
    final void setResultPanel(int x, int y, int width, int anim) {
        actionDone = true;
        panelX = (short) x;
        panelY = (short) y;
        panelWidth = (short) width;
    }

    // After a 40-frame pause, steps through the gold, experience and level-up messages.
    private void drawResult(Graphics g) {
        if (resultTimer < 40) {
            // Music starts on the second timer frame, and only while soundEnabled is 0.
            if (soundEnabled == 0 && resultTimer == 1) {
                soundPlayer.stop();
                soundPlayer.load("/sound/win.mid");
                soundPlayer.setLoopCount(1);
                soundPlayer.play();
            }
            resultTimer++;
            return;
        }
        switch (dialogState) {
        case 0:
            break;
        case 1: {
            // The sum is taken while goldGained is 0; if every reward is 0, the block repeats each
            // frame and adds nothing.
            if (goldGained == 0) {
                for (int i = 0; i < enemyCount; i++) {
                    goldGained += enemies[i].reward;
                }
                bag.gold += goldGained;
                if (bag.gold > 999) {
                    bag.gold = 999;
                }
                // The panel spans the screen less 20 pixels each side, e.g. 200 wide on a
                // 240-pixel screen, centred on a third of the height.
                setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
            }
            // Text appears only once animTick2 reaches the panel width; anchor 17 is HCENTER |
            // TOP.
            if (animTick2 >= panelWidth) {
                g.setColor(255, 253, 176);
                g.drawString("\u91d1\u94b1\u83b7\u5f97" + goldGained, panelX + panelWidth / 2,
                        screenHeight / 3 + 2 - lineHeight / 2, 17);
            }
            break;
        }
        case 2: {
            if (expGained == 0) {
                for (int i = 0; i < enemyCount; i++) {
                    expGained += enemies[i].reward;
                }
            }
            if (animTick2 >= panelWidth) {
                g.setColor(255, 253, 176);
                g.drawString("\u7ecf\u9a8c\u83b7\u5f97" + expGained, panelX + panelWidth / 2, panelY + 2, 17);
            }
            break;
        }
        case 3: {
            for (int i = 0; i < partySize; i++) {
                if (heroes[i].ready) {
                    // Heroes already at maxLevel gain no experience, but a stored surplus can
                    // still raise them in the loop below.
                    if (heroes[i].baseStats[14] < maxLevel) {
                        heroes[i].baseStats[15] += expGained;
                    }
                    // each level needs twice the experience of the previous one
                    while (heroes[i].baseStats[15] >= heroes[i].baseStats[16]) {
                        // Example: a threshold of 100 and 250 experience give one level, leaving
                        // 150 against a new threshold of 200, so the loop stops. Several levels
                        // can be gained in one pass.
                        heroes[i].baseStats[14]++;
                        heroes[i].baseStats[15] -= heroes[i].baseStats[16];
                        heroes[i].baseStats[16] = (short) (heroes[i].baseStats[16] << 1);
                        heroPanelFlags[i] = true;
                        // Only hero 0 sets levelUpShown and passes its new level to upgradeEquip.
                        if (i == 0) {
                            levelUpShown = true;
                            bag.upgradeEquip((byte) heroes[i].baseStats[14]);
                        }
                        heroes[i].applyBonuses();
                        heroes[i].computeFinalStats();
                        bag.checkSetBonus((byte) i);
                    }
                }
            }
            // All level-ups are settled in one frame before state 4 shows the messages.
            dialogState = 4;
            break;
        }
        case 4: {
            // Indices 0 to 2 below assume a party of three. With no panel flag set, the loop calls
            // beginFade(2) at hero 0. While any flag is set, unflagged heroes are skipped and the
            // state stays 4. The plain level message stops at the first flagged hero.
            for (int i = 0; i < partySize; i++) {
                if (autoMove && heroPanelFlags[i]) {
                    if (animTick2 >= panelWidth) {
                        g.setColor(255, 253, 176);
                        String weaponName = "\u7ec3\u6210" + HeroEquipScreen.dragonWeaponName((byte) heroes[0].baseStats[14]);
                        g.drawString(weaponName, panelX + panelWidth / 2, panelY + 2, 17);
                    }
                } else if (levelUpShown && heroPanelFlags[i]) {
                    if (animTick2 >= panelWidth) {
                        g.setColor(255, 253, 176);
                        String weaponName = HeroEquipScreen.dragonWeaponName((byte) heroes[0].baseStats[14]) + "\u53d8\u5f3a\u4e86";
                        g.drawString(weaponName, panelX + panelWidth / 2, panelY + 2, 17);
                    }
                } else if (heroPanelFlags[i]) {
                    if (animTick2 >= panelWidth) {
                        g.setColor(255, 253, 176);
                        String weaponName = heroes[i].roleName + "\u4e0a\u5347\u5230" + heroes[i].finalStats[14] + "\u7ea7";
                        g.drawString(weaponName, panelX + panelWidth / 2, panelY + 2, 17);
                    }
                    break;
                } else if (heroPanelFlags[0] || heroPanelFlags[1] || heroPanelFlags[2]) {
                    continue;
                } else {
                    beginFade((byte) 2);
                    break;
                }
            }
            break;
        }
        default:
            break;
        }
    }

    // True once no enemy is left alive; then stores the player's map position.
    private boolean isStageCleared() {
        byte aliveCount = 0;
        // Reads enemies 0 to enemyCount - 1; reset nulls these, so this must not run again until
        // enemies are refilled.
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].alive) {
                aliveCount++;
            }
        }
        if (aliveCount == 0) {
            if (!debugMode) {
                itemTable.markCleared(assets.stageId);
            }
            ItemTable.playerX = heroes[0].sprite.getX() + cameraX;
            ItemTable.playerY = heroes[0].sprite.getY() + cameraY;
            return true;
        }
        return false;
    }
}
