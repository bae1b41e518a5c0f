import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int screenWidth;
    private Camera camera;
    Hero[] heroes = new Hero[partySize];
    private HeroEquipScreen bag;
    public byte roleIndex;
    static boolean debugMode = false;
    private Image background2;
    int frameCount2;
    private boolean keyUp;
    private boolean downHeld;
    private boolean keyLeft;
    private boolean keyRight;
    private byte actionStep = 0;
    private static int cameraX;
    private static int cameraY;
    private Graphics bufferGraphics;
    /**
     * Pixel shift of the buffer inside the current tile, kept between -16 and 0 while the tile
     * bounds allow.
     */
    private int offsetX;
    private int offsetY2;
    int animTick2;

    // Applies the first non-zero stat of the selected item to the hero, then clamps that stat.
    final void addStatBonus(byte statIndex) {
        for (int i = 0; i < 22; i++) {
            if (bag.itemGrid[bag.pageStart + bag.listCursor][i] != 0) {
                // Only the first non-zero column is applied, since every path below returns.
                // frameCount2 keeps the amount added.
                frameCount2 = bag.itemGrid[bag.pageStart + bag.listCursor][i];
                heroes[statIndex].finalStats[i] += bag.itemGrid[bag.pageStart + bag.listCursor][i];
                byte stat = (byte) i;
                byte hero = statIndex;
                GameCanvas canvas = this;
                // Stat 5 is capped by stat 6 and stat 7 by stat 8. Stats 6 and 8 get the 999 cap,
                // stats 10 to 13 cap at 75, and 14 to 21 have no cap. For example, stat 5 at 90
                // plus 20, with stat 6 at 100, ends at 100.
                if (stat == 5) {
                    if (canvas.heroes[hero].finalStats[stat] > canvas.heroes[hero].finalStats[6]) {
                        canvas.heroes[hero].finalStats[stat] = canvas.heroes[hero].finalStats[6];
                        return;
                    }
                } else if (stat == 7) {
                    if (canvas.heroes[hero].finalStats[stat] > canvas.heroes[hero].finalStats[8]) {
                        canvas.heroes[hero].finalStats[stat] = canvas.heroes[hero].finalStats[8];
                        return;
                    }
                } else if (stat >= 0 && stat <= 9) {
                    if (canvas.heroes[hero].finalStats[stat] > 999) {
                        canvas.heroes[hero].finalStats[stat] = 999;
                        return;
                    }
                } else if (stat >= 10 && stat <= 13) {
                    if (canvas.heroes[hero].finalStats[stat] > 75) {
                        canvas.heroes[hero].finalStats[stat] = 75;
                    }
                }
                return;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        keyUp = false;
        downHeld = false;
        keyLeft = false;
        keyRight = false;
        // Any release clears all four direction flags. Action steps 1 to 4 end here and give hero
        // 0 a matching animation, except in debug mode.
        if (actionStep != 0 && !debugMode) {
            switch (actionStep) {
                case 1:
                    actionStep = 0;
                    heroes[0].sprite.setAnimation(heroes[0].guardFrames);
                    return;
                case 2:
                    actionStep = 0;
                    heroes[0].sprite.setAnimation(heroes[0].frameSizes);
                    return;
                case 3:
                    actionStep = 0;
                    heroes[0].sprite.setAnimation(heroes[0].frameDurations);
                    return;
                case 4:
                    actionStep = 0;
                    heroes[0].sprite.setAnimation(heroes[0].attackFrames);
                    return;
                default:
                    return;
            }
        }
    }

    // Scrolls the map buffer by 4 pixels; a new 16-pixel tile edge is drawn when one is crossed.
    private void scrollMap(byte direction) {
        switch (direction) {
            case -4:
                // Moving toward higher tileX, offsetX runs 0, -4, -8, -12, -16. At -16 the tile
                // advances, the buffer shifts 16 pixels left and edge 2 is redrawn, so four calls
                // cross one tile. This first check catches the -16 a leftward step leaves behind,
                // so reversing advances the tile before scrolling on.
                if (offsetX == -16 && camera.tileX < camera.mapCols - camera.viewCols) {
                    offsetX = 0;
                    camera.tileX++;
                    bufferGraphics.copyArea(0, 0, background2.getWidth(), background2.getHeight(), -16, 0, 0);
                    camera.redrawEdge(2, bufferGraphics);
                }
                // cameraX moves 4 pixels on every call, even when the tile bound stops the buffer
                // from shifting.
                cameraX += 4;
                offsetX -= 4;
                if (offsetX % 16 == 0 && camera.tileX < camera.mapCols - camera.viewCols) {
                    offsetX = 0;
                    camera.tileX++;
                    bufferGraphics.copyArea(0, 0, background2.getWidth(), background2.getHeight(), -16, 0, 0);
                    camera.redrawEdge(2, bufferGraphics);
                    return;
                }
                return;
            case -3:
                // This mirrors case -4. At offset 0 the tile steps back, the buffer shifts 16
                // right and edge 1 is redrawn. offsetX then climbs -12, -8, -4, 0, and reaching 0
                // steps back again, leaving -16.
                if (offsetX == 0 && camera.tileX > 0) {
                    offsetX = -16;
                    camera.tileX--;
                    bufferGraphics.copyArea(0, 0, background2.getWidth(), background2.getHeight(), 16, 0, 0);
                    camera.redrawEdge(1, bufferGraphics);
                }
                cameraX -= 4;
                offsetX += 4;
                if (offsetX % 16 == 0 && camera.tileX > 0) {
                    offsetX = -16;
                    camera.tileX--;
                    bufferGraphics.copyArea(0, 0, background2.getWidth(), background2.getHeight(), 16, 0, 0);
                    camera.redrawEdge(1, bufferGraphics);
                    return;
                }
                return;
            case -2:
                // Vertical scrolling uses the same scheme on tileY and offsetY2. Case -2 shifts
                // the buffer up and redraws edge 4, and case -1 shifts it down and redraws edge 3.
                if (offsetY2 == -16 && camera.tileY < camera.mapRows - camera.viewRows) {
                    offsetY2 = 0;
                    camera.tileY++;
                    bufferGraphics.copyArea(0, 0, background2.getWidth(), background2.getHeight(), 0, -16, 0);
                    camera.redrawEdge(4, bufferGraphics);
                }
                cameraY += 4;
                offsetY2 -= 4;
                if (offsetY2 % 16 == 0 && camera.tileY < camera.mapRows - camera.viewRows) {
                    offsetY2 = 0;
                    camera.tileY++;
                    bufferGraphics.copyArea(0, 0, background2.getWidth(), background2.getHeight(), 0, -16, 0);
                    camera.redrawEdge(4, bufferGraphics);
                    return;
                }
                return;
            case -1:
                if (offsetY2 == 0 && camera.tileY > 0) {
                    offsetY2 = -16;
                    camera.tileY--;
                    bufferGraphics.copyArea(0, 0, background2.getWidth(), background2.getHeight(), 0, 16, 0);
                    camera.redrawEdge(3, bufferGraphics);
                }
                cameraY -= 4;
                offsetY2 += 4;
                if (offsetY2 % 16 == 0 && camera.tileY > 0) {
                    offsetY2 = -16;
                    camera.tileY--;
                    bufferGraphics.copyArea(0, 0, background2.getWidth(), background2.getHeight(), 0, 16, 0);
                    camera.redrawEdge(3, bufferGraphics);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
