import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas for the whole game; paint dispatches on gameState. Slot 0 of every per-actor array is the
 * player, and slots 1 to 4 are enemies.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    private static int screenWidth;
    private static int screenHeight;

    private Image[] images = new Image[17];
    private Image[] effectImages = new Image[3];
    private Image[] effectImages2 = new Image[25];
    private Image backgroundImage;



    public AnimationFrames gameData;

    /**
     * System face, plain style, small size.
     */
    public static final Font font = Font.getFont(0, 0, 8);

    private static int gameState;
    private static int difficulty;
    private static int[] posX = new int[5]; // player and enemies x position
    private static int[] posY = new int[5]; // player and enemies y position
    /**
     * Facing 0 looks toward larger x and facing 1 toward smaller x, as the facing tests in
     * applyHit assume.
     */
    private static int[] facing = new int[5]; // direction
    private static int[] frame = new int[5]; // current animation number
    /**
     * A health of 1 is the floor and marks an actor as down: applyHit clamps to 1 and skips
     * targets at 1 or below.
     */
    private static int[] health = new int[5];
    private static int[] state = new int[5];
    private static int[] stateTimer = new int[5];
    private static int[] ammo = new int[5];
    private static int[] comboCount = new int[5];
    private static int[] blinkTimer2 = new int[5];
    private static int[] lane = new int[5];
    private static int[] damage = new int[5];
    private static int[] animIndices = new int[5];
    private static int activeSlot; // last enemy slot hit by the player
    private static int[] cycleIndex = new int[5];
    private static int healthBarColor;
    private static int gameMode;
    private static int comboCount2;
    private static int colCount;
    private static int hitFlag;
    private static int levelIndex;
    private static int bonusCount2;
    private static int actionCode;
    private static int bonus;
    private static int bufY;
    private static int[] actionDelay = new int[5];
    private static int[] actionChoice = new int[5]; // enemy choice
    private static int[] behaviorType = new int[5]; // different enemy types
    private static int columnIndex2;
    private static int collisionFlag;
    private static int centerX;
    private static int centerY;
    private BitmapFont textRenderer;
    
    public MIDlet midlet;
    private boolean isMuted = false;

    private boolean backgroundDrawn = false;

    /**
     * Acts only within 5 px of the player, where it restarts the walk (state 1, frame 0) facing
     * the player.
     */
    private void moveTowardClose(int slot) {
        if (isWithin(posX[0], posX[slot], 5)) {
            if (posX[0] < posX[slot]) {
                facing[slot] = 1;
                state[slot] = 1;
                frame[slot] = 0;
            } else {
                facing[slot] = 0;
                state[slot] = 1;
                frame[slot] = 0;
            }
        }
    }

    /**
     * Within 25 px but outside a 15 px dead zone, restarts the walk toward the player; inside 15
     * px nothing changes. Example: player at 40 and enemy at 60 gives 40 + 15 < 60, so facing 1.
     */
    private void moveTowardMid(int slot) {
        if (isWithin(posX[0], posX[slot], 25)) {
            if (posX[0] + 15 < posX[slot]) {
                facing[slot] = 1;
                state[slot] = 1;
                frame[slot] = 0;
            } else if (posX[0] - 15 > posX[slot]) {
                facing[slot] = 0;
                state[slot] = 1;
                frame[slot] = 0;
            }
        }
    }

    /**
     * No distance cap, with a 20 px dead zone around the player. It is skipped while already
     * walking, so the walk frame is not reset to 0 on every decision.
     */
    private void moveTowardFar(int slot) {
        if (state[slot] != 1) {
            if (posX[0] + 20 < posX[slot]) {
                facing[slot] = 1;
                state[slot] = 1;
                frame[slot] = 0;
            } else if (posX[0] - 20 > posX[slot]) {
                facing[slot] = 0;
                state[slot] = 1;
                frame[slot] = 0;
            }
        }
    }

    /**
     * Retreat is state 2 from frame 4, with facing set as for an approach. Does nothing within 15
     * px of the player or while already retreating.
     */
    private void retreatFrom(int slot) {
        if (state[slot] != 2) {
            if (posX[0] + 15 < posX[slot]) {
                facing[slot] = 1;
                state[slot] = 2;
                frame[slot] = 4;
            } else if (posX[0] - 15 > posX[slot]) {
                facing[slot] = 0;
                state[slot] = 2;
                frame[slot] = 4;
            }
        }
    }

    /**
     * Within 35 px on the same row, if the player faces this enemy, state 23 starts from frame 3;
     * if the player faces away, the enemy walks toward it instead. When farther away or on another
     * row, it falls back to moveTowardFar.
     */
    private void attackOrChase(int slot) {
        if (isWithin(posX[0], posX[slot], 35) && posY[0] == posY[slot]) {
            if (state[slot] != 23) {
                if (posX[0] < posX[slot]) {
                    if (facing[0] == 0) {
                        facing[slot] = 1;
                        state[slot] = 23;
                        frame[slot] = 3;
                    } else {
                        facing[slot] = 1;
                        state[slot] = 1;
                        frame[slot] = 0;
                    }
                } else {
                    if (facing[0] == 1) {
                        facing[slot] = 0;
                        state[slot] = 23;
                        frame[slot] = 3;
                    } else {
                        facing[slot] = 0;
                        state[slot] = 1;
                        frame[slot] = 0;
                    }
                }
            }
        } else {
            moveTowardFar(slot);
        }
    }

    /**
     * Turns toward the player, sets the attack state and first frame, and zeroes actionDelay so
     * the next decision comes as soon as the state drops below 3. Up to 10 px of vertical offset
     * is allowed here.
     */
    private void strikeNear(int slot) {
        if (isWithin(posX[0], posX[slot], 25) && isWithin(posY[0], posY[slot], 10)) {
            if (posX[0] < posX[slot]) {
                facing[slot] = 1;
            } else {
                facing[slot] = 0;
            }
            state[slot] = 8;
            frame[slot] = 14;
            actionDelay[slot] = 0;
        }
    }

    /**
     * Same row within 20 px starts state 17 with its timer reset; otherwise the enemy retreats.
     * Frame and actionDelay are left as they are.
     */
    private void strikeFollow(int slot) {
        if (isWithin(posX[0], posX[slot], 20) && posY[0] == posY[slot]) {
            if (posX[0] < posX[slot]) {
                facing[slot] = 1;
            } else {
                facing[slot] = 0;
            }
            state[slot] = 17;
            stateTimer[slot] = 0;
        } else {
            retreatFrom(slot);
        }
    }

    private void strikeHeavy(int slot) {
        if (isWithin(posX[0], posX[slot], 20) && posY[0] == posY[slot]) {
            if (posX[0] < posX[slot]) {
                facing[slot] = 1;
            } else {
                facing[slot] = 0;
            }
            stateTimer[slot] = 0;
            frame[slot] = 94;
            state[slot] = 18;
        } else {
            retreatFrom(slot);
        }
    }

    /**
     * At 40 px this has the longest reach, and there is no fallback when the player is out of
     * range. actionDelay is not cleared.
     */
    private void castSpecial(int slot) {
        if (isWithin(posX[0], posX[slot], 40) && posY[0] == posY[slot]) {
            if (posX[0] < posX[slot]) {
                facing[slot] = 1;
            } else {
                facing[slot] = 0;
            }
            frame[slot] = 130;
            state[slot] = 20;
        }
    }

    private void castWide(int slot) {
        if (isWithin(posX[0], posX[slot], 40) && posY[0] == posY[slot]) {
            if (posX[0] < posX[slot]) {
                facing[slot] = 1;
            } else {
                facing[slot] = 0;
            }
            frame[slot] = 127;
            state[slot] = 19;
        }
    }

    private void jumpStrike(int slot) {
        if (isWithin(posX[0], posX[slot], 25) && isWithin(posY[0], posY[slot], 10)) {
            if (posX[0] < posX[slot]) {
                facing[slot] = 1;
            } else {
                facing[slot] = 0;
            }
            state[slot] = 10;
            frame[slot] = 21;
            actionDelay[slot] = 0;
        }
    }

    private void spinStrike(int slot) {
        if (isWithin(posX[0], posX[slot], 25) && isWithin(posY[0], posY[slot], 10)) {
            if (posX[0] < posX[slot]) {
                facing[slot] = 1;
            } else {
                facing[slot] = 0;
            }
            state[slot] = 9;
            frame[slot] = 18;
            actionDelay[slot] = 0;
        }
    }

    private void lungeStrike(int slot) {
        if (isWithin(posX[0], posX[slot], 25) && isWithin(posY[0], posY[slot], 10)) {
            if (posX[0] < posX[slot]) {
                facing[slot] = 1;
            } else {
                facing[slot] = 0;
            }
            state[slot] = 11;
            frame[slot] = 24;
            actionDelay[slot] = 0;
        } else {
            retreatFrom(slot);
        }
    }

    /**
     * Does not turn toward the player or set a frame; only state 22 with timer 1.
     */
    private void guardStance(int slot) {
        if (isWithin(posX[0], posX[slot], 25) && isWithin(posY[0], posY[slot], 10)) {
            stateTimer[slot] = 1;
            state[slot] = 22;
            actionDelay[slot] = 0;
        } else {
            retreatFrom(slot);
        }
    }

    /**
     * Keeps the current facing; needs an exact row match.
     */
    private void rushStrike(int slot) {
        if (isWithin(posX[0], posX[slot], 25) && posY[0] == posY[slot]) {
            frame[slot] = 50;
            state[slot] = 24;
            actionDelay[slot] = 0;
        } else {
            retreatFrom(slot);
        }
    }

    /**
     * Needs the same lane and the enemy already facing the player (facing 0 left of the player,
     * facing 1 right of it); otherwise it falls back to attackOrChase. Facing and frame are kept.
     */
    private void flankAttack(int slot) {
        if (isWithin(posX[0], posX[slot], 20) && lane[0] == lane[slot]
                && ((facing[slot] == 0 && posX[slot] < posX[0]) || (facing[slot] == 1 && posX[slot] > posX[0]))) {
            stateTimer[slot] = 0;
            state[slot] = 25;
            actionDelay[slot] = 0;
        } else {
            attackOrChase(slot);
        }
    }

    // Once the enemy's delay has run out, picks a random action according to its behaviour type
    private void chooseAction(int slot) {
        // Only states 0 to 2 may pick a new action, so attacks and hit reactions are never cut
        // short. Otherwise a pending delay drops by one per call, even while a longer state plays.
        if (actionDelay[slot] < 1 && state[slot] < 3) {
            // Each behaviour table maps choices 1 to 10. A choice with no case, or a helper whose
            // range test fails, leaves the enemy unchanged but still spends the new delay.
            actionChoice[slot] = randomInt(0, 10) + 1;
            actionDelay[slot] = randomInt(0, 5) + 1;
            switch (behaviorType[slot]) {
                case 1:
                    switch (actionChoice[slot]) {
                        case 1:
                        case 2:
                            moveTowardMid(slot);
                            break;
                        case 3:
                        case 4:
                            strikeNear(slot);
                            break;
                        case 5:
                        case 8:
                        case 9:
                        case 10:
                            moveTowardClose(slot);
                            break;
                        case 6:
                            jumpStrike(slot);
                            break;
                        case 7:
                            spinStrike(slot);
                            break;
                    }
                    break;
                case 2:
                    switch (actionChoice[slot]) {
                        case 1:
                        case 2:
                        case 7:
                        case 9:
                        case 10:
                            attackOrChase(slot);
                            break;
                        case 3:
                        case 4:
                            strikeNear(slot);
                            break;
                        case 5:
                            rushStrike(slot);
                            break;
                        case 6:
                            jumpStrike(slot);
                            break;
                        case 8:
                            lungeStrike(slot);
                            break;
                    }
                    break;
                case 3:
                    switch (actionChoice[slot]) {
                        case 1:
                        case 10:
                            moveTowardFar(slot);
                            break;
                        case 2:
                            attackOrChase(slot);
                            break;
                        case 3:
                        case 7:
                            moveTowardClose(slot);
                            break;
                        case 4:
                        case 6:
                            jumpStrike(slot);
                            break;
                        case 5:
                        case 9:
                            rushStrike(slot);
                            break;
                        case 8:
                            lungeStrike(slot);
                            break;
                    }
                    break;
                case 4:
                    switch (actionChoice[slot]) {
                        case 1:
                        case 2:
                        case 7:
                        case 10:
                            attackOrChase(slot);
                            break;
                        case 3:
                        case 8:
                            jumpStrike(slot);
                            break;
                        case 4:
                        case 5:
                            flankAttack(slot);
                            break;
                        case 6:
                            rushStrike(slot);
                            break;
                        case 9:
                            retreatFrom(slot);
                            break;
                    }
                    break;
                case 5:
                    switch (actionChoice[slot]) {
                        case 1:
                            moveTowardFar(slot);
                            break;
                        case 2:
                            attackOrChase(slot);
                            break;
                        case 3:
                        case 4:
                            strikeNear(slot);
                            break;
                        case 5:
                        case 9:
                            flankAttack(slot);
                            break;
                        case 6:
                        case 10:
                            jumpStrike(slot);
                            break;
                        case 7:
                        case 8:
                            retreatFrom(slot);
                            break;
                    }
                    break;
                case 6:
                    switch (actionChoice[slot]) {
                        case 1:
                        case 2:
                        case 9:
                        case 10:
                            attackOrChase(slot);
                            break;
                        case 3:
                            castSpecial(slot);
                            break;
                        case 4:
                        case 5:
                        case 6:
                            jumpStrike(slot);
                            break;
                        case 7:
                            retreatFrom(slot);
                            break;
                        case 8:
                            castWide(slot);
                            break;
                    }
                    break;
                case 7:
                    switch (actionChoice[slot]) {
                        case 1:
                        case 2:
                            moveTowardFar(slot);
                            break;
                        case 3:
                            castSpecial(slot);
                            break;
                        case 4:
                        case 5:
                        case 6:
                            castWide(slot);
                            break;
                        case 7:
                        case 8:
                            retreatFrom(slot);
                            break;
                        case 9:
                        case 10:
                            moveTowardClose(slot);
                            break;
                    }
                    break;
                case 8:
                    switch (actionChoice[slot]) {
                        case 1:
                        case 2:
                        case 9:
                            retreatFrom(slot);
                            break;
                        case 3:
                        case 4:
                            strikeHeavy(slot);
                            break;
                        case 5:
                        case 10:
                            flankAttack(slot);
                            break;
                        case 6:
                            jumpStrike(slot);
                            break;
                        case 7:
                            strikeFollow(slot);
                            break;
                        case 8:
                            rushStrike(slot);
                            break;
                    }
                    break;
                case 9:
                    switch (actionChoice[slot]) {
                        case 1:
                        case 2:
                            retreatFrom(slot);
                            break;
                        case 3:
                        case 10:
                            flankAttack(slot);
                            break;
                        case 4:
                        case 6:
                        case 7:
                            strikeHeavy(slot);
                            break;
                        case 5:
                            guardStance(slot);
                            break;
                        case 8:
                            strikeFollow(slot);
                            break;
                        case 9:
                            lungeStrike(slot);
                            break;
                    }
                    break;
                case 10:
                    switch (actionChoice[slot]) {
                        case 1:
                            retreatFrom(slot);
                            break;
                        case 2:
                        case 4:
                        case 8:
                            flankAttack(slot);
                            break;
                        case 3:
                        case 6:
                        case 10:
                            strikeHeavy(slot);
                            break;
                        case 5:
                            lungeStrike(slot);
                            break;
                        case 7:
                            strikeFollow(slot);
                            break;
                        case 9:
                            guardStance(slot);
                            break;
                    }
                    break;
                // Behaviour 11 ignores distance: choices 1 to 3 start state 12 at frame 143, and
                // choices 4 to 10 do nothing.
                case 11:
                    switch (actionChoice[slot]) {
                        case 1:
                        case 2:
                        case 3:
                            stateTimer[slot] = 0;
                            frame[slot] = 143;
                            state[slot] = 12;
                            actionDelay[slot] = 0;
                            break;
                    }
                    break;
            }
        } else if (actionDelay[slot] > 0) {
            actionDelay[slot]--;
        }
    }

    /**
     * Resolves one attack. For slot 0 every living enemy in reach is tested, so one swing can hit
     * several; for an enemy slot only the player is tested. Horizontal reach per action comes from
     * gameData.ranges, and vertical reach is always 20 px.
     */
    private void applyHit(int slot, int action) {
        if (slot == 0) {
            // player hit slots
            hitFlag = 0;
            for (bufY = 0, columnIndex2 = 1; columnIndex2 < 5; columnIndex2++) {
                // Only enemies above the health floor of 1 can be hit.
                if (health[columnIndex2] > 1) {
                    if (isWithin(posX[columnIndex2], posX[0], gameData.ranges[action]) && isWithin(posY[columnIndex2], posY[0], 20)) { // collided
                        // The player must face the enemy. An equal x counts as facing either way.
                        if ((!((facing[0] == 0 && posX[0] <= posX[columnIndex2]) || (facing[0] == 1 && posX[0] >= posX[columnIndex2])))) {
                        } else {
                            // No hit lands on an enemy already in states 33 to 35, which are the
                            // states set when a blow brings health to the floor. Nor does one land
                            // on an enemy above the player (smaller y) for actions 20, 38 and 39.
                            if ((state[columnIndex2] > 32 && state[columnIndex2] < 36) || ((posY[columnIndex2] < posY[0]) && (action == 20 || action == 38 || action == 39))) {
                            } else {
                                if (difficulty == 0 && bufY == 0) {
                                    bufY = 1;
                                }
                                // A retreating target (state 2) struck by action 17 or 24 goes to
                                // 34 instead of the table's next state.
                                if (state[columnIndex2] == 2 && (action == 17 || action == 24)) {
                                    state[columnIndex2] = 34;
                                } else {
                                    state[columnIndex2] = gameData.nextStates[action];
                                }
                                health[columnIndex2] -= gameData.damages[action];
                                // actionCode 10 adds 50 damage on top of the table value for every
                                // enemy struck.
                                if (actionCode == 10) {
                                    health[columnIndex2] -= 50;
                                }
                                // Health never drops below 1. The finishing action picks the down
                                // state: 13, 129 or 20 give 35, 17 gives 34, and 24 or 134 give
                                // 33. Any other action keeps the table state.
                                if (health[columnIndex2] < 2) {
                                    health[columnIndex2] = 1;
                                    if (action == 13 || action == 129 || action == 20) {
                                        state[columnIndex2] = 35;
                                    } else if (action == 17) {
                                        state[columnIndex2] = 34;
                                    } else if (action == 24 || action == 134) {
                                        state[columnIndex2] = 33;
                                    }
                                }
                                // Behaviour 11 overrides everything above: state 28 when down, 29
                                // otherwise.
                                if (behaviorType[columnIndex2] == 11) {
                                    if (health[columnIndex2] < 2) {
                                        state[columnIndex2] = 28;
                                    } else {
                                        state[columnIndex2] = 29;
                                    }
                                }
                                // The victim turns to face the attacker.
                                if (facing[0] == 0) {
                                    facing[columnIndex2] = 1;
                                } else {
                                    facing[columnIndex2] = 0;
                                }
                                stateTimer[columnIndex2] = 0;
                                hitFlag = 1;
                                activeSlot = columnIndex2;
                            }
                        }
                    }
                }
            }
            // A landed hit either resets comboCount[0] (when it is 2 or more and blinkTimer2[0]
            // has run out) or reloads blinkTimer2[0] from colCount.
            if (hitFlag == 1) {
                if (comboCount[0] >= 2 && blinkTimer2[0] <= 0) {
                    comboCount[0] = 0;
                } else {
                    blinkTimer2[0] = colCount;
                }
            } else if (comboCount[0] > 1) {
                comboCount[0] = 0; // no combo count if miss
            }
        } else {
            // enemies hit player
            if (lane[0] == lane[slot] && (isWithin(posX[0], posX[slot], gameData.ranges[action]) && isWithin(posY[0], posY[slot], 20))) { // collided
                // Enemies also need the player's lane. Unlike the player's check, an equal x does
                // not count as facing. A player already at health 1 cannot be hit again.
                if (!((facing[slot] == 0 && posX[slot] < posX[0]) || (facing[slot] == 1 && posX[slot] > posX[0]))) {
                } else if (health[0] <= 1) {
                } else {
                    if (difficulty == 0) {
                    }
                    if (state[0] == 2 && (action == 17 || action == 24)) {
                        state[0] = 34;
                    } else {
                        state[0] = gameData.nextStates[action];
                    }
                    health[0] -= gameData.damages[action];
                    // Below 30 health the bar colour switches from red to 0x902060.
                    if (health[0] < 30) {
                        healthBarColor = 0x902060;
                    } else {
                        healthBarColor = 0xff0000;
                    }
                    if (health[0] < 2) {
                        health[0] = 1;
                        if (action == 13 || action == 129 || action == 20) {
                            state[0] = 35;
                        } else if (action == 17) {
                            state[0] = 34;
                        } else if (action == 24 || action == 134) {
                            state[0] = 33;
                        }
                    }
                    if (facing[slot] == 0) {
                        facing[0] = 1;
                    } else {
                        facing[0] = 0;
                    }
                    stateTimer[0] = 0;
                    // Any enemy hit that lands moves the game to state 16.
                    if (gameState != 16) {
                        gameState = 16;
                    }
                }
            }
        }
    }

    /**
     * Layout is fixed at 176 x 208 rather than read from the canvas. isMuted is set only after
     * initLayout, and drawLoading shows the progress bar only while it is true.
     */
    public GameScreen(Midlet midlet) {
        super(false);
        setFullScreenMode(true);
        screenWidth = 176;
        screenHeight = 208;
        this.midlet = midlet;
        this.midlet = this.midlet;
          
        initLayout();
        isMuted = true;
        loadFrameIndex();
        loadMusic();
    }

    /**
     * The background is drawn once and then released, and later calls only redraw the bar over it.
     * backgroundDrawn must therefore stay true, since the image is gone.
     */
    public void drawLoading(Graphics graphics) {
    if (!backgroundDrawn) {
        graphics.setColor(0x000000);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);

        backgroundImage = null;  // Гарантируем очистку
        System.gc(); 
        textRenderer.setColor(0xffffff);
        backgroundDrawn = true;
    }

    if (isMuted) {
        // 22 steps fill the bar: 22 × 5 = 110 px, starting at (176 − 110) / 2 + 1 = 34. Reaching
        // 22 moves the game to state 2.
        if (loadProgress >= 22) {
            loadProgress = 22;
            gameState = 2;
        }
        
        graphics.setColor(0x913500);
        graphics.fillRect((screenWidth - 110) / 2 + 1, screenHeight - 12, loadProgress * 5, 9);
        
        String loadText = "[loading...]";
        textRenderer.drawString(graphics, loadText, 
            (screenWidth - textRenderer.stringWidth(loadText)) / 2, 
            
            screenHeight - 11);
    }
}
    private static int loadProgress; 
      
    private static int logoFrames = 0; // Счетчик кадров для отображения логотипа
    private static boolean isFirstRun = true; // Флаг для первого запуска
    /**
     * The logo is loaded on the first call and shown until the call where logoFrames was 10, which
     * makes 11 calls in all. The splash then replaces it as backgroundImage, and clearing
     * isFirstRun sends later paints to drawLoading.
     */
    private void drawLogo(Graphics graphics) {
        if (logoFrames == 0) {
            // Загружаем логотип при первом запуске
            backgroundImage = loadImage("logo");
        }
    
        // Очищаем экран белым цветом
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    
        // Рисуем логотип по центру экрана
        graphics.drawImage(backgroundImage, 
            centerX - backgroundImage.getWidth()/2, 
            centerY - backgroundImage.getHeight()/2, 
            Graphics.TOP|Graphics.LEFT);
    
        // После 10 кадров показываем сплеш-экран
        if (logoFrames++ >= 10) {
            backgroundImage = null; // Очищаем память
            System.gc();
            backgroundImage = loadImage("splash"); // Загружаем сплеш-экран
            sleepMillis(50); // Небольшая задержка
            isFirstRun = false; // Больше не первый запуск
        }
    }

    /**
     * States 4 to 28 all draw the same way. Any exception is printed and the rest of that frame is
     * skipped.
     */
    public void paint(Graphics graphics) {
        try {
            switch (gameState) {
                case 1: 
                    if (isFirstRun) {
                        drawLogo(graphics);
                    } else {
                       drawLoading(graphics);
                    }
                    break;
                case 2: updateIntro(graphics); break;
                case 3: drawPressAnyKey(graphics); break;
                case 4 : drawBackground(graphics); break;
                case 5 : drawBackground(graphics); break;
                case 6: drawBackground(graphics); break;
                case 7: drawBackground(graphics); break;
                case 8: drawBackground(graphics); break;
                case 9: drawBackground(graphics); break;
                case 10: drawBackground(graphics); break;
                case 11: drawBackground(graphics); break;  
                case 12: drawBackground(graphics); break;
                case 13: drawBackground(graphics); break;
                case 14: drawBackground(graphics); break;
                case 15: drawBackground(graphics); break;
                case 16 : drawBackground(graphics); break;
                case 17 : drawBackground(graphics); break;
                case 18 : drawBackground(graphics); break;
                case 19 : drawBackground(graphics); break;
                case 20 : drawBackground(graphics); break;
                case 21 : drawBackground(graphics); break;
                case 22 : drawBackground(graphics); break;
                case 23 : drawBackground(graphics); break;
                case 24 : drawBackground(graphics); break;
                case 25 : drawBackground(graphics); break;
                case 26 : drawBackground(graphics); break;
                case 27 : drawBackground(graphics); break;
                case 28 : drawBackground(graphics); break;
            }
        } catch (Exception e) {
            System.out.println("error in the paint:" + e);
        }
    }

    /**
     * Reads a pack where every entry is a 5-character ASCII decimal length followed by that many
     * bytes of image data. For example, "01234" is followed by 1234 bytes. The first skip entries
     * are passed over, and the next count entries go to dest[startIndex] onward.
     */
    public void loadImages(String pn, Image[] dest, int startIndex, int count, int skip) {
        Image aBGameImage = null;
        Image temp = null;
        InputStream is = null;
        byte[] imageData = null;
        byte[] buffer = new byte[5];
        try {
            is = getClass().getResourceAsStream(pn);
            for (int j = 0; j < skip; j++) {
                is.read(buffer);
                int len = Integer.parseInt(new String(buffer));
                is.skip(len);
            }
            int i = count;
            int imgCount = startIndex;
            while (i > 0) {
                is.read(buffer);
                int bytesRead = Integer.parseInt(new String(buffer));
                imageData = new byte[bytesRead];
                is.read(imageData);
                aBGameImage = Image.createImage(imageData, 0, bytesRead);
                dest[imgCount] = aBGameImage;
                aBGameImage = null;
                temp = null;
                System.gc();
                i--;
                imgCount++;
            }
            is.close();
            is = null;
        } catch (Exception e) {
            // On failure, entries already decoded stay in dest and the rest keep their old values.
            // The error is only printed.
            System.out.println(e.getMessage());
        }
    }

    /**
     * An interrupt just ends the sleep early.
     */
    private void sleepMillis(int msec) {
        try {
            Thread.sleep(msec);
        } catch (Exception e) {
        }
    }

    /**
     * Takes a bare resource name, so "logo" loads /logo.png. Returns null on any failure instead
     * of throwing.
     */
    private Image loadImage(String name) {
        Image mImage = null;
        try {
            mImage = Image.createImage("/" + name + ".png");
            return mImage;
        } catch (Exception e) {
            return null;
        }
    }
    
}
