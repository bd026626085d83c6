/*
 * Walks GameScreen's menus by setting gameState and menuSelection through reflection, then sending
 * keys and checking the state each key leads to. It also covers the sound and vibration settings
 * and their storage, help paging, the bitmap font, the pause menu and the mode lock that a stored
 * save slot lifts.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	/**
	 * FIRE confirms; LEFT_SOFT_KEY backs out of a menu or, in play, opens the pause menu.
	 */
	private static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT_KEY = -6;
	private GameScreen screen;

	@Before
	public void setUp() throws Exception
	{
		Phone.setUp();
		screen = new GameScreen(new Midlet());
		// the back buffer that the intro screen makes
		Phone.set(screen, "graphics", Image.createImage(176, 208).getGraphics());
	}

	private int state() throws Exception
	{
		return (Integer)Phone.get(screen, "gameState");
	}

	@Test
	public void titleMenuOpensSettingsAndTheSoftKeyGoesBack() throws Exception
	{
		Phone.set(screen, "gameState", 4);
		Phone.set(screen, "menuSelection", 0);
		screen.keyPressed(DOWN);
		screen.keyPressed(FIRE);
		assertEquals(7, state());
		screen.keyPressed(LEFT_SOFT_KEY);
		assertEquals(4, state());
		// Back at state 4 the selection is not reset to 0, so one more Down reaches help.
		screen.keyPressed(DOWN);
		screen.keyPressed(FIRE);
		assertEquals("help", 9, state());
	}

	@Test
	public void soundSettingIsStoredOnExitAndReadAtStart() throws Exception
	{
		Phone.set(screen, "gameState", 7);
		Phone.set(screen, "menuSelection", 1);
		screen.keyPressed(FIRE);
		assertEquals("sound off", 1, Phone.get(screen, "soundOff"));
		Phone.set(screen, "gameState", 4);
		// The soft key in the title menu stores the setting.
		screen.keyPressed(LEFT_SOFT_KEY);
		Phone.set(screen, "soundOff", 0);
		// The assertion reads the first screen, so the value comes back through a shared static
		// field that the new constructor fills from the store.
		new GameScreen(new Midlet());
		assertEquals(1, Phone.get(screen, "soundOff"));
	}

	@Test
	public void upAndDownInSettingsReachVibrationToo() throws Exception
	{
		Phone.set(screen, "gameState", 7);
		Phone.set(screen, "menuSelection", 1);
		// Down moves from sound (1) to vibration (2) before Fire toggles it.
		screen.keyPressed(DOWN);
		screen.keyPressed(FIRE);
		assertEquals("vibration off", false, Phone.get(screen, "vibrationEnabled"));
		assertEquals("sound stays on", 0, Phone.get(screen, "soundOff"));
		screen.keyPressed(UP);
		assertEquals(1, Phone.get(screen, "menuSelection"));
	}

	@Test
	public void helpPagesWrapAfterTheFifth() throws Exception
	{
		Phone.set(screen, "gameState", 10);
		Phone.set(screen, "cursor", 0);
		for(int page = 1; page < 5; page++)
		{
			screen.keyPressed('#');
			assertEquals(page, Phone.get(screen, "cursor"));
		}
		// A fifth '#' wraps the page cursor from 4 to 0.
		screen.keyPressed('#');
		assertEquals(0, Phone.get(screen, "cursor"));
	}

	@Test
	public void menuLabelIsDrawnInTheShippedFontAndFitsTheScreen() throws Exception
	{
		BitmapFont font = new BitmapFont("silkscreen.fnt", 176, 208);
		Image image = Image.createImage(176, 208);
		int background[] = new int[176 * 208], drawn[] = new int[176 * 208];
		image.getRGB(background, 0, 176, 0, 0, 176, 208);
		font.drawString(image.getGraphics(), "help & intro", 57, 180);
		image.getRGB(drawn, 0, 176, 0, 0, 176, 208);
		// Comparing every pixel before and after shows that the font drew something, without
		// fixing its look.
		assertFalse("no pixel set", Arrays.equals(background, drawn));
		int width = font.stringWidth("help & intro");
		assertTrue("width " + width, width > 0 && width <= 176);
	}

	@Test
	public void pauseMenuContinuesPlay() throws Exception
	{
		Phone.set(screen, "gameState", 16);
		screen.keyPressed(LEFT_SOFT_KEY);
		assertEquals("pause menu", 22, state());
		screen.keyPressed(FIRE);
		assertEquals(16, state());
	}

	@Test
	public void lockedModeShowsItsNoticeAndUnlockedOneStartsStage9() throws Exception
	{
		Phone.set(screen, "gameState", 6);
		Phone.set(screen, "menuSelection", 1);
		screen.keyPressed(FIRE);
		assertEquals("time attack locked", 13, state());
		// passing normal mode stores 1 in slot 16
		((int[])Phone.get(screen, "saveData"))[16] = 1;
		// saveGame writes the slot to the store; Fire on the same selection then starts time
		// attack at stage 9.
		Phone.call(screen, "saveGame");
		Phone.set(screen, "gameState", 6);
		screen.keyPressed(FIRE);
		assertEquals(25, state());
		assertEquals(9, Phone.get(screen, "stage"));
		assertEquals("time attack", 2, Phone.get(screen, "gameMode"));
	}
}
