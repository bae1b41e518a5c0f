import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   static int   screenWidth;
   static int   screenHeight;
   private Camera camera;
   /**
    * partySize is static and already 3 when this runs, so the array always has 3 slots; changing
    * partySize later does not resize it.
    */
   Hero[] heroes = new Hero[this.partySize];
   private HeroEquipScreen equipScreen;
   private CursorAnimator dialog;
   AssetLoader assets;
   private Marker[] markers;
   private Effect[] effectSprites;
   LegendMidlet midlet;
   GameData gameData2;
   ItemTable itemTable;
   static byte mode;
   public static byte partySize = 3;
  static byte subMode;
   Random random;
   public byte roleIndex;
   static int lineHeight;
   private int activeHero = 0;
   private static int cameraX;
   private static int cameraY;
   private int lastAction;
   private int shakeOffset;
   private int scriptLine = 0;
   private int effectTick;
   private byte effectTarget;
   private byte effectIndex;
   private Image effectImage;
   private String effectKey;
   private String effectKind;
   private boolean effectActive2;
   private boolean shaking;
   private int shakeAmount;
   private int panelRows;
   int panelWidth;
   private short panelX = 20;
   private short panelY = 30;
   short anchorY;
   private Enemy[] enemies;

private void drawVisibilityEffect(Graphics g) {
      if(this.effectImage == null) {
         try {
            this.effectImage = Image.createImage("/vis.png");
         } catch (IOException e) {
            System.out.println("imgVis load error");
         }
      }

      // on the first frame, find whether the key names a hero (1) or an effect sprite (2)
      if(this.effectTick == 0) {
         // The effect-sprite search runs after this one, so a key matching both a hero and a
         // sprite ends up targeting the sprite. If nothing matches, effectTarget and effectIndex
         // keep their previous values.
         for(int i = 0; i < partySize; ++i) {
            if(this.effectKey.equals(this.heroes[i].roleName)) {
               this.effectTarget = 1;
               this.effectIndex = (byte)i;
               break;
            }
         }

         for(int i = 0; i < 10; ++i) {
            if(this.effectSprites[i] != null && this.effectKey.equals(this.effectSprites[i].name)) {
               this.effectTarget = 2;
               this.effectIndex = (byte)i;
               break;
            }
         }
      }

      // Incremented before the phase checks, so the first frame is tick 1. Ticks 1-4 and 10-14
      // draw the low frame, 5-9 draw the raised frame, and tick 15 finishes the effect.
      ++this.effectTick;
      if(this.effectTarget == 2) {
         // width/2 - 3 roughly centres the 7-pixel-wide frame. For example, width 20 gives x + 7,
         // so the frame covers x+7 to x+14.
         int x = this.effectSprites[this.effectIndex].x + this.effectSprites[this.effectIndex].width / 2 - 3 - cameraX;
         int y = this.effectSprites[this.effectIndex].y + this.effectSprites[this.effectIndex].height - 12 - cameraY;
         if(this.effectKind.equals("消失")) {
            this.effectSprites[this.effectIndex].visible = false;
         }

         if(this.effectTick < 5) {
            g.drawRegion(this.effectImage, 0, 0, 7, 12, 0, x, y - 12, 0);
            g.setClip(x, y, 7, 12);
            g.drawRegion(this.effectImage, 0, 0, 7, 12, 2, x - 7, y, 0);
            // Restore the full-screen clip so later drawing this frame is not cut to the 7x12 box.
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
         }
         if(this.effectTick < 10) {
            g.drawRegion(this.effectImage, 7, 0, 7, 12, 0, x, y - 30, 0);
            return;
         }
         if(this.effectTick < 15) {
            g.drawRegion(this.effectImage, 0, 0, 7, 12, 0, x, y - 12, 0);
            g.setClip(x, y, 7, 12);
            g.drawRegion(this.effectImage, 0, 0, 7, 12, 2, x - 7, y, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
         }
         if(this.effectKind.equals("出现")) {
            this.effectSprites[this.effectIndex].visible = true;
         } else if(this.effectKind.equals("消失")) {
            this.effectSprites[this.effectIndex].visible = false;
         }

         // Clear the state before advanceTurn, because the next script line may start another
         // effect.
         this.effectTick = 0;
         this.effectActive2 = false;
         this.advanceTurn();
         return;
      }

      int x = this.heroes[this.effectIndex].sprite.getX() + 10 - 3;
      int y = this.heroes[this.effectIndex].sprite.getY() + 30 - 12;
      if(this.effectKind.equals("消失")) {
         this.heroes[this.effectIndex].sprite.setVisible(false);
      }

      if(this.effectTick < 5) {
         g.drawRegion(this.effectImage, 0, 0, 7, 12, 0, x, y - 12, 0);
         g.setClip(x, y, 7, 12);
         g.drawRegion(this.effectImage, 0, 0, 7, 12, 2, x - 7, y, 0);
         g.setClip(0, 0, screenWidth, screenHeight);
         return;
      }
      if(this.effectTick < 10) {
         g.drawRegion(this.effectImage, 7, 0, 7, 12, 0, x, y - 30, 0);
         return;
      }
      if(this.effectTick < 15) {
         g.drawRegion(this.effectImage, 0, 0, 7, 12, 0, x, y - 12, 0);
         g.setClip(x, y, 7, 12);
         g.drawRegion(this.effectImage, 0, 0, 7, 12, 2, x - 7, y, 0);
         g.setClip(0, 0, screenWidth, screenHeight);
         return;
      }
      if(this.effectKind.equals("出现")) {
         this.heroes[this.effectIndex].sprite.setVisible(true);
      } else if(this.effectKind.equals("消失")) {
         this.heroes[this.effectIndex].sprite.setVisible(false);
      }

      this.effectTick = 0;
      this.effectActive2 = false;
      this.advanceTurn();
   }

   private void updateShake(Graphics g) {
      if(this.shaking) {
         if(this.shakeAmount > 0) {
            // alternate the shift direction every frame
            if(this.shakeAmount % 2 == 0) {
               this.shakeOffset += 2;

               for(int i = 0; i < 10; ++i) {
                  if(this.effectSprites[i] != null) {
                     this.effectSprites[i].move(2, 0);
                  }
               }

               for(int i = 0; i < partySize; ++i) {
                  this.heroes[i].sprite.move(2, 0);
               }
            } else {
               this.shakeOffset -= 2;

               for(int i = 0; i < 10; ++i) {
                  if(this.effectSprites[i] != null) {
                     this.effectSprites[i].move(-2, 0);
                  }
               }

               for(int i = 0; i < partySize; ++i) {
                  this.heroes[i].sprite.move(-2, 0);
               }
            }

            if(this.shakeAmount <= 20) {
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
            }

            if(this.shakeAmount == 20) {
               // Fires once, at 20, so the script continues while the shake is still running. If a
               // shake starts below 20, the turn is never advanced here.
               this.advanceTurn();
            }

            this.shakeAmount--;
            return;
         }
         this.shakeAmount = 0;
         this.shaking = false;
      }

   }

   private void loadPattern(String itemName, int count) {
	   short[] stats = new short[22];
	      short index = (short) this.findTypeIndex(itemName);

	      for (int i = 0; i <= 13; ++i) {
	         stats[i] = this.itemTable.stats[index][i + 1];
	      }

	      // Columns 15, 16, 17 and 0 go to slots 14, 15, 21 and 20; slots 16-19 stay 0.
	      stats[14] = this.itemTable.stats[index][15];
	      stats[15] = this.itemTable.stats[index][16];
	      stats[21] = this.itemTable.stats[index][17];
	      stats[20] = this.itemTable.stats[index][0];
	      this.equipScreen.addItem(itemName, this.itemTable.names[index][1], stats, (short) count);
	      
   }

   private int findTypeIndex(String itemName) {
   for(int i = 0; i < 350; ++i) {
         if(this.itemTable.names[i][0] != null && this.itemTable.names[i][0].equals(itemName)) {
            return i;
         }
      }

      // 0 also means not found, so an unknown name reads row 0's data.
      return 0;
   }

   private void advanceTurn() {
      // Stops at the last line, so calls made there do not run any script line.
      if(this.scriptLine < this.assets.scriptLength - 1) {
         ++this.scriptLine;
         this.runScript();
      }

   }

   private void drawAndCollide(Graphics g) {
      for(int m = 0; m < 110; ++m) {
         if(this.markers[m] != null) {
            for(int i = 0; i < 10; ++i) {
               if(this.effectSprites[i] != null) {
                  Effect effect = this.effectSprites[i];
                  int markerX = this.markers[m].x;
                  int markerY = this.markers[m].y;
                  int markerWidth = this.markers[m].width;
                  int markerHeight = this.markers[m].height;
                  // Edges are inclusive, so touching counts as overlap. The push compares left
                  // edges only; equal x moves nothing.
                  if((effect.y + effect.height >= markerY && effect.y <= markerY + markerHeight && effect.x + effect.width >= markerX && effect.x <= markerX + markerWidth ? 1 : 0) != 0 && this.effectSprites[i].movable) {
                     // push the sprite away from the marker
                     if(this.effectSprites[i].x > this.markers[m].x) {
                        this.effectSprites[i].state = 0;
                        this.effectSprites[i].move(1, 0);
                     } else if(this.effectSprites[i].x < this.markers[m].x) {
                        this.effectSprites[i].state = 0;
                        this.effectSprites[i].move(-1, 0);
                     }
                  }
               }
            }
         }
      }

      for(int i = 0; i < 10; ++i) {
         if(this.effectSprites[i] != null) {
            // Movable sprites only walk once the dialog is closed and the script has reached its
            // last line.
            if(!this.dialog.active && this.effectSprites[i].movable && this.scriptLine + 1 >= this.assets.scriptLength) {
               this.effectSprites[i].moveClamped(3, 0, this.camera.height - 20);
            }

            this.effectSprites[i].draw(g, cameraX, cameraY);
         }
      }

      GameCanvas canvas = this;

      // keep the lead hero from walking through visible sprites
      for(int i = 0; i < 10; ++i) {
         // The hit box is inset 2 px on each side and skips the top 12 px. Only heroes[0] is
         // checked.
         if(canvas.effectSprites[i] != null && canvas.effectSprites[i].visible && canvas.heroes[0].intersects(canvas.effectSprites[i].x + 2 - cameraX, canvas.effectSprites[i].y + 12 + 2 - cameraY, canvas.effectSprites[i].width - 4, canvas.effectSprites[i].height - 12 - 4)) {
            if(canvas.effectSprites[i].state == 11) {
               canvas.effectSprites[i].state = 0;
               canvas.effectSprites[i].move(2, 0);
               // Reset so the hero is not also pushed back below.
               canvas.lastAction = 0;
            }

            if(canvas.effectSprites[i].state == 12) {
               canvas.effectSprites[i].state = 0;
               canvas.effectSprites[i].move(-2, 0);
               canvas.lastAction = 0;
            }

            // The hero steps 4 px back opposite its last move: 1 moves down, 2 up, 3 right, 4
            // left.
            switch(canvas.lastAction) {
            case 1:
               canvas.heroes[0].sprite.move(0, 4);
               break;
            case 2:
               canvas.heroes[0].sprite.move(0, -4);
               break;
            case 3:
               canvas.heroes[0].sprite.move(4, 0);
               break;
            case 4:
               canvas.heroes[0].sprite.move(-4, 0);
               break;
            default:
               break;
            }
         }
      }

   }

   final void resetUnit(byte unit, byte side) {
      switch(side) {
      case 1:
         for(int i = 0; i < 18; ++i) {
            if(this.heroes[unit].buffActive[i]) {
               // Buff slot i maps to fixed effect i + 11. It is applied only for active buffs and
               // before the flags are cleared; clearing first would skip it.
               this.applyHeroFixedEffect((byte)(i + 11), unit);
            }

            this.heroes[unit].buffActive[i] = false;
            this.heroes[unit].buffStacked[i] = false;
            this.heroes[unit].buffTimers[i] = 0;
         }

         for(int i = 0; i < 29; ++i) {
            this.heroes[unit].statusFlags[i] = 0;
         }

         this.heroes[unit].effectSprite.setFrames(this.heroes[this.activeHero].idleFrames);
         return;
      case 2:
         for(int i = 0; i < 18; ++i) {
            if(this.enemies[unit].buffActive[i]) {
               this.applyEnemyFixedEffect((byte)(i + 11), unit);
            }

            this.enemies[unit].buffActive[i] = false;
            this.enemies[unit].buffStacked[i] = false;
            this.enemies[unit].buffTimers[i] = 0;
         }

         for(int i = 0; i < 29; ++i) {
            this.enemies[unit].statusFlags[i] = 0;
         }
         break;
      default:
         break;
      }

   }

   private static int calcBonus(short base, byte factor, short divisor) {
      int scaled;
      if((scaled = base / 50) > 50) {
         scaled = 50;
      }

      int product;
      // Products under 15 become 20, so the factor below is at least 5. A divisor of 0 still
      // reaches the division and throws ArithmeticException.
      if((product = factor * divisor) < 15) {
         product = 20;
      }

      int bonus;
      // For example, base 1000 gives 20, factor 2 with divisor 10 gives 20, and 20*5/10/2 = 5.
      // Integer division truncates, and the result is capped at 75.
      if((bonus = scaled * (product - 15) / divisor / 2) >= 75) {
         bonus = 75;
      }

      return bonus;
   }

   private void drawGrid(Graphics g, int rows) {
      this.panelRows = rows;
      g.setColor(44, 26, 14);
      if(this.panelWidth > 0) {
         // Each row is lineHeight + 8 tall; lineHeight 16 with 3 rows gives 72 px. The border
         // lines below are drawn even when width is not positive.
         g.fillRect(this.panelX, this.panelY, this.panelWidth, (lineHeight + 8) * rows);
      }

      g.setColor(44, 26, 14);
      g.fillRect(this.panelX, this.panelY, this.panelWidth, 1);
      g.fillRect(this.panelX, this.panelY + (lineHeight + 8) * rows, this.panelWidth, 1);
   }

}
