import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

/**
 * Actors live in parallel arrays of 5 slots indexed by p. Slot 0 is the reference that other slots
 * measure distance to and copy frames from.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    private static int screenWidth;
    private static int screenHeight;
    private Image[] images = new Image[17];
    private Sprite[] sprites = new Sprite[17];
    /**
     * Per-image x and y offsets, subtracted from an actor's position before drawing.
     */
    private static byte[][] spriteOffsets = new byte[17][2];
    /**
     * Rows are lanes (1 and 2 are read here) and columns are absolute, indexed by scrollOffset
     * plus screen column.
     */
    private static byte[][] tileMap = new byte[25][194];
    private static byte[][] collisionMap = new byte[25][194];
    public AnimationFrames gameData;
    private Graphics graphics;
    /**
     * System face, plain style, small size.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    private static int prevGameState;
    private static boolean soundEnabled;
    private static int[] posX = new int[5];
    private static int[] posY = new int[5];
    private static int[] facing = new int[5];
    private static int[] frame = new int[5];
    private static int[] health = new int[5];
    private static int[] state = new int[5];
    private static int[] stateTimer = new int[5];
    private static int[] lane = new int[5];
    private static int alertLevel;
    private static int activeSlot;
    private static int[] cycleIndex = new int[5];
    private static int barColor;
    private static int flagA;
    private static int comboCount2;
    private static int[] actionDelay = new int[5];
    private static int[] behaviorType = new int[5];
    private static int scrollOffset;
    private static int columnCount;
    private static int cameraY;
    private static int bonusTimer;
    private static int menuSelection;
    private static int cursor;
    private static int scanIndex;
    private static int centerX;
    private static int groundY;
    private static int ceilingY;
    private static int columnCount2;

// Advances the state machine of the actor in slot p by one tick.
private void updateState(int p)
{
	// Tiles are 16 pixels wide. The column under an actor is scrollOffset + posX/16, so posX 40
	// with scrollOffset 10 reads column 12. Smaller y is higher on screen: cell 0 stands at the
	// lane base, cell 1 at 15 above it and cell 2 at 30 above it. Lane 1 uses groundY as its base;
	// every other lane uses ceilingY.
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
		moveForward(2,p);
		// Cell 4 starts a fall (state 39) only in lane 2; in lane 1 it leaves posY unchanged.
		if(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==0)
			if(lane[p]==1)
				posY[p]=groundY;
			else posY[p]=ceilingY;
		else if(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
		{
			if(lane[p]==1)
				posY[p]=groundY-15;
			if(lane[p]==2)
				posY[p]=ceilingY-15;
		}
		else if(lane[p]==2&&getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
			state[p]=39;
		// Walkers with behaviorType below 3 in lane 2 turn back when the next column ahead holds
		// 4. Facing 0 moves toward higher x, so it looks one column right; facing 1 looks one
		// column left.
		if(behaviorType[p]<3&&lane[p]==2)
			if(facing[p]==0)
			{
				if(getCell(tileMap[2],(scrollOffset+(posX[p]/16)+1))==4)
					facing[p]=1;
			} else if(getCell(tileMap[2],(scrollOffset+(posX[p]/16)-1))==4)
				facing[p]=0;
		break;
	case 2:
		if(frame[p]>6)
			frame[p]=4;
		else frame[p]=frame[p]+1;
		moveForward(6,p);
		if(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==0)
			if(lane[p]==1)
				posY[p]=groundY;
			else posY[p]=ceilingY;
		else if(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
		{
			if(lane[p]==1)
				posY[p]=groundY-15;
			if(lane[p]==2)
				posY[p]=ceilingY-15;
		}
		else if(lane[p]==2&&getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
			state[p]=39;
		if(behaviorType[p]<3&&lane[p]==2)
			if(facing[p]==0)
			{
				if(getCell(tileMap[2],(scrollOffset+(posX[p]/16)+1))==4)
					facing[p]=1;
			} else if(getCell(tileMap[2],(scrollOffset+(posX[p]/16)-1))==4)
				facing[p]=0;
		break;
	// States 3, 4 and 5 share this arc. frameData[0..8] gives the frames, and after the increment
	// frameData[timer+9] (indices 10..18) gives the vertical step. Sideways push lasts only while
	// the timer is below 7. Inside case 3, state is neither 4 nor 5, so this branch never pushes.
	case 3:
		frame[p]=gameData.frameData[stateTimer[p]];
		stateTimer[p]=stateTimer[p]+1;
		posY[p]=posY[p]+gameData.frameData[stateTimer[p]+9];
		if(stateTimer[p]<7)
			if(state[p]==5)
				moveForward(6,p);
			else if(state[p]==4)
				moveForward(4,p);
		// The surface is enforced once posY has sunk below it or the arc is past tick 6. Earlier
		// ticks may pass above raised cells.
		if(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==2)
		{
			if(lane[p]==1)
				if(posY[p]>groundY-30||stateTimer[p]>6)
					posY[p]=groundY-30;
			if(lane[p]==2)
				if(posY[p]>ceilingY-30||stateTimer[p]>6)
					posY[p]=ceilingY-30;
		} else if(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
		{
			if(lane[p]==1)
				if(posY[p]>groundY-15||stateTimer[p]>6)
					posY[p]=groundY-15;
			if(lane[p]==2)
				if(posY[p]>ceilingY-15||stateTimer[p]>6)
					posY[p]=ceilingY-15;
		} else if(stateTimer[p]>6)
			if(lane[p]==1)
				posY[p]=groundY;
			else posY[p]=ceilingY;
		if(stateTimer[p]==9)
		{
			state[p]=0;
			stateTimer[p]=0;
		}
		if(frame[p]==10)
			if(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
				state[p]=39;
		// While the arc is still rising (timer below 6) and the actor is within 28 px horizontally
		// and 10 px vertically of slot 0, randomInt(0,20) below 5 switches it to state 13 at frame
		// 41.
		if(stateTimer[p]<6)
			if(isNear(posX[0],posX[p],28))
				if(isNear(posY[0],posY[p],10))
					if(randomInt(0,20)<5)
					{
						stateTimer[p]=1;
						state[p]=13;
						actionDelay[p]=0;
						frame[p]=41;
					}
		break;
	case 4:
		frame[p]=gameData.frameData[stateTimer[p]];
		stateTimer[p]=stateTimer[p]+1;
		posY[p]=posY[p]+gameData.frameData[stateTimer[p]+9];
		if(stateTimer[p]<7)
			if(state[p]==5)
				moveForward(6,p);
			else if(state[p]==4)
				moveForward(4,p);
		if(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==2)
		{
			if(lane[p]==1)
				if(posY[p]>groundY-30||stateTimer[p]>6)
					posY[p]=groundY-30;
			if(lane[p]==2)
				if(posY[p]>ceilingY-30||stateTimer[p]>6)
					posY[p]=ceilingY-30;
		} else if(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
		{
			if(lane[p]==1)
				if(posY[p]>groundY-15||stateTimer[p]>6)
					posY[p]=groundY-15;
			if(lane[p]==2)
				if(posY[p]>ceilingY-15||stateTimer[p]>6)
					posY[p]=ceilingY-15;
		} else if(stateTimer[p]>6)
			if(lane[p]==1)
				posY[p]=groundY;
			else posY[p]=ceilingY;
		if(stateTimer[p]==9)
		{
			state[p]=0;
			stateTimer[p]=0;
		}
		if(frame[p]==10)
			if(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
				state[p]=39;
		if(stateTimer[p]<6)
			if(isNear(posX[0],posX[p],28))
				if(isNear(posY[0],posY[p],10))
					if(randomInt(0,20)<5)
					{
						stateTimer[p]=1;
						state[p]=13;
						actionDelay[p]=0;
						frame[p]=41;
					}
		break;
	case 5:
		frame[p]=gameData.frameData[stateTimer[p]];
		stateTimer[p]=stateTimer[p]+1;
		posY[p]=posY[p]+gameData.frameData[stateTimer[p]+9];
		if(stateTimer[p]<7)
			if(state[p]==5)
				moveForward(6,p);
			else if(state[p]==4)
				moveForward(4,p);
		if(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==2)
		{
			if(lane[p]==1)
				if(posY[p]>groundY-30||stateTimer[p]>6)
					posY[p]=groundY-30;
			if(lane[p]==2)
				if(posY[p]>ceilingY-30||stateTimer[p]>6)
					posY[p]=ceilingY-30;
		} else if(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
		{
			if(lane[p]==1)
				if(posY[p]>groundY-15||stateTimer[p]>6)
					posY[p]=groundY-15;
			if(lane[p]==2)
				if(posY[p]>ceilingY-15||stateTimer[p]>6)
					posY[p]=ceilingY-15;
		} else if(stateTimer[p]>6)
			if(lane[p]==1)
				posY[p]=groundY;
			else posY[p]=ceilingY;
		if(stateTimer[p]==9)
		{
			state[p]=0;
			stateTimer[p]=0;
		}
		if(frame[p]==10)
			if(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
				state[p]=39;
		if(stateTimer[p]<6)
			if(isNear(posX[0],posX[p],28))
				if(isNear(posY[0],posY[p],10))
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
			switch(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
			{
			case 0:
				if(lane[p]==1)
					posY[p]=groundY;
				else posY[p]=ceilingY;
				break;
			case 1:
				if(lane[p]==1)
					posY[p]=groundY-15;
				if(lane[p]==2)
					posY[p]=ceilingY-15;
				break;
			case 2:
				if(lane[p]==1)
					posY[p]=groundY-30;
				if(lane[p]==2)
					posY[p]=ceilingY-30;
				break;
			}
		}
		else frame[p]=frame[p]+1;
		break;
	case 8:
		if(frame[p]==18)
		{
			state[p]=0;
			switch(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
			{
			case 0:
				if(lane[p]==1)
					posY[p]=groundY;
				else posY[p]=ceilingY;
				break;
			case 1:
				if(lane[p]==1)
					posY[p]=groundY-15;
				if(lane[p]==2)
					posY[p]=ceilingY-15;
				break;
			case 2:
				if(lane[p]==1)
					posY[p]=groundY-30;
				if(lane[p]==2)
					posY[p]=ceilingY-30;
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
			switch(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
			{
			case 0:
				if(lane[p]==1)
					posY[p]=groundY;
				else posY[p]=ceilingY;
				break;
			case 1:
				if(lane[p]==1)
					posY[p]=groundY-15;
				if(lane[p]==2)
					posY[p]=ceilingY-15;
				break;
			case 2:
				if(lane[p]==1)
					posY[p]=groundY-30;
				if(lane[p]==2)
					posY[p]=ceilingY-30;
				break;
			}
		}
		else frame[p]=frame[p]+1;
		break;
	case 10:
		if(frame[p]==24)
		{
			state[p]=0;
			switch (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
			{
			case 0:
				if(lane[p]==1)
					posY[p]=groundY;
				else posY[p]=ceilingY;
				break;
			case 1:
				if(lane[p]==1)
					posY[p]=groundY-15;
				if(lane[p]==2)
					posY[p]=ceilingY-15;
				break;
			case 2:
				if(lane[p]==1)
					posY[p]=groundY-30;
				if(lane[p]==2)
					posY[p]=ceilingY-30;
				break;
			}
		}
		else frame[p]=frame[p]+1;
		break;
	case 11:
		if(frame[p]==28)
		{
			state[p]=0;
			switch (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
    		{
    		case 0:
    		    if(lane[p]==1)
    		        posY[p]=groundY;
    		    else posY[p]=ceilingY;
    		    break;
    		case 1:
    		    if(lane[p]==1)
    		        posY[p]=groundY-15;
    		    if(lane[p]==2)
    		        posY[p]=ceilingY-15;
    		    break;
    		case 2:
    		    if(lane[p]==1)
    		        posY[p]=groundY-30;
    		    if(lane[p]==2)
    		        posY[p]=ceilingY-30;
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
		moveForward(3,p);
		if(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==0)
		{
			if(lane[p]==1)
				posY[p]=groundY;
			else posY[p]=ceilingY;
		} else if(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
		{
			if(lane[p]==1)
				posY[p]=groundY-15;
			if(lane[p]==2)
				posY[p]=ceilingY-15;
		} else if(lane[p]==2&&getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
			state[p]=39;
		if(isNear(posX[0],posX[p],30))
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
		moveForward(4,p);
		if(stateTimer[p]>2)
		{
			state[p]=0;
			switch (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
			{
			case 0:
				if(lane[p]==1)
					posY[p]=groundY;
				else posY[p]=ceilingY;
				break;
			case 1:
				if(lane[p]==1)
					posY[p]=groundY-15;
				if(lane[p]==2)
					posY[p]=ceilingY-15;
				break;
			case 2:
				if(lane[p]==1)
					posY[p]=groundY-30;
				if(lane[p]==2)
					posY[p]=ceilingY-30;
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
			switch (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
			{
			case 0:
				if(lane[p]==1)
					posY[p]=groundY;
				else posY[p]=ceilingY;
				break;
			case 1:
				if(lane[p]==1)
					posY[p]=groundY-15;
				if(lane[p]==2)
					posY[p]=ceilingY-15;
				break;
			case 2:
				if(lane[p]==1)
					posY[p]=groundY-30;
				if(lane[p]==2)
					posY[p]=ceilingY-30;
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
		frame[p]=gameData.frameData[85+stateTimer[p]];
		posY[p]=posY[p]+gameData.frameData[95+stateTimer[p]];
		if (stateTimer[p]==10)
		{
			frame[p]=104;
			switch (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
			{
			case 0:
				if(lane[p]==1)
					posY[p]=groundY;
				else posY[p]=ceilingY;
				break;
			case 1:
				if(lane[p]==1)
					posY[p]=groundY-15;
				if(lane[p]==2)
					posY[p]=ceilingY-15;
				break;
			case 2:
				if(lane[p]==1)
					posY[p]=groundY-30;
				if(lane[p]==2)
					posY[p]=ceilingY-30;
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
	// that tick. The comboCount2 update after the switch still runs. Facing flips at timers 5, 9
	// and 11; at 11 the actor goes to state 36.
	case 22:
		stateTimer[p]=stateTimer[p]+1;
		frame[p]=gameData.frameData[114+stateTimer[p]];
		if (stateTimer[p]==2)
		{
			switch (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
			{
			case 0:
				if(lane[p]==1)
					posY[p]=groundY;
				else posY[p]=ceilingY;
				break;
			case 1:
				if(lane[p]==1)
					posY[p]=groundY-15;
				if(lane[p]==2)
					posY[p]=ceilingY-15;
				break;
			case 2:
				if(lane[p]==1)
					posY[p]=groundY-30;
				if(lane[p]==2)
					posY[p]=ceilingY-30;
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
		moveBackward(2,p);
		if (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==0)
		{
			if(lane[p]==1)
				posY[p]=groundY;
			else posY[p]=ceilingY;
		} else if (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
		{
			if(lane[p]==1)
				posY[p]=groundY-15;
			if(lane[p]==2)
				posY[p]=ceilingY-15;
		} else if (lane[p]==2&&getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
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
		posY[p]=posY[p]+gameData.frameData[52+stateTimer[p]];
		if (stateTimer[p]>6)
		{
			state[p]=0;
			if(lane[p]==1)
				posY[p]=groundY;
			else posY[p]=ceilingY;
			if (lane[p]==2&&getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
				state[p]=39;
		} else if (stateTimer[p]>3)
			knockBack(10,p);
		if (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==2&&stateTimer[p]>5)
		{
			if (lane[p]==1)
				posY[p]=groundY-30;
			if (lane[p]==2)
				posY[p]=ceilingY-30;
		} else if (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1&&stateTimer[p]>5)
		{
			if (lane[p]==1)
				posY[p]=groundY-15;
			if (lane[p]==2)
				posY[p]=ceilingY-15;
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
				if(getCell(collisionMap[lane[p]],(scrollOffset+(posX[p]/16)))==0)
				{
					// The item is placed only on an empty collisionMap cell, so an existing entry
					// is never overwritten.
					setCell(collisionMap[lane[p]],(scrollOffset+(posX[p]/16)),36);
					cameraY=2;
					// cameraY is used as a flag: 2 by default, 1 if any visible lane 2 column is
					// cell 0. It chooses which scene refresh runs after the collision cell is
					// written.
					for(scanIndex=0; scanIndex<columnCount2; scanIndex=scanIndex+1)
						if(getCell(tileMap[2],(scrollOffset+scanIndex))==0)
							cameraY=1;
					if(cameraY==1)
						refreshSceneWithGaps();
					else refreshScene();
				}
			health[p]=0;
			removeDefeatedActor();
			flagA=flagA+1;
			if (behaviorType[p]<3)
				alertLevel=alertLevel+1;
			else if (behaviorType[p]<3)
				alertLevel=alertLevel+2;
			else if (behaviorType[p]<6)
				alertLevel=alertLevel+3;
			// Alert is capped at 30. The bar color is chosen by band: 30, 20 to 29, 10 to 19,
			// below 10.
			if (alertLevel>30)
				alertLevel=30;
			if (alertLevel>29)
				barColor=6299744;
			else if (alertLevel>19)
				barColor=9445472;
			else if (alertLevel>9)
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
			switch (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
    		{
    		case 0:
    		    if(lane[p]==1)
    		        posY[p]=groundY;
    		    else posY[p]=ceilingY;
    		    break;
    		case 1:
    		    if(lane[p]==1)
    		        posY[p]=groundY-15;
    		    if(lane[p]==2)
    		        posY[p]=ceilingY-15;
    		    break;
    		case 2:
    		    if(lane[p]==1)
    		        posY[p]=groundY-30;
    		    if(lane[p]==2)
    		        posY[p]=ceilingY-30;
    		    break;
    		case 4:
    			state[p]=39;
    			break;
    		}
		}
		frame[p]=147;
		knockBack(1,p);
		break;
	case 30:
		stateTimer[p]=stateTimer[p]+1;
		if (stateTimer[p]>1)
		{
			state[p]=0;
			switch (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
	        {
	        case 0:
	            if(lane[p]==1)
	                posY[p]=groundY;
	            else posY[p]=ceilingY;
	            break;
	        case 1:
	            if(lane[p]==1)
	                posY[p]=groundY-15;
	            if(lane[p]==2)
	                posY[p]=ceilingY-15;
	            break;
	        case 2:
	            if(lane[p]==1)
	                posY[p]=groundY-30;
	            if(lane[p]==2)
	                posY[p]=ceilingY-30;
	            break;
	        case 4:
	        	state[p]=39;
	        	break;
	        }
		}
		frame[p]=29;
		knockBack(1,p);
		break;
		case 31:
			stateTimer[p]=stateTimer[p]+1;
			if (stateTimer[p]>2)
			{
				state[p]=0;
				stateTimer[p]=0;
		        switch (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
		     	{
		     	case 0:
		      	    if(lane[p]==1)
		     	        posY[p]=groundY;
		      	    else posY[p]=ceilingY;
		      	    break;
		     	case 1:
		      	    if(lane[p]==1)
		     	        posY[p]=groundY-15;
		      	    if(lane[p]==2)
		     	        posY[p]=ceilingY-15;
		      	    break;
		        case 2:
		      	    if(lane[p]==1)
		     	        posY[p]=groundY-30;
		      	    if(lane[p]==2)
		     	        posY[p]=ceilingY-30;
		      	    break;
		     	case 4:
		    		state[p]=39;
		    		break;
		        }
			}
			frame[p]=33;
			knockBack(1,p);
			break;
		case 32:
			stateTimer[p]=stateTimer[p]+1;
			if (stateTimer[p]>5)
			{
				state[p]=0;
				stateTimer[p]=0;
				switch (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
		     	{
		     	case 0:
		      	    if(lane[p]==1)
		     	        posY[p]=groundY;
		      	    else posY[p]=ceilingY;
		      	    break;
		     	case 1:
		      	    if(lane[p]==1)
		     	        posY[p]=groundY-15;
		      	    if(lane[p]==2)
		     	        posY[p]=ceilingY-15;
		      	    break;
		        case 2:
		      	    if(lane[p]==1)
		     	        posY[p]=groundY-30;
		      	    if(lane[p]==2)
		     	        posY[p]=ceilingY-30;
		      	    break;
		     	case 4:
		    		state[p]=39;
		    		break;
		        }
			}
			if (stateTimer[p]==1)
				frame[p]=31;
			else frame[p]=32;
			knockBack(1,p);
			break;
		// Timers 1..6 read frames frameData[46..51] and steps [25..30], with 8 px knockback. From
		// timer 4 a cell-4 column switches to state 43. Tick 7 snaps to the surface.
		case 33:
			stateTimer[p]=stateTimer[p]+1;
			if (stateTimer[p]>3)
				if (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
					state[p]=43;
			if (stateTimer[p]>6)
			{
				if (stateTimer[p]==7)
				{
					switch (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
		        	{
		        	case 0:
		         	    if(lane[p]==1)
		        	        posY[p]=groundY;
		         	    else posY[p]=ceilingY;
		         	    break;
		        	case 1:
		         	    if(lane[p]==1)
		        	        posY[p]=groundY-15;
		         	    if(lane[p]==2)
		        	        posY[p]=ceilingY-15;
		         	    break;
		           	case 2:
		         	    if(lane[p]==1)
		        	        posY[p]=groundY-30;
		         	    if(lane[p]==2)
		        	        posY[p]=ceilingY-30;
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
				frame[p]=gameData.frameData[45+stateTimer[p]];
				posY[p]=posY[p]+gameData.frameData[24+stateTimer[p]];
				knockBack(8,p);
			}
			if (frame[p]==35||frame[p]==0||getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
				switch (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
		    	{
		    	case 0:
		     	    if(lane[p]==1)
		    	        posY[p]=groundY;
		     	    else posY[p]=ceilingY;
		     	    break;
		    	case 1:
		     	    if(lane[p]==1)
		    	        posY[p]=groundY-15;
		     	    if(lane[p]==2)
		    	        posY[p]=ceilingY-15;
		     	    break;
		    	case 2:
		     	    if(lane[p]==1)
		    	        posY[p]=groundY-30;
		     	    if(lane[p]==2)
		    	        posY[p]=ceilingY-30;
		     	    break;
		    	}
			break;
		// Same pattern as state 33 with frames [32..36] and steps [39..43]. Tick 6 snaps, and
		// dying also flips facing.
		case 34:
			stateTimer[p]=stateTimer[p]+1;
			if (stateTimer[p]>3)
				if (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
					state[p]=43;
			if (stateTimer[p]>5)
			{
				frame[p]=61;
				if (stateTimer[p]==6)
				{
					switch (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
		    		{
		    		case 0:
		        	    if(lane[p]==1)
		    	            posY[p]=groundY;
		    	        else posY[p]=ceilingY;
		    	        break;
		    		case 1:
		    	        if(lane[p]==1)
		    	            posY[p]=groundY-15;
		    	        if(lane[p]==2)
		    	            posY[p]=ceilingY-15;
		    	        break;
		    	    case 2:
		    	        if(lane[p]==1)
		    	            posY[p]=groundY-30;
		    	        if(lane[p]==2)
		    	            posY[p]=ceilingY-30;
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
				frame[p]=gameData.frameData[31+stateTimer[p]];
				posY[p]=posY[p]+gameData.frameData[38+stateTimer[p]];
				knockBack(8,p);
			}
			if (frame[p]==44||frame[p]==0||getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
				switch (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
		    	{
		    	case 0:
		     	    if(lane[p]==1)
		    	        posY[p]=groundY;
		     	    else posY[p]=ceilingY;
		     	    break;
		    	case 1:
		     	    if(lane[p]==1)
		    	        posY[p]=groundY-15;
		     	    if(lane[p]==2)
		    	        posY[p]=ceilingY-15;
		     	    break;
		    	case 2:
		     	    if(lane[p]==1)
		    	        posY[p]=groundY-30;
		     	    if(lane[p]==2)
		    	        posY[p]=ceilingY-30;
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
					switch (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
		    		{
		    		case 0:
		        	    if(lane[p]==1)
		    	            posY[p]=groundY;
		    	        else posY[p]=ceilingY;
		    	        break;
		    		case 1:
		    	        if(lane[p]==1)
		    	            posY[p]=groundY-15;
		    	        if(lane[p]==2)
		    	            posY[p]=ceilingY-15;
		    	        break;
		    	    case 2:
		    	        if(lane[p]==1)
		    	            posY[p]=groundY-30;
		    	        if(lane[p]==2)
		    	            posY[p]=ceilingY-30;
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
				knockBack(2,p);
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
			if (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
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
			if (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
				state[p]=39;
			break;
		// Up to frame 70 the actor is held at groundY-30. Frame 71 sits 24 below ceilingY and
		// frames 72..76 at ceilingY. At 77 it joins lane 2 and steps 5 px toward its facing.
		case 38:
			frame[p]=frame[p]+1;
			posY[p]=groundY-30;
			if (frame[p]==71)
			{
				posY[p]=ceilingY+24;
				break;
			}
			if (frame[p]>71&&frame[p]<77)
			{
				posY[p]=ceilingY;
				break;
			}
			if (frame[p]==77)
			{
				state[p]=0;
				lane[p]=2;
				posY[p]=ceilingY;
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
			if (posY[p]>groundY-30&&getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==2)
			{
				state[p]=0;
				frame[p]=77;
				posY[p]=groundY-30;
				break;
			}
			if (posY[p]>groundY-15&&getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1)
			{
				state[p]=6;
				frame[p]=76;
				stateTimer[p]=0;
				posY[p]=groundY-15;
				break;
			}
			if (posY[p]>groundY&&getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==0)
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
					posY[p]=ceilingY-30;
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
			if (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==2&&posY[p]>groundY-30)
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
			if (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==1&&posY[p]>groundY-15)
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
			if ((getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==0||getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==3)&&posY[p]>groundY)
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
			drawEffect(posX[p]-spriteOffsets[10+cycleIndex[p]][0],posY[p]-spriteOffsets[10+cycleIndex[p]][1],sprites[10+cycleIndex[p]],facing[p]);
			// Same post-increment rule as state 28: from 0, the actor is resolved on the 12th
			// tick.
			if(stateTimer[p]++>10)
			{
				// For behaviorType above 3, randomInt(0,5000) below 5 may drop item 39 on an empty
				// collision cell.
				if(randomInt(0,5000)<5&&behaviorType[p]>3)
					if(getCell(collisionMap[lane[p]],(scrollOffset+(posX[p]/16)))==0)
					{
						setCell(collisionMap[lane[p]],(scrollOffset+(posX[p]/16)),39);
						cameraY=2;
						for(scanIndex=0; scanIndex<columnCount2; scanIndex=scanIndex+1)
							if(getCell(tileMap[2],(scrollOffset+scanIndex))==0)
								cameraY=1;
						if(cameraY==1)
							refreshSceneWithGaps();
						else refreshScene();
					}
				// Post-decrement compares the old value. A bonusTimer of 1 allows one more
				// respawn, and the counter keeps dropping below zero on later defeats.
				if (bonusTimer--> 0)
				{
					if (lane[0]==1)
					{
						// The loop sets cursor to 99 and its own step lifts it to 100, which ends
						// the scan. So cursor is 100 only when a visible column of slot 0's lane
						// holds cell 3. Otherwise it is reset to that lane, 1 or 2, and used as
						// the respawn lane.
						for (cursor=0; cursor<(columnCount2+1); cursor=cursor+1)
							if (getCell(tileMap[1],(scrollOffset+cursor))==3)
								cursor=99;
						if (cursor!=100)
							cursor=1;
					} else
					{
						for (cursor=0; cursor<(columnCount2+1); cursor=cursor+1)
							if (getCell(tileMap[2],(scrollOffset+cursor))==3)
								cursor=99;
						if (cursor!=100)
							cursor=2;
					}
					// The actor is respawned as a tougher type: behaviorType 1 becomes 2, and in
					// lane 2 any type below 3 becomes 3. With cursor 100 it is removed instead.
					if (cursor!=100)
					{
						if (behaviorType[p]==1)
							behaviorType[p]=2;
						if (cursor==2&&behaviorType[p]<3)
							behaviorType[p]=3;
						// Java pairs the else with the nearer if. So the spawn past the right edge
						// (screenWidth+10) is tried only when posX is right of centerX and the
						// lane 1 column at scrollOffset holds 2.
						if (posX[p]>(centerX))
							if (getCell(tileMap[1],(scrollOffset))!=2)
								respawnEnemy(p,-10,behaviorType[p],cursor);
							else if (getCell(tileMap[1],(scrollOffset+(columnCount2)))!=2)
								respawnEnemy(p,screenWidth+10,behaviorType[p],cursor);
					} else
					{
						health[p]=0;
						removeDefeatedActor();
					}
				} else
				{
					health[p]=0;
					removeDefeatedActor();
				}
				flagA=flagA+1;
				// Each defeat raises alert by 1, 2 or 3 as behaviorType falls below 3, below 6, or
				// higher.
				if (behaviorType[p]<3)
					alertLevel=alertLevel+1;
				else if (behaviorType[p]<6)
					alertLevel=alertLevel+2;
				else alertLevel=alertLevel+3;
				if (alertLevel>30)
					alertLevel=30;
				if (alertLevel>29)
					barColor=6299744;
				else if (alertLevel>19)
					barColor=9445472;
				else if (alertLevel>9)
					barColor=6336096;
				else barColor=12632256;
			}
			break;
		// Frames stop at 94. After tick 14, prevGameState is set to 16.
		case 45:
			stateTimer[p]=stateTimer[p]+1;
			frame[p]=frame[p]+1;
			if (frame[p]>94)
				frame[p]=94;
			if (stateTimer[p]>14)
			{
				state[p]=0;
				prevGameState=16;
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
				if (posX[p]<10||getCell(tileMap[lane[p]],(scrollOffset+((posX[p]+5)/16)))==2||getCell(tileMap[lane[p]],(scrollOffset+((posX[p]+5)/16)))==3)
				{
					if (getCell(tileMap[lane[p]],(scrollOffset+((posX[p]+5)/16)))==2||getCell(tileMap[lane[p]],(scrollOffset+((posX[p]+5)/16)))==3)
						posX[p]=posX[p]+20;
					else posX[p]=5;
					frame[p]=105;
					stateTimer[p]=0;
					state[p]=35;
					if (soundEnabled)
						onMusicLoop(1);
				}
				break;
			}
			posX[p]=posX[p]+15;
			if (posX[p]>screenWidth-10||getCell(tileMap[lane[p]],(scrollOffset+((posX[p]-5)/16)))==2||getCell(tileMap[lane[p]],(scrollOffset+((posX[p]-5)/16)))==3)
			{
				if (getCell(tileMap[lane[p]],(scrollOffset+((posX[p]-5)/16)))==2||getCell(tileMap[lane[p]],(scrollOffset+((posX[p]-5)/16)))==3)
					posX[p]=posX[p]-20;
				else posX[p]=screenWidth-5;
				frame[p]=105;
				stateTimer[p]=0;
				state[p]=35;
				if (soundEnabled)
					onMusicLoop(1);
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
			frame[p]=gameData.frameData[71+stateTimer[p]];
			posY[p]=posY[p]+gameData.frameData[78+stateTimer[p]];
			if (stateTimer[p]>3)
				if (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16)))==4)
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
			} else moveForward(10,p);
			if (stateTimer[p]>2)
			switch(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
        	{
        	case 0:
                if(lane[p]==1)
                    posY[p]=groundY;
                else posY[p]=ceilingY;
                break;
        	case 1:
                if(lane[p]==1)
                    posY[p]=groundY-15;
                if(lane[p]==2)
                    posY[p]=ceilingY-15;
                break;
        	case 2:
                if(lane[p]==1)
                    posY[p]=groundY-30;
                if(lane[p]==2)
                    posY[p]=ceilingY-30;
                break;
            }
			break;
		// Health is floored at 2 every tick, so this state can never start the dying sequence.
		case 49:
			stateTimer[p]=stateTimer[p]+1;
			if (stateTimer[p]<9)
				posY[p]=posY[p]+gameData.frameData[106+stateTimer[p]];
			if (stateTimer[p]<4)
				frame[p]=122;
			else frame[p]=123;
			if (stateTimer[p]>15)
			{
				frame[p]=124;
				stateTimer[p]=0;
				state[p]=37;
				switch (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
				{
				case 0:
					if(lane[p]==1)
						posY[p]=groundY;
					else posY[p]=ceilingY;
					break;
				case 1:
					if(lane[p]==1)
						posY[p]=groundY-15;
					if(lane[p]==2)
						posY[p]=ceilingY-15;
					break;
				case 2:
					if(lane[p]==1)
						posY[p]=groundY-30;
					if(lane[p]==2)
						posY[p]=ceilingY-30;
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
				switch (getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
				{
				case 0:
        			if(lane[p]==1)
        				posY[p]=groundY;
						else posY[p]=ceilingY;
        			break;
        		case 1:
        			if(lane[p]==1)
        				posY[p]=groundY-15;
						if(lane[p]==2)
							posY[p]=ceilingY-15;
        			break;
        		case 2:
        			if(lane[p]==1)
						posY[p]=groundY-30;
						if(lane[p]==2)
							posY[p]=ceilingY-30;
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
	            	if (soundEnabled)
	            		onMusicLoop(1);
	            }
	        }
			break;
		// This state lasts a single tick and always ends in state 36.
		case 52:
			frame[p]=59;
			knockBack(2,p);
			switch(getCell(tileMap[lane[p]],(scrollOffset+(posX[p]/16))))
			{
			case 0:
		    	if(lane[p]==1)
		    		posY[p]=groundY;
			    else posY[p]=ceilingY;
			    break;
			case 1:
		    	if(lane[p]==1)
		    		posY[p]=groundY-15;
			    if(lane[p]==2)
			    	posY[p]=ceilingY-15;
			    break;
			case 2:
			    if(lane[p]==1)
			    	posY[p]=groundY-30;
			    if(lane[p]==2)
			    	posY[p]=ceilingY-30;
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
	// comboCount2 stays at 0 until set elsewhere; once positive it rises on every actor update.
	if (comboCount2>0)
		comboCount2=comboCount2+1;
}


}
