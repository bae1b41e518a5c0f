import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    static int screenWidth;
    static int screenHeight;
    SoundPlayer soundPlayer;
    SkillTable gameData;
    Hero[] heroes = new Hero[partySize];
    AssetLoader assets;
    static byte mode;
    public static byte partySize = 3;
    static byte phase;
    private byte activeLinkSlot;
    private byte[][] grid;
    Random random;
    private int offsetY;
    public static byte maxLevel = 30;
    public byte soundOn;
    public byte roleIndex;
    static int lineHeight;
    private byte enemyCount;
    private int activeHero = 0;
    int frameCount2;
    private Image backgroundImage2;
    private int scriptLine = 0;
    private Image hitIcons;
    private Image greenHitImage;
    private Image frameImage2;
    private Image cursorImage2;
    private int menuState = -1;
    private int popupRow;
    private int enemyIndex;
    byte selection;
    boolean actionDone = false;
    private int shakeTimer;
    private int aiMode;
    private int skillIndex;
    private short damageDealt = 0;
    private byte stance;
    private int idleTicks;
    private short chargeTicks;
    private Image skillImage1;
    private Image numberSprites;
    private Image skillImage3;
    private Image bloodSprite;
    private Image[] frames = new Image[partySize];
    private boolean needsRedraw = true;
    private static int actionDelay;
    private short lastDamage = 0;
    private byte damageKind;
    private int comboCount;
    private Image overlay;
    private Image[] buttonImgs;
    private int actionStep2;
    private int attacker = 0;
    private int animTick;
    private int drawOffsetY;
    private int effectMode;
    private int[] heroBaseX;
    private boolean enemyTurnActive = false;
    private byte cursor;
    private Enemy[] enemies;

    private void drawBattle(int tick, Graphics graphics)
    {
        int hundreds = 0;
        int tens = 0;
        int ones = 0;

        try
        {
            if (this.hitIcons == null)
            {
                this.hitIcons = Image.createImage("/spell/red.png");
            }

            if (this.greenHitImage == null)
            {
                this.greenHitImage = Image.createImage("/spell/green.png");
            }

            if (this.frameImage2 == null)
            {
                this.frameImage2 = Image.createImage("/spell/miss.png");
            }

            if (this.cursorImage2 == null)
            {
                this.cursorImage2 = Image.createImage("/finger.png");
            }
            
             if (this.skillImage1 == null)
            {
                this.skillImage1 = Image.createImage("/bg_state.png");
            }
             if (this.numberSprites == null)
            {
                this.numberSprites = Image.createImage("/state_number.png");
            }
             if (this.skillImage3 == null)
            {
                this.skillImage3 = Image.createImage("/split_num.png");
            }
             if (this.bloodSprite == null)
            {
                this.bloodSprite = Image.createImage("/blood.png");
            }
             if (this.frames[0] == null)
            {
                this.frames[0] = Image.createImage("/head/h0.png");
            }
             if (this.frames[1] == null)
            {
                this.frames[1] = Image.createImage("/head/h1.png");
            }
             if (this.frames[2] == null)
            {
                this.frames[2] = Image.createImage("/head/h2.png");
            }
        }
        catch (IOException e)
        {
        }
        
        // Party status panel: portraits, HP/MP bars and numbers
         if (needsRedraw) {
            needsRedraw = false;
            int yy = Device.screenType==0?0:112;
            for (int i = 0; i < partySize; i++) {
                
                graphics.drawImage(skillImage1, i * skillImage1.getWidth(), yy+ 145, 0);
                int xx=Device.screenType==0?60:80;
              graphics.setClip((skillImage1.getWidth() - frames[i].getWidth()) / 2 + xx * i, yy + 146, 54, 32);
              if(i==1){
                      graphics.drawImage(frames[i], (skillImage1.getWidth() - frames[i].getWidth()) / 2 + xx * i, yy + 125, 0);
             }else{
                  graphics.drawImage(frames[i], (skillImage1.getWidth() - frames[i].getWidth()) / 2 + xx * i, yy + 130, 0);
             }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setClip((skillImage1.getWidth() - frames[i].getWidth()) / 2 + i * xx,  yy + 185,heroes[i].stats[5] * 50/heroes[i].stats[6], 5);
            graphics.drawImage(bloodSprite, (skillImage1.getWidth() - frames[i].getWidth()) / 2 + i * xx,  yy + 185, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setClip((skillImage1.getWidth() - frames[i].getWidth()) / 2 + i * xx,  yy + 199,heroes[i].stats[7] * 50/heroes[i].stats[8], 5);
            graphics.drawImage(bloodSprite, (skillImage1.getWidth() - frames[i].getWidth()) / 2 + i * xx,  yy + 199-5, 0); 
            graphics.setClip(0, 0, screenWidth, screenHeight);
             
                     short curHp = heroes[i].stats[5];
                    short maxHp = heroes[i].stats[6];
                    short curMp = heroes[i].stats[7];
                    short maxMp = heroes[i].stats[8];
                    
                    short shownCurHp = curHp > 999 ? 999 : curHp;
            short shownMaxHp = maxHp > 999 ? 999 : maxHp;
            short shownCurMp = curMp > 999 ? 999 : curMp;
            short shownMaxMp = maxMp > 999 ? 999 : maxMp;
            int high = shownCurHp / 100;
            int mid = shownCurHp % 100 / 10;
            int low = shownCurHp % 100 % 10;
            high = high <= 0 ? 0 : high;
            mid = mid <= 0 ? 0 : mid;
            low = low <= 0 ? 0 : low;
            int xbase = Device.screenType==0?0:11;
              graphics.drawImage(skillImage3, (skillImage1.getWidth() - skillImage3.getWidth()) / 2 + i * xx, yy+177, 0);
              graphics.drawRegion(numberSprites, low * 7, 0, 7, 7, 0, xbase+4 + i*xx+14, yy+176, 0);
                graphics.drawRegion(numberSprites, mid * 7, 0, 7, 7, 0, xbase+4 + i*xx+7, yy+176, 0);
                graphics.drawRegion(numberSprites, high * 7, 0, 7, 7, 0, xbase+4 + i*xx, yy+176, 0);
                 high = shownMaxHp / 100;
            mid = shownMaxHp % 100 / 10;
            low = shownMaxHp % 100 % 10;
              
                graphics.drawRegion(numberSprites, low * 7, 0, 7, 7, 0, xbase+32 + i*xx+14, yy+176, 0);
                graphics.drawRegion(numberSprites, mid * 7, 0, 7, 7, 0, xbase+32 + i*xx+7, yy+176, 0);
                graphics.drawRegion(numberSprites, high * 7, 0, 7, 7, 0, xbase+32 + i*xx, yy+176, 0);
                 graphics.drawImage(skillImage3, (skillImage1.getWidth() - skillImage3.getWidth()) / 2 + i * xx, yy+192, 0);

                high = shownCurMp / 100;
                mid = shownCurMp % 100 / 10;
                low = shownCurMp % 100 % 10;
                high = high <= 0 ? 0 : high;
                mid = mid <= 0 ? 0 : mid;
                low = low <= 0 ? 0 : low;
                graphics.drawRegion(numberSprites, low * 7, 0, 7, 7, 0, xbase + 4 + i * xx + 14, yy + 191, 0);
                graphics.drawRegion(numberSprites, mid * 7, 0, 7, 7, 0, xbase + 4 + i * xx + 7, yy + 191, 0);
                graphics.drawRegion(numberSprites, high * 7, 0, 7, 7, 0, xbase + 4 + i * xx, yy + 191, 0);
                hundreds = shownMaxMp / 100;
                tens = shownMaxMp % 100 / 10;
                ones = shownMaxMp % 100 % 10;
                graphics.drawRegion(numberSprites, ones * 7, 0, 7, 7, 0, xbase + 32 + i * xx + 14, yy + 191, 0);
                graphics.drawRegion(numberSprites, tens * 7, 0, 7, 7, 0, xbase + 32 + i * xx + 7, yy + 191, 0);
                graphics.drawRegion(numberSprites, hundreds * 7, 0, 7, 7, 0, xbase + 32 + i * xx, yy + 191, 0);
            }
         }
        
       this.drawPanels(graphics);
        
        // Battle state machine
        switch (this.menuState)
        {
            case 2:
                if (frameCount2 != 0) {
                    shakeTimer++;

                    if (shakeTimer < 6) {
                        drawOffsetY -= 4;
                    }

                    if ((shakeTimer >= 6) && (shakeTimer < 9)) {
                        drawOffsetY += 8;
                    }

                    if ((shakeTimer >= 9) && (shakeTimer < 12)) {
                        drawOffsetY -= 2;
                    }

                    if ((shakeTimer >= 12) && (shakeTimer < 15)) {
                        drawOffsetY += 2;
                    }

                    drawNumber(37, graphics);

                    if (shakeTimer > 20) {
                        drawOffsetY = 0;
                        shakeTimer = 0;
                        frameCount2 = 0;
                        menuState = 10;
                        
                    }
                }
                break;

            case 4:
                do{
                    if(!enemies[cursor].alive){
                        cursor++;
                    if(cursor>enemyCount-1)
                        cursor=0;
                    }}
                while(!enemies[cursor].alive);
                    
                if(heroes[activeHero].slotSkills[activeLinkSlot]!=-1){
                if(heroes[activeHero].skillTargetsAll[heroes[activeHero].slotSkills[activeLinkSlot]]==1){
                for (int i = 0; i < enemyCount; i++)
                {
                    if(enemies[i].alive){
                        graphics.drawImage(cursorImage2, enemies[i].posX+enemies[i].image.getWidth()/2-15, enemies[i].posY-11, 0);
                    }
                }
                }
                }

                graphics.drawImage(cursorImage2, enemies[cursor].posX+enemies[cursor].image.getWidth()/2-15, enemies[cursor].posY-11, 0);
                break;

            case 5:
                     // skip heroes that cannot act; when none is left the enemy turn starts
                     boolean xxx=false;
                     do {
                                if(heroes[activeHero].statusTimers[0]>0||heroes[activeHero].statusTimers[5]>0||!heroes[activeHero].alive||!heroes[activeHero].active){
                                if(activeHero<2)
                                    activeHero++;
                                else{xxx=true;
                                animTick=0;
                         menuState=8;
                         actionStep2 = 0;
                         effectMode = 0;
                         updateDeadFlags();
                         break;
                                }
                            }else{
                         xxx=false;
                         break;
                        }
                        }  while(heroes[activeHero].statusTimers[0]>0||heroes[activeHero].statusTimers[5]>0||!heroes[activeHero].alive||!heroes[activeHero].active);

if(!xxx){
                        if(heroes[activeHero].slotSkills[activeLinkSlot]==-1)
                {
                        do
                {
                    if (!enemies[grid[activeLinkSlot][activeHero]].alive)
                    {
                        grid[activeLinkSlot][activeHero]++;

                        if (grid[activeLinkSlot][activeHero] > enemyCount - 1)
                        {
                            grid[activeLinkSlot][activeHero] = 0;
                        }
                    }
                }
                while (!enemies[grid[activeLinkSlot][activeHero]].alive);

                byte target = grid[activeLinkSlot][activeHero];
                int targetY = (enemies[target].posY + enemies[target].image.getHeight()) - 30 - 14;

                if (Math.abs(heroes[activeHero].upperBound - targetY) <= 1)
                {
                    heroes[activeHero].upperBound = targetY;
                }
                else if (heroes[activeHero].upperBound < targetY)
                {
                    heroes[activeHero].upperBound += 3;
                }
                else if (heroes[activeHero].upperBound > targetY)
                {
                    heroes[activeHero].upperBound -= 3;
                }

                if(heroes[activeHero].lowerBound>=100){
                actionDelay=0;
                if(heroes[activeHero].sprite.getAction()!=heroes[activeHero].runAction)
                heroes[activeHero].sprite.setAction(heroes[activeHero].runAction);
                heroes[activeHero].lowerBound-=4;
                }else if (heroes[activeHero].lowerBound > 90)
                {
                    if(heroes[activeHero].sprite.getAction()!=heroes[activeHero].attackAction){
                            heroes[activeHero].sprite.setAction(heroes[activeHero].attackAction);
                            }
                            heroes[activeHero].lowerBound -= 2;
                            stance = 0;
                            drawSwordEffect(graphics);
                }
                else if (heroes[activeHero].lowerBound >= 85)
                {
                    if(heroes[activeHero].sprite.getAction()!=heroes[activeHero].swingAction)
                            heroes[activeHero].sprite.setAction(heroes[activeHero].swingAction);
                    heroes[activeHero].lowerBound -= 1;
                    stance = 1;
                    drawSwordEffect(graphics);
                }
                else if (heroes[activeHero].lowerBound >= 80)
                {
                    heroes[activeHero].lowerBound -= 1;
                    stance = 2;
                    drawSwordEffect(graphics);
                    startHitEffect((enemies[target].posX + (enemies[target].image.getWidth() / 4)) - 14,(enemies[target].posY + (enemies[target].image.getHeight() / 2)) - 11);
                }
                else
                {
                    menuState = 6;
                    effectMode = 1;
                    drawOffsetY = 0;
                    animTick = 0;
                }
            
                }else
                {
                            chargeTicks++;
                                if(chargeTicks>=20){
                                actionDelay=10;
                            chargeTicks=0;
                            menuState = 6;
                    effectMode = 1;
                    drawOffsetY = 0;
                    animTick = 0;
                    heroes[activeHero].sprite.setAction(heroes[activeHero].attackAction);
                    this.startEffect(gameData.skillParams[ heroes[activeHero].slotSkills[activeLinkSlot] ][0],(byte)1,(byte)1);
                    do
                {
                    if (!enemies[grid[activeLinkSlot][activeHero]].alive)
                    {
                        grid[activeLinkSlot][activeHero]++;

                        if (grid[activeLinkSlot][activeHero] > enemyCount - 1)
                        {
                            grid[activeLinkSlot][activeHero] = 0;
                        }
                    }
                }
                while (!enemies[grid[activeLinkSlot][activeHero]].alive);
                                }
                }
           }
                break;
              
            case 6:
                actionStep2++;
                if(actionStep2 == 10&&heroes[activeHero].slotSkills[activeLinkSlot]==-1&&activeHero!=1){
                heroes[activeHero].sprite.setAction(heroes[activeHero].strikeAction);
                }
                if(actionStep2 == 20&&heroes[activeHero].slotSkills[activeLinkSlot]!=-1){
                heroes[activeHero].sprite.setAction(heroes[activeHero].standAction);
                }
               if (actionStep2 > 40)
                {
                    actionStep2 = 0;
                    menuState = 7;
                    if(heroes[activeHero].slotSkills[activeLinkSlot]==-1)
                    heroes[activeHero].sprite.setAction(heroes[activeHero].recoverAction);
                }

                break;

            case 7:
                idleTicks = 0;
                stance = 0;
                int homeY;
                if (Device.screenType == 0) {
                     homeY = 40 + (activeHero) * 30;
                }  else {
                     homeY = 100 + (activeHero) * 30;
                }
                
                if (Math.abs(heroes[activeHero].upperBound - homeY) <= 2) {
                    heroes[activeHero].upperBound = homeY;
                } else if (heroes[activeHero].upperBound > homeY) {
                    heroes[activeHero].upperBound -= 4;
                } else if (heroes[activeHero].upperBound < homeY) {
                    heroes[activeHero].upperBound += 4;
                }

                if (heroes[activeHero].lowerBound < heroBaseX[activeHero]) {
                    heroes[activeHero].lowerBound += 5;
                } else {
                    if (actionStep2 < 40) {
                    if(actionStep2 ==0){
                         for(int ii=0;ii<partySize;ii++){
                                if(heroes[ii].statusTimers[0]<=0){
                            heroes[ii].sprite.setAction(heroes[ii].standAction);
                                }
                         }
                    }
                        actionStep2++;
                
                    } else {
                        if(isStageCleared()){
                            
                                        menuState = 11;
                                        effectMode = 0;
                                        animTick = 0;
                         
                        }else{
                        
                        if ((animTick >= 40) && (activeHero < (partySize - 1))) {
                        if (heroes[activeHero].flags[10]&&activeLinkSlot==0){

                        activeLinkSlot=1;
                        } else {
                            heroes[activeHero].resetLockedSlots();

                            
                        activeLinkSlot=0;
                        activeHero++;
                        }
                            if (heroes[activeHero].alive&&heroes[activeHero].active) {
                                menuState = 5;
                                actionStep2 = 0;
                                effectMode = 0;
                                drawOffsetY = 0;
                                animTick = 0;
                                clearActionFlags();
                                break;
                            }
                            return;
                        }
                        }
                    }
                }

                break;
            case 8:
              
                actionStep2++;
                if (actionStep2 == 10) {
                     do {
                            if ((enemies[enemyIndex].alive)&&(enemies[enemyIndex].statusTimers[5] <= 0)&&(enemies[enemyIndex].statusTimers[0] <= 0)) {
                                break;
                            } else if (enemyIndex < (enemyCount - 1)) {
                                enemyIndex += 1;
                            } else {
                                menuState = 9;
                                enemyIndex = 0;
                                aiMode = 0;
                                actionStep2 = 0;
                                drawOffsetY = 0;
                                animTick = 0;
                                activeHero = 0;
                                tickStatusTimers();
                                clearActionFlags();
                                break;
                            }
                        }while (true);
                    chooseEnemyAction();
                    if (menuState != 9) {
                        enemyTurnActive = true;
                    }
                }
                if (actionStep2 == 20&&aiMode==1) {
                                        actionDelay=10;
                    this.startEffect(gameData.skillParams[enemies[enemyIndex].skills[skillIndex]][0],(byte)2,(byte)1);
                }
                
                if (actionStep2 >= 20) {
                    
                    if (actionStep2 == 20) {
                        switch (aiMode) {
                           
                            case 0:
                                if ((byte) Math.abs(random.nextInt() % 100) < calcHitChance(heroes[ attacker].stats[9],heroes[ attacker].evasion, (byte) heroes[attacker].stats[14])) {
                                    heroes[ attacker].missed = true;
                                } else {
                                    heroes[attacker].missed = false;
                                }
                                if (!heroes[ attacker].missed) {
                                    byte bonus = (byte) (Math.abs(random.nextInt() % 3));
                                    short attackPower = (short) (enemies[enemyIndex].attack + bonus);
                                    this.damageDealt = DamageFormula.calculate(attackPower, heroes[ attacker].stats[4],
                                            enemies[enemyIndex].level, heroes[ attacker].stats[14]);
                                    heroes[ attacker].stats[5] -= damageDealt;

                                    this.damageKind = 1;
                                }

                                break;

                            case 1:
                                if (gameData.skillParams[ enemies[enemyIndex].currentSkill][0] == 7) {
                                    enemies[enemyIndex].hp += calcDamage((short)1, (short) enemyIndex);
                                    this.damageKind = 2;
                                } else if(!heroes[attacker].flags[9])
                                    {
                                       heroes[attacker].stats[5] -= calcHitDamage(
                                         (short)1, (byte) attacker);
                                       damageKind = 1;
                                    }
                             
                                if(gameData.skillParams[ enemies[enemyIndex].currentSkill][5]==1){
                            if(gameData.skillParams[ enemies[enemyIndex].currentSkill][0]==8){
                                resetUnit((byte) attacker, (byte) 1);
                            }
                           } else if(gameData.skillParams[ enemies[enemyIndex].currentSkill][0] == 8){
                               resetUnit((byte) enemyIndex, (byte) 2);
                           }
                                
                           triggerEvents((byte)1);
                                
                           if(gameData.skillParams[ enemies[enemyIndex].currentSkill][5]==1){
                          
                     heroes[attacker].flags[9] = false;
                    }

                                break;

                            default:
                                break;
                        }
                    }
                    
                    if ((actionStep2 >= (actionDelay+20)) && (actionStep2 < (actionDelay+40))) {
                        if ((actionStep2 == 20+actionDelay) && (aiMode == 0)) {
                            startHitEffect(heroes[attacker].lowerBound, heroes[attacker].upperBound + 13);
                        }
                        if(aiMode==1)
                        {
                            byte d=gameData.skillParams[ enemies[enemyIndex].currentSkill][5];
                        
                        if(d==1){
                            applyEffect((byte) 1,(byte)0,20+actionDelay);
                        }
                        }else{
                        applyEffect((byte) 1,(byte)0,20);
                        }
                    }
                    if (actionStep2 == 60+actionDelay) {
                        for (int i = 0; i < buttonImgs.length; i++) {
                            buttonImgs[i] = null;
                        }

                        overlay = null;

                        drawOffsetY = 0;
                        animTick = 0;
                        actionDelay=0;
                        damageDealt = 0;
                        lastDamage = 0;
                        clearCounters();
                        refreshHeroes();
                        
                }
                    if (actionStep2 > (60+actionDelay) && (!heroes[0].alive&&!heroes[1].alive&&!heroes[2].alive)) {
                        menuState = 12;
                        effectMode = 0;
                        drawOffsetY = 0;
                        animTick = 0;
                        actionStep2 = 0;

                    } 
                    else if(actionStep2 > (60+actionDelay)&&enemyIndex<enemyCount-1){
                       if((activeLinkSlot==0)&&enemies[enemyIndex].flags[10]==true){
                           activeLinkSlot=1;
                       }else{
                           enemyIndex++;
                           activeLinkSlot=0;
                       }
                        drawOffsetY = 0;
                        animTick = 0;
                        actionStep2 = 0;
                        clearActionFlags();
                    }else if(actionStep2 > (60+actionDelay)&&enemyIndex==enemyCount-1&&(activeLinkSlot==0)&&enemies[enemyIndex].flags[10]==true){
                        
                        drawOffsetY = 0;
                        animTick = 0;
                        actionStep2 = 0;
                        activeLinkSlot=1;
                        clearActionFlags();
                    }
                    else if (actionStep2 > (60+actionDelay)&&(!heroes[0].alive||!heroes[0].active)&&(!heroes[1].alive||!heroes[1].active)&&(!heroes[2].alive||!heroes[2].active)) {
                             this.updateTurn(false,graphics);
                    }
                    else if (actionStep2 > (60+actionDelay)&&(heroes[0].alive||heroes[1].alive||heroes[2].alive)) {
                             this.updateTurn(true,graphics);
                    }
                     animTick++;
 
                        if ((animTick >= actionDelay) && (animTick < (actionDelay + 6))) {
                            drawOffsetY -= 4;
                        }

                        if ((animTick >= (actionDelay + 6)) && (animTick < (actionDelay + 9))) {
                            drawOffsetY += 8;
                        }

                        if ((animTick >= (actionDelay + 9)) && (animTick < (actionDelay + 12))) {
                            drawOffsetY -= 2;
                        }

                        if ((animTick >= (actionDelay + 12)) && (animTick < (actionDelay + 15))) {
                            drawOffsetY += 2;
                        }
                        
                        if(animTick==20+actionDelay)
                        {
                            for(int i=0;i<partySize;i++){
                                if(heroes[i].statusTimers[0]>0&&heroes[i].sprite.getAction()!=heroes[i].deadAction){
                            heroes[i].sprite.setAction(heroes[i].deadAction);
                                }
                            }
                        }

                    this.drawEffects(graphics);
                    int ii=enemyIndex;
                    int jj= attacker;
                    if ((animTick >= actionDelay) && (animTick <= (actionDelay + 30))) {
                        switch (aiMode) {
                            case 0:
                                if (!heroes[ attacker].missed)
                                {
                                    if (this.damageDealt > 999) {
                                        this.damageDealt = 999;
                                    }

                                    hundreds = this.damageDealt / 100;
                                    tens = (this.damageDealt % 100) / 10;
                                    ones = (this.damageDealt % 100) % 10;
                                } else {
                                    this.drawShadow(heroes[jj].lowerBound,
                                            (heroes[jj].upperBound + 30), graphics);
                                }

                                break;

                            case 1:
                                if (this.lastDamage > 999) {
                                    this.lastDamage = 999;
                                }

                                hundreds = this.lastDamage / 100;
                                tens = (this.lastDamage % 100) / 10;
                                ones = (this.lastDamage % 100) % 10;
                                break;

                            default:
                                break;
                        }

                        if ((aiMode == 1) && (actionStep2 > 10)) {
                            if ((gameData.skillParams[enemies[enemyIndex].skills[skillIndex]][0] != 7)&&(!heroes[ attacker].missed)) {
                            if(!heroes[attacker].flags[9]||(aiMode!=1))
                            {drawDigits(ones, tens, hundreds, heroes[jj].lowerBound,
                                    (heroes[jj].upperBound + 30), graphics);
                            }
                            } else {
                                if ((!heroes[ attacker].missed)) {
                           
                                    drawDigits(ones, tens, hundreds, (enemies[ii].posX + (((enemies[ii].image.getWidth()) / 2))-10),
                                    (enemies[ii].posY + enemies[ii].image.getHeight() - 10), graphics);
                          
                                } else {

                                    drawDigits(ones, tens, hundreds, heroes[jj].lowerBound,
                                    (heroes[jj].upperBound + 30), graphics);
                                }
                            }
                        } else if (actionStep2 > 10) {
                            drawDigits(ones, tens, hundreds, heroes[jj].lowerBound,
                                    (heroes[jj].upperBound + 30), graphics);
                        }
                    }

                    if ((actionStep2 > 10) && (actionStep2 < (60 + actionDelay))) {
                         graphics.setColor(0);
                            graphics.fillRect(0, (backgroundImage2.getHeight() - (lineHeight + 8)),
                                    screenWidth, (lineHeight + 8));
                                 graphics.setColor(0xFFFFFF);
                            String heroName = "莱昂";

                            if(attacker==1) {
                                    heroName = "德克";
                                }else if(attacker==2) {
                                    heroName = "缇娜";
                                }
                            
                        if (aiMode == 0) {
                           
                                graphics.drawString(new StringBuffer(String.valueOf(enemies[enemyIndex].name)).append(
                                        "对").append(heroName).append("发起进攻").toString(),
                                        screenWidth / 2,
                                        (backgroundImage2.getHeight() - (lineHeight + 8)) + 2, 17);
                            
                        } else 
                            graphics.drawString(new StringBuffer(String.valueOf(enemies[enemyIndex].name)).append(
                                        "施展").append(gameData.skillNames[
                                            enemies[enemyIndex].skills[skillIndex]
                                        ][0]).toString(), screenWidth / 2,
                                        (backgroundImage2.getHeight() - (lineHeight + 8)) + 2, 17);
                      }
                    }

                 break;

            case 9:
                 while(!heroes[activeHero].alive||!heroes[activeHero].active)
                {
                    if (activeHero >= (partySize - 1)) {
                        menuState = 5;
                        activeHero=0;
                        break;
                    } else {
                        activeHero++;
                    }
                }
                if ((heroes[activeHero].lowerBound) >= (heroBaseX[activeHero] - 10)) {
                    heroes[activeHero].lowerBound -= 3;
                } else {
                    setResultPanel((screenWidth / 3), (screenHeight / 5), (screenWidth / 3), 80);
                    stance = 0;
                }

                break;

            case 10:
                if (heroes[activeHero].lowerBound <= heroBaseX[activeHero]) {
                    heroes[activeHero].lowerBound += 3;
                    heroes[activeHero].sprite.setAction(heroes[activeHero].returnAction);
                } else {
                    heroes[activeHero].sprite.setAction(heroes[activeHero].standAction);

                    if (activeHero<(partySize - 1)) {
                     if(activeLinkSlot==0){
                          if (heroes[activeHero].flags[10])
                         {  
                        activeLinkSlot=1;
                        menuState = 9;
                         }else{
                    
                        activeHero++;
                     
                        menuState = 9;
                         }
                        }   else{
                       activeLinkSlot=0;
                        activeHero++;
                        menuState = 9;
                       }
                    } 
else{
                       if(((activeHero==2)&&(activeLinkSlot==0)&&heroes[activeHero].slotSkills[0]!=21)&&heroes[activeHero].flags[10]){    
                        activeLinkSlot=1;
                menuState = 9;
                } else{

                        activeLinkSlot=0;

                        menuState = 5;
                        activeHero=0;
                
                        }
                    
                }

                popupRow = 0;
                }
                break;

            case 11:

                drawResult(graphics);
                break;

            case 12:
                comboCount++;

                if (comboCount >= 20) {
                    if (scriptLine < assets.scriptLineCount) {
                        if (!enemies[1].name.equals("亚特")&& !enemies[1].name.equals("龙帝")) {
                        if ((soundOn == 0) && (comboCount == 20)) {
                            soundPlayer.stop();
                            soundPlayer.load("/sound/dead.mid");
                          soundPlayer.setLoopCount(1);
                             soundPlayer.play();
                        }

                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                       graphics.setColor(0xFFFFFF);
                        graphics.drawString("不要气馁,再接再厉",
                                screenWidth / 2, screenHeight / 2, 17);
                        graphics.setColor(0xFF0000);
                        graphics.drawString("返回主菜单", screenWidth, screenHeight, 40);
                        break;
                        }
                        for (int i = 0; i < partySize; i++) {
                                heroes[i].loadDefaults((byte)i);
                                heroes[i].restore();
                            }
                         phase = 0;
                         advanceTurn();
                         reset();
                         break;
                    }
                        if ((soundOn == 0) && (comboCount == 20)) {
                            soundPlayer.stop();
                            soundPlayer.load("/sound/dead.mid");
                          soundPlayer.setLoopCount(1);
                             soundPlayer.play();
                        }

                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                       graphics.setColor(0xFFFFFF);
                        graphics.drawString("不要气馁,再接再厉",
                                screenWidth / 2, screenHeight / 2, 17);
                        graphics.setColor(0xFF0000);
                        graphics.drawString("返回主菜单", screenWidth, screenHeight, 40);
                }

                break;

            case 13:
          do{
                            if(!heroes[ (heroes[activeHero].slotTargets[activeLinkSlot])].alive){
                                heroes[activeHero].slotTargets[activeLinkSlot]++;
                                if (heroes[activeHero].slotTargets[activeLinkSlot] >= partySize) {
                                    heroes[activeHero].slotTargets[activeLinkSlot] = 0;
                                }
                            }
                        } while (!heroes[ (heroes[activeHero].slotTargets[activeLinkSlot])].alive);
          if (heroes[activeHero].slotSkills[activeLinkSlot] != -1) {
                        if ((heroes[activeHero].skillTargetsAll[heroes[activeHero].slotSkills[activeLinkSlot]] == 1)) {
                            for (int i = 0; i < partySize; i++) {
                                if (heroes[ i].alive) {
                                    
                                    graphics.drawImage(cursorImage2, heroes[i].lowerBound + 4, (heroes[i].upperBound) - 5, 0);
                                }
                            }
                        }
                    }

    graphics.drawImage(cursorImage2, heroes[(heroes[activeHero].slotTargets[activeLinkSlot])].lowerBound + 4,(heroes[(heroes[activeHero].slotTargets[activeLinkSlot])].upperBound) - 5, 0);
               break;
            default:
                break;
        }

        // Resolution of the active hero's attack or skill
        switch (this.effectMode)
        {
            case 1:
               
                if (this.animTick == 0)
                {
                    if (heroes[activeHero].slotSkills[activeLinkSlot] == -1) {
                        byte roll = (byte) Math.abs(this.random.nextInt() % 100);
                            if (roll < calcHitChance(enemies[grid[activeLinkSlot][activeHero]].agility,enemies[grid[activeLinkSlot][activeHero]].evasion, enemies[grid[activeLinkSlot][activeHero]].level)) {
            
                                enemies[grid[activeLinkSlot][activeHero]].missed = true;
                            } else {
                                enemies[grid[activeLinkSlot][activeHero]].missed = false;
                            }
                        if (!enemies[grid[activeLinkSlot][activeHero]].missed)
                        {
                            offsetY = Math.abs(random.nextInt() % 3);
                            short attackPower = (short) (heroes[ activeHero].stats[3] + offsetY);
                            damageDealt = DamageFormula.calculate(attackPower, enemies[grid[activeLinkSlot][activeHero]].defense, heroes[activeHero].stats[14],enemies[grid[activeLinkSlot][activeHero]].level);
                            enemies[grid[activeLinkSlot][activeHero]].hp -= damageDealt;
                            damageKind = 1;
                        }
          
                    } else {
                        if (heroes[activeHero].skillTargetsAll[heroes[activeHero].slotSkills[activeLinkSlot]]==0) {
                           if(gameData.skillParams[heroes[activeHero].slotSkills[activeLinkSlot]][5] ==1){
                           if(!enemies[grid[activeLinkSlot][activeHero]].flags[9])
                            {
                                enemies[grid[activeLinkSlot][activeHero]].hp -=
                                        calcHitDamage((short) 2,
                                        (byte) grid[activeLinkSlot][activeHero]);
                               damageKind = 1;
                            }if(gameData.skillParams[heroes[activeHero].slotSkills[activeLinkSlot]][0]==8){
                                resetUnit((byte) grid[activeLinkSlot][activeHero], (byte) 2);
                            }

                            } else if(gameData.skillParams[heroes[activeHero].slotSkills[activeLinkSlot]][5]==0){

                            showEffect((byte)4,heroes[(heroes[activeHero].slotTargets[activeLinkSlot])].lowerBound,heroes[(heroes[activeHero].slotTargets[activeLinkSlot])].upperBound);
                           
                            if(gameData.skillParams[heroes[activeHero].slotSkills[activeLinkSlot]][0] == 7){
                            byte level = heroes[activeHero].getSkillLevel(heroes[activeHero].slotSkills[activeLinkSlot]);
                            lastDamage = (short) (gameData.skillParams[heroes[activeHero].slotSkills[activeLinkSlot]][1] * level);
                            damageKind = 2;
                            heroes[(heroes[activeHero].slotTargets[activeLinkSlot])].stats[5]+=lastDamage;
                                                                        if(heroes[(heroes[activeHero].slotTargets[activeLinkSlot])].stats[5]>heroes[(heroes[activeHero].slotTargets[activeLinkSlot])].stats[6]){
                                heroes[(heroes[activeHero].slotTargets[activeLinkSlot])].stats[5]=heroes[(heroes[activeHero].slotTargets[activeLinkSlot])].stats[6];
                            }
                          }else if(gameData.skillParams[heroes[activeHero].slotSkills[activeLinkSlot]][0] == 6){
                            byte level = heroes[activeHero].getSkillLevel(heroes[activeHero].slotSkills[activeLinkSlot]);
                            lastDamage = (short) (gameData.skillParams[heroes[activeHero].slotSkills[activeLinkSlot]][1] * level);
                            damageKind = 2;
                            heroes[(heroes[activeHero].slotTargets[activeLinkSlot])].stats[7]+=lastDamage;
                                 if(heroes[(heroes[activeHero].slotTargets[activeLinkSlot])].stats[7]>heroes[(heroes[activeHero].slotTargets[activeLinkSlot])].stats[8]){
                                heroes[(heroes[activeHero].slotTargets[activeLinkSlot])].stats[7]=heroes[(heroes[activeHero].slotTargets[activeLinkSlot])].stats[8];}
                            }if(gameData.skillParams[heroes[activeHero].slotSkills[activeLinkSlot]][0]==8){
                                resetUnit(heroes[ activeHero].slotTargets[activeLinkSlot], (byte) 1);
                            }
                        }
                        } else
                        {
                            if (heroes[activeHero].skillTargetsAll[heroes[activeHero].slotSkills[activeLinkSlot]]==1) {
                            for (int i = 0; i < partySize; i++) {
                                 if(gameData.skillParams[heroes[activeHero].slotSkills[activeLinkSlot]][5]==1){
                                    if (enemies[i] != null && !enemies[i].flags[9]) {
                                       
                                        enemies[i].hp -= calcHitDamage((short) 2, (byte) i);
                                     damageKind = 1;
                            } if(gameData.skillParams[heroes[activeHero].slotSkills[activeLinkSlot]][0]==8&&enemies[i]!=null){
                                resetUnit((byte) i, (byte) 2);
                            }
                            } else
                            if(gameData.skillParams[heroes[activeHero].slotSkills[activeLinkSlot]][5]==0){
                                showEffect((byte)2,0,0);
                                if(gameData.skillParams[ heroes[activeHero].slotSkills[activeLinkSlot] ][0]==7)
                                {
                                byte level = heroes[activeHero].getSkillLevel(heroes[activeHero].slotSkills[activeLinkSlot]);
                                        lastDamage = (short) (gameData.skillParams[heroes[activeHero].slotSkills[activeLinkSlot]][1] * level);
                                        if(heroes[i].alive)
                            heroes[i].stats[5]+=lastDamage;
                                        if(heroes[i].stats[5]>heroes[i].stats[6]){
                                heroes[i].stats[5]=heroes[i].stats[6];
                            }
                            
                                damageKind=2;
                                showEffect((byte) 2, 0, 0);
                                }else if(gameData.skillParams[ heroes[activeHero].slotSkills[activeLinkSlot] ][0]==6){
                                byte level = heroes[activeHero].getSkillLevel(heroes[activeHero].slotSkills[activeLinkSlot]);
                                        lastDamage = (short) (gameData.skillParams[heroes[activeHero].slotSkills[activeLinkSlot]][1] * level);
                                    heroes[i].stats[7] += lastDamage;
                                if(heroes[i].stats[7]>heroes[i].stats[8]){
                                heroes[i].stats[7]=heroes[i].stats[8];
                            }
                                damageKind=2;
                                
                                }
                                if(gameData.skillParams[ heroes[activeHero].slotSkills[activeLinkSlot] ][0]==8){
                                resetUnit((byte) i, (byte) 1);
                                
                            }
                                }
                            }
                            }
                        }
                    }
                 
                    if(heroes[activeHero].slotSkills[activeLinkSlot] != -1){
                            useSkill(heroes[activeHero].slotSkills[activeLinkSlot],(byte)2);
                        if(gameData.skillParams[heroes[activeHero].slotSkills[activeLinkSlot]][5]==1){
                            if(heroes[activeHero].skillTargetsAll[heroes[activeHero].slotSkills[activeLinkSlot]]!=0){
                        for(int i=0;i<enemyCount;i++){
                            enemies[i].flags[9] = false; }
                           }else{enemies[grid[activeLinkSlot][activeHero]].flags[9] = false;
                       }
                       }
                    }
                        
                    triggerEvents((byte)2);
                    needsRedraw = true;
                }

                    animTick++;

                    if ((animTick >= actionDelay) && (animTick < (actionDelay + 6))) {
                        drawOffsetY -= 4;
                    }

                    if ((animTick >= (actionDelay + 6)) && (animTick < (actionDelay + 9))) {
                        drawOffsetY += 8;
                    }

                    if ((animTick >= (actionDelay + 9)) && (animTick < (actionDelay + 12))) {
                        drawOffsetY -= 2;
                    }

                    if ((animTick >= (actionDelay + 12)) && (animTick < (actionDelay + 15))) {
                        drawOffsetY += 2;
                    }

                    if ((animTick >= actionDelay) && (animTick < (actionDelay + 20))) {
                        if (heroes[activeHero].slotSkills[activeLinkSlot] != -1) {
                            if(gameData.skillParams[heroes[activeHero].slotSkills[activeLinkSlot]][5] ==1){
                            
                                if (heroes[activeHero].skillTargetsAll[heroes[activeHero].slotSkills[activeLinkSlot]]==1) {
                                applyEffect((byte) 2,(byte)1,0);
                            }else{
                                applyEffect((byte) 2,(byte)0,0);
                            }
                            }
                           
                        } else {
                            applyEffect((byte) 2,(byte)0,0);
                        }
                    }
                    if(animTick==20+actionDelay){
                        for(int i=0;i<enemyCount;i++){
                            if((enemies[i].hp<=0)&&(enemies[i].alive)){
                                showFrog(enemies[i].posX,enemies[i].posY+enemies[i].image.getHeight()-35,i);
                            enemies[i].alive = false;
                          resetUnit((byte)i,(byte)2);
                            }}
                        clearCounters();
                        }
                
                this.drawEffects(graphics);
            int ii=grid[activeLinkSlot][activeHero];
            int iii=heroes[activeHero].slotTargets[activeLinkSlot];
            if ((heroes[activeHero].slotSkills[activeLinkSlot] == -1)&&(animTick >= actionDelay)){
                if (animTick < (actionDelay + 30)) {
                    if (!enemies[grid[activeLinkSlot][activeHero]].missed) {
                        if (this.damageDealt > 999) {
                            this.damageDealt = 999;
                        }

                        hundreds = this.damageDealt / 100;
                        tens = (this.damageDealt % 100) / 10;
                        ones = (this.damageDealt % 100) % 10;
                    } else {
                        this.drawShadow((enemies[ii].posX + (((enemies[ii].image.getWidth()) / 2))-10),
                        (enemies[ii].posY + enemies[ii].image.getHeight() - 30), graphics);
                    } 

                    if ((!enemies[ii].missed)&&(enemies[ii].alive)) {
                          drawDigits(ones, tens, hundreds, (enemies[ii].posX + (((enemies[ii].image.getWidth()) / 2))-10),
                                    (enemies[ii].posY + enemies[ii].image.getHeight() - 10), graphics);

                  }
        }
                }
else if((heroes[activeHero].skillTargetsAll[heroes[activeHero].slotSkills[activeLinkSlot]]==0)&&(animTick >= actionDelay)){
if (animTick < (actionDelay + 30)) {
            if (this.lastDamage > 999) {
                    this.lastDamage = 999;
                }

                hundreds = this.lastDamage / 100;
                tens = (this.lastDamage % 100) / 10;
                ones = (this.lastDamage % 100) % 10;
                if ((gameData.skillParams[heroes[activeHero].slotSkills[activeLinkSlot]][5]==1)&&(enemies[ii].alive)) {
                    drawDigits(ones, tens, hundreds, (enemies[ii].posX + (((enemies[ii].image.getWidth()) / 4))),
                            (enemies[ii].posY + enemies[ii].image.getHeight() - 10), graphics);
                }else if((gameData.skillParams[heroes[activeHero].slotSkills[activeLinkSlot]][5]==0)&&(heroes[activeHero].slotSkills[activeLinkSlot]!=8)&&(heroes[activeHero].slotSkills[activeLinkSlot]<11)){
                  
                    drawDigits(ones, tens, hundreds, (heroes[iii].lowerBound),
                            (heroes[iii].upperBound + 37), graphics);
                } 
            
            }
        }    else if((heroes[activeHero].skillTargetsAll[heroes[activeHero].slotSkills[activeLinkSlot]]==1)&&(animTick >= actionDelay)){
            
          if (animTick < (actionDelay + 30)) {
            if (this.lastDamage > 999) {
                    this.lastDamage = 999;
                }

                hundreds = this.lastDamage / 100;
                tens = (this.lastDamage % 100) / 10;
                ones = (this.lastDamage % 100) % 10;
                for (int i = 0; i < partySize; i++) {
           
                if ((gameData.skillParams[heroes[activeHero].slotSkills[activeLinkSlot]][5]==1)) {
                if ((enemies[i]!=null)&&(enemies[i].alive)) {
                    drawDigits(ones, tens, hundreds, (enemies[i].posX + (((enemies[i].image.getWidth()) / 4))),
                            (enemies[i].posY + enemies[i].image.getHeight() - 10), graphics);
                    
                }   
                    }else{
                    
                if((heroes[i].alive)&&(heroes[activeHero].slotSkills[activeLinkSlot]<11)){
                    drawDigits(ones, tens, hundreds, (heroes[i].lowerBound),
                            (heroes[i].upperBound + 37), graphics);
                }}}
            
            }
            
        }
                // end of this hero's action: hand over to the next slot, the next hero or the enemy turn
                if ((animTick >= 80 && activeHero == 2)
                        || ((!heroes[0].active || !heroes[0].active) && (!heroes[1].active || !heroes[1].active) && (!heroes[2].active || !heroes[2].active))
                        || (animTick >= 80 && activeHero == 1 && (!heroes[2].alive || !heroes[2].active || !heroes[2].active))
                        || (animTick >= 80 && activeHero == 0 && (!heroes[2].alive || !heroes[2].active || !heroes[2].active) && (!heroes[1].alive || !heroes[1].active || !heroes[1].active)))
    {
       if((activeHero==2)&&(heroes[activeHero].slotSkills[0]==21)){
        
            heroes[activeHero].resetLockedSlots();
            for(int i=0;i<partySize;i++){
                heroes[i].slotSkills[activeLinkSlot]=-1;
            }
            
            if(isStageCleared())
                        {
                                        menuState = 11;
                                        effectMode = 0;
                                        animTick = 0;
                                        return;
                        }
            animTick=0;
            menuState = 8;
            actionStep2 = 0;
            effectMode = 0;
            updateDeadFlags();
            return;
       }
       if((activeHero==2)&&(activeLinkSlot==0)&&(heroes[activeHero].flags[10])){
          activeLinkSlot=1;
            menuState = 5;
            effectMode = 0;
            drawOffsetY = 0;
            animTick = 0;
            clearActionFlags();
            return;
           }
          heroes[activeHero].resetLockedSlots();
            activeLinkSlot=0;
            for(int i=0;i<partySize;i++){
                heroes[i].slotSkills[activeLinkSlot]=-1;
            }
            
            if(isStageCleared())
                        {
                                        menuState = 11;
                                        effectMode = 0;
                                        animTick = 0;
                                        return;
                        }
            animTick=0;
            menuState = 8;
            actionStep2 = 0;
            effectMode = 0;
            updateDeadFlags();
    }
                break;
            default:
                break;
        }
    }

}
