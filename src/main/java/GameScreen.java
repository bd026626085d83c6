import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	private Thread gameThread;
	private static int screenWidth;
	private static int screenHeight;
	private Image hudIcons[] = new Image[12];
	private Image hudImages[] = new Image[17];
	private Image enemyImages[] = new Image[11];
	private Image images[] = new Image[17];
	private Image effectImages[] = new Image[3];
	private Image effectImages2[] = new Image[25];
	private Image spriteImages[] = new Image[40];
	private Image backgroundImage;
	private Image cornerImage;
	private Image buttonImage;
	private Sprite sprites[] = new Sprite[17];
	private Sprite cursorSprite;
	private Sprite enemySprite;
	private Sprite frontSprite;
	private Sprite backSprite;
	private Sprite cursorSprite2;
	private Sprite cursorSprite3;
	private static byte spriteOffsets[][] = new byte[17][2];
	private static byte cellOffsets[][] = new byte[25][2];
	private static byte spriteOffsets2[][] = new byte[40][2];
	private static byte frameOffsets[][] = new byte[155][2];
	private static byte tileMap[][] = new byte[25][194];
	private static byte collisionMap[][] = new byte[25][194];
	public AnimationFrames gameData;
	private Image backBuffer2;
	private Graphics graphics;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font defaultFont = Font.getDefaultFont();
	private static final int fontHeight = font.getHeight();
	private static final int slotDurations[] = {
		0, 10, 10, 15, 15, 20, 20, 20, 30, 30, 
		50, 25, 50, 50, 50, 10, 10, 10, 10, 10, 
		10
	};
	private static int gameState;
	private static int stage;
	private static int frameCounter2;
	private static int comboCounts[] = new int[4];
	private static int loadStatus;
	private static boolean soundEnabled;
	private static int posX[] = new int[5];
	private static int posY[] = new int[5];
	private static int facing[] = new int[5];
	private static int frame[] = new int[5];
	private static int timers[] = new int[5];
	private static int health[] = new int[5];
	private static int state[] = new int[5];
	private static int stateTimer[] = new int[5];
	private static int ammo[] = new int[5];
	private static int comboCount[] = new int[5];
	private static int blinkTimer2[] = new int[5];
	private static int lane[] = new int[5];
	private static int damage[] = new int[5];
	private static int animIndices[] = new int[5];
	private static int alertLevel;
	private static int activeSlot;
	private static int bonusCount;
	private static int cycleIndex[] = new int[5];
	private static int healthBarColor;
	private static int barColor;
	private static int itemCount;
	private static int flagA;
	private static int flagB;
	private static int fadeLevel;
	private static int bestTime;
	private static int continues;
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
	private static int actionDelay[] = new int[5];
	private static int actionChoice[] = new int[5];
	private static int behaviorType[] = new int[5];
	private static int cpuStates[] = new int[5];
	private static int scrollOffset;
	private static int columnIndex;
	private static int columnCount;
	private static int bonusStage;
	private static int cameraY;
	private static int bonusTimer;
	private static int blinkPhase;
	private static int flashTimer;
	private static int menuSelection;
	private static int saveData[] = new int[20];
	private static int entityX[] = new int[5];
	private static int entityY[] = new int[5];
	private static int effectFrames[] = new int[5];
	private static int effectType[] = new int[5];
	private static int entityDY[] = new int[5];
	private static int frameCounter;
	private static int defaultFrame;
	private static int animTick;
	private static int blinkTimer;
	private static int scanX;
	private static int scanRow;
	private static int columnIndex2;
	private static int collisionFlag;
	private static int cursorY;
	private static int frameTick;
	private static int cursor;
	private static int scanIndex;
	private static int centerX;
	private static int barX;
	private static int centerY;
	private static int groundY;
	private static int ceilingY;
	private static int columnCount2;
	private int lastKeyCode = -15;
	private int keyState;
	private boolean isPaused = false;
	private final String appInfo[] = {
		"stick fighter fury", "version 1.2.0", "", "harbor studio", "lumen works"
	};
	private int menuSelection2 = 0;
	private static final String creditLines[] = {"-THE END-", "", "", "", "", "-Executive Producer-", "Arlo Finch", "",
			"-Project Manager-", "Mira Castell", "", "-Artists-", "Leon Hartwell", "Tobin Reyes", "", "-Programming-",
			"Jonah Merrit", "Selma Ortega", "", "-QA Manager-", "Paula Brenner", "", "-Technical Director-", "Jonah Merrit",
			"", "-Licensing-", "Dario Velez", "", "-Audio-", "Lumen Works", "", "-Special Thanks to-",
			"Nina Holt", "Owen Prater", "Ruth Calder", "Felix Barrow", "Ivo Lindqvist", "Carl Whitby", "Edna Farrow",
			"Lena Moss", "Hugo Tanner", "Simon Drake", "Victor Ashby", "", "", "", "", ""};
	private int creditScroll;
	private boolean drawing = false;
	private static int randomOffset = 0;
	public MIDlet midlet;
	private boolean isMuted = false;
	private boolean backgroundDrawn = false;
	private static int loadProgress;
	private static int logoFrames = 0;
	private static boolean isFirstRun = true;
	public Image menuImage;
	public Image backBuffer;
	private byte frameData[][] = new byte[155][];
	private int frameSizes[] = new int[155];
	public long crcTable[] = new long[256];
	public int crcTableReady = 0;
	public final int defaultPalette[] = {
		0x000000
	};
	private Random random = new Random();
	private static boolean demoMode = false;
	private static boolean initDone = false;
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
	private int jumpHeight = 8;
	private int runSpeed = 3;
	private int attackRange = 16;
	private static final String bundleKeys[] = {
		"IDS_ti", "IDS_bg1", "IDS_bg2"
	};
	private static int currentPlayerIndex = -1;
	private static Player audioPlayers[] = new Player[bundleKeys.length];
	public static int frameLengths[] = new int[155];
	public static int frameHeights[] = new int[155];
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

	public void hideNotify()
	{
		pause();
	}

	public void pause()
	{
	}

	private void initLayout()
	{
		System.out.println((new StringBuffer()).append("width=").append(screenWidth).toString());
		System.out.println((new StringBuffer()).append("height=").append(screenHeight).toString());
		textRenderer = new BitmapFont("silkscreen.fnt", screenWidth, screenHeight);
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		// The two lane floors are 60 px apart. With height 208, groundY is 198 and ceilingY is
		// 138.
		groundY = screenHeight - 10;
		ceilingY = screenHeight - 70;
		columnCount2 = screenWidth / 16;
		barX = centerX + 28;
		// Rounds the visible column count up so a partly shown 16-px column is still drawn. Width
		// 176 gives 11; width 180 gives 12.
		if(screenWidth % 16 > 0)
			columnCount2++;
		soundEnabled = true;
		initSlotsAtStart();
		gameState = 1;
		onMusicEnd(0);
		refresh(saveData, 20);
		// saveData is read only after refresh(saveData, 20) has run.
		animTick = saveData[19];
		loadStatus = saveData[0];
	}

	private void saveState()
	{
		// Slot 19 keeps the larger of animTick and flagB, so a save never lowers it.
		if(flagB > animTick)
			animTick = flagB;
		saveData[0] = loadStatus;
		// marks the record as holding a saved game
		saveData[1] = -77;
		saveData[2] = stage;
		saveData[3] = columnIndex;
		saveData[4] = scrollOffset;
		saveData[5] = health[0];
		saveData[6] = alertLevel;
		saveData[7] = lane[0];
		saveData[8] = posX[0];
		saveData[9] = posY[0];
		saveData[10] = bonusCount;
		saveData[11] = itemCount;
		saveData[12] = flagA;
		saveData[13] = flagB;
		saveData[14] = bestTime;
		saveData[15] = fadeLevel;
		saveData[16] = bonusPoints;
		saveData[17] = bonus;
		saveData[18] = gameMode;
		saveData[19] = animTick;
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
		alertLevel = saveData[6];
		lane[0] = saveData[7];
		posX[0] = saveData[8];
		posY[0] = saveData[9];
		bonusCount = saveData[10];
		itemCount = saveData[11];
		flagA = saveData[12];
		flagB = saveData[13];
		bestTime = saveData[14];
		fadeLevel = saveData[15];
		bonusPoints = saveData[16];
		bonus = saveData[17];
		gameMode = saveData[18];
		animTick = saveData[19];
		gameState = 20;
		state[0] = 0;
		collisionFlag = 0;
		// In modes below 3, a resumed game always restarts with 3 items.
		if(gameMode < 3)
			itemCount = 3;
		// Health is raised to at least 2 so a resumed game never starts at or near zero.
		if(health[0] < 2)
			health[0] = 2;
		frameCounter2 = 0;
		shiftMapRows();
		spawnTiles();
		columnCount = 11;
		updateItems();
		cameraY = 2;
		// cameraY becomes 1 if any visible column of tileMap row 2 holds tile 0, and 2 otherwise.
		// That value picks drawMap or drawScene.
		for(cursor = 0; cursor < columnCount2; cursor++)
			if(byteAt(tileMap[2], scrollOffset + cursor) == 0)
				cameraY = 1;

		if(cameraY == 1)
			drawMap();
		else
			drawScene();
		// 16711680 is 0xFF0000. Health below 30 switches the bar to 0x902060.
		if(health[0] < 30)
			healthBarColor = 0x902060;
		else
			healthBarColor = 16711680;
		// Thresholds are checked from the highest down, so each alertLevel gets exactly one
		// colour: above 29, above 19, above 9, otherwise grey.
		if(alertLevel > 29)
			barColor = 0x602060;
		else
		if(alertLevel > 19)
			barColor = 0x902060;
		else
		if(alertLevel > 9)
			barColor = 0x60ae60;
		else
			barColor = 0xc0c0c0;
		// The tile under the player's column (posX/16, offset by scrollOffset) sets the resumed
		// height. Tiles 1 and 2 raise it 15 and 30 px above the lane floor. Other tile values keep
		// the saved posY.
		switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
		{
		case 0:
			// With tile 0, any lane other than 1 lands on ceilingY.
			if(lane[0] == 1)
				posY[0] = groundY;
			else
				posY[0] = ceilingY;
			break;

		case 1:
			if(lane[0] == 1)
				posY[0] = groundY - 15;
			// With tiles 1 and 2, a lane other than 1 or 2 keeps the saved posY.
			if(lane[0] == 2)
				posY[0] = ceilingY - 15;
			break;

		case 2:
			if(lane[0] == 1)
				posY[0] = groundY - 30;
			if(lane[0] == 2)
				posY[0] = ceilingY - 30;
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

}
