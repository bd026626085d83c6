import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{

private static int screenWidth;
private static int screenHeight;

private Image[] hudIcons=new Image[12];
private Image[] effectImages2=new Image[25];
private Image[] spriteImages=new Image[40];
private static byte[][] spriteOffsets=new byte[17][2];

private static byte[][] cellOffsets=new byte[25][2];
private static byte[][] spriteOffsets2=new byte[40][2];
private static byte[][] frameOffsets=new byte[155][2];

private static byte[][] tileMap=new byte[25][194];
private static byte[][] collisionMap=new byte[25][194];
public AnimationFrames gameData;
private Graphics graphics;
private static final int[] slotDurations=new int[]
{
  0, 10, 10, 15, 15, 20, 20,
  20, 30, 30, 50, 25, 50, 50,
  50, 10, 10, 10, 10, 10, 10
};

private static int gameState;
private static int stage;
private static int[] posX=new int[5];
private static int[] posY=new int[5];
private static int[] facing=new int[5];
private static int[] frame=new int[5];
private static int[] health=new int[5];
private static int[] state=new int[5];
private static int[] stateTimer=new int[5];
private static int[] ammo=new int[5];
private static int[] comboCount=new int[5];
private static int[] blinkTimer2=new int[5];
private static int[] lane=new int[5];
private static int[] animIndices=new int[5];
private static int alertLevel;
private static int activeSlot;
private static int bonusCount;
private static int healthBarColor;
private static int barColor;
private static int itemCount;
private static int flagA;
private static int flagB;
private static int fadeLevel;
private static int bestTime;
private static int continues;
private static int gameMode;
private static int comboCount2;
private static int colCount;
private static int bonus;
private static int bufY;
private static int[] actionDelay=new int[5];
private static int[] actionChoice=new int[5];
private static int[] behaviorType=new int[5];
private static int[] cpuStates=new int[5];
private static int scrollOffset;
private static int columnIndex;
private static int columnCount;
private static int bonusStage;
private static int cameraY;
private static int bonusTimer;
private static int blinkPhase;
private static int[] entityX=new int[5];
private static int[] entityY=new int[5];
private static int[] effectFrames=new int[5];
private static int[] effectType=new int[5];
private static int[] entityDY=new int[5];
private static int blinkTimer;
private static int resetFlag;
private static int collisionFlag;
private static int cursor;
private static int centerX;
private static int barX;
private static int groundY;
private static int ceilingY;
private static int columnCount2;
private int animFrame;
private boolean drawing = false;
public final int[] defaultPalette=new int[]
{
  0
};
private static boolean demoMode = false;



/**
 * Sprites are drawn from slot 4 down to slot 0 so the player in slot 0 lands on top, and the HUD
 * is drawn last, over all of them. Slots with no health are skipped, and any exception in a frame
 * ends drawing for that frame without passing on.
 */
private void renderSprites()
{
  try
  {
    drawMenuState(animFrame);
    blinkTimer = 5;
    // The shared static blinkTimer is the loop counter here, so it is left at -1 after the loop.
    do
    {
      blinkTimer--;
      if(blinkTimer <= -1)
      {
        break;
      }
      if(health[blinkTimer] <= 0)
      {
        continue;
      }
      // frameOffsets holds the anchor of each animation frame, subtracted so posX and posY name
      // the anchor point rather than the image corner.
      drawFrameSprite(posX[blinkTimer] - frameOffsets[frame[blinkTimer]][0],
          posY[blinkTimer] - frameOffsets[frame[blinkTimer]][1],
          loadFrame(frame[blinkTimer], defaultPalette, animIndices[blinkTimer]),
          facing[blinkTimer], frame[blinkTimer]);
    }
    while(true);
    drawHud();
  }
  catch(Exception ex) { }
}


/**
 * Only slots 1 to 4 are reset; slot 0 keeps its position. Each slot snaps to the height of the
 * 16-pixel column it stands in. For example, posX 40 reads column scrollOffset + 2.
 */
private void resetSlots()
{
  for(int i = 4; i > 0; i--)
  {
    // Tile 2 raises the slot by 30 pixels and tile 1 by 15; any other value puts it on its lane's
    // base line.
    if(byteAt(tileMap[lane[i]], scrollOffset + posX[i] / 16) == 2)
    {
      if(lane[i] == 1)
      {
        posY[i] = groundY - 30;
      }
      if(lane[i] == 2)
      {
        posY[i] = ceilingY - 30;
      }
    }
    else
    if(byteAt(tileMap[lane[i]], scrollOffset + posX[i] / 16) == 1)
    {
      if(lane[i] == 1)
      {
        posY[i] = groundY - 15;
      }
      if(lane[i] == 2)
      {
        posY[i] = ceilingY - 15;
      }
    }
    else
    if(lane[i] == 1)
    {
      posY[i] = groundY;
    }
    else
    {
      posY[i] = ceilingY;
    }
    state[i] = 0;
    frame[i] = 0;
  }
}



/**
 * Slot 0 is the player. Starting health 90 fills the HUD bar to 30 pixels, because drawHud draws
 * health / 3.
 */
private void initSlotsAtStart()
{
  posX[0] = 30;
  posY[0] = groundY;
  health[0] = 90;
  facing[0] = 0;
  frame[0] = 0;
  state[0] = 0;
  stateTimer[0] = 0;
  ammo[0] = 0;
  comboCount[0] = 0;
  blinkTimer2[0] = 0;
  lane[0] = 1;
  animIndices[0] = 16777215;
  itemCount = 3;
  bonusCount = 0;
  alertLevel = 10;
  comboCount2 = 0;
  colCount = 10;
  columnIndex = 0;
  bonusStage = 10;
  flagA = 0;
  flagB = 0;
  // bestTime and fadeLevel form the two-part countdown shown when gameMode is above 1. The counter
  // starts at 99:00.
  bestTime = 99;
  fadeLevel = 0;
  healthBarColor = 16711680;
  barColor = 6336096;
}

/**
 * i is the slot, j its x, k its behaviorType and l its lane (1 is groundY, any other value is
 * ceilingY). k indexes slotDurations, so it must be 0 to 20.
 */
private void initSlot(int i, int j, int k, int l)
{
  posX[i] = j;
  if(l == 1)
  {
    posY[i] = groundY;
  } else
  {
    posY[i] = ceilingY;
  }
  health[i] = slotDurations[k];
  // The slot faces 0 when it starts left of the player and faces 1 otherwise.
  if(posX[i] < posX[0])
  {
    facing[i] = 0;
  } else
  {
    facing[i] = 1;
  }
  frame[i] = 0;
  state[i] = 0;
  stateTimer[i] = 0;
  ammo[i] = 0;
  comboCount[i] = 0;
  blinkTimer2[i] = 0;
  actionDelay[i] = 0;
  actionChoice[i] = 2;
  behaviorType[i] = k;
  cpuStates[i] = 0;
  lane[i] = l;
  // This must follow the zeroing of state and stateTimer above, because it overwrites both for
  // types 1 to 10.
  setSlotSpeed(i);
  setSlotColor(i);
}

/**
 * animIndices holds the value passed to graphics.setColor for this slot's HUD bar. Types 4 to 7
 * vary by stage, and type 0 or an unlisted type keeps its previous value.
 */
private void setSlotColor(int i)
{
  switch(behaviorType[i])
  {
    default:
      break;

    case 1:
      animIndices[i] = 16639;
      break;

    case 2:
      animIndices[i] = 16576;
      break;

    case 3:
      animIndices[i] = 16512;
      break;

    case 4:
      if(stage == 9)
      {
        animIndices[i] = 61695;
      }
      else
      if(stage >= 3 && stage != 11)
      {
        if(stage == 10)
        {
          animIndices[i] = 255;
        }
        else
        if(stage > 2 && stage < 6)
        {
          animIndices[i] = 255;
        }
        else
        {
          animIndices[i] = 16384;
        }
      }
      else
      {
        animIndices[i] = 8388608;
      }
      break;

    case 5:
      if(stage == 9)
      {
        animIndices[i] = 8429696;
      }
      else
      if(stage >= 3 && stage != 11)
      {
        if(stage == 10)
        {
          animIndices[i] = 8388863;
        }
        else
        if(stage > 2 && stage < 6)
        {
          animIndices[i] = 8388863;
        }
        else
        {
          animIndices[i] = 128;
        }
      }
      else
      {
        animIndices[i] = 8404992;
      }
      break;

    case 6:
      if(stage == 9)
      {
        animIndices[i] = 32896;
      }
      else
      if(stage >= 3 && stage != 11)
      {
        if(stage == 10)
        {
          animIndices[i] = 41088;
        }
        else
        if(stage > 2 && stage < 6)
        {
          animIndices[i] = 8429760;
        }
        else
        {
          animIndices[i] = 32768;
        }
      }
      else
      {
        animIndices[i] = 8405120;
      }
      break;

    case 7:
      if(stage == 9)
      {
        animIndices[i] = 41088;
      }
      else
      if(stage >= 3 && stage != 11)
      {
        if(stage == 10)
        {
          animIndices[i] = 3842048;
        }
        else
        if(stage > 2 && stage < 6)
        {
          animIndices[i] = 16711808;
        }
        else
        {
          animIndices[i] = 8388800;
        }
      }
      else
      {
        animIndices[i] = 8405120;
      }
      break;

    case 8:
      animIndices[i] = 9445472;
      break;

    case 9:
      animIndices[i] = 6299822;
      break;

    case 10:
      animIndices[i] = 6336174;
      break;

    case 11:
      animIndices[i] = 9445408;
      break;
  }
}

/**
 * Types 1 to 10 start in state 60, 61 or 62 with a timer of 0, 3 or 6. Type 11 and type 0 keep
 * state 0.
 */
private void setSlotSpeed(int i)
{
  switch(behaviorType[i])
  {
    default:
      break;

    case 1:
    case 2:
      state[i] = 60;
      stateTimer[i] = 0;
      break;

    case 3:
    case 4:
      state[i] = 61;
      stateTimer[i] = 3;
      break;

    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
      state[i] = 62;
      stateTimer[i] = 6;
      break;
  }
}

/**
 * Rows 1 (ground lane) and 2 (ceiling lane) are the live rows. Each stage stores its own pair at
 * rows stage*2+1 (ceiling) and stage*2+2 (ground). For stage 3 these are rows 7 and 8. With 25
 * rows, stage can be at most 11.
 */
private void shiftMapRows()
{
  for(int i = 0; i < 194; i++)
  {
    tileMap[2][i] = blendCell(tileMap[2], i, byteAt(tileMap[((stage * 2 - 1) + 2)], i));
  }

  for(int i = 0; i < 194; i++)
  {
    tileMap[1][i] = blendCell(tileMap[1], i, byteAt(tileMap[((stage * 2 - 1) + 3)], i));
  }

  for(int i = 0; i < 194; i++)
  {
    collisionMap[2][i] = blendCell(collisionMap[2], i, byteAt(collisionMap[((stage * 2 - 1) + 2)], i));
  }

  for(int i = 0; i < 194; i++)
  {
    collisionMap[1][i] = blendCell(collisionMap[1], i, byteAt(collisionMap[((stage * 2 - 1) + 3)], i));
  }
}

private void drawMap()
{
  // The scene type is read from the ceiling collision row at the left edge of the view and picks
  // the background and the ground tile k.
  byte sceneType=byteAt(collisionMap[2], scrollOffset);
  // k selects the ground tile image drawn under both lanes
  int k;
  if(sceneType == 0)
  {
    graphics.setColor(255, 255, 192);
    fillRectangle(0, 0, screenWidth, screenHeight);

    drawImageAt(33 - cellOffsets[7][0], 22 - cellOffsets[7][1], effectImages2[7]);
    drawImageAt(66 - cellOffsets[7][0], 44 - cellOffsets[7][1], effectImages2[7]);
    drawImageAt(99 - cellOffsets[7][0], 77 - cellOffsets[7][1], effectImages2[7]);

    drawImageAt(77 - cellOffsets[8][0], 99 - cellOffsets[8][1], effectImages2[8]);
    drawImageAt(121 - cellOffsets[8][0], 110 - cellOffsets[8][1], effectImages2[8]);

    k = 16;
  } else
  if(sceneType == 1)
  {
    graphics.setColor(255, 255, 192);
    fillRectangle(0, 0, screenWidth, screenHeight);
    k = 9;
  } else
  if(sceneType == 2)
  {
    graphics.setColor(255, 255, 192);
    fillRectangle(0, 0, screenWidth, screenHeight);
    k = 6;
  } else
  {
    k = 10;
    graphics.setColor(255, 255, 192);
    fillRectangle(0, 0, screenWidth, screenHeight);
    for(int m = 0; m < columnCount2; m++)
    {
      // Tile 4 marks a column with no floor, so no floor image is drawn there.
      if(byteAt(tileMap[2], scrollOffset + m) != 4)
      {
        drawImageAt(m * 16 - spriteOffsets2[17][0], ceilingY - spriteOffsets2[17][1], spriteImages[17]);
      }
      if(byteAt(tileMap[1], scrollOffset + m) != 4)
      {
        drawImageAt(m * 16 - spriteOffsets2[17][0], groundY - spriteOffsets2[17][1], spriteImages[17]);
      }
    }
  }
  for(int l = 0; l < columnCount2; l++)
  {
    if(byteAt(tileMap[2], scrollOffset + l) != 4)
    {
      drawImageAt(l * 16 - cellOffsets[k][0], ceilingY - cellOffsets[k][1], effectImages2[k]);
    }
    if(byteAt(tileMap[1], scrollOffset + l) != 4)
    {
      drawImageAt(l * 16 - cellOffsets[k][0], groundY - cellOffsets[k][1], effectImages2[k]);
    }
  }

  // Effect slots are cleared before spawning, so every visible marker claims a fresh slot on each
  // call.
  for(int i1 = 0; i1 < 5; i1++)
  {
    effectFrames[i1] = 0;
  }

  // Column 0 is skipped. Collision values above 5 index spriteImages and spriteOffsets2 directly,
  // so they must stay below 40.
  for(int j1 = 1; j1 < columnCount2; j1++)
  {
    if(byteAt(collisionMap[1], scrollOffset + j1) > 5)
    {
      drawImageAt(j1 * 16 - spriteOffsets2[byteAt(collisionMap[1], scrollOffset + j1)][0],
          groundY - spriteOffsets2[byteAt(collisionMap[1], scrollOffset + j1)][1],
          spriteImages[byteAt(collisionMap[1], scrollOffset + j1)]);
    }
    if(byteAt(collisionMap[2], scrollOffset + j1) > 5)
    {
      drawImageAt(j1 * 16 - spriteOffsets2[byteAt(collisionMap[2], scrollOffset + j1)][0],
          ceilingY - spriteOffsets2[byteAt(collisionMap[2], scrollOffset + j1)][1],
          spriteImages[byteAt(collisionMap[2], scrollOffset + j1)]);
    }
    // Value 3 spawns an effect of kind 1. entityDY records the lane, 1 for ground and 2 for
    // ceiling, and the ground lane wins when both rows match.
    if(byteAt(collisionMap[1], scrollOffset + j1) == 3 ||
        byteAt(collisionMap[2], scrollOffset + j1) == 3)
    {
      for(int k1 = 0; k1 < 5; k1++)
      {
        if(effectFrames[k1] != 0)
        {
          continue;
        }
        effectFrames[k1] = 1;
        entityX[k1] = j1 * 16;
        if(byteAt(collisionMap[1], scrollOffset + j1) == 3)
        {
          entityY[k1] = groundY;
          entityDY[k1] = 1;
        }
        else
        {
          entityY[k1] = ceilingY;
          entityDY[k1] = 2;
        }
        drawImageAt(entityX[k1] - cellOffsets[0][0], entityY[k1] - cellOffsets[0][1], effectImages2[0]);
        break;
      }
    }

    if(byteAt(collisionMap[1], scrollOffset + j1) == 4 ||
        byteAt(collisionMap[2], scrollOffset + j1) == 4)
    {
      // Kind-2 effects can use only slots 0 to 3.
      for(int l1 = 0; l1 < 4; l1++)
      {
        if(effectFrames[l1] != 0)
        {
          continue;
        }
        effectFrames[l1] = 2;
        entityX[l1] = j1 * 16;
        if(!demoMode)
        {
          // In demo mode effectType keeps its previous value.
          effectType[l1] = randomInt(0, 5) + 1;
        }
        if(byteAt(collisionMap[1], scrollOffset + j1) == 4)
        {
          entityY[l1] = groundY;
          entityDY[l1] = 1;
        }
        else
        {
          entityY[l1] = ceilingY;
          entityDY[l1] = 2;
        }
        drawImageAt(entityX[l1] - cellOffsets[1][0], entityY[l1] - 49 - cellOffsets[1][1], effectImages2[1]);
        drawImageAt(entityX[l1] - cellOffsets[1][0], entityY[l1] - 47 - cellOffsets[1][1], effectImages2[1]);
        break;
      }

    }
  }
  for(int i = 0; i < columnCount2; i++)
  {
    // Tile values 1 to 4 add decorations. With ground k of 16, the tile value itself selects the
    // sprite image.
    if(byteAt(tileMap[1], scrollOffset + i) > 0 && byteAt(tileMap[1], scrollOffset + i) < 5)
    {
      switch(k)
      {
        default:
          break;

        case 6:
          switch(byteAt(tileMap[1], scrollOffset + i))
          {
            default:
              break;

            case 1:
              drawImageAt(i * 16 - cellOffsets[11][0],
                  groundY - cellOffsets[11][1], effectImages2[11]);
              break;

            case 2:
              drawImageAt(i * 16 - cellOffsets[12][0],
                  groundY - cellOffsets[12][1], effectImages2[12]);
              break;

            case 3:
              drawImageAt(i * 16 - cellOffsets[15][0],
                  groundY - cellOffsets[15][1], effectImages2[15]);
              break;
          }
          break;
        case 9:
        case 10:
          switch(byteAt(tileMap[1], scrollOffset + i))
          {
            case 1:
              drawImageAt(i * 16 - cellOffsets[13][0],
                  groundY - cellOffsets[13][1], effectImages2[13]);
              break;

            case 2:
              drawImageAt(i * 16 - cellOffsets[14][0],
                  groundY - cellOffsets[14][1], effectImages2[14]);
              break;

            case 3:
              drawImageAt(i * 16 - spriteOffsets2[3][0],
                  groundY - spriteOffsets2[3][1], spriteImages[3]);
              break;

            default:
            break;
          }
          break;

        case 16:
          drawImageAt(i * 16 - spriteOffsets2[byteAt(tileMap[1], scrollOffset + i)][0],
              groundY - spriteOffsets2[byteAt(tileMap[1], scrollOffset + i)][1],
              spriteImages[byteAt(tileMap[1], scrollOffset + i)]);
          break;
      }
    }
    if(byteAt(tileMap[2], scrollOffset + i) <= 0 || byteAt(tileMap[2], scrollOffset + i) >= 5)
    {
      continue;
    }
    switch(k)
    {
      default:
        break;

      case 6:
        switch(byteAt(tileMap[2], scrollOffset + i))
        {
        default:
          break;

        case 1:
          drawImageAt(i * 16 - cellOffsets[11][0],
              ceilingY - cellOffsets[11][1], effectImages2[11]);
          break;

        case 2:
          drawImageAt(i * 16 - cellOffsets[12][0],
              ceilingY - cellOffsets[12][1], effectImages2[12]);
          break;

        case 3:
          drawImageAt(i * 16 - cellOffsets[15][0],
              ceilingY - cellOffsets[15][1], effectImages2[15]);
          break;
        }
        break;

      case 9:
      case 10:
        switch(byteAt(tileMap[2], scrollOffset + i))
        {
        default:
          break;

        case 1:
          drawImageAt(i * 16 - cellOffsets[13][0],
              ceilingY - cellOffsets[13][1], effectImages2[13]);
          break;

        case 2:
          drawImageAt(i * 16 - cellOffsets[14][0],
              ceilingY - cellOffsets[14][1], effectImages2[14]);
          break;

        case 3:
          drawImageAt(i * 16 - spriteOffsets2[3][0],
              ceilingY - spriteOffsets2[3][1], spriteImages[3]);
          break;
        }
        break;

      case 16:
        drawImageAt(i * 16 - spriteOffsets2[byteAt(tileMap[2], scrollOffset + i)][0],
            ceilingY - spriteOffsets2[byteAt(tileMap[2], scrollOffset + i)][1],
            spriteImages[byteAt(tileMap[2], scrollOffset + i)]);
        break;
    }
  }

  drawImageAt(15 - spriteOffsets2[10][0],
      3 - spriteOffsets2[10][1] - 2, spriteImages[10]);

  graphics.setColor(0, 0, 0);

  fillRectangle(17, 3, 49, 6);

  fillRectangle(17, 9, 49, 12);

  drawImageAt(centerX + 27 - spriteOffsets2[11][0],
      1 - spriteOffsets2[11][1], spriteImages[11]);

  fillRectangle(centerX + 27, 9, centerX + 59, 12);

  if(itemCount > 0 && gameMode != 2)
  {
    drawImageAt(53 - spriteOffsets2[12][0], 3 - spriteOffsets2[12][1], spriteImages[12]);
    drawImageAt(63, 4, hudIcons[itemCount - 1]);
  }
  if(gameMode > 1)
  {
    drawImageAt(centerX - 1, 18, hudIcons[10]);
  }

  // The player's bar color is set to 0. After this, unless in demo mode, slot 1 becomes the HUD's
  // active slot and the game goes to state 16.
  animIndices[0] = 0;

  if(bonusTimer < 1 && !demoMode)
  {
    bonusTimer = randomInt(0, 5);
  }
  if(stage == 9)
  {
    bonusTimer = 0;
  }
  if(!demoMode)
  {
    activeSlot = 1;
  }
  if(!demoMode)
  {
    setAnimFrame(8);
    gameState = 16;
  }
}

/**
 * fillRectangle takes end coordinates, so each bar's width is the second x minus 18 or barX.
 */
private void drawHud()
{
  drawing = true;
  graphics.setColor(healthBarColor);
  if(health[0] > 1)
  {
    fillRectangle(18, 4, 18 + health[0] / 3, 5);
  }
  graphics.setColor(barColor);
  if(alertLevel > 0)
  {
    fillRectangle(18, 10, 18 + alertLevel, 11);
  }
  graphics.setColor(animIndices[activeSlot]);
  if(health[activeSlot] > 1)
  {
    // The active slot's bar is scaled to about 30 pixels. Integer division happens first, so a
    // duration of 20 gives 90/20 = 4 and a full bar of 20*4/3 = 26 pixels. The active slot must
    // not have behaviorType 0, because slotDurations[0] is 0.
    fillRectangle(barX, 10, 
        barX + health[activeSlot] * (90 / slotDurations[behaviorType[activeSlot]]) / 3, 11);
  }
  // continues is post-incremented, so the countdown ticks once every 7 calls. When fadeLevel
  // passes 0 it wraps to 59 and takes one from bestTime.
  if(continues++ > 5)
  {
    if(fadeLevel-- < 1)
    {
      fadeLevel = 59;
      if(bestTime > 0)
      {
        bestTime--;
      }
    }
    continues = 0;
  }
  if(gameMode > 1)
  {
    // hudIcons 0 to 9 are digits. bestTime and fadeLevel stay at 99 or below, so each tens digit
    // is a valid index.
    drawImageAt(centerX - 14 - 2, 17, hudIcons[bestTime / 10]);
    drawImageAt(centerX - 7 - 2, 17, hudIcons[bestTime % 10]);
    drawImageAt(centerX + 6 - 2, 17, hudIcons[fadeLevel / 10]);
    drawImageAt(centerX + 13 - 2, 17, hudIcons[fadeLevel % 10]);
    // Countdown has run out
    if(bestTime == 0 && fadeLevel == 0)
    {
      cameraY = 2;
      cursor = 0;
      // This scan looks for any visible column of tile 0 in the ceiling lane; finding one picks
      // drawMap over drawScene.
      do
      {
        if(cursor >= columnCount2)
        {
          break;
        }
        if(byteAt(tileMap[2], scrollOffset + cursor) == 0)
        {
          cameraY = 1;
        }
        cursor++;
      }
      while(true);
      if(cameraY == 1)
      {
        drawMap();
      }
      else
      {
        drawScene();
      }
      // When time runs out the player's health is set to 0, the other slots snap back to their
      // lanes, and the game goes to state 19.
      health[0] = 0;
      collisionFlag = 0;
      resetFlag = 0;
      resetSlots();
      gameState = 19;
    }
  }
}


}
