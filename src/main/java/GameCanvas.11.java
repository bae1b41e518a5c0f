import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable {

    static int screenWidth;
    static int screenHeight;
    SkillTable skillTable;
    /**
     * The array is sized from partySize when the canvas is built; changing partySize later does
     * not resize it.
     */
    Hero[] hero = new Hero[partySize];
    private Bag bag;
    LegendMidlet mid;
    GameData gd;
    static byte gameState;

    private static byte flagCount = 31;
    public static byte partySize = 3;  //小队角色数量

    static byte[] flags;
    private static boolean[] flagExtra;
    static byte phase;
    private byte playerIndex;
    private byte[][] grid;    //站位表

    Random ran;// 随机数
    //敌人使用技能的随机阈值
    private static byte actThreshold = 6;
    public static byte maxLevel = 30;
    public byte battle;
    public byte roleIndex;
    private byte enemyCount;

  /**********************************
   *以下是战斗系统的内容
   **********************************/
    //当前行动者的位序
    private int si = 0;

    private Image imgIcons, imgRed, Img10;
    private int battleState = -1;
    private int enemyIndex;
    private int rand;
    boolean flagForAtk = false;

    boolean fangwei;
    private int skillRoll;
    private int skillSlot;
    private boolean hpChanged = true;
    private boolean[] frogFlag;
    private int[] frogX, frogY;
    private Image imgFrog;
    private int[] imgFrogNum;
    private static int frameOffset;

    private short skillDamage = 0;
    private byte timeShow;
    private byte hitFlag;
    boolean isHitEnemy = false;
    byte moveStep;

    private int heroFrame;
    private int targetHero = 0;
    private int enemyFrame;
    private int drawY;
    private int attackType;

    private int[] enemyOffset;
    private int[] heroOffset;
    private Npc[] npc;

    private void Frog(int x, int y, int i) {
        frogFlag[i] = true;
        frogX[i] = x;
        frogY[i] = y;
    }

    private void CrawlFrog(Graphics g) {
        for (int i = 0; i < enemyCount; i++) {
            if (frogFlag[i]) {
                // The frog image is loaded on first use and kept; if loading fails it stays null
                // and is retried on the next frame.
                if (imgFrog == null) {
                    try {
                        imgFrog = Image.createImage("/frog.png");
                    } catch (IOException ex) {
                        System.out.println(" imgFrog error");
                    }
                }
                imgFrogNum[i]++;
                // The counter is advanced once before drawing and once after, so it goes 1, 3, 5 …
                // 15 and the animation draws 8 frames using columns 0, 0, 1, 1, 1, 2, 2, 3 (x = 0,
                // 45, 90, 135). The strip must therefore be at least 180 px wide and 35 px high.
                g.drawRegion(imgFrog, (imgFrogNum[i] / 5) * 45, 0, 45, 35, 0, frogX[i], frogY[i], 0);
                if (imgFrogNum[i] < 15) {
                    imgFrogNum[i]++;
                } else {
                    imgFrogNum[i] = 0;
                    frogFlag[i] = false;
                }
            }
        }
    }


    /**
     * id 1 moves heroes and id 2 moves enemies. bj 0 moves only the current target, and any other
     * value moves every hero that is ready or every enemy still alive. Each call handles one
     * frame.
     */
    private void battle2(byte id, byte bj, int lv) {
        switch (id) {
            case 1:
                if (bj == 0) {
                    if (heroFrame <= lv) {
                        // Hero pattern: +5 for frames 0..lv, then -2, +2, +2, -2, +2, then -7 at
                        // lv+7. If called for every frame from 0 to lv+7, the offset ends 5*lv
                        // from its start, e.g. lv = 2 leaves it 10 px further.
                        heroOffset[targetHero] = heroOffset[targetHero] += 5;
                    } else if (heroFrame == lv + 1) {
                        heroOffset[targetHero] = heroOffset[targetHero] -= 2;
                    } else if (heroFrame <= lv + 3) {
                        heroOffset[targetHero] = heroOffset[targetHero] += 2;
                    } else if (heroFrame == lv + 4) {
                        heroOffset[targetHero] = heroOffset[targetHero] -= 2;
                    } else if (heroFrame == lv + 5) {
                        heroOffset[targetHero] = heroOffset[targetHero] += 2;
                    } else if (heroFrame == lv + 7) {
                        heroOffset[targetHero] = heroOffset[targetHero] -= 7;
                    }
                } else {
                    for (int i = 0; i < partySize; i++) {
                        if (hero[i].ready) {
                            if (heroFrame <= lv) {
                                heroOffset[i] = heroOffset[i] += 5;
                            } else if (heroFrame == lv + 1) {
                                heroOffset[i] = heroOffset[i] -= 2;
                            } else if (heroFrame <= lv + 3) {
                                heroOffset[i] = heroOffset[i] += 2;
                            } else if (heroFrame == lv + 4) {
                                heroOffset[i] = heroOffset[i] -= 2;
                            } else if (heroFrame == lv + 5) {
                                heroOffset[i] = heroOffset[i] += 2;
                            } else if (heroFrame == lv + 7) {
                                heroOffset[i] = heroOffset[i] -= 7;
                            }
                        }
                    }
                }
                break;
            case 2:
                if (bj == 0) {
                    // Enemy frames are shifted by frameOffset and their shifts have the opposite
                    // sign to the hero pattern. The single enemy moved is
                    // npc[grid[playerIndex][si]].
                    if (enemyFrame == lv + 1 + frameOffset) {
                        enemyOffset[grid[playerIndex][si]] = enemyOffset[grid[playerIndex][si]] -= 5;
                    } else if (enemyFrame <= lv + 3 + frameOffset) {
                        enemyOffset[grid[playerIndex][si]] = enemyOffset[grid[playerIndex][si]] += 2;
                    } else if (enemyFrame == lv + 4 + frameOffset) {
                        enemyOffset[grid[playerIndex][si]] = enemyOffset[grid[playerIndex][si]] -= 2;
                    } else if (enemyFrame == lv + 5 + frameOffset) {
                        enemyOffset[grid[playerIndex][si]] = enemyOffset[grid[playerIndex][si]] += 3;
                    }
                } else {
                    for (int i = 0; i < enemyCount; i++) {
                        if (npc[i].state) {
                            if (enemyFrame <= lv + frameOffset) {
                                enemyOffset[i] = enemyOffset[i] -= 5;
                            } else if (enemyFrame == lv + 1 + frameOffset) {
                                enemyOffset[i] = enemyOffset[i] += 2;
                            } else if (enemyFrame <= lv + 3 + frameOffset) {
                                enemyOffset[i] = enemyOffset[i] -= 2;
                            } else if (enemyFrame == lv + 4 + frameOffset) {
                                enemyOffset[i] = enemyOffset[i] += 2;
                            } else if (enemyFrame == lv + 5 + frameOffset) {
                                enemyOffset[i] = enemyOffset[i] -= 2;
                            } else if (enemyFrame == lv + 7 + frameOffset) {
                                enemyOffset[i] = enemyOffset[i] += 7;
                            }
                        }
                    }
                }
                break;
        }
    }

    //取技能威力
    private short getPhysicalDamage(short skill, short j) {
        short type = 0;
        short element;
        switch (skill) {
            case 2:
                byte selectSkill = hero[si].req[playerIndex];
                byte bLevel = hero[si].calSkillLev(hero[si].req[playerIndex]);
                // Element power is para[..][1] times the skill level. For example, 40 * 3 = 120;
                // with resistance 25 the reduction is 30 and the damage is 90. Skill ids other
                // than 1..4 get no reduction.
                element = (short) (skillTable.para[hero[si].req[playerIndex]][1] * bLevel);
                if (selectSkill == 1) {
                    type = (short) (element * npc[j].resistance[0] / 100);
                } else if (selectSkill == 2) {
                    type = (short) (element * npc[j].resistance[1] / 100);
                } else if (selectSkill == 3) {
                    type = (short) (element * npc[j].resistance[2] / 100);
                } else if (selectSkill == 4) {
                    type = (short) (element * npc[j].resistance[3] / 100);
                }
                skillDamage = (short) (element - type);
                break;
            case 1:
                byte enemySkill = this.npc[this.enemyIndex].skill;
                int hl = this.npc[this.enemyIndex].level / 10;
                // Enemy power scales with level / 10 + 1, so a level 25 enemy uses factor 3.
                element = (short) (this.skillTable.para[this.npc[this.enemyIndex].skill][1] * (hl + 1));
                if (enemySkill == 1) {
                    // Enemy skill ids 1..4 read the hero's finalStats 11, 10, 12, 13 in that
                    // order, not 10..13.
                    type = (short) (element * this.hero[j].finalStats[11] / 100);
                } else if (enemySkill == 2) {
                    type = (short) (element * this.hero[j].finalStats[10] / 100);
                } else if (enemySkill == 3) {
                    type = (short) (element * this.hero[j].finalStats[12] / 100);
                } else if (enemySkill == 4) {
                    type = (short) (element * this.hero[j].finalStats[13] / 100);
                }
                this.skillDamage = (short) (element - type);
                break;
        }
        return skillDamage;
    }

    /**
     * Damage over time is shown for the frames while timeShow < 20 and applied once when it
     * reaches 20. With nothing pending, the method jumps straight to 20 so the turn ends at once.
     */
    private void ActionTime(boolean isShowEnemyPower, Graphics g) {

        boolean hasAttackTurn = false;

        timeShow++;

        //检查是否有持续伤害需要结算
        for (int j = 0; j < partySize; j++) {
            // The same index j walks heroes and enemies, so only the first partySize enemies are
            // checked for pending damage.
            if (hero[j].turnCount != 0) {
                hasAttackTurn = true;
                hitFlag = 1;
            }
            if (npc[j] != null && npc[j].pendingDamage != 0) {
                hasAttackTurn = true;
                hitFlag = 1;
            }
        }

        if (!hasAttackTurn) {
            timeShow = 20;
        }

        if (timeShow < 20) {
            for (int j = 0; j < partySize; j++) {
                if (hero[j].turnCount != 0) {
                    if (hero[j].ready) {
                        // The value is split into decimal digits, e.g. 137 gives h = 1, ten = 3,
                        // one = 7.
                        final int h = (hero[j].turnCount / 100);
                        final int ten = ((hero[j].turnCount % 100) / 10);
                        final int one = ((hero[j].turnCount % 100) % 10);
                        drawNumBer(one, ten, h, hero[j].closeX, hero[j].closeY + 37, g);
                    }
                }
                if (npc[j] != null && npc[j].pendingDamage != 0) {
                    if (npc[j].state) {
                        final int h = npc[j].pendingDamage / 100;
                        final int ten = npc[j].pendingDamage % 100 / 10;
                        final int one = npc[j].pendingDamage % 100 % 10;
                        drawNumBer(one, ten, h, npc[j].posX + npc[j].img.getWidth() / 4,
                                npc[j].posY + npc[j].img.getHeight() - 10, g);
                    }
                }
            }
        }
        if (timeShow == 20) {
            if (hasAttackTurn) {
                for (int j = 0; j < partySize; j++) {
                    if (hero[j].turnCount != 0) {
                        // finalStats[5] is the value reduced by damage; at 0 or below the hero
                        // drops out and all 29 status slots are cleared.
                        hero[j].finalStats[5] -= hero[j].turnCount;
                        hpChanged = true;
                        //倒下的角色清空所有状态
                        if (hero[j].finalStats[5] <= 0) {
                            hero[j].ready = false;
                            int k = 0;
                            while (k < 29) {
                                hero[j].statusFlags[k] = 0;
                                k++;
                            }
                        }
                    }
                    if (npc[j] != null && npc[j].pendingDamage != 0) {
                        npc[j].hp -= npc[j].pendingDamage;
                        if (npc[j].hp <= 0) {
                            if (npc[j].state) {
                                npc[j].state = false;
                                resetDyingEnemy((byte) j, (byte) 2);
                                int i = 0;
                                while (i < 29) {
                                    npc[j].statusTimers[i] = 0;
                                    i++;
                                }
                                Frog(npc[j].posX, npc[j].posY + npc[j].img.getHeight() - 35, j);
                            }
                        }
                    }
                }
            }
            // Victory is checked before defeat, so a tick that finishes both sides counts as a
            // win.
            if (isStageCleared()) {
                battleState = 11;
                attackType = 0;
                enemyFrame = 0;
                timeShow = 0;
                return;
            }
            // This check reads exactly heroes 0, 1 and 2.
            if (!hero[0].ready && !hero[1].ready && !hero[2].ready) {
                battleState = 12;
                attackType = 0;
                drawY = 0;
                enemyFrame = 0;
                heroFrame = 0;
                playerIndex = 0;
                return;
            }
            // Both paths decrease status timers and clear per-turn flags. Only the enemy-power
            // path also switches battleState to 9 and resets si.
            if (isShowEnemyPower) {
                battleState = 9;
                enemyIndex = 0;
                skillRoll = 0;
                si = 0;
                playerIndex = 0;
                timeShow = 0;
                heroFrame = 0;
                timeDecl(); //Buff减若于0则清空
                resetAttackFlags();
                return;
            }

            enemyIndex = 0;
            skillRoll = 0;
            heroFrame = 0;
            timeShow = 0;
            playerIndex = 0;
            timeDecl(); //Buff减若于0则清空
            resetAttackFlags();
        }
    }

    private void resetAttackFlags() { //重置条后时的标志位
        for (int i = 0; i < partySize; i++) {
            hero[i].finished = false;
            if (npc[i] != null) {
                npc[i].acted = false;
            }
        }
    }

    /**
     * Digits are drawn right to left, 7 px apart, from a strip of 7x10 cells, using imgIcons when
     * hitFlag is 1 and imgRed otherwise. Leading zeros are skipped, so 45 draws "4" at x-7 and "5"
     * at x, and 0 draws nothing.
     */
    private void drawNumBer(int one, int ten, int h, int x, int y, Graphics g) {
        if (one != 0 || ten != 0 || h != 0) {
            if (hitFlag == 1) {
                g.drawRegion(imgIcons, one * 7, 0, 7, 10, 0, x, y - 10 + drawY, 0);
            } else {
                g.drawRegion(imgRed, one * 7, 0, 7, 10, 0, x, y - 10 + drawY, 0);
            }
        }
        if (h != 0 || ten != 0) {
            if (hitFlag == 1) {
                g.drawRegion(imgIcons, ten * 7, 0, 7, 10, 0, x - 7, y - 10 + drawY, 0);
            } else {
                g.drawRegion(imgRed, ten * 7, 0, 7, 10, 0, x - 7, y - 10 + drawY, 0);
            }
        }
        if (h != 0) {
            if (hitFlag == 1) {
                g.drawRegion(imgIcons, h * 7, 0, 7, 10, 0, x - 14, y - 10 + drawY, 0);
            } else {
                g.drawRegion(imgRed, h * 7, 0, 7, 10, 0, x - 14, y - 10 + drawY, 0);
            }
        }
    }

    private void drawShadow(int x, int y, Graphics g) {
        // The shadow sits 20 px left and 10 px below the point and follows drawY like the damage
        // numbers.
        g.drawImage(Img10, x - 20, y + 10 + drawY, 0);
    }

    //状态持续回合-1
    private void timeDecl() {
        for (int j = 0; j < partySize; j++) {
            byte i = 0;
            // Slots 0 and 20 never count down here. A hero slot that reaches 0 in this pass is
            // cleaned up in the same pass.
            while (i < 29) {
                if (hero[j].statusFlags[i] > 0) {//状态时间-1
                    if (i == 5) {
                        hero[j].statusFlags[i]--;
                    } else if (i != 0 && i != 20) {//0号和20号状态不随回合减少
                        hero[j].statusFlags[i]--;
                    }
                }
                if (hero[j].statusFlags[i] == 0) {//状态时间为0则清空
                    // Slots 11 and up pair with buff[i - 11]; fixedValue1 runs once when such a
                    // buff ends, and the flag is cleared first so it cannot run again.
                    if (i >= 11 && hero[j].buff[i - 11]) {//BUFF是固定值的要在Buff结束则清空
                        hero[j].buff[i - 11] = false;
                        fixedValue1((byte) i, (byte) j);
                    }
                    // When slot 4 runs out, its damage per turn (turnCount) is cleared too.
                    if (i == 4) {
                        if (hero[j].turnCount != 0) {
                            hero[j].turnCount = 0;
                        }
                    }
                }
                if (npc[j] != null) {
                    // An enemy slot is cleaned up only on the pass after its timer reaches 0, one
                    // call later than for heroes.
                    if (npc[j].statusTimers[i] > 0) {
                        npc[j].statusTimers[i]--;
                    } else {//BUFF减若于0则清空
                        if (i >= 11 && npc[j].buff[i - 11]) {//BUFF是固定值的要在Buff结束则清空
                            npc[j].buff[i - 11] = false;
                            fixedValue2((byte) i, (byte) j);
                        }
                        if (i == 4) {
                            if (npc[j].pendingDamage != 0) {
                                npc[j].pendingDamage = 0;
                            }
                        }
                    }
                }
                i++;
            }
            trueDeath();
        }
    }

    //0号与5号状态都已结束的存活角色恢复行动
    private void trueDeath() {
        for (int j = 0; j < partySize; j++) {
            // Only heroes still ready are made active again; fallen heroes stay inactive.
            if (hero[j].statusFlags[0] <= 0 && hero[j].statusFlags[5] <= 0 && hero[j].ready) {
                hero[j].active = true;
            }
        }
    }

    //敌人行动：随机选取目标，并决定是否使用技能
    private void enemyTime() {
        // nextInt() % 10 lies in -9..9, so abs gives 0..9.
        skillRoll = Math.abs(ran.nextInt() % 10);//随机0-9
        rand = Math.abs(ran.nextInt() % 10);
        // Target odds: 0-5 picks hero 0 (60%), 6-8 hero 1 (30%), 9 hero 2 (10%).
        if (rand <= 5) {
            targetHero = 0;
        } else if (rand > 5 && rand <= 8) {
            targetHero = 1;
        } else if (rand > 8) {
            targetHero = 2;
        }
        // A fallen target is replaced by the first ready hero from index 0. The loop ends only
        // when a ready hero exists, so at least one must be ready on entry.
        if (!hero[targetHero].ready) {
            targetHero = 0;
            while (!hero[targetHero].ready) {
                if (targetHero < partySize - 1) {
                    targetHero++;
                } else {
                    System.out.println("npc普通攻击出问题了 遍历主角没有找到存活目标");
                }
            }
        }
        int flag = 1;
        for (int k = 0; k < npc[enemyIndex].skillSlots.length; k++) {
            if (npc[enemyIndex].skillSlots[k] != -1) {
                flag = 0;
                break;
            }
        }
        // With a threshold of 6, rolls 6..9 allow a skill, 40% of turns. The target must be
        // active, enemy slot 9 must not be running, and at least one slot must not be -1.
        if (skillRoll >= actThreshold) {//若随机计数大于等于阈值则可能用技能，否则不用
            if (hero[targetHero].active) {
                if (npc[enemyIndex].statusTimers[9] <= 0) {//9号状态未生效时才可能使用技能
                    if (flag == 0) {//至少有一个技能
                        skillRoll = 1;
                        skillSlot = Math.abs(ran.nextInt() % 4);
                        // An empty random slot falls back to slot 0.
                        if (npc[enemyIndex].skillSlots[skillSlot] == -1) {
                            skillSlot = 0;
                        }
                        npc[enemyIndex].skill = npc[enemyIndex].skillSlots[skillSlot];
                        battle1(npc[enemyIndex].skill, (byte) 1);
                        return;
                    }
                }
            }
        }
        // skillRoll ends as 1 when a skill was used and 0 for a normal attack.
        skillRoll = 0;
    }

    private void battle1(byte j, byte id) {
        switch (id) {
            case 1:
                // para[j][5] 1 targets the other side and 0 targets one's own side; para[j][0] is
                // the status slot set.
                if (skillTable.para[j][5] == 1) {
                    if (skillTable.para[j][0] == 4) { //有伤害数值的BUFF
                        // Slot 4 also sets damage per turn of level * 10. Slot 5 lasts level / 10
                        // + 2 turns (level 25 gives 4), and other slots last 5.
                        hero[targetHero].turnCount = (npc[enemyIndex].level * 10);//等级乘10伤害
                    }
                    if (skillTable.para[j][0] == 5) {
                        hero[targetHero].statusFlags[skillTable.para[j][0]] = (byte) (npc[enemyIndex].level / 10 + 2);
                        break;
                    }
                    hero[targetHero].statusFlags[skillTable.para[j][0]] = 5;

                }
                else if (skillTable.para[j][5] == 0) {
                    if (skillTable.para[j][0] == 21) {
                        npc[enemyIndex].statusTimers[skillTable.para[j][0]] = (byte) (npc[enemyIndex].level / 10 + 2);
                        break;
                    }
                    npc[enemyIndex].statusTimers[skillTable.para[j][0]] = 5;
                }
                break;
            case 2:
                if (skillTable.para[j][5] == 1) {
                    if (hero[si].targetMode[j] == 0) {
                        final byte l = hero[si].calSkillLev(hero[si].req[playerIndex]);
                        if (skillTable.para[j][0] == 4) { //有伤害数值的BUFF
                            // Single-target hero skills use skill level l, while all-enemy skills
                            // use l + 1. With l = 3, damage per turn is 30 single and 40 on all.
                            npc[grid[playerIndex][si]].pendingDamage = (l * 10);
                        }
                        if (skillTable.para[j][0] == 5) {
                            npc[grid[playerIndex][si]].statusTimers[skillTable.para[j][0]] = l;
                            break;
                        }
                        npc[grid[playerIndex][si]].statusTimers[skillTable.para[j][0]] = 5;
                    }//单体
                    else if (hero[si].targetMode[j] == 1) {
                        byte l = hero[si].calSkillLev(hero[si].req[playerIndex]);
                        final byte l21 = (byte) (l + 1);
                        for (int i = 0; i < enemyCount; i++) {
                            if (npc[i].state) {
                                if (skillTable.para[j][0] == 4) { //有伤害数值的BUFF
                                    npc[i].pendingDamage = (l21 * 10);
                                }
                                if (skillTable.para[j][0] == 5) {
                                    npc[i].statusTimers[skillTable.para[j][0]] = l21;
                                } else {
                                    npc[i].statusTimers[skillTable.para[j][0]] = 5;
                                }
                            }
                        }
                    }//全体
                }//对敌
                else if (skillTable.para[j][5] == 0) {
                    final byte l = hero[si].calSkillLev(hero[si].req[playerIndex]);
                    if (hero[si].targetMode[j] == 0) {
                        if (skillTable.para[j][0] == 21) {
                            // On the own side only slot 21 lasts l + 1 turns; other slots last 5.
                            hero[hero[si].passangeTarget[playerIndex]].statusFlags[skillTable.para[j][0]] = (byte) (l + 1);
                            break;
                        }
                        hero[hero[si].passangeTarget[playerIndex]].statusFlags[skillTable.para[j][0]] = 5;

                    }//单体
                    else if (hero[si].targetMode[j] == 1) {
                        for (int i = 0; i < partySize; i++) {
                            if (hero[i].ready) {
                                if (skillTable.para[j][0] == 21) {
                                    hero[i].statusFlags[skillTable.para[j][0]] = (byte) (l + 1);
                                    continue;
                                }
                                hero[i].statusFlags[skillTable.para[j][0]] = 5;
                            }
                        }
                    }//全体
                }//对己方

                break;
        }

        // Anyone under slot 0 or 5 loses their action after any skill, whichever side cast it.
        for (int i = 0; i < partySize; i++) {
            if (hero[i].statusFlags[0] > 0 | hero[i].statusFlags[5] > 0) {
                hero[i].active = false;
            }
        }
    }

    /**
     * ***********************************
     *以下是游戏存档等系统的内容
     ***********************************
     */
    //现实时间
    private static String time() {
        TimeZone timeZone = TimeZone.getDefault(); // 获取系统默认时区
        Calendar calendar = Calendar.getInstance(timeZone);
        // 获取月份（Calendar的月份从0开始）
        int month = calendar.get(Calendar.MONTH) + 1;
        // 获取日期
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // 获取小时、分钟和秒
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        return month + "月" + day + "日" + " " + hour + ":" + minute + ":" + seconds;
    }

    //读档
    private void loadSave() {
        try {
            // moveStep picks the save slot and only record 1 is read. An empty store leaves all
            // state untouched.
            if (gd.stores[moveStep].getNumRecords() != 0) {
                byte[] data = gd.stores[moveStep].getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                // Fields must be read in the exact order and types they were written. On an
                // exception, fields read so far keep their new values.
                roleIndex = dis.readByte();
                loadSceneImage();
                //跳过两个字符串字段
                dis.readUTF();
                dis.readUTF();

                bag.gold = dis.readInt();
                gameState = dis.readByte();
                // flags and flagExtra must hold at least flagCount (31) entries.
                for (int i = 0; i < flagCount; i++) {
                    flags[i] = dis.readByte();
                }
                for (int i = 0; i < flagCount; i++) {
                    flagExtra[i] = dis.readBoolean();
                }
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
