import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
   private static int screenWidth;
   private static int screenHeight;
   private Image[] images = new Image[17];
   /**
    * Each row is a lane of 194 one-byte tile codes, and a tile covers 16 pixels. The column is
    * scrollOffset + posX / 16, so posX 37 with scrollOffset 10 reads column 12.
    */
   private static byte[][] tileMap = new byte[25][194];
   private Graphics graphics;
   private static int loadStatus;
   /**
    * All per-actor arrays are parallel and indexed by actor 0 to 4; lane[actor] selects the
    * tileMap row that actor walks on.
    */
   private static int[] posX = new int[5];
   private static int[] posY = new int[5];
   private static int[] facing = new int[5];
   private static int[] frame = new int[5];
   private static int[] timers = new int[5];
   private static int[] state = new int[5];
   private static int[] stateTimer = new int[5];
   private static int[] ammo = new int[5];
   private static int[] lane = new int[5];
   private static int[] behaviorType = new int[5];
   private static int scrollOffset;
   private static int scanX;
   private static int groundY;
   private static int ceilingY;

   private void landOnRightTile(int actor) {
      if(this.byteAt(tileMap[lane[actor]], scrollOffset + posX[actor] / 16) == (byte)0) {
         state[actor] = 40;
         frame[actor] = 70;

         // align to the next 16-pixel tile boundary
         for(scanX = 0; scanX < screenWidth + 5; scanX += 16) {
            if(posX[actor] < scanX) {
               // The loop stops at the first multiple of 16 above posX, so posX 37 becomes 46. If
               // no boundary below screenWidth + 5 exceeds posX, the state still changes but posX
               // is kept.
               posX[actor] = scanX - 2;
               return;
            }
         }
      } else if(this.byteAt(tileMap[lane[actor]], scrollOffset + posX[actor] / 16) == (byte)1) {
         state[actor] = 4;
         ammo[actor] = 12;
         stateTimer[actor] = 0;
      }

   }

   private void landOnLeftTile(int actor) {
      if(this.byteAt(tileMap[lane[actor]], scrollOffset + posX[actor] / 16) == (byte)0) {
         state[actor] = 40;
         frame[actor] = 70;

         // align to the next 16-pixel tile boundary
         for(scanX = 0; scanX < screenWidth + 5; scanX += 16) {
            if(posX[actor] < scanX) {
               // Mirror of landOnRightTile: posX 37 becomes 34, 14 pixels short of the boundary.
               posX[actor] = scanX - 14;
               return;
            }
         }
      } else if(this.byteAt(tileMap[lane[actor]], scrollOffset + posX[actor] / 16) == (byte)1) {
         state[actor] = 4;
         ammo[actor] = 12;
         stateTimer[actor] = 0;
      }

   }

   /**
    * Snapping needs this actor on lane 1, actor 0 on lane 2, a code 4 tile above in lane 2, code 2
    * underfoot, and an empty lane-2 tile on the facing side.
    */
   private void snapToLedge(int actor) {
      if(lane[actor] == 1 && lane[0] == 2 && this.byteAt(tileMap[2], scrollOffset + posX[actor] / 16) == (byte)4 && this.byteAt(tileMap[lane[actor]], scrollOffset + posX[actor] / 16) == 2) {
         if(facing[actor] == 0 && this.byteAt(tileMap[2], scrollOffset + posX[actor] / 16 + 1) == (byte)0) {
            for(scanX = 0; scanX < screenWidth + 5; scanX += 16) {
               if(posX[actor] < scanX) {
                  posX[actor] = scanX - 2;
                  state[actor] = 38;
                  frame[actor] = 70;
                  return;
               }
            }
         } else if(facing[actor] == 1 && this.byteAt(tileMap[2], scrollOffset + posX[actor] / 16 - 1) == (byte)0) {
            for(scanX = 0; scanX < screenWidth + 5; scanX += 16) {
               if(posX[actor] < scanX) {
                  posX[actor] = scanX - 14;
                  state[actor] = 38;
                  frame[actor] = 70;
                  return;
               }
            }
         }
      }

   }

   /**
    * Here facing 0 moves toward larger x. The tile probe sits 5 pixels ahead of posX in the
    * direction of travel.
    */
   private void moveStepAndCollide(int step, int actor) {
      if(facing[actor] == 0) {
         posX[actor] += step;
         // Only the direction flips near the edge; the step just taken stays applied.
         if(posX[actor] > screenWidth - 10) {
            facing[actor] = 1;
         }

         // States 4, 5 and 13 pass through code 1 tiles. Other states have the step undone, and
         // actors with a positive behaviorType also enter state 4, except in state 48.
         if(this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] + 5) / 16) == (byte)1 && state[actor] != 4 && state[actor] != 5 && state[actor] != 13) {
            posX[actor] -= step;
            if(behaviorType[actor] > 0 && state[actor] != 48) {
               state[actor] = 4;
               ammo[actor] = 12;
               stateTimer[actor] = 0;
            }
         } else if(this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] + 5) / 16) == (byte)2 || this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] + 5) / 16) == (byte)3) {
            // Code 2 and 3 tiles block only while posY is within 30 pixels above the lane's floor
            // line. Higher actors may snap to a ledge instead.
            if(lane[actor] == 1 && posY[actor] > groundY - 30 || lane[actor] == 2 && posY[actor] > ceilingY - 30) {
               if(behaviorType[actor] > 0 && this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] + 5) / 16) == (byte)2 && state[actor] != 48) {
                  posX[actor] -= step;
                  this.landOnRightTile(actor);
               } else {
                  posX[actor] -= step;
               }
            } else if(behaviorType[actor] > 0) {
               this.snapToLedge(actor);
            }
         }
      } else {
         posX[actor] -= step;
         if(posX[actor] < 10) {
            facing[actor] = 0;
         }

         if(this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] - 5) / 16) == (byte)1 && state[actor] != 4 && state[actor] != 5 && state[actor] != 13) {
            posX[actor] += step;
            if(behaviorType[actor] > 0 && state[actor] != 48) {
               state[actor] = 4;
               ammo[actor] = 12;
               stateTimer[actor] = 0;
            }
         } else if(this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] - 5) / 16) == (byte)2 || this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] - 5) / 16) == (byte)3) {
            if(lane[actor] == 1 && posY[actor] > groundY - 30 || lane[actor] == 2 && posY[actor] > ceilingY - 30) {
               if(behaviorType[actor] > 0 && this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] - 5) / 16) == (byte)2 && state[actor] != 48) {
                  posX[actor] += step;
                  this.landOnLeftTile(actor);
               } else {
                  posX[actor] += step;
               }
            } else if(behaviorType[actor] > 0) {
               this.snapToLedge(actor);
            }
         }
      }

   }

   /**
    * Here facing 0 moves toward smaller x, and any positive tile code undoes the step.
    */
   private void moveWithSolidCheck(int step, int actor) {
      if(facing[actor] == 0) {
         posX[actor] -= step;
         if(posX[actor] < 10) {
            // Past the 10-pixel margin the actor is pinned at 7, so each later step pins it again.
            posX[actor] = 7;
         }

         if(this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] - 5) / 16) > (byte)0) {
            posX[actor] += step;
         }
      } else {
         posX[actor] += step;
         if(posX[actor] > screenWidth - 10) {
            posX[actor] = screenWidth - 7;
         }

         if(this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] + 5) / 16) > (byte)0) {
            posX[actor] -= step;
         }
      }

   }

   private void moveWithTileRangeCheck(int step, int actor) {
      if(facing[actor] == 1) {
         posX[actor] += step;
         if(posX[actor] > screenWidth - 10) {
            posX[actor] = screenWidth - 7;
         }

         // tiles 1..3 block movement
         if(this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] + 5) / 16) > (byte)0 && this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] + 5) / 16) < (byte)4) {
            posX[actor] -= step;
         }
      } else {
         posX[actor] -= step;
         if(posX[actor] < 10) {
            posX[actor] = 7;
         }

         if(this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] - 5) / 16) > (byte)0 && this.byteAt(tileMap[lane[actor]], scrollOffset + (posX[actor] - 5) / 16) < (byte)4) {
            posX[actor] += step;
         }
      }

   }
}
