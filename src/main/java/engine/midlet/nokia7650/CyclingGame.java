/*
 * Runs the whole cycling game as a state machine over integer scene codes: update() routes input
 * to one handler per scene and render() draws the matching screen, while setScene() frees the
 * scene assets and loads only what the new scene draws. The flow is splash (11), main menu (0),
 * stage pick (4), bike pick (3), race (2), stage results (5) and, in tour mode, overall standings
 * (9), with settings (10) and about (1) reached from the menus. Most choices are confirmed over
 * two frames: fire sets showLoading, the next render draws "loading ..." and sets selectPressed,
 * and the following update acts on it, so the notice is on screen before a blocking scene load.
 * Tour totals, stage index, bike and sound choice live in fields that setScene leaves alone.
 */
package engine.midlet.nokia7650;

class CyclingGame extends GameScreen implements GameData
{
    private Sprite aboutBackground;    
    private ScrollText aboutScreen;
        
    /**
     * The six sound effects are static and releaseData never clears them, so once initResources
     * creates them they stay loaded in every scene, and volume changes made on them persist too.
     */
    private static SoundEffect soundMenuNext;
    private static SoundEffect soundMenuPyk;
    public static SoundEffect soundCountdown;
    public static SoundEffect soundPowerUp;
    public static SoundEffect soundCrash;
    public static SoundEffect soundLowPower;
        
    /**
     * Sprites and fonts shared at class level; setScene loads those a scene needs and releaseData
     * clears most of them on the next scene change, so code must not assume one is present outside
     * the scene that loaded it.
     */
    public static Sprite raceBackground;
    public static Sprite spareImage;
    public static Sprite heroCrashImage; 
    public static Sprite background; 
    public static Sprite bikeImages[];
    public static Sprite selectorLeftImage;
    public static Sprite selectorRightImage;
        
    public static Sprite fontImage;
    public static Sprite extraImages[];    
    public static Sprite backgroundImages[];
        
    public static BitmapFont fontText;
    public static BitmapFont smallFontText;
        
    public static Sprite bigFont1Image;
    public static BitmapFont bigFont1Text;
    public static Sprite bigFont2Image;
	public static BitmapFont bigFont2Text;
    public static Sprite energyNoticeImage;
        
    public static Sprite wheelImage;
    public static Sprite penaltyNoticeImage;
    public static Sprite swapNoticeImage;
    public static Sprite speedUpNoticeImage;
    public static Sprite ghostNoticeImage;
    public static Sprite energyBarImage;
    public static Sprite powerBarImage;
    public static Sprite energyBarBackImage;
    public static Sprite powerBarBackImage;
    public static Sprite progressBar;
    public static Sprite cycleSelectionBg;
    public static Sprite stageSelectionBg;
    
    public static Sprite opponentImage;
        
    public static Sprite opponentCrashImage;
    public static Sprite digitImage;
    public static Sprite countdownImage;
    public static Sprite finishImage;
    public static Sprite turnLeftImage;
    public static Sprite turnRightImage;
    public static Sprite hudImage;
    public static Sprite heroImage;
        
    /**
     * First index into every localized text table drawn here (menus, header keys, stage and city
     * names); it must stay within the number of languages those tables hold.
     */
    public static int languageIndex; 
    /**
     * True while sound is enabled; every play() call here is guarded by it, and the settings
     * toggle also drops every volume to 0 or raises it again.
     */
    public static boolean soundOn;         
    /**
     * Read only by drawStageSelect: while true the whole stage panel, track profile included, is
     * redrawn; otherwise only the bottom strip and the names are refreshed.
     */
    public static boolean needsRedraw;    
    /**
     * First half of the confirm handshake: input handlers set it on fire, key 5 or left soft key,
     * and render then draws the loading notice and sets selectPressed.
     */
    public static boolean showLoading; 
    /**
     * Second half of the handshake: set only by render while showLoading is on, read by the next
     * update, and cleared by setScene or by the sound toggle.
     */
    public static boolean selectPressed;
        
    /**
     * Figures of the last finished stage, copied from the ride when it ends and shown by
     * drawResults.
     */
    int elapsedMs, position, crashes, energyPacks;
    /**
     * Running tour figures, reset when a mode is picked on the main menu and added to after every
     * finished stage; overallPosition is kept in 1..50.
     */
    int stageFrames, totalTimeMs, overallPosition, totalEnergyPacks, totalCrashes;
    /**
     * Seed for nextRandom; initResources replaces the 74565 start value with the current time.
     */
    int randomSeed = 74565, lastSelection = -1;
    /**
     * Frames rendered since the last scene change; the main and settings menus ignore input until
     * it reaches 20, so the press that opened a scene does not also act in it.
     */
    int frameCount = 0;
    /**
     * Frames drawn on the stage results screen; updateResults leaves that screen by itself once it
     * passes 30.
     */
    int idleFrames;
    
    /**
     * The race in progress, created on entering scene 2 and dropped by releaseData on the next
     * scene change.
     */
    private RoadGame ride;  
    /**
     * menuSelection is the highlighted item of the current menu, reset to 0 by setScene;
     * mainMenuMode keeps which main-menu item started play (0 non-tour, 1 tour) and decides
     * whether the stage can be changed and where results lead.
     */
    int menuSelection, mainMenuMode;
    /**
     * Arrow animation on the select screens: the direction (-1 left, 1 right, 0 idle) picks which
     * arrow steps through frames 0..5 of its sprite strip; setScene resets all three for scenes 3
     * and 4.
     */
    int leftSelectorOffset, rightSelectorOffset, selectorDirection;
    /**
     * Chosen bike, 0..4, one per sprite in bikeImages and per row of bikeStats; static and
     * untouched by setScene, so the last pick is kept between races.
     */
    public static int bikeIndex;
    int subSelection;
    /**
     * Blink state for the bike screen: reset to 0 when it reaches 4, and from 0 set to 1 on about
     * one frame in ten.
     */
    int blinkTimer;
    
    /**
     * Parallel per-segment arrays for the selected stage, filled by loadStage: height step, slope
     * and length of each segment.
     */
    int segmentY[], segmentSlope[], segmentLength[];
    
    /**
     * True only for a run started from main-menu item 1; it decides whether a finished stage
     * blends into the overall position or replaces it.
     */
    boolean tourMode;
    /**
     * Current stage, 0..6, matching files rd01.txt to rd07.txt; in tour mode updateOverall
     * advances it after each stage.
     */
    public static int stageIndex;
        
    /**
     * Sets up what lasts for the whole session, the sound effects and default settings, then
     * enters the splash scene, whose image setScene loads.
     */
    public void initResources()
    {
        messageVisible = false;      
        needsRedraw = true;
                 
        //Set seed basing on time
        randomSeed = (int)System.currentTimeMillis();      
                       
        // Start volumes are 70, and 50 for the crash; turning sound back on in settings uses 90
        // and 70 instead.
        soundMenuNext = new SoundEffect(this, "cycling_nokia_menunext",0);   
        soundMenuNext.setVolume(70);
        
        soundMenuPyk = new SoundEffect(this, "cycling_nokia_menupyk",0);   
        soundMenuPyk.setVolume(70);  
        
        soundCountdown = new SoundEffect(this, "cycling_nokia_123",0);   
        soundCountdown.setVolume(70); 
   
        soundPowerUp = new SoundEffect(this, "cycling_nokia_powerup",0);   
        soundPowerUp.setVolume(70);
        
        soundCrash = new SoundEffect(this, "cycling_nokia_wypadek",0);   
        soundCrash.setVolume(50);
        
        soundLowPower = new SoundEffect(this, "cycling_nokia_lowpower",0);   
        soundLowPower.setVolume(70);
        
        soundOn = true;
        
        bikeIndex = 0;

        // setScene first calls releaseData, so every scene field is nulled before the splash
        // background loads.
        setScene(11);
    }  
   
    /**
     * Drops references to scene assets so they can be collected before the next scene loads; sound
     * effects and the game-state fields are kept.
     */
    public void releaseData()
    {  
        aboutBackground = null;      
        aboutScreen = null;
        ride = null;       
        raceBackground = null;      
        spareImage = null;     
        heroCrashImage = null;
        background = null;
        selectorLeftImage = null;
        selectorRightImage = null;
        fontImage = null;
        fontText = null;
        wheelImage = null;
        energyBarImage = null;
        energyBarBackImage = null;
        powerBarBackImage = null;
        energyNoticeImage = null;  
        smallFontText = null;
        finishImage = null;  
        powerBarImage = null;
        cycleSelectionBg = null;
        opponentImage = null;
        opponentCrashImage = null;
        swapNoticeImage = null;
        energyNoticeImage = null;  
        speedUpNoticeImage = null;
        ghostNoticeImage = null;
        bigFont2Text = null;
        digitImage = null;
        progressBar = null;
        countdownImage = null;
        turnLeftImage = null;
        turnRightImage = null;
        bigFont1Text = null;
        bigFont1Image = null;
        bigFont2Image = null;
        hudImage = null;
        stageSelectionBg = null;
        
        
        segmentY = null;
        segmentSlope = null;
        segmentLength = null;
                
        // Slots are cleared before the array itself; a null array is skipped, as on the very first
        // scene change when none has been built yet.
        if(extraImages != null)
        {
            for(int i=0;i!=extraImages.length;i++)
            {
                extraImages[i] = null;
            }
        }
        extraImages = null;
        
        if(bikeImages != null)
        {
            for(int i=0;i!=bikeImages.length;i++)
            {
                bikeImages[i] = null;
            }
        }
        bikeImages = null;
        
        if(backgroundImages != null)
        {
            for(int i=0;i!=backgroundImages.length;i++)
            {
                backgroundImages[i] = null;
            }
        }
        backgroundImages = null;
                
        // Requests collection twice with a 100 ms pause between, so memory is more likely free
        // before setScene loads new images; if the sleep is interrupted the error is shown and the
        // second request is skipped.
        Runtime rt = Runtime.getRuntime();
        rt.gc();       
        try
        {
            Thread.sleep(100);
        }catch(InterruptedException e)
        {
            showError("freeData: sleep");           
            return;
        }
        rt.gc();       
    }  
  
    /**
     * Switches scenes: everything from the old scene is released, the per-scene counters and
     * selection are reset, and then only the assets the new state draws are loaded.
     */
    public void setScene(int gameState)
    {         
        // rendering stays false for the whole swap and is set back only after loading finishes.
        rendering = false; 
        
        releaseData();
                
        // Resetting frameCount restarts the 20-frame input lockout and resetting idleFrames
        // restarts the results timeout; clearing showLoading and selectPressed ends the confirm
        // handshake that led here.
        needsRedraw = true;    
        showLoading = false;
        selectPressed = false;
        
        state = gameState;
        menuSelection = 0; 
        subSelection = 0;
        frameCount = 0;
        idleFrames = 0;
                        
        // The splash only needs its own background.
        if(gameState == 11)
        {
            background = loadImage("tlo1");
        }else if((gameState == 10) || (gameState == 0)) 
        {          
            background = loadImage("tlo");
            bigFont1Image = loadImage("big1");
            bigFont1Text = new BitmapFont(this, bigFont1Image,"big.txt");
            bigFont2Image = loadImage("big2");
            bigFont2Text = new BitmapFont(this, bigFont2Image,"big.txt"); 
            // Returning to the main menu or settings always leaves tour mode; entering stage
            // selection does not touch it, so the mode chosen on the menu carries through a tour.
            tourMode = false;
        }else if(gameState == 3)
        {           
            rightSelectorOffset = 0;
            leftSelectorOffset = 0;
            selectorDirection = 0;
            background = loadImage("tlo");
            
            // Five bike sprites, matching the 0..4 range kept for bikeIndex.
            bikeImages = new Sprite[5];                        
            bikeImages[0] = loadImage("bike1");
            bikeImages[1] = loadImage("bike2");
            bikeImages[2] = loadImage("bike3");
            bikeImages[3] = loadImage("bike4");
            bikeImages[4] = loadImage("bike5");
            
            selectorLeftImage = loadImage("selektor_lewo");                   
            selectorRightImage = loadImage("selektor_prawo");                   
             
            fontImage = loadImage("fonty");                  
            cycleSelectionBg = loadImage("cycle_selection_tlo");
            bigFont1Image = loadImage("big1");
            bigFont1Text = new BitmapFont(this, bigFont1Image,"big.txt");
            bigFont2Image = loadImage("big2");
            bigFont2Text = new BitmapFont(this, bigFont2Image,"big.txt"); 
            fontText = new BitmapFont(this, fontImage,"fonty.txt");
        }else if(gameState == 4)
        {
            rightSelectorOffset = 0;
            leftSelectorOffset = 0;
            selectorDirection = 0;
            stageSelectionBg = loadImage("stage_selection_tlo");
            fontImage = loadImage("fonty");
            fontText = new BitmapFont(this, fontImage,"fonty.txt");
            selectorLeftImage = loadImage("selektor_lewo");                   
            selectorRightImage = loadImage("selektor_prawo");  
            background = loadImage("tlo");
            bigFont1Image = loadImage("big1");
            bigFont1Text = new BitmapFont(this, bigFont1Image,"big.txt");
            bigFont2Image = loadImage("big2");
            bigFont2Text = new BitmapFont(this, bigFont2Image,"big.txt"); 
            
            // Loads the current stage's segments so drawStageSelect can draw its profile on the
            // first frame.
            loadStage(stageIndex);     
            
            // Six slots, but only the first three images are loaded; drawStageSelect indexes with
            // stageBackground minus one, so those values must be 1..3.
            backgroundImages = new Sprite[6];
            backgroundImages[0] = loadImage("background1");
            backgroundImages[1] = loadImage("background2");
            backgroundImages[2] = loadImage("background3");
        }else if((gameState == 5) || (gameState == 9))  
        {
            bigFont1Image = loadImage("big1");
            bigFont1Text = new BitmapFont(this, bigFont1Image,"big.txt");
            bigFont2Image = loadImage("big2");
            bigFont2Text = new BitmapFont(this, bigFont2Image,"big.txt"); 
            background = loadImage("tlo");
        }else if(gameState == 1)
        {
            aboutBackground = loadImage("tlo");
            aboutScreen = new ScrollText(this, "about");
        }else if(gameState == 2)
        {
            // The ride loads its own assets over several frames; while ride.loading is set,
            // update() calls loadAssets each frame and render shows the progress bar loaded here.
            ride = new RoadGame(this);
            // racePosition starts at 25, which is the same value that updateMenu uses as the
            // starting overall position.
            ride.racePosition = 25;                
            progressBar = loadImage("bar");
            background = loadImage("tlo");
        }
        
        rendering = true;
    }
  
    public void onStart()
    {
    }
 
    public void onStop()
    {
    }
  
    /**
     * Reads one stage file into the segment arrays: a count byte, a header int that is read and
     * then overwritten, and per segment an int length, a height byte, a slope byte and one skipped
     * byte.
     */
    public void loadStage(int index)
    {
        // Example: index 2 opens rd03.txt.
        String fileName = "rd0" + (index + 1) + ".txt";
        System.out.println(fileName);
        ScriptReader in = new ScriptReader(this, fileName, 0);
        int count, length, i;          
        byte h, s;
                
        // count comes from a single byte and each array is sized exactly to it, so the three
        // arrays always have the same length.
        count = in.readByte();
        length = in.readInt();
        
        System.out.println(" i " + count);
        System.out.println(" s " + length);
        
        // The arrays are replaced rather than resized, so data of an earlier stage never mixes in;
        // heights and slopes arrive as Java bytes, so each stored value is in -128..127.
        segmentY = null;
        segmentSlope = null;
        segmentLength = null;
        
        segmentY = new int[count];
        segmentSlope = new int[count];
        segmentLength = new int[count];
                  
        for(i=0;i!=count;i++)
        {                            
            // Segment record: length, height, slope and one unused byte
            length = in.readInt();
            h = in.readByte();
            s = in.readByte();
            in.readByte();
            
            segmentY[i] = h;
            segmentSlope[i] = s;
            segmentLength[i] = length;
            System.out.println(s);
            System.out.println(length);
        }      
    }
  
    /**
     * Main menu with items 0..3, wrapping at both ends: up or key 2 moves up, down or key 8 moves
     * down. Items 0..2 act only on selectPressed from the previous render, while item 3 exits at
     * once on fire, key 5 or left soft key.
     */
    public void updateMenu()
    {                                                   
        // Clearing fire and key5 during the lockout keeps a press from the previous scene from
        // starting the handshake; keyDown is cleared for the same reason.
        if(frameCount < 20)                                                                 
        {                       
            keyDown = false;                                             
            fire = false;   
            key5 = false;
            return;
        }
                    
        if(up || key2)
        {   
            menuSelection--;          
            if(soundOn)
            {
                soundMenuNext.play();       
            }
            
        }
        if(down || key8)
        {           
            menuSelection++;  
            
            if(soundOn)
            {
                soundMenuNext.play();   
            }
        }        
            
        // Both play modes reset the tour totals, start overallPosition at 25 and go to stage
        // selection at stage 0; mainMenuMode keeps which of the two was picked.
        if((menuSelection == 0) && selectPressed)
        {              
            tourMode = false;
            stageIndex = 0;
            stageFrames = 0;
            totalTimeMs = 0;
            overallPosition = 25;
            totalCrashes = 0;
            totalEnergyPacks = 0;
            mainMenuMode = menuSelection;
            setScene(4);
        }
        if((menuSelection == 1) && selectPressed)
        {              
            tourMode = true;
            stageIndex = 0;
            stageFrames = 0;
            totalTimeMs = 0;
            overallPosition = 25;
            totalCrashes = 0;
            totalEnergyPacks = 0;
            mainMenuMode = menuSelection;
            setScene(4);
        }
        if(selectPressed && (menuSelection == 2))
        {
            setScene(10);
        }
        if(((fire || key5 || leftSoftKey) && (menuSelection == 3)))
        {                                                           
            exit();
        }
        // Starts the confirm handshake; the item is acted on in a later frame through
        // selectPressed.
        if((fire || key5 || leftSoftKey))
        {
            showLoading = true;               
        }
                 
        // Every input flag is cleared each frame, so one press moves the selection once.
        up = false;   
        down = false;
        key2 = false;
        key8 = false;
        key5 = false;
        fire = false;        
        leftSoftKey = false;
                
        // Wrapping runs after the confirm checks, so a selection that left the range this frame
        // matches no item until the next one; for example 3 + 1 = 4 becomes 0 here.
        if(menuSelection > 3)
        {
            menuSelection = 0;        
        }
        
        if(menuSelection < 0)
        {
            menuSelection = 3;        
        }
    }
    
    /**
     * Settings menu with items 0 about, 1 sound toggle and 2 back to the main menu, wrapping over
     * 0..2, with the same lockout and confirm handshake as the main menu.
     */
    public void updateSettings()
    {
        if(frameCount < 20)                                                                 
        {                       
            keyDown = false;                                             
            fire = false;   
            key5 = false;
            return;
        }
        
        if(up || key2)
        {   
            menuSelection--;          

            if(soundOn)
            {
                soundMenuNext.play();       
            }
        }
        if(down || key8)
        {           
            menuSelection++;
            
            if(soundOn)
            {
                soundMenuNext.play();   
            }
        }        
        
        if(selectPressed && (menuSelection == 0))
        {
            setScene(1);
        }else if(selectPressed && (menuSelection == 1))
        {             
            //Toggle sounds
            soundOn = !soundOn;
                
            // Turning sound on sets volume 90 (70 for the crash) rather than the start values from
            // initResources; turning it off zeroes every volume besides blocking play() through
            // soundOn.
            if(soundOn)
            {
                soundMenuNext.setVolume(90);         
                soundMenuPyk.setVolume(90);         
                soundCountdown.setVolume(90);         
                soundPowerUp.setVolume(90);         
                soundCrash.setVolume(70);         
                soundLowPower.setVolume(90);         
            }else
            {
                soundMenuNext.setVolume(0);         
                soundMenuPyk.setVolume(0);         
                soundCountdown.setVolume(0);         
                soundPowerUp.setVolume(0);         
                soundCrash.setVolume(0);         
                soundLowPower.setVolume(0);   
            }
            
            // The toggle changes no scene, so the handshake is ended by hand: clearing
            // selectPressed stops the next update from toggling again, and clearing showLoading
            // stops render from setting it once more.
            selectPressed = false;
            showLoading = false;
        }else if(selectPressed && (menuSelection == 2))
        {                        
            // Input is cleared and the method returns at once, so the flags are not processed
            // again after the scene change.
            up = false;                                                
            down = false; 
            key2 = false;                                             
            key8 = false;
            key5 = false;                                             
            fire = false;  
            setScene(0);
            return;
        }
                
        if((fire || key5 || leftSoftKey))
        {                      
            showLoading = true;
        }
                
        up = false;   
        down = false;
        key2 = false;
        key8 = false;
        key5 = false;
        fire = false;        
        leftSoftKey = false;
                
        if(menuSelection > 2)
        {
            menuSelection = 0;        
        }
        
        if(menuSelection < 0)
        {
            menuSelection = 2;        
        }
    }
    
    /**
     * Bike selection: up, key 2 or left steps to the previous bike and down, key 8 or right to the
     * next, starting the matching arrow animation; there is no 20-frame lockout here, and
     * selectPressed starts the race.
     */
    public void updateBikeSelect()                                                                                                         
    {                                                                               
        if((up || key2 || left))
        {                        
            selectorDirection = -1;
            bikeIndex--;
            
            if(soundOn)
            {
                soundMenuNext.play();
            }
        }else if((down || key8 || right))
        {                         
            selectorDirection = 1;
            bikeIndex++;
            
            if(soundOn)
            {
                soundMenuNext.play();
            }
        }       
                            
        if(selectPressed)
        {    
            if(soundOn)
            {
                soundMenuPyk.play();
            }
            
            setScene(2); 
        }
        
        if((fire || key5 || leftSoftKey))
        {                      
            showLoading = true;
        }
                
        up = false;   
        down = false;
        key2 = false;
        key8 = false;              
        left = false;
        fire = false;
        right = false;
        key5 = false;
        leftSoftKey = false;
        
        // The wrap runs after input and keeps bikeIndex in 0..4: 0 - 1 gives 4, 4 + 1 gives 0.
        if(bikeIndex < 0)
        {
            bikeIndex = 4;
        }
        
        if(bikeIndex > 4)
        {
            bikeIndex = 0;
        }    
    }
  
    /**
     * Stage selection. Only in mainMenuMode 0 can the stage be stepped; in tour mode stageIndex
     * stays fixed and is advanced by updateOverall. selectPressed moves on to bike selection.
     */
    public void updateStageSelect()                                                                                                         
    {                                                                                                            
        if(mainMenuMode == 0)
        {           
            if((up || key2 || left))
            {                                       
                if(soundOn)
                {
                    soundMenuNext.play();
                }
                
                needsRedraw = true;
                selectorDirection = -1;
                stageIndex--;           
                
                // Seven stages, 0..6; the wrap runs before loadStage, so no file outside
                // rd01..rd07 is opened.
                if(stageIndex < 0)
                {
                    stageIndex = 6;   
                }    
                
                // Reloading the segments and setting needsRedraw makes drawStageSelect draw the
                // new stage's profile on the next frame.
                loadStage(stageIndex);
            }else if((down || key8 || right))
            {                               
                if(soundOn)
                {
                    soundMenuNext.play();
                }
                
                needsRedraw = true;
                selectorDirection = 1;
                stageIndex++;    
                
                if(stageIndex > 6)
                {
                    stageIndex = 0;   
                }   
                
                loadStage(stageIndex);
            }
        }         
                            
        if(selectPressed)
        {             
            if(soundOn)
            {
                soundMenuPyk.play();
            }
            
            setScene(3); 
        }
        
        if((fire || key5 || leftSoftKey))
        {                      
            showLoading = true;
        }
                
        up = false;   
        down = false;
        key2 = false;
        key8 = false;              
        key5 = false;
        left = false;
        right = false;
        fire = false;
        leftSoftKey = false;
    }
    
    /**
     * Stage results: any key, or more than 30 drawn frames on this screen, leaves it; mainMenuMode
     * 0 returns to the main menu and 1 goes on to the overall standings.
     */
    public void updateResults()
    {                          
        if(keyDown)
        {               
            up = false;                                                
            down = false; 
            key2 = false;                                             
            key8 = false;
            key5 = false;                                             
            fire = false;  
            left = false;
            right = false;
            keyDown = false;
            
            if(soundOn)
            {
                soundMenuPyk.play();
            }
            if(mainMenuMode == 0)
            {
                setScene(0);
            }else if(mainMenuMode == 1)
            {
                setScene(9);
            }
        }            
        
        // After a key press setScene has already reset idleFrames to 0, so this branch cannot
        // cause a second scene change in the same call.
        if(idleFrames > 30)
        {
            if(mainMenuMode == 0)
            {
                setScene(0);
            }else if(mainMenuMode == 1)
            {
                setScene(9);
            }
        }else
        {
            // Otherwise direction and action keys are dropped so they don't reach the next scene;
            // keyDown itself is left as it is here.
            up = false;                                                
            down = false; 
            key2 = false;                                             
            key8 = false;
            key5 = false;                                             
            fire = false;  
            left = false;
            right = false;
        }
    }
    
    /**
     * Overall standings between tour stages: any key ends the tour after stage index 6, the
     * seventh, or else steps stageIndex and reopens stage selection, which loads the next stage.
     * Unlike the results screen there is no timeout.
     */
    public void updateOverall()
    {         
        if(keyDown)
        {                          
            if(soundOn)
            {
               soundMenuPyk.play();
            }
            
            if(stageIndex == 6)
            {
                setScene(0);
            }else
            {
                stageIndex++;
                setScene(4);
            }
        }
                
        up = false;                                                
        down = false; 
        key2 = false;                                             
        key8 = false;
        key5 = false;                                             
        fire = false;  
        left = false;
        right = false;
    }
    
    /**
     * Per-frame logic, dispatched on the scene code; only the race branch does more than call one
     * handler.
     */
    public void update()
    {  
        if(state == 2)
        {                  
            // While the ride is still loading, each frame runs one more loadAssets step and
            // nothing else.
            if(ride.loading)
            {
                ride.loadAssets(this);
            }else
            {     
                // Left soft key leaves to the main menu after game over, and otherwise opens the
                // ride's pause state 4. Within state 4, fire or key 5 on item 1 quits to the menu
                // and on item 0 returns the ride to previousState.
                if(ride.gameOver && leftSoftKey)
                {                    
                    setScene(0);
                    leftSoftKey = false;
                    return;
                }else if((ride.state != 4) && leftSoftKey)
                {
                    ride.setState(4);
                    leftSoftKey = false;
                    rightSoftKey = false;
                    return;
                }else if((ride.state == 4) && (key5 || fire))
                {	
                   if(ride.menuSelection == 1)
                   {
                      key5 = false;
                      fire = false;
                      setScene(0);
                      key5 = false;
                      fire = false;              
                      return;            
                    }else if(ride.menuSelection == 0)
                    {
                    	ride.setState(ride.previousState);
                      key5 = false;
                      fire = false;              
                      leftSoftKey = false;
                      rightSoftKey = false;
                      return;            
                    }
                }
                
                if(ride.state == 4)
                {
                	if(left || up || key4)
                	{
                		ride.menuSelection--;
                		left = false;
                		up = false;
                		key4 = false;                		 
                		// The AND with 1 makes the two-item menu wrap: 0 - 1 = -1 gives 1, and 1 +
                		// 1 = 2 gives 0.
                		ride.menuSelection = ride.menuSelection & 1;                		
                	}
                	if(right || down || key6)
                	{
                		ride.menuSelection++;
                		right = false;
                		down = false;
                		key6 = false;
                		ride.menuSelection = ride.menuSelection & 1;
                	}
                }
	               
                // While paused or exiting, the ride is neither steered nor advanced; the paused
                // ride's update only holds its clock.
                if(ride.state == 4)
                {
                    ride.update();
                    return;
                }
                
                if(ride.gameOver)
                {
                    return;
                }
                  
                // Keys map to four ride commands: 1 for left keys, 2 right, 3 up, 4 down.
                // Diagonals send two: key 1 sends 1 and 3, key 3 sends 2 and 3, key 7 sends 1 and
                // 4, key 9 sends 2 and 4. Flags are not cleared in this branch, so each frame
                // passes whatever flags are set.
                if(key4 || left || key1 || key7)
                {
                    ride.handleKey(1);
                }
                
                if(key6 || right || key3 || key9)
                {
                    ride.handleKey(2);
                }
                
                if(key2 || key5 || up || key1 || key3)
                {
                    ride.handleKey(3);
                }
                
                if(key8 || down || key7 || key9)
                {
                    ride.handleKey(4);
                }
                
                ride.update();
                
                // The stage figures are copied out before setScene(5) drops the ride.
                if(ride.isFinished())
                {
                    position = ride.racePosition;                        
                    elapsedMs = (int)ride.elapsedMs;    
                    crashes = ride.crashCount;
                    energyPacks = ride.energyPackCount;
                
                    if(tourMode)
                    {                        
                        if(stageIndex != 0)
                        {    
                            // From the second tour stage on, the overall position moves half way
                            // toward the stage result, rounded through +1 and an arithmetic shift.
                            // Example: overall 25, stage 5 gives (25 - 5 + 1) >> 1 = 10, so 15;
                            // overall 10, stage 20 gives (-9) >> 1 = -5, so 15.
                            overallPosition -= ((overallPosition - ride.racePosition) + 1) >> 1;
                        }else
                        {
                            overallPosition = ride.racePosition;
                        } 
                    }else
                    {
                        overallPosition = ride.racePosition;
                    }
                    
                    // Clamped to 1..50 whatever position the ride reports.
                    if(overallPosition < 1)
                    {
                        overallPosition = 1;
                    }
                    
                    if(overallPosition > 50)
                    {
                        overallPosition = 50;
                    }
                    
                    // Totals grow in both modes; they are reset only when a mode is picked on the
                    // main menu.
                    totalTimeMs += elapsedMs;
                    totalCrashes += ride.crashCount;
                    totalEnergyPacks += ride.energyPackCount;             
                    
                    setScene(5);                                                                                  
                }
            }
        }else if(state == 0)
        {           
            updateMenu();   
        }else if(state == 10)
        {           
            updateSettings();   
        }else if(state == 3)
        {           
            updateBikeSelect();   
        }else if(state == 4)
        {
            updateStageSelect();
        }else if(state == 5)
        {
            updateResults();
        }else if(state == 9)
        {
            updateOverall();
        }else if(state == 11)
        {
            // Splash: any key goes to the main menu, with fire and key5 cleared so the same press
            // is not seen there.
            if(keyDown)
            {                          
               fire = false;
               key5 = false;              
               setScene(0);
            }
        }else if(state == 1)
        { 
            // About: fire returns to settings and up or down scroll the text; these flags are not
            // cleared here.
            if(fire)
            {
                setScene(10);
            }            
            
            if(up)
            {
                aboutScreen.scrollUp();
            }
            
            if(down)
            {
                aboutScreen.scrollDown();
            }
        }
    }
     
    /**
     * Draws the four main-menu items from y = 80, 14 px per text line, so an item with a second
     * line takes one more row; the highlighted item uses bigFont2Text, the rest bigFont1Text.
     */
    public void drawMenu(CanvasWrapper g)
    {       
        int gY = 80;
        
        g.setClip(0,0,176,208);        
        g.drawSprite(background, 0, 0);        
                
        for(int i=0;i!=4;i++)
        {
            if(menuSelection != i)
            {
                // x centers the text assuming 10 px per glyph after subtracting the item's offset,
                // and the shift applies to the whole difference. Example: a 6-letter line with
                // offset 0 gives (176 - 60) >> 1 = 58.
                bigFont1Text.drawText((176 - mainMenuOffsets[i][0]) - (10 * mainMenu[languageIndex][i][0].length()) >> 1, gY, mainMenu[languageIndex][i][0], g);
                
                if(mainMenu[languageIndex][i][1] != "")
                {
                    gY += 14;
                    bigFont1Text.drawText((176 - mainMenuOffsets[i][1]) - (10 * mainMenu[languageIndex][i][1].length()) >> 1, gY, mainMenu[languageIndex][i][1], g); 
                }
            }else
            {
                bigFont2Text.drawText((176 - mainMenuOffsets[i][0]) - (10 * mainMenu[languageIndex][i][0].length()) >> 1, gY, mainMenu[languageIndex][i][0], g);
                                
                if(mainMenu[languageIndex][i][1] != "")
                {
                    gY += 14;
                    bigFont2Text.drawText((176 - mainMenuOffsets[i][1]) - (10 * mainMenu[languageIndex][i][1].length()) >> 1, gY, mainMenu[languageIndex][i][1], g); 
                }
            }
            
            gY += 14; 
        }
    }
    
    /**
     * Same layout as drawMenu for three settings items; item 1 also gets a word drawn 97 px right
     * of its label's x.
     */
    public void drawSettings(CanvasWrapper g)
    {       
        int gY = 80;
        
        g.setClip(0,0,176,208);        
        g.drawSprite(background, 0, 0);        
                
        for(int i=0;i!=3;i++)
        {
            if(menuSelection != i)
            {                
                bigFont1Text.drawText((176 - optionsMenuOffsets[i][0]) - (10 * optionsMenu[languageIndex][i][0].length()) >> 1, gY, optionsMenu[languageIndex][i][0], g);
                
                
                if(i == 1)
                {
                    if(soundOn)
                    {
                        // The word is "off" while soundOn is true and "on" while it is false.
                        bigFont1Text.drawText(((176 - optionsMenuOffsets[i][0]) - (10 * optionsMenu[languageIndex][i][0].length()) >> 1) + 97, gY, "off", g);
                    }else
                    {
                       bigFont1Text.drawText(((176 - optionsMenuOffsets[i][0]) - (10 * optionsMenu[languageIndex][i][0].length()) >> 1) + 97, gY, "on", g);
                    }
                    
                    
                }
                
                if(optionsMenu[languageIndex][i][1] != "")
                {
                    gY += 14;
                    bigFont1Text.drawText((176 - optionsMenuOffsets[i][1]) - (10 * optionsMenu[languageIndex][i][1].length()) >> 1, gY, optionsMenu[languageIndex][i][1], g); 
                }
            }else
            {
                bigFont2Text.drawText((176 - optionsMenuOffsets[i][0]) - (10 * optionsMenu[languageIndex][i][0].length()) >> 1, gY, optionsMenu[languageIndex][i][0], g);
                
                
                if(i == 1)
                {
                    if(soundOn)
                    {
                        bigFont2Text.drawText(((176 - optionsMenuOffsets[i][0]) - (10 * optionsMenu[languageIndex][i][0].length()) >> 1) + 97, gY, "off", g);
                    }else
                    {
                       bigFont2Text.drawText(((176 - optionsMenuOffsets[i][0]) - (10 * optionsMenu[languageIndex][i][0].length()) >> 1) + 97, gY, "on", g);
                    }
                }
                                
                if(optionsMenu[languageIndex][i][1] != "")
                {
                    gY += 14;
                    bigFont2Text.drawText((176 - optionsMenuOffsets[i][1]) - (10 * optionsMenu[languageIndex][i][1].length()) >> 1, gY, optionsMenu[languageIndex][i][1], g); 
                }
            }
            
            gY += 14; 
        }
    }
    
    /**
     * Linear congruential step masked to 15 bits, so randomSeed stays in 0..32767 and the result
     * in 0..maxv-1 for positive maxv; maxv 0 returns 0 before the modulo could divide by zero.
     */
    private int nextRandom(int maxv)
    {                    
        if(maxv == 0)
        {
            return 0;
        }        
        
        randomSeed *= 12345;        
        randomSeed += 1103515245;  
        randomSeed &= 0x7FFF;              
        return randomSeed % maxv; 
    }
    
    /**
     * Bike selection screen: centered headers, the bike inside its frame, rider name and three
     * stats, then the two arrows, whose animation this method also advances one step per call.
     */
    public void drawBikeSelect(CanvasWrapper g)
    {   
        g.setClip(0,0,176,208);
        g.drawSprite(background, 0, 0);
        // These headers center on 176 + 10, which puts them 5 px right of a plain 10-px-per-glyph
        // center.
        bigFont1Text.drawText(((176 + 10) - (10 * cycleKey[languageIndex].length())) >> 1,5, cycleKey[languageIndex], g);
        bigFont1Text.drawText(((176 + 10) - (10 * selectionKeyAlt[languageIndex].length())) >> 1,20, selectionKeyAlt[languageIndex], g);
        g.setClip(24, 45, 130, 79);
        g.drawSprite(cycleSelectionBg,24, 45);
        g.setClip(48, 60, 81, 48);
        g.drawSprite(bikeImages[bikeIndex], 48, 60);                
        
        if(blinkTimer == 4)
        {
            blinkTimer = 0;
        }
        
        // From 0 the blink starts on about one frame in ten, when nextRandom(100) is below 10.
        if((blinkTimer == 0) && (nextRandom(100) < 10))   
        {
            blinkTimer = 1;
        }
        
        g.setClip(0, 0, 176, 208);
        g.setColorRgb(255, 214, 0);
        // The rider name is centered at 5 px per character; the stat lines read columns 3 to 5 of
        // the bike's bikeStats row.
        g.drawText(riderNames[bikeIndex], (176 - (riderNames[bikeIndex].length() * 5)) >> 1, 110);
        g.drawText("max speed: " + bikeStats[bikeIndex][3], 25, 130);
        g.drawText("accelerate: " + bikeStats[bikeIndex][4], 25, 145);        
        g.drawText("traction: " + bikeStats[bikeIndex][5], 25, 160);
        
        // Each arrow sprite is a vertical strip of 14-px frames seen through a 35x14 clip; raising
        // the offset by 1 slides the sprite up 14 px to show the next frame.
        g.setClip(10, 190, 35, 14);
        g.drawSprite(selectorLeftImage, 10, 190 - (leftSelectorOffset * 14));
        g.setClip(133, 190, 35, 14);
        g.drawSprite(selectorRightImage, 133, 190 - (rightSelectorOffset * 14));
        
        // The arrow of the last direction shows frames 0 to 5 on successive calls, drawn before
        // each step, then returns to 0 with the direction cleared.
        if(selectorDirection == -1)
        {
           if(leftSelectorOffset < 5)
           {
               leftSelectorOffset++;
           }else
           {
               leftSelectorOffset = 0;
               selectorDirection = 0;
           }
        }else if(selectorDirection == 1)
        {
           if(rightSelectorOffset < 5)
           {
               rightSelectorOffset++;
           }else
           {
               rightSelectorOffset = 0;
               selectorDirection = 0;
           }
        }
    }
    
    /**
     * Draws one segment of the track profile as a 7-px band from (x, y) to (x2, y2), one column
     * per x: white edge pixels 3 above and below the center line, and five gray pixels between
     * whose shade moves linearly from the start slope value to the end one.
     */
    public void drawTrackLine(CanvasWrapper g, int x, int y, int x2, int y2, int w, int slope, int slopeEnd)
    {                
        int gY, color;    
        int startShade, endShade;        
        
        // Zero or negative width draws nothing; this also keeps the divisions by x2 - x from
        // dividing by zero and the i != x2 loop from running past x2.
        if(x2 <= x)
        {
            return;
        }
        
        // Shade is 128 minus slope / 8, clamped to 0..255: slope 400 gives 78 (darker), slope -400
        // gives 178.
        startShade = -(slope >> 3) + 128;
        endShade = -(slopeEnd >> 3) + 128;        
        
        if(startShade > 255)
        {
            startShade = 255;
        }
        
        if(endShade > 255)
        {
            endShade = 255;
        }
        
        if(startShade < 0)
        {
            startShade = 0;
        }
        
        if(endShade < 0)
        {
            endShade = 0;
        }
                        
        for(int i=x;i!=x2;i++)
        {
            // y and shade are both integer linear interpolations. Example: x 32 to 64 and y 70 to
            // 76 give, at i = 48, y = 70 + 16 * 6 / 32 = 73.
            gY = y + (((i - x) * (y2 - y)) / (x2 - x));
            color = startShade + (((i - x) * (endShade - startShade)) / (x2 - x));
            g.setColorRgb(255, 255, 255);
            g.drawPixel(i, gY + 3);
            g.drawPixel(i, gY - 3);            
            g.setColorRgb(color, color, color);            
            g.drawPixel(i, gY);
            g.drawPixel(i, gY - 1);
            g.drawPixel(i, gY - 2);
            g.drawPixel(i, gY + 1);
            g.drawPixel(i, gY + 2);
        }
    }
    
    /**
     * Stage selection screen. The costly panel (title, track profile and two background previews)
     * is drawn only while needsRedraw is set; the bottom strip with the arrows and the stage and
     * city names are drawn every frame.
     */
    public void drawStageSelect(CanvasWrapper g)
    {      
        if(needsRedraw)
        {
            g.setClip(0,0,176,208);
            g.drawSprite(background, 0, 0);
            
            if(mainMenuMode == 0) 
            {
                bigFont1Text.drawText(((176 + 10) - (10*stageKeyAlt[languageIndex].length())) >> 1,5, stageKeyAlt[languageIndex], g);  
                bigFont1Text.drawText(((176 + 10) - (10*selectionKey[languageIndex].length())) >> 1,20, selectionKey[languageIndex], g);
            }else
            {
                // In tour mode the title is the padded race key plus the 1-based stage number,
                // centered on the key's length alone.
                bigFont1Text.drawText(((176 + 10) - (10*raceKeyPadded[languageIndex].length())) >> 1,5, raceKeyPadded[languageIndex] + (stageIndex + 1), g);
            }
            
            g.setClip(24, 45, 130, 103);
            g.drawSprite(stageSelectionBg, 24, 45);
            g.setClip(29, 45, 125, 103);
            
            int prevX, prevY;
            int nextX, nextY;

            prevX = 32;
            prevY = 65;

            int totalLength = 0;
            int maxSlope = 0, minSlope = 0;
            int totalSlope = 0, totalHeight = 0;
            int sqSlope = 0;

            g.setColorRgb(127, 127, 127);

            // The first loop only needs totalLength. It must be non-zero, which means the track
            // needs at least one segment with positive total length, or the width division below
            // fails.
            for(int i=0;i!=segmentLength.length;i++)
            {
                totalLength += segmentLength[i];
                totalSlope += segmentSlope[i];
                totalHeight += segmentY[i];

                if(segmentSlope[i] > maxSlope)
                {
                    maxSlope = segmentSlope[i];
                }

                if(segmentSlope[i] < minSlope)
                {
                    minSlope = segmentSlope[i];
                }

                if(segmentY[i] > totalHeight)
                {
                    totalHeight = segmentY[i];
                }

                if(segmentY[i] < totalHeight)
                {
                    totalHeight = segmentY[i];
                }
            }

            g.setColorRgb(255, 255, 255);

            
            prevX = 32;
            prevY = 70;
             
            g.setColorRgb(127, 127, 127);
            
            sqSlope = 0;   
            
            // Draw the track profile, one line per segment, shaded by accumulated slope
            for(int i=0;i!=segmentLength.length;i++)
            {
                 nextX = prevX + ((125 * segmentLength[i]) / totalLength);
                 nextY = prevY + (segmentY[i] * 3);

                 // sqSlope is the sum of slope * length over earlier segments, so the shade
                 // follows the accumulated climb: slope 2 over length 100 adds 200, darkening by
                 // 200 >> 3 = 25 levels.
                 drawTrackLine(g, prevX, prevY, nextX, nextY, 95, sqSlope, sqSlope + (segmentSlope[i] * segmentLength[i]));
                 sqSlope += (segmentSlope[i] * segmentLength[i]);   

                 prevX = nextX; 
                 prevY = nextY;
            }
                   
            // stageBackground is 1-based; di picks the preview image and its two offset pairs at
            // di * 2 and di * 2 + 1, one crop for each 45x30 window.
            int di = stageBackground[stageIndex];
            di--;
            
            g.setClip(0, 0, 208, 176);
            g.setColorRgb(255, 255, 255);
            
            // White rectangles frame the two previews one pixel outside their clip windows.
            g.drawRect(34, 99, 46, 31);
            g.drawRect(84, 99, 46, 31);
            
            g.setClip(35, 100, 45, 30);
            g.drawSprite(backgroundImages[di], 35 - backgroundOffsetX[di * 2], 100 - backgroundOffsetY[di * 2]);
            g.setClip(85, 100, 45, 30);
            g.drawSprite(backgroundImages[di], 85 - backgroundOffsetX[(di * 2) + 1], 100 - backgroundOffsetY[(di * 2) + 1]);
        }
        
        // Cleared after every frame, so the panel is drawn once per change; the strip below is
        // restored from the background each frame so changing arrow frames leave no traces.
        needsRedraw = false;        
        
        g.setClip(0, 190, 176, 208);
        g.drawSprite(background, 0, 0);
        
        // Arrows show only in mainMenuMode 0, where the stage can be changed; they step the same
        // way as on the bike screen.
        if(mainMenuMode == 0)
        {
            g.setClip(10, 190, 35, 14);
            g.drawSprite(selectorLeftImage, 10, 190 - (leftSelectorOffset * 14));
            g.setClip(133, 190, 35, 14);
            g.drawSprite(selectorRightImage, 133, 190 - (rightSelectorOffset * 14));

            if(selectorDirection == -1)
            {
                if(leftSelectorOffset < 5)
                {
                    leftSelectorOffset++;
                }else
                {
                    leftSelectorOffset = 0;
                    selectorDirection = 0;
                }
            }else if(selectorDirection == 1)
            {
                if(rightSelectorOffset < 5)
                {
                    rightSelectorOffset++;
                }else
                {
                    rightSelectorOffset = 0;
                    selectorDirection = 0;
                }
            }
        }
            
        g.setColorRgb(255, 214, 0); 
        g.setClip(0,0,208,176);
        g.drawText(stageNames[languageIndex][stageIndex], 30, 145);        
        g.drawText(cityNames[languageIndex][stageIndex], 30, 160);
    }
    
    /**
     * Stage results screen; each call also counts one idle frame toward the timeout in
     * updateResults.
     */
    public void drawResults(CanvasWrapper g)
    {                   
        idleFrames++;
        
        g.setClip(0, 0, 176, 208);
        g.drawSprite(background, 0, 0);
        g.setClip(0, 0, 176, 208);
        bigFont1Text.drawText((176 - (10 * stageKey[languageIndex].length())) >> 1, 5, stageKey[languageIndex], g);
        bigFont1Text.drawText((176 - (10 * resultsKey[languageIndex].length())) >> 1, 20, resultsKey[languageIndex], g);
        int mins, secs;
        String minsStr, secsStr;
        
        // Milliseconds become zero-padded mm:ss. Example: 125000 ms is 125 s, mins 2 and secs 5,
        // shown as 02:05; from 100 minutes on the minute part has three digits.
        mins = elapsedMs / 1000 / 60;
        secs = elapsedMs / 1000 - (mins * 60);  
        minsStr = mins + "";
        secsStr = secs + "";
        
        if(minsStr.length() < 2)
        {
            minsStr = "0" + minsStr;
        }
        
        if(secsStr.length() < 2)
        {
            secsStr = "0" + secsStr;    
        }
        
        g.setColorRgb(255, 214, 0);
        g.setClip(0, 0, 176, 208);
        g.drawText("time: " + minsStr + ":" + secsStr, 39, 50);
        g.drawText("position: " + position, 39, 65);
        g.drawText("crashes: " + crashes, 39, 80);
        g.drawText("energy packs: " + energyPacks, 39, 95);
        g.setColorRgb(255, 255, 255);
        g.drawText("press any key ...", 49, 190);        
    }
    
    /**
     * Overall standings in the same layout as drawResults, from the tour totals; it counts no idle
     * frames, so this screen waits for a key.
     */
    public void drawOverall(CanvasWrapper g)
    {        
        g.setClip(0, 0, 176, 208);
        g.drawSprite(background, 0, 0);
        g.setClip(0, 0, 176, 208);
        bigFont1Text.drawText((176 - (10 * raceKey[languageIndex].length())) >> 1,5, raceKey[languageIndex], g);
        bigFont1Text.drawText((176 - (10 * standingsKey[languageIndex].length())) >> 1,20, standingsKey[languageIndex], g);
        int mins, secs;
        String minsStr, secsStr;
        
        mins = totalTimeMs / 1000 / 60;
        secs = totalTimeMs / 1000 - (mins * 60);
        
        minsStr = mins + "";
        secsStr = secs + "";
        
        if(minsStr.length() < 2)
        {
            minsStr = "0" + minsStr;
        }
        
        if(secsStr.length() < 2)
        {
            secsStr = "0" + secsStr;    
        }
        
        g.setColorRgb(255, 214, 0);
        g.setClip(0, 0, 176, 208);
        g.drawText("time: " + minsStr + ":" + secsStr, 39, 50);        
        g.drawText("overall position: " + overallPosition, 39, 65);
        g.drawText("crashes: " + totalCrashes, 39, 80);
        g.drawText("energy packs: " + totalEnergyPacks, 39, 95);
        g.setColorRgb(255, 255, 255);
        g.drawText("press any key ...", 49, 190);        
    }
    
    /**
     * Per-frame drawing, dispatched on the scene code, then the loading notice on top while a
     * confirm is pending.
     */
    public void render(CanvasWrapper g)
    {                  
        // Counted on every frame; the menus read it for their 20-frame input lockout.
        frameCount++;
        
        if(state == 10)
        { 
            drawSettings(g);  
        }else if(state == 0)
        { 
            drawMenu(g);  
        }else if(state == 4)
        { 
            drawStageSelect(g);  
        }
                
        if(state == 3)
        {      
            drawBikeSelect(g);    
        }else if(state == 1) 
        {             
            g.setClip(0, 0, 176, 208);
            g.drawSprite(aboutBackground, 0, 0);
            g.setColor(0xffffff);
            aboutScreen.draw(g);       
        }else if(state == 2)
        {     
            if(ride.loading)
            {    
                System.out.print("pasek");
                g.setColorRgb(255, 255, 255);
                g.setClip(0, 0, 176, 208);
                g.drawSprite(background, 0, 0);      
                g.drawText("loading ...", 12, 173);
                g.setClip(9, 188, 157, 13);
                g.drawSprite(progressBar, 9, 188);    
                
                g.setColor(0xffffff);                
                            
                g.setClip(12, 192, 149, 5);
                g.setColor(0xffffff);                
                // Bar width is 155 * loadStep / 96, so step 48 gives 77 px; the clip limits it to
                // 149 px.
                g.fillRoundRect(12, 192, (155 * ride.loadStep) / 96, 5, 10, 10);
            }else
            {
                ride.render(g);    
            }            
        }else if(state == 5)
        { 
            drawResults(g);  
        }else if(state == 9) 
        {     
            drawOverall(g);
        }else if(state == 11)
        {
            g.setClip(0, 0, 176, 208);
            g.drawSprite(background, 0, 0);
            g.setColor(0x000000);
            g.drawText("press any key ...", 50, 190);       
        }
        
        // The notice is drawn in this frame and selectPressed set after it, so the next update
        // acts on the choice and then clears both flags, through setScene or, for the sound
        // toggle, by hand.
        if(showLoading)
        {                    
            g.setClip(0, 0, 176, 208);
            g.setColorRgb(255, 255, 255);
            g.drawText("loading ...", 69, 195); 
            selectPressed = true;
        }
    }
}
