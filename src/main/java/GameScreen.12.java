import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private static int screenWidth;
    private Image[] hudIcons = new Image[12];
    private Image[] hudImages = new Image[17];
    private Image[] images = new Image[17];
    private Image[] spriteImages = new Image[40];
    private static int gameState;
    private static int stage;
    private static int frameCounter2;
    private static int loadStatus; // music is only started while this is 0
    private static int[] posX = new int[5];
    private static int[] posY = new int[5];
    private static int[] facing = new int[5];
    private static int[] frame = new int[5];
    private static int[] health = new int[5];
    private static int[] state = new int[5];
    private static int[] stateTimer = new int[5];
    private static int[] ammo = new int[5];
    private static int[] comboCount = new int[5];
    private static int alertLevel;
    private static int bonusCount;
    private static int flagB;
    private static int bestTime;
    private static int bonusPoints;
    private static int gameMode;
    private static int levelIndex;
    private static int bonus;
    private static int scrollOffset;
    private static int columnIndex;
    private static int columnCount;
    private static int bonusStage;
    private static int cameraY;
    private static int flashTimer;
    private static int menuSelection;
    private static int[] saveData = new int[20];
    private static int defaultFrame;
    private static int spareValue;
    private static int columnIndex2;
    private static int cursor;
    private static int centerX;
    private static int groundY;

    public MIDlet midlet;

    private static int currentPlayerIndex = -1;

    

    /**
     * Sets up slot 0 and slot 1 for the scene tied to menuSelection. Every call first sets
     * gameMode to 1 and clears comboCount[2], including the redirect and default cases.
     */
    private void applyMenuSelection() {
        comboCount[2] = 0;
        gameMode = 1;
        switch (menuSelection) {
            case 0:
                posX[1] = centerX + 40;
                state[0] = 1;
                frame[0] = 0;
                break;
            case 1:
                state[0] = 2;
                frame[0] = 4;
                posX[1] = centerX + 40;
                break;
            case 2:
                state[0] = 5;
                ammo[0] = 12;
                stateTimer[0] = 0;
                posX[1] = centerX + 40;
                break;
            case 3:
                posY[0] = groundY;
                comboCount[1] = 0;
                state[0] = 7;
                frame[0] = 11;
                posX[1] = centerX + 5;
                break;
            case 4:
                state[0] = 2;
                frame[0] = 4;
                comboCount[1] = 0;
                posX[1] = centerX + 10;
                break;
            case 5:
                state[0] = 5;
                ammo[0] = 12;
                stateTimer[0] = 0;
                comboCount[1] = 0;
                posX[1] = centerX + 10;
                break;
            case 6:
                state[0] = 2;
                frame[0] = 4;
                comboCount[1] = 0;
                posX[1] = (screenWidth - 30);
                break;
            case 7:
                posY[0] = groundY;
                facing[0] = 0;
                frame[0] = 110;
                state[0] = 17;
                state[1] = 47;
                posX[1] = (centerX + 8);
                facing[1] = 1;
                break;
            case 8:
                stateTimer[0] = 1;
                state[0] = 22;
                facing[0] = 0;
                posX[1] = centerX + 10;
                break;
            case 9:
                // The current gameState is kept in defaultFrame before switching to 17. Entries 10
                // and 11 do the same, each with its own alertLevel of 10, 20 or 30.
                defaultFrame = gameState;
                gameState = 17;
                facing[0] = 0;
                stateTimer[0] = 0;
                frame[0] = 136;
                state[0] = 18;
                alertLevel = 10;
                posX[1] = centerX + 40;
                break;
            case 10:
                defaultFrame = gameState;
                gameState = 17;
                facing[0] = 0;
                stateTimer[0] = 0;
                frame[0] = 85;
                state[0] = 45;
                alertLevel = 20;
                posX[1] = centerX + 40;
                break;
            case 11:
                defaultFrame = gameState;
                gameState = 17;
                frame[0] = 153;
                state[0] = 27;
                alertLevel = 30;
                facing[0] = 0;
                stateTimer[0] = 0;
                posX[1] = centerX + 40;
                break;
            case 12:
                frame[0] = 135;
                stateTimer[0] = 0;
                state[0] = 51;
                bonusCount = 1;
                posX[1] = centerX + 30;
                break;
            case 13:
                posY[0] = groundY;
                // The chained assignment sets both facings to 0.
                facing[0] = (facing[1] = 0);
                posX[1] = (centerX - 10);
                state[0] = 21;
                // The chained assignment sets both state[1] and stateTimer[0] to 0.
                stateTimer[0] = (state[1] = 0);
                break;
            case 14:
                // Only menuSelection is redirected to 13. Entry 13's setup is not applied by this
                // call.
                menuSelection = 13;
                break;
            case 15:
                // The chained assignment sets state[1], facing[0] and facing[1] all to 0.
                state[1] = (facing[0] = (facing[1] = 0));
                posY[0] = groundY;
                comboCount[1] = 0;
                state[0] = 7;
                frame[0] = 11;
                posX[1] = centerX + 5;
                break;
            case 16:
                // Only menuSelection is redirected to 15. Entry 15's setup is not applied by this
                // call.
                menuSelection = 15;
                break;
            default:
                break;
        }
    }

    /**
     * Key handler for a four-entry menu. FIRE keys act on menuSelection, and UP or DOWN move it
     * and refresh the preview pose.
     */
    private void handleMainKey(int key) {
        // Any exception thrown while handling the key is discarded, and state stays as far as the
        // handler had got.
        try {
            switch (key) {
                case -21: // soft key
                    cursor = 2;
                    gameState = 4;
                    if (loadStatus == 0) {
                        playMusic(0);
                    }
                    return;

                case -22: // soft key
                case 8:   // FIRE
                case 53:  // 5
                    switch (menuSelection) {
                        case 0:
                            cursor = 0;
                            gameState = 10;
                            return;

                        case 1:
                            columnIndex2 = 4;
                            // Clears health for slots 4 down to 1 only. Slot 0 keeps its value,
                            // and slot 1 is then set to 150.
                            while (columnIndex2 > 0) {
                                health[columnIndex2] = 0;
                                columnIndex2--;
                            }
                            health[1] = 150;
                            initSlotsAtStart();
                            alertLevel = 30;
                            initSlot(1, 60, 10, 1);
                            // stage is 1 only while shiftMapRows runs and is put back to 0 right
                            // after.
                            stage = 1;
                            shiftMapRows();
                            scrollOffset = 0;
                            stage = 0;
                            // menuSelection is reset to 0 before applyMenuSelection, so the start
                            // always uses entry 0's setup.
                            menuSelection = 0;
                            drawScene();
                            gameState = 15;
                            applyMenuSelection();
                            return;

                        case 2:
                            columnIndex2 = 4;
                            while (columnIndex2 > 0) {
                                health[columnIndex2] = 0;
                                columnIndex2--;
                            }
                            health[1] = 150;
                            initSlotsAtStart();
                            alertLevel = 0;
                            initSlot(1, 60, 10, 1);
                            stage = 1;
                            shiftMapRows();
                            // This path leaves stage at 1 and does not call applyMenuSelection. It
                            // moves straight to gameState 11 with entry 3 selected.
                            menuSelection = 3;
                            scrollOffset = 0;
                            bonus = 2;
                            drawScene();
                            gameState = 11;
                            return;

                        case 3:
                            gameState = 28;
                            return;
                    }
                    return;

                case 1:  // UP
                case 50: // 2
                    // wraps to the last entry when moving up from the first
                    if (menuSelection-- < 1) {
                        menuSelection = 3;
                    }
                    updateMenuState();
                    return;

                case 6:  // DOWN
                case 56: // 8
                    // Post-increment tests the old value, so only leaving entry 3 wraps back to 0
                    // and the selection cycles through 0 to 3.
                    if (menuSelection++ > 2) {
                        menuSelection = 0;
                    }
                    updateMenuState();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Key handler for a three-entry menu. Entries 1 and 2 load stage 9 with gameMode 2 or 3, and
     * only if saveData[16] allows it.
     */
    private void handleStageKey(int key) {
        switch (key) {
            case -21: // soft key
                cursor = 0;
                gameState = 5;
                return;

            case -22: // soft key
            case 8:   // FIRE
            case 53:  // 5
                cursor = 0;
                switch (menuSelection) {
                    case 0:
                        cursor = 0;
                        gameState = 23;
                        gameMode = 1;
                        bonus = 0;
                        flagB = 0;
                        return;

                    case 1:
                        // saveData is refreshed before slot 16 is read, so the check uses the
                        // stored value rather than what was last held in memory.
                        refresh(saveData, 20);
                        bonusPoints = saveData[16];
                        if (bonusPoints > 0) {
                            initSlotsAtStart();
                            stage = 9;
                            gameMode = 2;
                            bonus = 2;
                            // loadLevel runs before bestTime and flagB are set, and saveState runs
                            // after them.
                            loadLevel(stage);
                            bestTime = 4;
                            flagB = 0;
                            saveState();
                            if (loadStatus == 0) {
                                playMusic(2);
                            }
                            gameState = 25;
                            return;
                        } else {
                            gameState = 13;
                            return;
                        }

                    case 2:
                        refresh(saveData, 20);
                        bonusPoints = saveData[16];
                        // This entry needs saveData[16] of at least 2, while the previous one
                        // needs at least 1. Otherwise the game shows state 13 or 14.
                        if (bonusPoints > 1) {
                            initSlotsAtStart();
                            stage = 9;
                            bonus = 2;
                            gameMode = 3;
                            flagB = 0;
                            loadLevel(stage);
                            bestTime = 4;
                            saveState();
                            if (loadStatus == 0) {
                                playMusic(2);
                            }
                            gameState = 25;
                            return;
                        } else {
                            gameState = 14;
                            return;
                        }
                }
                return;

            case 1:  // UP
            case 50: // 2
                if (menuSelection-- < 1) {
                    menuSelection = 2;
                }
                updateMenuState();
                return;

            case 6:  // DOWN
            case 56: // 8
                // Post-increment tests the old value, so this menu has three entries: leaving
                // entry 2 wraps to 0, and moving up from 0 wraps to 2.
                if (menuSelection++ > 1) {
                    menuSelection = 0;
                }
                updateMenuState();
        }
    }

    /**
     * Key handler for a four-entry menu. Entry 0 and the soft key both go to gameState 16 and
     * start music only when loadStatus is 0.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case -21: // soft key
                // An unset index of -1 falls back to 2 before it reaches playMusic. Here this
                // happens even when music is off. Under FIRE it happens only when loadStatus is 0.
                if (currentPlayerIndex == -1) {
                    currentPlayerIndex = 2;
                }
                if (loadStatus == 0) {
                    playMusic(currentPlayerIndex);
                }
                gameState = 16;
                break;

            case -22: // soft key
            case 8:   // FIRE
            case 53:  // 5
                switch (menuSelection) {
                    case 0:
                        if (loadStatus == 0 && currentPlayerIndex == -1) {
                            currentPlayerIndex = 2;
                        }
                        if (loadStatus == 0) {
                            playMusic(currentPlayerIndex);
                        }
                        gameState = 16;
                        return;

                    case 1:
                        levelIndex = 1;
                        clearBuffer();
                        gameState = 7;
                        cursor = 0;
                        return;

                    case 2:
                        levelIndex = 1;
                        cursor = 0;
                        gameState = 10;
                        return;

                    case 3:
                        cursor = 0;
                        menuSelection = 0;
                        frameCounter2 = 0;
                        gameState = 4;
                        return;
                }
                break;

            // Unlike the other menus, moving the selection here does not call updateMenuState, so
            // the preview pose is left unchanged.
            case 1:  // UP
            case 50: // 2
                if (menuSelection-- < 1) {
                    menuSelection = 3;
                }
                return;

            case 6:  // DOWN
            case 56: // 8
                if (menuSelection++ > 2) {
                    menuSelection = 0;
                }
                break;
        }
    }

    /**
     * Title key handler. The soft key and entry 3 save loadStatus and then exit.
     */
    private void handleTitleKey(int key) {
        switch (key) {
            case -21: // soft key
                // loadStatus goes into saveData[0] after loadGame runs and before saveGame, and
                // then the MIDlet is destroyed. Menu entry 3 does the same.
                loadGame();
                saveData[0] = loadStatus;
                saveGame();
                midlet.notifyDestroyed();
                midlet.notifyDestroyed();
                break;

            case 1:  // UP
            case 50: // 2
                if (menuSelection-- < 1) {
                    menuSelection = 3;
                }
                updateMenuState();
                break;

            case 6:  // DOWN
            case 56: // 8
                if (menuSelection++ > 2) {
                    menuSelection = 0;
                }
                updateMenuState();
                break;

            // This menu does not handle soft key -22 as FIRE.
            case 8:  // FIRE
            case 53: // 5
                switch (menuSelection) {
                    case 0:
                        gameState = 5;
                        cursor = 0;
                        break;

                    case 1:
                        gameState = 7;
                        cursor = 0;
                        break;

                    case 2:
                        gameState = 9;
                        cursor = 0;
                        break;

                    case 3:
                        loadGame();
                        saveData[0] = loadStatus;
                        saveGame();
                        midlet.notifyDestroyed();
                        midlet.notifyDestroyed();
                        break;
                }
                break;
        }
    }

    /**
     * Sets the preview pose of slot 0 for the highlighted entry. Values outside 0 to 4 leave it
     * unchanged.
     */
    private void updateMenuState() {
        switch (menuSelection) {
            case 0:
                state[0] = 8;
                frame[0] = 14;
                break;
            case 1:
                state[0] = 11;
                frame[0] = 24;
                break;
            case 2:
                stateTimer[0] = 0;
                frame[0] = 85;
                state[0] = 45;
                break;
            case 3:
                stateTimer[0] = 1;
                state[0] = 22;
                break;
            case 4:
                frame[0] = 4;
                state[0] = 2;
                break;
        }
    }
}
