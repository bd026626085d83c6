/*
 * Checks the saved-game record: saveState fills saveData from the stage, scroll and player health,
 * and loadGame reads it back from the in-memory store that Phone.setUp empties before each test.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SavedGameTest {
	private GameScreen screen;

	@Before
	public void setUp() throws Exception
	{
		Phone.setUp();
		screen = new GameScreen(new Midlet());
	}

	@Test
	public void savedGameIsReadBackFromTheStore() throws Exception
	{
		Phone.set(screen, "stage", 4);
		Phone.set(screen, "scrollOffset", 48);
		((int[])Phone.get(screen, "health"))[0] = 57;
		Phone.call(screen, "saveState");
		// A copy, since the array is zeroed next.
		int saved[] = ((int[])Phone.get(screen, "saveData")).clone();
		java.util.Arrays.fill((int[])Phone.get(screen, "saveData"), 0);
		Phone.call(screen, "loadGame");
		assertArrayEquals(saved, (int[])Phone.get(screen, "saveData"));
		assertEquals(-77, saved[1]);
		assertEquals(4, saved[2]);
		assertEquals(48, saved[4]);
		assertEquals(57, saved[5]);
	}

	@Test
	public void storeWithoutMarkerIsNotResumed() throws Exception
	{
		Phone.set(screen, "stage", 7);
		// the record that the first load added holds no game
		Phone.call(screen, "loadState");
		// State 6 with the stage untouched means nothing was resumed.
		assertEquals(6, Phone.get(screen, "gameState"));
		assertEquals(7, Phone.get(screen, "stage"));
	}
}
