import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Canvas that draws the game; the constructor starts a thread that runs this object.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int screenWidth;
    static int screenHeight;
    boolean ready = true;
    private Image backgroundImage;
    SoundPlayer soundPlayer;
    private Camera camera;
    SkillTable skillTable;
    Hero[] heroes = new Hero[partySize];
    private HeroEquipScreen bag;
    private CursorAnimator dialog;
    AssetLoader assets;
    private Marker[] markers;
    private Effect[] effectSprites;
    private DamageCalc damageCalc;
    LegendMidlet midlet;
    GameData gameData;
    ItemTable itemTable;
    private BattleData battleData;
    private InputHandler input;
    static byte mode;
    private boolean boardOpen = false;
    private static byte flagCount = 31;
    public static byte partySize = 3;
    static byte[] flags;
    private static boolean[] attributeFlags;
    static byte phase;
    private byte activeLinkSlot;
    private byte[][] enemyTargets;
    Random random;
    private int encounterTimer;
    private int offsetY;
    private static byte actThreshold = 6;
    public static byte maxLevel = 30;
    public byte soundOn;
    public byte roleIndex;
    private Image logoFirst;
    private Image titleImage;
    private Image background;
    private Image returnImage;
    private Image helpArrowImage;
    private int logoTimer;
    static int lineHeight;
    private Image insertImage;
    private String message;
    static boolean scriptRunning = false;
    private boolean gameLoading = false;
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
    private Image bgImage;
    private int faceFrame;
    private Image faceImage;
    private Image mapBuffer;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private byte enemyCount;
    private int activeHero = 0;
    private Image cornerImage;
    private Image headImage;
    private String speakerName;
    int addedAmount;
    private byte partyView;
    private boolean keyUp;
    private boolean downHeld;
    private boolean keyLeft;
    private boolean keyRight;
    private byte walkDir = 0;
    private static int cameraX;
    private static int cameraY;
    byte direction;
    private String recordName = "pay_pl";
    private int lastWalkDir;
    private byte mapAnimTick;
    private Graphics bufferGraphics;
    private boolean registered;
    private Image smsIcon;
    private long lastTime;
    private Image fingerImage;
    private Image battleBackground;
    private Image rightSoftImage;
    private byte eventIndex;
    private Image frameImage;
    private Image menuPointerImage;
    private int battleAnimTick;
    private int loadProgress = 0;
    private Image loadingBar;
    private Image shellImage;
    private Image menuImage;
    private int bobOffset;
    private byte selectedIndex;
    private int offsetX;
    private int offsetY2;
    private int idleTimer;
    private byte itemCursor;
    private String[][] creditsText = new String[][]{{"<\u53d1\u884c\u5546>", "Example Games"}, {"<\u5f00\u53d1\u5546>", "Sample Studio"}, {"<\u5ba2\u670d\u7535\u8bdd>", "000-000"}, {"<\u5ba2\u670d\u90ae\u7bb1>", "support@studio.example"}};
    private String[][] helpText = new String[][]{{"\u64cd\u4f5c\u8bf4\u660e", "\u6e38\u620f\u4e2d\u6309\u4e0a\u4e0b\u5de6\u53f3\u952e\u8fdb\u884c\u89d2\u8272\u79fb\u52a8\u4ee5\u53ca\u83dc\u5355\u9009\u62e9\u3002\u6309\u786e\u8ba4\u952e\u8fdb\u884c\u83dc\u5355\u9009\u9879\u786e\u8ba4\u548c\u5bf9\u8bdd\u3002\u5de6\u8f6f\u952e\u6253\u5f00\u5c5e\u6027\u83dc\u5355,\u53f3\u8f6f\u4ef6\u9000\u51fa\u5c5e\u6027\u83dc\u5355\u6216\u8fd4\u56de\u4e0a\u4e00\u7ea7\u83dc\u5355\u3002"}, {"\u6218\u6597\u8bf4\u660e", "\u6218\u6597\u91c7\u7528\u56de\u5408\u5236,\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u83dc\u5355\u6216\u9009\u62e9\u653b\u51fb\u654c\u4eba/\u8865\u7ed9\u5df1\u65b9\u7684\u5355\u4f4d\u3002\u4e4b\u540e\u6309\u786e\u8ba4\u952e\u8fdb\u884c\u653b\u51fb/\u8865\u7ed9\u3002\u6218\u6597\u4e2d\u53ef\u4f7f\u7528\u9053\u5177\u8fdb\u884c\u8865\u7ed9\u6216\u4f7f\u7528\u9b54\u6cd5\u8fdb\u884c\u653b\u51fb/\u8865\u7ed9\u3002"}, {"\u9b54\u6cd5\u8bf4\u660e", "\u9b54\u6cd5\u5206\u666e\u901a,\u8f85\u52a9\u548c\u7279\u6b8a3\u79cd,\u5e76\u5728\u8fbe\u52305\u7ea7\u540e\u81ea\u52a8\u5347\u7ea7\u4e3a\u7fa4\u4f53\u6280\u80fd\u3002\u8f85\u52a9\u9b54\u6cd5\u80fd\u5728\u4e00\u5b9a\u56de\u5408\u5185\u63d0\u9ad8\u6216\u8005\u964d\u4f4e\u89d2\u8272/\u654c\u4eba\u5c5e\u6027,\u7279\u6b8a\u9b54\u6cd5\u4e0d\u80fd\u76f4\u63a5\u9020\u6210\u4f24\u5bb3,\u4f46\u5728\u6218\u6597\u4e2d\u6781\u4e3a\u5b9e\u7528,\u8be6\u89c1\u7cfb\u7edf\u5c5e\u6027\u7684\u9b54\u6cd5\u4ecb\u7ecd\u3002"}, {"\u88c5\u5907\u7cfb\u7edf", "\u88c5\u5907\u53ef\u4ee5\u901a\u8fc7\u7cfb\u7edf\u7684\u5408\u6210\u529f\u80fd\u968f\u673a\u751f\u6210,\u540c\u65f6\u6709\u4e00\u5b9a\u51e0\u7387\u4f1a\u5408\u51fa\u7279\u6b8a\u7269\u54c1(\u6218\u6597\u65e0\u6cd5\u6389\u843d)\u3002\u901a\u8fc7\u6218\u6597\u7ed3\u675f\u4f1a\u6389\u843d\u94b1/\u88c5\u5907/\u8865\u7ed9\u54c1,\u968f\u7740\u6e38\u620f\u7684\u8fdb\u884c\u4f1a\u6389\u843d\u66f4\u5f3a\u7684\u88c5\u5907\u3002"}, {"\u88c5\u5907\u54c1\u8d28", "\u6218\u6597\u6389\u843d\u7684\u88c5\u5907\u62fe\u53d6\u540e,\u6709\u4e00\u5b9a\u51e0\u7387\u4f1a\u884d\u751f\u4e3a\u8d85\u5f3a\u7684\u5f62\u6001,\u751a\u81f3\u7ec8\u6781\u7684\u795e\u5668\u5f62\u6001\u3002\u52a0\u6210\u7684\u5c5e\u6027\u548c\u9b54\u6cd5\u6280\u80fd\u7b49\u7ea7\u66f4\u662f\u540e\u671f\u6218\u6597\u4e0d\u53ef\u6216\u7f3a\u7684\u6709\u529b\u4fdd\u8bc1\u3002"}, {"\u9f99\u795e\u4e4b\u5251", "\u9f99\u9aa8\u523a\u4f5c\u4e3a\u5996\u5200\u738b\u7684\u9057\u7269\u8574\u542b\u60ca\u4eba\u7684\u6f5c\u529b,\u80fd\u6839\u636e\u6218\u6597\u7684\u79ef\u7d2f\u9010\u6e10\u78e8\u7ec3\u4e3a\u4e8c\u7ea7\u5f62\u6001\u9f99\u9aa8\u5251,\u76f4\u81f3\u7ec8\u6781\u5f62\u6001\u9f99\u795e\u5251\u3002\u540c\u65f6\u8fd9\u628a\u795e\u5947\u7684\u5251\u7684\u5c5e\u6027\u4e5f\u4f1a\u968f\u7740\u89d2\u8272\u4e00\u8d77\u6210\u957f\u3002"}, {"\u5c5e\u6027\u76f8\u514b", "\u706b\u7535\u51b0\u6bd2\u56db\u9879\u6297\u6027\u80fd\u6709\u6548\u51cf\u5c11\u9b54\u6cd5\u4f24\u5bb3,\u4e0a\u9650\u4e3a\u51cf\u5c1175%\u7684\u5143\u7d20\u4f24\u5bb3,\u6bd2\u7d20\u6280\u80fd\u4f1a\u6301\u7eed\u5bf9\u76ee\u6807\u5355\u4f4d\u4ea7\u751f\u4f24\u5bb3\u3002"}, {"\u5176\u4ed6\u8bf4\u660e", "\u7cfb\u7edf\u4e2d\u53ef\u4f7f\u7528\u5207\u6362\u89d2\u8272\u529f\u80fd\u6765\u5b9e\u73b0\u53d8\u6362\u573a\u666f\u4e2d\u73a9\u5bb6\u63a7\u5236\u7684\u89d2\u8272\u3002"}};
    private String storyText = "\u7f8e\u4e3d\u5bcc\u9976\u7684\u963f\u5c14\u6cd5\u5927\u9646,\u7531\u4e8e\u4ee5\u3010\u7687\u3011\u7ec4\u7ec7\u4e3a\u9996\u7684\u519b\u56e2\u5927\u8086\u6740\u8650\u800c\u53d8\u5f97\u56db\u5206\u4e94\u88c2,\u539f\u672c\u548c\u5e73\u76f8\u5904\u7684\u4eba\u7c7b,\u7cbe\u7075,\u517d\u4eba\u4e5f\u56e0\u6b64\u65e5\u8d8b\u5175\u6208\u76f8\u89c1\u3002\u5176\u4e2d\u9c81\u7279\u7b49\u4eba\u7531\u4e8e\u5185\u5fc3\u7684\u8c34\u8d23\u65e0\u6cd5\u5fcd\u53d7\u6bc5\u7136\u79bb\u5f00\u7ec4\u7ec7,\u8fc7\u8d77\u81ea\u5df1\u7684\u751f\u6d3b\u3002\u800c\u6570\u5341\u5e74\u540e,\u3010\u7687\u3011\u518d\u4e00\u6b21\u5bc6\u8c0b\u7740\u4e00\u4e2a\u60ca\u5929\u7684\u8ba1\u5212,\u800c\u4e14\u8fd9\u6b21\u5c06\u9b54\u722a\u4f38\u5411\u6574\u4e2a\u5927\u9646\u7684\u540c\u65f6,\u5371\u673a\u4e5f\u6084\u6084\u964d\u4e34\u5728\u4e86\u9000\u9690\u7684\u9c81\u7279\u7b49\u4eba\u8eab\u4e0a...";
    private int bottomY;
    private int textSpeed = 2;
    private boolean slideBarOpen = false;
    private int slideWidth;
    private int slideTimer;
    private Image slideCornerImage;
    private boolean blackout;
    private Image infernoImage;
    private int infernoY;
    private int scriptLine = 0;
    private int visTick;
    private byte visTargetSide;
    private byte visTargetIndex;
    private Image visImage;
    private String visTargetName;
    private String visMode;
    private boolean visActive;
    private boolean shaking;
    private int shakeAmount;
    private boolean saving = false;
    private Image redDigitsImage;
    private Image greenDigitsImage;
    private Image missImage;
    private Image targetCursorImage;
    private int menuState = -1;
    private int popupRow;
    private int mapY;
    private int battleFrame;
    private int enemyIndex;
    private byte skillRow = 0;
    byte skillScroll;
    private int panelRows;
    private Image panelCornerImage;
    boolean panelOpen = false;
    int panelOffset;
    private short panelX = 20;
    private short panelY = 30;
    private short panelWidth = 120;
    private short messageTimer;
    byte confirmRow = 0;
    boolean confirmOpen;
    short fusionFirst;
    short fusionSecond;
    byte itemMenuState;
    private int bounceTimer;
    private int aiMode;
    private int skillSlot;
    private short damageDealt = 0;
    private Image leonadeSwordImage;
    private Image dikoSwordImage1;
    private Image dikoSwordImage2;
    private Image dikoSwordImage3;
    private Image tinaSwordImage;
    private byte stance;
    private int idleTicks;
    private boolean hitActive;
    private int hitTick;
    private int hitX;
    private int hitY;
    private Image hitImage;
    private short chargeTicks;
    private Image statusPanelImage;
    private Image statusDigitsImage;
    private Image splitNumImage;
    private Image statusBarImage;
    private Image[] battleHeadImages = new Image[partySize];
    private boolean needsRedraw = true;
    private boolean[] frogFlag;
    private int[] frogX;
    private int[] frogY;
    private Image frogImage;
    private int[] frogFrame;
    private static int actionDelay;
    private short lastDamage = 0;
    private byte timeShow;
    private byte damageKind;
    private int gameOverTimer;
    private byte[] slotHeads = new byte[3];
    private String[] slotNames = new String[3];
    private String[] slotDetails = new String[3];
    private int[] slotGold = new int[3];
    byte systemCursor;
    private Image[] headImages = new Image[3];
    private Image sleepImage;
    private int spellFrame;
    private int[] effectOffsetX;
    private int[] effectOffsetY;
    private boolean spellActive = false;
    private static byte spellType;
    private static byte spellTarget;
    private static byte spellStage;
    private Image[] spellImages;
    private int dialogState;
    boolean loadFromSave = false;
    private byte resultTimer;
    private int expGained = 0;
    private int goldGained = 0;
    private boolean[] heroPanelFlags;
    private boolean levelUpShown;
    boolean weaponRenamed;
    private int actionStep2;
    private int targetHero = 0;
    private int animTick;
    private int drawOffsetY;
    private int effectMode;
    private int[] heroBaseX;
    private boolean enemyTurnActive = false;
    private byte cursor;
    private byte enemyTurn;
    private int battleStep;
    private Image glowImage;
    private int[] enemyOffset;
    private int[] heroOffset;
    private Enemy[] enemies;
    private int enemyFrame;
    private Image enemyEffect;
    private int animFramesLeft;
    private int effectFrameWidth;
    private int effectFrameHeight;
    private int drawX;
    private int drawY;
    private int effectFrameCount;
    private int animCell;
    private int effectSpeed;
    private Image animSheet;
    private boolean cameraMoving = false;
    private int cameraTargetX;
    private int cameraTargetY;
    private int flashFrame;
    private int flashTimer;
    private boolean canMoveX = true;
    private boolean canMoveY = true;
    private int shakeOffset;
    private int rand;


   public GameCanvas(LegendMidlet midlet) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
      // Screen kind 0 uses 176x208, and every other kind uses 240x320. These statics are shared by
      // the whole class and are set here before anything else reads them.
      if(Device.screenType == 0) {
         screenWidth = 176;
         screenHeight = 208;
      } else {
         screenWidth = 240;
         screenHeight = 320;
      }

      if(this.mapBuffer == null) {
         // The off-screen buffer is 16 px wider and taller than the screen.
         this.mapBuffer = Image.createImage(screenWidth + 16, screenHeight + 16);
         this.bufferGraphics = this.mapBuffer.getGraphics();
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
            this.registered = dataStream.readBoolean();
            InputHandler.payStep = dataStream.readByte();
            store.closeRecordStore();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.markers = new Marker[110];
      this.effectSprites = new Effect[10];
      flags = new byte[flagCount];
      attributeFlags = new boolean[flagCount];
      phase = 5;
      this.activeLinkSlot = 0;
      this.enemyTargets = new byte[2][partySize];
      this.random = new Random();
      this.soundOn = 1;
      this.roleIndex = 0;
      this.fadeStage = 1;
      this.fadeTarget = 1;
      this.enemies = new Enemy[3];
      this.enemyOffset = new int[3];
      // enemyOffset always has 3 entries while heroOffset has partySize entries. clearOffsets walks
      // both up to partySize, so partySize must stay at most 3.
      this.heroOffset = new int[partySize];
      this.battleStep = 4;
      this.heroBaseX = new int[partySize];
      this.heroPanelFlags = new boolean[partySize];
      this.dialogState = 1;
      this.spellImages = new Image[6];
      this.damageKind = 1;
      actionDelay = 0;
      this.frogFrame = new int[partySize];
      this.popupRow = 0;
      this.mapY = 0;
      this.selectedIndex = 0;
      this.partyView = 0;
      this.direction = 0;
      this.itemMenuState = 0;
      this.frogFlag = new boolean[partySize];
      this.frogX = new int[partySize];
      this.frogY = new int[partySize];
      this.effectOffsetX = new int[partySize];
      this.effectOffsetY = new int[partySize];
      this.soundPlayer = new SoundPlayer();
      this.gameData = new GameData(this);
      this.loadSlotHeaders();
      // The thread is started last, so run() only sees fields that are already initialised.
      new Thread(this).start();
   }

   // Draws the black stripe transition; once covered, switches to a battle (1) or back to the map (2).
   private void drawFade(Graphics graphics) {
      if(this.fading) {
         if(this.fadeStage == 1) {
            // The stripe count follows the screen width: 10 for the 176 px screen and 20 for the
            // wider one.
            int stripes = Device.screenType == 0 ? 10 : 20;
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
                  // The battle track is swapped in only when soundOn is 0.
                  if(this.soundOn == 0) {
                     this.soundPlayer.stop();
                     this.soundPlayer.load("/sound/bat.mid");
                     this.soundPlayer.play();
                  }

                  this.needsRedraw = true;
                  phase = 1;
                  this.battleData.loadStage(this.assets.level);
                  short totalWeight = this.battleData.totalWeight();
                  // Every battle has three enemies, filling the enemies array.
                  this.enemyCount = 3;

                  for(int i = 0; i < this.enemyCount; ++i) {
                     // Picks an enemy by weight: the index runs from 0 to totalWeight - 1, so
                     // weights needs at least totalWeight entries, and each entry holds a 1-based
                     // row of names and stats. With totalWeight 10, a roll of -27 gives index 7. A
                     // totalWeight of 0 makes the % throw ArithmeticException.
                     short pick = (short)(this.battleData.weights[Math.abs(this.random.nextInt() % totalWeight)] - 1);
                     this.enemies[i] = new Enemy();
                     this.enemies[i].setup(this.battleData.names[pick], this.battleData.stats[pick][0], this.battleData.stats[pick][1], this.battleData.stats[pick][2], this.battleData.stats[pick][3], this.battleData.stats[pick][4], this.battleData.stats[pick][5], this.random);

                     try {
                        if(this.enemies[i].image == null) {
                           this.enemies[i].image = Image.createImage("/h/" + this.enemies[i].imageName + ".png");
                        }
                     } catch (Exception e) {
                     }

                     // The baseline sits higher above the bottom edge on the larger screen.
                     int baseY = Device.screenType == 0 ? 60 : 110;
                     this.enemies[i].posX = screenWidth / 5 - this.enemies[i].image.getWidth() / 4;
                     // Enemies are stacked 30 px apart, with the first one highest. On the 176x208
                     // screen with baseY 60, enemy 0 is centred at y 58 and enemy 2 at y 118. The
                     // image must be loaded by this point, because both lines read its size.
                     this.enemies[i].posY = screenHeight - baseY - (4 - (i + 1)) * 30 - this.enemies[i].image.getHeight() / 2;
                  }

                  return;
               case 2:
                  // A nonzero scriptLine keeps the current track playing on the way back to the map.
                  if(this.soundOn == 0 && this.scriptLine == 0) {
                     this.soundPlayer.stop();
                     this.soundPlayer.load(this.assets.musicPath);
                     this.soundPlayer.play();
                  }

                  // Battle state and menu cursors are cleared before advanceTurn, so the map
                  // resumes without leftovers from the battle.
                  this.resetBattle();
                  phase = 0;
                  this.dialogState = 1;
                  this.resultTimer = 0;
                  this.expGained = 0;
                  this.goldGained = 0;
                  this.actionStep2 = 0;
                  this.battleFrame = 0;

                  for(int i = 0; i < partySize; ++i) {
                     this.heroPanelFlags[i] = false;
                  }

                  // Only a script battle (BAT) goes on with its script; a random battle leaves
                  // the waiting plot script at its first line.
                  if(scriptRunning) {
                     this.advanceTurn();
                  }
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

   private void clearOffsets() {
      for(int i = 0; i < partySize; ++i) {
         this.enemyOffset[i] = 0;
         this.heroOffset[i] = 0;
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
               if(this.enemies[i].alive) {
                  // starFrame / 5 * 19 picks one 19x53 cell. Frames 1 to 21 map to columns 0 to 4,
                  // so star.png needs at least 95 px of width; frame 14 gives x 38.
                  graphics.drawRegion(this.starImage, this.starFrame / 5 * 19, 0, 19, 53, 0, this.enemies[i].posX + 5, this.enemies[i].posY, 0);
               }
            }
            break;
         case 2:
            for(int i = 0; i < partySize; ++i) {
               if(this.heroes[i].alive) {
                  graphics.drawRegion(this.starImage, this.starFrame / 5 * 19, 0, 19, 53, 0, this.heroes[i].battleX + 2, this.heroes[i].battleY, 0);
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
         // on the next showStars.
         if(this.starFrame > 20) {
            this.starFrame = 0;
            this.starVisible = false;
            this.starImage = null;
            // When battleStep is 1, the enemy's pending skills are applied after the star effect
            // finishes, not when it starts.
            if(this.battleStep == 1) {
               for(int i = 0; i < 10; ++i) {
                  byte slot = this.enemies[this.enemyTurn].hitSlots[i];
                  // Skill slots are numbered from 11.
                  if(slot != -1 && !this.enemies[this.enemyTurn].buffActive[slot - 11]) {
                     this.applyEnemySkill(slot, this.enemyTurn);
                     this.enemies[this.enemyTurn].buffActive[slot - 11] = true;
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
      for(int i = 0; i < this.assets.markerCount; ++i) {
         // A negative target (a wall) draws no sign.
         if(this.markers[i].target >= 0) {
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
            // and are shifted by cameraX and cameraY onto the screen.
            graphics.drawRegion(this.signImage, this.signFrame / 6 << 4, 0, 16, 16, 0, this.markers[i].x - cameraX, this.markers[i].y - cameraY, 0);
         }
      }

   }

   /**
    * starFrame is not reset here. A call made while an effect is running moves that same animation
    * to the new mode and position.
    */
   private void showStars(byte starMode, int starX, int starY) {
      this.starVisible = true;

      this.starMode = starMode;
      this.starX = starX;
      this.starY = starY;
   }

   // A stored change for this stat is undone first; otherwise the raise is capped at limit and stored.
   private short raiseEnemyStat(short value, int amount, int limit, short index, short stat) {
      short result;
      if(this.enemies[index].buffAmounts[stat] != 0) {
         result = (short)(value + this.enemies[index].buffAmounts[stat]);
         this.enemies[index].buffAmounts[stat] = 0;
         return result;
      } else if(value + amount < limit) {
         result = (short)(value + amount);
         this.enemies[index].buffAmounts[stat] = (short)amount;
         return result;
      } else {
         this.enemies[index].buffAmounts[stat] = (short)(limit - value);
         return (short)limit;
      }
   }

   // A stored change for this stat is undone first; otherwise the raise is capped at limit and stored.
   private short raiseHeroStat(short value, int amount, int limit, short index, short stat) {
      short result;
      if(this.heroes[index].buffAmounts[stat] != 0) {
         result = (short)(value + this.heroes[index].buffAmounts[stat]);
         this.heroes[index].buffAmounts[stat] = 0;
         return result;
      } else if(value + amount <= limit) {
         result = (short)(value + amount);
         this.heroes[index].buffAmounts[stat] = (short)amount;
         return result;
      } else {
         this.heroes[index].buffAmounts[stat] = (short)(limit - value);
         return (short)limit;
      }
   }

   // A stored change for this stat is undone first; otherwise the drop is stored and the stat stays at least 1.
   private short lowerEnemyStat(short value, int amount, short index, short stat) {
      short result;
      if(this.enemies[index].buffAmounts[stat] != 0) {
         result = (short)(value - this.enemies[index].buffAmounts[stat]);
         this.enemies[index].buffAmounts[stat] = 0;
         if(result <= 0) {
            result = 1;
         }

         return result;
      } else if(value - amount > 0) {
         result = (short)(value - amount);
         this.enemies[index].buffAmounts[stat] = (short)amount;
         return result;
      } else {
         this.enemies[index].buffAmounts[stat] = (short)(value - 1);
         return 1;
      }
   }

   // A stored change for this stat is undone first; otherwise the drop is stored and the stat stays at least 1.
   private short lowerHeroStat(short value, int amount, short index, short stat) {
      short result;
      if(this.heroes[index].buffAmounts[stat] != 0) {
         result = (short)(value - this.heroes[index].buffAmounts[stat]);
         this.heroes[index].buffAmounts[stat] = 0;
         if(result <= 0) {
            result = 1;
         }

         return result;
      } else if(value - amount > 0) {
         result = (short)(value - amount);
         this.heroes[index].buffAmounts[stat] = (short)amount;
         return result;
      } else {
         this.heroes[index].buffAmounts[stat] = (short)(value - 1);
         return 1;
      }
   }



	private void applyHeroSkill(byte effectId, byte hero)
	{
		// Power is derived from effectMode: mode 0 uses the enemy level, e.g. level 25 gives
		// 25/10+1 = 3; mode 1 uses the acting hero's level in the linked skill; any other mode
		// keeps 1.
		byte power = 1;
		if (effectMode == 0)
		{
			power = (byte) (enemies[enemyIndex].level / 10 + 1);
		} else if (effectMode == 1)
		{
			power = heroes[activeHero].findSkillLevel(heroes[activeHero].chosenSkills[activeLinkSlot]);
		}

		switch (effectId)
		{
			case 11:
			{
				// The amount is computed before either stat changes, so both stats get the same
				// value. Division happens first, e.g. stat 30 with power 2 gives 7*2 = 14.
				int amount = heroes[hero].finalStats[8] / 4 * power;
				heroes[hero].finalStats[7] = raiseHeroStat(heroes[hero].finalStats[7], amount, 999, hero, (short) 7);
				heroes[hero].finalStats[8] = raiseHeroStat(heroes[hero].finalStats[8], amount, 999, hero, (short) 8);
			}
				break;
			case 12:
			{
				int amount = heroes[hero].finalStats[6] / 4 * power;
				heroes[hero].finalStats[6] = raiseHeroStat(heroes[hero].finalStats[6], amount, 999, hero, (short) 6);
				heroes[hero].finalStats[5] = raiseHeroStat(heroes[hero].finalStats[5], amount, 999, hero, (short) 5);
			}
				break;
			case 13:
				// Scales by power tenths, e.g. 120 with power 3 adds 36. Ids 15 to 19 instead add
				// a flat power*5 capped at 75.
				heroes[hero].finalStats[3] = raiseHeroStat(heroes[hero].finalStats[3], heroes[hero].finalStats[3] * power / 10, 999, hero, (short) 3);
				break;
			case 14:
				heroes[hero].finalStats[4] = raiseHeroStat(heroes[hero].finalStats[4], heroes[hero].finalStats[4] * power / 10, 999, hero, (short) 4);
				break;
			case 15:
				heroes[hero].finalStats[9] = raiseHeroStat(heroes[hero].finalStats[9], power * 5, 75, hero, (short) 9);
				break;
			case 16:
				heroes[hero].finalStats[10] = raiseHeroStat(heroes[hero].finalStats[10], power * 5, 75, hero, (short) 10);
				break;
			case 17:
				heroes[hero].finalStats[11] = raiseHeroStat(heroes[hero].finalStats[11], power * 5, 75, hero, (short) 11);
				break;
			case 18:
				heroes[hero].finalStats[12] = raiseHeroStat(heroes[hero].finalStats[12], power * 5, 75, hero, (short) 12);
				break;
			case 19:
				heroes[hero].finalStats[13] = raiseHeroStat(heroes[hero].finalStats[13], power * 5, 75, hero, (short) 13);
				break;
			case 20:
			case 21:
				break;
			case 22:
				heroes[hero].finalStats[3] = lowerHeroStat(heroes[hero].finalStats[3], heroes[hero].finalStats[3] * power / 10, hero, (short) 3);
				break;
			case 23:
				heroes[hero].finalStats[9] = lowerHeroStat(heroes[hero].finalStats[9], power * 5, hero, (short) 9);
				break;
			case 24:
				heroes[hero].finalStats[4] = lowerHeroStat(heroes[hero].finalStats[4], heroes[hero].finalStats[4] * power / 10, hero, (short) 4);
				break;
			case 25:
				heroes[hero].finalStats[10] = lowerHeroStat(heroes[hero].finalStats[10], power * 5, hero, (short) 10);
				break;
			case 26:
				heroes[hero].finalStats[11] = lowerHeroStat(heroes[hero].finalStats[11], power * 5, hero, (short) 11);
				break;
			case 27:
				heroes[hero].finalStats[12] = lowerHeroStat(heroes[hero].finalStats[12], power * 5, hero, (short) 12);
				break;
			case 28:
				heroes[hero].finalStats[13] = lowerHeroStat(heroes[hero].finalStats[13], power * 5, hero, (short) 13);
				break;
			default:
				break;
		}
	}

	private void applyEnemySkill(byte effectId, byte target)
	{
		byte power = 1;
		if (effectMode == 0)
		{
			// Enemies scale twice as fast as heroes: level 25 gives 25/5+1 = 6.
			power = (byte) (enemies[enemyIndex].level / 5 + 1);
		} else if (effectMode == 1)
		{
			power = heroes[activeHero].findSkillLevel(heroes[activeHero].chosenSkills[activeLinkSlot]);
		}

		switch (effectId)
		{
			// Unlike the hero side, id 11 changes nothing on an enemy.
			case 11:
			case 20:
			case 21:
				break;
			case 12:
				enemies[target].hp = raiseEnemyStat(enemies[target].hp, enemies[target].hp * power / 10, 999, target, (short) 5);
				break;
			case 13:
				enemies[target].attack = raiseEnemyStat(enemies[target].attack, enemies[target].attack * power / 10, 999, target, (short) 3);
				break;
			case 14:
				enemies[target].defense = raiseEnemyStat(enemies[target].defense, enemies[target].defense * power / 10, 999, target, (short) 4);
				break;
			case 15:
				enemies[target].agility = raiseEnemyStat(enemies[target].agility, power * 5, 75, target, (short) 9);
				break;
			case 16:
				enemies[target].resistance[1] = raiseEnemyStat(enemies[target].resistance[1], power * 5, 75, target, (short) 10);
				break;
			case 17:
				enemies[target].resistance[0] = raiseEnemyStat(enemies[target].resistance[0], power * 5, 75, target, (short) 11);
				break;
			case 18:
				enemies[target].resistance[2] = raiseEnemyStat(enemies[target].resistance[2], power * 5, 75, target, (short) 12);
				break;
			case 19:
				enemies[target].resistance[3] = raiseEnemyStat(enemies[target].resistance[3], power * 5, 75, target, (short) 13);
				break;
			case 22:
				enemies[target].attack = lowerEnemyStat(enemies[target].attack, enemies[target].attack * power / 10, target, (short) 3);
				break;
			case 23:
				enemies[target].agility = lowerEnemyStat(enemies[target].agility, power * 5, target, (short) 9);
				break;
			case 24:
				enemies[target].defense = lowerEnemyStat(enemies[target].defense, enemies[target].defense * power / 10, target, (short) 4);
				break;
			case 25:
				enemies[target].resistance[1] = lowerEnemyStat(enemies[target].resistance[1], power * 5, target, (short) 10);
				break;
			case 26:
				enemies[target].resistance[0] = lowerEnemyStat(enemies[target].resistance[0], power * 5, target, (short) 11);
				break;
			case 27:
				enemies[target].resistance[2] = lowerEnemyStat(enemies[target].resistance[2], power * 5, target, (short) 12);
				break;
			case 28:
				enemies[target].resistance[3] = lowerEnemyStat(enemies[target].resistance[3], power * 5, target, (short) 13);
				break;
			default:
				break;
		}
	}

	/** Undoes a hero status effect once it wears off. */
	private void applyHeroFixedEffect(byte effectId, byte target)
	{
		// Amounts here are fixed (100, 50, or 100 times the hero's bonus for 11 and 12) and do not
		// depend on the power used when the effect was applied.
		switch (effectId)
		{
			case 11:
				heroes[target].finalStats[8] = lowerHeroStat(heroes[target].finalStats[8], 100 * heroes[target].intellectBonus, target, (short) 8);
				heroes[target].finalStats[7] = lowerHeroStat(heroes[target].finalStats[7], 100 * heroes[target].intellectBonus, target, (short) 7);
				break;
			case 12:
				heroes[target].finalStats[5] = lowerHeroStat(heroes[target].finalStats[5], 100 * heroes[target].staminaBonus, target, (short) 5);
				heroes[target].finalStats[6] = lowerHeroStat(heroes[target].finalStats[6], 100 * heroes[target].staminaBonus, target, (short) 6);
				break;
			case 13:
				heroes[target].finalStats[3] = lowerHeroStat(heroes[target].finalStats[3], 100, target, (short) 3);
				break;
			case 14:
				heroes[target].finalStats[4] = lowerHeroStat(heroes[target].finalStats[4], 100, target, (short) 4);
				break;
			case 15:
				heroes[target].finalStats[9] = lowerHeroStat(heroes[target].finalStats[9], 100, target, (short) 9);
				break;
			case 16:
				heroes[target].finalStats[10] = lowerHeroStat(heroes[target].finalStats[10], 50, target, (short) 10);
				break;
			case 17:
				heroes[target].finalStats[11] = lowerHeroStat(heroes[target].finalStats[11], 50, target, (short) 11);
				break;
			case 18:
				heroes[target].finalStats[12] = lowerHeroStat(heroes[target].finalStats[12], 50, target, (short) 12);
				break;
			case 19:
				heroes[target].finalStats[13] = lowerHeroStat(heroes[target].finalStats[13], 50, target, (short) 13);
				break;
			case 20:
			case 21:
				break;
			case 22:
				heroes[target].finalStats[3] = raiseHeroStat(heroes[target].finalStats[3], 100, 999, target, (short) 3);
				break;
			case 23:
				heroes[target].finalStats[9] = raiseHeroStat(heroes[target].finalStats[9], 100, 999, target, (short) 9);
				break;
			case 24:
				heroes[target].finalStats[4] = raiseHeroStat(heroes[target].finalStats[4], 100, 999, target, (short) 4);
				break;
			case 25:
				heroes[target].finalStats[10] = raiseHeroStat(heroes[target].finalStats[10], 50, 75, target, (short) 10);
				break;
			case 26:
				heroes[target].finalStats[11] = raiseHeroStat(heroes[target].finalStats[11], 50, 75, target, (short) 11);
				break;
			case 27:
				heroes[target].finalStats[12] = raiseHeroStat(heroes[target].finalStats[12], 50, 75, target, (short) 12);
				break;
			case 28:
				heroes[target].finalStats[13] = raiseHeroStat(heroes[target].finalStats[13], 50, 75, target, (short) 13);
				break;
			default:
				break;
		}
	}

	/** Undoes an enemy status effect once it wears off. */
	private void applyEnemyFixedEffect(byte effectId, byte target)
	{
		switch (effectId)
		{
			case 11:
			case 20:
			case 21:
				break;
			case 12:
				enemies[target].hp = lowerEnemyStat(enemies[target].hp, 100, target, (short) 5);
				break;
			case 13:
				enemies[target].attack = lowerEnemyStat(enemies[target].attack, 100, target, (short) 3);
				break;
			case 14:
				enemies[target].defense = lowerEnemyStat(enemies[target].defense, 100, target, (short) 4);
				break;
			case 15:
				enemies[target].agility = lowerEnemyStat(enemies[target].agility, 100, target, (short) 9);
				break;
			case 16:
				enemies[target].resistance[1] = lowerEnemyStat(enemies[target].resistance[1], 50, target, (short) 10);
				break;
			case 17:
				enemies[target].resistance[0] = lowerEnemyStat(enemies[target].resistance[0], 50, target, (short) 11);
				break;
			case 18:
				enemies[target].resistance[2] = lowerEnemyStat(enemies[target].resistance[2], 50, target, (short) 12);
				break;
			case 19:
				enemies[target].resistance[3] = lowerEnemyStat(enemies[target].resistance[3], 50, target, (short) 13);
				break;
			case 22:
				enemies[target].attack = raiseEnemyStat(enemies[target].attack, 100, 999, target, (short) 3);
				break;
			case 23:
				enemies[target].agility = raiseEnemyStat(enemies[target].agility, 100, 999, target, (short) 9);
				break;
			case 24:
				enemies[target].defense = raiseEnemyStat(enemies[target].defense, 100, 999, target, (short) 4);
				break;
			case 25:
				enemies[target].resistance[1] = raiseEnemyStat(enemies[target].resistance[1], 50, 75, target, (short) 10);
				break;
			case 26:
				enemies[target].resistance[0] = raiseEnemyStat(enemies[target].resistance[0], 50, 75, target, (short) 11);
				break;
			case 27:
				enemies[target].resistance[2] = raiseEnemyStat(enemies[target].resistance[2], 50, 75, target, (short) 12);
				break;
			case 28:
				enemies[target].resistance[3] = raiseEnemyStat(enemies[target].resistance[3], 50, 75, target, (short) 13);
				break;
			default:
				break;
		}
	}

	/** Draws a map object limited to the 8-pixel strip along the scrolling edge. */
	private void drawSpriteClipped(int drawX, int drawY, int frame, int index, Graphics graphics)
	{
		if (keyRight)
		{
			// Each strip is 8 pixels wide and centred on the screen edge, 4 on each side, in view
			// coordinates. Right takes precedence over left, then keyUp (top edge), then
			// downHeld (bottom edge).
			bufferGraphics.setClip(-offsetX + screenWidth - 4, -offsetY2, 8, screenHeight);
		} else if (keyLeft)
		{
			bufferGraphics.setClip(-offsetX - 4, -offsetY2, 8, screenHeight);
		} else if (keyUp)
		{
			bufferGraphics.setClip(-offsetX, -offsetY2 - 4, screenWidth, 8);
		} else if (downHeld)
		{
			bufferGraphics.setClip(-offsetX, -offsetY2 + screenHeight - 4, screenWidth, 8);
		}

		graphics.drawRegion(assets.decorImages[assets.decorImageIndex[index]], 0, 0, assets.decorImages[assets.decorImageIndex[index]].getWidth(),
				assets.decorImages[assets.decorImageIndex[index]].getHeight(), frame, drawX - offsetX, drawY - offsetY2, 0);
		// Restores the clip to the whole buffer, which is 16 pixels larger than the screen in each
		// direction.
		bufferGraphics.setClip(0, 0, screenWidth + 16, screenHeight + 16);
	}

	private void drawMapObjects(int camX, int camY, boolean edgeOnly, boolean fullClip, Graphics graphics)
	{
		int viewX = -offsetX;
		int viewY = -offsetY2;
		int viewW = screenWidth;
		int viewH = screenHeight;

		for (int index = 0; index < assets.decorCount; index++)
		{
			int drawX = assets.decorEntries[assets.decorOffset + index][1] - camX;
			int drawY = assets.decorY[index] - camY;
			int w = assets.decorImageWidths[assets.decorImageIndex[index]];
			int h = assets.decorImageHeights[assets.decorImageIndex[index]];
			int frame = assets.decorEntries[assets.decorOffset + index][5];

			if (fullClip)
			{
				if (Geometry.intersects(drawX, drawY, w, h, viewX, viewY, viewW, viewH))
				{
					graphics.drawRegion(assets.decorImages[assets.decorImageIndex[index]], 0, 0, assets.decorImages[assets.decorImageIndex[index]].getWidth(),
							assets.decorImages[assets.decorImageIndex[index]].getHeight(), frame, drawX, drawY, 0);
				}
			} else if (edgeOnly)
			{
				// Only objects touching the 2-pixel border on the side being scrolled are redrawn.
				if (Geometry.overlaps(screenWidth - 2, 0, 2, screenHeight, drawX, drawY, w, h) && keyRight)
				{
					drawSpriteClipped(drawX, drawY, frame, index, graphics);
				} else if (Geometry.overlaps(0, 0, 2, screenHeight, drawX, drawY, w, h) && keyLeft)
				{
					drawSpriteClipped(drawX, drawY, frame, index, graphics);
				} else if (Geometry.overlaps(drawX, drawY, w, h, 0, 0, screenWidth, 2) && keyUp)
				{
					drawSpriteClipped(drawX, drawY, frame, index, graphics);
				} else if (Geometry.overlaps(drawX, drawY, w, h, 0, screenHeight - 2, screenWidth, 2) && downHeld)
				{
					drawSpriteClipped(drawX, drawY, frame, index, graphics);
				}
			} else
			{
				// redraw the part of an object that covers the lead hero's feet
				int heroX = this.heroes[0].sprite.getX();
				// The feet box is 20x4 starting 26 pixels below the sprite's y.
				int heroY = this.heroes[0].sprite.getY() + 30 - 4;

				if (Geometry.intersects(heroX, heroY, 20, 4, drawX, drawY, w, h))
				{
					clipX = heroX - drawX;
					// If the object starts right of the hero, the clip runs from the object's left
					// to the hero's right, e.g. drawX 100 and heroX 90 give x 100 width 10.
					// Otherwise it runs from the hero's left to the object's right.
					if (clipX <= 0)
					{
						clipX = drawX;
						clipWidth = heroX + 20 - drawX;
					} else
					{
						clipX = heroX;
						clipWidth = drawX + w - heroX;
					}

					clipY = drawY;
					// The clip spans from the object's top down to the bottom of the feet box.
					clipHeight = heroY + 4 - drawY;
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					graphics.drawRegion(assets.decorImages[assets.decorImageIndex[index]], 0, 0, assets.decorImages[assets.decorImageIndex[index]].getWidth(),
							assets.decorImages[assets.decorImageIndex[index]].getHeight(), frame, drawX, drawY, 0);
					// Resets to the screen size only, not the 16-pixel margin used elsewhere.
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
			}
		}
	}

	private void tickEncounter()
	{
		encounterTimer++;
		if (encounterTimer >= 30)
		{
			// Since nextInt() % 10 lies in -9..9, abs gives 0..9, so each roll has a 2-in-10
			// chance. A miss leaves the timer at the roll, so the next roll comes 21 to 30 ticks
			// later, and a hit restarts the full 30.
			encounterTimer = Math.abs(random.nextInt() % 10);
			if (encounterTimer < 2 && assets.encounterType != 0)
			{
				encounterTimer = 0;
				beginFade((byte) 1);
			}
		}
	}

	private void applyPendingMove()
	{
		switch (lastWalkDir)
		{
			case 1:
				heroes[0].sprite.move(0, 4);
				break;
			case 2:
				heroes[0].sprite.move(0, -4);
				break;
			case 3:
				heroes[0].sprite.move(4, 0);
				break;
			case 4:
				heroes[0].sprite.move(-4, 0);
				break;
			default:
				break;
		}

		// Clearing the action makes each pending 4-pixel step apply only once.
		lastWalkDir = 0;
	}

	private void applySkillBuffs(byte triggerType)
	{
		switch (triggerType)
		{
			case 1:
				// In this enemy-turn case, param 5 equal to 1 aims the effect at the attacked hero
				// and any other value aims it at the acting enemy.
				if (skillTable.skillParams[enemies[enemyIndex].currentSkill][0] >= 11)
				{
					if (skillTable.skillParams[enemies[enemyIndex].currentSkill][5] == 1)
					{
						// Effect ids 11 to 28 map to flag slots 0 to 17, so both buffActive arrays
						// need at least 18 entries. The stat change is applied only when the flag
						// is clear, so repeating an effect does not stack it.
						if (!heroes[targetHero].buffActive[skillTable.skillParams[enemies[enemyIndex].currentSkill][0] - 11])
						{
							applyHeroSkill(skillTable.skillParams[enemies[enemyIndex].currentSkill][0], (byte) targetHero);
						}

						heroes[targetHero].buffActive[skillTable.skillParams[enemies[enemyIndex].currentSkill][0]
								- 11] = true;
					} else
					{
						if (!enemies[enemyIndex].buffActive[skillTable.skillParams[enemies[enemyIndex].currentSkill][0] - 11])
						{
							applyEnemySkill(skillTable.skillParams[enemies[enemyIndex].currentSkill][0], (byte) enemyIndex);
						}

						enemies[enemyIndex].buffActive[skillTable.skillParams[enemies[enemyIndex].currentSkill][0] - 11] = true;
					}
				}
				break;
			case 2:
				// The -1 test must come first, because a locked slot of -1 would otherwise index
				// skillParams at -1.
				if (heroes[activeHero].chosenSkills[activeLinkSlot] != -1
						&& skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][0] >= 11)
				{
					// A skillScopes count of 0 means a single target and anything else hits the
					// whole side. Param 5 equal to 1 aims at enemies and any other value at
					// heroes.
					if (heroes[activeHero].findSkillScope(heroes[activeHero].chosenSkills[activeLinkSlot]) == 0)
					{
						// single target
						if (skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][5] == 1)
						{
							if (!enemies[enemyTargets[activeLinkSlot][activeHero]].buffActive[skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][0]
									- 11])
							{
								applyEnemySkill(skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][0],
										enemyTargets[activeLinkSlot][activeHero]);
							}

							enemies[enemyTargets[activeLinkSlot][activeHero]].buffActive[skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][0]
									- 11] = true;
						} else
						{
							if (!heroes[heroes[activeHero].allyTargets[activeLinkSlot]].buffActive[skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][0]
									- 11])
							{
								applyHeroSkill(skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][0],
										heroes[activeHero].allyTargets[activeLinkSlot]);
							}

							heroes[heroes[activeHero].allyTargets[activeLinkSlot]].buffActive[skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][0]
									- 11] = true;
						}
					} else
					{
						// whole group
						if (skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][5] == 1)
						{
							// Assumes enemies holds at least three slots; empty slots are null and
							// dead enemies are skipped.
							for (int i = 0; i < 3; i++)
							{
								if (enemies[i] != null && enemies[i].alive)
								{
									if (!enemies[i].buffActive[skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][0]
											- 11])
									{
										applyEnemySkill(skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][0],
												(byte) i);
									}

									enemies[i].buffActive[skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][0]
											- 11] = true;
								}
							}
						} else
						{
							for (int i = 0; i < partySize; i++)
							{
								if (heroes[i].alive)
								{
									if (!heroes[i].buffActive[skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][0]
											- 11])
									{
										applyHeroSkill(skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][0],
												(byte) i);
									}

									heroes[i].buffActive[skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][0]
											- 11] = true;
								}
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	private void drawDialog(int x, int y, int width, int pad, Graphics graphics)
	{
		// On a failed load the image stays null, and the load is retried on the next call.
		if (cornerImage == null)
		{
			try
			{
				cornerImage = Image.createImage("/diaCorner.png");
			} catch (IOException ignored) { }
		}

		graphics.setColor(226, 171, 117);
		graphics.fillRect(0, y, width + 12, 50);
		graphics.setColor(215, 138, 65);
		graphics.drawRect(0, y, width + 12, 50);
		graphics.drawRect(2, y + 2, width + 8, 46);
		graphics.setColor(16, 17, 16);
		graphics.drawRect(1, y + 1, width + 10, 48);
		graphics.setColor(90, 58, 29);
		graphics.drawRect(3, y + 3, width + 6, 44);
		// Transforms 0, 2, 1 and 3 are none, mirror, mirror-rotate-180 and rotate-180 in MIDP,
		// giving the top-left, top-right, bottom-left and bottom-right corners. A 12-pixel corner
		// at y+38 sits flush with the 50-pixel box.
		graphics.drawRegion(cornerImage, 0, 0, 12, 12, 0, 0, y, 0);
		graphics.drawRegion(cornerImage, 0, 0, 12, 12, 2, width + 0, y, 0);
		graphics.drawRegion(cornerImage, 0, 0, 12, 12, 1, 0, y + 38, 0);
		graphics.drawRegion(cornerImage, 0, 0, 12, 12, 3, width + 0, y + 38, 0);

		CursorAnimator text = this.dialog;
		byte charsPerLine = 10;
		int lineY = y - 16;
		int lineX = 0;
		int step = 16;
		text.lineLength = charsPerLine;

		// typewriter reveal: widen the first line, then the second, one step per tick
		text.tick++;
		// tick is reset to 0 after each step, so one step lands per call. Ten steps of 16 widen a
		// line by 160 pixels, and revealStep runs to lineLength*2 = 20 across both lines. Once
		// revealDone is set, tick is no longer reset and keeps counting up.
		if (text.line1Width <= 150 && text.tick == 1 && text.revealStep < text.lineLength)
		{
			text.line1Width += step;
			text.revealStep++;
			text.tick = 0;
		} else if (text.line2Width <= 150 && text.tick == 1 && text.revealStep >= text.lineLength && text.revealStep < text.lineLength << 1)
		{
			text.line2Width += step;
			text.revealStep++;
			text.tick = 0;
		} else if (text.tick == 1)
		{
			text.revealDone = true;
		}

		graphics.setColor(text.textColor);

		// Cells are sized to a CJK ideograph so full-width glyphs fit.
		byte charWidth = (byte) graphics.getFont().charWidth('\u4f8b');
		byte firstSkipped = 0;
		byte secondSkipped = 0;

		// control characters take no cell, so each line reads that many extra characters
		if (text.visibleEnd - text.pageStart >= charsPerLine)
		{
			// The bound is re-read on every pass, so each control character that bumps
			// firstSkipped stretches the loop by one and the line still draws up to charsPerLine
			// visible cells.
			for (int i = 0; i < firstSkipped + charsPerLine; ++i)
			{
				if (i + text.pageStart < text.chars.length)
				{
					if (CursorAnimator.isControlChar(text.chars[i + text.pageStart]))
					{
						++firstSkipped;
						text.applyControlChar(text.chars[i + text.pageStart], graphics);
					} else
					{
						graphics.drawChar(text.chars[i + text.pageStart], lineX + 8 + (i - firstSkipped) * charWidth, lineY + 25, 0);
					}
				}
			}
		} else
		{
			for (int i = 0; i < text.visibleEnd - text.pageStart + firstSkipped; ++i)
			{
				if (i + text.pageStart < text.chars.length)
				{
					if (CursorAnimator.isControlChar(text.chars[i + text.pageStart]))
					{
						++firstSkipped;
						text.applyControlChar(text.chars[i + text.pageStart], graphics);
					} else
					{
						graphics.drawChar(text.chars[i + text.pageStart], lineX + 8 + (i - firstSkipped) * charWidth, lineY + 25, 0);
					}
				}
			}
		}

		// The second line starts right after the first line's charsPerLine cells plus the control
		// characters the first line consumed, e.g. pageStart 0 with 2 skipped starts it at index
		// 12.
		if (text.visibleEnd - (text.pageStart + charsPerLine + firstSkipped) >= charsPerLine)
		{
			for (int i = 0; i < secondSkipped + charsPerLine; ++i)
			{
				if (i + text.pageStart + charsPerLine + firstSkipped < text.chars.length)
				{
					if (CursorAnimator.isControlChar(text.chars[i + text.pageStart + charsPerLine + firstSkipped]))
					{
						++secondSkipped;
						text.applyControlChar(text.chars[i + text.pageStart + charsPerLine + firstSkipped], graphics);
					} else
					{
						graphics.drawChar(text.chars[i + text.pageStart + charsPerLine + firstSkipped], lineX + 8 + (i - secondSkipped) * charWidth, lineY
								+ 43, 0);
					}
				}
			}
		} else
		{
			for (int i = 0; i < text.visibleEnd - text.pageStart - charsPerLine - firstSkipped; ++i)
			{
				if (i + text.pageStart + charsPerLine + firstSkipped < text.chars.length)
				{
					if (CursorAnimator.isControlChar(text.chars[i + text.pageStart + charsPerLine + firstSkipped]))
					{
						++secondSkipped;
						text.applyControlChar(text.chars[i + text.pageStart + charsPerLine + firstSkipped], graphics);
					} else
					{
						graphics.drawChar(text.chars[i + text.pageStart + charsPerLine + firstSkipped], lineX + 8 + (i - secondSkipped) * charWidth, lineY
								+ 43, 0);
					}
				}
			}
		}

		// Holds the control characters consumed on both lines of the current page.
		text.controlCount = firstSkipped + secondSkipped;

		int headY = Device.screenType == 0 ? 95 : 207;

		if (headImage != null)
		{
			graphics.drawImage(headImage, 0, headY, 0);
		} else if (speakerName != null)
		{
			// name plate above the dialog box
			CursorAnimator plate = this.dialog;
			String name = speakerName;
			int plateWidth = 80;
			int plateY = y - 26;
			if (plate.cornerImage == null)
			{
				try
				{
					plate.cornerImage = Image.createImage("/corner.png");
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			graphics.setColor(213, 171, 110);
			graphics.fillRect(3, plateY + 3, plateWidth - 2, 24);
			graphics.setColor(0);
			graphics.drawRect(2, plateY, plateWidth - 2, 27);
			graphics.drawRect(0, plateY + 2, plateWidth + 3, 23);
			graphics.setColor(255, 188, 45);
			graphics.fillRect(1, plateY + 1, plateWidth + 2, 24);
			graphics.setColor(144, 74, 40);
			graphics.drawRect(2, plateY + 2, plateWidth - 1, 23);
			graphics.drawRegion(plate.cornerImage, 0, 0, 4, 4, 0, 0, plateY, 0);
			graphics.drawRegion(plate.cornerImage, 0, 0, 4, 4, 2, plateWidth + 0, plateY, 0);
			graphics.drawRegion(plate.cornerImage, 0, 0, 4, 4, 1, 0, plateY + 24, 0);
			graphics.drawRegion(plate.cornerImage, 0, 0, 4, 4, 3, plateWidth + 0, plateY + 24, 0);
			// Anchor 33 is HCENTER|BOTTOM, centred at half the plate width.
			graphics.drawString(name, 40, plateY + 24, 33);
		}
	}

	private void drawNumber(int value, Graphics graphics)
	{
		// Splits addedAmount into digits, e.g. 347 gives 3, 4 and 7. Hundreds is not capped, so
		// 1000 or more gives a hundreds value above 9.
		int hundreds = addedAmount / 100;
		int tens = addedAmount % 100 / 10;
		int ones = addedAmount % 100 % 10;

		// partyView 0 draws over the active hero only; any other value draws over every ready
		// hero.
		if (partyView == 0)
		{
			drawDigits(ones, tens, hundreds, heroes[activeHero].battleX,
					heroes[activeHero].battleY + (37 + drawOffsetY), graphics);
		} else
		{
			for (int i = 0; i < partySize; i++)
			{
				if (heroes[i].alive)
				{
					drawDigits(ones, tens, hundreds, heroes[i].battleX,
							heroes[i].battleY + (37 + drawOffsetY), graphics);
				}
			}
		}
	}


    // Applies the first non-zero stat of the selected item to the hero, then clamps that stat.
    final void addStatBonus(byte heroIndex) {
        for (int i = 0; i < 22; i++) {
            if (bag.itemGrid[bag.pageStart + bag.listCursor][i] != 0) {
                // Only the first non-zero column is applied, since every path below returns.
                // addedAmount keeps the amount added.
                addedAmount = bag.itemGrid[bag.pageStart + bag.listCursor][i];
                heroes[heroIndex].finalStats[i] += bag.itemGrid[bag.pageStart + bag.listCursor][i];
                byte stat = (byte) i;
                byte hero = heroIndex;
                // Stat 5 is capped by stat 6 and stat 7 by stat 8. Stats 6 and 8 get the 999 cap,
                // stats 10 to 13 cap at 75, and 14 to 21 have no cap. For example, stat 5 at 90
                // plus 20, with stat 6 at 100, ends at 100.
                if (stat == 5) {
                    if (this.heroes[hero].finalStats[stat] > this.heroes[hero].finalStats[6]) {
                        this.heroes[hero].finalStats[stat] = this.heroes[hero].finalStats[6];
                        return;
                    }
                } else if (stat == 7) {
                    if (this.heroes[hero].finalStats[stat] > this.heroes[hero].finalStats[8]) {
                        this.heroes[hero].finalStats[stat] = this.heroes[hero].finalStats[8];
                        return;
                    }
                } else if (stat >= 0 && stat <= 9) {
                    if (this.heroes[hero].finalStats[stat] > 999) {
                        this.heroes[hero].finalStats[stat] = 999;
                        return;
                    }
                } else if (stat >= 10 && stat <= 13) {
                    if (this.heroes[hero].finalStats[stat] > 75) {
                        this.heroes[hero].finalStats[stat] = 75;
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
        // 0 a matching animation, except while a script runs.
        if (walkDir != 0 && !scriptRunning) {
            switch (walkDir) {
                case 1:
                    walkDir = 0;
                    heroes[0].sprite.setAction(heroes[0].standUp);
                    return;
                case 2:
                    walkDir = 0;
                    heroes[0].sprite.setAction(heroes[0].standDown);
                    return;
                case 3:
                    walkDir = 0;
                    heroes[0].sprite.setAction(heroes[0].standLeft);
                    return;
                case 4:
                    walkDir = 0;
                    heroes[0].sprite.setAction(heroes[0].standRight);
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
                    bufferGraphics.copyArea(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight(), -16, 0, Graphics.TOP | Graphics.LEFT);
                    camera.redrawEdge(2, bufferGraphics);
                }
                // cameraX moves 4 pixels on every call, even when the tile bound stops the buffer
                // from shifting.
                cameraX += 4;
                offsetX -= 4;
                if (offsetX % 16 == 0 && camera.tileX < camera.mapCols - camera.viewCols) {
                    offsetX = 0;
                    camera.tileX++;
                    bufferGraphics.copyArea(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight(), -16, 0, Graphics.TOP | Graphics.LEFT);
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
                    bufferGraphics.copyArea(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight(), 16, 0, Graphics.TOP | Graphics.LEFT);
                    camera.redrawEdge(1, bufferGraphics);
                }
                cameraX -= 4;
                offsetX += 4;
                if (offsetX % 16 == 0 && camera.tileX > 0) {
                    offsetX = -16;
                    camera.tileX--;
                    bufferGraphics.copyArea(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight(), 16, 0, Graphics.TOP | Graphics.LEFT);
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
                    bufferGraphics.copyArea(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight(), 0, -16, Graphics.TOP | Graphics.LEFT);
                    camera.redrawEdge(4, bufferGraphics);
                }
                cameraY += 4;
                offsetY2 -= 4;
                if (offsetY2 % 16 == 0 && camera.tileY < camera.mapRows - camera.viewRows) {
                    offsetY2 = 0;
                    camera.tileY++;
                    bufferGraphics.copyArea(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight(), 0, -16, Graphics.TOP | Graphics.LEFT);
                    camera.redrawEdge(4, bufferGraphics);
                    return;
                }
                return;
            case -1:
                if (offsetY2 == 0 && camera.tileY > 0) {
                    offsetY2 = -16;
                    camera.tileY--;
                    bufferGraphics.copyArea(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight(), 0, 16, Graphics.TOP | Graphics.LEFT);
                    camera.redrawEdge(3, bufferGraphics);
                }
                cameraY -= 4;
                offsetY2 += 4;
                if (offsetY2 % 16 == 0 && camera.tileY > 0) {
                    offsetY2 = -16;
                    camera.tileY--;
                    bufferGraphics.copyArea(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight(), 0, 16, Graphics.TOP | Graphics.LEFT);
                    camera.redrawEdge(3, bufferGraphics);
                    return;
                }
                return;
            default:
                return;
        }
    }


    protected final void keyPressed(int keyCode) {
        // In phase 8, once registered, any key returns to phase 9 and releases the menu image.
        if (phase == 8 && registered) {
            phase = 9;
            menuImage = null;
        } else if (getGameAction(keyCode) == UP) {
            keyUp = true;
        } else if (getGameAction(keyCode) == DOWN) {
            downHeld = true;
        } else if (getGameAction(keyCode) == LEFT) {
            keyLeft = true;
        } else if (getGameAction(keyCode) == RIGHT) {
            keyRight = true;
        } else if (getGameAction(keyCode) == FIRE) {
            switch (phase) {
                case 0:
                    if (!boardOpen) {
                        // Hit boxes are grown by 2 pixels on every side (width and height + 4),
                        // and the camera offset converts map coordinates to screen coordinates.
                        // Once flags[mode] reaches 10, touching the event sprite starts the script
                        // instead of an NPC dialog.
                        if (flags[mode] >= 10 && !scriptRunning && heroes[0].intersects(effectSprites[eventIndex].x - 2 - cameraX, effectSprites[eventIndex].y - 2 - cameraY, effectSprites[eventIndex].width + 4, effectSprites[eventIndex].height + 4)) {
                            scriptRunning = true;
                            runScript();
                        } else if (!scriptRunning) {
                            for (int enemyIndex = 0; enemyIndex < this.assets.npcCount; enemyIndex += 1) {
                                // Only one dialog can be active, so after the first overlapping
                                // sprite opens one, the others are skipped.
                                if (this.effectSprites[enemyIndex] != null && this.heroes[0]
                                        .intersects(this.effectSprites[enemyIndex].x - 2 - cameraX, this.effectSprites[enemyIndex].y - 2 - cameraY, this.effectSprites[enemyIndex].width + 4, this.effectSprites[enemyIndex].height + 4)
                                        && !this.dialog.active) {
                                    this.headImage = null;
                                    this.dialog.active = true;
                                    this.dialog.index = 0;
                                    byte selectionIndex;
                                    // pick a random non-empty script line
                                    do {
                                        // nextInt() % 10 lies in -9..9, so Math.abs gives a slot
                                        // from 0 to 9. The loop only ends if at least one of this
                                        // NPC's first ten script lines is non-null.
                                        selectionIndex = (byte) Math.abs(this.random.nextInt() % 10);
                                    } while (this.assets.npcScripts[enemyIndex][selectionIndex] == null);
                                    // Sprites named "障碍" open the dialog with no name line.
                                    if (this.effectSprites[enemyIndex].name.equals("障碍")) {
                                        this.speakerName = null;
                                    } else {
                                        this.speakerName = this.effectSprites[enemyIndex].name;
                                    }
                                    this.dialog.lines[0] = this.assets.npcScripts[enemyIndex][selectionIndex];
                                    this.dialog.start();
                                }
                            }
                        }
                        if (panelOffset <= 0) {
                            if (dialog.active && !this.dialog.revealDone) {
                                CursorAnimator anim = this.dialog;
                                this.dialog.line1Width = 150;
                                anim.line2Width = 150;
                            }
                            if (this.dialog.active && this.dialog.revealDone) {
                                // A page turn moves pageStart past both lines and their control
                                // characters. It closes once pageStart reaches visibleEnd, which moves
                                // to the next line and, while a script runs, the next turn.
                                this.dialog.pageStart += this.dialog.lineLength << 1;
                                this.dialog.pageStart += this.dialog.controlCount;
                                this.dialog.update();
                            }
                            if (this.dialog.pageStart >= this.dialog.visibleEnd) {
                                this.dialog.active = false;
                                this.dialog.index += 1;
                                this.dialog.pageStart = 0;
                                this.dialog.update();
                                if (scriptRunning) {
                                    this.advanceTurn();
                                }
                            }
                        }
                        int cursorX = heroes[0].sprite.getX() + 2;
                        int cursorY = heroes[0].sprite.getY() + 15;
                        int cellSize = 15;
                        int scrollX = cameraX;
                        int scrollY = cameraY;
                        for (int slotIndex = 0; slotIndex < 6; slotIndex += 1) {
                            // Pickup slot positions are spread by 4 pixels in x and 2 in y per
                            // index (slot 3 is offset +12, +6). The break limits a press to one
                            // pickup. The ids are read before removeDrop clears them.
                            if (this.itemTable.hitTest((byte) slotIndex, cursorX, cursorY, cellSize, ItemTable.originX + (slotIndex << 2) - scrollX, ItemTable.originY + (slotIndex << 1) - scrollY, 16)) {
                                bag.receiveItem(this.itemTable.dropStats[slotIndex], this.itemTable.dropTexts[slotIndex]);
                                this.itemTable.removeDrop((byte) slotIndex);
                                break;
                            }
                        }
                    }
                    // Fire while boardOpen is set opens the bag screen on the remembered tab.
                    if (boardOpen) {
                        phase = 3;
                        bag.tab = direction;
                    }
                    break;
                case 1:
                    {
                        switch (menuState) {
                            case 1:
                                // This sets a skill slot only if the cursor is on a learned skill
                                // (id != -1). The skill is locked in before the mana check. If
                                // mana is short, the menu stays in state 1 with the lock still
                                // set.
                                if (this.heroes[this.activeHero].skillIds[this.skillRow + this.skillScroll] != -1) {
                                    this.heroes[this.activeHero].chosenSkills[this.activeLinkSlot] = this.heroes[this.activeHero].skillIds[this.skillRow + this.skillScroll];
                                    // Mana cost is ten per skill level, so a level 3 skill needs
                                    // 30 from stat 7. Column 5 of the skill data picks the next
                                    // state: 0 goes to 13 (no target stored), anything else goes
                                    // to 4.
                                    short manaCost = (short) (this.heroes[this.activeHero].skillLevels[this.skillRow + this.skillScroll] * 10);
                                    if (this.heroes[this.activeHero].finalStats[7] >= manaCost) {
                                        if (this.skillTable.skillParams[this.heroes[this.activeHero].skillIds[this.skillRow + this.skillScroll]][5] == 0) {
                                            this.menuState = 13;
                                        } else {
                                            this.menuState = 4;
                                        }
                                        this.panelOpen = false;
                                    } else {
                                        this.panelOpen = false;
                                    }
                                }
                                break;
                            case 2:
                                // A bag entry can be used in battle only if it exists, is not
                                // equipment (type 15 < 1), and no other action is busy.
                                if (this.bag.itemNames[this.bag.pageStart + this.bag.listCursor] != null && this.bag.itemGrid[this.bag.pageStart + this.bag.listCursor][15] < 1 && this.bounceTimer == 0) {
                                    this.showStars((byte) 4, this.heroes[this.activeHero].battleX, this.heroes[this.activeHero].battleY);
                                    this.damageKind = 2;
                                    this.panelOpen = false;
                                    // The item named "复活石" marks the hero ready again and fills
                                    // stats 5 and 7 up to stats 6 and 8. The amount shown is the
                                    // value in stat 6.
                                    if (this.bag.itemNames[this.bag.listCursor + this.bag.pageStart].equals("复活石")) {
                                        this.heroes[this.activeHero].alive = true;
                                        this.resetUnit((byte) this.activeHero, (byte) 1);
                                        this.heroes[this.activeHero].finalStats[5] = this.heroes[this.activeHero].finalStats[6];
                                        this.heroes[this.activeHero].finalStats[7] = this.heroes[this.activeHero].finalStats[8];
                                        this.addedAmount = this.heroes[this.activeHero].finalStats[6];
                                    } else if (this.bag.itemNames[this.bag.listCursor + this.bag.pageStart].equals("经验之书")) {
                                        if (this.heroes[this.activeHero].baseStats[14] < maxLevel) {
                                            this.heroes[this.activeHero].baseStats[15] += 10;
                                        }
                                        // level up while the experience bar is full
                                        while (this.heroes[this.activeHero].baseStats[15] >= this.heroes[this.activeHero].baseStats[16]) {
                                            this.heroes[this.activeHero].baseStats[14] += 1;
                                            this.heroes[this.activeHero].baseStats[15] -= this.heroes[this.activeHero].baseStats[16];
                                            // The threshold is stored as a short, so this formula
                                            // has to stay under 32767. At the level cap of 30 it
                                            // gives (150 - 2) * 10 = 1480.
                                            this.heroes[this.activeHero].baseStats[16] = (short) ((this.heroes[this.activeHero].baseStats[14] * 5 - 2) * 10);
                                            // Bonuses must be reapplied before computeFinalStats
                                            // so the new level feeds the final stats. The
                                            // set-bonus check and equipment upgrade then read
                                            // those final stats. Only hero 0 gets upgradeEquip.
                                            this.heroes[this.activeHero].applyBonuses();
                                            this.heroes[this.activeHero].computeFinalStats();
                                            this.bag.checkSetBonus((byte) this.activeHero);
                                            if (this.activeHero == 0) {
                                                this.bag.upgradeEquip((byte) this.heroes[this.activeHero].baseStats[14]);
                                            }
                                        }
                                        this.addedAmount = 10;
                                    } else if (this.bag.itemGrid[this.bag.listCursor + this.bag.pageStart][15] == -2) {
                                        this.partyView = 1;
                                        for (int heroIdx = 0; heroIdx < partySize; heroIdx += 1) {
                                            if (this.heroes[heroIdx].alive) {
                                                this.addStatBonus((byte) heroIdx);
                                            }
                                        }
                                    } else {
                                        this.partyView = 0;
                                        this.addStatBonus((byte) this.activeHero);
                                    }
                                    this.needsRedraw = true;
                                    this.heroes[this.activeHero].canAct = false;
                                    this.drawOffsetY = 0;
                                    // Column 19 is the stack count. One use is taken, and when the
                                    // last one goes the slot is cleared and the list compacted.
                                    if (this.bag.itemGrid[this.bag.pageStart + this.bag.listCursor][19] > 1) {
                                        this.bag.itemGrid[this.bag.pageStart + this.bag.listCursor][19] -= 1;
                                    } else {
                                        this.bag.clearSlot(this.bag.listCursor + this.bag.pageStart);
                                        this.bag.compactItems();
                                    }
                                }
                                break;
                            case 4:
                                if (this.heroes[this.activeHero].chosenSkills[this.activeLinkSlot] != -1) {
                                    // The cost is recomputed from the current cursor, so skillRow and
                                    // skillScroll must still point at the skill chosen in state 1. Mana
                                    // is only spent if a skill is locked for this slot.
                                    short manaCost = (short) (this.heroes[this.activeHero].skillLevels[this.skillRow + this.skillScroll] * 10);
                                    this.heroes[this.activeHero].finalStats[7] -= manaCost;
                                }
                                // State 4 records the target cursor for this link slot and hero.
                                // State 13 skips this step.
                                this.enemyTargets[this.activeLinkSlot][this.activeHero] = this.cursor;
                                if (this.activeHero <= partySize - 1) {
                                    this.menuState = 10;
                                }
                                break;
                            case 9:
                                // Row 0 of the battle popup goes straight to targeting (state 4).
                                // Row 1 opens skills unless status flag 9 is positive. Row 2 opens
                                // items.
                                if (this.popupRow == 0) {
                                    this.menuState = 4;
                                    this.popupRow = 0;
                                    this.panelOpen = false;
                                    break;
                                }
                                // While status flag 9 is positive, choosing skills does nothing
                                // and the popup stays open.
                                if (this.popupRow == 1 && this.heroes[this.activeHero].statusTimers[9] <= 0) {
                                    this.menuState = 1;
                                    this.popupRow = 0;
                                    this.panelOpen = false;
                                    break;
                                }
                                if (this.popupRow == 2) {
                                    this.menuState = 2;
                                    this.popupRow = 0;
                                    this.panelOpen = false;
                                }
                                break;
                            case 11:
                                // The result screen advances from state 1 to 2 only after
                                // resultTimer reaches 40. Because of the else, a single press can
                                // never skip from 1 to 3.
                                if (this.resultTimer >= 40 && this.dialogState == 1) {
                                    this.panelOpen = false;
                                    this.dialogState = 2;
                                } else if (this.dialogState == 2) {
                                    this.panelOpen = false;
                                    this.dialogState = 3;
                                }
                                // In state 4, each press closes only the first open overlay in
                                // this priority order, so several presses may be needed.
                                if (this.dialogState == 4) {
                                    this.panelOpen = false;
                                    if (this.weaponRenamed) {
                                        this.weaponRenamed = false;
                                    } else if (this.levelUpShown) {
                                        this.levelUpShown = false;
                                    } else if (this.heroPanelFlags[0]) {
                                        this.heroPanelFlags[0] = false;
                                    } else if (this.heroPanelFlags[1]) {
                                        this.heroPanelFlags[1] = false;
                                    } else if (this.heroPanelFlags[2]) {
                                        this.heroPanelFlags[2] = false;
                                    }
                                }
                                break;
                            case 13:
                                if (this.heroes[this.activeHero].chosenSkills[this.activeLinkSlot] != -1) {
                                    short manaCost = (short) (this.heroes[this.activeHero].skillLevels[this.skillRow + this.skillScroll] * 10);
                                    this.heroes[this.activeHero].finalStats[7] -= manaCost;
                                }
                                if (this.activeHero <= partySize - 1) {
                                    this.menuState = 10;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 3:
                    {
                        switch (bag.tab) {
                            case 0:
                                switch (this.itemMenuState) {
                                    // Fire on a non-empty entry (count != 0) opens the item action
                                    // popup. An empty entry does nothing.
                                    case 0:
                                        if (bag.itemGrid[bag.listCursor + bag.pageStart][19] != 0) {
                                            this.itemMenuState = 1;
                                            this.openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                            bag.popupCursor = 0;
                                        }
                                        break;
                                    case 1:
                                        // In state 1, popupCursor holds the chosen row of the item
                                        // action popup. Row 0 uses the item, row 1 starts fusion
                                        // and row 2 discards it. State 3 then reuses the same
                                        // field as the target hero index, which is why it is reset
                                        // to 0 here.
                                        switch (bag.popupCursor) {
                                            case 0:
                                                // Items with type 15 >= 1 are equipment (types 1-5
                                                // are what the equip tab accepts). They cannot be
                                                // used from here and get result code -5.
                                                if (bag.itemGrid[bag.listCursor + bag.pageStart][15] >= 1) {
                                                    this.itemMenuState = -5;
                                                    this.openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                                    break;
                                                }
                                                this.itemMenuState = 3;
                                                this.openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                                bag.popupCursor = 0;
                                                break;
                                            case 1:
                                                {
                                                    this.fusionSecond = 0;
                                                    this.fusionFirst = 0;
                                                    // This remembers the first fusion pick as an
                                                    // absolute list index (cursor plus scroll offset).
                                                    // fusionSecond is cleared until the second pick is made
                                                    // in state 2.
                                                    this.fusionFirst = (short) (bag.listCursor + bag.pageStart);
                                                    this.panelOpen = false;
                                                    break;
                                                }
                                            case 2:
                                                // Items that isDragonBone accepts cannot be
                                                // discarded, and get code -9 instead. Every other
                                                // item is cleared and the list compacted.
                                                if (HeroEquipScreen.isDragonBone(bag.itemNames[bag.listCursor + bag.pageStart])) {
                                                    this.itemMenuState = -9;
                                                    this.openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                                    break;
                                                }
                                                this.itemMenuState = -8;
                                                bag.clearSlot(bag.listCursor + bag.pageStart);
                                                bag.compactItems();
                                                this.openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 2:
                                        {
                                            this.fusionSecond = (short) (bag.listCursor + bag.pageStart);
                                            // Picking the same slot twice needs a stack of at
                                            // least 2. Both decrements below then come out of that
                                            // one stack: a count of 2 drops to 1, then the slot is
                                            // cleared.
                                            if (this.fusionFirst == this.fusionSecond && bag.itemGrid[this.fusionFirst][19] < 2) {
                                                this.itemMenuState = -2;
                                                this.openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                                break;
                                            }
                                            if (bag.itemGrid[this.fusionSecond][19] == 0) {
                                                this.itemMenuState = -2;
                                                this.openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                                break;
                                            }
                                            // Both picks must share the same value in column 20,
                                            // or fusion is refused with code -3.
                                            if (bag.itemGrid[this.fusionFirst][20] != bag.itemGrid[this.fusionSecond][20]) {
                                                this.itemMenuState = -3;
                                                this.openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                                break;
                                            }
                                            // The fusion fee is four times the shared field-20
                                            // value, sign dropped. A value of -3 costs |-12| = 12
                                            // gold. When gold is short, the attempt stops here
                                            // before anything is spent.
                                            if (Math.abs(bag.itemGrid[this.fusionFirst][20] << 2) > bag.gold) {
                                                this.itemMenuState = -10;
                                                this.openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                                break;
                                            }
                                            // The success panel is twice the usual height; all
                                            // other result panels here are one line plus 8 pixels.
                                            this.itemMenuState = -4;
                                            this.openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, (lineHeight + 8) << 1);
                                            bag.gold -= Math.abs(bag.itemGrid[this.fusionFirst][20] << 2);
                                            byte roll = (byte) Math.abs(this.random.nextInt() % 10);
                                            // The roll is 0..9. Values 0-5 (6 in 10) pass the
                                            // pair's shared value to fuse, 6-8 (3 in 10)
                                            // pass -2, and 9 (1 in 10) passes -4. The gold was
                                            // already charged whatever the outcome.
                                            if (roll <= 5) {
                                                this.itemTable.fuse(bag.itemGrid[this.fusionFirst][20]);
                                            } else if (roll <= 8) {
                                                this.itemTable.fuse((short) -2);
                                            } else {
                                                this.itemTable.fuse((short) -4);
                                            }
                                            // Decrement or clear both picks first and compact once
                                            // afterwards. Compacting between the two would shift
                                            // entries, and fusionSecond could then name a different
                                            // item.
                                            if (bag.itemGrid[this.fusionFirst][19] > 1) {
                                                bag.itemGrid[this.fusionFirst][19] -= 1;
                                            } else {
                                                bag.clearSlot(this.fusionFirst);
                                            }
                                            if (bag.itemGrid[this.fusionSecond][19] > 1) {
                                                bag.itemGrid[this.fusionSecond][19] -= 1;
                                            } else {
                                                bag.clearSlot(this.fusionSecond);
                                            }
                                            bag.compactItems();
                                            // receiveItem reads fusedStats and fusedTexts from itemTable right
                                            // after fuse has run, so these two calls must
                                            // stay in this order.
                                            bag.receiveItem(this.itemTable.fusedStats, this.itemTable.fusedTexts);
                                            break;
                                        }
                                    case 3:
                                        if (bag.itemNames[bag.listCursor + bag.pageStart].equals("复活石")) {
                                            this.heroes[bag.popupCursor].alive = true;
                                            this.resetUnit((byte) bag.popupCursor, (byte) 1);
                                            this.heroes[bag.popupCursor].finalStats[5] = this.heroes[bag.popupCursor].finalStats[6];
                                            this.heroes[bag.popupCursor].finalStats[7] = this.heroes[bag.popupCursor].finalStats[8];
                                            this.itemMenuState = -6;
                                            this.openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                        } else if (bag.itemNames[bag.listCursor + bag.pageStart].equals("经验之书")) {
                                            if (this.heroes[bag.popupCursor].baseStats[14] < maxLevel) {
                                                this.heroes[bag.popupCursor].baseStats[15] += 10;
                                            }
                                            if (this.heroes[bag.popupCursor].baseStats[15] < this.heroes[bag.popupCursor].baseStats[16]) {
                                                this.itemMenuState = -6;
                                                this.openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                            }
                                            // This is the same level-up rule as in battle, for the
                                            // hero at index popupCursor. Each level gained
                                            // overwrites the result code with -7. If the book
                                            // levels nobody up, the code set just above (-6)
                                            // stays.
                                            while (this.heroes[bag.popupCursor].baseStats[15] >= this.heroes[bag.popupCursor].baseStats[16]) {
                                                this.heroes[bag.popupCursor].baseStats[14] += 1;
                                                this.heroes[bag.popupCursor].baseStats[15] -= this.heroes[bag.popupCursor].baseStats[16];
                                                this.heroes[bag.popupCursor].baseStats[16] = (short) ((this.heroes[bag.popupCursor].baseStats[14] * 5 - 2) * 10);
                                                this.openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                                this.itemMenuState = -7;
                                                this.heroes[bag.popupCursor].applyBonuses();
                                                this.heroes[bag.popupCursor].computeFinalStats();
                                                bag.checkSetBonus((byte) bag.popupCursor);
                                                if (bag.popupCursor == 0) {
                                                    bag.upgradeEquip((byte) this.heroes[bag.popupCursor].baseStats[14]);
                                                }
                                            }
                                        } else if (bag.itemGrid[bag.listCursor + bag.pageStart][15] == -1) {
                                            this.addStatBonus((byte) bag.popupCursor);
                                            this.addedAmount = 0;
                                            this.itemMenuState = -6;
                                            this.openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                        } else if (bag.itemGrid[bag.listCursor + bag.pageStart][15] == -2) {
                                            // From the bag, a party item (type -2) applies
                                            // addStatBonus to every party slot. In battle the same
                                            // item only reaches heroes whose ready flag is set.
                                            for (int heroIdx = 0; heroIdx < partySize; heroIdx += 1) {
                                                this.addStatBonus((byte) heroIdx);
                                            }
                                            this.addedAmount = 0;
                                            this.itemMenuState = -6;
                                            this.openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                        }
                                        // One use is taken from the stack after any branch above,
                                        // even if no branch matched the item.
                                        if (bag.itemGrid[bag.listCursor + bag.pageStart][19] > 1) {
                                            bag.itemGrid[bag.listCursor + bag.pageStart][19] -= 1;
                                            break;
                                        }
                                        bag.clearSlot(bag.listCursor + bag.pageStart);
                                        bag.compactItems();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                switch (bag.detailMode) {
                                    case 0:
                                        bag.detailMode = 1;
                                        bag.filterByType();
                                        this.openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, (lineHeight + 8) << 2);
                                        break;
                                    case 1:
                                        {
                                            // Only types 1 to 5 can be equipped. Confirming on any
                                            // other entry does nothing and stays in detail mode.
                                            if (bag.filteredGrid[bag.equipListTop + bag.equipListCursor][15] >= 1 && bag.filteredGrid[bag.equipListTop + bag.equipListCursor][15] <= 5) {
                                                int slot = bag.selectedPart;
                                                boolean found = false;
                                                bag.newEquipName = bag.filteredNames[bag.equipListTop + bag.equipListCursor];
                                                for (int copyIndex = 0; copyIndex < 22; copyIndex += 1) {
                                                    bag.newEquipStats[copyIndex] = bag.filteredGrid[bag.equipListTop + bag.equipListCursor][copyIndex];
                                                }
                                                // The worn copy is always a single item, whatever
                                                // the bag stack count was.
                                                bag.newEquipStats[19] = 1;
                                                if (HeroEquipScreen.isDragonBone(bag.newEquipName)) {
                                                    bag.equipHero = bag.selectedHero;
                                                }
                                                for (int searchIndex = 0; searchIndex < bag.itemNames.length; searchIndex += 1) {
                                                    // Names are matched with == here and below, so only
                                                    // the very String object stored in the list matches,
                                                    // not an equal copy.
                                                    if (bag.itemNames[searchIndex] != bag.newEquipName) continue;
                                                    bag.newEquipSlot = searchIndex;
                                                    bag.newEquipInfo = bag.itemInfos[searchIndex];
                                                    bag.newEquipAttrs = bag.itemAttrs[searchIndex];
                                                    bag.newEquipSkills = bag.itemSkills[searchIndex];
                                                    break;
                                                }
                                                // The bag loses one item before the old item is
                                                // returned. If the old item had the same name
                                                // object, it then stacks back onto this slot or
                                                // fills the first empty slot.
                                                if (bag.itemGrid[bag.newEquipSlot][19] == 1) {
                                                    bag.clearSlot(bag.newEquipSlot);
                                                } else if (bag.itemGrid[bag.newEquipSlot][19] > 1) {
                                                    bag.itemGrid[bag.newEquipSlot][19] -= 1;
                                                }
                                                // return the currently worn item to the bag and undo its skills
                                                if (this.heroes[bag.selectedHero].equipNames[slot] != null) {
                                                    if (HeroEquipScreen.isDragonBone(this.heroes[bag.selectedHero].equipNames[slot])) {
                                                        bag.equipHero = -1;
                                                    }
                                                    for (int spellIdx = 0; spellIdx < 3; spellIdx += 1) {
                                                        if (this.heroes[bag.selectedHero].equipmentStats[slot][spellIdx + 16] > 0) {
                                                            // This undoes each skill granted by the item being
                                                            // removed, stored in equipment stats 16-18, by
                                                            // lowering its level on the hero by one.
                                                            byte heroSlot = bag.selectedHero;
                                                            byte skillId = (byte) this.heroes[bag.selectedHero].equipmentStats[slot][spellIdx + 16];
                                                            for (int skillIdx = 0; skillIdx < this.heroes[heroSlot].skillIds.length; skillIdx += 1) {
                                                                if (this.heroes[heroSlot].skillIds[skillIdx] == skillId) {
                                                                    this.heroes[heroSlot].skillLevels[skillIdx] -= 1;
                                                                    // Skill ids below 8 with a use mark of 1 are not
                                                                    // dropped when their level falls to 0. They revert
                                                                    // to level 4 with their built-in name, so the hero
                                                                    // keeps them.
                                                                    if (skillId < 8 && this.heroes[heroSlot].skillLevels[skillIdx] <= 0
                                                                            && this.heroes[heroSlot].skillScopes[skillIdx] == 1) {
                                                                        this.heroes[heroSlot].skillLevels[skillIdx] = 4;
                                                                        this.heroes[heroSlot].skillScopes[skillIdx] = 0;
                                                                        String[] names = this.heroes[heroSlot].skillLabels;
                                                                        int nameIdx = skillIdx;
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
                                                                    if (this.heroes[heroSlot].skillLevels[skillIdx] == 0) {
                                                                        this.heroes[heroSlot].skillIds[skillIdx] = -1;
                                                                        this.heroes[heroSlot].skillLabels[skillIdx] = null;
                                                                        this.heroes[heroSlot].skillTexts[skillIdx] = null;
                                                                        for (int shiftIdx = skillIdx; shiftIdx < 29; shiftIdx += 1) {
                                                                            this.heroes[heroSlot].skillLabels[shiftIdx] = this.heroes[heroSlot].skillLabels[shiftIdx + 1];
                                                                            this.heroes[heroSlot].skillTexts[shiftIdx] = this.heroes[heroSlot].skillTexts[shiftIdx + 1];
                                                                            this.heroes[heroSlot].skillIds[shiftIdx] = this.heroes[heroSlot].skillIds[shiftIdx + 1];
                                                                            this.heroes[heroSlot].skillLevels[shiftIdx] = this.heroes[heroSlot].skillLevels[shiftIdx + 1];
                                                                            this.heroes[heroSlot].skillScopes[shiftIdx] = this.heroes[heroSlot].skillScopes[shiftIdx + 1];
                                                                            this.heroes[heroSlot].skillLabels[shiftIdx + 1] = null;
                                                                            this.heroes[heroSlot].skillTexts[shiftIdx + 1] = null;
                                                                            this.heroes[heroSlot].skillIds[shiftIdx + 1] = -1;
                                                                            this.heroes[heroSlot].skillLevels[shiftIdx + 1] = 1;
                                                                            this.heroes[heroSlot].skillScopes[shiftIdx + 1] = 0;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            System.out.println("undo id="
                                                                    + this.heroes[bag.selectedHero].equipmentStats[slot][spellIdx + 16]);
                                                        }
                                                    }
                                                    for (int itemIdx = 0; itemIdx < bag.itemNames.length; itemIdx += 1) {
                                                        // The returned item first joins an existing stack
                                                        // with the same name object. Otherwise it takes the
                                                        // first free bag slot with all 22 stats copied and a
                                                        // count of 1.
                                                        if (bag.itemNames[itemIdx] == this.heroes[bag.selectedHero].equipNames[slot]) {
                                                            bag.itemGrid[itemIdx][19] += 1;
                                                            found = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!found) {
                                                        for (int itemIdx = 0; itemIdx < bag.itemNames.length; itemIdx += 1) {
                                                            if (bag.itemNames[itemIdx] == null) {
                                                                bag.itemNames[itemIdx] = this.heroes[bag.selectedHero].equipNames[slot];
                                                                bag.itemInfos[itemIdx] = this.heroes[bag.selectedHero].equipInfos[slot];
                                                                bag.itemAttrs[itemIdx] = this.heroes[bag.selectedHero].equipAttrs[slot];
                                                                bag.itemSkills[itemIdx] = this.heroes[bag.selectedHero].equipSkills[slot];
                                                                for (int statIdx = 0; statIdx < 22; statIdx += 1) {
                                                                    bag.itemGrid[itemIdx][statIdx] = this.heroes[bag.selectedHero].equipmentStats[slot][statIdx];
                                                                }
                                                                bag.itemGrid[itemIdx][19] = 1;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                // The new item's text and stats are written only
                                                // after the old item's skills were undone, so
                                                // granted skills never count twice for one slot.
                                                this.heroes[bag.selectedHero].equipNames[slot] = bag.newEquipName;
                                                this.heroes[bag.selectedHero].equipInfos[slot] = bag.newEquipInfo;
                                                this.heroes[bag.selectedHero].equipAttrs[slot] = bag.newEquipAttrs;
                                                this.heroes[bag.selectedHero].equipSkills[slot] = bag.newEquipSkills;
                                                for (int statIdx = 0; statIdx < 22; statIdx += 1) {
                                                    this.heroes[bag.selectedHero].equipmentStats[slot][statIdx] = bag.newEquipStats[statIdx];
                                                }
                                                for (int spellIdx = 0; spellIdx < 3; spellIdx += 1) {
                                                    if (bag.newEquipStats[spellIdx + 16] > 0) {
                                                        bag.addMagic(bag.selectedHero, (byte) bag.newEquipStats[spellIdx + 16]);
                                                    }
                                                }
                                                // Final stats are recomputed after both the removal
                                                // and the new grants. The filtered list is then
                                                // rebuilt, and the set bonus checked against the new
                                                // equipment.
                                                this.heroes[bag.selectedHero].computeFinalStats();
                                                bag.filteredCount = 0;
                                                bag.filterByType();
                                                bag.compactItems();
                                                bag.checkSetBonus(bag.selectedHero);
                                                bag.equipListTop = 0;
                                                bag.equipListCursor = 0;
                                                bag.filteredCount = 0;
                                                bag.detailMode = 0;
                                                this.panelOpen = false;
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                if (bag.settingsCursor == 2) {
                                    if (this.systemCursor == 0) {
                                        // soundOn is inverted: 0 means sound is playing and 1
                                        // means muted. Turning sound back on reloads the sound
                                        // data before playing.
                                        if (this.soundOn == 0) {
                                            this.soundOn = 1;
                                            this.soundPlayer.stop();
                                            break;
                                        }
                                        if (this.soundOn == 1) {
                                            this.soundOn = 0;
                                            this.soundPlayer.load(this.assets.musicPath);
                                            this.soundPlayer.play();
                                        }
                                        break;
                                    }
                                    if (this.systemCursor == 1) {
                                        phase = 7;
                                        if (this.soundOn == 0) {
                                            this.soundPlayer.stop();
                                        }
                                        break;
                                    }
                                    if (this.systemCursor == 2) {
                                        // Role index cycles 0, 1, 2 and back to 0, and the scene
                                        // image is reloaded for the new value.
                                        if (this.roleIndex == 0) {
                                            this.roleIndex = 1;
                                        } else if (this.roleIndex == 1) {
                                            this.roleIndex = 2;
                                        } else if (this.roleIndex == 2) {
                                            this.roleIndex = 0;
                                        }
                                        this.loadSceneImage();
                                        break;
                                    }
                                    if (this.systemCursor == 3) {
                                        this.midlet.quit();
                                    }
                                    break;
                                }
                                // Only the save page (0) and the load page (1) get here, and
                                // loading requires a record at the selected slot.
                                if (bag.settingsCursor != 0 && bag.settingsCursor != 1 || bag.settingsCursor == 1 && !this.gameData.hasSave(this.systemCursor)) {
                                    break;
                                }
                                // An confirmRow of -1 means the confirm dialog was accepted. It
                                // is reset to 0 before saving or starting the load.
                                if (this.confirmRow == -1) {
                                    this.panelOpen = false;
                                    this.panelOffset = 0;
                                    this.confirmRow = 0;
                                    if (bag.settingsCursor == 0) {
                                        this.saveGame();
                                        break;
                                    }
                                    if (bag.settingsCursor == 1) {
                                        this.loadFromSave = true;
                                        phase = 10;
                                    }
                                    break;
                                }
                                // First press shows the confirm panel, with confirmOpen used as its
                                // open flag. Next press with row 0 cancels, or with row 1 arms
                                // confirmRow = -1 for the following press.
                                if (!this.confirmOpen) {
                                    this.openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                                    this.confirmOpen = true;
                                    break;
                                }
                                if (this.confirmRow == 0) {
                                    this.panelOpen = false;
                                    this.confirmOpen = false;
                                    break;
                                }
                                if (this.confirmRow == 1) {
                                    this.panelOpen = false;
                                    this.confirmOpen = false;
                                    this.confirmRow = -1;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 9:
                    // Main menu rows: 0 starts a new game (loadFromSave false), 1 opens loading (phase
                    // 14), 2 quits the MIDlet, and 3 and 4 open phases 12 and 13.
                    if (selectedIndex == 0) {
                        loadFromSave = false;
                        phase = 10;
                        break;
                    }
                    if (selectedIndex == 2) {
                        midlet.quit();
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
                    // Otherwise it falls through to the confirmRow checks below.
                    if (gameData.hasSave(systemCursor) && !confirmOpen && confirmRow != -1) {
                        openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                        confirmOpen = true;
                        break;
                    }
                    if (confirmRow == 0 && confirmOpen) {
                        confirmOpen = false;
                        panelOpen = false;
                        break;
                    }
                    if (confirmRow == 1 && confirmOpen) {
                        confirmRow = -1;
                        confirmOpen = false;
                        panelOpen = false;
                        break;
                    }
                    // An armed confirm starts loading (phase 10 with loadFromSave set) and closes
                    // the menu.
                    if (confirmRow == -1) {
                        panelOpen = false;
                        panelOffset = 0;
                        confirmRow = 0;
                        loadFromSave = true;
                        phase = 10;
                        clearHeadImages();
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
                if (InputHandler.payStep != 0 && InputHandler.payStep != 1 && InputHandler.payStep != 2) {
                    if (InputHandler.payStep == 3) {
                        registered = true;
                        InputHandler.payStep = 4;
                        saveRecord(1);
                    }
                } else {
                    new Worker(this).start();
                }
            }
        }
        if (keyCode == -7) {
            // Once gameOverTimer reaches 20, key -7 resets the game and goes to phase 7 before the
            // phase-specific handling below runs.
            if (gameOverTimer >= 20) {
                resetBattle();
                if (soundOn == 0) {
                    soundPlayer.stop();
                }
                phase = 7;
            }
            switch (phase) {
                case 0:
                    if (!scriptRunning) {
                        // On the map, key -7 toggles boardOpen. Closing it also drops three of the
                        // bag screen's images.
                        if (!boardOpen) {
                            boardOpen = true;
                            return;
                        }
                        boardOpen = false;
                        bag.boardImage = null;
                        bag.redCircle = null;
                        bag.boardWord = null;
                        return;
                    }
                    break;
                case 1:
                    switch (menuState) {
                        // Backing out of skill selection or targeting returns to the popup and
                        // clears any locked skill, so no mana is spent.
                        case 1:
                            menuState = 9;
                            skillScroll = 0;
                            skillRow = 0;
                            heroes[activeHero].chosenSkills[activeLinkSlot] = -1;
                            break;
                        case 2:
                            menuState = 9;
                            return;
                        case 4:
                        case 13:
                            menuState = 9;
                            heroes[activeHero].chosenSkills[activeLinkSlot] = -1;
                            return;
                        default:
                            break;
                    }
                    return;
                case 3:
                    switch (bag.tab) {
                        case 0:
                            switch (itemMenuState) {
                                case 0:
                                    phase = 0;
                                    bag.background = null;
                                    bag.pageStart = 0;
                                    bag.listCursor = 0;
                                    return;
                                case 1:
                                    panelOpen = false;
                                    itemMenuState = 0;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 1:
                            switch (bag.detailMode) {
                                case 0:
                                    phase = 0;
                                    bag.background = null;
                                    bag.nameBanner = null;
                                    bag.labelNormal = null;
                                    bag.labelSelected = null;
                                    bag.selectedPart = 0;
                                    bag.selectedHero = 0;
                                    return;
                                case 1:
                                    bag.equipListTop = 0;
                                    bag.equipListCursor = 0;
                                    bag.filteredCount = 0;
                                    bag.detailMode = 0;
                                    panelOpen = false;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 2:
                            {
                                phase = 0;
                                bag.labelSelected = null;
                                bag.labelNormal = null;
                                bag.nameBanner = null;
                                bag.wordImage = null;
                                bag.numberImage = null;
                                bag.postfixImage = null;
                                bag.background = null;
                                bag.headImage = null;
                                bag.selectedHero = 0;
                                bag.infoPage = 1;
                                return;
                            }
                        case 3:
                            phase = 0;
                            bag.background = null;
                            bag.nameBanner = null;
                            bag.labelNormal = null;
                            bag.labelSelected = null;
                            bag.selectedHero = 0;
                            return;
                        case 4:
                            // With no confirm showing, back closes the system page. Otherwise it
                            // only cancels the confirm and resets the choice to row 0.
                            if (!confirmOpen && confirmRow != -1) {
                                phase = 0;
                                bag.background = null;
                                bag.settingsIcons = null;
                                bag.labelNormal = null;
                                bag.labelSelected = null;
                                clearHeadImages();
                                break;
                            }
                            panelOpen = false;
                            confirmRow = 0;
                            confirmOpen = false;
                            return;
                        default:
                            break;
                    }
                    break;
                case 4:
                    if (soundOn == 0) {
                        soundPlayer.stop();
                    }
                    bag.settingsCursor = 2;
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
                        midlet.quit();
                        return;
                    }
                    break;
                case 12:
                    phase = 9;
                    background = null;
                    returnImage = null;
                    return;
                case 13:
                    phase = 9;
                    itemCursor = 0;
                    background = null;
                    returnImage = null;
                    helpArrowImage = null;
                    return;
                case 14:
                    // Back first dismisses an open confirm panel, and only a second press leaves
                    // the load menu.
                    if (confirmOpen) {
                        confirmOpen = false;
                        confirmRow = 0;
                        panelOpen = false;
                        return;
                    }
                    // Leaving drops an armed load, so the next visit asks again.
                    confirmRow = 0;
                    phase = 9;
                    background = null;
                    returnImage = null;
                    clearHeadImages();
                    return;
                default:
                    break;
            }
        }
    }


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
        // The width of one CJK glyph of the small system font becomes lineHeight, used as both row
        // height and character cell width.
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        lineHeight = graphics.getFont().stringWidth("一");
        switch (phase) {
            case 0:
            {
                // The first pass draws map objects into bufferGraphics rather than onto the
                // screen. The second pass, after the heroes, draws them onto the screen.
                this.drawMapObjects(cameraX, cameraY, true, false, this.bufferGraphics);
                graphics.drawImage(this.mapBuffer, this.offsetX, this.offsetY2, 0);
                if (!this.boardOpen) {
                    this.drawSigns(graphics);
                }
                this.itemTable.drawItems(graphics, ItemTable.originX, ItemTable.originY, cameraX, cameraY);
                this.drawAndCollide(graphics);
                // Heroes are drawn in the order 0, 2, 1, so later ones overlap earlier ones.
                this.heroes[0].draw(graphics);
                this.heroes[2].draw(graphics);
                this.heroes[1].draw(graphics);
                this.drawMapObjects(cameraX, cameraY, false, false, graphics);
                this.drawActors(graphics);
                // Items at the lead hero's position, offset by (2, 15), are drawn above the
                // actors.
                this.itemTable.drawItemsAt(this.heroes[0].sprite.getX() + 2, this.heroes[0].sprite.getY() + 15, 15, cameraX, cameraY, graphics);
                this.drawSceneEffect(graphics);
                this.handleTriggers(graphics);
                // Blackout covers everything drawn so far. The dialog, effects and panels drawn
                // after it stay visible.
                if (this.blackout) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                CursorAnimator cur = this.dialog;
                // A new dialog line waits 30 paints before it is shown. The delay starts only when
                // no line is showing and the next entry exists and is non-null.
                if (!cur.active && cur.index < cur.lines.length && cur.lines[cur.index] != null) {
                    cur.pending = true;
                }
                if (cur.pending) {
                    cur.waitTicks++;
                }
                if (cur.waitTicks >= 30) {
                    cur.active = true;
                    cur.pending = false;
                    cur.waitTicks = 0;
                }
                this.updateShake(graphics);
                this.drawFinger(graphics);
                if (this.visActive) {
                    this.drawVisibilityEffect(graphics);
                }
                if (this.dialog.active) {
                    this.drawDialog(0, screenHeight - 50, screenWidth - 12, 38, graphics);
                }
                /**
                 * 主角动画
                 * */
                for (int i = 0; i < partySize; ++i) {
                    this.drawExpression(i, graphics);
                    if (this.heroes[i].moving) {
                        //向左移动
                        if (this.heroes[i].offsetX > this.heroes[i].targetX && this.canMoveX) {
                            if (this.heroes[i].sprite.action != this.heroes[i].walkLeft) {
                                this.heroes[i].sprite.setAction(this.heroes[i].walkLeft);
                            }
                            this.heroes[i].offsetX -= 4;
                            this.heroes[i].sprite.move(-4, 0);
                            // Steps of 4 can pass the target. For example, 10 toward 3 goes 10→6→2
                            // and stops at 2, because canMoveX turns false and blocks further X
                            // steps.
                            if (this.heroes[i].offsetX <= this.heroes[i].targetX) {
                                this.canMoveX = false;
                            }
                        }
                        else if (this.heroes[i].offsetX < this.heroes[i].targetX && this.canMoveX) {
                            //向右移动
                            if (this.heroes[i].sprite.action != this.heroes[i].walkRight) {
                                this.heroes[i].sprite.setAction(this.heroes[i].walkRight);
                            }
                            this.heroes[i].offsetX += 4;
                            this.heroes[i].sprite.move(4, 0);
                            if (this.heroes[i].offsetX >= this.heroes[i].targetX) {
                                this.canMoveX = false;
                            }
                        }
                        
                        else if (this.heroes[i].offsetY > this.heroes[i].targetY && this.canMoveY) {
                            //上方向
                            if (this.heroes[i].sprite.action != this.heroes[i].walkUp) {
                                this.heroes[i].sprite.setAction(this.heroes[i].walkUp);
                            }
                            this.heroes[i].offsetY -= 4;
                            this.heroes[i].sprite.move(0, -4);
                            if (this.heroes[i].offsetY <= this.heroes[i].targetY) {
                                this.canMoveY = false;
                            }
                        } else if (this.heroes[i].offsetY < this.heroes[i].targetY && this.canMoveY) {
                            //下方向
                            if (this.heroes[i].sprite.action != this.heroes[i].walkDown) {
                                this.heroes[i].sprite.setAction(this.heroes[i].walkDown);
                            }
                            this.heroes[i].offsetY += 4;
                            this.heroes[i].sprite.move(0, 4);
                            if (this.heroes[i].offsetY >= this.heroes[i].targetY) {
                                this.canMoveY = false;
                            }
                        } else {
                            if (this.heroes[i].sprite.action == this.heroes[i].walkUp) {
                                this.heroes[i].sprite.setAction(this.heroes[i].standUp);
                            } else if (this.heroes[i].sprite.action == this.heroes[i].walkDown) {
                                this.heroes[i].sprite.setAction(this.heroes[i].standDown);
                            } else if (this.heroes[i].sprite.action == this.heroes[i].walkLeft) {
                                this.heroes[i].sprite.setAction(this.heroes[i].standLeft);
                            } else if (this.heroes[i].sprite.action == this.heroes[i].walkRight) {
                                this.heroes[i].sprite.setAction(this.heroes[i].standRight);
                            }
                            this.heroes[i].moving = false;
                            this.canMoveX = true;
                            this.canMoveY = true;
                            this.advanceTurn();
                        }
                    }
                }
                for (int i = 0; i < 10; ++i) {
                    if (this.effectSprites[i] != null) {
                        this.drawNpcExpression(i, graphics);
                        //特效移动
                        if (this.effectSprites[i].moving) {
                            // Effects also move 4 px per frame, X first. The offset-to-target
                            // distance must be a multiple of 4. Otherwise, e.g. 0 toward 6, it
                            // swings 4→8→4 and never reaches the final branch that calls
                            // advanceTurn.
                            if (this.effectSprites[i].offsetX > this.effectSprites[i].targetX) {
                                this.effectSprites[i].offsetX -= 4;
                                this.effectSprites[i].x -= 4;
                            } else if (this.effectSprites[i].offsetX < this.effectSprites[i].targetX) {
                                this.effectSprites[i].offsetX += 4;
                                this.effectSprites[i].x += 4;
                            } else if (this.effectSprites[i].offsetY > this.effectSprites[i].targetY) {
                                this.effectSprites[i].offsetY -= 4;
                                this.effectSprites[i].y -= 4;
                            } else if (this.effectSprites[i].offsetY < this.effectSprites[i].targetY) {
                                this.effectSprites[i].offsetY += 4;
                                this.effectSprites[i].y += 4;
                            } else {
                                effectSprites[i].offsetX = effectSprites[i].offsetY = 0;
                                this.effectSprites[i].moving = false;
                                this.advanceTurn();
                            }
                        }
                    }
                }
                this.updateCameraPan();
                // animFramesLeft counts paints left, and the sheet cell advances when the count is
                // a multiple of effectSpeed, so effectSpeed must not be 0. With 9 and speed 3, the
                // cell changes after the counts of 6 and 3, and 8 draws happen before 1 ends it.
                if (this.animFramesLeft > 1) {
                    
                    //drawRegion 画图Image src, int src_x, int src_y, int width, int height, int type, int x, int y, int anchor
                    graphics.drawRegion(this.animSheet, this.animCell * this.effectFrameWidth, 0, this.effectFrameWidth, this.effectFrameHeight, 0, this.drawX, this.drawY, 0);
                    
                    //每 effectSpeed 帧切换到下一格
                    --this.animFramesLeft;
                    if (this.animFramesLeft % this.effectSpeed == 0) {
                        if (this.animCell < this.effectFrameCount - 1) {
                            ++this.animCell;
                        } else {
                            this.animCell = 0;
                        }
                    }
                } else if (this.animFramesLeft == 1) {
                    this.animFramesLeft = 0;
                    this.animCell = 0;
                    this.animSheet = null;
                    this.advanceTurn();
                }
                //面板框功能
                this.drawPanels(graphics);
                //滚动条
                this.drawSlideBar(graphics);
                if (this.boardOpen) {
                    this.bag.drawBoard(graphics); //提示
                }
                ++this.mapAnimTick;
                
                //每两帧推进一次动画
                if (this.mapAnimTick > 1) {
                    this.mapAnimTick = 0;
                    if (this.heroes[0].sprite.isPlaying()) {
                        this.heroes[0].sprite.animation.nextFrame();
                    }
                    if (this.heroes[1].sprite.isPlaying()) {
                        this.heroes[1].sprite.animation.nextFrame();
                    }
                    if (this.heroes[2].sprite.isPlaying()) {
                        this.heroes[2].sprite.animation.nextFrame();
                    }
                    /**
                     * 特效
                     * **/
                    for (int i = 0; i < 10; ++i) {
                        if (this.effectSprites[i] != null) {
                            this.effectSprites[i].advanceFrame();
                        }
                    }
                }
                break;
            }
            case 1:
                this.drawBackground(graphics);
                this.shakeEnemies();
                this.paintBattlers(graphics);
                this.drawFrogs(graphics);
                this.drawBattle(0, graphics);
                // Skill menu: the description fills the fourth row below panelY. Index skillRow +
                // skillScroll picks the skill, and skillScopes of 1 labels it as group, anything else as
                // single target.
                if (this.menuState == 1) {
                    graphics.setColor(0);
                    graphics.fillRect(0, this.panelY + 3 * (lineHeight + 8), screenWidth, lineHeight + 8);
                    graphics.setColor(16777215);
                    if (this.heroes[this.activeHero].skillTexts[this.skillRow + this.skillScroll] != null) {
                        String label = "单体";
                        if (this.heroes[this.activeHero].skillScopes[this.skillRow + this.skillScroll] == 1) {
                            label = "群体";
                        }
                        graphics.drawString(label + ","
                            + this.heroes[this.activeHero].skillTexts[this.skillRow + this.skillScroll], screenWidth / 2, this.panelY + 2 + 3 * (lineHeight + 8), 17);
                    }
                } else if (this.menuState == 2) {
                    graphics.setColor(0);
                    graphics.fillRect(0, this.panelY + 3 * (lineHeight + 8), screenWidth, lineHeight + 8);
                    graphics.setColor(16777215);
                    if (this.bag.itemInfos[this.bag.pageStart + this.bag.listCursor] != null) {
                        graphics.drawString(this.bag.itemInfos[this.bag.pageStart + this.bag.listCursor], screenWidth / 2, this.panelY + 2 + 3 * (lineHeight + 8), 17);
                    }
                }
                ++this.battleAnimTick;
                // Battle effect sprites step on every fourth paint.
                if (this.battleAnimTick > 3) {
                    for (int i = 0; i < partySize; ++i) {
                        this.heroes[i].battleSprite.animation.nextFrame();
                    }
                    this.battleAnimTick = 0;
                }
                this.drawStars(graphics);
                break;
            
            case 3:
                this.bag.paint(graphics);
                this.drawPanels(graphics);
                break;
            
            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("一切就这么结束了？", 10, 50, 0);
                graphics.drawString("他们的命运何去何从...", 10, 80, 0);
                graphics.setColor(16711680);
                graphics.drawString("返回", screenWidth - 40, screenHeight - 20, 0);
                break;
            case 5:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777103);
                graphics.drawString("开启", 5, screenHeight - 20, 0);
                graphics.drawString("关闭", screenWidth - 5, screenHeight - 20, 24);
                graphics.drawString("是否开启音乐", screenWidth / 2, screenHeight / 2, 33);
                break;
            
            case 6:
                try {
                    // Loaded lazily on the first logo paint. A failed load is only logged, and
                    // drawImage then receives null.
                    if (this.logoFirst == null) {
                        this.logoFirst = Image.createImage("/sys/logo0.png");
                    }
                    if (this.titleImage == null) {
                        this.titleImage = Image.createImage("/sys/logo1.png");
                    }
                } catch (IOException ex) {
                    System.out.println("logo load err");
                }
                ++this.logoTimer;
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Paints 1–60 show the first logo and 61–120 the second. After that both images
                // are released and phase 5, the music prompt, follows.
                if (this.logoTimer <= 60) {
                    graphics.drawImage(this.logoFirst, screenWidth / 2 - this.logoFirst.getWidth() / 2, screenHeight / 2 - this.logoFirst.getHeight() / 2, 0);
                    break;
                } else if (this.logoTimer <= 120) {
                    graphics.drawImage(this.titleImage, screenWidth / 2 - this.titleImage.getWidth() / 2, screenHeight / 2 - this.titleImage.getHeight() / 2, 0);
                    break;
                } else {
                    this.logoFirst = null;
                    this.titleImage = null;
                    phase = 5;
                    break;
                }
            case 7:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(255, 214, 5);
                graphics.drawString("主菜单装载中", screenWidth / 2, screenHeight / 2, 33);
                this.drawLoadingScreen(graphics);
                break;
            case 8:
                if (this.menuImage != null) {
                    graphics.drawImage(this.menuImage, 0, 0, 0);
                }
                graphics.setColor(16777215);
                ++this.idleTimer;
                // The prompt blinks: shown for idleTimer 0–19, hidden for 20–39, reset at 40. It
                // appears only once registered.
                if (this.idleTimer < 20 && this.registered) {
                    graphics.drawString("按任意键进入", screenWidth, screenHeight, 40);
                } else if (this.idleTimer >= 40) {
                    this.idleTimer = 0;
                }
                if (!this.registered) {
                    // Each payStep value below 4 shows its own prompt and leaves the flag unset.
                    // Only payStep 4 reaches the line that sets registered.
                    if (InputHandler.payStep != 4) {
                        if (InputHandler.payStep == 0) {
                            this.drawMessageBox("开启正版游戏，只需连续发送3条短信(2元/条，不含通信费)，合计6元。", graphics);
                            break;
                        } else if (InputHandler.payStep == 1) {
                            this.drawMessageBox("已发送一条短信，还需发送二条短信。是否继续发送？", graphics);
                            break;
                        } else if (InputHandler.payStep == 2) {
                            this.drawMessageBox("已发送二条短信，还需发送一条短信。是否继续发送？", graphics);
                            break;
                        } else if (InputHandler.payStep == 3) {
                            this.drawMessageBox("游戏已激活，系统已保存您的激活信息。", graphics);
                        }
                        break;
                    }
                    this.registered = true;
                }
                break;
            
            case 9:
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Menu items sit 35 px apart, moved 40 px down when Device.screenType is non-zero.
                int top = Device.screenType == 0 ? 0 : 40;
                for (int i = 0; i < 5; ++i) {
                    this.drawDialogFrame(screenWidth / 2 - 30, top + 20 + i * 35, 60, 20, graphics);
                }
                // bobOffset cycles 0..10 so the two pointers move apart and back.
                this.bobOffset = this.bobOffset < 10 ? this.bobOffset + 1 : 0;
                if (this.menuPointerImage == null) try {
                    this.menuPointerImage = Image.createImage("/sys/part2.png");
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Transform 2 mirrors the pointer image, so the right-hand pointer faces the
                // left-hand one.
                graphics.drawRegion(this.menuPointerImage, 0, 0, this.menuPointerImage.getWidth(), this.menuPointerImage.getHeight(), 2, screenWidth / 2 + (lineHeight << 2) - 10 + this.bobOffset, top + 25 + this.selectedIndex * 35, 0);
                graphics.drawRegion(this.menuPointerImage, 0, 0, this.menuPointerImage.getWidth(), this.menuPointerImage.getHeight(), 0, screenWidth / 2 - 46 - this.bobOffset, top + 25 + this.selectedIndex * 35, 0);
                this.setHighlightColor(0, graphics);
                graphics.drawString("新的征程", screenWidth / 2 - 20, top + 25, 0);
                this.setHighlightColor(1, graphics);
                graphics.drawString("重试回忆", screenWidth / 2 - 20, top + 25 + 35, 0);
                this.setHighlightColor(2, graphics);
                graphics.drawString("退出游戏", screenWidth / 2 - 20, top + 25 + 70, 0);
                this.setHighlightColor(3, graphics);
                graphics.drawString("游戏关于", screenWidth / 2 - 20, top + 25 + 105, 0);
                this.setHighlightColor(4, graphics);
                graphics.drawString("游戏帮助", screenWidth / 2 - 20, top + 25 + 140, 0);
                break;
            }
            
            case 10:
                // Menu images are dropped before the loading screen so their memory can be
                // reclaimed.
                this.menuImage = null;
                this.frameImage = null;
                this.menuPointerImage = null;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.drawLoadingScreen(graphics);
                break;
            
            case 11:
                this.drawTextScroll(graphics);
                break;
            case 12:
            {
                if (this.background == null) try {
                    this.background = Image.createImage("/sysBG.png");
                    this.returnImage = Image.createImage("/sys/return.png");
                } catch (Exception ex) {}
                graphics.drawImage(this.background, 0, 0, 0);
                graphics.drawImage(this.returnImage, screenWidth, screenHeight, 40);
                graphics.setColor(16777215);
                graphics.fillRect(0, 20, screenWidth, 2);
                graphics.drawString("游戏关于", screenWidth / 2, 20, 33);
                // b numbers the credit lines 1..8 across the 4×2 table, one text row each.
                byte b = 0;
                for(int i = 0; i < 4; i++){
                    for(int j = 0; j < 2; j++){
                        b++;
                        graphics.drawString(this.creditsText[i][j], screenWidth / 2, (lineHeight + 5) * b + 20, 17);
                    }
                }
                break;
            }
            case 13:
            {
                if (this.background == null) try {
                    this.background = Image.createImage("/sysBG.png");
                    this.returnImage = Image.createImage("/sys/return.png");
                    this.helpArrowImage = Image.createImage("/sys/part2.png");
                } catch (Exception ex) {}
                graphics.drawImage(this.background, 0, 0, 0);
                graphics.drawImage(this.returnImage, screenWidth, screenHeight, 40);
                // The forward arrow is hidden on the last help page (index 7) and the back arrow
                // on the first (index 0).
                if (this.itemCursor != 7) graphics.drawRegion(this.helpArrowImage, 0, 0, this.helpArrowImage.getWidth(), this.helpArrowImage.getHeight(), 0, screenWidth / 2 + (lineHeight << 1), 20, 36);
                if (this.itemCursor != 0) graphics.drawRegion(this.helpArrowImage, 0, 0, this.helpArrowImage.getWidth(), this.helpArrowImage.getHeight(), 2, screenWidth / 2 - (lineHeight << 1), 20, 40);
                graphics.setColor(16777215);
                graphics.fillRect(0, 20, screenWidth, 2);
                graphics.setColor(187, 187, 183);
                graphics.drawString(this.helpText[this.itemCursor][0], screenWidth / 2, 20, 33);
                graphics.setColor(16777215);
                // Page label, e.g. itemCursor 2 gives "3/8页", anchored to the right edge.
                graphics.drawString(this.itemCursor + 1 + "/" + 8 + "页", screenWidth, 20, 40);
                char[] chars = this.helpText[this.itemCursor][1].toCharArray();
                int length = chars.length;
                // Help text wraps by character count: with screenWidth 176 and lineHeight 12, 14
                // characters fit per row, and character 20 lands in row 1, column 6.
                int perRow = screenWidth / lineHeight;
                byte column = 0;
                for (int j = 0; j < length; ++j) {
                    graphics.drawChar(chars[j], column * lineHeight, 40 + (lineHeight + 5) * (j / perRow), 0);
                    if (++column >= perRow) column = 0;
                }
                break;
            }
            case 14:
                if (this.background == null) {
                    try {
                        this.background = Image.createImage("/sysBG.png");
                        this.returnImage = Image.createImage("/sys/return.png");
                        this.helpArrowImage = Image.createImage("/sys/part2.png");
                    } catch (Exception ex) {}
                }
                graphics.drawImage(this.background, 0, 0, 0);
                this.drawSaveSlots(graphics);
                graphics.drawImage(this.returnImage, screenWidth, screenHeight, 40);
                graphics.setColor(187, 187, 183);
                graphics.fillRect(0, 15, screenWidth, 2);
                graphics.drawString("读取进度", screenWidth / 2, 15, 33);
                this.drawPanels(graphics);
                break;
        }
        // Runs after every phase, so intro content is drawn above whatever the phase drew.
        drawFade(graphics);
    }


	/**
	 * Draws text over a background of 40-pixel tiles, wrapping after charsPerLine characters. The
	 * tiled area is clipped to grow by one line height per extra wrapped line.
	 */
	private void drawMessageBox(String text, Graphics g) {
		int tileCols = screenWidth / 40;
		int tileRows = screenHeight / 40;
		try {
			if (smsIcon == null) {
				smsIcon = Image.createImage("/sms.png");
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		int charWidth = g.getFont().stringWidth("一");
		char[] chars = text.toCharArray();
		int length = chars.length;
		// With screenWidth 240 and a 12-pixel glyph, this gives 200 / 12 = 16 characters per line.
		// If one glyph is wider than screenWidth - 40, this is zero and the divisions below throw
		// ArithmeticException.
		int charsPerLine = (screenWidth - 40) / charWidth;
		byte column = 0;
		// For empty text, (length - 1) / charsPerLine truncates to 0, so the clip height stays at
		// 40.
		g.setClip(10, 50, screenWidth - 20,
				40 + (charWidth + 5) * ((length - 1) / charsPerLine));
		// The <= bounds draw one extra row and column so a partial tile covers the screen edge.
		for (int row = 0; row <= tileRows; row++) {
			for (int col = 0; col <= tileCols; col++) {
				g.drawImage(smsIcon, col * 40,
						row * 40, 0);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// 0xFFFFFF, white.
		g.setColor(16777215);
		for (int index = 0; index < length; index++) {
			g.drawChar(chars[index], column * charWidth + 30,
					60 + (charWidth + 5) * (index / charsPerLine), 17);
			// The column restarts at zero on the same index that moves the row down, so each
			// wrapped line starts at x = 30.
			column++;
			if (column >= charsPerLine) {
				column = 0;
			}
		}
		// Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) pin the two soft-key labels to the bottom
		// corners.
		g.drawString("确定", 2, screenHeight - 2, 36);
		g.drawString("退出", screenWidth - 2,
				screenHeight - 2, 40);
	}

	/**
	 * One frame per pass. Only one direction key is handled per frame, with priority down, up,
	 * left, right. Then a loading phase may run, then a synchronous repaint, then a wait.
	 */
	public final void run() {
		while (this.ready) {
			this.lastTime = System.currentTimeMillis();
			if (this.downHeld) {
				switch (phase) {
				// While walking, the pressed flag is not cleared, so holding the key keeps moving
				// the hero every frame. Input is ignored during an active dialog or while
				// panelOffset > 0.
				case 0: {
					if (phase == 0 && this.scriptLine < this.assets.scriptLength - 1 && scriptRunning
							|| this.panelOffset > 0
							|| this.dialog.active) {
						break;
					}
					if (!this.boardOpen) {
						this.tickEncounter();
						this.lastWalkDir = 2;
						// The walk animation is reset only when the facing changes, so holding one
						// key keeps the current cycle running.
						if (this.walkDir == 0 || this.walkDir == 1
								|| this.walkDir == 3
								|| this.walkDir == 4) {
							this.heroes[0].sprite.setAction(this.heroes[0].walkDown);
							this.walkDir = 2;
						}
						// The hero walks freely until screen centre, then the map scrolls, and at
						// the map edge the hero walks on toward the screen border.
						if (this.heroes[0].sprite.getY() < screenHeight / 2) {
							this.heroes[0].sprite.move(0, 4);
						} else if (cameraY < this.camera.height - screenHeight) {
							this.scrollMap((byte) -2);
						} else if (this.heroes[0].sprite.getY()
								+ this.heroes[0].posY < screenHeight) {
							this.heroes[0].sprite.move(0, 4);
						}
					} else {
						// With the menu open, direction cycles through 0..4 one step per press.
						if (this.direction >= 4) {
							this.direction = 0;
						} else {
							this.direction++;
						}
						this.downHeld = false;
					}
					break;
				}
				case 1: {
					// In phase 1, up, down, left and right wrap popupRow over 0..2.
					if (this.popupRow == 2) {
						this.popupRow = 0;
					} else if (this.popupRow < 2) {
						this.popupRow++;
					}
					if (this.menuState == 2) {
						// Three rows are visible. Past the last row the list scrolls by advancing
						// pageStart.
						if (this.bag.listCursor < 2) {
							++this.bag.listCursor;
						} else if (this.bag.pageStart + this.bag.listCursor < this.bag.itemNames.length - 1) {
							++this.bag.pageStart;
						}
					}
					// Moves through skillRow 0..2 first, then skillScroll, keeping skillRow + skillScroll within
					// 0..29.
					if (this.menuState == 1
							&& this.skillRow + this.skillScroll < 29) {
						if (this.skillRow < 2) {
							++this.skillRow;
						} else {
							++this.skillScroll;
						}
					}
					// This loop skips dead enemies and wraps around. It terminates only if at
					// least one of the first enemyCount enemies is alive.
					if (this.menuState == 4) { /* enemy target */
						if (this.cursor >= this.enemyCount - 1) {
							this.cursor = 0;
						} else {
							++this.cursor;
						}
						while (!this.enemies[this.cursor].alive) {
							++this.cursor;
							if (this.cursor > this.enemyCount - 1) {
								this.cursor = 0;
							}
						}
					}
					// Cycles the link target over party members, skipping ones not ready. It needs
					// at least one ready hero or the loop never ends.
					if (this.menuState == 13) {
						if (this.heroes[this.activeHero].allyTargets[this.activeLinkSlot] >= partySize - 1) {
							this.heroes[this.activeHero].allyTargets[this.activeLinkSlot] = 0;
						} else {
							this.heroes[this.activeHero].allyTargets[this.activeLinkSlot]++;
						}
						while (!this.heroes[this.heroes[this.activeHero].allyTargets[this.activeLinkSlot]].alive) {
							this.heroes[this.activeHero].allyTargets[this.activeLinkSlot]++;
							if (this.heroes[this.activeHero].allyTargets[this.activeLinkSlot] > partySize - 1) {
								this.heroes[this.activeHero].allyTargets[this.activeLinkSlot] = 0;
							}
						}
					}
					this.downHeld = false;
					break;
				}
				case 3: {
					this.bag.onUpDown(4);
					this.downHeld = false;
					break;
				}
				case 9: {
					if (this.selectedIndex < 4) {
						this.selectedIndex++;
					} else {
						this.selectedIndex = 0;
					}
					this.downHeld = false;
					break;
				}
				case 14: {
					// In a yes/no prompt, up sets confirmRow to 0 and down sets it to 1. Otherwise
					// three choices wrap over 0..2, unless confirmRow is -1.
					if (this.confirmOpen) {
						this.confirmRow = 1;
					} else if (this.confirmRow != -1) {
						if (this.systemCursor < 2) {
							++this.systemCursor;
						} else {
							this.systemCursor = 0;
						}
					}
					this.downHeld = false;
					break;
				}
				default:
					break;
				}
			} else if (this.keyUp) {
				switch (phase) {
				case 0: {
					if (phase == 0 && this.scriptLine < this.assets.scriptLength - 1 && scriptRunning
							|| this.panelOffset > 0
							|| this.dialog.active) {
						break;
					}
					if (!this.boardOpen) {
						this.tickEncounter();
						this.lastWalkDir = 1;
						if (this.walkDir == 0 || this.walkDir == 2
								|| this.walkDir == 3
								|| this.walkDir == 4) {
							this.heroes[0].sprite.setAction(this.heroes[0].walkUp);
							this.walkDir = 1;
						}
						if (this.heroes[0].sprite.getY() > screenHeight / 2) {
							this.heroes[0].sprite.move(0, -4);
						} else if (cameraY > 0) {
							this.scrollMap((byte) -1);
						} else if (this.heroes[0].sprite.getY() > 0) {
							this.heroes[0].sprite.move(0, -4);
						}
					} else {
						if (this.direction <= 0) {
							this.direction = 4;
						} else {
							this.direction--;
						}
						this.keyUp = false;
					}
					break;
				}
				case 1: {
					if (this.popupRow == 0) {
						this.popupRow = 2;
					} else if (this.popupRow <= 2) {
						this.popupRow--;
					}
					if (this.menuState == 2) {
						if (this.bag.listCursor > 0) {
							--this.bag.listCursor;
						} else if (this.bag.pageStart > 0) {
							--this.bag.pageStart;
						}
					}
					if (this.menuState == 1
							&& this.skillRow + this.skillScroll > 0) {
						if (this.skillRow > 0) {
							--this.skillRow;
						} else {
							--this.skillScroll;
						}
					}
					if (this.menuState == 4) {
						if (this.cursor <= 0) {
							this.cursor = (byte) (this.enemyCount - 1);
						} else {
							this.cursor--;
						}
						while (!this.enemies[this.cursor].alive) {
							this.cursor--;
							if (this.cursor < 0) {
								this.cursor = (byte) (this.enemyCount - 1);
							}
						}
					}
					if (this.menuState == 13) {
						if (this.heroes[this.activeHero].allyTargets[this.activeLinkSlot] <= 0) {
							this.heroes[this.activeHero].allyTargets[this.activeLinkSlot] = (byte) (partySize - 1);
						} else {
							this.heroes[this.activeHero].allyTargets[this.activeLinkSlot]--;
						}
						while (!this.heroes[this.heroes[this.activeHero].allyTargets[this.activeLinkSlot]].alive) {
							this.heroes[this.activeHero].allyTargets[this.activeLinkSlot]--;
							if (this.heroes[this.activeHero].allyTargets[this.activeLinkSlot] < 0) {
								this.heroes[this.activeHero].allyTargets[this.activeLinkSlot] = (byte) (partySize - 1);
							}
						}
					}
					this.keyUp = false;
					break;
				}
				case 3: {
					this.bag.onUpDown(3);
					this.keyUp = false;
					break;
				}
				case 9: {
					if (this.selectedIndex > 0) {
						this.selectedIndex--;
					} else {
						this.selectedIndex = 4;
					}
					this.keyUp = false;
					break;
				}
				case 14: {
					if (this.confirmOpen) {
						this.confirmRow = 0;
					} else if (this.confirmRow != -1) {
						if (this.systemCursor > 0) {
							--this.systemCursor;
						} else {
							this.systemCursor = 2;
						}
					}
					this.keyUp = false;
					break;
				}
				default:
					break;
				}
			} else if (this.keyLeft) {
				switch (phase) {
				case 0: {
					if (this.scriptLine < this.assets.scriptLength - 1 && scriptRunning
							|| this.panelOffset > 0
							|| this.dialog.active) {
						break;
					}
					if (!this.boardOpen) {
						this.tickEncounter();
						this.lastWalkDir = 3;
						if (this.walkDir == 0 || this.walkDir == 1
								|| this.walkDir == 2
								|| this.walkDir == 4) {
							this.heroes[0].sprite.setAction(this.heroes[0].walkLeft);
							this.walkDir = 3;
						}
						if (this.heroes[0].sprite.getX() > screenWidth / 2) {
							this.heroes[0].sprite.move(-4, 0);
						} else if (cameraX > 0) {
							this.scrollMap((byte) -3);
						} else if (this.heroes[0].sprite.getX() > 0) {
							this.heroes[0].sprite.move(-4, 0);
						}
					} else {
						if (this.direction <= 0) {
							this.direction = 4;
						} else {
							this.direction--;
						}
						this.keyLeft = false;
					}
					break;
				}
				case 1: {
					if (this.popupRow == 0) {
						this.popupRow = 2;
					} else if (this.popupRow <= 2) {
						this.popupRow--;
					}
					this.keyLeft = false;
					break;
				}
				case 3: {
					this.bag.onLeftRight(2);
					this.keyLeft = false;
					break;
				}
				case 9: {
					if (this.selectedIndex > 0) {
						this.selectedIndex--;
					} else {
						this.selectedIndex = 4;
					}
					this.keyLeft = false;
					break;
				}
				// itemCursor stays within 0..7. The pressed flag is cleared only when the cursor
				// actually moves.
				case 13: {
					if (this.itemCursor > 0) {
						this.itemCursor--;
						this.keyLeft = false;
					}
					break;
				}
				default:
					break;
				}
			} else if (this.keyRight) {
				switch (phase) {
				case 0: {
					if (phase == 0 && this.scriptLine < this.assets.scriptLength - 1 && scriptRunning
							|| this.panelOffset > 0
							|| this.dialog.active) {
						break;
					}
					if (!this.boardOpen) {
						this.tickEncounter();
						this.lastWalkDir = 4;
						if (this.walkDir == 0 || this.walkDir == 1
								|| this.walkDir == 2
								|| this.walkDir == 3) {
							this.heroes[0].sprite.setAction(this.heroes[0].walkRight);
							this.walkDir = 4;
						}
						if (this.heroes[0].sprite.getX() < screenWidth / 2) {
							this.heroes[0].sprite.move(4, 0);
						} else if (cameraX < this.camera.width - screenWidth) {
							this.scrollMap((byte) -4);
						} else if (this.heroes[0].sprite.getX()
								+ this.heroes[0].posX < screenWidth) {
							this.heroes[0].sprite.move(4, 0);
						}
					} else {
						if (this.direction >= 4) {
							this.direction = 0;
						} else {
							this.direction++;
						}
						this.keyRight = false;
					}
					break;
				}
				case 1: {
					if (this.popupRow == 2) {
						this.popupRow = 0;
					} else if (this.popupRow < 2) {
						this.popupRow++;
					}
					this.keyRight = false;
					break;
				}
				case 3: {
					this.bag.onLeftRight(1);
					this.keyRight = false;
					break;
				}
				case 9: {
					if (this.selectedIndex < 4) {
						this.selectedIndex++;
					} else {
						this.selectedIndex = 0;
					}
					this.keyRight = false;
					break;
				}
				case 13: {
					if (this.itemCursor < 7) {
						this.itemCursor++;
						this.keyRight = false;
					}
					break;
				}
				default:
					break;
				}
			}
			// Phases 7 and 10 are one-shot loads. Each ends by switching phase so it does not
			// repeat on the next frame.
			switch (phase) {
			case 7: {
				try {
					this.setLoadProgress(0);
					this.menuImage = Image
							.createImage("/sys/menu.png");
					this.setLoadProgress(80);
				} catch (IOException ex) {
					System.out.println("menu load err");
				}
				this.setLoadProgress(100);
				// soundOn uses 0 to mean sound enabled.
				if (soundOn == 0) {
					soundPlayer.load("/sound/menu.mid");
					soundPlayer.play();
				}
				this.clearLoadingImages();
				phase = 8;
				break;
			}
			case 10: {
				if (soundOn == 0) {
					this.soundPlayer.stop();
				}
				this.setLoadProgress(0);
				this.heroes[0] = new Hero("莱昂", 0, 0, screenHeight / 2 - 10, 20, 28, (byte) 2,
						(byte) 2, (byte) 4, (byte) 2, (byte) 4);
				this.heroes[1] = new Hero("德克", 1, screenWidth / 2, screenHeight / 2, 14, 22, (byte) 3,
						(byte) 2, (byte) 3, (byte) 1, (byte) 8);
				this.heroes[2] = new Hero("缇娜", 2, screenWidth / 2, screenHeight / 2, 14, 22, (byte) 1,
						(byte) 4, (byte) 2, (byte) 1, (byte) 2);
				this.heroes[0].sprite.setVisible(true);
				mode = 2;
				flags[2] = 1;
				this.setLoadProgress(10);
				this.skillTable = new SkillTable();
				this.dialog = new CursorAnimator();
				this.setLoadProgress(20);
				this.bag = new HeroEquipScreen(this);
				this.setLoadProgress(30);
				this.battleData = new BattleData();
				this.setLoadProgress(50);
				this.assets = new AssetLoader();

				// Clears every skill slot to -1 before the starting skills are assigned below.
				for (int heroIndex = 0; heroIndex < partySize; ++heroIndex) {
					for (int slot = 0; slot < this.heroes[heroIndex].skillIds.length; ++slot) {
						this.heroes[heroIndex].skillIds[slot] = -1;
					}
				}
				this.heroes[1].skillIds[0] = 1;
				this.heroes[1].skillLabels[0] = this.skillTable.skillNames[1][0];
				this.heroes[1].skillTexts[0] = this.skillTable.skillNames[1][1];
				this.heroes[2].skillIds[0] = 7;
				this.heroes[2].skillLabels[0] = this.skillTable.skillNames[7][0];
				this.heroes[2].skillTexts[0] = this.skillTable.skillNames[7][1];
				this.setLoadProgress(70);
				// Must exist before the script parse, which receives itemTable.names and
				// itemTable.stats.
				this.itemTable = new ItemTable(this);
				this.damageCalc = new DamageCalc();
				InputStream resourceAsStream = this.damageCalc.getClass().getResourceAsStream("/file/1.txt");
				if (resourceAsStream != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					try {
						// skip the UTF-8 byte order mark
						resourceAsStream.skip(3L);
						int read;
						while ((read = resourceAsStream.read()) != -1) {
							stream.write(read);
						}
						byte[] bytes = stream.toByteArray();
						this.damageCalc.parse(new String(bytes, "UTF-8"), this.itemTable.names, this.itemTable.stats);
						resourceAsStream.close();
						stream.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				this.setLoadProgress(85);
				this.addItemByName("龙骨刺", 1);
				this.addItemByName("兔肉", 2);
				this.addItemByName("布甲", 1);
				this.addItemByName("手斧", 1);
				this.addItemByName("复活石", 3);
				this.setLoadProgress(90);
				// Order is kept: loadSave, then load, then loadGame, then loadMap, then runScript.
				// handleTriggers likewise sets mode before load, then loadMap, then runScript.
				if (this.loadFromSave) {
					this.loadSave();
				}
				this.assets.load();
				if (this.loadFromSave) {
					this.loadGame();
				}
				this.loadMap();

				this.runScript();

				this.setLoadProgress(100);
				this.boardOpen = false;
				this.clearLoadingImages();
				// A new game goes to phase 11 with bottomY starting at the screen bottom. A
				// continued game goes straight to the map phase 0.
				if (!this.loadFromSave) {
					phase = 11;
					this.bottomY = screenHeight;
				} else {
					phase = 0;
				}
				break;
			}
			default:
				break;
			}

			this.repaint();
			this.serviceRepaints();
			// Busy-yields until at least 35 ms have passed since the frame began, capping the loop
			// at about 28 frames per second.
			do {
				Thread.yield();
			} while (System.currentTimeMillis() < this.lastTime + 35L);
		}
	}

	private void drawFinger(Graphics graphics) {
		if (fingerImage == null) {
			try {
				fingerImage = Image
						.createImage("/finger.png");
			} catch (Exception e) {
				System.out.println("1");
			}
		}
		// The marker is drawn only once the current scene's flag reaches 10. Anchor 36
		// (BOTTOM|LEFT) places it above the target's point, shifted from map to screen coordinates
		// by the camera.
		if (!scriptRunning && flags[mode] >= 10) {
			graphics.drawImage(fingerImage,
					effectSprites[eventIndex].x - cameraX,
					effectSprites[eventIndex].y - cameraY,
					36);
		}
	}

	/**
	 * Signs are dropped. Example: x = 37 gives tileX 2 and offsetX -5, so objects are drawn from
	 * the tile-aligned origin 32.
	 */
	private void setCameraOffset(int x, int y) {
		cameraX = Math.abs(x);
		cameraY = Math.abs(y);
		int i = cameraX / 16;
		int j = cameraY / 16;
		this.camera.tileX = i;
		this.camera.tileY = j;
		this.offsetX = (-cameraX % 16);
		this.offsetY2 = (-cameraY % 16);
		this.camera.draw(0, this.bufferGraphics);
		drawMapObjects(cameraX + this.offsetX, cameraY + this.offsetY2,
				false, true, this.bufferGraphics);
	}

	private void loadMap() {
		int i;
		this.scriptLine = 0;

		// Clears 10 effect slots and 110 markers, so a scene may hold at most 10 NPCs plus objects
		// and 110 portals plus triggers.
		for (i = 0; i < 10; ++i) {
			if (this.effectSprites[i] != null) {
				this.effectSprites[i] = null;
			}
		}

		for (i = 0; i < 110; ++i) {
			this.markers[i] = null;
		}
		System.gc();
		// Music restarts only with sound on and when this scene's flag is still 0.
		if (soundOn == 0 && flags[mode] == 0) {
			soundPlayer.stop();
			soundPlayer.load(assets.musicPath);
			soundPlayer.play();
		}

		// Portals occupy the first portalCount slots and triggers follow. handleTriggers relies on
		// this order.
		for (i = 0; i < assets.portalCount + assets.triggerCount; ++i) {
			this.markers[i] = new Marker(
					(byte) assets.markerData[i][0],
					assets.markerData[i][1],
					assets.markerData[i][2],
					assets.markerData[i][3], assets.markerData[i][4]);
		}

		byte npcCreated = 0;
		for (i = 0; i < assets.npcCount; ++i) {
			boolean flag = assets.npcFlags[i] != 0;
			// Once attributeFlags[mode] is set for this scene, NPCs named "障碍" are not recreated.
			if (!attributeFlags[mode]
					|| !assets.npcNames[i].equals("障碍")) {
				this.effectSprites[npcCreated] = new Effect(this,
						assets.npcImagePaths[i],
						assets.npcNames[i],
						(byte) assets.npcData[i][2],
						(byte) assets.npcData[i][3], this.random,
						assets.npcData[i][0],
						assets.npcData[i][1], flag,
						assets.npcScripts[i]);
				++npcCreated;
			}
		}

		for (i = 0; i < this.assets.objectCount; ++i) {
			boolean flag = this.assets.objectFlags[i] != 0;
			// Objects go directly after the NPCs actually created, so skipped obstacles leave no
			// gaps.
			this.effectSprites[i + npcCreated] = new Effect(this,
					this.assets.objectImagePaths[i],
					this.assets.objectNames[i],
					(byte) this.assets.objectData[i][2],
					(byte) this.assets.objectData[i][3], this.random,
					this.assets.objectData[i][0],
					this.assets.objectData[i][1], flag,
					this.assets.objectScripts[i]);
		}
		// The first effect whose name matches becomes eventIndex. Without a match, eventIndex keeps
		// its old value.
		if (this.assets.targetName != null) {
			for (i = 0; i < this.effectSprites.length; ++i) {
				if (this.effectSprites[i] != null && this.effectSprites[i].name.equals(this.assets.targetName)) {
					this.eventIndex = (byte) i;
					break;
				}
			}
		}

		this.message = this.assets.sceneTitle;
		this.backgroundImage = null;
		try {
			this.backgroundImage = Image
					.createImage(this.assets.tilesetPath);
		} catch (IOException e) {
			System.out.println("场景图加载出错");
		}

		short mapW = this.assets.mapWidth;
		short mapH = this.assets.mapHeight;
		byte[][] tiles = this.assets.tiles;
		cameraX = 0;
		cameraY = 0;
		this.camera = new Camera(mapW,
				mapH, this.backgroundImage, tiles);
		// Only the Camera keeps the background image after this.
		this.backgroundImage = null;
		short[][] heroPositions = this.assets.heroPositions;
		// Expects no more hero positions than partySize.
		for (i = 0; i < heroPositions.length; ++i) {
			this.heroes[i].sprite.setPosition(heroPositions[i][0],
					heroPositions[i][1]);
		}

		// The camera is zeroed above, then moved to the scene's start offset, and the first frame
		// is drawn into the buffer.
		this.setCameraOffset(
				this.assets.cameraStart[0],
				this.assets.cameraStart[1]);
		this.slideBarOpen = true;
	}

	/**
	 * When flags[7] is -1 and a "兔肉" slot has itemGrid[i][19] of at least 3, the quest advances to
	 * stage 13 with "拉姆" as the target.
	 */
	final void checkQuestItem() {
		if (flags[7] == -1) {
			for (int i = 0; i < 25; i++) {
				if (bag.itemNames[i] != null
						&& bag.itemNames[i].equals("兔肉")
						&& bag.itemGrid[i][19] >= 3) {
					// Inside scene 7 the stage-13 script section is loaded at once. Elsewhere only
					// the flag and target name are set.
					if (mode == 7) {
						this.assets.targetName = "拉姆";
						flags[mode] = 13;
						for (int j = 0; j < this.effectSprites.length; j++) {
							if ((this.effectSprites[j] != null) && (this.effectSprites[j].name
									.equals(this.assets.targetName))) {
								this.eventIndex = (byte) j;
								break;
							}
						}
						this.scriptLine = 0;
						String section = DamageCalc.extract(
								this.assets.scriptText, "S"
										+ flags[mode] + "H", "S"
										+ flags[mode] + "E", 0);
						// The section has the form "CE=n:" followed by n bracketed lines. For
						// example, "CE=2:[a][b]" gives lines a and b. Without "CE" the previous
						// lines stay, but scriptLine is still reset.
						if (section.indexOf("CE") != -1) {
							this.assets.scriptLength = Integer.parseInt(DamageCalc
									.extract(section, "CE=", ":", 0));
							this.assets.scriptLines = new String[this.assets.scriptLength];
							int position = 0;
							for (int j = 0; j < this.assets.scriptLength; j++) {
								this.assets.scriptLines[j] = DamageCalc
										.extract(section, "[", "]", position);
								// Moves the search past the closing bracket so the next extract
								// finds the following line.
								position = section.indexOf("]", position) + 1;
							}
						}
						return;
					}
					this.assets.targetName = "拉姆";
					flags[7] = 13;
				}
			}
		}
	}

	/**
	 * Checks the lead hero against every marker. Portals use their full rectangle. Triggers use
	 * only the lower half, shortened by 2 pixels.
	 */
	private void handleTriggers(Graphics g) {
		for (int i = 0; i < 110; i++) {
			if ((this.markers[i] != null) && (((i >= assets.portalCount) && (this.heroes[0]
					.intersects(
							this.markers[i].x - cameraX, this.markers[i].y + this.markers[i].height / 2 - cameraY, this.markers[i].width,
							this.markers[i].height / 2 - 2))) || ((i < assets.portalCount) && (this.heroes[0]
									.intersects(
											this.markers[i].x - cameraX, this.markers[i].y - cameraY, this.markers[i].width,
											this.markers[i].height))))) {
				// Target -1 only applies the pending move and changes no scene.
				if (this.markers[i].target == -1) {
					this.applyPendingMove();
				} else if (this.markers[i].target >= 0 && this.scriptLine + 1 >= this.assets.scriptLength) {
					int heroX = -1;
					int heroY = 0;
					int camX = 0;
					int camY = 0;
					if (this.assets.exitTargets[i] != null) {
						heroX = this.assets.exitHeroX[i];
						heroY = this.assets.exitHeroY[i];
						camX = this.assets.exitCameraX[i];
						camY = this.assets.exitCameraY[i];
					}
					this.applyPendingMove();
					mode = this.markers[i].target;
					this.assets.load();
					this.loadMap();
					// Exit coordinates are applied after loadMap so they override its default hero
					// positions and camera start.
					if (heroX != -1) {
						this.heroes[0].sprite.setPosition(heroX, heroY);
						this.setCameraOffset(camX, camY);
					}
					this.runScript();
				}
			}
		}
	}



    /**
     * Advances one step at a time and repaints synchronously, so the bar visibly fills. A lower
     * target leaves progress unchanged. Reaching 100 resets it to 0 for the next load.
     */
    private void setLoadProgress(int i) {
        while(loadProgress<i) {
            loadProgress++;
            repaint();
            serviceRepaints();
        }
        if(i==100) {
            loadProgress=0;
        }
    }

   private void clearLoadingImages() {//释放资源
	   loadingBar=null;
	   shellImage=null;
    }

    //读进度图片
    private void drawLoadingScreen(Graphics graphics) {
        try{
            if(loadingBar==null)
                this.loadingBar=Image.createImage("/loading.png");
           if(shellImage==null)
               this.shellImage=Image.createImage("/shell.png");
        }catch(IOException e){
            System.out.println("loading error");
        }
        graphics.setColor(0xffffff);
        // Clip width scales with progress: 50% on a 240 px screen shows 120 px of the bar.
        graphics.setClip(0,screenHeight-19,loadProgress*screenWidth/100,14);
        graphics.drawImage(loadingBar,0,screenHeight-14-5,0);
        // The clip is reset so the shell image is drawn whole.
        graphics.setClip(0,0,screenWidth,screenHeight);
        graphics.drawImage(shellImage,0,screenHeight-24,0);
    }

    //绘制对话框边框
    private void drawDialogFrame(int left, int top, int width, int height, Graphics graphics){
        graphics.setColor(0xfef749);
        graphics.fillRect(left+1,top+1,59,1);
        graphics.fillRect(left+1,top+20+4,59,1);
        if(frameImage==null){
            try{
                frameImage=Image.createImage("/sys/part1.png");
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        // One corner image serves all four corners through MIDP transforms (none, mirror, rot90,
        // mirror-rot270).
        graphics.drawRegion(frameImage,0,0,frameImage.getWidth(),frameImage.getHeight(),0,left+60-1,top-3,0);
        graphics.drawRegion(frameImage,0,0,frameImage.getWidth(),frameImage.getHeight(),2,left-7,top-3,0);
        graphics.drawRegion(frameImage,0,0,frameImage.getWidth(),frameImage.getHeight(),5,left+60-1,top+20-7,0);
        graphics.drawRegion(frameImage,0,0,frameImage.getWidth(),frameImage.getHeight(),4,left-7,top+20-7,0);
        graphics.setColor(0x234c65);
        // The fill is drawn last but spans top+2..top+23, so the lines at top+1 and top+24 stay
        // visible.
        graphics.fillRect(left-2,top+2,72,22);
    }

    private void setHighlightColor(int i, Graphics graphics){//选中项用高亮色
        if(i==selectedIndex){
            graphics.setColor(0xffd605);
        }else {
            graphics.setColor(0xffffff);
        }
    }

    private void drawTextScroll(Graphics graphics){
        int charsPerRow = screenWidth/lineHeight;//支持的每行大小
        char[] chars=storyText.toCharArray();
        int rowCount = (chars.length/ charsPerRow)+1;//行的大小
        int textHeight = rowCount*(lineHeight +5);//文本总长度
        graphics.setColor(0);//黑底
        graphics.fillRect(0,0,screenWidth,screenHeight);
        graphics.setColor(0xffffff);
        for(int i=0;i<rowCount;i++)//绘制文本
            for (int col=0;col<charsPerRow;col++) {
                // Character k sits at column col of row i. With 15 per row, row 2 column 3 is k=33.
                // Rows are lineHeight+5 apart.
                int k = col +i* charsPerRow;
                if(k<chars.length)
                    graphics.drawChar(chars[k],col * lineHeight,i*(lineHeight +5)+bottomY,0);
            }
        if(insertImage==null){
            try {
                insertImage=Image.createImage("/sys/insert.png");
            }catch (IOException ex){
                System.out.println("insert err");
            }
        }
        graphics.drawImage(insertImage,0,0,0);
        // Text rises textSpeed px per frame. Once it has scrolled past, bottomY returns to
        // screenHeight for the next run and phase returns to 0.
        bottomY -= textSpeed;
        if (bottomY <= -textHeight + insertImage.getHeight() +30){
            insertImage=null;
            bottomY=screenHeight;
            phase=0;
        }
    }

    //提示条
    private void drawSlideBar(Graphics graphics){
        int inset=2;
        int boxTop = screenHeight/2- lineHeight -10;//框体顶部坐标
        int maxLength=screenWidth-40;//最大的长度
        int barHeight= lineHeight +inset*6;//框体的相对的高度
        //动画
        if (slideBarOpen){//展开提示条
            // The bar grows and shrinks 14 px per frame, clamped to 0..maxLength.
            if (slideWidth<maxLength)
                slideWidth+=14;
            if(slideWidth>maxLength)
                slideWidth=maxLength;

            // The timer counts from the first opening frame, so growth frames count toward the 40.
            slideTimer++;
            if (slideTimer>=40) {
                slideTimer=0;//显示40帧后收起
                slideBarOpen=false;
            }
        }else {
            if (slideWidth>0)
                slideWidth-=14;
            if (slideWidth<0) {
                slideWidth=0;
                // The turn advances only on the frame the width drops below zero and is clamped.
                // This happens only while a script is running.
                if(scriptRunning && !(message.equals(assets.sceneTitle)))
                    advanceTurn();
            }

        }
        if(slideCornerImage==null){
            try{
                slideCornerImage=Image.createImage("/corner.png");
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        if(slideWidth!=0){
            graphics.setColor(0xD5AB6E);
            graphics.fillRect(20+inset+1,boxTop+inset+1,slideWidth-inset,barHeight);
            graphics.setColor(0);
            graphics.drawRect(20+inset,boxTop,slideWidth-inset,barHeight+3);
            graphics.drawRect(20,boxTop+inset,slideWidth+inset+1,barHeight-1);
            graphics.setColor(0xffbc2d);
            graphics.fillRect(20+1,boxTop+1,slideWidth+inset,barHeight);
            graphics.setColor(0x904a28);
            graphics.drawRect(20+2,boxTop+inset,slideWidth-inset+1,barHeight-inset+1);
            // Corners use a 4x4 region with transforms none, mirror, mirror-rot180 and rot180.
            graphics.drawRegion(slideCornerImage,0,0,4,4,0,20,boxTop,0);
            graphics.drawRegion(slideCornerImage,0,0,4,4,2,20+slideWidth,boxTop,0);
            graphics.drawRegion(slideCornerImage,0,0,4,4,1,20,boxTop+barHeight,0);
            graphics.drawRegion(slideCornerImage,0,0,4,4,3,20+slideWidth,boxTop+barHeight,0);
        }
        // Text is drawn only once the bar is fully open.
        if(slideWidth>=maxLength){
            graphics.setColor(0x904a28);
            graphics.drawString(message, screenWidth /2,boxTop+barHeight/2-lineHeight/2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    //场景特效
    private void drawSceneEffect(Graphics graphics){
        switch (mode){
            case 4:
                if(infernoImage==null)
                    try {
                        infernoImage=Image.createImage("/spell/inferno.png");
                    }catch (IOException ex){
                        System.out.println("场景效果图加载错误");
                    }
                // Moves 3 per frame. Wrapping to -50 leaves about 17 hidden frames before it shows
                // again, since only positive values are drawn. Parity of the counter alternates
                // the 16 px source frame.
                infernoY +=3;
                if(infernoY>=100)//超过100后从-50重新开始，留出间隔
                    infernoY=-50;
                if(infernoY>0)
                    graphics.drawRegion(infernoImage, 16*(infernoY %2),0,16,60,2,120-cameraX,60-cameraY+infernoY,0);
                break;
            default:
                break;
        }
    }

    //绘制人物
    private void drawActors(Graphics graphics){
        for (int i=0;i<10;i++) {
            if(effectSprites[i]!=null){
                // Sprites are drawn only when their rectangle, inset 2 px per side with a further
                // 12 px off the height and in screen coordinates, passes heroes[0].intersects.
                if(heroes[0].intersects(2+ effectSprites[i].x-cameraX, effectSprites[i].y-cameraY, effectSprites[i].width-2*2, effectSprites[i].height-12-2*2)){
                    effectSprites[i].draw(graphics,cameraX,cameraY);
                }
            }
        }
    }

    //运行剧本
    private void runScript(){
        // The script runs only while scriptRunning is true and scriptLine is in range; on the last
        // line the scene's flag is reset to 0 and scriptRunning is cleared before that line runs, so
        // the last command still runs once.
        if(scriptLine <assets.scriptLength&&scriptRunning){
            if (scriptLine ==assets.scriptLength-1&&scriptRunning) {
                flags[mode]=0;
                scriptRunning=false;
            }
                //移动地图人物
            if((assets.scriptLines[scriptLine].indexOf("MOV"))!=-1){
                // Commands are matched by substring in this fixed order, so a line is handled by
                // the first keyword it contains anywhere. Dialogue text that contains "MOV" is
                // treated as a move.
                short x=Short.parseShort(DamageCalc.extract(assets.scriptLines[scriptLine],"x=",",",0));
                short y=Short.parseShort(DamageCalc.extract(assets.scriptLines[scriptLine],"y=",")",0));
                String name=DamageCalc.extract(assets.scriptLines[scriptLine],"(",",",0);
                for(int i=0;i<10;i++)
                    if(effectSprites[i]!=null&&effectSprites[i].name.equals(name)){
                        effectSprites[i].moving=true;
                        effectSprites[i].targetX=x;
                        effectSprites[i].targetY=y;
                        break;
                    }
                for(int i=0;i<partySize;i++){//移动
                    if(heroes[i].roleName.equals(name)){
                        heroes[i].moving=true;
                        heroes[i].targetX=x;
                        heroes[i].targetY=y;
                        heroes[i].offsetX=0;
                        heroes[i].offsetY=0;
                        break;
                    }
                }
                //显示对话
            }else if((assets.scriptLines[scriptLine].indexOf("DIA"))!=-1){
                String text=DamageCalc.extract(assets.scriptLines[scriptLine],",",")",0);
                byte index=Byte.parseByte(DamageCalc.extract(assets.scriptLines[scriptLine],"(",",",0));
                headImage=null;
                if(index>=0){
                    try {
                        headImage= Image.createImage("/head/h"+index+".png");
                    }catch (IOException ex){
                        System.out.println("img_head load error");
                    }
                }else {
                    // A negative index names a map sprite instead of a portrait; -1 uses slot 0.
                    // The previous portrait is cleared first so it does not linger.
                    speakerName=effectSprites[Math.abs(index)-1].name;
                }
                dialog.active=true;
                dialog.index=0;
                dialog.lines[0]=text;
                dialog.start();
                //改变人物表情
            }else if((assets.scriptLines[scriptLine].indexOf("EXP"))!=-1){
                // An unmatched expression keeps mood at 0.
                String name=DamageCalc.extract(assets.scriptLines[scriptLine],"(",",",0);
                int mood=0;
                if(assets.scriptLines[scriptLine].indexOf("开心")!=-1)
                    mood=0;
                else if(assets.scriptLines[scriptLine].indexOf("奇怪")!=-1)
                    mood=1;
                else if(assets.scriptLines[scriptLine].indexOf("无语")!=-1)
                    mood=2;
                else if(assets.scriptLines[scriptLine].indexOf("生气")!=-1)
                    mood=3;
                else if(assets.scriptLines[scriptLine].indexOf("冒汗")!=-1)
                    mood=4;
                for(int i=0;i<10;i++)
                    if(effectSprites[i]!=null&&effectSprites[i].name.equals(name)){
                        effectSprites[i].expression=(byte)mood;
                        effectSprites[i].showExpression=true;
                        break;
                    }
                for(int i=0;i<partySize;i++){//英雄表情
                    if(heroes[i].roleName.equals(name)){
                        heroes[i].expression=(byte)mood;
                        heroes[i].showExpression=true;
                        break;
                    }
                }
            }else if((assets.scriptLines[scriptLine].indexOf("CAM"))!=-1){
                // Sets a target only. cameraMoving drives the motion and the turn is not advanced
                // here.
                short cx=Short.parseShort(DamageCalc.extract(assets.scriptLines[scriptLine],"(",",",0));
                short cy=Short.parseShort(DamageCalc.extract(assets.scriptLines[scriptLine],",",")",0));
                cameraTargetX=cx;cameraTargetY=cy;
                cameraMoving=true;
                //镜头直接定位
            }else if((assets.scriptLines[scriptLine].indexOf("COM"))!=-1){
                    // Camera tile and sub-tile offset: cameraX=37 gives tile 2 and offsetX=-5. The
                    // map is redrawn into the buffer at once, before the turn advances.
                    int x=Integer.parseInt(DamageCalc.extract(assets.scriptLines[scriptLine],"(",",",0));
                    int y=Integer.parseInt(DamageCalc.extract(assets.scriptLines[scriptLine],",",")",0));
                    cameraX=Math.abs(x); cameraY=Math.abs(y);
                    int indexX=cameraX/16;
                    int indexY=cameraY/16;
                    camera.tileX=indexX; camera.tileY=indexY;
                    offsetX=-cameraX%16; offsetY2=-cameraY%16;
                    camera.draw(0,bufferGraphics);
                    drawMapObjects(cameraX+offsetX,cameraY+offsetY2,false,true,bufferGraphics);
                    advanceTurn();
					//英雄的动作（改变朝向）
            }else  if((assets.scriptLines[scriptLine].indexOf("ACT"))!=-1){
                // Every match calls advanceTurn, so a name shared by a hero and a sprite, or by
                // several sprites, advances more than once.
                String name=DamageCalc.extract(assets.scriptLines[scriptLine],"(",",",0);
                String act=DamageCalc.extract(assets.scriptLines[scriptLine],",",")",0);
                for(int i=0;i<partySize;i++)
                    if(heroes[i].roleName.equals(name)){
                        walkDir =0;
                        if(act.equals("LS"))//左
                            heroes[i].sprite.setAction(heroes[i].standLeft);
                        else if(act.equals("RS"))//右
                            heroes[i].sprite.setAction(heroes[i].standRight);
                        else if(act.equals("US"))//上
                            heroes[i].sprite.setAction(heroes[i].standUp);
                        else if(act.equals("DS"))
                            heroes[i].sprite.setAction(heroes[i].standDown);
                        advanceTurn();
                        break;
                    }
				for(int i=0;i<10;i++){//人物变形，恢复原状
					if(effectSprites[i]!=null) {
						if (effectSprites[i].name.equals(name) && act.equals("TRANS")) {
							effectSprites[i].state=2;
							advanceTurn();
						}else if(effectSprites[i].name.equals(name)&&act.equals("BACK")) {
							effectSprites[i].state=0;
							advanceTurn();
						}
					}
				}
                //特效
            }else if((assets.scriptLines[scriptLine].indexOf("EFF"))!=-1){
                // Every key ends at ",", except 播放时间, which ends at ")". 播放时间 must therefore come
                // last.
                animSheet=null;
                try {
                    animSheet=Image.createImage(DamageCalc.extract(assets.scriptLines[scriptLine],"图片地址=",",",0));
                }catch (IOException ex){
                    System.out.println("效果图加载出错");
                }
                effectFrameWidth=Short.parseShort(DamageCalc.extract(assets.scriptLines[scriptLine],"单帧宽度=",",",0));
                effectFrameHeight=Short.parseShort(DamageCalc.extract(assets.scriptLines[scriptLine],"单帧高度=",",",0));
                effectFrameCount=Short.parseShort(DamageCalc.extract(assets.scriptLines[scriptLine],"帧数=",",",0));
                effectSpeed=Short.parseShort(DamageCalc.extract(assets.scriptLines[scriptLine],"帧速=",",",0));
                drawX=Short.parseShort(DamageCalc.extract(assets.scriptLines[scriptLine],"起始横坐标=",",",0));
                drawY=Short.parseShort(DamageCalc.extract(assets.scriptLines[scriptLine],"起始纵坐标=",",",0));
                animFramesLeft=Short.parseShort(DamageCalc.extract(assets.scriptLines[scriptLine],"播放时间=",")",0));
                //场景更换
            }else if((assets.scriptLines[scriptLine].indexOf("SCE"))!=-1){
                // The old scene's flag is reset before mode changes. The recursive call runs the
                // new scene's first line at once.
                flags[mode]=0;
                mode=Byte.parseByte(DamageCalc.extract(assets.scriptLines[scriptLine],"(",")",0));
				assets.load();
                loadMap();
                runScript();
                //进入战斗
            }else if((assets.scriptLines[scriptLine].indexOf("BAT"))!=-1){
                // soundOn==0 means music is on. The battle track loops forever.
                String name=DamageCalc.extract(assets.scriptLines[scriptLine],"Name=",",",0);
                byte url=Byte.parseByte(DamageCalc.extract(assets.scriptLines[scriptLine],"Url=",",",0));
                byte level=Byte.parseByte(DamageCalc.extract(assets.scriptLines[scriptLine],"Level=",")",0));
                needsRedraw=true;
                phase=1;//战斗
				if(soundOn==0) {//音乐不关闭
					soundPlayer.stop();
	                soundPlayer.load("/sound/bat.mid");
	                soundPlayer.setLoopCount(-1);
	                soundPlayer.play();
				}
				battleData.loadStage(assets.level);
                short totalWeight=battleData.totalWeight();
                enemyCount=3;//敌人数目
                for(int i=0;i<enemyCount;i++){
                    // Pool entries are 1-based ids, hence the -1. The remainder lies strictly
                    // between -totalWeight and totalWeight, so the index is always in range even
                    // for Integer.MIN_VALUE.
                    short enemyKind=(short) (battleData.weights[Math.abs(random.nextInt() % totalWeight)] - 1);//随机数值
                    enemies[i]=new Enemy();
                    String str=battleData.names[enemyKind];//姓名
                    short imgId=battleData.stats[enemyKind][5];
                    short enemyLevel=battleData.stats[enemyKind][0];//等级
                    // Slot 1 is the scripted enemy. Name, image and level are replaced, but its
                    // other stats still come from the random pick.
                    if(i==1){//指定的
                        str=name;
                        imgId=url;
                        enemyLevel=level;
                    }
                    enemies[i].setup(str, enemyLevel,battleData.stats[enemyKind][1],battleData.stats[enemyKind][2],battleData.stats[enemyKind][3],battleData.stats[enemyKind][4],imgId,random);
                    try{
                        if(enemies[i].image==null)
                            enemies[i].image=Image.createImage("/h/"+enemies[i].imageName+".png");
                    }catch (Exception ex){
                        System.out.println("h error");
                    }
                    int bottomMargin=Device.screenType==0?60:110;
                    enemies[i].posX=screenWidth/5-enemies[i].image.getWidth()/4;
                    // Rows are stacked 30 px apart from the bottom. With bottomMargin=60: i=0 sits 150 px
                    // up, i=1 sits 120 px up, i=2 sits 90 px up, each centred on its image.
                    enemies[i].posY=screenHeight-bottomMargin-(4-(i+1))*30-enemies[i].image.getHeight()/2;
                }
            }else if((assets.scriptLines[scriptLine].indexOf("VIS"))!=-1){
                visTargetName=DamageCalc.extract(assets.scriptLines[scriptLine],"(",",",0);
                visMode=DamageCalc.extract(assets.scriptLines[scriptLine],",",")",0);
                visActive=true;
                //切换人物图片
            }else if((assets.scriptLines[scriptLine].indexOf("ROL"))!=-1){
                // Only heroes[0]'s scene image changes. A value outside 0..2 keeps the current
                // image.
                roleIndex=Byte.parseByte(DamageCalc.extract(assets.scriptLines[scriptLine],"(",")",0));
                    loadSceneImage();

				advanceTurn();
			}else if((assets.scriptLines[scriptLine].indexOf("POS"))!=-1){//设置位置
				String name=DamageCalc.extract(assets.scriptLines[scriptLine],"(","=",0);
				short x=Short.parseShort(DamageCalc.extract(assets.scriptLines[scriptLine],"=",",",0));
				short y=Short.parseShort(DamageCalc.extract(assets.scriptLines[scriptLine],",",")",0));
				for(int i=0;i<partySize;i++){
					if(name.equals(heroes[i].roleName)) {
						heroes[i].sprite.setPosition(x,y);
						break;
					}
				}
                for(int i=0;i<10;i++){
                    if(effectSprites[i]!=null&&name.equals(effectSprites[i].name)){
                        effectSprites[i].x=x;
                        effectSprites[i].y=y;
                    }
                }
				advanceTurn();
                //获得金币或道具
            }else if((assets.scriptLines[scriptLine].indexOf("GET"))!=-1){
                // GET and BOX do not advance the turn here. The slide bar advances it once it has
                // closed, unless the message is the scene title.
                String type=DamageCalc.extract(assets.scriptLines[scriptLine],"(",",",0);
                String value=DamageCalc.extract(assets.scriptLines[scriptLine],",",")",0);
                if(type.equals("money")){
                    bag.gold+=Short.parseShort(value);
                    message="获得金币"+value;
                    slideBarOpen=true;
                }else if(type.equals("item")){
                    // Layout: arg[0..13] take stats[1..14], arg[14..15] take stats[15..16],
                    // arg[20] takes stats[0], and arg[21] takes stats[17]. arg[16..19] stay 0.
                    short arg[]=new short[22];
                    short itemIndex=(short) findItemIndex(value);
                    for (short j1=0; j1 <=13; j1++)
                        arg[j1]=itemTable.stats[itemIndex][j1+1];
                    arg[14]=itemTable.stats[itemIndex][15];
                    arg[15]=itemTable.stats[itemIndex][16];
                    arg[21]=itemTable.stats[itemIndex][17];
                    arg[20]=itemTable.stats[itemIndex][0];
                    bag.addItem(value,itemTable.names[itemIndex][1],arg,(short)1);
                    System.out.println("item");
                    message="获得"+value;
                    slideBarOpen=true;
                }
				//修改脚本事件的状态
			}else if((assets.scriptLines[scriptLine].indexOf("EVE"))!=-1){//修改脚本事件的状态
				// flagIndex selects any scene's flag, not only the current one.
				byte flagIndex=Byte.parseByte(DamageCalc.extract(assets.scriptLines[scriptLine],"(","=",0));
				byte value=Byte.parseByte(DamageCalc.extract(assets.scriptLines[scriptLine],"=",")",0));
				flags[flagIndex]=value;
				advanceTurn();
			}else if((assets.scriptLines[scriptLine].indexOf("MAN"))!=-1){
				assets.targetName=DamageCalc.extract(assets.scriptLines[scriptLine],"(",")",0);
				advanceTurn();
			}else if((assets.scriptLines[scriptLine].indexOf("BOX"))!=-1){
				message=DamageCalc.extract(assets.scriptLines[scriptLine],"(",")",0);
				slideBarOpen=true;
			}else if((assets.scriptLines[scriptLine].indexOf("SPA"))!=-1){
				byte dx=Byte.parseByte(DamageCalc.extract(assets.scriptLines[scriptLine],"(",")",0));
				attributeFlags[dx]=true;
				advanceTurn();
			}else if((assets.scriptLines[scriptLine].indexOf("SHK"))!=-1){//震动屏幕
				short time=Short.parseShort(DamageCalc.extract(assets.scriptLines[scriptLine],"(",")",0));
                shaking=true;shakeAmount=time;
				//黑屏
			}else if((assets.scriptLines[scriptLine].indexOf("BLA"))!=-1){
				// Any nonzero value turns the blackout on.
				byte bac=Byte.parseByte(DamageCalc.extract(assets.scriptLines[scriptLine],"(",")",0));
                blackout = bac != 0;
				advanceTurn();
			}else if((assets.scriptLines[scriptLine].indexOf("LEV"))!=-1){//等级变化
				byte lev=Byte.parseByte(DamageCalc.extract(assets.scriptLines[scriptLine],"(",")",0));
				assets.level=lev;
				advanceTurn();
            }else if((assets.scriptLines[scriptLine].indexOf("END"))!=-1){
				phase=4;//修改阶段
				advanceTurn();
			}else if((assets.scriptLines[scriptLine].indexOf("MUS"))!=-1){
				if(soundOn==0) {
					String nextSong="/sound/"+DamageCalc.extract(assets.scriptLines[scriptLine],"(",")",0) + ".mid";
					soundPlayer.stop();
					soundPlayer.load(nextSong);
					soundPlayer.play();
				}
				advanceTurn();
			}else if((assets.scriptLines[scriptLine].indexOf("PLOT"))!=-1){
				assets.targetName=DamageCalc.extract(assets.scriptLines[scriptLine],"man=",",",0);
				flags[mode]=Byte.parseByte(DamageCalc.extract(assets.scriptLines[scriptLine],"plot=",")",0));
				//查找事件人物
                for(int i=0;i<effectSprites.length;i++){
                    if (effectSprites[i] != null && effectSprites[i].name.equals(assets.targetName)){
                        System.out.println("找到eventManID="+ eventIndex);
                        eventIndex =(byte) i;
                        break;
                    }
                }scriptLine=0;
				// A plot's script is the block between "S<plot>H" and "S<plot>E"; plot 2 reads
				// from "S2H" to "S2E". The block needs "CE=<count>:" followed by count bracketed
				// lines. Without "CE" the old lines stay but scriptLine is already 0.
				String plotBlock=DamageCalc.extract(assets.scriptText,"S"+flags[mode]+"H","S"+flags[mode]+"E",0);
				if(plotBlock.indexOf("CE")!=-1){
					assets.scriptLength=Integer.parseInt(DamageCalc.extract(plotBlock,"CE=",":",0));
					assets.scriptLines=new String[assets.scriptLength];
					int searchFrom=0;
					for(int i=0;i<assets.scriptLength;i++){
						assets.scriptLines[i]=DamageCalc.extract(plotBlock,"[","]",searchFrom);
						// Each search starts just past the previous "]", so lines are read in
						// order and none is read twice.
						searchFrom = plotBlock.indexOf("]", searchFrom) + 1;//顺序继续
					}
				}
			}
		}
	}


private void drawVisibilityEffect(Graphics g) {
      if(this.visImage == null) {
         try {
            this.visImage = Image.createImage("/vis.png");
         } catch (IOException e) {
            System.out.println("imgVis load error");
         }
      }

      // on the first frame, find whether the key names a hero (1) or an effect sprite (2)
      if(this.visTick == 0) {
         // The effect-sprite search runs after this one, so a key matching both a hero and a
         // sprite ends up targeting the sprite. If nothing matches, visTargetSide and visTargetIndex
         // keep their previous values.
         for(int i = 0; i < partySize; ++i) {
            if(this.visTargetName.equals(this.heroes[i].roleName)) {
               this.visTargetSide = 1;
               this.visTargetIndex = (byte)i;
               break;
            }
         }

         for(int i = 0; i < 10; ++i) {
            if(this.effectSprites[i] != null && this.visTargetName.equals(this.effectSprites[i].name)) {
               this.visTargetSide = 2;
               this.visTargetIndex = (byte)i;
               break;
            }
         }
      }

      // Incremented before the phase checks, so the first frame is tick 1. Ticks 1-4 and 10-14
      // draw the low frame, 5-9 draw the raised frame, and tick 15 finishes the effect.
      ++this.visTick;
      if(this.visTargetSide == 2) {
         // width/2 - 3 roughly centres the 7-pixel-wide frame. For example, width 20 gives x + 7,
         // so the frame covers x+7 to x+14.
         int x = this.effectSprites[this.visTargetIndex].x + this.effectSprites[this.visTargetIndex].width / 2 - 3 - cameraX;
         int y = this.effectSprites[this.visTargetIndex].y + this.effectSprites[this.visTargetIndex].height - 12 - cameraY;
         if(this.visMode.equals("消失")) {
            this.effectSprites[this.visTargetIndex].visible = false;
         }

         if(this.visTick < 5) {
            g.drawRegion(this.visImage, 0, 0, 7, 12, 0, x, y - 12, 0);
            g.setClip(x, y, 7, 12);
            g.drawRegion(this.visImage, 0, 0, 7, 12, 2, x - 7, y, 0);
            // Restore the full-screen clip so later drawing this frame is not cut to the 7x12 box.
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
         }
         if(this.visTick < 10) {
            g.drawRegion(this.visImage, 7, 0, 7, 12, 0, x, y - 30, 0);
            return;
         }
         if(this.visTick < 15) {
            g.drawRegion(this.visImage, 0, 0, 7, 12, 0, x, y - 12, 0);
            g.setClip(x, y, 7, 12);
            g.drawRegion(this.visImage, 0, 0, 7, 12, 2, x - 7, y, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
         }
         if(this.visMode.equals("出现")) {
            this.effectSprites[this.visTargetIndex].visible = true;
         } else if(this.visMode.equals("消失")) {
            this.effectSprites[this.visTargetIndex].visible = false;
         }

         // Clear the state before advanceTurn, because the next script line may start another
         // effect.
         this.visTick = 0;
         this.visActive = false;
         this.advanceTurn();
         return;
      }

      int x = this.heroes[this.visTargetIndex].sprite.getX() + 10 - 3;
      int y = this.heroes[this.visTargetIndex].sprite.getY() + 30 - 12;
      if(this.visMode.equals("消失")) {
         this.heroes[this.visTargetIndex].sprite.setVisible(false);
      }

      if(this.visTick < 5) {
         g.drawRegion(this.visImage, 0, 0, 7, 12, 0, x, y - 12, 0);
         g.setClip(x, y, 7, 12);
         g.drawRegion(this.visImage, 0, 0, 7, 12, 2, x - 7, y, 0);
         g.setClip(0, 0, screenWidth, screenHeight);
         return;
      }
      if(this.visTick < 10) {
         g.drawRegion(this.visImage, 7, 0, 7, 12, 0, x, y - 30, 0);
         return;
      }
      if(this.visTick < 15) {
         g.drawRegion(this.visImage, 0, 0, 7, 12, 0, x, y - 12, 0);
         g.setClip(x, y, 7, 12);
         g.drawRegion(this.visImage, 0, 0, 7, 12, 2, x - 7, y, 0);
         g.setClip(0, 0, screenWidth, screenHeight);
         return;
      }
      if(this.visMode.equals("出现")) {
         this.heroes[this.visTargetIndex].sprite.setVisible(true);
      } else if(this.visMode.equals("消失")) {
         this.heroes[this.visTargetIndex].sprite.setVisible(false);
      }

      this.visTick = 0;
      this.visActive = false;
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

   private void addItemByName(String itemName, int count) {
	   short[] stats = new short[22];
	      short index = (short) this.findItemIndex(itemName);

	      for (int i = 0; i <= 13; ++i) {
	         stats[i] = this.itemTable.stats[index][i + 1];
	      }

	      // Columns 15, 16, 17 and 0 go to slots 14, 15, 21 and 20; slots 16-19 stay 0.
	      stats[14] = this.itemTable.stats[index][15];
	      stats[15] = this.itemTable.stats[index][16];
	      stats[21] = this.itemTable.stats[index][17];
	      stats[20] = this.itemTable.stats[index][0];
	      this.bag.addItem(itemName, this.itemTable.names[index][1], stats, (short) count);
	      
   }

   private int findItemIndex(String itemName) {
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


      // keep the lead hero from walking through visible sprites
      for(int i = 0; i < 10; ++i) {
         // The hit box is inset 2 px on each side and skips the top 12 px. Only heroes[0] is
         // checked.
         if(this.effectSprites[i] != null && this.effectSprites[i].visible && this.heroes[0].intersects(this.effectSprites[i].x + 2 - cameraX, this.effectSprites[i].y + 12 + 2 - cameraY, this.effectSprites[i].width - 4, this.effectSprites[i].height - 12 - 4)) {
            if(this.effectSprites[i].state == 11) {
               this.effectSprites[i].state = 0;
               this.effectSprites[i].move(2, 0);
               // Reset so the hero is not also pushed back below.
               this.lastWalkDir = 0;
            }

            if(this.effectSprites[i].state == 12) {
               this.effectSprites[i].state = 0;
               this.effectSprites[i].move(-2, 0);
               this.lastWalkDir = 0;
            }

            // The hero steps 4 px back opposite its last move: 1 moves down, 2 up, 3 right, 4
            // left.
            switch(this.lastWalkDir) {
            case 1:
               this.heroes[0].sprite.move(0, 4);
               break;
            case 2:
               this.heroes[0].sprite.move(0, -4);
               break;
            case 3:
               this.heroes[0].sprite.move(4, 0);
               break;
            case 4:
               this.heroes[0].sprite.move(-4, 0);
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
            this.heroes[unit].statusTimers[i] = 0;
         }

         this.heroes[unit].battleSprite.setAction(this.heroes[unit].idleFrames);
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
            this.enemies[unit].statusTimers[i] = 0;
         }
         break;
      default:
         break;
      }

   }

   private static int calcBonus(short base, byte factor, short divisor) {
      int scaled = base / 50;
      if(scaled > 50) {
         scaled = 50;
      }

      int product = factor * divisor;
      // Products under 15 become 20, so the factor below is at least 5. A divisor of 0 still
      // reaches the division and throws ArithmeticException.
      if(product < 15) {
         product = 20;
      }

      int bonus = scaled * (product - 15) / divisor / 2;
      // For example, base 1000 gives 20, factor 2 with divisor 10 gives 20, and 20*5/10/2 = 5.
      // Integer division truncates, and the result is capped at 75.
      if(bonus >= 75) {
         bonus = 75;
      }

      return bonus;
   }

   private void drawPanelBody(Graphics g, int rows) {
      this.panelRows = rows;
      g.setColor(44, 26, 14);
      if(this.panelOffset > 0) {
         // Each row is lineHeight + 8 tall; lineHeight 16 with 3 rows gives 72 px. The border
         // lines below are drawn even when width is not positive.
         g.fillRect(this.panelX, this.panelY, this.panelOffset, (lineHeight + 8) * rows);
      }

      g.setColor(44, 26, 14);
      g.fillRect(this.panelX, this.panelY, this.panelOffset, 1);
      g.fillRect(this.panelX, this.panelY + (lineHeight + 8) * rows, this.panelOffset, 1);
   }



    final void drawPanels(Graphics g) {
        // The corner image is loaded on first use; a failed load leaves it null and is tried again
        // next frame.
        if (panelCornerImage == null) {
            try {
                // 边框图片
                panelCornerImage = Image.createImage("/icon/corner.png");
            } catch(IOException e) {
                System.out.println("Image Corner Erroe");
            }
        }

        // 弹窗展开/收起
        if (panelOpen) {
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
            if (menuState == 1  || (menuState == 2 && heroes[activeHero].canAct)) {
                openPanel(30, screenHeight / 5, screenWidth - 60, 3 * (lineHeight + 8));
            }
            if (dialogState == 2 || dialogState == 3) {
                openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
            }
            for (int i = 0; i < partySize; ++i) {
                if (heroPanelFlags[i]) {
                    openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                }
            }
            if (levelUpShown) {
                openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
            }
            if (weaponRenamed) {
                openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
            }
            if (itemMenuState == 1) {
                openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
                // Moving to -1 makes this fire once. In phase 3, -1 then selects the combine
                // prompt in the message switch below.
                itemMenuState = -1;
            }
            if (confirmRow == -1) {
                openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
            }
        }

        // 绘制故事对话框
        if (phase == 1 && (dialogState == 1 || dialogState == 2 || dialogState == 4)) {
            drawPanelBody(g, 1);
        }
        // Text is drawn only once the panel is fully open; while it slides, only the corners show.
        // Row 0 is 返回 and row 1 is the save or load action, with confirmRow picking the
        // highlighted row.
        if (confirmOpen && panelOpen && panelOffset >= panelWidth) {
            drawPanelBody(g, 2);
            for (int i = 0; i < lineHeight + 8; i++) { // 分块绘制
                // Each pass paints one line down from the row top and one line up from the row
                // bottom in the same shade, so the band fills from both edges. Blue is 62 - 2*i,
                // which reaches 0 at i = 31, so this holds only while lineHeight + 8 is at most
                // 32. A taller font gives a negative component, which setColor rejects with an
                // exception.
                g.setColor(89 - (i << 1), 72 - (i << 1), 62 - (i << 1)); // 渐变
                // 从选中区域顶部向下
                g.fillRect(panelX, (panelY + i) + confirmRow * (lineHeight + 8), panelWidth, 1);
                // 从选中区域底部向上
                g.fillRect(panelX, (panelY + (lineHeight + 8) - i) + confirmRow * (lineHeight + 8), panelWidth, 1);
            }
            g.setColor(0xFFFFFF);
            g.drawString("返回", panelX + panelWidth / 2, panelY + 4, Graphics.TOP | Graphics.HCENTER);
            if (bag != null) {
                if (bag.settingsCursor == 0) {
                    // The label depends on whether the chosen slot already holds data: an empty
                    // slot is stored, a filled one overwritten.
                    if (!gameData.hasSave(systemCursor)) {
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
        // confirmRow -1 marks a finished save or load. Phase 14 always reports a load; otherwise
        // settingsCursor 0 means save and 1 means load.
        if (confirmRow == -1 && panelOpen && panelOffset >= panelWidth) {
            drawPanelBody(g, 1);
            g.setColor(0xFFFFFF);
            if (phase == 14) {
                g.drawString("读取完毕", panelX + panelWidth / 2, panelY + 4, Graphics.TOP | Graphics.HCENTER);
            } else if (bag.settingsCursor == 0) {
                if (!gameData.hasSave(systemCursor)) {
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
            drawPanelBody(g, 3);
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
            drawPanelBody(g, 3);
            try {
                for (int i = 0; i < lineHeight + 8; i++) { // 分块绘制
                    g.setColor(89 - (i << 1), 72 - (i << 1), 62 - (i << 1)); // 渐变
                    // 从选中区域顶部向下
                    g.fillRect(panelX, (panelY + i) + skillRow * (lineHeight + 8), panelWidth, 1);
                    // 从选中区域底部向上
                    g.fillRect(panelX, (panelY + (lineHeight + 8) - i) + skillRow * (lineHeight + 8), panelWidth, 1);
                }
                for (int i = 0; i < 3; ++i) {
                    g.setColor(0xFFFDB0);
                    // Slots are indexed by visible row plus the skillScroll scroll, and -1 in skillIds
                    // marks an empty slot. A skill whose skillScopes entry is 1 is drawn in blue
                    // instead of the usual yellow.
                    if (heroes[activeHero].skillIds[i + skillScroll] == -1) {
                        g.drawString("空技能栏" + (i + skillScroll), panelX + panelWidth / 2, panelY + 4 + i * (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
                    } else {
                        if (heroes[activeHero].skillScopes[i + skillScroll] == 1) {
                            g.setColor(58, 158, 217);
                        }
                        g.drawString(heroes[activeHero].skillLabels[i + skillScroll] + heroes[activeHero].skillLevels[i + skillScroll] + "级",
                                panelX + panelWidth / 2, panelY + 4 + i * (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
                    }

                }
            } catch(Exception ex) {
                // An exception anywhere in the listing lands here, leaving the remaining rows
                // undrawn but the rest of the frame intact.
                System.out.println("2222");
            }
        } else if (menuState == 2 && panelOffset >= panelWidth) {
            drawPanelBody(g, 3);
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
            drawPanelBody(g, 4);
            for (int i = 0; i < lineHeight + 8; i++) { // 分块绘制
                g.setColor(89 - (i << 1), 72 - (i << 1), 62 - (i << 1)); // 渐变
                // 从选中区域顶部向下
                g.fillRect(panelX, (panelY + i) + bag.equipListCursor * (lineHeight + 8), panelWidth, 1);
                // 从选中区域底部向上
                g.fillRect(panelX, (panelY + (lineHeight + 8) - i) + bag.equipListCursor * (lineHeight + 8), panelWidth, 1);
            }
            // Four rows are shown here, against three in the other lists, starting at equipListTop;
            // equipListCursor picks the highlighted row.
            for (int i = 0; i < 4; ++i) {
                if (bag.filteredNames[i + bag.equipListTop] != null) {
                    // 按品质设置颜色
                    setRarityColor(bag.filteredGrid[i + bag.equipListTop][21], g);
                    g.drawString(bag.filteredNames[i + bag.equipListTop] + "", panelX + 2, panelY + 4 + i * (lineHeight + 8), 0);
                    g.drawString(bag.filteredGrid[i + bag.equipListTop][19] + "", panelX + panelWidth - 4, panelY + 4 + i * (lineHeight + 8), Graphics.TOP| Graphics.RIGHT);
                } else {
                    g.setColor(0xB6AB97);
                    g.drawString("空位置" + (i + bag.equipListTop), panelX + 2, panelY + 4 + i * (lineHeight + 8), 0);
                }
            }
        }
        if (phase == 3 && bag.tab == 0 && panelOffset >= panelWidth) {
            if (itemMenuState == 1) {
                drawPanelBody(g, 3);
                for (int i = 0; i < lineHeight + 8; i++) { // 分块绘制
                    g.setColor(89 - (i << 1), 72 - (i << 1), 62 - (i << 1)); // 渐变
                    // 从选中区域顶部向下
                    g.fillRect(panelX, (panelY + i) + bag.popupCursor * (lineHeight + 8), panelWidth, 1);
                    // 从选中区域底部向上
                    g.fillRect(panelX, (panelY + (lineHeight + 8) - i) + bag.popupCursor * (lineHeight + 8), panelWidth, 1);
                }
                // 绘制三选项条目
                g.setColor(0xB6AB97);
                // The chosen option among the three (popupCursor 0 to 2) is drawn in gold and the
                // others in grey.
                if (bag.popupCursor == 0) {
                    g.setColor(0xF6CA12);
                }
                g.drawString("使用", panelX + panelWidth / 2, panelY + 4, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xB6AB97);
                if (bag.popupCursor == 1) {
                    g.setColor(0xF6CA12);
                }
                g.drawString("合成", panelX + panelWidth / 2, panelY + 4 + (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xB6AB97);
                if (bag.popupCursor == 2) {
                    g.setColor(0xF6CA12);
                }
                g.drawString("丢弃", panelX + panelWidth / 2, panelY + 4 + 2 * (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
            } else if (itemMenuState == 3) {
                drawPanelBody(g, 3);
                for (int i = 0; i < lineHeight + 8; i++) { // 分块绘制
                    g.setColor(89 - (i << 1), 72 - (i << 1), 62 - (i << 1)); // 渐变
                    // 从选中区域顶部向下
                    g.fillRect(panelX, (panelY + i) + bag.popupCursor * (lineHeight + 8), panelWidth, 1);
                    // 从选中区域底部向上
                    g.fillRect(panelX, (panelY + (lineHeight + 8) - i) + bag.popupCursor * (lineHeight + 8), panelWidth, 1);
                }
                // 绘制三选项条目
                g.setColor(0xB6AB97);
                if (bag.popupCursor == 0) {
                    g.setColor(0xF6CA12);
                }
                // Rows 0 to 2 map to heroes 0 to 2, so popupCursor doubles as the hero index, which
                // the level-up notice reads later.
                g.drawString("莱昂", panelX + panelWidth / 2, panelY + 4, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xB6AB97);
                if (bag.popupCursor == 1) {
                    g.setColor(0xF6CA12);
                }
                g.drawString("德克", panelX + panelWidth / 2, panelY + 4 + (lineHeight + 8), Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xB6AB97);
                if (bag.popupCursor == 2) {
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
        // The level-up notice for heroes[bag.popupCursor] stays for 50 frames, then closes the
        // panel and clears itemMenuState. This branch is tested first, so -7 never reaches the switch
        // below.
        if (itemMenuState == -7 && panelOpen && panelOffset >= panelWidth) {
            drawPanelBody(g, 1);
            if (messageTimer < 50) {
                messageTimer++;
                g.setColor(0xFFFDB0);
                g.drawString(heroes[bag.popupCursor].roleName + "上升到" + heroes[bag.popupCursor].finalStats[14] + "级", screenWidth / 2, panelY + 5, Graphics.TOP | Graphics.HCENTER);
            } else {
                messageTimer = 0;
                panelOpen = false;
                itemMenuState = 0;
            }
        } else if (phase == 3 && itemMenuState < 0 && panelOpen && panelOffset >= panelWidth) {
                if (messageTimer < 50) {
                    messageTimer++;
                    int temp1 = panelX + panelWidth / 2;
                    int temp2 = panelY + 4;
                    switch (itemMenuState) {
                        case -10:
                            drawPanelBody(g, 1);
                            g.setColor(0xFFFDB0);
                            g.drawString("金币不足 合成失败", temp1, temp2, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case -9:
                            drawPanelBody(g, 1);
                            g.setColor(0xFFFDB0);
                            g.drawString("无法清除" + bag.itemNames[bag.listCursor + bag.pageStart], temp1, temp2, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case -8:
                            drawPanelBody(g, 1);
                            g.setColor(0xFFFDB0);
                            g.drawString("清除成功", temp1, temp2, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case -6:
                            drawPanelBody(g, 1);
                            g.setColor(0xFFFDB0);
                            g.drawString("使用成功", temp1, temp2, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case -5:
                            drawPanelBody(g, 1);
                            g.setColor(0xFFFDB0);
                            g.drawString("无法使用", temp1, temp2, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case -4:
                            drawPanelBody(g, 2);
                            g.setColor(0xFFFDB0);
                            g.drawString("合成出", temp1, temp2, Graphics.TOP | Graphics.HCENTER);
                            // The second line shows the name at index 0 of itemTable.
                            g.drawString(itemTable.fusedTexts[0], temp1, temp2 + lineHeight + 8, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case -3:
                            drawPanelBody(g, 1);
                            g.setColor(0xFFFDB0);
                            g.drawString("合成等级不匹配", temp1, temp2, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case -2:
                            drawPanelBody(g, 1);
                            g.setColor(0xFFFDB0);
                            g.drawString("合成失败", temp1, temp2, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case -1:
                            drawPanelBody(g, 1);
                            g.setColor(0xFFFDB0);
                            g.drawString("选另一物品来合成", temp1, temp2, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    // After its prompt, -1 goes on to state 2. Every other result returns to 0 and
                    // clears the anchor.
                    if (itemMenuState == -1) {
                        itemMenuState = 2;
                    } else{
                        itemMenuState = 0;
                        fusionSecond = 0;
                        fusionFirst = 0;
                    }
                    messageTimer = 0;
                    panelOpen = false;

                }
        }

        // 绘制弹窗边框
        if (panelOffset > 0 && panelOpen) {
            // 左上
            g.drawRegion(panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(),
                    Sprite.TRANS_NONE, panelX, panelY, Graphics.TOP | Graphics.LEFT);
            // 右上
            g.drawRegion(panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(),
                    Sprite.TRANS_MIRROR, panelX + panelOffset - panelCornerImage.getWidth(), panelY, Graphics.TOP | Graphics.LEFT);
            // 左下
            g.drawRegion(panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(),
                    Sprite.TRANS_MIRROR_ROT180, panelX, panelY + (lineHeight + 8) * panelRows - panelCornerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            // 右下
            g.drawRegion(panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(),
                    Sprite.TRANS_ROT180, panelX + panelOffset - panelCornerImage.getWidth(), panelY + (lineHeight + 8) * panelRows - panelCornerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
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
    static void drawRowBar(int x, int y, int width, int row, Graphics g) {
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
            if (leonadeSwordImage == null) leonadeSwordImage = Image.createImage("/LeonadeSword.png");
            if (dikoSwordImage1 == null) dikoSwordImage1 = Image.createImage("/DikoSword_1.png");
            if (dikoSwordImage2 == null) dikoSwordImage2 = Image.createImage("/DikoSword_2.png");
            if (dikoSwordImage3 == null) dikoSwordImage3 = Image.createImage("/DikoSword_3.png");
            if (tinaSwordImage == null) tinaSwordImage = Image.createImage("/tina_sword.png");
        } catch(IOException e) {
            System.out.println("刀剑效果图异常");
        }
        // Positions are offsets from the hero's battleX and battleY. Hero 0 draws
        // only in stance 1, and hero 1 in stance 2 draws two images at once.
        if (activeHero == 0) {
            if (stance == 1) g.drawImage(leonadeSwordImage, heroes[0].battleX - 20, heroes[0].battleY - 10, 0);
        } else if (activeHero == 1) {
            if (stance == 0) g.drawImage(dikoSwordImage1, (heroes[1].battleX - 2) - 25, heroes[1].battleY - 24, 0);
            if (stance == 1 || stance == 2) g.drawImage(dikoSwordImage3, (heroes[1].battleX - 10) - 25, heroes[1].battleY - 6, 0);
            if (stance == 2) g.drawImage(dikoSwordImage2, (heroes[1].battleX - 35) - 25, heroes[1].battleY - 5, 0);
        } else if (activeHero == 2){
            // The three stances cut rows at y 0, 11 and 22 from one strip, the last 34 wide and 9
            // high, so the image must be at least 34 by 31.
            if (stance == 0) g.drawRegion(tinaSwordImage, 0, 0, 30, 10, Sprite.TRANS_NONE, heroes[2].battleX + 3, heroes[2].battleY, 0);
            else if (stance == 1) g.drawRegion(tinaSwordImage, 0, 11, 30, 10, Sprite.TRANS_NONE, heroes[2].battleX - 17, heroes[2].battleY + 6, 0);
            else if (stance == 2) g.drawRegion(tinaSwordImage, 0, 22, 34, 9, Sprite.TRANS_NONE, heroes[2].battleX - 5, heroes[2].battleY + 30, 0);
        }
    }
    private void markFallenHeroes() {
        needsRedraw = true;
        for (int i = 0; i < partySize; i++) {
            // A hero whose stat 5 is zero or less is clamped to 0, marked not ready and passed to
            // resetUnit with 1. The loop runs to partySize, so partySize must not exceed the
            // length heroes was built with.
            if (heroes[i].finalStats[5] <= 0) {
                heroes[i].finalStats[5] = 0;
                heroes[i].alive = false;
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


    private void drawBattle(int tick, Graphics graphics)
    {
        int hundreds = 0;
        int tens = 0;
        int ones = 0;

        try
        {
            if (this.redDigitsImage == null)
            {
                this.redDigitsImage = Image.createImage("/spell/red.png");
            }

            if (this.greenDigitsImage == null)
            {
                this.greenDigitsImage = Image.createImage("/spell/green.png");
            }

            if (this.missImage == null)
            {
                this.missImage = Image.createImage("/spell/miss.png");
            }

            if (this.targetCursorImage == null)
            {
                this.targetCursorImage = Image.createImage("/finger.png");
            }
            
             if (this.statusPanelImage == null)
            {
                this.statusPanelImage = Image.createImage("/bg_state.png");
            }
             if (this.statusDigitsImage == null)
            {
                this.statusDigitsImage = Image.createImage("/state_number.png");
            }
             if (this.splitNumImage == null)
            {
                this.splitNumImage = Image.createImage("/split_num.png");
            }
             if (this.statusBarImage == null)
            {
                this.statusBarImage = Image.createImage("/blood.png");
            }
             if (this.battleHeadImages[0] == null)
            {
                this.battleHeadImages[0] = Image.createImage("/head/h0.png");
            }
             if (this.battleHeadImages[1] == null)
            {
                this.battleHeadImages[1] = Image.createImage("/head/h1.png");
            }
             if (this.battleHeadImages[2] == null)
            {
                this.battleHeadImages[2] = Image.createImage("/head/h2.png");
            }
        }
        catch (IOException e)
        {
        }
        
        // Party status panel: portraits, HP/MP bars and numbers
         if (needsRedraw) {
            needsRedraw = false;
            int panelTop = Device.screenType==0?0:112;
            for (int i = 0; i < partySize; i++) {
                
                graphics.drawImage(statusPanelImage, i * statusPanelImage.getWidth(), panelTop+ 145, 0);
                int columnPitch=Device.screenType==0?60:80;
              graphics.setClip((statusPanelImage.getWidth() - battleHeadImages[i].getWidth()) / 2 + columnPitch * i, panelTop + 146, 54, 32);
              if(i==1){
                      graphics.drawImage(battleHeadImages[i], (statusPanelImage.getWidth() - battleHeadImages[i].getWidth()) / 2 + columnPitch * i, panelTop + 125, 0);
             }else{
                  graphics.drawImage(battleHeadImages[i], (statusPanelImage.getWidth() - battleHeadImages[i].getWidth()) / 2 + columnPitch * i, panelTop + 130, 0);
             }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setClip((statusPanelImage.getWidth() - battleHeadImages[i].getWidth()) / 2 + i * columnPitch,  panelTop + 185,heroes[i].finalStats[5] * 50/heroes[i].finalStats[6], 5);
            graphics.drawImage(statusBarImage, (statusPanelImage.getWidth() - battleHeadImages[i].getWidth()) / 2 + i * columnPitch,  panelTop + 185, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setClip((statusPanelImage.getWidth() - battleHeadImages[i].getWidth()) / 2 + i * columnPitch,  panelTop + 199,heroes[i].finalStats[7] * 50/heroes[i].finalStats[8], 5);
            graphics.drawImage(statusBarImage, (statusPanelImage.getWidth() - battleHeadImages[i].getWidth()) / 2 + i * columnPitch,  panelTop + 199-5, 0); 
            graphics.setClip(0, 0, screenWidth, screenHeight);
             
                     short curHp = heroes[i].finalStats[5];
                    short maxHp = heroes[i].finalStats[6];
                    short curMp = heroes[i].finalStats[7];
                    short maxMp = heroes[i].finalStats[8];
                    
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
            int digitBaseX = Device.screenType==0?0:11;
              graphics.drawImage(splitNumImage, (statusPanelImage.getWidth() - splitNumImage.getWidth()) / 2 + i * columnPitch, panelTop+177, 0);
              graphics.drawRegion(statusDigitsImage, low * 7, 0, 7, 7, 0, digitBaseX+4 + i*columnPitch+14, panelTop+176, 0);
                graphics.drawRegion(statusDigitsImage, mid * 7, 0, 7, 7, 0, digitBaseX+4 + i*columnPitch+7, panelTop+176, 0);
                graphics.drawRegion(statusDigitsImage, high * 7, 0, 7, 7, 0, digitBaseX+4 + i*columnPitch, panelTop+176, 0);
                 high = shownMaxHp / 100;
            mid = shownMaxHp % 100 / 10;
            low = shownMaxHp % 100 % 10;
              
                graphics.drawRegion(statusDigitsImage, low * 7, 0, 7, 7, 0, digitBaseX+32 + i*columnPitch+14, panelTop+176, 0);
                graphics.drawRegion(statusDigitsImage, mid * 7, 0, 7, 7, 0, digitBaseX+32 + i*columnPitch+7, panelTop+176, 0);
                graphics.drawRegion(statusDigitsImage, high * 7, 0, 7, 7, 0, digitBaseX+32 + i*columnPitch, panelTop+176, 0);
                 graphics.drawImage(splitNumImage, (statusPanelImage.getWidth() - splitNumImage.getWidth()) / 2 + i * columnPitch, panelTop+192, 0);

                high = shownCurMp / 100;
                mid = shownCurMp % 100 / 10;
                low = shownCurMp % 100 % 10;
                high = high <= 0 ? 0 : high;
                mid = mid <= 0 ? 0 : mid;
                low = low <= 0 ? 0 : low;
                graphics.drawRegion(statusDigitsImage, low * 7, 0, 7, 7, 0, digitBaseX + 4 + i * columnPitch + 14, panelTop + 191, 0);
                graphics.drawRegion(statusDigitsImage, mid * 7, 0, 7, 7, 0, digitBaseX + 4 + i * columnPitch + 7, panelTop + 191, 0);
                graphics.drawRegion(statusDigitsImage, high * 7, 0, 7, 7, 0, digitBaseX + 4 + i * columnPitch, panelTop + 191, 0);
                hundreds = shownMaxMp / 100;
                tens = shownMaxMp % 100 / 10;
                ones = shownMaxMp % 100 % 10;
                graphics.drawRegion(statusDigitsImage, ones * 7, 0, 7, 7, 0, digitBaseX + 32 + i * columnPitch + 14, panelTop + 191, 0);
                graphics.drawRegion(statusDigitsImage, tens * 7, 0, 7, 7, 0, digitBaseX + 32 + i * columnPitch + 7, panelTop + 191, 0);
                graphics.drawRegion(statusDigitsImage, hundreds * 7, 0, 7, 7, 0, digitBaseX + 32 + i * columnPitch, panelTop + 191, 0);
            }
         }
        
       this.drawPanels(graphics);
        
        // Battle state machine
        switch (this.menuState)
        {
            case 2:
                if (addedAmount != 0) {
                    bounceTimer++;

                    if (bounceTimer < 6) {
                        drawOffsetY -= 4;
                    }

                    if ((bounceTimer >= 6) && (bounceTimer < 9)) {
                        drawOffsetY += 8;
                    }

                    if ((bounceTimer >= 9) && (bounceTimer < 12)) {
                        drawOffsetY -= 2;
                    }

                    if ((bounceTimer >= 12) && (bounceTimer < 15)) {
                        drawOffsetY += 2;
                    }

                    drawNumber(37, graphics);

                    if (bounceTimer > 20) {
                        drawOffsetY = 0;
                        bounceTimer = 0;
                        addedAmount = 0;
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
                    
                if(heroes[activeHero].chosenSkills[activeLinkSlot]!=-1){
                if(heroes[activeHero].findSkillScope(heroes[activeHero].chosenSkills[activeLinkSlot])==1){
                for (int i = 0; i < enemyCount; i++)
                {
                    if(enemies[i].alive){
                        graphics.drawImage(targetCursorImage, enemies[i].posX+enemies[i].image.getWidth()/2-15, enemies[i].posY-11, 0);
                    }
                }
                }
                }

                graphics.drawImage(targetCursorImage, enemies[cursor].posX+enemies[cursor].image.getWidth()/2-15, enemies[cursor].posY-11, 0);
                break;

            case 5:
                     // skip heroes that cannot act; when none is left the enemy turn starts
                     boolean noHeroCanAct=false;
                     do {
                                if(heroes[activeHero].statusTimers[0]>0||heroes[activeHero].statusTimers[5]>0||!heroes[activeHero].alive||!heroes[activeHero].canAct){
                                if(activeHero<2)
                                    activeHero++;
                                else{noHeroCanAct=true;
                                animTick=0;
                         menuState=8;
                         actionStep2 = 0;
                         effectMode = 0;
                         restoreHeroActions();
                         break;
                                }
                            }else{
                         noHeroCanAct=false;
                         break;
                        }
                        }  while(heroes[activeHero].statusTimers[0]>0||heroes[activeHero].statusTimers[5]>0||!heroes[activeHero].alive||!heroes[activeHero].canAct);

if(!noHeroCanAct){
                        if(heroes[activeHero].chosenSkills[activeLinkSlot]==-1)
                {
                        do
                {
                    if (!enemies[enemyTargets[activeLinkSlot][activeHero]].alive)
                    {
                        enemyTargets[activeLinkSlot][activeHero]++;

                        if (enemyTargets[activeLinkSlot][activeHero] > enemyCount - 1)
                        {
                            enemyTargets[activeLinkSlot][activeHero] = 0;
                        }
                    }
                }
                while (!enemies[enemyTargets[activeLinkSlot][activeHero]].alive);

                byte target = enemyTargets[activeLinkSlot][activeHero];
                int targetY = (enemies[target].posY + enemies[target].image.getHeight()) - 30 - 14;

                if (Math.abs(heroes[activeHero].battleY - targetY) <= 1)
                {
                    heroes[activeHero].battleY = targetY;
                }
                else if (heroes[activeHero].battleY < targetY)
                {
                    heroes[activeHero].battleY += 3;
                }
                else if (heroes[activeHero].battleY > targetY)
                {
                    heroes[activeHero].battleY -= 3;
                }

                if(heroes[activeHero].battleX>=100){
                actionDelay=0;
                if(heroes[activeHero].sprite.action!=heroes[activeHero].poisonFrames)
                heroes[activeHero].sprite.setAction(heroes[activeHero].poisonFrames);
                heroes[activeHero].battleX-=4;
                }else if (heroes[activeHero].battleX > 90)
                {
                    if(heroes[activeHero].sprite.action!=heroes[activeHero].stunFrames){
                            heroes[activeHero].sprite.setAction(heroes[activeHero].stunFrames);
                            }
                            heroes[activeHero].battleX -= 2;
                            stance = 0;
                            drawSwordEffect(graphics);
                }
                else if (heroes[activeHero].battleX >= 85)
                {
                    if(heroes[activeHero].sprite.action!=heroes[activeHero].sleepFrames)
                            heroes[activeHero].sprite.setAction(heroes[activeHero].sleepFrames);
                    heroes[activeHero].battleX -= 1;
                    stance = 1;
                    drawSwordEffect(graphics);
                }
                else if (heroes[activeHero].battleX >= 80)
                {
                    heroes[activeHero].battleX -= 1;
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
                    heroes[activeHero].sprite.setAction(heroes[activeHero].stunFrames);
                    this.startEffect(skillTable.skillParams[ heroes[activeHero].chosenSkills[activeLinkSlot] ][0],(byte)1,(byte)1);
                    do
                {
                    if (!enemies[enemyTargets[activeLinkSlot][activeHero]].alive)
                    {
                        enemyTargets[activeLinkSlot][activeHero]++;

                        if (enemyTargets[activeLinkSlot][activeHero] > enemyCount - 1)
                        {
                            enemyTargets[activeLinkSlot][activeHero] = 0;
                        }
                    }
                }
                while (!enemies[enemyTargets[activeLinkSlot][activeHero]].alive);
                                }
                }
           }
                break;
              
            case 6:
                actionStep2++;
                if(actionStep2 == 10&&heroes[activeHero].chosenSkills[activeLinkSlot]==-1&&activeHero!=1){
                heroes[activeHero].sprite.setAction(heroes[activeHero].fearFrames);
                }
                if(actionStep2 == 20&&heroes[activeHero].chosenSkills[activeLinkSlot]!=-1){
                heroes[activeHero].sprite.setAction(heroes[activeHero].idleFrames);
                }
               if (actionStep2 > 40)
                {
                    actionStep2 = 0;
                    menuState = 7;
                    if(heroes[activeHero].chosenSkills[activeLinkSlot]==-1)
                    heroes[activeHero].sprite.setAction(heroes[activeHero].burnFrames);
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
                
                if (Math.abs(heroes[activeHero].battleY - homeY) <= 2) {
                    heroes[activeHero].battleY = homeY;
                } else if (heroes[activeHero].battleY > homeY) {
                    heroes[activeHero].battleY -= 4;
                } else if (heroes[activeHero].battleY < homeY) {
                    heroes[activeHero].battleY += 4;
                }

                if (heroes[activeHero].battleX < heroBaseX[activeHero]) {
                    heroes[activeHero].battleX += 5;
                } else {
                    if (actionStep2 < 40) {
                    if(actionStep2 ==0){
                         for(int ii=0;ii<partySize;ii++){
                                if(heroes[ii].statusTimers[0]<=0){
                            heroes[ii].sprite.setAction(heroes[ii].idleFrames);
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
                        if (heroes[activeHero].buffActive[10]&&activeLinkSlot==0){

                        activeLinkSlot=1;
                        } else {
                            heroes[activeHero].resetChosenSkills();

                        activeLinkSlot=0;
                        activeHero++;
                        }
                            if (heroes[activeHero].alive&&heroes[activeHero].canAct) {
                                menuState = 5;
                                actionStep2 = 0;
                                effectMode = 0;
                                drawOffsetY = 0;
                                animTick = 0;
                                resetAttackFlags();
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
                                countDownStatus();
                                resetAttackFlags();
                                break;
                            }
                        }while (true);
                    if (menuState != 9) {
                        chooseEnemyAction();
                        enemyTurnActive = true;
                    }
                }
                if (actionStep2 == 20&&aiMode==1) {
                                        actionDelay=10;
                    this.startEffect(skillTable.skillParams[enemies[enemyIndex].skillSlots[skillSlot]][0],(byte)2,(byte)1);
                }
                
                if (actionStep2 >= 20) {
                    
                    if (actionStep2 == 20) {
                        switch (aiMode) {
                           
                            case 0:
                                if ((byte) Math.abs(random.nextInt() % 100) < calcDodgeChance(heroes[ targetHero].finalStats[9],heroes[ targetHero].evasion, (byte) heroes[targetHero].finalStats[14])) {
                                    heroes[ targetHero].missed = true;
                                } else {
                                    heroes[targetHero].missed = false;
                                }
                                if (!heroes[ targetHero].missed) {
                                    byte bonus = (byte) (Math.abs(random.nextInt() % 3));
                                    short attackPower = (short) (enemies[enemyIndex].attack + bonus);
                                    this.damageDealt = DamageFormula.calculate(attackPower, heroes[ targetHero].finalStats[4],
                                            enemies[enemyIndex].level, heroes[ targetHero].finalStats[14]);
                                    heroes[ targetHero].finalStats[5] -= damageDealt;

                                    this.damageKind = 1;
                                }

                                break;

                            case 1:
                                if (skillTable.skillParams[ enemies[enemyIndex].currentSkill][0] == 7) {
                                    enemies[enemyIndex].hp += calcSkillDamage((short)1, (short) enemyIndex);
                                    this.damageKind = 2;
                                } else if(!heroes[targetHero].buffActive[9])
                                    {
                                       heroes[targetHero].finalStats[5] -= calcSkillDamage(
                                         (short)1, (byte) targetHero);
                                       damageKind = 1;
                                    }
                             
                                if(skillTable.skillParams[ enemies[enemyIndex].currentSkill][5]==1){
                            if(skillTable.skillParams[ enemies[enemyIndex].currentSkill][0]==8){
                                resetUnit((byte) targetHero, (byte) 1);
                            }
                           } else if(skillTable.skillParams[ enemies[enemyIndex].currentSkill][0] == 8){
                               resetUnit((byte) enemyIndex, (byte) 2);
                           }
                                
                           applySkillBuffs((byte)1);
                                
                           if(skillTable.skillParams[ enemies[enemyIndex].currentSkill][5]==1){
                          
                     heroes[targetHero].buffActive[9] = false;
                    }

                                break;

                            default:
                                break;
                        }
                    }
                    
                    if ((actionStep2 >= (actionDelay+20)) && (actionStep2 < (actionDelay+40))) {
                        if ((actionStep2 == 20+actionDelay) && (aiMode == 0)) {
                            startHitEffect(heroes[targetHero].battleX, heroes[targetHero].battleY + 13);
                        }
                        if(aiMode==1)
                        {
                            byte d=skillTable.skillParams[ enemies[enemyIndex].currentSkill][5];
                        
                        if(d==1){
                            animateRecoil((byte) 1,(byte)0,20+actionDelay);
                        }
                        }else{
                        animateRecoil((byte) 1,(byte)0,20);
                        }
                    }
                    if (actionStep2 == 60+actionDelay) {
                        for (int i = 0; i < spellImages.length; i++) {
                            spellImages[i] = null;
                        }

                        sleepImage = null;

                        drawOffsetY = 0;
                        animTick = 0;
                        actionDelay=0;
                        damageDealt = 0;
                        lastDamage = 0;
                        clearOffsets();
                        markFallenHeroes();
                        
                }
                    if (actionStep2 > (60+actionDelay) && (!heroes[0].alive&&!heroes[1].alive&&!heroes[2].alive)) {
                        menuState = 12;
                        effectMode = 0;
                        drawOffsetY = 0;
                        animTick = 0;
                        actionStep2 = 0;

                    } 
                    else if(actionStep2 > (60+actionDelay)&&enemyIndex<enemyCount-1){
                       if((activeLinkSlot==0)&&enemies[enemyIndex].buffActive[10]){
                           activeLinkSlot=1;
                       }else{
                           enemyIndex++;
                           activeLinkSlot=0;
                       }
                        drawOffsetY = 0;
                        animTick = 0;
                        actionStep2 = 0;
                        resetAttackFlags();
                    }else if(actionStep2 > (60+actionDelay)&&enemyIndex==enemyCount-1&&(activeLinkSlot==0)&&enemies[enemyIndex].buffActive[10]){
                        
                        drawOffsetY = 0;
                        animTick = 0;
                        actionStep2 = 0;
                        activeLinkSlot=1;
                        resetAttackFlags();
                    }
                    else if (actionStep2 > (60+actionDelay)&&(!heroes[0].alive||!heroes[0].canAct)&&(!heroes[1].alive||!heroes[1].canAct)&&(!heroes[2].alive||!heroes[2].canAct)) {
                             this.applyDamageOverTime(false,graphics);
                    }
                    else if (actionStep2 > (60+actionDelay)&&(heroes[0].alive||heroes[1].alive||heroes[2].alive)) {
                             this.applyDamageOverTime(true,graphics);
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
                                if(heroes[i].statusTimers[0]>0&&heroes[i].sprite.action!=heroes[i].silenceFrames){
                            heroes[i].sprite.setAction(heroes[i].silenceFrames);
                                }
                            }
                        }

                    this.drawEffects(graphics);
                    int ii=enemyIndex;
                    int jj= targetHero;
                    if ((animTick >= actionDelay) && (animTick <= (actionDelay + 30))) {
                        switch (aiMode) {
                            case 0:
                                if (!heroes[ targetHero].missed)
                                {
                                    if (this.damageDealt > 999) {
                                        this.damageDealt = 999;
                                    }

                                    hundreds = this.damageDealt / 100;
                                    tens = (this.damageDealt % 100) / 10;
                                    ones = (this.damageDealt % 100) % 10;
                                } else {
                                    this.drawMiss(heroes[jj].battleX,
                                            (heroes[jj].battleY + 30), graphics);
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
                            if ((skillTable.skillParams[enemies[enemyIndex].skillSlots[skillSlot]][0] != 7)&&(!heroes[ targetHero].missed)) {
                            if(!heroes[targetHero].buffActive[9]||(aiMode!=1))
                            {drawDigits(ones, tens, hundreds, heroes[jj].battleX,
                                    (heroes[jj].battleY + 30), graphics);
                            }
                            } else {
                                if ((!heroes[ targetHero].missed)) {
                           
                                    drawDigits(ones, tens, hundreds, (enemies[ii].posX + (((enemies[ii].image.getWidth()) / 2))-10),
                                    (enemies[ii].posY + enemies[ii].image.getHeight() - 10), graphics);
                          
                                } else {

                                    drawDigits(ones, tens, hundreds, heroes[jj].battleX,
                                    (heroes[jj].battleY + 30), graphics);
                                }
                            }
                        } else if (actionStep2 > 10) {
                            drawDigits(ones, tens, hundreds, heroes[jj].battleX,
                                    (heroes[jj].battleY + 30), graphics);
                        }
                    }

                    if ((actionStep2 > 10) && (actionStep2 < (60 + actionDelay))) {
                         graphics.setColor(0);
                            graphics.fillRect(0, (battleBackground.getHeight() - (lineHeight + 8)),
                                    screenWidth, (lineHeight + 8));
                                 graphics.setColor(0xFFFFFF);
                            String heroName = "莱昂";

                            if(targetHero==1) {
                                    heroName = "德克";
                                }else if(targetHero==2) {
                                    heroName = "缇娜";
                                }
                            
                        if (aiMode == 0) {
                           
                                graphics.drawString(enemies[enemyIndex].name
                                        + "对" + heroName + "发起进攻",
                                        screenWidth / 2,
                                        (battleBackground.getHeight() - (lineHeight + 8)) + 2, 17);
                            
                        } else 
                            graphics.drawString(enemies[enemyIndex].name
                                        + "施展" + skillTable.skillNames[
                                            enemies[enemyIndex].skillSlots[skillSlot]
                                        ][0], screenWidth / 2,
                                        (battleBackground.getHeight() - (lineHeight + 8)) + 2, 17);
                      }
                    }

                 break;

            case 9:
                 while(!heroes[activeHero].alive||!heroes[activeHero].canAct)
                {
                    if (activeHero >= (partySize - 1)) {
                        menuState = 5;
                        activeHero=0;
                        break;
                    } else {
                        activeHero++;
                    }
                }
                if ((heroes[activeHero].battleX) >= (heroBaseX[activeHero] - 10)) {
                    heroes[activeHero].battleX -= 3;
                } else {
                    openPanel((screenWidth / 3), (screenHeight / 5), (screenWidth / 3), 80);
                    stance = 0;
                }

                break;

            case 10:
                if (heroes[activeHero].battleX <= heroBaseX[activeHero]) {
                    heroes[activeHero].battleX += 3;
                    heroes[activeHero].sprite.setAction(heroes[activeHero].freezeFrames);
                } else {
                    heroes[activeHero].sprite.setAction(heroes[activeHero].idleFrames);

                    if (activeHero<(partySize - 1)) {
                     if(activeLinkSlot==0){
                          if (heroes[activeHero].buffActive[10])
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
                       if(((activeHero==2)&&(activeLinkSlot==0)&&heroes[activeHero].chosenSkills[0]!=21)&&heroes[activeHero].buffActive[10]){    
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
                gameOverTimer++;

                if (gameOverTimer >= 20) {
                    if (scriptLine < assets.scriptLength) {
                        if (!enemies[1].name.equals("亚特")&& !enemies[1].name.equals("龙帝")) {
                        if ((soundOn == 0) && (gameOverTimer == 20)) {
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
                                heroes[i].loadBaseStats((byte)i);
                                heroes[i].computeFinalStats();
                            }
                         phase = 0;
                         advanceTurn();
                         resetBattle();
                         break;
                    }
                        if ((soundOn == 0) && (gameOverTimer == 20)) {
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
                            if(!heroes[ (heroes[activeHero].allyTargets[activeLinkSlot])].alive){
                                heroes[activeHero].allyTargets[activeLinkSlot]++;
                                if (heroes[activeHero].allyTargets[activeLinkSlot] >= partySize) {
                                    heroes[activeHero].allyTargets[activeLinkSlot] = 0;
                                }
                            }
                        } while (!heroes[ (heroes[activeHero].allyTargets[activeLinkSlot])].alive);
          if (heroes[activeHero].chosenSkills[activeLinkSlot] != -1) {
                        if ((heroes[activeHero].findSkillScope(heroes[activeHero].chosenSkills[activeLinkSlot]) == 1)) {
                            for (int i = 0; i < partySize; i++) {
                                if (heroes[ i].alive) {
                                    
                                    graphics.drawImage(targetCursorImage, heroes[i].battleX + 4, (heroes[i].battleY) - 5, 0);
                                }
                            }
                        }
                    }

    graphics.drawImage(targetCursorImage, heroes[(heroes[activeHero].allyTargets[activeLinkSlot])].battleX + 4,(heroes[(heroes[activeHero].allyTargets[activeLinkSlot])].battleY) - 5, 0);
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
                    if (heroes[activeHero].chosenSkills[activeLinkSlot] == -1) {
                        byte roll = (byte) Math.abs(this.random.nextInt() % 100);
                            if (roll < calcDodgeChance(enemies[enemyTargets[activeLinkSlot][activeHero]].agility,enemies[enemyTargets[activeLinkSlot][activeHero]].evasion, enemies[enemyTargets[activeLinkSlot][activeHero]].level)) {
            
                                enemies[enemyTargets[activeLinkSlot][activeHero]].missed = true;
                            } else {
                                enemies[enemyTargets[activeLinkSlot][activeHero]].missed = false;
                            }
                        if (!enemies[enemyTargets[activeLinkSlot][activeHero]].missed)
                        {
                            offsetY = Math.abs(random.nextInt() % 3);
                            short attackPower = (short) (heroes[ activeHero].finalStats[3] + offsetY);
                            damageDealt = DamageFormula.calculate(attackPower, enemies[enemyTargets[activeLinkSlot][activeHero]].defense, heroes[activeHero].finalStats[14],enemies[enemyTargets[activeLinkSlot][activeHero]].level);
                            enemies[enemyTargets[activeLinkSlot][activeHero]].hp -= damageDealt;
                            damageKind = 1;
                        }
          
                    } else {
                        if (heroes[activeHero].findSkillScope(heroes[activeHero].chosenSkills[activeLinkSlot])==0) {
                           if(skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][5] ==1){
                           if(!enemies[enemyTargets[activeLinkSlot][activeHero]].buffActive[9])
                            {
                                enemies[enemyTargets[activeLinkSlot][activeHero]].hp -=
                                        calcSkillDamage((short) 2,
                                        (byte) enemyTargets[activeLinkSlot][activeHero]);
                               damageKind = 1;
                            }if(skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][0]==8){
                                resetUnit((byte) enemyTargets[activeLinkSlot][activeHero], (byte) 2);
                            }

                            } else if(skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][5]==0){

                            showStars((byte)4,heroes[(heroes[activeHero].allyTargets[activeLinkSlot])].battleX,heroes[(heroes[activeHero].allyTargets[activeLinkSlot])].battleY);
                           
                            if(skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][0] == 7){
                            byte level = heroes[activeHero].findSkillLevel(heroes[activeHero].chosenSkills[activeLinkSlot]);
                            lastDamage = (short) (skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][1] * level);
                            damageKind = 2;
                            heroes[(heroes[activeHero].allyTargets[activeLinkSlot])].finalStats[5]+=lastDamage;
                                                                        if(heroes[(heroes[activeHero].allyTargets[activeLinkSlot])].finalStats[5]>heroes[(heroes[activeHero].allyTargets[activeLinkSlot])].finalStats[6]){
                                heroes[(heroes[activeHero].allyTargets[activeLinkSlot])].finalStats[5]=heroes[(heroes[activeHero].allyTargets[activeLinkSlot])].finalStats[6];
                            }
                          }else if(skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][0] == 6){
                            byte level = heroes[activeHero].findSkillLevel(heroes[activeHero].chosenSkills[activeLinkSlot]);
                            lastDamage = (short) (skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][1] * level);
                            damageKind = 2;
                            heroes[(heroes[activeHero].allyTargets[activeLinkSlot])].finalStats[7]+=lastDamage;
                                 if(heroes[(heroes[activeHero].allyTargets[activeLinkSlot])].finalStats[7]>heroes[(heroes[activeHero].allyTargets[activeLinkSlot])].finalStats[8]){
                                heroes[(heroes[activeHero].allyTargets[activeLinkSlot])].finalStats[7]=heroes[(heroes[activeHero].allyTargets[activeLinkSlot])].finalStats[8];}
                            }if(skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][0]==8){
                                resetUnit(heroes[ activeHero].allyTargets[activeLinkSlot], (byte) 1);
                            }
                        }
                        } else
                        {
                            if (heroes[activeHero].findSkillScope(heroes[activeHero].chosenSkills[activeLinkSlot])==1) {
                            for (int i = 0; i < partySize; i++) {
                                 if(skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][5]==1){
                                    if (enemies[i] != null && !enemies[i].buffActive[9]) {
                                       
                                        enemies[i].hp -= calcSkillDamage((short) 2, (byte) i);
                                     damageKind = 1;
                            } if(skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][0]==8&&enemies[i]!=null){
                                resetUnit((byte) i, (byte) 2);
                            }
                            } else
                            if(skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][5]==0){
                                showStars((byte)2,0,0);
                                if(skillTable.skillParams[ heroes[activeHero].chosenSkills[activeLinkSlot] ][0]==7)
                                {
                                byte level = heroes[activeHero].findSkillLevel(heroes[activeHero].chosenSkills[activeLinkSlot]);
                                        lastDamage = (short) (skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][1] * level);
                                        if(heroes[i].alive)
                            heroes[i].finalStats[5]+=lastDamage;
                                        if(heroes[i].finalStats[5]>heroes[i].finalStats[6]){
                                heroes[i].finalStats[5]=heroes[i].finalStats[6];
                            }
                            
                                damageKind=2;
                                showStars((byte) 2, 0, 0);
                                }else if(skillTable.skillParams[ heroes[activeHero].chosenSkills[activeLinkSlot] ][0]==6){
                                byte level = heroes[activeHero].findSkillLevel(heroes[activeHero].chosenSkills[activeLinkSlot]);
                                        lastDamage = (short) (skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][1] * level);
                                    heroes[i].finalStats[7] += lastDamage;
                                if(heroes[i].finalStats[7]>heroes[i].finalStats[8]){
                                heroes[i].finalStats[7]=heroes[i].finalStats[8];
                            }
                                damageKind=2;
                                
                                }
                                if(skillTable.skillParams[ heroes[activeHero].chosenSkills[activeLinkSlot] ][0]==8){
                                resetUnit((byte) i, (byte) 1);
                                
                            }
                                }
                            }
                            }
                        }
                    }
                 
                    if(heroes[activeHero].chosenSkills[activeLinkSlot] != -1){
                            applySkillStatus(heroes[activeHero].chosenSkills[activeLinkSlot],(byte)2);
                        if(skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][5]==1){
                            if(heroes[activeHero].findSkillScope(heroes[activeHero].chosenSkills[activeLinkSlot])!=0){
                        for(int i=0;i<enemyCount;i++){
                            enemies[i].buffActive[9] = false; }
                           }else{enemies[enemyTargets[activeLinkSlot][activeHero]].buffActive[9] = false;
                       }
                       }
                    }
                        
                    applySkillBuffs((byte)2);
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
                        if (heroes[activeHero].chosenSkills[activeLinkSlot] != -1) {
                            if(skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][5] ==1){
                            
                                if (heroes[activeHero].findSkillScope(heroes[activeHero].chosenSkills[activeLinkSlot])==1) {
                                animateRecoil((byte) 2,(byte)1,0);
                            }else{
                                animateRecoil((byte) 2,(byte)0,0);
                            }
                            }
                           
                        } else {
                            animateRecoil((byte) 2,(byte)0,0);
                        }
                    }
                    if(animTick==20+actionDelay){
                        for(int i=0;i<enemyCount;i++){
                            if((enemies[i].hp<=0)&&(enemies[i].alive)){
                                startFrog(enemies[i].posX,enemies[i].posY+enemies[i].image.getHeight()-35,i);
                            enemies[i].alive = false;
                          resetUnit((byte)i,(byte)2);
                            }}
                        clearOffsets();
                        }
                
                this.drawEffects(graphics);
            int ii=enemyTargets[activeLinkSlot][activeHero];
            int iii=heroes[activeHero].allyTargets[activeLinkSlot];
            if ((heroes[activeHero].chosenSkills[activeLinkSlot] == -1)&&(animTick >= actionDelay)){
                if (animTick < (actionDelay + 30)) {
                    if (!enemies[enemyTargets[activeLinkSlot][activeHero]].missed) {
                        if (this.damageDealt > 999) {
                            this.damageDealt = 999;
                        }

                        hundreds = this.damageDealt / 100;
                        tens = (this.damageDealt % 100) / 10;
                        ones = (this.damageDealt % 100) % 10;
                    } else {
                        this.drawMiss((enemies[ii].posX + (((enemies[ii].image.getWidth()) / 2))-10),
                        (enemies[ii].posY + enemies[ii].image.getHeight() - 30), graphics);
                    } 

                    if ((!enemies[ii].missed)&&(enemies[ii].alive)) {
                          drawDigits(ones, tens, hundreds, (enemies[ii].posX + (((enemies[ii].image.getWidth()) / 2))-10),
                                    (enemies[ii].posY + enemies[ii].image.getHeight() - 10), graphics);

                  }
        }
                }
else if((heroes[activeHero].findSkillScope(heroes[activeHero].chosenSkills[activeLinkSlot])==0)&&(animTick >= actionDelay)){
if (animTick < (actionDelay + 30)) {
            if (this.lastDamage > 999) {
                    this.lastDamage = 999;
                }

                hundreds = this.lastDamage / 100;
                tens = (this.lastDamage % 100) / 10;
                ones = (this.lastDamage % 100) % 10;
                if ((skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][5]==1)&&(enemies[ii].alive)) {
                    drawDigits(ones, tens, hundreds, (enemies[ii].posX + (((enemies[ii].image.getWidth()) / 4))),
                            (enemies[ii].posY + enemies[ii].image.getHeight() - 10), graphics);
                }else if((skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][5]==0)&&(heroes[activeHero].chosenSkills[activeLinkSlot]!=8)&&(heroes[activeHero].chosenSkills[activeLinkSlot]<11)){
                  
                    drawDigits(ones, tens, hundreds, (heroes[iii].battleX),
                            (heroes[iii].battleY + 37), graphics);
                } 
            
            }
        }    else if((heroes[activeHero].findSkillScope(heroes[activeHero].chosenSkills[activeLinkSlot])==1)&&(animTick >= actionDelay)){
            
          if (animTick < (actionDelay + 30)) {
            if (this.lastDamage > 999) {
                    this.lastDamage = 999;
                }

                hundreds = this.lastDamage / 100;
                tens = (this.lastDamage % 100) / 10;
                ones = (this.lastDamage % 100) % 10;
                for (int i = 0; i < partySize; i++) {
           
                if ((skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][5]==1)) {
                if ((enemies[i]!=null)&&(enemies[i].alive)) {
                    drawDigits(ones, tens, hundreds, (enemies[i].posX + (((enemies[i].image.getWidth()) / 4))),
                            (enemies[i].posY + enemies[i].image.getHeight() - 10), graphics);
                    
                }   
                    }else{
                    
                if((heroes[i].alive)&&(heroes[activeHero].chosenSkills[activeLinkSlot]<11)){
                    drawDigits(ones, tens, hundreds, (heroes[i].battleX),
                            (heroes[i].battleY + 37), graphics);
                }}}
            
            }
            
        }
                // end of this hero's action: hand over to the next slot, the next hero or the enemy turn
                if ((animTick >= 80 && activeHero == 2)
                        || (!heroes[0].canAct && !heroes[1].canAct && !heroes[2].canAct)
                        || (animTick >= 80 && activeHero == 1 && (!heroes[2].alive || !heroes[2].canAct))
                        || (animTick >= 80 && activeHero == 0 && (!heroes[2].alive || !heroes[2].canAct) && (!heroes[1].alive || !heroes[1].canAct)))
    {
       if((activeHero==2)&&(heroes[activeHero].chosenSkills[0]==21)){
        
            heroes[activeHero].resetChosenSkills();
            for(int i=0;i<partySize;i++){
                heroes[i].chosenSkills[activeLinkSlot]=-1;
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
            restoreHeroActions();
            return;
       }
       if((activeHero==2)&&(activeLinkSlot==0)&&(heroes[activeHero].buffActive[10])){
          activeLinkSlot=1;
            menuState = 5;
            effectMode = 0;
            drawOffsetY = 0;
            animTick = 0;
            resetAttackFlags();
            return;
           }
          heroes[activeHero].resetChosenSkills();
            activeLinkSlot=0;
            for(int i=0;i<partySize;i++){
                heroes[i].chosenSkills[activeLinkSlot]=-1;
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
            restoreHeroActions();
    }
                break;
            default:
                break;
        }
    }



  /**********************************
   *以下是战斗系统的内容
   **********************************/

    private void startFrog(int x, int y, int i) {
        frogFlag[i] = true;
        frogX[i] = x;
        frogY[i] = y;
    }

    private void drawFrogs(Graphics g) {
        for (int i = 0; i < enemyCount; i++) {
            if (frogFlag[i]) {
                // The frog image is loaded on first use and kept; if loading fails it stays null
                // and is retried on the next frame.
                if (frogImage == null) {
                    try {
                        frogImage = Image.createImage("/frog.png");
                    } catch (IOException ex) {
                        System.out.println(" imgFrog error");
                    }
                }
                frogFrame[i]++;
                // The counter is advanced once before drawing and once after, so it goes 1, 3, 5 …
                // 15 and the animation draws 8 frames using columns 0, 0, 1, 1, 1, 2, 2, 3 (x = 0,
                // 45, 90, 135). The strip must therefore be at least 180 px wide and 35 px high.
                g.drawRegion(frogImage, (frogFrame[i] / 5) * 45, 0, 45, 35, 0, frogX[i], frogY[i], 0);
                if (frogFrame[i] < 15) {
                    frogFrame[i]++;
                } else {
                    frogFrame[i] = 0;
                    frogFlag[i] = false;
                }
            }
        }
    }

    /**
     * side 1 moves heroes and side 2 moves enemies. allTargets 0 moves only the current target,
     * and any other value moves every hero that is ready or every enemy still alive. Each call
     * handles one frame.
     */
    private void animateRecoil(byte side, byte allTargets, int baseFrame) {
        switch (side) {
            case 1:
                if (allTargets == 0) {
                    if (actionStep2 <= baseFrame) {
                        // Hero pattern: +5 for frames 0..baseFrame, then -2, +2, +2, -2, +2, then -7 at
                        // baseFrame+7. If called for every frame from 0 to baseFrame+7, the offset ends 5*baseFrame
                        // from its start, e.g. baseFrame = 2 leaves it 10 px further.
                        heroOffset[targetHero] += 5;
                    } else if (actionStep2 == baseFrame + 1) {
                        heroOffset[targetHero] -= 2;
                    } else if (actionStep2 <= baseFrame + 3) {
                        heroOffset[targetHero] += 2;
                    } else if (actionStep2 == baseFrame + 4) {
                        heroOffset[targetHero] -= 2;
                    } else if (actionStep2 == baseFrame + 5) {
                        heroOffset[targetHero] += 2;
                    } else if (actionStep2 == baseFrame + 7) {
                        heroOffset[targetHero] -= 7;
                    }
                } else {
                    for (int i = 0; i < partySize; i++) {
                        if (heroes[i].alive) {
                            if (actionStep2 <= baseFrame) {
                                heroOffset[i] += 5;
                            } else if (actionStep2 == baseFrame + 1) {
                                heroOffset[i] -= 2;
                            } else if (actionStep2 <= baseFrame + 3) {
                                heroOffset[i] += 2;
                            } else if (actionStep2 == baseFrame + 4) {
                                heroOffset[i] -= 2;
                            } else if (actionStep2 == baseFrame + 5) {
                                heroOffset[i] += 2;
                            } else if (actionStep2 == baseFrame + 7) {
                                heroOffset[i] -= 7;
                            }
                        }
                    }
                }
                break;
            case 2:
                if (allTargets == 0) {
                    // Enemy frames are shifted by actionDelay. The single enemy moved is
                    // enemies[enemyTargets[activeLinkSlot][activeHero]].
                    if (animTick == baseFrame + 1 + actionDelay) {
                        enemyOffset[enemyTargets[activeLinkSlot][activeHero]] -= 5;
                    } else if (animTick <= baseFrame + 3 + actionDelay) {
                        enemyOffset[enemyTargets[activeLinkSlot][activeHero]] += 2;
                    } else if (animTick == baseFrame + 4 + actionDelay) {
                        enemyOffset[enemyTargets[activeLinkSlot][activeHero]] -= 2;
                    } else if (animTick == baseFrame + 5 + actionDelay) {
                        enemyOffset[enemyTargets[activeLinkSlot][activeHero]] += 3;
                    }
                } else {
                    for (int i = 0; i < enemyCount; i++) {
                        if (enemies[i].alive) {
                            if (animTick <= baseFrame + actionDelay) {
                                enemyOffset[i] -= 5;
                            } else if (animTick == baseFrame + 1 + actionDelay) {
                                enemyOffset[i] += 2;
                            } else if (animTick <= baseFrame + 3 + actionDelay) {
                                enemyOffset[i] -= 2;
                            } else if (animTick == baseFrame + 4 + actionDelay) {
                                enemyOffset[i] += 2;
                            } else if (animTick == baseFrame + 5 + actionDelay) {
                                enemyOffset[i] -= 2;
                            } else if (animTick == baseFrame + 7 + actionDelay) {
                                enemyOffset[i] += 7;
                            }
                        }
                    }
                }
                break;
        }
    }

    //取技能威力
    private short calcSkillDamage(short caster, short target) {
        short resisted = 0;
        short elementPower;
        switch (caster) {
            case 2:
                byte skillId = heroes[activeHero].chosenSkills[activeLinkSlot];
                byte skillLevel = heroes[activeHero].findSkillLevel(heroes[activeHero].chosenSkills[activeLinkSlot]);
                // Element power is skillParams[..][1] times the caster level. For example, 40 * 3 = 120;
                // with resistance 25 the reduction is 30 and the damage is 90. Skill ids other
                // than 1..4 get no reduction.
                elementPower = (short) (skillTable.skillParams[heroes[activeHero].chosenSkills[activeLinkSlot]][1] * skillLevel);
                if (skillId == 1) {
                    resisted = (short) (elementPower * enemies[target].resistance[0] / 100);
                } else if (skillId == 2) {
                    resisted = (short) (elementPower * enemies[target].resistance[1] / 100);
                } else if (skillId == 3) {
                    resisted = (short) (elementPower * enemies[target].resistance[2] / 100);
                } else if (skillId == 4) {
                    resisted = (short) (elementPower * enemies[target].resistance[3] / 100);
                }
                lastDamage = (short) (elementPower - resisted);
                break;
            case 1:
                byte enemySkill = this.enemies[this.enemyIndex].currentSkill;
                int levelTier = this.enemies[this.enemyIndex].level / 10;
                // Enemy power scales with level / 10 + 1, so a level 25 enemy uses factor 3.
                elementPower = (short) (this.skillTable.skillParams[this.enemies[this.enemyIndex].currentSkill][1] * (levelTier + 1));
                if (enemySkill == 1) {
                    // Enemy caster ids 1..4 read the hero's finalStats 11, 10, 12, 13 in that
                    // order, not 10..13.
                    resisted = (short) (elementPower * this.heroes[target].finalStats[11] / 100);
                } else if (enemySkill == 2) {
                    resisted = (short) (elementPower * this.heroes[target].finalStats[10] / 100);
                } else if (enemySkill == 3) {
                    resisted = (short) (elementPower * this.heroes[target].finalStats[12] / 100);
                } else if (enemySkill == 4) {
                    resisted = (short) (elementPower * this.heroes[target].finalStats[13] / 100);
                }
                this.lastDamage = (short) (elementPower - resisted);
                break;
        }
        return lastDamage;
    }

    /**
     * Damage over time is shown for the frames while timeShow < 20 and applied once when it
     * reaches 20. With nothing pending, the method jumps straight to 20 so the turn ends at once.
     */
    private void applyDamageOverTime(boolean startNewRound, Graphics g) {

        boolean hasPendingDamage = false;

        timeShow++;

        //检查是否有持续伤害需要结算
        for (int j = 0; j < partySize; j++) {
            // The same index j walks heroes and enemies, so only the first partySize enemies are
            // checked for pending damage.
            if (heroes[j].pendingDamage != 0) {
                hasPendingDamage = true;
                damageKind = 1;
            }
            if (enemies[j] != null && enemies[j].pendingDamage != 0) {
                hasPendingDamage = true;
                damageKind = 1;
            }
        }

        if (!hasPendingDamage) {
            timeShow = 20;
        }

        if (timeShow < 20) {
            for (int j = 0; j < partySize; j++) {
                if (heroes[j].pendingDamage != 0) {
                    if (heroes[j].alive) {
                        // The value is split into decimal digits, e.g. 137 gives h = 1, ten = 3,
                        // one = 7.
                        final int h = (heroes[j].pendingDamage / 100);
                        final int ten = ((heroes[j].pendingDamage % 100) / 10);
                        final int one = ((heroes[j].pendingDamage % 100) % 10);
                        drawDigits(one, ten, h, heroes[j].battleX, heroes[j].battleY + 37, g);
                    }
                }
                if (enemies[j] != null && enemies[j].pendingDamage != 0) {
                    if (enemies[j].alive) {
                        final int h = enemies[j].pendingDamage / 100;
                        final int ten = enemies[j].pendingDamage % 100 / 10;
                        final int one = enemies[j].pendingDamage % 100 % 10;
                        drawDigits(one, ten, h, enemies[j].posX + enemies[j].image.getWidth() / 4,
                                enemies[j].posY + enemies[j].image.getHeight() - 10, g);
                    }
                }
            }
        }
        if (timeShow == 20) {
            if (hasPendingDamage) {
                for (int j = 0; j < partySize; j++) {
                    if (heroes[j].pendingDamage != 0) {
                        // finalStats[5] is the value reduced by damage; at 0 or below the hero
                        // drops out and all 29 status slots are cleared.
                        heroes[j].finalStats[5] -= heroes[j].pendingDamage;
                        needsRedraw = true;
                        //倒下的角色清空所有状态
                        if (heroes[j].finalStats[5] <= 0) {
                            heroes[j].alive = false;
                            int k = 0;
                            while (k < 29) {
                                heroes[j].statusTimers[k] = 0;
                                k++;
                            }
                        }
                    }
                    if (enemies[j] != null && enemies[j].pendingDamage != 0) {
                        enemies[j].hp -= enemies[j].pendingDamage;
                        if (enemies[j].hp <= 0) {
                            if (enemies[j].alive) {
                                enemies[j].alive = false;
                                resetUnit((byte) j, (byte) 2);
                                int i = 0;
                                while (i < 29) {
                                    enemies[j].statusTimers[i] = 0;
                                    i++;
                                }
                                startFrog(enemies[j].posX, enemies[j].posY + enemies[j].image.getHeight() - 35, j);
                            }
                        }
                    }
                }
            }
            // Victory is checked before defeat, so a tick that finishes both sides counts as a
            // win.
            if (isStageCleared()) {
                menuState = 11;
                effectMode = 0;
                animTick = 0;
                timeShow = 0;
                return;
            }
            // This check reads exactly heroes 0, 1 and 2.
            if (!heroes[0].alive && !heroes[1].alive && !heroes[2].alive) {
                menuState = 12;
                effectMode = 0;
                drawOffsetY = 0;
                animTick = 0;
                actionStep2 = 0;
                activeLinkSlot = 0;
                return;
            }
            // Both paths decrease status timers and clear per-turn flags. Only the enemy-power
            // path also sets menuState to 9 and resets activeHero.
            if (startNewRound) {
                menuState = 9;
                enemyIndex = 0;
                aiMode = 0;
                activeHero = 0;
                activeLinkSlot = 0;
                timeShow = 0;
                actionStep2 = 0;
                countDownStatus(); //Buff减若于0则清空
                resetAttackFlags();
                return;
            }

            enemyIndex = 0;
            aiMode = 0;
            actionStep2 = 0;
            timeShow = 0;
            activeLinkSlot = 0;
            countDownStatus(); //Buff减若于0则清空
            resetAttackFlags();
        }
    }

    private void resetAttackFlags() { //重置条后时的标志位
        for (int i = 0; i < partySize; i++) {
            heroes[i].missed = false;
            if (enemies[i] != null) {
                enemies[i].acted = false;
            }
        }
    }

    /**
     * Digits are drawn right to left, 7 px apart, from a strip of 7x10 cells, using redDigitsImage when
     * damageKind is 1 and greenDigitsImage otherwise. Leading zeros are skipped, so 45 draws "4" at x-7 and "5"
     * at x, and 0 draws nothing.
     */
    private void drawDigits(int one, int ten, int h, int x, int y, Graphics g) {
        if (one != 0 || ten != 0 || h != 0) {
            if (damageKind == 1) {
                g.drawRegion(redDigitsImage, one * 7, 0, 7, 10, 0, x, y - 10 + drawOffsetY, 0);
            } else {
                g.drawRegion(greenDigitsImage, one * 7, 0, 7, 10, 0, x, y - 10 + drawOffsetY, 0);
            }
        }
        if (h != 0 || ten != 0) {
            if (damageKind == 1) {
                g.drawRegion(redDigitsImage, ten * 7, 0, 7, 10, 0, x - 7, y - 10 + drawOffsetY, 0);
            } else {
                g.drawRegion(greenDigitsImage, ten * 7, 0, 7, 10, 0, x - 7, y - 10 + drawOffsetY, 0);
            }
        }
        if (h != 0) {
            if (damageKind == 1) {
                g.drawRegion(redDigitsImage, h * 7, 0, 7, 10, 0, x - 14, y - 10 + drawOffsetY, 0);
            } else {
                g.drawRegion(greenDigitsImage, h * 7, 0, 7, 10, 0, x - 14, y - 10 + drawOffsetY, 0);
            }
        }
    }

    private void drawMiss(int x, int y, Graphics g) {
        // The miss mark sits 20 px left and 10 px below the point and follows drawOffsetY like the damage
        // numbers.
        g.drawImage(missImage, x - 20, y + 10 + drawOffsetY, 0);
    }

    //状态持续回合-1
    private void countDownStatus() {
        for (int j = 0; j < partySize; j++) {
            byte i = 0;
            // Slots 0 and 20 never count down here. A hero slot that reaches 0 in this pass is
            // cleaned up in the same pass.
            while (i < 29) {
                if (heroes[j].statusTimers[i] > 0) {//状态时间-1
                    if (i == 5) {
                        heroes[j].statusTimers[i]--;
                    } else if (i != 0 && i != 20) {//0号和20号状态不随回合减少
                        heroes[j].statusTimers[i]--;
                    }
                }
                if (heroes[j].statusTimers[i] == 0) {//状态时间为0则清空
                    // Slots 11 and up pair with buffActive[i - 11]; applyHeroFixedEffect runs once when such a
                    // buff ends, and the flag is cleared first so it cannot run again.
                    if (i >= 11 && heroes[j].buffActive[i - 11]) {//BUFF是固定值的要在Buff结束则清空
                        heroes[j].buffActive[i - 11] = false;
                        applyHeroFixedEffect((byte) i, (byte) j);
                    }
                    // When slot 4 runs out, its damage per turn (pendingDamage) is cleared too.
                    if (i == 4) {
                        if (heroes[j].pendingDamage != 0) {
                            heroes[j].pendingDamage = 0;
                        }
                    }
                }
                if (enemies[j] != null) {
                    // An enemy slot is cleaned up only on the pass after its timer reaches 0, one
                    // call later than for heroes.
                    if (enemies[j].statusTimers[i] > 0) {
                        enemies[j].statusTimers[i]--;
                    } else {//BUFF减若于0则清空
                        if (i >= 11 && enemies[j].buffActive[i - 11]) {//BUFF是固定值的要在Buff结束则清空
                            enemies[j].buffActive[i - 11] = false;
                            applyEnemyFixedEffect((byte) i, (byte) j);
                        }
                        if (i == 4) {
                            if (enemies[j].pendingDamage != 0) {
                                enemies[j].pendingDamage = 0;
                            }
                        }
                    }
                }
                i++;
            }
            restoreHeroActions();
        }
    }

    //0号与5号状态都已结束的存活角色恢复行动
    private void restoreHeroActions() {
        for (int j = 0; j < partySize; j++) {
            // Only heroes still ready are made active again; fallen heroes stay inactive.
            if (heroes[j].statusTimers[0] <= 0 && heroes[j].statusTimers[5] <= 0 && heroes[j].alive) {
                heroes[j].canAct = true;
            }
        }
    }

    //敌人行动：随机选取目标，并决定是否使用技能
    private void chooseEnemyAction() {
        // nextInt() % 10 lies in -9..9, so abs gives 0..9.
        aiMode = Math.abs(random.nextInt() % 10);//随机0-9
        rand = Math.abs(random.nextInt() % 10);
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
        if (!heroes[targetHero].alive) {
            targetHero = 0;
            while (!heroes[targetHero].alive) {
                if (targetHero < partySize - 1) {
                    targetHero++;
                } else {
                    System.out.println("npc普通攻击出问题了 遍历主角没有找到存活目标");
                }
            }
        }
        int flag = 1;
        for (int k = 0; k < enemies[enemyIndex].skillSlots.length; k++) {
            if (enemies[enemyIndex].skillSlots[k] != -1) {
                flag = 0;
                break;
            }
        }
        // With a threshold of 6, rolls 6..9 allow a skill, 40% of turns. The target must be
        // active, enemy slot 9 must not be running, and at least one slot must not be -1.
        if (aiMode >= actThreshold) {//若随机计数大于等于阈值则可能用技能，否则不用
            if (heroes[targetHero].canAct) {
                if (enemies[enemyIndex].statusTimers[9] <= 0) {//9号状态未生效时才可能使用技能
                    if (flag == 0) {//至少有一个技能
                        aiMode = 1;
                        skillSlot = Math.abs(random.nextInt() % 4);
                        // An empty random slot falls back to slot 0.
                        if (enemies[enemyIndex].skillSlots[skillSlot] == -1) {
                            skillSlot = 0;
                        }
                        enemies[enemyIndex].currentSkill = enemies[enemyIndex].skillSlots[skillSlot];
                        applySkillStatus(enemies[enemyIndex].currentSkill, (byte) 1);
                        return;
                    }
                }
            }
        }
        // aiMode ends as 1 when a skill was used and 0 for a normal attack.
        aiMode = 0;
    }

    private void applySkillStatus(byte skillId, byte caster) {
        switch (caster) {
            case 1:
                // skillParams[skillId][5] 1 targets the other side and 0 targets one's own side; skillParams[skillId][0] is
                // the status slot set.
                if (skillTable.skillParams[skillId][5] == 1) {
                    if (skillTable.skillParams[skillId][0] == 4) { //有伤害数值的BUFF
                        // Slot 4 also sets damage per turn of level * 10. Slot 5 lasts level / 10
                        // + 2 turns (level 25 gives 4), and other slots last 5.
                        heroes[targetHero].pendingDamage = (enemies[enemyIndex].level * 10);//等级乘10伤害
                    }
                    if (skillTable.skillParams[skillId][0] == 5) {
                        heroes[targetHero].statusTimers[skillTable.skillParams[skillId][0]] = (byte) (enemies[enemyIndex].level / 10 + 2);
                        break;
                    }
                    heroes[targetHero].statusTimers[skillTable.skillParams[skillId][0]] = 5;

                }
                else if (skillTable.skillParams[skillId][5] == 0) {
                    if (skillTable.skillParams[skillId][0] == 21) {
                        enemies[enemyIndex].statusTimers[skillTable.skillParams[skillId][0]] = (byte) (enemies[enemyIndex].level / 10 + 2);
                        break;
                    }
                    enemies[enemyIndex].statusTimers[skillTable.skillParams[skillId][0]] = 5;
                }
                break;
            case 2:
                if (skillTable.skillParams[skillId][5] == 1) {
                    if (heroes[activeHero].findSkillScope(skillId) == 0) {
                        final byte l = heroes[activeHero].findSkillLevel(heroes[activeHero].chosenSkills[activeLinkSlot]);
                        if (skillTable.skillParams[skillId][0] == 4) { //有伤害数值的BUFF
                            // Single-target hero skills use skill level l, while all-enemy skills
                            // use l + 1. With l = 3, damage per turn is 30 single and 40 on all.
                            enemies[enemyTargets[activeLinkSlot][activeHero]].pendingDamage = (l * 10);
                        }
                        if (skillTable.skillParams[skillId][0] == 5) {
                            enemies[enemyTargets[activeLinkSlot][activeHero]].statusTimers[skillTable.skillParams[skillId][0]] = l;
                            break;
                        }
                        enemies[enemyTargets[activeLinkSlot][activeHero]].statusTimers[skillTable.skillParams[skillId][0]] = 5;
                    }//单体
                    else if (heroes[activeHero].findSkillScope(skillId) == 1) {
                        byte l = heroes[activeHero].findSkillLevel(heroes[activeHero].chosenSkills[activeLinkSlot]);
                        final byte l21 = (byte) (l + 1);
                        for (int i = 0; i < enemyCount; i++) {
                            if (enemies[i].alive) {
                                if (skillTable.skillParams[skillId][0] == 4) { //有伤害数值的BUFF
                                    enemies[i].pendingDamage = (l21 * 10);
                                }
                                if (skillTable.skillParams[skillId][0] == 5) {
                                    enemies[i].statusTimers[skillTable.skillParams[skillId][0]] = l21;
                                } else {
                                    enemies[i].statusTimers[skillTable.skillParams[skillId][0]] = 5;
                                }
                            }
                        }
                    }//全体
                }//对敌
                else if (skillTable.skillParams[skillId][5] == 0) {
                    final byte l = heroes[activeHero].findSkillLevel(heroes[activeHero].chosenSkills[activeLinkSlot]);
                    if (heroes[activeHero].findSkillScope(skillId) == 0) {
                        if (skillTable.skillParams[skillId][0] == 21) {
                            // On the own side only slot 21 lasts l + 1 turns; other slots last 5.
                            heroes[heroes[activeHero].allyTargets[activeLinkSlot]].statusTimers[skillTable.skillParams[skillId][0]] = (byte) (l + 1);
                            break;
                        }
                        heroes[heroes[activeHero].allyTargets[activeLinkSlot]].statusTimers[skillTable.skillParams[skillId][0]] = 5;

                    }//单体
                    else if (heroes[activeHero].findSkillScope(skillId) == 1) {
                        for (int i = 0; i < partySize; i++) {
                            if (heroes[i].alive) {
                                if (skillTable.skillParams[skillId][0] == 21) {
                                    heroes[i].statusTimers[skillTable.skillParams[skillId][0]] = (byte) (l + 1);
                                    continue;
                                }
                                heroes[i].statusTimers[skillTable.skillParams[skillId][0]] = 5;
                            }
                        }
                    }//全体
                }//对己方

                break;
        }

        // Anyone under slot 0 or 5 loses their action after any skill, whichever side cast it.
        for (int i = 0; i < partySize; i++) {
            if (heroes[i].statusTimers[0] > 0 | heroes[i].statusTimers[5] > 0) {
                heroes[i].canAct = false;
            }
        }
    }

    /**
     * ***********************************
     *以下是游戏存档等系统的内容
     ***********************************
     */
    //现实时间
    private static String timestamp() {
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
            // systemCursor picks the save slot and only record 1 is read. An empty store leaves all
            // state untouched.
            if (gameData.saveStores[systemCursor].getNumRecords() != 0) {
                byte[] data = gameData.saveStores[systemCursor].getRecord(1);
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
                mode = dis.readByte();
                // flags and attributeFlags must hold at least flagCount (31) entries.
                for (int i = 0; i < flagCount; i++) {
                    flags[i] = dis.readByte();
                }
                for (int i = 0; i < flagCount; i++) {
                    attributeFlags[i] = dis.readBoolean();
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



    /**
     * Draws one frame of spell effect types 1 to 5, with spellFrame as the frame clock;
     * effectOffsetX and effectOffsetY need a slot for heroIdx.
     */
    private void drawEffect(Image img, int x, int y, int heroIdx, byte type, byte stage, Graphics g) {
        int srcX = 0;
        // Non-zero screen types move drawings down 80 pixels: the fixed-position copies of types
        // 1, 4 and 5, and both stages of type 3.
        int screenShiftY = Device.screenType == 0 ? 0 : 80;

        switch (type) {
        case 1: {
            // Stage 0 draws one copy at x, y. The other stage draws up to five copies at fixed
            // positions, added as spellFrame passes 6, 10, 11 and 14.
            if (stage == 0) {
                if (spellFrame == 1) {
                    effectOffsetX[heroIdx] = -5;
                    effectOffsetY[heroIdx] = -5;
                }
                // srcX steps through 31-pixel cells; frames 7 to 13 stay on the third cell, and
                // frame 20 ends the effect.
                if (spellFrame <= 3) srcX = 0;
                else if (spellFrame <= 6) srcX = 31;
                else if (spellFrame <= 10) srcX = 62;
                else if (spellFrame <= 13) srcX = 62;
                else if (spellFrame <= 19) srcX = 93;
                else {
                    // Once the effect ends, nothing is drawn in this call.
                    spellActive = false;
                    clearSpellImages();
                }
                if (spellActive)
                    g.drawRegion(img, srcX, 0, 31, 64, 0, x + effectOffsetX[heroIdx], y + effectOffsetY[heroIdx], 0);
            } else {
                if (spellFrame <= 3) srcX = 0;
                else if (spellFrame <= 6) srcX = 31;
                else if (spellFrame <= 10) srcX = 62;
                else if (spellFrame <= 13) srcX = 62;
                else if (spellFrame <= 19) srcX = 93;
                else {
                    spellActive = false;
                    clearSpellImages();
                }
                if (spellActive) {
                    g.drawRegion(img, srcX, 0, 31, 64, 0, 21 + 19, 10 + screenShiftY, 0);
                    if (spellFrame > 6)
                        g.drawRegion(img, srcX, 0, 31, 64, 0, 21, 25 + screenShiftY, 0);
                    if (spellFrame > 10)
                        g.drawRegion(img, srcX, 0, 31, 64, 0, 21 + 17, 53 + screenShiftY, 0);
                    if (spellFrame > 11)
                        g.drawRegion(img, srcX, 0, 31, 64, 0, 8, 32 + 10 + screenShiftY, 0);
                    if (spellFrame > 14)
                        g.drawRegion(img, srcX, 0, 31, 64, 0, 5 + 21, 66 + 5 + screenShiftY, 0);
                }
            }
            break;
        }
        case 2: {
            if (stage == 0) {
                if (spellFrame == 1) {
                    effectOffsetX[heroIdx] = -30;
                    effectOffsetY[heroIdx] = -40;
                }
                // Offsets reset at frame 1 and move 3 right and 5 down on each of frames 1 to 8,
                // ending at (-6, 0); frame 31 ends the effect.
                if (spellFrame <= 8) {
                    effectOffsetX[heroIdx] += 3;
                    effectOffsetY[heroIdx] += 5;
                    srcX = 0;
                } else if (spellFrame <= 15) srcX = 37;
                else if (spellFrame <= 20) srcX = 74;
                else if (spellFrame <= 25) srcX = 111;
                else if (spellFrame <= 30) srcX = 148;
                else {
                    spellActive = false;
                    clearSpellImages();
                }
                if (spellActive)
                    g.drawRegion(img, srcX, 0, 37, 37, 0, x + effectOffsetX[heroIdx], y + effectOffsetY[heroIdx], 0);
            } else {
                if (spellFrame == 1) {
                    effectOffsetX[heroIdx] = -30;
                    effectOffsetY[heroIdx] = -40;
                }
                if (spellFrame <= 8) {
                    effectOffsetX[heroIdx] += 3;
                    effectOffsetY[heroIdx] += 5;
                    srcX = 0;
                } else if (spellFrame <= 15) srcX = 37;
                else if (spellFrame <= 20) srcX = 74;
                else if (spellFrame <= 25) srcX = 111;
                else if (spellFrame <= 30) srcX = 148;
                else {
                    spellActive = false;
                    clearSpellImages();
                }
                // Four copies, each offset left or down from the first.
                if (spellActive) {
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
                if (spellFrame == 1) {
                    effectOffsetX[heroIdx] = -48;
                    effectOffsetY[heroIdx] = screenShiftY - 40;
                }
                // Offsets start at (-48, screenShiftY - 40) and move 6 each way on frames 1 to 6,
                // ending at (-12, screenShiftY - 4); frame 27 ends the effect.
                if (spellFrame <= 6) {
                    effectOffsetX[heroIdx] += 6;
                    effectOffsetY[heroIdx] += 6;
                    srcX = 0;
                } else if (spellFrame <= 11) srcX = 58;
                else if (spellFrame <= 16) srcX = 116;
                else if (spellFrame <= 21) srcX = 174;
                else if (spellFrame <= 26) srcX = 232;
                else {
                    spellActive = false;
                    clearSpellImages();
                }
                if (spellActive)
                    g.drawRegion(img, srcX, 0, 58, 70, 0, x + effectOffsetX[heroIdx], y + effectOffsetY[heroIdx], 0);
            } else {
                if (spellFrame == 1) {
                    effectOffsetX[heroIdx] = -48;
                    effectOffsetY[heroIdx] = screenShiftY - 40;
                }
                if (spellFrame <= 6) {
                    effectOffsetX[heroIdx] += 6;
                    effectOffsetY[heroIdx] += 6;
                    srcX = 0;
                } else if (spellFrame <= 11) srcX = 58;
                else if (spellFrame <= 16) srcX = 116;
                else if (spellFrame <= 21) srcX = 174;
                else if (spellFrame <= 26) srcX = 232;
                else {
                    spellActive = false;
                    clearSpellImages();
                }
                if (spellActive) {
                    g.drawRegion(img, srcX, 0, 58, 70, 0, 20 + effectOffsetX[heroIdx], 30 + effectOffsetY[heroIdx], 0);
                    g.drawRegion(img, srcX, 0, 58, 70, 0, 40 + effectOffsetX[heroIdx], 40 + effectOffsetY[heroIdx], 0);
                    g.drawRegion(img, srcX, 0, 58, 70, 0, 10 + effectOffsetX[heroIdx], 60 + effectOffsetY[heroIdx], 0);
                }
            }
            break;
        }
        case 4: {
            if (stage == 0) {
                if (spellFrame == 1) {
                    effectOffsetX[heroIdx] = 0;
                    effectOffsetY[heroIdx] = 0;
                }
                // Cells are 60 pixels wide. Frames 6 to 35 alternate between the second and third
                // cells every five frames, then the last two cells play; frame 46 ends it.
                if (spellFrame <= 5) srcX = 0;
                else if (spellFrame <= 10) srcX = 60;
                else if (spellFrame <= 15) srcX = 120;
                else if (spellFrame <= 20) srcX = 60;
                else if (spellFrame <= 25) srcX = 120;
                else if (spellFrame <= 30) srcX = 60;
                else if (spellFrame <= 35) srcX = 120;
                else if (spellFrame <= 40) srcX = 180;
                else if (spellFrame <= 45) srcX = 240;
                else {
                    spellActive = false;
                    clearSpellImages();
                }
                if (spellActive)
                    g.drawRegion(img, srcX, 0, 60, 58, 0, x + effectOffsetX[heroIdx], y + effectOffsetY[heroIdx], 0);
            } else {
                if (spellFrame == 1) {
                    effectOffsetX[heroIdx] = 0;
                    effectOffsetY[heroIdx] = screenShiftY;
                }
                if (spellFrame <= 5) srcX = 0;
                else if (spellFrame <= 10) srcX = 60;
                else if (spellFrame <= 15) srcX = 120;
                else if (spellFrame <= 20) srcX = 60;
                else if (spellFrame <= 25) srcX = 120;
                else if (spellFrame <= 30) srcX = 60;
                else if (spellFrame <= 35) srcX = 120;
                else if (spellFrame <= 40) srcX = 180;
                else if (spellFrame <= 45) srcX = 240;
                else {
                    spellActive = false;
                    clearSpellImages();
                }
                if (spellActive) {
                    // The two outer copies appear only after frame 20.
                    if (spellFrame > 20) {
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
                if (spellFrame == 1) {
                    effectOffsetX[heroIdx] = 0;
                    effectOffsetY[heroIdx] = 0;
                    if (sleepImage == null) {
                        // If loading fails, only the message is printed, and frames 21 to 60 draw
                        // nothing.
                        try {
                            sleepImage = Image.createImage("/spell/sleep1.png");
                        } catch (IOException e) {
                            System.out.println("sleep1 img error");
                        }
                    }
                }
                // Frames 1 to 20 use 39-pixel cells of img; frames 21 to 60 use 32-pixel cells of
                // overlay, which is loaded on frame 1 and dropped at frame 61. Each later phase
                // shifts the local x and y by a fixed amount, so shifts do not build up between
                // calls.
                if (spellFrame <= 5) srcX = 0;
                else if (spellFrame <= 10) srcX = 39;
                else if (spellFrame <= 15) srcX = 78;
                else if (spellFrame <= 20) srcX = 39;
                else if (spellFrame <= 25) {
                    srcX = 0;
                    x += 4;
                    y -= 8;
                } else if (spellFrame <= 30) {
                    srcX = 32;
                    x += 20;
                    y -= 25;
                } else if (spellFrame <= 35) {
                    srcX = 64;
                    x += 23;
                    y -= 32;
                } else if (spellFrame <= 40) {
                    srcX = 96;
                    x += 32;
                    y -= 37;
                } else if (spellFrame <= 45) {
                    srcX = 64;
                    x += 23;
                    y -= 32;
                } else if (spellFrame <= 50) {
                    srcX = 96;
                    x += 32;
                    y -= 37;
                } else if (spellFrame <= 55) {
                    srcX = 64;
                    x += 23;
                    y -= 32;
                } else if (spellFrame <= 60) {
                    srcX = 96;
                    x += 32;
                    y -= 37;
                } else {
                    spellActive = false;
                    clearSpellImages();
                    sleepImage = null;
                }
                if (spellFrame <= 20 && spellActive && img != null)
                    g.drawRegion(img, srcX, 0, 39, 39, 0, x + effectOffsetX[heroIdx], y + effectOffsetY[heroIdx], 0);
                else if (spellFrame <= 60 && spellActive && sleepImage != null)
                    g.drawRegion(sleepImage, srcX, 0, 32, 32, 0, x + effectOffsetX[heroIdx], y + effectOffsetY[heroIdx], 0);
            } else {
                if (spellFrame == 1) {
                    effectOffsetX[heroIdx] = 0;
                    effectOffsetY[heroIdx] = 0;
                    if (sleepImage == null) {
                        try {
                            sleepImage = Image.createImage("/spell/sleep1.png");
                        } catch (IOException e) {
                            System.out.println("sleep1 img error");
                        }
                    }
                }
                if (spellFrame <= 5) srcX = 0;
                else if (spellFrame <= 10) srcX = 39;
                else if (spellFrame <= 15) srcX = 78;
                else if (spellFrame <= 20) srcX = 39;
                else if (spellFrame <= 25) srcX = 0;
                else if (spellFrame <= 30) srcX = 32;
                else if (spellFrame <= 35) srcX = 64;
                else if (spellFrame <= 40) srcX = 96;
                else if (spellFrame <= 45) srcX = 64;
                else if (spellFrame <= 50) srcX = 96;
                else if (spellFrame <= 55) srcX = 64;
                else if (spellFrame <= 60) srcX = 96;
                else {
                    spellActive = false;
                    clearSpellImages();
                    sleepImage = null;
                }
                // three copies at fixed screen positions, independent of x and y
                if (spellFrame <= 20 && spellActive && img != null)
                    g.drawRegion(img, srcX, 0, 39, 39, 0, 35 + effectOffsetX[heroIdx], 50 + effectOffsetY[heroIdx] + screenShiftY, 0);
                else if (spellFrame <= 60 && spellActive && sleepImage != null)
                    g.drawRegion(sleepImage, srcX, 0, 32, 32, 0, 35 + effectOffsetX[heroIdx], 50 + effectOffsetY[heroIdx] + screenShiftY, 0);
                if (spellFrame <= 20 && spellActive && img != null)
                    g.drawRegion(img, srcX, 0, 39, 39, 0, 35 + effectOffsetX[heroIdx], 20 + effectOffsetY[heroIdx] + screenShiftY, 0);
                else if (spellFrame <= 60 && spellActive && sleepImage != null)
                    g.drawRegion(sleepImage, srcX, 0, 32, 32, 0, 35 + effectOffsetX[heroIdx], 20 + effectOffsetY[heroIdx] + screenShiftY, 0);
                if (spellFrame <= 20 && spellActive && img != null)
                    g.drawRegion(img, srcX, 0, 39, 39, 0, 35 + effectOffsetX[heroIdx], 70 + effectOffsetY[heroIdx] + screenShiftY, 0);
                else if (spellFrame <= 60 && spellActive && sleepImage != null)
                    g.drawRegion(sleepImage, srcX, 0, 32, 32, 0, 35 + effectOffsetX[heroIdx], 70 + effectOffsetY[heroIdx] + screenShiftY, 0);
            }
            break;
        }
        // Unknown types draw nothing.
        default:
            return;
        }
    }

    private void startEffect(byte effectType, byte targetSide, byte duration) {
        spellActive = true;
        // The first argument goes into spellType, which drawEffects switches on; the second
        // becomes spellTarget, and the stage always starts at 1.
        spellType = effectType;
        spellTarget = targetSide;
        spellStage = 1;
        // Frame restarts at 0 and drawEffects increments before drawing, so the first drawn frame
        // is 1, the frame on which drawEffect resets its per-hero offsets.
        spellFrame = 0;
    }

    private void drawEffects(Graphics g) {
        // Effects are clipped to the top 150 pixels; the full-screen clip is restored afterwards.
        g.setClip(0, 0, screenWidth, 150);
        if (spellActive) {
            spellFrame++;
            switch (spellType) {
            case 0:
                // Cases 1 to 4 pass the same cell widths and heights that drawEffect uses for
                // those types.
                drawSpell((byte) 0, (byte) 0, (byte) 0, spellTarget, spellStage, g);
                break;
            case 1:
                drawSpell((byte) 1, (byte) 31, (byte) 64, spellTarget, spellStage, g);
                break;
            case 2:
                drawSpell((byte) 2, (byte) 37, (byte) 37, spellTarget, spellStage, g);
                break;
            case 3:
                drawSpell((byte) 3, (byte) 58, (byte) 70, spellTarget, spellStage, g);
                break;
            case 4:
                drawSpell((byte) 4, (byte) 60, (byte) 58, spellTarget, spellStage, g);
                break;
            case 5:
                drawSpell((byte) 5, (byte) 38, (byte) 38, spellTarget, spellStage, g);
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
    private void resetBattle() {
        menuState = -1;
        battleStep = 4;
        activeHero = 0;
        cursor = 0;
        gameOverTimer = 0;
        enemyTurn = 0;
        for (int i = 0; i < partySize; i++) {
            heroes[i].battleY = -100;
            heroes[i].battleX = -100;
            for (int j = 0; j < 2; j++) {
                heroes[i].chosenSkills[j] = -1;
            }
        }
        for (int i = 0; i < partySize; i++) {
            resetUnit((byte) i, (byte) 1);
        }
        // Only the first enemyCount slots are cleared.
        for (int i = 0; i < enemyCount; i++) {
            enemies[i] = null;
        }
        frogImage = null;
        battleBackground = null;
        greenDigitsImage = null;
        redDigitsImage = null;
        missImage = null;
        targetCursorImage = null;
        statusPanelImage = null;
        statusDigitsImage = null;
        splitNumImage = null;
        statusBarImage = null;
        // Fixed indices 0 to 2 assume partySize is 3.
        battleHeadImages[0] = null;
        battleHeadImages[1] = null;
        battleHeadImages[2] = null;
        leonadeSwordImage = null;
        dikoSwordImage1 = null;
        dikoSwordImage2 = null;
        dikoSwordImage3 = null;
        tinaSwordImage = null;
        glowImage = null;
        bgImage = null;
        for (int i = 0; i < partySize; i++) {
            heroes[i].battleImage = null;
        }
        // Dropping the image references lets their memory be reclaimed; System.gc only requests a
        // collection.
        System.gc();
    }

    /**
     * Stores the panel geometry that drawResult centres its text on once panelOffset reaches the
     * width.
     */
    final void openPanel(int x, int y, int width, int anim) {
        panelOpen = true;
        panelX = (short) x;
        panelY = (short) y;
        panelWidth = (short) width;
    }

    // After a 40-frame pause, steps through the gold, experience and level-up messages.
    private void drawResult(Graphics g) {
        if (resultTimer < 40) {
            // Music starts on the second timer frame, and only while soundOn is 0.
            if (soundOn == 0 && resultTimer == 1) {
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
                openPanel(20, screenHeight / 3 - lineHeight / 2, screenWidth - 40, lineHeight + 8);
            }
            // Text appears only once panelOffset reaches the panel width; anchor 17 is HCENTER |
            // TOP.
            if (panelOffset >= panelWidth) {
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
            if (panelOffset >= panelWidth) {
                g.setColor(255, 253, 176);
                g.drawString("\u7ecf\u9a8c\u83b7\u5f97" + expGained, panelX + panelWidth / 2, panelY + 2, 17);
            }
            break;
        }
        case 3: {
            for (int i = 0; i < partySize; i++) {
                if (heroes[i].alive) {
                    // Heroes already at maxLevel gain no experience, but a stored surplus can
                    // still raise them in the loop below.
                    if (heroes[i].baseStats[14] < maxLevel) {
                        heroes[i].baseStats[15] += expGained;
                    }
                    // the next threshold follows the level, as for the experience book
                    while (heroes[i].baseStats[15] >= heroes[i].baseStats[16]) {
                        // Several levels can be gained in one pass.
                        heroes[i].baseStats[14]++;
                        heroes[i].baseStats[15] -= heroes[i].baseStats[16];
                        heroes[i].baseStats[16] = (short) ((heroes[i].baseStats[14] * 5 - 2) * 10);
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
                if (weaponRenamed && heroPanelFlags[i]) {
                    if (panelOffset >= panelWidth) {
                        g.setColor(255, 253, 176);
                        String notice = "\u7ec3\u6210" + HeroEquipScreen.dragonWeaponName((byte) heroes[0].baseStats[14]);
                        g.drawString(notice, panelX + panelWidth / 2, panelY + 2, 17);
                    }
                } else if (levelUpShown && heroPanelFlags[i]) {
                    if (panelOffset >= panelWidth) {
                        g.setColor(255, 253, 176);
                        String notice = HeroEquipScreen.dragonWeaponName((byte) heroes[0].baseStats[14]) + "\u53d8\u5f3a\u4e86";
                        g.drawString(notice, panelX + panelWidth / 2, panelY + 2, 17);
                    }
                } else if (heroPanelFlags[i]) {
                    if (panelOffset >= panelWidth) {
                        g.setColor(255, 253, 176);
                        String notice = heroes[i].roleName + "\u4e0a\u5347\u5230" + heroes[i].finalStats[14] + "\u7ea7";
                        g.drawString(notice, panelX + panelWidth / 2, panelY + 2, 17);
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
        // Reads enemies 0 to enemyCount - 1; resetBattle nulls these, so this must not run again until
        // enemies are refilled.
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].alive) {
                aliveCount++;
            }
        }
        if (aliveCount == 0) {
            if (!scriptRunning) {
                itemTable.layOutDrops(assets.level);
            }
            ItemTable.originX = heroes[0].sprite.getX() + cameraX;
            ItemTable.originY = heroes[0].sprite.getY() + cameraY;
            return true;
        }
        return false;
    }



	/**
	 * Reads record 1 field by field in exactly the order saveGame writes it; any added, removed or
	 * reordered field must change both methods. An empty store returns with nothing changed. A
	 * read failure stops part-way and keeps whatever was already applied.
	 */
	private void loadGame() {
		try {
			if(this.gameData.saveStores[systemCursor].getNumRecords() == 0) {
				return;
			}

			byte[] record = this.gameData.saveStores[systemCursor].getRecord(1);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			// Skip the slot header, the mode and the flag values.
			dataInputStream.readByte();
			dataInputStream.readUTF();
			dataInputStream.readUTF();
			dataInputStream.readInt();
			dataInputStream.readByte();
			// These two loops read exactly flagCount entries each, so flagCount sizes the flags and
			// attributeFlags blocks in the record; changing it makes older saves misalign every
			// field after it.
			for(int i = 0; i < flagCount; ++i) {
				dataInputStream.readByte();
			}
			for(int i = 0; i < flagCount; ++i) {
				dataInputStream.readBoolean();
			}
			this.assets.cameraStart[0] = (short)dataInputStream.readInt();
			this.assets.cameraStart[1] = (short)dataInputStream.readInt();
			this.assets.heroPositions[0][0] = (short)dataInputStream.readInt();
			this.assets.heroPositions[0][1] = (short)dataInputStream.readInt();
			this.bag.clearAllSlots();
			for(int k = 0; k < 25; ++k) {
				String string = dataInputStream.readUTF();
				// saveGame writes itemGrid[k][19] here; on load it goes only to addItemByName and is
				// not stored back into column 19 directly.
				byte itemLevel = dataInputStream.readByte();
				// The placeholder string is what saveGame writes for a null item name, so such a
				// slot gets no pattern.
				if(!string.equals("\u7a7a")) {
					if(string.indexOf("\u5f3a\u5316\u7684") == -1 && string.indexOf("\u8d85\u5f3a\u7684") == -1
							&& string.indexOf("\u795e\u5668.") == -1) {
						// Both of these names are looked up under one shared base name and keep
						// their grown name.
						if(!string.equals("\u9f99\u9aa8\u5251") && !string.equals("\u9f99\u795e\u5251")) {
							this.addItemByName(string, itemLevel);
						}
						else {
							this.addItemByName("\u9f99\u9aa8\u523a", itemLevel);
							this.bag.itemNames[k] = string;
						}
					}
					else {
						// prefixed names keep the full name, the base item is looked up without the prefix
						this.addItemByName(string.substring(3), itemLevel);
						this.bag.itemNames[k] = string;
					}
				}
				// Saved as int but held as short, so values outside the short range do not
				// round-trip.
				this.bag.itemGrid[k][3] = (short)dataInputStream.readInt();
				this.bag.itemGrid[k][0] = (short)dataInputStream.readInt();
				this.bag.itemGrid[k][9] = (short)dataInputStream.readInt();
				this.bag.itemGrid[k][4] = (short)dataInputStream.readInt();
				this.bag.itemGrid[k][21] = (short)dataInputStream.readInt();
				this.bag.itemGrid[k][6] = (short)dataInputStream.readInt();
				this.bag.itemGrid[k][8] = (short)dataInputStream.readInt();
				this.bag.itemGrid[k][16] = (short)dataInputStream.readInt();
				this.bag.itemGrid[k][17] = (short)dataInputStream.readInt();
				this.bag.itemGrid[k][18] = (short)dataInputStream.readInt();
				// Columns 16 to 18 hold skill ids; zero means no skill in that column.
				for(int s = 0; s < 3; ++s) {
					if(this.bag.itemGrid[k][s + 16] != 0) {
						if(this.bag.itemSkills[k] == null) {
							this.bag.itemSkills[k] = this.skillTable.skillNames[this.bag.itemGrid[k][s + 16]][0] + "+1\u6280\u80fd\u7b49\u7ea7  ";
						}
						else {
							this.bag.itemSkills[k] += this.skillTable.skillNames[this.bag.itemGrid[k][s + 16]][0] + "+1\u6280\u80fd\u7b49\u7ea7  ";
						}
					}
				}
			}
			for(int i = 0; i < partySize; ++i) {
				for(int j = 0; j < 17; ++j) {
					this.heroes[i].baseStats[j] = dataInputStream.readShort();
				}
			}
			for(int i = 0; i < partySize; ++i) {
				for(int j = 0; j < 5; ++j) {
					String equipName = dataInputStream.readUTF();
					if(!equipName.equals("\u7a7a")) {
						this.heroes[i].equipNames[j] = equipName;
						if(equipName.indexOf("\u5f3a\u5316\u7684") == -1 && equipName.indexOf("\u8d85\u5f3a\u7684") == -1
								&& equipName.indexOf("\u795e\u5668.") == -1) {
							if(equipName.equals("\u9f99\u9aa8\u5251") || equipName.equals("\u9f99\u795e\u5251")) {
								equipName = "\u9f99\u9aa8\u523a";
							}
						}
						else {
							equipName = equipName.substring(3);
						}
						// equipmentStats is first filled from the item table, and then the saved
						// columns below overwrite those indices.
						final short typeIndex = (short)this.findItemIndex(equipName);
						this.heroes[i].equipInfos[j] = this.itemTable.names[typeIndex][1];
						for(int k = 0; k < 13; ++k) {
							this.heroes[i].equipmentStats[j][k] = this.itemTable.stats[typeIndex][k + 1];
						}
					}
					this.heroes[i].equipmentStats[j][15] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][3] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][0] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][9] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][4] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][21] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][6] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][8] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][16] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][17] = dataInputStream.readShort();
					this.heroes[i].equipmentStats[j][18] = dataInputStream.readShort();
					// Only columns 0 to 9 go into the effect text; skill columns are handled by
					// the next loop.
					for(int k = 0; k <= 9; ++k) {
						if(this.heroes[i].equipmentStats[j][k] != 0) {
							if(this.heroes[i].equipAttrs[j] == null) {
								this.heroes[i].equipAttrs[j] = HeroEquipScreen.attrName((byte)k) + "+" + this.heroes[i].equipmentStats[j][k];
							}
							else {
								this.heroes[i].equipAttrs[j] += HeroEquipScreen.attrName((byte)k) + "+" + this.heroes[i].equipmentStats[j][k];
							}
						}
					}
					for(int k = 0; k < 3; ++k) {
						if(this.heroes[i].equipmentStats[j][k + 16] != 0) {
							if(this.heroes[i].equipSkills[j] == null) {
								this.heroes[i].equipSkills[j] = this.skillTable.skillNames[this.heroes[i].equipmentStats[j][k + 16]][0] + "+1\u6280\u80fd\u7b49\u7ea7  ";
							}
							else {
								this.heroes[i].equipSkills[j] += this.skillTable.skillNames[this.heroes[i].equipmentStats[j][k + 16]][0] + "+1\u6280\u80fd\u7b49\u7ea7  ";
							}
						}
					}
				}
				// Called once per hero, after all five equipment slots have been loaded.
				this.heroes[i].computeFinalStats();
			}
			for(int i = 0; i < partySize; ++i) {
				for(int j = 0; j < 30; ++j) {
					this.heroes[i].skillIds[j] = dataInputStream.readByte();
					this.heroes[i].skillLevels[j] = dataInputStream.readShort();
					this.heroes[i].skillScopes[j] = dataInputStream.readByte();
					this.heroes[i].skillLabels[j] = dataInputStream.readUTF();
					this.heroes[i].skillTexts[j] = dataInputStream.readUTF();
				}
			}
			// A null assets.targetName was saved as the placeholder plus "event", so that string comes back
			// here instead of null.
			this.assets.targetName = dataInputStream.readUTF();
			this.bag.equipHero = dataInputStream.readByte();
		}
		catch(RecordStoreNotOpenException ex) {
			ex.printStackTrace();
		}
		catch(IOException ex) {
			ex.printStackTrace();
		}
		catch(InvalidRecordIDException ex) {
			ex.printStackTrace();
		}
		catch(RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes the slot header fields first so loadSlotHeaders can read just those four without
	 * parsing the rest.
	 */
	final void saveGame() {
		// Refreshes the cached slot header so drawSaveSlots shows the new save without reading the
		// store again.
		this.slotHeads[systemCursor] = this.roleIndex;
		this.slotNames[systemCursor] = this.assets.sceneTitle;
		this.slotDetails[systemCursor] = timestamp();
		this.slotGold[systemCursor] = this.bag.gold;
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			dataOutputStream.writeByte(this.roleIndex);
			dataOutputStream.writeUTF(this.assets.sceneTitle);
			dataOutputStream.writeUTF(timestamp());
			dataOutputStream.writeInt(this.bag.gold);
			dataOutputStream.writeByte(mode);
			// Same flagCount count that loadGame reads back; the two must stay equal.
			for(int i = 0; i < flagCount; ++i) {
				dataOutputStream.writeByte(flags[i]);
			}
			for(int i = 0; i < flagCount; ++i) {
				dataOutputStream.writeBoolean(attributeFlags[i]);
			}
			// The camera is written whole with its sign flipped (setCameraOffset takes abs()), so
			// the hero's screen position below lands on the same map spot after a load.
			dataOutputStream.writeInt(-cameraX);
			dataOutputStream.writeInt(-cameraY);
			dataOutputStream.writeInt(this.heroes[0].sprite.getX());
			dataOutputStream.writeInt(this.heroes[0].sprite.getY());
			for(int k = 0; k < 25; ++k) {
				String s = "\u7a7a";
				if(this.bag.itemNames[k] != null) {
					s = this.bag.itemNames[k];
				}
				dataOutputStream.writeUTF(s);
				// Narrowed to a byte, so only the low 8 bits of column 19 are kept.
				dataOutputStream.writeByte((byte)this.bag.itemGrid[k][19]);
				// This column order must match the reads in loadGame one for one.
				dataOutputStream.writeInt(this.bag.itemGrid[k][3]);
				dataOutputStream.writeInt(this.bag.itemGrid[k][0]);
				dataOutputStream.writeInt(this.bag.itemGrid[k][9]);
				dataOutputStream.writeInt(this.bag.itemGrid[k][4]);
				dataOutputStream.writeInt(this.bag.itemGrid[k][21]);
				dataOutputStream.writeInt(this.bag.itemGrid[k][6]);
				dataOutputStream.writeInt(this.bag.itemGrid[k][8]);
				dataOutputStream.writeInt(this.bag.itemGrid[k][16]);
				dataOutputStream.writeInt(this.bag.itemGrid[k][17]);
				dataOutputStream.writeInt(this.bag.itemGrid[k][18]);
			}
			for(int i = 0; i < partySize; ++i) {
				for(int j = 0; j < 17; ++j) {
					dataOutputStream.writeShort(this.heroes[i].baseStats[j]);
				}
			}
			for(int i = 0; i < partySize; ++i) {
				for(int j = 0; j < 5; ++j) {
					String s2 = "\u7a7a";
					if(this.heroes[i].equipNames[j] != null) {
						s2 = this.heroes[i].equipNames[j];
					}
					dataOutputStream.writeUTF(s2);
					// Same eleven columns in the same order as loadGame reads them into
					// equipmentStats.
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][15]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][3]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][0]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][9]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][4]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][21]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][6]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][8]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][16]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][17]);
					dataOutputStream.writeShort(this.heroes[i].equipmentStats[j][18]);
				}
			}
			for(int i = 0; i < partySize; ++i) {
				for(int j = 0; j < 30; ++j) {
					dataOutputStream.writeByte(this.heroes[i].skillIds[j]);
					dataOutputStream.writeShort(this.heroes[i].skillLevels[j]);
					dataOutputStream.writeByte(this.heroes[i].skillScopes[j]);
					String label = this.heroes[i].skillLabels[j];
					// Null labels are written as the placeholder and come back as that string, not
					// null.
					dataOutputStream.writeUTF(label == null ? "\u7a7a" : label);
					String text = this.heroes[i].skillTexts[j];
					dataOutputStream.writeUTF(text == null ? "\u7a7a" : text);
				}
			}
			if(this.assets.targetName != null) {
				dataOutputStream.writeUTF(this.assets.targetName);
			}
			else {
				dataOutputStream.writeUTF("\u7a7aevent");
			}
			dataOutputStream.writeByte(this.bag.equipHero);
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			// The save is always record 1: a used slot is overwritten in place.
			if(this.gameData.saveStores[systemCursor].getNumRecords() != 0) {
				this.gameData.saveStores[systemCursor].setRecord(1, byteArray, 0, byteArray.length);
			}
			else {
				this.gameData.saveStores[systemCursor].addRecord(byteArray, 0, byteArray.length);
			}
		}
		catch(IOException ex) {
			ex.printStackTrace();
		}
		catch(RecordStoreFullException ex) {
			ex.printStackTrace();
		}
		catch(RecordStoreNotOpenException ex) {
			ex.printStackTrace();
		}
		catch(RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads only the leading four fields of each slot; a slot that fails to read keeps its
	 * previous cached values.
	 */
	private void loadSlotHeaders() {
		for(int i = 0; i < 3; ++i) {
			try {
				if(this.gameData.saveStores[i].getNumRecords() != 0) {
					final byte[] array = this.gameData.saveStores[i].getRecord(1);
					final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
					final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
					this.slotHeads[i] = dataInputStream.readByte();
					this.slotNames[i] = dataInputStream.readUTF();
					this.slotDetails[i] = dataInputStream.readUTF();
					this.slotGold[i] = dataInputStream.readInt();
				}
			}
			catch(RecordStoreNotOpenException ex) {
				ex.printStackTrace();
			}
			catch(InvalidRecordIDException ex) {
				ex.printStackTrace();
			}
			catch(RecordStoreException ex) {
				ex.printStackTrace();
			}
			catch(IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	final void drawSaveSlots(final Graphics graphics) {
		for(int i = 0; i < 3; ++i) {
			// The selected slot gets the highlight colour and a 5-pixel shift from
			// getSelectionOffset.
			if(systemCursor != i) {
				graphics.setColor(182, 171, 151);
			}
			else {
				graphics.setColor(252, 250, 107);
			}
			try {
				if(this.gameData.saveStores[i].getNumRecords() == 0) {
					// Anchor 17 is HCENTER|TOP, so the text is centred on the screen; rows are 63
					// pixels apart starting at y = 17.
					graphics.drawString("\u7a7a\u8bb0\u5f55", GameCanvas.screenWidth / 2 + this.getSelectionOffset(i), 35 + i * 63, 17);
				}
				else {
					// A null name means the headers were never read, so all three slots are
					// reloaded at once.
					if(this.slotNames[i] == null) {
						this.loadSlotHeaders();
					}
					final byte offset = this.getSelectionOffset(i);
					// Indexes headImages, which has three entries, so a saved roleIndex must be 0
					// to 2.
					final byte head = this.slotHeads[i];
					// head portraits are loaded on first use
					if(this.headImages[head] == null) {
						try {
							this.headImages[head] = Image.createImage("/head/h" + head + ".png");
						}
						catch(IOException ex) {
							System.out.println("head error");
						}
					}
					graphics.drawImage(this.headImages[head], offset, 17 + i * 63, 0);
					graphics.drawString(this.slotNames[i], 56 + this.getSelectionOffset(i), 28 + i * 63, 0);
					graphics.drawString(this.slotDetails[i], 56 + this.getSelectionOffset(i), 52 + i * 63, 0);
					// Anchor 24 is RIGHT|TOP, so the gold amount ends 10 pixels from the right
					// edge.
					graphics.drawString(this.slotGold[i] + "\u91d1\u5e01", GameCanvas.screenWidth - 10 + this.getSelectionOffset(i), 28 + i * 63, 24);
				}
				this.drawFrame(0, 17 + i * 63, GameCanvas.screenWidth, 63, graphics);
			}
			catch(RecordStoreNotOpenException ex) {
				ex.printStackTrace();
			}
		}
		// Inner frame for the selected slot, inset 3 pixels inside that slot's outer frame.
		this.drawFrame(3, 20 + systemCursor * 63, GameCanvas.screenWidth - 6, 58, graphics);
	}

	private void clearHeadImages() {
		for(int i = 0; i < this.headImages.length; ++i) {
			this.headImages[i] = null;
		}
	}

	/**
	 * Horizontal shift in pixels: 5 for the selected slot, 0 otherwise.
	 */
	private byte getSelectionOffset(final int slot) {
		return (byte)((slot == systemCursor) ? 5 : 0);
	}

	/**
	 * Draws four nested one-pixel outlines inside the x, y, width, height box, then corner art.
	 * width and height need to be at least 8 for the innermost rectangle.
	 */
	final void drawFrame(final int x, final int y, final int width, final int height, final Graphics graphics) {
		graphics.setColor(57, 16, 24);
		graphics.drawRect(x, y, width - 1, height - 1);
		graphics.setColor(97, 65, 33);
		graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
		graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
		graphics.setColor(120, 82, 43);
		graphics.drawRect(x + 3, y + 3, width - 7, height - 7);
		if(this.panelCornerImage == null) {
			try {
				this.panelCornerImage = Image.createImage("/icon/corner.png");
			}
			catch(IOException ex) {
				System.out.println("Image Corner Erroe");
			}
		}
		// One corner image is reused with transforms 0, 2, 1 and 3 (none, mirror,
		// mirror-rotate-180, rotate-180) for the four corners; the -8 offsets assume it is 8
		// pixels across.
		graphics.drawRegion(this.panelCornerImage, 0, 0, this.panelCornerImage.getWidth(), this.panelCornerImage.getHeight(), 0, x, y, 0);
		graphics.drawRegion(this.panelCornerImage, 0, 0, this.panelCornerImage.getWidth(), this.panelCornerImage.getHeight(), 2, x + width - 8, y, 0);
		graphics.drawRegion(this.panelCornerImage, 0, 0, this.panelCornerImage.getWidth(), this.panelCornerImage.getHeight(), 1, x, y + height - 8, 0);
		graphics.drawRegion(this.panelCornerImage, 0, 0, this.panelCornerImage.getWidth(), this.panelCornerImage.getHeight(), 3, x + width - 8, y + height - 8, 0);
	}

	private void drawSpell(final byte spellId, final byte iconWidth, final byte iconHeight, final byte targetType, final byte stage, final Graphics graphics) {
		// Spell images load on first use and stay cached until clearSpellImages drops them.
		if(this.spellImages[spellId] == null) {
			try {
				this.spellImages[spellId] = Image.createImage("/spell/" + spellId + ".png");
			}
			catch(IOException ex) {
				System.out.println("spell\u9b54\u6cd5\u56fe\u7247\u52a0\u8f7d\u51fa\u9519");
			}
		}
		if(this.enemies[this.enemyIndex].currentSkill != -1) {
			final byte effectId = this.enemies[this.enemyIndex].currentSkill;
			int n;
			// Heroes 0 and 2 get a 10-pixel vertical offset and the others get 6.
			if(this.targetHero != 0 && this.targetHero != 2) {
				n = 6;
			}
			else {
				n = 10;
			}
			if(targetType == 2) {
				if(stage == 1) {
					// Centres the icon horizontally on the hero: for example, battleX 40 and
					// iconWidth 20 give x = 40 + 18 - 10 = 48.
					this.drawEffect(this.spellImages[spellId], this.heroes[this.targetHero].battleX + 18 - iconWidth / 2, this.heroes[this.targetHero].battleY + 35 - iconHeight + n, this.targetHero, effectId, (byte)0, graphics);
				}
			}
		}
		// -1 in chosenSkills means no skill is linked for this slot.
		if(this.heroes[this.activeHero].chosenSkills[this.activeLinkSlot] != -1) {
			final byte enemySlot = this.enemyTargets[this.activeLinkSlot][this.activeHero];
			final byte skillSlot = this.heroes[this.activeHero].chosenSkills[this.activeLinkSlot];
			final byte skillUse = this.heroes[this.activeHero].findSkillScope(skillSlot);
			if(targetType == 1) {
				if(stage == 1) {
					// Centres the icon on a quarter of the enemy image's width, then shifts it by
					// 6 pixels on both axes.
					this.drawEffect(this.spellImages[spellId], this.enemies[enemySlot].posX + this.enemies[enemySlot].image.getWidth() / 4 - iconWidth / 2 + 6, this.enemies[enemySlot].posY + this.enemies[enemySlot].image.getHeight() - iconHeight + 6, enemySlot, skillSlot, skillUse, graphics);
				}
			}
		}
	}

	/**
	 * Drops every cached spell image so each one is loaded again the next time it is drawn.
	 */
	private void clearSpellImages() {
		for(int i = 0; i < this.spellImages.length; ++i) {
			this.spellImages[i] = null;
		}
	}

    // EXP命令：主角头上的表情气泡, 显示后继续脚本
    private void drawExpression(int i, Graphics g) {
        if (heroes[i].showExpression && drawFace(heroes[i].expression, heroes[i].sprite.getX() + 2, heroes[i].sprite.getY() - 16, g)) {
            heroes[i].showExpression = false;
            advanceTurn();
        }
    }

    // EXP命令：NPC头上的表情气泡, 显示后继续脚本
    private void drawNpcExpression(int i, Graphics g) {
        if (effectSprites[i].showExpression && drawFace(effectSprites[i].expression, effectSprites[i].x - cameraX, effectSprites[i].y - cameraY - 16, g)) {
            effectSprites[i].showExpression = false;
            advanceTurn();
        }
    }

    // /face.png 每种表情一格16x16, 画满30帧后返回true
    private boolean drawFace(byte mood, int x, int y, Graphics g) {
        if (faceImage == null) {
            try {
                faceImage = Image.createImage("/face.png");
            } catch (IOException e) {
                System.out.println("face load error");
            }
        }
        g.drawRegion(faceImage, mood * 16, 0, 16, 16, 0, x, y, 0);
        if (++faceFrame < 30) {
            return false;
        }
        faceFrame = 0;
        return true;
    }

    // CAM命令：镜头每帧移动4像素到目标位置, 到达后继续脚本
    private void updateCameraPan() {
        if (!cameraMoving) {
            return;
        }
        if (cameraX < cameraTargetX) {
            scrollMap((byte) -4);
        } else if (cameraX > cameraTargetX) {
            scrollMap((byte) -3);
        } else if (cameraY < cameraTargetY) {
            scrollMap((byte) -2);
        } else if (cameraY > cameraTargetY) {
            scrollMap((byte) -1);
        } else {
            cameraMoving = false;
            advanceTurn();
        }
    }

    // 按roleIndex重新载入主角的场景图片
    final void loadSceneImage() {
        try {
            if (roleIndex == 0)
                heroes[0].sceneImage = Image.createImage("/scene_leonade.png");
            else if (roleIndex == 1)
                heroes[0].sceneImage = Image.createImage("/scene_hanks.png");
            else if (roleIndex == 2)
                heroes[0].sceneImage = Image.createImage("/scene_tina.png");
        } catch (IOException ex) {
            System.out.println("roleChange error");
        }
    }

    // 战斗背景; 战斗开始时主角站到原位
    private void drawBackground(Graphics g) {
        if (battleBackground == null) {
            try {
                battleBackground = Image.createImage("/bg_battle.png");
            } catch (IOException e) {
                System.out.println("battle background error");
            }
        }
        g.drawImage(battleBackground, 0, 0, 0);
        // 战斗开始: 主角站回右侧原位(x>=100才有冲刺), 从第一个主角的指令开始
        if (menuState == -1) {
            for (int i = 0; i < partySize; i++) {
                heroBaseX[i] = screenWidth - 50;
                heroes[i].battleX = heroBaseX[i];
                heroes[i].battleY = (Device.screenType == 0 ? 40 : 100) + i * 30;
            }
            menuState = 9;
        }
    }

    // 行动中的敌人左右抖动
    private void shakeEnemies() {
        if (menuState == 8 && enemies[enemyTurn] != null) {
            enemyOffset[enemyTurn] = (++enemyFrame & 2) - 1;
        }
    }

    // 画敌人和主角的战斗形象, 主角形象每格24x40按effectSprite的帧截取
    final void paintBattlers(Graphics g) {
        for (int i = 0; i < 3; i++) {
            if (enemies[i] != null && enemies[i].alive) {
                g.drawImage(enemies[i].image, enemies[i].posX + enemyOffset[i], enemies[i].posY, 0);
            }
        }
        for (int i = 0; i < partySize; i++) {
            heroes[i].loadBattleImage();
            g.drawRegion(heroes[i].battleImage, heroes[i].battleSprite.animation.getFrame() * 24, 0, 24, 40, 0, heroes[i].battleX + heroOffset[i], heroes[i].battleY, 0);
        }
        drawHitEffect(g);
    }

    /**
     * Chance in percent that the defender with this agility, evasion and level dodges a normal
     * attack: agility weighed against the level, plus evasion, at most 75.
     */
    private static int calcDodgeChance(int agility, int evasion, int level) {
        int chance = agility * 5 / (level + 5) + evasion;
        if (chance > 75) {
            chance = 75;
        }
        return chance;
    }
}
