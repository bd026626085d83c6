import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas
    implements Runnable, PlayerListener
{
    private static int screenWidth;
    private static int screenHeight;
    private Image[] hudIcons = new Image[12];
    private Image[] hudImages = new Image[17];
    private Image[] images = new Image[17];
    private Image[] effectImages = new Image[3];
    private Image[] effectImages2 = new Image[25];
    private Image[] spriteImages = new Image[40];
    private Image cornerImage;
    private Image buttonImage;
    private Sprite[] sprites = new Sprite[17];
    private Sprite frontSprite;
    private Sprite backSprite;
    private Sprite cursorSprite2;
    private Sprite cursorSprite3;
    /**
     * Indexed [row][column], 25 rows of 194 columns, as byteAt(tileMap[2], column) reads row 2.
     */
    private static byte[][] tileMap = new byte[25][194];
    private static byte[][] collisionMap = new byte[25][194];
    private Graphics graphics;
    private static int gameState;
    private static int stage;
    private static int frameCounter2;
    private static int[] comboCounts = new int[4];
    private static int loadStatus;
    private static boolean soundEnabled;
    /**
     * Per-actor arrays with five slots. Stage starts place and heal slot 0, while slots 1 to 4 are
     * cleared together.
     */
    private static int[] posX = new int[5];
    private static int[] facing = new int[5];
    private static int[] frame = new int[5];
    private static int[] timers = new int[5];
    private static int[] health = new int[5];
    private static int[] state = new int[5];
    private static int[] stateTimer = new int[5];
    private static int[] ammo = new int[5];
    private static int[] comboCount = new int[5];
    private static int[] blinkTimer2 = new int[5];
    private static int[] lane = new int[5];
    private static int[] damage = new int[5];
    private static int[] animIndices = new int[5];
    private static int bonusCount;
    private static int[] cycleIndex = new int[5];
    private static int healthBarColor;
    private static int fadeLevel;
    private static int bestTime;
    private static int bonusPoints;
    private static int gameMode;
    private static int comboCount2;
    private static int colCount;
    private static int hitFlag;
    private static int levelIndex;
    private static int bonusCount2;
    private static int actionCode;
    private static int bonus;
    private static int bufY;
    private static int scrollOffset;
    private static int columnIndex;
    private static int columnCount;
    private static int bonusStage;
    private static int cameraY;
    private static int flashTimer;
    private static int menuSelection;
    private static int[] saveData = new int[20];
    private static int frameCounter;
    private static int defaultFrame;
    private static int animTick;
    private static int blinkTimer;
    private static int scanX;
    private static int holdTime;
    private static int columnIndex2;
    private static int collisionFlag;
    private static int cursorY;
    private static int cursor;
    private static int centerX;
    private static int columnCount2;
    private int creditsFrame = 0;
    private boolean isMuted = false;
    private static int loadProgress;
    private static boolean isFirstRun = true;
    public Image menuImage;
    public Image backBuffer;

    // Loads all images and data, bumping loadProgress and repainting after each step
    private void loadResources()
    {
        menuImage = loadImage("menu");
        backBuffer = loadImage("back");
        // Collect garbage between large loads so the next batch has room.
        System.gc();
        cornerImage = loadImage("Gtitle-025");
        buttonImage = loadImage("Gtitle-026");
        System.gc();
        // Eleven steps raise loadProgress. Each is followed by a repaint that is serviced at once,
        // so the progress display updates while loading blocks this thread.
        loadProgress++;
        repaint();
        serviceRepaints();
        loadMapData("data1", tileMap, 0);
        loadMapData("data2", collisionMap, 1);
        prepareData();
        loadProgress++;
        repaint();
        serviceRepaints();
        System.gc();
        loadImages("map.dat", spriteImages, 0, 40, 0);
        // Slots are dropped right after the bulk load. backSprite and cursorSprite2 below still
        // need slots 9 and 0, so those must not be cleared here.
        spriteImages[27] = null;
        spriteImages[30] = null;
        spriteImages[30] = null;
        spriteImages[26] = null;
        spriteImages[7] = null;
        // Slots 10 and 11 are replaced by separately loaded images after the bulk load.
        spriteImages[10] = loadImage("map-010");
        spriteImages[11] = loadImage("map-011");
        loadProgress++;
        repaint();
        serviceRepaints();
        loadImages("map1.dat", effectImages2, 0, 25, 0);
        // Slot 23 feeds frontSprite at the end of loading, so it must stay out of the cleared
        // slots.
        effectImages2[4] = null;
        effectImages2[7] = null;
        effectImages2[8] = null;
        effectImages2[18] = null;
        effectImages2[19] = null;
        effectImages2[20] = null;
        loadProgress++;
        repaint();
        serviceRepaints();
        loadImages("gtim.dat", hudIcons, 0, 12, 0);
        loadProgress++;
        repaint();
        serviceRepaints();
        loadImages("ani.dat", images, 0, 17, 0);
        loadProgress++;
        repaint();
        serviceRepaints();
        System.gc();
        sprites[0] = new Sprite(images[0], 28, 27);
        sprites[1] = new Sprite(images[1], 41, 37);
        sprites[2] = new Sprite(images[2], 48, 44);
        sprites[3] = new Sprite(images[3], 44, 48);
        sprites[4] = new Sprite(images[4], 28, 28);
        sprites[5] = new Sprite(images[5], 35, 22);
        sprites[6] = new Sprite(images[6], 34, 14);
        sprites[7] = new Sprite(images[7], 42, 6);
        sprites[8] = new Sprite(images[8], 38, 5);
        sprites[9] = new Sprite(images[9], 36, 2);
        sprites[10] = new Sprite(images[10], 9, 7);
        sprites[11] = new Sprite(images[11], 9, 7);
        sprites[12] = new Sprite(images[12], 9, 7);
        sprites[13] = new Sprite(images[13], 9, 7);
        sprites[14] = new Sprite(images[14], 21, 24);
        sprites[15] = new Sprite(images[15], 21, 24);
        sprites[16] = new Sprite(images[16], 17, 20);
        backSprite = new Sprite(spriteImages[9], 18, 52);
        cursorSprite2 = new Sprite(spriteImages[0], 11, 11);
        loadProgress++;
        repaint();
        serviceRepaints();
        System.gc();
        // The sprites built above draw these frames from here on. Clearing the array only drops
        // the array's own references, so the loaded frames can be collected once nothing else
        // holds them.
        for (int i = 0; i < 17; i++)
        {
            images[i] = null;
        }
        loadRecords("player.dat", 0, 155, 0);
        loadProgress++;
        repaint();
        serviceRepaints();
        loadImages("intro.dat", hudImages, 0, 17, 0);
        // Slots 0 to 4 are released. Slot 8 must stay, because cursorSprite3 is built from it
        // below.
        hudImages[0] = null;
        hudImages[1] = null;
        hudImages[2] = null;
        hudImages[3] = null;
        hudImages[4] = null;
        System.gc();
        loadProgress++;
        repaint();
        serviceRepaints();
        cursorSprite3 = new Sprite(hudImages[8], 7, 22);
        loadProgress++;
        repaint();
        serviceRepaints();
        loadImages("gmimg.dat", effectImages, 0, 3, 0);
        frontSprite = new Sprite(effectImages2[23], 21, 68);
        loadProgress++;
        repaint();
        serviceRepaints();
        System.gc();
    }

    public void run()
    {
        try
        {
            while (true)
            {
                // Each pass draws the current state, then repaints and waits 25 ms.
                switch (gameState)
                {
                    case 1:
                        // While isFirstRun is set, state 1 only idles and loads nothing.
                        if (isFirstRun)
                        {
                            break;
                        }
                        loadResources();
                        System.gc();
                        break;
                    case 4:
                        drawMainMenu();
                        break;
                    case 5:
                        drawNewGameMenu();
                        // Menu states draw backBuffer 7 pixels above the bottom edge.
                        graphics.drawImage(backBuffer, 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 6:
                        drawModeMenu();
                        graphics.drawImage(backBuffer, 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 7:
                        drawSoundMenu();
                        graphics.drawImage(backBuffer, 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 9:
                        drawTitleMenu();
                        graphics.drawImage(backBuffer, 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
                        // Resets the clip to the whole screen so a clip left from drawing does not
                        // confine later frames.
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        break;
                    case 10:
                        drawHelpPage();
                        graphics.drawImage(backBuffer, 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 11:
                        drawSpriteList();
                        graphics.drawImage(backBuffer, 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 12:
                        drawMessageBox();
                        graphics.drawImage(backBuffer, 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 13:
                        drawUnlockNotice(1);
                        break;
                    case 14:
                        drawUnlockNotice(2);
                        break;
                    case 15:
                        drawEnemies();
                        break;
                    case 16:
                        renderFrame();
                        // During play the bottom strip shows menuImage instead of backBuffer.
                        graphics.drawImage(menuImage, 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 17:
                        drawActors();
                        break;
                    case 18:
                        drawPlayer();
                        break;
                    case 19:
                        renderSprites();
                        drawGameOver();
                        break;
                    case 20:
                        drawActors();
                        // This is a post-increment, so the switch happens on the pass where the
                        // old value is 16, the 17th pass when starting from zero. collisionFlag is
                        // not reset here, so it must be cleared before state 20 is entered again,
                        // or the switch comes on the first pass.
                        if (collisionFlag++ > 15)
                        {
                            gameState = 16;
                        }
                        break;
                    case 21:
                        drawGameHud();
                        break;
                    case 22:
                        drawPauseMenu();
                        break;
                    case 23:
                        updateStageIntro();
                        break;
                    case 24:
                        drawCredits();
                        break;
                    case 25:
                        drawStageSelect();
                        // Adds 40 ms to the usual 25 ms, so this state runs at about one pass per
                        // 65 ms.
                        sleepMillis(40);
                        break;
                    case 26:
                        drawRescueScene();
                        break;
                    case 27:
                        drawNewGameDialog();
                        break;
                    case 28:
                        drawSplashScreen();
                        break;
                    default:
                        break;
                }
                repaint();
                serviceRepaints();
                sleepMillis(25);
            }
        }
        catch (Exception localException)
        {
            // Any exception ends the loop and the thread with it, and nothing is drawn afterwards.
            return;
        }
    }

    public void keyPressed(int keyCode)
    {
        int key = mapSoftKey(keyCode);
        // Any key press sets isMuted.
        isMuted = true;
        // digits, '#', '*' and the soft keys are handled raw; everything else as a game action
        if (((key < 48) || (key > 57)) && (key != 35) && (key != 42) && (key != -21) && (key != -22))
        {
            key = getGameAction(key);
        }
        // Cases mix MIDP game-action codes (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8) with the raw
        // codes kept above ('1' to '8' as 49 to 56, '#' 35, '*' 42). Each command therefore lists
        // both forms, e.g. 1/6/50/56 for up and down.
        switch (gameState)
        {
            case 3:
                cursor = 0;
                gameState = 4;
                break;
            case 4:
                handleTitleKey(key);
                break;
            case 5:
                switch (key)
                {
                    case -22:
                    case 8:
                    case 53:
                        // Item 0 loads the saved game. Item 1 reads saveData, and when slot 1
                        // holds -77 it goes to the dialog in state 27 before the mode menu.
                        if (menuSelection == 0)
                        {
                            loadState();
                        }
                        else
                        {
                            refresh(saveData, 20);
                            if (saveData[1] == -77)
                            {
                                gameState = 27;
                            }
                            else
                            {
                                gameState = 6;
                            }
                        }
                        cursor = 0;
                        break;
                    case -21:
                        cursor = 2;
                        gameState = 4;
                        // loadStatus 0 means music is on, since state 7 toggles it together with
                        // stopMusic and playMusic. Music restarts only in that case.
                        if (loadStatus == 0)
                        {
                            playMusic(0);
                        }
                        break;
                    case 1:
                    case 6:
                    case 50:
                    case 56:
                        // Up and down toggle between the two items.
                        if (menuSelection == 1)
                        {
                            menuSelection = 0;
                        }
                        else
                        {
                            menuSelection = 1;
                        }
                        updateMenuState();
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                handleStageKey(key);
                break;
            case 7:
                switch (key)
                {
                    case -22:
                    case 8:
                    case 53:
                        if (menuSelection == 1)
                        {
                            if (loadStatus == 0)
                            {
                                loadStatus = 1;
                                stopMusic();
                                break;
                            }
                            loadStatus = 0;
                            playMusic(0);
                            break;
                        }
                        // Item 0 toggles soundEnabled instead, and onMusicLoop(1) runs only when
                        // sound is switched on.
                        if (soundEnabled)
                        {
                            soundEnabled = false;
                        }
                        else
                        {
                            soundEnabled = true;
                        }
                        if (soundEnabled)
                        {
                            onMusicLoop(1);
                        }
                        break;
                    case -21:
                        // During play (levelIndex 1), back returns to the pause menu instead of
                        // the main menu. It first scans columnCount2 cells of tileMap row 2
                        // starting at scrollOffset; a single zero selects drawMap, otherwise
                        // drawScene runs. blinkTimer and cameraY are overwritten as loop counter
                        // and flag.
                        if (levelIndex == 1)
                        {
                            cameraY = 2;
                            blinkTimer = 0;
                            while (blinkTimer < columnCount2)
                            {
                                if (byteAt(tileMap[2], scrollOffset + blinkTimer) == 0)
                                {
                                    cameraY = 1;
                                }
                                blinkTimer++;
                            }
                            if (cameraY == 1)
                            {
                                drawMap();
                            }
                            else
                            {
                                drawScene();
                            }
                            menuSelection = 0;
                            state[0] = 0;
                            gameState = 22;
                            break;
                        }
                        cursor = 2;
                        gameState = 4;
                        if (loadStatus == 0)
                        {
                            playMusic(0);
                        }
                        break;
                    case 1:
                    case 6:
                    case 50:
                    case 56:
                        menuSelection = 1;
                        updateMenuState();
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                handleMainKey(key);
                break;
            case 10:
                // From old values 0 to 3, '#' just advances the page; at 4 it wraps to 0, giving
                // five pages numbered 0 to 4.
                if ((key == 35) && (cursor++ > 3))
                {
                    cursor = 0;
                }
                if (key == -21)
                {
                    // As in the sound menu, back during play goes to the pause menu.
                    if (levelIndex == 1)
                    {
                        menuSelection = 0;
                        state[0] = 0;
                        gameState = 22;
                        break;
                    }
                    cursor = 0;
                    gameState = 9;
                }
                break;
            case 11:
            case 16:
            case 17:
            case 18:
            case 20:
                handleEvent(key);
                break;
            case 12:
                if (key == -21)
                {
                    cursor = 0;
                    gameState = 9;
                }
                break;
            case 13:
            case 14:
                if (key == -21)
                {
                    cursor = 0;
                    gameState = 6;
                }
                break;
            case 15:
                // '#' steps menuSelection. Reaching 13 wraps it to 0 and repositions actor 1; any
                // other value calls prepareLevel.
                if (key == 35)
                {
                    menuSelection++;
                    if (menuSelection == 13)
                    {
                        if (gameState == 15)
                        {
                            menuSelection = 0;
                            posX[1] = centerX + 40;
                            state[0] = 1;
                            frame[0] = 0;
                        }
                        break;
                    }
                    prepareLevel();
                    break;
                }
                if (key == -21)
                {
                    cursor = 0;
                    gameState = 9;
                    break;
                }
                if (key == 42)
                {
                    // '*' starts play. With 13 (set when stage 9 is cleared in mode 1) it starts
                    // stage 1; with 15 (set when stage 1 or 2 is cleared in mode 1) it starts
                    // stage 10; on levelIndex 2 it starts stage 9. Anything else returns to the
                    // title.
                    if (menuSelection == 13)
                    {
                        stage = 1;
                        loadLevel(stage);
                        scrollOffset = 0;
                        columnIndex = 0;
                        facing[0] = 0;
                        posX[0] = 11;
                        health[0] = 90;
                        frameCounter2 = 1;
                        facing[0] = 0;
                        // 16711680 is 0xFF0000, pure red. Each stage start shares this setup:
                        // actor 0 at x 11 facing 0, health 90, and bestTime 99 unless gameMode
                        // above 1 lowers it per stage.
                        healthBarColor = 16711680;
                        bestTime = 99;
                        if (gameMode > 1)
                        {
                            bestTime = 13;
                        }
                        fadeLevel = 0;
                        if (gameMode == 1)
                        {
                            bonus = 1;
                        }
                        else
                        {
                            bonus = 2;
                        }
                        // Progress is saved before stage-select state 25, which any key leaves for
                        // play (state 16).
                        saveState();
                        gameState = 25;
                        break;
                    }
                    if (menuSelection == 15)
                    {
                        stage = 10;
                        loadLevel(stage);
                        scrollOffset = 0;
                        columnIndex = 0;
                        posX[0] = 11;
                        drawScene();
                        spawnTiles();
                        frame[0] = 0;
                        state[0] = 1;
                        health[0] = 90;
                        healthBarColor = 16711680;
                        frameCounter2 = 1;
                        facing[0] = 0;
                        bestTime = 99;
                        if (gameMode > 1)
                        {
                            bestTime = 3;
                        }
                        fadeLevel = 0;
                        bonus = 2;
                        saveState();
                        gameState = 25;
                        break;
                    }
                    if (levelIndex == 2)
                    {
                        initSlotsAtStart();
                        stage = 9;
                        loadLevel(stage);
                        saveState();
                        bestTime = 99;
                        if (gameMode > 1)
                        {
                            bestTime = 4;
                        }
                        fadeLevel = 0;
                        if (loadStatus == 0)
                        {
                            playMusic(2);
                        }
                        gameState = 25;
                        break;
                    }
                    cursor = 0;
                    gameState = 9;
                }
                break;
            case 19:
                switch (key)
                {
                    case -22:
                    case 8:
                    case 53:
                        // Select acts only after holdTime exceeds 5, while '1' and '2' choose at
                        // once. flashTimer holds the highlighted option: 0 retries from the save,
                        // 1 quits to the main menu with health[0] reset to 3.
                        if (holdTime > 5)
                        {
                            if (flashTimer == 0)
                            {
                                loadState();
                                if (loadStatus == 0)
                                {
                                    playMusic(2);
                                }
                            }
                            else
                            {
                                cursor = 0;
                                menuSelection = 0;
                                gameState = 4;
                                health[0] = 3;
                            }
                        }
                        break;
                    case 2:
                    case 52:
                        flashTimer = 0;
                        break;
                    case 5:
                    case 54:
                        flashTimer = 1;
                        break;
                    case 49:
                        loadState();
                        if (loadStatus == 0)
                        {
                            playMusic(2);
                        }
                        break;
                    case 50:
                        cursor = 0;
                        menuSelection = 0;
                        gameState = 4;
                        health[0] = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                // Only select, FIRE, '5' and '#' move past the stage-clear screen.
                if (key != 53 && key != 8 && key != -22 && key != 35)
                {
                    break;
                }
                bonus = 2;
                // Order after a clear: 9 goes to 1, stages 1 and 2 go to 10, 10 goes to the rescue
                // scene (26) and then 3, 5 goes to 11, 11 goes to the rescue scene and then 6, and
                // 8 goes to the credits. In mode 1, stages 9, 1 and 2 detour through state 15 with
                // menuSelection 13 or 15. Any other stage makes no transition and only saves.
                if (stage == 9)
                {
                    if (gameMode == 1)
                    {
                        stage = 1;
                        loadLevel(stage);
                        scrollOffset = 0;
                        columnIndex = 0;
                        columnIndex2 = 4;
                        // Clears health for slots 4 down to 1; slot 0 keeps its value.
                        while (columnIndex2 > 0)
                        {
                            health[columnIndex2] = 0;
                            columnIndex2--;
                        }
                        initSlot(1, 60, 10, 1);
                        facing[0] = 0;
                        gameState = 15;
                        menuSelection = 13;
                        bonusCount = 0;
                        prepareLevel();
                    }
                    else
                    {
                        stage = 1;
                        loadLevel(stage);
                        scrollOffset = 0;
                        columnIndex = 0;
                        facing[0] = 0;
                        posX[0] = 11;
                        health[0] = 90;
                        frameCounter2 = 1;
                        facing[0] = 0;
                        healthBarColor = 16711680;
                        bestTime = 99;
                        if (gameMode > 1)
                        {
                            bestTime = 13;
                        }
                        fadeLevel = 0;
                        if (gameMode == 1)
                        {
                            bonus = 1;
                        }
                        gameState = 25;
                    }
                }
                else if (stage < 3)
                {
                    if (gameMode == 1)
                    {
                        stage = 1;
                        loadLevel(stage);
                        scrollOffset = 0;
                        columnIndex = 0;
                        columnIndex2 = 4;
                        while (columnIndex2 > 0)
                        {
                            health[columnIndex2] = 0;
                            columnIndex2--;
                        }
                        initSlot(1, 60, 10, 1);
                        gameState = 15;
                        menuSelection = 15;
                        bonusCount = 0;
                        prepareLevel();
                    }
                    else
                    {
                        stage = 10;
                        loadLevel(stage);
                        scrollOffset = 0;
                        columnIndex = 0;
                        posX[0] = 11;
                        drawScene();
                        spawnTiles();
                        frame[0] = 0;
                        state[0] = 1;
                        health[0] = 90;
                        healthBarColor = 16711680;
                        frameCounter2 = 1;
                        facing[0] = 0;
                        bestTime = 99;
                        if (gameMode > 1)
                        {
                            bestTime = 3;
                        }
                        fadeLevel = 0;
                        bonus = 2;
                        gameState = 25;
                    }
                }
                else if (stage == 10)
                {
                    gameState = 26;
                }
                else if (stage == 5)
                {
                    // Stages 11 and 6 start at the right end: columnIndex 10, scrollOffset 160,
                    // actor 0 at screenWidth - 11 facing 1.
                    stage = 11;
                    loadLevel(stage);
                    columnIndex = 10;
                    scrollOffset = 160;
                    posX[0] = screenWidth - 11;
                    drawScene();
                    spawnTiles();
                    frame[0] = 0;
                    state[0] = 1;
                    health[0] = 90;
                    healthBarColor = 16711680;
                    frameCounter2 = 1;
                    facing[0] = 1;
                    comboCounts[0] = 0;
                    comboCounts[1] = 0;
                    comboCounts[3] = 0;
                    comboCounts[2] = 1;
                    bestTime = 99;
                    if (gameMode > 1)
                    {
                        bestTime = 5;
                    }
                    fadeLevel = 0;
                    bonus = 2;
                    gameState = 25;
                }
                else if (stage == 11)
                {
                    gameState = 26;
                }
                else if (stage == 8)
                {
                    gameState = 24;
                    cursor = 0;
                    if (gameMode == 1)
                    {
                        bonusPoints = 1;
                    }
                    if (gameMode == 2)
                    {
                        bonusPoints = 2;
                    }
                }
                // Runs after every branch, including stages that make no transition.
                saveState();
                break;
            case 22:
                handlePauseKey(key);
                break;
            case 24:
                // Select is accepted only once cursor passes 6.
                if (cursor > 6 && (key == 53 || key == 8 || key == -22))
                {
                    saveState();
                    cursor = 0;
                    menuSelection = 0;
                    creditsFrame = 0;
                    gameState = 4;
                }
                break;
            case 25:
                gameState = 16;
                break;
            case 26:
                if (key == 35)
                {
                    // Stage 10 leads to stage 3 and stage 11 to stage 6. stage is rewritten inside
                    // the first block, so the second test cannot also match.
                    if (stage == 10)
                    {
                        gameState = 16;
                        stage = 3;
                        scrollOffset = 0;
                        columnIndex = 0;
                        loadLevel(stage);
                        posX[0] = 11;
                        drawScene();
                        spawnTiles();
                        frame[0] = 0;
                        state[0] = 1;
                        health[0] = 90;
                        healthBarColor = 16711680;
                        frameCounter2 = 1;
                        facing[0] = 0;
                        bestTime = 99;
                        if (gameMode > 1)
                        {
                            bestTime = 15;
                        }
                        fadeLevel = 0;
                        bonus = 2;
                    }
                    if (stage == 11)
                    {
                        stage = 6;
                        loadLevel(stage);
                        columnIndex = 10;
                        scrollOffset = 160;
                        posX[0] = screenWidth - 11;
                        drawScene();
                        spawnTiles();
                        frame[0] = 0;
                        state[0] = 1;
                        health[0] = 90;
                        healthBarColor = 16711680;
                        frameCounter2 = 1;
                        facing[0] = 1;
                        comboCounts[0] = 0;
                        comboCounts[1] = 0;
                        comboCounts[3] = 0;
                        comboCounts[2] = 1;
                        bestTime = 99;
                        if (gameMode > 1)
                        {
                            bestTime = 16;
                        }
                        fadeLevel = 0;
                        bonus = 2;
                    }
                    saveState();
                    gameState = 25;
                }
                break;
            case 27:
                switch (key)
                {
                    case -22:
                    case 8:
                    case 53:
                        // flashTimer is the highlighted option. 1 goes back to the new-game menu
                        // (state 5) and 0 continues to the mode menu (state 6); '1' and '2' pick
                        // directly.
                        if (flashTimer == 1)
                        {
                            cursor = 2;
                            gameState = 5;
                            if (loadStatus == 0)
                            {
                                playMusic(0);
                            }
                            break;
                        }
                        gameState = 6;
                        break;
                    case -21:
                    case 50:
                        cursor = 2;
                        gameState = 5;
                        if (loadStatus == 0)
                        {
                            playMusic(0);
                        }
                        break;
                    case 2:
                    case 52:
                        flashTimer = 0;
                        break;
                    case 5:
                    case 54:
                        flashTimer = 1;
                        break;
                    case 49:
                        gameState = 6;
                        break;
                    default:
                        break;
                }
                break;
            case 28:
                switch (key)
                {
                    // The splash screen leaves only on -21, going to the title (state 9).
                    case -21:
                        cursor = 0;
                        gameState = 9;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
