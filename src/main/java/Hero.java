import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One playable character: its stats, skills, buff state, hitbox and sprite drawing.
 */
public final class Hero {
   Sprite sprite; // 当前显示的精灵动画
   Sprite battleSprite; // 特效精灵动画
   Image sceneImage; // 人物场景图片
   String roleName = "主角"; // 主角名字
   int type = 0; // 主角类型（0=主角1，1=主角2，2=主角3）
   int posX; // 主角在屏幕上的X坐标
   int posY; // 主角在屏幕上的Y坐标
   // 人物状态动画帧数
   byte[] standDown = new byte[]{0, 0, 14, 14}; // 朝下站立动画帧
   byte[] walkDown = new byte[]{1, 0, 0, 2, 0, 0}; // 向下行走动画帧
   byte[] standLeft = new byte[]{3, 3, 16, 16}; // 朝左站立动画帧
   byte[] walkLeft = new byte[]{4, 3, 3, 5, 3, 3}; // 向左行走动画帧
   byte[] standRight = new byte[]{11, 11, 17, 17}; // 朝右站立动画帧
   byte[] walkRight = new byte[]{12, 11, 11, 10, 11, 11}; // 向右行走动画帧
   byte[] standUp = new byte[]{6, 6, 15, 15}; // 朝上站立动画帧
   byte[] walkUp = new byte[]{7, 6, 6, 8, 6, 6}; // 向上行走动画帧
   byte[] idleFrames = new byte[]{5, 5, 5, 6, 6, 6}; // 待机动画帧数
   byte[] stunFrames = new byte[1]; // 晕眩动画帧数
   byte[] sleepFrames = new byte[]{4}; // 昏睡动画帧数
   byte[] fearFrames = new byte[]{3}; // 恐惧动画帧数
   byte[] burnFrames = new byte[]{2}; // 燃烧动画帧数
   byte[] poisonFrames = new byte[]{1, 1, 0, 0, 0, 0}; // 中毒动画帧数
   byte[] freezeFrames = new byte[]{3}; // 冰冻动画帧数
   byte[] silenceFrames = new byte[]{7}; // 沉默动画帧数
   /**
    * baseStats, finalStats, buffAmounts and each equipmentStats row all hold 22 entries.
    * computeFinalStats loops over exactly 22 stats and 5 equipment slots.
    */
   short[] baseStats = new short[22]; // 基础属性数组
   short[] finalStats = new short[22]; // 最终属性数组
   short[] buffAmounts = new short[22]; // 增益/减益的属性变化量
   boolean canAct = true; // 本回合能否行动
   int battleX = -100;
   int battleY = -100;
   byte[] allyTargets = new byte[2]; // 每个行动槽选中的己方目标
   boolean alive = true; // 是否存活
   String[] skillLabels = new String[30]; // 技能标签
   /**
    * Unused skill slots keep id 0, so a lookup for id 0 always matches slot 0.
    */
   byte[] skillIds = new byte[30]; // 技能ID
   short[] skillLevels = new short[30]; // 技能等级
   byte[] skillScopes = new byte[30]; // 技能范围（1为群体）
   String[] skillTexts = new String[30]; // 技能说明
   byte[] chosenSkills = new byte[2]; // 每个行动槽选中的技能（-1为普通攻击）
   boolean[] buffActive = new boolean[18]; // Buff是否激活
   int[] buffTimers = new int[18]; // Buff持续时间
   boolean[] buffStacked = new boolean[18]; // Buff是否叠加
   byte[] statusTimers = new byte[29]; // 各状态剩余回合数
   int pendingDamage = 0; // 每回合持续伤害
   boolean missed = false; // 上次普通攻击是否未命中
   private byte strengthBonus; // 力量加成
   byte intellectBonus; // 智力加成
   byte staminaBonus; // 体力加成
   private byte defenseBonus; // 防御加成
   byte agilityBonus; // 敏捷加成
   byte evasion; // 闪避
   String[] equipNames = new String[5]; // 装备名称
   String[] equipInfos = new String[5]; // 装备说明
   String[] equipAttrs = new String[5]; // 装备属性描述
   String[] equipSkills = new String[5]; // 装备附带技能
   short[][] equipmentStats = new short[5][22]; // 装备属性效果数组
   // 碰撞值
   private int boxY;
   private int boxX;
   private int boxWidth;
   private int boxHeight;
   Image battleImage; // 头像图片
   byte expression = 0; // 表情编号（EXP命令）
   byte actionIndex = 0; // 当前动作索引
   boolean showExpression = false; // 是否显示表情
   int offsetX; // 已移动的横向距离（MOV命令）
   int offsetY; // 已移动的纵向距离（MOV命令）
   int targetX; // 移动目标横坐标（MOV命令）
   int targetY; // 移动目标纵坐标（MOV命令）
   boolean moving = false; // 是否正在移动（MOV命令）

   /**
    * The order matters. Base stats load before computeFinalStats. The bonus fields are assigned
    * only afterwards, so the bonus-scaled equipment terms in that first computation are all 0. The
    * constructor does not call applyBonuses.
    */
   public Hero(String roleName, int type, int initialX, int initialY, int posX, int posY, byte strengthBonus, byte intellectBonus, byte staminaBonus, byte defenseBonus, byte agilityBonus) {
      this.roleName = roleName; // 设置主角名字
      this.type = type; // 设置主角类型

      // A type outside 0–2 leaves every base stat at 0.
      this.loadBaseStats((byte)type); // 根据类型加载基础属性

      this.battleSprite = new Sprite(20); // 创建特效精灵
      // Only types 1 and 2 replace the frame tables, and type 0 keeps the field defaults. This has
      // to run before battleSprite.setAction below so the effect sprite gets the per-type idle frames.
      switch(this.type) {
         case 0: // 主角0
            break;
         case 1: // 主角1
            this.idleFrames = new byte[]{5, 5, 5, 6, 6, 6}; // 待机动画帧数
            this.stunFrames = new byte[]{3}; // 晕眩动画帧数
            this.sleepFrames = new byte[]{4}; // 昏睡动画帧数
            this.fearFrames = new byte[1]; // 恐惧动画帧数
            this.burnFrames = new byte[]{2}; // 燃烧动画帧数
            this.poisonFrames = new byte[]{2, 2, 2, 4, 4, 4, 4}; // 中毒动画帧数
            this.freezeFrames = new byte[]{3}; // 冰冻动画帧数
            break;
         case 2: // 主角2
            this.fearFrames = new byte[]{2}; // 恐惧动画帧数
            this.burnFrames = new byte[]{1}; // 燃烧动画帧数
      }
      this.battleSprite.setAction(this.idleFrames); // 设置特效精灵的帧

      this.resetChosenSkills(); // 重置选中的技能
      this.resetSkillLevels(); // 重置技能等级
      this.resetSkillScopes(); // 重置技能使用次数
      this.resetAllyTargets(); // 重置己方目标
      this.computeFinalStats(); // 计算最终属性值
      this.sprite = new Sprite(20); // 创建主精灵
      this.sprite.setPosition(initialX, initialY); // 设置精灵位置
      this.posX = posX; // 设置X坐标
      this.posY = posY; // 设置Y坐标
      this.strengthBonus = strengthBonus; // 设置力量加成
      this.intellectBonus = intellectBonus; // 设置智力加成
      this.staminaBonus = staminaBonus; // 设置体力加成
      this.defenseBonus = defenseBonus; // 设置防御加成
      this.agilityBonus = agilityBonus; // 设置敏捷加成
   }

   private void resetSkillScopes() {
      for(int i = 0; i < this.skillScopes.length; ++i) {
         this.skillScopes[i] = 0;
      }

   }

   /**
    * Every slot starts at level 1, so findSkillLevel returns 1 for any id that is present.
    */
   private void resetSkillLevels() {
      for(int i = 0; i < this.skillLevels.length; ++i) {
         this.skillLevels[i] = 1;
      }

   }

   /**
    * -1 marks a slot as not locked.
    */
   final void resetChosenSkills() {
      for(int i = 0; i < this.chosenSkills.length; ++i) {
         this.chosenSkills[i] = -1;
      }

   }

   private void resetAllyTargets() {
      for(int i = 0; i < this.allyTargets.length; ++i) {
         this.allyTargets[i] = 0;
      }

   }

   /**
    * Every case writes the same 17 indices (0–16). Indices 17–21 keep whatever they held before.
    * Type 2 falls through into an empty default.
    */
   final void loadBaseStats(byte heroType) {
      this.alive = true;
      switch(heroType) {
         case 0: // 主角0
            this.baseStats[5] = 80; // 设置hp为80
            this.baseStats[6] = 80; // 设置maxHp为80
            this.baseStats[7] = 40; // 设置mp为40
            this.baseStats[8] = 40; // 设置maxMp为40
            this.baseStats[15] = 0; // 设置经验为0
            this.baseStats[16] = 10; // 设置升级所需经验为10
            this.baseStats[14] = 1; // 设置等级为1
            this.baseStats[0] = 2; // 设置力量为2
            this.baseStats[1] = 0; // 设置智力为0
            this.baseStats[2] = 0; // 设置体力为0
            this.baseStats[3] = 6; // 设置攻击为6
            this.baseStats[4] = 0; // 设置防御为0
            this.baseStats[9] = 0; // 设置敏捷为0
            this.baseStats[10] = 1; // 设置火抗为1
            this.baseStats[11] = 1; // 设置电抗为1
            this.baseStats[12] = 1; // 设置冰抗为1
            this.baseStats[13] = 1; // 设置毒抗为1
            return;
         case 1: // 主角1
            this.baseStats[5] = 110; // HP: 110
            this.baseStats[6] = 110; // MaxHP: 110
            this.baseStats[7] = 30; // MP: 30
            this.baseStats[8] = 30; // MaxMP: 30
            this.baseStats[15] = 0;
            this.baseStats[16] = 8;
            this.baseStats[14] = 1;
            this.baseStats[0] = 3;
            this.baseStats[1] = 0;
            this.baseStats[2] = 0;
            this.baseStats[3] = 8;
            this.baseStats[4] = 0;
            this.baseStats[9] = 0;
            this.baseStats[10] = 1;
            this.baseStats[11] = 1;
            this.baseStats[12] = 1;
            this.baseStats[13] = 1;
            return;
         case 2: // 主角2
            this.baseStats[5] = 70; // HP: 70
            this.baseStats[6] = 70; // MaxHP: 70
            this.baseStats[7] = 80; // MP: 80
            this.baseStats[8] = 80; // MaxMP: 80
            this.baseStats[15] = 0;
            this.baseStats[16] = 15;
            this.baseStats[14] = 1;
            this.baseStats[0] = 1;
            this.baseStats[1] = 0;
            this.baseStats[2] = 0;
            this.baseStats[3] = 4;
            this.baseStats[4] = 0;
            this.baseStats[9] = 0;
            this.baseStats[10] = 1;
            this.baseStats[11] = 1;
            this.baseStats[12] = 1;
            this.baseStats[13] = 1;
         default:
      }
   }

   /**
    * The bonuses are added onto baseStats, so a second call adds them again. Raising maxMp or
    * maxHp also refills the current value. For example, type 0 with intellectBonus 5 ends with
    * baseStats[8] = 45 and baseStats[7] = 45. Index 3 receives strengthBonus as well as index 0.
    */
   final void applyBonuses() {
      this.baseStats[0] += this.strengthBonus; // 增加力量
      this.baseStats[3] += this.strengthBonus; // 攻击也加上力量加成

      this.baseStats[1] += this.intellectBonus; // 增加智力
      this.baseStats[8] += this.intellectBonus; // maxMp加上智力加成
      this.baseStats[7] = this.baseStats[8]; // mp回满

      this.baseStats[2] += this.staminaBonus; // 增加体力
      this.baseStats[6] += this.staminaBonus; // maxHp加上体力加成
      this.baseStats[5] = this.baseStats[6]; // hp回满

      this.baseStats[4] += this.defenseBonus; // 增加防御
      this.baseStats[9] += this.agilityBonus; // 增加敏捷
   }

   /**
    * This is a linear scan that returns the level of the first slot with this id, or 0 when no
    * slot has it. The short level is narrowed to byte, so levels above 127 wrap around.
    */
   // 技能按id查找：1为群体技能
   final byte findSkillScope(byte id) {
      for(int i = 0; i < this.skillIds.length; ++i) {
         if (this.skillIds[i] == id) {
            return this.skillScopes[i];
         }
      }

      return 0;
   }

   final byte findSkillLevel(byte id) {
      for(int i = 0; i < this.skillIds.length; ++i) {
         if (this.skillIds[i] == id) {
            return (byte)this.skillLevels[i];
         }
      }

      return 0;
   }

   /**
    * This rebuilds finalStats from scratch: base plus the sum of all 5 equipment slots. It must be
    * rerun after any change to baseStats, equipmentStats or a bonus.
    */
   final void computeFinalStats() {
      short[] equipmentSum = new short[22];

      int i;
      for(i = 0; i < 22; ++i) {
         for(int slot = 0; slot < 5; ++slot) {
            equipmentSum[i] += this.equipmentStats[slot][i];
         }

         this.finalStats[i] = (short)(this.baseStats[i] + equipmentSum[i]);
      }

      // Only equipment with a positive strength, intellect or stamina value is scaled by the matching
      // bonus. Strength feeds index 3, intellect feeds 7 and 8, and stamina feeds 5 and 6. For example,
      // a slot with stamina 3 and staminaBonus 2 adds 6 to both 5 and 6. The short casts truncate
      // on overflow.
      for(i = 0; i < 5; ++i) {
         this.finalStats[3] = (this.equipmentStats[i][0] > 0
                 ? (short)(this.finalStats[3] + this.equipmentStats[i][0] * this.strengthBonus)
                 : this.finalStats[3]);

         this.finalStats[5] = (this.equipmentStats[i][2] > 0
                 ? (short)(this.finalStats[5] + this.equipmentStats[i][2] * this.staminaBonus)
                 : this.finalStats[5]);

         this.finalStats[6] = (this.equipmentStats[i][2] > 0
                 ? (short)(this.finalStats[6] + this.equipmentStats[i][2] * this.staminaBonus)
                 : this.finalStats[6]);

         this.finalStats[7] = (this.equipmentStats[i][1] > 0
                 ? (short)(this.finalStats[7] + this.equipmentStats[i][1] * this.intellectBonus)
                 : this.finalStats[7]);

         this.finalStats[8] = (this.equipmentStats[i][1] > 0
                 ? (short)(this.finalStats[8] + this.equipmentStats[i][1] * this.intellectBonus)
                 : this.finalStats[8]);
      }

   }

   /**
    * The hitbox is 8×6, offset (6, 22) from the sprite origin. The edges are inclusive, so
    * rectangles that only touch still count as intersecting. The box is stored in the fields as a
    * side effect.
    */
   final boolean intersects(int left, int top, int w, int h) {
      this.boxX = this.sprite.getX() + 6;
      this.boxY = this.sprite.getY() + 22;
      this.boxWidth = 8;
      this.boxHeight = 6;
      return this.boxY + this.boxHeight >= top && this.boxY <= top + h && this.boxX + this.boxWidth >= left && this.boxX <= left + w;
   }

   /**
    * The avatar loads at most once per hero. An unknown type or an IOException leaves it null, so
    * a later call tries again.
    */
   final void loadBattleImage() {
      try {
         if (this.battleImage != null) {
            return;
         }

         if (this.type == 0) {
            this.battleImage = Image.createImage("/Leonade.png");
         } else if (this.type == 2) {
            this.battleImage = Image.createImage("/Tina.png");
         } else {
            if (this.type != 1) {
               return;
            }

            this.battleImage = Image.createImage("/Diko.png");
         }

      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * The scene image is loaded lazily on the first visible draw. The current frame picks a 20×30
    * cell from a horizontal strip, drawn at the sprite position. Frames above 17 draw nothing.
    */
   final void draw(Graphics graphics) {
      if (this.sprite.isVisible()) {
         try {
            if (this.type == 0) {
               if (this.sceneImage == null) {
                  this.sceneImage = Image.createImage("/scene_leonade.png");
               }
            } else if (this.type == 1) {
               if (this.sceneImage == null) {
                  this.sceneImage = Image.createImage("/scene_hanks.png");
               }
            } else if (this.type == 2 && this.sceneImage == null) {
               this.sceneImage = Image.createImage("/scene_tina.png");
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
         // 按当前动画帧从场景图中截取对应区域绘制
         if (this.sprite.animation.getFrame() == 0) {
            // Frames 0–9 map directly to strip cells, at x = 20 × frame. For example, frame 4 uses
            // x = 80.
            graphics.drawRegion(this.sceneImage, 0, 0, 20, 30, 0, this.sprite.getX(), this.sprite.getY(), 0);
         }

         if (this.sprite.animation.getFrame() == 1) {
            graphics.drawRegion(this.sceneImage, 20, 0, 20, 30, 0, this.sprite.getX(), this.sprite.getY(), 0);
         }

         if (this.sprite.animation.getFrame() == 2) {
            graphics.drawRegion(this.sceneImage, 40, 0, 20, 30, 0, this.sprite.getX(), this.sprite.getY(), 0);
         }

         if (this.sprite.animation.getFrame() == 3) {
            graphics.drawRegion(this.sceneImage, 60, 0, 20, 30, 0, this.sprite.getX(), this.sprite.getY(), 0);
         }

         if (this.sprite.animation.getFrame() == 4) {
            graphics.drawRegion(this.sceneImage, 80, 0, 20, 30, 0, this.sprite.getX(), this.sprite.getY(), 0);
         }

         if (this.sprite.animation.getFrame() == 5) {
            graphics.drawRegion(this.sceneImage, 100, 0, 20, 30, 0, this.sprite.getX(), this.sprite.getY(), 0);
         }

         if (this.sprite.animation.getFrame() == 6) {
            graphics.drawRegion(this.sceneImage, 120, 0, 20, 30, 0, this.sprite.getX(), this.sprite.getY(), 0);
         }

         if (this.sprite.animation.getFrame() == 7) {
            graphics.drawRegion(this.sceneImage, 140, 0, 20, 30, 0, this.sprite.getX(), this.sprite.getY(), 0);
         }

         if (this.sprite.animation.getFrame() == 8) {
            graphics.drawRegion(this.sceneImage, 160, 0, 20, 30, 0, this.sprite.getX(), this.sprite.getY(), 0);
         }

         if (this.sprite.animation.getFrame() == 9) {
            graphics.drawRegion(this.sceneImage, 180, 0, 20, 30, 0, this.sprite.getX(), this.sprite.getY(), 0);
         }

         if (this.sprite.animation.getFrame() == 10) {
            // Frames 10–13 reuse cells 4, 3, 5 and 6 with transform 2 (Sprite.TRANS_MIRROR),
            // giving the horizontally flipped poses.
            graphics.drawRegion(this.sceneImage, 80, 0, 20, 30, 2, this.sprite.getX(), this.sprite.getY(), 0);
         }

         if (this.sprite.animation.getFrame() == 11) {
            graphics.drawRegion(this.sceneImage, 60, 0, 20, 30, 2, this.sprite.getX(), this.sprite.getY(), 0);
         }

         if (this.sprite.animation.getFrame() == 12) {
            graphics.drawRegion(this.sceneImage, 100, 0, 20, 30, 2, this.sprite.getX(), this.sprite.getY(), 0);
         }

         if (this.sprite.animation.getFrame() == 13) {
            graphics.drawRegion(this.sceneImage, 120, 0, 20, 30, 2, this.sprite.getX(), this.sprite.getY(), 0);
         }

         if (this.sprite.animation.getFrame() == 14) {
            // Frames 14–16 use cells 9, 10 and 11. Frame 17 mirrors cell 11.
            graphics.drawRegion(this.sceneImage, 180, 0, 20, 30, 0, this.sprite.getX(), this.sprite.getY(), 0);
         }

         if (this.sprite.animation.getFrame() == 15) {
            graphics.drawRegion(this.sceneImage, 200, 0, 20, 30, 0, this.sprite.getX(), this.sprite.getY(), 0);
         }

         if (this.sprite.animation.getFrame() == 16) {
            graphics.drawRegion(this.sceneImage, 220, 0, 20, 30, 0, this.sprite.getX(), this.sprite.getY(), 0);
         }

         if (this.sprite.animation.getFrame() == 17) {
            graphics.drawRegion(this.sceneImage, 220, 0, 20, 30, 2, this.sprite.getX(), this.sprite.getY(), 0);
         }

      }
   }
}
