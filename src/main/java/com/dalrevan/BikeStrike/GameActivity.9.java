package com.dalrevan.BikeStrike;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.peldavex.ButtonRect;
import com.peldavex.ComicRunner;
import com.peldavex.LocaleHelper;
import com.peldavex.SpriteEngine;
import com.peldavex.sendscore.ScoreStore;
import java.util.Random;

public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {
  static LocaleHelper displayConfig=new LocaleHelper();
  public static String dialogTitle=null, keyTwo=null, errorMessage=null, deviceId=null;
  static SpriteEngine input=new SpriteEngine();
  /**
   * sprites and objectCount are static, so every instance shares one object list.
   */
  static int objectCount=0;
  static RiderState[] sprites=new RiderState[64];
  static int levelIndex=0;
  static int controlMode=0;
  public static int segmentSize;
  public static int comboCount2;
  public static int levelWidth;
  public static int bestScore2;
  public static long lastFrameTime;
  int offsetX;
  int offsetY;
  ScoreStore scoreStore;
  boolean paused=false;
  public int frameRate=150;
  /**
   * Computed once at construction, 18 for a frameRate of 150; later changes to frameRate do not
   * update it.
   */
  final int hudMargin=frameRate*12/100;
  private Handler uiHandler=new GameHandler(this);
  int cellX;
  int cellY;
  int[] buttonIds;
  SpeedPanel sp1;
  boolean finished2;
  int[] buttonScaleX;
  int[] buttonScaleY;
  int cellSlotY;
  float map_overall_scale;
  int cellSlotTag;
  int restartState;

  private void loadLevel(int mapIndex) {
    releaseMemory();

    //open map data
    byte[] data=input.loadAsset("maps.dat");

    this.objectCount=0;

    // create player
    this.sprites[this.objectCount]=new RiderState();
    this.sprites[this.objectCount].script=new ScriptState();
    this.sprites[this.objectCount].aiScript=new ScriptState();
    this.sp1.rider=this.sprites[this.objectCount];
    RiderState sp=this.sp1.rider; // shorter handle for the player
    sp.kind=1; // 1 marks the player
    sp.unitType=this.sp1.selectedUnit;
    // Unit types start at 1, so every stats lookup uses ht-1; a type of 0 would index row -1 and
    // throw.
    int ht=sp.unitType; // 1-based unit type
    this.sp1.rider.action=0;
    this.sp1.rider.maxHp=this.sp1.rider.hp=GameData.unitStats[ht-1][0];
    this.sp1.rider.maxMp=GameData.unitStats[ht-1][1];
    this.sp1.rider.mp=0;
    this.sp1.rider.damage=GameData.unitStats[ht-1][2];
    sp.state=2;
    sp.acceleration=GameData.unitStats[ht-1][3];
    sp.topSpeed=GameData.unitStats[ht-1][4];
    sp.jumpHeight=GameData.unitStats[ht-1][5];
    sp.resistance=GameData.unitStats[ht-1][6];
    sp.resistanceStep=sp.resistance/7;
    sp.bulletType=GameData.unitStats[ht-1][7];
    sp.bulletGain=GameData.unitStats[ht-1][8];
    sp.bulletPenalty=GameData.unitStats[ht-1][9];
    // no weapon selected yet: take the unit's default one, if it has any
    if (this.sp1.selectedGun<=0) {
      if (GameData.unitStats[ht-1][10]>0) {
        sp.weapon=GameData.unitStats[ht-1][10]+9;
        this.sp1.selectedGun=sp.weapon;
        // Default weapon ids are the table value plus 9, so backup is indexed from 0: a table
        // value of 1 gives weapon 10 and backup[0].
        this.sp1.backup[this.sp1.selectedGun-10]=this.sp1.selectedGun;
      }
    } else {
      sp.weapon=this.sp1.selectedGun;
    }
    // The player's angle is its unit type plus 10, e.g. type 3 sets angle 13.
    ht+=10;
    sp.setAngle(ht);
    sp.setState(-40,0);

    // apply all upgrades to base assets
    applyUpgrade(sp,sp.weapon);

    ScriptManager.register(sp.script);
    this.objectCount++;

    int[] mas=new int[4];
    mas[0]=1; mas[1]=2; mas[2]=3; mas[3]=4;
    Random rnd=new Random();
    int mypos=0;
    // init table
    for (int i=3;i>0;i--,mypos++) {
      mas[mypos]=i;
    }
    // shuffle table
    for (int i=2;i>0;i--) {
      // disable signess
      int b=(rnd.nextInt()&0x7FFFFFFF)%i;
      if (i!=b) {
        mas[i]+=mas[b]; mas[b]=mas[i]-mas[b]; mas[i]-=mas[b];
      }
    }

    // lane table of the map
    int dataOffset=SpriteEngine.readShort(data,(mapIndex+1)*2);
    // The lane count is a signed byte, so a stored value above 127 reads as negative and the array
    // allocation below throws.
    byte laneCount=data[dataOffset+2];
    int pos=3; // read position after the lane count
    this.comboCount2=laneCount;
    this.levelWidth=this.segmentSize*laneCount;

    GameData.extraTable=null;
    GameData.extraTable=new int[laneCount][];
    int i;
    for (i=0;i<laneCount;i++)
      GameData.extraTable[i]=new int[2];
    for (i=0;i<laneCount;i++) {
      // Each lane entry is 6 bytes: 2 skipped, then two shorts, so with pos starting at 3 lane 0
      // reads at dataOffset+5 and +7, lane 1 at +11 and +13.
      pos+=2;
      for (int j=0;j<2;j++) {
        GameData.extraTable[i][j]=SpriteEngine.readShort(data,dataOffset+pos);
        pos+=2;
      }
    }

    // object list of the map, terminated by 0x7FFF
    int index=SpriteEngine.readShort(data,mapIndex*2+20);
    // Every record starts with a 2-byte marker; 0x7FFF there ends the list, otherwise five shorts
    // follow, 12 bytes per record in all.
    while (SpriteEngine.readShort(data,index)!=0x7FFF) {

      int role;
      int x;
      int y;
      int angle;
      int extraflag;

      index+=2;
      role=SpriteEngine.readShort(data,index);
      index+=2;
      x=SpriteEngine.readShort(data,index);
      index+=2;
      y=SpriteEngine.readShort(data,index);
      index+=2;
      angle=SpriteEngine.readShort(data,index);
      index+=2;
      extraflag=SpriteEngine.readShort(data,index);
      index+=2;

      // sprites holds 64 entries with the player in slot 0, so a map may add at most 63 objects. A
      // record with neither flag bit still takes a slot but is never registered.
      this.sprites[this.objectCount]=new RiderState();
      this.sprites[this.objectCount].script=new ScriptState();

      // parse enemy
      if ((extraflag&2)!=0) {
        this.sprites[this.objectCount].aiScript=new ScriptState();

        // enemy random initial state
        int sAction=GameData.tileMap[0][this.levelIndex*6+5];
        this.sprites[this.objectCount].action=GameData.spawnTable[sAction][randomIndex(0x05)];

        if (this.sprites[this.objectCount].action>0)
          this.sprites[this.objectCount].actionActive=1;
        else
          this.sprites[this.objectCount].actionActive=0;

        // enemy default parameters
        role-=1; // lookup table index
        this.sprites[this.objectCount].maxHp=this.sprites[this.objectCount].hp=GameData.unitStats[role][0];
        this.sprites[this.objectCount].maxMp=GameData.unitStats[role][1];
        this.sprites[this.objectCount].mp=0;
        this.sprites[this.objectCount].damage=GameData.unitStats[role][2];
        this.sprites[this.objectCount].state=2;
        this.sprites[this.objectCount].acceleration=GameData.unitStats[role][3];
        this.sprites[this.objectCount].topSpeed=GameData.unitStats[role][4];
        this.sprites[this.objectCount].jumpHeight=GameData.unitStats[role][5];
        this.sprites[this.objectCount].resistance=GameData.unitStats[role][6];
        // Enemies split resistance into fifths and the player into sevenths, in integer division:
        // a resistance of 20 gives a step of 4 here and 2 for the player.
        this.sprites[this.objectCount].resistanceStep=this.sprites[this.objectCount].resistance/5;
        this.sprites[this.objectCount].bulletType=GameData.unitStats[role][7];
        this.sprites[this.objectCount].bulletGain=GameData.unitStats[role][8];
        this.sprites[this.objectCount].bulletPenalty=GameData.unitStats[role][9];

        this.sprites[this.objectCount].weapon=GameData.unitStats[role][10]+9;
        this.sprites[this.objectCount].setAngle(angle);
        this.sprites[this.objectCount].setState(x,y);
        this.sprites[this.objectCount].aiTick=0;
        this.sprites[this.objectCount].aiParam=GameData.tileMap[0][this.levelIndex*6+1];
        this.sprites[this.objectCount].aiStep=0;
        ScriptManager.register(this.sprites[this.objectCount].script);

        // apply all upgrades to base assets
        applyUpgrade(this.sprites[this.objectCount],this.sprites[this.objectCount].weapon);
      } else if ((extraflag&1)!=0) {
        this.sprites[this.objectCount].kind=2;
        // itemType keeps the raw role; the angle below uses role+49, e.g. role 3 gives angle 52.
        // The low nibble wins over bit 0x10, and a role with neither gets no angle.
        this.sprites[this.objectCount].itemType=role;
        if ((role&0x0F)!=0) {
          role+=50;
          this.sprites[this.objectCount].setAngle(role-1);
        } else if ((role&0x10)!=0) {
          this.sprites[this.objectCount].setAngle(60);
        }
        this.sprites[this.objectCount].setState(x,y);
        ScriptManager.register(this.sprites[this.objectCount].script);
      }
      this.objectCount++;
    }
    this.cellSlotTag=0;
    this.cellSlotY=0;
    this.bestScore2=0;
    this.clearEffects();
  }

  private float clampScale(int v) {
    // Never below 0.05, even for v of 0 or below; v=10 at scale 100 gives 0.1.
    float vx=v/this.map_overall_scale;
    return vx<0.05f ? 0.05f : vx;
  }

  private void addHudButtons() {
    this.finished2=false;
    ButtonRect sp=new ButtonRect();
    this.input.reset();
    this.offsetX=0; this.offsetY=0;

    // The shift binds after the addition: (0+488)>>1 = 244, putting the buttons at x 461 and 294
    // before the screen offset.
    int middleX=this.offsetX+488>>1;
    int middleY=this.offsetY;

    final int sprw=60;
    final int sprh=65;

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.image=7;
    sp.x=middleX+312-35-60+ComicRunner.offsetX;
    sp.y=middleY+215+ComicRunner.offsetY;
    sp.width=sprw;
    sp.height=sprh;
    this.input.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.image=8;
    sp.x=middleX+35+15+ComicRunner.offsetX;
    sp.y=middleY+215+ComicRunner.offsetY;
    sp.width=sprw;
    sp.height=sprh;
    this.input.addSprite(sp);
  }

  private static void clearButtons() {
    input.reset();
  }

  private static void removeIfFlagged(int index) {
    if ((sprites[index].flags & 0x1000)!=0) {
      removeObject(index);
    }
  }

  /**
   * Unlike the other button builders this does not reset input, so these buttons add to any
   * already registered. buttonIds needs at least 5 entries.
   */
  private void addMenuButtons() {
    finished2=false;
    ButtonRect sp=new ButtonRect();
    this.offsetX=0; this.offsetY=0;
    int mx=this.offsetX;
    int my=this.offsetY;

    final int playw=93;
    final int playh=100;
    final int loadw=95;
    final int loadh=92;

    // play button
    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.image=this.buttonIds[0];
    sp.x=mx+10+ComicRunner.offsetX;
    sp.y=my+480-playh-5+ComicRunner.offsetY;
    sp.width=playw;
    sp.height=playh;
    this.input.addSprite(sp);

    // 4 buttons in a column on the right
    int i;
    for (i=1;i<5;i++) {
      sp.clear();
      sp.flags=Integer.MIN_VALUE;
      sp.image=this.buttonIds[i];
      sp.x=mx+648;
      // The column sits at x 648 with rows at y 10, 102, 194 and 286.
      sp.y=my+10+(i-1)*loadh;
      sp.width=loadw;
      sp.height=loadh;
      this.input.addSprite(sp);
    }
  }

  // moves the last object into the freed slot
  private static void removeObject(int index) {
    sprites[index]=sprites[objectCount-1];
    sprites[index].script=sprites[objectCount-1].script;
    sprites[objectCount-1]=null;
    objectCount--;
  }

  private void addPauseButtons() {
    // The only builder that sets finished2 to true.
    this.finished2=true;
    ButtonRect sp=new ButtonRect();
    this.input.reset();
    this.offsetX=0; this.offsetY=0;

    sp.clear();
    sp.flags=-2129657856;
    sp.x=ComicRunner.offsetX+0+128;
    sp.y=ComicRunner.offsetY+ComicRunner.screenHeight-70;
    sp.width=190;
    sp.height=70;
    this.input.addSprite(sp);

    final int IC_skillw=148;
    final int IC_skillh=147;

    // two buttons, placed by control mode
    if (this.controlMode==8) {
      sp.clear();
      sp.flags=Integer.MIN_VALUE;
      sp.image=12;
      sp.x=ComicRunner.offsetX+ComicRunner.screenWidth-93+20-74;
      sp.y=ComicRunner.offsetY+ComicRunner.screenHeight-240+20-74;
      sp.width=IC_skillw;
      sp.height=IC_skillh;
      this.input.addSprite(sp);

      sp.clear();
      sp.flags=Integer.MIN_VALUE;
      sp.image=7;
      sp.x=ComicRunner.offsetX+ComicRunner.screenWidth-114+20-74;
      sp.y=ComicRunner.offsetY+ComicRunner.screenHeight-83+20-74;
      sp.width=IC_skillw;
      sp.height=IC_skillh;
      this.input.addSprite(sp);
    } else if (this.controlMode==1) {
      sp.clear();
      sp.flags=Integer.MIN_VALUE;
      sp.image=12;
      sp.x=ComicRunner.offsetX+ComicRunner.screenWidth-93+20-74;
      sp.y=ComicRunner.offsetY+ComicRunner.screenHeight-83+20-74;
      sp.width=IC_skillw;
      sp.height=IC_skillh;
      this.input.addSprite(sp);

      sp.clear();
      sp.flags=Integer.MIN_VALUE;
      sp.image=7;
      sp.x=ComicRunner.offsetX+50+20-74;
      sp.y=ComicRunner.offsetY+ComicRunner.screenHeight-83+20-74;
      sp.width=IC_skillw;
      sp.height=IC_skillh;
      this.input.addSprite(sp);

    }

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.image=10;
    sp.x=ComicRunner.offsetX+ComicRunner.screenWidth-121-222+30;
    sp.y=ComicRunner.offsetY+0-10+35;
    sp.width=142; sp.height=128;
    this.input.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.image=16;
    // Placed from a fixed width of 800, x 684, not from screenWidth.
    sp.x=ComicRunner.offsetX+800-111-5;
    sp.y=ComicRunner.offsetY+10;
    sp.width=111; sp.height=111;
    this.input.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.image=41;
    sp.x=ComicRunner.offsetX+80;
    sp.y=ComicRunner.offsetY+10;
    sp.width=50;
    sp.height=50;
    this.input.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.image=42;
    sp.x=ComicRunner.offsetX+80;
    sp.y=ComicRunner.offsetY+10+50;
    sp.width=50;
    sp.height=50;
    this.input.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.image=53;
    sp.x=ComicRunner.offsetX+10;
    sp.y=ComicRunner.offsetY+10;
    sp.width=50;
    sp.height=50;
    this.input.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.image=54;
    sp.x=ComicRunner.offsetX+10;
    sp.y=ComicRunner.offsetY+10+50;
    sp.width=50;
    sp.height=50;
    this.input.addSprite(sp);
  }

  private void handleRestart(int i) {
    // a stored record for key 301 forces the first branch
    if (this.scoreStore.getRecordValue(301)>0) i=0;
    if (i==0) {
      this.uiHandler.sendEmptyMessage(10);
      this.restartState=0;
    } else {
      this.restartState=1;
      // The time is stamped before message 9 is queued, so it is set by the time the handler runs.
      this.lastFrameTime=System.currentTimeMillis();
      this.uiHandler.sendEmptyMessage(9);
    }
  }

  /**
   * buttonIds, buttonScaleX and buttonScaleY each need at least 6 entries; the first three buttons
   * sit 10 pixels lower than their stored y.
   */
  private void addLevelSelectButtons() {
    this.finished2=false;
    ButtonRect sp=new ButtonRect();
    this.input.reset();
    int i;
    // 3 buttons
    final int storyw=224;
    final int storyh=69;
    for (i=0;i<3;i++) {
      sp.clear();
      sp.flags=Integer.MIN_VALUE;
      sp.image=this.buttonIds[i];
      sp.x=ComicRunner.offsetX+0+this.buttonScaleX[i];
      sp.y=ComicRunner.offsetY+0+this.buttonScaleY[i]+10;
      sp.width=storyw;
      sp.height=storyh;
      this.input.addSprite(sp);
    }
    // 3 buttons
    final int playsaveloadw=75;
    final int playsaveloadh=75;
    for(i=3;i<6;i++) {
      sp.clear();
      sp.flags=Integer.MIN_VALUE;
      sp.image=this.buttonIds[i];
      sp.x=ComicRunner.offsetX+0+this.buttonScaleX[i];
      sp.y=ComicRunner.offsetY+0+this.buttonScaleY[i];
      sp.width=playsaveloadw;
      sp.height=playsaveloadh;
      this.input.addSprite(sp);
    }
  }

  private void addGameOverButtons() {
    this.finished2=false;
    ButtonRect sp=new ButtonRect();
    this.input.reset();
    this.offsetX=0; this.offsetY=0;

    int middleX=this.offsetX;
    int middleY=this.offsetY;

    final int rstw=75;
    final int rsth=31;
    final int bkpw=150;
    final int bkph=32;
    final int rtnw=84;
    final int rtnh=37;
    final int menw=84;
    final int menh=37;
    final int nxtw=93;
    final int nxth=100;

    // Two columns at x 374 and 466, rows at y 150 and 230; the next button sits at x 334, y 280.
    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.image=7;
    sp.x=ComicRunner.offsetX+middleX+178+30+166;
    sp.y=ComicRunner.offsetY+middleY+10+160-20;
    sp.width=rstw;
    sp.height=rsth;
    this.input.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.image=8;
    sp.x=ComicRunner.offsetX+middleX+178+30+166+92;
    sp.y=ComicRunner.offsetY+middleY+10+160-20;
    sp.width=bkpw;
    sp.height=bkph;
    this.input.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.image=9;
    sp.x=ComicRunner.offsetX+middleX+178+30+166;
    sp.y=ComicRunner.offsetY+middleY+10+160+80-20;
    sp.width=rtnw;
    sp.height=rtnh;
    this.input.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.image=10;
    sp.x=ComicRunner.offsetX+middleX+178+30+166+92;
    sp.y=ComicRunner.offsetY+middleY+10+160+80-20;
    sp.width=menw;
    sp.height=menh;
    this.input.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.image=11;
    sp.x=ComicRunner.offsetX+middleX+178+156;
    sp.y=ComicRunner.offsetY+middleY+10+160+80+50-20;
    sp.width=nxtw;
    sp.height=nxth;
    this.input.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.image=13;
    sp.x=middleX+ComicRunner.offsetX+10;
    sp.y=ComicRunner.offsetY+middleY+480-93-5;
    sp.width=nxtw;
    sp.height=nxth;
    this.input.addSprite(sp);
  }

}
