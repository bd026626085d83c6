/*
 * Plays through stages on the shipped maps: setUp loads data1 and data2 into tileMap and
 * collisionMap, so rooms, enemies, items and exit codes are the real ones. Each room spans 16 map
 * columns, so room r starts at scrollOffset 16 × r and a room's cell 2 is column 16r + 2. The
 * helpers change rooms the way play does: they clear the enemy slots, let updateItems open the
 * exits, put the player at an edge and call updatePlayer.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class StageTest {
	private static final int DOWN = -2, FIRE = -5;
	private GameScreen screen;
	private int posX[], health[], lane[], exitArrows[];

	@Before
	public void setUp() throws Exception
	{
		Phone.setUp();
		screen = new GameScreen(new Midlet());
		Phone.set(screen, "graphics", Image.createImage(176, 208).getGraphics());
		screen.loadMap("data1", (byte[][])Phone.get(screen, "tileMap"), 0);
		// The last argument selects the collision map's layout.
		screen.loadMap("data2", (byte[][])Phone.get(screen, "collisionMap"), 1);
		posX = (int[])Phone.get(screen, "posX");
		health = (int[])Phone.get(screen, "health");
		lane = (int[])Phone.get(screen, "lane");
		exitArrows = (int[])Phone.get(screen, "exitArrows");
		Phone.call(screen, "initSlotsAtStart");
	}

	private int get(String name) throws Exception
	{
		return (Integer)Phone.get(screen, name);
	}

	private void startStage(int stage) throws Exception
	{
		Phone.set(screen, "stage", stage);
		Phone.call(screen, "loadLevel", stage);
	}

	// walks out of the room at x once its enemies are gone
	private void leaveClearedRoom(int room, int x) throws Exception
	{
		Phone.set(screen, "columnIndex", room);
		// This matches columnIndex at 16 columns per room.
		Phone.set(screen, "scrollOffset", 16 * room);
		Arrays.fill(health, 1, 5, 0);
		Phone.call(screen, "updateItems");
		posX[0] = x;
		Phone.call(screen, "updatePlayer");
	}

	// walks into the room from the left, through the cleared room before it
	private void enterRoom(int stage, int room) throws Exception
	{
		startStage(stage);
		// x 170 crosses the right exit of the room before.
		leaveClearedRoom(room - 1, 170);
	}

	// presses Down in play on cell 2 of lane 1, where the maps put a room's item
	private void takeItemOfRoom(int stage, int room) throws Exception
	{
		enterRoom(stage, room);
		posX[0] = 40;
		Phone.set(screen, "gameState", 16);
		screen.keyPressed(DOWN);
	}

	@Test
	public void newGameInNormalModeStartsStage9() throws Exception
	{
		Phone.set(screen, "gameState", 6);
		Phone.set(screen, "menuSelection", 0);
		screen.keyPressed(FIRE);
		assertEquals("stage intro", 23, get("gameState"));
		// The intro runs through repeated updateStageIntro calls, at most 500, until it leaves
		// state 23.
		for(int i = 0; i < 500 && get("gameState") == 23; i++)
			Phone.call(screen, "updateStageIntro");
		// the command list comes first; '*' goes on to the stage
		assertEquals(15, get("gameState"));
		screen.keyPressed('*');
		assertEquals("stage map", 25, get("gameState"));
		assertEquals(9, get("stage"));
		screen.keyPressed(FIRE);
		assertEquals(16, get("gameState"));
	}

	@Test
	public void clearedRoomOpensItsExitToTheNextRoom() throws Exception
	{
		startStage(9);
		assertTrue("the room's enemy", health[1] > 0);
		assertEquals("exits shut", 0, get("columnCleared"));
		// its defeat, as updateEnemyState(int) ends it
		health[1] = 0;
		Phone.call(screen, "updateItems");
		assertEquals(1, get("columnCleared"));
		// With x at 170, updatePlayer moves to room 1 with scroll 16 and puts the player at x 11
		// on the new room's left.
		posX[0] = 170;
		Phone.call(screen, "updatePlayer");
		assertEquals(1, get("columnIndex"));
		assertEquals(16, get("scrollOffset"));
		assertEquals(11, posX[0]);
	}

	@Test
	public void lastExitOfAStageLeadsToTheNextStage() throws Exception
	{
		startStage(1);
		// Leaving stage 1's room 11 ends the stage and starts stage 2 at room 0.
		leaveClearedRoom(11, 170);
		assertEquals(2, get("stage"));
		assertEquals(0, get("columnIndex"));

		startStage(9);
		Phone.set(screen, "gameMode", 2);
		// In time attack, stage 9 ends by leaving room 8 at x 5 on the left; after the clear
		// screen, Fire goes on to stage 1's map screen.
		leaveClearedRoom(8, 5);
		assertEquals("stage clear", 21, get("gameState"));
		screen.keyPressed(FIRE);
		assertEquals(1, get("stage"));
		assertEquals(25, get("gameState"));
	}

	@Test
	public void passingNormalModeUnlocksTimeAttackForGood() throws Exception
	{
		Phone.set(screen, "stage", 8);
		Phone.set(screen, "gameMode", 1);
		Phone.set(screen, "gameState", 21);
		screen.keyPressed(FIRE);
		assertEquals("credits", 24, get("gameState"));
		// after a restart (the static fields start over), a new normal game saves at its first stage
		Phone.set(screen, "modesUnlocked", 0);
		// modesUnlocked was cleared, so the unlock has to come back from the saved record, which
		// the new screen writes with saveState.
		screen = new GameScreen(new Midlet());
		Phone.set(screen, "graphics", Image.createImage(176, 208).getGraphics());
		Phone.call(screen, "saveState");
		Phone.set(screen, "gameState", 6);
		Phone.set(screen, "menuSelection", 1);
		screen.keyPressed(FIRE);
		assertEquals("time attack starts", 25, get("gameState"));
	}

	@Test
	public void savedGameResumesInItsStageRoomAndLane() throws Exception
	{
		startStage(3);
		Phone.set(screen, "columnIndex", 5);
		Phone.set(screen, "scrollOffset", 80);
		lane[0] = 2;
		health[0] = 40;
		// The save is taken here; stage 9 and new values are set afterwards, so the continue must
		// restore every asserted value.
		Phone.call(screen, "saveState");
		startStage(9);
		lane[0] = 1;
		health[0] = 90;
		// Track 0 is started first, so currentPlayerIndex 2 shows that the resumed stage started
		// its own track.
		Phone.call(screen, "playMusic", 0);
		Phone.set(screen, "gameState", 5);
		Phone.set(screen, "menuSelection", 0);
		screen.keyPressed(FIRE);
		assertEquals(3, get("stage"));
		assertEquals(5, get("columnIndex"));
		assertEquals(80, get("scrollOffset"));
		assertEquals(2, lane[0]);
		assertEquals(40, health[0]);
		assertNotEquals(6, get("gameState"));
		assertEquals("stage track", 2, get("currentPlayerIndex"));
	}

	@Test
	public void timeAttackEndsWhenItsTimeRunsOut() throws Exception
	{
		startStage(9);
		Arrays.fill(health, 1, 5, 0);
		Phone.set(screen, "gameMode", 2);
		Phone.set(screen, "timeMinutes", 0);
		Phone.set(screen, "timeSeconds", 2);
		Phone.set(screen, "gameState", 16);
		// Two seconds run out within 30 frames; the clock stops at 0 and play ends in state 19.
		for(int i = 0; i < 30 && get("gameState") == 16; i++)
			Phone.call(screen, "renderFrame");
		assertEquals("game over", 19, get("gameState"));
		assertEquals(0, get("timeSeconds"));
	}

	@Test
	public void eachScreenStartsItsTrackWhileSoundIsOn() throws Exception
	{
		Phone.set(screen, "cursor", 0);
		Phone.set(screen, "isPaused", true);
		// With cursor 0 and isPaused set, drawMainMenu starts track 0.
		Phone.call(screen, "drawMainMenu");
		assertEquals("title", 0, get("currentPlayerIndex"));
		Phone.set(screen, "gameState", 6);
		Phone.set(screen, "menuSelection", 1);
		((int[])Phone.get(screen, "saveData"))[16] = 1;
		Phone.call(screen, "saveGame");
		screen.keyPressed(FIRE);
		assertEquals("stage play", 2, get("currentPlayerIndex"));
		Phone.set(screen, "gameState", 19);
		Phone.set(screen, "scanRow", 0);
		Phone.set(screen, "collisionFlag", 80);
		// With these values drawGameOver starts track 1.
		Phone.call(screen, "drawGameOver");
		assertEquals("game over", 1, get("currentPlayerIndex"));
		Phone.set(screen, "soundOff", 1);
		Phone.set(screen, "cursor", 0);
		Phone.call(screen, "drawMainMenu");
		// With sound off, drawMainMenu starts nothing, so the index stays at the game-over track.
		assertEquals("sound off", 1, get("currentPlayerIndex"));
	}

	@Test
	public void resumedGameStandsOnItsTileWithAtLeast2HealthAnd3Items() throws Exception
	{
		byte tileMap[][] = (byte[][])Phone.get(screen, "tileMap");
		startStage(9);
		Arrays.fill(health, 1, 5, 0);
		posX[0] = 40;
		health[0] = 1;
		Phone.set(screen, "livesLeft", 1);
		// x 40 falls in column 2, so the tile set in that cell decides where loadState stands the
		// player.
		Phone.call(screen, "saveState");
		// stage 9's lane 1 row, which loadState lays out again
		tileMap[20][2] = 1;
		Phone.call(screen, "loadState");
		assertEquals("on the 15 px step", get("groundY") - 15, ((int[])Phone.get(screen, "posY"))[0]);
		// Health 1 comes back as 2, and one life as 3.
		assertEquals(2, health[0]);
		assertEquals(3, get("livesLeft"));
		// Tile 4 under the player leaves it in state 39, falling.
		tileMap[20][2] = 4;
		Phone.call(screen, "loadState");
		assertEquals("falls through", 39, ((int[])Phone.get(screen, "state"))[0]);
		// stage 8, room 1, scroll 16 is the finished game, not resumed
		Phone.set(screen, "stage", 8);
		Phone.set(screen, "columnIndex", 1);
		Phone.set(screen, "scrollOffset", 16);
		Phone.call(screen, "saveState");
		Phone.call(screen, "loadState");
		assertEquals(6, get("gameState"));
	}

	@Test
	public void exitCodeOpensItsExitsOnceNoEnemyBlocks() throws Exception
	{
		byte collisionMap[][] = (byte[][])Phone.get(screen, "collisionMap");
		startStage(9);
		Arrays.fill(health, 1, 5, 0);
		collisionMap[1][0] = 0;
		Phone.call(screen, "updateItems");
		// Code 0 opens exitArrows[1] alone; with code 10 the live enemy in slot 1 leaves the
		// arrows unchanged, and its defeat opens 0-2 but not 3.
		assertArrayEquals("lane 1 right only", new int[] {0, 1, 0, 0}, exitArrows);
		collisionMap[1][0] = 10;
		Phone.call(screen, "initSlot", 1, 100, 1, 1);
		Phone.call(screen, "updateItems");
		assertArrayEquals("an enemy keeps them", new int[] {0, 1, 0, 0}, exitArrows);
		health[1] = 0;
		Phone.call(screen, "updateItems");
		assertArrayEquals("all but lane 1 right", new int[] {1, 1, 1, 0}, exitArrows);
	}

	@Test
	public void downOnTheSaveItemFillsHealthAndSpAndSavesTheStage() throws Exception
	{
		// stage 7, room 1 holds the save item
		health[0] = 30;
		Phone.set(screen, "spiritPoints", 5);
		takeItemOfRoom(7, 1);
		assertEquals(90, health[0]);
		assertEquals(30, get("spiritPoints"));
		// The item's cell is column 18 (16 × 1 + 2).
		assertEquals("taken", 0, ((byte[][])Phone.get(screen, "collisionMap"))[1][16 + 2]);
		int saveData[] = (int[])Phone.get(screen, "saveData");
		// saveData is zeroed and reloaded, so stage 7, room 1 must come from the store.
		Arrays.fill(saveData, 0);
		Phone.call(screen, "loadGame");
		assertEquals(7, saveData[2]);
		assertEquals(1, saveData[3]);
	}

	@Test
	public void healthItemHealsByTheStage() throws Exception
	{
		// stage 5, room 3: below stage 6 the health item gives 36
		health[0] = 22;
		takeItemOfRoom(5, 3);
		// 22 + 36 = 58.
		assertEquals(58, health[0]);
	}

	@Test
	public void type11EnemyOfTheMapsFallsThroughState28() throws Exception
	{
		// stage 5, room 3 holds a type-11 enemy
		enterRoom(5, 3);
		int behaviorType[] = (int[])Phone.get(screen, "behaviorType"), state[] = (int[])Phone.get(screen, "state");
		assertEquals(11, behaviorType[1]);
		assertEquals(25, health[1]);
		Phone.set(screen, "spiritPoints", 0);
		// SP is zeroed so that the 3 after the defeat is its award alone.
		posX[1] = posX[0] + 10;
		health[1] = 2;
		state[1] = 0;
		// A 2-health type-11 enemy 10 px to the right goes to state 28 under the jab, and 12
		// updates end it.
		Phone.call(screen, "applyHit", 0, 13);
		assertEquals(28, state[1]);
		for(int i = 0; i < 12; i++)
			Phone.call(screen, "updateEnemyState", 1);
		assertEquals(0, health[1]);
		assertEquals("SP for the defeat", 3, get("spiritPoints"));
		assertEquals("exits open", 1, get("columnCleared"));
	}
}
