import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Random;

/**
 * Holds the map grid, the moving elements and the player, and advances them once per update.
 */
public class GameCanvas extends FullCanvas implements Runnable {

  public int canvasHeight;

  private int angle = 0;

  private int centerX = 0;

  private int centerY = 0;

  private short animFrame;

  private byte level;

  private byte pendingState;

  private short dirX;

  private short offsetY;

  private short cameraX;

  private long startTime;

  private int frameCount;

  private byte phase;

  public DirectGraphics directGraphics;

  private byte bottomMargin;

  private short distance;

  public int tick;

  private byte fadeLevel2;

  private byte dirSign;

  private byte hitType;

  private int horizontalRepeat;

  private int levelTime;

  private boolean boosted = false;

  public int mapWidth;

  public int mapHeight;

  public int[] tileTypes;

  public short[] animationFrames;

  public short[] enemyTypes;

  public byte[] animTimer2;

  public byte[] cellRevealed;

  public byte[] animFrames;

  public byte[] elementKinds;

  public short[] cellPosition;

  public short[][] entityPos;

  public short[] cellLookup;

  public byte cameraMode;

  public short[] elementSlot;

  public short[][] bodyPixels;

  public short[][][] ghostData;

  public short[][] elementStates;

  public long[] entityTimestamps;

  private byte[] elementModes;

  private byte fadeLevel;

  private int difficulty2;

  private byte cameraZoom;

  private byte countdown = -1;

  private byte alarmState;

  private byte resultStep = 0;

  private int gameMode;

  private byte[][] directionOffsets;

  private int score;

  private int eatenCount;

  private int totalScore;

  private int totalEaten;

  private Hashtable cache;

  private byte[][] levelData;

  private long deadlineMs;

  private byte messageIndex;

  private byte finishFlag;

  private byte difficulty;

  private long bonusEndTime;

  private byte[] cellZones;

  private byte remainingTargets;

  public short[] sinTable;

  /**
   * Advances every element once. Marked ones ([15] == 1) enter mode 18, and modes below 18 walk
   * the grid. Mode 18 fades, then splits into four ghost parts, and mode 19 animates those parts.
   * An exception ends the loop, so later elements wait for the next call.
   */
  private void updateElements() {
    boolean turnClockwise = false;
    long currentTimeMillis = System.currentTimeMillis();
    try {
      for (int index = 0; index < cameraMode; index++) {
        short oldCell = cellPosition[elementSlot[index]];
        if (elementStates[index][15] == 1) {
          elementModes[index] = 18;
          elementStates[index][15] = -1;
          elementStates[index][5] = -1;
        } else {
          if (elementModes[index] < 18) {
            if (elementStates[index][8] == -1) {
              int attempts = 0;
              // chase or flee only while no bonus is running and the element shares the player's zone
              if (bonusEndTime == -1L && elementStates[index][12] == cellZones[distance]) {
                // [11] from 121 to 383 chases, below 90 flees, and 90 to 120 switches to mode 0
                // with the old mode saved in [8].
                if (elementStates[index][11] < 384 && elementStates[index][11] > 120) {
                  elementStates[index][4] = directionToPlayer(entityPos[0][elementSlot[index]], entityPos[1][elementSlot[index]],
                      elementStates[index][4], index);
                } else if (elementStates[index][11] < 90) {
                  // Adding 2 and masking with 3 reverses the direction.
                  elementStates[index][4] = (short) (directionToPlayer(entityPos[0][elementSlot[index]], entityPos[1][elementSlot[index]],
                      elementStates[index][4], index) + 2 & 3);
                } else if (elementStates[index][11] >= 90 && elementStates[index][11] <= 120) {
                  elementStates[index][13] = 1;
                  elementStates[index][8] = (short) elementModes[index];
                  elementModes[index] = 0;
                  // Back-dates the timestamp by [3]*100 ms plus one, so the wait measured from it
                  // has already run out.
                  entityTimestamps[index] = currentTimeMillis - elementStates[index][3] * 100 - 1L;
                }
              }
              boolean blocked;
              int newCell;
              do {
                blocked = false;
                moveElement(elementStates[index][4], elementSlot[index], elementStates[index][2]);
                // Map space has its origin at the top-left. x is shifted by half the map width
                // (mapWidth*64) and y is flipped. Each cell is 128 units, hence the >>7.
                int newX = entityPos[0][elementSlot[index]] + (mapWidth << 6) + directionOffsets[elementStates[index][4]][0];
                newCell = ((mapHeight << 6) - entityPos[1][elementSlot[index]] + directionOffsets[elementStates[index][4]][1] >> 7) * mapWidth
                    + (newX >> 7);
                // Blocked by any other non-empty cell, or by a door not in state 2; state 2 is the
                // only passable door state.
                if (cellPosition[elementSlot[index]] != newCell && tileTypes[newCell] != -1 && tileTypes[newCell] != -15
                    || tileTypes[newCell] == -15 && animFrames[cellLookup[newCell]] != 2) {
                  blocked = true;
                }
                if (blocked) {
                  // step back and try another direction
                  moveElement((elementStates[index][4] + 2) % 4, elementSlot[index], elementStates[index][2]);
                  if (attempts == 0) {
                    turnClockwise = System.currentTimeMillis() / 1000L % 2L == 1L;
                  } else if (attempts > 3) {
                    break;
                  }
                  elementStates[index][4] = (short) turnDirection(elementStates[index][4], turnClockwise);
                  attempts++;
                }
              } while (blocked);
              elementStates[index][12] = (short) cellZones[newCell];
              // Modes from 2 up form groups of four based at 2, 6, ...; this cycles inside the
              // group, e.g. 2→3→4→5→2.
              int group = ((elementModes[index] - 2) / 4 << 2) + 2;
              elementModes[index] = (byte) ((elementModes[index] + 3) % 4 + group);
              if (attempts < 4) {
                Short oldKey = new Short(oldCell);
                boolean restored = false;
                // remember the door hidden under the element's new cell
                if (tileTypes[newCell] == -15) {
                  cache.put(new Short((short) newCell), new Short(cellLookup[newCell]));
                }
                if (oldCell != newCell && cache.containsKey(oldKey)) {
                  tileTypes[oldCell] = -15;
                  cellLookup[oldCell] = ((Short) cache.remove(oldKey)).shortValue();
                  restored = true;
                }
                if (!restored) {
                  tileTypes[oldCell] = -1;
                  cellLookup[oldCell] = -1;
                }
                // The cell now points back to the element by its index.
                tileTypes[newCell] = -20;
                cellLookup[newCell] = (short) index;
                cellPosition[elementSlot[index]] = (short) newCell;
              }
              if (elementStates[index][5] == 1) {
                updateElementState(currentTimeMillis, index);
              }
            } else {
              updateElementState(currentTimeMillis, index);
            }
          } else if (elementModes[index] == 18) {
            if (fadeLevel > -1 && fadeLevel < 3) {
              fadeLevel++;
            } else {
              fadeLevel = -1;
              elementModes[index] = 19;
              Random random = new Random();
              ghostData[index] = new short[4][6];
              int part = 0;
              while (part < 4) {
                while (true) {
                  boolean duplicate = false;
                  // Values fall in -1..2. Four parts need four distinct values, so each retry loop
                  // ends once an unused value comes up.
                  ghostData[index][part][0] = (short) (Math.abs(random.nextInt()) % 4 - 1);
                  for (int other = 0; other < part; other++) {
                    if (ghostData[index][other][0] == ghostData[index][part][0]) {
                      duplicate = true;
                      break;
                    }
                  }
                  if (!duplicate) {
                    ghostData[index][part][1] = 2;
                    ghostData[index][part][2] = (short) (ghostData[index][part][1] * 100);
                    ghostData[index][part][3] = (short) (random.nextInt() % 2);
                    // E.g. [0] = -1 gives 16, [0] = 2 gives 4.
                    ghostData[index][part][4] = (short) ((3 - ghostData[index][part][0]) * 4);
                    ghostData[index][part][5] = (short) (random.nextInt() % 2 > 0 ? 1 : -1);
                    part++;
                    break;
                  }
                }
              }
              eatenCount++;
              totalEaten++;
              score += elementStates[index][14];
              totalScore += elementStates[index][14];
              if (elementKinds[elementSlot[index]] == 3) {
                remainingTargets--;
                if (remainingTargets == 0) {
                  // The last target was eaten; these set up the end-of-level state.
                  countdown = -6;
                  alarmState = 7;
                  canvasHeight = 104;
                  deadlineMs += (long) difficulty2;
                  resultStep = 6;
                  cameraZoom = 0;
                  messageIndex = 1;
                  levelData = new byte[2][];
                  levelData[0] = new byte[]{21, 8, 2, 19, 14, 17, 24};
                  levelData[1] = new byte[]{17, 4, 18, 20, 11, 19, 18, 28};
                }
              }
            }
          } else if (elementModes[index] == 19) {
            for (int part = 0; part < 4; part++) {
              // The timer restarts at [1]*100 = 200, so [0] advances every fourth call.
              ghostData[index][part][2] -= 50;
              // [3] bounces between -1 and 1, flipping its step at each end.
              if (ghostData[index][part][3] == 1) {
                ghostData[index][part][5] = -1;
              } else if (ghostData[index][part][3] == -1) {
                ghostData[index][part][5] = 1;
              }
              ghostData[index][part][3] += ghostData[index][part][5];
              ghostData[index][part][4]--;
              if (ghostData[index][part][2] <= 0) {
                ghostData[index][part][2] = (short) (ghostData[index][part][1] * 100);
                ghostData[index][part][0]++;
                if (ghostData[index][part][0] == bodyPixels.length) {
                  ghostData[index][part][0] = -1;
                  ghostData[index][part][4] = (short) ((3 - ghostData[index][part][0]) * 4);
                }
              }
            }
          }
          elementStates[index][5] = -1;
        }
      }
    } catch (Exception e1) {
      e1.printStackTrace();
      System.out.println("----------");
    }
  }

  /**
   * Door states step 1 → 2 → 4 → 8. State 1 lowers cellRevealed by 8 to 0, then state 2 holds for
   * 120 calls. State 4 raises it back to 64 and ends in 8. From 64, state 1 lasts 9 calls. Returns
   * true only while some door is in state 1 or 4.
   */
  public boolean updateEnergy() {
    boolean changed = false;
    if (animTimer2 != null) {
      for (int i = 0; i < animFrames.length; i++) {
        if (animFrames[i] == 1) {
          if (cellRevealed[i] <= 0) {
            cellRevealed[i] = 0;
            animFrames[i] = 2;
            animTimer2[i] = 120;
          } else {
            cellRevealed[i] -= 8;
          }
          changed = true;
        } else if (animFrames[i] == 4) {
          if (cellRevealed[i] >= 64) {
            cellRevealed[i] = 64;
            animFrames[i] = 8;
          } else {
            cellRevealed[i] += 8;
          }
          changed = true;
        } else if (animFrames[i] == 2) {
          if (animTimer2[i] == 0) {
            animFrames[i] = 4;
          } else if (animTimer2[i] > 0) {
            animTimer2[i]--;
          }
        }
      }
    }
    return changed;
  }

  /**
   * Moves the player relative to angle, then pushes it clear of walls and closed doors by a
   * 45-unit radius. Returns true when the player turned or moved.
   */
  public boolean movePlayer() {
    int speedY = 0;
    int speedX = 0;
    int sideX = 0;
    int sideY = 0;
    int movedX = 0;
    int movedY = 0;
    boolean moved = false;
    if (hitType == 1) { speedX = levelTime; }
    else if (hitType == -1) { speedX = -levelTime; }
    if (fadeLevel2 == 1) { speedY = levelTime; }
    else if (fadeLevel2 == -1) { speedY = -levelTime; }
    if (dirSign != 0) {
      // Wraps only once, so horizontalRepeat must stay below 360 to keep angle a valid sinTable
      // index.
      angle += ((dirSign == 1) ? (-horizontalRepeat) : horizontalRepeat);
      if (angle >= 360) angle -= 360;
      else if (angle < 0) angle += 360;
      moved = true;
    }
    if (speedY == 0 && speedX == 0) {
      // Touching a door in state 4 or 8 restarts it at state 1.
      if (tileTypes[distance] == -15 && animFrames[cellLookup[distance]] >= 4) {
        animFrames[cellLookup[distance]] = 1;
      }
    } else {
      // The products are shifted right by 12 below, i.e. divided by 4096.
      int moveStep = speedY * cosLookup(angle) - speedX
          * sinTable[angle];
      int angleDirection = speedX * cosLookup(angle) + speedY
          * sinTable[angle];
      int x1 = centerX + (mapWidth << 6);
      int y1 = (mapHeight << 6) - centerY;
      int x2 = x1 + (moveStep >> 12);
      int y2 = y1 - (angleDirection >> 12);
      int cell = (y2 >> 7) * mapWidth + (x2 >> 7);
      if (tileTypes[cell] == -3) {
        if (elementKinds[cellLookup[cell]] == 8) {
          handleResult(2);
          // Returns before the position is stored, so the player stays put this step.
          return true;
        }
        applyAction(cellLookup[cell]);
      }
      if (tileTypes[cell] >= 0 || (tileTypes[cell] == -15 && animFrames[cellLookup[cell]] != 2)) {
        if (tileTypes[cell] == -15 && animFrames[cellLookup[cell]] >= 4) {
          animFrames[cellLookup[cell]] = 1;
        }
        int cellX = cell % mapWidth << 7;
        int cellY = cell / mapWidth << 7;
        // Each push leaves the player 46 units (radius plus one) outside the blocking cell. E.g.
        // moving right with x2 = cellX + 10 gives movedX = -56, so x2 ends at cellX - 46.
        if (x2 > x1) movedX = -(x2 - cellX + 45 + 1);
        else if (x1 >= x2) movedX = cellX + 128 - x2 + 45 + 1;
        if (y2 > y1) movedY = -(y2 - cellY + 45 + 1);
        else if (y1 >= y2) movedY = cellY + 128 - y2 + 45 + 1;
        int px = Math.abs(movedX);
        int py = Math.abs(movedY);
        // push out along the shorter axis first, then try the other one
        if (px > py) y2 += movedY;
        else  x2 += movedX;
        int next = (y2 >> 7) * mapWidth + (x2 >> 7);
        if (tileTypes[next] >= 0 || (tileTypes[next] == -15 && animFrames[cellLookup[next]] != 2)) {
          // Still blocked: undo the first push and use the other axis. If that is blocked too,
          // both pushes apply.
          if (px > py) {  y2 -= movedY; x2 += movedX; }
          else {  x2 -= movedX; y2 += movedY; }
          int tmp = (y2 >> 7) * mapWidth + (x2 >> 7);
          if (tileTypes[tmp] >= 0 || (tileTypes[tmp] == -15 && animFrames[cellLookup[tmp]] != 2)) {
            if (px > py) y2 += movedY;
            else  x2 += movedX;
          }
        }
        boosted = true;
      }
      int current = (y2 >> 7) * mapWidth + (x2 >> 7);
      int left = current - 1;
      int right = current + 1;
      int pushX = 0;
      int pushY = 0;
      // Offsets up to 45, or from 83 (128 - 45), lie within the radius of a cell edge.
      int offsetInCellX = Math.abs(x2) & 0x7f;
      int offsetInCellY = Math.abs(y2) & 0x7f;
      if (offsetInCellX <= 45) {
        if (tileTypes[left] < 0
            && (tileTypes[left] != -15 || animFrames[cellLookup[left]] == 2)) {
          sideX = -1;
        } else {
          if (tileTypes[left] == -15 && animFrames[cellLookup[left]] >= 4) {
            animFrames[cellLookup[left]] = 1;
          }
          // E.g. offsetInCellX = 30 gives pushX = 16, moving x to offset 46.
          pushX = 45 - offsetInCellX + 1;
          sideX = 1;
        }
      } else if (offsetInCellX >= 83) {
        if (tileTypes[right] < 0 && (tileTypes[right] != -15 || animFrames[cellLookup[right]] == 2)) {
          sideX = -1;
        } else {
          if (tileTypes[right] == -15 && animFrames[cellLookup[right]] >= 4) {
            animFrames[cellLookup[right]] = 1;
          }
          // E.g. offsetInCellX = 100 gives pushX = -18, moving x to offset 82.
          pushX = -(45 - (128 - offsetInCellX) + 1);
          sideX = 1;
        }
      }
      int up = current - mapWidth;
      int down = current + mapWidth;
      if (offsetInCellY <= 45) {
        if (tileTypes[up] < 0
            && (tileTypes[up] != -15 || animFrames[cellLookup[up]] == 2)) {
          sideY = -1;
        } else {
          if (tileTypes[up] == -15 && animFrames[cellLookup[up]] >= 4) {
            animFrames[cellLookup[up]] = 1;
          }
          pushY = 45 - offsetInCellY + 1;
          sideY = 1;
        }
      } else if (offsetInCellY >= 83) {
        if (tileTypes[down] < 0 && (tileTypes[down] != -15 || animFrames[cellLookup[down]] == 2)) {
          sideY = -1;
        } else {
          if (tileTypes[down] == -15 && animFrames[cellLookup[down]] >= 4) {
            animFrames[cellLookup[down]] = 1;
          }
          pushY = -(45 - (128 - offsetInCellY) + 1);
          sideY = 1;
        }
      }
      // both neighbours are open: check the diagonal cell for a corner
      if (sideX < 0 && sideY < 0) {
        if (offsetInCellX <= 45) current--;
        else  current++;
        int corner;
        if (offsetInCellY <= 45) corner = current - mapWidth;
        else corner = current + mapWidth;
        // A solid diagonal cell undoes the step along the axis that moved less, and cancels both
        // pushes.
        if (tileTypes[corner] >= 0) {
          int backX;
          if (offsetInCellX <= 45) backX = Math.abs(x1 - x2);
          else  backX = -Math.abs(x1 - x2);
          int backY;
          if (offsetInCellY <= 45) backY = Math.abs(y1 - y2);
          else  backY = -Math.abs(y1 - y2);
          if (Math.abs(backX) < Math.abs(backY)) y2 += backY;
          else  x2 += backX;
          pushX = 0;
          pushY = 0;
        }
      }
      if (pushX != 0) {
        x2 += pushX;
        boosted = true;
      }
      if (pushY != 0) {
        y2 += pushY;
        boosted = true;
      }

      // boosted ends true only when a side push was applied; the wall branch above cannot keep it
      // set on its own.
      if (pushY == 0 && pushX == 0) boosted = false;
      centerX = x2 - (mapWidth << 6);
      centerY = (mapHeight << 6) - y2;
      // distance is the player's cell index, which updateElements uses to compare zones.
      distance = tileIndexAt(centerX, centerY);
      moved = true;
    }
    return moved;
  }

  /**
   * Returns true when a redraw is needed: the player moved or turned, a phase is running, or a
   * door is changing.
   */
  public boolean update() {
    boolean modified;
    if (gameMode == 0) {
      modified = false;
    } else {
      modified = movePlayer();
    }

    if (modified) {
      animFrame++;
      if (animFrame == animationFrames.length) {
        animFrame = 0;
      }
    }

    if (phase > 0) {
      if (phase == 1) {
        // difficulty 0 sets offsetY to -8 for one call. difficulty 1 with dirX at 0 then raises it
        // by 4 and ends the phase two calls later.
        if (this.difficulty == 0) {
          if (this.offsetY == 0) {
            this.offsetY = -8;
            this.finishFlag = 1;
          } else if (offsetY == -8) {
            this.difficulty = 1;
          }
        } else if (difficulty == 1) {
          if (dirX == 0) {
            if (offsetY < 0) {
              offsetY += 4;
            }
            if (offsetY >= 0) {
              phase = 0;
              difficulty = 0;
              offsetY = 0;
            }
          } else if (offsetY < frameCount) {
            cameraX += 2;
            offsetY += 14;
            if (offsetY >= frameCount) {
              difficulty = -1;
              finishFlag = 0;
            }
          }
        } else if (difficulty == -1 && offsetY > 0) {
          cameraX -= 2;
          offsetY -= 14;
          if (offsetY <= 0) {
            phase = 0;
            difficulty = 0;
            cameraX = 0;
            offsetY = 0;
          }
        }
      } else if (phase == 2 && offsetY < frameCount) {
        offsetY += 8;
        cameraX += 4;
        if (offsetY >= frameCount) {
          phase = 3;
          if (pendingState != -1) {
            // Set one below pendingState before stepLevel(true) runs while the view is fully slid
            // out.
            level = (byte) (pendingState - 1);
            pendingState = -1;
          }
          stepLevel(true);
        }
      } else if (phase == 3 && offsetY > 0) {
        offsetY -= 8;
        cameraX -= 4;
        if (offsetY <= 0) {
          phase = 0;
          offsetY = 0;
          cameraX = 0;
        }
      }
      modified = true;
    }

    if (gameMode == 1 && updateEnergy()) modified = true;

    return modified;
  }

}
