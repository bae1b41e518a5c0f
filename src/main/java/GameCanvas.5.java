import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    static int screenWidth;
    static int screenHeight;
    private Camera camera;
    Hero[] heroes = new Hero[partySize];
    private HeroEquipScreen bag;
    private CursorAnimator dialog;
    AssetLoader assets;
    private Effect[] effectSprites;
    LegendMidlet midlet;
    GameData gameData2;
    ItemTable itemTable;
    private InputHandler input;
    static byte mode;
    private boolean loading = false;
    public static  byte partySize = 3;
    static byte phase;
    Random random;
    public static  byte maxLevel = 30;
    public byte soundOn;
    public byte roleIndex;
    private Image logoFirst;
    private Image heroSprites;
    private Image background;
    private Image cursorImage;
    private Image iconImage;
    private int frameCount;
    static int lineHeight;
    private Image insertImage;
    private String message;
    private boolean dialogOpen = false;
    private boolean battleActive2 = false;
    private Image background2;
    private int activeHero = 0;
    int frameCount2;
    private static int cameraX;
    private static int cameraY;
    byte direction;
    private String recordName = "pay_pl";
    private byte slowTick;
    private Graphics bufferGraphics;
    private boolean registered;
    private Image frameImage;
    private Image partImage;
    private int animFrame;
    private Image menuImage;
    private int bobOffset;
    private byte selectedIndex;
    private int offsetX;
    private int offsetY2;
    private int idleTimer;
    private byte itemCursor;
    private Image overlayImage;
    private boolean blackout;
    private boolean effectActive2;
    private int menuState = -1;
    private byte fineX = 0;
    byte fineY;
    int animTick2;
    private short panelY = 30;
    byte  actionIndex = 0;
    private Image[] frames = new Image[partySize];
    private int animFramesLeft;
    private int effectFrameWidth;
    private int effectFrameHeight;
    private int drawX;
    private int drawY;
    private int effectFrameCount;
    private int currentFrame;
    private int effectSpeed;
    private Image animSheet;
    private boolean canMoveX = true;
    private boolean canMoveY = true;
    /**
     * Called once per tick. While unregistered, a poll result of 0 moves payStep 0→1→2→3, saving
     * after each step. At 3 nothing more changes here; case 8 of paint sets registered once
     * payStep is 4.
     */
    final void advance() {
        if (!this.registered) {
            byte action;
            if ((action = this.input.poll()) == 0) {
                if (InputHandler.payStep == 0) {
                    InputHandler.payStep = 1;
                    this.saveRecord(0); // 保存状态
                } else if (InputHandler.payStep == 1) {
                    InputHandler.payStep = 2;
                    this.saveRecord(1);
                } else if (InputHandler.payStep == 2) {
                    InputHandler.payStep = 3;
                    this.saveRecord(2);
                }
            }
        } else {
            this.input.poll();
        }
        this.repaint();
    }

    /**
     * Persists the registered flag and payStep to the "pay_pl" record store. Slot 0 adds the
     * record and any other slot overwrites record ID 1, so slot 0 must run first; in a new MIDP
     * store the first added record gets ID 1. Any exception is printed and otherwise ignored.
     */
    private final void saveRecord(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore(this.recordName, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1;
            (stream1 = new DataOutputStream(stream)).writeBoolean(this.registered);
            stream1.writeByte(InputHandler.payStep);
            byte[] data = stream.toByteArray();
            if (slot == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                // Overwrites the record created by the slot 0 call.
                store.setRecord(1, data, 0, data.length);
            }
            stream.reset();
            stream1.close();
            stream.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            Exception copy = ex;
            ex.printStackTrace();
        }
    }

    public final void paint(Graphics graphics) {
        // Font constants 0, 0, 8 are system face, plain style and small size. The width of one CJK
        // glyph becomes lineHeight, used as both row height and character cell width.
        graphics.setFont(Font.getFont(0, 0, 8));
        lineHeight = graphics.getFont().stringWidth("一");
        Graphics gfx = graphics;
        GameCanvas self = this;
        switch (phase) {
            case 0:
            {
                // The first pass draws map objects into bufferGraphics rather than onto the
                // screen. The second pass, after the heroes, draws them onto the screen.
                self.drawMapObjects(cameraX, cameraY, true, false, self.bufferGraphics);
                gfx.drawImage(self.background2, self.offsetX, self.offsetY2, 0);
                if (!self.loading) {
                    self.drawSigns(gfx);
                }
                self.itemTable.drawItems(gfx, ItemTable.originX, ItemTable.originY, cameraX, cameraY);
                self.drawAndCollide(gfx);
                // Heroes are drawn in the order 0, 2, 1, so later ones overlap earlier ones.
                self.heroes[0].draw(gfx);
                self.heroes[2].draw(gfx);
                self.heroes[1].draw(gfx);
                self.drawMapObjects(cameraX, cameraY, false, false, gfx);
                self.drawActors(gfx);
                // Items at the lead hero's position, offset by (2, 15), are drawn above the
                // actors.
                self.itemTable.drawItemsAt(self.heroes[0].sprite.getX() + 2, self.heroes[0].sprite.getY() + 15, 15, cameraX, cameraY, gfx);
                self.drawSceneEffect(gfx);
                self.handleTriggers(gfx);
                Graphics gfx2 = gfx;
                // Blackout covers everything drawn so far. The dialog, effects and panels drawn
                // after it stay visible.
                if (self.blackout) {
                    gfx2.setColor(0);
                    gfx2.fillRect(0, 0, screenWidth, screenHeight);
                }
                CursorAnimator cur;
                // A new dialog line waits 30 paints before it is shown. The delay starts only when
                // no line is showing and the next entry exists and is non-null.
                if (!(cur = self.dialog).showing && cur.index < cur.lines.length && cur.lines[cur.index] != null) {
                    cur.pending = true;
                }
                if (cur.pending) {
                    cur.waitTicks++;
                }
                if (cur.waitTicks >= 30) {
                    cur.showing = true;
                    cur.pending = false;
                    cur.waitTicks = 0;
                }
                self.drawShake(gfx);
                self.drawFinger(gfx);
                if (self.effectActive2) {
                    self.drawEffect(gfx);
                }
                if (self.dialog.showing) {
                    self.drawDialog(0, screenHeight - 50, screenWidth - 12, 38, gfx);
                }
                /**
                 * 主角动画
                 * */
                for (int i = 0; i < partySize; ++i) {
                    self.drawExpression(i, gfx);
                    if (self.heroes[i].dead) {
                        //向左移动
                        if (self.heroes[i].damageTaken > self.heroes[i].critCount && self.canMoveX) {
                            if (self.heroes[i].sprite.action != self.heroes[i].moveFrames) {
                                self.heroes[i].sprite.setAction(self.heroes[i].moveFrames);
                            }
                            self.heroes[i].damageTaken -= 4;
                            self.heroes[i].sprite.move(-4, 0);
                            // Steps of 4 can pass the target. For example, 10 toward 3 goes 10→6→2
                            // and stops at 2, because canMoveX turns false and blocks further X
                            // steps.
                            if (self.heroes[i].damageTaken <= self.heroes[i].critCount) {
                                self.canMoveX = false;
                            }
                        }
                        else if (self.heroes[i].damageTaken < self.heroes[i].critCount && self.canMoveX) {
                            //向右移动
                            if (self.heroes[i].sprite.action != self.heroes[i].attackSteps) {
                                self.heroes[i].sprite.setAction(self.heroes[i].attackSteps);
                            }
                            self.heroes[i].damageTaken += 4;
                            self.heroes[i].sprite.move(4, 0);
                            if (self.heroes[i].damageTaken >= self.heroes[i].critCount) {
                                self.canMoveX = false;
                            }
                        }
                        
                        else if (self.heroes[i].healAmount > self.heroes[i].comboCount && self.canMoveY) {
                            //上方向
                            if (self.heroes[i].sprite.action != self.heroes[i].guardSteps) {
                                self.heroes[i].sprite.setAction(self.heroes[i].guardSteps);
                            }
                            self.heroes[i].healAmount -= 4;
                            self.heroes[i].sprite.move(0, -4);
                            if (self.heroes[i].healAmount <= self.heroes[i].comboCount) {
                                self.canMoveY = false;
                            }
                        } else if (self.heroes[i].healAmount < self.heroes[i].comboCount && self.canMoveY) {
                            //下方向
                            if (self.heroes[i].sprite.action != self.heroes[i].animStates) {
                                self.heroes[i].sprite.setAction(self.heroes[i].animStates);
                            }
                            self.heroes[i].healAmount += 4;
                            self.heroes[i].sprite.move(0, 4);
                            if (self.heroes[i].healAmount >= self.heroes[i].comboCount) {
                                self.canMoveY = false;
                            }
                        } else {
                            if (self.heroes[i].sprite.action == self.heroes[i].guardSteps) {
                                self.heroes[i].sprite.setAction(self.heroes[i].guardFrames);
                            } else if (self.heroes[i].sprite.action == self.heroes[i].animStates) {
                                self.heroes[i].sprite.setAction(self.heroes[i].frameSizes);
                            } else if (self.heroes[i].sprite.action == self.heroes[i].moveFrames) {
                                self.heroes[i].sprite.setAction(self.heroes[i].frameDurations);
                            } else if (self.heroes[i].sprite.action == self.heroes[i].attackSteps) {
                                self.heroes[i].sprite.setAction(self.heroes[i].attackFrames);
                            }
                            self.heroes[i].dead = false;
                            self.canMoveX = true;
                            self.canMoveY = true;
                            self.advanceTurn();
                        }
                    }
                }
                for (int i = 0; i < 10; ++i) {
                    if (self.effectSprites[i] != null) {
                        self.drawHitEffect(i, gfx);
                        //特效移动
                        if (self.effectSprites[i].moving) {
                            // Effects also move 4 px per frame, X first. The offset-to-target
                            // distance must be a multiple of 4. Otherwise, e.g. 0 toward 6, it
                            // swings 4→8→4 and never reaches the final branch that calls
                            // advanceTurn.
                            if (self.effectSprites[i].offsetX > self.effectSprites[i].targetX) {
                                self.effectSprites[i].offsetX -= 4;
                                self.effectSprites[i].x -= 4;
                            } else if (self.effectSprites[i].offsetX < self.effectSprites[i].targetX) {
                                self.effectSprites[i].offsetX += 4;
                                self.effectSprites[i].x += 4;
                            } else if (self.effectSprites[i].offsetY > self.effectSprites[i].targetY) {
                                self.effectSprites[i].offsetY -= 4;
                                self.effectSprites[i].y -= 4;
                            } else if (self.effectSprites[i].offsetY < self.effectSprites[i].targetY) {
                                self.effectSprites[i].offsetY += 4;
                                self.effectSprites[i].y += 4;
                            } else {
                                effectSprites[i].offsetX = effectSprites[i].offsetY = 0;
                                self.effectSprites[i].moving = false;
                                self.advanceTurn();
                            }
                        }
                    }
                }
                self.updateCameraPan();
                Graphics gfx3 = gfx;
                GameCanvas self2 = self;
                // animFramesLeft counts paints left, and the sheet cell advances when the count is
                // a multiple of effectSpeed, so effectSpeed must not be 0. With 9 and speed 3, the
                // cell changes after the counts of 6 and 3, and 8 draws happen before 1 ends it.
                if (self.animFramesLeft > 1) {
                    
                    //drawRegion 画图Image src, int src_x, int src_y, int width, int height, int type, int x, int y, int anchor
                    gfx3.drawRegion(self2.animSheet, self2.currentFrame * self2.effectFrameWidth, 0, self2.effectFrameWidth, self2.effectFrameHeight, 0, self2.drawX, self2.drawY, 0);
                    
                    //每 effectSpeed 帧切换到下一格
                    --self2.animFramesLeft;
                    if (self2.animFramesLeft % self2.effectSpeed == 0) {
                        if (self2.currentFrame < self2.effectFrameCount - 1) {
                            ++self2.currentFrame;
                        } else {
                            self2.currentFrame = 0;
                        }
                    }
                } else if (self2.animFramesLeft == 1) {
                    self2.animFramesLeft = 0;
                    self2.currentFrame = 0;
                    self2.animSheet = null;
                    self2.advanceTurn();
                }
                //面板框功能
                self.drawPanels(gfx);
                //滚动条
                self.drawSlideBar(gfx);
                if (self.loading) {
                    self.bag.drawBoard(gfx); //提示
                }
                ++self.slowTick;
                
                //每两帧推进一次动画
                if (self.slowTick > 1) {
                    self.slowTick = 0;
                    if (self.heroes[0].sprite.isPlaying()) {
                        (self.heroes[0].sprite).animation.nextFrame();
                    }
                    if (self.heroes[1].sprite.isPlaying()) {
                        (self.heroes[1].sprite).animation.nextFrame();
                    }
                    if (self.heroes[2].sprite.isPlaying()) {
                        (self.heroes[2].sprite).animation.nextFrame();
                    }
                    /**
                     * 特效
                     * **/
                    for (int i = 0; i < 10; ++i) {
                        if (self.effectSprites[i] != null) {
                            (self.effectSprites[i]).advanceFrame();
                        }
                    }
                }
                break;
            }
            case 1:
                self.drawBackground(gfx);
                self.shakeEnemies();
                self.paintBattlers(gfx);
                self.drawFrogs(gfx);
                self.drawBattleEffect(gfx);
                // Skill menu: the description fills the fourth row below panelY. Index fineX +
                // fineY picks the skill, and skillUses of 1 labels it as group, anything else as
                // single target.
                if (self.menuState == 1) {
                    gfx.setColor(0);
                    gfx.fillRect(0, self.panelY + 3 * (lineHeight + 8), screenWidth, lineHeight + 8);
                    gfx.setColor(16777215);
                    if (self.heroes[self.activeHero].itemLabels[self.fineX + self.fineY] != null) {
                        String label = "单体";
                        if (self.heroes[self.activeHero].skillUses[self.fineX + self.fineY] == 1) {
                            label = "群体";
                        }
                        gfx.drawString(new StringBuffer(String.valueOf(label)).append(",")
                            .append(self.heroes[self.activeHero].itemLabels[self.fineX + self.fineY]).toString(), screenWidth / 2, self.panelY + 2 + 3 * (lineHeight + 8), 17);
                    }
                } else if (self.menuState == 2) {
                    gfx.setColor(0);
                    gfx.fillRect(0, self.panelY + 3 * (lineHeight + 8), screenWidth, lineHeight + 8);
                    gfx.setColor(16777215);
                    if (self.bag.itemInfos[self.bag.pageStart + self.bag.listCursor] != null) {
                        gfx.drawString(self.bag.itemInfos[self.bag.pageStart + self.bag.listCursor], screenWidth / 2, self.panelY + 2 + 3 * (lineHeight + 8), 17);
                    }
                }
                ++self.animFrame;
                // Battle effect sprites step on every fourth paint.
                if (self.animFrame > 3) {
                    for (int i = 0; i < partySize; ++i) {
                        self.heroes[i].effectSprite.animation.nextFrame();
                    }
                    self.animFrame = 0;
                }
                self.drawStars(gfx);
                break;
            
            case 3:
                self.bag.paint(gfx);
                self.drawPanels(gfx);
                break;
            
            case 4:
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                gfx.setColor(16777215);
                gfx.drawString("一切就这么结束了？", 10, 50, 0);
                gfx.drawString("他们的命运何去何从...", 10, 80, 0);
                gfx.setColor(16711680);
                gfx.drawString("返回", screenWidth - 40, screenHeight - 20, 0);
                break;
            case 5:
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                gfx.setColor(16777103);
                gfx.drawString("开启", 5, screenHeight - 20, 0);
                gfx.drawString("关闭", screenWidth - 5, screenHeight - 20, 24);
                gfx.drawString("是否开启音乐", screenWidth / 2, screenHeight / 2, 33);
                break;
            
            case 6:
                try {
                    // Loaded lazily on the first logo paint. A failed load is only logged, and
                    // drawImage then receives null.
                    if (self.logoFirst == null) {
                        self.logoFirst = Image.createImage("/sys/logo0.png");
                    }
                    if (self.heroSprites == null) {
                        self.heroSprites = Image.createImage("/sys/logo1.png");
                    }
                } catch (IOException ex) {
                    System.out.println("logo load err");
                }
                ++self.frameCount;
                gfx.setColor(16777215);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                // Paints 1–60 show the first logo and 61–120 the second. After that both images
                // are released and phase 5, the music prompt, follows.
                if (self.frameCount <= 60) {
                    gfx.drawImage(self.logoFirst, screenWidth / 2 - self.logoFirst.getWidth() / 2, screenHeight / 2 - self.logoFirst.getHeight() / 2, 0);
                    break;
                } else if (self.frameCount <= 120) {
                    gfx.drawImage(self.heroSprites, screenWidth / 2 - self.heroSprites.getWidth() / 2, screenHeight / 2 - self.heroSprites.getHeight() / 2, 0);
                    break;
                } else {
                    self.logoFirst = null;
                    self.heroSprites = null;
                    GameCanvas.phase = 5;
                    break;
                }
            case 7:
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                gfx.setColor(255, 214, 5);
                gfx.drawString("主菜单装载中", screenWidth / 2, screenHeight / 2, 33);
                self.drawLoadingScreen(gfx);
                break;
            case 8:
                if (self.menuImage != null) {
                    gfx.drawImage(self.menuImage, 0, 0, 0);
                }
                gfx.setColor(16777215);
                ++self.idleTimer;
                // The prompt blinks: shown for idleTimer 0–19, hidden for 20–39, reset at 40. It
                // appears only once registered.
                if (self.idleTimer < 20 && self.registered) {
                    gfx.drawString("按任意键进入", screenWidth, screenHeight, 40);
                } else if (self.idleTimer >= 40) {
                    self.idleTimer = 0;
                }
                if (!self.registered) {
                    // Each payStep value below 4 shows its own prompt and leaves the flag unset.
                    // Only payStep 4 reaches the line that sets registered.
                    if (InputHandler.payStep != 4) {
                        if (InputHandler.payStep == 0) {
                            self.drawMessageBox("开启正版游戏，只需连续发送3条短信(2元/条，不含通信费)，合计6元。", gfx);
                            break;
                        } else if (InputHandler.payStep == 1) {
                            self.drawMessageBox("已发送一条短信，还需发送二条短信。是否继续发送？", gfx);
                            break;
                        } else if (InputHandler.payStep == 2) {
                            self.drawMessageBox("已发送二条短信，还需发送一条短信。是否继续发送？", gfx);
                            break;
                        } else if (InputHandler.payStep == 3) {
                            self.drawMessageBox("游戏已激活，系统已保存您的激活信息。", gfx);
                        }
                        break;
                    }
                    self.registered = true;
                }
                break;
            
            case 9:
            {
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                // Menu items sit 35 px apart, moved 40 px down when Device.screenType is non-zero.
                int top = Device.screenType == 0 ? 0 : 40;
                for (int i = 0; i < 5; ++i) {
                    self.drawDialogFrame(screenWidth / 2 - 30, top + 20 + i * 35, 60, 20, gfx);
                }
                // bobOffset cycles 0..10 so the two pointers move apart and back.
                self.bobOffset = self.bobOffset < 10 ? self.bobOffset + 1 : 0;
                if (self.partImage == null) try {
                    self.partImage = Image.createImage("/sys/part2.png");
                }
                catch (Exception ex) {
                    Exception copy = ex;
                    ex.printStackTrace();
                }
                // Transform 2 mirrors the pointer image, so the right-hand pointer faces the
                // left-hand one.
                gfx.drawRegion(self.partImage, 0, 0, self.partImage.getWidth(), self.partImage.getHeight(), 2, screenWidth / 2 + (lineHeight << 2) - 10 + self.bobOffset, top + 25 + self.selectedIndex * 35, 0);
                gfx.drawRegion(self.partImage, 0, 0, self.partImage.getWidth(), self.partImage.getHeight(), 0, screenWidth / 2 - 46 - self.bobOffset, top + 25 + self.selectedIndex * 35, 0);
                self.setHighlightColor(0, gfx);
                gfx.drawString("新的征程", screenWidth / 2 - 20, top + 25, 0);
                self.setHighlightColor(1, gfx);
                gfx.drawString("重试回忆", screenWidth / 2 - 20, top + 25 + 35, 0);
                self.setHighlightColor(2, gfx);
                gfx.drawString("退出游戏", screenWidth / 2 - 20, top + 25 + 70, 0);
                self.setHighlightColor(3, gfx);
                gfx.drawString("游戏关于", screenWidth / 2 - 20, top + 25 + 105, 0);
                self.setHighlightColor(4, gfx);
                gfx.drawString("游戏帮助", screenWidth / 2 - 20, top + 25 + 140, 0);
                break;
            }
            
            case 10:
                // Menu images are dropped before the loading screen so their memory can be
                // reclaimed.
                self.menuImage = null;
                self.frameImage = null;
                self.partImage = null;
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                self.drawLoadingScreen(gfx);
                break;
            
            case 11:
                self.drawTextScroll(gfx);
                break;
            case 12:
            {
                if (self.background == null) try {
                    self.background = Image.createImage("/sysBG.png");
                    self.cursorImage = Image.createImage("/sys/return.png");
                } catch (Exception ex) {}
                gfx.drawImage(self.background, 0, 0, 0);
                gfx.drawImage(self.cursorImage, screenWidth, screenHeight, 40);
                gfx.setColor(16777215);
                gfx.fillRect(0, 20, screenWidth, 2);
                gfx.drawString("游戏关于", screenWidth / 2, 20, 33);
                // b numbers the credit lines 1..8 across the 4×2 table, one text row each.
                byte b = 0;
                for(int i = 0; i < 4; i++){
                    for(int j = 0; j < 2; j++){
                        b++;
                        gfx.drawString(self.creditsText[i][j], screenWidth / 2, (lineHeight + 5) * b + 20, 17);
                    }
                }
                break;
            }
            case 13:
            {
                if (self.background == null) try {
                    self.background = Image.createImage("/sysBG.png");
                    self.cursorImage = Image.createImage("/sys/return.png");
                    self.iconImage = Image.createImage("/sys/part2.png");
                } catch (Exception ex) {}
                gfx.drawImage(self.background, 0, 0, 0);
                gfx.drawImage(self.cursorImage, screenWidth, screenHeight, 40);
                // The forward arrow is hidden on the last help page (index 7) and the back arrow
                // on the first (index 0).
                if (self.itemCursor != 7) gfx.drawRegion(self.iconImage, 0, 0, self.iconImage.getWidth(), self.iconImage.getHeight(), 0, screenWidth / 2 + (lineHeight << 1), 20, 36);
                if (self.itemCursor != 0) gfx.drawRegion(self.iconImage, 0, 0, self.iconImage.getWidth(), self.iconImage.getHeight(), 2, screenWidth / 2 - (lineHeight << 1), 20, 40);
                gfx.setColor(16777215);
                gfx.fillRect(0, 20, screenWidth, 2);
                gfx.setColor(187, 187, 183);
                gfx.drawString(self.helpText[self.itemCursor][0], screenWidth / 2, 20, 33);
                gfx.setColor(16777215);
                // Page label, e.g. itemCursor 2 gives "3/8页", anchored to the right edge.
                gfx.drawString(new StringBuffer(String.valueOf(self.itemCursor + 1)).append("/").append(8).append("页").toString(), screenWidth, 20, 40);
                char[] chars;
                int length = (chars = self.helpText[self.itemCursor][1].toCharArray()).length;
                // Help text wraps by character count: with screenWidth 176 and lineHeight 12, 14
                // characters fit per row, and character 20 lands in row 1, column 6.
                int perRow = screenWidth / lineHeight;
                byte column = 0;
                for (int j = 0; j < length; ++j) {
                    gfx.drawChar(chars[j], column * lineHeight, 40 + (lineHeight + 5) * (j / perRow), 0);
                    if (++column >= perRow) column = 0;
                }
                break;
            }
            case 14:
                if (self.background == null) {
                    try {
                        self.background = Image.createImage("/sysBG.png");
                        self.cursorImage = Image.createImage("/sys/return.png");
                        self.iconImage = Image.createImage("/sys/part2.png");
                    } catch (Exception ex) {}
                }
                gfx.drawImage(self.background, 0, 0, 0);
                self.drawSaveSlots(gfx);
                gfx.drawImage(self.cursorImage, screenWidth, screenHeight, 40);
                gfx.setColor(187, 187, 183);
                gfx.fillRect(0, 15, screenWidth, 2);
                gfx.drawString("读取进度", screenWidth / 2, 15, 33);
                self.drawPanels(gfx);
                break;
        }
        // Runs after every phase, so intro content is drawn above whatever the phase drew.
        drawIntro(graphics);
    }
}
