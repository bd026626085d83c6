import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas whose level is a row of columns, each 16 map entries wide. Almost all state is
 * static, so every instance shares it.
 */
public class GameScreen extends GameCanvas
    implements Runnable, PlayerListener {
  private static int w;
  private static int h;
  private Image[] hudIcons = new Image[12];
  private Image[] images = new Image[17];
  private Image[] effectImages2 = new Image[25];
  private Image[] spriteImages = new Image[40];
  private Sprite frontSprite;
  private Sprite backSprite;
  private Sprite cursorSprite2;
  /**
   * Per-image anchor offsets {x, y}, subtracted from the draw position. Each table is indexed like
   * its image array: spriteOffsets2 with spriteImages, cellOffsets with effectImages2.
   */
  private static byte[][] spriteOffsets = new byte[17][2];
  private static byte[][] cellOffsets = new byte[25][2];
  private static byte[][] spriteOffsets2 = new byte[40][2];
  /**
   * Each screen column owns 16 consecutive entries of a row, and every move below keeps
   * scrollOffset equal to 16 * columnIndex (column 10 starts at 160). With columnIndex at most 11,
   * reads reach 176 + col, which stays inside the 194-entry row while columnCount2 is at most 18.
   */
  private static byte[][] tileMap = new byte[25][194];
  private static byte[][] collisionMap = new byte[25][194];
  public AnimationFrames gameData;
  private Graphics g;
  private static int gameState;
  private static int stage;
  private static int frameCounter2;
  /**
   * Exit arrows of the current column, where 1 means shown. [0] and [1] are the upper left and
   * right arrows (drawn at centerY - 40) and are used by any lane other than 1. [2] and [3] are
   * lane 1's left and right arrows (drawn at h - 40).
   */
  private static int[] comboCounts = new int[4];
  private static int loadStatus;
  /**
   * Per-slot state. Slot 0 is the one moved between columns. Slots 1 to 4 are checked for health
   * and lane before exits open.
   */
  private static int[] posX = new int[5];
  private static int[] posY = new int[5];
  private static int[] frame = new int[5];
  private static int[] health = new int[5];
  private static int[] state = new int[5];
  private static int[] lane = new int[5];
  private static int[] animIndices = new int[5];
  private static int activeSlot;
  private static int itemCount;
  private static int gameMode;
  private static int scrollOffset;
  private static int columnIndex;
  private static int columnCount;
  private static int bonusStage;
  private static int cameraY;
  private static int bonusTimer;
  private static int blinkPhase;
  private static int flashTimer;
  private static int[] entityX = new int[5];
  private static int[] entityY = new int[5];
  private static int[] effectFrames = new int[5];
  private static int[] effectType = new int[5];
  private static int[] entityDY = new int[5];
  private static int blinkTimer;
  private static int columnIndex2;
  private static int collisionFlag;
  private static int frameTick;
  private static int cursor;
  private static int centerX;
  private static int centerY;
  private static int groundY;
  private static int ceilingY;
  private static int columnCount2;
  private int creditScroll;
  private static int randomOffset = 0;
  private static boolean initDone = false;
  private void drawScene() {
    if (stage == 10) {
      g.setColor(128, 192, 255);
      fillRectangle(0, 0, w, h);
      g.setColor(0, 0, 0);
      int origin = 0;
      // Random offsets are drawn only while initDone is false. Afterwards the stored values are
      // reused, so the pattern stays put between frames.
      if (!initDone) {
        randomOffset = randomInt(0, 20);
      }
      int startX = origin - randomOffset;
      // Each layer repeats at its own spacing (49, 50, 35 and 30 pixels) from startX and continues
      // until x reaches w + 40.
      for (int x = startX; x < w + 40; x += 49) {
        drawImageAt(x - cellOffsets[17][0], h - cellOffsets[17][1], effectImages2[17]);
      }
      for (int x = startX; x < w + 40; x += 50) {
        drawImageAt(x - cellOffsets[18][0], 0 - cellOffsets[18][1], effectImages2[18]);
        fillRectangle(x, 0, x + 2, h - 25);
      }
      for (int x = startX; x < w + 40; x += 35) {
        drawImageAt(x - cellOffsets[19][0], 0 - cellOffsets[19][1], effectImages2[19]);
        fillRectangle(x, 40, x, h - 30);
      }
      if (!initDone) {
        creditScroll = randomInt(0, 5);
      }
      for (int x = startX; x < w + 40; x += 30) {
        for (int y = h - 20 - creditScroll; y > -10; y -= 13) {
          drawImageAt(x - cellOffsets[20][0], y - cellOffsets[20][1], effectImages2[20]);
        }
      }
    } else {
      g.setColor(0, 0, 0);
      fillRectangle(0, 0, w, h);
      // Each map column is drawn 16 pixels wide at col * 16. A value of 4 in tileMap row 1
      // suppresses the floor tile, and values 1 to 4 get their own image further down.
      for (int col = 0; col < columnCount2; col++) {
        if (byteAt(tileMap[1], scrollOffset + col) != 4) {
          drawImageAt(col * 16 - spriteOffsets2[8][0], groundY - spriteOffsets2[8][1], spriteImages[8]);
        }
      }
    }
    // All effect slots are cleared on every call, so in stage 9 column 0 the slot-0 effect is set
    // up again each time the scene is drawn.
    for (int col = 0; col < 5; col++) {
      effectFrames[col] = 0;
    }
    if (stage == 9 && columnIndex == 0 && effectFrames[0] == 0) {
      effectFrames[0] = 4;
      entityX[0] = w / 2;
      entityY[0] = h / 2;
      int[] effectTypes = effectType;
      entityDY[0] = 0;
      effectTypes[0] = 0;
    }
    if (stage > 5 && stage < 9) {
      // Edge markers look 16 entries away, into the neighbouring column's data. They do so only
      // when that neighbour exists, which also keeps scrollOffset - 16 from going negative.
      if (columnIndex > 0) {
        for (int col = 0; col < columnCount2; col++) {
          if (byteAt(tileMap[2], scrollOffset + col - 16) == 0) {
            drawSprite(0 - cellOffsets[23][0], groundY - cellOffsets[23][1], frontSprite, 1);
          }
        }
      }
      if (columnIndex < columnCount) {
        for (int col = 0; col < columnCount2; col++) {
          if (byteAt(tileMap[2], scrollOffset + col + 16) == 0) {
            drawImageAt(w - cellOffsets[23][0], groundY - cellOffsets[23][1], effectImages2[23]);
          }
        }
      }
    } else {
      if (columnIndex > 0) {
        for (int col = 0; col < columnCount2; col++) {
          if (byteAt(tileMap[2], scrollOffset + col - 16) == 0) {
            drawSprite(0 - spriteOffsets2[9][0], groundY - spriteOffsets2[9][1], backSprite, 1);
          }
        }
      }
      if (columnIndex < columnCount) {
        for (int col = 0; col < columnCount2; col++) {
          if (byteAt(tileMap[2], scrollOffset + col + 16) == 0) {
            drawImageAt(w - spriteOffsets2[9][0], groundY - spriteOffsets2[9][1], spriteImages[9]);
          }
        }
      }
    }
    // Column 0 is skipped because the entry at scrollOffset holds the exit code that updateItems
    // reads, not an image index. Outside stage 10 a nonzero entry indexes spriteImages and
    // spriteOffsets2 directly, so it must stay below 40.
    for (int col = 1; col < columnCount2; col++) {
      if (byteAt(collisionMap[1], scrollOffset + col) > 0) {
        if (stage == 10) {
          if (byteAt(collisionMap[1], scrollOffset + col) == 23) {
            drawImageAt(col * 16 - cellOffsets[21][0], groundY - cellOffsets[21][1], effectImages2[21]);
          } else {
            drawImageAt(col * 16 - cellOffsets[22][0], groundY - cellOffsets[22][1], effectImages2[22]);
          }
        } else {
          drawImageAt(col * 16 - spriteOffsets2[byteAt(collisionMap[1], scrollOffset + col)][0], groundY - spriteOffsets2[byteAt(collisionMap[1], scrollOffset + col)][1], spriteImages[byteAt(collisionMap[1], scrollOffset + col)]);
        }
      }
    }
    for (int col = 0; col < columnCount2; col++) {
      if (byteAt(tileMap[1], scrollOffset + col) > 0 && byteAt(tileMap[1], scrollOffset + col) < 5) {
        drawImageAt(col * 16 - spriteOffsets2[byteAt(tileMap[1], scrollOffset + col)][0], groundY - spriteOffsets2[byteAt(tileMap[1], scrollOffset + col)][1], spriteImages[byteAt(tileMap[1], scrollOffset + col)]);
      }
      if (byteAt(tileMap[2], scrollOffset + col) > 0 && byteAt(tileMap[2], scrollOffset + col) < 5) {
        drawImageAt(col * 16 - spriteOffsets2[byteAt(tileMap[2], scrollOffset + col)][0], ceilingY - spriteOffsets2[byteAt(tileMap[2], scrollOffset + col)][1], spriteImages[byteAt(tileMap[2], scrollOffset + col)]);
      }
    }
    drawImageAt(15 - spriteOffsets2[10][0], 3 - spriteOffsets2[10][1] - 2, spriteImages[10]);
    g.setColor(0, 0, 0);
    fillRectangle(17, 3, 49, 6);
    fillRectangle(17, 9, 49, 12);
    drawImageAt(centerX + 27 - spriteOffsets2[11][0], 1 - spriteOffsets2[11][1], spriteImages[11]);
    fillRectangle(centerX + 27, 9, centerX + 59, 12);
    // hudIcons[itemCount - 1] requires itemCount between 1 and 12 here.
    if (itemCount > 0 && gameMode != 2) {
      drawImageAt(53 - spriteOffsets2[12][0], 3 - spriteOffsets2[12][1], spriteImages[12]);
      drawImageAt(63, 4, hudIcons[itemCount - 1]);
    }
    if (gameMode > 1) {
      drawImageAt(centerX - 1, 18, hudIcons[10]);
    }
    if (!initDone) {
      animIndices[0] = 12632256;
      bonusTimer = 0;
      activeSlot = 1;
    }
    if (!initDone) {
      // Replaces the value used for the stage 10 rows above, so later calls lay those rows out
      // with this 0-to-10 draw.
      creditScroll = randomInt(0, 10);
    }
    // gameState becomes 18 only when slots 1 to 4 all have zero health and creditScroll is below
    // 5. Otherwise it becomes 16, and outside stage 10 one more HUD image is drawn.
    if (health[1] == 0 && health[2] == 0 && health[3] == 0 && health[4] == 0 && creditScroll < 5) {
      if (!initDone) {
        gameState = 18;
      }
    } else {
      if (!initDone) {
        gameState = 16;
      }
      if (stage != 10) {
        drawImageAt(w - 30 - spriteOffsets2[28][0], 15 - spriteOffsets2[28][1], spriteImages[28]);
      }
    }
    if (!initDone) {
      setAnimFrame(7);
    }
  }

  private void loadLevel2(int level) {
    scrollOffset = 0;
    frameCounter2 = 0;
    columnIndex = 0;
    posX[0] = 15;
    shiftMapRows();
    spawnTiles();
    columnCount = 11;
    // cameraY becomes 1 if any entry of the column in tileMap row 2 is 0, otherwise 2, and it
    // selects drawMap over drawScene. blinkTimer is reused as the loop counter and ends equal to
    // columnCount2.
    cameraY = 2;
    blinkTimer = 0;
    while (blinkTimer < columnCount2) {
      if (byteAt(tileMap[2], scrollOffset + blinkTimer) == 0) {
        cameraY = 1;
      }
      blinkTimer++;
    }
    if (cameraY == 1) {
      drawMap();
    } else {
      drawScene();
    }
    updateItems();
  }

  private void updateItems() {
    collisionFlag = 0;
    columnIndex2 = 0;
    while (columnIndex2 < columnCount2) {
      if (byteAt(tileMap[2], scrollOffset + columnIndex2) == 4) {
        collisionFlag = 1;
        break;
      }
      columnIndex2++;
    }
    // A value-4 entry in tileMap row 2 lets any live slot from 1 to 4 block, whatever its lane.
    // Without one, only live slots sharing lane[0] block. Slot 0 is never checked.
    if (collisionFlag == 1) {
      columnIndex2 = 4;
      while (columnIndex2 > 0) {
        if (health[columnIndex2] > 0) {
          collisionFlag = 10;
        }
        columnIndex2--;
      }
    } else {
      if (lane[0] == 1) {
        columnIndex2 = 4;
        while (columnIndex2 > 0) {
          if (health[columnIndex2] > 0 && lane[columnIndex2] == 1) {
            collisionFlag = 10;
          }
          columnIndex2--;
        }
      } else {
        if (lane[0] == 2) {
          columnIndex2 = 4;
          while (columnIndex2 > 0) {
            if (health[columnIndex2] > 0 && lane[columnIndex2] == 2) {
              collisionFlag = 10;
            }
            columnIndex2--;
          }
        }
      }
    }
    // If a live slot blocks the column, the arrows and bonusStage keep their values from the
    // previous column.
    if (collisionFlag != 10) {
      frameCounter2 = 1;
      // Which of the four exit arrows are shown for the current cell
      switch (byteAt(collisionMap[1], scrollOffset)) {
        case 0: {
          int[] combo1 = comboCounts;
          int[] combo2 = comboCounts;
          comboCounts[3] = 0;
          combo2[2] = 0;
          combo1[0] = 0;
          comboCounts[1] = 1;
          break;
        }
        case 1: {
          int[] combo1 = comboCounts;
          comboCounts[2] = 0;
          combo1[0] = 0;
          int[] combo2 = comboCounts;
          comboCounts[1] = 1;
          combo2[3] = 1;
          break;
        }
        case 2: {
          int[] combo1 = comboCounts;
          int[] combo2 = comboCounts;
          comboCounts[1] = 0;
          combo2[2] = 0;
          combo1[0] = 0;
          comboCounts[3] = 1;
          break;
        }
        case 3: {
          comboCounts[0] = 0;
          int[] combo1 = comboCounts;
          int[] combo2 = comboCounts;
          comboCounts[3] = 1;
          combo2[2] = 1;
          combo1[1] = 1;
          break;
        }
        case 4: {
          int[] combo1 = comboCounts;
          int[] combo2 = comboCounts;
          int[] combo3 = comboCounts;
          comboCounts[3] = 1;
          combo3[2] = 1;
          combo2[1] = 1;
          combo1[0] = 1;
          break;
        }
        case 5: {
          comboCounts[2] = 0;
          int[] combo1 = comboCounts;
          int[] combo2 = comboCounts;
          comboCounts[3] = 1;
          combo2[0] = 1;
          combo1[1] = 1;
          break;
        }
        case 6: {
          int[] combo1 = comboCounts;
          comboCounts[2] = 0;
          combo1[1] = 0;
          int[] combo2 = comboCounts;
          comboCounts[3] = 1;
          combo2[0] = 1;
          break;
        }
        case 7: {
          comboCounts[1] = 0;
          int[] combo1 = comboCounts;
          int[] combo2 = comboCounts;
          comboCounts[3] = 1;
          combo2[2] = 1;
          combo1[0] = 1;
          break;
        }
        case 8: {
          int[] combo1 = comboCounts;
          comboCounts[0] = 0;
          combo1[1] = 0;
          int[] combo2 = comboCounts;
          comboCounts[3] = 1;
          combo2[2] = 1;
          break;
        }
        case 9: {
          int[] combo1 = comboCounts;
          comboCounts[3] = 0;
          combo1[2] = 0;
          int[] combo2 = comboCounts;
          comboCounts[1] = 1;
          combo2[0] = 1;
          break;
        }
        case 10: {
          comboCounts[3] = 0;
          int[] combo1 = comboCounts;
          int[] combo2 = comboCounts;
          comboCounts[2] = 1;
          combo2[1] = 1;
          combo1[0] = 1;
          break;
        }
        case 11: {
          int[] combo1 = comboCounts;
          comboCounts[3] = 0;
          combo1[0] = 0;
          int[] combo2 = comboCounts;
          comboCounts[2] = 1;
          combo2[1] = 1;
          break;
        }
        case 12: {
          int[] combo1 = comboCounts;
          int[] combo2 = comboCounts;
          int[] combo3 = comboCounts;
          comboCounts[3] = 0;
          combo3[2] = 0;
          combo2[1] = 0;
          combo1[0] = 0;
          break;
        }
        case 13: {
          int[] combo1 = comboCounts;
          int[] combo2 = comboCounts;
          comboCounts[3] = 0;
          combo2[1] = 0;
          combo1[0] = 0;
          comboCounts[2] = 1;
          break;
        }
        case 14: {
          int[] combo1 = comboCounts;
          int[] combo2 = comboCounts;
          comboCounts[3] = 0;
          combo2[2] = 0;
          combo1[1] = 0;
          comboCounts[0] = 1;
          break;
        }
        case 15: {
          int[] combo1 = comboCounts;
          comboCounts[3] = 0;
          combo1[1] = 0;
          int[] combo2 = comboCounts;
          comboCounts[2] = 1;
          combo2[0] = 1;
          break;
        }
        default:
          break;
      }
      // The default of 10 matches no check in updatePlayer, and stages without a case keep it.
      // Each stage compares distinct column numbers, so at most one assignment applies.
      bonusStage = 10;
      switch (stage) {
        case 1:
          if (columnIndex == 6) {
            bonusStage = 3;
          }
          if (columnIndex == 7) {
            bonusStage = 4;
          }
          if (columnIndex == 8) {
            bonusStage = 0;
          }
          break;
        case 2:
          if (columnIndex == 4) {
            bonusStage = 3;
          }
          if (columnIndex == 5) {
            bonusStage = 4;
          }
          if (columnIndex == 6) {
            bonusStage = 6;
          }
          if (columnIndex == 10) {
            bonusStage = 2;
          }
          if (columnIndex == 9) {
            bonusStage = 1;
          }
          break;
        case 3:
          if (columnIndex == 5 || columnIndex == 10) {
            bonusStage = 6;
          }
          if (columnIndex == 9) {
            bonusStage = 2;
          }
          if (columnIndex == 8) {
            bonusStage = 1;
          }
          break;
        case 4:
          if (columnIndex == 8) {
            bonusStage = 0;
          }
          if (columnIndex == 7) {
            bonusStage = 3;
          }
          if (columnIndex == 5 || columnIndex == 4 || columnIndex == 3) {
            bonusStage = 6;
          }
          break;
        case 6:
          if (columnIndex == 3) {
            bonusStage = 2;
          }
          if (columnIndex == 2) {
            bonusStage = 6;
          }
          break;
        case 7:
          if (columnIndex == 7) {
            bonusStage = 3;
          }
          if (columnIndex == 8) {
            bonusStage = 6;
          }
          break;
        case 9:
          if (columnIndex == 6) {
            bonusStage = 6;
          } else if (columnIndex == 10) {
            bonusStage = 2;
          } else if (columnIndex == 9) {
            bonusStage = 1;
          }
          break;
        case 11:
          if (columnIndex == 6) {
            bonusStage = 2;
          }
          if (columnIndex == 5) {
            bonusStage = 6;
          }
          if (columnIndex == 0) {
            bonusStage = 3;
          }
          break;
      }
      // The column passed here must match the marker x in updatePlayer. Column 0 gives x 8 and
      // column 6 gives 6 * 16 + 8 = 104, the middle of the 16-pixel column. Once the cell is
      // updated, the background is chosen again and redrawn.
      if (bonusStage == 6 || bonusStage == 7) {
        if (stage == 2 || stage == 6 || stage == 7 || stage == 9) {
          blendCell(tileMap[1], scrollOffset, 4);
        } else {
          if (stage == 3 || stage == 11) {
            blendCell(tileMap[1], scrollOffset + 6, 4);
          } else {
            if (stage == 4) {
              if (columnIndex == 5) {
                blendCell(tileMap[1], scrollOffset, 4);
              }
              if (columnIndex == 4 || columnIndex == 3) {
                blendCell(tileMap[1], scrollOffset + 6, 4);
              }
            }
          }
        }
        // The same background choice as in loadLevel2, made again because the cell was just
        // changed.
        cameraY = 2;
        columnIndex2 = 0;
        while (columnIndex2 < columnCount2) {
          if (byteAt(tileMap[2], scrollOffset + columnIndex2) == 0) {
            cameraY = 1;
          }
          columnIndex2++;
        }
        if (cameraY == 1) {
          drawMap();
        } else {
          drawScene();
        }
      }
    }
  }

  private void updatePlayer() {
    // frameTick is compared before the increment, so it runs 1, 2, 3, 0 and repeats. This
    // four-call cycle shifts the arrows and the drop marker by up to 3 pixels.
    if (frameTick++ > 2) {
      frameTick = 0;
    }
    if (comboCounts[0] == 1) {
      drawSprite(15 + frameTick - spriteOffsets2[0][0], centerY - 40 - spriteOffsets2[0][1], cursorSprite2, 1);
    }
    if (comboCounts[1] == 1) {
      drawSprite(w - 13 - frameTick - spriteOffsets2[0][0], centerY - 40 - spriteOffsets2[0][1], cursorSprite2, 0);
    }
    if (comboCounts[2] == 1) {
      drawSprite(15 + frameTick - spriteOffsets2[0][0], h - 40 - spriteOffsets2[0][1], cursorSprite2, 1);
    }
    if (comboCounts[3] == 1) {
      drawSprite(w - 13 - frameTick - spriteOffsets2[0][0], h - 40 - spriteOffsets2[0][1], cursorSprite2, 0);
    }
    if (bonusStage == 6 || bonusStage == 7) {
      if (stage == 2 || stage == 6 || stage == 7 || stage == 9) {
        drawImageAt(8 - spriteOffsets2[20][0], groundY - 10 - frameTick - spriteOffsets2[20][1], spriteImages[20]);
      } else {
        if (stage == 3 || stage == 11) {
          drawImageAt(104 - spriteOffsets2[20][0], groundY - 10 - frameTick - spriteOffsets2[20][1], spriteImages[20]);
        } else {
          if (stage == 4) {
            if (columnIndex == 5) {
              drawImageAt(8 - spriteOffsets2[20][0], groundY - 10 - frameTick - spriteOffsets2[20][1], spriteImages[20]);
            }
            if (columnIndex == 4 || columnIndex == 3) {
              drawImageAt(104 - spriteOffsets2[20][0], groundY - 10 - frameTick - spriteOffsets2[20][1], spriteImages[20]);
            }
          }
        }
      }
      // Fallen below the bottom of the screen: move to the connected cell
      if (posY[0] - 24 > h) {
        // Each branch keeps scrollOffset at 16 * columnIndex. Stage 3 drops from column 5 to 10
        // and from 10 to 9. Stages 4 and 6 drop one column left, and stage 7 one column right.
        if (stage == 2 || stage == 9) {
          columnIndex = 10;
          scrollOffset = 160;
        } else {
          if (stage == 3) {
            if (columnIndex == 5) {
              columnIndex = 10;
              scrollOffset = 160;
            } else {
              if (columnIndex == 10) {
                columnIndex = 9;
                scrollOffset = 144;
              }
            }
          } else {
            if (stage == 4 || stage == 6) {
              columnIndex--;
              scrollOffset -= 16;
            } else {
              if (stage == 7) {
                columnIndex++;
                scrollOffset += 16;
              } else {
                if (stage == 11) {
                  columnIndex = 0;
                  scrollOffset = 0;
                }
              }
            }
          }
        }
        // Only stage 11 lands in lane 2. posY restarts at 20.
        if (stage == 11) {
          lane[0] = 2;
        } else {
          lane[0] = 1;
        }
        posY[0] = 20;
        spawnTiles();
        cameraY = 2;
        blinkTimer = 0;
        while (blinkTimer < columnCount2) {
          if (byteAt(tileMap[2], scrollOffset + blinkTimer) == 0) {
            cameraY = 1;
          }
          blinkTimer++;
        }
        if (cameraY == 1) {
          drawMap();
        } else {
          drawScene();
        }
        frame[0] = 70;
        state[0] = 42;
        // Runs last so that the arrows and bonusStage describe the column just entered.
        updateItems();
      }
    } else {
      if (lane[0] == 1) {
        // A lane 1 left exit needs posX below 11, a column to the left (scrollOffset above 0) and
        // the lane-1 left arrow. The listed stage and column pairs end the level here instead with
        // gameState 21, and music starts only when loadStatus is 0.
        if (posX[0] < 11 && scrollOffset > 0 && comboCounts[2] == 1) {
          if (stage == 9 && columnIndex == 8 || stage == 8 && columnIndex == 1 || stage == 2 && columnIndex == 8) {
            fillBackground();
            frame[1] = 4;
            cursor = 1;
            gameState = 21;
            if (loadStatus == 0) {
              playMusic(1);
            }
          } else {
            // Enters stage 4 at column 10 without calling loadLevel2, so only the map rows are
            // shifted and columnCount is left as it was.
            if (stage == 3 && columnIndex == 7) {
              stage = 4;
              shiftMapRows();
              columnIndex = 10;
              scrollOffset = 160;
              // Placing posX exactly on the edge threshold means the strict edge tests (posX > w -
              // 11, posX < 11) do not fire again on the next call.
              posX[0] = w - 11;
              drawMap();
              spawnTiles();
              frame[0] = 0;
              state[0] = 1;
              updateItems();
            } else {
              if (stage == 7 && columnIndex == 9) {
                stage = 8;
                // loadLevel2 lays out column 0 and runs updateItems for it. The lines below then
                // move to column 10, redraw, and set the arrows by hand to the two upper/left pair
                // instead of calling updateItems.
                loadLevel2(stage);
                columnIndex = 10;
                scrollOffset = 160;
                posX[0] = w - 11;
                drawMap();
                spawnTiles();
                frame[0] = 0;
                state[0] = 1;
                int[] combo1 = comboCounts;
                comboCounts[3] = 0;
                combo1[1] = 0;
                int[] combo2 = comboCounts;
                comboCounts[2] = 1;
                combo2[0] = 1;
              } else {
                // When the column being left has bonusStage 2 or 5 (3 or 4 on a right exit), the
                // entity moves to lane 2 at ceilingY.
                if (bonusStage == 2 || bonusStage == 5) {
                  posY[0] = ceilingY;
                  lane[0] = 2;
                }
                scrollOffset -= 16;
                posX[0] = w - 11;
                columnIndex--;
                spawnTiles();
                cameraY = 2;
                blinkTimer = 0;
                while (blinkTimer < columnCount2) {
                  if (byteAt(tileMap[2], scrollOffset + blinkTimer) == 0) {
                    cameraY = 1;
                  }
                  blinkTimer++;
                }
                if (cameraY == 1) {
                  drawMap();
                } else {
                  drawScene();
                }
                frame[0] = 0;
                state[0] = 1;
                updateItems();
              }
            }
          }
        } else {
          // Unlike lane 2, there is no columnIndex < columnCount guard. Reaching the last column
          // here, or stage 4 column 2, or stage 6 column 1, advances to the next stage through
          // loadLevel2.
          if (posX[0] > w - 11 && comboCounts[3] == 1) {
            if (stage == 5 && columnIndex == 7 || stage == 10 && columnIndex == 5 || stage == 11 && columnIndex == 3) {
              fillBackground();
              frame[1] = 4;
              cursor = 1;
              gameState = 21;
              if (loadStatus == 0) {
                playMusic(1);
              }
            } else {
              if (columnIndex == columnCount || stage == 4 && columnIndex == 2 || stage == 6 && columnIndex == 1) {
                stage++;
                loadLevel2(stage);
              } else {
                if (bonusStage == 3 || bonusStage == 4) {
                  posY[0] = ceilingY;
                  lane[0] = 2;
                }
                scrollOffset += 16;
                posX[0] = 11;
                columnIndex++;
                spawnTiles();
                cameraY = 2;
                columnIndex2 = 0;
                while (columnIndex2 < columnCount2) {
                  if (byteAt(tileMap[2], scrollOffset + columnIndex2) == 0) {
                    cameraY = 1;
                  }
                  columnIndex2++;
                }
                if (cameraY == 1) {
                  drawMap();
                } else {
                  drawScene();
                }
                frame[0] = 0;
                state[0] = 1;
                updateItems();
              }
            }
          }
        }
      } else {
        // The two lane-2 exits are separate ifs, but a left move sets posX to w - 11, which fails
        // the right-edge test, so at most one move happens per call.
        if (posX[0] < 11 && scrollOffset > 0 && comboCounts[0] == 1) {
          // Leaving through bonusStage 0, 4 or 6 (1, 5 or 7 on the right) returns the entity to
          // lane 1 at groundY.
          if (bonusStage == 0 || bonusStage == 4 || bonusStage == 6) {
            posY[0] = groundY;
            lane[0] = 1;
          }
          scrollOffset -= 16;
          posX[0] = w - 11;
          columnIndex--;
          spawnTiles();
          cameraY = 2;
          blinkTimer = 0;
          while (blinkTimer < columnCount2) {
            if (byteAt(tileMap[2], scrollOffset + blinkTimer) == 0) {
              cameraY = 1;
            }
            blinkTimer++;
          }
          if (cameraY == 1) {
            drawMap();
          } else {
            drawScene();
          }
          frame[0] = 0;
          state[0] = 1;
          updateItems();
        }
        if (posX[0] > w - 11 && columnIndex < columnCount && comboCounts[1] == 1) {
          if (bonusStage == 1 || bonusStage == 5 || bonusStage == 7) {
            posY[0] = groundY;
            lane[0] = 1;
          }
          scrollOffset += 16;
          posX[0] = 11;
          columnIndex++;
          spawnTiles();
          cameraY = 2;
          blinkTimer = 0;
          while (blinkTimer < columnCount2) {
            if (byteAt(tileMap[2], scrollOffset + blinkTimer) == 0) {
              cameraY = 1;
            }
            blinkTimer++;
          }
          if (cameraY == 1) {
            drawMap();
          } else {
            drawScene();
          }
          frame[0] = 0;
          state[0] = 1;
          updateItems();
        }
      }
    }
  }
}
