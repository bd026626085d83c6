import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas
    implements Runnable, PlayerListener
{

    /**
     * These fields are static, so every instance shares them.
     */
    private static int screenWidth;
    private static int screenHeight;
    private Image images[] = new Image[17];
    private Image effectImages2[] = new Image[25];
    private Image spriteImages[] = new Image[40];
    private Sprite sprites[] = new Sprite[17];
    /**
     * Per-sprite x and y anchor offsets, subtracted from the position before drawing.
     */
    private static byte spriteOffsets[][] = new byte[17][2];
    /**
     * Rows are indexed by lane (1 and 2 here), and columns are read at scrollOffset plus posX/16.
     */
    private static byte tileMap[][] = new byte[25][194];
    public AnimationFrames gameData;
    private Graphics graphics;
    public static final Font font;
    private static int mapId;
    private static int gameState;
    private static boolean soundEnabled;
    /**
     * Per-slot arrays: slot 0 is the player and slots 1 to 4 are the others.
     */
    private static int posX[] = new int[5];
    private static int posY[] = new int[5];
    private static int facing[] = new int[5];
    private static int frame[] = new int[5];
    private static int health[] = new int[5];
    private static int state[] = new int[5];
    private static int stateTimer[] = new int[5];
    private static int comboCount[] = new int[5];
    private static int blinkTimer2[] = new int[5];
    private static int lane[] = new int[5];
    private static int damage[] = new int[5];
    private static int bonusCount;
    private static int cycleIndex[] = new int[5];
    private static int healthBarColor;
    private static int itemCount;
    private static int gameMode;
    private static int bufY;
    private static int behaviorType[] = new int[5];
    private static int scrollOffset;
    private static int columnCount;
    private static int cameraY;
    private static int menuSelection;
    private static int defaultFrame;
    private static int blinkTimer;
    private static int scanX;
    private static int hitCount;
    private static int columnIndex2;
    private static int collisionFlag;
    private static int scanIndex;
    private static int groundY;
    private static int ceilingY;
    private static int columnCount2;

    // Advances the player (slot 0) by one tick of its state machine.
    private void updateState()
    {
        switch(state[0])
        {
        case 0: // '\0'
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

        case 1: // '\001'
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
            // For code 0, any lane other than 1 takes ceilingY. Codes 1 and 2 only adjust lanes
            // that are exactly 1 or 2. With groundY 150, codes 0, 1 and 2 give y 150, 135 and 120.
            case 0: // '\0'
                if(lane[0] == 1)
                    posY[0] = groundY;
                else
                    posY[0] = ceilingY;
                break;

            case 1: // '\001'
                if(lane[0] == 1)
                    posY[0] = groundY - 15;
                if(lane[0] == 2)
                    posY[0] = ceilingY - 15;
                break;

            case 4: // '\004'
                state[0] = 39;
                break;
            }
            if(health[0] < 2)
            {
                stateTimer[0] = 0;
                state[0] = 35;
            }
            break;

        case 2: // '\002'
            if(frame[0] > 6)
                frame[0] = 4;
            else
                frame[0]++;
            moveForward(6);
            switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
            {
            case 0: // '\0'
                if(lane[0] == 1)
                    posY[0] = groundY;
                else
                    posY[0] = ceilingY;
                break;

            case 1: // '\001'
                if(lane[0] == 1)
                    posY[0] = groundY - 15;
                if(lane[0] == 2)
                    posY[0] = ceilingY - 15;
                break;

            case 4: // '\004'
                state[0] = 39;
                break;
            }
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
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
                if(lane[0] == 2 && (posY[0] > ceilingY - 30 || stateTimer[0] > 6))
                    posY[0] = ceilingY - 30;
            } else
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 1)
            {
                if(lane[0] == 1 && (posY[0] > groundY - 15 || stateTimer[0] > 6))
                    posY[0] = groundY - 15;
                if(lane[0] == 2 && (posY[0] > ceilingY - 15 || stateTimer[0] > 6))
                    posY[0] = ceilingY - 15;
            } else
            if(stateTimer[0] > 6)
                if(lane[0] == 1)
                    posY[0] = groundY;
                else
                    posY[0] = ceilingY;
            if(stateTimer[0] == 9)
                state[0] = stateTimer[0] = 0;
            if(frame[0] == 10 && byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 4)
                state[0] = 39;
            // Ledge grab. The player must still be in lane 1 and within 15 pixels below ceilingY,
            // the upper-lane tile under the player must be 4, and the next upper-lane column in
            // the facing direction must be 0.
            if(posY[0] < ceilingY + 15 && lane[0] == 1 && byteAt(tileMap[2], scrollOffset + posX[0] / 16) == 4)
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
                            posY[0] = ceilingY + 24;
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
                            posY[0] = ceilingY + 24;
                            stateTimer[0] = 0;
                            break;
                        }

                }
            }
            break;

        case 6: // '\006'
            stateTimer[0]++;
            frame[0] = 76;
            // Landing lasts 3 ticks and then idles on frame 77.
            if(stateTimer[0] > 2)
            {
                state[0] = 0;
                frame[0] = 77;
            }
            break;

        case 7: // '\007'
            // States 7 to 11 advance the frame by one per tick and end on a fixed frame: 13, 18,
            // 20, 24 or 28. The entry frame must be below that end frame.
            if(frame[0] == 13)
            {
                state[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0: // '\0'
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = ceilingY;
                    break;

                case 1: // '\001'
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 15;
                    break;

                case 2: // '\002'
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 30;
                    break;
                }
            } else
            {
                frame[0]++;
            }
            break;

        case 8: // '\b'
            if(frame[0] == 18)
            {
                state[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0: // '\0'
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = ceilingY;
                    break;

                case 1: // '\001'
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 15;
                    break;

                case 2: // '\002'
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 30;
                    break;

                case 4: // '\004'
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

        case 9: // '\t'
            if(frame[0] == 20)
            {
                state[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0: // '\0'
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = ceilingY;
                    break;

                case 1: // '\001'
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 15;
                    break;

                case 2: // '\002'
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 30;
                    break;
                }
            } else
            {
                frame[0]++;
            }
            break;

        case 10: // '\n'
            if(frame[0] == 24)
            {
                state[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0: // '\0'
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = ceilingY;
                    break;

                case 1: // '\001'
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 15;
                    break;

                case 2: // '\002'
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 30;
                    break;
                }
            } else
            {
                frame[0]++;
            }
            break;

        case 11: // '\013'
            if(frame[0] == 28)
            {
                state[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0: // '\0'
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = ceilingY;
                    break;

                case 1: // '\001'
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 15;
                    break;

                case 2: // '\002'
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 30;
                    break;

                case 4: // '\004'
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

        case 12: // '\f'
            // Frames come from frameTable[18..24], moving 8 pixels per tick until the counter
            // passes 6.
            frame[0] = gameData.frameTable[stateTimer[0] + 18];
            stateTimer[0]++;
            if(stateTimer[0] > 6)
            {
                state[0] = stateTimer[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0: // '\0'
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = ceilingY;
                    break;

                case 1: // '\001'
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 15;
                    break;

                case 2: // '\002'
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 30;
                    break;
                }
            } else
            {
                moveForward(8);
            }
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 4)
                state[0] = 39;
            break;

        case 13: // '\r'
            stateTimer[0]++;
            frame[0]++;
            // The push distance follows damage: 3, 4 and 5 give 2, 4 and 8 pixels, and any other
            // value does not move the player.
            if(damage[0] == 3)
                moveForward(2);
            else
            if(damage[0] == 4)
                moveForward(4);
            else
            if(damage[0] == 5)
                moveForward(8);
            if(stateTimer[0] > 2)
            {
                state[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0: // '\0'
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = ceilingY;
                    break;

                case 1: // '\001'
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 15;
                    break;

                case 2: // '\002'
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 30;
                    break;

                case 4: // '\004'
                    state[0] = 39;
                    break;
                }
            }
            break;

        case 15: // '\017'
        case 16: // '\020'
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
                    posY[0] = ceilingY;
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
                    posY[0] = ceilingY - 30;
            } else
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 1 && stateTimer[0] > 5)
            {
                if(lane[0] == 1)
                    posY[0] = groundY - 15;
                if(lane[0] == 2)
                    posY[0] = ceilingY - 15;
            }
            break;

        case 17: // '\021'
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

        case 18: // '\022'
            // A live slot in the same lane, within 20 pixels and ahead in the facing direction,
            // stops the dash and sends the player to state 23.
            for(columnIndex2 = 1; columnIndex2 < 5; columnIndex2++)
                if(health[columnIndex2] > 1 && lane[0] == lane[columnIndex2] && isWithin(posX[columnIndex2], posX[0], 20))
                    if(facing[0] == 0 && posX[0] < posX[columnIndex2] || facing[0] == 1 && posX[0] > posX[columnIndex2])
                        state[0] = 23;

            // The dash moves 18 pixels per tick. Passing the right margin sets gameState to mapId,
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
                        gameState = mapId;
                        switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                        {
                        case 0: // '\0'
                            if(lane[0] == 1)
                                posY[0] = groundY;
                            else
                                posY[0] = ceilingY;
                            break;

                        case 1: // '\001'
                            if(lane[0] == 1)
                                posY[0] = groundY - 15;
                            if(lane[0] == 2)
                                posY[0] = ceilingY - 15;
                            break;

                        case 2: // '\002'
                            if(lane[0] == 1)
                                posY[0] = groundY - 30;
                            if(lane[0] == 2)
                                posY[0] = ceilingY - 30;
                            break;

                        case 4: // '\004'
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
                        case 0: // '\0'
                            if(lane[0] == 1)
                                posY[0] = groundY;
                            else
                                posY[0] = ceilingY;
                            break;

                        case 1: // '\001'
                            if(lane[0] == 1)
                                posY[0] = groundY - 15;
                            if(lane[0] == 2)
                                posY[0] = ceilingY - 15;
                            break;

                        case 2: // '\002'
                            if(lane[0] == 1)
                                posY[0] = groundY - 30;
                            if(lane[0] == 2)
                                posY[0] = ceilingY - 30;
                            break;

                        case 4: // '\004'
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

        case 19: // '\023'
            frame[0]++;
            // State 19 runs to frame 130 and then hands frame 131 to state 20, which returns to
            // frame 0 after 133.
            if(frame[0] > 130)
            {
                frame[0] = 131;
                state[0] = 20;
            }
            break;

        case 20: // '\024'
            frame[0]++;
            if(frame[0] > 133)
                state[0] = frame[0] = 0;
            break;

        case 21: // '\025'
            stateTimer[0]++;
            switch(stateTimer[0])
            {
            // Facing flips on ticks 1 and 4, so the net facing is unchanged.
            case 1: // '\001'
                if(facing[0] == 0)
                    facing[0] = 1;
                else
                    facing[0] = 0;
                frame[0] = 28;
                break;

            case 2: // '\002'
                frame[0] = 23;
                break;

            case 3: // '\003'
                frame[0] = 134;
                break;

            case 4: // '\004'
                if(facing[0] == 0)
                    facing[0] = 1;
                else
                    facing[0] = 0;
                state[0] = frame[0] = 0;
                break;
            }
            break;

        case 22: // '\026'
            stateTimer[0]++;
            frame[0] = gameData.frameTable[114 + stateTimer[0]];
            if(stateTimer[0] == 2)
            {
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0: // '\0'
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = ceilingY;
                    break;

                case 1: // '\001'
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 15;
                    break;

                case 2: // '\002'
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 30;
                    break;

                case 4: // '\004'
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

        case 23: // '\027'
            stateTimer[0]++;
            // Frames come from frameTable[86..96] and steps from [96..106]. Tick 10 lands the
            // player, and tick 11 returns to idle frame 70 with gameState set to mapId.
            frame[0] = gameData.frameTable[85 + stateTimer[0]];
            posY[0] += gameData.frameTable[95 + stateTimer[0]];
            if(stateTimer[0] == 10)
            {
                frame[0] = 104;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0: // '\0'
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = ceilingY;
                    break;

                case 1: // '\001'
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 15;
                    break;

                case 2: // '\002'
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 30;
                    break;

                case 4: // '\004'
                    state[0] = 39;
                    break;
                }
            }
            if(stateTimer[0] > 10)
            {
                state[0] = 0;
                frame[0] = 70;
                gameState = mapId;
            }
            break;

        case 24: // '\030'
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
                    posY[0] = ceilingY;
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
                    posY[0] = ceilingY - 30;
            } else
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 1 && stateTimer[0] > 5)
            {
                if(lane[0] == 1)
                    posY[0] = groundY - 15;
                if(lane[0] == 2)
                    posY[0] = ceilingY - 15;
            }
            break;

        case 25: // '\031'
            stateTimer[0]++;
            switch(stateTimer[0])
            {
            case 1: // '\001'
                frame[0] = 140;
                break;

            case 2: // '\002'
                frame[0] = 141;
                break;

            case 3: // '\003'
                frame[0] = 102;
                state[0] = 41;
                // Entering state 41 with the counter at 10 shows only its last two entries,
                // frameTable[70] and [71].
                stateTimer[0] = 10;
                break;
            }
            break;

        case 26: // '\032'
            stateTimer[0]++;
            switch(stateTimer[0])
            {
            case 1: // '\001'
                frame[0] = 100;
                break;

            case 2: // '\002'
                frame[0] = 140;
                break;

            case 3: // '\003'
                // Facing flips on ticks 3 and 4 cancel out.
                if(facing[0] == 0)
                    facing[0] = 1;
                else
                    facing[0] = 0;
                frame[0] = 142;
                break;

            case 4: // '\004'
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

        case 27: // '\033'
            stateTimer[0]++;
            // Frame 153 is shown for ticks 1 to 3 and 154 afterwards. The effect fires on tick 10.
            if(stateTimer[0] < 4)
                frame[0] = 153;
            else
                frame[0] = 154;
            if(stateTimer[0] > 9)
            {
                state[0] = 0;
                gameState = mapId;
                if(soundEnabled)
                    onMusicLoop(1);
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

        case 30: // '\036'
            stateTimer[0]++;
            if(stateTimer[0] > 1)
            {
                state[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0: // '\0'
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = ceilingY;
                    break;

                case 1: // '\001'
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 15;
                    break;

                case 2: // '\002'
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 30;
                    break;

                case 4: // '\004'
                    state[0] = 39;
                    break;
                }
            }
            // The frame is set after the exit check, so the exit tick still shows the hit frame
            // and is still pushed back 1 pixel.
            frame[0] = 29;
            moveBack(1);
            break;

        case 31: // '\037'
            stateTimer[0]++;
            if(stateTimer[0] > 2)
            {
                state[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0: // '\0'
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = ceilingY;
                    break;

                case 1: // '\001'
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 15;
                    break;

                case 2: // '\002'
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 30;
                    break;

                case 4: // '\004'
                    state[0] = 39;
                    break;
                }
            }
            frame[0] = 33;
            moveBack(1);
            break;

        case 32: // ' '
            stateTimer[0]++;
            if(stateTimer[0] > 5)
            {
                state[0] = stateTimer[0] = 0;
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0: // '\0'
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = ceilingY;
                    break;

                case 1: // '\001'
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 15;
                    break;

                case 2: // '\002'
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 30;
                    break;

                case 4: // '\004'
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

        case 33: // '!'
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
                case 0: // '\0'
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = ceilingY;
                    break;

                case 1: // '\001'
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 15;
                    break;

                case 2: // '\002'
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 30;
                    break;
                }
                // Health below 2 after landing turns recovery into death state 44.
                if(health[0] < 2)
                {
                    state[0] = 44;
                    stateTimer[0] = 0;
                    if(soundEnabled)
                        onMusicLoop(1);
                }
            } else
            {
                moveBack(8);
            }
            // A snap to floor height happens only on frames 35 or 0, or over a 1 tile.
            if(frame[0] == 35 || frame[0] == 0 || byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 1)
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0: // '\0'
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = ceilingY;
                    break;

                case 1: // '\001'
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 15;
                    break;

                case 2: // '\002'
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 30;
                    break;
                }
            break;

        case 34: // '"'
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
                        posY[0] = ceilingY - 30;
                } else
                if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 1)
                {
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 15;
                } else
                if(lane[0] == 1)
                    posY[0] = groundY;
                else
                    posY[0] = ceilingY;
                if(health[0] < 2)
                {
                    state[0] = 44;
                    stateTimer[0] = 0;
                    // Unlike state 33, a death here also flips facing.
                    if(facing[0] == 1)
                        facing[0] = 0;
                    else
                        facing[0] = 1;
                    if(soundEnabled)
                        onMusicLoop(1);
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
                        posY[0] = ceilingY - 30;
                } else
                if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 1)
                {
                    if(lane[0] == 1 && posY[0] > groundY - 15)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2 && posY[0] > ceilingY - 15)
                        posY[0] = ceilingY - 15;
                } else
                if(lane[0] == 1)
                    posY[0] = groundY;
                else
                    posY[0] = ceilingY;
            break;

        case 35: // '#'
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
                case 0: // '\0'
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = ceilingY;
                    break;

                case 1: // '\001'
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 15;
                    break;

                case 2: // '\002'
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 30;
                    break;

                case 4: // '\004'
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
                    if(soundEnabled)
                        onMusicLoop(1);
                }
            } else
            {
                moveBack(2);
            }
            break;

        case 36: // '$'
            stateTimer[0]++;
            // Frames 55 to 58 over 4 ticks. Tile 4 under the player overrides the return to idle.
            frame[0] = 54 + stateTimer[0];
            if(stateTimer[0] > 3)
                state[0] = stateTimer[0] = 0;
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 4)
                state[0] = 39;
            break;

        case 37: // '%'
            stateTimer[0]++;
            // Frames 43 to 49 over 7 ticks.
            frame[0] = 42 + stateTimer[0];
            if(stateTimer[0] > 6)
                state[0] = stateTimer[0] = 0;
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 4)
                state[0] = 39;
            break;

        case 38: // '&'
            frame[0]++;
            // The base y is reset to groundY-30 every tick and then overridden by frame. Frame 71
            // sits at ceilingY+24 and frames 72 to 76 at ceilingY. At frame 77 the climb finishes
            // in lane 2, shifted 5 pixels toward facing.
            posY[0] = groundY - 30;
            if(frame[0] == 71)
                posY[0] = ceilingY + 24;
            else
            if(frame[0] > 71 && frame[0] < 77)
                posY[0] = ceilingY;
            else
            if(frame[0] == 77)
            {
                state[0] = 0;
                lane[0] = 2;
                posY[0] = ceilingY;
                if(facing[0] == 0)
                    posX[0] += 5;
                else
                    posX[0] -= 5;
            }
            break;

        case 39: // '\''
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
            // While the player is between 20 and 40 pixels below ceilingY, the same ledge grab as
            // in the jump states is possible.
            if(posY[0] > ceilingY + 20 && posY[0] < ceilingY + 40)
                if(facing[0] == 0 && byteAt(tileMap[2], scrollOffset + posX[0] / 16 + 1) == 0)
                {
                    for(scanX = 0; scanX < screenWidth; scanX += 16)
                        if(posX[0] < scanX)
                        {
                            posX[0] = scanX - 2;
                            state[0] = 41;
                            frame[0] = 71;
                            posY[0] = ceilingY + 24;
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
                            posY[0] = ceilingY + 24;
                            stateTimer[0] = 0;
                            break;
                        }

                }
            break;

        case 40: // '('
            frame[0]++;
            // Climb within the current lane. Frames 71 to 76 sit 30 pixels above the lane base,
            // with frame 71 another 24 pixels lower, and frame 77 finishes with a 5-pixel shift.
            if(frame[0] > 70 && frame[0] < 77)
            {
                if(lane[0] == 1)
                    posY[0] = groundY - 30;
                else
                if(lane[0] == 2)
                    posY[0] = ceilingY - 30;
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

        case 41: // ')'
            lane[0] = 1;
            posY[0] = ceilingY + 24;
            // The counter stops at 12, so the hang reads frameTable[60..71] and then holds entry
            // 71 until another state takes over.
            if(stateTimer[0] < 12)
                stateTimer[0]++;
            frame[0] = gameData.frameTable[stateTimer[0] + 59];
            break;

        case 42: // '*'
            // Lane-aware fall used on respawn. Tile 3 counts as plain floor here, and tile 4 in
            // lane 2 passes the fall on to state 39.
            posY[0] += 18;
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 2 && (posY[0] > groundY - 30 && lane[0] == 1 || posY[0] > ceilingY - 30 && lane[0] == 2))
            {
                state[0] = 0;
                frame[0] = 77;
                if(lane[0] == 1)
                    posY[0] = groundY - 30;
                if(lane[0] == 2)
                    posY[0] = ceilingY - 30;
            } else
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 1 && (posY[0] > groundY - 15 && lane[0] == 1 || posY[0] > ceilingY - 15 && lane[0] == 2))
            {
                state[0] = 6;
                frame[0] = 76;
                stateTimer[0] = 0;
                if(lane[0] == 1)
                    posY[0] = groundY - 15;
                if(lane[0] == 2)
                    posY[0] = ceilingY - 15;
            } else
            if((byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 0 || byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 3) && (posY[0] > groundY && lane[0] == 1 || posY[0] > ceilingY && lane[0] == 2))
            {
                state[0] = 6;
                frame[0] = 76;
                stateTimer[0] = 0;
                if(lane[0] == 1)
                    posY[0] = groundY;
                else
                    posY[0] = ceilingY;
            } else
            if(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16) == 4 && lane[0] == 2 && posY[0] > ceilingY)
                state[0] = 39;
            break;

        case 43: // '+'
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
                    if(soundEnabled)
                        onMusicLoop(1);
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
                    if(soundEnabled)
                        onMusicLoop(1);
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
                    if(soundEnabled)
                        onMusicLoop(1);
                }
            }
            break;

        case 44: // ','
            frame[0] = 37;
            stateTimer[0]++;
            cycleIndex[0]++;
            if(cycleIndex[0] > 3)
                cycleIndex[0] = 0;
            // Sprites 10 to 13 are drawn in rotation during the update itself, each shifted by its
            // own spriteOffsets entry.
            drawSprite(posX[0] - spriteOffsets[10 + cycleIndex[0]][0], posY[0] - spriteOffsets[10 + cycleIndex[0]][1], sprites[10 + cycleIndex[0]], facing[0]);
            // Death resolves on tick 15. One from itemCount is taken and clamped at 0, the map is
            // redrawn, and then the game either ends or respawns.
            if(stateTimer[0] == 15)
            {
                itemCount--;
                if(itemCount < 0)
                    itemCount = 0;
                columnCount = 2;
                // Any 0 in the first columnCount2 columns of row 2 selects drawMap; otherwise
                // drawScene runs.
                for(scanIndex = 0; scanIndex < columnCount2; scanIndex++)
                    if(byteAt(tileMap[2], scrollOffset + scanIndex) == 0)
                        columnCount = 1;

                if(columnCount == 1)
                    drawMap();
                else
                    drawScene();
                // gameMode 2 never ends the game here, whatever itemCount is.
                if(itemCount <= 0 && gameMode != 2)
                {
                    health[0] = 0;
                    collisionFlag = 0;
                    hitCount = 0;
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

        case 45: // '-'
            stateTimer[0]++;
            frame[0]++;
            // The frame climbs to 94 and holds there. After 15 ticks gameState is set to mapId.
            if(frame[0] > 94)
                frame[0] = 94;
            if(stateTimer[0] > 14)
            {
                state[0] = 0;
                gameState = mapId;
            }
            break;

        case 46: // '.'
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
                if(soundEnabled)
                    onMusicLoop(1);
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
                if(soundEnabled)
                    onMusicLoop(1);
            }
            break;

        case 49: // '1'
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
                case 0: // '\0'
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = ceilingY;
                    break;

                case 1: // '\001'
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 15;
                    break;

                case 2: // '\002'
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 30;
                    break;
                }
            }
            // While in state 49, health is held at 2 or more, so this state cannot lead to death.
            // State 50 checks for death when it ends.
            if(health[0] < 2)
                health[0] = 2;
            break;

        case 50: // '2'
            stateTimer[0]++;
            if(stateTimer[0] == 1)
            {
                switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
                {
                case 0: // '\0'
                    if(lane[0] == 1)
                        posY[0] = groundY;
                    else
                        posY[0] = ceilingY;
                    break;

                case 1: // '\001'
                    if(lane[0] == 1)
                        posY[0] = groundY - 15;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 15;
                    break;

                case 2: // '\002'
                    if(lane[0] == 1)
                        posY[0] = groundY - 30;
                    if(lane[0] == 2)
                        posY[0] = ceilingY - 30;
                    break;

                case 4: // '\004'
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
                if(soundEnabled)
                    onMusicLoop(1);
            }
            break;

        case 51: // '3'
            stateTimer[0]++;
            // Three ticks with no frame change.
            if(stateTimer[0] == 3)
                state[0] = 0;
            break;

        case 52: // '4'
            // One-tick state: it shows frame 59, pushes back 2 pixels, snaps to the floor, and
            // always continues as state 36.
            frame[0] = 59;
            moveBack(2);
            switch(byteAt(tileMap[lane[0]], scrollOffset + posX[0] / 16))
            {
            case 0: // '\0'
                if(lane[0] == 1)
                    posY[0] = groundY;
                else
                    posY[0] = ceilingY;
                break;

            case 1: // '\001'
                if(lane[0] == 1)
                    posY[0] = groundY - 15;
                if(lane[0] == 2)
                    posY[0] = ceilingY - 15;
                break;

            case 2: // '\002'
                if(lane[0] == 1)
                    posY[0] = groundY - 30;
                if(lane[0] == 2)
                    posY[0] = ceilingY - 30;
                break;

            case 4: // '\004'
                state[0] = 39;
                break;
            }
            stateTimer[0] = 0;
            state[0] = 36;
            break;

        case 53: // '5'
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
        if(blinkTimer2[0] > 1)
        {
            blinkTimer2[0]--;
            if(blinkTimer2[0] == 1)
                comboCount[0] = 0;
        }
    }

    static 
    {
        // System face, plain style, small size, by the MIDP Font constants.
        font = Font.getFont(0, 0, 8);
    }
}
