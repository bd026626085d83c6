import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class StartTest {
	@Before
	public void setUp()
	{
		Phone.setUp();
	}

	@Test
	public void gameRunsFromTheLogoToTheTitleMenu() throws Exception
	{
		Midlet midlet = Phone.start(new Midlet());
		GameScreen screen = (GameScreen)Phone.get(midlet, "gameScreen");
		// Waits up to 300 × 100 ms, 30 s, for the thread to reach state 3.
		for(int i = 0; i < 300 && !Integer.valueOf(3).equals(Phone.get(screen, "gameState")); i++)
			Thread.sleep(100);
		assertEquals("press any key", 3, Phone.get(screen, "gameState"));
		screen.keyPressed(-5);
		assertEquals("title menu", 4, Phone.get(screen, "gameState"));
	}

	@Test
	public void packReaderStopsAtABadLengthField() throws Exception
	{
		// two images, then a length field that is not a number
		Image slots[] = new Image[5];
		// Slots 1-4 are asked for. Reading stops at the bad length field, so slots 3-4 stay null
		// and slot 0 is not touched.
		new GameScreen(new Midlet()).loadImages("badpack.dat", slots, 1, 4, 0);
		assertNull(slots[0]);
		assertNotNull(slots[1]);
		assertNotNull(slots[2]);
		assertNull(slots[3]);
		assertNull(slots[4]);
	}

	@Test
	public void collisionMapSkipsThePadByteAfterRow3() throws Exception
	{
		// 25 rows, as the game's own maps.
		byte map[][] = new byte[25][194];
		new GameScreen(new Midlet()).loadMap("data2", map, 1);
		// the exit code of stage 1's first room, the first byte after the pad
		assertEquals(4, map[4][0]);
	}
}
