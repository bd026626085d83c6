import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    private static int screenWidth;
    private static int screenHeight;

    // =========================================================
    // RESOURCE / GRAPHICS FIELDS
    // =========================================================

    // Icons shown by the move demo
    private Image[] hudIcons = new Image[12];

    private Image[] effectImages = new Image[3];

    // Images drawn by the effect entities
    private Image[] effectImages2 = new Image[25];

    private Image[] spriteImages = new Image[40];

    // Image drawn at the right edge by the move demo
    private Image cornerImage;

    // Image drawn at the left edge by the move demo when requested
    private Image buttonImage;

    /**
     * These are indexed by frame - 91, stateTimer - 5 and 13 + stateTimer[0] in drawActors. Each
     * index must stay within 0-16.
     */
    private Sprite[] sprites = new Sprite[17];

    // Per-sprite X/Y render offsets
    private static byte[][] spriteOffsets = new byte[17][2];
    // X/Y offsets for effectImages2
    private static byte[][] cellOffsets = new byte[25][2];
    // X/Y offsets for spriteImages
    private static byte[][] spriteOffsets2 = new byte[40][2];
    // X/Y offsets for the 155 animation frames
    private static byte[][] frameOffsets = new byte[155][2];

    // Tile rows: 25 rows x 194 columns
    private static byte[][] tileMap = new byte[25][194];

    public AnimationFrames gameData;

    private Graphics graphics;

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // =========================================================
    // SEQUENCE / STATE ENGINE FIELDS
    // =========================================================
    private static int gameState;
    private static int frameCounter2;  // 1 while the screen may scroll
    private static int[] posX = new int[5];  // [0]=player, [1..4]=other actors: X position
    private static int[] posY = new int[5];  // [0]=player, [1..4]=other actors: Y position
    private static int[] facing = new int[5];  // [0]=player, [1..4]=other actors: 0 or 1
    private static int[] frame = new int[5];  // [0]=player, [1..4]=other actors: current animation frame index
    /**
     * Effects only hit actors above 1 and clamp the result at 1, so an effect never takes a slot
     * to 0 or below.
     */
    private static int[] health = new int[5];  // [0]=player, [1..4]=other actors: hit-points (0 = inactive)
    private static int[] state = new int[5];  // [0]=player, [1..4]=other actors: current behavior state
    private static int[] stateTimer = new int[5];  // [0]=player, [1..4]=other actors: frames elapsed in current state
    /**
     * Here [1] counts steps of the current demo and [2] counts frames since it began.
     */
    private static int[] comboCount = new int[5];  // [1],[2]=move demo counters
    /**
     * This also selects the tileMap row, so rows 1 and 2 are the only rows tested for collisions
     * and spawns.
     */
    private static int[] lane = new int[5];  // [0]=player, [1..4]=other actors: tile row (1 or 2)
    /**
     * Here damage[0] holds the player's state saved when the jump kick demo starts.
     */
    private static int[] damage = new int[5];
    private static int[] animIndices = new int[5];

    // =========================================================
    // MISC STATE VARIABLES
    // =========================================================
    private static int activeSlot;    // last actor slot hit by an effect
    private static int healthBarColor;    // colour used to paint the player health bar
    private static int bonus;
    /**
     * scrollOffset plus the window column must stay below 194, the length of a tile row.
     */
    private static int scrollOffset;    // starting tile-column index for the current scroll window
    private static int bonusStage;
    private static int bonusTimer;
    private static int blinkPhase;
    private static int flashTimer;
    private static int menuSelection;    // move shown by the move demo
    private static int[] entityX = new int[5];
    private static int[] entityY = new int[5];
    private static int[] effectFrames = new int[5];
    /**
     * This is a per-kind counter. It is the hit cooldown for kind 1, the animation step 0-11 for
     * kind 2, the rise in pixels for kind 3 and the blink phase for kind 4.
     */
    private static int[] effectType = new int[5];
    /**
     * Its meaning depends on the effect kind. For kind 2 it is the lane the effect damages. For
     * kind 4 it counts frames until the effect disappears.
     */
    private static int[] entityDY = new int[5];
    private static int frameCounter;
    private static int defaultFrame;
    private static int tickCounter;
    /**
     * This is the slot loop counter of drawActors, drawEnemies and renderFrame, and drawPlayer
     * toggles it between 0 and 1. It is a shared static field, so any method called inside those
     * loops that changes it would skip or repeat slots.
     */
    private static int blinkTimer;
    private static int targetSlot;
    private static int bobCounter;
    /**
     * This is the loop counter of spawnTiles, and its value also picks the tile column and the
     * spawn X. Anything called during the scan must leave it unchanged.
     */
    private static int columnIndex;
    private static int collisionFlag;
    /**
     * This field has two meanings. In spawnTiles it is 1 when row 2 of the tile window holds a
     * type-4 tile. In drawActors it toggles between 0 and 3 to alternate the flash colour.
     * spawnTiles sets it to 0 before scanning, so the flash value never reaches the scan.
     */
    private static int cursor;
    private static int centerX;
    private static int groundY;
    private static int ceilingY;
    private static int columnCount2;

    // =========================================================
    // LOCAL FIELDS
    // =========================================================
    private BitmapFont textRenderer;
    private int animFrame;

    // Passed to loadFrame when drawing actors
    public final int[] defaultPalette = {0};

    private void spawnTiles() {
        cursor = 0;
        // Deactivate slots 1-4 before re-scanning
        for (columnIndex = 4; columnIndex > 0; columnIndex--) {
            // Slots are renumbered from 1 on every scan, so clearing health first leaves any actor
            // that is not respawned inactive.
            health[columnIndex] = 0;
        }
        // Pre-scan: does row 2 of the tile window contain a type-4 tile?
        for (columnIndex = 0; columnIndex < columnCount2; columnIndex++) {
            if (byteAt(tileMap[2], scrollOffset + columnIndex) == 0x4) {
                cursor = 1;
                break;
            }
        }
        // This is the next slot to fill. Slot 0 is the player and is never assigned here.
        collisionFlag = 1;
        // Scan the tile window and spawn an actor for every tile above 4
        for (columnIndex = 0; columnIndex < columnCount2; columnIndex++) {
            if (byteAt(tileMap[1], scrollOffset + columnIndex) > 0x4) {
                // Spawn in lane 1
                initSlot(collisionFlag, columnIndex * 16, byteAt(tileMap[1], scrollOffset + columnIndex) - 0xA, 1);
                collisionFlag++;
                // Clear the tile when the player is in lane 1 or a type-4 tile was found
                if ((lane[0] == 1) || cursor == 1) {
                    blendCell(tileMap[1], scrollOffset + columnIndex, 0);
                }
            }
            if (byteAt(tileMap[2], scrollOffset + columnIndex) > 0x4) {
                // Spawn in lane 2
                initSlot(collisionFlag, columnIndex * 16, byteAt(tileMap[2], scrollOffset + columnIndex) - 0xA, 2);
                collisionFlag++;
                // Clear the tile when the player is in lane 2 or a type-4 tile was found
                if ((lane[0] == 2) || (cursor == 1)) {
                    blendCell(tileMap[2], scrollOffset + columnIndex, 0);
                }
            }
        }
        // Scrolling stops while an actor is active in the player's lane,
        // or in any lane when a type-4 tile was found
        for (columnIndex = 4; columnIndex > 0; columnIndex--) {
            if ((lane[0] == 1) && (lane[columnIndex] == 1) && (health[columnIndex] > 0) && (cursor == 0)) {
                // This loop only clears the flag and never sets it back to 1. One blocking slot is
                // enough to skip updateItems for this call.
                frameCounter2 = 0;
            } else if ((lane[0] == 2) && (lane[columnIndex] == 2) && (health[columnIndex] > 0) && (cursor == 0)) {
                frameCounter2 = 0;
            } else if ((health[columnIndex] > 0) && (cursor == 1)) {
                frameCounter2 = 0;
            }
        }
        if (frameCounter2 == 1) {
            updateItems();
        }
    }

    // Draw the background (or the screen flash), then all active actors,
    // their extra sprites and effects, then the HUD
    private void drawActors() {
        // Flash the screen while the player is in state 27
        if ((state[0] == 27) && (stateTimer[0] > 4)) {
            // The flash alternates each frame: cursor 0 gives black and sets 3, any other value
            // gives white and resets to 0. When the timer is exactly 4, neither the flash nor the
            // state-27 sprite is drawn, only the normal background.
            if (cursor == 0) {
                cursor = 3;
                graphics.setColor(0);
            } else {
                cursor = 0;
                graphics.setColor(0xFFFFFF);
            }
            fillRectangle(0, 0, screenWidth, screenHeight);
        } else {
            drawMenuState(animFrame);
        }
        // Slots are drawn from 4 down to 0, so the player is drawn last and appears on top.
        for (blinkTimer = 4; blinkTimer > -1; blinkTimer--) {
            if (health[blinkTimer] > 0) {
                if (blinkTimer == 0) {
                    updatePlayerState();
                } else if (state[blinkTimer] > 29) {
                    updateEnemyState(blinkTimer);
                }
                // Horizontal shift for the extra sprite when facing 1
                int shiftX;
                if (facing[blinkTimer] == 1) {
                    // When facing 1, the timer-driven sprite is drawn 60 px further left.
                    shiftX = ((int) 60);
                } else {
                    shiftX = ((int) 0);
                }
                drawFrameSprite(posX[blinkTimer] - (int) frameOffsets[frame[blinkTimer]][0],
                        posY[blinkTimer] - (int) frameOffsets[frame[blinkTimer]][1],
                        loadFrame(frame[blinkTimer], defaultPalette, animIndices[blinkTimer]),
                        facing[blinkTimer],
                        frame[blinkTimer]
                );
                // In the state-27 branch the sprite index is 13 plus the player's timer, so 13-16
                // for timers 0-3. That branch always uses the player's position, whichever slot is
                // being drawn.
                if (state[blinkTimer] == 45) {
                    // Frames 91-93 map to sprites 0-2.
                    if (frame[blinkTimer] > 90 && frame[blinkTimer] < 94) {
                        drawSprite(
                                posX[blinkTimer] - (int) spriteOffsets[frame[blinkTimer] - 91][0],
                                posY[blinkTimer] - 10 - (int) spriteOffsets[frame[blinkTimer] - 91][1],
                                sprites[frame[blinkTimer] - 91], facing[blinkTimer]
                        );
                    }
                    // The sprite index is stateTimer - 5, so timer 9 draws sprite 4. With 17
                    // sprites, the timer must stay at 21 or below while in state 45.
                    if (stateTimer[blinkTimer] > 8) {
                        drawSprite(
                                posX[blinkTimer] - (int) spriteOffsets[stateTimer[blinkTimer] - 5][0] - shiftX,
                                posY[blinkTimer] - 15 - (int) spriteOffsets[stateTimer[blinkTimer] - 5][1],
                                sprites[stateTimer[blinkTimer] - 5], facing[blinkTimer]
                        );
                    }
                } else if ((state[blinkTimer] == 27) && (stateTimer[0] < 4)) {
                    // Sprites 13-15 follow the player's state timer
                    drawSprite(
                            posX[0] - (int) spriteOffsets[13 + stateTimer[0]][0],
                            posY[0] - (int) spriteOffsets[13 + stateTimer[0]][1],
                            sprites[13 + stateTimer[0]], facing[blinkTimer]
                    );
                }
                // Hits apply on frames 96 and 98, or when this slot's timer is 9, whatever the
                // state.
                if ((frame[blinkTimer] == 96) ||
                        (frame[blinkTimer] == 98) ||
                        (stateTimer[blinkTimer] == 9)
                ) {
                    applyHit(blinkTimer, frame[blinkTimer]);
                }
            }
            // This test sits outside the health check, so an inactive slot left on frame 13 or 20
            // also ends game state 17.
            if (((frame[blinkTimer] == 13) || (frame[blinkTimer] == 20)) &&
                    (gameState == 17)) {
                gameState = defaultFrame;
            }
            // Only kind-2 effects are drawn here, and only their top cell at 39 px up. Their
            // damage test and the other kinds are not run from this method.
            if ((effectFrames[blinkTimer] > 0) &&
                    (effectFrames[blinkTimer] == 2)
            ) {
                drawImageAt(
                        (int) entityX[blinkTimer] -
                                (int) cellOffsets[2][0],
                        (int) entityY[blinkTimer] -
                                39 - (int) cellOffsets[2][1],
                        effectImages2[2]
                );
            }
        }
        // The HUD is drawn after every actor so it stays on top.
        drawHud();
    }

    // Draw the name and input icons of the move selected by menuSelection,
    // and drive the player through that move
    private void drawMoveDemo(boolean showButton) {
        // Bouncing arrow counter; the edge images are hidden every fifth frame
        if (bobCounter++ > 3) {
            bobCounter = 0;
        } else {
            // Moves 13 and 15 never show the corner image.
            if ((menuSelection != 13) && menuSelection != 15) {
                drawImageAt(screenWidth - 33, 72, cornerImage);
            }
            if (showButton) {
                drawImageAt(5, 72, buttonImage);
            }
        }
        //Draw white text
        textRenderer.setColor(0xFFFFFF);
        // The arrow's y is 43 - bobCounter - 12. That gives 30 down to 27 as the counter climbs
        // 1-4, and 31 on the reset frame, so the arrow rises 1 px per frame. Each icon is drawn at
        // its column offset minus 4, and the arrow at the same offset minus 10.
        switch (menuSelection) {
            case (int) 0x0 ->//Walk
            {
                //Draw name of move
                textRenderer.drawText(graphics, "walk",
                        (int) centerX - textRenderer.measureWidth("walk") / 2, 0x14);
                drawImageAt((int) centerX - 15 - 4, 0x2A, hudIcons[4]);
                drawImageAt((int) centerX + 15 - 4, 0x2A, hudIcons[6]);
                //Draw bouncing arrow
                drawImageAt(
                        (int) centerX - 15 - 10,
                        (int) 43 - bobCounter - (int) 12,
                        hudIcons[11]
                );
            }
            case (int) 0x1 ->//Run
            {
                //Draw name of move
                textRenderer.drawText(graphics, "run", (int) centerX - textRenderer.measureWidth("run") / 2, 0x14);
                drawImageAt((int) centerX - 15 - 4, 0x2A, hudIcons[4]);
                //Draw bouncing arrow
                drawImageAt(
                        (int) centerX - 30 - 10,
                        (int) 43 - bobCounter - (int) 12,
                        hudIcons[11]
                );
                drawImageAt((int) centerX + 15 - 4, 0x2A, hudIcons[6]);
                drawImageAt((int) centerX - 30 - 4, 0x2A, hudIcons[4]);
                drawImageAt((int) centerX + 30 - 4, 0x2A, hudIcons[6]);
            }
            case (int) 0x2 ->//Jump
            {
                //Draw name of move
                textRenderer.drawText(graphics, "jump", (int) centerX - textRenderer.measureWidth("jump") / 2, 0x14);
                drawImageAt((int) centerX - 25 - 4, 0x2A, hudIcons[1]);
                //Draw bouncing arrow
                drawImageAt(
                        (int) centerX - 25 - 10,
                        (int) 43 - bobCounter - (int) 12,
                        hudIcons[11]
                );
                drawImageAt((int) centerX - 4, 0x2A, hudIcons[2]);
                drawImageAt((int) centerX + 25 - 4, 0x2A, hudIcons[3]);
            }
            case (int) 0x3 ->//Combo
            {
                //Draw name of move
                textRenderer.drawText(graphics, "combo", (int) centerX - textRenderer.measureWidth("combo") / 2, 0x14);
                drawImageAt((int) centerX - 20 - 4, 0x2A, hudIcons[5]);
                //Draw bouncing arrow
                drawImageAt(
                        (int) centerX - 20 - 10,
                        (int) 43 - bobCounter - (int) 12,
                        hudIcons[11]
                );
                drawImageAt((int) centerX - 5 - 4, 0x2A, hudIcons[5]);
                drawImageAt((int) centerX + 10 - 4, 0x2A, hudIcons[5]);
                drawImageAt((int) centerX + 25 - 4, 0x2A, hudIcons[5]);
                drawImageAt((int) centerX + 40 - 4, 0x2A, hudIcons[5]);
                // Each time the player is idle, start the next strike of the combo
                if (state[0] == 0) {
                    // Here comboCount[1] counts idle returns. Returns 1-4 set states 8-11 with
                    // frames 14, 18, 21 and 24. From the fifth return on no case matches and the
                    // player stays idle. The counter must be 0 when the demo starts for the first
                    // strike to be state 8.
                    comboCount[1]++;
                    switch (comboCount[1]) {
                        case (int) 0x1 -> {
                            state[0] = 8;
                            frame[0] = 14;
                        }
                        case (int) 0x2 -> {
                            state[0] = 9;
                            frame[0] = 18;
                        }
                        case (int) 0x3 -> {
                            state[0] = 10;
                            frame[0] = 21;
                        }
                        case (int) 0x4 -> {
                            state[0] = 11;
                            frame[0] = 24;
                        }
                    }
                }
            }
            case (int) 0x4 ->//Tackle
            {
                //Draw name of move
                textRenderer.drawText(graphics, "tackle",
                        (int) centerX - textRenderer.measureWidth("tackle") / 2, 0x14);
                drawImageAt((int) centerX - 25 - 4, 0x2A, hudIcons[6]);
                //Draw bouncing arrow
                drawImageAt(
                        (int) centerX - 25 - 10,
                        (int) 43 - bobCounter - (int) 12,
                        hudIcons[11]
                );
                drawImageAt((int) centerX - 4, 0x2A, hudIcons[6]);
                drawImageAt((int) centerX + 25 - 4, 0x2A, hudIcons[8]);
                // Start the tackle on the fifth frame
                if (comboCount[1]++ == 0x4) {
                    state[0] = 12;
                    stateTimer[0] = 0;
                }
            }
            case (int) 0xF ->//jump Flip Kick
            {
                //Draw name of move
                textRenderer.drawText(graphics, "jump flip kick",
                        (int) centerX - textRenderer.measureWidth("jump flip kick") / 2, 0x14);
                drawImageAt((int) centerX - 25 - 4, 0x2A, hudIcons[5]);
                //Draw bouncing arrow
                drawImageAt(
                        (int) centerX - 25 - 10,
                        (int) 43 - bobCounter - (int) 12,
                        hudIcons[11]
                );
                drawImageAt((int) centerX - 4, 0x2A, hudIcons[5]);
                drawImageAt((int) centerX + 25 - 4, 0x2A, hudIcons[2]);
                // Each time the player is idle, start the next part of the move
                if (state[0] == 0) {
                    // The second idle return starts state 15 and keeps the current frame. Later
                    // returns do nothing.
                    comboCount[1]++;
                    switch (comboCount[1]) {
                        case (int) 0x1 -> {
                            state[0] = 8;
                            frame[0] = 14;
                        }
                        case (int) 0x2 -> {
                            state[0] = 15;
                            stateTimer[0] = 0;
                        }
                    }
                }
            }
            case (int) 0x5 ->//Jump kick
            {
                //Draw name of move
                textRenderer.drawText(graphics, "jump kick",
                        (int) centerX - textRenderer.measureWidth("jump kick") / 2, 0x14);
                drawImageAt((int) centerX - 10 - 4, 0x2A, hudIcons[2]);
                //Draw bouncing arrow
                drawImageAt(
                        (int) centerX - 10 - 10,
                        (int) 43 - bobCounter - (int) 12,
                        hudIcons[11]
                );
                drawImageAt((int) centerX + 10 - 4, 0x2A, hudIcons[5]);
                // Start the jump kick on the fifth frame, remembering the previous state
                if (comboCount[1]++ == 0x4) {
                    damage[0] = state[0];
                    state[0] = 13;
                    frame[0] = 39;
                    stateTimer[0] = 0;
                }
            }
            case (int) 0x6 ->//jump-wall Kick
            {
                //Draw name of move
                textRenderer.drawText(graphics, "jump-wall kick",
                        (int) centerX - textRenderer.measureWidth("jump-wall kick") / 2, 0x14);
                drawImageAt((int) centerX - 4, 0x2A, hudIcons[6]);
                drawImageAt((int) centerX + 15 - 4, 0x2A, hudIcons[2]);
                drawImageAt((int) centerX - 15 - 4, 0x2A, hudIcons[6]);
                //Draw bouncing arrow
                drawImageAt(
                        (int) centerX - 15 - 10,
                        (int) 43 - bobCounter - (int) 12,
                        hudIcons[11]
                );
                drawImageAt((int) centerX + 30 - 4, 0x2A, hudIcons[5]);
                // Kick off the wall once the player reaches a screen edge
                if ((comboCount[1] == 0)
                        && ((posX[0] < 11) || (posX[0] > screenWidth - 11))
                ) {
                    state[0] = 16;
                    stateTimer[0] = 0;
                    comboCount[1] = 1;
                }
            }
            case (int) 0x8 ->//Fallen attack
            {
                //Draw name of move
                textRenderer.drawText(graphics, "fallen attack",
                        (int) centerX - textRenderer.measureWidth("fallen attack") / 2, 0x14);
                drawImageAt((int) centerX - 4, 0x2A, hudIcons[5]);
                //Draw bouncing arrow
                drawImageAt(
                        (int) (int) centerX - 10,
                        (int) 43 - bobCounter - (int) 12,
                        hudIcons[11]
                );
            }
            case (int) 0x7 ->//Throw
            {
                //Draw name of move
                textRenderer.drawText(graphics, "throw", (int) centerX - textRenderer.measureWidth("throw") / 2, 0x14);
                drawImageAt((int) centerX - 15 - 4, 0x2A, hudIcons[4]);
                //Draw bouncing arrow
                drawImageAt(
                        (int) centerX - 15 - 10,
                        (int) 43 - bobCounter - (int) 12,
                        hudIcons[11]
                );
                drawImageAt((int) centerX + 15 - 4, 0x2A, hudIcons[6]);
            }
            case (int) 0x9 ->//spirit slam
            {
                //Draw name of move
                textRenderer.drawText(graphics, "spirit slam",
                        (int) centerX - textRenderer.measureWidth("spirit slam") / 2, 0x14);
                drawImageAt((int) centerX - 4, 0x2A, hudIcons[0]);
                //Draw power text
                textRenderer.drawText(graphics, "sp30%", (int) centerX - 45, 0x2D);
                //Draw bouncing arrow
                drawImageAt(
                        (int) centerX - 10,
                        (int) 43 - bobCounter - (int) 12,
                        hudIcons[11]
                );
            }
            case (int) 0xA ->//spirit blast
            {
                //Draw name of move
                textRenderer.drawText(graphics, "spirit blast",
                        (int) centerX - textRenderer.measureWidth("spirit blast") / 2, 0x14);
                drawImageAt((int) centerX - 4, 0x2A, hudIcons[0]);
                //Draw power text
                textRenderer.drawText(graphics, "sp60%", (int) centerX - 45, 0x2D);
                //Draw bouncing arrow
                drawImageAt(
                        (int) centerX - 10,
                        (int) 43 - bobCounter - (int) 12,
                        hudIcons[11]
                );
            }
            case (int) 0xB ->//spirit tsunami
            {
                //Draw name of move
                textRenderer.drawText(graphics, "spirit tsunami",
                        (int) centerX - textRenderer.measureWidth("spirit tsunami") / 2, 0x14);
                drawImageAt((int) centerX - 4, 0x2A, hudIcons[0]);
                //Draw power text
                textRenderer.drawText(graphics, "sp100%", (int) centerX - 45, 0x2D);
                //Draw bouncing arrow
                drawImageAt(
                        (int) centerX - 10,
                        (int) 43 - bobCounter - (int) 12,
                        hudIcons[11]
                );
            }
            case (int) 0xC ->//pickup item
            {
                //Draw name of move
                textRenderer.drawText(graphics, "pickup item",
                        (int) centerX - textRenderer.measureWidth("pickup item") / 2, 0x14);
                drawImageAt((int) centerX - 4, 0x2A, hudIcons[8]);
                //Draw bouncing arrow
                drawImageAt(
                        (int) centerX - 10,
                        (int) 43 - bobCounter - (int) 12,
                        hudIcons[11]
                );
            }
            case (int) 0xD ->//back kick
            {
                //Draw name of move
                textRenderer.drawText(graphics, "back kick",
                        (int) centerX - textRenderer.measureWidth("back kick") / 2, 0x14);
                drawImageAt((int) centerX - 4, 0x2A, hudIcons[8]);
                //Draw bouncing arrow
                drawImageAt(
                        (int) centerX - 10,
                        (int) 43 - bobCounter - (int) 12,
                        hudIcons[11]
                );
            }
        }
        // After 18 frames end the demo of this move
        if (comboCount[2]++ > 0x11) {
            comboCount[1] = 0x11;
            finishCombo();
        }
    }

    // Draw the move demo: background, player and slot 1
    private void drawEnemies() {
        drawMenuState(animFrame);
        drawMoveDemo(true);
        // Only slot 1 and the player are handled. Slot 1 goes first so the player is drawn on top.
        blinkTimer = 1;
        while (blinkTimer > -1) {
            if (health[blinkTimer] > 0) {
                if (blinkTimer == 0) {
                    updatePlayerState();
                } else {
                    updateEnemyState(blinkTimer);
                }
                // Keep the player centred except in the jump-wall kick demo
                if (menuSelection != 6) {
                    posX[0] = centerX;
                }
                drawFrameSprite(
                        posX[blinkTimer] - (int) frameOffsets[frame[blinkTimer]][0],
                        posY[blinkTimer] - (int) frameOffsets[frame[blinkTimer]][1],
                        loadFrame(frame[blinkTimer], defaultPalette, animIndices[blinkTimer]),
                        facing[blinkTimer],
                        frame[blinkTimer]
                );
                // applyHit runs only for frames that have at least one effect entry.
                if (gameData.effectCounts[frame[blinkTimer]] > 0) {
                    applyHit(blinkTimer, frame[blinkTimer]);
                }
            }
            blinkTimer--;
        }
        // Slot 1 is refilled to 30 every frame after drawing, so the demo target never stays down
        // after a hit.
        health[1] = 0x1E;
        drawHud();
    }

    // Draw the background and the player alone
    private void drawPlayer() {
        drawMenuState(animFrame);
        updatePlayerState();
        drawFrameSprite(
                posX[0] - (int) frameOffsets[frame[0]][0],
                posY[0] - (int) frameOffsets[frame[0]][1],
                loadFrame(frame[0], defaultPalette, animIndices[0]),
                facing[0],
                frame[0]
        );
        drawHud();
        // This toggles on every call. The other draw methods reassign blinkTimer when their loop
        // starts, so the toggle does not carry into them.
        if (blinkTimer == 0) {
            blinkTimer = 1;
        } else {
            blinkTimer = 0;
        }
        // Only slot 4 is checked, and only kinds above 2. The damaging kinds 1 and 2 are not run
        // from here.
        if (effectFrames[4] > 2) {
            updateEntity(0x4);
        }
        if (frameCounter2 == 1) {
            updatePlayer();
        }
    }

    // Update and draw all active actors and effects.
    private void renderFrame() {
        // Any exception ends the frame silently. Slots not yet processed and updatePlayer are
        // skipped, and the next frame starts again from slot 4.
        try {
            drawMenuState(animFrame);
            // The HUD is drawn before the actors here, so actors can cover it, unlike in
            // drawActors and drawEnemies.
            drawHud();
            for (blinkTimer = 4; blinkTimer > -1; blinkTimer--) {
                // Skip slots with no live actor in them
                if (health[blinkTimer] > 0) {
                    if (blinkTimer > 0) {
                        // Other actors choose their action before their state advances, within the
                        // same frame.
                        chooseAction(blinkTimer);
                    }
                    if (blinkTimer == 0) {
                        updatePlayerState();
                    } else {
                        updateEnemyState(blinkTimer);
                    }
                    drawFrameSprite(
                            posX[blinkTimer] - (int) frameOffsets[frame[blinkTimer]][0],
                            posY[blinkTimer] - (int) frameOffsets[frame[blinkTimer]][1],
                            loadFrame(frame[blinkTimer], defaultPalette, animIndices[blinkTimer]),
                            facing[blinkTimer],
                            frame[blinkTimer]
                    );
                    if (gameData.effectCounts[frame[blinkTimer]] > 0) {
                        applyHit(blinkTimer, frame[blinkTimer]);
                    }
                }
                // Effects run for every slot even when the actor there is inactive, since the
                // effect arrays do not depend on health.
                if (effectFrames[blinkTimer] > 0) {
                    updateEntity(blinkTimer);
                }
            }
            if (frameCounter2 == 1) {
                updatePlayer();
            }
        } catch (Exception e) {
        }
    }

    // ========================
    // ENTITY UPDATE FUNCTIONS
    // ========================
    // Update and draw the effect in the given slot according to its kind
    // (effectFrames[slot]); kinds 1 and 2 can damage actors they touch.
    private void updateEntity(int slot) {
        switch (effectFrames[slot]) {
            case 0x1: {
                // Count down the pause between hits
                if (effectType[slot] > 0) {
                    effectType[slot]--;
                }
                // After a hit the cooldown is set to 7 and drops by 1 each frame before this test.
                // A player standing in range is therefore hit once every 7 frames. The hit also
                // needs an exact Y match and health above 1.
                if ((health[0] > 1) && (effectType[slot] < 0x1) &&
                        (posY[0] == entityY[slot]) &&
                        (isWithin(posX[0], ((int) entityX[slot] + 0x10), 0xE))
                ) {
                    state[0] = 30;
                    health[0]--;
                    effectType[slot] = 0x7;
                    // The colour is picked from health after the decrement but before the clamp
                    // below.
                    if (health[0] < 30) {
                        healthBarColor = 0x902060;
                    } else {
                        healthBarColor = 0xFF0000;
                    }
                    // At 1 the player is held at 1 and switched to state 35 instead of reaching 0.
                    if (health[0] < 2) {
                        health[0] = 1;
                        state[0] = 35;
                    }
                    stateTimer[0] = 0;
                }
                break;
            }
            case 0x2: {
                // 12-step animation cycle
                effectType[slot]++;
                // Steps run 0 to 11 and wrap. The first call from effectType 0 shows step 1.
                if (effectType[slot] > 0xB) {
                    effectType[slot] = 0x0;
                }
                switch (effectType[slot]) {
                    // The column is drawn in 8 px cells from 39 px up. Steps 0-1 show four body
                    // cells, step 2 three, step 3 two, step 4 one, with the end cell just below
                    // them. Steps 5-11 show only the end cell at 39 px. The base image alternates
                    // between 3 and 24 on steps 0 and 1.
                    case 0x0:
                    case 0x1: {
                        drawImageAt(
                                (int) entityX[slot] -
                                        (int) cellOffsets[1][0],
                                (int) entityY[slot] - 39 -
                                        (int) cellOffsets[1][1],
                                effectImages2[1]
                        );
                        drawImageAt(
                                (int) entityX[slot] -
                                        (int) cellOffsets[1][0],
                                (int) entityY[slot] - 31 -
                                        (int) cellOffsets[1][1],
                                effectImages2[1]
                        );
                        drawImageAt(
                                (int) entityX[slot] -
                                        (int) cellOffsets[1][0],
                                (int) entityY[slot] - 23 -
                                        (int) cellOffsets[1][1],
                                effectImages2[1]
                        );
                        drawImageAt(
                                (int) entityX[slot] -
                                        (int) cellOffsets[1][0],
                                (int) entityY[slot] - 15 -
                                        (int) cellOffsets[1][1],
                                effectImages2[1]
                        );
                        drawImageAt(
                                (int) entityX[slot] -
                                        (int) cellOffsets[2][0],
                                (int) entityY[slot] -
                                        (int) cellOffsets[2][1],
                                effectImages2[2]
                        );
                        if (effectType[slot] == 0) {
                            drawImageAt(
                                    (int) entityX[slot] -
                                            (int) cellOffsets[3][0],
                                    (int) entityY[slot] -
                                            (int) cellOffsets[3][1],
                                    effectImages2[3]
                            );
                        } else {
                            drawImageAt(
                                    (int) entityX[slot] -
                                            (int) cellOffsets[24][0],
                                    (int) entityY[slot] -
                                            (int) cellOffsets[24][1],
                                    effectImages2[24]
                            );
                        }
                        break;
                    }
                    case 0x2: {
                        drawImageAt(
                                (int) entityX[slot] -
                                        (int) cellOffsets[1][0],
                                (int) entityY[slot] - 39 -
                                        (int) cellOffsets[1][1],
                                effectImages2[1]
                        );
                        drawImageAt(
                                (int) entityX[slot] -
                                        (int) cellOffsets[1][0],
                                (int) entityY[slot] - 31 -
                                        (int) cellOffsets[1][1],
                                effectImages2[1]
                        );
                        drawImageAt(
                                (int) entityX[slot] -
                                        (int) cellOffsets[1][0],
                                (int) entityY[slot] - 23 -
                                        (int) cellOffsets[1][1],
                                effectImages2[1]
                        );
                        drawImageAt(
                                (int) entityX[slot] -
                                        (int) cellOffsets[2][0],
                                (int) entityY[slot] - 15 -
                                        (int) cellOffsets[2][1],
                                effectImages2[2]
                        );
                        break;
                    }
                    case 0x3: {
                        drawImageAt(
                                (int) entityX[slot] -
                                        (int) cellOffsets[1][0],
                                (int) entityY[slot] - 39 -
                                        (int) cellOffsets[1][1],
                                effectImages2[1]
                        );
                        drawImageAt(
                                (int) entityX[slot] -
                                        (int) cellOffsets[1][0],
                                (int) entityY[slot] - 31 -
                                        (int) cellOffsets[1][1],
                                effectImages2[1]
                        );
                        drawImageAt(
                                (int) entityX[slot] -
                                        (int) cellOffsets[2][0],
                                (int) entityY[slot] - 23 -
                                        (int) cellOffsets[2][1],
                                effectImages2[2]
                        );
                        break;
                    }
                    case 0x4: {
                        drawImageAt(
                                (int) entityX[slot] -
                                        (int) cellOffsets[1][0],
                                (int) entityY[slot] - 39 -
                                        (int) cellOffsets[1][1],
                                effectImages2[1]
                        );
                        drawImageAt(
                                (int) entityX[slot] -
                                        (int) cellOffsets[2][0],
                                (int) entityY[slot] - 31 -
                                        (int) cellOffsets[2][1],
                                effectImages2[2]
                        );
                        break;
                    }
                    case 0x5:
                    case 0x6:
                    case 0x7:
                    case 0x8:
                    case 0x9:
                    case 0xA:
                    case 0xB: {
                        drawImageAt(
                                (int) entityX[slot] -
                                        (int) cellOffsets[2][0],
                                (int) entityY[slot] - 39 -
                                        (int) cellOffsets[2][1],
                                effectImages2[2]
                        );
                        break;
                    }
                    default:
                        break;
                }
                // Damage every actor in the effect's lane and range during the first steps of the cycle
                for (targetSlot = 0; targetSlot < 5; targetSlot++) {
                    // Damage lands only on steps 0-2, three frames of each 12, at 4 health per
                    // frame. For example 10 becomes 6, then 2, then -2, which is clamped to 1. A
                    // target left at 1 is skipped from then on.
                    if ((health[targetSlot] > 1) && (effectType[slot] < 0x3) &&
                            (entityDY[slot] == lane[targetSlot]) &&
                            (isWithin((int) posX[targetSlot], ((int) entityX[slot] + 0x7), 0xA))
                    ) {
                        state[targetSlot] = 33;
                        health[targetSlot] -= 0x4;
                        if (targetSlot == 0) {
                            if (health[0] < 30) {
                                healthBarColor = 0x902060;
                            } else {
                                healthBarColor = 0xFF0000;
                            }
                        } else {
                            // This records the last non-player slot an effect hit.
                            activeSlot = targetSlot;
                        }
                        if (health[targetSlot] < 2) {
                            health[targetSlot] = 1;
                        }
                        stateTimer[targetSlot] = 0;
                    }
                }
                break;
            }
            case 0x3: {
                // Rise for 11 frames, then deactivate
                effectType[slot]++;
                if (effectType[slot] > 0xA) {
                    effectFrames[slot] = 0x0;
                }
                drawImageAt(
                        (int) entityX[slot] -
                                (int) spriteOffsets2[29][0],
                        (int) entityY[slot] -
                                (int) effectType[slot] -
                                (int) spriteOffsets2[29][1],
                        spriteImages[29]
                );
                break;
            }
            case 0x4: {
                // Blink phase
                if (effectType[slot]++ > 0x2) {
                    effectType[slot] = 0x0;
                }
                // Deactivate after the timeout
                if (entityDY[slot]++ > 0x32) {
                    effectFrames[slot] = 0x0;
                }
                if (effectType[slot] != 0x1) {
                    graphics.setColor(0x0, 0x0, 0x0);
                    // In MIDP, anchor 0x14 is TOP | LEFT, so the text's top-left corner sits 30 px
                    // left of and 5 px above the entity point.
                    graphics.drawString("*MINIMAP", (int) entityX[slot] - 30, (int) entityY[slot] - 5, 0x14);
                }
                break;
            }
            default:
                break;
        }
    }

    // ========================
    // PLAYER MOVEMENT FUNCTIONS
    // ========================
    // Move the player forward in their facing direction, undoing the move
    // when the tile in front blocks it.
    //
    // step: number of pixels to advance.
    private void moveForward(int step) {
        if (facing[0] == 0) {
            // Stay inside the right screen edge
            if (posX[0] < screenWidth - 0xA) {
                // Facing 0 moves right. The step is taken first, then the tile is tested, then the
                // step is undone, so a blocked step leaves posX unchanged. The probed column is
                // scrollOffset + (posX + 5) / 16; for example posX 43 probes window column 3. Type
                // 1 blocks only at groundY or ceilingY, whichever lane the player is in.
                posX[0] = posX[0] + step;
                // Tile type 1 blocks the player on the ground except in states 4, 5 and 13
                if ((byteAt(tileMap[lane[0]], (int) scrollOffset +
                        (int) ((int) posX[0] + 0x5) / 0x10) == 0x1) &&
                        (state[0] != 0x4) && (state[0] != 0x5) &&
                        (state[0] != 0xD) &&
                        ((posY[0] == groundY) ||
                                (posY[0] == ceilingY))
                ) {
                    posX[0] = posX[0] - step;
                } else if (((byteAt(tileMap[lane[0]], (int) scrollOffset +
                        (int) ((int) posX[0] +
                                0x5) / 0x10) == 0x2) ||
                        (byteAt(tileMap[lane[0]], (int) scrollOffset +
                                (int) ((int) posX[0] +
                                        0x5) / 0x10) == 0x3)
                )
                        // Tile type 2 blocks below its height, type 3 always
                        &&
                        ((lane[0] == 0x1) && (posY[0] > groundY - 0x1E)
                                ||
                                ((lane[0] == 0x2) && (posY[0] > ceilingY - 0x1E))
                                ||
                                (byteAt(tileMap[lane[0]], (int) scrollOffset +
                                        (int) ((int) posX[0] +
                                                0x5) / 0x10) == 0x3)
                        )
                ) {
                    // In state 5, hitting a type-3 tile or the screen edge switches to state 15
                    // and resets the timer. Type 2 blocks only below 30 px above the lane's base:
                    // with groundY at 100, lane 1 passes only at posY 70 or less.
                    if ((state[0] == 0x5) &&
                            (byteAt(tileMap[lane[0]], (int) scrollOffset +
                                    (int) ((int) posX[0] + 0x5) / 0x10) ==
                                    0x3)
                    ) {
                        state[0] = 0xF;
                        stateTimer[0] = 0;
                    }
                    //Push player back
                    posX[0] = posX[0] - step;
                }
            } else {
                if (state[0] == 0x5) {
                    state[0] = 0xF;
                    stateTimer[0] = 0;
                }
            }
        } else {
            // Stay inside the left screen edge
            if (posX[0] > 0xA) {
                posX[0] = posX[0] - step;
                // Java division truncates toward zero, so a probe of posX - 5 between -15 and -1
                // still maps to window column 0.
                if (
                        (byteAt(tileMap[lane[0]], (int) scrollOffset +
                                (int) ((int) posX[0] - 0x5) / 0x10) == 0x1)
                                &&
                                (state[0] != 0x4) && (state[0] != 0x5) &&
                                (state[0] != 0xD) &&
                                ((posY[0] == groundY) ||
                                        (posY[0] == ceilingY))
                ) {
                    posX[0] = posX[0] + step;
                } else if (((byteAt(tileMap[lane[0]], (int) scrollOffset +
                        (int) ((int) posX[0] -
                                0x5) / 0x10) == 0x2) ||
                        (byteAt(tileMap[lane[0]], (int) scrollOffset +
                                (int) ((int) posX[0] -
                                        0x5) / 0x10) == 0x3)
                )
                        &&
                        ((lane[0] == 0x1) &&
                                (posY[0] > groundY - 0x1E)
                                ||
                                ((lane[0] == 0x2) && (posY[0] >
                                        ceilingY - 0x1E))
                                ||
                                (byteAt(tileMap[lane[0]], (int) scrollOffset +
                                        (int) ((int) posX[0] -
                                                0x5) / 0x10) == 0x3)
                        )
                ) {
                    if ((state[0] == 0x5) &&
                            (byteAt(tileMap[lane[0]], (int) scrollOffset +
                                    (int) ((int) posX[0] - 0x5) / 0x10) ==
                                    0x3)
                    ) {
                        state[0] = 0xF;
                        stateTimer[0] = 0;
                    }
                    //Push player back
                    posX[0] = posX[0] + step;
                }
            } else {
                if (state[0] == 0x5) {
                    state[0] = 0xF;
                    stateTimer[0] = 0;
                }
            }
        }
    }

    // Move the player backward (opposite to their facing direction),
    // undoing the move when it enters a tile of type 1 to 3.
    //
    // step: number of pixels to retreat.
    private void moveBack(int step) {
        if (facing[0] == 1) {
            if (posX[0] < screenWidth - 0xA) {
                posX[0] = posX[0] + step;
                // Facing 1 moves right here. Any tile of type 1-3 blocks, whatever the height or
                // state, and reaching an edge changes no state, unlike moveForward.
                if ((byteAt(tileMap[lane[0]], (int) scrollOffset +
                        (int) ((int) posX[0] + 0x5) / 0x10) > 0x0)
                        && (byteAt(tileMap[lane[0]], (int) scrollOffset +
                        (int) ((int) posX[0] + 0x5) / 0x10) < 0x4)
                ) {
                    posX[0] = posX[0] - step;
                }
            }
        } else {
            if (posX[0] > 0xA) {
                posX[0] = posX[0] - step;
                if ((byteAt(tileMap[lane[0]], (int) scrollOffset +
                        (int) ((int) posX[0] - 0x5) / 0x10) > 0x0)
                        && (byteAt(tileMap[lane[0]], (int) scrollOffset +
                        (int) ((int) posX[0] - 0x5) / 0x10) < 0x4)
                ) {
                    posX[0] = posX[0] + step;
                }
            }
        }
    }

}
