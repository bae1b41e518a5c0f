import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that draws the game; the constructor starts a thread that runs this object.
 */
public final class GameCanvas extends Canvas implements Runnable {
   static int screenWidth;
   static int screenHeight;
   boolean running = true;
   private Image logoImage;
   SoundPlayer sound;
   private Camera camera;
   SkillTable skillTable;
   Hero[] heroes = new Hero[heroCount];
   private HeroEquipScreen equipScreen;
   private CursorAnimator cursor;
   AssetLoader assetLoader;
   private Marker[] markers;
   private Effect[] dialogs;
   private DamageCalc damageCalc;
   LegendMidlet midlet;
   GameData gameData;
   ItemTable itemTable;
   private BattleData battleData;
   private InputHandler input;
   static byte phase;
   private boolean paused = false;
   private static byte flagCount = 31;
   public static byte heroCount = 3;
   static byte[] flags;
   private static boolean[] flagSet;
   static byte mode;
   private byte flag;
   private byte[][] slotTable;
   Random rand;
   private int enemyAi;
   private int offsetY;
   private static byte menuSize = 6;
   public static byte maxLevel = 30;
   public byte curSlot;
   public byte curPage;
   private Image menuImage;
   private Image titleImage;
   private Image frameImage;
   private Image arrowImage;
   private Image cursorImage;
   private int titleFrame;
   static int battleTurn;
   private Image dialogImage;
   private String bossDialog;
   static boolean gameOver = false;
   private boolean loading = false;
   private boolean fading = false;
   private int fadeWidth;
   private byte fadeStage;
   private byte fadeTarget;
   private Image starImage;
   private byte starFrame;
   private int starX;
   private int starY;
   private byte starMode;
   private boolean starVisible = false;
   private Image signImage;
   private int signFrame;
   private Image faceImage;
   private int faceFrame;
   private Image backBuffer;
   private int scrollX;
   private int scrollY;
   private int targetX;
   private int targetY;
   private byte enemyCount;
   private int shakeAmount = 0;
   private Image hpBarImage;
   private Image mpBarImage;
   private String messageText;
   int stepCount;
   private byte menuIndex;
   private boolean keyUp;
   private boolean keyDown;
   private boolean keyLeft;
   private boolean keyRight;
   private byte keyDelay = 0;
   private static int realCx;
   private static int realCy;
   byte damageDisplay;
   private String recordName = "pay_pl";
   private int idleTimer;
   private byte actionState;
   private Graphics bufferGfx;
   private boolean payFlag;
   private Image popupImage;
   private long lastTime;
   private Image leftSoftImage;
   private Image rightSoftImage;
   private byte popupState;
   private Image shopImage;
   private Image itemIcons;
   private int shopCursor;
   private int shopOffset = 0;
   private Image skillIcons;
   private Image equipIcons;
   private Image statusImage;
   private int statusCursor;
   private byte submenuIndex;
   private int walkTimer;
   private int moveTimer;
   private int stepTimer;
   private byte walkDir;
   private String[][] creditsData = new String[][]{{"<\u53d1\u884c\u5546>", "Example Games"}, {"<\u5f00\u53d1\u5546>", "Sample Studio"}, {"<\u5ba2\u670d\u7535\u8bdd>", "000-000"}, {"<\u5ba2\u670d\u90ae\u7bb1>", "support@studio.example"}};
   private String[][] instructionData = new String[][]{{"\u64cd\u4f5c\u8bf4\u660e", "\u6e38\u620f\u4e2d\u6309\u4e0a\u4e0b\u5de6\u53f3\u952e\u8fdb\u884c\u89d2\u8272\u79fb\u52a8\u4ee5\u53ca\u83dc\u5355\u9009\u62e9\u3002\u6309\u786e\u8ba4\u952e\u8fdb\u884c\u83dc\u5355\u9009\u9879\u786e\u8ba4\u548c\u5bf9\u8bdd\u3002\u5de6\u8f6f\u952e\u6253\u5f00\u5c5e\u6027\u83dc\u5355,\u53f3\u8f6f\u4ef6\u9000\u51fa\u5c5e\u6027\u83dc\u5355\u6216\u8fd4\u56de\u4e0a\u4e00\u7ea7\u83dc\u5355\u3002"}, {"\u6218\u6597\u8bf4\u660e", "\u6218\u6597\u91c7\u7528\u56de\u5408\u5236,\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u83dc\u5355\u6216\u9009\u62e9\u653b\u51fb\u654c\u4eba/\u8865\u7ed9\u5df1\u65b9\u7684\u5355\u4f4d\u3002\u4e4b\u540e\u6309\u786e\u8ba4\u952e\u8fdb\u884c\u653b\u51fb/\u8865\u7ed9\u3002\u6218\u6597\u4e2d\u53ef\u4f7f\u7528\u9053\u5177\u8fdb\u884c\u8865\u7ed9\u6216\u4f7f\u7528\u9b54\u6cd5\u8fdb\u884c\u653b\u51fb/\u8865\u7ed9\u3002"}, {"\u9b54\u6cd5\u8bf4\u660e", "\u9b54\u6cd5\u5206\u666e\u901a,\u8f85\u52a9\u548c\u7279\u6b8a3\u79cd,\u5e76\u5728\u8fbe\u52305\u7ea7\u540e\u81ea\u52a8\u5347\u7ea7\u4e3a\u7fa4\u4f53\u6280\u80fd\u3002\u8f85\u52a9\u9b54\u6cd5\u80fd\u5728\u4e00\u5b9a\u56de\u5408\u5185\u63d0\u9ad8\u6216\u8005\u964d\u4f4e\u89d2\u8272/\u654c\u4eba\u5c5e\u6027,\u7279\u6b8a\u9b54\u6cd5\u4e0d\u80fd\u76f4\u63a5\u9020\u6210\u4f24\u5bb3,\u4f46\u5728\u6218\u6597\u4e2d\u6781\u4e3a\u5b9e\u7528,\u8be6\u89c1\u7cfb\u7edf\u5c5e\u6027\u7684\u9b54\u6cd5\u4ecb\u7ecd\u3002"}, {"\u88c5\u5907\u7cfb\u7edf", "\u88c5\u5907\u53ef\u4ee5\u901a\u8fc7\u7cfb\u7edf\u7684\u5408\u6210\u529f\u80fd\u968f\u673a\u751f\u6210,\u540c\u65f6\u6709\u4e00\u5b9a\u51e0\u7387\u4f1a\u5408\u51fa\u7279\u6b8a\u7269\u54c1(\u6218\u6597\u65e0\u6cd5\u6389\u843d)\u3002\u901a\u8fc7\u6218\u6597\u7ed3\u675f\u4f1a\u6389\u843d\u94b1/\u88c5\u5907/\u8865\u7ed9\u54c1,\u968f\u7740\u6e38\u620f\u7684\u8fdb\u884c\u4f1a\u6389\u843d\u66f4\u5f3a\u7684\u88c5\u5907\u3002"}, {"\u88c5\u5907\u54c1\u8d28", "\u6218\u6597\u6389\u843d\u7684\u88c5\u5907\u62fe\u53d6\u540e,\u6709\u4e00\u5b9a\u51e0\u7387\u4f1a\u884d\u751f\u4e3a\u8d85\u5f3a\u7684\u5f62\u6001,\u751a\u81f3\u7ec8\u6781\u7684\u795e\u5668\u5f62\u6001\u3002\u52a0\u6210\u7684\u5c5e\u6027\u548c\u9b54\u6cd5\u6280\u80fd\u7b49\u7ea7\u66f4\u662f\u540e\u671f\u6218\u6597\u4e0d\u53ef\u6216\u7f3a\u7684\u6709\u529b\u4fdd\u8bc1\u3002"}, {"\u9f99\u795e\u4e4b\u5251", "\u9f99\u9aa8\u523a\u4f5c\u4e3a\u5996\u5200\u738b\u7684\u9057\u7269\u8574\u542b\u60ca\u4eba\u7684\u6f5c\u529b,\u80fd\u6839\u636e\u6218\u6597\u7684\u79ef\u7d2f\u9010\u6e10\u78e8\u7ec3\u4e3a\u4e8c\u7ea7\u5f62\u6001\u9f99\u9aa8\u5251,\u76f4\u81f3\u7ec8\u6781\u5f62\u6001\u9f99\u795e\u5251\u3002\u540c\u65f6\u8fd9\u628a\u795e\u5947\u7684\u5251\u7684\u5c5e\u6027\u4e5f\u4f1a\u968f\u7740\u89d2\u8272\u4e00\u8d77\u6210\u957f\u3002"}, {"\u5c5e\u6027\u76f8\u514b", "\u706b\u7535\u51b0\u6bd2\u56db\u9879\u6297\u6027\u80fd\u6709\u6548\u51cf\u5c11\u9b54\u6cd5\u4f24\u5bb3,\u4e0a\u9650\u4e3a\u51cf\u5c1175%\u7684\u5143\u7d20\u4f24\u5bb3,\u6bd2\u7d20\u6280\u80fd\u4f1a\u6301\u7eed\u5bf9\u76ee\u6807\u5355\u4f4d\u4ea7\u751f\u4f24\u5bb3\u3002"}, {"\u5176\u4ed6\u8bf4\u660e", "\u7cfb\u7edf\u4e2d\u53ef\u4f7f\u7528\u5207\u6362\u89d2\u8272\u529f\u80fd\u6765\u5b9e\u73b0\u53d8\u6362\u573a\u666f\u4e2d\u73a9\u5bb6\u63a7\u5236\u7684\u89d2\u8272\u3002"}};
   private String bossName = "\u7f8e\u4e3d\u5bcc\u9976\u7684\u963f\u5c14\u6cd5\u5927\u9646,\u7531\u4e8e\u4ee5\u3010\u7687\u3011\u7ec4\u7ec7\u4e3a\u9996\u7684\u519b\u56e2\u5927\u8086\u6740\u8650\u800c\u53d8\u5f97\u56db\u5206\u4e94\u88c2,\u539f\u672c\u548c\u5e73\u76f8\u5904\u7684\u4eba\u7c7b,\u7cbe\u7075,\u517d\u4eba\u4e5f\u56e0\u6b64\u65e5\u8d8b\u5175\u6208\u76f8\u89c1\u3002\u5176\u4e2d\u9c81\u7279\u7b49\u4eba\u7531\u4e8e\u5185\u5fc3\u7684\u8c34\u8d23\u65e0\u6cd5\u5fcd\u53d7\u6bc5\u7136\u79bb\u5f00\u7ec4\u7ec7,\u8fc7\u8d77\u81ea\u5df1\u7684\u751f\u6d3b\u3002\u800c\u6570\u5341\u5e74\u540e,\u3010\u7687\u3011\u518d\u4e00\u6b21\u5bc6\u8c0b\u7740\u4e00\u4e2a\u60ca\u5929\u7684\u8ba1\u5212,\u800c\u4e14\u8fd9\u6b21\u5c06\u9b54\u722a\u4f38\u5411\u6574\u4e2a\u5927\u9646\u7684\u540c\u65f6,\u5371\u673a\u4e5f\u6084\u6084\u964d\u4e34\u5728\u4e86\u9000\u9690\u7684\u9c81\u7279\u7b49\u4eba\u8eab\u4e0a...";
   private int bottomY;
   private int curShowNum = 2;
   private boolean textDone = false;
   private int spaceBetween;
   private int textLine;
   private Image scrollImage;
   private boolean textPaused;
   private Image pageImage;
   private int pageIndex;
   private int bgmLock = 0;
   private int pageCount;
   private byte selRow;
   private byte selCol;
   private Image bossImage;
   private String topText;
   private String bottomText;
   private boolean showTop;
   private boolean showBottom;
   private int textTimer;
   private boolean saving = false;
   private Image saveImage;
   private Image loadImage;
   private Image yesImage;
   private Image noImage;
   private int saveSlot = -1;
   private int mapX;
   private int mapY;
   private int battleFrame;
   private int battleDelay;
   private byte attackType = 0;
   byte actionTarget;
   private int attackFrame;
   private Image attackImage;
   boolean attacking = false;
   int damageValue;
   private short barX = 20;
   private short barY = 30;
   private short barWidth = 120;
   private short barValue;
   byte itemSlot = 0;
   boolean itemUsed;
   short itemX;
   short itemY;
   byte itemState;
   private int hitX;
   private int hitY;
   private int hitFrame;
   private short hitTimer = 0;
   private Image effectImage;
   private Image hitImage;
   private Image missImage;
   private Image levelImage;
   private Image dropImage;
   private byte dropIndex;
   private int dropTimer;
   private boolean dropVisible;
   private int dropX;
   private int dropY;
   private int dropFrame;
   private Image numberImage;
   private short numberValue;
   private Image victoryImage;
   private Image defeatImage;
   private Image expImage;
   private Image goldImage;
   private Image[] heroImages = new Image[heroCount];
   private boolean battleInit = true;
   private boolean[] frogActive;
   private int[] frogX;
   private int[] frogY;
   private Image frogImage;
   private int[] frogFrame;
   private static int roundCount;
   private short expGain = 0;
   private byte resultState;
   private byte battleDialog;
   private int resultTimer;
   boolean escaped = false;
   private byte[] dropTypes = new byte[3];
   private String[] dropNames = new String[3];
   private String[] dropInfo = new String[3];
   private int[] dropValues = new int[3];
   byte dropCount;
   private Image[] dropIcons = new Image[3];
   private Image panelImage;
   private int panelTimer;
   private int[] effectOffsetX;
   private int[] effectOffsetY;
   private boolean bossBattle = false;
   private static byte bossIndex;
   private static byte bossPhase;
   private static byte bossStep;
   private Image[] skillEffects;
   private int battleRound;
   private byte selectedHero;
   private int menuCursor = 0;
   private int menuOffset = 0;
   private boolean[] showHeroPanel;
   private boolean menuOpen;
   boolean autoBattle;
   private int battleTimer;
   private int skillCursor = 0;
   private int skillOffset;
   private int skillFrame;
   private int skillTimer;
   private int[] heroBaseX;
   private boolean targetAll = false;
   private byte targetIndex;
   private byte enemyTurn;
   private int battleStep;
   private Image targetImage;
   private int[] counterA;
   private int[] counterB;
   private Enemy[] enemies;
   private int enemyFrame;
   private Image enemyEffect;
   private int effectX;
   private int effectY;
   private int effectFrame;
   private int effectTimer;
   private int effectKind;
   private int shakeX;
   private int shakeY;
   private int shakeTimer;
   private Image flashImage;
   private boolean flashing = false;
   private int flashX;
   private int flashY;
   private int flashFrame;
   private int flashTimer;
   private boolean drawHud = true;
   private boolean drawMenu = true;

   public GameCanvas(LegendMidlet midlet) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
      // Screen kind 0 uses 176x208, and every other kind uses 240x320. These statics are shared by
      // the whole class and are set here before anything else reads them.
      if(Device.screenKind == 0) {
         screenWidth = 176;
         screenHeight = 208;
      } else {
         screenWidth = 240;
         screenHeight = 320;
      }

      if(this.backBuffer == null) {
         // The off-screen buffer is 16 px wider and taller than the screen.
         this.backBuffer = Image.createImage(screenWidth + 16, screenHeight + 16);
         this.bufferGfx = this.backBuffer.getGraphics();
      }

      this.input = new InputHandler();

      try {
         RecordStore store;
         // The store is created if it does not exist. Record 1 must hold a boolean followed by a
         // byte, in that order, to match how it was written.
         if((store = RecordStore.openRecordStore(this.recordName, true)).getNumRecords() != 0) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            this.payFlag = dataStream.readBoolean();
            InputHandler.payState = dataStream.readByte();
            store.closeRecordStore();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.markers = new Marker[110];
      this.dialogs = new Effect[10];
      flags = new byte[flagCount];
      flagSet = new boolean[flagCount];
      mode = 5;
      this.flag = 0;
      this.slotTable = new byte[2][3];
      this.rand = new Random();
      this.curSlot = 1;
      this.curPage = 0;
      this.fadeStage = 1;
      this.fadeTarget = 1;
      this.enemies = new Enemy[3];
      this.counterA = new int[3];
      // counterA always has 3 entries while counterB has heroCount entries. clearCounters walks
      // both up to heroCount, so heroCount must stay at most 3.
      this.counterB = new int[heroCount];
      this.battleStep = 4;
      this.heroBaseX = new int[3];
      this.showHeroPanel = new boolean[heroCount];
      this.battleRound = 1;
      this.skillEffects = new Image[6];
      this.battleDialog = (byte)1;
      roundCount = 0;
      this.frogFrame = new int[heroCount];
      this.mapX = 0;
      this.mapY = 0;
      this.submenuIndex = 0;
      this.menuIndex = 0;
      this.damageDisplay = 0;
      this.itemState = 0;
      this.frogActive = new boolean[heroCount];
      this.frogX = new int[heroCount];
      this.frogY = new int[heroCount];
      this.effectOffsetX = new int[heroCount];
      this.effectOffsetY = new int[heroCount];
      this.sound = new SoundPlayer();
      this.gameData = new GameData(this);
      this.loadSlotHeaders();
      // The thread is started last, so run() only sees fields that are already initialised.
      Thread thread;
      (thread = new Thread(this)).start();
   }

   // Draws the black stripe transition; once covered, switches to a battle (1) or back to the map (2).
   private void drawIntro(Graphics graphics) {
      if(this.fading) {
         if(this.fadeStage == 1) {
            // The stripe count follows the screen width: 10 for the 176 px screen and 20 for the
            // wider one.
            int stripes = Device.screenKind == 0 ? 10 : 20;
            graphics.setColor(0);

            for(int i = 0; i < stripes; ++i) {
               // Stripes start every 18 px, so once a stripe is 18 or more wide the screen is
               // solid black. 10 x 18 = 180 covers 176 px, and 20 x 18 = 360 covers 240 px.
               graphics.fillRect(i * 18, 0, this.fadeWidth, screenHeight);
            }

            ++this.fadeWidth;
            // The stripes keep growing to 37 px before the switch, so the target is entered
            // exactly once, while the screen is black. The stripes then shrink in stage 2.
            if(this.fadeWidth > 36) {
               this.fadeStage = 2;
               switch(this.fadeTarget) {
               case 1:
                  // The battle track is swapped in only when curSlot is 0.
                  if(this.curSlot == 0) {
                     this.sound.stop();
                     this.sound.setTrack("/sound/bat.mid");
                     this.sound.play();
                  }

                  this.battleInit = true;
                  mode = 1;
                  this.battleData.loadStage(this.assetLoader.stageIndex);
                  short totalWeight = this.battleData.totalWeight();
                  // Every battle has three enemies, filling the enemies array.
                  this.enemyCount = 3;

                  for(int i = 0; i < this.enemyCount; ++i) {
                     // Picks an enemy by weight: the index runs from 0 to totalWeight - 1, so
                     // weights needs at least totalWeight entries, and each entry holds a 1-based
                     // row of names and stats. With totalWeight 10, a roll of -27 gives index 7. A
                     // totalWeight of 0 makes the % throw ArithmeticException.
                     short pick = (short)(this.battleData.weights[Math.abs(this.rand.nextInt() % totalWeight)] - 1);
                     this.enemies[i] = new Enemy();
                     this.enemies[i].setup(this.battleData.names[pick], this.battleData.stats[pick][0], this.battleData.stats[pick][1], this.battleData.stats[pick][2], this.battleData.stats[pick][3], this.battleData.stats[pick][4], this.battleData.stats[pick][5], this.rand);

                     try {
                        if(this.enemies[i].image == null) {
                           this.enemies[i].image = Image.createImage(new StringBuffer("/h/").append(this.enemies[i].imageName).append(".png").toString());
                        }
                     } catch (Exception e) {
                     }

                     // The baseline sits higher above the bottom edge on the larger screen.
                     int baseY = Device.screenKind == 0 ? 60 : 110;
                     this.enemies[i].posX = screenWidth / 5 - this.enemies[i].image.getWidth() / 4;
                     // Enemies are stacked 30 px apart, with the first one highest. On the 176x208
                     // screen with baseY 60, enemy 0 is centred at y 58 and enemy 2 at y 118. The
                     // image must be loaded by this point, because both lines read its size.
                     this.enemies[i].posY = screenHeight - baseY - (4 - (i + 1)) * 30 - this.enemies[i].image.getHeight() / 2;
                  }

                  return;
               case 2:
                  // A nonzero bgmLock keeps the current track playing on the way back to the map.
                  if(this.curSlot == 0 && this.bgmLock == 0) {
                     this.sound.stop();
                     this.sound.setTrack(this.assetLoader.bgmTrack);
                     this.sound.play();
                  }

                  // Battle state and menu cursors are cleared before advanceTurn, so the map
                  // resumes without leftovers from the battle.
                  this.clearBattleState();
                  mode = 0;
                  this.battleRound = 1;
                  this.selectedHero = 0;
                  this.menuCursor = 0;
                  this.menuOffset = 0;
                  this.battleTimer = 0;
                  this.battleFrame = 0;

                  for(int i = 0; i < heroCount; ++i) {
                     this.showHeroPanel[i] = false;
                  }

                  this.advanceTurn();
                  break;
               default:
                  break;
               }

               return;
            }

            return;
         }

         // Stage 2 shrinks the stripes back to 0 and resets the stage to 1. The next fade
         // therefore starts from zero width and grows again.
         if(this.fadeStage == 2) {
            --this.fadeWidth;
            if(this.fadeWidth <= 0) {
               this.fadeWidth = 0;
               this.fading = false;
               this.fadeStage = 1;
            }
         }
      }

   }

   /**
    * Target 1 enters a battle and target 2 returns to the map. fadeWidth is not reset here, so a
    * new fade relies on the previous one having finished stage 2.
    */
   private void beginFade(byte fadeTarget) {
      this.fadeTarget = fadeTarget;
      this.fading = true;
   }

   private void clearCounters() {
      for(int i = 0; i < heroCount; ++i) {
         this.counterA[i] = 0;
         this.counterB[i] = 0;
      }

   }

   private void drawStars(Graphics graphics) {
      if(this.starVisible) {
         try {
            if(this.starImage == null) {
               this.starImage = Image.createImage("/star.png");
            }
         } catch (IOException e) {
            System.out.println("star img load error");
         }

         ++this.starFrame;
         switch(this.starMode) {
         case 1:
            for(int i = 0; i < this.enemyCount; ++i) {
               if(this.enemies[i].isBear) {
                  // starFrame / 5 * 19 picks one 19x53 cell. Frames 1 to 21 map to columns 0 to 4,
                  // so star.png needs at least 95 px of width; frame 14 gives x 38.
                  graphics.drawRegion(this.starImage, this.starFrame / 5 * 19, 0, 19, 53, 0, this.enemies[i].posX + 5, this.enemies[i].posY, 0);
               }
            }
            break;
         case 2:
            for(int i = 0; i < heroCount; ++i) {
               if(this.heroes[i].flipX) {
                  graphics.drawRegion(this.starImage, this.starFrame / 5 * 19, 0, 19, 53, 0, this.heroes[i].lowerBound + 2, this.heroes[i].upperBound, 0);
               }
            }
            break;
         case 3:
            graphics.drawRegion(this.starImage, this.starFrame / 5 * 19, 0, 19, 53, 0, this.starX, this.starY, 0);
            break;
         case 4:
            graphics.drawRegion(this.starImage, this.starFrame / 5 * 19, 0, 19, 53, 0, this.starX + 2, this.starY, 0);
            break;
         default:
            break;
         }

         // The animation is dropped after frame 21 and the image is released. It is loaded again
         // on the next showEffect.
         if(this.starFrame > 20) {
            this.starFrame = 0;
            this.starVisible = false;
            this.starImage = null;
            // When battleStep is 1, the enemy's pending skills are applied after the star effect
            // finishes, not when it starts.
            if(this.battleStep == 1) {
               for(int i = 0; i < 10; ++i) {
                  byte slot;
                  // Skill slots are numbered from 11.
                  if((slot = this.enemies[this.enemyTurn].hitSlots[i]) != -1 && !this.enemies[this.enemyTurn].hitDone[slot - 11]) {
                     this.applyEnemySkill(slot, this.enemyTurn);
                     this.enemies[this.enemyTurn].hitDone[slot - 11] = true;
                  }
               }

               if(this.enemyTurn <= this.enemyCount) {
                  ++this.enemyTurn;
               }
            }
         }
      }

   }

   private void drawSigns(Graphics graphics) {
      // markerCount must not exceed the 110 markers allocated in the constructor.
      for(int i = 0; i < this.assetLoader.markerCount; ++i) {
         // A negative state hides the marker.
         if(this.markers[i].state >= 0) {
            if(this.signImage == null) {
               try {
                  this.signImage = Image.createImage("/sign.png");
               } catch (IOException e) {
                  System.out.println("222");
               }
            }

            ++this.signFrame;
            if(this.signFrame >= 18) {
               this.signFrame = 0;
            }

            // Each cell is 16x16 at x 0, 16 or 32. signFrame advances once per visible marker per
            // draw, so more markers make the sign cycle faster. Positions are in map coordinates
            // and are shifted by realCx and realCy onto the screen.
            graphics.drawRegion(this.signImage, this.signFrame / 6 << 4, 0, 16, 16, 0, this.markers[i].posX - realCx, this.markers[i].posY - realCy, 0);
         }
      }

   }

   /**
    * starFrame is not reset here. A call made while an effect is running moves that same animation
    * to the new mode and position.
    */
   private void showEffect(byte starMode, int starX, int starY) {
      if(!this.starVisible) {
         this.starVisible = true;
      }

      this.starMode = starMode;
      this.starX = starX;
      this.starY = starY;
   }

   // A stored change for this stat is undone first; otherwise the raise is capped at limit and stored.
   private short raiseEnemyStat(short value, int amount, int limit, short index, short stat) {
      short result;
      if(this.enemies[index].carry[stat] != 0) {
         result = (short)(value + this.enemies[index].carry[stat]);
         this.enemies[index].carry[stat] = 0;
         return result;
      } else if(value + amount < limit) {
         result = (short)(value + amount);
         this.enemies[index].carry[stat] = (short)amount;
         return result;
      } else {
         this.enemies[index].carry[stat] = (short)(limit - value);
         return (short)limit;
      }
   }

   // A stored change for this stat is undone first; otherwise the raise is capped at limit and stored.
   private short raiseHeroStat(short value, int amount, int limit, short index, short stat) {
      short result;
      if(this.heroes[index].tempStats[stat] != 0) {
         result = (short)(value + this.heroes[index].tempStats[stat]);
         this.heroes[index].tempStats[stat] = 0;
         return result;
      } else if(value + amount <= limit) {
         result = (short)(value + amount);
         this.heroes[index].tempStats[stat] = (short)amount;
         return result;
      } else {
         this.heroes[index].tempStats[stat] = (short)(limit - value);
         return (short)limit;
      }
   }

   // A stored change for this stat is undone first; otherwise the drop is stored and the stat stays at least 1.
   private short lowerEnemyStat(short value, int amount, short index, short stat) {
      short result;
      if(this.enemies[index].carry[stat] != 0) {
         result = (short)(value - this.enemies[index].carry[stat]);
         this.enemies[index].carry[stat] = 0;
         if(result <= 0) {
            result = 1;
         }

         return result;
      } else if(value - amount > 0) {
         result = (short)(value - amount);
         this.enemies[index].carry[stat] = (short)amount;
         return result;
      } else {
         this.enemies[index].carry[stat] = (short)(value - 1);
         return 1;
      }
   }

   // A stored change for this stat is undone first; otherwise the drop is stored and the stat stays at least 1.
   private short lowerHeroStat(short value, int amount, short index, short stat) {
      short result;
      if(this.heroes[index].tempStats[stat] != 0) {
         result = (short)(value - this.heroes[index].tempStats[stat]);
         this.heroes[index].tempStats[stat] = 0;
         if(result <= 0) {
            result = 1;
         }

         return result;
      } else if(value - amount > 0) {
         result = (short)(value - amount);
         this.heroes[index].tempStats[stat] = (short)amount;
         return result;
      } else {
         this.heroes[index].tempStats[stat] = (short)(value - 1);
         return 1;
      }
   }
}
