import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// GameCanvas: main Canvas of the game.
// Holds map and screen rendering and the scene script interpreter.
public final class GameCanvas extends Canvas implements Runnable
{
    static int screenWidth, screenHeight;
    SoundPlayer soundPlayer;

    //地图
    private Camera camera;

    //队伍中的英雄
    Hero[] heroes=new Hero[partySize];

    private HeroEquipScreen bag;
    private CursorAnimator dialog;
	AssetLoader assets;		//总资源

    private Marker[] markers;
    private Effect[] effectSprites;//地图上的人物
	LegendMidlet midlet;
	GameData gameData2;
	ItemTable itemTable;
	private BattleData battleData;

    //当前场景
    static byte mode;

    //队伍人数上限
    public static byte partySize=3;//最大3人

    //每个场景的剧情进度
    static byte[] flags;

    private static boolean[] attributeFlags;

    //阶段
    static byte phase;

    //伪随机数字生成器
    Random random;

	public static byte maxLevel=30;

	//为0时播放音乐
	public byte soundOn;

	//当前使用的角色
	public byte roleIndex;

	private Image background;

	private Image iconImage;

    private int frameCount;

	//字号（字符宽高）
	static int lineHeight;

	//文本滚动时覆盖在上面的图片
	private Image insertImage;

	private String message;

	static boolean debugMode=false;

	//是否显示对话层
	private boolean dialogOpen =false;

	private boolean battleActive2 =false;

	private byte enemyCount;

	//对话头像
	private Image headImage;

	private String pendingText;

	//行动动画
	private byte actionStep = 0;

	//镜头位置
	private static int cameraX;
	private static int cameraY;

	//缓冲图像的画笔
	private Graphics bufferGraphics;

	//选中的事件人物
	private byte eventIndex;

	//对话框边角图片
    private Image frameImage;

	//加载进度
	private int loadProgress=0;

   private Image loadingBar;//loading

   private Image shellImage;

	private byte selectedIndex;	//选中项

	private int offsetX;//X方向偏移
    private int offsetY2;//Y方向偏移

    //文本滚动的起始Y坐标
	private int bottomY;

	private int textSpeed=2;//文本滚屏速度

	private boolean flagBp=false;

	private int slideWidth;			//提示条当前长度

	private int slideTimer;		//提示条显示定时器

	private Image bufferImage;			//提示条边角图片

	private boolean blackout;			//是否黑屏

	private Image effectImage2;			//地图特效图

	private int effectFrame2;			//地图特效帧

	private int scriptLine=0;			//脚本语句

	private String effectKey;

	private String effectKind;

	private boolean effectActive2;

	//是否震屏
	private boolean shaking;

	private int shakeAmount;

	//是否准备行动
	boolean actionDone=false;

	private short extraValue;

	private byte extraFlag;

	//地图上移动的英雄
	private Image[] frames=new Image[partySize];

	private boolean needsRedraw=true;

	private Enemy[] enemies;//对战敌人

	private int animFramesLeft; //动画剩余帧数
	private int effectFrameWidth;
	private int effectFrameHeight;
	private int drawX;//特效图片要画的X坐标
	private int drawY;
		//动画总帧数
	private int effectFrameCount;
		//动画的帧速
	private int effectSpeed;
		//动画资源图片
	private Image animSheet;

	private boolean cameraMoving=false;//是否镜头移动

	private int cameraTargetX, cameraTargetY;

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
        int supportSize = screenWidth/lineHeight;//支持的每行大小
        char[] charArry=storyText.toCharArray();
        int rowSize = (charArry.length/ lineHeight)+1;//行的大小
        int textHeight = rowSize*(lineHeight +5);//文本总长度
        graphics.setColor(0);//黑底
        graphics.fillRect(0,0,screenWidth,screenHeight);
        graphics.setColor(0xffffff);
        for(int i=0;i<rowSize;i++)//绘制文本
            for (int j0=0;j0<supportSize;j0++) {
                // Character k sits at column j0 of row i. With 15 per row, row 2 column 3 is k=33.
                // Rows are lineHeight+5 apart.
                int k = j0 +i* supportSize;
                if(k<charArry.length)
                    graphics.drawChar(charArry[k],j0 * lineHeight,i*(lineHeight +5)+bottomY,0);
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
        int soffset=2;
        int boxTop = screenHeight/2- lineHeight -10;//框体顶部坐标
        int maxLength=screenWidth-40;//最大的长度
        int h1= lineHeight +soffset*6;//框体的相对的高度
        //动画
        if (flagBp){//展开提示条
            // The bar grows and shrinks 14 px per frame, clamped to 0..maxLength.
            if (slideWidth<maxLength)
                slideWidth+=14;
            if(slideWidth>maxLength)
                slideWidth=maxLength;

            // The timer counts from the first opening frame, so growth frames count toward the 40.
            slideTimer++;
            if (slideTimer>=40) {
                slideTimer=0;//显示40帧后收起
                flagBp=false;
            }
        }else {
            if (slideWidth>0)
                slideWidth-=14;
            if (slideWidth<0) {
                slideWidth=0;
                // The turn advances only on the frame the width drops below zero and is clamped.
                // This happens only while a script is running.
                if(debugMode && !(message.equals(assets.holdText)))
                    advanceTurn();
            }

        }
        if(bufferImage==null){
            try{
                bufferImage=Image.createImage("/corner.png");
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        if(slideWidth!=0){
            graphics.setColor(0xD5AB6E);
            graphics.fillRect(20+soffset+1,boxTop+soffset+1,slideWidth-soffset,h1);
            graphics.setColor(0);
            graphics.drawRect(20+soffset,boxTop,slideWidth-soffset,h1+3);
            graphics.drawRect(20,boxTop+soffset,slideWidth+soffset+1,h1-1);
            graphics.setColor(0xffbc2d);
            graphics.fillRect(20+1,boxTop+1,slideWidth+soffset,h1);
            graphics.setColor(0x904a28);
            graphics.drawRect(20+2,boxTop+soffset,slideWidth-soffset+1,h1-soffset+1);
            // Corners use a 4x4 region with transforms none, mirror, mirror-rot180 and rot180.
            graphics.drawRegion(bufferImage,0,0,4,4,0,20,boxTop,0);
            graphics.drawRegion(bufferImage,0,0,4,4,2,20+slideWidth,boxTop,0);
            graphics.drawRegion(bufferImage,0,0,4,4,1,20,boxTop+h1,0);
            graphics.drawRegion(bufferImage,0,0,4,4,3,20+slideWidth,boxTop+h1,0);
        }
        // Text is drawn only once the bar is fully open.
        if(slideWidth>=maxLength){
            graphics.setColor(0x904a28);
            graphics.drawString(message, screenWidth /2,boxTop+h1/2-lineHeight/2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    //场景特效
    private void drawSceneEffect(Graphics graphics){
        switch (mode){
            case 4:
                if(effectImage2==null)
                    try {
                        effectImage2=Image.createImage("/spell/inferno.png");
                    }catch (IOException ex){
                        System.out.println("场景效果图加载错误");
                    }
                // Moves 3 per frame. Wrapping to -50 leaves about 17 hidden frames before it shows
                // again, since only positive values are drawn. Parity of the counter alternates
                // the 16 px source frame.
                effectFrame2 +=3;
                if(effectFrame2>=100)//超过100后从-50重新开始，留出间隔
                    effectFrame2=-50;
                if(effectFrame2>0)
                    graphics.drawRegion(effectImage2, 16*(effectFrame2 %2),0,16,60,2,120-cameraX,60-cameraY+effectFrame2,0);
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
        // The script runs only while debugMode is true and scriptLine is in range; on the last
        // line the scene's flag is reset to 0 and debugMode is cleared before that line runs, so
        // the last command still runs once.
        if(scriptLine <assets.scriptLength&&debugMode){
            if (scriptLine ==assets.scriptLength-1&&debugMode) {
                flags[mode]=0;
                debugMode=false;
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
                        heroes[i].stepX=0;
                        heroes[i].stepY=0;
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
                    pendingText=effectSprites[Math.abs(index)-1].name;
                }
                dialog.visible=true;
                dialog.page=0;
                dialog.texts[0]=text;
                dialog.start();
                //改变人物表情
            }else if((assets.scriptLines[scriptLine].indexOf("EXP"))!=-1){
                // An unmatched expression keeps num at 0.
                String name=DamageCalc.extract(assets.scriptLines[scriptLine],"(",",",0);
                int num=0;
                if(assets.scriptLines[scriptLine].indexOf("开心")!=-1)
                    num=0;
                else if(assets.scriptLines[scriptLine].indexOf("奇怪")!=-1)
                    num=1;
                else if(assets.scriptLines[scriptLine].indexOf("无语")!=-1)
                    num=2;
                else if(assets.scriptLines[scriptLine].indexOf("生气")!=-1)
                    num=3;
                else if(assets.scriptLines[scriptLine].indexOf("冒汗")!=-1)
                    num=4;
                for(int i=0;i<10;i++)
                    if(effectSprites[i]!=null&&effectSprites[i].name.equals(name)){
                        effectSprites[i].expression=(byte)num;
                        effectSprites[i].showExpression=true;
                        break;
                    }
                for(int i=0;i<partySize;i++){//英雄表情
                    if(heroes[i].roleName.equals(name)){
                        heroes[i].expression=(byte)num;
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
                    camera.render(0,bufferGraphics);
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
                        actionStep =0;
                        if(act.equals("LS"))//左
                            heroes[i].sprite.setFrames(heroes[i].frameDurations);
                        else if(act.equals("RS"))//右
                            heroes[i].sprite.setFrames(heroes[i].attackFrames);
                        else if(act.equals("US"))//上
                            heroes[i].sprite.setFrames(heroes[i].guardFrames);
                        else if(act.equals("DS"))
                            heroes[i].sprite.setFrames(heroes[i].frameSizes);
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
				assets.reload();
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
	                soundPlayer.setLoop(-1);
	                soundPlayer.play();
				}
				battleData.loadLevel(assets.level);
                short totalWeight=battleData.poolSize();
                enemyCount=3;//敌人数目
                for(int i=0;i<enemyCount;i++){
                    // Pool entries are 1-based ids, hence the -1. The remainder lies strictly
                    // between -totalWeight and totalWeight, so the index is always in range even
                    // for Integer.MIN_VALUE.
                    short randomNumber=(short) (battleData.pool[Math.abs(random.nextInt() % totalWeight)] - 1);//随机数值
                    enemies[i]=new Enemy();
                    String str=battleData.names[randomNumber];//姓名
                    short imgId=battleData.stats[randomNumber][5];
                    short le=battleData.stats[randomNumber][0];//等级
                    // Slot 1 is the scripted enemy. Name, image and level are replaced, but its
                    // other stats still come from the random pick.
                    if(i==1){//指定的
                        str=name;
                        imgId=url;
                        le=level;
                    }
                    enemies[i].init(str, le,battleData.stats[randomNumber][1],battleData.stats[randomNumber][2],battleData.stats[randomNumber][3],battleData.stats[randomNumber][4],imgId,random);
                    try{
                        if(enemies[i].image==null)
                            enemies[i].image=Image.createImage("/h/"+enemies[i].imageId+".png");
                    }catch (Exception ex){
                        System.out.println("h error");
                    }
                    int off=Device.type==0?60:110;
                    enemies[i].posX=screenWidth/5-enemies[i].image.getWidth()/4;
                    // Rows are stacked 30 px apart from the bottom. With off=60: i=0 sits 150 px
                    // up, i=1 sits 120 px up, i=2 sits 90 px up, each centred on its image.
                    enemies[i].posY=screenHeight-off-(4-(i+1))*30-enemies[i].image.getHeight()/2;
                }
            }else if((assets.scriptLines[scriptLine].indexOf("VIS"))!=-1){
                effectKey=DamageCalc.extract(assets.scriptLines[scriptLine],"(",",",0);
                effectKind=DamageCalc.extract(assets.scriptLines[scriptLine],",",")",0);
                effectActive2=true;
                //切换人物图片
            }else if((assets.scriptLines[scriptLine].indexOf("ROL"))!=-1){
                // Only heroes[0]'s scene image changes. A value outside 0..2 keeps the current
                // image.
                roleIndex=Byte.parseByte(DamageCalc.extract(assets.scriptLines[scriptLine],"(",")",0));
                    try{
                       if(roleIndex==0)
                            heroes[0].sceneImage= Image.createImage("/scene_leonade.png");
                       else if(roleIndex==1)
                            heroes[0].sceneImage= Image.createImage("/scene_hanks.png");
                       else if(roleIndex==2)
                            heroes[0].sceneImage= Image.createImage("/scene_tina.png");
                    }catch (IOException ex){
                        System.out.println("roleChange error");
                    }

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
                // closed, unless the message is holdText.
                String type=DamageCalc.extract(assets.scriptLines[scriptLine],"(",",",0);
                String value=DamageCalc.extract(assets.scriptLines[scriptLine],",",")",0);
                if(type.equals("money")){
                    bag.gold+=Short.parseShort(value);
                    message="获得金币"+value;
                    flagBp=true;
                }else if(type.equals("item")){
                    // Layout: arg[0..13] take stats[1..14], arg[14..15] take stats[15..16],
                    // arg[20] takes stats[0], and arg[21] takes stats[17]. arg[16..19] stay 0.
                    short arg[]=new short[22];
                    short anInt=(short) findTypeIndex(value);
                    for (short j1=0; j1 <=13; j1++)
                        arg[j1]=itemTable.stats[anInt][j1+1];
                    arg[14]=itemTable.stats[anInt][15];
                    arg[15]=itemTable.stats[anInt][16];
                    arg[21]=itemTable.stats[anInt][17];
                    arg[20]=itemTable.stats[anInt][0];
                    bag.addItem(value,itemTable.texts[anInt][1],arg,(short)1);
                    System.out.println("item");
                    message="获得"+value;
                    flagBp=true;
                }
				//修改脚本事件的状态
			}else if((assets.scriptLines[scriptLine].indexOf("EVE"))!=-1){//修改脚本事件的状态
				// manID selects any scene's flag, not only the current one.
				byte manID=Byte.parseByte(DamageCalc.extract(assets.scriptLines[scriptLine],"(","=",0));
				byte value=Byte.parseByte(DamageCalc.extract(assets.scriptLines[scriptLine],"=",")",0));
				flags[manID]=value;
				advanceTurn();
			}else if((assets.scriptLines[scriptLine].indexOf("MAN"))!=-1){
				assets.eventMan=DamageCalc.extract(assets.scriptLines[scriptLine],"(",")",0);
				advanceTurn();
			}else if((assets.scriptLines[scriptLine].indexOf("BOX"))!=-1){
				message=DamageCalc.extract(assets.scriptLines[scriptLine],"(",")",0);
				flagBp=true;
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
                if(bac==0)
                    blackout=false;
                else
                    blackout=true;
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
				assets.eventMan=DamageCalc.extract(assets.scriptLines[scriptLine],"man=",",",0);
				flags[mode]=Byte.parseByte(DamageCalc.extract(assets.scriptLines[scriptLine],"plot=",")",0));
				//查找事件人物
                for(int i=0;i<effectSprites.length;i++){
                    if (effectSprites[i] != null && effectSprites[i].name.equals(assets.eventMan)){
                        System.out.println("找到eventManID="+ eventIndex);
                        eventIndex =(byte) i;
                        break;
                    }
                }scriptLine=0;
				// A plot's script is the block between "S<plot>H" and "S<plot>E"; plot 2 reads
				// from "S2H" to "S2E". The block needs "CE=<count>:" followed by count bracketed
				// lines. Without "CE" the old lines stay but scriptLine is already 0.
				String pools=DamageCalc.extract(assets.scriptText,"S"+flags[mode]+"H","S"+flags[mode]+"E",0);
				if(pools.indexOf("CE")!=-1){
					assets.scriptLength=Integer.parseInt(DamageCalc.extract(pools,"CE=",":",0));
					assets.scriptLines=new String[assets.scriptLength];
					int point=0;
					for(int i=0;i<assets.scriptLength;i++){
						assets.scriptLines[i]=DamageCalc.extract(pools,"[","]",point);
						// Each search starts just past the previous "]", so lines are read in
						// order and none is read twice.
						point = pools.indexOf("]", point) + 1;//顺序继续
					}
				}
			}
		}
	}
}
