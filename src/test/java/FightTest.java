/*
 * Checks GameScreen's movement, combat and exit rules in the headless emulator through Phone's
 * reflection helpers. setUp clears both maps except exit code 4, frees enemy slots 1-4 and puts
 * the screen in play with exits open, so each test adds only what it needs. The fetched arrays are
 * the screen's own, so test writes move actors and reads see the game's changes.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class FightTest {
	/**
	 * Negative codes stand for the arrow and fire keys; other keys are sent as their characters.
	 */
	private static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5;
	private GameScreen screen;
	private int posX[], posY[], facing[], health[], state[], stateTimer[], exitArrows[];
	private byte tileMap[][];

	@Before
	public void setUp() throws Exception
	{
		Phone.setUp();
		screen = new GameScreen(new Midlet());
		// renderFrame and the draw methods paint into this off-screen image.
		Phone.set(screen, "graphics", Image.createImage(176, 208).getGraphics());
		Phone.set(screen, "random", new Random(1));
		posX = (int[])Phone.get(screen, "posX");
		posY = (int[])Phone.get(screen, "posY");
		facing = (int[])Phone.get(screen, "facing");
		health = (int[])Phone.get(screen, "health");
		state = (int[])Phone.get(screen, "state");
		stateTimer = (int[])Phone.get(screen, "stateTimer");
		exitArrows = (int[])Phone.get(screen, "exitArrows");
		tileMap = (byte[][])Phone.get(screen, "tileMap");
		byte collisionMap[][] = (byte[][])Phone.get(screen, "collisionMap");
		for(int row = 0; row < 25; row++)
		{
			Arrays.fill(tileMap[row], (byte)0);
			Arrays.fill(collisionMap[row], (byte)0);
		}
		// a flat room whose exit code 4 opens all four exits, cleared and in play
		collisionMap[1][0] = 4;
		Arrays.fill(exitArrows, 0);
		Phone.call(screen, "initSlotsAtStart");
		// The fill's end index 5 is exclusive, so slots 1-4 go to health 0 and only the player is
		// left.
		Arrays.fill(health, 1, 5, 0);
		Phone.set(screen, "scrollOffset", 0);
		Phone.set(screen, "respawnsLeft", 0);
		Phone.set(screen, "columnCleared", 1);
		Phone.set(screen, "activeSlot", 1);
		Phone.set(screen, "gameState", 16);
	}

	private int get(String name) throws Exception
	{
		return (Integer)Phone.get(screen, name);
	}

	private void enemy(int slot, int x, int type) throws Exception
	{
		// State 0 is forced, whatever state initSlot chose.
		Phone.call(screen, "initSlot", slot, x, type, 1);
		state[slot] = 0;
	}

	@Test
	public void doubleTapRunsAndARunningJumpClearsAStep() throws Exception
	{
		int floor = get("groundY");
		// a 30 px step at x 48-63
		tileMap[1][3] = 2;
		posX[0] = 22;
		// Two Right presses before any frame start a run; the one frame then moves x from 22 to
		// 28.
		screen.keyPressed(RIGHT);
		screen.keyPressed(RIGHT);
		Phone.call(screen, "renderFrame");
		assertEquals("run", 2, state[0]);
		assertEquals(28, posX[0]);
		screen.keyPressed(UP);
		int top = floor;
		// top keeps the smallest y, the jump's peak; landing at 64 is the first pixel past column
		// 3's 48-63.
		for(int i = 0; i < 12 && state[0] != 0; i++)
		{
			Phone.call(screen, "renderFrame");
			top = Math.min(top, posY[0]);
		}
		assertTrue("above the step", top < floor - 30);
		assertEquals(64, posX[0]);
		assertEquals("landed past it", floor, posY[0]);
	}

	@Test
	public void spiritMovesDamageEnemiesAndPlayResumes() throws Exception
	{
		posX[0] = 40;
		enemy(1, 70, 10);
		Phone.set(screen, "spiritPoints", 10);
		screen.keyPressed('0');
		assertEquals(17, get("gameState"));
		// drawActors plays the move out, up to 30 calls, until state 16 returns.
		for(int i = 0; i < 30 && get("gameState") == 17; i++)
			Phone.call(screen, "drawActors");
		assertEquals(16, get("gameState"));
		assertEquals("slam", 40, health[1]);
		// Placed 40 px from wherever the slam left the player.
		enemy(1, posX[0] + 40, 10);
		Phone.set(screen, "spiritPoints", 20);
		screen.keyPressed('0');
		for(int i = 0; i < 30 && get("gameState") == 17; i++)
			Phone.call(screen, "drawActors");
		assertEquals(16, get("gameState"));
		assertEquals("blast", 30, health[1]);
		// Slots 1-3 stand at x 20, 70 and 120; slot 4 keeps health 0.
		for(int slot = 1; slot < 4; slot++)
			enemy(slot, 50 * slot - 30, 10);
		Phone.set(screen, "spiritPoints", 30);
		screen.keyPressed('0');
		for(int i = 0; i < 30 && get("gameState") == 17; i++)
			Phone.call(screen, "drawActors");
		assertEquals(16, get("gameState"));
		// statTable[154] takes 30 from every live enemy, wherever it stands
		for(int slot = 1; slot < 4; slot++)
			assertEquals(20, health[slot]);
		assertEquals(0, health[4]);
	}

	@Test
	public void mapEnemyHitsThePlayerAndItsDefeatOpensTheExits() throws Exception
	{
		// enemy code 11 is type 1
		tileMap[1][5] = 11;
		posX[0] = 60;
		// Code 11 in column 5 becomes slot 1's enemy at x 80 (5 × 16) and shuts the exits.
		Phone.call(screen, "spawnTiles");
		assertEquals(1, ((int[])Phone.get(screen, "behaviorType"))[1]);
		assertEquals(80, posX[1]);
		assertEquals("exits closed", 0, get("columnCleared"));
		for(int i = 0; i < 200 && health[0] == 90; i++)
			Phone.call(screen, "renderFrame");
		assertTrue("player hit", health[0] < 90);
		for(int i = 0; i < 400 && health[1] > 0; i++)
		{
			// Facing 1 means facing left here, so a side mismatch sends a turn key and otherwise
			// Fire.
			if(state[0] < 3)
			{
				// turn to the enemy, then strike
				if(posX[1] < posX[0] != (facing[0] == 1))
					screen.keyPressed(posX[1] < posX[0] ? LEFT : RIGHT);
				else
					screen.keyPressed(FIRE);
			}
			Phone.call(screen, "renderFrame");
		}
		assertEquals("slot free", 0, health[1]);
		assertEquals("exits open", 1, get("columnCleared"));
		assertArrayEquals(new int[] {1, 1, 1, 1}, exitArrows);
	}

	@Test
	public void losingTheLastLifeEndsInGameOverWhoseYesContinuesAndNoQuits() throws Exception
	{
		Phone.set(screen, "stage", 3);
		Phone.set(screen, "livesLeft", 1);
		// a stage start saves the game
		Phone.call(screen, "saveState");
		health[0] = 3;
		posX[0] = 60;
		enemy(1, 75, 1);
		Phone.call(screen, "strikeNear", 1);
		// Frames run, up to 60, until play leaves state 16 with the last life lost.
		for(int i = 0; i < 60 && get("gameState") == 16; i++)
			Phone.call(screen, "renderFrame");
		assertEquals("game over", 19, get("gameState"));
		for(int i = 0; i < 5; i++)
		{
			Phone.call(screen, "renderSprites");
			Phone.call(screen, "drawGameOver");
		}
		// the box reads "1.yes   2.no"
		screen.keyPressed('1');
		assertEquals("back in play", 16, get("gameState"));
		assertEquals(3, get("stage"));
		assertEquals(90, health[0]);
		Phone.set(screen, "gameState", 19);
		screen.keyPressed('2');
		assertEquals("title menu", 4, get("gameState"));
	}

	@Test
	public void playerHitNeedsReachAndFacingAndLeavesTheEnemyAtOne() throws Exception
	{
		posX[0] = 60;
		// a jab (frame 13) reaches under 25 px
		enemy(1, 85, 5);
		// From 60 the enemy at 85 is 25 px off, not under 25, so health stays 20.
		Phone.call(screen, "applyHit", 0, 13);
		assertEquals(20, health[1]);
		// At 84 (24 px) facing 1 turns the player away; facing 0 lands the jab, 20 to 18.
		posX[1] = 84;
		facing[0] = 1;
		Phone.call(screen, "applyHit", 0, 13);
		assertEquals("facing away", 20, health[1]);
		facing[0] = 0;
		Phone.call(screen, "applyHit", 0, 13);
		assertEquals(18, health[1]);
		health[1] = 2;
		state[1] = 0;
		// The 2 damage would empty health, but it stops at 1 with the enemy in state 35.
		Phone.call(screen, "applyHit", 0, 13);
		assertEquals(1, health[1]);
		assertEquals("down", 35, state[1]);
	}

	@Test
	public void exitsOpenOnlyWhenTheLastEnemyIsDefeated() throws Exception
	{
		Phone.set(screen, "columnCleared", 0);
		for(int slot = 1; slot < 3; slot++)
		{
			enemy(slot, 40 * slot + 40, 5);
			health[slot] = 1;
			state[slot] = 44;
			stateTimer[slot] = 0;
		}
		// Twelve updates from state 44 with timer 0 finish slot 1's defeat; slot 2 still lives, so
		// the exits stay shut.
		for(int i = 0; i < 12; i++)
			Phone.call(screen, "updateEnemyState", 1);
		assertEquals(0, health[1]);
		assertEquals("slot 2 still blocks", 0, get("columnCleared"));
		for(int i = 0; i < 12; i++)
			Phone.call(screen, "updateEnemyState", 2);
		assertEquals(0, health[2]);
		assertEquals(1, get("columnCleared"));
		assertArrayEquals(new int[] {1, 1, 1, 1}, exitArrows);
	}

	@Test
	public void defeatedEnemyComesBackPastTheFarEdgeUnlessALedgeStandsThere() throws Exception
	{
		int behaviorType[] = (int[])Phone.get(screen, "behaviorType");
		Phone.set(screen, "respawnsLeft", 2);
		enemy(1, 40, 1);
		for(int life = 0; life < 2; life++)
		{
			health[1] = 1;
			state[1] = 44;
			stateTimer[1] = 0;
			posX[1] = 40;
			// The first defeat brings the enemy back as type 2; the column-11 ledge (x 176-191)
			// then blocks the second, so the slot is freed.
			for(int i = 0; i < 12; i++)
				Phone.call(screen, "updateEnemyState", 1);
			// a 30 px ledge in the column past the right edge
			tileMap[1][11] = 2;
		}
		assertEquals("came back once, from the right", 2, behaviorType[1]);
		assertEquals("then removed", 0, health[1]);
		assertEquals(0, get("respawnsLeft"));
	}

	@Test
	public void wallStopsAnEnemyAndALowStepMakesItJump() throws Exception
	{
		enemy(1, 39, 1);
		facing[1] = 0;
		// the probe 5 px ahead reaches column 3 from x 43
		tileMap[1][3] = 3;
		// From 39 to 41 the probe at 46 is in column 2; the next step to 43 would probe 48, the
		// wall, so x stays 41.
		Phone.call(screen, "moveStepAndCollide", 2, 1);
		assertEquals(41, posX[1]);
		Phone.call(screen, "moveStepAndCollide", 2, 1);
		assertEquals("wall", 41, posX[1]);
		assertEquals(0, state[1]);
		tileMap[1][3] = 1;
		// A low tile 1 also holds x, but it sets state 4.
		Phone.call(screen, "moveStepAndCollide", 2, 1);
		assertEquals(41, posX[1]);
		assertEquals("jump", 4, state[1]);
	}

	@Test
	public void recolouredFrameDecodesWithTheNewColour() throws Exception
	{
		screen.loadFrameData("player.dat", 0, 155, 0);
		// Frame 12's PNG bytes are recoloured from the default palette.
		byte png[] = ((byte[][])Phone.get(screen, "frameData"))[12];
		Image frame = screen.loadRecoloredImage(png, png.length, screen.defaultPalette, 0x3060c0);
		assertNotNull("decodes, so the palette CRC was rewritten", frame);
		int pixel[] = new int[1];
		frame.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// Masking with 0xffffff drops the alpha from getRGB's ARGB value.
		assertEquals(0x3060c0, pixel[0] & 0xffffff);
	}
}
