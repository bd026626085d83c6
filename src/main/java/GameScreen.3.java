import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

/**
 * Screen canvas whose draw methods each paint one frame per call. Most of them treat
 * currentCommand as a step counter that is advanced or reset between calls, so the value a screen
 * finds on entry decides which step it draws.
 */
public class GameScreen extends GameCanvas implements Runnable,
        PlayerListener {

    /**
     * Width of the screen.
     */
    private static int screenWidth;
    /**
     * Height of the screen.
     */
    private static int screenHeight;
    private Image[] hudIcons = new Image[12];
    private Image[] hudImages = new Image[17];
    private Image[] effectImages = new Image[3];
    private Image[] spriteImages = new Image[40];
    private Image backgroundImage;
    private Image cornerImage;
    private Sprite cursorSprite3;
    /**
     * Offsets are subtracted from a draw position so that a sprite's reference point, not its
     * top-left corner, lands on that position. Valid sprite indices are 0 to 39; any other index
     * throws.
     */
    private static byte[][] spriteOffsets2 = new byte[40][2];  //drawing offsets of the sprite images
    /**
     * Same as spriteOffsets2, but indexed by animation frame, 0 to 154. Every frameIndex value
     * used with this table must stay in that range.
     */
    private static byte[][] frameOffsets = new byte[155][2];  //drawing offsets of the animation frames
    public AnimationFrames gameData;
    private Graphics graphics;
    /**
     * Standard height of the font.
     */
    private static final int fontHeight = font.getHeight();
    private static int gameState;
    private static int stage;
    private static int loadStatus;
    private static int[] posX = new int[5];
    private static int[] posY = new int[5];
    private static int[] facing = new int[5];
    private static int[] frameIndex = new int[5];
    private static int[] health = new int[5];
    private static int[] actionState = new int[5];
    private static int[] actionTimer = new int[5];
    private static int[] combo = new int[5];
    private static int[] playerDamage = new int[5];
    private static int[] animList = new int[5];
    private static int entityCount;
    private static int[] cycleIndex = new int[5];
    private static int cycleCommand;
    private static int stageIndex;
    private static int bonusType;
    private static int battleCount;
    private static int levelIndex;
    private static int doorActor;
    private static int scriptStep;
    private static int scrollCount;
    private static int scriptParam1;
    private static int scriptParam2;
    private static int scriptParam3;
    private static int columnOffset;
    private static int bButton;
    private static int menuSelection;
    private static int animCount;
    private static int scanX;
    private static int triggerByte;
    private static int columnOffset2;
    private static int interruptFlag;
    private static int currentCommand;
    private static int centerX;
    private static int centerY2;
    private static int groundHeight;
    private BitmapFont textRenderer;
    private int animFrame;
    private final String[] appInfo = {
            "stick fighter fury", "version 1.2.0", "", "bluefin studio", "marble works"
    };
    private int creditOffset = 0;
    public Image backBuffer;
    public final int[] palette = {0};

    /**
     * Confirmation dialog for starting a new game over a saved one.
     */
    private void drawNewGameDialog() {
        int boxHeight = screenHeight - this.textRenderer.lineHeight() * 3;
        int boxX = this.centerX - 31;
        drawMenuState(this.animFrame);
        drawImageAt(this.centerX - this.backgroundImage.getWidth() / 2,
                10, this.backgroundImage);
        this.graphics.setColor(0x0);
        // The black rectangle reaches 2 px further right and down than the white one drawn next,
        // which leaves a shadow along those edges.
        fillRectangle(this.centerX - 55, this.centerY2 - 48, this.centerX + 59,
                this.centerY2 + 32);
        this.graphics.setColor(0xffffff);
        fillRectangle(this.centerX - 57, this.centerY2 - 50, this.centerX + 57,
                this.centerY2 + 30);
        this.textRenderer.setColor(0x0);
        this.textRenderer.drawString(this.graphics, "would you like to start",
                this.centerX - this.textRenderer
                        .stringWidth("would you like to start") / 2,
                this.centerY2 - 35);
        this.textRenderer.drawString(this.graphics, "a new game?", this.centerX -
                this.textRenderer.stringWidth("a new game?") / 2, this.centerY2 - 35
                + this.textRenderer.lineHeight());
        this.textRenderer.drawString(this.graphics, "your saved game will", this.centerX -
                this.textRenderer.stringWidth("your saved game will") / 2,
                this.centerY2 - 35 + this.textRenderer.lineHeight() * 2);
        this.textRenderer.drawString(this.graphics, "be automatically deleted.",
                this.centerX - this.textRenderer.stringWidth("be automatically deleted.") / 2,
                this.centerY2
                        - 35 + this.textRenderer.lineHeight() * 3);
        this.textRenderer.drawString(this.graphics, "1.yes  2.no", this.centerX -
                this.textRenderer.stringWidth("1.yes  2.no") / 2, this.centerY2 - 35
                + this.textRenderer.lineHeight() * 5);
        //Selection icon
        this.graphics.setColor(0x0);
        // The selection marker has zero height because both y values are centerY2 + 30. When
        // bButton is 0 it spans centerX - 53 to centerX - 15; when bButton is 1 it spans centerX -
        // 23 to centerX + 35.
        fillRectangle(this.centerX - 33 - 20
                + this.bButton * 30, this.centerY2 + 30, this.centerX
                - 15 + this.bButton * 50, this.centerY2 + 30);
    }

    /**
     * Title menu. The first call (currentCommand 0) only sets up the menu; later calls draw the
     * entries and the cursor.
     */
    private void drawTitleMenu() {
        int boxHeight = screenHeight - this.textRenderer.lineHeight() * 3;
        int boxX = this.centerX - 31;
        try {
            drawMenuState(this.animFrame);
            drawImageAt(this.centerX - this.backgroundImage.getWidth() / 2,
                    10, this.backgroundImage);
            if (this.currentCommand == 0) {
                clearBuffer();
                drawTextLines(this.centerX + 35 - 20, screenHeight, 13);
                setAnimFrame(10);
                // Moving to 1 makes every later call take the drawing branch until something
                // resets currentCommand.
                this.currentCommand = 1;
                this.menuSelection = 0;
                this.animList[0] = 8437760;
            } else {
                updateState();
                this.textRenderer.setColor(0xffffff);
                this.textRenderer.drawString(this.graphics, "introduction", this.centerX -
                                31,
                        screenHeight - this.textRenderer.lineHeight() * 9);
                this.textRenderer.drawString(this.graphics, "command list", this.centerX
                        - 31, screenHeight - this.textRenderer.lineHeight() * 7);
                this.textRenderer.drawString(this.graphics, "command practice", this.centerX - 31,
                        screenHeight - this.textRenderer.lineHeight() * 5);
                this.textRenderer.drawString(this.graphics, "about us", this.centerX - 31,
                        screenHeight - this.textRenderer.lineHeight() * 3);
                // The cursor's y is screenHeight - 7 line heights + 14 px per menuSelection. With
                // a 7 px line height, each step lands on the next entry, since the entries are two
                // lines apart.
                drawFrameSprite(boxX - 10
                                - frameOffsets[this.frameIndex[0]][0], boxHeight
                        - this.textRenderer.lineHeight() * 4 + this.menuSelection * 14
                        - frameOffsets[this.frameIndex[0]][1] - 7,
                        loadFrame(this.frameIndex[0],
                                this.palette,
                        this.animList[0]), 0, this.frameIndex[0]);
                // Takes the cursor figure out of action state 45 once its timer passes 11, so that
                // action does not keep running on the menu.
                if (this.actionState[0] == 45
                        && this.actionTimer[0] > 11) {
                    this.actionState[0] = 0;
                }
                drawImageAt(boxX, boxHeight - this.textRenderer.lineHeight() * 4
                        + this.menuSelection * 14 - 5,
                        this.hudImages[5]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Help pages selected by currentCommand 0 to 4. Any other value draws only the empty box and
     * the corner image.
     */
    private void drawHelpPage() {
        drawMenuState(this.animFrame);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawTextLines(this.centerX + 35 - 20, screenHeight, 13);
        this.graphics.setColor(0x0);
        fillRectangle(this.centerX - 55, this.centerY2 - 48, this.centerX + 59,
                this.centerY2 + 52);
        this.graphics.setColor(0xffffff);
        fillRectangle(this.centerX - 57, this.centerY2 - 50, this.centerX + 57,
                this.centerY2 + 50);
        if (this.currentCommand == 0) {
            this.textRenderer.setColor(0x0);
            this.textRenderer.drawString(this.graphics, "the shadow clan has", this.centerX -
                    this.textRenderer.stringWidth(
                    "the shadow clan has") / 2, this.centerY2 - 35 + 0
                    * this.textRenderer.lineHeight());
            this.textRenderer.drawString(this.graphics, "kidnapped your bride.",
                    this.centerX - this.textRenderer
                            .stringWidth("kidnapped your bride") / 2, this.centerY2
                            - 35 + 1 * this.textRenderer.lineHeight());
            this.textRenderer.drawString(this.graphics, "rescue her and", this.centerX -
                    this.textRenderer.stringWidth(
                    "rescue her and") / 2, this.centerY2 - 35 + 2
                    * this.textRenderer.lineHeight());
            this.textRenderer.drawString(this.graphics, "unleash your fury on",
                    this.centerX - this.textRenderer
                            .stringWidth("unleash your fury on") / 2, this.centerY2
                            - 35 + 3 * this.textRenderer.lineHeight());
            this.textRenderer.drawString(this.graphics, "the evil warriors.",
                    this.centerX - this.textRenderer
                            .stringWidth("the evil warriors") / 2, this.centerY2
                            - 35 + 4 * this.textRenderer.lineHeight());
        } else if (this.currentCommand == 1) {
            this.textRenderer.setColor(0x0);
            this.textRenderer.drawString(this.graphics, ": restore hp", this.centerX - 18,
                    this.centerY2 - 40);
            this.textRenderer.drawString(this.graphics, ": restore sp", this.centerX - 18,
                    this.centerY2 - 27);
            this.textRenderer.drawString(this.graphics, ": restore hp+sp", this.centerX
                    - 18, this.centerY2 - 7);
            this.textRenderer.drawString(this.graphics, ": attack item", this.centerX - 18,
                    this.centerY2 + 9);
            this.textRenderer.drawString(this.graphics, ": save", this.centerX - 18,
                    this.centerY2 + 27);
            drawImageAt(this.centerX - 42 - this.spriteOffsets2[34][0],
                    this.centerY2 - 35
                            - this.spriteOffsets2[34][1], this.spriteImages[34]);
            drawImageAt(this.centerX - 42 - this.spriteOffsets2[37][0],
                    this.centerY2 - 20
                            - this.spriteOffsets2[37][1], this.spriteImages[37]);
            drawImageAt(this.centerX - 40 - this.spriteOffsets2[36][0],
                    this.centerY2
                            - this.spriteOffsets2[36][1], this.spriteImages[36]);
            drawImageAt(this.centerX - 45 - this.spriteOffsets2[35][0],
                    this.centerY2 + 25
                            - this.spriteOffsets2[35][1], this.spriteImages[35]);
            drawImageAt(this.centerX - 42 - this.spriteOffsets2[38][0],
                    this.centerY2 + 35
                            - this.spriteOffsets2[38][1], this.spriteImages[38]);
        } else if (this.currentCommand == 2) {
            this.textRenderer.setColor(0x0);
            this.textRenderer.drawString(this.graphics, "walk", this.centerX - 45,
                    this.centerY2 - 45);
            this.textRenderer.drawString(this.graphics, "run", this.centerX - 45,
                    this.centerY2 - 29);
            this.textRenderer.drawString(this.graphics, "jump", this.centerX - 45,
                    this.centerY2 - 13);
            this.textRenderer.drawString(this.graphics, "attack", this.centerX - 45,
                    this.centerY2 + 4);
            this.textRenderer.drawString(this.graphics, "minimap", this.centerX - 45,
                    this.centerY2 + 20);
            this.textRenderer.drawString(this.graphics, "pickup item",
                    this.centerX - 45, this.centerY2 + 36);
            // Key icons are laid out on 8 px columns and 16 px rows, one row per action label on
            // the left.
            drawImageAt(this.centerX - 10 + 16, this.centerY2 - 45,
                    this.hudIcons[4]);
            drawImageAt(this.centerX - 10 + 16 + 8, this.centerY2 - 45,
                    this.hudIcons[6]);
            drawImageAt(this.centerX - 10 + 16, this.centerY2 - 45 + 16,
                    this.hudIcons[4]);
            drawImageAt(this.centerX - 10 + 16 + 8, this.centerY2 - 45 + 16,
                    this.hudIcons[4]);
            drawImageAt(this.centerX - 10 + 16 + 16, this.centerY2 - 45 + 16,
                    this.hudIcons[6]);
            drawImageAt(this.centerX - 10 + 16 + 24, this.centerY2 - 45 + 16,
                    this.hudIcons[6]);
            drawImageAt(this.centerX - 10 + 16, this.centerY2 - 45 + 32,
                    this.hudIcons[1]);
            drawImageAt(this.centerX - 10 + 16 + 8, this.centerY2 - 45
                    + 32, this.hudIcons[2]);
            drawImageAt(this.centerX - 10 + 16 + 16, this.centerY2 - 45 + 32,
                    this.hudIcons[3]);
            drawImageAt(this.centerX - 10 + 16, this.centerY2 - 45 + 48,
                    this.hudIcons[5]);
            drawImageAt(this.centerX - 10 + 16 + 8,
                    this.centerY2 - 45 + 48, this.hudIcons[8]);
            this.graphics.setColor(0, 0, 0);
            // The anchor value 20 is TOP | LEFT.
            this.graphics.drawString("*", this.centerX - 10 + 16, this.centerY2
                    - 45 + 64, 20);
            drawImageAt(this.centerX - 10 + 16, this.centerY2 - 45 + 80,
                    this.hudIcons[8]);
        } else if (this.currentCommand == 3) {
            this.textRenderer.setColor(0x0);
            this.textRenderer.drawString(this.graphics, "time attack", this.centerX -
                    this.textRenderer.stringWidth("time attack") / 2, this.centerY2 - 48 + 5);
            this.textRenderer.drawString(this.graphics, "you must complete the", this.centerX - this.textRenderer
                    .stringWidth("you must complete the") / 2, this.centerY2 -
                    20);
            this.textRenderer.drawString(this.graphics, "stage in the given time.", this.centerX
                    - this.textRenderer.stringWidth("stage in the given time") / 2,
                    this.centerY2 - 13);
            this.textRenderer.drawString(this.graphics, "otherwise, game over.", this.centerX -
                    this.textRenderer.stringWidth("otherwise, game over.") / 2,
                    this.centerY2 - 6);
        } else if (this.currentCommand == 4) {
            this.textRenderer.setColor(0x0);
            this.textRenderer.drawString(this.graphics, "sudden death", this.centerX -
                    this.textRenderer.stringWidth("sudden death") / 2, this.centerY2 - 48 + 5);
            this.textRenderer.drawString(this.graphics, "you must complete the", this.centerX - this.textRenderer
                    .stringWidth("you must complete the") / 2, this.centerY2 -
                    20);
            this.textRenderer.drawString(this.graphics, "stage in the given time.", this.centerX
                    - this.textRenderer.stringWidth("stage in the given time") / 2,
                    this.centerY2 - 13);
            this.textRenderer.drawString(this.graphics, "otherwise, game over.", this.centerX -
                    this.textRenderer.stringWidth("otherwise, game over.") / 2,
                    this.centerY2 - 6);
            this.textRenderer.drawString(this.graphics, "when you die, game", this.centerX -
                    this.textRenderer.stringWidth("when you die, game") / 2,
                    this.centerY2 + 1);
            this.textRenderer.drawString(this.graphics, "will be over.", this.centerX - this.textRenderer
                    .stringWidth("will be over.") / 2, this.centerY2 + 8);
        }

        drawImageAt(this.centerX + 55 - 33, this.centerY2 + 50,
                this.cornerImage);
    }

    /**
     * Draws entity slots 1 and 0 only, and updates each one before drawing it. Slots with health 0
     * or below are skipped entirely.
     */
    private void drawSpriteList() {
        System.out.println("gamemenu7");
        drawMenuState(this.animFrame);
        drawHud(true);
        this.animCount = 1;
        // entities are drawn from the highest slot down to the player
        while (this.animCount > -1) {
            if (this.health[this.animCount] > 0) {
                if (this.animCount == 0) {
                    updateState();
                } else {
                    updateEnemy(this.animCount);
                }
                drawFrameSprite(
                        this.posX[this.animCount]
                                - frameOffsets[this.frameIndex[this.animCount]][0],
                        this.posY[this.animCount]
                                - frameOffsets[this.frameIndex[this.animCount]][1],
                        loadFrame(this.frameIndex[this.animCount],
                                this.palette,
                        this.animList[this.animCount]),
                        this.facing[this.animCount],
                        this.frameIndex[this.animCount]);
                // The hit check is done only for frames whose frame count is above zero.
                if (AnimationFrames.frameCounts[this.frameIndex[this.animCount]] > 0) {
                    applyHit(this.animCount, this.frameIndex[this.animCount]);
                }
            }
            this.animCount--;
        }
        this.cycleCommand = 1;
        // Each call sets slot 1's health back to 30, so slot 1 is drawn again on the next call.
        this.health[1] = 30;
        this.combo[2] = 15;
    }

    private void drawMessageBox() {
        System.out.println("gamemenu8");
        drawMenuState(this.animFrame);
        drawTextLines(this.centerX + 35 - 20, screenHeight, 13);
        //box with shadow
        this.graphics.setColor(0x0);
        // The black copy is 2 px further right and down than the white box, forming the shadow.
        fillRectangle(this.centerX - 48, this.centerY2 - 38, this.centerX + 52,
                this.centerY2 + 42);
        this.graphics.setColor(0xffffff);
        fillRectangle(this.centerX - 50, this.centerY2 - 40, this.centerX + 50,
                this.centerY2 + 40);
        drawTextLines(this.centerX, this.centerY2, 17);
    }

    /**
     * Draws the splash screen
     */
    private void drawSplashScreen() {
        drawMenuState(this.animFrame);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The box is sized to the title's width and five font heights. Longer lines in appInfo can
        // run past its sides.
        int width = this.graphics.getFont().stringWidth(this.appInfo[0]);
        int height = this.graphics.getFont().getHeight() * 5;
        this.graphics.setColor(0x0);  //box with shadow
        // The shadow shares the box's top-left corner and reaches 2 px further right and down.
        fillRectangle(this.centerX - width / 2, this.centerY2 - height / 2,
                this.centerX - width / 2 + width + 2, this.centerY2
                        - height / 2 + height + 2);
        this.graphics.setColor(0xffffff);
        fillRectangle(this.centerX - width / 2, this.centerY2 - height / 2,
                this.centerX - width / 2 + width, this.centerY2
                        - height / 2 + height);
        this.textRenderer.setColor(0);
        this.textRenderer.drawString(this.graphics, this.appInfo[0], this.centerX
                - this.textRenderer.stringWidth(this.appInfo[0]) / 2, this.centerY2
                - height / 2 + 7);
        this.textRenderer.drawString(this.graphics, this.appInfo[1], this.centerX
                - this.textRenderer.stringWidth(this.appInfo[1]) / 2, this.centerY2
                - height / 2 + 14);
        this.textRenderer.drawString(this.graphics, this.appInfo[3], this.centerX
                - this.textRenderer.stringWidth(this.appInfo[3]) / 2, this.centerY2
                - height / 2 + 35);
        this.textRenderer.drawString(this.graphics, this.appInfo[4], this.centerX
                - this.textRenderer.stringWidth(this.appInfo[4]) / 2, this.centerY2
                - height / 2 + 42);
        // backBuffer is drawn along the bottom 7 px of the screen.
        this.graphics.drawImage(this.backBuffer
                , 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
    }

    //stage introducer
    private void updateStageIntro() {
        try {
            drawMenuState(this.animFrame);
            switch (this.currentCommand) {
                // Step 0 draws the scene and starts the music only if loadStatus is 0, then falls
                // through. Steps 1 to 5 draw the same scene again, so it holds for six calls.
                case 0:
                    this.graphics.setColor(0, 0, 0);
                    fillRectangle(0, 0, screenWidth, screenHeight);
                    this.columnOffset2 = 0;
                    while (this.columnOffset2 < screenWidth) {
                        drawImageAt(this.columnOffset2,
                                screenHeight - 19, this.hudImages[7]);
                        this.columnOffset2 += 30;
                    }
                    drawImageAt(screenWidth - 43,
                            screenHeight - 77, this.hudImages[6]);
                    drawImageAt(screenWidth - 30 - this.spriteOffsets2[28][0],
                            15 - this.spriteOffsets2[28][1],
                            this.spriteImages[28]);
                    setAnimFrame(6);
                    if (this.loadStatus == 0) {
                        playMusic(2);
                    }
                    // falls through
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    this.graphics.setColor(0, 0, 0);
                    fillRectangle(0, 0, screenWidth, screenHeight);
                    this.columnOffset2 = 0;
                    while (this.columnOffset2 < screenWidth) {
                        drawImageAt(this.columnOffset2,
                                screenHeight - 19, this.hudImages[7]);
                        this.columnOffset2 += 30;
                    }
                    drawImageAt(screenWidth - 43,
                            screenHeight - 77, this.hudImages[6]);
                    drawImageAt(screenWidth - 30 - this.spriteOffsets2[28][0],
                            15 - this.spriteOffsets2[28][1],
                            this.spriteImages[28]);
                    setAnimFrame(6);
                    drawImageAt(this.centerX + 15 - 3, screenHeight
                            - 10 - 21, this.hudImages[8]);
                    drawFrameSprite(this.centerX
                                    - frameOffsets[12][0],
                            screenHeight - 10 - frameOffsets[12][1],
                            loadFrame(12, this.palette,
                            6336174), 0, 12);
                    drawFrameSprite(this.centerX - 20 - frameOffsets[2][0],
                            screenHeight - 10
                                    - frameOffsets[2][1], loadFrame(2, this.palette,
                            8429760), 0, 2);
                    drawFrameSprite(this.centerX - 30 - frameOffsets[2][0],
                            screenHeight - 10
                                    - frameOffsets[2][1], loadFrame(2, this.palette,
                            8429760), 0, 2);
                    break;
                // Steps 6 to 11 only draw on top of the picture left from earlier steps, with a
                // different frame for the figure in front.
                case 6:
                case 7:
                    drawImageAt(this.centerX + 15 - 4, screenHeight
                            - 10 - 19, this.hudImages[9]);
                    drawFrameSprite(this.centerX
                                    - frameOffsets[30][0],
                            screenHeight - 10 - frameOffsets[30][1],
                            loadFrame(30, this.palette,
                            6336174), 0, 30);
                    drawFrameSprite(this.centerX - 20 - frameOffsets[2][0],
                            screenHeight - 10
                                    - frameOffsets[2][1], loadFrame(2, this.palette,
                            8429760), 0, 2);
                    drawFrameSprite(this.centerX - 30 - frameOffsets[2][0],
                            screenHeight - 10
                                    - frameOffsets[2][1], loadFrame(2, this.palette,
                            8429760), 0, 2);
                    break;
                case 8:
                case 9:
                case 10:
                    drawImageAt(this.centerX + 15 - 4, screenHeight
                            - 10 - 19, this.hudImages[9]);
                    drawFrameSprite(this.centerX
                                    - frameOffsets[12][0],
                            screenHeight - 10 - frameOffsets[12][1],
                            loadFrame(12, this.palette,
                            6336174), 0, 12);
                    drawFrameSprite(this.centerX - 20 - frameOffsets[2][0],
                            screenHeight - 10
                                    - frameOffsets[2][1], loadFrame(2, this.palette,
                            8429760), 0, 2);
                    drawFrameSprite(this.centerX - 30 - frameOffsets[2][0],
                            screenHeight - 10
                                    - frameOffsets[2][1], loadFrame(2, this.palette,
                            8429760), 0, 2);
                    this.columnOffset2 = 0;
                    break;
                case 11:
                    drawImageAt(this.centerX + 15 - 4, screenHeight
                            - 10 - 19, this.hudImages[9]);
                    drawFrameSprite(this.centerX + 5 - frameOffsets[135][0],
                            screenHeight - 10 - frameOffsets[135][1],
                            loadFrame(135, this.palette,
                            6336174), 0, 135);
                    drawFrameSprite(this.centerX - 20 - frameOffsets[2][0],
                            screenHeight - 10
                                    - frameOffsets[2][1], loadFrame(2, this.palette,
                            8429760), 0, 2);
                    drawFrameSprite(this.centerX - 30 - frameOffsets[2][0],
                            screenHeight - 10
                                    - frameOffsets[2][1], loadFrame(2, this.palette,
                            8429760), 0, 2);
                    this.columnOffset2 = 0;
                    break;
                // Walk-off. Frames cycle 0,1,2,3,0 and the group moves 2 px per call. With a width
                // of 176 and centerX 88, the step ends once the last walker passes x 156, which
                // takes 60 calls.
                case 12:
                    //the group walks off to the right
                    if (this.frameIndex[1] > 2) {
                        this.frameIndex[1] = 0;
                    } else {
                        this.frameIndex[1]++;
                    }
                    // The leading figures stop being drawn once they reach the right margin, while
                    // the rear one keeps walking until the step ends.
                    if (this.centerX + this.columnOffset2 < screenWidth - 20) {
                        drawImageAt(this.centerX + this.columnOffset2 - 6,
                                screenHeight - 23 - 14, this.hudImages[10]);
                    }
                    if (this.centerX + this.columnOffset2 < screenWidth - 20) {
                        drawFrameSprite(this.centerX + this.columnOffset2
                                        - frameOffsets[this.frameIndex[1]][0],
                                screenHeight
                                        - 10 - frameOffsets[this.frameIndex[1]][1],
                                loadFrame(this.frameIndex[1], this.palette
                                        , 6336174), 0, this.frameIndex[1]);
                    }
                    loadFrame(this.frameIndex[1], this.palette, 8429760);
                    if (this.centerX + this.columnOffset2 - 20 <
                            screenWidth - 20) {
                        drawFrameSprite(this.centerX - 20 + this.columnOffset2
                                        - frameOffsets[this.frameIndex[1]][0],
                                screenHeight
                                        - 10 - frameOffsets[this.frameIndex[1]][1],
                                loadFrame(this.frameIndex[1], this.palette
                                        , 8429760), 0, this.frameIndex[1]);
                    }
                    drawFrameSprite(this.centerX - 30 + this.columnOffset2
                                    - frameOffsets[this.frameIndex[1]][0],
                            screenHeight
                                    - 10 - frameOffsets[this.frameIndex[1]][1],
                            loadFrame(this.frameIndex[1], this.palette
                                    , 8429760), 0, this.frameIndex[1]);
                    this.columnOffset2 += 2;
                    if (this.centerX - 30 + this.columnOffset2 >
                            screenWidth - 20) {
                        this.currentCommand = 13;
                        this.columnOffset2 = 0;
                        this.frameIndex[1] = 4;
                    }
                    break;
                // A single figure runs in from the left edge. It loops frames 4 to 7 and moves 6
                // px per call until it passes screenWidth - 20.
                case 13:
                    if (this.frameIndex[1] == 7) {
                        this.frameIndex[1] = 4;
                    } else {
                        this.frameIndex[1]++;
                    }
                    drawFrameSprite(this.columnOffset2 -
                                    frameOffsets[this.frameIndex[1]][0],
                            screenHeight
                                    - 10 - frameOffsets[this.frameIndex[1]][1],
                            loadFrame(this.frameIndex[1], this.palette
                                    , 12632256), 0, this.frameIndex[1]);
                    this.graphics.setColor(0xffffff);
                    this.columnOffset2 += 6;
                    if (this.columnOffset2 > screenWidth - 20) {
                        this.currentCommand = 14;
                    }
                    break;
                // Runs once. It clears the entity slots, sets up the stage and hands control to
                // game state 15.
                case 14:
                    //reset the entities and start the stage
                    this.columnOffset2 = 4;
                    // The loop stops before slot 0, so it clears only slots 4 down to 1 and leaves
                    // the player's health as it is.
                    while (this.columnOffset2 > 0) {
                        this.health[this.columnOffset2] = 0;
                        this.columnOffset2--;
                    }
                    this.health[1] = 30;
                    initSlotsAtStart();
                    this.entityCount = 30;
                    initSlot(1, 60, 10, 1);
                    // stage is 1 only while shiftMapRows runs and is set back to 0 straight after.
                    // Keep these three calls in this order.
                    this.stage = 1;
                    shiftMapRows();
                    this.scrollCount = 0;
                    this.stage = 0;
                    this.menuSelection = 0;
                    drawScene();
                    this.gameState = 15;
                    resetView();
                    this.levelIndex = 2;
                    this.currentCommand = -1;
                    break;
                default:
                    break;
            }
            // Only steps below 12 advance here. Step 12 and step 13 move on by themselves when
            // their walk ends. Step 14 leaves -1, which this line turns into 0, so the next screen
            // starts at its own step 0.
            if (this.currentCommand < 12) {
                this.currentCommand++;
            }
        } catch (Exception e) {
        }
    }

    //Credit list
    private void drawCredits() {
        drawMenuState(this.animFrame);
        switch (this.currentCommand) {
            // Steps 0 and 1 each reset the walk frame and fall into step 2. Step 2 repeats until
            // the walker arrives.
            case 0:
            case 1:
                this.currentCommand++;
                this.frameIndex[1] = 0;
                // falls through
            case 2:
                // Walk frames cycle 0,1,2,3,0.
                if (this.frameIndex[1] > 2) {
                    this.frameIndex[1] = 0;
                } else {
                    this.frameIndex[1]++;
                }
                this.graphics.setColor(0x0);
                fillRectangle(0, 0, screenWidth, screenHeight);
                // The walker enters from screenWidth + 10 and moves 2 px left per call. When it
                // would pass centerX - 15, the last step is undone and the scene moves to step 3.
                // With a width of 176 and centerX 88 it stops at offset 112, so it rests at x 74.
                this.columnOffset2 += 2;
                if ((screenWidth + 10) -
                        this.columnOffset2 < this.centerX - 15) {
                    this.columnOffset2 -= 2;
                    this.currentCommand = 3;
                }
                this.animCount = 0;
                while (this.animCount < screenWidth) {  //ground tiles
                    drawImageAt(this.animCount -
                                    this.spriteOffsets2[8][0], this.groundHeight
                            - this.spriteOffsets2[8][1],
                            this.spriteImages[8]);
                    this.animCount += 16;
                }
                drawSprite(this.centerX
                                - 30, this.groundHeight
                        - 21, this.cursorSprite3, 1);
                drawImageAt(this.centerX - 30 - 16, this.groundHeight
                        - 11, this.hudImages[16]);
                drawFrameSprite((screenWidth + 10) -
                                this.columnOffset2
                                - frameOffsets[this.frameIndex[1]][0],
                        this.groundHeight
                                - frameOffsets[this.frameIndex[1]][1],
                        loadFrame(this.frameIndex[1], this.palette, 12632256),
                        1, this.frameIndex[1]);
                break;
            // Steps 3 to 5 advance on every call, so the standing pose is shown for three calls
            // before step 6.
            case 3:
            case 4:
            case 5:
                this.currentCommand++;
                this.graphics.setColor(0x0);
                fillRectangle(0, 0, screenWidth, screenHeight);
                this.animCount = 0;
                while (this.animCount < screenWidth) {  //ground tiles
                    drawImageAt(this.animCount -
                                    this.spriteOffsets2[8][0], this.groundHeight
                            - this.spriteOffsets2[8][1],
                            this.spriteImages[8]);
                    this.animCount += 16;
                }
                drawSprite(this.centerX
                                - 30, this.groundHeight
                        - 21, this.cursorSprite3, 1);
                drawFrameSprite((screenWidth + 10) -
                                this.columnOffset2
                                - frameOffsets[2][0],
                        this.groundHeight
                                - frameOffsets[2][1],
                        loadFrame(2, this.palette,
                        12632256), 1, 2);
                break;
            // Runs once. It starts the music only if loadStatus is 0 and moves straight into the
            // scroll.
            case 6:
                this.graphics.setColor(128, 128, 128);
                fillRectangle(0, 0, screenWidth, screenHeight);
                this.graphics.setColor(192, 192, 192);
                fillRectangle(0, screenHeight - 50
                        , screenWidth, screenHeight);
                setAnimFrame(12);
                if (this.loadStatus == 0) {
                    playMusic(1);
                }
                this.scanX = 0;
                this.currentCommand = 7;
                // falls through
            case 7:
                //scrolling credit lines
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.graphics.setColor(16777215);
                for (int line = 0; line <= (creditLines.length) - 1
                        ; line++) {
                    // Each line starts below the screen and moves up 1 px per call as creditOffset
                    // decreases.
                    this.graphics.drawString(creditLines[line], (screenWidth / 2)
                            , (screenHeight + this.creditOffset) + (this.graphics.getFont().getHeight() * line)
                            , Graphics.TOP | Graphics.HCENTER);
                }
                this.creditOffset--;
                // The prompt appears only once the whole list, plus a third of the screen, has
                // scrolled past the top.
                if (this.creditOffset < (-1 * (creditLines.length) * fontHeight) - (screenHeight / 3)) {
                    // The prompt blinks. It is drawn while triggerByte counts 0 to 4 and hidden on
                    // the sixth call, where the counter goes back to 0.
                    if (this.triggerByte++ > 4) {
                        this.triggerByte = 0;
                    } else {
                        this.textRenderer.setColor(0xffffff);
                        this.textRenderer.drawString(this.graphics, "[press any key]", ((screenWidth - this.textRenderer.stringWidth("[press any key]")) / 2)
                                , (screenHeight) / 2);
                    }
                }
            // Step 7 falls into default and does nothing more, so the scroll runs on every call
            // until the state changes.
            default:
                break;
        }
    }

    private void drawRescueScene() {
        // currentCommand toggles between 0 and 1 on every call. It picks between two images, two
        // frames (106 or 107) and a 3 px shift of the text, which makes the scene flicker between
        // two poses.
        this.currentCommand++;
        if (this.currentCommand > 1) {
            this.currentCommand = 0;
        }
        this.graphics.setColor(0, 0, 0);
        fillRectangle(0, 0, screenWidth, screenHeight);
        this.animCount = 0;
        while (this.animCount < screenWidth) {  //ground tiles
            drawImageAt(this.animCount -
                            this.spriteOffsets2[8][0], this.groundHeight
                    - 10 - this.spriteOffsets2[8][1],
                    this.spriteImages[8]);
            this.animCount += 16;
        }
        if (this.frameIndex[1] == 7) {
            this.frameIndex[1] = 4;
        } else {
            this.frameIndex[1]++;
        }
        drawFrameSprite(screenWidth - 20 -
                        frameOffsets[this.frameIndex[1]][0],
                this.groundHeight -
                        10 - frameOffsets[this.frameIndex[1]][1],
                loadFrame(this.frameIndex[1], this.palette
                        , 12632256), 1, this.frameIndex[1]);
        drawImageAt(screenWidth / 2 -
                        40, this.groundHeight
                - 10 - 17, this.hudImages[14 + this.currentCommand]);
        this.textRenderer.setColor(12632256);
        this.textRenderer.drawString(this.graphics, "rescue me!",
                screenWidth / 2 - 40 + this.currentCommand * 3, this.groundHeight
                        - this.currentCommand * 3 - 10 - 50);
        this.frameIndex[0] = 106 + this.currentCommand;
        drawFrameSprite(screenWidth / 2 -
                        20 - frameOffsets[this.frameIndex[0]][0],
                this.groundHeight -
                        10 - frameOffsets[this.frameIndex[0]][1],
                loadFrame(this.frameIndex[0], this.palette,
                6336174), 0, this.frameIndex[0]);
        // The corner image is drawn only on the odd phase, so it blinks.
        if (this.currentCommand == 1) {
            drawImageAt(screenWidth - 33, screenHeight - 8
                    - 8, this.cornerImage);
        }
    }

    /**
     * The game over screen slides in, then shows a yes/no box.
     */
    private void drawGameOver() {
        try {
            this.graphics.setColor(0x0);
            // The marker is a zero-height strip. When bButton is 0 it runs from centerX - 23 to
            // centerX - 15; when bButton is 1 it runs from centerX to centerX + 23.
            fillRectangle(this.centerX - 23 +
                            this.bButton * 23, this.centerY2 + 30,
                    this.centerX - 15 + this.bButton * 38, this.centerY2 + 30);
            if (this.triggerByte == 0) {
                //slide in until the center is reached
                this.interruptFlag += 25;
                if (this.interruptFlag > this.centerX) {
                    this.interruptFlag = this.centerX;
                    this.triggerByte = 1;
                    if (this.loadStatus == 0) {
                        playMusic(1);
                    }
                }
            } else {
                this.graphics.setColor(0x0);  //box with shadow
                // The box has fixed margins of 45 px at the sides, 55 at the top and 65 at the
                // bottom. The black copy is shifted 3 px right and down to form the shadow.
                fillRectangle(45 +
                        3, 55 + 3, screenWidth - 45 + 3, screenHeight - 65 + 3);
                this.graphics.setColor(16777215);
                fillRectangle(45, 55,
                        screenWidth - 45, screenHeight - 65);
                this.textRenderer.setColor(0x0);
                this.textRenderer.drawString(this.graphics, "game over", this.centerX -
                        this.textRenderer.stringWidth("game over") / 2, this.centerY2 - 30 + 3);
                this.textRenderer.drawString(this.graphics, "continue?", this.centerX -
                        this.textRenderer.stringWidth("continue?") / 2, this.centerY2 + 30 - 41);
                this.textRenderer.drawString(this.graphics, "1.yes   2.no", this.centerX -
                        this.textRenderer.stringWidth("1.yes   2.no") / 2, this.centerY2 + 5);
                this.graphics.setColor(0x0);
            }
        } catch (Exception e) {
        }
    }

}
