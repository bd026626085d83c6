/**
 * The move and hit tables of the game, read by GameScreen.
 */
public class AnimationFrames {
	// stage map: x, y pairs of the room markers, and per stage (12 entries a stage) each room's
	// pair index
	public static final int mapCoords[] = new int[202];
	public static final int mapCells[] = new int[132];
	// per frame of an attack: the reach, the damage and the state the struck actor goes to
	public static final int ranges[] = new int[155];
	public static final int damages[] = new int[155];
	public static final int nextStates[] = new int[155];
	// per frame: above 0 when the frame checks for a hit
	public static final int effectCounts[] = new int[155];
	// frame and vertical step sequences that the states walk
	public static final int frameTable[] = new int[133];
	public static final int statTable[] = new int[155];
}
