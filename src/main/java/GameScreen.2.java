import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

/**
 * Screen state lives in static fields that every screen shares. cursor, frameTick, screenTimer and
 * blinkTimer double as per-screen sub-steps, blink counters and loop variables, so each screen
 * resets the ones it reads before relying on them.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private static int   screenWidth;
    private static int   screenHeight;
    private Image[] hudImages = new Image[17];
    private Image[] effectImages = new Image[3];
    private Image[] objectImages = new Image[25];
    private Image[] spriteImages = new Image[40];
    private Image backgroundImage;
    private Image cornerImage;
    private Sprite enemySprite;
    /**
     * One row per animation frame index: [0] and [1] are x and y amounts subtracted from the draw
     * position, limited to -128..127 by the byte type.
     */
    private static byte[][] frameOffsets = new byte[155][2];
    public  AnimationFrames gameData;
    private Image backBuffer2;
    private Graphics graphics;
    /**
     * MIDP constants: system face, plain style, small size.
     */
    public  static final Font font = Font.getFont(0, 0, 8);
    private static int   gameState;
    private static int   stage;
    private static int   loadStatus;
    private static int[] frame = new int[5];
    private static int[] extraStates = new int[5];
    private static int[] health = new int[5];
    private static int[] state = new int[5];
    private static int[] stateTimer = new int[5];
    private static int[] ammo = new int[5];
    private static int[] extraTimers = new int[5];
    private static int[] extraCounts = new int[5];
    private static int[] extraFlags = new int[5];
    private static int[] cursorColor = new int[5];
    private static int   itemCount;
    private static int   killCount;
    private static int   score;
    private static int   fadeLevel;
    private static int   bestTime;
    private static int   gameMode;
    private static int   levelIndex;
    private static int   columnIndex;
    private static int   tickCounter;
    private static int   delayCounter;
    private static int   waitCounter;
    private static int   menuSelection;
    private static int   blinkTimer;
    private static int   screenTimer;
    private static int   collisionFlag;
    private static int   columnIndex2;
    private static int   fillX;
    private static int   frameTick;
    private static int   cursor;
    private static int   centerX;
    private static int   centerY;
    private BitmapFont textRenderer;
    private int animFrame;
    private boolean isPaused = false;
    public final int[] defaultPalette = { 0x00000000 };

    /**
     * Draws the mini-map for the current stage. Each cell is an x,y pair in mapCoords, and
     * mapCells holds 12 entries per stage, so stage 2 column 3 reads mapCells[15].
     */
    private void drawStageSelect() {
        graphics.setColor(0, 0, 0);
        fillRectangle(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        fillRectangle((centerX - 55), (centerY - 60), (centerX + 55), (centerY + 60));
        drawImageAt((centerX - 55), (centerY - 60), hudImages[13]);
        textRenderer.setColor(0);
        textRenderer.drawString(graphics, "mini-map", (centerX - 10), (centerY - 60 + 4));
        // frameTick flips between 0 and 1 on every call (see the end of this method), so "*skip"
        // and the current-cell marker show on every other frame.
        if (frameTick == 1) {
            graphics.setColor(0, 0, 0);
            textRenderer.drawString(graphics, "*skip", (centerX - 55 + 3), (centerY + 60 - 18));
        }
        if (stage < 3) {
            // cursor is reused as the loop counter, so it leaves this method at the loop's end
            // value (46 here), not at a menu sub-step.
            for (cursor = 2; cursor < 45; cursor += 2) {
                graphics.setColor(192, 192, 192);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[cursor],
                    (centerY - 30) + this.gameData.mapCoords[cursor + 1], 8, 8);
            }
            drawSprite((centerX - 50), (centerY - 30), enemySprite, 1);
            drawImageAt((centerX - 50) + 91, (centerY - 30) + 21, hudImages[11]);
            drawImageAt((centerX - 50) + 1, (centerY - 30) + 31, hudImages[12]);
            // This is painted after the loop, so it covers the grey square the loop drew at pair
            // 44.
            graphics.setColor(0, 0, 0);
            graphics.fillRect(
                (centerX - 50) + this.gameData.mapCoords[44],
                (centerY - 30) + this.gameData.mapCoords[45], 8, 8);
            if (frameTick == 1) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12]],
                    (centerY - 30) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12] + 1], 8, 8);
            }
            graphics.setColor(192, 192, 192);
            graphics.setFont(font);
            graphics.drawString("2", (centerX + 55 - 19), (centerY + 60 - 18), 20);
        } else if (stage < 6) {
            for (cursor = 46; cursor < 99; cursor += 2) {
                graphics.setColor(192, 192, 192);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[cursor],
                    (centerY - 30) + this.gameData.mapCoords[cursor + 1], 8, 8);
            }
            drawSprite((centerX - 50) + 28, (centerY - 30), enemySprite, 1);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(
                (centerX - 50) + this.gameData.mapCoords[98],
                (centerY - 30) + this.gameData.mapCoords[99], 8, 8);
            if (frameTick == 1) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12]],
                    (centerY - 30) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12] + 1], 8, 8);
            }
            graphics.setColor(192, 192, 192);
            graphics.setFont(font);
            graphics.drawString("4", (centerX + 55 - 19), (centerY + 60 - 18), 20);

        } else if (stage < 9) {
            // These stages offset the map x by 45 instead of 50, including the markers below.
            for (cursor = 100; cursor < 159; cursor += 2) {
                graphics.setColor(192, 192, 192);
                graphics.fillRect(
                    (centerX - 45) + this.gameData.mapCoords[cursor],
                    (centerY - 30) + this.gameData.mapCoords[cursor + 1], 8, 8);
            }
            drawSprite((centerX - 50) + 98, ((centerY - 30) + 10), enemySprite, 0);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(
                (centerX - 45) + this.gameData.mapCoords[158],
                (centerY - 30) + this.gameData.mapCoords[159], 8, 8);
            if (frameTick == 1) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(
                    (centerX - 45) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12]],
                    (centerY - 30) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12] + 1], 8, 8);
            }
            graphics.setColor(192, 192, 192);
            graphics.setFont(font);
            graphics.drawString("6", (centerX + 55 - 19), (centerY + 60 - 18), 20);
        } else if (stage == 9) {
            for (cursor = 162; cursor < 179; cursor += 2) {
                graphics.setColor(192, 192, 192);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[cursor],
                    (centerY - 30) + this.gameData.mapCoords[cursor + 1], 8, 8);
            }
            drawSprite((centerX - 50) + 8, (centerY - 30), enemySprite, 1);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(
                (centerX - 50) + this.gameData.mapCoords[180],
                (centerY - 30) + this.gameData.mapCoords[181], 8, 8);
            // Stages 9 to 11 read the marker pair two slots after the mapCells entry (+2 and +3),
            // unlike stages 1 to 8.
            if (frameTick == 1) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12] + 2],
                    (centerY - 30) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12] + 3], 8, 8);
            }
            graphics.setColor(192, 192, 192);
            graphics.setFont(font);
            graphics.drawString("1", (centerX + 55 - 11), (centerY + 60 - 18), 20);
        } else if (stage == 10) {
            for (cursor = 162; cursor < 171; cursor += 2) {
                graphics.setColor(192, 192, 192);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[cursor],
                    (centerY - 30) + this.gameData.mapCoords[cursor + 1], 8, 8);
            }
            drawSprite((centerX - 50) + 8, (centerY - 30), enemySprite, 1);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(
                (centerX - 50) + this.gameData.mapCoords[172],
                (centerY - 30) + this.gameData.mapCoords[173], 8, 8);
            if (frameTick == 1) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12] + 2],
                    (centerY - 30) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12] + 3], 8, 8);
            }
            graphics.setColor(192, 192, 192);
            graphics.setFont(font);
            graphics.drawString("3", (centerX + 55 - 19), (centerY + 60 - 18), 20);
        } else if (stage == 11) {
            for (cursor = 182; cursor < 201; cursor += 2) {
                graphics.setColor(192, 192, 192);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[cursor],
                    (centerY - 30) + this.gameData.mapCoords[cursor + 1], 8, 8);
            }
            drawSprite((centerX - 50) + 80, (centerY - 30), enemySprite, 0);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(
                (centerX - 50) + this.gameData.mapCoords[200],
                (centerY - 30) + this.gameData.mapCoords[201], 8, 8);
            if (frameTick == 1) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(
                    (centerX - 50) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12] + 2],
                    (centerY - 30) + this.gameData.mapCoords[this.gameData.mapCells[columnIndex + (stage - 1) * 12] + 3], 8, 8);
            }
            graphics.setColor(192, 192, 192);
            graphics.setFont(font);
            graphics.drawString("5", (centerX + 55 - 19), (centerY + 60 - 18), 20);
        }
        // Any value other than 1 becomes 1 here, including the multiple of 15 that fillBackground
        // leaves.
        if (frameTick == 1) {
            frameTick = 0;
        } else {
            frameTick = 1;
        }
    }

    /**
     * Shows the lock message while counting calls in cursor, so cursor must be 0 on entry.
     */
    private void drawUnlockNotice(int mode) {
        drawMenuState(animFrame);
        // The black box sits 2 px right and down of the white one and shows as a shadow edge.
        graphics.setColor(0, 0, 0);
        fillRectangle((centerX - 48), (centerY - 38), (centerX + 52), (centerY + 42 + 5));
        graphics.setColor(255, 255, 255);
        fillRectangle((centerX - 50), (centerY - 40), (centerX + 50), (centerY + 40 + 5));
        drawTextLines((centerX + 35 - 20), screenHeight, 13);
        if (mode == 1) {
            textRenderer.setColor(0);
            textRenderer.drawString(graphics, "you must complete ", (centerX - textRenderer.stringWidth("you must complete ") / 2), (centerY - 10));
            textRenderer.drawString(graphics, "normal mode", (centerX - textRenderer.stringWidth("normal mode") / 2), (centerY - 3));
            textRenderer.drawString(graphics, "to unlock this setting.", (centerX - textRenderer.stringWidth("to unlock this setting.") / 2), (centerY + 4));
        } else {
            textRenderer.setColor(0);
            textRenderer.drawString(graphics, "you must complete ", (centerX - textRenderer.stringWidth("you must complete ") / 2), (centerY - 10));
            textRenderer.drawString(graphics, "time attack mode", (centerX - textRenderer.stringWidth("time attack mode") / 2), (centerY - 3));
            textRenderer.drawString(graphics, "to unlock this setting.", (centerX - textRenderer.stringWidth("to unlock this setting.") / 2), (centerY + 4));
        }
        // This fires on the call where cursor was 21, so starting from 0 the notice stays up for
        // 22 calls before gameState goes back to 6.
        if (cursor++ > 20) {
            gameState = 6;
            cursor = 0;
        }
    }

    private void drawGameHud() {
        this.drawMenuState(this.animFrame);
        graphics.setColor(255, 255, 255);
        graphics.setFont(font);
        graphics.drawString(new StringBuffer().append("Kills: ").append(killCount).toString(), (screenWidth / 2 - 45), (screenHeight / 2 - 40), 20);
        // HP shown is health[0] plus 90 per item beyond the first. Health 40 with itemCount 3
        // shows 220, and itemCount 0 subtracts 90.
        graphics.drawString(new StringBuffer().append("Remain HP: ").append(health[0] + ((itemCount - 1) * 90)).toString(), (screenWidth / 2 - 45), (screenHeight / 2 - 20), 20);
        if (gameMode == 1) {
            // In mode 1 the minutes are shown as 99 minus bestTime.
            graphics.drawString(new StringBuffer().append("Time: ").append(99 - bestTime).append(" min ").append(fadeLevel).append(" sec").toString(), (screenWidth / 2 - 45), (screenHeight / 2), 20);
        } else {
            graphics.drawString(new StringBuffer().append("Time: ").append(bestTime).append("min ").append(fadeLevel).append("sec").toString(), (screenWidth / 2 - 45), (screenHeight / 2), 20);
        }
        // The bonus is applied once: cursor 1 adds it and moves to 2, so later frames only redraw
        // it. It adds onto the existing score rather than replacing it.
        if (cursor == 1) {
            // The clamp keeps the item term at no less than -1 times its multiplier.
            if (itemCount < 0) {
                itemCount = 0;
            }
            if (gameMode == 1) {
                score = (((score + killCount * 8) + ammo[0]) + ((itemCount - 1) * 20) + bestTime * 4);
            } else if (gameMode == 2) {
                // Mode 2 example: score 0, 10 kills, ammo[0] 5, itemCount 2 and bestTime 3 give
                // 150 + 5 + 50 + 60 = 265. A gameMode outside 1 to 3 leaves score unchanged.
                score = (((score + killCount * 15) + ammo[0]) + ((itemCount - 1) * 50) + bestTime * 20);
            } else if (gameMode == 3) {
                score = (((score + killCount * 25) + ammo[0]) + ((itemCount - 1) * 80) + bestTime * 40);
            }
            // The cap applies after the bonus is added.
            if (score > 30000) {
                score = 30000;
            }
            cursor = 2;
        }
        graphics.drawString(new StringBuffer().append("Points: ").append(score).toString(), (screenWidth / 2 - 30), (screenHeight / 2 + 30), 20);
        // Cycles frame[1] through 4, 5, 6, 7 and back to 4. A value below 4 climbs up into that
        // cycle.
        if (frame[1] > 6) {
            frame[1] = 4;
        } else {
            frame[1]++;
        }
        this.drawFrameSprite(
            ((screenWidth / 2 - 45) - frameOffsets[frame[1]][0]),
            ((screenHeight / 2 + 45) - frameOffsets[frame[1]][1]),
            this.loadFrame(frame[1], defaultPalette, 0xC0C0C0), 1, frame[1]);
        graphics.setColor(0, 0, 0);
        // This fires when blinkTimer was 3, so the corner image appears on one call in four.
        if (blinkTimer++ > 2) {
            drawImageAt(screenWidth - 33, screenHeight - 8, cornerImage);
            blinkTimer = 0;
        }
    }

    /**
     * Tiles effectImages[1] over the screen on a 15 px grid. frameTick is the inner loop variable,
     * so it ends at the first multiple of 15 not below screenHeight.
     */
    private void fillBackground() {
        fillX = 0;
        while (fillX < screenWidth) {
            for (frameTick = 0; frameTick < screenHeight; frameTick += 15) {
                drawImageAt(fillX, frameTick, effectImages[1]);
            }
            fillX += 15;
        }
        setAnimFrame(11);
    }

    private void clearBuffer() {
        graphics.setColor(0, 0, 0);
        fillRectangle(0, 0, screenWidth, screenHeight);
    }

    /**
     * Waits ten calls before its one-time setup.
     */
    private void updateIntro(Graphics graphics) {
        ++screenTimer;
        if (screenTimer == 10) {
            // The back buffer is created once, and from then on the graphics field draws into it.
            // The parameter shadows the field, which is why this.graphics is used.
            if (backBuffer2 == null) {
                backBuffer2 = Image.createImage(screenWidth, screenHeight);
                this.graphics = backBuffer2.getGraphics();
            }
            clearBuffer();
            setAnimFrame(1);
            gameState = 3;
            // Start values come from the screen size. A screen 176 wide and 240 high gives
            // screenTimer 330 and frameTick 186.
            screenTimer = screenHeight + 90;
            frameTick = screenWidth + 10;
            cursor = 0;
            // loadStatus 0 is the sound-on setting (see drawSoundMenu), so music starts only then.
            if (loadStatus == 0) playMusic(0);
        }
    }

    private void drawPressAnyKey(Graphics graphics) {
        try {
            // Setting isPaused makes drawMainMenu reload its "menu0" background on its next call.
            isPaused = true;
            textRenderer.setColor(0xFFFFFF);
            // Widens the clip to the full screen before painting the bottom strip.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            // The strip is cleared on every call, so frames that skip the text show it blank.
            graphics.fillRect(0, screenHeight - 12, screenWidth, 12);
            // This fires when screenTimer was 5, so the prompt shows on five calls out of six.
            if (screenTimer++ > 4) {
                screenTimer = 0;
            } else {
                textRenderer.drawString(graphics, "[press any key]", (screenWidth - (textRenderer.stringWidth("[press any key]"))) / 2, screenHeight - 11);
            }
        } catch (Exception ex) {
            // Exception ignored
        }
    }

    private void drawPauseMenu() {
        if (blinkTimer++ > 2) {
            blinkTimer = 0;
        }
        drawMenuState(animFrame);
        
        // The grey box, offset 3 px, shows as a shadow under the white one. It is five text lines
        // tall for four items.
        graphics.setColor(0x585858);
        graphics.fillRect((centerX - 32 + 3), (centerY - 32 + 3), 60, (textRenderer.getHeight() * 5));
        graphics.setColor(255, 255, 255);
        graphics.fillRect((centerX - 32), (centerY - 32), 60, (textRenderer.getHeight() * 5));
        
        graphics.setColor(0, 0, 0);
        textRenderer.setColor(0);
        textRenderer.drawString(graphics, "continue", (centerX - 32 + 14), (centerY - 32 + 4));
        textRenderer.drawString(graphics, "settings", (centerX - 32 + 14), (centerY - 32 + 4 + 1 * textRenderer.getHeight()));
        textRenderer.drawString(graphics, "help", (centerX - 32 + 14), (centerY - 32 + 4 + 2 * textRenderer.getHeight()));
        textRenderer.drawString(graphics, "exit", (centerX - 32 + 14), (centerY - 32 + 4 + 3 * textRenderer.getHeight()));
        // As blinkTimer cycles 0..3, the pointer x shifts by blinkTimer - 5 (-5 to -2). Its y
        // moves one text line per menuSelection step.
        drawImageAt((centerX - 32 + 7 + blinkTimer - 5), (centerY - 32 - 1 + textRenderer.getHeight() / 2 + menuSelection * textRenderer.getHeight()), spriteImages[0]);       
    }

    /**
     * Items are stacked upward from y in two-line steps, with "start game" topmost at y minus six
     * lines.
     */
    private void drawStartMenuItems(int x, int y) {
        textRenderer.setColor(0xFFFFFF);
        textRenderer.drawString(graphics, "quit game", x, y);
        textRenderer.drawString(graphics, "help & intro", x, y - 2 * textRenderer.getHeight());
        textRenderer.drawString(graphics, "settings", x, y - 4 * textRenderer.getHeight());
        textRenderer.drawString(graphics, "start game", x, y - 6 * textRenderer.getHeight());
    }

    /**
     * cursor steps from 0 to 3 over successive calls, running one setup step per call. At 3 the
     * menu is drawn on every call, and an exception ends only the current frame's drawing.
     */
    private void drawMainMenu() {
        if (isPaused) {
            backgroundImage = this.loadImage("menu0");
            isPaused = false;
        }
        // The pointers below move 14 px per menuSelection step. That matches the two-line item
        // spacing only when the textRenderer height is 7.
        int menuBaseY = screenHeight - textRenderer.getHeight() * 3;
        int menuX = centerX - 31;
        try {
            drawMenuState(animFrame);
            drawImageAt(centerX - backgroundImage.getWidth() / 2, 10, backgroundImage);
            if (cursor == 0) {
                frameTick = 0;
                columnIndex2 = 0;
                collisionFlag = 0;
                screenTimer = 0;
                levelIndex = 0;
                cursor = 1;
                setAnimFrame(1);
                if (loadStatus == 0) playMusic(0);
            } else if (cursor == 1) {
                screenTimer += 15;
                cursor = 2;
                state[0] = 0;
                cursorColor[0] = 0xFFC080;
                setAnimFrame(1);
            } else if (cursor == 2) {
                setAnimFrame(3);
                cursor = 3;
            } else if (cursor == 3) {
                updateState();
                drawStartMenuItems(menuX, menuBaseY);
                drawFrameSprite(menuX - 10 - frameOffsets[frame[0]][0], menuBaseY - (textRenderer.getHeight() * 4) + menuSelection * 14 - frameOffsets[frame[0]][1] - 7, loadFrame(frame[0], defaultPalette, cursorColor[0]), 0, frame[0]);
                // Once state[0] 45 has run past stateTimer 11 it falls back to 0. The same check
                // follows in each menu.
                if (state[0] == 45 && stateTimer[0] > 11) {
                    state[0] = 0;
                }
                drawImageAt(menuX, menuBaseY - (textRenderer.getHeight() * 4) + menuSelection * 14 - 5, hudImages[5]);
            }
        } catch (Exception ex) {
            // Exception ignored
        }
    }

    /**
     * The cursor 0 call sets up and clears the frame, so the background drawn above is wiped and
     * that frame keeps only what drawTextLines draws afterwards. Unlike drawMainMenu, this method
     * catches no exception.
     */
    private void drawNewGameMenu() {
        int menuBaseY = screenHeight - textRenderer.getHeight() * 3;
        int menuX = centerX - 31;
        drawMenuState(animFrame);
        drawImageAt(centerX - backgroundImage.getWidth() / 2, 10, backgroundImage);
        if (cursor == 0) {
            clearBuffer();
            drawTextLines((centerX + 35 - 20), screenHeight, 13);
            setAnimFrame(4);
            cursor = 1;
            menuSelection = 0;
            cursorColor[0] = 0xFF0080;
        } else {
            updateState();
            textRenderer.setColor(0xFFFFFF);
            textRenderer.drawString(graphics, "new game", centerX - 31, screenHeight - textRenderer.getHeight() * 7);
            textRenderer.drawString(graphics, "saved game", centerX - 31, screenHeight - textRenderer.getHeight() * 9);
            drawFrameSprite(menuX - 10 - frameOffsets[frame[0]][0], menuBaseY - (textRenderer.getHeight() * 4) + menuSelection * 14 - frameOffsets[frame[0]][1] - 7, loadFrame(frame[0], defaultPalette, cursorColor[0]), 0, frame[0]);
            if (state[0] == 45 && stateTimer[0] > 11) {
                state[0] = 0;
            }
            drawImageAt(menuX, menuBaseY - (textRenderer.getHeight() * 4) + menuSelection * 14 - 5, hudImages[5]);
        }
    }

    private void drawModeMenu() {
        int menuBaseY = screenHeight - textRenderer.getHeight() * 3;
        int menuX = centerX - 31;
        drawMenuState(animFrame);
        drawImageAt(centerX - backgroundImage.getWidth() / 2, 10, backgroundImage);
        if (cursor == 0) {
            clearBuffer();
            drawTextLines((centerX + 35 - 20), (screenHeight - 15), 13);
            setAnimFrame(5);
            cursor = 1;
            menuSelection = 0;
            cursorColor[0] = 0xC0C000;
        } else {
            updateState();
            textRenderer.setColor(0xFFFFFF);
            // Rows at 9, 7 and 5 lines above the bottom run down the screen in selection order 0,
            // 1, 2.
            textRenderer.drawString(graphics, "normal mode", centerX - 31, screenHeight - textRenderer.getHeight() * 9);
            textRenderer.drawString(graphics, "time attack", centerX - 31, screenHeight - textRenderer.getHeight() * 7);
            textRenderer.drawString(graphics, "sudden death", centerX - 31, screenHeight - textRenderer.getHeight() * 5);
            drawFrameSprite(menuX - 10 - frameOffsets[frame[0]][0], menuBaseY - (textRenderer.getHeight() * 4) + menuSelection * 14 - frameOffsets[frame[0]][1] - 7, loadFrame(frame[0], defaultPalette, cursorColor[0]), 0, frame[0]);
            if (state[0] == 45 && stateTimer[0] > 11) {
                state[0] = 0;
            }
            drawImageAt(menuX, menuBaseY - (textRenderer.getHeight() * 4) + menuSelection * 14 - 5, hudImages[5]);
        }
    }

    private void drawSoundMenu() {
        int menuBaseY = screenHeight - textRenderer.getHeight() * 3;
        int menuX = centerX - 31;
        try {
            drawMenuState(animFrame);
            drawImageAt(centerX - backgroundImage.getWidth() / 2, 10, backgroundImage);
            if (cursor == 0) {
                clearBuffer();
                drawTextLines((centerX + 35 - 20), screenHeight, 13);
                setAnimFrame(9);
                cursor = 1;
                // This menu opens with the pointer on entry 1, not 0.
                menuSelection = 1;
                cursorColor[0] = 0x80c000;
            } else {
                updateState();
                drawFrameSprite(menuX - 10 - frameOffsets[frame[0]][0], menuBaseY - (textRenderer.getHeight() * 4) + menuSelection * 14 - frameOffsets[frame[0]][1] - 7, loadFrame(frame[0], defaultPalette, cursorColor[0]), 0, frame[0]);
                if (state[0] == 45 && stateTimer[0] > 11) {
                    state[0] = 0;
                }
                drawImageAt(menuX, menuBaseY - (textRenderer.getHeight() * 4) + menuSelection * 14 - 5, hudImages[5]);
                textRenderer.setColor(0xFFFFFF);
                // loadStatus 0 is shown as sound on.
                if (loadStatus == 0) {
                    textRenderer.drawString(graphics, "sound on", centerX - 31, screenHeight - textRenderer.getHeight() * 7);
                } else {
                    textRenderer.drawString(graphics, "sound off", centerX - 31, screenHeight - textRenderer.getHeight() * 7);
                }
            }
        } catch (Exception ex) {
            // Exception ignored
        }
    }


}
