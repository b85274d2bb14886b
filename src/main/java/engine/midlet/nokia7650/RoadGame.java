/*
 * Runs one race of a pseudo-3D cycling game on a 176 by 208 screen: the constructor reads the
 * stage's road, loadAssets is then called again and again until loading is false, and from then on
 * update, render and handleKey drive the race. Most positions, speeds, energy, throttle and
 * steering are 8.8 fixed-point values, where one whole unit is 256. The road is a list of
 * segments, one per screen row, and each has a curve kind, a slope and an event byte. drawRoad
 * turns the segments ahead into per-row centres and half-widths, and drawOpponents and
 * drawBackOpponents read those later in the same frame. Ten opponent slots, held relative to the
 * rider, are recycled by update to stand for a larger field, and the state field selects the mode:
 * 0 racing, 1 falling, 2 recovering, 3 intro countdown, 4 menu.
 */
package engine.midlet.nokia7650;

/**
 * Keeps the whole race in package-visible fields shared by drawing, physics and input. The segment
 * arrays come from loadRoad, but the lookup tables and opponent arrays are only allocated by
 * initTables, so no update or render call may come before loadAssets has run its fifth step.
 */
public class RoadGame implements GameData
{

  /**
   * Heights of the 25 ground bands below the horizon in 8.8 rows, top band first; 64 is a quarter
   * of a row and 19456 is 76 rows.
   */
  int layerWidths[] = {
    64, 64, 64, 64,
    128, 128, 128, 256,
    256, 512, 1024, 1536,
    2048, 2560, 3072, 4984,
    5632, 9728, 16384, 19456,
    11776, 6656, 7168, 7680,
    8192
  };
  /**
   * layerSteps[i][p] is how far band i has grown at stripe phase p (0 to 63) toward the height of
   * band i+1, so the bands move smoothly between the frames where their colours flip.
   */
  int layerSteps[][];
  /**
   * Colour choice per band: 128 selects stripeColorA and any other value stripeColorB.
   */
  int stripePattern[] = {
    255, 128, 255, 128, 255, 128, 255, 128, 255, 128,
    255, 128, 255, 128, 255, 128, 255, 128, 255, 128,
    255, 128, 255, 128, 255
  };
  int layerCount = 0;
  /**
   * Road centre in 8.8 pixels while drawRoad steps it row by row; roadCenter is the whole-pixel
   * start value, 88, set by initTables.
   */
  int roadX;
  int roadCenter;
  /**
   * Road half-width in pixels for each screen row from 50 to 207, filled by initTables.
   */
  int segmentWidths[];
  /**
   * Per-segment data from loadRoad. A kind's sign gives the curve direction and its size (1 to 3)
   * the sharpness, and slopes are negative downhill and positive uphill with the same sizes. An
   * event is 0 for none, a small value for a roadside sprite, 15 for the finish line, and above 16
   * for a pickup with its kind in the high nibble and its lane (1, 2 or 4) in the low three bits.
   */
  byte segmentKinds[];
  byte segmentSlopes[];
  byte segmentEvents[];
  /**
   * Maps a steer or lane value of 0 to 255 to a screen x of 0 to 175; laneX[128] is 88, the screen
   * centre.
   */
  int laneX[];
  int accelTable[];
  int speedLabels[];
  int maxPower[][];
  /**
   * HUD bar width in pixels for a value of 0 to 255, at most 39.
   */
  int barWidths[];
  int pathBuffer[];
  /**
   * Per screen row, the size step of scenery sprites: 8 near the horizon, falling to 0 from row
   * 123 down.
   */
  int spriteScale[];
  /**
   * The same for opponents, reaching 0 only at row 197.
   */
  int opponentScale[];
  /**
   * Frames spent in state 2; enterState resets it.
   */
  int fadeTicks;
  /**
   * Curve kind of the farthest road row drawn last frame; render turns it into turn warnings.
   */
  int curveAhead;
  int started = 0;
  int crashCount = 0;
  int energyPackCount = 0;
  /**
   * Horizon row in 8.8: 12800 is row 50 and 20480 row 80. Climbs lift it, flat road eases it back,
   * and drawRoad's movement step caps it at row 80.
   */
  int cameraY = 12800;
  /**
   * Distance travelled in 8.8 road rows; distance >> 8 is the index of the segment under the
   * rider.
   */
  int distance = 0;
  int frameIndex = 0;
  int frameTick = 0;
  /**
   * Rider's sideways position, 8.8 in 0 to 255 units with 128 at the road centre; handleKey treats
   * going above 64000 or below 0 as a fall.
   */
  int steerAngle = 32768;
  /**
   * Last steer value at which drawRoad could still move the road to keep the rider centred.
   */
  int steerMemory = 0;
  /**
   * Steer value used to place the rider sprite; drawRoad sets it each frame.
   */
  int viewAngle = 0;
  int speed = 0;
  int energy = 0;
  int throttle = 0;
  int bike = 0;
  /**
   * Horizontal offset of the background in 8.8 pixels, kept within 0 to 176 pixels.
   */
  int backgroundScroll = 22528;
  int deathFrame = 0;
  long startTime = 0;
  /**
   * Place in a field larger than the ten simulated opponents; update moves it by one each time it
   * recycles a slot.
   */
  int racePosition = 25;
  /**
   * 0 upright, 1 after a right key, 2 after a left key; drawHero clears it.
   */
  int heroLean = 0;
  int spare = 0;
  int bonusTick = 0;
  /**
   * Sum of the slopes over the rows drawRoad walks; it is copied into slopeAhead.
   */
  int heroBounce = 0;
  /**
   * Per screen row, filled by drawRoad each frame: road centre, centre again for sprite placement,
   * and half-width.
   */
  int rowCenters[];
  int rowX[];
  int rowHalfWidth[];
  /**
   * 0 idle, 1 right-turn sign, 2 left-turn sign, 3 and 4 waiting for that curve to pass.
   */
  int turnState = 0;
  int turnTimer = 0;
  /**
   * HUD notice timers: 0 when idle, set to 1 by a pickup in update, and counted up by render until
   * they clear.
   */
  int flagTimer = 0;
  int brakeTimer = 0;
  int signTimer = 0;
  int boostTimer = 0;
  int slideTimer = 0;
  int ghostTimer = 0;
  /**
   * Nonzero while a ghost pickup protects the rider from opponent collisions.
   */
  int crashTimer = 0;
  boolean controlsSwapped = false;
  /**
   * Countdown frames of the intro, two per sprite frame.
   */
  int introTicks = 0;
  /**
   * 0 until the finish is near, then frames of the finish animation; the race ends after 18.
   */
  int endingTicks = 0;
  int stripeColorA = 0;
  int stripeColorB = 0;
  int horizonColor = 0;
  int backgroundColor = 0;
  int state = 0;
  int previousState = 0;
  int segmentCount;
  boolean finished;
  boolean gameOver;
  /**
   * Stripe phase from the previous frame, used to detect its wrap.
   */
  int lastStripe = 0;
  /**
   * State of nextRandom; the constructor reseeds it from the clock.
   */
  int randomSeed = 74565;
  /**
   * Ten opponent slots. Position is 8.8 rows relative to the rider, positive ahead. Lane is 0 to
   * 255 like steerAngle. Wobble is a signed countdown of a sideways drift. Crashed is 0 or a fall
   * animation counter, and hit timer is a blink counter after a fall.
   */
  int opponentSpeed[];
  int opponentPos[];
  int opponentLane[];
  int opponentWobble[];
  int opponentFrame[];
  int opponentSprite[];
  int opponentCrashed[];
  int opponentHitTimer[];
  int slopeAhead;
  long launchMs;
  long lastFrameMs;
  /**
   * loading stays true until all 90 road tiles are rendered; rowToRender is the next tile,
   * counting down from 89, and loadStep counts loadAssets calls.
   */
  boolean loading = true;
  int rowToRender = 89;
  int loadStep = 0;
  /**
   * Width of the next road tile, from 360 down by 4 per tile; renderRows is the largest tile
   * half-height.
   */
  int renderWidth;
  int renderRows;
  int totalPixels;
  long elapsedMs;
  long lastTickMs;
  int frameCounter;
  /**
   * Delay counter that limits how often the low-energy sound plays.
   */
  int scoreFlashTimer;
  public int menuSelection = 0;
  int currentSlope;
  /**
   * Pre-rendered road textures indexed by width: tile i is 4 * (i + 1) pixels wide.
   */
  private Sprite roadTiles[];
  private int lastRenderedHeight;
  /**
   * 64 by 12 scratch image that holds the road texture rescaled for the current tile height; each
   * tile then stretches it sideways.
   */
  private Sprite skyBuffer;
  private CanvasWrapper skyGraphics;
  private Sprite roadImage;

  /**
   * Reads the road and sets up the tile buffers only; images and tables are left to loadAssets.
   * The starting energy of 49 * 1024 is 196 units.
   */
  public RoadGame(CyclingGame g)
  {
    bike = CyclingGame.bikeIndex;
    lastFrameMs = 0;
    frameCounter = 0;
    gameOver = false;
    launchMs = System.currentTimeMillis();
    layerCount = layerWidths.length;
    state = 3;
    startTime = System.currentTimeMillis();
    energy = 49 * 1024;
    finished = false;
    roadImage = g.loadImage("road");
    roadTiles = new Sprite[90];
    renderWidth = 360;
    renderRows = 6;
    System.out.println("calc textures: " + 90);
    totalPixels = 0;
    lastRenderedHeight = -1;
    skyBuffer = g.createBlankImage(64, 12);
    skyGraphics = skyBuffer.getCanvas();
    // Must come before loadRoad, which places random pickups and decor with nextRandom, so each
    // race gets a different layout.
    randomSeed = (int) System.currentTimeMillis();
    loadRoad(1, g);
  }

  /**
   * Unlike enterState, records the previous state and leaves fadeTicks untouched.
   */
  public void setState(int s)
  {
    previousState = state;
    state = s;
  }

  /**
   * Builds the lookup tables and the opponent start grid from bikeStats[bike]; loadAssets calls it
   * once, at step 4.
   */
  public void initTables()
  {
    segmentWidths = new int[161 + 47];
    spriteScale = new int[208];
    opponentScale = new int[252];
    laneX = new int[256];
    accelTable = new int[256];
    barWidths = new int[256];
    maxPower = new int[4][256];
    pathBuffer = new int[20];
    opponentSpeed = new int[10];
    opponentPos = new int[10];
    opponentWobble = new int[10];
    opponentFrame = new int[10];
    opponentSprite = new int[10];
    opponentCrashed = new int[10];
    opponentHitTimer = new int[10];
    rowCenters = new int[209];
    rowX = new int[209];
    rowHalfWidth = new int[209];
    layerSteps = new int[layerWidths.length + 1][64];
    // One label per whole unit of top speed, where bikeStats[bike][7] is the top speed in 8.8.
    // Label i is i * bikeStats[bike][3] / units, so the display scales linearly to the value in
    // bikeStats[bike][3].
    speedLabels = new int[(bikeStats[bike][7] >> 8) + 1];
    slopeAhead = 0;
    // The loop leaves the final entry at 0, and drawStats never reads it. Example: with a top
    // speed of 40 << 8 and a display value of 80, label 20 reads 40.
    for(int i = 0; i != bikeStats[bike][7] >> 8; i++)
    {
      speedLabels[i] = ((i * bikeStats[bike][3]) / (bikeStats[bike][7] >> 8));
      System.out.println(speedLabels[i] + " speed");
    }

    for(int i = 0; i != layerWidths.length - 1; i++)
    {
      for(int k = 0; k != 64; k++)
      {
        // Example: bands 3 and 4 are 64 and 128, so at phase 32 band 3 has grown by 32, an eighth
        // of a row.
        layerSteps[i][k] = (k * (layerWidths[i + 1] - layerWidths[i])) / 64;
      }
    }
    opponentLane = new int[10];
    // Five opponents start 600 to 240 rows ahead and five start 150 to 750 rows behind, so update
    // first sees a balanced field.
    opponentPos[0] = 600 << 8;
    opponentPos[1] = 500 << 8;
    opponentPos[2] = 400 << 8;
    opponentPos[3] = 300 << 8;
    opponentPos[4] = 240 << 8;
    opponentPos[5] = -300 << 8;
    opponentPos[6] = -150 << 8;
    opponentPos[7] = -450 << 8;
    opponentPos[8] = -600 << 8;
    opponentPos[9] = -750 << 8;
    // Near the front (position under 6), some of the opponents ahead are parked about six
    // million rows away, so they are never met. At position 1, opponent 0 is parked as well.
    if(racePosition < 6)
    {
      for(int k = (6 - racePosition); k != 0; k--)
      {
        if(opponentPos[k] > 0)
          opponentPos[k] = 6000000 << 8;
      }
    }
    if(racePosition == 1)
      opponentPos[0] = 6000000 << 8;
    // When the position is above 45, the mirror image applies: rear slots are parked far behind.
    if(racePosition > 44)
    {
      for(int k = (racePosition - 45); k != 0; k--)
      {
        if(opponentPos[k] < 0)
          opponentPos[9 - k] = -6000000 << 8;
      }
    }
    // Every opponent starts mid-road at 30 units of speed, upright and not blinking.
    for(int k = 0; k != 10; k++)
    {
      opponentLane[k] = 128;
      opponentWobble[k] = 0;
      opponentFrame[k] = 0;
      opponentCrashed[k] = 0;
      opponentHitTimer[k] = 0;
      opponentSpeed[k] = (30 << 8);
    }
    roadCenter = 88;
    cameraY = 20480;
    int rowPos = 10;
    int rowStep = 0;

    int jitterStep = 0;
    int slopeStep = 0;
    // Row 50 is the highest horizon drawRoad uses, (20480 - 30 * 256) >> 8. After n steps rowPos
    // is 10 + 3n(n+1)/2, so row 50 gets a half-width of 2 pixels and row 207 gets (512 + 37219) >>
    // 8 = 147.
    for(int i = (cameraY - (30 << 8)) >> 8; i != 208; i++)
    {
      segmentWidths[i] = ((512 + rowPos) >> 8);
      rowStep += 3;
      rowPos += rowStep;
      slopeStep += 3;
      jitterStep += slopeStep;
      // At row 50 + n, jitterStep is 3(n+1)(n+2)/2, so the step falls from 8 at row 50 to 0 at row
      // 123, where 8325 >> 10 = 8.
      spriteScale[i] = 8 - (jitterStep >> 10);
      if(spriteScale[i] < 0)
        spriteScale[i] = 0;
      System.out.println(i + " " + spriteScale[i]);
    }

    int laneAccum = 0;
    int laneStep = 0;
    // Runs to 252 rather than 208, because drawOpponents reads opponentScale at rowY + 44, which
    // can reach 250.
    for(int i = (cameraY - (30 << 8)) >> 8; i != 252; i++)
    {
      laneStep += 3;
      laneAccum += laneStep;
      // With a shift of 12 the value first reaches 0 at row 197, where 3 * 148 * 149 / 2 = 33078
      // and 33078 >> 12 = 8.
      opponentScale[i] = 8 - (laneAccum >> 12);
      if(opponentScale[i] < 0)
        opponentScale[i] = 0;
    }
    for(int i = 0; i != 256; i++)
    {
      // Example: steer 140 maps to x 96.
      laneX[i] = i * 176 / 256;
      // Per-frame speed gain for each throttle step, scaled by the bike's value in
      // bikeStats[bike][1].
      accelTable[i] = (i * bikeStats[bike][1]) / 256;
      barWidths[i] = (i * 40 / 256);
      // Speed cap for each throttle step. Row 0 is for flat or downhill ground. Rows 1 to 3 are
      // for climbs of increasing steepness, and scale the cap by the percentages in
      // bikeStats[bike][8..10].
      maxPower[0][i] = (i * bikeStats[bike][0]) / 256;
      maxPower[1][i] = (i * bikeStats[bike][0] * bikeStats[bike][8]) / (256 * 100);
      maxPower[2][i] = (i * bikeStats[bike][0] * bikeStats[bike][9]) / (256 * 100);
      maxPower[3][i] = (i * bikeStats[bike][0] * bikeStats[bike][10]) / (256 * 100);
    }

  }

  /**
   * Splits loading across calls. Steps 0 to 7 load images and fonts, with the tables built at step
   * 4, and every later call pre-renders one road tile. Step 6 fills extraImages slots that step 1
   * allocated. Once loading is false the method returns at once.
   */
  public void loadAssets(CyclingGame g)
  {
    System.out.print(loading);
    if(!loading)
      return;
    System.out.println("calc start");
    if(loadStep == 0)
    {
      CyclingGame.raceBackground = g.loadImage("background" + stageBackground[CyclingGame.stageIndex]);
      CyclingGame.heroImage = g.loadImage("hero");
      loadStep++;
      return;
    }
    if(loadStep == 5)
    {
      CyclingGame.heroCrashImage = g.loadImage("hero-upadek");
      CyclingGame.opponentCrashImage = g.loadImage("opponent-upadek");
      loadStep++;
      return;
    }
    if(loadStep == 1)
    {
      CyclingGame.extraImages = new Sprite[11];
      CyclingGame.extraImages[0] = g.loadImage("Tree1");
      CyclingGame.extraImages[1] = g.loadImage("Tree2");
      CyclingGame.extraImages[2] = g.loadImage("Tree3");
      loadStep++;
      return;
    }
    if(loadStep == 6)
    {
      CyclingGame.extraImages[3] = g.loadImage("Znak1");
      CyclingGame.extraImages[4] = g.loadImage("Znak2");
      CyclingGame.extraImages[5] = g.loadImage("Znak3");
      CyclingGame.extraImages[6] = g.loadImage("energy_pack");
      CyclingGame.extraImages[7] = g.loadImage("1krzyzykczarny");
      CyclingGame.extraImages[8] = g.loadImage("1strzalki");
      CyclingGame.extraImages[9] = g.loadImage("1speedup");
      CyclingGame.extraImages[10] = g.loadImage("1duch");
      loadStep++;
      return;
    }
    if(loadStep == 2)
    {
      CyclingGame.energyBarImage = g.loadImage("e");
      CyclingGame.powerBarImage = g.loadImage("p");
      CyclingGame.energyBarBackImage = g.loadImage("e2");
      CyclingGame.bigFont2Image = g.loadImage("big2");
      CyclingGame.bigFont2Text = new BitmapFont(g, CyclingGame.bigFont2Image, "big.txt");
      loadStep++;
      return;
    }
    if(loadStep == 7)
    {
      CyclingGame.powerBarBackImage = g.loadImage("p2");
      CyclingGame.hudImage = g.loadImage("hud");
      CyclingGame.opponentImage = g.loadImage("opponent");
      CyclingGame.bigFont1Image = g.loadImage("big1");
      CyclingGame.bigFont1Text = new BitmapFont(g, CyclingGame.bigFont1Image, "big.txt");
      loadStep++;
      return;
    }
    if(loadStep == 3)
    {
      CyclingGame.digitImage = g.loadImage("cyferki");
      CyclingGame.countdownImage = g.loadImage("start");
      CyclingGame.finishImage = g.loadImage("flaga-end");
      CyclingGame.turnLeftImage = g.loadImage("zakret_lewo");
      CyclingGame.turnRightImage = g.loadImage("zakret_prawo");
      CyclingGame.penaltyNoticeImage = g.loadImage("krzyzczarny");
      CyclingGame.energyNoticeImage = g.loadImage("krzyz");
      CyclingGame.speedUpNoticeImage = g.loadImage("speedup");
      CyclingGame.ghostNoticeImage = g.loadImage("duch");
      CyclingGame.swapNoticeImage = g.loadImage("strzalki");
      CyclingGame.smallFontText = new BitmapFont(g, CyclingGame.digitImage, "cyferki.txt");
      loadStep++;
      return;
    }
    if(loadStep == 4)
    {
      initTables();
      loadStep++;
      return;
    }
    // one road texture row is pre-rendered per call, from the widest down
    final int rowIndex = rowToRender;
    // rowH is the tile's half-height: 6 for tile 89, 5 for tiles 75 to 88, 4 for tiles 60 to 74,
    // and the floor of 3 for tiles 0 to 59.
    int rowH = renderRows * rowIndex / 89;
    if(rowH <= 3)
      rowH = 3;
    System.out.println(rowIndex + ") width: " + renderWidth + "   height: " + (rowH << 1));
    CanvasWrapper h;
    roadTiles[rowIndex] = g.createBlankImage(renderWidth, rowH << 1);
    totalPixels += renderWidth * rowH * 4;
    h = roadTiles[rowIndex].getCanvas();
    // rowStep is 64 / renderWidth in 16.16, and column col copies source column colAcc >> 16,
    // which stretches the 64-pixel buffer over the tile width; for 360 pixels the step is 11650,
    // about 0.18 of a source column.
    final int rowStep = (64 << 16) / (renderWidth);
    // The vertical rescale into skyBuffer is redone only when the height changes, four times over
    // all 90 tiles.
    if(lastRenderedHeight != rowH)
    {
      // sliceStep is 6 / rowH in 16.16, so the 2 * rowH rows sample 6 source rows and write each
      // sample twice through one-row clips. Rows come out as 0,0,1,1 through 5,5 for rowH 6, and
      // as 0,0,2,2,4,4 for rowH 3.
      final int sliceStep = (96 << 12) / rowH;
      int sliceAcc = 0;
      for(int sy = 0; sy < (rowH << 1); sy += 2)
      {
        skyGraphics.setClip(0, sy, 64, 1);
        skyGraphics.drawSprite(roadImage, 0, sy - (sliceAcc >> 16));
        skyGraphics.setClip(0, sy + 1, 64, 1);
        skyGraphics.drawSprite(roadImage, 0, sy + 1 - (sliceAcc >> 16));
        sliceAcc += sliceStep;
      }
      lastRenderedHeight = rowH;
    }
    int colAcc = 0;
    for(int col = 0; col < renderWidth; ++col)
    {
      h.setClip(col, 0, 1, rowH << 1);
      h.drawSprite(skyBuffer, col - (colAcc >> 16), 0);
      colAcc += rowStep;
    }
    // Tile i thus ends up 4 * (i + 1) pixels wide, which drawRoadTile's index (width >> 2) - 1
    // relies on.
    renderWidth = renderWidth - 4;
    System.out.println("calc size: " + totalPixels + "  width: " + 128 + "  height: " + totalPixels / 128);
    System.out.println("calc stop");
    // Loading ends right after tile 0 is rendered, once rowToRender reaches -1.
    if(rowToRender >= 0)
    {
      rowToRender--;
    }
    if(rowToRender < 0)
      loading = false;
    loadStep++;
    System.out.println(loading);
    return;
  }

  public boolean isFinished()
  {
    return finished;
  }

  /**
   * Does a 15-bit congruential step whose seed is masked to 0 to 32767, so the result lies in 0 to
   * limit - 1 for a positive limit. A limit of 0 returns 0 and leaves the seed as it was. Track
   * generation and race events share the seed.
   */
  private int nextRandom(int limit)
  {
    if(limit == 0)
    {
      return 0;
    }

    randomSeed *= 12345;
    randomSeed += 1103515245;
    randomSeed &= 0x7fff;
    return randomSeed % limit;
  }

  /**
   * Resets fadeTicks so that state 2's blinking starts from zero; previousState is left as it was.
   */
  public void enterState(int newState)
  {
    fadeTicks = 0;
    state = newState;
  }

  /**
   * Runs the race clock, finish detection, opponent collisions, recycling of opponent slots and
   * pickups. Rider and opponent motion itself is applied in drawRoad and render.
   */
  public void update()
  {
    int aheadCount = 0;
    int behindCount = 0;
    if(state == 3)
    {
      lastTickMs = System.currentTimeMillis();
      elapsedMs = 0;
    }
    // The clock runs only in states 0 and 1; states 3 and 4 keep lastTickMs current so they add no
    // time. State 2 does not move lastTickMs, so its time is added at once when state 0 resumes.
    if(state == 0 || state == 1)
    {
      final long nowMs = System.currentTimeMillis();
      elapsedMs = elapsedMs + nowMs - lastTickMs;
      lastTickMs = nowMs;
    }
    if(state == 4)
    {
      lastTickMs = System.currentTimeMillis();
      return;
    }
    // The end starts 508 rows before the last segment, the row where loadRoad put finish marker
    // 15. render then counts endingTicks up, and the race is finished once it passes 18.
    if(((distance >> 8) + 208 + 300) > segmentCount)
    {
      if(endingTicks == 0)
      {
        endingTicks = 1;
      }
    }
    if(endingTicks > 18)
    {
      finished = true;
    }
    // An opponent 0 to 20 rows ahead and within 20 lane units of the rider causes a fall, unless
    // it is down or still blinking. Half the time it falls too. A ghost pickup's crashTimer
    // suspends this check.
    if(crashTimer == 0)
    {
      for(int k = 0; k != 10; k++)
      {
        if((opponentPos[k] >> 8) >= 0 && (opponentPos[k] >> 8) <= 20)
        {
          if((opponentLane[k] - 20) < (steerAngle >> 8) && (opponentLane[k] + 20) > (steerAngle >> 8))
          {
            if(opponentCrashed[k] == 0 && opponentHitTimer[k] == 0 && state == 0)
            {
              enterState(1);
              if(CyclingGame.soundOn)
                CyclingGame.soundCrash.play();
              if(nextRandom(100) < 50)
                opponentCrashed[k] = 1;
            }
          }
        }
      }
    }
    int rearmost = 0;
    int foremost = 0;
    // Counts slots ahead (position 0 or more) and behind, and finds the farthest slot on each
    // side. Both indexes start at slot 0 but are only used for the side that has more slots.
    for(int opp = 0; opp != 10; opp++)
    {
      if(opponentPos[opp] >= 0)
      {
        if(opponentPos[opp] > opponentPos[foremost])
          foremost = opp;
        aheadCount++;
        continue;
      }
      if(opponentPos[opp] < opponentPos[rearmost])
        rearmost = opp;
      behindCount++;
    }

    // keep the field balanced by moving the farthest opponent to the other side
    if(aheadCount > behindCount)
    {
      // From the 5/5 start, an opponent passing the rider gives 6 ahead and 4 behind. The foremost
      // slot moves 400 rows back and the place goes from 25 to 26. From place 45 on, the slot is
      // parked 5 million rows back instead.
      if(racePosition < 45)
      {
        opponentPos[foremost] = -400 << 8;
        opponentCrashed[foremost] = 0;
        racePosition++;
      }
      else
      {
        opponentPos[foremost] = -5000000 << 8;
        opponentCrashed[foremost] = 0;
        racePosition++;
      }
    }
    else
    if(behindCount > aheadCount)
    {
      // The mirror case: the rider passed someone, so the place number drops. At place 6 or better
      // the slot is parked 2.5 million rows ahead instead of 400.
      if(racePosition > 6)
      {
        opponentPos[rearmost] = 400 << 8;
        opponentCrashed[rearmost] = 0;
      }
      else
      {
        opponentPos[rearmost] = 2500000 << 8;
        opponentCrashed[rearmost] = 0;
      }
      racePosition--;
    }
    final int rowIndex = distance >> 8;
    // Pickups on segments 30 to 59 ahead count only while the rider is inside the lane's steering
    // window, exclusive bounds: 10 to 50 units for lane 1, 100 to 150 for lane 2, 200 to 240 for
    // lane 4.
    for(int eventOffset = 30; eventOffset != 60; eventOffset++)
    {
      if(segmentEvents[rowIndex + eventOffset] > 16)
      {
        final int eventKind = segmentEvents[rowIndex + eventOffset] >> 4;
        final int eventLane = segmentEvents[rowIndex + eventOffset] & 7;
        if(
          (eventLane == 2 && steerAngle > 100 * 256 && steerAngle < 150 * 256) ||
          (eventLane == 1 && steerAngle > 10 * 256 && steerAngle < 50 * 256) ||
          (eventLane == 4 && steerAngle > 200 * 256 && steerAngle < 240 * 256)
        )
        {
          // Each pickup clears its event byte so it is collected once. Kinds 1 to 4 start their
          // own notice and clear the others; 16 << 10 is 64 units of energy.
          if(eventKind == 1)
          {
            energy += 16 << 10;
            segmentEvents[rowIndex + eventOffset] = 0;
            energyPackCount++;
            flagTimer = 1;
            brakeTimer = 0;
            signTimer = 0;
            boostTimer = 0;
            if(CyclingGame.soundOn)
            {
              CyclingGame.soundPowerUp.play();
            }
          }
          else
          if(eventKind == 2)
          {
            energy -= 16 << 10;
            segmentEvents[rowIndex + eventOffset] = 0;
            brakeTimer = 1;
            signTimer = 0;
            boostTimer = 0;
            flagTimer = 0;
            if(CyclingGame.soundOn)
            {
              CyclingGame.soundPowerUp.play();
            }
            // A penalty never leaves less than 4 << 10, which is 16 units of energy.
            if(energy < 4 << 10)
            {
              energy = (4 << 10);
            }
          }
          else
          if(eventKind == 3)
          {
            controlsSwapped = !controlsSwapped;
            segmentEvents[rowIndex + eventOffset] = 0;
            signTimer = 1;
            boostTimer = 0;
            flagTimer = 0;
            brakeTimer = 0;
            if(CyclingGame.soundOn)
            {
              CyclingGame.soundPowerUp.play();
            }
          }
          else
          if(eventKind == 4)
          {
            // slideTimer makes drawRoad double the rider's distance gain for 40 frames.
            boostTimer = 1;
            segmentEvents[rowIndex + eventOffset] = 0;
            slideTimer = 1;
            signTimer = 0;
            flagTimer = 0;
            brakeTimer = 0;
            if(CyclingGame.soundOn)
            {
              CyclingGame.soundPowerUp.play();
            }
          }
          else
          if(eventKind == 5)
          {
            // crashTimer gives about 40 frames without opponent collisions, while drawHero blinks
            // the rider.
            ghostTimer = 1;
            segmentEvents[rowIndex + eventOffset] = 0;
            crashTimer = 1;
            if(CyclingGame.soundOn)
            {
              CyclingGame.soundPowerUp.play();
            }
          }
        }
      }
      if(energy > (255 << 8))
      {
        energy = (255 << 8);
      }
    }

  }

  /**
   * Returns lane code 1, 2 or 4 with equal chance, from rolls below 50, below 100, and the rest.
   */
  public byte randomLane()
  {
    final int roll = nextRandom(150);
    if(roll < 50)
    {
      return 1;
    }
    if(roll < 100)
    {
      return 2;
    }
    return 4;
  }

  /**
   * Reads the road file for CyclingGame.stageIndex (index 0 reads rd01.txt). The file holds a run
   * count, the segment count, each run's length, curve kind, slope and event, and then four
   * colours. Runs are expanded to one entry per segment. The segment count has to exceed 508,
   * since the finish marker goes at segmentCount - 508.
   */
  public void loadRoad(int unusedIndex, GameScreen g)
  {
    final String fileName = "rd0" + (CyclingGame.stageIndex + 1) + ".txt";
    System.out.println(fileName);
    final ScriptReader reader = new ScriptReader(g, fileName, 0);
    final byte kindCount = reader.readByte();
    segmentCount = reader.readInt();
    int writeIndex = 0;
    System.out.println(" i " + kindCount);
    System.out.println(" s " + segmentCount);
    segmentKinds = new byte[segmentCount];
    segmentSlopes = new byte[segmentCount];
    segmentEvents = new byte[segmentCount];
    for(int group = 0; group != kindCount; group++)
    {
      final int runLength = reader.readInt();
      final byte runKind = reader.readByte();
      final byte runSlope = reader.readByte();
      byte runEvent = reader.readByte();
      int runAcc = 0;
      System.out.println(runLength + " " + runKind);
      // Random pickups need more than 80 segments since the run start or the last random pickup.
      // Each of the three 0.5% rolls can fire, and a later one replaces an earlier one. 32 + lane
      // is kind 2, 64 + lane kind 4 and 80 + lane kind 5.
      int eventCooldown = 80;
      for(int step = 0; step != runLength; step++)
      {
        segmentKinds[writeIndex] = runKind;
        if(eventCooldown > 80)
        {
          if(nextRandom(1000) < 5)
          {
            runEvent = (byte)(16 + 16 + randomLane());
            eventCooldown = 0;
          }
          if(nextRandom(1000) < 5)
          {
            runEvent = (byte)(64 + randomLane());
            eventCooldown = 0;
          }
          if(nextRandom(1000) < 5)
          {
            runEvent = (byte)(80 + randomLane());
            eventCooldown = 0;
          }
        }
        // An event of 100 in the file means "random kind-1 pickup". Empty segments get random
        // roadside decor (0 to 11) about 30% of the time, at least 21 segments apart. Only the
        // first segment of a run keeps the event from the file.
        if(runEvent == 0 && nextRandom(100) < 30 && runAcc > 20)
        {
          runEvent = (byte)(nextRandom(12));
          runAcc = 0;
        }
        if(runEvent == 100)
        {
          runEvent = (byte)(16 + randomLane());
        }
        segmentEvents[writeIndex] = runEvent;
        segmentSlopes[writeIndex++] = runSlope;
        runEvent = 0;
        runAcc++;
        eventCooldown++;
      }
    }
    segmentEvents[segmentCount - 208 - 300] = 15;
    System.out.println("end" + (segmentCount - 208));
    // Ground band colours A and B, then the horizon and background colours.
    stripeColorA = reader.readInt();
    stripeColorB = reader.readInt();
    horizonColor = reader.readInt();
    backgroundColor = reader.readInt();
  }

  /**
   * Shows a prompt and keeps resetting startTime until a key press sets started. It then plays the
   * countdown sheet in 94-pixel frames, each held for two calls. A sound plays at tick 16, and
   * racing starts at tick 18.
   */
  public void drawIntro(CanvasWrapper h)
  {
    if(started == 0)
    {
      startTime = System.currentTimeMillis();
      h.setClip(0, 0, 176, 208);
      h.setColorRgb(255, 255, 255);
      h.drawText("Press any key", 50, 80);
    }
    h.setClip(67, 100, 44, 94);
    h.drawSprite(CyclingGame.countdownImage, 67, 100 - (94 * (introTicks >> 1)));
    if(started == 1)
    {
      introTicks++;
    }
    if(introTicks == 16)
    {
      if(CyclingGame.soundOn)
        CyclingGame.soundCountdown.play();
    }
    if((introTicks >> 1) == 9)
      state = 0;
  }

  /**
   * Draws ground bands, road, sky and scenery, then applies the frame's rider and opponent motion.
   * It fills rowCenters, rowX and rowHalfWidth from the horizon to row 207 for the opponent
   * drawing that follows, and keeps curveAhead and slopeAhead for the next frame. Motion is
   * skipped in state 4 or after game over, and most of it waits for a first key press.
   */
  public void drawRoad(CanvasWrapper h)
  {
    h.setClip(0, cameraY >> 8, 176, 208);
    // Phase 0 to 63 of the ground stripes, one cycle per 4096 of distance (16 segments). On wrap,
    // entries 0 to 21 take the next entry's colour and entry 22 flips, which swaps the colours of
    // those bands just as their heights snap back, so the stripes seem to keep moving.
    final int stripeRow = distance >> 6 & 63;
    if(lastStripe > stripeRow)
    {
      int shift;
      for(shift = 1; shift != stripePattern.length - 2; shift++)
      {
        stripePattern[shift - 1] = stripePattern[shift];
      }
      if(stripePattern[shift - 1] == 128)
      {
        stripePattern[shift - 1] = 255;
      }
      else
      {
        stripePattern[shift - 1] = 128;
      }
    }
    int cameraCur = cameraY;
    lastStripe = stripeRow;
    int layer = 0;
    // Bands are lifted by 8 rows plus a twentieth of last frame's slope sum, limited to 20 either
    // way.
    int slide = 8 + (slopeAhead / 20);
    if(slide < -20)
      slide = -20;
    if(slide > 20)
      slide = 20;
    for(; layer != layerWidths.length; layer++)
    {
      if(stripePattern[layer] == 128)
      {
        h.setColor(stripeColorA);
      }
      else
      {
        h.setColor(stripeColorB);
      }
      // Each band starts where the one before ended; bands starting below the screen are not
      // filled.
      int layerY = (cameraCur >> 8) - slide;
      if(layerY <= 208)
        h.fillRect(0, layerY, 176, ((layerWidths[layer] + layerSteps[layer][stripeRow]) >> 8) + 1);
      cameraCur += layerWidths[layer] + layerSteps[layer][stripeRow];
    }
    int rowOffset = 0;
    // Example: steer 140 gives laneX 96, within 20 pixels of 88, so roadX becomes (176 - 96) << 8:
    // the road shifts 8 pixels left while the rider stays centred. Beyond 20 pixels the shift
    // stays at 20, and viewAngle moves the rider by the steer change since steerMemory.
    int targetX = laneX[steerAngle >> 8] << 8;
    roadX = roadCenter << 8;
    viewAngle = steerAngle;
    // the road follows the rider, at most 20 pixels per frame
    if((roadX - 20 * 256) <= targetX && roadX > targetX)
    {
      roadX = roadX + (laneX[128] << 8) - targetX;
      steerMemory = steerAngle;
      viewAngle = 128 << 8;
    }
    else
    if((roadX - 20 * 256) > targetX && roadX > targetX)
    {
      roadX = roadX + 20 * 256;
      viewAngle = (128 << 8) - (steerMemory - steerAngle);
    }
    else
    if((roadX + 20 * 256) >= targetX && roadX < targetX)
    {
      roadX = roadX + (laneX[128] << 8) - targetX;
      steerMemory = steerAngle;
      viewAngle = 128 << 8;
    }
    else
    if((roadX + 20 * 256) < targetX && roadX < targetX)
    {
      roadX = roadX - 20 * 256;
      viewAngle = (128 << 8) - (steerMemory - steerAngle);
    }
    final int savedRoadX = roadX;
    int startRow = distance >> 8;
    byte segKind = 0;
    heroBounce = 0;
    int distanceAcc = distance;
    int distanceStep = 0;
    int finishRow = -1;
    int horizonRow = -1;
    // Walks from the bottom row, the segment under the rider, up to the horizon, one segment per
    // row. curveBends offsets add up, so the road bends more with distance. Texture is drawn on
    // every other row as a 2-row tile.
    for(int row = 207; row != (cameraY >> 8) - 1; row--)
    {
      segKind = segmentKinds[startRow + rowOffset];
      int bend;
      if(segKind > 0)
      {
        bend = curveBends[row][segKind - 1];
      }
      else
      if(segKind < 0)
        bend = -curveBends[row][Math.abs(segKind) - 1];
      else
        bend = 0;
      roadX += bend;
      heroBounce += segmentSlopes[startRow + rowOffset];
      int centerX = roadX >> 8;
      rowCenters[row] = centerX;
      rowX[row] = (roadX >> 8);
      // A climb ahead widens the road by a 32nd of the slope sum. Scanning upward, the first row
      // narrower than 4 pixels is taken as the horizon for sky and scenery.
      rowHalfWidth[row] = segmentWidths[row] + (slopeAhead >> 5);
      if(rowHalfWidth[row] < 4 && horizonRow == -1)
        horizonRow = row;
      if((rowOffset & 1) == 0)
        drawRoadTile(h, centerX - rowHalfWidth[row], row, distanceAcc >> 9, rowHalfWidth[row] << 1);
      // z steps grow by 3 each row, so texture rows pack closer toward the horizon.
      distanceStep += 3;
      distanceAcc += distanceStep;
      if(segmentEvents[startRow + rowOffset] == 15)
      {
        finishRow = row;
      }
      rowOffset++;
    }

    if(horizonRow != -1)
    {
      h.setColor(horizonColor);
      h.setClip(0, cameraY >> 8, 176, horizonRow - (cameraY >> 8));
    }
    currentSlope = segmentSlopes[startRow];
    // The start line sits at row 168 + startRow, so it slides down and off screen over the first
    // 40 segments.
    if(startRow <= 40)
    {
      final int startLine = 208 - (40 - startRow);
      h.setClip(0, 0, 176, 208);
      h.setColorRgb(255, 255, 255);
      h.drawLine(rowCenters[startLine] - rowHalfWidth[startLine], startLine, rowCenters[startLine] + rowHalfWidth[startLine], startLine);
    }
    if(finishRow != -1)
    {
      h.setClip(0, 0, 176, 208);
      h.setColorRgb(255, 255, 255);
      h.drawLine(rowCenters[finishRow] - rowHalfWidth[finishRow], finishRow, rowCenters[finishRow] + rowHalfWidth[finishRow], finishRow);
    }
    drawSky(h, horizonRow);
    curveAhead = segKind;
    slopeAhead = heroBounce;
    roadX = savedRoadX;
    startRow = distance >> 8;
    heroBounce = 0;
    // Scenery pass from the horizon down, reading events from the farthest drawn segment toward
    // the rider. eventRow moves only on rows where the road shows. yAdj adds 3/8 of a row per
    // step, and the pass ends once yAdj reaches the bottom.
    int eventRow = 208 - (cameraY >> 8) + 1;
    int depthAcc = 0;
    for(int y = cameraY >> 8; y < 208; y++)
    {
      int rx = roadX >> 8;
      final byte segEvent = segmentEvents[startRow + eventRow];
      int yAdj = y + (depthAcc >> 3);
      if(yAdj >= 208)
        break;
      depthAcc += 3;
      if(rowHalfWidth[yAdj] >= 4)
      {
        if(segEvent > 16)
        {
          // Pickup kinds 1 to 5 use extraImages 6 to 10, placed at the centre for lane 2 and half
          // a half-width left or right for lanes 1 and 4. The clip is one frame tall and the sheet
          // is shifted up by spriteScaleOffsets for the row's size step, so only that frame shows.
          final int spriteIndex = (segEvent >> 4) + 5;
          final int lane = segEvent & 7;
          if(lane == 2)
          {
            h.setClip(rowX[yAdj], yAdj - spriteHeights[spriteIndex], spriteWidths[spriteIndex], spriteHeights[spriteIndex]);
            h.drawSprite(CyclingGame.extraImages[spriteIndex], rowX[yAdj], yAdj - spriteHeights[spriteIndex] - spriteScaleOffsets[spriteIndex][spriteScale[y]]);
          }
          else
          if(lane == 1)
          {
            h.setClip(rowX[yAdj] - (rowHalfWidth[yAdj] >> 1), yAdj - spriteHeights[spriteIndex], spriteWidths[spriteIndex], spriteHeights[spriteIndex]);
            h.drawSprite(CyclingGame.extraImages[spriteIndex], rowX[yAdj] - (rowHalfWidth[yAdj] >> 1), yAdj - spriteHeights[spriteIndex] - spriteScaleOffsets[spriteIndex][spriteScale[y]]);
          }
          else
          if(lane == 4)
          {
            h.setClip((rowX[yAdj] + (rowHalfWidth[yAdj] >> 1)) - 6, yAdj - spriteHeights[spriteIndex], spriteWidths[spriteIndex], spriteHeights[spriteIndex]);
            h.drawSprite(CyclingGame.extraImages[spriteIndex], (rowX[yAdj] + (rowHalfWidth[yAdj] >> 1)) - 6, yAdj - spriteHeights[spriteIndex] - spriteScaleOffsets[spriteIndex][spriteScale[y]]);
          }
        }
        else
        if(segEvent != 15)
        {
          // Values 7 and up use sprites 0 upward at the right edge; values 1 to 6 use sprites 0 to
          // 5, 20 pixels outside the left edge. Finish marker 15 draws nothing here.
          if(segEvent > 6)
          {
            final byte rightSprite = (byte) (segEvent - 7);
            h.setClip(rowX[yAdj] + rowHalfWidth[yAdj], yAdj - spriteHeights[rightSprite], spriteWidths[rightSprite], spriteHeights[rightSprite]);
            h.drawSprite(CyclingGame.extraImages[rightSprite], rowX[yAdj] + rowHalfWidth[yAdj], yAdj - spriteHeights[rightSprite] - spriteScaleOffsets[rightSprite][spriteScale[y]]);
          }
          else
          if(segEvent > 0)
          {
            final byte leftSprite = (byte) (segEvent - 1);
            h.setClip(rowX[yAdj] - rowHalfWidth[yAdj] - 10 * 2, yAdj - spriteHeights[leftSprite], spriteWidths[leftSprite], spriteHeights[leftSprite]);
            h.drawSprite(CyclingGame.extraImages[leftSprite], rowX[yAdj] - rowHalfWidth[yAdj] - 10 * 2, yAdj - spriteHeights[leftSprite] - spriteScaleOffsets[leftSprite][spriteScale[y]]);
          }
        }
        if(eventRow > 0)
        {
          eventRow--;
        }
      }
    }

    if(state == 4 || gameOver)
    {
      return;
    }
    // The slope is read at the segment where the scenery pass stopped, and the curve at the
    // segment under the rider.
    final byte riderSlope = segmentSlopes[startRow + eventRow - 1];
    final byte curveKind = segmentKinds[startRow];
    if(curveKind != 0)
    {
      // Kinds 1 to 3 lower steerAngle by speed >> 8, >> 7 and >> 6, and negative kinds raise it by
      // the same amounts; while racing the background scrolls with it. Example: at 40 units, kind
      // 2 takes 80 per frame. A scroll below 0 wraps to 44 << 10, which is 176 pixels.
      switch(curveKind)
      {
        case -2:
          steerAngle += speed >> 7;
          if(state == 0)
          {
            backgroundScroll += speed >> 7;
            if((backgroundScroll >> 8) > 176)
              backgroundScroll = 0;
          }
          break;

        case -3:
          steerAngle += speed >> 6;
          if(state == 0)
          {
            backgroundScroll += speed >> 6;
            if((backgroundScroll >> 8) > 176)
              backgroundScroll = 0;
          }
          break;

        case -1:
          steerAngle += speed >> 8;
          if(state == 0)
          {
            backgroundScroll += speed >> 8;
            if((backgroundScroll >> 8) > 176)
              backgroundScroll = 0;
          }
          break;

        case 1:
          steerAngle -= speed >> 8;
          if(state == 0)
          {
            backgroundScroll -= speed >> 8;
            if(backgroundScroll < 0)
              backgroundScroll = 44 << 10;
          }
          break;

        case 2:
          steerAngle -= speed >> 7;
          if(state == 0)
          {
            backgroundScroll -= speed >> 7;
            if(backgroundScroll < 0)
              backgroundScroll = 44 << 10;
          }
          break;

        case 3:
          steerAngle -= speed >> 6;
          if(state == 0)
          {
            backgroundScroll -= speed >> 6;
            if(backgroundScroll < 0)
              backgroundScroll = 44 << 10;
          }
          break;

        default:
          break;
      }
    }
    // Downhill adds 0.25, 0.5 or 1 unit of speed per frame and lowers the horizon. Uphill removes
    // 1/16, 1/8 or 1/4 unit, costs 32, 48 or 96 energy and raises it. On flat road the horizon
    // eases back toward row 80.
    if(riderSlope != 0 && state != 3)
    {
      switch(riderSlope)
      {
        case -2:
          cameraY += speed >> 6;
          speed += 16 * 8;
          break;

        case -3:
          cameraY += speed >> 5;
          speed += 16 * 16;
          break;

        case -1:
          cameraY += speed >> 7;
          speed += 16 * 4;
          break;

        case 1:
          cameraY -= speed >> 7;
          speed -= 16;
          energy -= 2 << 4;
          break;

        case 2:
          cameraY -= speed >> 6;
          speed -= (16 * 2);
          energy -= (16 * 3);
          break;

        case 3:
          cameraY -= speed >> 5;
          speed -= (16 * 4);
          energy -= (16 * 6);
          break;

        default:
          break;
      }
      if(speed < 0)
        speed = 0;
      if(speed > bikeStats[bike][7])
      {
        System.out.println("sm " + speed);
        speed = bikeStats[bike][7];
      }
      if(12800 > cameraY)
        cameraY = 12800;
      if(28160 < cameraY)
        cameraY = 28160;
    }
    else
    if(20480 > cameraY)
      cameraY = cameraY + (speed >> 6);
    else
    if(20480 < cameraY)
      cameraY -= speed >> 6;
    // Whatever the slope, the horizon then ends at row 80 or above.
    if(20480 < cameraY)
      cameraY = 20480;
    if(started == 1)
    {
      if(energy < 0)
      {
        energy = 0;
      }
      if(steerAngle > (255 << 8))
        steerAngle = 255 << 8;
      else
      if(steerAngle < 0)
        steerAngle = 0;
      if(speed < 0)
        speed = 0;
      if(speed > bikeStats[bike][7] - 256)
        speed = bikeStats[bike][7] - 256;
      // At 40 units of speed, distance grows by 10240 >> 5 = 320, which is 1.25 segments per
      // frame; a boost uses >> 4.
      if(slideTimer == 0)
        distance += speed >> 5;
      else
      {
        distance += speed >> 4;
        slideTimer++;
        if(slideTimer > 40)
          slideTimer = 0;
      }
      // Opponents move by the speed difference. At 30 units against the rider's 40, (7680 - 10240)
      // >> 4 = -160, so the opponent drops back 0.625 rows per frame. During a boost the rider's
      // speed counts double.
      for(int opp = 0; opp != 10; opp++)
      {
        if(slideTimer == 0)
          opponentPos[opp] += (opponentSpeed[opp] - speed) >> 4;
        else
          opponentPos[opp] += (opponentSpeed[opp] - (speed << 1)) >> 4;
      }

      for(int opp = 0; opp != 10; opp++)
      {
        if(opponentCrashed[opp] == 0)
        {
          // A random step of -1023 to +1024 is kept if the result stays between 45 and 85 units,
          // or if it is an increase below 85, so a slow opponent can recover. Uphill the ceiling
          // is 65 units, and an opponent above it slows by the step's size.
          int speedChange = 1024 - nextRandom(2048);
          if(riderSlope <= 0)
          {
            if(opponentSpeed[opp] + speedChange < (85 << 8) && ((opponentSpeed[opp] + speedChange) > (45 << 8)))
              opponentSpeed[opp] += speedChange;
            else
            if(opponentSpeed[opp] + speedChange < (85 << 8) && speedChange > 0)
              opponentSpeed[opp] += speedChange;
          }
          else
          {
            if(opponentSpeed[opp] + speedChange < (65 << 8) && ((opponentSpeed[opp] + speedChange) > (45 << 8)))
              opponentSpeed[opp] += speedChange;
            else
            if(opponentSpeed[opp] + speedChange < (65 << 8) && speedChange > 0)
              opponentSpeed[opp] += speedChange;
            if(opponentSpeed[opp] > (65 << 8))
              opponentSpeed[opp] -= Math.abs(speedChange);
          }
          // Frame delay: past 2 the pedal frame advances (0 to 3) and the counter restarts at
          // speed >> 14. That value is 1 from 64 units up, so faster opponents pedal faster.
          if(opponentSprite[opp] > 2)
          {
            opponentFrame[opp] += 1;
            opponentFrame[opp] &= 3;
            opponentSprite[opp] = opponentSpeed[opp] >> 14;
          }
          else
          {
            opponentSprite[opp] += 1;
          }
          // A new drift of -39 to 40 is drawn at 0 and counts back toward 0. The lane moves by 2
          // only in the last 9 frames, so one drift covers at most 18 lane units, rightward for
          // positive values.
          if(opponentWobble[opp] == 0)
          {
            opponentWobble[opp] = 40 - nextRandom(80);
          }
          if(opponentWobble[opp] > 0)
          {
            if(opponentWobble[opp] < 10)
            {
              opponentLane[opp] = opponentLane[opp] + 2;
            }
            opponentWobble[opp]--;
          }
          else
          {
            if(opponentWobble[opp] > -10)
            {
              opponentLane[opp] = opponentLane[opp] - 2;
            }
            opponentWobble[opp]++;
          }
          if(opponentLane[opp] > 255)
            opponentLane[opp] = 255;
          if(opponentLane[opp] < 0)
            opponentLane[opp] = 0;
          if(opponentLane[opp] < 0)
            opponentLane[opp] = 0;
          else
          if(opponentSpeed[opp] > (256 << 8))
          {
            opponentLane[opp] = 256 << 8;
          }
        }
        else
        {
          // A fallen opponent loses 128 units per frame, so any speed up to that stops in one
          // frame.
          opponentSpeed[opp] -= 32768;
          if(opponentSpeed[opp] < 0)
            opponentSpeed[opp] = 0;
        }
      }

      return;
    }
  }

  /**
   * The background image is drawn twice, side by side, split at backgroundScroll, so its
   * horizontal scroll wraps without a gap.
   */
  public void drawSky(CanvasWrapper h, int limitRow)
  {
    // o is the sky's top for an 83-row sky that ends at the horizon. When the horizon is above row
    // 80, o1 is half the lift, which lowers the top and shortens the sky. Example: cameraY 15360
    // gives o = -22 and o1 = 10, so the sky spans rows -12 to 60. A found horizon row sets the
    // height to that row plus 10.
    final int o = (cameraY >> 8) - 83 + 1;
    int o1;
    if(cameraY < 20480)
      o1 = (20480 - cameraY) >> 9;
    else
      o1 = 0;
    int o2 = o + o1;
    int skyHeight = 83 - o1;
    if(limitRow != -1)
      skyHeight = limitRow + 10;
    h.setClip(0, o2, 176, skyHeight);
    // For a scroll of 100 pixels the copies are drawn at x = -76 and x = 100.
    h.drawSprite(CyclingGame.raceBackground, -(176 - (backgroundScroll >> 8)), o2 - 15);
    h.setClip(backgroundScroll >> 8, o2, 176, skyHeight);
    h.drawSprite(CyclingGame.raceBackground, backgroundScroll >> 8, o2 - 15);
  }

  /**
   * Draws the rider at viewAngle with its pedal frame and lean. In state 2 it counts fadeTicks,
   * blinks by skipping two of every four frames, and returns to racing after 30. The ghost timer
   * blinks the rider the same way. Lean and deathFrame are cleared after drawing, so a lean shows
   * for one frame per key press.
   */
  public void drawHero(CanvasWrapper h)
  {
    if(state == 2)
    {
      fadeTicks++;
      if(fadeTicks > 30)
        enterState(0);
      if((fadeTicks & 3) == 0 || (fadeTicks & 3) == 1)
        return;
    }
    if((crashTimer & 3) == 2 || (crashTimer & 3) == 3)
    {
      return;
    }
    else
    {
      h.setClip(laneX[viewAngle >> 8] - 8, 158 + (heroBounce >> 5), 16, 40);
      h.drawSprite(CyclingGame.heroImage, laneX[viewAngle >> 8] - 8, (158 + (heroBounce >> 5)) - heroFrameOffsets[frameIndex] - heroLeanOffsets[heroLean]);
      deathFrame = 0;
      heroLean = 0;
      return;
    }
  }

  /**
   * Plays the fall, one sprite frame per two calls, slowing the rider 10 units per call. On the
   * 16th call (deathFrame 15) it recentres and stops the rider, refunds 64 units of energy, clears
   * throttle and enters state 2 so drawHero blinks the rider back in.
   */
  public void drawCrash(CanvasWrapper h)
  {
    if(deathFrame < 28)
    {
      h.setClip(laneX[viewAngle >> 8] - 8, 168, 25, 40);
      h.drawSprite(CyclingGame.heroCrashImage, laneX[viewAngle >> 8] - 8, 168 - heroFrameOffsets[deathFrame >> 1]);
      speed -= 10 * 256;
      if(speed < 0)
        speed = 0;
    }
    if(deathFrame > 14)
    {
      steerAngle = 128 << 8;
      speed = 0;
      energy += 16 << 10;
      if(energy > (255 << 8))
        energy = (255 << 8);
      throttle = 0;
      enterState(2);
      crashCount++;
    }
    deathFrame++;
  }

  /**
   * Draws opponents 1 to 206 rows ahead using the row tables drawRoad filled this frame. The fall
   * animation and the post-fall hit timer advance only while an opponent is drawn here or in
   * drawBackOpponents, and update reads that timer as immunity.
   */
  public void drawOpponents(CanvasWrapper h)
  {
    h.setClip(0, (cameraY >> 8) - 10, 208, 176);
    for(int opp = 0; opp != 10; opp++)
    {
      if((opponentPos[opp] >> 8) > 0 && (opponentPos[opp] >> 8) < 207)
      {
        int spriteHeight = 22 * 2;
        // Screen row of the opponent's segment; the 44-pixel sprite ends on it.
        final int rowY = 208 - (opponentPos[opp] >> 8) - 1;
        int k = laneX[128] - laneX[opponentLane[opp]];
        // Drawn only below the horizon, or while the camera is raised for a climb. The lane offset
        // is held 10 pixels inside the road edge, or at 0 when the half-width is under 10.
        if((rowHalfWidth[rowY] >= 4) || cameraY < 20480)
        {
          if(rowHalfWidth[rowY] < 10)
            k = 0;
          else
          if(k > rowHalfWidth[rowY] - 10)
            k = rowHalfWidth[rowY] - 10;
          else
          if(k < -(rowHalfWidth[rowY] - 10))
            k = -(rowHalfWidth[rowY] - 10);
          if(opponentCrashed[opp] == 0)
          {
            // After a fall the opponent shows on two of every four hit-timer values.
            if((opponentHitTimer[opp] & 3) == 0 || (opponentHitTimer[opp] & 3) == 1)
            {
              h.setClip((rowX[rowY] - k) - 9, 208 - (opponentPos[opp] >> 8) - (22 * 2), 18, spriteHeight);
              h.drawSprite(CyclingGame.opponentImage, (rowX[rowY] - k) - 9, (208 - (opponentPos[opp] >> 8) - (22 * 2)) - opponentFrameOffsets[opponentScale[rowY + (22 * 2)]][opponentFrame[opp]]);
            }
          }
          else
          {
            h.setClip((rowX[rowY] - k) - 9, 208 - (opponentPos[opp] >> 8) - (22 * 2), 29, spriteHeight);
            h.drawSprite(CyclingGame.opponentCrashImage, (rowX[rowY] - k) - 9, (208 - (opponentPos[opp] >> 8) - (22 * 2)) - opponentFallOffsets[(opponentCrashed[opp] - 1) >> 1]);
            opponentCrashed[opp]++;
            // At the last fall frame the opponent stands again at speed 0 and the hit timer
            // starts; it counts to 31 and resets to 0, ending blink and immunity.
            if(((opponentCrashed[opp] - 1) >> 1) >= opponentFallOffsets.length - 1)
            {
              opponentCrashed[opp] = 0;
              opponentSpeed[opp] = 0;
              opponentHitTimer[opp] = 1;
            }
          }
          if(opponentHitTimer[opp] > 30)
            opponentHitTimer[opp] = 0;
          if(opponentHitTimer[opp] > 0)
            opponentHitTimer[opp] += 1;
        }
      }
    }
  }

  /**
   * Draws opponents level with the rider or up to 43 rows behind, at the bottom row and after the
   * rider so they cover it. Their offset is held 20 pixels inside one edge and 30 inside the
   * other, and they advance the same fall and blink counters as drawOpponents.
   */
  public void drawBackOpponents(CanvasWrapper h)
  {
    h.setClip(0, 144, 176, 208);
    for(int opp = 0; opp != 10; opp++)
    {
      if((opponentPos[opp] >> 8) <= 0 || (opponentPos[opp] >> 8) >= (206 - (cameraY >> 8)))
        if((opponentPos[opp] >> 8) > -(22 * 2))
        {
          if((opponentPos[opp] >> 8) <= 0)
          {
            // Example: 10 rows behind, the sprite top is at 208 + 10 - 44 = 174 and the clip is 44
            // - 10 - 2 = 32 rows tall, so it slides down as it falls back.
            int spriteHeight = 22 * 2 - (Math.abs(opponentPos[opp]) >> 8) - 2;
            final int rowY = 207;
            int k = laneX[128] - laneX[opponentLane[opp]];
            if(k > rowHalfWidth[rowY] - (10 * 2))
              k = rowHalfWidth[rowY] - (10 * 2);
            else
            if(k < -(rowHalfWidth[rowY] - (15 * 2)))
              k = -(rowHalfWidth[rowY] - (15 * 2));
            if(opponentCrashed[opp] == 0)
            {
              if((opponentHitTimer[opp] & 3) == 0 || (opponentHitTimer[opp] & 3) == 1)
              {
                h.setClip((rowX[rowY] - k) - 9, 208 - (opponentPos[opp] >> 8) - (22 * 2), 18, spriteHeight);
                h.drawSprite(CyclingGame.opponentImage, (rowX[rowY] - k) - 9, (208 - (opponentPos[opp] >> 8) - (22 * 2)) - opponentFrameOffsets[opponentScale[rowY]][opponentFrame[opp]]);
              }
            }
            else
            {
              h.setClip((rowX[rowY] - k) - 9, 208 - (opponentPos[opp] >> 8) - (22 * 2), 29, spriteHeight);
              h.drawSprite(CyclingGame.opponentCrashImage, (rowX[rowY] - k) - 9, (208 - (opponentPos[opp] >> 8) - (22 * 2)) - opponentFallOffsets[(opponentCrashed[opp] - 1) >> 1]);
              opponentCrashed[opp]++;
              if(((opponentCrashed[opp] - 1) >> 1) >= opponentFallOffsets.length - 1)
              {
                opponentCrashed[opp] = 0;
                opponentSpeed[opp] = 0;
                opponentHitTimer[opp] = 1;
              }
            }
            if(opponentHitTimer[opp] > 30)
              opponentHitTimer[opp] = 0;
            if(opponentHitTimer[opp] > 0)
              opponentHitTimer[opp] += 1;
          }
        }
    }

  }

  /**
   * Prints speed, race time and place with the small digit font. Example: 75300 ms gives minutes 1
   * and seconds 15, shown as 01:15. The speed index is capped at the last label the table filled.
   */
  public void drawStats(CanvasWrapper h)
  {
    final int i = (int) elapsedMs;
    final int minutes = i / 1000 / 60;
    final int seconds = i / 1000 - minutes * 60;
    String minuteText = minutes + "";
    String secondText = seconds + "";
    if(minuteText.length() < 2)
      minuteText = "0" + minuteText;
    if(secondText.length() < 2)
      secondText = "0" + secondText;
    int speedIndex = speed >> 8;
    if(speedIndex > (bikeStats[bike][7] >> 8) - 1)
    {
      System.out.println(speedIndex);
      speedIndex = (bikeStats[bike][7] >> 8) - 1;
    }
    CyclingGame.smallFontText.drawTextSpaced(87, 6, 1, (speedLabels[speedIndex]) + "", h);
    CyclingGame.smallFontText.drawTextSpaced(87, 18, 1, minuteText + ":" + secondText, h);
    CyclingGame.smallFontText.drawTextSpaced(87, 30, 1, (racePosition) + "", h);
  }

  /**
   * Draws a 2-row road slice of the given width, centred on the pre-rendered tile of width 4 *
   * (idx + 1), capped at tile 89 (360 pixels); widths under 4 draw nothing. For a tile H rows
   * tall, the texture offset is z * H / 6 modulo H / 2, doubled so the window starts on a pair of
   * identical rows. Example: tile 89 (H 12) at z 7 shows rows 4 and 5.
   */
  public void drawRoadTile(CanvasWrapper g, int x, int y, int z, int width)
  {
    g.setClip(x, y, width, 2);
    final int idx = (width >> 2) - 1;
    if(idx >= 0)
    {
      final int textureIndex = idx >= 90 ? 89 : idx;
      final Sprite texture = roadTiles[textureIndex];
      final int vOffset = (((z * texture.getHeight()) / 6) % (texture.getHeight() >> 1));
      g.drawSprite(texture, x - ((texture.getWidth() - width) >> 1), y - (vOffset << 1));
    }
  }

  /**
   * Draws a frame in order: sky colour, road with the frame's motion, opponents ahead, rider or
   * fall, intro, opponents behind, then HUD. Outside the intro and menu it also applies the
   * throttle, energy and acceleration rules, so the race advances once per render call.
   */
  public void render(CanvasWrapper h)
  {
    frameCounter++;
    h.setClip(0, 0, 176, 208);
    h.setColorRgb(107, 130, 173);
    h.fillRect(0, 0, 176, 60);
    drawRoad(h);
    drawOpponents(h);
    if(speed > bikeStats[bike][7] - 256)
      speed = bikeStats[bike][7] - 256;
    if(state == 0 || state == 2 || state == 3 || state == 4)
      drawHero(h);
    else
    if(state == 1)
      drawCrash(h);
    if(speed > bikeStats[bike][7] - 256)
      speed = bikeStats[bike][7] - 256;
    if(state == 3)
      drawIntro(h);
    drawBackOpponents(h);
    // The power bar blinks from 230 units of throttle up; the energy bar blinks at 64 units of
    // energy or less.
    h.setClip(2, 5, barWidths[255], 13);
    h.drawSprite(CyclingGame.powerBarBackImage, 2, 5);
    if(throttle < (230 << 8) || (frameCounter & 1) == 0)
    {
      h.setClip(2, 5, barWidths[throttle >> 8], 13);
      h.drawSprite(CyclingGame.powerBarImage, 2, 5);
    }
    h.setClip(2, 19, barWidths[255], 13);
    h.drawSprite(CyclingGame.energyBarBackImage, 2, 19);
    if(energy > (64 << 8) || (frameCounter & 1) == 0)
    {
      h.setClip(2, 19, barWidths[energy >> 8], 13);
      h.drawSprite(CyclingGame.energyBarImage, 2, 19);
    }
    if(energy > (96 << 8))
      scoreFlashTimer = 0;
    // Plays the low-energy sound when energy falls below 64 units, then again about every 40
    // frames while it stays low.
    if(energy < (64 << 8) && scoreFlashTimer == 0)
    {
      scoreFlashTimer = 1;
      if(CyclingGame.soundOn)
        CyclingGame.soundLowPower.play();
      scoreFlashTimer = 40;
    }
    if(scoreFlashTimer != 0)
      scoreFlashTimer--;
    h.setClip(45, 5, 60, 34);
    h.drawSprite(CyclingGame.hudImage, 45, 5);
    int l = 20;
    h.setColorRgb(255, 255, 255);
    h.setClip(0, 0, 176, 208);
    // height profile of the road ahead
    for(int i = 0; i != 20; i++)
    {
      if((i & 1) == 0)
        h.drawLine(140 + i, l, 140 + i, 35);
      // Each column steps by the slope of every 8th segment ahead, so the 20 columns span 160
      // segments. Climbs rise toward y 5, and only even columns are drawn.
      l -= segmentSlopes[(distance >> 8) + (i << 3)];
      if(5 > l)
        l = 5;
      else
      if(35 < l)
        l = 35;
    }

    // Progress line of up to 20 pixels: segment index times 20 over segmentCount.
    h.drawLine(140, 40, 140 + (20 * (distance >> 8) / (segmentCount)), 40);
    drawStats(h);
    if(state != 3 && state != 4 && !gameOver)
    {
      // A curve at the horizon shows its sign for 30 frames, steady for the first 14 and then
      // blinking. States 3 and 4 wait until the curve ahead ends or reverses before another sign
      // can start, and a showing turn sign cancels the energy notice.
      if((turnState == 3) && (curveAhead <= 0) || (turnState == 4) && curveAhead >= 0)
      {
        turnState = 0;
        turnTimer = 0;
      }
      if(curveAhead > 0 && turnState == 0)
        turnState = 1;
      if(curveAhead < 0 && turnState == 0)
        turnState = 2;
      if(turnState == 1 || turnState == 2)
      {
        turnTimer++;
        h.setClip(10, 43, 43, 43);
        if((turnTimer < 15) || (turnTimer & 1) == 0)
        {
          if(turnState == 1)
            h.drawSprite(CyclingGame.turnRightImage, 10, 43);
          else
          if(turnState == 2)
            h.drawSprite(CyclingGame.turnLeftImage, 10, 43);
        }
        flagTimer = 0;
        if(turnState == 1 && turnTimer > 30)
          turnState = 3;
        if(turnState == 2 && turnTimer > 30)
          turnState = 4;
      }
      // The notices share the 43-pixel box at (10, 43). Each shows steady and then blinking until
      // it clears itself: after 30 frames for most, 12 for the boost and 15 for the ghost.
      if(flagTimer != 0)
      {
        h.setClip(10, 43, 43, 43);
        if(flagTimer < 15 || (flagTimer & 1) == 0)
          h.drawSprite(CyclingGame.energyNoticeImage, 10, 43);
        flagTimer++;
        if(flagTimer > 30)
          flagTimer = 0;
      }
      if(brakeTimer != 0)
      {
        h.setClip(10, 43, 43, 43);
        if(brakeTimer < 15 || (brakeTimer & 1) == 0)
          h.drawSprite(CyclingGame.penaltyNoticeImage, 10, 43);
        brakeTimer++;
        if(brakeTimer > 30)
          brakeTimer = 0;
      }
      if(signTimer != 0)
      {
        h.setClip(10, 43, 43, 43);
        if(signTimer < 15 || (signTimer & 1) == 0)
          h.drawSprite(CyclingGame.swapNoticeImage, 10, 43);
        signTimer++;
        if(signTimer > 30)
          signTimer = 0;
      }
      if(boostTimer != 0)
      {
        h.setClip(10, 43, 43, 43);
        if(boostTimer < 7 || (boostTimer & 1) == 0)
          h.drawSprite(CyclingGame.speedUpNoticeImage, 10, 43);
        boostTimer++;
        if(boostTimer > 12)
          boostTimer = 0;
      }
      if(ghostTimer != 0)
      {
        h.setClip(10, 43, 43, 43);
        if(ghostTimer < 15 || (ghostTimer & 1) == 0)
          h.drawSprite(CyclingGame.ghostNoticeImage, 10, 43);
        ghostTimer++;
        if(ghostTimer > 15)
          ghostTimer = 0;
      }
      if(crashTimer != 0)
      {
        crashTimer++;
        if(crashTimer > 40)
          crashTimer = 0;
      }
      // Each frame applies drag of 32 (1/8 unit), returns 0.5 units of energy, and charges
      // (throttle - 160 units) >> 6. Example: 200 units of throttle costs 160, a net loss of 32;
      // zero throttle adds 640 more, a net gain of 768 (3 units). Running dry halves the throttle.
      speed -= 32;
      energy += 128;
      energy -= (throttle - 40 * 1024) >> 6;
      if(energy < 0)
      {
        throttle >>= 1;
        energy = 0;
      }
      // Throttle decays by half of bikeStats[bike][6] per frame while key 3 adds twice that, so it
      // holds up only under repeated presses.
      throttle -= bikeStats[bike][6] >> 1;
      if(throttle < 0)
        throttle = 0;
      // Downhill uses the flat row of maxPower. Acceleration is added only if speed stays within
      // the cap for this throttle step, a cap cut to three quarters at 64 units of energy or less.
      // Nothing is added while falling or after the finish starts, when speed drops 16 units per
      // frame instead.
      int safeSlope = currentSlope;
      if(safeSlope < 0)
        safeSlope = 0;
      if(state != 1 && endingTicks == 0)
      {
        if(energy > (64 << 8))
        {
          if(speed + accelTable[throttle >> 8] <= (maxPower[safeSlope][throttle >> 8]))
            speed += accelTable[throttle >> 8];
        }
        else
        if(speed + accelTable[throttle >> 8] <= (maxPower[safeSlope][throttle >> 8] - (maxPower[safeSlope][throttle >> 8] >> 2)))
          speed += accelTable[throttle >> 8];
      }
      if(endingTicks != 0)
        speed -= 1 << 12;
      if(speed < 0)
        speed = 0;
      if(speed > bikeStats[bike][7] - 256)
        speed = bikeStats[bike][7] - 256;
      if(energy < 0)
        energy = 0;
      if(energy > 250 * 256)
        energy = 250 * 256;
      // The pedal frame advances once frameTick climbs from throttle >> 14 to 3: every 4 calls
      // below 64 units of throttle, every call from 192 units up.
      if(speed != 0)
      {
        if(frameTick > 2)
        {
          frameIndex += 1;
          frameIndex &= 3;
          frameTick = throttle >> 14;
        }
        else
        {
          frameTick += 1;
        }
      }
    }
    // Two entries from pauseMenu for the current language, centred at 10 pixels per character,
    // with the selected one in the second big font.
    if(state == 4)
    {
      h.setClip(0, 0, 176, 208);
      h.setColorRgb(255, 255, 255);
      CyclingGame.bigFont1Text.drawText(17, 100, "would you like to", h);
      l = 140;
      for(int i = 0; i != 2; i++)
      {
        if(i == menuSelection)
          CyclingGame.bigFont2Text.drawText((176 - 10 * (pauseMenu[CyclingGame.languageIndex][i]).length()) >> 1, l, pauseMenu[CyclingGame.languageIndex][i], h);
        else
          CyclingGame.bigFont1Text.drawText((176 - 10 * (pauseMenu[CyclingGame.languageIndex][i]).length()) >> 1, l, pauseMenu[CyclingGame.languageIndex][i], h);
        l += 14;
      }
    }
    if(gameOver)
    {
      h.setClip(0, 0, 176, 208);
      h.setColorRgb(255, 255, 255);
      h.drawText("       Game Over        ", 25, 100);
      h.drawText("Press left menu to exit ", 25, 120);
    }
    // Finish flag sheet in 94-pixel frames, each held for two frames.
    if(endingTicks != 0)
    {
      h.setClip(67, 100, 44, 94);
      h.drawSprite(CyclingGame.finishImage, 67, 100 - (94 * (endingTicks >> 1)));
      endingTicks++;
    }
    return;
  }

  /**
   * Applies one key code: 1 steers left, 2 steers right, 3 adds throttle, 4 brakes. Any key sets
   * started, which begins the countdown and enables motion, but keys do nothing else during the
   * intro. While controlsSwapped is set, 1 and 2 trade places. Steering only works while moving,
   * and it also shifts the background one pixel.
   */
  public void handleKey(int key)
  {
    started = 1;
    if(state == 3)
    {
      return;
    }
    if(controlsSwapped && key == 1)
    {
      key = 2;
    }
    else
    {
      if(controlsSwapped && key == 2)
      {
        key = 1;
      }
    }
    if(key == 1 && speed != 0)
    {
      heroLean = 2;
      steerAngle -= bikeStats[bike][2] >> 1;
      backgroundScroll += 256;
      if((backgroundScroll >> 8) > 176)
        backgroundScroll = 0;
    }
    if(key == 2 && speed != 0)
    {
      heroLean = 1;
      steerAngle += bikeStats[bike][2] >> 1;
      backgroundScroll -= 256;
      if(backgroundScroll < 0)
        backgroundScroll = 44 << 10;
    }
    // Throttle can only be added while energy is at least bikeStats[bike][1].
    if(key == 3 && energy >= bikeStats[bike][1])
    {
      throttle += bikeStats[bike][6] << 1;
    }
    if(key == 4)
    {
      // Braking cuts throttle and speed; once throttle is gone, each press takes a further
      // bikeStats[bike][6] off speed.
      throttle -= bikeStats[bike][6];
      speed -= bikeStats[bike][6] >> 1;
      if(throttle <= 0)
        speed -= bikeStats[bike][6];
    }
    // leaving the road makes the rider fall
    if(steerAngle > 64000)
    {
      enterState(1);
      steerAngle = 64000;
    }
    else
    if(steerAngle < 0)
    {
      enterState(1);
      steerAngle = 0;
    }
    if(throttle > (255 << 8))
      throttle = 255 << 8;
    else
    if(throttle < 0)
      throttle = 0;
    if(speed < 0)
      speed = 0;
    if(energy < 0)
      energy = 0;
    if(energy > (255 << 8))
      energy = 255 << 8;
    return;
  }

}
