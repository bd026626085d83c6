import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas for the whole game; paint dispatches on gameState. Slot 0 of every per-actor array is the
 * player, and slots 1 to 4 are enemies.
 *
 * Screen state lives in static fields that every screen shares. cursor, frameTick, scanRow and
 * blinkTimer double as per-screen sub-steps, blink counters and loop variables, so each screen
 * resets the ones it reads before relying on them.
 *
 * The draw methods each paint one frame per call. Most of them treat
 * cursor as a step counter that is advanced or reset between calls, so the value a screen
 * finds on entry decides which step it draws.
 *
 * A level is a row of columns, each 16 map entries wide.
 *
 * Actors live in parallel arrays of 5 slots indexed by p. Slot 0 is the reference that other slots
 * measure distance to and copy frames from.
 *
 * Menus, frames and sprites are drawn into the canvas's own Graphics. The MIDI tracks named in
 * trackNames play through one Player each.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	private Thread gameThread;
    /**
     * Width of the screen.
     */
	private static int screenWidth;
    /**
     * Height of the screen.
     */
	private static int screenHeight;
    // =========================================================
    // RESOURCE / GRAPHICS FIELDS
    // =========================================================

    // Icons shown by the move demo
	private Image hudIcons[] = new Image[12];
	private Image introImages[] = new Image[17];
	private Image enemyImages[] = new Image[11];
	private Image images[] = new Image[17];
	private Image backgroundTiles[] = new Image[3];
    // Images drawn by the effect entities
	private Image sceneImages[] = new Image[25];
	private Image spriteImages[] = new Image[40];
	private Image backgroundImage;
    // Image drawn at the right edge by the move demo
	private Image cornerImage;
    // Image drawn at the left edge by the move demo when requested
	private Image buttonImage;
    /**
     * These are indexed by frame - 91, stateTimer - 5 and 13 + stateTimer[0] in drawActors. Each
     * index must stay within 0-16.
     */
	private Sprite sprites[] = new Sprite[17];
	private Sprite frameSprite;
	private Sprite enemySprite;
	private Sprite frontSprite;
	private Sprite backSprite;
	private Sprite arrowSprite;
	private Sprite creditsSprite;
  /**
   * Per-image anchor offsets {x, y}, subtracted from the draw position. Each table is indexed like
   * its image array: spriteImageOffsets with spriteImages, cellOffsets with sceneImages.
   */
	private static byte spriteOffsets[][] = new byte[17][2];
    // X/Y offsets for sceneImages
	private static byte cellOffsets[][] = new byte[25][2];
    /**
     * Offsets are subtracted from a draw position so that a sprite's reference point, not its
     * top-left corner, lands on that position. Valid sprite indices are 0 to 39; any other index
     * throws.
     */
	private static byte spriteImageOffsets[][] = new byte[40][2];
    /**
     * One row per animation frame index: [0] and [1] are x and y amounts subtracted from the draw
     * position, limited to -128..127 by the byte type.
     */
	private static byte frameOffsets[][] = new byte[155][2];
  /**
   * Each screen column owns 16 consecutive entries of a row, and every move below keeps
   * scrollOffset equal to 16 * columnIndex (column 10 starts at 160). With columnIndex at most 11,
   * reads reach 176 + col, which stays inside the 194-entry row while visibleTileCount is at most 18.
   */
	private static byte tileMap[][] = new byte[25][194];
	private static byte collisionMap[][] = new byte[25][194];
  // AnimationFrames' tables; they are all static, so this field is never assigned
	public AnimationFrames gameData;
	private Image backBuffer;
	private Graphics graphics;
    /**
     * MIDP constants: system face, plain style, small size.
     */
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font defaultFont = Font.getDefaultFont();
    /**
     * Standard height of the font.
     */
	private static final int fontHeight = font.getHeight();
	private static final int slotDurations[] = {
		0, 10, 10, 15, 15, 20, 20, 20, 30, 30, 
		50, 25, 50, 50, 50, 10, 10, 10, 10, 10, 
		10
	};
    // =========================================================
    // SEQUENCE / STATE ENGINE FIELDS
    // =========================================================
	private static int gameState;
	private static int stage;
	private static int columnCleared;
  /**
   * Exit arrows of the current column, where 1 means shown. [0] and [1] are the upper left and
   * right arrows (drawn at centerY - 40) and are used by any lane other than 1. [2] and [3] are
   * lane 1's left and right arrows (drawn at h - 40).
   */
	private static int exitArrows[] = new int[4];
	private static int soundOff;
	private static boolean vibrationEnabled;
  /**
   * Per-slot state. Slot 0 is the one moved between columns. Slots 1 to 4 are checked for health
   * and lane before exits open.
   */
	private static int posX[] = new int[5];
  // [0]=player, [1..4]=other actors: X position
	private static int posY[] = new int[5];
  // [0]=player, [1..4]=other actors: Y position
	private static int facing[] = new int[5];
  // [0]=player, [1..4]=other actors: 0 or 1
	private static int frame[] = new int[5];
  // [0]=player, [1..4]=other actors: current animation frame index
	private static int timers[] = new int[5];
    /**
     * Effects only hit actors above 1 and clamp the result at 1, so an effect never takes a slot
     * to 0 or below.
     */
	private static int health[] = new int[5];
  // [0]=player, [1..4]=other actors: hit-points (0 = inactive)
	private static int state[] = new int[5];
  // [0]=player, [1..4]=other actors: current behavior state
	private static int stateTimer[] = new int[5];
  // [0]=player, [1..4]=other actors: frames elapsed in current state
	private static int ammo[] = new int[5];
    /**
     * Here [1] counts steps of the current demo and [2] counts frames since it began.
     */
	private static int comboCount[] = new int[5];
  // [1],[2]=move demo counters
	private static int comboTimer[] = new int[5];
    /**
     * This also selects the tileMap row, so rows 1 and 2 are the only rows tested for collisions
     * and spawns.
     */
	private static int lane[] = new int[5];
  // [0]=player, [1..4]=other actors: tile row (1 or 2)
    /**
     * Here preKickState[0] holds the player's state saved when the jump kick demo starts.
     */
	private static int preKickState[] = new int[5];
	private static int slotColors[] = new int[5];
	private static int spiritPoints;
    // =========================================================
    // MISC STATE VARIABLES
    // =========================================================
	private static int activeSlot;
 // last enemy slot hit by the player
	private static int bonusCount;
	private static int cycleIndex[] = new int[5];
    // colour used to paint the player health bar
	private static int healthBarColor;
	private static int barColor;
	private static int livesLeft;
	private static int killCount;
	private static int score;
	private static int timeSeconds;
	private static int timeMinutes;
	private static int secondTicks;
	private static int modesUnlocked;
	private static int gameMode;
    // double tap detection for running
	private static int tapTimer;
	private static int tapWindow;
	private static int hitFlag;
	private static int menuOrigin;
	private static int num7Presses;
	private static int cheatFlag;
	private static int bonus;
	private static int bufY;
	private static int actionDelay[] = new int[5];
	private static int actionChoice[] = new int[5];
 // enemy choice
	private static int behaviorType[] = new int[5];
 // different enemy types
	private static int cpuStates[] = new int[5];
    /**
     * scrollOffset plus the window column must stay below 194, the length of a tile row.
     */
	private static int scrollOffset;
    // starting tile-column index for the current scroll window
	private static int columnIndex;
	private static int lastColumn;
	private static int bonusStage;
	private static int roomLayout;
	private static int respawnsLeft;
	private static int poundPresses;
	private static int dialogChoice;
	private static int menuSelection;
    // also the move shown by the move demo
	private static int saveData[] = new int[20];
	private static int entityX[] = new int[5];
	private static int entityY[] = new int[5];
	private static int effectKind[] = new int[5];
    /**
     * This is a per-kind counter. It is the hit cooldown for kind 1, the animation step 0-11 for
     * kind 2, the rise in pixels for kind 3 and the blink phase for kind 4.
     */
	private static int effectCounter[] = new int[5];
    /**
     * Its meaning depends on the effect kind. For kind 2 it is the lane the effect damages. For
     * kind 4 it counts frames until the effect disappears.
     */
	private static int entityDY[] = new int[5];
	private static int frameCounter;
	private static int savedGameState;
	private static int highScore;
    /**
     * This is the slot loop counter of drawActors, drawCommandList and renderFrame, and drawPlayer
     * toggles it between 0 and 1. It is a shared static field, so any method called inside those
     * loops that changes it would skip or repeat slots.
     */
	private static int blinkTimer;
	private static int scanX;
	private static int scanRow;
    /**
     * This is the loop counter of spawnTiles, and its value also picks the tile column and the
     * spawn X. Anything called during the scan must leave it unchanged.
     */
	private static int columnIndex2;
	private static int collisionFlag;
	private static int fillX;
	private static int frameTick;
    /**
     * This field has two meanings. In spawnTiles it is 1 when row 2 of the tile window holds a
     * type-4 tile. In drawActors it toggles between 0 and 3 to alternate the flash colour.
     * spawnTiles sets it to 0 before scanning, so the flash value never reaches the scan.
     */
	private static int cursor;
	private static int scanIndex;
	private static int centerX;
	private static int barX;
	private static int centerY;
	private static int groundY;
	private static int upperFloorY;
	private static int visibleTileCount;
	private int lastKeyCode = -15;
	private int keyState;
	private boolean isPaused = false;
	private final String appInfo[] = {
		"stick fighter fury", "version 1.2.0", "", "harbor studio", "lumen works"
	};
	private int creditScroll = 0;
	private static final String creditLines[] = {"-THE END-", "", "", "", "", "-Executive Producer-", "Arlo Finch", "",
			"-Project Manager-", "Mira Castell", "", "-Artists-", "Leon Hartwell", "Tobin Reyes", "", "-Programming-",
			"Jonah Merrit", "Selma Ortega", "", "-QA Manager-", "Paula Brenner", "", "-Technical Director-", "Jonah Merrit",
			"", "-Licensing-", "Dario Velez", "", "-Audio-", "Lumen Works", "", "-Special Thanks to-",
			"Nina Holt", "Owen Prater", "Ruth Calder", "Felix Barrow", "Ivo Lindqvist", "Carl Whitby", "Edna Farrow",
			"Lena Moss", "Hugo Tanner", "Simon Drake", "Victor Ashby", "", "", "", "", ""};
	private int randomOffsetY;
	private boolean drawing = false;
	private static int randomOffset = 0;
	public MIDlet midlet;
	private boolean loadBarVisible = false;
	private boolean backgroundDrawn = false;
	private static int loadProgress;
	private static int logoFrames = 0;
 // Счетчик кадров для отображения логотипа
	private static boolean showingLogo = true;
	public Image menuImage;
	public Image backImage;
    /**
     * Filled by loadFrameData, with each array sized from its length field.
     */
	private byte frameData[][] = new byte[155][];
	private int frameSizes[] = new int[155];
	public long crcTable[] = new long[256];
	public int crcTableReady = 0;
    // Passed to loadFrame when drawing actors
	public final int defaultPalette[] = {
		0x000000
	};
	private Random random = new Random();
	private static boolean redrawingMap = false;
	private static boolean redrawingScene = false;
	private static final int actionFrameCounts[] = {5, 2, 3, 1, 1, 1, 1, 1, 3, 6, 6, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1,
			2, 2, 2, 5, 6, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5, 1, 1, 1};
	private static final String menuLabels[] = {"start", "setting", "help", "about", "exit", "continue", "restart", "normal",
			"time attack", "survival", "sound off", "sound on", "vibration off", "vibration on", "", "help", "keypad",
			"practice", "-", "", "", "", "", "", "", "", "", "", "", "walk", "run", "jump", "", "fallen attack",
			"pickup item", "", "next#", "skip*", "no saved game", "pass the time attack", "choose setting",
			"pass the normal mode", "choose setting", "", "Time Attack", "Sudden Death", "You must complete the",
			"stage in the given time.", "Otherwise, game over.", "", "Otherwise, game over.",
			"When you die, game over.", "", "", "", "", "", "", "", "", "", "", "", "combo", "tackle", "jump kick",
			"jump wall kick", "throw", "fallen attack", "30% SP", "60% SP", "100% SP", "", "", "", "", "",
			"Spirit Slam", "Spirit Blast", "Spirit Tsunami"};
	private int textOffsetX = 8;
	private int textOffsetY = 3;
	private int lineSpacing = 16;
	private static final String trackNames[] = {
		"IDS_ti", "IDS_bg1", "IDS_bg2"
	};
	private static int currentPlayerIndex = -1;
	private static Player audioPlayers[] = new Player[trackNames.length];
	public static int frameWidths[] = new int[155];
	public static int frameHeights[] = new int[155];
    // =========================================================
    // LOCAL FIELDS
    // =========================================================
	private BitmapFont textRenderer;
	public RecordStore recordStore;
	public void startThread()
	{
		// Only one game thread is started; later calls do nothing.
		if(gameThread == null)
		{
			gameThread = new Thread(this);
			gameThread.start();
		}
	}
	public synchronized void hideNotify()
	{
		pause();
	}
	public void pause()
	{
		// A hidden screen during play opens the pause menu, as the left soft key does.
		if(gameState == 16)
			handlePlayKey(-21);
	}
	private void initLayout()
	{
		System.out.println("width=" + screenWidth);
		System.out.println("height=" + screenHeight);
		textRenderer = new BitmapFont("silkscreen.fnt", screenWidth, screenHeight);
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		// The two lane floors are 60 px apart. With height 208, groundY is 198 and upperFloorY is
		// 138.
		groundY = screenHeight - 10;
		upperFloorY = screenHeight - 70;
		visibleTileCount = screenWidth / 16;
		barX = centerX + 28;
		// Rounds the visible column count up so a partly shown 16-px column is still drawn. Width
		// 176 gives 11; width 180 gives 12.
		if(screenWidth % 16 > 0)
			visibleTileCount++;
		vibrationEnabled = true;
		initSlotsAtStart();
		gameState = 1;
		onMusicEnd(0);
		refresh(saveData, 20);
		// saveData is read only after refresh(saveData, 20) has run.
		highScore = saveData[19];
		soundOff = saveData[0];
		modesUnlocked = saveData[16];
	}
	private void saveState()
	{
		// Slot 19 keeps the larger of highScore and score, so a save never lowers it.
		if(score > highScore)
			highScore = score;
		saveData[0] = soundOff;
		// marks the record as holding a saved game
		saveData[1] = -77;
		saveData[2] = stage;
		saveData[3] = columnIndex;
		saveData[4] = scrollOffset;
		saveData[5] = health[0];
		saveData[6] = spiritPoints;
		saveData[7] = lane[0];
		saveData[8] = posX[0];
		saveData[9] = posY[0];
		saveData[10] = bonusCount;
		saveData[11] = livesLeft;
		saveData[12] = killCount;
		saveData[13] = score;
		saveData[14] = timeMinutes;
		saveData[15] = timeSeconds;
		saveData[16] = modesUnlocked;
		saveData[17] = bonus;
		saveData[18] = gameMode;
		saveData[19] = highScore;
		saveGame();
	}
	private void loadState()
	{
		loadGame();
		// A record without the -77 marker is not resumed, and neither is one holding exactly stage
		// 8, column 1 and scroll 16. Both cases go to gameState 6 and leave every field as it was.
		if(saveData[1] != -77 || saveData[2] == 8 && saveData[4] == 16 && saveData[3] == 1)
		{
			gameState = 6;
			return;
		}
		stage = saveData[2];
		columnIndex = saveData[3];
		scrollOffset = saveData[4];
		health[0] = saveData[5];
		spiritPoints = saveData[6];
		lane[0] = saveData[7];
		posX[0] = saveData[8];
		posY[0] = saveData[9];
		bonusCount = saveData[10];
		livesLeft = saveData[11];
		killCount = saveData[12];
		score = saveData[13];
		timeMinutes = saveData[14];
		timeSeconds = saveData[15];
		modesUnlocked = saveData[16];
		bonus = saveData[17];
		gameMode = saveData[18];
		highScore = saveData[19];
		gameState = 20;
		state[0] = 0;
		collisionFlag = 0;
		// In modes below 3, a resumed game always restarts with 3 items.
		if(gameMode < 3)
			livesLeft = 3;
		// Health is raised to at least 2 so a resumed game never starts at or near zero.
		if(health[0] < 2)
			health[0] = 2;
		columnCleared = 0;
		// A resumed game plays the stage track, as a stage start does.
		if(soundOff == 0)
			playMusic(2);
		loadStageRows();
		spawnTiles();
		lastColumn = 11;
		updateItems();
		roomLayout = 2;
		// roomLayout becomes 1 if any visible column of tileMap row 2 holds tile 0, and 2 otherwise.
		// That value picks drawMap or drawScene.
		for(cursor = 0; cursor < visibleTileCount; cursor++)
			if(byteAt(tileMap[2], scrollOffset + cursor) == 0)
				roomLayout = 1;

		if(roomLayout == 1)
			drawMap();
		else
			drawScene();
		// 16711680 is 0xFF0000. Health below 30 switches the bar to 0x902060.
		if(health[0] < 30)
			healthBarColor = 0x902060;
		else
			healthBarColor = 16711680;
		// Thresholds are checked from the highest down, so each spiritPoints gets exactly one
		// colour: above 29, above 19, above 9, otherwise grey.
		if(spiritPoints > 29)
			barColor = 0x602060;
		else
		if(spiritPoints > 19)
			barColor = 0x902060;
		else
		if(spiritPoints > 9)
			barColor = 0x60ae60;
		else
			barColor = 0xc0c0c0;
		// The tile under the player's column (posX/16, offset by scrollOffset) sets the resumed
		// height. Tiles 1 and 2 raise it 15 and 30 px above the lane floor. Other tile values keep
		// the saved posY.
		switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
		{
		case 0:
			// With tile 0, any lane other than 1 lands on upperFloorY.
			if(lane[0] == 1)
				posY[0] = groundY;
			else
				posY[0] = upperFloorY;
			break;

		case 1:
			if(lane[0] == 1)
				posY[0] = groundY - 15;
			// With tiles 1 and 2, a lane other than 1 or 2 keeps the saved posY.
			if(lane[0] == 2)
				posY[0] = upperFloorY - 15;
			break;

		case 2:
			if(lane[0] == 1)
				posY[0] = groundY - 30;
			if(lane[0] == 2)
				posY[0] = upperFloorY - 30;
			break;

		case 4:
			// Tile 4 leaves posY as saved and sets state 39 instead.
			state[0] = 39;
			break;
		}
	}
	private boolean loadGame()
	{
		try {
			recordStore = RecordStore.openRecordStore("moon", true);
			byte buffer[] = new byte[80];
			// An empty store gets one 80-byte zero record, which is 20 ints of 4 bytes. saveData
			// is not touched in that case.
			if(recordStore.getNumRecords() < 1)
			{
				for(int i = buffer.length - 1; i >= 0; i--)
					buffer[i] = 0;

				recordStore.addRecord(buffer, 0, buffer.length);
			} else
			{
				byte record[] = recordStore.getRecord(1);
				for(int j = 0; j < 20; j++)
					saveData[j] = readInt(record, 4 * j);

			}
			recordStore.closeRecordStore();
			buffer = null;
			System.gc();
		}
		catch(RecordStoreException e) { }
		return true;
	}
	private boolean saveGame()
	{
		try {
			recordStore = RecordStore.openRecordStore("moon", true);
			byte buffer[] = new byte[80];
			// Slot i goes to bytes 4*i to 4*i+3, matching the layout loadGame reads.
			for(int i = 0; i < 20; i++)
				writeInt(buffer, 4 * i, saveData[i]);

			// Record 1 must already exist. loadGame adds it the first time the store is opened, so
			// a load has to come before any save.
			recordStore.setRecord(1, buffer, 0, buffer.length);
			recordStore.closeRecordStore();
			buffer = null;
			System.gc();
		}
		catch(RecordStoreException e) { }
		return true;
	}
	private int readInt(byte bytes[], int offset)
	{
		// Big-endian, the inverse of writeInt. Each byte is masked because Java bytes are signed:
		// B3 would otherwise sign-extend and set the upper bits. Example: FF FF FF B3 reads back
		// as -77.
		return (bytes[0 + offset] & 0xff) << 24 | (bytes[1 + offset] & 0xff) << 16 | (bytes[2 + offset] & 0xff) << 8 | bytes[3 + offset] & 0xff;
	}
	private void writeInt(byte bytes[], int offset, int value)
	{
		bytes[0 + offset] = (byte)(value >> 24 & 0xff);
		bytes[1 + offset] = (byte)(value >> 16 & 0xff);
		bytes[2 + offset] = (byte)(value >> 8 & 0xff);
		bytes[3 + offset] = (byte)(value >> 0 & 0xff);
	}
    private Image[] objectImages = new Image[25];
    private static int[] extraStates = new int[5];
    private static int[] extraTimers = new int[5];
    private static int[] extraCounts = new int[5];
    private static int[] extraFlags = new int[5];
    private static int   tickCounter;
    private static int   delayCounter;
    private static int   waitCounter;
    private int backdrop;
    /**
     * Draws the mini-map for the current stage. Each cell is an x,y pair in mapCoords, and
     * mapCells holds 12 entries per stage, so stage 2 column 3 reads mapCells[15].
     */
    private void drawStageSelect() {
        graphics.setColor(0, 0, 0);
        fillRectangle(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        fillRectangle((centerX - 55), (centerY - 60), (centerX + 55), (centerY + 60));
        drawImageAt((centerX - 55), (centerY - 60), introImages[13]);
        textRenderer.setColor(0);
        textRenderer.drawString(graphics, "mini-map", (centerX - 10), (centerY - 60 + 4));
        // frameTick flips between 0 and 1 on every call (see the end of this method), so "*skip"
        // and the current-cell marker show on every other frame.
        if (frameTick == 1) {
            graphics.setColor(0, 0, 0);
            textRenderer.drawString(graphics, "*skip", (centerX - 55 + 3), (centerY + 60 - 18));
        }
        if (stage < 3) {
            // cursor is reused as the loop counter, so it leaves this method at the loop's end
            // value (46 here), not at a menu sub-step.
            for (cursor = 2; cursor < 45; cursor += 2) {
                graphics.setColor(192, 192, 192);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[cursor],
                    (centerY - 30) + this.gameData.mapCoords[cursor + 1], 8, 8);
            }
            drawSprite((centerX - 50), (centerY - 30), enemySprite, 1);
            drawImageAt((centerX - 50) + 91, (centerY - 30) + 21, introImages[11]);
            drawImageAt((centerX - 50) + 1, (centerY - 30) + 31, introImages[12]);
            // This is painted after the loop, so it covers the grey square the loop drew at pair
            // 44.
            graphics.setColor(0, 0, 0);
            graphics.fillRect(
                (centerX - 50) + this.gameData.mapCoords[44],
                (centerY - 30) + this.gameData.mapCoords[45], 8, 8);
            if (frameTick == 1) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12]],
                    (centerY - 30) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12] + 1], 8, 8);
            }
            graphics.setColor(192, 192, 192);
            graphics.setFont(font);
            graphics.drawString("2", (centerX + 55 - 19), (centerY + 60 - 18), Graphics.TOP | Graphics.LEFT);
        } else if (stage < 6) {
            for (cursor = 46; cursor < 99; cursor += 2) {
                graphics.setColor(192, 192, 192);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[cursor],
                    (centerY - 30) + this.gameData.mapCoords[cursor + 1], 8, 8);
            }
            drawSprite((centerX - 50) + 28, (centerY - 30), enemySprite, 1);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(
                (centerX - 50) + this.gameData.mapCoords[98],
                (centerY - 30) + this.gameData.mapCoords[99], 8, 8);
            if (frameTick == 1) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12]],
                    (centerY - 30) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12] + 1], 8, 8);
            }
            graphics.setColor(192, 192, 192);
            graphics.setFont(font);
            graphics.drawString("4", (centerX + 55 - 19), (centerY + 60 - 18), Graphics.TOP | Graphics.LEFT);

        } else if (stage < 9) {
            // These stages offset the map x by 45 instead of 50, including the markers below.
            for (cursor = 100; cursor < 159; cursor += 2) {
                graphics.setColor(192, 192, 192);
                graphics.fillRect(
                    (centerX - 45) + this.gameData.mapCoords[cursor],
                    (centerY - 30) + this.gameData.mapCoords[cursor + 1], 8, 8);
            }
            drawSprite((centerX - 50) + 98, ((centerY - 30) + 10), enemySprite, 0);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(
                (centerX - 45) + this.gameData.mapCoords[158],
                (centerY - 30) + this.gameData.mapCoords[159], 8, 8);
            if (frameTick == 1) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(
                    (centerX - 45) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12]],
                    (centerY - 30) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12] + 1], 8, 8);
            }
            graphics.setColor(192, 192, 192);
            graphics.setFont(font);
            graphics.drawString("6", (centerX + 55 - 19), (centerY + 60 - 18), Graphics.TOP | Graphics.LEFT);
        } else if (stage == 9) {
            for (cursor = 162; cursor < 179; cursor += 2) {
                graphics.setColor(192, 192, 192);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[cursor],
                    (centerY - 30) + this.gameData.mapCoords[cursor + 1], 8, 8);
            }
            drawSprite((centerX - 50) + 8, (centerY - 30), enemySprite, 1);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(
                (centerX - 50) + this.gameData.mapCoords[180],
                (centerY - 30) + this.gameData.mapCoords[181], 8, 8);
            // Stages 9 to 11 read the marker pair two slots after the mapCells entry (+2 and +3),
            // unlike stages 1 to 8.
            if (frameTick == 1) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12] + 2],
                    (centerY - 30) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12] + 3], 8, 8);
            }
            graphics.setColor(192, 192, 192);
            graphics.setFont(font);
            graphics.drawString("1", (centerX + 55 - 11), (centerY + 60 - 18), Graphics.TOP | Graphics.LEFT);
        } else if (stage == 10) {
            for (cursor = 162; cursor < 171; cursor += 2) {
                graphics.setColor(192, 192, 192);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[cursor],
                    (centerY - 30) + this.gameData.mapCoords[cursor + 1], 8, 8);
            }
            drawSprite((centerX - 50) + 8, (centerY - 30), enemySprite, 1);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(
                (centerX - 50) + this.gameData.mapCoords[172],
                (centerY - 30) + this.gameData.mapCoords[173], 8, 8);
            if (frameTick == 1) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12] + 2],
                    (centerY - 30) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12] + 3], 8, 8);
            }
            graphics.setColor(192, 192, 192);
            graphics.setFont(font);
            graphics.drawString("3", (centerX + 55 - 19), (centerY + 60 - 18), Graphics.TOP | Graphics.LEFT);
        } else if (stage == 11) {
            for (cursor = 182; cursor < 201; cursor += 2) {
                graphics.setColor(192, 192, 192);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[cursor],
                    (centerY - 30) + this.gameData.mapCoords[cursor + 1], 8, 8);
            }
            drawSprite((centerX - 50) + 80, (centerY - 30), enemySprite, 0);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(
                (centerX - 50) + this.gameData.mapCoords[200],
                (centerY - 30) + this.gameData.mapCoords[201], 8, 8);
            if (frameTick == 1) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12] + 2],
                    (centerY - 30) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12] + 3], 8, 8);
            }
            graphics.setColor(192, 192, 192);
            graphics.setFont(font);
            graphics.drawString("5", (centerX + 55 - 19), (centerY + 60 - 18), Graphics.TOP | Graphics.LEFT);
        }
        // Any value other than 1 becomes 1 here, including the multiple of 15 that fillBackground
        // leaves.
        if (frameTick == 1) {
            frameTick = 0;
        } else {
            frameTick = 1;
        }
    }
    /**
     * Shows the lock message while counting calls in cursor, so cursor must be 0 on entry.
     */
    private void drawUnlockNotice(int mode) {
        drawBackdrop(backdrop);
        // The black box sits 2 px right and down of the white one and shows as a shadow edge.
        graphics.setColor(0, 0, 0);
        fillRectangle((centerX - 48), (centerY - 38), (centerX + 52), (centerY + 42 + 5));
        graphics.setColor(255, 255, 255);
        fillRectangle((centerX - 50), (centerY - 40), (centerX + 50), (centerY + 40 + 5));
        drawTextLines((centerX + 35 - 20), screenHeight, 13);
        if (mode == 1) {
            textRenderer.setColor(0);
            textRenderer.drawString(graphics, "you must complete ", (centerX - textRenderer.stringWidth("you must complete ") / 2), (centerY - 10));
            textRenderer.drawString(graphics, "normal mode", (centerX - textRenderer.stringWidth("normal mode") / 2), (centerY - 3));
            textRenderer.drawString(graphics, "to unlock this setting.", (centerX - textRenderer.stringWidth("to unlock this setting.") / 2), (centerY + 4));
        } else {
            textRenderer.setColor(0);
            textRenderer.drawString(graphics, "you must complete ", (centerX - textRenderer.stringWidth("you must complete ") / 2), (centerY - 10));
            textRenderer.drawString(graphics, "time attack mode", (centerX - textRenderer.stringWidth("time attack mode") / 2), (centerY - 3));
            textRenderer.drawString(graphics, "to unlock this setting.", (centerX - textRenderer.stringWidth("to unlock this setting.") / 2), (centerY + 4));
        }
        // This fires on the call where cursor was 21, so starting from 0 the notice stays up for
        // 22 calls before gameState goes back to 6.
        if (cursor++ > 20) {
            gameState = 6;
            cursor = 0;
        }
    }
    private void drawStageResult() {
        this.drawBackdrop(this.backdrop);
        graphics.setColor(255, 255, 255);
        graphics.setFont(font);
        graphics.drawString("Kills: " + killCount, (screenWidth / 2 - 45), (screenHeight / 2 - 40), Graphics.TOP | Graphics.LEFT);
        // HP shown is health[0] plus 90 per item beyond the first. Health 40 with livesLeft 3
        // shows 220, and livesLeft 0 subtracts 90.
        graphics.drawString("Remain HP: " + (health[0] + (livesLeft - 1) * 90), (screenWidth / 2 - 45), (screenHeight / 2 - 20), Graphics.TOP | Graphics.LEFT);
        if (gameMode == 1) {
            // In mode 1 the minutes are shown as 99 minus timeMinutes.
            graphics.drawString("Time: " + (99 - timeMinutes) + " min " + timeSeconds + " sec", (screenWidth / 2 - 45), (screenHeight / 2), Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString("Time: " + timeMinutes + "min " + timeSeconds + "sec", (screenWidth / 2 - 45), (screenHeight / 2), Graphics.TOP | Graphics.LEFT);
        }
        // The bonus is applied once: cursor 1 adds it and moves to 2, so later frames only redraw
        // it. It adds onto the existing score rather than replacing it.
        if (cursor == 1) {
            // The clamp keeps the item term at no less than -1 times its multiplier.
            if (livesLeft < 0) {
                livesLeft = 0;
            }
            if (gameMode == 1) {
                score = (((score + killCount * 8) + ammo[0]) + ((livesLeft - 1) * 20) + timeMinutes * 4);
            } else if (gameMode == 2) {
                // Mode 2 example: score 0, 10 kills, ammo[0] 5, livesLeft 2 and timeMinutes 3 give
                // 150 + 5 + 50 + 60 = 265. A gameMode outside 1 to 3 leaves score unchanged.
                score = (((score + killCount * 15) + ammo[0]) + ((livesLeft - 1) * 50) + timeMinutes * 20);
            } else if (gameMode == 3) {
                score = (((score + killCount * 25) + ammo[0]) + ((livesLeft - 1) * 80) + timeMinutes * 40);
            }
            // The cap applies after the bonus is added.
            if (score > 30000) {
                score = 30000;
            }
            cursor = 2;
        }
        graphics.drawString("Points: " + score, (screenWidth / 2 - 30), (screenHeight / 2 + 30), Graphics.TOP | Graphics.LEFT);
        // Cycles frame[1] through 4, 5, 6, 7 and back to 4. A value below 4 climbs up into that
        // cycle.
        if (frame[1] > 6) {
            frame[1] = 4;
        } else {
            frame[1]++;
        }
        this.drawFrameSprite(
            ((screenWidth / 2 - 45) - frameOffsets[frame[1]][0]),
            ((screenHeight / 2 + 45) - frameOffsets[frame[1]][1]),
            this.loadFrame(frame[1], defaultPalette, 0xC0C0C0), 1, frame[1]);
        graphics.setColor(0, 0, 0);
        // This fires when blinkTimer was 3, so the corner image appears on one call in four.
        if (blinkTimer++ > 2) {
            drawImageAt(screenWidth - 33, screenHeight - 8, cornerImage);
            blinkTimer = 0;
        }
    }
    /**
     * Tiles backgroundTiles[1] over the screen on a 15 px grid. frameTick is the inner loop variable,
     * so it ends at the first multiple of 15 not below screenHeight.
     */
    private void fillBackground() {
        fillX = 0;
        while (fillX < screenWidth) {
            for (frameTick = 0; frameTick < screenHeight; frameTick += 15) {
                drawImageAt(fillX, frameTick, backgroundTiles[1]);
            }
            fillX += 15;
        }
        setBackdrop(11);
    }
    private void clearBuffer() {
        graphics.setColor(0, 0, 0);
        fillRectangle(0, 0, screenWidth, screenHeight);
    }
    /**
     * Waits ten calls before its one-time setup.
     */
    private void updateIntro(Graphics graphics) {
        ++scanRow;
        if (scanRow == 10) {
            // The back buffer is created once, and from then on the graphics field draws into it.
            // The parameter shadows the field, which is why this.graphics is used.
            if (backBuffer == null) {
                backBuffer = Image.createImage(screenWidth, screenHeight);
                this.graphics = backBuffer.getGraphics();
            }
            clearBuffer();
            setBackdrop(1);
            gameState = 3;
            // Start values come from the screen size. A screen 176 wide and 240 high gives
            // scanRow 330 and frameTick 186.
            scanRow = screenHeight + 90;
            frameTick = screenWidth + 10;
            cursor = 0;
            // soundOff 0 is the sound-on setting (see drawSoundMenu), so music starts only then.
            if (soundOff == 0) playMusic(0);
        }
    }
    private void drawPressAnyKey(Graphics graphics) {
        try {
            // Setting isPaused makes drawMainMenu reload its "menu0" background on its next call.
            isPaused = true;
            textRenderer.setColor(0xFFFFFF);
            // Widens the clip to the full screen before painting the bottom strip.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            // The strip is cleared on every call, so frames that skip the text show it blank.
            graphics.fillRect(0, screenHeight - 12, screenWidth, 12);
            // This fires when scanRow was 5, so the prompt shows on five calls out of six.
            if (scanRow++ > 4) {
                scanRow = 0;
            } else {
                textRenderer.drawString(graphics, "[press any key]", (screenWidth - (textRenderer.stringWidth("[press any key]"))) / 2, screenHeight - 11);
            }
        } catch (Exception ex) {
            // Exception ignored
        }
    }
    private void drawPauseMenu() {
        if (blinkTimer++ > 2) {
            blinkTimer = 0;
        }
        drawBackdrop(backdrop);
        
        // The grey box, offset 3 px, shows as a shadow under the white one. It is five text lines
        // tall for four items.
        graphics.setColor(0x585858);
        graphics.fillRect((centerX - 32 + 3), (centerY - 32 + 3), 60, (textRenderer.getHeight() * 5));
        graphics.setColor(255, 255, 255);
        graphics.fillRect((centerX - 32), (centerY - 32), 60, (textRenderer.getHeight() * 5));
        
        graphics.setColor(0, 0, 0);
        textRenderer.setColor(0);
        textRenderer.drawString(graphics, "continue", (centerX - 32 + 14), (centerY - 32 + 4));
        textRenderer.drawString(graphics, "settings", (centerX - 32 + 14), (centerY - 32 + 4 + 1 * textRenderer.getHeight()));
        textRenderer.drawString(graphics, "help", (centerX - 32 + 14), (centerY - 32 + 4 + 2 * textRenderer.getHeight()));
        textRenderer.drawString(graphics, "exit", (centerX - 32 + 14), (centerY - 32 + 4 + 3 * textRenderer.getHeight()));
        // As blinkTimer cycles 0..3, the pointer x shifts by blinkTimer - 5 (-5 to -2). Its y
        // moves one text line per menuSelection step.
        drawImageAt((centerX - 32 + 7 + blinkTimer - 5), (centerY - 32 - 1 + textRenderer.getHeight() / 2 + menuSelection * textRenderer.getHeight()), spriteImages[0]);       
    }
    /**
     * Items are stacked upward from y in two-line steps, with "start game" topmost at y minus six
     * lines.
     */
    private void drawStartMenuItems(int x, int y) {
        textRenderer.setColor(0xFFFFFF);
        textRenderer.drawString(graphics, "quit game", x, y);
        textRenderer.drawString(graphics, "help & intro", x, y - 2 * textRenderer.getHeight());
        textRenderer.drawString(graphics, "settings", x, y - 4 * textRenderer.getHeight());
        textRenderer.drawString(graphics, "start game", x, y - 6 * textRenderer.getHeight());
    }
    /**
     * cursor steps from 0 to 3 over successive calls, running one setup step per call. At 3 the
     * menu is drawn on every call, and an exception ends only the current frame's drawing.
     */
    private void drawMainMenu() {
        if (isPaused) {
            backgroundImage = this.loadImage("menu0");
            isPaused = false;
        }
        // The pointers below move 14 px per menuSelection step. That matches the two-line item
        // spacing only when the textRenderer height is 7.
        int menuBaseY = screenHeight - textRenderer.getHeight() * 3;
        int menuX = centerX - 31;
        try {
            drawBackdrop(backdrop);
            drawImageAt(centerX - backgroundImage.getWidth() / 2, 10, backgroundImage);
            if (cursor == 0) {
                frameTick = 0;
                columnIndex2 = 0;
                collisionFlag = 0;
                scanRow = 0;
                menuOrigin = 0;
                cursor = 1;
                setBackdrop(1);
                if (soundOff == 0) playMusic(0);
            } else if (cursor == 1) {
                scanRow += 15;
                cursor = 2;
                state[0] = 0;
                slotColors[0] = 0xFFC080;
                setBackdrop(1);
            } else if (cursor == 2) {
                setBackdrop(3);
                cursor = 3;
            } else if (cursor == 3) {
                updatePlayerState();
                drawStartMenuItems(menuX, menuBaseY);
                drawFrameSprite(menuX - 10 - frameOffsets[frame[0]][0], menuBaseY - (textRenderer.getHeight() * 4) + menuSelection * 14 - frameOffsets[frame[0]][1] - 7, loadFrame(frame[0], defaultPalette, slotColors[0]), 0, frame[0]);
                // Once state[0] 45 has run past stateTimer 11 it falls back to 0. The same check
                // follows in each menu.
                if (state[0] == 45 && stateTimer[0] > 11) {
                    state[0] = 0;
                }
                drawImageAt(menuX, menuBaseY - (textRenderer.getHeight() * 4) + menuSelection * 14 - 5, introImages[5]);
            }
        } catch (Exception ex) {
            // Exception ignored
        }
    }
    /**
     * The cursor 0 call sets up and clears the frame, so the background drawn above is wiped and
     * that frame keeps only what drawTextLines draws afterwards. Unlike drawMainMenu, this method
     * catches no exception.
     */
    private void drawNewGameMenu() {
        int menuBaseY = screenHeight - textRenderer.getHeight() * 3;
        int menuX = centerX - 31;
        drawBackdrop(backdrop);
        drawImageAt(centerX - backgroundImage.getWidth() / 2, 10, backgroundImage);
        if (cursor == 0) {
            clearBuffer();
            drawTextLines((centerX + 35 - 20), screenHeight, 13);
            setBackdrop(4);
            cursor = 1;
            menuSelection = 0;
            slotColors[0] = 0xFF0080;
        } else {
            updatePlayerState();
            textRenderer.setColor(0xFFFFFF);
            textRenderer.drawString(graphics, "new game", centerX - 31, screenHeight - textRenderer.getHeight() * 7);
            textRenderer.drawString(graphics, "saved game", centerX - 31, screenHeight - textRenderer.getHeight() * 9);
            drawFrameSprite(menuX - 10 - frameOffsets[frame[0]][0], menuBaseY - (textRenderer.getHeight() * 4) + menuSelection * 14 - frameOffsets[frame[0]][1] - 7, loadFrame(frame[0], defaultPalette, slotColors[0]), 0, frame[0]);
            if (state[0] == 45 && stateTimer[0] > 11) {
                state[0] = 0;
            }
            drawImageAt(menuX, menuBaseY - (textRenderer.getHeight() * 4) + menuSelection * 14 - 5, introImages[5]);
        }
    }
    private void drawModeMenu() {
        int menuBaseY = screenHeight - textRenderer.getHeight() * 3;
        int menuX = centerX - 31;
        drawBackdrop(backdrop);
        drawImageAt(centerX - backgroundImage.getWidth() / 2, 10, backgroundImage);
        if (cursor == 0) {
            clearBuffer();
            drawTextLines((centerX + 35 - 20), (screenHeight - 15), 13);
            setBackdrop(5);
            cursor = 1;
            menuSelection = 0;
            slotColors[0] = 0xC0C000;
        } else {
            updatePlayerState();
            textRenderer.setColor(0xFFFFFF);
            // Rows at 9, 7 and 5 lines above the bottom run down the screen in selection order 0,
            // 1, 2.
            textRenderer.drawString(graphics, "normal mode", centerX - 31, screenHeight - textRenderer.getHeight() * 9);
            textRenderer.drawString(graphics, "time attack", centerX - 31, screenHeight - textRenderer.getHeight() * 7);
            textRenderer.drawString(graphics, "sudden death", centerX - 31, screenHeight - textRenderer.getHeight() * 5);
            drawFrameSprite(menuX - 10 - frameOffsets[frame[0]][0], menuBaseY - (textRenderer.getHeight() * 4) + menuSelection * 14 - frameOffsets[frame[0]][1] - 7, loadFrame(frame[0], defaultPalette, slotColors[0]), 0, frame[0]);
            if (state[0] == 45 && stateTimer[0] > 11) {
                state[0] = 0;
            }
            drawImageAt(menuX, menuBaseY - (textRenderer.getHeight() * 4) + menuSelection * 14 - 5, introImages[5]);
        }
    }
    private void drawSoundMenu() {
        int menuBaseY = screenHeight - textRenderer.getHeight() * 3;
        int menuX = centerX - 31;
        try {
            drawBackdrop(backdrop);
            drawImageAt(centerX - backgroundImage.getWidth() / 2, 10, backgroundImage);
            if (cursor == 0) {
                clearBuffer();
                drawTextLines((centerX + 35 - 20), screenHeight, 13);
                setBackdrop(9);
                cursor = 1;
                // This menu opens with the pointer on entry 1, not 0.
                menuSelection = 1;
                slotColors[0] = 0x80c000;
            } else {
                updatePlayerState();
                drawFrameSprite(menuX - 10 - frameOffsets[frame[0]][0], menuBaseY - (textRenderer.getHeight() * 4) + menuSelection * 14 - frameOffsets[frame[0]][1] - 7, loadFrame(frame[0], defaultPalette, slotColors[0]), 0, frame[0]);
                if (state[0] == 45 && stateTimer[0] > 11) {
                    state[0] = 0;
                }
                drawImageAt(menuX, menuBaseY - (textRenderer.getHeight() * 4) + menuSelection * 14 - 5, introImages[5]);
                textRenderer.setColor(0xFFFFFF);
                // soundOff 0 is shown as sound on.
                if (soundOff == 0) {
                    textRenderer.drawString(graphics, "sound on", centerX - 31, screenHeight - textRenderer.getHeight() * 7);
                } else {
                    textRenderer.drawString(graphics, "sound off", centerX - 31, screenHeight - textRenderer.getHeight() * 7);
                }
                if (vibrationEnabled) {
                    textRenderer.drawString(graphics, "vibration on", centerX - 31, screenHeight - textRenderer.getHeight() * 9);
                } else {
                    textRenderer.drawString(graphics, "vibration off", centerX - 31, screenHeight - textRenderer.getHeight() * 9);
                }
            }
        } catch (Exception ex) {
            // Exception ignored
        }
    }
    private static int[] playerDamage = new int[5];
    private static int cycleCommand;
    private static int stageIndex;
    private static int bonusType;
    private static int battleCount;
    private static int doorActor;
    private static int scriptStep;
    private static int scriptParam1;
    private static int scriptParam2;
    private static int scriptParam3;
    private static int columnOffset;
    /**
     * Confirmation dialog for starting a new game over a saved one.
     */
    private void drawNewGameDialog() {
        drawBackdrop(this.backdrop);
        drawImageAt(this.centerX - this.backgroundImage.getWidth() / 2,
                10, this.backgroundImage);
        this.graphics.setColor(0x0);
        // The black rectangle reaches 2 px further right and down than the white one drawn next,
        // which leaves a shadow along those edges.
        fillRectangle(this.centerX - 55, this.centerY - 48, this.centerX + 59,
                this.centerY + 32);
        this.graphics.setColor(0xffffff);
        fillRectangle(this.centerX - 57, this.centerY - 50, this.centerX + 57,
                this.centerY + 30);
        this.textRenderer.setColor(0x0);
        this.textRenderer.drawString(this.graphics, "would you like to start",
                this.centerX - this.textRenderer
                        .stringWidth("would you like to start") / 2,
                this.centerY - 35);
        this.textRenderer.drawString(this.graphics, "a new game?", this.centerX -
                this.textRenderer.stringWidth("a new game?") / 2, this.centerY - 35
                + this.textRenderer.getHeight());
        this.textRenderer.drawString(this.graphics, "your saved game will", this.centerX -
                this.textRenderer.stringWidth("your saved game will") / 2,
                this.centerY - 35 + this.textRenderer.getHeight() * 2);
        this.textRenderer.drawString(this.graphics, "be automatically deleted.",
                this.centerX - this.textRenderer.stringWidth("be automatically deleted.") / 2,
                this.centerY
                        - 35 + this.textRenderer.getHeight() * 3);
        this.textRenderer.drawString(this.graphics, "1.yes  2.no", this.centerX -
                this.textRenderer.stringWidth("1.yes  2.no") / 2, this.centerY - 35
                + this.textRenderer.getHeight() * 5);
        //Selection icon
        this.graphics.setColor(0x0);
        // The selection marker has zero height because both y values are centerY + 30. When
        // dialogChoice is 0 it spans centerX - 53 to centerX - 15; when dialogChoice is 1 it spans centerX -
        // 23 to centerX + 35.
        fillRectangle(this.centerX - 33 - 20
                + this.dialogChoice * 30, this.centerY + 30, this.centerX
                - 15 + this.dialogChoice * 50, this.centerY + 30);
    }
    /**
     * Help menu. The first call (cursor 0) only sets up the menu; later calls draw the
     * entries and the cursor.
     */
    private void drawHelpMenu() {
        int menuBaseY = screenHeight - this.textRenderer.getHeight() * 3;
        int menuX = this.centerX - 31;
        try {
            drawBackdrop(this.backdrop);
            drawImageAt(this.centerX - this.backgroundImage.getWidth() / 2,
                    10, this.backgroundImage);
            if (this.cursor == 0) {
                clearBuffer();
                drawTextLines(this.centerX + 35 - 20, screenHeight, 13);
                setBackdrop(10);
                // Moving to 1 makes every later call take the drawing branch until something
                // resets cursor.
                this.cursor = 1;
                this.menuSelection = 0;
                this.slotColors[0] = 8437760;
            } else {
                updatePlayerState();
                this.textRenderer.setColor(0xffffff);
                this.textRenderer.drawString(this.graphics, "introduction", this.centerX -
                                31,
                        screenHeight - this.textRenderer.getHeight() * 9);
                this.textRenderer.drawString(this.graphics, "command list", this.centerX
                        - 31, screenHeight - this.textRenderer.getHeight() * 7);
                this.textRenderer.drawString(this.graphics, "command practice", this.centerX - 31,
                        screenHeight - this.textRenderer.getHeight() * 5);
                this.textRenderer.drawString(this.graphics, "about us", this.centerX - 31,
                        screenHeight - this.textRenderer.getHeight() * 3);
                // The cursor's y is screenHeight - 7 line heights + 14 px per menuSelection. With
                // a 7 px line height, each step lands on the next entry, since the entries are two
                // lines apart.
                drawFrameSprite(menuX - 10
                                - frameOffsets[this.frame[0]][0], menuBaseY
                        - this.textRenderer.getHeight() * 4 + this.menuSelection * 14
                        - frameOffsets[this.frame[0]][1] - 7,
                        loadFrame(this.frame[0],
                                this.defaultPalette,
                        this.slotColors[0]), 0, this.frame[0]);
                // Takes the cursor figure out of action state 45 once its timer passes 11, so that
                // action does not keep running on the menu.
                if (this.state[0] == 45
                        && this.stateTimer[0] > 11) {
                    this.state[0] = 0;
                }
                drawImageAt(menuX, menuBaseY - this.textRenderer.getHeight() * 4
                        + this.menuSelection * 14 - 5,
                        this.introImages[5]);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Help pages selected by cursor 0 to 4. Any other value draws only the empty box and
     * the corner image.
     */
    private void drawHelpPage() {
        drawBackdrop(this.backdrop);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawTextLines(this.centerX + 35 - 20, screenHeight, 13);
        this.graphics.setColor(0x0);
        fillRectangle(this.centerX - 55, this.centerY - 48, this.centerX + 59,
                this.centerY + 52);
        this.graphics.setColor(0xffffff);
        fillRectangle(this.centerX - 57, this.centerY - 50, this.centerX + 57,
                this.centerY + 50);
        if (this.cursor == 0) {
            this.textRenderer.setColor(0x0);
            this.textRenderer.drawString(this.graphics, "the shadow clan has", this.centerX -
                    this.textRenderer.stringWidth(
                    "the shadow clan has") / 2, this.centerY - 35 + 0
                    * this.textRenderer.getHeight());
            this.textRenderer.drawString(this.graphics, "kidnapped your bride.",
                    this.centerX - this.textRenderer
                            .stringWidth("kidnapped your bride") / 2, this.centerY
                            - 35 + 1 * this.textRenderer.getHeight());
            this.textRenderer.drawString(this.graphics, "rescue her and", this.centerX -
                    this.textRenderer.stringWidth(
                    "rescue her and") / 2, this.centerY - 35 + 2
                    * this.textRenderer.getHeight());
            this.textRenderer.drawString(this.graphics, "unleash your fury on",
                    this.centerX - this.textRenderer
                            .stringWidth("unleash your fury on") / 2, this.centerY
                            - 35 + 3 * this.textRenderer.getHeight());
            this.textRenderer.drawString(this.graphics, "the evil warriors.",
                    this.centerX - this.textRenderer
                            .stringWidth("the evil warriors") / 2, this.centerY
                            - 35 + 4 * this.textRenderer.getHeight());
        } else if (this.cursor == 1) {
            this.textRenderer.setColor(0x0);
            this.textRenderer.drawString(this.graphics, ": restore hp", this.centerX - 18,
                    this.centerY - 40);
            this.textRenderer.drawString(this.graphics, ": restore sp", this.centerX - 18,
                    this.centerY - 27);
            this.textRenderer.drawString(this.graphics, ": restore hp+sp", this.centerX
                    - 18, this.centerY - 7);
            this.textRenderer.drawString(this.graphics, ": attack item", this.centerX - 18,
                    this.centerY + 9);
            this.textRenderer.drawString(this.graphics, ": save", this.centerX - 18,
                    this.centerY + 27);
            drawImageAt(this.centerX - 42 - this.spriteImageOffsets[34][0],
                    this.centerY - 35
                            - this.spriteImageOffsets[34][1], this.spriteImages[34]);
            drawImageAt(this.centerX - 42 - this.spriteImageOffsets[37][0],
                    this.centerY - 20
                            - this.spriteImageOffsets[37][1], this.spriteImages[37]);
            drawImageAt(this.centerX - 40 - this.spriteImageOffsets[36][0],
                    this.centerY
                            - this.spriteImageOffsets[36][1], this.spriteImages[36]);
            drawImageAt(this.centerX - 45 - this.spriteImageOffsets[35][0],
                    this.centerY + 25
                            - this.spriteImageOffsets[35][1], this.spriteImages[35]);
            drawImageAt(this.centerX - 42 - this.spriteImageOffsets[38][0],
                    this.centerY + 35
                            - this.spriteImageOffsets[38][1], this.spriteImages[38]);
        } else if (this.cursor == 2) {
            this.textRenderer.setColor(0x0);
            this.textRenderer.drawString(this.graphics, "walk", this.centerX - 45,
                    this.centerY - 45);
            this.textRenderer.drawString(this.graphics, "run", this.centerX - 45,
                    this.centerY - 29);
            this.textRenderer.drawString(this.graphics, "jump", this.centerX - 45,
                    this.centerY - 13);
            this.textRenderer.drawString(this.graphics, "attack", this.centerX - 45,
                    this.centerY + 4);
            this.textRenderer.drawString(this.graphics, "minimap", this.centerX - 45,
                    this.centerY + 20);
            this.textRenderer.drawString(this.graphics, "pickup item",
                    this.centerX - 45, this.centerY + 36);
            // Key icons are laid out on 8 px columns and 16 px rows, one row per action label on
            // the left.
            drawImageAt(this.centerX - 10 + 16, this.centerY - 45,
                    this.hudIcons[4]);
            drawImageAt(this.centerX - 10 + 16 + 8, this.centerY - 45,
                    this.hudIcons[6]);
            drawImageAt(this.centerX - 10 + 16, this.centerY - 45 + 16,
                    this.hudIcons[4]);
            drawImageAt(this.centerX - 10 + 16 + 8, this.centerY - 45 + 16,
                    this.hudIcons[4]);
            drawImageAt(this.centerX - 10 + 16 + 16, this.centerY - 45 + 16,
                    this.hudIcons[6]);
            drawImageAt(this.centerX - 10 + 16 + 24, this.centerY - 45 + 16,
                    this.hudIcons[6]);
            drawImageAt(this.centerX - 10 + 16, this.centerY - 45 + 32,
                    this.hudIcons[1]);
            drawImageAt(this.centerX - 10 + 16 + 8, this.centerY - 45
                    + 32, this.hudIcons[2]);
            drawImageAt(this.centerX - 10 + 16 + 16, this.centerY - 45 + 32,
                    this.hudIcons[3]);
            drawImageAt(this.centerX - 10 + 16, this.centerY - 45 + 48,
                    this.hudIcons[5]);
            drawImageAt(this.centerX - 10 + 16 + 8,
                    this.centerY - 45 + 48, this.hudIcons[8]);
            this.graphics.setColor(0, 0, 0);
            // The anchor value 20 is TOP | LEFT.
            this.graphics.drawString("*", this.centerX - 10 + 16, this.centerY
                    - 45 + 64, 20);
            drawImageAt(this.centerX - 10 + 16, this.centerY - 45 + 80,
                    this.hudIcons[8]);
        } else if (this.cursor == 3) {
            this.textRenderer.setColor(0x0);
            this.textRenderer.drawString(this.graphics, "time attack", this.centerX -
                    this.textRenderer.stringWidth("time attack") / 2, this.centerY - 48 + 5);
            this.textRenderer.drawString(this.graphics, "you must complete the", this.centerX - this.textRenderer
                    .stringWidth("you must complete the") / 2, this.centerY -
                    20);
            this.textRenderer.drawString(this.graphics, "stage in the given time.", this.centerX
                    - this.textRenderer.stringWidth("stage in the given time") / 2,
                    this.centerY - 13);
            this.textRenderer.drawString(this.graphics, "otherwise, game over.", this.centerX -
                    this.textRenderer.stringWidth("otherwise, game over.") / 2,
                    this.centerY - 6);
        } else if (this.cursor == 4) {
            this.textRenderer.setColor(0x0);
            this.textRenderer.drawString(this.graphics, "sudden death", this.centerX -
                    this.textRenderer.stringWidth("sudden death") / 2, this.centerY - 48 + 5);
            this.textRenderer.drawString(this.graphics, "you must complete the", this.centerX - this.textRenderer
                    .stringWidth("you must complete the") / 2, this.centerY -
                    20);
            this.textRenderer.drawString(this.graphics, "stage in the given time.", this.centerX
                    - this.textRenderer.stringWidth("stage in the given time") / 2,
                    this.centerY - 13);
            this.textRenderer.drawString(this.graphics, "otherwise, game over.", this.centerX -
                    this.textRenderer.stringWidth("otherwise, game over.") / 2,
                    this.centerY - 6);
            this.textRenderer.drawString(this.graphics, "when you die, game", this.centerX -
                    this.textRenderer.stringWidth("when you die, game") / 2,
                    this.centerY + 1);
            this.textRenderer.drawString(this.graphics, "will be over.", this.centerX - this.textRenderer
                    .stringWidth("will be over.") / 2, this.centerY + 8);
        }

        drawImageAt(this.centerX + 55 - 33, this.centerY + 50,
                this.cornerImage);
    }
    /**
     * Draws entity slots 1 and 0 only, and updates each one before drawing it. Slots with health 0
     * or below are skipped entirely.
     */
    private void drawCommandPractice() {
        System.out.println("gamemenu7");
        drawBackdrop(this.backdrop);
        drawMoveDemo(true);
        this.blinkTimer = 1;
        // entities are drawn from the highest slot down to the player
        while (this.blinkTimer > -1) {
            if (this.health[this.blinkTimer] > 0) {
                if (this.blinkTimer == 0) {
                    updatePlayerState();
                } else {
                    updateEnemyState(this.blinkTimer);
                }
                drawFrameSprite(
                        this.posX[this.blinkTimer]
                                - frameOffsets[this.frame[this.blinkTimer]][0],
                        this.posY[this.blinkTimer]
                                - frameOffsets[this.frame[this.blinkTimer]][1],
                        loadFrame(this.frame[this.blinkTimer],
                                this.defaultPalette,
                        this.slotColors[this.blinkTimer]),
                        this.facing[this.blinkTimer],
                        this.frame[this.blinkTimer]);
                // The hit check is done only for frames whose frame count is above zero.
                if (AnimationFrames.effectCounts[this.frame[this.blinkTimer]] > 0) {
                    applyHit(this.blinkTimer, this.frame[this.blinkTimer]);
                }
            }
            this.blinkTimer--;
        }
        this.cycleCommand = 1;
        // Each call sets slot 1's health back to 30, so slot 1 is drawn again on the next call.
        this.health[1] = 30;
        this.comboCount[2] = 15;
    }
    private void drawMessageBox() {
        System.out.println("gamemenu8");
        drawBackdrop(this.backdrop);
        drawTextLines(this.centerX + 35 - 20, screenHeight, 13);
        //box with shadow
        this.graphics.setColor(0x0);
        // The black copy is 2 px further right and down than the white box, forming the shadow.
        fillRectangle(this.centerX - 48, this.centerY - 38, this.centerX + 52,
                this.centerY + 42);
        this.graphics.setColor(0xffffff);
        fillRectangle(this.centerX - 50, this.centerY - 40, this.centerX + 50,
                this.centerY + 40);
        drawTextLines(this.centerX, this.centerY, 17);
    }
    /**
     * Draws the splash screen
     */
    private void drawAboutScreen() {
        drawBackdrop(this.backdrop);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The box is sized to the title's width and five font heights. Longer lines in appInfo can
        // run past its sides.
        int width = this.graphics.getFont().stringWidth(this.appInfo[0]);
        int height = this.graphics.getFont().getHeight() * 5;
        this.graphics.setColor(0x0);  //box with shadow
        // The shadow shares the box's top-left corner and reaches 2 px further right and down.
        fillRectangle(this.centerX - width / 2, this.centerY - height / 2,
                this.centerX - width / 2 + width + 2, this.centerY
                        - height / 2 + height + 2);
        this.graphics.setColor(0xffffff);
        fillRectangle(this.centerX - width / 2, this.centerY - height / 2,
                this.centerX - width / 2 + width, this.centerY
                        - height / 2 + height);
        this.textRenderer.setColor(0);
        this.textRenderer.drawString(this.graphics, this.appInfo[0], this.centerX
                - this.textRenderer.stringWidth(this.appInfo[0]) / 2, this.centerY
                - height / 2 + 7);
        this.textRenderer.drawString(this.graphics, this.appInfo[1], this.centerX
                - this.textRenderer.stringWidth(this.appInfo[1]) / 2, this.centerY
                - height / 2 + 14);
        this.textRenderer.drawString(this.graphics, this.appInfo[3], this.centerX
                - this.textRenderer.stringWidth(this.appInfo[3]) / 2, this.centerY
                - height / 2 + 35);
        this.textRenderer.drawString(this.graphics, this.appInfo[4], this.centerX
                - this.textRenderer.stringWidth(this.appInfo[4]) / 2, this.centerY
                - height / 2 + 42);
        // backImage is drawn along the bottom 7 px of the screen.
        this.graphics.drawImage(this.backImage
                , 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
    }
    //stage introducer
    private void updateStageIntro() {
        try {
            drawBackdrop(this.backdrop);
            switch (this.cursor) {
                // Step 0 draws the scene and starts the music only if soundOff is 0, then falls
                // through. Steps 1 to 5 draw the same scene again, so it holds for six calls.
                case 0:
                    this.graphics.setColor(0, 0, 0);
                    fillRectangle(0, 0, screenWidth, screenHeight);
                    this.columnIndex2 = 0;
                    while (this.columnIndex2 < screenWidth) {
                        drawImageAt(this.columnIndex2,
                                screenHeight - 19, this.introImages[7]);
                        this.columnIndex2 += 30;
                    }
                    drawImageAt(screenWidth - 43,
                            screenHeight - 77, this.introImages[6]);
                    drawImageAt(screenWidth - 30 - this.spriteImageOffsets[28][0],
                            15 - this.spriteImageOffsets[28][1],
                            this.spriteImages[28]);
                    setBackdrop(6);
                    if (this.soundOff == 0) {
                        playMusic(2);
                    }
                    // falls through
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    this.graphics.setColor(0, 0, 0);
                    fillRectangle(0, 0, screenWidth, screenHeight);
                    this.columnIndex2 = 0;
                    while (this.columnIndex2 < screenWidth) {
                        drawImageAt(this.columnIndex2,
                                screenHeight - 19, this.introImages[7]);
                        this.columnIndex2 += 30;
                    }
                    drawImageAt(screenWidth - 43,
                            screenHeight - 77, this.introImages[6]);
                    drawImageAt(screenWidth - 30 - this.spriteImageOffsets[28][0],
                            15 - this.spriteImageOffsets[28][1],
                            this.spriteImages[28]);
                    setBackdrop(6);
                    drawImageAt(this.centerX + 15 - 3, screenHeight
                            - 10 - 21, this.introImages[8]);
                    drawFrameSprite(this.centerX
                                    - frameOffsets[12][0],
                            screenHeight - 10 - frameOffsets[12][1],
                            loadFrame(12, this.defaultPalette,
                            6336174), 0, 12);
                    drawFrameSprite(this.centerX - 20 - frameOffsets[2][0],
                            screenHeight - 10
                                    - frameOffsets[2][1], loadFrame(2, this.defaultPalette,
                            8429760), 0, 2);
                    drawFrameSprite(this.centerX - 30 - frameOffsets[2][0],
                            screenHeight - 10
                                    - frameOffsets[2][1], loadFrame(2, this.defaultPalette,
                            8429760), 0, 2);
                    break;
                // Steps 6 to 11 only draw on top of the picture left from earlier steps, with a
                // different frame for the figure in front.
                case 6:
                case 7:
                    drawImageAt(this.centerX + 15 - 4, screenHeight
                            - 10 - 19, this.introImages[9]);
                    drawFrameSprite(this.centerX
                                    - frameOffsets[30][0],
                            screenHeight - 10 - frameOffsets[30][1],
                            loadFrame(30, this.defaultPalette,
                            6336174), 0, 30);
                    drawFrameSprite(this.centerX - 20 - frameOffsets[2][0],
                            screenHeight - 10
                                    - frameOffsets[2][1], loadFrame(2, this.defaultPalette,
                            8429760), 0, 2);
                    drawFrameSprite(this.centerX - 30 - frameOffsets[2][0],
                            screenHeight - 10
                                    - frameOffsets[2][1], loadFrame(2, this.defaultPalette,
                            8429760), 0, 2);
                    break;
                case 8:
                case 9:
                case 10:
                    drawImageAt(this.centerX + 15 - 4, screenHeight
                            - 10 - 19, this.introImages[9]);
                    drawFrameSprite(this.centerX
                                    - frameOffsets[12][0],
                            screenHeight - 10 - frameOffsets[12][1],
                            loadFrame(12, this.defaultPalette,
                            6336174), 0, 12);
                    drawFrameSprite(this.centerX - 20 - frameOffsets[2][0],
                            screenHeight - 10
                                    - frameOffsets[2][1], loadFrame(2, this.defaultPalette,
                            8429760), 0, 2);
                    drawFrameSprite(this.centerX - 30 - frameOffsets[2][0],
                            screenHeight - 10
                                    - frameOffsets[2][1], loadFrame(2, this.defaultPalette,
                            8429760), 0, 2);
                    this.columnIndex2 = 0;
                    break;
                case 11:
                    drawImageAt(this.centerX + 15 - 4, screenHeight
                            - 10 - 19, this.introImages[9]);
                    drawFrameSprite(this.centerX + 5 - frameOffsets[135][0],
                            screenHeight - 10 - frameOffsets[135][1],
                            loadFrame(135, this.defaultPalette,
                            6336174), 0, 135);
                    drawFrameSprite(this.centerX - 20 - frameOffsets[2][0],
                            screenHeight - 10
                                    - frameOffsets[2][1], loadFrame(2, this.defaultPalette,
                            8429760), 0, 2);
                    drawFrameSprite(this.centerX - 30 - frameOffsets[2][0],
                            screenHeight - 10
                                    - frameOffsets[2][1], loadFrame(2, this.defaultPalette,
                            8429760), 0, 2);
                    this.columnIndex2 = 0;
                    break;
                // Walk-off. Frames cycle 0,1,2,3,0 and the group moves 2 px per call. With a width
                // of 176 and centerX 88, the step ends once the last walker passes x 156, which
                // takes 60 calls.
                case 12:
                    //the group walks off to the right
                    if (this.frame[1] > 2) {
                        this.frame[1] = 0;
                    } else {
                        this.frame[1]++;
                    }
                    // The leading figures stop being drawn once they reach the right margin, while
                    // the rear one keeps walking until the step ends.
                    if (this.centerX + this.columnIndex2 < screenWidth - 20) {
                        drawImageAt(this.centerX + this.columnIndex2 - 6,
                                screenHeight - 23 - 14, this.introImages[10]);
                    }
                    if (this.centerX + this.columnIndex2 < screenWidth - 20) {
                        drawFrameSprite(this.centerX + this.columnIndex2
                                        - frameOffsets[this.frame[1]][0],
                                screenHeight
                                        - 10 - frameOffsets[this.frame[1]][1],
                                loadFrame(this.frame[1], this.defaultPalette
                                        , 6336174), 0, this.frame[1]);
                    }
                    loadFrame(this.frame[1], this.defaultPalette, 8429760);
                    if (this.centerX + this.columnIndex2 - 20 <
                            screenWidth - 20) {
                        drawFrameSprite(this.centerX - 20 + this.columnIndex2
                                        - frameOffsets[this.frame[1]][0],
                                screenHeight
                                        - 10 - frameOffsets[this.frame[1]][1],
                                loadFrame(this.frame[1], this.defaultPalette
                                        , 8429760), 0, this.frame[1]);
                    }
                    drawFrameSprite(this.centerX - 30 + this.columnIndex2
                                    - frameOffsets[this.frame[1]][0],
                            screenHeight
                                    - 10 - frameOffsets[this.frame[1]][1],
                            loadFrame(this.frame[1], this.defaultPalette
                                    , 8429760), 0, this.frame[1]);
                    this.columnIndex2 += 2;
                    if (this.centerX - 30 + this.columnIndex2 >
                            screenWidth - 20) {
                        this.cursor = 13;
                        this.columnIndex2 = 0;
                        this.frame[1] = 4;
                    }
                    break;
                // A single figure runs in from the left edge. It loops frames 4 to 7 and moves 6
                // px per call until it passes screenWidth - 20.
                case 13:
                    if (this.frame[1] == 7) {
                        this.frame[1] = 4;
                    } else {
                        this.frame[1]++;
                    }
                    drawFrameSprite(this.columnIndex2 -
                                    frameOffsets[this.frame[1]][0],
                            screenHeight
                                    - 10 - frameOffsets[this.frame[1]][1],
                            loadFrame(this.frame[1], this.defaultPalette
                                    , 12632256), 0, this.frame[1]);
                    this.graphics.setColor(0xffffff);
                    this.columnIndex2 += 6;
                    if (this.columnIndex2 > screenWidth - 20) {
                        this.cursor = 14;
                    }
                    break;
                // Runs once. It clears the entity slots, sets up the stage and hands control to
                // game state 15.
                case 14:
                    //reset the entities and start the stage
                    this.columnIndex2 = 4;
                    // The loop stops before slot 0, so it clears only slots 4 down to 1 and leaves
                    // the player's health as it is.
                    while (this.columnIndex2 > 0) {
                        this.health[this.columnIndex2] = 0;
                        this.columnIndex2--;
                    }
                    this.health[1] = 30;
                    initSlotsAtStart();
                    this.spiritPoints = 30;
                    initSlot(1, 60, 10, 1);
                    // stage is 1 only while loadStageRows runs and is set back to 0 straight after.
                    // Keep these three calls in this order.
                    this.stage = 1;
                    loadStageRows();
                    this.scrollOffset = 0;
                    this.stage = 0;
                    this.menuSelection = 0;
                    drawScene();
                    this.gameState = 15;
                    applyMenuSelection();
                    this.menuOrigin = 2;
                    this.cursor = -1;
                    break;
                default:
                    break;
            }
            // Only steps below 12 advance here. Step 12 and step 13 move on by themselves when
            // their walk ends. Step 14 leaves -1, which this line turns into 0, so the next screen
            // starts at its own step 0.
            if (this.cursor < 12) {
                this.cursor++;
            }
        } catch (Exception e) {
        }
    }
    //Credit list
    private void drawCredits() {
        drawBackdrop(this.backdrop);
        switch (this.cursor) {
            // Steps 0 and 1 each reset the walk frame and fall into step 2. Step 2 repeats until
            // the walker arrives.
            case 0:
            case 1:
                this.cursor++;
                this.frame[1] = 0;
                // falls through
            case 2:
                // Walk frames cycle 0,1,2,3,0.
                if (this.frame[1] > 2) {
                    this.frame[1] = 0;
                } else {
                    this.frame[1]++;
                }
                this.graphics.setColor(0x0);
                fillRectangle(0, 0, screenWidth, screenHeight);
                // The walker enters from screenWidth + 10 and moves 2 px left per call. When it
                // would pass centerX - 15, the last step is undone and the scene moves to step 3.
                // With a width of 176 and centerX 88 it stops at offset 112, so it rests at x 74.
                this.columnIndex2 += 2;
                if ((screenWidth + 10) -
                        this.columnIndex2 < this.centerX - 15) {
                    this.columnIndex2 -= 2;
                    this.cursor = 3;
                }
                this.blinkTimer = 0;
                while (this.blinkTimer < screenWidth) {  //ground tiles
                    drawImageAt(this.blinkTimer -
                                    this.spriteImageOffsets[8][0], this.groundY
                            - this.spriteImageOffsets[8][1],
                            this.spriteImages[8]);
                    this.blinkTimer += 16;
                }
                drawSprite(this.centerX
                                - 30, this.groundY
                        - 21, this.creditsSprite, 1);
                drawImageAt(this.centerX - 30 - 16, this.groundY
                        - 11, this.introImages[16]);
                drawFrameSprite((screenWidth + 10) -
                                this.columnIndex2
                                - frameOffsets[this.frame[1]][0],
                        this.groundY
                                - frameOffsets[this.frame[1]][1],
                        loadFrame(this.frame[1], this.defaultPalette, 12632256),
                        1, this.frame[1]);
                break;
            // Steps 3 to 5 advance on every call, so the standing pose is shown for three calls
            // before step 6.
            case 3:
            case 4:
            case 5:
                this.cursor++;
                this.graphics.setColor(0x0);
                fillRectangle(0, 0, screenWidth, screenHeight);
                this.blinkTimer = 0;
                while (this.blinkTimer < screenWidth) {  //ground tiles
                    drawImageAt(this.blinkTimer -
                                    this.spriteImageOffsets[8][0], this.groundY
                            - this.spriteImageOffsets[8][1],
                            this.spriteImages[8]);
                    this.blinkTimer += 16;
                }
                drawSprite(this.centerX
                                - 30, this.groundY
                        - 21, this.creditsSprite, 1);
                drawFrameSprite((screenWidth + 10) -
                                this.columnIndex2
                                - frameOffsets[2][0],
                        this.groundY
                                - frameOffsets[2][1],
                        loadFrame(2, this.defaultPalette,
                        12632256), 1, 2);
                break;
            // Runs once. It starts the music only if soundOff is 0 and moves straight into the
            // scroll.
            case 6:
                this.graphics.setColor(128, 128, 128);
                fillRectangle(0, 0, screenWidth, screenHeight);
                this.graphics.setColor(192, 192, 192);
                fillRectangle(0, screenHeight - 50
                        , screenWidth, screenHeight);
                setBackdrop(12);
                if (this.soundOff == 0) {
                    playMusic(1);
                }
                this.scanX = 0;
                this.cursor = 7;
                // falls through
            case 7:
                //scrolling credit lines
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.graphics.setColor(16777215);
                for (int line = 0; line <= (creditLines.length) - 1
                        ; line++) {
                    // Each line starts below the screen and moves up 1 px per call as creditScroll
                    // decreases.
                    this.graphics.drawString(creditLines[line], (screenWidth / 2)
                            , (screenHeight + this.creditScroll) + (this.graphics.getFont().getHeight() * line)
                            , Graphics.TOP | Graphics.HCENTER);
                }
                this.creditScroll--;
                // The prompt appears only once the whole list, plus a third of the screen, has
                // scrolled past the top.
                if (this.creditScroll < (-1 * (creditLines.length) * fontHeight) - (screenHeight / 3)) {
                    // The prompt blinks. It is drawn while scanRow counts 0 to 4 and hidden on
                    // the sixth call, where the counter goes back to 0.
                    if (this.scanRow++ > 4) {
                        this.scanRow = 0;
                    } else {
                        this.textRenderer.setColor(0xffffff);
                        this.textRenderer.drawString(this.graphics, "[press any key]", ((screenWidth - this.textRenderer.stringWidth("[press any key]")) / 2)
                                , (screenHeight) / 2);
                    }
                }
            // Step 7 falls into default and does nothing more, so the scroll runs on every call
            // until the state changes.
            default:
                break;
        }
    }
    private void drawRescueScene() {
        // cursor toggles between 0 and 1 on every call. It picks between two images, two
        // frames (106 or 107) and a 3 px shift of the text, which makes the scene flicker between
        // two poses.
        this.cursor++;
        if (this.cursor > 1) {
            this.cursor = 0;
        }
        this.graphics.setColor(0, 0, 0);
        fillRectangle(0, 0, screenWidth, screenHeight);
        this.blinkTimer = 0;
        while (this.blinkTimer < screenWidth) {  //ground tiles
            drawImageAt(this.blinkTimer -
                            this.spriteImageOffsets[8][0], this.groundY
                    - 10 - this.spriteImageOffsets[8][1],
                    this.spriteImages[8]);
            this.blinkTimer += 16;
        }
        if (this.frame[1] == 7) {
            this.frame[1] = 4;
        } else {
            this.frame[1]++;
        }
        drawFrameSprite(screenWidth - 20 -
                        frameOffsets[this.frame[1]][0],
                this.groundY -
                        10 - frameOffsets[this.frame[1]][1],
                loadFrame(this.frame[1], this.defaultPalette
                        , 12632256), 1, this.frame[1]);
        drawImageAt(screenWidth / 2 -
                        40, this.groundY
                - 10 - 17, this.introImages[14 + this.cursor]);
        this.textRenderer.setColor(12632256);
        this.textRenderer.drawString(this.graphics, "rescue me!",
                screenWidth / 2 - 40 + this.cursor * 3, this.groundY
                        - this.cursor * 3 - 10 - 50);
        this.frame[0] = 106 + this.cursor;
        drawFrameSprite(screenWidth / 2 -
                        20 - frameOffsets[this.frame[0]][0],
                this.groundY -
                        10 - frameOffsets[this.frame[0]][1],
                loadFrame(this.frame[0], this.defaultPalette,
                6336174), 0, this.frame[0]);
        // The corner image is drawn only on the odd phase, so it blinks.
        if (this.cursor == 1) {
            drawImageAt(screenWidth - 33, screenHeight - 8
                    - 8, this.cornerImage);
        }
    }
    /**
     * The game over screen slides in, then shows a yes/no box.
     */
    private void drawGameOver() {
        try {
            this.graphics.setColor(0x0);
            // The marker is a zero-height strip. When dialogChoice is 0 it runs from centerX - 23 to
            // centerX - 15; when dialogChoice is 1 it runs from centerX to centerX + 23.
            fillRectangle(this.centerX - 23 +
                            this.dialogChoice * 23, this.centerY + 30,
                    this.centerX - 15 + this.dialogChoice * 38, this.centerY + 30);
            if (this.scanRow == 0) {
                //slide in until the center is reached
                this.collisionFlag += 25;
                if (this.collisionFlag > this.centerX) {
                    this.collisionFlag = this.centerX;
                    this.scanRow = 1;
                    if (this.soundOff == 0) {
                        playMusic(1);
                    }
                }
            } else {
                this.graphics.setColor(0x0);  //box with shadow
                // The box has fixed margins of 45 px at the sides, 55 at the top and 65 at the
                // bottom. The black copy is shifted 3 px right and down to form the shadow.
                fillRectangle(45 +
                        3, 55 + 3, screenWidth - 45 + 3, screenHeight - 65 + 3);
                this.graphics.setColor(16777215);
                fillRectangle(45, 55,
                        screenWidth - 45, screenHeight - 65);
                this.textRenderer.setColor(0x0);
                this.textRenderer.drawString(this.graphics, "game over", this.centerX -
                        this.textRenderer.stringWidth("game over") / 2, this.centerY - 30 + 3);
                this.textRenderer.drawString(this.graphics, "continue?", this.centerX -
                        this.textRenderer.stringWidth("continue?") / 2, this.centerY + 30 - 41);
                this.textRenderer.drawString(this.graphics, "1.yes   2.no", this.centerX -
                        this.textRenderer.stringWidth("1.yes   2.no") / 2, this.centerY + 5);
                this.graphics.setColor(0x0);
            }
        } catch (Exception e) {
        }
    }
/**
 * Sprites are drawn from slot 4 down to slot 0 so the player in slot 0 lands on top, and the HUD
 * is drawn last, over all of them. Slots with no health are skipped, and any exception in a frame
 * ends drawing for that frame without passing on.
 */
private void renderSprites()
{
  try
  {
    drawBackdrop(backdrop);
    blinkTimer = 5;
    // The shared static blinkTimer is the loop counter here, so it is left at -1 after the loop.
    do
    {
      blinkTimer--;
      if(blinkTimer <= -1)
      {
        break;
      }
      if(health[blinkTimer] <= 0)
      {
        continue;
      }
      // frameOffsets holds the anchor of each animation frame, subtracted so posX and posY name
      // the anchor point rather than the image corner.
      drawFrameSprite(posX[blinkTimer] - frameOffsets[frame[blinkTimer]][0],
          posY[blinkTimer] - frameOffsets[frame[blinkTimer]][1],
          loadFrame(frame[blinkTimer], defaultPalette, slotColors[blinkTimer]),
          facing[blinkTimer], frame[blinkTimer]);
    }
    while(true);
    drawHud();
  }
  catch(Exception ex) { }
}
/**
 * Only slots 1 to 4 are reset; slot 0 keeps its position. Each slot snaps to the height of the
 * 16-pixel column it stands in. For example, posX 40 reads column scrollOffset + 2.
 */
private void resetSlots()
{
  for(int i = 4; i > 0; i--)
  {
    // Tile 2 raises the slot by 30 pixels and tile 1 by 15; any other value puts it on its lane's
    // base line.
    if(byteAt(tileMap[lane[i]], scrollOffset + posX[i] / 16) == 2)
    {
      if(lane[i] == 1)
      {
        posY[i] = groundY - 30;
      }
      if(lane[i] == 2)
      {
        posY[i] = upperFloorY - 30;
      }
    }
    else
    if(byteAt(tileMap[lane[i]], scrollOffset + posX[i] / 16) == 1)
    {
      if(lane[i] == 1)
      {
        posY[i] = groundY - 15;
      }
      if(lane[i] == 2)
      {
        posY[i] = upperFloorY - 15;
      }
    }
    else
    if(lane[i] == 1)
    {
      posY[i] = groundY;
    }
    else
    {
      posY[i] = upperFloorY;
    }
    state[i] = 0;
    frame[i] = 0;
  }
}
/**
 * Slot 0 is the player. Starting health 90 fills the HUD bar to 30 pixels, because drawHud draws
 * health / 3.
 */
private void initSlotsAtStart()
{
  posX[0] = 30;
  posY[0] = groundY;
  health[0] = 90;
  facing[0] = 0;
  frame[0] = 0;
  state[0] = 0;
  stateTimer[0] = 0;
  ammo[0] = 0;
  comboCount[0] = 0;
  comboTimer[0] = 0;
  lane[0] = 1;
  slotColors[0] = 16777215;
  livesLeft = 3;
  bonusCount = 0;
  spiritPoints = 10;
  tapTimer = 0;
  tapWindow = 10;
  columnIndex = 0;
  bonusStage = 10;
  killCount = 0;
  score = 0;
  // timeMinutes and timeSeconds form the two-part countdown shown when gameMode is above 1. The counter
  // starts at 99:00.
  timeMinutes = 99;
  timeSeconds = 0;
  healthBarColor = 16711680;
  barColor = 6336096;
}
/**
 * type is the behaviorType and startLane the lane (1 is groundY, any other value is
 * upperFloorY). type indexes slotDurations, so it must be 0 to 20.
 */
private void initSlot(int slot, int x, int type, int startLane)
{
  posX[slot] = x;
  if(startLane == 1)
  {
    posY[slot] = groundY;
  } else
  {
    posY[slot] = upperFloorY;
  }
  health[slot] = slotDurations[type];
  // The slot faces 0 when it starts left of the player and faces 1 otherwise.
  if(posX[slot] < posX[0])
  {
    facing[slot] = 0;
  } else
  {
    facing[slot] = 1;
  }
  frame[slot] = 0;
  state[slot] = 0;
  stateTimer[slot] = 0;
  ammo[slot] = 0;
  comboCount[slot] = 0;
  comboTimer[slot] = 0;
  actionDelay[slot] = 0;
  actionChoice[slot] = 2;
  behaviorType[slot] = type;
  cpuStates[slot] = 0;
  lane[slot] = startLane;
  // This must follow the zeroing of state and stateTimer above, because it overwrites both for
  // types 1 to 10.
  setSlotStartState(slot);
  setSlotColor(slot);
}
/**
 * slotColors holds the value passed to graphics.setColor for this slot's HUD bar. Types 4 to 7
 * vary by stage, and type 0 or an unlisted type keeps its previous value.
 */
private void setSlotColor(int slot)
{
  switch(behaviorType[slot])
  {
    default:
      break;

    case 1:
      slotColors[slot] = 16639;
      break;

    case 2:
      slotColors[slot] = 16576;
      break;

    case 3:
      slotColors[slot] = 16512;
      break;

    case 4:
      if(stage == 9)
      {
        slotColors[slot] = 61695;
      }
      else
      if(stage >= 3 && stage != 11)
      {
        if(stage == 10)
        {
          slotColors[slot] = 255;
        }
        else
        if(stage > 2 && stage < 6)
        {
          slotColors[slot] = 255;
        }
        else
        {
          slotColors[slot] = 16384;
        }
      }
      else
      {
        slotColors[slot] = 8388608;
      }
      break;

    case 5:
      if(stage == 9)
      {
        slotColors[slot] = 8429696;
      }
      else
      if(stage >= 3 && stage != 11)
      {
        if(stage == 10)
        {
          slotColors[slot] = 8388863;
        }
        else
        if(stage > 2 && stage < 6)
        {
          slotColors[slot] = 8388863;
        }
        else
        {
          slotColors[slot] = 128;
        }
      }
      else
      {
        slotColors[slot] = 8404992;
      }
      break;

    case 6:
      if(stage == 9)
      {
        slotColors[slot] = 32896;
      }
      else
      if(stage >= 3 && stage != 11)
      {
        if(stage == 10)
        {
          slotColors[slot] = 41088;
        }
        else
        if(stage > 2 && stage < 6)
        {
          slotColors[slot] = 8429760;
        }
        else
        {
          slotColors[slot] = 32768;
        }
      }
      else
      {
        slotColors[slot] = 8405120;
      }
      break;

    case 7:
      if(stage == 9)
      {
        slotColors[slot] = 41088;
      }
      else
      if(stage >= 3 && stage != 11)
      {
        if(stage == 10)
        {
          slotColors[slot] = 3842048;
        }
        else
        if(stage > 2 && stage < 6)
        {
          slotColors[slot] = 16711808;
        }
        else
        {
          slotColors[slot] = 8388800;
        }
      }
      else
      {
        slotColors[slot] = 8405120;
      }
      break;

    case 8:
      slotColors[slot] = 9445472;
      break;

    case 9:
      slotColors[slot] = 6299822;
      break;

    case 10:
      slotColors[slot] = 6336174;
      break;

    case 11:
      slotColors[slot] = 9445408;
      break;
  }
}
/**
 * Types 1 to 10 start in state 60, 61 or 62 with a timer of 0, 3 or 6. Type 11 and type 0 keep
 * state 0.
 */
private void setSlotStartState(int slot)
{
  switch(behaviorType[slot])
  {
    default:
      break;

    case 1:
    case 2:
      state[slot] = 60;
      stateTimer[slot] = 0;
      break;

    case 3:
    case 4:
      state[slot] = 61;
      stateTimer[slot] = 3;
      break;

    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
      state[slot] = 62;
      stateTimer[slot] = 6;
      break;
  }
}
/**
 * Rows 1 (ground lane) and 2 (ceiling lane) are the live rows. Each stage stores its own pair at
 * rows stage*2+1 (ceiling) and stage*2+2 (ground). For stage 3 these are rows 7 and 8. With 25
 * rows, stage can be at most 11.
 */
private void loadStageRows()
{
  for(int i = 0; i < 194; i++)
  {
    tileMap[2][i] = setCell(tileMap[2], i, byteAt(tileMap[((stage * 2 - 1) + 2)], i));
  }

  for(int i = 0; i < 194; i++)
  {
    tileMap[1][i] = setCell(tileMap[1], i, byteAt(tileMap[((stage * 2 - 1) + 3)], i));
  }

  for(int i = 0; i < 194; i++)
  {
    collisionMap[2][i] = setCell(collisionMap[2], i, byteAt(collisionMap[((stage * 2 - 1) + 2)], i));
  }

  for(int i = 0; i < 194; i++)
  {
    collisionMap[1][i] = setCell(collisionMap[1], i, byteAt(collisionMap[((stage * 2 - 1) + 3)], i));
  }
}
private void drawMap()
{
  // The scene type is read from the ceiling collision row at the left edge of the view and picks
  // the background and the ground tile.
  byte sceneType=byteAt(collisionMap[2], scrollOffset);
  // the ground tile image is drawn under both lanes
  int groundTile;
  if(sceneType == 0)
  {
    graphics.setColor(255, 255, 192);
    fillRectangle(0, 0, screenWidth, screenHeight);

    drawImageAt(33 - cellOffsets[7][0], 22 - cellOffsets[7][1], sceneImages[7]);
    drawImageAt(66 - cellOffsets[7][0], 44 - cellOffsets[7][1], sceneImages[7]);
    drawImageAt(99 - cellOffsets[7][0], 77 - cellOffsets[7][1], sceneImages[7]);

    drawImageAt(77 - cellOffsets[8][0], 99 - cellOffsets[8][1], sceneImages[8]);
    drawImageAt(121 - cellOffsets[8][0], 110 - cellOffsets[8][1], sceneImages[8]);

    groundTile = 16;
  } else
  if(sceneType == 1)
  {
    graphics.setColor(255, 255, 192);
    fillRectangle(0, 0, screenWidth, screenHeight);
    groundTile = 9;
  } else
  if(sceneType == 2)
  {
    graphics.setColor(255, 255, 192);
    fillRectangle(0, 0, screenWidth, screenHeight);
    groundTile = 6;
  } else
  {
    groundTile = 10;
    graphics.setColor(255, 255, 192);
    fillRectangle(0, 0, screenWidth, screenHeight);
    for(int col = 0; col < visibleTileCount; col++)
    {
      // Tile 4 marks a column with no floor, so no floor image is drawn there.
      if(byteAt(tileMap[2], scrollOffset + col) != 4)
      {
        drawImageAt(col * 16 - spriteImageOffsets[17][0], upperFloorY - spriteImageOffsets[17][1], spriteImages[17]);
      }
      if(byteAt(tileMap[1], scrollOffset + col) != 4)
      {
        drawImageAt(col * 16 - spriteImageOffsets[17][0], groundY - spriteImageOffsets[17][1], spriteImages[17]);
      }
    }
  }
  for(int col = 0; col < visibleTileCount; col++)
  {
    if(byteAt(tileMap[2], scrollOffset + col) != 4)
    {
      drawImageAt(col * 16 - cellOffsets[groundTile][0], upperFloorY - cellOffsets[groundTile][1], sceneImages[groundTile]);
    }
    if(byteAt(tileMap[1], scrollOffset + col) != 4)
    {
      drawImageAt(col * 16 - cellOffsets[groundTile][0], groundY - cellOffsets[groundTile][1], sceneImages[groundTile]);
    }
  }

  // Effect slots are cleared before spawning, so every visible marker claims a fresh slot on each
  // call.
  for(int slot = 0; slot < 5; slot++)
  {
    effectKind[slot] = 0;
  }

  // Column 0 is skipped. Collision values above 5 index spriteImages and spriteImageOffsets directly,
  // so they must stay below 40.
  for(int col = 1; col < visibleTileCount; col++)
  {
    if(byteAt(collisionMap[1], scrollOffset + col) > 5)
    {
      drawImageAt(col * 16 - spriteImageOffsets[byteAt(collisionMap[1], scrollOffset + col)][0],
          groundY - spriteImageOffsets[byteAt(collisionMap[1], scrollOffset + col)][1],
          spriteImages[byteAt(collisionMap[1], scrollOffset + col)]);
    }
    if(byteAt(collisionMap[2], scrollOffset + col) > 5)
    {
      drawImageAt(col * 16 - spriteImageOffsets[byteAt(collisionMap[2], scrollOffset + col)][0],
          upperFloorY - spriteImageOffsets[byteAt(collisionMap[2], scrollOffset + col)][1],
          spriteImages[byteAt(collisionMap[2], scrollOffset + col)]);
    }
    // Value 3 spawns an effect of kind 1. entityDY records the lane, 1 for ground and 2 for
    // ceiling, and the ground lane wins when both rows match.
    if(byteAt(collisionMap[1], scrollOffset + col) == 3 ||
        byteAt(collisionMap[2], scrollOffset + col) == 3)
    {
      for(int slot = 0; slot < 5; slot++)
      {
        if(effectKind[slot] != 0)
        {
          continue;
        }
        effectKind[slot] = 1;
        entityX[slot] = col * 16;
        if(byteAt(collisionMap[1], scrollOffset + col) == 3)
        {
          entityY[slot] = groundY;
          entityDY[slot] = 1;
        }
        else
        {
          entityY[slot] = upperFloorY;
          entityDY[slot] = 2;
        }
        drawImageAt(entityX[slot] - cellOffsets[0][0], entityY[slot] - cellOffsets[0][1], sceneImages[0]);
        break;
      }
    }

    if(byteAt(collisionMap[1], scrollOffset + col) == 4 ||
        byteAt(collisionMap[2], scrollOffset + col) == 4)
    {
      // Kind-2 effects can use only slots 0 to 3.
      for(int slot = 0; slot < 4; slot++)
      {
        if(effectKind[slot] != 0)
        {
          continue;
        }
        effectKind[slot] = 2;
        entityX[slot] = col * 16;
        if(!redrawingMap)
        {
          // While the map is only redrawn, effectCounter keeps its previous value.
          effectCounter[slot] = randomInt(0, 5) + 1;
        }
        if(byteAt(collisionMap[1], scrollOffset + col) == 4)
        {
          entityY[slot] = groundY;
          entityDY[slot] = 1;
        }
        else
        {
          entityY[slot] = upperFloorY;
          entityDY[slot] = 2;
        }
        drawImageAt(entityX[slot] - cellOffsets[1][0], entityY[slot] - 49 - cellOffsets[1][1], sceneImages[1]);
        drawImageAt(entityX[slot] - cellOffsets[1][0], entityY[slot] - 47 - cellOffsets[1][1], sceneImages[1]);
        break;
      }

    }
  }
  for(int i = 0; i < visibleTileCount; i++)
  {
    // Tile values 1 to 4 add decorations. With ground groundTile of 16, the tile value itself selects the
    // sprite image.
    if(byteAt(tileMap[1], scrollOffset + i) > 0 && byteAt(tileMap[1], scrollOffset + i) < 5)
    {
      switch(groundTile)
      {
        default:
          break;

        case 6:
          switch(byteAt(tileMap[1], scrollOffset + i))
          {
            default:
              break;

            case 1:
              drawImageAt(i * 16 - cellOffsets[11][0],
                  groundY - cellOffsets[11][1], sceneImages[11]);
              break;

            case 2:
              drawImageAt(i * 16 - cellOffsets[12][0],
                  groundY - cellOffsets[12][1], sceneImages[12]);
              break;

            case 3:
              drawImageAt(i * 16 - cellOffsets[15][0],
                  groundY - cellOffsets[15][1], sceneImages[15]);
              break;
          }
          break;
        case 9:
        case 10:
          switch(byteAt(tileMap[1], scrollOffset + i))
          {
            case 1:
              drawImageAt(i * 16 - cellOffsets[13][0],
                  groundY - cellOffsets[13][1], sceneImages[13]);
              break;

            case 2:
              drawImageAt(i * 16 - cellOffsets[14][0],
                  groundY - cellOffsets[14][1], sceneImages[14]);
              break;

            case 3:
              drawImageAt(i * 16 - spriteImageOffsets[3][0],
                  groundY - spriteImageOffsets[3][1], spriteImages[3]);
              break;

            default:
            break;
          }
          break;

        case 16:
          drawImageAt(i * 16 - spriteImageOffsets[byteAt(tileMap[1], scrollOffset + i)][0],
              groundY - spriteImageOffsets[byteAt(tileMap[1], scrollOffset + i)][1],
              spriteImages[byteAt(tileMap[1], scrollOffset + i)]);
          break;
      }
    }
    if(byteAt(tileMap[2], scrollOffset + i) <= 0 || byteAt(tileMap[2], scrollOffset + i) >= 5)
    {
      continue;
    }
    switch(groundTile)
    {
      default:
        break;

      case 6:
        switch(byteAt(tileMap[2], scrollOffset + i))
        {
        default:
          break;

        case 1:
          drawImageAt(i * 16 - cellOffsets[11][0],
              upperFloorY - cellOffsets[11][1], sceneImages[11]);
          break;

        case 2:
          drawImageAt(i * 16 - cellOffsets[12][0],
              upperFloorY - cellOffsets[12][1], sceneImages[12]);
          break;

        case 3:
          drawImageAt(i * 16 - cellOffsets[15][0],
              upperFloorY - cellOffsets[15][1], sceneImages[15]);
          break;
        }
        break;

      case 9:
      case 10:
        switch(byteAt(tileMap[2], scrollOffset + i))
        {
        default:
          break;

        case 1:
          drawImageAt(i * 16 - cellOffsets[13][0],
              upperFloorY - cellOffsets[13][1], sceneImages[13]);
          break;

        case 2:
          drawImageAt(i * 16 - cellOffsets[14][0],
              upperFloorY - cellOffsets[14][1], sceneImages[14]);
          break;

        case 3:
          drawImageAt(i * 16 - spriteImageOffsets[3][0],
              upperFloorY - spriteImageOffsets[3][1], spriteImages[3]);
          break;
        }
        break;

      case 16:
        drawImageAt(i * 16 - spriteImageOffsets[byteAt(tileMap[2], scrollOffset + i)][0],
            upperFloorY - spriteImageOffsets[byteAt(tileMap[2], scrollOffset + i)][1],
            spriteImages[byteAt(tileMap[2], scrollOffset + i)]);
        break;
    }
  }

  drawImageAt(15 - spriteImageOffsets[10][0],
      3 - spriteImageOffsets[10][1] - 2, spriteImages[10]);

  graphics.setColor(0, 0, 0);

  fillRectangle(17, 3, 49, 6);

  fillRectangle(17, 9, 49, 12);

  drawImageAt(centerX + 27 - spriteImageOffsets[11][0],
      1 - spriteImageOffsets[11][1], spriteImages[11]);

  fillRectangle(centerX + 27, 9, centerX + 59, 12);

  if(livesLeft > 0 && gameMode != 2)
  {
    drawImageAt(53 - spriteImageOffsets[12][0], 3 - spriteImageOffsets[12][1], spriteImages[12]);
    drawImageAt(63, 4, hudIcons[livesLeft - 1]);
  }
  if(gameMode > 1)
  {
    drawImageAt(centerX - 1, 18, hudIcons[10]);
  }

  // The player's bar color is set to 0. After this, unless the map is only redrawn, slot 1
  // becomes the HUD's active slot and the game goes to state 16.
  slotColors[0] = 0;

  if(respawnsLeft < 1 && !redrawingMap)
  {
    respawnsLeft = randomInt(0, 5);
  }
  if(stage == 9)
  {
    respawnsLeft = 0;
  }
  if(!redrawingMap)
  {
    activeSlot = 1;
  }
  if(!redrawingMap)
  {
    setBackdrop(8);
    gameState = 16;
  }
}
/**
 * fillRectangle takes end coordinates, so each bar's width is the second x minus 18 or barX.
 */
private void drawHud()
{
  drawing = true;
  graphics.setColor(healthBarColor);
  if(health[0] > 1)
  {
    fillRectangle(18, 4, 18 + health[0] / 3, 5);
  }
  graphics.setColor(barColor);
  if(spiritPoints > 0)
  {
    fillRectangle(18, 10, 18 + spiritPoints, 11);
  }
  graphics.setColor(slotColors[activeSlot]);
  if(health[activeSlot] > 1)
  {
    // The active slot's bar is scaled to about 30 pixels. Integer division happens first, so a
    // duration of 20 gives 90/20 = 4 and a full bar of 20*4/3 = 26 pixels. The active slot must
    // not have behaviorType 0, because slotDurations[0] is 0.
    fillRectangle(barX, 10, 
        barX + health[activeSlot] * (90 / slotDurations[behaviorType[activeSlot]]) / 3, 11);
  }
  // secondTicks is post-incremented, so the countdown ticks once every 7 calls. When timeSeconds
  // passes 0 it wraps to 59 and takes one from timeMinutes.
  if(secondTicks++ > 5)
  {
    if(timeSeconds-- < 1)
    {
      timeSeconds = 59;
      if(timeMinutes > 0)
      {
        timeMinutes--;
      }
    }
    secondTicks = 0;
  }
  if(gameMode > 1)
  {
    // hudIcons 0 to 9 are digits. timeMinutes and timeSeconds stay at 99 or below, so each tens digit
    // is a valid index.
    drawImageAt(centerX - 14 - 2, 17, hudIcons[timeMinutes / 10]);
    drawImageAt(centerX - 7 - 2, 17, hudIcons[timeMinutes % 10]);
    drawImageAt(centerX + 6 - 2, 17, hudIcons[timeSeconds / 10]);
    drawImageAt(centerX + 13 - 2, 17, hudIcons[timeSeconds % 10]);
    // Countdown has run out
    if(timeMinutes == 0 && timeSeconds == 0)
    {
      roomLayout = 2;
      cursor = 0;
      // This scan looks for any visible column of tile 0 in the ceiling lane; finding one picks
      // drawMap over drawScene.
      do
      {
        if(cursor >= visibleTileCount)
        {
          break;
        }
        if(byteAt(tileMap[2], scrollOffset + cursor) == 0)
        {
          roomLayout = 1;
        }
        cursor++;
      }
      while(true);
      if(roomLayout == 1)
      {
        drawMap();
      }
      else
      {
        drawScene();
      }
      // When time runs out the player's health is set to 0, the other slots snap back to their
      // lanes, and the game goes to state 19.
      health[0] = 0;
      collisionFlag = 0;
      scanRow = 0;
      resetSlots();
      gameState = 19;
    }
  }
}
  private void drawScene() {
    if (stage == 10) {
      graphics.setColor(128, 192, 255);
      fillRectangle(0, 0, screenWidth, screenHeight);
      graphics.setColor(0, 0, 0);
      int origin = 0;
      // Random offsets are drawn only while redrawingScene is false. Afterwards the stored values are
      // reused, so the pattern stays put between frames.
      if (!redrawingScene) {
        randomOffset = randomInt(0, 20);
      }
      int startX = origin - randomOffset;
      // Each layer repeats at its own spacing (49, 50, 35 and 30 pixels) from startX and continues
      // until x reaches w + 40.
      for (int x = startX; x < screenWidth + 40; x += 49) {
        drawImageAt(x - cellOffsets[17][0], screenHeight - cellOffsets[17][1], sceneImages[17]);
      }
      for (int x = startX; x < screenWidth + 40; x += 50) {
        drawImageAt(x - cellOffsets[18][0], 0 - cellOffsets[18][1], sceneImages[18]);
        fillRectangle(x, 0, x + 2, screenHeight - 25);
      }
      for (int x = startX; x < screenWidth + 40; x += 35) {
        drawImageAt(x - cellOffsets[19][0], 0 - cellOffsets[19][1], sceneImages[19]);
        fillRectangle(x, 40, x, screenHeight - 30);
      }
      if (!redrawingScene) {
        randomOffsetY = randomInt(0, 5);
      }
      for (int x = startX; x < screenWidth + 40; x += 30) {
        for (int y = screenHeight - 20 - randomOffsetY; y > -10; y -= 13) {
          drawImageAt(x - cellOffsets[20][0], y - cellOffsets[20][1], sceneImages[20]);
        }
      }
    } else {
      graphics.setColor(0, 0, 0);
      fillRectangle(0, 0, screenWidth, screenHeight);
      // Each map column is drawn 16 pixels wide at col * 16. A value of 4 in tileMap row 1
      // suppresses the floor tile, and values 1 to 4 get their own image further down.
      for (int col = 0; col < visibleTileCount; col++) {
        if (byteAt(tileMap[1], scrollOffset + col) != 4) {
          drawImageAt(col * 16 - spriteImageOffsets[8][0], groundY - spriteImageOffsets[8][1], spriteImages[8]);
        }
      }
    }
    // All effect slots are cleared on every call, so in stage 9 column 0 the slot-0 effect is set
    // up again each time the scene is drawn.
    for (int col = 0; col < 5; col++) {
      effectKind[col] = 0;
    }
    if (stage == 9 && columnIndex == 0 && effectKind[0] == 0) {
      effectKind[0] = 4;
      entityX[0] = screenWidth / 2;
      entityY[0] = screenHeight / 2;
      entityDY[0] = 0;
      effectCounter[0] = 0;
    }
    if (stage > 5 && stage < 9) {
      // Edge markers look 16 entries away, into the neighbouring column's data. They do so only
      // when that neighbour exists, which also keeps scrollOffset - 16 from going negative.
      if (columnIndex > 0) {
        for (int col = 0; col < visibleTileCount; col++) {
          if (byteAt(tileMap[2], scrollOffset + col - 16) == 0) {
            drawSprite(0 - cellOffsets[23][0], groundY - cellOffsets[23][1], frontSprite, 1);
          }
        }
      }
      if (columnIndex < lastColumn) {
        for (int col = 0; col < visibleTileCount; col++) {
          if (byteAt(tileMap[2], scrollOffset + col + 16) == 0) {
            drawImageAt(screenWidth - cellOffsets[23][0], groundY - cellOffsets[23][1], sceneImages[23]);
          }
        }
      }
    } else {
      if (columnIndex > 0) {
        for (int col = 0; col < visibleTileCount; col++) {
          if (byteAt(tileMap[2], scrollOffset + col - 16) == 0) {
            drawSprite(0 - spriteImageOffsets[9][0], groundY - spriteImageOffsets[9][1], backSprite, 1);
          }
        }
      }
      if (columnIndex < lastColumn) {
        for (int col = 0; col < visibleTileCount; col++) {
          if (byteAt(tileMap[2], scrollOffset + col + 16) == 0) {
            drawImageAt(screenWidth - spriteImageOffsets[9][0], groundY - spriteImageOffsets[9][1], spriteImages[9]);
          }
        }
      }
    }
    // Column 0 is skipped because the entry at scrollOffset holds the exit code that updateItems
    // reads, not an image index. Outside stage 10 a nonzero entry indexes spriteImages and
    // spriteImageOffsets directly, so it must stay below 40.
    for (int col = 1; col < visibleTileCount; col++) {
      if (byteAt(collisionMap[1], scrollOffset + col) > 0) {
        if (stage == 10) {
          if (byteAt(collisionMap[1], scrollOffset + col) == 23) {
            drawImageAt(col * 16 - cellOffsets[21][0], groundY - cellOffsets[21][1], sceneImages[21]);
          } else {
            drawImageAt(col * 16 - cellOffsets[22][0], groundY - cellOffsets[22][1], sceneImages[22]);
          }
        } else {
          drawImageAt(col * 16 - spriteImageOffsets[byteAt(collisionMap[1], scrollOffset + col)][0], groundY - spriteImageOffsets[byteAt(collisionMap[1], scrollOffset + col)][1], spriteImages[byteAt(collisionMap[1], scrollOffset + col)]);
        }
      }
    }
    for (int col = 0; col < visibleTileCount; col++) {
      if (byteAt(tileMap[1], scrollOffset + col) > 0 && byteAt(tileMap[1], scrollOffset + col) < 5) {
        drawImageAt(col * 16 - spriteImageOffsets[byteAt(tileMap[1], scrollOffset + col)][0], groundY - spriteImageOffsets[byteAt(tileMap[1], scrollOffset + col)][1], spriteImages[byteAt(tileMap[1], scrollOffset + col)]);
      }
      if (byteAt(tileMap[2], scrollOffset + col) > 0 && byteAt(tileMap[2], scrollOffset + col) < 5) {
        drawImageAt(col * 16 - spriteImageOffsets[byteAt(tileMap[2], scrollOffset + col)][0], upperFloorY - spriteImageOffsets[byteAt(tileMap[2], scrollOffset + col)][1], spriteImages[byteAt(tileMap[2], scrollOffset + col)]);
      }
    }
    drawImageAt(15 - spriteImageOffsets[10][0], 3 - spriteImageOffsets[10][1] - 2, spriteImages[10]);
    graphics.setColor(0, 0, 0);
    fillRectangle(17, 3, 49, 6);
    fillRectangle(17, 9, 49, 12);
    drawImageAt(centerX + 27 - spriteImageOffsets[11][0], 1 - spriteImageOffsets[11][1], spriteImages[11]);
    fillRectangle(centerX + 27, 9, centerX + 59, 12);
    // hudIcons[livesLeft - 1] requires livesLeft between 1 and 12 here.
    if (livesLeft > 0 && gameMode != 2) {
      drawImageAt(53 - spriteImageOffsets[12][0], 3 - spriteImageOffsets[12][1], spriteImages[12]);
      drawImageAt(63, 4, hudIcons[livesLeft - 1]);
    }
    if (gameMode > 1) {
      drawImageAt(centerX - 1, 18, hudIcons[10]);
    }
    if (!redrawingScene) {
      slotColors[0] = 12632256;
      respawnsLeft = 0;
      activeSlot = 1;
    }
    if (!redrawingScene) {
      // Replaces the value used for the stage 10 rows above, so later calls lay those rows out
      // with this 0-to-10 draw.
      randomOffsetY = randomInt(0, 10);
    }
    // gameState becomes 18 only when slots 1 to 4 all have zero health and randomOffsetY is below
    // 5. Otherwise it becomes 16, and outside stage 10 one more HUD image is drawn.
    if (health[1] == 0 && health[2] == 0 && health[3] == 0 && health[4] == 0 && randomOffsetY < 5) {
      if (!redrawingScene) {
        gameState = 18;
      }
    } else {
      if (!redrawingScene) {
        gameState = 16;
      }
      if (stage != 10) {
        drawImageAt(screenWidth - 30 - spriteImageOffsets[28][0], 15 - spriteImageOffsets[28][1], spriteImages[28]);
      }
    }
    if (!redrawingScene) {
      setBackdrop(7);
    }
  }
  private void loadLevel(int level) {
    scrollOffset = 0;
    columnCleared = 0;
    columnIndex = 0;
    posX[0] = 15;
    loadStageRows();
    spawnTiles();
    lastColumn = 11;
    // roomLayout becomes 1 if any entry of the column in tileMap row 2 is 0, otherwise 2, and it
    // selects drawMap over drawScene. blinkTimer is reused as the loop counter and ends equal to
    // visibleTileCount.
    roomLayout = 2;
    blinkTimer = 0;
    while (blinkTimer < visibleTileCount) {
      if (byteAt(tileMap[2], scrollOffset + blinkTimer) == 0) {
        roomLayout = 1;
      }
      blinkTimer++;
    }
    if (roomLayout == 1) {
      drawMap();
    } else {
      drawScene();
    }
    updateItems();
  }
  private void updateItems() {
    collisionFlag = 0;
    columnIndex2 = 0;
    while (columnIndex2 < visibleTileCount) {
      if (byteAt(tileMap[2], scrollOffset + columnIndex2) == 4) {
        collisionFlag = 1;
        break;
      }
      columnIndex2++;
    }
    // A value-4 entry in tileMap row 2 lets any live slot from 1 to 4 block, whatever its lane.
    // Without one, only live slots sharing lane[0] block. Slot 0 is never checked.
    if (collisionFlag == 1) {
      columnIndex2 = 4;
      while (columnIndex2 > 0) {
        if (health[columnIndex2] > 0) {
          collisionFlag = 10;
        }
        columnIndex2--;
      }
    } else {
      if (lane[0] == 1) {
        columnIndex2 = 4;
        while (columnIndex2 > 0) {
          if (health[columnIndex2] > 0 && lane[columnIndex2] == 1) {
            collisionFlag = 10;
          }
          columnIndex2--;
        }
      } else {
        if (lane[0] == 2) {
          columnIndex2 = 4;
          while (columnIndex2 > 0) {
            if (health[columnIndex2] > 0 && lane[columnIndex2] == 2) {
              collisionFlag = 10;
            }
            columnIndex2--;
          }
        }
      }
    }
    // If a live slot blocks the column, the arrows and bonusStage keep their values from the
    // previous column.
    if (collisionFlag != 10) {
      columnCleared = 1;
      // Which of the four exit arrows are shown for the current cell
      switch (byteAt(collisionMap[1], scrollOffset)) {
        case 0: {
          exitArrows[3] = 0;
          exitArrows[2] = 0;
          exitArrows[0] = 0;
          exitArrows[1] = 1;
          break;
        }
        case 1: {
          exitArrows[2] = 0;
          exitArrows[0] = 0;
          exitArrows[1] = 1;
          exitArrows[3] = 1;
          break;
        }
        case 2: {
          exitArrows[1] = 0;
          exitArrows[2] = 0;
          exitArrows[0] = 0;
          exitArrows[3] = 1;
          break;
        }
        case 3: {
          exitArrows[0] = 0;
          exitArrows[3] = 1;
          exitArrows[2] = 1;
          exitArrows[1] = 1;
          break;
        }
        case 4: {
          exitArrows[3] = 1;
          exitArrows[2] = 1;
          exitArrows[1] = 1;
          exitArrows[0] = 1;
          break;
        }
        case 5: {
          exitArrows[2] = 0;
          exitArrows[3] = 1;
          exitArrows[0] = 1;
          exitArrows[1] = 1;
          break;
        }
        case 6: {
          exitArrows[2] = 0;
          exitArrows[1] = 0;
          exitArrows[3] = 1;
          exitArrows[0] = 1;
          break;
        }
        case 7: {
          exitArrows[1] = 0;
          exitArrows[3] = 1;
          exitArrows[2] = 1;
          exitArrows[0] = 1;
          break;
        }
        case 8: {
          exitArrows[0] = 0;
          exitArrows[1] = 0;
          exitArrows[3] = 1;
          exitArrows[2] = 1;
          break;
        }
        case 9: {
          exitArrows[3] = 0;
          exitArrows[2] = 0;
          exitArrows[1] = 1;
          exitArrows[0] = 1;
          break;
        }
        case 10: {
          exitArrows[3] = 0;
          exitArrows[2] = 1;
          exitArrows[1] = 1;
          exitArrows[0] = 1;
          break;
        }
        case 11: {
          exitArrows[3] = 0;
          exitArrows[0] = 0;
          exitArrows[2] = 1;
          exitArrows[1] = 1;
          break;
        }
        case 12: {
          exitArrows[3] = 0;
          exitArrows[2] = 0;
          exitArrows[1] = 0;
          exitArrows[0] = 0;
          break;
        }
        case 13: {
          exitArrows[3] = 0;
          exitArrows[1] = 0;
          exitArrows[0] = 0;
          exitArrows[2] = 1;
          break;
        }
        case 14: {
          exitArrows[3] = 0;
          exitArrows[2] = 0;
          exitArrows[1] = 0;
          exitArrows[0] = 1;
          break;
        }
        case 15: {
          exitArrows[3] = 0;
          exitArrows[1] = 0;
          exitArrows[2] = 1;
          exitArrows[0] = 1;
          break;
        }
        default:
          break;
      }
      // The default of 10 matches no check in updatePlayer, and stages without a case keep it.
      // Each stage compares distinct column numbers, so at most one assignment applies.
      bonusStage = 10;
      switch (stage) {
        case 1:
          if (columnIndex == 6) {
            bonusStage = 3;
          }
          if (columnIndex == 7) {
            bonusStage = 4;
          }
          if (columnIndex == 8) {
            bonusStage = 0;
          }
          break;
        case 2:
          if (columnIndex == 4) {
            bonusStage = 3;
          }
          if (columnIndex == 5) {
            bonusStage = 4;
          }
          if (columnIndex == 6) {
            bonusStage = 6;
          }
          if (columnIndex == 10) {
            bonusStage = 2;
          }
          if (columnIndex == 9) {
            bonusStage = 1;
          }
          break;
        case 3:
          if (columnIndex == 5 || columnIndex == 10) {
            bonusStage = 6;
          }
          if (columnIndex == 9) {
            bonusStage = 2;
          }
          if (columnIndex == 8) {
            bonusStage = 1;
          }
          break;
        case 4:
          if (columnIndex == 8) {
            bonusStage = 0;
          }
          if (columnIndex == 7) {
            bonusStage = 3;
          }
          if (columnIndex == 5 || columnIndex == 4 || columnIndex == 3) {
            bonusStage = 6;
          }
          break;
        case 6:
          if (columnIndex == 3) {
            bonusStage = 2;
          }
          if (columnIndex == 2) {
            bonusStage = 6;
          }
          break;
        case 7:
          if (columnIndex == 7) {
            bonusStage = 3;
          }
          if (columnIndex == 8) {
            bonusStage = 6;
          }
          break;
        case 9:
          if (columnIndex == 6) {
            bonusStage = 6;
          } else if (columnIndex == 10) {
            bonusStage = 2;
          } else if (columnIndex == 9) {
            bonusStage = 1;
          }
          break;
        case 11:
          if (columnIndex == 6) {
            bonusStage = 2;
          }
          if (columnIndex == 5) {
            bonusStage = 6;
          }
          if (columnIndex == 0) {
            bonusStage = 3;
          }
          break;
      }
      // The column passed here must match the marker x in updatePlayer. Column 0 gives x 8 and
      // column 6 gives 6 * 16 + 8 = 104, the middle of the 16-pixel column. Once the cell is
      // updated, the background is chosen again and redrawn.
      if (bonusStage == 6 || bonusStage == 7) {
        if (stage == 2 || stage == 6 || stage == 7 || stage == 9) {
          setCell(tileMap[1], scrollOffset, 4);
        } else {
          if (stage == 3 || stage == 11) {
            setCell(tileMap[1], scrollOffset + 6, 4);
          } else {
            if (stage == 4) {
              if (columnIndex == 5) {
                setCell(tileMap[1], scrollOffset, 4);
              }
              if (columnIndex == 4 || columnIndex == 3) {
                setCell(tileMap[1], scrollOffset + 6, 4);
              }
            }
          }
        }
        // The same background choice as in loadLevel, made again because the cell was just
        // changed.
        roomLayout = 2;
        columnIndex2 = 0;
        while (columnIndex2 < visibleTileCount) {
          if (byteAt(tileMap[2], scrollOffset + columnIndex2) == 0) {
            roomLayout = 1;
          }
          columnIndex2++;
        }
        if (roomLayout == 1) {
          drawMap();
        } else {
          drawScene();
        }
      }
    }
  }
  private void updatePlayer() {
    // frameTick is compared before the increment, so it runs 1, 2, 3, 0 and repeats. This
    // four-call cycle shifts the arrows and the drop marker by up to 3 pixels.
    if (frameTick++ > 2) {
      frameTick = 0;
    }
    if (exitArrows[0] == 1) {
      drawSprite(15 + frameTick - spriteImageOffsets[0][0], centerY - 40 - spriteImageOffsets[0][1], arrowSprite, 1);
    }
    if (exitArrows[1] == 1) {
      drawSprite(screenWidth - 13 - frameTick - spriteImageOffsets[0][0], centerY - 40 - spriteImageOffsets[0][1], arrowSprite, 0);
    }
    if (exitArrows[2] == 1) {
      drawSprite(15 + frameTick - spriteImageOffsets[0][0], screenHeight - 40 - spriteImageOffsets[0][1], arrowSprite, 1);
    }
    if (exitArrows[3] == 1) {
      drawSprite(screenWidth - 13 - frameTick - spriteImageOffsets[0][0], screenHeight - 40 - spriteImageOffsets[0][1], arrowSprite, 0);
    }
    if (bonusStage == 6 || bonusStage == 7) {
      if (stage == 2 || stage == 6 || stage == 7 || stage == 9) {
        drawImageAt(8 - spriteImageOffsets[20][0], groundY - 10 - frameTick - spriteImageOffsets[20][1], spriteImages[20]);
      } else {
        if (stage == 3 || stage == 11) {
          drawImageAt(104 - spriteImageOffsets[20][0], groundY - 10 - frameTick - spriteImageOffsets[20][1], spriteImages[20]);
        } else {
          if (stage == 4) {
            if (columnIndex == 5) {
              drawImageAt(8 - spriteImageOffsets[20][0], groundY - 10 - frameTick - spriteImageOffsets[20][1], spriteImages[20]);
            }
            if (columnIndex == 4 || columnIndex == 3) {
              drawImageAt(104 - spriteImageOffsets[20][0], groundY - 10 - frameTick - spriteImageOffsets[20][1], spriteImages[20]);
            }
          }
        }
      }
      // Fallen below the bottom of the screen: move to the connected cell
      if (posY[0] - 24 > screenHeight) {
        // Each branch keeps scrollOffset at 16 * columnIndex. Stage 3 drops from column 5 to 10
        // and from 10 to 9. Stages 4 and 6 drop one column left, and stage 7 one column right.
        if (stage == 2 || stage == 9) {
          columnIndex = 10;
          scrollOffset = 160;
        } else {
          if (stage == 3) {
            if (columnIndex == 5) {
              columnIndex = 10;
              scrollOffset = 160;
            } else {
              if (columnIndex == 10) {
                columnIndex = 9;
                scrollOffset = 144;
              }
            }
          } else {
            if (stage == 4 || stage == 6) {
              columnIndex--;
              scrollOffset -= 16;
            } else {
              if (stage == 7) {
                columnIndex++;
                scrollOffset += 16;
              } else {
                if (stage == 11) {
                  columnIndex = 0;
                  scrollOffset = 0;
                }
              }
            }
          }
        }
        // Only stage 11 lands in lane 2. posY restarts at 20.
        if (stage == 11) {
          lane[0] = 2;
        } else {
          lane[0] = 1;
        }
        posY[0] = 20;
        spawnTiles();
        roomLayout = 2;
        blinkTimer = 0;
        while (blinkTimer < visibleTileCount) {
          if (byteAt(tileMap[2], scrollOffset + blinkTimer) == 0) {
            roomLayout = 1;
          }
          blinkTimer++;
        }
        if (roomLayout == 1) {
          drawMap();
        } else {
          drawScene();
        }
        frame[0] = 70;
        state[0] = 42;
        // Runs last so that the arrows and bonusStage describe the column just entered.
        updateItems();
      }
    } else {
      if (lane[0] == 1) {
        // A lane 1 left exit needs posX below 11, a column to the left (scrollOffset above 0) and
        // the lane-1 left arrow. The listed stage and column pairs end the level here instead with
        // gameState 21, and music starts only when soundOff is 0.
        if (posX[0] < 11 && scrollOffset > 0 && exitArrows[2] == 1) {
          if (stage == 9 && columnIndex == 8 || stage == 8 && columnIndex == 1 || stage == 2 && columnIndex == 8) {
            fillBackground();
            frame[1] = 4;
            cursor = 1;
            gameState = 21;
            if (soundOff == 0) {
              playMusic(1);
            }
          } else {
            // Enters stage 4 at column 10 without calling loadLevel, so only the map rows are
            // shifted and lastColumn is left as it was.
            if (stage == 3 && columnIndex == 7) {
              stage = 4;
              loadStageRows();
              columnIndex = 10;
              scrollOffset = 160;
              // Placing posX exactly on the edge threshold means the strict edge tests (posX > w -
              // 11, posX < 11) do not fire again on the next call.
              posX[0] = screenWidth - 11;
              drawMap();
              spawnTiles();
              frame[0] = 0;
              state[0] = 1;
              updateItems();
            } else {
              if (stage == 7 && columnIndex == 9) {
                stage = 8;
                // loadLevel lays out column 0 and runs updateItems for it. The lines below then
                // move to column 10, redraw, and set the arrows by hand to the two upper/left pair
                // instead of calling updateItems.
                loadLevel(stage);
                columnIndex = 10;
                scrollOffset = 160;
                posX[0] = screenWidth - 11;
                drawMap();
                spawnTiles();
                frame[0] = 0;
                state[0] = 1;
                exitArrows[3] = 0;
                exitArrows[1] = 0;
                exitArrows[2] = 1;
                exitArrows[0] = 1;
              } else {
                // When the column being left has bonusStage 2 or 5 (3 or 4 on a right exit), the
                // entity moves to lane 2 at upperFloorY.
                if (bonusStage == 2 || bonusStage == 5) {
                  posY[0] = upperFloorY;
                  lane[0] = 2;
                }
                scrollOffset -= 16;
                posX[0] = screenWidth - 11;
                columnIndex--;
                spawnTiles();
                roomLayout = 2;
                blinkTimer = 0;
                while (blinkTimer < visibleTileCount) {
                  if (byteAt(tileMap[2], scrollOffset + blinkTimer) == 0) {
                    roomLayout = 1;
                  }
                  blinkTimer++;
                }
                if (roomLayout == 1) {
                  drawMap();
                } else {
                  drawScene();
                }
                frame[0] = 0;
                state[0] = 1;
                updateItems();
              }
            }
          }
        } else {
          // Unlike lane 2, there is no columnIndex < lastColumn guard. Reaching the last column
          // here, or stage 4 column 2, or stage 6 column 1, advances to the next stage through
          // loadLevel.
          if (posX[0] > screenWidth - 11 && exitArrows[3] == 1) {
            if (stage == 5 && columnIndex == 7 || stage == 10 && columnIndex == 5 || stage == 11 && columnIndex == 3) {
              fillBackground();
              frame[1] = 4;
              cursor = 1;
              gameState = 21;
              if (soundOff == 0) {
                playMusic(1);
              }
            } else {
              if (columnIndex == lastColumn || stage == 4 && columnIndex == 2 || stage == 6 && columnIndex == 1) {
                stage++;
                loadLevel(stage);
              } else {
                if (bonusStage == 3 || bonusStage == 4) {
                  posY[0] = upperFloorY;
                  lane[0] = 2;
                }
                scrollOffset += 16;
                posX[0] = 11;
                columnIndex++;
                spawnTiles();
                roomLayout = 2;
                columnIndex2 = 0;
                while (columnIndex2 < visibleTileCount) {
                  if (byteAt(tileMap[2], scrollOffset + columnIndex2) == 0) {
                    roomLayout = 1;
                  }
                  columnIndex2++;
                }
                if (roomLayout == 1) {
                  drawMap();
                } else {
                  drawScene();
                }
                frame[0] = 0;
                state[0] = 1;
                updateItems();
              }
            }
          }
        }
      } else {
        // The two lane-2 exits are separate ifs, but a left move sets posX to w - 11, which fails
        // the right-edge test, so at most one move happens per call.
        if (posX[0] < 11 && scrollOffset > 0 && exitArrows[0] == 1) {
          // Leaving through bonusStage 0, 4 or 6 (1, 5 or 7 on the right) returns the entity to
          // lane 1 at groundY.
          if (bonusStage == 0 || bonusStage == 4 || bonusStage == 6) {
            posY[0] = groundY;
            lane[0] = 1;
          }
          scrollOffset -= 16;
          posX[0] = screenWidth - 11;
          columnIndex--;
          spawnTiles();
          roomLayout = 2;
          blinkTimer = 0;
          while (blinkTimer < visibleTileCount) {
            if (byteAt(tileMap[2], scrollOffset + blinkTimer) == 0) {
              roomLayout = 1;
            }
            blinkTimer++;
          }
          if (roomLayout == 1) {
            drawMap();
          } else {
            drawScene();
          }
          frame[0] = 0;
          state[0] = 1;
          updateItems();
        }
        if (posX[0] > screenWidth - 11 && columnIndex < lastColumn && exitArrows[1] == 1) {
          if (bonusStage == 1 || bonusStage == 5 || bonusStage == 7) {
            posY[0] = groundY;
            lane[0] = 1;
          }
          scrollOffset += 16;
          posX[0] = 11;
          columnIndex++;
          spawnTiles();
          roomLayout = 2;
          blinkTimer = 0;
          while (blinkTimer < visibleTileCount) {
            if (byteAt(tileMap[2], scrollOffset + blinkTimer) == 0) {
              roomLayout = 1;
            }
            blinkTimer++;
          }
          if (roomLayout == 1) {
            drawMap();
          } else {
            drawScene();
          }
          frame[0] = 0;
          state[0] = 1;
          updateItems();
        }
      }
    }
  }
    private static int targetSlot;
    private static int bobCounter;
    private void spawnTiles() {
        cursor = 0;
        // Deactivate slots 1-4 before re-scanning
        for (columnIndex2 = 4; columnIndex2 > 0; columnIndex2--) {
            // Slots are renumbered from 1 on every scan, so clearing health first leaves any actor
            // that is not respawned inactive.
            health[columnIndex2] = 0;
        }
        // Pre-scan: does row 2 of the tile window contain a type-4 tile?
        for (columnIndex2 = 0; columnIndex2 < visibleTileCount; columnIndex2++) {
            if (byteAt(tileMap[2], scrollOffset + columnIndex2) == 0x4) {
                cursor = 1;
                break;
            }
        }
        // This is the next slot to fill. Slot 0 is the player and is never assigned here.
        collisionFlag = 1;
        // Scan the tile window and spawn an actor for every tile above 4
        for (columnIndex2 = 0; columnIndex2 < visibleTileCount; columnIndex2++) {
            if (byteAt(tileMap[1], scrollOffset + columnIndex2) > 0x4) {
                // Spawn in lane 1
                initSlot(collisionFlag, columnIndex2 * 16, byteAt(tileMap[1], scrollOffset + columnIndex2) - 0xA, 1);
                collisionFlag++;
                // Clear the tile when the player is in lane 1 or a type-4 tile was found
                if ((lane[0] == 1) || cursor == 1) {
                    setCell(tileMap[1], scrollOffset + columnIndex2, 0);
                }
            }
            if (byteAt(tileMap[2], scrollOffset + columnIndex2) > 0x4) {
                // Spawn in lane 2
                initSlot(collisionFlag, columnIndex2 * 16, byteAt(tileMap[2], scrollOffset + columnIndex2) - 0xA, 2);
                collisionFlag++;
                // Clear the tile when the player is in lane 2 or a type-4 tile was found
                if ((lane[0] == 2) || (cursor == 1)) {
                    setCell(tileMap[2], scrollOffset + columnIndex2, 0);
                }
            }
        }
        // Scrolling stops while an actor is active in the player's lane,
        // or in any lane when a type-4 tile was found
        for (columnIndex2 = 4; columnIndex2 > 0; columnIndex2--) {
            if ((lane[0] == 1) && (lane[columnIndex2] == 1) && (health[columnIndex2] > 0) && (cursor == 0)) {
                // This loop only clears the flag and never sets it back to 1. One blocking slot is
                // enough to skip updateItems for this call.
                columnCleared = 0;
            } else if ((lane[0] == 2) && (lane[columnIndex2] == 2) && (health[columnIndex2] > 0) && (cursor == 0)) {
                columnCleared = 0;
            } else if ((health[columnIndex2] > 0) && (cursor == 1)) {
                columnCleared = 0;
            }
        }
        if (columnCleared == 1) {
            updateItems();
        }
    }
    // Draw the background (or the screen flash), then all active actors,
    // their extra sprites and effects, then the HUD
    private void drawActors() {
        // Flash the screen while the player is in state 27
        if ((state[0] == 27) && (stateTimer[0] > 4)) {
            // The flash alternates each frame: cursor 0 gives black and sets 3, any other value
            // gives white and resets to 0. When the timer is exactly 4, neither the flash nor the
            // state-27 sprite is drawn, only the normal background.
            if (cursor == 0) {
                cursor = 3;
                graphics.setColor(0);
            } else {
                cursor = 0;
                graphics.setColor(0xFFFFFF);
            }
            fillRectangle(0, 0, screenWidth, screenHeight);
        } else {
            drawBackdrop(backdrop);
        }
        // Slots are drawn from 4 down to 0, so the player is drawn last and appears on top.
        for (blinkTimer = 4; blinkTimer > -1; blinkTimer--) {
            if (health[blinkTimer] > 0) {
                if (blinkTimer == 0) {
                    updatePlayerState();
                } else if (state[blinkTimer] > 29) {
                    updateEnemyState(blinkTimer);
                }
                // Horizontal shift for the extra sprite when facing 1
                int shiftX;
                if (facing[blinkTimer] == 1) {
                    // When facing 1, the timer-driven sprite is drawn 60 px further left.
                    shiftX = 60;
                } else {
                    shiftX = 0;
                }
                drawFrameSprite(posX[blinkTimer] - frameOffsets[frame[blinkTimer]][0],
                        posY[blinkTimer] - frameOffsets[frame[blinkTimer]][1],
                        loadFrame(frame[blinkTimer], defaultPalette, slotColors[blinkTimer]),
                        facing[blinkTimer],
                        frame[blinkTimer]
                );
                // In the state-27 branch the sprite index is 13 plus the player's timer, so 13-16
                // for timers 0-3. That branch always uses the player's position, whichever slot is
                // being drawn.
                if (state[blinkTimer] == 45) {
                    // Frames 91-93 map to sprites 0-2.
                    if (frame[blinkTimer] > 90 && frame[blinkTimer] < 94) {
                        drawSprite(
                                posX[blinkTimer] - spriteOffsets[frame[blinkTimer] - 91][0],
                                posY[blinkTimer] - 10 - spriteOffsets[frame[blinkTimer] - 91][1],
                                sprites[frame[blinkTimer] - 91], facing[blinkTimer]
                        );
                    }
                    // The sprite index is stateTimer - 5, so timer 9 draws sprite 4. With 17
                    // sprites, the timer must stay at 21 or below while in state 45.
                    if (stateTimer[blinkTimer] > 8) {
                        drawSprite(
                                posX[blinkTimer] - spriteOffsets[stateTimer[blinkTimer] - 5][0] - shiftX,
                                posY[blinkTimer] - 15 - spriteOffsets[stateTimer[blinkTimer] - 5][1],
                                sprites[stateTimer[blinkTimer] - 5], facing[blinkTimer]
                        );
                    }
                } else if ((state[blinkTimer] == 27) && (stateTimer[0] < 4)) {
                    // Sprites 13-15 follow the player's state timer
                    drawSprite(
                            posX[0] - spriteOffsets[13 + stateTimer[0]][0],
                            posY[0] - spriteOffsets[13 + stateTimer[0]][1],
                            sprites[13 + stateTimer[0]], facing[blinkTimer]
                    );
                }
                // Hits apply on frames 96 and 98, or when this slot's timer is 9, whatever the
                // state.
                if ((frame[blinkTimer] == 96) ||
                        (frame[blinkTimer] == 98) ||
                        (stateTimer[blinkTimer] == 9)
                ) {
                    applyHit(blinkTimer, frame[blinkTimer]);
                }
            }
            // This test sits outside the health check, so an inactive slot left on frame 13 or 20
            // also ends game state 17.
            if (((frame[blinkTimer] == 13) || (frame[blinkTimer] == 20)) &&
                    (gameState == 17)) {
                gameState = savedGameState;
            }
            // Only kind-2 effects are drawn here, and only their top cell at 39 px up. Their
            // damage test and the other kinds are not run from this method.
            if ((effectKind[blinkTimer] > 0) &&
                    (effectKind[blinkTimer] == 2)
            ) {
                drawImageAt(
                        entityX[blinkTimer] -
                                cellOffsets[2][0],
                        entityY[blinkTimer] -
                                39 - cellOffsets[2][1],
                        sceneImages[2]
                );
            }
        }
        // The HUD is drawn after every actor so it stays on top.
        drawHud();
    }
    // Draw the name and input icons of the move selected by menuSelection,
    // and drive the player through that move
    private void drawMoveDemo(boolean showButton) {
        // Bouncing arrow counter; the edge images are hidden every fifth frame
        if (bobCounter++ > 3) {
            bobCounter = 0;
        } else {
            // Moves 13 and 15 never show the corner image.
            if ((menuSelection != 13) && menuSelection != 15) {
                drawImageAt(screenWidth - 33, 72, cornerImage);
            }
            if (showButton) {
                drawImageAt(5, 72, buttonImage);
            }
        }
        //Draw white text
        textRenderer.setColor(0xFFFFFF);
        // The arrow's y is 43 - bobCounter - 12. That gives 30 down to 27 as the counter climbs
        // 1-4, and 31 on the reset frame, so the arrow rises 1 px per frame. Each icon is drawn at
        // its column offset minus 4, and the arrow at the same offset minus 10.
        switch (menuSelection) {
            case 0x0 ->//Walk
            {
                //Draw name of move
                textRenderer.drawString(graphics, "walk",
                        centerX - textRenderer.stringWidth("walk") / 2, 0x14);
                drawImageAt(centerX - 15 - 4, 0x2A, hudIcons[4]);
                drawImageAt(centerX + 15 - 4, 0x2A, hudIcons[6]);
                //Draw bouncing arrow
                drawImageAt(
                        centerX - 15 - 10,
                        43 - bobCounter - 12,
                        hudIcons[11]
                );
            }
            case 0x1 ->//Run
            {
                //Draw name of move
                textRenderer.drawString(graphics, "run", centerX - textRenderer.stringWidth("run") / 2, 0x14);
                drawImageAt(centerX - 15 - 4, 0x2A, hudIcons[4]);
                //Draw bouncing arrow
                drawImageAt(
                        centerX - 30 - 10,
                        43 - bobCounter - 12,
                        hudIcons[11]
                );
                drawImageAt(centerX + 15 - 4, 0x2A, hudIcons[6]);
                drawImageAt(centerX - 30 - 4, 0x2A, hudIcons[4]);
                drawImageAt(centerX + 30 - 4, 0x2A, hudIcons[6]);
            }
            case 0x2 ->//Jump
            {
                //Draw name of move
                textRenderer.drawString(graphics, "jump", centerX - textRenderer.stringWidth("jump") / 2, 0x14);
                drawImageAt(centerX - 25 - 4, 0x2A, hudIcons[1]);
                //Draw bouncing arrow
                drawImageAt(
                        centerX - 25 - 10,
                        43 - bobCounter - 12,
                        hudIcons[11]
                );
                drawImageAt(centerX - 4, 0x2A, hudIcons[2]);
                drawImageAt(centerX + 25 - 4, 0x2A, hudIcons[3]);
            }
            case 0x3 ->//Combo
            {
                //Draw name of move
                textRenderer.drawString(graphics, "combo", centerX - textRenderer.stringWidth("combo") / 2, 0x14);
                drawImageAt(centerX - 20 - 4, 0x2A, hudIcons[5]);
                //Draw bouncing arrow
                drawImageAt(
                        centerX - 20 - 10,
                        43 - bobCounter - 12,
                        hudIcons[11]
                );
                drawImageAt(centerX - 5 - 4, 0x2A, hudIcons[5]);
                drawImageAt(centerX + 10 - 4, 0x2A, hudIcons[5]);
                drawImageAt(centerX + 25 - 4, 0x2A, hudIcons[5]);
                drawImageAt(centerX + 40 - 4, 0x2A, hudIcons[5]);
                // Each time the player is idle, start the next strike of the combo
                if (state[0] == 0) {
                    // Here comboCount[1] counts idle returns. Returns 1-4 set states 8-11 with
                    // frames 14, 18, 21 and 24. From the fifth return on no case matches and the
                    // player stays idle. The counter must be 0 when the demo starts for the first
                    // strike to be state 8.
                    comboCount[1]++;
                    switch (comboCount[1]) {
                        case 0x1 -> {
                            state[0] = 8;
                            frame[0] = 14;
                        }
                        case 0x2 -> {
                            state[0] = 9;
                            frame[0] = 18;
                        }
                        case 0x3 -> {
                            state[0] = 10;
                            frame[0] = 21;
                        }
                        case 0x4 -> {
                            state[0] = 11;
                            frame[0] = 24;
                        }
                    }
                }
            }
            case 0x4 ->//Tackle
            {
                //Draw name of move
                textRenderer.drawString(graphics, "tackle",
                        centerX - textRenderer.stringWidth("tackle") / 2, 0x14);
                drawImageAt(centerX - 25 - 4, 0x2A, hudIcons[6]);
                //Draw bouncing arrow
                drawImageAt(
                        centerX - 25 - 10,
                        43 - bobCounter - 12,
                        hudIcons[11]
                );
                drawImageAt(centerX - 4, 0x2A, hudIcons[6]);
                drawImageAt(centerX + 25 - 4, 0x2A, hudIcons[8]);
                // Start the tackle on the fifth frame
                if (comboCount[1]++ == 0x4) {
                    state[0] = 12;
                    stateTimer[0] = 0;
                }
            }
            case 0xF ->//jump Flip Kick
            {
                //Draw name of move
                textRenderer.drawString(graphics, "jump flip kick",
                        centerX - textRenderer.stringWidth("jump flip kick") / 2, 0x14);
                drawImageAt(centerX - 25 - 4, 0x2A, hudIcons[5]);
                //Draw bouncing arrow
                drawImageAt(
                        centerX - 25 - 10,
                        43 - bobCounter - 12,
                        hudIcons[11]
                );
                drawImageAt(centerX - 4, 0x2A, hudIcons[5]);
                drawImageAt(centerX + 25 - 4, 0x2A, hudIcons[2]);
                // Each time the player is idle, start the next part of the move
                if (state[0] == 0) {
                    // The second idle return starts state 15 and keeps the current frame. Later
                    // returns do nothing.
                    comboCount[1]++;
                    switch (comboCount[1]) {
                        case 0x1 -> {
                            state[0] = 8;
                            frame[0] = 14;
                        }
                        case 0x2 -> {
                            state[0] = 15;
                            stateTimer[0] = 0;
                        }
                    }
                }
            }
            case 0x5 ->//Jump kick
            {
                //Draw name of move
                textRenderer.drawString(graphics, "jump kick",
                        centerX - textRenderer.stringWidth("jump kick") / 2, 0x14);
                drawImageAt(centerX - 10 - 4, 0x2A, hudIcons[2]);
                //Draw bouncing arrow
                drawImageAt(
                        centerX - 10 - 10,
                        43 - bobCounter - 12,
                        hudIcons[11]
                );
                drawImageAt(centerX + 10 - 4, 0x2A, hudIcons[5]);
                // Start the jump kick on the fifth frame, remembering the previous state
                if (comboCount[1]++ == 0x4) {
                    preKickState[0] = state[0];
                    state[0] = 13;
                    frame[0] = 39;
                    stateTimer[0] = 0;
                }
            }
            case 0x6 ->//jump-wall Kick
            {
                //Draw name of move
                textRenderer.drawString(graphics, "jump-wall kick",
                        centerX - textRenderer.stringWidth("jump-wall kick") / 2, 0x14);
                drawImageAt(centerX - 4, 0x2A, hudIcons[6]);
                drawImageAt(centerX + 15 - 4, 0x2A, hudIcons[2]);
                drawImageAt(centerX - 15 - 4, 0x2A, hudIcons[6]);
                //Draw bouncing arrow
                drawImageAt(
                        centerX - 15 - 10,
                        43 - bobCounter - 12,
                        hudIcons[11]
                );
                drawImageAt(centerX + 30 - 4, 0x2A, hudIcons[5]);
                // Kick off the wall once the player reaches a screen edge
                if ((comboCount[1] == 0)
                        && ((posX[0] < 11) || (posX[0] > screenWidth - 11))
                ) {
                    state[0] = 16;
                    stateTimer[0] = 0;
                    comboCount[1] = 1;
                }
            }
            case 0x8 ->//Fallen attack
            {
                //Draw name of move
                textRenderer.drawString(graphics, "fallen attack",
                        centerX - textRenderer.stringWidth("fallen attack") / 2, 0x14);
                drawImageAt(centerX - 4, 0x2A, hudIcons[5]);
                //Draw bouncing arrow
                drawImageAt(
                        centerX - 10,
                        43 - bobCounter - 12,
                        hudIcons[11]
                );
            }
            case 0x7 ->//Throw
            {
                //Draw name of move
                textRenderer.drawString(graphics, "throw", centerX - textRenderer.stringWidth("throw") / 2, 0x14);
                drawImageAt(centerX - 15 - 4, 0x2A, hudIcons[4]);
                //Draw bouncing arrow
                drawImageAt(
                        centerX - 15 - 10,
                        43 - bobCounter - 12,
                        hudIcons[11]
                );
                drawImageAt(centerX + 15 - 4, 0x2A, hudIcons[6]);
            }
            case 0x9 ->//spirit slam
            {
                //Draw name of move
                textRenderer.drawString(graphics, "spirit slam",
                        centerX - textRenderer.stringWidth("spirit slam") / 2, 0x14);
                drawImageAt(centerX - 4, 0x2A, hudIcons[0]);
                //Draw power text
                textRenderer.drawString(graphics, "sp30%", centerX - 45, 0x2D);
                //Draw bouncing arrow
                drawImageAt(
                        centerX - 10,
                        43 - bobCounter - 12,
                        hudIcons[11]
                );
            }
            case 0xA ->//spirit blast
            {
                //Draw name of move
                textRenderer.drawString(graphics, "spirit blast",
                        centerX - textRenderer.stringWidth("spirit blast") / 2, 0x14);
                drawImageAt(centerX - 4, 0x2A, hudIcons[0]);
                //Draw power text
                textRenderer.drawString(graphics, "sp60%", centerX - 45, 0x2D);
                //Draw bouncing arrow
                drawImageAt(
                        centerX - 10,
                        43 - bobCounter - 12,
                        hudIcons[11]
                );
            }
            case 0xB ->//spirit tsunami
            {
                //Draw name of move
                textRenderer.drawString(graphics, "spirit tsunami",
                        centerX - textRenderer.stringWidth("spirit tsunami") / 2, 0x14);
                drawImageAt(centerX - 4, 0x2A, hudIcons[0]);
                //Draw power text
                textRenderer.drawString(graphics, "sp100%", centerX - 45, 0x2D);
                //Draw bouncing arrow
                drawImageAt(
                        centerX - 10,
                        43 - bobCounter - 12,
                        hudIcons[11]
                );
            }
            case 0xC ->//pickup item
            {
                //Draw name of move
                textRenderer.drawString(graphics, "pickup item",
                        centerX - textRenderer.stringWidth("pickup item") / 2, 0x14);
                drawImageAt(centerX - 4, 0x2A, hudIcons[8]);
                //Draw bouncing arrow
                drawImageAt(
                        centerX - 10,
                        43 - bobCounter - 12,
                        hudIcons[11]
                );
            }
            case 0xD ->//back kick
            {
                //Draw name of move
                textRenderer.drawString(graphics, "back kick",
                        centerX - textRenderer.stringWidth("back kick") / 2, 0x14);
                drawImageAt(centerX - 4, 0x2A, hudIcons[8]);
                //Draw bouncing arrow
                drawImageAt(
                        centerX - 10,
                        43 - bobCounter - 12,
                        hudIcons[11]
                );
            }
        }
        // After 18 frames end the demo of this move
        if (comboCount[2]++ > 0x11) {
            comboCount[1] = 0x11;
            applyMenuSelection();
        }
    }
    // Draw the move demo: background, player and slot 1
    private void drawCommandList() {
        drawBackdrop(backdrop);
        drawMoveDemo(true);
        // Only slot 1 and the player are handled. Slot 1 goes first so the player is drawn on top.
        blinkTimer = 1;
        while (blinkTimer > -1) {
            if (health[blinkTimer] > 0) {
                if (blinkTimer == 0) {
                    updatePlayerState();
                } else {
                    updateEnemyState(blinkTimer);
                }
                // Keep the player centred except in the jump-wall kick demo
                if (menuSelection != 6) {
                    posX[0] = centerX;
                }
                drawFrameSprite(
                        posX[blinkTimer] - frameOffsets[frame[blinkTimer]][0],
                        posY[blinkTimer] - frameOffsets[frame[blinkTimer]][1],
                        loadFrame(frame[blinkTimer], defaultPalette, slotColors[blinkTimer]),
                        facing[blinkTimer],
                        frame[blinkTimer]
                );
                // applyHit runs only for frames that have at least one effect entry.
                if (gameData.effectCounts[frame[blinkTimer]] > 0) {
                    applyHit(blinkTimer, frame[blinkTimer]);
                }
            }
            blinkTimer--;
        }
        // Slot 1 is refilled to 30 every frame after drawing, so the demo target never stays down
        // after a hit.
        health[1] = 0x1E;
        drawHud();
    }
    // Draw the background and the player alone
    private void drawPlayer() {
        drawBackdrop(backdrop);
        updatePlayerState();
        drawFrameSprite(
                posX[0] - frameOffsets[frame[0]][0],
                posY[0] - frameOffsets[frame[0]][1],
                loadFrame(frame[0], defaultPalette, slotColors[0]),
                facing[0],
                frame[0]
        );
        drawHud();
        // This toggles on every call. The other draw methods reassign blinkTimer when their loop
        // starts, so the toggle does not carry into them.
        if (blinkTimer == 0) {
            blinkTimer = 1;
        } else {
            blinkTimer = 0;
        }
        // Only slot 4 is checked, and only kinds above 2. The damaging kinds 1 and 2 are not run
        // from here.
        if (effectKind[4] > 2) {
            updateEntity(0x4);
        }
        if (columnCleared == 1) {
            updatePlayer();
        }
    }
    // Update and draw all active actors and effects.
    private void renderFrame() {
        // Any exception ends the frame silently. Slots not yet processed and updatePlayer are
        // skipped, and the next frame starts again from slot 4.
        try {
            drawBackdrop(backdrop);
            // The HUD is drawn before the actors here, so actors can cover it, unlike in
            // drawActors and drawCommandList.
            drawHud();
            for (blinkTimer = 4; blinkTimer > -1; blinkTimer--) {
                // Skip slots with no live actor in them
                if (health[blinkTimer] > 0) {
                    if (blinkTimer > 0) {
                        // Other actors choose their action before their state advances, within the
                        // same frame.
                        chooseAction(blinkTimer);
                    }
                    if (blinkTimer == 0) {
                        updatePlayerState();
                    } else {
                        updateEnemyState(blinkTimer);
                    }
                    drawFrameSprite(
                            posX[blinkTimer] - frameOffsets[frame[blinkTimer]][0],
                            posY[blinkTimer] - frameOffsets[frame[blinkTimer]][1],
                            loadFrame(frame[blinkTimer], defaultPalette, slotColors[blinkTimer]),
                            facing[blinkTimer],
                            frame[blinkTimer]
                    );
                    if (gameData.effectCounts[frame[blinkTimer]] > 0) {
                        applyHit(blinkTimer, frame[blinkTimer]);
                    }
                }
                // Effects run for every slot even when the actor there is inactive, since the
                // effect arrays do not depend on health.
                if (effectKind[blinkTimer] > 0) {
                    updateEntity(blinkTimer);
                }
            }
            if (columnCleared == 1) {
                updatePlayer();
            }
        } catch (Exception e) {
        }
    }
    // ========================
    // ENTITY UPDATE FUNCTIONS
    // ========================
    // Update and draw the effect in the given slot according to its kind
    // (effectKind[slot]); kinds 1 and 2 can damage actors they touch.
    private void updateEntity(int slot) {
        switch (effectKind[slot]) {
            case 0x1: {
                // Count down the pause between hits
                if (effectCounter[slot] > 0) {
                    effectCounter[slot]--;
                }
                // After a hit the cooldown is set to 7 and drops by 1 each frame before this test.
                // A player standing in range is therefore hit once every 7 frames. The hit also
                // needs an exact Y match and health above 1.
                if ((health[0] > 1) && (effectCounter[slot] < 0x1) &&
                        (posY[0] == entityY[slot]) &&
                        (isWithin(posX[0], (entityX[slot] + 0x10), 0xE))
                ) {
                    state[0] = 30;
                    health[0]--;
                    effectCounter[slot] = 0x7;
                    // The colour is picked from health after the decrement but before the clamp
                    // below.
                    if (health[0] < 30) {
                        healthBarColor = 0x902060;
                    } else {
                        healthBarColor = 0xFF0000;
                    }
                    // At 1 the player is held at 1 and switched to state 35 instead of reaching 0.
                    if (health[0] < 2) {
                        health[0] = 1;
                        state[0] = 35;
                    }
                    stateTimer[0] = 0;
                }
                break;
            }
            case 0x2: {
                // 12-step animation cycle
                effectCounter[slot]++;
                // Steps run 0 to 11 and wrap. The first call from effectCounter 0 shows step 1.
                if (effectCounter[slot] > 0xB) {
                    effectCounter[slot] = 0x0;
                }
                switch (effectCounter[slot]) {
                    // The column is drawn in 8 px cells from 39 px up. Steps 0-1 show four body
                    // cells, step 2 three, step 3 two, step 4 one, with the end cell just below
                    // them. Steps 5-11 show only the end cell at 39 px. The base image alternates
                    // between 3 and 24 on steps 0 and 1.
                    case 0x0:
                    case 0x1: {
                        drawImageAt(
                                entityX[slot] -
                                        cellOffsets[1][0],
                                entityY[slot] - 39 -
                                        cellOffsets[1][1],
                                sceneImages[1]
                        );
                        drawImageAt(
                                entityX[slot] -
                                        cellOffsets[1][0],
                                entityY[slot] - 31 -
                                        cellOffsets[1][1],
                                sceneImages[1]
                        );
                        drawImageAt(
                                entityX[slot] -
                                        cellOffsets[1][0],
                                entityY[slot] - 23 -
                                        cellOffsets[1][1],
                                sceneImages[1]
                        );
                        drawImageAt(
                                entityX[slot] -
                                        cellOffsets[1][0],
                                entityY[slot] - 15 -
                                        cellOffsets[1][1],
                                sceneImages[1]
                        );
                        drawImageAt(
                                entityX[slot] -
                                        cellOffsets[2][0],
                                entityY[slot] - 7 -
                                        cellOffsets[2][1],
                                sceneImages[2]
                        );
                        if (effectCounter[slot] == 0) {
                            drawImageAt(
                                    entityX[slot] -
                                            cellOffsets[3][0],
                                    entityY[slot] -
                                            cellOffsets[3][1],
                                    sceneImages[3]
                            );
                        } else {
                            drawImageAt(
                                    entityX[slot] -
                                            cellOffsets[24][0],
                                    entityY[slot] -
                                            cellOffsets[24][1],
                                    sceneImages[24]
                            );
                        }
                        break;
                    }
                    case 0x2: {
                        drawImageAt(
                                entityX[slot] -
                                        cellOffsets[1][0],
                                entityY[slot] - 39 -
                                        cellOffsets[1][1],
                                sceneImages[1]
                        );
                        drawImageAt(
                                entityX[slot] -
                                        cellOffsets[1][0],
                                entityY[slot] - 31 -
                                        cellOffsets[1][1],
                                sceneImages[1]
                        );
                        drawImageAt(
                                entityX[slot] -
                                        cellOffsets[1][0],
                                entityY[slot] - 23 -
                                        cellOffsets[1][1],
                                sceneImages[1]
                        );
                        drawImageAt(
                                entityX[slot] -
                                        cellOffsets[2][0],
                                entityY[slot] - 15 -
                                        cellOffsets[2][1],
                                sceneImages[2]
                        );
                        break;
                    }
                    case 0x3: {
                        drawImageAt(
                                entityX[slot] -
                                        cellOffsets[1][0],
                                entityY[slot] - 39 -
                                        cellOffsets[1][1],
                                sceneImages[1]
                        );
                        drawImageAt(
                                entityX[slot] -
                                        cellOffsets[1][0],
                                entityY[slot] - 31 -
                                        cellOffsets[1][1],
                                sceneImages[1]
                        );
                        drawImageAt(
                                entityX[slot] -
                                        cellOffsets[2][0],
                                entityY[slot] - 23 -
                                        cellOffsets[2][1],
                                sceneImages[2]
                        );
                        break;
                    }
                    case 0x4: {
                        drawImageAt(
                                entityX[slot] -
                                        cellOffsets[1][0],
                                entityY[slot] - 39 -
                                        cellOffsets[1][1],
                                sceneImages[1]
                        );
                        drawImageAt(
                                entityX[slot] -
                                        cellOffsets[2][0],
                                entityY[slot] - 31 -
                                        cellOffsets[2][1],
                                sceneImages[2]
                        );
                        break;
                    }
                    case 0x5:
                    case 0x6:
                    case 0x7:
                    case 0x8:
                    case 0x9:
                    case 0xA:
                    case 0xB: {
                        drawImageAt(
                                entityX[slot] -
                                        cellOffsets[2][0],
                                entityY[slot] - 39 -
                                        cellOffsets[2][1],
                                sceneImages[2]
                        );
                        break;
                    }
                    default:
                        break;
                }
                // Damage every actor in the effect's lane and range during the first steps of the cycle
                for (targetSlot = 0; targetSlot < 5; targetSlot++) {
                    // Damage lands only on steps 0-2, three frames of each 12, at 4 health per
                    // frame. For example 10 becomes 6, then 2, then -2, which is clamped to 1. A
                    // target left at 1 is skipped from then on.
                    if ((health[targetSlot] > 1) && (effectCounter[slot] < 0x3) &&
                            (entityDY[slot] == lane[targetSlot]) &&
                            (isWithin(posX[targetSlot], (entityX[slot] + 0x7), 0xA))
                    ) {
                        state[targetSlot] = 33;
                        health[targetSlot] -= 0x4;
                        if (targetSlot == 0) {
                            if (health[0] < 30) {
                                healthBarColor = 0x902060;
                            } else {
                                healthBarColor = 0xFF0000;
                            }
                        } else {
                            // This records the last non-player slot an effect hit.
                            activeSlot = targetSlot;
                        }
                        if (health[targetSlot] < 2) {
                            health[targetSlot] = 1;
                        }
                        stateTimer[targetSlot] = 0;
                    }
                }
                break;
            }
            case 0x3: {
                // Rise for 11 frames, then deactivate
                effectCounter[slot]++;
                if (effectCounter[slot] > 0xA) {
                    effectKind[slot] = 0x0;
                }
                drawImageAt(
                        entityX[slot] -
                                spriteImageOffsets[29][0],
                        entityY[slot] -
                                effectCounter[slot] -
                                spriteImageOffsets[29][1],
                        spriteImages[29]
                );
                break;
            }
            case 0x4: {
                // Blink phase
                if (effectCounter[slot]++ > 0x2) {
                    effectCounter[slot] = 0x0;
                }
                // Deactivate after the timeout
                if (entityDY[slot]++ > 0x32) {
                    effectKind[slot] = 0x0;
                }
                if (effectCounter[slot] != 0x1) {
                    graphics.setColor(0x0, 0x0, 0x0);
                    // In MIDP, anchor 0x14 is TOP | LEFT, so the text's top-left corner sits 30 px
                    // left of and 5 px above the entity point.
                    graphics.drawString("*MINIMAP", entityX[slot] - 30, entityY[slot] - 5, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            default:
                break;
        }
    }
    // ========================
    // PLAYER MOVEMENT FUNCTIONS
    // ========================
    // Move the player forward in their facing direction, undoing the move
    // when the tile in front blocks it.
    //
    // step: number of pixels to advance.
    private void moveForward(int step) {
        if (facing[0] == 0) {
            // Stay inside the right screen edge
            if (posX[0] < screenWidth - 0xA) {
                // Facing 0 moves right. The step is taken first, then the tile is tested, then the
                // step is undone, so a blocked step leaves posX unchanged. The probed column is
                // scrollOffset + (posX + 5) / 16; for example posX 43 probes window column 3. Type
                // 1 blocks only at groundY or upperFloorY, whichever lane the player is in.
                posX[0] = posX[0] + step;
                // Tile type 1 blocks the player on the ground except in states 4, 5 and 13
                if ((byteAt(tileMap[lane[0]], scrollOffset +
                        (posX[0] + 0x5) / 0x10) == 0x1) &&
                        (state[0] != 0x4) && (state[0] != 0x5) &&
                        (state[0] != 0xD) &&
                        ((posY[0] == groundY) ||
                                (posY[0] == upperFloorY))
                ) {
                    posX[0] = posX[0] - step;
                } else if (((byteAt(tileMap[lane[0]], scrollOffset +
                        (posX[0] +
                                0x5) / 0x10) == 0x2) ||
                        (byteAt(tileMap[lane[0]], scrollOffset +
                                (posX[0] +
                                        0x5) / 0x10) == 0x3)
                )
                        // Tile type 2 blocks below its height, type 3 always
                        &&
                        ((lane[0] == 0x1) && (posY[0] > groundY - 0x1E)
                                ||
                                ((lane[0] == 0x2) && (posY[0] > upperFloorY - 0x1E))
                                ||
                                (byteAt(tileMap[lane[0]], scrollOffset +
                                        (posX[0] +
                                                0x5) / 0x10) == 0x3)
                        )
                ) {
                    // In state 5, hitting a type-3 tile or the screen edge switches to state 15
                    // and resets the timer. Type 2 blocks only below 30 px above the lane's base:
                    // with groundY at 100, lane 1 passes only at posY 70 or less.
                    if ((state[0] == 0x5) &&
                            (byteAt(tileMap[lane[0]], scrollOffset +
                                    (posX[0] + 0x5) / 0x10) ==
                                    0x3)
                    ) {
                        state[0] = 0xF;
                        stateTimer[0] = 0;
                    }
                    //Push player back
                    posX[0] = posX[0] - step;
                }
            } else {
                if (state[0] == 0x5) {
                    state[0] = 0xF;
                    stateTimer[0] = 0;
                }
            }
        } else {
            // Stay inside the left screen edge
            if (posX[0] > 0xA) {
                posX[0] = posX[0] - step;
                // Java division truncates toward zero, so a probe of posX - 5 between -15 and -1
                // still maps to window column 0.
                if (
                        (byteAt(tileMap[lane[0]], scrollOffset +
                                (posX[0] - 0x5) / 0x10) == 0x1)
                                &&
                                (state[0] != 0x4) && (state[0] != 0x5) &&
                                (state[0] != 0xD) &&
                                ((posY[0] == groundY) ||
                                        (posY[0] == upperFloorY))
                ) {
                    posX[0] = posX[0] + step;
                } else if (((byteAt(tileMap[lane[0]], scrollOffset +
                        (posX[0] -
                                0x5) / 0x10) == 0x2) ||
                        (byteAt(tileMap[lane[0]], scrollOffset +
                                (posX[0] -
                                        0x5) / 0x10) == 0x3)
                )
                        &&
                        ((lane[0] == 0x1) &&
                                (posY[0] > groundY - 0x1E)
                                ||
                                ((lane[0] == 0x2) && (posY[0] >
                                        upperFloorY - 0x1E))
                                ||
                                (byteAt(tileMap[lane[0]], scrollOffset +
                                        (posX[0] -
                                                0x5) / 0x10) == 0x3)
                        )
                ) {
                    if ((state[0] == 0x5) &&
                            (byteAt(tileMap[lane[0]], scrollOffset +
                                    (posX[0] - 0x5) / 0x10) ==
                                    0x3)
                    ) {
                        state[0] = 0xF;
                        stateTimer[0] = 0;
                    }
                    //Push player back
                    posX[0] = posX[0] + step;
                }
            } else {
                if (state[0] == 0x5) {
                    state[0] = 0xF;
                    stateTimer[0] = 0;
                }
            }
        }
    }
    // Move the player backward (opposite to their facing direction),
    // undoing the move when it enters a tile of type 1 to 3.
    //
    // step: number of pixels to retreat.
    private void moveBack(int step) {
        if (facing[0] == 1) {
            if (posX[0] < screenWidth - 0xA) {
                posX[0] = posX[0] + step;
                // Facing 1 moves right here. Any tile of type 1-3 blocks, whatever the height or
                // state, and reaching an edge changes no state, unlike moveForward.
                if ((byteAt(tileMap[lane[0]], scrollOffset +
                        (posX[0] + 0x5) / 0x10) > 0x0)
                        && (byteAt(tileMap[lane[0]], scrollOffset +
                        (posX[0] + 0x5) / 0x10) < 0x4)
                ) {
                    posX[0] = posX[0] - step;
                }
            }
        } else {
            if (posX[0] > 0xA) {
                posX[0] = posX[0] - step;
                if ((byteAt(tileMap[lane[0]], scrollOffset +
                        (posX[0] - 0x5) / 0x10) > 0x0)
                        && (byteAt(tileMap[lane[0]], scrollOffset +
                        (posX[0] - 0x5) / 0x10) < 0x4)
                ) {
                    posX[0] = posX[0] + step;
                }
            }
        }
    }
    // Advances the player (slot 0) by one tick of its state machine.
    private void updatePlayerState()
    {
        switch(state[0])
        {
        case 0:
            // Idle alternates two frames per tick, and bonusCount above 0 swaps in 138 and 139.
            if(bonusCount > 0)
            {
                if(frame[0] == 139)
                    frame[0] = 138;
                else
                    frame[0] = 139;
            } else
            if(frame[0] == 12)
                frame[0] = 14;
            else
                frame[0] = 12;
            // Health below 2 is the death threshold. State 35 passes to death state 44 when it
            // ends.
            if(health[0] < 2)
            {
                stateTimer[0] = 0;
                state[0] = 35;
            }
            break;

        case 1:
            // The walk cycles frames 0 to 3. The run in state 2 cycles frames 4 to 7 and does not
            // check health.
            if(frame[0] > 2)
                frame[0] = 0;
            else
                frame[0]++;
            moveForward(2);
            // Tile lookup used throughout this method. The row is the lane and the column is
            // scrollOffset plus posX in 16-pixel steps, so posX 40 with scrollOffset 3 reads
            // column 5. Codes 0, 1 and 2 are floor heights 0, 15 and 30 pixels above the lane
            // base, and 4 hands the player to state 39.
            switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
            {
            // For code 0, any lane other than 1 takes upperFloorY. Codes 1 and 2 only adjust lanes
            // that are exactly 1 or 2. With groundY 150, codes 0, 1 and 2 give y 150, 135 and 120.
            case 0:
                if(lane[0] == 1)
                    posY[0] = groundY;
                else
                    posY[0] = upperFloorY;
                break;

            case 1:
                if(lane[0] == 1)
                    posY[0] = groundY - 15;
                if(lane[0] == 2)
                    posY[0] = upperFloorY - 15;
                break;

            case 4:
                state[0] = 39;
                break;
            }
            if(health[0] < 2)
            {
                stateTimer[0] = 0;
                state[0] = 35;
            }
            break;

        case 2:
            if(frame[0] > 6)
                frame[0] = 4;
            else
                frame[0]++;
            moveForward(6);
            switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
            {
            case 0:
                if(lane[0] == 1)
                    posY[0] = groundY;
                else
                    posY[0] = upperFloorY;
                break;

            case 1:
                if(lane[0] == 1)
                    posY[0] = groundY - 15;
                if(lane[0] == 2)
                    posY[0] = upperFloorY - 15;
                break;

            case 4:
                state[0] = 39;
                break;
            }
            break;

        case 3:
        case 4:
        case 5:
            // The frame is read before the counter advances and the vertical step after it. Frames
            // therefore come from frameTable[0..8] and steps from frameTable[10..18], and the jump
            // ends when the counter reaches 9.
            frame[0] = gameData.frameTable[stateTimer[0]];
            stateTimer[0]++;
            // Drift applies only on the first six ticks, and state 3 never drifts.
            if(stateTimer[0] < 7)
                if(state[0] == 5)
                    moveForward(6);
                else
                if(state[0] == 4)
                    moveForward(4);
            posY[0] += gameData.frameTable[stateTimer[0] + 9];
            // Each tile height snaps the player up once the player is below it. After tick 6 the
            // snap is unconditional, so the last ticks cannot leave the player in the air.
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 2)
            {
                if(lane[0] == 1 && (posY[0] > groundY - 30 || stateTimer[0] > 6))
                    posY[0] = groundY - 30;
                if(lane[0] == 2 && (posY[0] > upperFloorY - 30 || stateTimer[0] > 6))
                    posY[0] = upperFloorY - 30;
            } else
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 1)
            {
                if(lane[0] == 1 && (posY[0] > groundY - 15 || stateTimer[0] > 6))
                    posY[0] = groundY - 15;
                if(lane[0] == 2 && (posY[0] > upperFloorY - 15 || stateTimer[0] > 6))
                    posY[0] = upperFloorY - 15;
            } else
            if(stateTimer[0] > 6)
                if(lane[0] == 1)
                    posY[0] = groundY;
                else
                    posY[0] = upperFloorY;
            if(stateTimer[0] == 9)
                state[0] = stateTimer[0] = 0;
            if(frame[0] == 10 && byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 4)
                state[0] = 39;
            // Ledge grab. The player must still be in lane 1 and within 15 pixels below upperFloorY,
            // the upper-lane tile under the player must be 4, and the next upper-lane column in
            // the facing direction must be 0.
            if(posY[0] < upperFloorY + 15 && lane[0] == 1 && byteAt(tileMap[2], scrollOffset + posX[0] / 16) == 4)
            {
                if(facing[0] == 0 && byteAt(tileMap[2], scrollOffset + posX[0] / 16 + 1) == 0)
                {
                    // Finds the first 16-pixel boundary to the right of posX and hangs 2 pixels
                    // left of it, so posX 37 gives boundary 48 and posX 46. If no boundary below
                    // screenWidth is greater than posX, nothing is grabbed.
                    for(scanX = 0; scanX < screenWidth; scanX += 16)
                        if(posX[0] < scanX)
                        {
                            posX[0] = scanX - 2;
                            state[0] = 41;
                            frame[0] = 71;
                            posY[0] = upperFloorY + 24;
                            stateTimer[0] = 0;
                            break;
                        }

                } else
                if(facing[0] == 1 && byteAt(tileMap[2], scrollOffset + posX[0] / 16 - 1) == 0)
                {
                    // Same scan for facing 1, but it hangs 14 pixels left of the boundary, so posX
                    // 37 gives 34.
                    for(scanX = 0; scanX < screenWidth; scanX += 16)
                        if(posX[0] < scanX)
                        {
                            posX[0] = scanX - 14;
                            state[0] = 41;
                            frame[0] = 71;
                            posY[0] = upperFloorY + 24;
                            stateTimer[0] = 0;
                            break;
                        }

                }
            }
            break;

        case 6:
            stateTimer[0]++;
            frame[0] = 76;
            // Landing lasts 3 ticks and then idles on frame 77.
            if(stateTimer[0] > 2)
            {
                state[0] = 0;
                frame[0] = 77;
            }
            break;

        case 7:
            // States 7 to 11 advance the frame by one per tick and end on a fixed frame: 13, 18,
            // 20, 24 or 28. The entry frame must be below that end frame.
            if(frame[0] == 13)
            {
                state[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0:
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = upperFloorY;
                    break;

                case 1:
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 15;
                    break;

                case 2:
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                    break;
                }
            } else
            {
                frame[0]++;
            }
            break;

        case 8:
            if(frame[0] == 18)
            {
                state[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0:
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = upperFloorY;
                    break;

                case 1:
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 15;
                    break;

                case 2:
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                    break;

                case 4:
                    state[0] = 39;
                    break;
                }
            } else
            {
                frame[0]++;
                // The lunge starts only after frame 16 and only while posX is more than 10 pixels
                // from both screen edges.
                if(frame[0] > 16 && posX[0] > 10 && posX[0] < screenWidth - 10)
                    moveForward(2);
            }
            break;

        case 9:
            if(frame[0] == 20)
            {
                state[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0:
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = upperFloorY;
                    break;

                case 1:
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 15;
                    break;

                case 2:
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                    break;
                }
            } else
            {
                frame[0]++;
            }
            break;

        case 10:
            if(frame[0] == 24)
            {
                state[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0:
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = upperFloorY;
                    break;

                case 1:
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 15;
                    break;

                case 2:
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                    break;
                }
            } else
            {
                frame[0]++;
            }
            break;

        case 11:
            if(frame[0] == 28)
            {
                state[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0:
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = upperFloorY;
                    break;

                case 1:
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 15;
                    break;

                case 2:
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                    break;

                case 4:
                    state[0] = 39;
                    break;
                }
            } else
            {
                frame[0]++;
                if(frame[0] > 16 && posX[0] > 10 && posX[0] < screenWidth - 10)
                    moveForward(2);
            }
            break;

        case 12:
            // Frames come from frameTable[18..24], moving 8 pixels per tick until the counter
            // passes 6.
            frame[0] = gameData.frameTable[stateTimer[0] + 18];
            stateTimer[0]++;
            if(stateTimer[0] > 6)
            {
                state[0] = stateTimer[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0:
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = upperFloorY;
                    break;

                case 1:
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 15;
                    break;

                case 2:
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                    break;
                }
            } else
            {
                moveForward(8);
            }
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 4)
                state[0] = 39;
            break;

        case 13:
            stateTimer[0]++;
            frame[0]++;
            // The push distance follows damage: 3, 4 and 5 give 2, 4 and 8 pixels, and any other
            // value does not move the player.
            if(preKickState[0] == 3)
                moveForward(2);
            else
            if(preKickState[0] == 4)
                moveForward(4);
            else
            if(preKickState[0] == 5)
                moveForward(8);
            if(stateTimer[0] > 2)
            {
                state[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0:
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = upperFloorY;
                    break;

                case 1:
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 15;
                    break;

                case 2:
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                    break;

                case 4:
                    state[0] = 39;
                    break;
                }
            }
            break;

        case 15:
        case 16:
            stateTimer[0]++;
            frame[0] = 77 + stateTimer[0];
            // Frames count up from 78 and steps come from frameTable[53..59]. State 16 holds frame
            // 85 from tick 5 on, and ticks 4 to 6 push back 10 pixels each.
            posY[0] += gameData.frameTable[52 + stateTimer[0]];
            if(stateTimer[0] > 4 && state[0] == 16)
                frame[0] = 85;
            if(stateTimer[0] > 6)
            {
                state[0] = 0;
                if(lane[0] == 1)
                    posY[0] = groundY;
                else
                    posY[0] = upperFloorY;
                if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 4)
                    state[0] = 39;
            } else
            if(stateTimer[0] > 3)
                moveBack(10);
            // These tile checks run from tick 6 on, including the ending tick, so they override
            // the base y set above.
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 2 && stateTimer[0] > 5)
            {
                if(lane[0] == 1)
                    posY[0] = groundY - 30;
                if(lane[0] == 2)
                    posY[0] = upperFloorY - 30;
            } else
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 1 && stateTimer[0] > 5)
            {
                if(lane[0] == 1)
                    posY[0] = groundY - 15;
                if(lane[0] == 2)
                    posY[0] = upperFloorY - 15;
            }
            break;

        case 17:
            frame[0]++;
            // The turn flips facing at frame 112 and ends at frame 114.
            if(frame[0] == 112)
            {
                if(facing[0] == 0)
                    facing[0] = 1;
                else
                    facing[0] = 0;
            } else
            if(frame[0] == 114)
                state[0] = 0;
            break;

        case 18:
            // A live slot in the same lane, within 20 pixels and ahead in the facing direction,
            // stops the dash and sends the player to state 23.
            for(columnIndex2 = 1; columnIndex2 < 5; columnIndex2++)
                if(health[columnIndex2] > 1 && lane[0] == lane[columnIndex2] && isWithin(posX[columnIndex2], posX[0], 20))
                    if(facing[0] == 0 && posX[0] < posX[columnIndex2] || facing[0] == 1 && posX[0] > posX[columnIndex2])
                        state[0] = 23;

            // The dash moves 18 pixels per tick. Passing the right margin sets gameState to savedGameState,
            // passing the left margin sets it to 16, and both clamp posX 10 pixels inside the
            // screen.
            if(state[0] == 18)
                if(facing[0] == 0)
                {
                    posX[0] += 18;
                    // Frame 95 is shown inside the last 30 pixels before the right edge.
                    if(posX[0] > screenWidth - 30)
                        frame[0] = 95;
                    if(posX[0] > screenWidth - 10)
                    {
                        frame[0] = 137;
                        posX[0] = screenWidth - 10;
                        state[0] = 0;
                        gameState = savedGameState;
                        switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                        {
                        case 0:
                            if(lane[0] == 1)
                                posY[0] = groundY;
                            else
                                posY[0] = upperFloorY;
                            break;

                        case 1:
                            if(lane[0] == 1)
                                posY[0] = groundY - 15;
                            if(lane[0] == 2)
                                posY[0] = upperFloorY - 15;
                            break;

                        case 2:
                            if(lane[0] == 1)
                                posY[0] = groundY - 30;
                            if(lane[0] == 2)
                                posY[0] = upperFloorY - 30;
                            break;

                        case 4:
                            state[0] = 39;
                            break;
                        }
                    }
                } else
                {
                    posX[0] -= 18;
                    if(posX[0] < 10)
                    {
                        frame[0] = 137;
                        posX[0] = 10;
                        state[0] = 0;
                        gameState = 16;
                        switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                        {
                        case 0:
                            if(lane[0] == 1)
                                posY[0] = groundY;
                            else
                                posY[0] = upperFloorY;
                            break;

                        case 1:
                            if(lane[0] == 1)
                                posY[0] = groundY - 15;
                            if(lane[0] == 2)
                                posY[0] = upperFloorY - 15;
                            break;

                        case 2:
                            if(lane[0] == 1)
                                posY[0] = groundY - 30;
                            if(lane[0] == 2)
                                posY[0] = upperFloorY - 30;
                            break;

                        case 4:
                            state[0] = 39;
                            break;
                        }
                    }
                }
            // Tile 3 acts as a wall for the dash. The 18-pixel step is undone and the player
            // bounces into state 23.
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 3)
            {
                state[0] = 23;
                if(facing[0] == 0)
                    posX[0] -= 18;
                else
                    posX[0] += 18;
            }
            if(state[0] == 23)
                frame[0] = 137;
            break;

        case 19:
            frame[0]++;
            // State 19 runs to frame 130 and then hands frame 131 to state 20, which returns to
            // frame 0 after 133.
            if(frame[0] > 130)
            {
                frame[0] = 131;
                state[0] = 20;
            }
            break;

        case 20:
            frame[0]++;
            if(frame[0] > 133)
                state[0] = frame[0] = 0;
            break;

        case 21:
            stateTimer[0]++;
            switch(stateTimer[0])
            {
            // Facing flips on ticks 1 and 4, so the net facing is unchanged.
            case 1:
                if(facing[0] == 0)
                    facing[0] = 1;
                else
                    facing[0] = 0;
                frame[0] = 28;
                break;

            case 2:
                frame[0] = 23;
                break;

            case 3:
                frame[0] = 134;
                break;

            case 4:
                if(facing[0] == 0)
                    facing[0] = 1;
                else
                    facing[0] = 0;
                state[0] = frame[0] = 0;
                break;
            }
            break;

        case 22:
            stateTimer[0]++;
            frame[0] = gameData.frameTable[114 + stateTimer[0]];
            if(stateTimer[0] == 2)
            {
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0:
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = upperFloorY;
                    break;

                case 1:
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 15;
                    break;

                case 2:
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                    break;

                case 4:
                    state[0] = 39;
                    break;
                }
            } else
            if(stateTimer[0] == 5 || stateTimer[0] == 9)
            {
                // Facing flips on ticks 5, 9 and 11, so the player leaves this state facing the
                // other way. Frames come from frameTable[115..125].
                if(facing[0] == 0)
                    facing[0] = 1;
                else
                    facing[0] = 0;
            } else
            if(stateTimer[0] == 11)
            {
                if(facing[0] == 0)
                    facing[0] = 1;
                else
                    facing[0] = 0;
                stateTimer[0] = 0;
                state[0] = 53;
            }
            break;

        case 23:
            stateTimer[0]++;
            // Frames come from frameTable[86..96] and steps from [96..106]. Tick 10 lands the
            // player, and tick 11 returns to idle frame 70 with gameState set to savedGameState.
            frame[0] = gameData.frameTable[85 + stateTimer[0]];
            posY[0] += gameData.frameTable[95 + stateTimer[0]];
            if(stateTimer[0] == 10)
            {
                frame[0] = 104;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0:
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = upperFloorY;
                    break;

                case 1:
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 15;
                    break;

                case 2:
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                    break;

                case 4:
                    state[0] = 39;
                    break;
                }
            }
            if(stateTimer[0] > 10)
            {
                state[0] = 0;
                frame[0] = 70;
                gameState = savedGameState;
            }
            break;

        case 24:
            stateTimer[0]++;
            frame[0] = 77 + stateTimer[0];
            // Same as states 15 and 16, but steps come from frameTable[126..132].
            posY[0] += gameData.frameTable[125 + stateTimer[0]];
            if(stateTimer[0] > 4 && state[0] == 16)
                frame[0] = 85;
            if(stateTimer[0] > 6)
            {
                state[0] = 0;
                if(lane[0] == 1)
                    posY[0] = groundY;
                else
                    posY[0] = upperFloorY;
                if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 4)
                    state[0] = 39;
            } else
            if(stateTimer[0] > 3)
                moveBack(10);
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 2 && stateTimer[0] > 5)
            {
                if(lane[0] == 1)
                    posY[0] = groundY - 30;
                if(lane[0] == 2)
                    posY[0] = upperFloorY - 30;
            } else
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 1 && stateTimer[0] > 5)
            {
                if(lane[0] == 1)
                    posY[0] = groundY - 15;
                if(lane[0] == 2)
                    posY[0] = upperFloorY - 15;
            }
            break;

        case 25:
            stateTimer[0]++;
            switch(stateTimer[0])
            {
            case 1:
                frame[0] = 140;
                break;

            case 2:
                frame[0] = 141;
                break;

            case 3:
                frame[0] = 102;
                state[0] = 41;
                // Entering state 41 with the counter at 10 shows only its last two entries,
                // frameTable[70] and [71].
                stateTimer[0] = 10;
                break;
            }
            break;

        case 26:
            stateTimer[0]++;
            switch(stateTimer[0])
            {
            case 1:
                frame[0] = 100;
                break;

            case 2:
                frame[0] = 140;
                break;

            case 3:
                // Facing flips on ticks 3 and 4 cancel out.
                if(facing[0] == 0)
                    facing[0] = 1;
                else
                    facing[0] = 0;
                frame[0] = 142;
                break;

            case 4:
                if(facing[0] == 0)
                    facing[0] = 1;
                else
                    facing[0] = 0;
                frame[0] = 100;
                state[0] = 41;
                // As in state 25, the hang starts near its end.
                stateTimer[0] = 10;
                break;
            }
            break;

        case 27:
            stateTimer[0]++;
            // Frame 153 is shown for ticks 1 to 3 and 154 afterwards. The effect fires on tick 10.
            if(stateTimer[0] < 4)
                frame[0] = 153;
            else
                frame[0] = 154;
            if(stateTimer[0] > 9)
            {
                state[0] = 0;
                gameState = savedGameState;
                if(vibrationEnabled)
                    vibrate(1);
                // Slots 1 to 4 that are alive (health above 1) each lose statTable[154] health,
                // floored at 1. behaviorType 11 goes to state 28 if that leaves it below 2,
                // otherwise to 29; all others go to 33.
                for(columnIndex2 = 1; columnIndex2 < 5; columnIndex2++)
                    if(health[columnIndex2] > 1)
                    {
                        state[columnIndex2] = 33;
                        health[columnIndex2] -= gameData.statTable[154];
                        if(health[columnIndex2] < 2)
                            health[columnIndex2] = 1;
                        if(behaviorType[columnIndex2] == 11)
                            if(health[columnIndex2] < 2)
                                state[columnIndex2] = 28;
                            else
                                state[columnIndex2] = 29;
                        stateTimer[columnIndex2] = 0;
                    }

            }
            break;

        case 30:
            stateTimer[0]++;
            if(stateTimer[0] > 1)
            {
                state[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0:
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = upperFloorY;
                    break;

                case 1:
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 15;
                    break;

                case 2:
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                    break;

                case 4:
                    state[0] = 39;
                    break;
                }
            }
            // The frame is set after the exit check, so the exit tick still shows the hit frame
            // and is still pushed back 1 pixel.
            frame[0] = 29;
            moveBack(1);
            break;

        case 31:
            stateTimer[0]++;
            if(stateTimer[0] > 2)
            {
                state[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0:
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = upperFloorY;
                    break;

                case 1:
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 15;
                    break;

                case 2:
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                    break;

                case 4:
                    state[0] = 39;
                    break;
                }
            }
            frame[0] = 33;
            moveBack(1);
            break;

        case 32:
            stateTimer[0]++;
            if(stateTimer[0] > 5)
            {
                state[0] = stateTimer[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0:
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = upperFloorY;
                    break;

                case 1:
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 15;
                    break;

                case 2:
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                    break;

                case 4:
                    state[0] = 39;
                    break;
                }
            }
            // Tick 1 shows frame 31 and later ticks show 32.
            if(stateTimer[0] == 1)
                frame[0] = 31;
            else
                frame[0] = 32;
            moveBack(1);
            break;

        case 33:
            stateTimer[0]++;
            // Frames come from frameTable[46..52] and steps from [25..31]. Over tile 4 after tick
            // 3, the fall switches to state 43.
            frame[0] = gameData.frameTable[45 + stateTimer[0]];
            posY[0] += gameData.frameTable[24 + stateTimer[0]];
            if(stateTimer[0] > 3 && byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 4)
                state[0] = 43;
            if(stateTimer[0] > 6)
            {
                state[0] = 37;
                stateTimer[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0:
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = upperFloorY;
                    break;

                case 1:
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 15;
                    break;

                case 2:
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                    break;
                }
                // Health below 2 after landing turns recovery into death state 44.
                if(health[0] < 2)
                {
                    state[0] = 44;
                    stateTimer[0] = 0;
                    if(vibrationEnabled)
                        vibrate(1);
                }
            } else
            {
                moveBack(8);
            }
            // A snap to floor height happens only on frames 35 or 0, or over a 1 tile.
            if(frame[0] == 35 || frame[0] == 0 || byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 1)
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0:
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = upperFloorY;
                    break;

                case 1:
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 15;
                    break;

                case 2:
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                    break;
                }
            break;

        case 34:
            stateTimer[0]++;
            // Frames come from frameTable[32..37] and steps from [39..44]. The state ends on tick
            // 6.
            frame[0] = gameData.frameTable[31 + stateTimer[0]];
            posY[0] += gameData.frameTable[38 + stateTimer[0]];
            if(stateTimer[0] > 3 && byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 4)
                state[0] = 43;
            if(stateTimer[0] > 5)
            {
                state[0] = 36;
                stateTimer[0] = 0;
                if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 2)
                {
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                } else
                if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 1)
                {
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 15;
                } else
                if(lane[0] == 1)
                    posY[0] = groundY;
                else
                    posY[0] = upperFloorY;
                if(health[0] < 2)
                {
                    state[0] = 44;
                    stateTimer[0] = 0;
                    // Unlike state 33, a death here also flips facing.
                    if(facing[0] == 1)
                        facing[0] = 0;
                    else
                        facing[0] = 1;
                    if(vibrationEnabled)
                        vibrate(1);
                }
            } else
            {
                moveBack(8);
            }
            // A snap to floor height happens only on frames 44 or 0, or over a 1 tile. Over a 1
            // tile it only lifts the player, never lowers them.
            if(frame[0] == 44 || frame[0] == 0 || byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 1)
                if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 2)
                {
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                } else
                if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 1)
                {
                    if(lane[0] == 1 && posY[0] > groundY - 15)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2 && posY[0] > upperFloorY - 15)
                        posY[0] = upperFloorY - 15;
                } else
                if(lane[0] == 1)
                    posY[0] = groundY;
                else
                    posY[0] = upperFloorY;
            break;

        case 35:
            stateTimer[0]++;
            // Frames run 59 to 61. Ticks 1 and 2 push back 2 pixels each, and tick 3 ends the
            // state in 36 or in death.
            frame[0] = 58 + stateTimer[0];
            if(stateTimer[0] > 2)
            {
                stateTimer[0] = 0;
                state[0] = 36;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0:
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = upperFloorY;
                    break;

                case 1:
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 15;
                    break;

                case 2:
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                    break;

                case 4:
                    state[0] = 39;
                    break;
                }
                if(health[0] < 2)
                {
                    state[0] = 44;
                    stateTimer[0] = 0;
                    if(facing[0] == 1)
                        facing[0] = 0;
                    else
                        facing[0] = 1;
                    if(vibrationEnabled)
                        vibrate(1);
                }
            } else
            {
                moveBack(2);
            }
            break;

        case 36:
            stateTimer[0]++;
            // Frames 55 to 58 over 4 ticks. Tile 4 under the player overrides the return to idle.
            frame[0] = 54 + stateTimer[0];
            if(stateTimer[0] > 3)
                state[0] = stateTimer[0] = 0;
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 4)
                state[0] = 39;
            break;

        case 37:
            stateTimer[0]++;
            // Frames 43 to 49 over 7 ticks.
            frame[0] = 42 + stateTimer[0];
            if(stateTimer[0] > 6)
                state[0] = stateTimer[0] = 0;
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 4)
                state[0] = 39;
            break;

        case 38:
            frame[0]++;
            // The base y is reset to groundY-30 every tick and then overridden by frame. Frame 71
            // sits at upperFloorY+24 and frames 72 to 76 at upperFloorY. At frame 77 the climb finishes
            // in lane 2, shifted 5 pixels toward facing.
            posY[0] = groundY - 30;
            if(frame[0] == 71)
                posY[0] = upperFloorY + 24;
            else
            if(frame[0] > 71 && frame[0] < 77)
                posY[0] = upperFloorY;
            else
            if(frame[0] == 77)
            {
                state[0] = 0;
                lane[0] = 2;
                posY[0] = upperFloorY;
                if(facing[0] == 0)
                    posX[0] += 5;
                else
                    posX[0] -= 5;
            }
            break;

        case 39:
            // The fall is forced into lane 1 and drops 18 pixels per tick. Landing on tile 2 goes
            // straight to idle frame 77, while tiles 1 and 0 go through landing state 6.
            posY[0] += 18;
            frame[0] = 70;
            lane[0] = 1;
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 2 && posY[0] > groundY - 30)
            {
                state[0] = 0;
                frame[0] = 77;
                posY[0] = groundY - 30;
            } else
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 1 && posY[0] > groundY - 15)
            {
                state[0] = 6;
                frame[0] = 76;
                stateTimer[0] = 0;
                posY[0] = groundY - 15;
            } else
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 0 && posY[0] > groundY)
            {
                state[0] = 6;
                stateTimer[0] = 0;
                frame[0] = 76;
                posY[0] = groundY;
            }
            // While the player is between 20 and 40 pixels below upperFloorY, the same ledge grab as
            // in the jump states is possible.
            if(posY[0] > upperFloorY + 20 && posY[0] < upperFloorY + 40)
                if(facing[0] == 0 && byteAt(tileMap[2], scrollOffset + posX[0] / 16 + 1) == 0)
                {
                    for(scanX = 0; scanX < screenWidth; scanX += 16)
                        if(posX[0] < scanX)
                        {
                            posX[0] = scanX - 2;
                            state[0] = 41;
                            frame[0] = 71;
                            posY[0] = upperFloorY + 24;
                            stateTimer[0] = 0;
                            break;
                        }

                } else
                if(facing[0] == 1 && byteAt(tileMap[2], scrollOffset + posX[0] / 16 - 1) == 0)
                {
                    for(scanX = 0; scanX < screenWidth; scanX += 16)
                        if(posX[0] < scanX)
                        {
                            posX[0] = scanX - 14;
                            state[0] = 41;
                            frame[0] = 71;
                            posY[0] = upperFloorY + 24;
                            stateTimer[0] = 0;
                            break;
                        }

                }
            break;

        case 40:
            frame[0]++;
            // Climb within the current lane. Frames 71 to 76 sit 30 pixels above the lane base,
            // with frame 71 another 24 pixels lower, and frame 77 finishes with a 5-pixel shift.
            if(frame[0] > 70 && frame[0] < 77)
            {
                if(lane[0] == 1)
                    posY[0] = groundY - 30;
                else
                if(lane[0] == 2)
                    posY[0] = upperFloorY - 30;
                if(frame[0] == 71)
                    posY[0] += 24;
            } else
            if(frame[0] == 77)
            {
                state[0] = 0;
                if(facing[0] == 0)
                    posX[0] += 5;
                else
                    posX[0] -= 5;
            }
            break;

        case 41:
            lane[0] = 1;
            posY[0] = upperFloorY + 24;
            // The counter stops at 12, so the hang reads frameTable[60..71] and then holds entry
            // 71 until another state takes over.
            if(stateTimer[0] < 12)
                stateTimer[0]++;
            frame[0] = gameData.frameTable[stateTimer[0] + 59];
            break;

        case 42:
            // Lane-aware fall used on respawn. Tile 3 counts as plain floor here, and tile 4 in
            // lane 2 passes the fall on to state 39.
            posY[0] += 18;
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 2 && (posY[0] > groundY - 30 && lane[0] == 1 || posY[0] > upperFloorY - 30 && lane[0] == 2))
            {
                state[0] = 0;
                frame[0] = 77;
                if(lane[0] == 1)
                    posY[0] = groundY - 30;
                if(lane[0] == 2)
                    posY[0] = upperFloorY - 30;
            } else
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 1 && (posY[0] > groundY - 15 && lane[0] == 1 || posY[0] > upperFloorY - 15 && lane[0] == 2))
            {
                state[0] = 6;
                frame[0] = 76;
                stateTimer[0] = 0;
                if(lane[0] == 1)
                    posY[0] = groundY - 15;
                if(lane[0] == 2)
                    posY[0] = upperFloorY - 15;
            } else
            if((byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 0 || byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 3) && (posY[0] > groundY && lane[0] == 1 || posY[0] > upperFloorY && lane[0] == 2))
            {
                state[0] = 6;
                frame[0] = 76;
                stateTimer[0] = 0;
                if(lane[0] == 1)
                    posY[0] = groundY;
                else
                    posY[0] = upperFloorY;
            } else
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 4 && lane[0] == 2 && posY[0] > upperFloorY)
                state[0] = 39;
            break;

        case 43:
            // Knockdown fall at 24 pixels per tick, always into lane 1. Landing leads to recovery
            // state 37, or to death state 44 when health is below 2.
            posY[0] += 24;
            frame[0] = 44;
            lane[0] = 1;
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 2 && posY[0] > groundY - 30)
            {
                frame[0] = 43;
                stateTimer[0] = 0;
                state[0] = 37;
                posY[0] = groundY - 30;
                if(health[0] < 2)
                {
                    state[0] = 44;
                    stateTimer[0] = 0;
                    if(vibrationEnabled)
                        vibrate(1);
                }
            } else
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 1 && posY[0] > groundY - 15)
            {
                frame[0] = 43;
                stateTimer[0] = 0;
                state[0] = 37;
                posY[0] = groundY - 15;
                if(health[0] < 2)
                {
                    state[0] = 44;
                    stateTimer[0] = 0;
                    if(vibrationEnabled)
                        vibrate(1);
                }
            } else
            if((byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 0 || byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 3) && posY[0] > groundY)
            {
                frame[0] = 43;
                stateTimer[0] = 0;
                state[0] = 37;
                posY[0] = groundY;
                if(health[0] < 2)
                {
                    state[0] = 44;
                    stateTimer[0] = 0;
                    if(vibrationEnabled)
                        vibrate(1);
                }
            }
            break;

        case 44:
            frame[0] = 37;
            stateTimer[0]++;
            cycleIndex[0]++;
            if(cycleIndex[0] > 3)
                cycleIndex[0] = 0;
            // Sprites 10 to 13 are drawn in rotation during the update itself, each shifted by its
            // own spriteOffsets entry.
            drawSprite(posX[0] - spriteOffsets[10 + cycleIndex[0]][0], posY[0] - spriteOffsets[10 + cycleIndex[0]][1], sprites[10 + cycleIndex[0]], facing[0]);
            // Death resolves on tick 15. One from livesLeft is taken and clamped at 0, the map is
            // redrawn, and then the game either ends or respawns.
            if(stateTimer[0] == 15)
            {
                livesLeft--;
                if(livesLeft < 0)
                    livesLeft = 0;
                roomLayout = 2;
                // Any 0 in the first visibleTileCount columns of row 2 selects drawMap; otherwise
                // drawScene runs.
                for(scanIndex = 0; scanIndex < visibleTileCount; scanIndex++)
                    if(byteAt(tileMap[2], scrollOffset + scanIndex) == 0)
                        roomLayout = 1;

                if(roomLayout == 1)
                    drawMap();
                else
                    drawScene();
                // gameMode 2 never ends the game here, whatever livesLeft is.
                if(livesLeft <= 0 && gameMode != 2)
                {
                    health[0] = 0;
                    collisionFlag = 0;
                    scanRow = 0;
                    resetSlots();
                    gameState = 19;
                } else
                {
                    // Respawn drops from y 20 in falling state 42 with health 90.
                    posY[0] = 20;
                    frame[0] = 70;
                    state[0] = 42;
                    health[0] = 90;
                    gameState = 20;
                    collisionFlag = 0;
                    healthBarColor = 0xff0000;
                }
            }
            break;

        case 45:
            stateTimer[0]++;
            frame[0]++;
            // The frame climbs to 94 and holds there. After 15 ticks gameState is set to savedGameState.
            if(frame[0] > 94)
                frame[0] = 94;
            if(stateTimer[0] > 14)
            {
                state[0] = 0;
                gameState = savedGameState;
            }
            break;

        case 46:
            frame[0] = 104;
            if(facing[0] == 0)
            {
                posX[0] -= 15;
                // The slide continues while posX stays at 10 or more and the tile under posX+5 is
                // neither 2 nor 3. Stopping at the screen edge pins posX to 5, and stopping at a
                // tile pushes it 20 pixels back. Either way the slide ends in state 35.
                if(posX[0] >= 10 && byteAt(tileMap[lane[0]], scrollOffset + (posX[0] + 5) / 16) != 2 && byteAt(tileMap[lane[0]], scrollOffset + (posX[0] + 5) / 16) != 3)
                    break;
                if(byteAt(tileMap[lane[0]], scrollOffset + (posX[0] + 5) / 16) != 2 && byteAt(tileMap[lane[0]], scrollOffset + (posX[0] + 5) / 16) != 3)
                    posX[0] = 5;
                else
                    posX[0] += 20;
                frame[0] = 105;
                stateTimer[0] = 0;
                state[0] = 35;
                if(vibrationEnabled)
                    vibrate(1);
            } else
            {
                posX[0] += 15;
                // Mirror of the facing-0 slide. It tests posX-5 and pins posX at screenWidth-5.
                if(posX[0] <= screenWidth - 10 && byteAt(tileMap[lane[0]], scrollOffset + (posX[0] - 5) / 16) != 2 && byteAt(tileMap[lane[0]], scrollOffset + (posX[0] - 5) / 16) != 3)
                    break;
                if(byteAt(tileMap[lane[0]], scrollOffset + (posX[0] - 5) / 16) != 2 && byteAt(tileMap[lane[0]], scrollOffset + (posX[0] - 5) / 16) != 3)
                    posX[0] = screenWidth - 5;
                else
                    posX[0] -= 20;
                frame[0] = 105;
                stateTimer[0] = 0;
                state[0] = 35;
                if(vibrationEnabled)
                    vibrate(1);
            }
            break;

        case 49:
            stateTimer[0]++;
            // Vertical steps come from frameTable[107..114] on the first eight ticks only. The
            // state ends after tick 15.
            if(stateTimer[0] < 9)
                posY[0] += gameData.frameTable[106 + stateTimer[0]];
            if(stateTimer[0] < 4)
                frame[0] = 122;
            else
                frame[0] = 123;
            if(stateTimer[0] > 15)
            {
                frame[0] = 124;
                stateTimer[0] = 0;
                state[0] = 37;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0:
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = upperFloorY;
                    break;

                case 1:
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 15;
                    break;

                case 2:
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                    break;
                }
            }
            // While in state 49, health is held at 2 or more, so this state cannot lead to death.
            // State 50 checks for death when it ends.
            if(health[0] < 2)
                health[0] = 2;
            break;

        case 50:
            stateTimer[0]++;
            if(stateTimer[0] == 1)
            {
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0:
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = upperFloorY;
                    break;

                case 1:
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 15;
                    break;

                case 2:
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = upperFloorY - 30;
                    break;

                case 4:
                    state[0] = 39;
                    break;
                }
                frame[0] = 124;
            } else
            if(stateTimer[0] == 2)
                frame[0] = 125;
            else
            if(stateTimer[0] == 3)
            {
                frame[0] = 121;
            } else
            {
                // The fourth tick of state 50 ends it. It goes to recovery state 37, or to 44 if
                // health is below 2, and the music call runs in both cases.
                stateTimer[0] = 0;
                state[0] = 37;
                if(health[0] < 2)
                {
                    state[0] = 44;
                    stateTimer[0] = 0;
                }
                if(vibrationEnabled)
                    vibrate(1);
            }
            break;

        case 51:
            stateTimer[0]++;
            // Three ticks with no frame change.
            if(stateTimer[0] == 3)
                state[0] = 0;
            break;

        case 52:
            // One-tick state: it shows frame 59, pushes back 2 pixels, snaps to the floor, and
            // always continues as state 36.
            frame[0] = 59;
            moveBack(2);
            switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
            {
            case 0:
                if(lane[0] == 1)
                    posY[0] = groundY;
                else
                    posY[0] = upperFloorY;
                break;

            case 1:
                if(lane[0] == 1)
                    posY[0] = groundY - 15;
                if(lane[0] == 2)
                    posY[0] = upperFloorY - 15;
                break;

            case 2:
                if(lane[0] == 1)
                    posY[0] = groundY - 30;
                if(lane[0] == 2)
                    posY[0] = upperFloorY - 30;
                break;

            case 4:
                state[0] = 39;
                break;
            }
            stateTimer[0] = 0;
            state[0] = 36;
            break;

        case 53:
            // Same shape as state 36.
            stateTimer[0]++;
            frame[0] = 54 + stateTimer[0];
            if(stateTimer[0] > 3)
                state[0] = stateTimer[0] = 0;
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 4)
                state[0] = 39;
            break;
        }
        // Once started, blinkTimer counts up every tick with no limit here.
        if(blinkTimer > 0)
            blinkTimer++;
        // Counts down to 1 and then clears comboCount. A value of 0 or 1 means the timer is
        // inactive.
        if(comboTimer[0] > 1)
        {
            comboTimer[0]--;
            if(comboTimer[0] == 1)
                comboCount[0] = 0;
        }
    }
   private void landOnRightTile(int actor) {
      if(this.byteAt(tileMap[lane[actor]], scrollOffset + posX[actor] / 16) == (byte)0) {
         state[actor] = 40;
         frame[actor] = 70;

         // align to the next 16-pixel tile boundary
         for(scanX = 0; scanX < screenWidth + 5; scanX += 16) {
            if(posX[actor] < scanX) {
               // The loop stops at the first multiple of 16 above posX, so posX 37 becomes 46. If
               // no boundary below screenWidth + 5 exceeds posX, the state still changes but posX
               // is kept.
               posX[actor] = scanX - 2;
               return;
            }
         }
      } else if(this.byteAt(tileMap[lane[actor]], scrollOffset + posX[actor] / 16) == (byte)1) {
         state[actor] = 4;
         ammo[actor] = 12;
         stateTimer[actor] = 0;
      }

   }
   private void landOnLeftTile(int actor) {
      if(this.byteAt(tileMap[lane[actor]], scrollOffset + posX[actor] / 16) == (byte)0) {
         state[actor] = 40;
         frame[actor] = 70;

         // align to the next 16-pixel tile boundary
         for(scanX = 0; scanX < screenWidth + 5; scanX += 16) {
            if(posX[actor] < scanX) {
               // Mirror of landOnRightTile: posX 37 becomes 34, 14 pixels short of the boundary.
               posX[actor] = scanX - 14;
               return;
            }
         }
      } else if(this.byteAt(tileMap[lane[actor]], scrollOffset + posX[actor] / 16) == (byte)1) {
         state[actor] = 4;
         ammo[actor] = 12;
         stateTimer[actor] = 0;
      }

   }
   /**
    * Snapping needs this actor on lane 1, actor 0 on lane 2, a code 4 tile above in lane 2, code 2
    * underfoot, and an empty lane-2 tile on the facing side.
    */
   private void snapToLedge(int actor) {
      if(lane[actor] == 1 && lane[0] == 2 && this.byteAt(tileMap[2], scrollOffset + posX[actor] / 16) == (byte)4 && this.byteAt(tileMap[lane[actor]], scrollOffset + posX[actor] / 16) == 2) {
         if(facing[actor] == 0 && this.byteAt(tileMap[2], scrollOffset + posX[actor] / 16 + 1) == (byte)0) {
            for(scanX = 0; scanX < screenWidth + 5; scanX += 16) {
               if(posX[actor] < scanX) {
                  posX[actor] = scanX - 2;
                  state[actor] = 38;
                  frame[actor] = 70;
                  return;
               }
            }
         } else if(facing[actor] == 1 && this.byteAt(tileMap[2], scrollOffset + posX[actor] / 16 - 1) == (byte)0) {
            for(scanX = 0; scanX < screenWidth + 5; scanX += 16) {
               if(posX[actor] < scanX) {
                  posX[actor] = scanX - 14;
                  state[actor] = 38;
                  frame[actor] = 70;
                  return;
               }
            }
         }
      }

   }
   /**
    * Here facing 0 moves toward larger x. The tile probe sits 5 pixels ahead of posX in the
    * direction of travel.
    */
   private void moveStepAndCollide(int step, int actor) {
      if(facing[actor] == 0) {
         posX[actor] += step;
         // Only the direction flips near the edge; the step just taken stays applied.
         if(posX[actor] > screenWidth - 10) {
            facing[actor] = 1;
         }

         // States 4, 5 and 13 pass through code 1 tiles. Other states have the step undone, and
         // actors with a positive behaviorType also enter state 4, except in state 48.
         if(this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] + 5) / 16) == (byte)1 && state[actor] != 4 && state[actor] != 5 && state[actor] != 13) {
            posX[actor] -= step;
            if(behaviorType[actor] > 0 && state[actor] != 48) {
               state[actor] = 4;
               ammo[actor] = 12;
               stateTimer[actor] = 0;
            }
         } else if(this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] + 5) / 16) == (byte)2 || this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] + 5) / 16) == (byte)3) {
            // Code 2 and 3 tiles block only while posY is within 30 pixels above the lane's floor
            // line. Higher actors may snap to a ledge instead.
            if(lane[actor] == 1 && posY[actor] > groundY - 30 || lane[actor] == 2 && posY[actor] > upperFloorY - 30) {
               if(behaviorType[actor] > 0 && this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] + 5) / 16) == (byte)2 && state[actor] != 48) {
                  posX[actor] -= step;
                  this.landOnRightTile(actor);
               } else {
                  posX[actor] -= step;
               }
            } else if(behaviorType[actor] > 0) {
               this.snapToLedge(actor);
            }
         }
      } else {
         posX[actor] -= step;
         if(posX[actor] < 10) {
            facing[actor] = 0;
         }

         if(this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] - 5) / 16) == (byte)1 && state[actor] != 4 && state[actor] != 5 && state[actor] != 13) {
            posX[actor] += step;
            if(behaviorType[actor] > 0 && state[actor] != 48) {
               state[actor] = 4;
               ammo[actor] = 12;
               stateTimer[actor] = 0;
            }
         } else if(this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] - 5) / 16) == (byte)2 || this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] - 5) / 16) == (byte)3) {
            if(lane[actor] == 1 && posY[actor] > groundY - 30 || lane[actor] == 2 && posY[actor] > upperFloorY - 30) {
               if(behaviorType[actor] > 0 && this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] - 5) / 16) == (byte)2 && state[actor] != 48) {
                  posX[actor] += step;
                  this.landOnLeftTile(actor);
               } else {
                  posX[actor] += step;
               }
            } else if(behaviorType[actor] > 0) {
               this.snapToLedge(actor);
            }
         }
      }

   }
   /**
    * Here facing 0 moves toward smaller x, and any positive tile code undoes the step.
    */
   private void moveWithSolidCheck(int step, int actor) {
      if(facing[actor] == 0) {
         posX[actor] -= step;
         if(posX[actor] < 10) {
            // Past the 10-pixel margin the actor is pinned at 7, so each later step pins it again.
            posX[actor] = 7;
         }

         if(this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] - 5) / 16) > (byte)0) {
            posX[actor] += step;
         }
      } else {
         posX[actor] += step;
         if(posX[actor] > screenWidth - 10) {
            posX[actor] = screenWidth - 7;
         }

         if(this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] + 5) / 16) > (byte)0) {
            posX[actor] -= step;
         }
      }

   }
   private void moveWithTileRangeCheck(int step, int actor) {
      if(facing[actor] == 1) {
         posX[actor] += step;
         if(posX[actor] > screenWidth - 10) {
            posX[actor] = screenWidth - 7;
         }

         // tiles 1..3 block movement
         if(this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] + 5) / 16) > (byte)0 && this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] + 5) / 16) < (byte)4) {
            posX[actor] -= step;
         }
      } else {
         posX[actor] -= step;
         if(posX[actor] < 10) {
            posX[actor] = 7;
         }

         if(this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] - 5) / 16) > (byte)0 && this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] - 5) / 16) < (byte)4) {
            posX[actor] += step;
         }
      }

   }
// Advances the state machine of the actor in slot p by one tick.
private void updateEnemyState(int p)
{
	// Tiles are 16 pixels wide. The column under an actor is scrollOffset + posX/16, so posX 40
	// with scrollOffset 10 reads column 12. Smaller y is higher on screen: cell 0 stands at the
	// lane base, cell 1 at 15 above it and cell 2 at 30 above it. Lane 1 uses groundY as its base;
	// every other lane uses upperFloorY.
	switch(state[p])
	{
	case 0:
		if(behaviorType[p]==6||behaviorType[p]==7)
			if(frame[p]==139)
				frame[p]=138;
			else frame[p]=139;
		else if(behaviorType[p]==11)
    	{
    		if(frame[p]==143)
    			frame[p]=146;
    		else frame[p]=143;
    	}
    	else
    	{
    		if(frame[p]==12)
    			frame[p]=14;
    		else frame[p]=12;
    	}
		break;
	case 1:
		if(frame[p]>2)
			frame[p]=0;
		else frame[p]=frame[p]+1;
		moveStepAndCollide(2,p);
		// Cell 4 starts a fall (state 39) only in lane 2; in lane 1 it leaves posY unchanged.
		if(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==0)
			if(lane[p]==1)
				posY[p]=groundY;
			else posY[p]=upperFloorY;
		else if(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
		{
			if(lane[p]==1)
				posY[p]=groundY-15;
			if(lane[p]==2)
				posY[p]=upperFloorY-15;
		}
		else if(lane[p]==2&&byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
			state[p]=39;
		// Walkers with behaviorType below 3 in lane 2 turn back when the next column ahead holds
		// 4. Facing 0 moves toward higher x, so it looks one column right; facing 1 looks one
		// column left.
		if(behaviorType[p]<3&&lane[p]==2)
			if(facing[p]==0)
			{
				if(byteAt(tileMap[2],(scrollOffset+(posX[p]/16)+1))==4)
					facing[p]=1;
			} else if(byteAt(tileMap[2],(scrollOffset+(posX[p]/16)-1))==4)
				facing[p]=0;
		break;
	case 2:
		if(frame[p]>6)
			frame[p]=4;
		else frame[p]=frame[p]+1;
		moveStepAndCollide(6,p);
		if(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==0)
			if(lane[p]==1)
				posY[p]=groundY;
			else posY[p]=upperFloorY;
		else if(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
		{
			if(lane[p]==1)
				posY[p]=groundY-15;
			if(lane[p]==2)
				posY[p]=upperFloorY-15;
		}
		else if(lane[p]==2&&byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
			state[p]=39;
		if(behaviorType[p]<3&&lane[p]==2)
			if(facing[p]==0)
			{
				if(byteAt(tileMap[2],(scrollOffset+(posX[p]/16)+1))==4)
					facing[p]=1;
			} else if(byteAt(tileMap[2],(scrollOffset+(posX[p]/16)-1))==4)
				facing[p]=0;
		break;
	// States 3, 4 and 5 share this arc. frameData[0..8] gives the frames, and after the increment
	// frameData[timer+9] (indices 10..18) gives the vertical step. Sideways push lasts only while
	// the timer is below 7. Inside case 3, state is neither 4 nor 5, so this branch never pushes.
	case 3:
		frame[p]=gameData.frameTable[stateTimer[p]];
		stateTimer[p]=stateTimer[p]+1;
		posY[p]=posY[p]+gameData.frameTable[stateTimer[p]+9];
		if(stateTimer[p]<7)
			if(state[p]==5)
				moveStepAndCollide(6,p);
			else if(state[p]==4)
				moveStepAndCollide(4,p);
		// The surface is enforced once posY has sunk below it or the arc is past tick 6. Earlier
		// ticks may pass above raised cells.
		if(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==2)
		{
			if(lane[p]==1)
				if(posY[p]>groundY-30||stateTimer[p]>6)
					posY[p]=groundY-30;
			if(lane[p]==2)
				if(posY[p]>upperFloorY-30||stateTimer[p]>6)
					posY[p]=upperFloorY-30;
		} else if(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
		{
			if(lane[p]==1)
				if(posY[p]>groundY-15||stateTimer[p]>6)
					posY[p]=groundY-15;
			if(lane[p]==2)
				if(posY[p]>upperFloorY-15||stateTimer[p]>6)
					posY[p]=upperFloorY-15;
		} else if(stateTimer[p]>6)
			if(lane[p]==1)
				posY[p]=groundY;
			else posY[p]=upperFloorY;
		if(stateTimer[p]==9)
		{
			state[p]=0;
			stateTimer[p]=0;
		}
		if(frame[p]==10)
			if(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
				state[p]=39;
		// While the arc is still rising (timer below 6) and the actor is within 28 px horizontally
		// and 10 px vertically of slot 0, randomInt(0,20) below 5 switches it to state 13 at frame
		// 41.
		if(stateTimer[p]<6)
			if(isWithin(posX[0],posX[p],28))
				if(isWithin(posY[0],posY[p],10))
					if(randomInt(0,20)<5)
					{
						stateTimer[p]=1;
						state[p]=13;
						actionDelay[p]=0;
						frame[p]=41;
					}
		break;
	case 4:
		frame[p]=gameData.frameTable[stateTimer[p]];
		stateTimer[p]=stateTimer[p]+1;
		posY[p]=posY[p]+gameData.frameTable[stateTimer[p]+9];
		if(stateTimer[p]<7)
			if(state[p]==5)
				moveStepAndCollide(6,p);
			else if(state[p]==4)
				moveStepAndCollide(4,p);
		if(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==2)
		{
			if(lane[p]==1)
				if(posY[p]>groundY-30||stateTimer[p]>6)
					posY[p]=groundY-30;
			if(lane[p]==2)
				if(posY[p]>upperFloorY-30||stateTimer[p]>6)
					posY[p]=upperFloorY-30;
		} else if(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
		{
			if(lane[p]==1)
				if(posY[p]>groundY-15||stateTimer[p]>6)
					posY[p]=groundY-15;
			if(lane[p]==2)
				if(posY[p]>upperFloorY-15||stateTimer[p]>6)
					posY[p]=upperFloorY-15;
		} else if(stateTimer[p]>6)
			if(lane[p]==1)
				posY[p]=groundY;
			else posY[p]=upperFloorY;
		if(stateTimer[p]==9)
		{
			state[p]=0;
			stateTimer[p]=0;
		}
		if(frame[p]==10)
			if(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
				state[p]=39;
		if(stateTimer[p]<6)
			if(isWithin(posX[0],posX[p],28))
				if(isWithin(posY[0],posY[p],10))
					if(randomInt(0,20)<5)
					{
						stateTimer[p]=1;
						state[p]=13;
						actionDelay[p]=0;
						frame[p]=41;
					}
		break;
	case 5:
		frame[p]=gameData.frameTable[stateTimer[p]];
		stateTimer[p]=stateTimer[p]+1;
		posY[p]=posY[p]+gameData.frameTable[stateTimer[p]+9];
		if(stateTimer[p]<7)
			if(state[p]==5)
				moveStepAndCollide(6,p);
			else if(state[p]==4)
				moveStepAndCollide(4,p);
		if(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==2)
		{
			if(lane[p]==1)
				if(posY[p]>groundY-30||stateTimer[p]>6)
					posY[p]=groundY-30;
			if(lane[p]==2)
				if(posY[p]>upperFloorY-30||stateTimer[p]>6)
					posY[p]=upperFloorY-30;
		} else if(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
		{
			if(lane[p]==1)
				if(posY[p]>groundY-15||stateTimer[p]>6)
					posY[p]=groundY-15;
			if(lane[p]==2)
				if(posY[p]>upperFloorY-15||stateTimer[p]>6)
					posY[p]=upperFloorY-15;
		} else if(stateTimer[p]>6)
			if(lane[p]==1)
				posY[p]=groundY;
			else posY[p]=upperFloorY;
		if(stateTimer[p]==9)
		{
			state[p]=0;
			stateTimer[p]=0;
		}
		if(frame[p]==10)
			if(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
				state[p]=39;
		if(stateTimer[p]<6)
			if(isWithin(posX[0],posX[p],28))
				if(isWithin(posY[0],posY[p],10))
					if(randomInt(0,20)<5)
					{
						stateTimer[p]=1;
						state[p]=13;
						actionDelay[p]=0;
						frame[p]=41;
					}
		break;
	case 6:
		stateTimer[p]=stateTimer[p]+1;
		frame[p]=76;
		if(stateTimer[p]>2)
		{
			state[p]=0;
			frame[p]=77;
		}
		break;
	// States 7 to 11 play frames up to an end frame, then snap to the surface. Only 8 and 11
	// slide, by 2 px per tick and never within 10 px of a screen edge.
	case 7:
		if(frame[p]==13)
		{
			state[p]=0;
			switch(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
			{
			case 0:
				if(lane[p]==1)
					posY[p]=groundY;
				else posY[p]=upperFloorY;
				break;
			case 1:
				if(lane[p]==1)
					posY[p]=groundY-15;
				if(lane[p]==2)
					posY[p]=upperFloorY-15;
				break;
			case 2:
				if(lane[p]==1)
					posY[p]=groundY-30;
				if(lane[p]==2)
					posY[p]=upperFloorY-30;
				break;
			}
		}
		else frame[p]=frame[p]+1;
		break;
	case 8:
		if(frame[p]==18)
		{
			state[p]=0;
			switch(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
			{
			case 0:
				if(lane[p]==1)
					posY[p]=groundY;
				else posY[p]=upperFloorY;
				break;
			case 1:
				if(lane[p]==1)
					posY[p]=groundY-15;
				if(lane[p]==2)
					posY[p]=upperFloorY-15;
				break;
			case 2:
				if(lane[p]==1)
					posY[p]=groundY-30;
				if(lane[p]==2)
					posY[p]=upperFloorY-30;
				break;
			case 4:
				state[p]=39;
				break;
			}
		}
		else
		{
		frame[p]=frame[p]+1;
		if(facing[p]==0&&frame[p]>16)
			if(posX[p]<screenWidth-10)
				posX[p]=posX[p]+2;
		if(facing[p]==1&&frame[p]>16)
			if(posX[p]>10)
				posX[p]=posX[p]-2;
		}
		break;
	case 9:
		if(frame[p]==20)
		{
			state[p]=0;
			switch(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
			{
			case 0:
				if(lane[p]==1)
					posY[p]=groundY;
				else posY[p]=upperFloorY;
				break;
			case 1:
				if(lane[p]==1)
					posY[p]=groundY-15;
				if(lane[p]==2)
					posY[p]=upperFloorY-15;
				break;
			case 2:
				if(lane[p]==1)
					posY[p]=groundY-30;
				if(lane[p]==2)
					posY[p]=upperFloorY-30;
				break;
			}
		}
		else frame[p]=frame[p]+1;
		break;
	case 10:
		if(frame[p]==24)
		{
			state[p]=0;
			switch (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
			{
			case 0:
				if(lane[p]==1)
					posY[p]=groundY;
				else posY[p]=upperFloorY;
				break;
			case 1:
				if(lane[p]==1)
					posY[p]=groundY-15;
				if(lane[p]==2)
					posY[p]=upperFloorY-15;
				break;
			case 2:
				if(lane[p]==1)
					posY[p]=groundY-30;
				if(lane[p]==2)
					posY[p]=upperFloorY-30;
				break;
			}
		}
		else frame[p]=frame[p]+1;
		break;
	case 11:
		if(frame[p]==28)
		{
			state[p]=0;
			switch (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
    		{
    		case 0:
    		    if(lane[p]==1)
    		        posY[p]=groundY;
    		    else posY[p]=upperFloorY;
    		    break;
    		case 1:
    		    if(lane[p]==1)
    		        posY[p]=groundY-15;
    		    if(lane[p]==2)
    		        posY[p]=upperFloorY-15;
    		    break;
    		case 2:
    		    if(lane[p]==1)
    		        posY[p]=groundY-30;
    		    if(lane[p]==2)
    		        posY[p]=upperFloorY-30;
    		    break;
    		case 4:
    			state[p]=39;
    			break;
    		}
		}
		else
		{
		frame[p]=frame[p]+1;
		if(facing[p]==0&&frame[p]<29)
			if(posX[p]<screenWidth-10)
				posX[p]=posX[p]+2;
		if(facing[p]==1&&frame[p]<29)
			if(posX[p]>10)
				posX[p]=posX[p]-2;
		}
		break;
	// Within 30 px of slot 0, randomInt(0,10) below 4 turns the actor toward slot 0 and starts
	// state 16 at frame 148.
	case 12:
		if(frame[p]>144)
			frame[p]=143;
		else frame[p]=frame[p]+1;
		moveStepAndCollide(3,p);
		if(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==0)
		{
			if(lane[p]==1)
				posY[p]=groundY;
			else posY[p]=upperFloorY;
		} else if(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
		{
			if(lane[p]==1)
				posY[p]=groundY-15;
			if(lane[p]==2)
				posY[p]=upperFloorY-15;
		} else if(lane[p]==2&&byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
			state[p]=39;
		if(isWithin(posX[0],posX[p],30))
			if(randomInt(0,10)<4)
			{
				if(posX[0]<posX[p])
					facing[p]=1;
				else facing[p]=0;
				actionDelay[p]=0;
				stateTimer[p]=0;
				frame[p]=148;
				state[p]=16;
			}
		break;
	case 13:
		stateTimer[p]=stateTimer[p]+1;
		frame[p]=frame[p]+1;
		moveStepAndCollide(4,p);
		if(stateTimer[p]>2)
		{
			state[p]=0;
			switch (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
			{
			case 0:
				if(lane[p]==1)
					posY[p]=groundY;
				else posY[p]=upperFloorY;
				break;
			case 1:
				if(lane[p]==1)
					posY[p]=groundY-15;
				if(lane[p]==2)
					posY[p]=upperFloorY-15;
				break;
			case 2:
				if(lane[p]==1)
					posY[p]=groundY-30;
				if(lane[p]==2)
					posY[p]=upperFloorY-30;
				break;
			case 4:
				state[p]=39;
				break;
			}
		}
		break;
	case 16:
		if(frame[p]==150)
		{
			state[p]=0;
			switch (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
			{
			case 0:
				if(lane[p]==1)
					posY[p]=groundY;
				else posY[p]=upperFloorY;
				break;
			case 1:
				if(lane[p]==1)
					posY[p]=groundY-15;
				if(lane[p]==2)
					posY[p]=upperFloorY-15;
				break;
			case 2:
				if(lane[p]==1)
					posY[p]=groundY-30;
				if(lane[p]==2)
					posY[p]=upperFloorY-30;
				break;
			}
		}
		else frame[p]=frame[p]+1;
		break;
	case 17:
		stateTimer[p]=stateTimer[p]+1;
		if (stateTimer[p]<4)
			frame[p]=90+stateTimer[p];
		else if (stateTimer[p]<7)
			frame[p]=127;
		if (stateTimer[p]>6)
			state[p]=0;
		break;
	// Timers 1..10 read frames 86..95 and steps 96..105. Tick 11 still reads indices 96 and 106
	// before handing over to state 17.
	case 18:
		stateTimer[p]=stateTimer[p]+1;
		frame[p]=gameData.frameTable[85+stateTimer[p]];
		posY[p]=posY[p]+gameData.frameTable[95+stateTimer[p]];
		if (stateTimer[p]==10)
		{
			frame[p]=104;
			switch (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
			{
			case 0:
				if(lane[p]==1)
					posY[p]=groundY;
				else posY[p]=upperFloorY;
				break;
			case 1:
				if(lane[p]==1)
					posY[p]=groundY-15;
				if(lane[p]==2)
					posY[p]=upperFloorY-15;
				break;
			case 2:
				if(lane[p]==1)
					posY[p]=groundY-30;
				if(lane[p]==2)
					posY[p]=upperFloorY-30;
				break;
			case 4:
				state[p]=39;
				break;
			}
		}
		if (stateTimer[p]>10)
		{
			state[p]=17;
			stateTimer[p]=0;
			frame[p]=70;
		}
		break;
	case 19:
		frame[p]=frame[p]+1;
		if (frame[p]>130)
		{
			frame[p]=131;
			state[p]=20;
		}
		break;
	case 20:
		frame[p]=frame[p]+1;
		if (frame[p]>133)
		{
			state[p]=0;
			frame[p]=0;
		}
		break;
	// At timer 2 the inner break leaves only the switch, so the facing flips below are skipped
	// that tick. The tapTimer update after the switch still runs. Facing flips at timers 5, 9
	// and 11; at 11 the actor goes to state 36.
	case 22:
		stateTimer[p]=stateTimer[p]+1;
		frame[p]=gameData.frameTable[114+stateTimer[p]];
		if (stateTimer[p]==2)
		{
			switch (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
			{
			case 0:
				if(lane[p]==1)
					posY[p]=groundY;
				else posY[p]=upperFloorY;
				break;
			case 1:
				if(lane[p]==1)
					posY[p]=groundY-15;
				if(lane[p]==2)
					posY[p]=upperFloorY-15;
				break;
			case 2:
				if(lane[p]==1)
					posY[p]=groundY-30;
				if(lane[p]==2)
					posY[p]=upperFloorY-30;
				break;
			case 4:
				state[p]=39;
				break;
			}
			break;
		}
		if (stateTimer[p]==5||stateTimer[p]==9)
			if (facing[p]==0)
			{
				facing[p]=1;
				break;
			} else
			{
				facing[p]=0;
				break;
			}
		if (stateTimer[p]==11)
		{
			if (facing[p]==0)
				facing[p]=1;
			else facing[p]=0;
			stateTimer[p]=0;
			state[p]=36;
		}
		break;
	// Frames count down 3..0 and wrap. The state lasts until actionDelay[p] drops below 1.
	case 23:
		if (frame[p]==0)
			frame[p]=3;
		else frame[p]=frame[p]-1;
		moveWithSolidCheck(2,p);
		if (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==0)
		{
			if(lane[p]==1)
				posY[p]=groundY;
			else posY[p]=upperFloorY;
		} else if (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
		{
			if(lane[p]==1)
				posY[p]=groundY-15;
			if(lane[p]==2)
				posY[p]=upperFloorY-15;
		} else if (lane[p]==2&&byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
			state[p]=39;
		if (actionDelay[p]<1)
			state[p]=0;
		break;
	case 24:
		frame[p]=frame[p]+1;
		if (frame[p]>54)
		{
			if(facing[p]==0)
				facing[p]=1;
			else facing[p]=0;
			stateTimer[p]=0;
			state[p]=36;
		}
		break;
	// Frames 78..84 and steps frameData[53..59]. Knockback of 10 applies on ticks 4 to 6. From
	// tick 6 on, raised cells override the base height.
	case 25:
		stateTimer[p]=stateTimer[p]+1;
		frame[p]=77+stateTimer[p];
		posY[p]=posY[p]+gameData.frameTable[52+stateTimer[p]];
		if (stateTimer[p]>6)
		{
			state[p]=0;
			if(lane[p]==1)
				posY[p]=groundY;
			else posY[p]=upperFloorY;
			if (lane[p]==2&&byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
				state[p]=39;
		} else if (stateTimer[p]>3)
			moveWithTileRangeCheck(10,p);
		if (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==2&&stateTimer[p]>5)
		{
			if (lane[p]==1)
				posY[p]=groundY-30;
			if (lane[p]==2)
				posY[p]=upperFloorY-30;
		} else if (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1&&stateTimer[p]>5)
		{
			if (lane[p]==1)
				posY[p]=groundY-15;
			if (lane[p]==2)
				posY[p]=upperFloorY-15;
		}
		break;
	case 28:
		if (stateTimer[p]==0)
			frame[p]=151;
		else if (stateTimer[p]==1)
		{
			frame[p]=151;
		} else frame[p]=152;
		// Post-increment tests the old value. Starting from 0, the drop and removal run on the
		// 12th tick, when the old value is 11.
		if (stateTimer[p]++>10)
		{
			if(randomInt(0,10)<5)
				if(byteAt(collisionMap[lane[p]],(scrollOffset+(posX[p]/16)))==0)
				{
					// The item is placed only on an empty collisionMap cell, so an existing entry
					// is never overwritten.
					setCell(collisionMap[lane[p]],(scrollOffset+(posX[p]/16)),36);
					roomLayout=2;
					// roomLayout is used as a flag: 2 by default, 1 if any visible lane 2 column is
					// cell 0. It chooses which scene refresh runs after the collision cell is
					// written.
					for(scanIndex=0; scanIndex<visibleTileCount; scanIndex=scanIndex+1)
						if(byteAt(tileMap[2],(scrollOffset+scanIndex))==0)
							roomLayout=1;
					if(roomLayout==1)
						drawMap();
					else drawScene();
				}
			health[p]=0;
			updateItems();
			killCount=killCount+1;
			if (behaviorType[p]<3)
				spiritPoints=spiritPoints+1;
			else if (behaviorType[p]<6)
				spiritPoints=spiritPoints+2;
			else spiritPoints=spiritPoints+3;
			// SP is capped at 30. The bar color is chosen by band: 30, 20 to 29, 10 to 19,
			// below 10.
			if (spiritPoints>30)
				spiritPoints=30;
			if (spiritPoints>29)
				barColor=6299744;
			else if (spiritPoints>19)
				barColor=9445472;
			else if (spiritPoints>9)
				barColor=6336096;
			else
				barColor = 12632256;
		}
		break;
	// States 29 to 32 push the actor back 1 px per tick. Their frame is set every tick, including
	// the tick they return to idle.
	case 29:
		stateTimer[p]=stateTimer[p]+1;
		if (stateTimer[p]>1)
		{
			state[p]=0;
			switch (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
    		{
    		case 0:
    		    if(lane[p]==1)
    		        posY[p]=groundY;
    		    else posY[p]=upperFloorY;
    		    break;
    		case 1:
    		    if(lane[p]==1)
    		        posY[p]=groundY-15;
    		    if(lane[p]==2)
    		        posY[p]=upperFloorY-15;
    		    break;
    		case 2:
    		    if(lane[p]==1)
    		        posY[p]=groundY-30;
    		    if(lane[p]==2)
    		        posY[p]=upperFloorY-30;
    		    break;
    		case 4:
    			state[p]=39;
    			break;
    		}
		}
		frame[p]=147;
		moveWithTileRangeCheck(1,p);
		break;
	case 30:
		stateTimer[p]=stateTimer[p]+1;
		if (stateTimer[p]>1)
		{
			state[p]=0;
			switch (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
	        {
	        case 0:
	            if(lane[p]==1)
	                posY[p]=groundY;
	            else posY[p]=upperFloorY;
	            break;
	        case 1:
	            if(lane[p]==1)
	                posY[p]=groundY-15;
	            if(lane[p]==2)
	                posY[p]=upperFloorY-15;
	            break;
	        case 2:
	            if(lane[p]==1)
	                posY[p]=groundY-30;
	            if(lane[p]==2)
	                posY[p]=upperFloorY-30;
	            break;
	        case 4:
	        	state[p]=39;
	        	break;
	        }
		}
		frame[p]=29;
		moveWithTileRangeCheck(1,p);
		break;
		case 31:
			stateTimer[p]=stateTimer[p]+1;
			if (stateTimer[p]>2)
			{
				state[p]=0;
				stateTimer[p]=0;
		        switch (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
		     	{
		     	case 0:
		      	    if(lane[p]==1)
		     	        posY[p]=groundY;
		      	    else posY[p]=upperFloorY;
		      	    break;
		     	case 1:
		      	    if(lane[p]==1)
		     	        posY[p]=groundY-15;
		      	    if(lane[p]==2)
		     	        posY[p]=upperFloorY-15;
		      	    break;
		        case 2:
		      	    if(lane[p]==1)
		     	        posY[p]=groundY-30;
		      	    if(lane[p]==2)
		     	        posY[p]=upperFloorY-30;
		      	    break;
		     	case 4:
		    		state[p]=39;
		    		break;
		        }
			}
			frame[p]=33;
			moveWithTileRangeCheck(1,p);
			break;
		case 32:
			stateTimer[p]=stateTimer[p]+1;
			if (stateTimer[p]>5)
			{
				state[p]=0;
				stateTimer[p]=0;
				switch (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
		     	{
		     	case 0:
		      	    if(lane[p]==1)
		     	        posY[p]=groundY;
		      	    else posY[p]=upperFloorY;
		      	    break;
		     	case 1:
		      	    if(lane[p]==1)
		     	        posY[p]=groundY-15;
		      	    if(lane[p]==2)
		     	        posY[p]=upperFloorY-15;
		      	    break;
		        case 2:
		      	    if(lane[p]==1)
		     	        posY[p]=groundY-30;
		      	    if(lane[p]==2)
		     	        posY[p]=upperFloorY-30;
		      	    break;
		     	case 4:
		    		state[p]=39;
		    		break;
		        }
			}
			if (stateTimer[p]==1)
				frame[p]=31;
			else frame[p]=32;
			moveWithTileRangeCheck(1,p);
			break;
		// Timers 1..6 read frames frameData[46..51] and steps [25..30], with 8 px knockback. From
		// timer 4 a cell-4 column switches to state 43. Tick 7 snaps to the surface.
		case 33:
			stateTimer[p]=stateTimer[p]+1;
			if (stateTimer[p]>3)
				if (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
					state[p]=43;
			if (stateTimer[p]>6)
			{
				if (stateTimer[p]==7)
				{
					switch (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
		        	{
		        	case 0:
		         	    if(lane[p]==1)
		        	        posY[p]=groundY;
		         	    else posY[p]=upperFloorY;
		         	    break;
		        	case 1:
		         	    if(lane[p]==1)
		        	        posY[p]=groundY-15;
		         	    if(lane[p]==2)
		        	        posY[p]=upperFloorY-15;
		         	    break;
		           	case 2:
		         	    if(lane[p]==1)
		        	        posY[p]=groundY-30;
		         	    if(lane[p]==2)
		        	        posY[p]=upperFloorY-30;
		         	    break;
		        	}
					if(health[p]<2)
					{
						stateTimer[p]=0;
						state[p]=44;
					}
				} else if (stateTimer[p]>15)
				{
					stateTimer[p]=0;
					state[p]=37;
				}
			} else
			{
				frame[p]=gameData.frameTable[45+stateTimer[p]];
				posY[p]=posY[p]+gameData.frameTable[24+stateTimer[p]];
				moveWithTileRangeCheck(8,p);
			}
			if (frame[p]==35||frame[p]==0||byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
				switch (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
		    	{
		    	case 0:
		     	    if(lane[p]==1)
		    	        posY[p]=groundY;
		     	    else posY[p]=upperFloorY;
		     	    break;
		    	case 1:
		     	    if(lane[p]==1)
		    	        posY[p]=groundY-15;
		     	    if(lane[p]==2)
		    	        posY[p]=upperFloorY-15;
		     	    break;
		    	case 2:
		     	    if(lane[p]==1)
		    	        posY[p]=groundY-30;
		     	    if(lane[p]==2)
		    	        posY[p]=upperFloorY-30;
		     	    break;
		    	}
			break;
		// Same pattern as state 33 with frames [32..36] and steps [39..43]. Tick 6 snaps, and
		// dying also flips facing.
		case 34:
			stateTimer[p]=stateTimer[p]+1;
			if (stateTimer[p]>3)
				if (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
					state[p]=43;
			if (stateTimer[p]>5)
			{
				frame[p]=61;
				if (stateTimer[p]==6)
				{
					switch (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
		    		{
		    		case 0:
		        	    if(lane[p]==1)
		    	            posY[p]=groundY;
		    	        else posY[p]=upperFloorY;
		    	        break;
		    		case 1:
		    	        if(lane[p]==1)
		    	            posY[p]=groundY-15;
		    	        if(lane[p]==2)
		    	            posY[p]=upperFloorY-15;
		    	        break;
		    	    case 2:
		    	        if(lane[p]==1)
		    	            posY[p]=groundY-30;
		    	        if(lane[p]==2)
		    	            posY[p]=upperFloorY-30;
		    	        break;
		    		}
					if(health[p]<2)
					{
						stateTimer[p]=0;
						state[p]=44;
						if (facing[p]==1)
							facing[p]=0;
						else facing[p]=1;
					}
				} else if (stateTimer[p]>14)
				{
					stateTimer[p]=0;
					state[p]=36;
				}
			} else
			{
				frame[p]=gameData.frameTable[31+stateTimer[p]];
				posY[p]=posY[p]+gameData.frameTable[38+stateTimer[p]];
				moveWithTileRangeCheck(8,p);
			}
			if (frame[p]==44||frame[p]==0||byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
				switch (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
		    	{
		    	case 0:
		     	    if(lane[p]==1)
		    	        posY[p]=groundY;
		     	    else posY[p]=upperFloorY;
		     	    break;
		    	case 1:
		     	    if(lane[p]==1)
		    	        posY[p]=groundY-15;
		     	    if(lane[p]==2)
		    	        posY[p]=upperFloorY-15;
		     	    break;
		    	case 2:
		     	    if(lane[p]==1)
		    	        posY[p]=groundY-30;
		     	    if(lane[p]==2)
		    	        posY[p]=upperFloorY-30;
		     	    break;
		    	}
			break;
		// Frames 59 and 60 with 2 px knockback. Tick 3 snaps; after tick 12 the actor goes to
		// state 36.
		case 35:
			stateTimer[p]=stateTimer[p]+1;
			if (stateTimer[p]>2)
			{
				frame[p]=61;
				if (stateTimer[p]==3)
				{
					switch (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
		    		{
		    		case 0:
		        	    if(lane[p]==1)
		    	            posY[p]=groundY;
		    	        else posY[p]=upperFloorY;
		    	        break;
		    		case 1:
		    	        if(lane[p]==1)
		    	            posY[p]=groundY-15;
		    	        if(lane[p]==2)
		    	            posY[p]=upperFloorY-15;
		    	        break;
		    	    case 2:
		    	        if(lane[p]==1)
		    	            posY[p]=groundY-30;
		    	        if(lane[p]==2)
		    	            posY[p]=upperFloorY-30;
		    	        break;
		    		case 4:
		    			state[p]=39;
		    			break;
		    		}
					if(health[p]<2)
					{
						stateTimer[p]=0;
						state[p]=44;
						if (facing[p]==1)
							facing[p]=0;
						else facing[p]=1;
					}
				} else if (stateTimer[p]>12)
				{
					stateTimer[p]=0;
					state[p]=36;
				}
			} else
			{
				frame[p]=58+stateTimer[p];
				moveWithTileRangeCheck(2,p);
			}
			break;
		// Get-up states drop the actor into state 39 over any cell-4 column, whatever its lane.
		case 36:
			stateTimer[p]=stateTimer[p]+1;
			frame[p]=54+stateTimer[p];
			if (stateTimer[p]>3)
			{
				stateTimer[p]=0;
				state[p]=0;
			}
			if (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
				state[p]=39;
			break;
		case 37:
			stateTimer[p]=stateTimer[p]+1;
			frame[p]=42+stateTimer[p];
			if (stateTimer[p]>6)
			{
				stateTimer[p]=0;
				state[p]=0;
			}
			if (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
				state[p]=39;
			break;
		// Up to frame 70 the actor is held at groundY-30. Frame 71 sits 24 below upperFloorY and
		// frames 72..76 at upperFloorY. At 77 it joins lane 2 and steps 5 px toward its facing.
		case 38:
			frame[p]=frame[p]+1;
			posY[p]=groundY-30;
			if (frame[p]==71)
			{
				posY[p]=upperFloorY+24;
				break;
			}
			if (frame[p]>71&&frame[p]<77)
			{
				posY[p]=upperFloorY;
				break;
			}
			if (frame[p]==77)
			{
				state[p]=0;
				lane[p]=2;
				posY[p]=upperFloorY;
				if (facing[p]==0)
					posX[p]=posX[p]+5;
				else posX[p]=posX[p]-5;
			}
			break;
		// The fall drops 18 px per tick into lane 1. Cell 2 ends it standing (state 0). Cells 1
		// and 0 end it in the landing hold, state 6.
		case 39:
			posY[p]=posY[p]+18;
			frame[p]=70;
			lane[p]=1;
			if (posY[p]>groundY-30&&byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==2)
			{
				state[p]=0;
				frame[p]=77;
				posY[p]=groundY-30;
				break;
			}
			if (posY[p]>groundY-15&&byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
			{
				state[p]=6;
				frame[p]=76;
				stateTimer[p]=0;
				posY[p]=groundY-15;
				break;
			}
			if (posY[p]>groundY&&byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==0)
			{
				state[p]=6;
				frame[p]=76;
				stateTimer[p]=0;
				posY[p]=groundY;
			}
			break;
		case 40:
			frame[p]=frame[p]+1;
			if (frame[p]>70&&frame[p]<77)
			{
				if (lane[p]==1)
					posY[p]=groundY-30;
				else if (lane[p]==2)
					posY[p]=upperFloorY-30;
				if (frame[p]==71)
					posY[p]=posY[p]+24;
				break;
			}
			if (frame[p]==77)
			{
				state[p]=0;
				if (facing[p]==0)
					posX[p]=posX[p]+5;
				else posX[p]=posX[p]-5;
			}
			break;
		// The knocked-down fall drops 24 px per tick. Cell 3 counts as base height when landing.
		// Health below 2 goes to state 44 instead of 37.
		case 43:
			posY[p]=posY[p]+24;
			frame[p]=44;
			lane[p]=1;
			if (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==2&&posY[p]>groundY-30)
			{
				frame[p]=43;
				stateTimer[p]=0;
				state[p]=37;
				posY[p]=groundY-30;
				if(health[p]<2)
				{
					stateTimer[p]=0;
					state[p]=44;
				}
				break;
			}
			if (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1&&posY[p]>groundY-15)
			{
				frame[p]=43;
				stateTimer[p]=0;
				state[p]=37;
				posY[p]=groundY-15;
				if(health[p]<2)
				{
					stateTimer[p]=0;
					state[p]=44;
				}
				break;
			}
			if ((byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==0||byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==3)&&posY[p]>groundY)
			{
				frame[p]=43;
				stateTimer[p]=0;
				state[p]=37;
				posY[p]=groundY;
				if(health[p]<2)
				{
					stateTimer[p]=0;
					state[p]=44;
				}
			}
			break;
		case 44:
			frame[p]=37;
			// cycleIndex runs 0..3 and picks sprites and spriteOffsets 10..13. The effect is drawn
			// from the update tick, not from the paint pass.
			cycleIndex[p]=cycleIndex[p]+1;
			if (cycleIndex[p]>3)
				cycleIndex[p] = 0;
			drawSprite(posX[p]-spriteOffsets[10+cycleIndex[p]][0],posY[p]-spriteOffsets[10+cycleIndex[p]][1],sprites[10+cycleIndex[p]],facing[p]);
			// Same post-increment rule as state 28: from 0, the actor is resolved on the 12th
			// tick.
			if(stateTimer[p]++>10)
			{
				// For behaviorType above 3, randomInt(0,5000) below 5 may drop item 39 on an empty
				// collision cell.
				if(randomInt(0,5000)<5&&behaviorType[p]>3)
					if(byteAt(collisionMap[lane[p]],(scrollOffset+(posX[p]/16)))==0)
					{
						setCell(collisionMap[lane[p]],(scrollOffset+(posX[p]/16)),39);
						roomLayout=2;
						for(scanIndex=0; scanIndex<visibleTileCount; scanIndex=scanIndex+1)
							if(byteAt(tileMap[2],(scrollOffset+scanIndex))==0)
								roomLayout=1;
						if(roomLayout==1)
							drawMap();
						else drawScene();
					}
				// Post-decrement compares the old value. A respawnsLeft of 1 allows one more
				// respawn, and the counter keeps dropping below zero on later defeats.
				if (respawnsLeft--> 0)
				{
					if (lane[0]==1)
					{
						// The loop sets cursor to 99 and its own step lifts it to 100, which ends
						// the scan. So cursor is 100 only when a visible column of slot 0's lane
						// holds cell 3. Otherwise it is reset to that lane, 1 or 2, and used as
						// the respawn lane.
						for (cursor=0; cursor<(visibleTileCount+1); cursor=cursor+1)
							if (byteAt(tileMap[1],(scrollOffset+cursor))==3)
								cursor=99;
						if (cursor!=100)
							cursor=1;
					} else
					{
						for (cursor=0; cursor<(visibleTileCount+1); cursor=cursor+1)
							if (byteAt(tileMap[2],(scrollOffset+cursor))==3)
								cursor=99;
						if (cursor!=100)
							cursor=2;
					}
					// A lane 1 column that holds 2 at the edge it would come back past (see below)
					// blocks the way back, so it is removed as with cursor 100.
					if (byteAt(tileMap[1],(posX[p]>(centerX)?scrollOffset:scrollOffset+(visibleTileCount)))==2)
						cursor=100;
					// The actor is respawned as a tougher type: behaviorType 1 becomes 2, and in
					// lane 2 any type below 3 becomes 3. With cursor 100 it is removed instead.
					if (cursor!=100)
					{
						if (behaviorType[p]==1)
							behaviorType[p]=2;
						if (cursor==2&&behaviorType[p]<3)
							behaviorType[p]=3;
						// It comes back past the edge away from where it fell: the left edge when
						// posX is right of centerX, the right edge (screenWidth+10) otherwise.
						if (posX[p]>(centerX))
							initSlot(p,-10,behaviorType[p],cursor);
						else initSlot(p,screenWidth+10,behaviorType[p],cursor);
					} else
					{
						health[p]=0;
						updateItems();
					}
				} else
				{
					health[p]=0;
					updateItems();
				}
				killCount=killCount+1;
				// Each defeat raises SP by 1, 2 or 3 as behaviorType falls below 3, below 6, or
				// higher.
				if (behaviorType[p]<3)
					spiritPoints=spiritPoints+1;
				else if (behaviorType[p]<6)
					spiritPoints=spiritPoints+2;
				else spiritPoints=spiritPoints+3;
				if (spiritPoints>30)
					spiritPoints=30;
				if (spiritPoints>29)
					barColor=6299744;
				else if (spiritPoints>19)
					barColor=9445472;
				else if (spiritPoints>9)
					barColor=6336096;
				else barColor=12632256;
			}
			break;
		// Frames stop at 94. After tick 14, gameState is set to 16.
		case 45:
			stateTimer[p]=stateTimer[p]+1;
			frame[p]=frame[p]+1;
			if (frame[p]>94)
				frame[p]=94;
			if (stateTimer[p]>14)
			{
				state[p]=0;
				gameState=16;
			}
			break;
		// The dash moves 15 px per tick. It stops at 10 px from a screen edge or when the column
		// at the leading edge (posX ±5) is 2 or 3. A wall pushes the actor 20 px back; a screen
		// edge pins it at 5 or screenWidth-5.
		case 46:
			frame[p]=104;
			if (facing[p]==0)
			{
				posX[p]=posX[p]-15;
				if (posX[p]<10||byteAt(tileMap[lane[p]],(scrollOffset+((posX[p]+5)/16)))==2||byteAt(tileMap[lane[p]],(scrollOffset+((posX[p]+5)/16)))==3)
				{
					if (byteAt(tileMap[lane[p]],(scrollOffset+((posX[p]+5)/16)))==2||byteAt(tileMap[lane[p]],(scrollOffset+((posX[p]+5)/16)))==3)
						posX[p]=posX[p]+20;
					else posX[p]=5;
					frame[p]=105;
					stateTimer[p]=0;
					state[p]=35;
					if (vibrationEnabled)
						vibrate(1);
				}
				break;
			}
			posX[p]=posX[p]+15;
			if (posX[p]>screenWidth-10||byteAt(tileMap[lane[p]],(scrollOffset+((posX[p]-5)/16)))==2||byteAt(tileMap[lane[p]],(scrollOffset+((posX[p]-5)/16)))==3)
			{
				if (byteAt(tileMap[lane[p]],(scrollOffset+((posX[p]-5)/16)))==2||byteAt(tileMap[lane[p]],(scrollOffset+((posX[p]-5)/16)))==3)
					posX[p]=posX[p]-20;
				else posX[p]=screenWidth-5;
				frame[p]=105;
				stateTimer[p]=0;
				state[p]=35;
				if (vibrationEnabled)
					vibrate(1);
			}
			break;
		// This state mirrors slot 0's frames 110..113, offset by 5. When slot 0 reaches frame 112
		// it starts state 48. Any other slot 0 frame cancels it.
		case 47:
			if (frame[0]>109&&frame[0]<114)
			{
				frame[p]=frame[0]+5;
				if (frame[0]==112)
				{
					state[p]=48;
					stateTimer[p]=0;
				}
			} else state[p]=0;
			break;
		// Timers 1..7 read frames from frameData[72..78] and steps from frameData[79..85], moving
		// 10 px per tick. After tick 6 the actor takes 2 damage and becomes activeSlot. Health
		// below 2 is set to 1 and the actor starts dying.
		case 48:
			stateTimer[p]=stateTimer[p]+1;
			frame[p]=gameData.frameTable[71+stateTimer[p]];
			posY[p]=posY[p]+gameData.frameTable[78+stateTimer[p]];
			if (stateTimer[p]>3)
				if (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
				state[p]=43;
			if (stateTimer[p]>6)
			{
				stateTimer[p]=0;
				state[p]=37;
				health[p]=health[p]-2;
				activeSlot=p;
				if(health[p]<2)
				{
					health[p]=1;
					stateTimer[p]=0;
					state[p]=44;
				}
			} else moveStepAndCollide(10,p);
			if (stateTimer[p]>2)
			switch(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
        	{
        	case 0:
                if(lane[p]==1)
                    posY[p]=groundY;
                else posY[p]=upperFloorY;
                break;
        	case 1:
                if(lane[p]==1)
                    posY[p]=groundY-15;
                if(lane[p]==2)
                    posY[p]=upperFloorY-15;
                break;
        	case 2:
                if(lane[p]==1)
                    posY[p]=groundY-30;
                if(lane[p]==2)
                    posY[p]=upperFloorY-30;
                break;
            }
			break;
		// Health is floored at 2 every tick, so this state can never start the dying sequence.
		case 49:
			stateTimer[p]=stateTimer[p]+1;
			if (stateTimer[p]<9)
				posY[p]=posY[p]+gameData.frameTable[106+stateTimer[p]];
			if (stateTimer[p]<4)
				frame[p]=122;
			else frame[p]=123;
			if (stateTimer[p]>15)
			{
				frame[p]=124;
				stateTimer[p]=0;
				state[p]=37;
				switch (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
				{
				case 0:
					if(lane[p]==1)
						posY[p]=groundY;
					else posY[p]=upperFloorY;
					break;
				case 1:
					if(lane[p]==1)
						posY[p]=groundY-15;
					if(lane[p]==2)
						posY[p]=upperFloorY-15;
					break;
				case 2:
					if(lane[p]==1)
						posY[p]=groundY-30;
					if(lane[p]==2)
						posY[p]=upperFloorY-30;
					break;
				}
			}
			if (health[p]<2)
				health[p]=2;
			break;
		case 50:
			stateTimer[p]=stateTimer[p]+1;
			if (stateTimer[p]==1)
			{
				switch (byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
				{
				case 0:
        			if(lane[p]==1)
        				posY[p]=groundY;
						else posY[p]=upperFloorY;
        			break;
        		case 1:
        			if(lane[p]==1)
        				posY[p]=groundY-15;
						if(lane[p]==2)
							posY[p]=upperFloorY-15;
        			break;
        		case 2:
        			if(lane[p]==1)
						posY[p]=groundY-30;
						if(lane[p]==2)
							posY[p]=upperFloorY-30;
        			break;
        		case 4:
					state[p]=39;
					break;
        		}
				frame[p]=124;
			} else if (stateTimer[p]==2)
				frame[p]=125;
	        else if (stateTimer[p]==3)
	        	frame[p]=121;
	        else
	        {
	            stateTimer[p]=0;
	            state[p]=37;
	            if(health[p]<2)
	            {
	            	stateTimer[p]=0;
	            	state[p]=44;
	            	if (vibrationEnabled)
	            		vibrate(1);
	            }
	        }
			break;
		// This state lasts a single tick and always ends in state 36.
		case 52:
			frame[p]=59;
			moveWithTileRangeCheck(2,p);
			switch(byteAt(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
			{
			case 0:
		    	if(lane[p]==1)
		    		posY[p]=groundY;
			    else posY[p]=upperFloorY;
			    break;
			case 1:
		    	if(lane[p]==1)
		    		posY[p]=groundY-15;
			    if(lane[p]==2)
			    	posY[p]=upperFloorY-15;
			    break;
			case 2:
			    if(lane[p]==1)
			    	posY[p]=groundY-30;
			    if(lane[p]==2)
			    	posY[p]=upperFloorY-30;
			    break;
			case 4:
				state[p]=39;
				break;
			}
			stateTimer[p]=0;
			state[p]=36;
			break;
		// States 60 to 62 use the same post-increment exit as state 28.
		case 60:
			frame[p]=108;
			if(stateTimer[p]++>10)
				state[p]=0;
			break;
		case 61:
			frame[p]=109;
			if(stateTimer[p]++>10)
			{
				state[p]=0;
				frame[p]=110;
			}
			break;
		case 62:
			if(frame[p]==106)
				frame[p]=107;
			else frame[p]=106;
			if(stateTimer[p]++>10)
				state[p]=0;
			break;
	}
	// tapTimer stays at 0 until set elsewhere; once positive it rises on every actor update.
	if (tapTimer>0)
		tapTimer=tapTimer+1;
}
    private static int difficulty;
    /**
     * Acts only within 5 px of the player, where it restarts the walk (state 1, frame 0) facing
     * the player.
     */
    private void moveTowardClose(int slot) {
        if (isWithin(posX[0], posX[slot], 5)) {
            if (posX[0] < posX[slot]) {
                facing[slot] = 1;
                state[slot] = 1;
                frame[slot] = 0;
            } else {
                facing[slot] = 0;
                state[slot] = 1;
                frame[slot] = 0;
            }
        }
    }
    /**
     * Within 25 px but outside a 15 px dead zone, restarts the walk toward the player; inside 15
     * px nothing changes. Example: player at 40 and enemy at 60 gives 40 + 15 < 60, so facing 1.
     */
    private void moveTowardMid(int slot) {
        if (isWithin(posX[0], posX[slot], 25)) {
            if (posX[0] + 15 < posX[slot]) {
                facing[slot] = 1;
                state[slot] = 1;
                frame[slot] = 0;
            } else if (posX[0] - 15 > posX[slot]) {
                facing[slot] = 0;
                state[slot] = 1;
                frame[slot] = 0;
            }
        }
    }
    /**
     * No distance cap, with a 20 px dead zone around the player. It is skipped while already
     * walking, so the walk frame is not reset to 0 on every decision.
     */
    private void moveTowardFar(int slot) {
        if (state[slot] != 1) {
            if (posX[0] + 20 < posX[slot]) {
                facing[slot] = 1;
                state[slot] = 1;
                frame[slot] = 0;
            } else if (posX[0] - 20 > posX[slot]) {
                facing[slot] = 0;
                state[slot] = 1;
                frame[slot] = 0;
            }
        }
    }
    /**
     * Retreat is state 2 from frame 4, with facing set as for an approach. Does nothing within 15
     * px of the player or while already retreating.
     */
    private void retreatFrom(int slot) {
        if (state[slot] != 2) {
            if (posX[0] + 15 < posX[slot]) {
                facing[slot] = 1;
                state[slot] = 2;
                frame[slot] = 4;
            } else if (posX[0] - 15 > posX[slot]) {
                facing[slot] = 0;
                state[slot] = 2;
                frame[slot] = 4;
            }
        }
    }
    /**
     * Within 35 px on the same row, if the player faces this enemy, state 23 starts from frame 3;
     * if the player faces away, the enemy walks toward it instead. When farther away or on another
     * row, it falls back to moveTowardFar.
     */
    private void attackOrChase(int slot) {
        if (isWithin(posX[0], posX[slot], 35) && posY[0] == posY[slot]) {
            if (state[slot] != 23) {
                if (posX[0] < posX[slot]) {
                    if (facing[0] == 0) {
                        facing[slot] = 1;
                        state[slot] = 23;
                        frame[slot] = 3;
                    } else {
                        facing[slot] = 1;
                        state[slot] = 1;
                        frame[slot] = 0;
                    }
                } else {
                    if (facing[0] == 1) {
                        facing[slot] = 0;
                        state[slot] = 23;
                        frame[slot] = 3;
                    } else {
                        facing[slot] = 0;
                        state[slot] = 1;
                        frame[slot] = 0;
                    }
                }
            }
        } else {
            moveTowardFar(slot);
        }
    }
    /**
     * Turns toward the player, sets the attack state and first frame, and zeroes actionDelay so
     * the next decision comes as soon as the state drops below 3. Up to 10 px of vertical offset
     * is allowed here.
     */
    private void strikeNear(int slot) {
        if (isWithin(posX[0], posX[slot], 25) && isWithin(posY[0], posY[slot], 10)) {
            if (posX[0] < posX[slot]) {
                facing[slot] = 1;
            } else {
                facing[slot] = 0;
            }
            state[slot] = 8;
            frame[slot] = 14;
            actionDelay[slot] = 0;
        }
    }
    /**
     * Same row within 20 px starts state 17 with its timer reset; otherwise the enemy retreats.
     * Frame and actionDelay are left as they are.
     */
    private void strikeFollow(int slot) {
        if (isWithin(posX[0], posX[slot], 20) && posY[0] == posY[slot]) {
            if (posX[0] < posX[slot]) {
                facing[slot] = 1;
            } else {
                facing[slot] = 0;
            }
            state[slot] = 17;
            stateTimer[slot] = 0;
        } else {
            retreatFrom(slot);
        }
    }
    private void strikeHeavy(int slot) {
        if (isWithin(posX[0], posX[slot], 20) && posY[0] == posY[slot]) {
            if (posX[0] < posX[slot]) {
                facing[slot] = 1;
            } else {
                facing[slot] = 0;
            }
            stateTimer[slot] = 0;
            frame[slot] = 94;
            state[slot] = 18;
        } else {
            retreatFrom(slot);
        }
    }
    /**
     * At 40 px this has the longest reach, and there is no fallback when the player is out of
     * range. actionDelay is not cleared.
     */
    private void castSpecial(int slot) {
        if (isWithin(posX[0], posX[slot], 40) && posY[0] == posY[slot]) {
            if (posX[0] < posX[slot]) {
                facing[slot] = 1;
            } else {
                facing[slot] = 0;
            }
            frame[slot] = 130;
            state[slot] = 20;
        }
    }
    private void castWide(int slot) {
        if (isWithin(posX[0], posX[slot], 40) && posY[0] == posY[slot]) {
            if (posX[0] < posX[slot]) {
                facing[slot] = 1;
            } else {
                facing[slot] = 0;
            }
            frame[slot] = 127;
            state[slot] = 19;
        }
    }
    private void jumpStrike(int slot) {
        if (isWithin(posX[0], posX[slot], 25) && isWithin(posY[0], posY[slot], 10)) {
            if (posX[0] < posX[slot]) {
                facing[slot] = 1;
            } else {
                facing[slot] = 0;
            }
            state[slot] = 10;
            frame[slot] = 21;
            actionDelay[slot] = 0;
        }
    }
    private void spinStrike(int slot) {
        if (isWithin(posX[0], posX[slot], 25) && isWithin(posY[0], posY[slot], 10)) {
            if (posX[0] < posX[slot]) {
                facing[slot] = 1;
            } else {
                facing[slot] = 0;
            }
            state[slot] = 9;
            frame[slot] = 18;
            actionDelay[slot] = 0;
        }
    }
    private void lungeStrike(int slot) {
        if (isWithin(posX[0], posX[slot], 25) && isWithin(posY[0], posY[slot], 10)) {
            if (posX[0] < posX[slot]) {
                facing[slot] = 1;
            } else {
                facing[slot] = 0;
            }
            state[slot] = 11;
            frame[slot] = 24;
            actionDelay[slot] = 0;
        } else {
            retreatFrom(slot);
        }
    }
    /**
     * Does not turn toward the player or set a frame; only state 22 with timer 1.
     */
    private void guardStance(int slot) {
        if (isWithin(posX[0], posX[slot], 25) && isWithin(posY[0], posY[slot], 10)) {
            stateTimer[slot] = 1;
            state[slot] = 22;
            actionDelay[slot] = 0;
        } else {
            retreatFrom(slot);
        }
    }
    /**
     * Keeps the current facing; needs an exact row match.
     */
    private void rushStrike(int slot) {
        if (isWithin(posX[0], posX[slot], 25) && posY[0] == posY[slot]) {
            frame[slot] = 50;
            state[slot] = 24;
            actionDelay[slot] = 0;
        } else {
            retreatFrom(slot);
        }
    }
    /**
     * Needs the same lane and the enemy already facing the player (facing 0 left of the player,
     * facing 1 right of it); otherwise it falls back to attackOrChase. Facing and frame are kept.
     */
    private void flankAttack(int slot) {
        if (isWithin(posX[0], posX[slot], 20) && lane[0] == lane[slot]
                && ((facing[slot] == 0 && posX[slot] < posX[0]) || (facing[slot] == 1 && posX[slot] > posX[0]))) {
            stateTimer[slot] = 0;
            state[slot] = 25;
            actionDelay[slot] = 0;
        } else {
            attackOrChase(slot);
        }
    }
    // Once the enemy's delay has run out, picks a random action according to its behaviour type
    private void chooseAction(int slot) {
        // Only states 0 to 2 may pick a new action, so attacks and hit reactions are never cut
        // short. Otherwise a pending delay drops by one per call, even while a longer state plays.
        if (actionDelay[slot] < 1 && state[slot] < 3) {
            // Each behaviour table maps choices 1 to 10. A choice with no case, or a helper whose
            // range test fails, leaves the enemy unchanged but still spends the new delay.
            actionChoice[slot] = randomInt(0, 10) + 1;
            actionDelay[slot] = randomInt(0, 5) + 1;
            switch (behaviorType[slot]) {
                case 1:
                    switch (actionChoice[slot]) {
                        case 1:
                        case 2:
                            moveTowardMid(slot);
                            break;
                        case 3:
                        case 4:
                            strikeNear(slot);
                            break;
                        case 5:
                        case 8:
                        case 9:
                        case 10:
                            moveTowardClose(slot);
                            break;
                        case 6:
                            jumpStrike(slot);
                            break;
                        case 7:
                            spinStrike(slot);
                            break;
                    }
                    break;
                case 2:
                    switch (actionChoice[slot]) {
                        case 1:
                        case 2:
                        case 7:
                        case 9:
                        case 10:
                            attackOrChase(slot);
                            break;
                        case 3:
                        case 4:
                            strikeNear(slot);
                            break;
                        case 5:
                            rushStrike(slot);
                            break;
                        case 6:
                            jumpStrike(slot);
                            break;
                        case 8:
                            lungeStrike(slot);
                            break;
                    }
                    break;
                case 3:
                    switch (actionChoice[slot]) {
                        case 1:
                        case 10:
                            moveTowardFar(slot);
                            break;
                        case 2:
                            attackOrChase(slot);
                            break;
                        case 3:
                        case 7:
                            moveTowardClose(slot);
                            break;
                        case 4:
                        case 6:
                            jumpStrike(slot);
                            break;
                        case 5:
                        case 9:
                            rushStrike(slot);
                            break;
                        case 8:
                            lungeStrike(slot);
                            break;
                    }
                    break;
                case 4:
                    switch (actionChoice[slot]) {
                        case 1:
                        case 2:
                        case 7:
                        case 10:
                            attackOrChase(slot);
                            break;
                        case 3:
                        case 8:
                            jumpStrike(slot);
                            break;
                        case 4:
                        case 5:
                            flankAttack(slot);
                            break;
                        case 6:
                            rushStrike(slot);
                            break;
                        case 9:
                            retreatFrom(slot);
                            break;
                    }
                    break;
                case 5:
                    switch (actionChoice[slot]) {
                        case 1:
                            moveTowardFar(slot);
                            break;
                        case 2:
                            attackOrChase(slot);
                            break;
                        case 3:
                        case 4:
                            strikeNear(slot);
                            break;
                        case 5:
                        case 9:
                            flankAttack(slot);
                            break;
                        case 6:
                        case 10:
                            jumpStrike(slot);
                            break;
                        case 7:
                        case 8:
                            retreatFrom(slot);
                            break;
                    }
                    break;
                case 6:
                    switch (actionChoice[slot]) {
                        case 1:
                        case 2:
                        case 9:
                        case 10:
                            attackOrChase(slot);
                            break;
                        case 3:
                            castSpecial(slot);
                            break;
                        case 4:
                        case 5:
                        case 6:
                            jumpStrike(slot);
                            break;
                        case 7:
                            retreatFrom(slot);
                            break;
                        case 8:
                            castWide(slot);
                            break;
                    }
                    break;
                case 7:
                    switch (actionChoice[slot]) {
                        case 1:
                        case 2:
                            moveTowardFar(slot);
                            break;
                        case 3:
                            castSpecial(slot);
                            break;
                        case 4:
                        case 5:
                        case 6:
                            castWide(slot);
                            break;
                        case 7:
                        case 8:
                            retreatFrom(slot);
                            break;
                        case 9:
                        case 10:
                            moveTowardClose(slot);
                            break;
                    }
                    break;
                case 8:
                    switch (actionChoice[slot]) {
                        case 1:
                        case 2:
                        case 9:
                            retreatFrom(slot);
                            break;
                        case 3:
                        case 4:
                            strikeHeavy(slot);
                            break;
                        case 5:
                        case 10:
                            flankAttack(slot);
                            break;
                        case 6:
                            jumpStrike(slot);
                            break;
                        case 7:
                            strikeFollow(slot);
                            break;
                        case 8:
                            rushStrike(slot);
                            break;
                    }
                    break;
                case 9:
                    switch (actionChoice[slot]) {
                        case 1:
                        case 2:
                            retreatFrom(slot);
                            break;
                        case 3:
                        case 10:
                            flankAttack(slot);
                            break;
                        case 4:
                        case 6:
                        case 7:
                            strikeHeavy(slot);
                            break;
                        case 5:
                            guardStance(slot);
                            break;
                        case 8:
                            strikeFollow(slot);
                            break;
                        case 9:
                            lungeStrike(slot);
                            break;
                    }
                    break;
                case 10:
                    switch (actionChoice[slot]) {
                        case 1:
                            retreatFrom(slot);
                            break;
                        case 2:
                        case 4:
                        case 8:
                            flankAttack(slot);
                            break;
                        case 3:
                        case 6:
                        case 10:
                            strikeHeavy(slot);
                            break;
                        case 5:
                            lungeStrike(slot);
                            break;
                        case 7:
                            strikeFollow(slot);
                            break;
                        case 9:
                            guardStance(slot);
                            break;
                    }
                    break;
                // Behaviour 11 ignores distance: choices 1 to 3 start state 12 at frame 143, and
                // choices 4 to 10 do nothing.
                case 11:
                    switch (actionChoice[slot]) {
                        case 1:
                        case 2:
                        case 3:
                            stateTimer[slot] = 0;
                            frame[slot] = 143;
                            state[slot] = 12;
                            actionDelay[slot] = 0;
                            break;
                    }
                    break;
            }
        } else if (actionDelay[slot] > 0) {
            actionDelay[slot]--;
        }
    }
    /**
     * Resolves one attack. For slot 0 every living enemy in reach is tested, so one swing can hit
     * several; for an enemy slot only the player is tested. Horizontal reach per action comes from
     * gameData.ranges, and vertical reach is always 20 px.
     */
    private void applyHit(int slot, int action) {
        if (slot == 0) {
            // player hit slots
            hitFlag = 0;
            for (bufY = 0, columnIndex2 = 1; columnIndex2 < 5; columnIndex2++) {
                // Only enemies above the health floor of 1 can be hit.
                if (health[columnIndex2] > 1) {
                    if (isWithin(posX[columnIndex2], posX[0], gameData.ranges[action]) && isWithin(posY[columnIndex2], posY[0], 20)) { // collided
                        // The player must face the enemy. An equal x counts as facing either way.
                        if ((!((facing[0] == 0 && posX[0] <= posX[columnIndex2]) || (facing[0] == 1 && posX[0] >= posX[columnIndex2])))) {
                        } else {
                            // No hit lands on an enemy already in states 33 to 35, which are the
                            // states set when a blow brings health to the floor. Nor does one land
                            // on an enemy above the player (smaller y) for actions 20, 38 and 39.
                            if ((state[columnIndex2] > 32 && state[columnIndex2] < 36) || ((posY[columnIndex2] < posY[0]) && (action == 20 || action == 38 || action == 39))) {
                            } else {
                                if (difficulty == 0 && bufY == 0) {
                                    bufY = 1;
                                }
                                // A retreating target (state 2) struck by action 17 or 24 goes to
                                // 34 instead of the table's next state.
                                if (state[columnIndex2] == 2 && (action == 17 || action == 24)) {
                                    state[columnIndex2] = 34;
                                } else {
                                    state[columnIndex2] = gameData.nextStates[action];
                                }
                                health[columnIndex2] -= gameData.damages[action];
                                // cheatFlag 10 adds 50 damage on top of the table value for every
                                // enemy struck.
                                if (cheatFlag == 10) {
                                    health[columnIndex2] -= 50;
                                }
                                // Health never drops below 1. The finishing action picks the down
                                // state: 13, 129 or 20 give 35, 17 gives 34, and 24 or 134 give
                                // 33. Any other action keeps the table state.
                                if (health[columnIndex2] < 2) {
                                    health[columnIndex2] = 1;
                                    if (action == 13 || action == 129 || action == 20) {
                                        state[columnIndex2] = 35;
                                    } else if (action == 17) {
                                        state[columnIndex2] = 34;
                                    } else if (action == 24 || action == 134) {
                                        state[columnIndex2] = 33;
                                    }
                                }
                                // Behaviour 11 overrides everything above: state 28 when down, 29
                                // otherwise.
                                if (behaviorType[columnIndex2] == 11) {
                                    if (health[columnIndex2] < 2) {
                                        state[columnIndex2] = 28;
                                    } else {
                                        state[columnIndex2] = 29;
                                    }
                                }
                                // The victim turns to face the attacker.
                                if (facing[0] == 0) {
                                    facing[columnIndex2] = 1;
                                } else {
                                    facing[columnIndex2] = 0;
                                }
                                stateTimer[columnIndex2] = 0;
                                hitFlag = 1;
                                activeSlot = columnIndex2;
                            }
                        }
                    }
                }
            }
            // A landed hit either resets comboCount[0] (when it is 2 or more and comboTimer[0]
            // has run out) or reloads comboTimer[0] from tapWindow.
            if (hitFlag == 1) {
                if (comboCount[0] >= 2 && comboTimer[0] <= 0) {
                    comboCount[0] = 0;
                } else {
                    comboTimer[0] = tapWindow;
                }
            } else if (comboCount[0] > 1) {
                comboCount[0] = 0; // no combo count if miss
            }
        } else {
            // enemies hit player
            if (lane[0] == lane[slot] && (isWithin(posX[0], posX[slot], gameData.ranges[action]) && isWithin(posY[0], posY[slot], 20))) { // collided
                // Enemies also need the player's lane. Unlike the player's check, an equal x does
                // not count as facing. A player already at health 1 cannot be hit again.
                if (!((facing[slot] == 0 && posX[slot] < posX[0]) || (facing[slot] == 1 && posX[slot] > posX[0]))) {
                } else if (health[0] <= 1) {
                } else {
                    if (difficulty == 0) {
                    }
                    if (state[0] == 2 && (action == 17 || action == 24)) {
                        state[0] = 34;
                    } else {
                        state[0] = gameData.nextStates[action];
                    }
                    health[0] -= gameData.damages[action];
                    // Below 30 health the bar colour switches from red to 0x902060.
                    if (health[0] < 30) {
                        healthBarColor = 0x902060;
                    } else {
                        healthBarColor = 0xff0000;
                    }
                    if (health[0] < 2) {
                        health[0] = 1;
                        if (action == 13 || action == 129 || action == 20) {
                            state[0] = 35;
                        } else if (action == 17) {
                            state[0] = 34;
                        } else if (action == 24 || action == 134) {
                            state[0] = 33;
                        }
                    }
                    if (facing[slot] == 0) {
                        facing[0] = 1;
                    } else {
                        facing[0] = 0;
                    }
                    stateTimer[0] = 0;
                    // Any enemy hit that lands moves the game to state 16.
                    if (gameState != 16) {
                        gameState = 16;
                    }
                }
            }
        }
    }
    /**
     * Layout is fixed at 176 x 208 rather than read from the canvas. loadBarVisible is set only after
     * initLayout, and drawLoading shows the progress bar only while it is true.
     */
    public GameScreen(Midlet midlet) {
        super(false);
        setFullScreenMode(true);
        screenWidth = 176;
        screenHeight = 208;
        this.midlet = midlet;
        this.midlet = this.midlet;
          
        initLayout();
        loadBarVisible = true;
        loadFrameIndex();
        loadMusic();
    }
    /**
     * The background is drawn once and then released, and later calls only redraw the bar over it.
     * backgroundDrawn must therefore stay true, since the image is gone.
     */
    public void drawLoading(Graphics graphics) {
    if (!backgroundDrawn) {
        graphics.setColor(0x000000);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);

        backgroundImage = null;  // Гарантируем очистку
        System.gc(); 
        textRenderer.setColor(0xffffff);
        backgroundDrawn = true;
    }

    if (loadBarVisible) {
        // 22 steps fill the bar: 22 × 5 = 110 px, starting at (176 − 110) / 2 + 1 = 34. Reaching
        // 22 moves the game to state 2.
        if (loadProgress >= 22) {
            loadProgress = 22;
            gameState = 2;
        }
        
        graphics.setColor(0x913500);
        graphics.fillRect((screenWidth - 110) / 2 + 1, screenHeight - 12, loadProgress * 5, 9);
        
        String loadText = "[loading...]";
        textRenderer.drawString(graphics, loadText, 
            (screenWidth - textRenderer.stringWidth(loadText)) / 2, 
            
            screenHeight - 11);
    }
}
 // Флаг для первого запуска
    /**
     * The logo is loaded on the first call and shown until the call where logoFrames was 10, which
     * makes 11 calls in all. The splash then replaces it as backgroundImage, and clearing
     * showingLogo sends later paints to drawLoading.
     */
    private void drawLogo(Graphics graphics) {
        if (logoFrames == 0) {
            // Загружаем логотип при первом запуске
            backgroundImage = loadImage("logo");
        }
    
        // Очищаем экран белым цветом
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    
        // Рисуем логотип по центру экрана
        graphics.drawImage(backgroundImage, 
            centerX - backgroundImage.getWidth()/2, 
            centerY - backgroundImage.getHeight()/2, 
            Graphics.TOP|Graphics.LEFT);
    
        // После 10 кадров показываем сплеш-экран
        if (logoFrames++ >= 10) {
            backgroundImage = null; // Очищаем память
            System.gc();
            backgroundImage = loadImage("splash"); // Загружаем сплеш-экран
            sleepMillis(50); // Небольшая задержка
            showingLogo = false;
        }
    }
    /**
     * States 4 to 28 all draw the same way. Any exception is printed and the rest of that frame is
     * skipped.
     */
    public void paint(Graphics graphics) {
        try {
            switch (gameState) {
                case 1: 
                    if (showingLogo) {
                        drawLogo(graphics);
                    } else {
                       drawLoading(graphics);
                    }
                    break;
                case 2: updateIntro(graphics); break;
                case 3: drawPressAnyKey(graphics); break;
                case 4 : drawBackground(graphics); break;
                case 5 : drawBackground(graphics); break;
                case 6: drawBackground(graphics); break;
                case 7: drawBackground(graphics); break;
                case 8: drawBackground(graphics); break;
                case 9: drawBackground(graphics); break;
                case 10: drawBackground(graphics); break;
                case 11: drawBackground(graphics); break;  
                case 12: drawBackground(graphics); break;
                case 13: drawBackground(graphics); break;
                case 14: drawBackground(graphics); break;
                case 15: drawBackground(graphics); break;
                case 16 : drawBackground(graphics); break;
                case 17 : drawBackground(graphics); break;
                case 18 : drawBackground(graphics); break;
                case 19 : drawBackground(graphics); break;
                case 20 : drawBackground(graphics); break;
                case 21 : drawBackground(graphics); break;
                case 22 : drawBackground(graphics); break;
                case 23 : drawBackground(graphics); break;
                case 24 : drawBackground(graphics); break;
                case 25 : drawBackground(graphics); break;
                case 26 : drawBackground(graphics); break;
                case 27 : drawBackground(graphics); break;
                case 28 : drawBackground(graphics); break;
            }
        } catch (Exception e) {
            System.out.println("error in the paint:" + e);
        }
    }
    /**
     * Reads a pack where every entry is a 5-character ASCII decimal length followed by that many
     * bytes of image data. For example, "01234" is followed by 1234 bytes. The first skip entries
     * are passed over, and the next count entries go to dest[startIndex] onward.
     */
    public void loadImages(String fileName, Image[] dest, int startIndex, int count, int skip) {
        DataInputStream is = null;
        byte[] imageData = null;
        byte[] buffer = new byte[5];
        try {
            is = new DataInputStream(getClass().getResourceAsStream(fileName));
            for (int j = 0; j < skip; j++) {
                is.readFully(buffer);
                int len = Integer.parseInt(new String(buffer));
                is.skipBytes(len);
            }
            int remaining = count;
            int index = startIndex;
            while (remaining > 0) {
                is.readFully(buffer);
                int imageLength = Integer.parseInt(new String(buffer));
                imageData = new byte[imageLength];
                is.readFully(imageData);
                dest[index] = Image.createImage(imageData, 0, imageLength);
                System.gc();
                remaining--;
                index++;
            }
            is.close();
            is = null;
        } catch (Exception e) {
            // On failure, entries already decoded stay in dest and the rest keep their old values.
            // The error is only printed.
            System.out.println(e.getMessage());
        }
    }
    /**
     * An interrupt just ends the sleep early.
     */
    private void sleepMillis(int msec) {
        try {
            Thread.sleep(msec);
        } catch (Exception e) {
        }
    }
    /**
     * Takes a bare resource name, so "logo" loads /logo.png. Returns null on any failure instead
     * of throwing.
     */
    private Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }
    // Loads all images and data, bumping loadProgress and repainting after each step
    private void loadResources()
    {
        menuImage = loadImage("menu");
        backImage = loadImage("back");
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
        loadMap("data1", tileMap, 0);
        loadMap("data2", collisionMap, 1);
        loadOffsets();
        loadProgress++;
        repaint();
        serviceRepaints();
        System.gc();
        loadImages("map.dat", spriteImages, 0, 40, 0);
        // Slots are dropped right after the bulk load. backSprite and arrowSprite below still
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
        loadImages("map1.dat", sceneImages, 0, 25, 0);
        // Slot 23 feeds frontSprite at the end of loading, so it must stay out of the cleared
        // slots.
        sceneImages[4] = null;
        sceneImages[7] = null;
        sceneImages[8] = null;
        sceneImages[18] = null;
        sceneImages[19] = null;
        sceneImages[20] = null;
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
        arrowSprite = new Sprite(spriteImages[0], 11, 11);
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
        loadFrameData("player.dat", 0, 155, 0);
        loadProgress++;
        repaint();
        serviceRepaints();
        loadImages("intro.dat", introImages, 0, 17, 0);
        // Slots 0 to 4 are released. Slot 8 must stay, because creditsSprite is built from it
        // below.
        introImages[0] = null;
        introImages[1] = null;
        introImages[2] = null;
        introImages[3] = null;
        introImages[4] = null;
        System.gc();
        loadProgress++;
        repaint();
        serviceRepaints();
        creditsSprite = new Sprite(introImages[8], 7, 22);
        loadProgress++;
        repaint();
        serviceRepaints();
        loadImages("gmimg.dat", backgroundTiles, 0, 3, 0);
        frontSprite = new Sprite(sceneImages[23], 21, 68);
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
                // Each pass draws the current state, then repaints and waits 25 ms. The state work
                // holds the lock that keyPressed takes, so a key is never handled in the middle of
                // it. Loading stays outside the lock: it waits for paint, which a key would hold up.
                // While showingLogo is set, state 1 only idles and loads nothing.
                if (gameState == 1 && !showingLogo)
                {
                    loadResources();
                    System.gc();
                }
                else synchronized (this)
                {
                switch (gameState)
                {
                    case 4:
                        drawMainMenu();
                        break;
                    case 5:
                        drawNewGameMenu();
                        // Menu states draw backImage 7 pixels above the bottom edge.
                        graphics.drawImage(backImage, 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 6:
                        drawModeMenu();
                        graphics.drawImage(backImage, 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 7:
                        drawSoundMenu();
                        graphics.drawImage(backImage, 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 9:
                        drawHelpMenu();
                        graphics.drawImage(backImage, 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
                        // Resets the clip to the whole screen so a clip left from drawing does not
                        // confine later frames.
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        break;
                    case 10:
                        drawHelpPage();
                        graphics.drawImage(backImage, 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 11:
                        drawCommandPractice();
                        graphics.drawImage(backImage, 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 12:
                        drawMessageBox();
                        graphics.drawImage(backImage, 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 13:
                        drawUnlockNotice(1);
                        break;
                    case 14:
                        drawUnlockNotice(2);
                        break;
                    case 15:
                        drawCommandList();
                        break;
                    case 16:
                        renderFrame();
                        // During play the bottom strip shows menuImage instead of backImage.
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
                        drawStageResult();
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
                        drawAboutScreen();
                        break;
                    default:
                        break;
                }
                }
                repaint();
                serviceRepaints();
                sleepMillis(25);
            }
        }
        catch (Exception e)
        {
            // Any exception ends the loop and the thread with it, and nothing is drawn afterwards.
            return;
        }
    }
    public synchronized void keyPressed(int keyCode)
    {
        int key = mapSoftKey(keyCode);
        // Any key press sets loadBarVisible.
        loadBarVisible = true;
        // digits, '#', '*' and the soft keys are handled raw; everything else as a game action
        if ((key < KEY_NUM0 || key > KEY_NUM9) && key != KEY_POUND && key != KEY_STAR && key != -21 && key != -22)
        {
            key = getGameAction(key);
        }
        // Cases mix MIDP game actions (UP, LEFT, RIGHT, DOWN, FIRE) with the raw key codes kept
        // above. Each command therefore lists both forms, e.g. UP, DOWN, KEY_NUM2 and KEY_NUM8 for
        // up and down.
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
                    case FIRE:
                    case KEY_NUM5:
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
                        // soundOff 0 means music is on, since state 7 toggles it together with
                        // stopMusic and playMusic. Music restarts only in that case.
                        if (soundOff == 0)
                        {
                            playMusic(0);
                        }
                        break;
                    case UP:
                    case DOWN:
                    case KEY_NUM2:
                    case KEY_NUM8:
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
                handleModeMenuKey(key);
                break;
            case 7:
                switch (key)
                {
                    case -22:
                    case FIRE:
                    case KEY_NUM5:
                        if (menuSelection == 1)
                        {
                            if (soundOff == 0)
                            {
                                soundOff = 1;
                                stopMusic();
                                break;
                            }
                            soundOff = 0;
                            playMusic(0);
                            break;
                        }
                        // Item 0 toggles vibrationEnabled instead, and vibrate(1) runs only when
                        // sound is switched on.
                        if (vibrationEnabled)
                        {
                            vibrationEnabled = false;
                        }
                        else
                        {
                            vibrationEnabled = true;
                        }
                        if (vibrationEnabled)
                        {
                            vibrate(1);
                        }
                        break;
                    case -21:
                        // During play (menuOrigin 1), back returns to the pause menu instead of
                        // the main menu. It first scans visibleTileCount cells of tileMap row 2
                        // starting at scrollOffset; a single zero selects drawMap, otherwise
                        // drawScene runs. blinkTimer and roomLayout are overwritten as loop counter
                        // and flag.
                        if (menuOrigin == 1)
                        {
                            roomLayout = 2;
                            blinkTimer = 0;
                            while (blinkTimer < visibleTileCount)
                            {
                                if (byteAt(tileMap[2], scrollOffset + blinkTimer) == 0)
                                {
                                    roomLayout = 1;
                                }
                                blinkTimer++;
                            }
                            if (roomLayout == 1)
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
                        if (soundOff == 0)
                        {
                            playMusic(0);
                        }
                        break;
                    case UP:
                    case DOWN:
                    case KEY_NUM2:
                    case KEY_NUM8:
                        menuSelection = 1 - menuSelection;
                        updateMenuState();
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                handleHelpMenuKey(key);
                break;
            case 10:
                // From old values 0 to 3, '#' just advances the page; at 4 it wraps to 0, giving
                // five pages numbered 0 to 4.
                if ((key == KEY_POUND) && (cursor++ > 3))
                {
                    cursor = 0;
                }
                if (key == -21)
                {
                    // As in the sound menu, back during play goes to the pause menu.
                    if (menuOrigin == 1)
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
                handlePlayKey(key);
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
                // other value calls applyMenuSelection.
                if (key == KEY_POUND)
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
                    applyMenuSelection();
                    break;
                }
                if (key == -21)
                {
                    cursor = 0;
                    gameState = 9;
                    break;
                }
                if (key == KEY_STAR)
                {
                    // '*' starts play. With 13 (set when stage 9 is cleared in mode 1) it starts
                    // stage 1; with 15 (set when stage 1 or 2 is cleared in mode 1) it starts
                    // stage 10; on menuOrigin 2 it starts stage 9. Anything else returns to the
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
                        columnCleared = 1;
                        facing[0] = 0;
                        // 16711680 is 0xFF0000, pure red. Each stage start shares this setup:
                        // actor 0 at x 11 facing 0, health 90, and timeMinutes 99 unless gameMode
                        // above 1 lowers it per stage.
                        healthBarColor = 16711680;
                        timeMinutes = 99;
                        if (gameMode > 1)
                        {
                            timeMinutes = 13;
                        }
                        timeSeconds = 0;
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
                        columnCleared = 1;
                        facing[0] = 0;
                        timeMinutes = 99;
                        if (gameMode > 1)
                        {
                            timeMinutes = 3;
                        }
                        timeSeconds = 0;
                        bonus = 2;
                        saveState();
                        gameState = 25;
                        break;
                    }
                    if (menuOrigin == 2)
                    {
                        initSlotsAtStart();
                        stage = 9;
                        loadLevel(stage);
                        saveState();
                        timeMinutes = 99;
                        if (gameMode > 1)
                        {
                            timeMinutes = 4;
                        }
                        timeSeconds = 0;
                        if (soundOff == 0)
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
                    case FIRE:
                    case KEY_NUM5:
                        // Select acts only after scanRow exceeds 5, while '1' and '2' choose at
                        // once. dialogChoice holds the highlighted option: 0 retries from the save,
                        // 1 quits to the main menu with health[0] reset to 3.
                        if (scanRow > 5)
                        {
                            if (dialogChoice == 0)
                            {
                                loadState();
                                if (soundOff == 0)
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
                    case LEFT:
                    case KEY_NUM4:
                        dialogChoice = 0;
                        break;
                    case RIGHT:
                    case KEY_NUM6:
                        dialogChoice = 1;
                        break;
                    case KEY_NUM1:
                        loadState();
                        if (soundOff == 0)
                        {
                            playMusic(2);
                        }
                        break;
                    case KEY_NUM2:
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
                if (key != KEY_NUM5 && key != FIRE && key != -22 && key != KEY_POUND)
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
                        applyMenuSelection();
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
                        columnCleared = 1;
                        facing[0] = 0;
                        healthBarColor = 16711680;
                        timeMinutes = 99;
                        if (gameMode > 1)
                        {
                            timeMinutes = 13;
                        }
                        timeSeconds = 0;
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
                        applyMenuSelection();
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
                        columnCleared = 1;
                        facing[0] = 0;
                        timeMinutes = 99;
                        if (gameMode > 1)
                        {
                            timeMinutes = 3;
                        }
                        timeSeconds = 0;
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
                    columnCleared = 1;
                    facing[0] = 1;
                    exitArrows[0] = 0;
                    exitArrows[1] = 0;
                    exitArrows[3] = 0;
                    exitArrows[2] = 1;
                    timeMinutes = 99;
                    if (gameMode > 1)
                    {
                        timeMinutes = 5;
                    }
                    timeSeconds = 0;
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
                        modesUnlocked = 1;
                    }
                    if (gameMode == 2)
                    {
                        modesUnlocked = 2;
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
                if (cursor > 6 && (key == KEY_NUM5 || key == FIRE || key == -22))
                {
                    saveState();
                    cursor = 0;
                    menuSelection = 0;
                    creditScroll = 0;
                    gameState = 4;
                }
                break;
            case 25:
                gameState = 16;
                break;
            case 26:
                if (key == KEY_POUND)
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
                        columnCleared = 1;
                        facing[0] = 0;
                        timeMinutes = 99;
                        if (gameMode > 1)
                        {
                            timeMinutes = 15;
                        }
                        timeSeconds = 0;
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
                        columnCleared = 1;
                        facing[0] = 1;
                        exitArrows[0] = 0;
                        exitArrows[1] = 0;
                        exitArrows[3] = 0;
                        exitArrows[2] = 1;
                        timeMinutes = 99;
                        if (gameMode > 1)
                        {
                            timeMinutes = 16;
                        }
                        timeSeconds = 0;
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
                    case FIRE:
                    case KEY_NUM5:
                        // dialogChoice is the highlighted option. 1 goes back to the new-game menu
                        // (state 5) and 0 continues to the mode menu (state 6); '1' and '2' pick
                        // directly.
                        if (dialogChoice == 1)
                        {
                            cursor = 2;
                            gameState = 5;
                            if (soundOff == 0)
                            {
                                playMusic(0);
                            }
                            break;
                        }
                        gameState = 6;
                        break;
                    case -21:
                    case KEY_NUM2:
                        cursor = 2;
                        gameState = 5;
                        if (soundOff == 0)
                        {
                            playMusic(0);
                        }
                        break;
                    case LEFT:
                    case KEY_NUM4:
                        dialogChoice = 0;
                        break;
                    case RIGHT:
                    case KEY_NUM6:
                        dialogChoice = 1;
                        break;
                    case KEY_NUM1:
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
    private static int spareValue;
    

    /**
     * Sets up slot 0 and slot 1 for the scene tied to menuSelection. Every call first sets
     * gameMode to 1 and clears comboCount[2], including the redirect and default cases.
     */
    private void applyMenuSelection() {
        comboCount[2] = 0;
        gameMode = 1;
        switch (menuSelection) {
            case 0:
                posX[1] = centerX + 40;
                state[0] = 1;
                frame[0] = 0;
                break;
            case 1:
                state[0] = 2;
                frame[0] = 4;
                posX[1] = centerX + 40;
                break;
            case 2:
                state[0] = 5;
                ammo[0] = 12;
                stateTimer[0] = 0;
                posX[1] = centerX + 40;
                break;
            case 3:
                posY[0] = groundY;
                comboCount[1] = 0;
                state[0] = 7;
                frame[0] = 11;
                posX[1] = centerX + 5;
                break;
            case 4:
                state[0] = 2;
                frame[0] = 4;
                comboCount[1] = 0;
                posX[1] = centerX + 10;
                break;
            case 5:
                state[0] = 5;
                ammo[0] = 12;
                stateTimer[0] = 0;
                comboCount[1] = 0;
                posX[1] = centerX + 10;
                break;
            case 6:
                state[0] = 2;
                frame[0] = 4;
                comboCount[1] = 0;
                posX[1] = (screenWidth - 30);
                break;
            case 7:
                posY[0] = groundY;
                facing[0] = 0;
                frame[0] = 110;
                state[0] = 17;
                state[1] = 47;
                posX[1] = (centerX + 8);
                facing[1] = 1;
                break;
            case 8:
                stateTimer[0] = 1;
                state[0] = 22;
                facing[0] = 0;
                posX[1] = centerX + 10;
                break;
            case 9:
                // The current gameState is kept in savedGameState before switching to 17. Entries 10
                // and 11 do the same, each with its own spiritPoints of 10, 20 or 30.
                savedGameState = gameState;
                gameState = 17;
                facing[0] = 0;
                stateTimer[0] = 0;
                frame[0] = 136;
                state[0] = 18;
                spiritPoints = 10;
                posX[1] = centerX + 40;
                break;
            case 10:
                savedGameState = gameState;
                gameState = 17;
                facing[0] = 0;
                stateTimer[0] = 0;
                frame[0] = 85;
                state[0] = 45;
                spiritPoints = 20;
                posX[1] = centerX + 40;
                break;
            case 11:
                savedGameState = gameState;
                gameState = 17;
                frame[0] = 153;
                state[0] = 27;
                spiritPoints = 30;
                facing[0] = 0;
                stateTimer[0] = 0;
                posX[1] = centerX + 40;
                break;
            case 12:
                frame[0] = 135;
                stateTimer[0] = 0;
                state[0] = 51;
                bonusCount = 1;
                posX[1] = centerX + 30;
                break;
            case 13:
                posY[0] = groundY;
                // The chained assignment sets both facings to 0.
                facing[0] = (facing[1] = 0);
                posX[1] = (centerX - 10);
                state[0] = 21;
                // The chained assignment sets both state[1] and stateTimer[0] to 0.
                stateTimer[0] = (state[1] = 0);
                break;
            case 14:
                // Only menuSelection is redirected to 13. Entry 13's setup is not applied by this
                // call.
                menuSelection = 13;
                break;
            case 15:
                // The chained assignment sets state[1], facing[0] and facing[1] all to 0.
                state[1] = (facing[0] = (facing[1] = 0));
                posY[0] = groundY;
                comboCount[1] = 0;
                state[0] = 7;
                frame[0] = 11;
                posX[1] = centerX + 5;
                break;
            case 16:
                // Only menuSelection is redirected to 15. Entry 15's setup is not applied by this
                // call.
                menuSelection = 15;
                break;
            default:
                break;
        }
    }
    /**
     * Key handler for a four-entry menu. FIRE keys act on menuSelection, and UP or DOWN move it
     * and refresh the preview pose.
     */
    private void handleHelpMenuKey(int key) {
        // Any exception thrown while handling the key is discarded, and state stays as far as the
        // handler had got.
        try {
            switch (key) {
                case -21: // soft key
                    cursor = 2;
                    gameState = 4;
                    if (soundOff == 0) {
                        playMusic(0);
                    }
                    return;

                case -22: // soft key
                case FIRE:
                case KEY_NUM5:
                    switch (menuSelection) {
                        case 0:
                            cursor = 0;
                            gameState = 10;
                            return;

                        case 1:
                            columnIndex2 = 4;
                            // Clears health for slots 4 down to 1 only. Slot 0 keeps its value,
                            // and slot 1 is then set to 150.
                            while (columnIndex2 > 0) {
                                health[columnIndex2] = 0;
                                columnIndex2--;
                            }
                            health[1] = 150;
                            initSlotsAtStart();
                            spiritPoints = 30;
                            initSlot(1, 60, 10, 1);
                            // stage is 1 only while loadStageRows runs and is put back to 0 right
                            // after.
                            stage = 1;
                            loadStageRows();
                            scrollOffset = 0;
                            stage = 0;
                            // menuSelection is reset to 0 before applyMenuSelection, so the start
                            // always uses entry 0's setup.
                            menuSelection = 0;
                            drawScene();
                            gameState = 15;
                            applyMenuSelection();
                            return;

                        case 2:
                            columnIndex2 = 4;
                            while (columnIndex2 > 0) {
                                health[columnIndex2] = 0;
                                columnIndex2--;
                            }
                            health[1] = 150;
                            initSlotsAtStart();
                            spiritPoints = 0;
                            initSlot(1, 60, 10, 1);
                            stage = 1;
                            loadStageRows();
                            // This path leaves stage at 1 and does not call applyMenuSelection. It
                            // moves straight to gameState 11 with entry 3 selected.
                            menuSelection = 3;
                            scrollOffset = 0;
                            bonus = 2;
                            drawScene();
                            gameState = 11;
                            return;

                        case 3:
                            gameState = 28;
                            return;
                    }
                    return;

                case UP:
                case KEY_NUM2:
                    // wraps to the last entry when moving up from the first
                    if (menuSelection-- < 1) {
                        menuSelection = 3;
                    }
                    updateMenuState();
                    return;

                case DOWN:
                case KEY_NUM8:
                    // Post-increment tests the old value, so only leaving entry 3 wraps back to 0
                    // and the selection cycles through 0 to 3.
                    if (menuSelection++ > 2) {
                        menuSelection = 0;
                    }
                    updateMenuState();
            }
        } catch (Exception e) {
        }
    }
    /**
     * Key handler for a three-entry menu. Entries 1 and 2 load stage 9 with gameMode 2 or 3, and
     * only if saveData[16] allows it.
     */
    private void handleModeMenuKey(int key) {
        switch (key) {
            case -21: // soft key
                cursor = 0;
                gameState = 5;
                return;

            case -22: // soft key
            case FIRE:
            case KEY_NUM5:
                cursor = 0;
                switch (menuSelection) {
                    case 0:
                        cursor = 0;
                        gameState = 23;
                        gameMode = 1;
                        bonus = 0;
                        score = 0;
                        return;

                    case 1:
                        // saveData is refreshed before slot 16 is read, so the check uses the
                        // stored value rather than what was last held in memory.
                        refresh(saveData, 20);
                        modesUnlocked = saveData[16];
                        if (modesUnlocked > 0) {
                            initSlotsAtStart();
                            stage = 9;
                            gameMode = 2;
                            bonus = 2;
                            // loadLevel runs before timeMinutes and score are set, and saveState runs
                            // after them.
                            loadLevel(stage);
                            timeMinutes = 4;
                            score = 0;
                            saveState();
                            if (soundOff == 0) {
                                playMusic(2);
                            }
                            gameState = 25;
                            return;
                        } else {
                            gameState = 13;
                            return;
                        }

                    case 2:
                        refresh(saveData, 20);
                        modesUnlocked = saveData[16];
                        // This entry needs saveData[16] of at least 2, while the previous one
                        // needs at least 1. Otherwise the game shows state 13 or 14.
                        if (modesUnlocked > 1) {
                            initSlotsAtStart();
                            stage = 9;
                            bonus = 2;
                            gameMode = 3;
                            score = 0;
                            loadLevel(stage);
                            timeMinutes = 4;
                            saveState();
                            if (soundOff == 0) {
                                playMusic(2);
                            }
                            gameState = 25;
                            return;
                        } else {
                            gameState = 14;
                            return;
                        }
                }
                return;

            case UP:
            case KEY_NUM2:
                if (menuSelection-- < 1) {
                    menuSelection = 2;
                }
                updateMenuState();
                return;

            case DOWN:
            case KEY_NUM8:
                // Post-increment tests the old value, so this menu has three entries: leaving
                // entry 2 wraps to 0, and moving up from 0 wraps to 2.
                if (menuSelection++ > 1) {
                    menuSelection = 0;
                }
                updateMenuState();
        }
    }
    /**
     * Key handler for a four-entry menu. Entry 0 and the soft key both go to gameState 16 and
     * start music only when soundOff is 0.
     */
    private void handlePauseKey(int key) {
        switch (key) {
            case -21: // soft key
                // An unset index of -1 falls back to 2 before it reaches playMusic. Here this
                // happens even when music is off. Under FIRE it happens only when soundOff is 0.
                if (currentPlayerIndex == -1) {
                    currentPlayerIndex = 2;
                }
                if (soundOff == 0) {
                    playMusic(currentPlayerIndex);
                }
                gameState = 16;
                break;

            case -22: // soft key
            case FIRE:
            case KEY_NUM5:
                switch (menuSelection) {
                    case 0:
                        if (soundOff == 0 && currentPlayerIndex == -1) {
                            currentPlayerIndex = 2;
                        }
                        if (soundOff == 0) {
                            playMusic(currentPlayerIndex);
                        }
                        gameState = 16;
                        return;

                    case 1:
                        menuOrigin = 1;
                        clearBuffer();
                        gameState = 7;
                        cursor = 0;
                        return;

                    case 2:
                        menuOrigin = 1;
                        cursor = 0;
                        gameState = 10;
                        return;

                    case 3:
                        cursor = 0;
                        menuSelection = 0;
                        columnCleared = 0;
                        gameState = 4;
                        return;
                }
                break;

            // Unlike the other menus, moving the selection here does not call updateMenuState, so
            // the preview pose is left unchanged.
            case UP:
            case KEY_NUM2:
                if (menuSelection-- < 1) {
                    menuSelection = 3;
                }
                return;

            case DOWN:
            case KEY_NUM8:
                if (menuSelection++ > 2) {
                    menuSelection = 0;
                }
                break;
        }
    }
    /**
     * Title key handler. The soft key and entry 3 save soundOff and then exit.
     */
    private void handleTitleKey(int key) {
        switch (key) {
            case -21: // soft key
                // soundOff goes into saveData[0] after loadGame runs and before saveGame, and
                // then the MIDlet is destroyed. Menu entry 3 does the same.
                loadGame();
                saveData[0] = soundOff;
                saveGame();
                midlet.notifyDestroyed();
                break;

            case UP:
            case KEY_NUM2:
                if (menuSelection-- < 1) {
                    menuSelection = 3;
                }
                updateMenuState();
                break;

            case DOWN:
            case KEY_NUM8:
                if (menuSelection++ > 2) {
                    menuSelection = 0;
                }
                updateMenuState();
                break;

            // This menu does not handle soft key -22 as FIRE.
            case FIRE:
            case KEY_NUM5:
                switch (menuSelection) {
                    case 0:
                        gameState = 5;
                        cursor = 0;
                        break;

                    case 1:
                        gameState = 7;
                        cursor = 0;
                        break;

                    case 2:
                        gameState = 9;
                        cursor = 0;
                        break;

                    case 3:
                        loadGame();
                        saveData[0] = soundOff;
                        saveGame();
                        midlet.notifyDestroyed();
                        break;
                }
                break;
        }
    }
    /**
     * Sets the preview pose of slot 0 for the highlighted entry. Values outside 0 to 4 leave it
     * unchanged.
     */
    private void updateMenuState() {
        switch (menuSelection) {
            case 0:
                state[0] = 8;
                frame[0] = 14;
                break;
            case 1:
                state[0] = 11;
                frame[0] = 24;
                break;
            case 2:
                stateTimer[0] = 0;
                frame[0] = 85;
                state[0] = 45;
                break;
            case 3:
                stateTimer[0] = 1;
                state[0] = 22;
                break;
            case 4:
                frame[0] = 4;
                state[0] = 2;
                break;
        }
    }
    private Sprite iconHp;
    /**
     * Handle player keypresses and soft keys.
     */
    private void handlePlayKey(int event) {
        switch (event) {
            case -22:
                spiritPoints = 30;
                break;
            case -21:
                // While gameState is 17 and savedGameState is 15 this key is ignored; KEY_STAR
                // follows the same rule.
                if (gameState == 17 && savedGameState == 15) {
                    break;
                }
                if (gameState == 11) {
                    cursor = 0;
                    gameState = 9;
                    break;
                }
                menuSelection = 0;
                gameState = 22;
                break;
            case UP:
            case KEY_NUM2:
                try {
                    // Map cells are looked up at column scrollOffset + posX / 16; for example posX
                    // 37 reads column scrollOffset + 2.
                    if (byteAt(tileMap[2], scrollOffset + posX[0] / 16) == 4
                            && byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 2 && state[0] < 3
                            && lane[0] == 1) {
                        if (facing[0] == 0 && byteAt(tileMap[2], scrollOffset + posX[0] / 16 + 1) == 0) {
                            // snap to the tile column
                            for (scanX = 0; scanX < screenWidth + 5; scanX += 16) {
                                if (posX[0] < scanX) {
                                    posX[0] = scanX - 2;
                                    state[0] = 38;
                                    frame[0] = 69;
                                    break;
                                }
                            }
                            break;
                        }
                        if (facing[0] == 1 && byteAt(tileMap[2], scrollOffset + posX[0] / 16 - 1) == 0) {
                            for (scanX = 0; scanX < screenWidth + 5; scanX += 16) {
                                if (posX[0] < scanX) {
                                    posX[0] = scanX - 14;
                                    state[0] = 38;
                                    frame[0] = 69;
                                    break;
                                }
                            }
                        }
                        break;
                    }

                    // grab up on lane
                    if (byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16 + 1) == 2
                            && byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 0 && state[0] < 3
                            && facing[0] == 0) {
                        state[0] = 40;
                        frame[0] = 69;

                        for (scanX = 0; scanX < screenWidth + 5; scanX += 16) {
                            if (posX[0] < scanX) {
                                posX[0] = scanX - 2;
                                break;
                            }
                        }

                        break;
                    }

                    if (byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16 - 1) == 2
                            && byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 0 && state[0] < 3
                            && facing[0] == 1) {
                        state[0] = 40;
                        frame[0] = 69;

                        for (scanX = 0; scanX < screenWidth + 5; scanX += 16) {
                            if (posX[0] < scanX) {
                                posX[0] = scanX - 14;
                                break;
                            }
                        }

                        break;
                    }

                    if (state[0] == 41) {
                        frame[0] = 71;
                        state[0] = 38;
                        break;
                    }

                    if (state[0] < 3) {
                        if (state[0] == 1) {
                            state[0] = 4;
                        } else if (state[0] == 2) {
                            state[0] = 5;
                        } else if (state[0] == 0 && comboCount[0] > 0 && bonus > 1) {
                            // throw an enemy that is close enough in front
                            for (frameTick = 1; frameTick < 5; frameTick++) {
                                if (health[frameTick] > 1 && isWithin(posX[0], posX[frameTick], 19)
                                        && isWithin(posY[frameTick], posY[0], 20)
                                        && (facing[0] == 0 && posX[0] <= posX[frameTick]
                                                || facing[0] == 1 && posX[0] >= posX[frameTick])) {
                                    state[0] = 15;
                                    stateTimer[0] = 0;
                                    break;
                                }
                            }

                            if (state[0] != 15) {
                                state[0] = 3;
                            }
                        } else {
                            state[0] = 3;
                        }

                        ammo[0] = 12;
                        stateTimer[0] = 0;
                    }
                } catch (Exception e) {
                }
                break;

            case LEFT:
            case KEY_NUM4:
                if (state[0] < 3) {
                    // grab an enemy standing right in front
                    for (scanX = 1; scanX < 5; scanX++) {
                        // Enemies with behaviorType 11 or in state 48 cannot be grabbed. A grabbed
                        // enemy is placed 8 pixels in front of the player and turned to face it.
                        if (facing[0] == 0 && health[scanX] > 1 && behaviorType[scanX] != 11
                                && isWithin(posX[scanX], posX[0] + 8, 8) && posY[scanX] == posY[0]
                                && state[scanX] != 48) {
                            frame[0] = 110;
                            state[0] = 17;
                            state[scanX] = 47;
                            posX[scanX] = posX[0] + 8;
                            facing[scanX] = 1;
                            scanX = 10;
                            break;
                        }
                    }
                    // While running, pressing the key for the same direction does nothing, so the
                    // run is not cut short. Pressing the opposite direction turns the player
                    // around and drops back to a walk.
                    if (scanX < 10 && (state[0] != 2 || facing[0] == 0)) {
                        if (facing[0] == 0) {
                            tapTimer = 0;
                        }
                        facing[0] = 1;
                        state[0] = 1;
                        frame[0] = 0;
                        // A second press counts as a run only while tapTimer is above 1 and below
                        // tapWindow. Turning around resets tapTimer to 0, so a double tap must use
                        // the same direction.
                        if (tapTimer > 1 && tapTimer < tapWindow) {
                            state[0] = 2;
                            frame[0] = 4;
                            break;
                        }
                        if (state[0] == 1) {
                            tapTimer = 2;
                        }
                    }
                    break;
                }
                // In state 41, LEFT and RIGHT choose state 26 when the key matches the facing and
                // state 25 otherwise.
                if (state[0] == 41) {
                    if (facing[0] == 0) {
                        state[0] = 26;
                    } else {
                        state[0] = 25;
                    }
                    stateTimer[0] = 0;
                }
                break;

            case RIGHT:
            case KEY_NUM6:
                if (state[0] < 3) {
                    for (scanX = 1; scanX < 5; scanX++) {
                        if (facing[0] == 1 && health[scanX] > 1 && behaviorType[scanX] != 11
                                && isWithin(posX[scanX], posX[0] - 8, 8) && posY[scanX] == posY[0]
                                && state[scanX] != 48) {
                            frame[0] = 110;
                            state[0] = 17;
                            state[scanX] = 47;
                            posX[scanX] = posX[0] - 8;
                            facing[scanX] = 0;
                            scanX = 10;
                            break;
                        }
                    }
                    if (scanX < 10 && (state[0] != 2 || facing[0] == 1)) {
                        if (facing[0] == 1) {
                            tapTimer = 0;
                        }
                        facing[0] = 0;
                        state[0] = 1;
                        frame[0] = 0;
                        if (tapTimer > 1 && tapTimer < tapWindow) {
                            state[0] = 2;
                            frame[0] = 4;
                            break;
                        }
                        if (state[0] == 1) {
                            tapTimer = 2;
                        }
                    }
                    break;
                }
                if (state[0] == 41) {
                    if (facing[0] == 1) {
                        state[0] = 26;
                    } else {
                        state[0] = 25;
                    }
                    stateTimer[0] = 0;
                }
                break;

            case DOWN:
            case KEY_NUM8:
                if (state[0] < 3) {
                    // pick up items
                    if (byteAt(collisionMap[lane[0]], scrollOffset + posX[0] / 16) > 33) {
                        frame[0] = 135;
                        stateTimer[0] = 0;
                        state[0] = 51;

                        switch (byteAt(collisionMap[lane[0]], scrollOffset + posX[0] / 16)) {
                            case 34:
                                if (stage < 3) {
                                    health[0] += 27;
                                } else if (stage < 6) {
                                    health[0] += 36;
                                } else {
                                    health[0] += 50;
                                }

                                // Health is capped at 90, and the bar changes colour below 30.
                                if (health[0] > 90) {
                                    health[0] = 90;
                                }

                                if (health[0] < 30) {
                                    healthBarColor = 0x902060;
                                } else {
                                    healthBarColor = 0xff0000;
                                }

                                setCell(collisionMap[lane[0]], scrollOffset + posX[0] / 16, 0);
                                break;

                            case 35:
                                bonusCount = 10;

                                setCell(collisionMap[lane[0]], scrollOffset + posX[0] / 16, 0);
                                break;

                            case 36:
                                spiritPoints += 17;
                                health[0] += 50;

                                // spiritPoints is capped at 30. The bar colour steps at above 29,
                                // above 19 and above 9, the same thresholds that KEY_NUM0 spends
                                // from.
                                if (spiritPoints > 30) {
                                    spiritPoints = 30;
                                }

                                if (health[0] > 90) {
                                    health[0] = 90;
                                }

                                if (health[0] < 30) {
                                    healthBarColor = 0x902060;
                                } else {
                                    healthBarColor = 0xff0000;
                                }

                                if (spiritPoints > 29) {
                                    barColor = 0x602060;
                                } else if (spiritPoints > 19) {
                                    barColor = 0x902060;
                                } else if (spiritPoints > 9) {
                                    barColor = 0x60ae60;
                                } else {
                                    barColor = 0xc0c0c0;
                                }

                                setCell(collisionMap[lane[0]], scrollOffset + posX[0] / 16, 0);
                                break;

                            case 37:
                                if (stage < 3) {
                                    spiritPoints += 10;
                                } else if (stage < 6) {
                                    spiritPoints += 15;
                                } else {
                                    spiritPoints += 18;
                                }

                                if (spiritPoints > 30) {
                                    spiritPoints = 30;
                                }

                                if (spiritPoints > 29) {
                                    barColor = 0x602060;
                                } else if (spiritPoints > 19) {
                                    barColor = 0x902060;
                                } else if (spiritPoints > 9) {
                                    barColor = 0x60ae60;
                                } else {
                                    barColor = 0xc0c0c0;
                                }

                                setCell(collisionMap[lane[0]], scrollOffset + posX[0] / 16, 0);
                                break;

                            case 38:
                                health[0] = 90;
                                spiritPoints = 30;
                                healthBarColor = 0xff0000;
                                barColor = 0x602060;
                                saveState();

                                setCell(collisionMap[lane[0]], scrollOffset + posX[0] / 16, 0);

                                // Effect slot 4 shows the pickup effect 15 pixels above the
                                // player.
                                entityX[4] = posX[0];
                                entityY[4] = posY[0] - 15;
                                effectKind[4] = 3;
                                effectCounter[4] = 0;
                                break;

                            case 39:
                                // livesLeft rises by one here, but only up to 9.
                                if (livesLeft < 9) {
                                    livesLeft++;
                                }

                                setCell(collisionMap[lane[0]], scrollOffset + posX[0] / 16, 0);
                                break;

                            default:
                                break;
                        }
                        break;
                    }
                    if (state[0] == 2 && byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 0) {
                        state[0] = 12;
                        stateTimer[0] = 0;
                        break;
                    }
                    if (bonus > 0) {
                        state[0] = 21;
                        stateTimer[0] = 0;
                    }
                    break;
                }
                // Dropping from state 41 moves the player 15 pixels down onto lane 1.
                if (state[0] == 41) {
                    state[0] = 42;
                    posY[0] += 15;
                    frame[0] = 70;
                    lane[0] = 1;
                }
                break;

            case FIRE:
            case KEY_NUM5:
                if (state[0] < 3) {
                    if (bonusCount > 0) {
                        frame[0] = 127;
                        state[0] = 19;
                        bonusCount--;
                        break;
                    }
                    if (byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) > 0) {
                        state[0] = 9;
                        frame[0] = 18;
                        break;
                    }
                    // attack depends on the combo step
                    switch (comboCount[0]) {
                        case 0:
                            state[0] = 7;
                            frame[0] = 11;
                            break;
                        case 1:
                            state[0] = 8;
                            frame[0] = 14;
                            break;
                        case 2:
                            state[0] = 9;
                            frame[0] = 18;
                            break;
                        case 3:
                            state[0] = 10;
                            frame[0] = 21;
                            break;
                        case 4:
                            state[0] = 11;
                            frame[0] = 24;
                            break;
                        default:
                            break;
                    }
                    if (comboCount[0] < 4) {
                        comboCount[0]++;
                    }
                    break;
                }
                // A press during the first six ticks of states 3 to 5 turns the move into state
                // 13. preKickState[0] keeps which of those states it came from.
                if (state[0] > 2 && state[0] < 6 && stateTimer[0] < 6) {
                    preKickState[0] = state[0];
                    state[0] = 13;
                    frame[0] = 39;
                    stateTimer[0] = 0;
                    break;
                }
                if (stateTimer[0] > 2 && state[0] == 15) {
                    state[0] = 16;
                    break;
                }
                if ((state[0] == 36 || state[0] == 37) && health[0] > 11) {
                    stateTimer[0] = 1;
                    state[0] = 22;
                }
                break;

            case KEY_POUND:
                // poundPresses counts POUND presses. KEY_NUM7 adds to num7Presses only when
                // poundPresses is exactly 10, and resets poundPresses otherwise.
                poundPresses++;

                if (gameState == 11) {
                    menuSelection++;
                    // In gameState 11, menuSelection steps upward and wraps from 7 back to 3.
                    if (menuSelection > 7) {
                        menuSelection = 3;
                    }
                }

                // A num7Presses of 10 to 15 jumps straight to a fixed stage. Every POUND press
                // clears num7Presses afterwards.
                if (num7Presses == 10) {
                    stage = 9;
                    fillBackground();
                    cursor = 1;
                    gameState = 21;
                }
                if (num7Presses == 11) {
                    stage = 2;
                    fillBackground();
                    cursor = 1;
                    gameState = 21;
                }
                if (num7Presses == 12) {
                    stage = 10;
                    fillBackground();
                    cursor = 1;
                    gameState = 21;
                }
                if (num7Presses == 13) {
                    stage = 5;
                    fillBackground();
                    cursor = 1;
                    gameState = 21;
                }
                if (num7Presses == 14) {
                    stage = 11;
                    fillBackground();
                    cursor = 1;
                    gameState = 21;
                }
                if (num7Presses == 15) {
                    stage = 8;
                    fillBackground();
                    cursor = 1;
                    gameState = 21;
                }

                num7Presses = 0;
                break;

            case KEY_STAR:
                if (gameState == 17 && savedGameState == 15) {
                    break;
                }
                if (gameState == 11) {
                    cursor = 0;
                    gameState = 9;
                    break;
                }
                gameState = 25;
                break;

            case KEY_NUM0:
                // special move, paid with SP
                if (state[0] < 3 && spiritPoints > 9) {
                    savedGameState = gameState;
                    gameState = 17;
                    stateTimer[0] = 0;
                    if (spiritPoints > 29) {
                        frame[0] = 153;
                        state[0] = 27;
                        spiritPoints -= 30;
                    } else if (spiritPoints > 19) {
                        frame[0] = 85;
                        state[0] = 45;
                        spiritPoints -= 20;
                    } else if (spiritPoints > 9) {
                        stateTimer[0] = 0;
                        frame[0] = 136;
                        state[0] = 18;
                        spiritPoints -= 10;
                    }

                    if (spiritPoints > 29) {
                        barColor = 0x602060;
                    } else if (spiritPoints > 19) {
                        barColor = 0x902060;
                    } else if (spiritPoints > 9) {
                        barColor = 0x60ae60;
                    } else {
                        barColor = 0xc0c0c0;
                    }
                }
                break;

            case KEY_NUM1:
                if (state[0] < 3) {
                    // NUM1 sets facing to 1, as LEFT does, and NUM3 sets facing to 0, as RIGHT
                    // does. Starting from a run gives state 5 instead of 4.
                    if (state[0] == 2) {
                        state[0] = 5;
                    } else {
                        state[0] = 4;
                    }
                    facing[0] = 1;
                    ammo[0] = 12;
                    stateTimer[0] = 0;
                    break;
                }
                if (state[0] == 3) {
                    state[0] = 4;
                    facing[0] = 1;
                    break;
                }
                if (state[0] == 5) {
                    facing[0] = 1;
                }
                break;

            case KEY_NUM3:
                if (state[0] < 3) {
                    if (state[0] == 2) {
                        state[0] = 5;
                    } else {
                        state[0] = 4;
                    }
                    facing[0] = 0;
                    ammo[0] = 12;
                    stateTimer[0] = 0;
                    break;
                }
                if (state[0] == 3) {
                    state[0] = 4;
                    facing[0] = 0;
                    break;
                }
                if (state[0] == 5) {
                    facing[0] = 0;
                }
                break;

            case KEY_NUM7:
                if (poundPresses == 10) {
                    num7Presses++;
                    frameCounter++;
                    if (frameCounter > 4) {
                        frameCounter = 0;
                    }
                    break;
                }
                poundPresses = 0;
                break;

            case KEY_NUM9:
                // num7Presses decides the outcome and is always cleared afterwards. With
                // num7Presses at 10, livesLeft becomes 10, above the 9 that item pickups can
                // reach.
                cheatFlag = 0;
                if (num7Presses == 10) {
                    cheatFlag = 10;
                    livesLeft = 10;
                    slotColors[0] = 0x602090;
                    bonus = 2;
                    modesUnlocked = 2;
                    saveState();
                } else if (livesLeft > 4 && num7Presses == 1) {
                    spiritPoints = 20;
                } else if (livesLeft > 4 && num7Presses == 2) {
                    spiritPoints = 30;
                } else if (livesLeft > 4) {
                    spiritPoints = 10;
                }
                num7Presses = 0;
                break;

            default:
                break;
        }
    }
    /**
     * Loads a map layer from "name.dat". Row 0 holds 44 cells, the other rows 193;
     * the last cell of each row is cleared.
     */
    public void loadMap(String name, byte[][] map, int variant) {
        // Row 0 holds 44 bytes and rows 1 to 24 hold 193 each, so a file takes 44 + 24 * 193 =
        // 4676 bytes, or 4677 when variant 1 skips one extra byte after row 3; the 4700 buffer
        // must stay at least that large.
        byte[] buffer = new byte[4700];
        int pos = 0;
        try {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream(name + ".dat"));
            is.readFully(buffer, 0, 4676 + variant);
            for (int row = 0; row < 25; row++) {
                for (int col = 0; col < 194; col++) {
                    if (row == 0) {
                        if (col < 44) {
                            map[row][col] = buffer[pos++];
                        } else {
                            map[row][col] = 0;
                        }
                    } else if (col == 193) {
                        map[row][col] = 0;
                        if (row == 3 && variant == 1) {
                            pos++;
                        }
                    } else {
                        map[row][col] = buffer[pos++];
                    }
                }
            }
            is.close();
        } catch (Exception e) {}
    }
    /**
     * Reads the offset tables from data3.dat, two bytes per entry.
     */
    public void loadOffsets() {
        byte[] buffer = new byte[475];
        int spriteIndex = 0;
        int cellIndex = 0;
        int spriteImageIndex = 0;
        int frameIndex = 0;
        int pos = 0;
        try {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream("data3.dat"));
            is.readFully(buffer, 0, 474);
            // The entry ranges must match the table sizes: 0-16 fill 17 spriteOffsets, 17-41 fill 25
            // cellOffsets, 42-81 fill 40 spriteImageOffsets and 82-236 fill 155 frameOffsets. That is 237
            // entries, or 474 bytes of the 475 buffer.
            for (int entry = 0; entry < 237; entry++) {
                if (entry <= 16) {
                    spriteOffsets[spriteIndex][0] = buffer[pos++];
                    spriteOffsets[spriteIndex][1] = buffer[pos++];
                    spriteIndex++;
                } else if (entry <= 41) {
                    cellOffsets[cellIndex][0] = buffer[pos++];
                    cellOffsets[cellIndex][1] = buffer[pos++];
                    cellIndex++;
                } else if (entry <= 81) {
                    spriteImageOffsets[spriteImageIndex][0] = buffer[pos++];
                    spriteImageOffsets[spriteImageIndex][1] = buffer[pos++];
                    spriteImageIndex++;
                } else if (entry <= 236) {
                    frameOffsets[frameIndex][0] = buffer[pos++];
                    frameOffsets[frameIndex][1] = buffer[pos++];
                    frameIndex++;
                }
            }
            is.close();
        } catch (Exception e) {}
    }
    /**
     * Reads count entries of a packed file into the resource slots starting at firstIndex.
     * Each entry is a 5 digit length followed by its data; skipEntries entries are skipped first.
     */
    public void loadFrameData(String fileName, int firstIndex, int count, int skipEntries) {
        byte[] lengthBuffer = new byte[5];
        try {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
            for (int entry = 0; entry < skipEntries; entry++) {
                is.readFully(lengthBuffer);
                // The length field is five ASCII digits, so an entry holds at most 99999 bytes. A
                // field that is not a number throws, the catch below swallows it, and the
                // remaining slots stay unloaded.
                is.skipBytes(Integer.parseInt(new String(lengthBuffer)));
            }
            int remaining = count;
            int index = firstIndex;
            // Slots firstIndex to firstIndex + count - 1 are written, so that range must stay
            // below 155.
            while (remaining > 0) {
                is.readFully(lengthBuffer);
                frameSizes[index] = Integer.parseInt(new String(lengthBuffer));
                frameData[index] = new byte[frameSizes[index]];
                is.readFully(frameData[index]);
                remaining--;
                index++;
            }
            is.close();
        } catch (Exception e) {}
    }
    /**
     * Returns one channel of an RGB color: 0 red, 1 green, 2 blue.
     */
    public byte colorComponent(int color, int channel) {
        byte value = 0;
        switch (channel) {
            case 0:
                value = (byte) ((color & 0xff0000) >> 16);
                break;
            case 1:
                value = (byte) ((color & 0xff00) >> 8);
                break;
            case 2:
                value = (byte) (color & 0xff);
                break;
            default:
                break;
        }
        return value;
    }
    /**
     * CRC-32 of the first length bytes of data.
     */
    public long computeCrc(byte[] data, int length) {
        // The running value starts at all ones and is inverted at the end; updateCrc takes the
        // value before inversion, so several buffers can be chained through it before a single
        // final inversion.
        return updateCrc(0xffffffffL, data, length) ^ 0xffffffffL;
    }
    public void initCrcTable() {
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1L) != 0L) {
                    // This is the reflected CRC-32 polynomial. For example n = 128 shifts down to
                    // 1 after seven rounds, and the eighth round gives table[128] = 0xedb88320.
                    c = 0xedb88320L ^ c >> 1;
                } else {
                    c >>= 1;
                }
            }
            crcTable[n] = c;
        }
        crcTableReady = 1;
    }
    public long updateCrc(long crc, byte[] data, int length) {
        long c = crc;
        // The table is built on first use, so callers do not have to call initCrcTable first.
        if (crcTableReady == 0) {
            initCrcTable();
        }
        for (int n = 0; n < length; n++) {
            // The byte is sign-extended when it is mixed with c, but only the low 8 bits are used
            // as the index, so negative bytes hash the same as their unsigned value.
            int index = (int) (c ^ data[n]) & 0xff;
            // c never goes above 32 bits, so the signed shift brings in zeros.
            c = crcTable[index] ^ c >> 8;
        }
        return c;
    }
    // Replaces matching colours in the PNG's PLTE chunk with toColor and rewrites the chunk CRC
    public Image loadRecoloredImage(byte[] data, int length, int[] fromColors, int toColor) {
        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        try {
            // Byte 25 is the PNG IHDR colour type, and 3 means indexed colour; other images have
            // no palette to patch, so null is returned.
            if (copy[25] != 3) {
                return null;
            }
            int entryOffset = 0;
            int plteOffset = 0;
            for (int j = 25; j < copy.length; j++) {
                if (copy[j] == 80 && copy[j + 1] == 76 && copy[j + 2] == 84 && copy[j + 3] == 69) {
                    plteOffset = j;
                    break;
                }
            }
            // Only the low byte of the chunk length, just before "PLTE", is read. The 4 added
            // bytes cover the chunk type, which the PNG CRC includes along with the data.
            int paletteLen = 4 + copy[plteOffset - 1];
            byte[] plteChunk = new byte[paletteLen];
            for (int i2 = 0; i2 < plteChunk.length; i2++) {
                plteChunk[i2] = copy[plteOffset + i2];
            }
            for (int entryPos = plteOffset + 4; entryPos < plteOffset + paletteLen; entryPos += 3) {
                for (int colorIndex = 0; colorIndex < fromColors.length; colorIndex++) {
                    if (copy[entryPos] == colorComponent(fromColors[colorIndex], 0) && copy[entryPos + 1] == colorComponent(fromColors[colorIndex], 1) && copy[entryPos + 2] == colorComponent(fromColors[colorIndex], 2)) {
                        entryOffset = entryPos - plteOffset;
                        plteChunk[entryOffset] = colorComponent(toColor, 0);
                        copy[plteOffset + entryOffset] = colorComponent(toColor, 0);
                        plteChunk[entryOffset + 1] = colorComponent(toColor, 1);
                        copy[plteOffset + entryOffset + 1] = colorComponent(toColor, 1);
                        plteChunk[entryOffset + 2] = colorComponent(toColor, 2);
                        copy[plteOffset + entryOffset + 2] = colorComponent(toColor, 2);
                        // Setting colorIndex past the end stops the inner loop, so each palette entry is
                        // rewritten at most once, by the first matching fromColor.
                        colorIndex = fromColors.length + 1;
                    }
                }
            }
            // The CRC goes right after the palette data, big-endian. Without it, Image.createImage
            // rejects the patched PNG.
            int crcOffset = plteOffset + paletteLen;
            long crc = computeCrc(plteChunk, plteChunk.length);
            copy[crcOffset] = (byte) ((crc & -16777216) >> 24);
            copy[crcOffset + 1] = (byte) ((16711680 & crc) >> 16);
            copy[crcOffset + 2] = (byte) ((65280 & crc) >> 8);
            copy[crcOffset + 3] = (byte) (crc & 255);
            return Image.createImage(copy, 0, length);
        } catch (Exception ex) {
            System.out.println("loadRecoloredImage error:" + ex);
            return null;
        }
    }
    private byte setCell(byte[] row, int index, int value) {
        // Only the low 8 bits of value are stored; for example, 300 is stored and returned as 44.
        row[index] = (byte) value;
        return row[index];
    }
    /**
     * Returns null when the frame can't be recoloured; frameData[frame] and frameSizes[frame] must
     * already be filled.
     */
    private Image loadFrame(int frame, int[] fromColors, int toColor) {
        try {
            return loadRecoloredImage(frameData[frame], frameSizes[frame], fromColors, toColor);
        } catch (Exception e) {
            return null;
        }
    }
    private void drawImageAt(int x, int y, Image img) {
        try {
            if (img != null) {
                // (x, y) is the image's top-left corner.
                graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
        }
    }
    private void drawSprite(int x, int y, Sprite sprite, int transform) {
        try {
            if (sprite != null) {
                // Transform codes: 1 mirrors horizontally, 2 flips vertically, 3 rotates 180°. The
                // reference pixel is set to the corner that the flip maps onto (x, y) before
                // setTransform, which keeps the reference pixel fixed, so the image still covers
                // x..x+w-1. Any other code paints at the previous position and transform.
                if (transform == 1) {
                    sprite.setRefPixelPosition(x + sprite.getWidth() - 1, y);
                    sprite.setTransform(2);
                } else if (transform == 2) {
                    sprite.setRefPixelPosition(x, y + sprite.getHeight() - 1);
                    sprite.setTransform(1);
                } else if (transform == 3) {
                    sprite.setRefPixelPosition(x + sprite.getWidth() - 1, y + sprite.getHeight() - 1);
                    sprite.setTransform(3);
                } else if (transform == 0) {
                    sprite.setRefPixelPosition(x, y);
                    sprite.setTransform(0);
                }
                sprite.paint(graphics);
            }
        } catch (Exception e) {
        }
    }
    private void drawFrameSprite(int x, int y, Image img, int transform, int frame) {
        try {
            if (img != null) {
                // A new Sprite is built per call with this frame's size and dropped after
                // painting, so no state carries over between frames.
                frameSprite = new Sprite(img, frameWidths[frame], frameHeights[frame]);
                if (transform == 1) {
                    // Mirrored frames are shifted by 2·offset − width. For width 20, offset 3 and
                    // x 50, the left edge is 36 and the image covers 36..55.
                    int offset = x - frameWidths[frame] + 2 * frameOffsets[frame][0];
                    frameSprite.setRefPixelPosition(offset + frameSprite.getWidth() - 1, y);
                    frameSprite.setTransform(2);
                } else if (transform == 2) {
                    frameSprite.setRefPixelPosition(x, y + frameSprite.getHeight() - 1);
                    frameSprite.setTransform(1);
                } else if (transform == 3) {
                    frameSprite.setRefPixelPosition(x + frameSprite.getWidth() - 1, y + frameSprite.getHeight() - 1);
                    frameSprite.setTransform(3);
                } else if (transform == 0) {
                    frameSprite.setRefPixelPosition(x, y);
                    frameSprite.setTransform(0);
                }
                frameSprite.paint(graphics);
                frameSprite = null;
            }
        } catch (Exception e) {
        }
    }
    /**
     * Result is in [min, max); for example, (3, 7) gives 3..6. max must be greater than min, or the
     * modulo divides by zero or goes negative.
     */
    public int randomInt(int min, int max) {
        return (Math.abs(random.nextInt()) % (max - min)) + min;
    }
    private void fillRectangle(int x1, int y1, int x2, int y2) {
        // Takes two corners; x2 and y2 are exclusive.
        graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
    }
    private void setBackdrop(int frame) {
        this.backdrop = frame;
    }
    private void drawBackdrop(int backdropId) {
        switch (backdropId) {
            case 1:
            case 2:
                clearBuffer();
                return;
            case 3:
                clearBuffer();
                drawStartMenuItems(centerX - 31, screenHeight - (textRenderer.getHeight() * 3));
                return;
            case 4:
                clearBuffer();
                textRenderer.drawString(graphics, "new game", centerX - 31, screenHeight - (textRenderer.getHeight() * 7));
                textRenderer.drawString(graphics, "saved game", centerX - 31, screenHeight - (textRenderer.getHeight() * 9));
                drawTextLines((centerX + 35) - 20, screenHeight - 15, 13);
                return;
            case 5:
                clearBuffer();
                textRenderer.drawString(graphics, "normal mode", centerX - 31, screenHeight - (textRenderer.getHeight() * 9));
                textRenderer.drawString(graphics, "time attack", centerX - 31, screenHeight - (textRenderer.getHeight() * 7));
                textRenderer.drawString(graphics, "sudden death", centerX - 31, screenHeight - (textRenderer.getHeight() * 5));
                drawTextLines((centerX + 35) - 20, screenHeight - 15, 13);
                return;
            case 6:
                graphics.setColor(0, 0, 0);
                fillRectangle(0, 0, screenWidth, screenHeight);
                for (int i = 0; i < screenWidth; i += 30) {
                    drawImageAt(i, screenHeight - 19, introImages[7]);
                }
                drawImageAt(screenWidth - 43, screenHeight - 77, introImages[6]);
                drawImageAt((screenWidth - 30) - spriteImageOffsets[28][0], 15 - spriteImageOffsets[28][1], spriteImages[28]);
                return;
            case 7:
                // These flags are true only while drawScene or drawMap runs.
                redrawingScene = true;
                drawScene();
                redrawingScene = false;
                return;
            case 8:
                redrawingMap = true;
                drawMap();
                redrawingMap = false;
                return;
            case 9:
                clearBuffer();
                drawTextLines((centerX + 35) - 20, screenHeight, 13);
                return;
            case 10:
                clearBuffer();
                textRenderer.setColor(16777215);
                textRenderer.drawString(graphics, "introduction", centerX - 31, screenHeight - (textRenderer.getHeight() * 9));
                textRenderer.drawString(graphics, "command list", centerX - 31, screenHeight - (textRenderer.getHeight() * 7));
                textRenderer.drawString(graphics, "command practice", centerX - 31, screenHeight - (textRenderer.getHeight() * 5));
                textRenderer.drawString(graphics, "about us", centerX - 31, screenHeight - (textRenderer.getHeight() * 3));
                drawTextLines((centerX + 35) - 20, screenHeight, 13);
                return;
            case 11:
                for (int x = 0; x < screenWidth; x += 15) {
                    for (int y = 0; y < screenHeight; y += 15) {
                        drawImageAt(x, y, backgroundTiles[1]);
                    }
                }
                return;
            case 12:
                graphics.setColor(128, 128, 128);
                fillRectangle(0, 0, screenWidth, screenHeight);
                graphics.setColor(192, 192, 192);
                fillRectangle(0, screenHeight - 50, screenWidth, screenHeight);
                return;
            default:
                return;
        }
    }
    // Draws the group of text lines belonging to lineGroup, one line every lineSpacing pixels
    private void drawTextLines(int x, int y, int lineGroup) {
        int offset = 0;
        for (int line = 0; line < lineGroup - 6; line++) {
            offset += actionFrameCounts[line];
        }
        graphics.setFont(font);
        // These groups draw in black, all others in white.
        if (lineGroup == 15 || lineGroup == 16 || lineGroup == 28 || lineGroup == 29 ||
                lineGroup == 31 || lineGroup == 32 || lineGroup == 33 || lineGroup == 34 ||
                lineGroup == 35 || lineGroup == 36 || lineGroup == 37 || lineGroup == 48) {
            graphics.setColor(0, 0, 0);
        } else {
            graphics.setColor(255, 255, 255);
        }
        for (int i = offset; i < offset + actionFrameCounts[lineGroup - 6]; i++) {
            if (lineGroup == 28 || lineGroup == 29) {
                // These two groups are centred on x.
                graphics.drawString(menuLabels[i], x - textOffsetX, (y - textOffsetY) + (lineSpacing * (i - offset)), Graphics.TOP | Graphics.HCENTER);
            } else if (lineGroup == 36) {
                // From the fourth line of group 36 on, text is pushed 5 pixels lower.
                if (i >= offset + 3) {
                    graphics.drawString(menuLabels[i], x - textOffsetX, (y - textOffsetY) + (lineSpacing * (i - offset)) + 5, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString(menuLabels[i], x - textOffsetX, (y - textOffsetY) + (lineSpacing * (i - offset)), Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.drawString(menuLabels[i], x - textOffsetX, (y - textOffsetY) + (lineSpacing * (i - offset)), Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    private void drawBackground(Graphics g) {
        if (backBuffer != null) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
    private byte byteAt(byte[] row, int index) {
        // A negative index gives −1 rather than throwing; an index past the end still throws.
        if (index < 0) {
            return (byte) -1;
        }
        return row[index];
    }
    private boolean isWithin(int center, int value, int range) {
        // Both bounds are exclusive; with center 10 and range 3, only 8..12 count.
        if (center - range < value && value < center + range) {
            return true;
        }
        return false;
    }
    /**
     * Both arguments are ignored.
     */
    private void refresh(int[] data, int length) {
        loadGame();
    }
    public void playerUpdate(Player player, String event, Object info) {
        // "endOfMedia" is the PlayerListener END_OF_MEDIA event.
        if (event.equals("endOfMedia")) {
            stopMusic();
        }
    }
    private void loadMusic() {
        try {
            for (int i = 0; i < trackNames.length; i++) {
                InputStream audioStream = getClass().getResourceAsStream("/" + trackNames[i] + ".mid");
                audioPlayers[i] = Manager.createPlayer(audioStream, "audio/midi");
                audioPlayers[i].realize();
                audioPlayers[i].addPlayerListener(this);
                audioStream = null;
                // Player states above 200 (REALIZED) are PREFETCHED and STARTED; deallocating
                // until REALIZED releases the device while keeping the player ready. An exception
                // on any track stops the remaining tracks from loading.
                while (audioPlayers[i].getState() > 200) {
                    audioPlayers[i].deallocate();
                }
            }
        } catch (Exception e) {
        }
    }
    private void stopMusic() {
        try {
            if (currentPlayerIndex >= 0) {
                audioPlayers[currentPlayerIndex].stop();
            }
        } catch (Exception e) {
        }
    }
    private void playMusic(int trackIndex) {
        try {
            if (trackIndex == 0 || trackIndex == 1 || trackIndex == 2) {
                // Music stays off while soundOff is non-zero.
                if (soundOff != 0) {
                    return;
                }
                // The player must be stopped before setLoopCount, which is not allowed on a
                // started Player.
                stopMusic();
                if (currentPlayerIndex != trackIndex) {
                    if (currentPlayerIndex >= 0) {
                        // The previous track is returned to REALIZED before the new one is
                        // prefetched, so only one track holds prefetched resources at a time.
                        while (audioPlayers[currentPlayerIndex].getState() > 200) {
                            audioPlayers[currentPlayerIndex].deallocate();
                        }
                    }
                    audioPlayers[trackIndex].prefetch();
                    currentPlayerIndex = trackIndex;
                }
                audioPlayers[currentPlayerIndex].setLoopCount(255);
                audioPlayers[currentPlayerIndex].start();
            }
        } catch (Exception e) {
        }
    }
    private void vibrate(int tenths) {
        // A hit shakes the phone for the given tenths of a second while vibration is on.
        Display.getDisplay(midlet).vibrate(tenths * 100);
    }
    private void onMusicEnd(int i) {
    }
    public int readLittleEndianInt(byte[] buf) {
        // Masking with 255 stops sign extension of each byte; for example, {0x10, 0x02, 0, 0}
        // gives 528.
        return (buf[0] & 255) | ((buf[1] & 255) << 8) | ((buf[2] & 255) << 16) | ((buf[3] & 255) << 24);
    }
    public void loadFrameIndex() {
        byte[] buf = new byte[4];
        int frameCount = 0;
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/player.idx"));
        try {
            is.readFully(buf);
            // Only the first byte of the leading 4-byte word is used as the frame count. Each
            // frame then takes two ints, width then height.
            frameCount = buf[0] & 255;
            for (int i = 0; i < frameCount; i++) {
                is.readFully(buf);
                // Each read takes a full 4 bytes. On an exception the rest of the entries keep
                // their earlier values.
                frameWidths[i] = readLittleEndianInt(buf);
                is.readFully(buf);
                frameHeights[i] = readLittleEndianInt(buf);
            }
            buf = null;
            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {
        }
    }
    int mapSoftKey(int keyCode) {
        // Only −6 and −7 are remapped, to −21 and −22; every other key code passes through
        // unchanged.
        if (keyCode == -6) {
            return -21;
        }
        if (keyCode == -7) {
            return -22;
        }
        return keyCode;
    }
}
