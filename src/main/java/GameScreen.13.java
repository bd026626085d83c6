import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    private static int screenWidth;
    private static int screenHeight;

    private Image img[] = new Image[17];
    private Image[] img_char = new Image[40];

    private Sprite[] sprChar = new Sprite[17];
    private Sprite iconHp;

    /**
     * These table sizes must match the entry ranges read in loadOffsets.
     */
    private static byte[][] offsetChars = new byte[17][2];
    private static byte[][] pXOffset = new byte[25][2];
    private static byte[][] offsetChar2 = new byte[40][2];
    private static byte[][] offsetStart = new byte[155][2];

    // map layers: 25 rows of 194 cells each
    private static byte[][] levels1 = new byte[25][194];
    private static byte[][] levels2 = new byte[25][194];

    private Graphics g;

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static int gameState;
    private static int stage;

    // per-unit state, index 0 is the player
    private static int[] posX = new int[5];
    private static int[] posY = new int[5];
    private static int[] facing = new int[5];
    private static int[] frame = new int[5];
    private static int[] health = new int[5];
    private static int[] state = new int[5];
    private static int[] stateTimer = new int[5];
    private static int[] ammo = new int[5];
    private static int[] comboCount = new int[5];
    private static int[] lane = new int[5];
    private static int[] damage = new int[5];
    private static int[] tintColor = new int[5];

    private static int alertLevel;
    private static int bonusCount;
    private static int healthBarColor;
    private static int barColor;
    private static int itemCount;
    private static int cheatLevel;
    // double tap detection for running
    private static int tapTimer;
    private static int tapWindow;
    private static int bonusCount2;
    private static int cheatFlag;
    private static int bonus;

    private static int[] behaviorType = new int[5];

    private static int scrollOffset;
    private static int actionCode;
    private static int blinkPhase;
    private static int menuSelection;

    // effect coords
    private static int[] entityX = new int[5];
    private static int[] entityY = new int[5];
    private static int[] effectFrames = new int[5];
    private static int[] effectType = new int[5];

    private static int frameCounter;
    private static int defaultFrame;
    private static int scanX;
    private static int frameTick;
    private static int cursor;

    /**
     * Filled by loadResources, with each array sized from its length field.
     */
    private byte[][] resourceData = new byte[155][];
    private int[] resourceSizes = new int[155];

    public long[] crcTable = new long[256];
    public int crcReady = 0;

    /**
     * Handle player keypresses and soft keys.
     */
    private void handleEvent(int event) {
        switch (event) {
            case -22:
                alertLevel = 30;
                break;
            case -21:
                // While gameState is 17 and defaultFrame is 15 this key is ignored; KEY_STAR
                // follows the same rule.
                if (gameState == 17 && defaultFrame == 15) {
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
                    if (byteAt(levels1[2], scrollOffset + posX[0] / 16) == 4
                            && byteAt(levels1[lane[0]], scrollOffset + posX[0] / 16) == 2 && state[0] < 3
                            && lane[0] == 1) {
                        if (facing[0] == 0 && byteAt(levels1[2], scrollOffset + posX[0] / 16 + 1) == 0) {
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
                        if (facing[0] == 1 && byteAt(levels1[2], scrollOffset + posX[0] / 16 - 1) == 0) {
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
                    if (byteAt(levels1[lane[0]], scrollOffset + posX[0] / 16 + 1) == 2
                            && byteAt(levels1[lane[0]], scrollOffset + posX[0] / 16) == 0 && state[0] < 3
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

                    if (byteAt(levels1[lane[0]], scrollOffset + posX[0] / 16 - 1) == 2
                            && byteAt(levels1[lane[0]], scrollOffset + posX[0] / 16) == 0 && state[0] < 3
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
                    if (byteAt(levels2[lane[0]], scrollOffset + posX[0] / 16) > 33) {
                        frame[0] = 135;
                        stateTimer[0] = 0;
                        state[0] = 51;

                        switch (byteAt(levels2[lane[0]], scrollOffset + posX[0] / 16)) {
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

                                blendCell(levels2[lane[0]], scrollOffset + posX[0] / 16, 0);
                                break;

                            case 35:
                                bonusCount = 10;

                                blendCell(levels2[lane[0]], scrollOffset + posX[0] / 16, 0);
                                break;

                            case 36:
                                alertLevel += 17;
                                health[0] += 50;

                                // alertLevel is capped at 30. The bar colour steps at above 29,
                                // above 19 and above 9, the same thresholds that KEY_NUM0 spends
                                // from.
                                if (alertLevel > 30) {
                                    alertLevel = 30;
                                }

                                if (health[0] > 90) {
                                    health[0] = 90;
                                }

                                if (health[0] < 30) {
                                    healthBarColor = 0x902060;
                                } else {
                                    healthBarColor = 0xff0000;
                                }

                                if (alertLevel > 29) {
                                    barColor = 0x602060;
                                } else if (alertLevel > 19) {
                                    barColor = 0x902060;
                                } else if (alertLevel > 9) {
                                    barColor = 0x60ae60;
                                } else {
                                    barColor = 0xc0c0c0;
                                }

                                blendCell(levels2[lane[0]], scrollOffset + posX[0] / 16, 0);
                                break;

                            case 37:
                                if (stage < 3) {
                                    alertLevel += 10;
                                } else if (stage < 6) {
                                    alertLevel += 15;
                                } else {
                                    alertLevel += 18;
                                }

                                if (alertLevel > 30) {
                                    alertLevel = 30;
                                }

                                if (alertLevel > 29) {
                                    barColor = 0x602060;
                                } else if (alertLevel > 19) {
                                    barColor = 0x902060;
                                } else if (alertLevel > 9) {
                                    barColor = 0x60ae60;
                                } else {
                                    barColor = 0xc0c0c0;
                                }

                                blendCell(levels2[lane[0]], scrollOffset + posX[0] / 16, 0);
                                break;

                            case 38:
                                health[0] = 90;
                                alertLevel = 30;
                                healthBarColor = 0xff0000;
                                barColor = 0x602060;
                                saveState();

                                blendCell(levels2[lane[0]], scrollOffset + posX[0] / 16, 0);

                                // Effect slot 4 shows the pickup effect 15 pixels above the
                                // player.
                                entityX[4] = posX[0];
                                entityY[4] = posY[0] - 15;
                                effectFrames[4] = 3;
                                effectType[4] = 0;
                                break;

                            case 39:
                                // itemCount rises by one here, but only up to 9.
                                if (itemCount < 9) {
                                    itemCount++;
                                }

                                blendCell(levels2[lane[0]], scrollOffset + posX[0] / 16, 0);
                                break;

                            default:
                                break;
                        }
                        break;
                    }
                    if (state[0] == 2 && byteAt(levels1[lane[0]], scrollOffset + posX[0] / 16) == 0) {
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
                    if (byteAt(levels1[lane[0]], scrollOffset + posX[0] / 16) > 0) {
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
                // 13. damage[0] keeps which of those states it came from.
                if (state[0] > 2 && state[0] < 6 && stateTimer[0] < 6) {
                    damage[0] = state[0];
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
                // blinkPhase counts POUND presses. KEY_NUM7 adds to bonusCount2 only when
                // blinkPhase is exactly 10, and resets blinkPhase otherwise.
                blinkPhase++;

                if (gameState == 11) {
                    menuSelection++;
                    // In gameState 11, menuSelection steps upward and wraps from 7 back to 3.
                    if (menuSelection > 7) {
                        menuSelection = 3;
                    }
                }

                // A bonusCount2 of 10 to 15 jumps straight to a fixed stage. Every POUND press
                // clears bonusCount2 afterwards.
                if (bonusCount2 == 10) {
                    stage = 9;
                    fillBackground();
                    cursor = 1;
                    gameState = 21;
                }
                if (bonusCount2 == 11) {
                    stage = 2;
                    fillBackground();
                    cursor = 1;
                    gameState = 21;
                }
                if (bonusCount2 == 12) {
                    stage = 10;
                    fillBackground();
                    cursor = 1;
                    gameState = 21;
                }
                if (bonusCount2 == 13) {
                    stage = 5;
                    fillBackground();
                    cursor = 1;
                    gameState = 21;
                }
                if (bonusCount2 == 14) {
                    stage = 11;
                    fillBackground();
                    cursor = 1;
                    gameState = 21;
                }
                if (bonusCount2 == 15) {
                    stage = 8;
                    fillBackground();
                    cursor = 1;
                    gameState = 21;
                }

                bonusCount2 = 0;
                break;

            case KEY_STAR:
                if (gameState == 17 && defaultFrame == 15) {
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
                // special move, paid with the alert level
                if (state[0] < 3 && alertLevel > 9) {
                    defaultFrame = gameState;
                    gameState = 17;
                    stateTimer[0] = 0;
                    if (alertLevel > 29) {
                        frame[0] = 153;
                        state[0] = 27;
                        alertLevel -= 30;
                    } else if (alertLevel > 19) {
                        frame[0] = 85;
                        state[0] = 45;
                        alertLevel -= 20;
                    } else if (alertLevel > 9) {
                        stateTimer[0] = 0;
                        frame[0] = 136;
                        state[0] = 18;
                        alertLevel -= 10;
                    }

                    if (alertLevel > 29) {
                        barColor = 0x602060;
                    } else if (alertLevel > 19) {
                        barColor = 0x902060;
                    } else if (alertLevel > 9) {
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
                if (blinkPhase == 10) {
                    bonusCount2++;
                    frameCounter++;
                    if (frameCounter > 4) {
                        frameCounter = 0;
                    }
                    break;
                }
                blinkPhase = 0;
                break;

            case KEY_NUM9:
                // bonusCount2 decides the outcome and is always cleared afterwards. With
                // bonusCount2 at 10, itemCount becomes 10, above the 9 that item pickups can
                // reach.
                cheatFlag = 0;
                if (bonusCount2 == 10) {
                    cheatFlag = 10;
                    itemCount = 10;
                    tintColor[0] = 0x602090;
                    bonus = 2;
                    cheatLevel = 2;
                    saveState();
                } else if (itemCount > 4 && bonusCount2 == 1) {
                    alertLevel = 20;
                } else if (itemCount > 4 && bonusCount2 == 2) {
                    alertLevel = 30;
                } else if (itemCount > 4) {
                    alertLevel = 10;
                }
                bonusCount2 = 0;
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
            InputStream is = getClass().getResourceAsStream(name + ".dat");
            is.read(buffer);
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
        int charIndex = 0;
        int xIndex = 0;
        int char2Index = 0;
        int startIndex = 0;
        int pos = 0;
        try {
            InputStream is = getClass().getResourceAsStream("data3.dat");
            is.read(buffer);
            // The entry ranges must match the table sizes: 0-16 fill 17 offsetChars, 17-41 fill 25
            // pXOffset, 42-81 fill 40 offsetChar2 and 82-236 fill 155 offsetStart. That is 237
            // entries, or 474 bytes of the 475 buffer.
            for (int entry = 0; entry < 237; entry++) {
                if (entry <= 16) {
                    offsetChars[charIndex][0] = buffer[pos++];
                    offsetChars[charIndex][1] = buffer[pos++];
                    charIndex++;
                } else if (entry <= 41) {
                    pXOffset[xIndex][0] = buffer[pos++];
                    pXOffset[xIndex][1] = buffer[pos++];
                    xIndex++;
                } else if (entry <= 81) {
                    offsetChar2[char2Index][0] = buffer[pos++];
                    offsetChar2[char2Index][1] = buffer[pos++];
                    char2Index++;
                } else if (entry <= 236) {
                    offsetStart[startIndex][0] = buffer[pos++];
                    offsetStart[startIndex][1] = buffer[pos++];
                    startIndex++;
                }
            }
            is.close();
        } catch (Exception e) {}
    }

    /**
     * Reads count entries of a packed file into the resource slots starting at firstIndex.
     * Each entry is a 5 digit length followed by its data; skipEntries entries are skipped first.
     */
    public void loadResources(String fileName, int firstIndex, int count, int skipEntries) {
        byte[] lengthBuffer = new byte[5];
        try {
            InputStream is = getClass().getResourceAsStream(fileName);
            for (int entry = 0; entry < skipEntries; entry++) {
                is.read(lengthBuffer);
                // The length field is five ASCII digits, so an entry holds at most 99999 bytes. A
                // field that is not a number throws, the catch below swallows it, and the
                // remaining slots stay unloaded.
                is.skip(Integer.parseInt(new String(lengthBuffer)));
            }
            int remaining = count;
            int index = firstIndex;
            // Slots firstIndex to firstIndex + count - 1 are written, so that range must stay
            // below 155.
            while (remaining > 0) {
                is.read(lengthBuffer);
                resourceSizes[index] = Integer.parseInt(new String(lengthBuffer));
                resourceData[index] = new byte[resourceSizes[index]];
                is.read(resourceData[index]);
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
        crcReady = 1;
    }

    public long updateCrc(long crc, byte[] data, int length) {
        long c = crc;
        // The table is built on first use, so callers do not have to call initCrcTable first.
        if (crcReady == 0) {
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
}
