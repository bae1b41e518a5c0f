import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable {
    // 屏幕尺寸
    static int screenWidth, screenHeight;
    // 小队大小
    public static byte partySize = 3;
    // 英雄列表
    Hero[] heroes = new Hero[partySize];
    private Bag bag;
    // 存档数据
    GameData gameData2;
    ItemTable itemTable;
    // 游戏阶段相关
    static byte phase;
    public static byte maxLevel = 30;
    public byte soundOn;
    public byte roleIndex;
    // 字体高度
    static int lineHeight;
    private int activeHero = 0; // 当前英雄索引
    private int menuState = -1; // 菜单状态机

    private int popupRow = 0;   // 弹窗选择行
    private byte fineX = 0;     // 技能页选中行
    byte fineY;                 // 技能页滚动位置

    private int panelRows; // 弹窗行数
    private Image cornerImage2;

    boolean actionDone = false;    // 弹窗是否展开
    int panelOffset;      // 弹窗当前展开宽度
    private short panelX = 20, panelY = 30; // 弹窗坐标
    private short panelWidth = 120;   // 弹窗宽度
    private short messageTimer = 0;
    byte popupState = 0;  // 存档菜单选中行，-1 为操作完成提示

    boolean battleOver;
    short anchorX, anchorY;
    byte bossState; // 背包子菜单状态：1 物品操作 3 选择角色 负值为提示信息
    // 刀剑效果图
    private Image fireballImage, dikoSwordImage1, dikoSwordImage2, dikoSwordImage3;
    private Image earthImage;
    private byte stance = 0; // 剑招式

    private boolean hitActive;
    private int hitTick;
    private int hitX;
    private int hitY;
    private Image hitImage;

    private boolean needsRedraw = true;

    // 存档槽位
    byte slotIndex;
    // 故事阶段状态
    private int dialogState;
    private boolean[] heroPanelFlags;
    private boolean levelUpShown;
    boolean autoMove = false;

    final void drawPanels(Graphics g) {
        // The corner image is loaded on first use; a failed load leaves it null and is tried again
        // next frame.
        if (cornerImage2 == null) {
            try {
                // 边框图片
                cornerImage2 = Image.createImage("/icon/corner.png");
            } catch(IOException e) {
                System.out.println("Image Corner Erroe");
            }
        }

        // 弹窗展开/收起
        if (actionDone) {
            // The panel opens 20 pixels per frame, so a width of 120 takes six frames. The add can
            // pass panelWidth by up to 19 for one frame before the next frame clamps it.
            if (panelOffset < panelWidth) {
                panelOffset += 20;
            } else {
                panelOffset = panelWidth;
            }
        } else {
            // Closing steps down by 20 and can end below zero when the width is not a multiple of
            // 20. The test below uses <= 0, so that still counts as closed.
            if (panelOffset > 0) {
                panelOffset -= 20;
            }
        }
        // Here geometry is set only while the panel is fully closed, so the size does not change
        // in the middle of an open or close. Several of these conditions can hold in the same
        // frame, and each matching call runs in order.
        if (panelOffset <= 0) {
            // menuState 2 gets a panel only while the active hero's active flag is set.
            if (menuState == 1  || (menuState == 2 && heroes[activeHero].active)) {
                setResultPanel(30, screenHeight / 5, screenWidth - 60, 3 * (lineHeight + 8));
            }
            if (dialogState == 2 || dialogState == 3) {
                setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
            }
            for (int i = 0; i < partySize; ++i) {
                if (heroPanelFlags[i]) {
                    setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                }
            }
            if (levelUpShown) {
                setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
            }
            if (autoMove) {
                setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
            }
            if (bossState == 1) {
                setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                // Moving to -1 makes this fire once. In phase 3, -1 then selects the combine
                // prompt in the message switch below.
                bossState = -1;
            }
            if (popupState == -1) {
                setResultPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
            }
        }

        // 绘制故事对话框
        if (phase == 1 && (dialogState == 1 || dialogState == 2 || dialogState == 4)) {
            drawGrid(g, 1);
        }
        // Text is drawn only once the panel is fully open; while it slides, only the corners show.
        // Row 0 is 返回 and row 1 is the save or load action, with popupState picking the
        // highlighted row.
        if (battleOver && actionDone && panelOffset >= panelWidth) {
            drawGrid(g, 2);
            for (int i = 0; i < lineHeight + 8; i++) { // 分块绘制
                // Each pass paints one line down from the row top and one line up from the row
                // bottom in the same shade, so the band fills from both edges. Blue is 62 - 2*i,
                // which reaches 0 at i = 31, so this holds only while lineHeight + 8 is at most
                // 32. A taller font gives a negative component, which setColor rejects with an
                // exception.
                g.setColor(89 - (i << 1), 72 - (i << 1), 62 - (i << 1)); // 渐变
                // 从选中区域顶部向下
                g.fillRect(panelX, (panelY + i) + popupState * (lineHeight + 8), panelWidth, 1);
                // 从选中区域底部向上
                g.fillRect(panelX, (panelY + (lineHeight + 8) - i) + popupState * (lineHeight + 8), panelWidth, 1);
            }
            g.setColor(0xFFFFFF);
            g.drawString("返回", panelX + panelWidth / 2, panelY + 4, Graphics.TOP | Graphics.HCENTER);
            if (bag != null) {
                if (bag.settingsCursor == 0) {
                    // The label depends on whether the chosen slot already holds data: an empty
                    // slot is stored, a filled one overwritten.
                    if (!gameData2.hasSave(slotIndex)) {
                        g.drawString("存储当前进度", panelX + panelWidth / 2, panelY + 4 + (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawString("覆盖当前进度", panelX + panelWidth / 2, panelY + 4 + (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (bag.settingsCursor == 1) {
                    g.drawString("读取进度", panelX + panelWidth / 2, panelY + 4 + (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString("读取进度", panelX + panelWidth / 2, panelY + 4 + (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                g.drawString("读取进度", panelX + panelWidth / 2, panelY + 4 + (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
            }
        }
        // popupState -1 marks a finished save or load. Phase 14 always reports a load; otherwise
        // settingsCursor 0 means save and 1 means load.
        if (popupState == -1 && actionDone && panelOffset >= panelWidth) {
            drawGrid(g, 1);
            g.setColor(0xFFFFFF);
            if (phase == 14) {
                g.drawString("读取完毕", panelX + panelWidth / 2, panelY + 4, Graphics.TOP | Graphics.HCENTER);
            } else if (bag.settingsCursor == 0) {
                if (!gameData2.hasSave(slotIndex)) {
                    g.drawString("储存完毕", panelX + panelWidth / 2, panelY + 4, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString("覆盖完毕", panelX + panelWidth / 2, panelY + 4, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (bag.settingsCursor == 1) {
                g.drawString("读取完毕", panelX + panelWidth / 2, panelY + 4, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // 绘制三行操作区域
        if (menuState == 9 && phase == 1 && panelOffset >= panelWidth) {
            drawGrid(g, 3);
            for (int i = 0; i < lineHeight + 8; i++) { // 分块绘制
                g.setColor(89 - (i << 1), 72 - (i << 1), 62 - (i << 1)); // 渐变
                // 从选中区域顶部向下
                g.fillRect(panelX, (panelY + i) + popupRow * (lineHeight + 8), panelWidth, 1);
                // 从选中区域底部向上
                g.fillRect(panelX, (panelY + (lineHeight + 8) - i) + popupRow * (lineHeight + 8), panelWidth, 1);
            }
            g.setColor(0xFFFDB0);
            g.drawString("攻击", panelX + panelWidth / 2, panelY + 4 + 0 * (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
            g.drawString("魔法", panelX + panelWidth / 2, panelY + 4 + (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
            g.drawString("物品", panelX + panelWidth / 2, panelY + 4 + 2 * (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
        } else if (menuState == 1 && panelOffset >= panelWidth) {
            drawGrid(g, 3);
            try {
                for (int i = 0; i < lineHeight + 8; i++) { // 分块绘制
                    g.setColor(89 - (i << 1), 72 - (i << 1), 62 - (i << 1)); // 渐变
                    // 从选中区域顶部向下
                    g.fillRect(panelX, (panelY + i) + fineX * (lineHeight + 8), panelWidth, 1);
                    // 从选中区域底部向上
                    g.fillRect(panelX, (panelY + (lineHeight + 8) - i) + fineX * (lineHeight + 8), panelWidth, 1);
                }
                for (int i = 0; i < 3; ++i) {
                    g.setColor(0xFFFDB0);
                    // Slots are indexed by visible row plus the fineY scroll, and -1 in skillIds
                    // marks an empty slot. A skill whose skillUses entry is 1 is drawn in blue
                    // instead of the usual yellow.
                    if (heroes[activeHero].skillIds[i + fineY] == -1) {
                        g.drawString("空技能栏" + (i + fineY), panelX + panelWidth / 2, panelY + 4 + i * (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
                    } else {
                        if (heroes[activeHero].skillUses[i + fineY] == 1) {
                            g.setColor(58, 158, 217);
                        }
                        g.drawString(heroes[activeHero].skillLabels[i + fineY] + heroes[activeHero].skillLevels[i + fineY] + "级",
                                panelX + panelWidth / 2, panelY + 4 + i * (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
                    }

                }
            } catch(Exception ex) {
                // An exception anywhere in the listing lands here, leaving the remaining rows
                // undrawn but the rest of the frame intact.
                System.out.println("2222");
            }
        } else if (menuState == 2 && panelOffset >= panelWidth) {
            drawGrid(g, 3);
            for (int i = 0; i < lineHeight + 8; i++) { // 分块绘制
                g.setColor(89 - (i << 1), 72 - (i << 1), 62 - (i << 1)); // 渐变
                // 从选中区域顶部向下
                g.fillRect(panelX, (panelY + i) + bag.listCursor * (lineHeight + 8), panelWidth, 1);
                // 从选中区域底部向上
                g.fillRect(panelX, (panelY + (lineHeight + 8) - i) + bag.listCursor * (lineHeight + 8), panelWidth, 1);
            }
            g.setColor(0xFFFDB0);
            for (int i = 0; i < 3; ++i) {
                // A null name marks an empty bag slot. Column 19 of itemGrid is printed as the
                // count beside each name.
                if (bag.itemNames[bag.pageStart + i] != null) {
                    g.drawString(bag.itemNames[bag.pageStart + i], panelX + 2, panelY + 4 + i * (lineHeight + 8), 0);
                    g.drawString( bag.itemGrid[bag.pageStart + i][19] + "个", panelX + panelWidth - 4, panelY + 4 + i * (lineHeight + 8), Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawString("空位置" + (bag.pageStart + i), panelX + panelWidth / 2, panelY + 4 + i * (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
                }

            }

        }
        // 绘制详情页背景
        if (phase == 3 && bag.detailMode == 1 && panelOffset >= panelWidth) {
            drawGrid(g, 4);
            for (int i = 0; i < lineHeight + 8; i++) { // 分块绘制
                g.setColor(89 - (i << 1), 72 - (i << 1), 62 - (i << 1)); // 渐变
                // 从选中区域顶部向下
                g.fillRect(panelX, (panelY + i) + bag.scrollCol * (lineHeight + 8), panelWidth, 1);
                // 从选中区域底部向上
                g.fillRect(panelX, (panelY + (lineHeight + 8) - i) + bag.scrollCol * (lineHeight + 8), panelWidth, 1);
            }
            // Four rows are shown here, against three in the other lists, starting at scrollRow;
            // scrollCol picks the highlighted row.
            for (int i = 0; i < 4; ++i) {
                if (bag.filteredNames[i + bag.scrollRow] != null) {
                    // 按品质设置颜色
                    setRarityColor(bag.filteredGrid[i + bag.scrollRow][21], g);
                    g.drawString(bag.filteredNames[i + bag.scrollRow] + "", panelX + 2, panelY + 4 + i * (lineHeight + 8), 0);
                    g.drawString(bag.filteredGrid[i + bag.scrollRow][19] + "", panelX + panelWidth - 4, panelY + 4 + i * (lineHeight + 8), Graphics.TOP| Graphics.RIGHT);
                } else {
                    g.setColor(0xB6AB97);
                    g.drawString("空位置" + (i + bag.scrollRow), panelX + 2, panelY + 4 + i * (lineHeight + 8), 0);
                }
            }
        }
        if (phase == 3 && bag.tab == 0 && panelOffset >= panelWidth) {
            if (bossState == 1) {
                drawGrid(g, 3);
                for (int i = 0; i < lineHeight + 8; i++) { // 分块绘制
                    g.setColor(89 - (i << 1), 72 - (i << 1), 62 - (i << 1)); // 渐变
                    // 从选中区域顶部向下
                    g.fillRect(panelX, (panelY + i) + bag.blinkTimer * (lineHeight + 8), panelWidth, 1);
                    // 从选中区域底部向上
                    g.fillRect(panelX, (panelY + (lineHeight + 8) - i) + bag.blinkTimer * (lineHeight + 8), panelWidth, 1);
                }
                // 绘制三选项条目
                g.setColor(0xB6AB97);
                // The chosen option among the three (blinkTimer 0 to 2) is drawn in gold and the
                // others in grey.
                if (bag.blinkTimer == 0) {
                    g.setColor(0xF6CA12);
                }
                g.drawString("使用", panelX + panelWidth / 2, panelY + 4, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xB6AB97);
                if (bag.blinkTimer == 1) {
                    g.setColor(0xF6CA12);
                }
                g.drawString("合成", panelX + panelWidth / 2, panelY + 4 + (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xB6AB97);
                if (bag.blinkTimer == 2) {
                    g.setColor(0xF6CA12);
                }
                g.drawString("丢弃", panelX + panelWidth / 2, panelY + 4 + 2 * (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
            } else if (bossState == 3) {
                drawGrid(g, 3);
                for (int i = 0; i < lineHeight + 8; i++) { // 分块绘制
                    g.setColor(89 - (i << 1), 72 - (i << 1), 62 - (i << 1)); // 渐变
                    // 从选中区域顶部向下
                    g.fillRect(panelX, (panelY + i) + bag.blinkTimer * (lineHeight + 8), panelWidth, 1);
                    // 从选中区域底部向上
                    g.fillRect(panelX, (panelY + (lineHeight + 8) - i) + bag.blinkTimer * (lineHeight + 8), panelWidth, 1);
                }
                // 绘制三选项条目
                g.setColor(0xB6AB97);
                if (bag.blinkTimer == 0) {
                    g.setColor(0xF6CA12);
                }
                // Rows 0 to 2 map to heroes 0 to 2, so blinkTimer doubles as the hero index, which
                // the level-up notice reads later.
                g.drawString("莱昂", panelX + panelWidth / 2, panelY + 4, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xB6AB97);
                if (bag.blinkTimer == 1) {
                    g.setColor(0xF6CA12);
                }
                g.drawString("德克", panelX + panelWidth / 2, panelY + 4 + (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xB6AB97);
                if (bag.blinkTimer == 2) {
                    g.setColor(0xF6CA12);
                }
                g.drawString("缇娜", panelX + panelWidth / 2, panelY + 4 + 2 * (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
                // 物品属性 15 为 -2 时高亮全部角色
                int temp = bag.listCursor + bag.pageStart;
                // An item whose column 15 is -2 applies to the whole party, so every row is
                // highlighted and every name is redrawn in gold.
                if (bag.itemGrid[temp][15] == -2) {
                    for (int i = 0; i < partySize; i++) { // 分块绘制
                        for (int j = 0; j < lineHeight + 8; j++) {
                            g.setColor(89 - (j << 1), 72 - (j << 1), 62 - (j << 1)); // 渐变
                            // 从选中区域顶部向下
                            g.fillRect(panelX, (panelY + j) + i * (lineHeight + 8), panelWidth, 1);
                            // 从选中区域底部向上
                            g.fillRect(panelX, (panelY + (lineHeight + 8) - j) + i * (lineHeight + 8), panelWidth, 1);
                        }
                    }
                    g.setColor(0xF6CA12);
                    g.drawString("莱昂", panelX + panelWidth / 2, panelY + 4, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("德克", panelX + panelWidth / 2, panelY + 4 + (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
                    g.drawString("缇娜", panelX + panelWidth / 2, panelY + 4 + 2 * (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        // The level-up notice for heroes[bag.blinkTimer] stays for 50 frames, then closes the
        // panel and clears bossState. This branch is tested first, so -7 never reaches the switch
        // below.
        if (bossState == -7 && actionDone && panelOffset >= panelWidth) {
            drawGrid(g, 1);
            if (messageTimer < 50) {
                messageTimer++;
                g.setColor(0xFFFDB0);
                g.drawString(heroes[bag.blinkTimer].roleName + "上升到" + heroes[bag.blinkTimer].finalStats[14] + "级", screenWidth / 2, panelY + 5, Graphics.TOP | Graphics.HCENTER);
            } else {
                messageTimer = 0;
                actionDone = false;
                bossState = 0;
            }
        } else if (phase == 3 && bossState < 0 && actionDone && panelOffset >= panelWidth) {
                if (messageTimer < 50) {
                    messageTimer++;
                    int temp1 = panelX + panelWidth / 2;
                    int temp2 = panelY + 4;
                    switch (bossState) {
                        case -10:
                            drawGrid(g, 1);
                            g.setColor(0xFFFDB0);
                            g.drawString("金币不足 合成失败", temp1, temp2, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case -9:
                            drawGrid(g, 1);
                            g.setColor(0xFFFDB0);
                            g.drawString("无法清除" + bag.itemNames[bag.listCursor + bag.pageStart], temp1, temp2, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case -8:
                            drawGrid(g, 1);
                            g.setColor(0xFFFDB0);
                            g.drawString("清除成功", temp1, temp2, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case -6:
                            drawGrid(g, 1);
                            g.setColor(0xFFFDB0);
                            g.drawString("使用成功", temp1, temp2, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case -5:
                            drawGrid(g, 1);
                            g.setColor(0xFFFDB0);
                            g.drawString("无法使用", temp1, temp2, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case -4:
                            drawGrid(g, 2);
                            g.setColor(0xFFFDB0);
                            g.drawString("合成出", temp1, temp2, Graphics.TOP | Graphics.HCENTER);
                            // The second line shows the name at index 0 of itemTable.
                            g.drawString(itemTable.names[0], temp1, temp2 + lineHeight + 8, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case -3:
                            drawGrid(g, 1);
                            g.setColor(0xFFFDB0);
                            g.drawString("合成等级不匹配", temp1, temp2, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case -2:
                            drawGrid(g, 1);
                            g.setColor(0xFFFDB0);
                            g.drawString("合成失败", temp1, temp2, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case -1:
                            drawGrid(g, 1);
                            g.setColor(0xFFFDB0);
                            g.drawString("选另一物品来合成", temp1, temp2, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    // After its prompt, -1 goes on to state 2. Every other result returns to 0 and
                    // clears the anchor.
                    if (bossState == -1) {
                        bossState = 2;
                    } else{
                        bossState = 0;
                        anchorY = 0;
                        anchorX = 0;
                    }
                    messageTimer = 0;
                    actionDone = false;

                }
        }

        // 绘制弹窗边框
        if (panelOffset > 0 && actionDone) {
            // 左上
            g.drawRegion(cornerImage2, 0, 0, cornerImage2.getWidth(), cornerImage2.getHeight(),
                    Sprite.TRANS_NONE, panelX, panelY, Graphics.TOP | Graphics.LEFT);
            // 右上
            g.drawRegion(cornerImage2, 0, 0, cornerImage2.getWidth(), cornerImage2.getHeight(),
                    Sprite.TRANS_MIRROR, panelX + panelOffset - cornerImage2.getWidth(), panelY, Graphics.TOP | Graphics.LEFT);
            // 左下
            g.drawRegion(cornerImage2, 0, 0, cornerImage2.getWidth(), cornerImage2.getHeight(),
                    Sprite.TRANS_MIRROR_ROT180, panelX, panelY + (lineHeight + 8) * panelRows - cornerImage2.getHeight(), Graphics.TOP | Graphics.LEFT);
            // 右下
            g.drawRegion(cornerImage2, 0, 0, cornerImage2.getWidth(), cornerImage2.getHeight(),
                    Sprite.TRANS_ROT180, panelX + panelOffset - cornerImage2.getWidth(), panelY + (lineHeight + 8) * panelRows - cornerImage2.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // Resets the clip to the full screen so a clip set earlier in this frame does not limit
        // later drawing.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     ** 绘制第 row 行的渐变横条
     ** width: 面板宽度
     ** row  : 行号
     **/
    static void drawPanelFrame(int x, int y, int width, int row, Graphics g) {
        g.setColor(157, 21, 72);
        for (int i = 0; i < 10; i++) {
            g.setColor(142 - (i * 5), 87 - (i * 5), 27 - (i << 1));
            // The band sits at a fixed x = 3 with a 20-pixel row pitch: row 0 fills y 21 to 39
            // from both ends, meeting at 30, and row 2 fills 61 to 79. At i = 9 the shade is (97,
            // 42, 9), so no component goes negative.
            g.fillRect(3, (21 + i) + row * 20, width - 8, 1);
            g.fillRect(3, (39 - i) + row* 20, width - 8, 1);
        }
    }
    /**
     ** 设置装备字体颜色
     **/
    static void setRarityColor(short rarity, Graphics g) {
        // Order matters: every value above 3 shares one colour, and values below -2 leave the
        // current colour unchanged.
        if (rarity == 0) {
            g.setColor(187, 187, 183);
        } else if (rarity == 1) {
            g.setColor(58, 158, 217);
        } else if (rarity == 2) {
            g.setColor(100, 100, 94);
        } else if (rarity == 3) {
            g.setColor(243, 244, 119);
        } else if (rarity > 3) {
            g.setColor(49, 235, 30);
        } else if (rarity == -1) {
            g.setColor(248, 39, 83);
        } else if (rarity == -2) {
            g.setColor(41, 219, 246);
        }
    }

    /**
    ** 装饰武器品质
    ** @param name 基础名称
    ** @param upgrade 品质等级 (0普通 1强化 2超强 3神器)
    ** @return 前缀+基础名称（无前缀则原样返回）
    */
    static String decorateItemName(String name, short upgrade) {
        // Values other than 1 to 3, including 0 and negatives, return the name unchanged.
        switch (upgrade) {
        case 1:
            name = "强化的" + name;
            break;
        case 2:
            name = "超强的" + name;
            break;
        case 3:
            name = "神器." + name;
            break;
        default:
            break;
        }
        return name;
    }

    private void drawSwordEffect(Graphics g) {
        try {
            // Images load on first use. One failed load skips the ones after it in this block, and
            // all null ones are retried on the next call.
            if (fireballImage == null) fireballImage = Image.createImage("/LeonadeSword.png");
            if (dikoSwordImage1 == null) dikoSwordImage1 = Image.createImage("/DikoSword_1.png");
            if (dikoSwordImage2 == null) dikoSwordImage2 = Image.createImage("/DikoSword_2.png");
            if (dikoSwordImage3 == null) dikoSwordImage3 = Image.createImage("/DikoSword_3.png");
            if (earthImage == null) earthImage = Image.createImage("/tina_sword.png");
        } catch(IOException e) {
            System.out.println("刀剑效果图异常");
        }
        // Positions are offsets from the hero's lowerBound (x) and upperBound (y). Hero 0 draws
        // only in stance 1, and hero 1 in stance 2 draws two images at once.
        if (activeHero == 0) {
            if (stance == 1) g.drawImage(fireballImage, heroes[0].lowerBound - 20, heroes[0].upperBound - 10, 0);
        } else if (activeHero == 1) {
            if (stance == 0) g.drawImage(dikoSwordImage1, (heroes[1].lowerBound - 2) - 25, heroes[1].upperBound - 24, 0);
            if (stance == 1 || stance == 2) g.drawImage(dikoSwordImage3, (heroes[1].lowerBound - 10) - 25, heroes[1].upperBound - 6, 0);
            if (stance == 2) g.drawImage(dikoSwordImage2, (heroes[1].lowerBound - 35) - 25, heroes[1].upperBound - 5, 0);
        } else if (activeHero == 2){
            // The three stances cut rows at y 0, 11 and 22 from one strip, the last 34 wide and 9
            // high, so the image must be at least 34 by 31.
            if (stance == 0) g.drawRegion(earthImage, 0, 0, 30, 10, Sprite.TRANS_NONE, heroes[2].lowerBound + 3, heroes[2].upperBound, 0);
            else if (stance == 1) g.drawRegion(earthImage, 0, 11, 30, 10, Sprite.TRANS_NONE, heroes[2].lowerBound - 17, heroes[2].upperBound + 6, 0);
            else if (stance == 2) g.drawRegion(earthImage, 0, 22, 34, 9, Sprite.TRANS_NONE, heroes[2].lowerBound - 5, heroes[2].upperBound + 30, 0);
        }
    }
    private void refreshHeroes() {
        needsRedraw = true;
        for (int i = 0; i < partySize; i++) {
            // A hero whose stat 5 is zero or less is clamped to 0, marked not ready and passed to
            // resetUnit with 1. The loop runs to partySize, so partySize must not exceed the
            // length heroes was built with.
            if (heroes[i].finalStats[5] <= 0) {
                heroes[i].finalStats[5] = 0;
                heroes[i].ready = false;
                resetUnit((byte) i, (byte) 1);
            }
        }
    }

    private void startHitEffect(int x, int y) {
        hitActive = true;
        // Restarting the tick means a new hit during a running one starts over.
        hitTick = 0;
        this.hitX = x;
        this.hitY = y;
    }
    private void drawHitEffect(Graphics g) {
        if (hitActive) {
            // The tick rises before the checks, so the image shows on ticks 1 to 3, three frames.
            // The effect stays active until tick 20, and only menuState 6 (mirrored) or 8 draws
            // it.
            hitTick++;
            if (hitTick >= 20) hitActive = false;
            if (hitImage == null) {
                try {
                    hitImage = Image.createImage("/hit.png");
                } catch(IOException e) {
                    System.out.println("hit load error");
                }
            }
            if (hitTick < 4) {
                if (menuState == 6) g.drawRegion(hitImage, 0, 0, hitImage.getWidth(), hitImage.getHeight(), Sprite.TRANS_MIRROR, hitX, hitY, 0);
                else if (menuState == 8) g.drawImage(hitImage, hitX, hitY, 0);
            }
            // The image is dropped after its last visible frame and loaded again for the next hit.
            if (hitTick == 4) hitImage = null;
        }
    }
}
