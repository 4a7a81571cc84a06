import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
   int offsetY;
   boolean needsRedraw;
   long heldKeys;
   long elapsedTime;
   public int mode;
   public int[] flags;
   public int animFrame;
   public int[] cellSpans;
   private short[] tileFlags;
   public int[] fillLevel;
   static final Image[] digitImages;
   static final int[] digitWidths;
   static int[][] bonusData;
   static int pressedKeys;
   static int animTick;
   static int lives;
   static int cameraMinY;
   static final int[] levelRewards;
   static final char[] digitBuffer;
   static int[] cellXPositions;
   static int[] cellYPositions;
   public static int[] colorLookup;
   public static int[] ballSpeeds;
   static final Image[] hudImages;
   public static Image[] sprites;
   static int[] pickupList;
   static int[] monsterList;
   static int[] cellFlags;
   public static int[] activeEnemies;
   public static int[] blockList;
   public static int[] flagBits;
   public static int[] entityRecords;
   public static int[] obstacles;
   public static int[] enemyTable;

   /**
    * scale is 16.16 fixed point, so 65536 keeps full size and 32768 halves the box, which stays
    * centred on the 240-pixel width. Returns the box height whether or not anything is drawn.
    */
   private int drawRow(Graphics gfx, int y, int width, int lineHeight, int lineCount, int row, int scale) {
      int boxWidth = width * scale >> 16;
      int boxX = 240 - boxWidth >> 1;
      int boxHeight = (8 + lineCount * lineHeight) * scale >> 16;
      // Bits 2048 and 1024 use the unscaled size and an x taken from levelRewards[1].
      if ((cellFlags[pressedKeys + row] & 2048) != 0) {
         boxX = width + 240 * (65536 - (65536 - levelRewards[1]) - 1) >> 16;
         boxHeight = 8 + lineCount * lineHeight;
         boxWidth = width;
      }

      if ((cellFlags[pressedKeys + row] & 1024) != 0) {
         boxX = width - 240 * (65536 - levelRewards[1] - 1) >> 16;
         boxHeight = 8 + lineCount * lineHeight;
         boxWidth = width;
      }

      if (cellFlags[pressedKeys + row] != 0) {
         drawRowFrame(gfx, boxX, y, boxWidth, boxHeight, 1, -12227650);
         this.drawBadge(gfx, boxX, y, boxWidth, boxHeight, lineCount, row);
      }

      return boxHeight;
   }

   private void drawBadge(Graphics gfx, int x, int y, int w, int h, int lineCount, int row) {
      // Masking with -3073 clears the 1024 and 2048 position bits, so they move the box without
      // changing which badge is drawn.
      switch(cellFlags[pressedKeys + row] & -3073) {
      case 1:
         gfx.setColor(-1);
         gfx.setClip(0, 0, 240, 320);
         int totalLines = bonusData[5].length + bonusData[6].length;
         // Text height is shared per line with integer division. With h=68 and 3+2 lines, each
         // line gets 12, giving 36 and 24, and leftover pixels stay unused.
         int firstHeight = (h - 8) / totalLines * bonusData[5].length;
         int secondHeight = (h - 8) / totalLines * bonusData[6].length;
         drawScrollable(5, gfx, x + 4, y + 4, firstHeight, 3, false);
         drawScrollable(6, gfx, x + 4, y + 4 + firstHeight, secondHeight, 3, false);
         break;
      case 2:
      case 4:
         gfx.setColor(-1);
         gfx.setClip(0, 0, 240, 320);
         drawNumberGroup(gfx, x, y, w, h, 7, 5, 1, monsterList);
         break;
      case 8:
         // With bit 2048 of flagBits[0] set, text 8 fills the whole box instead of the pickup
         // group.
         if ((flagBits[0] & 2048) != 0) {
            drawScrollable(8, gfx, x, y, h, 1, false);
            break;
         }

         drawNumberGroup(gfx, x, y, w, h, 8, pickupList.length / 22, 1, pickupList);
         break;
      case 16:
         drawNumberGroup(gfx, x, y, w, h, 9, flagBits[9], 4, activeEnemies);
         break;
      case 32:
         int itemCount = this.countVisibleItems();
         gfx.setColor(-1);
         gfx.setClip(0, 0, 240, 320);
         int lines = bonusData[10].length + 1;
         int textHeight = (h - 8) / lines * bonusData[10].length;
         int valueHeight = (h - 8) / lines * 1;
         drawScrollable(10, gfx, x + 4, y + 4, textHeight, 3, false);
         if (itemCount == 0) {
            drawString(gfx, "0", x + (w >> 1), y + 4 + textHeight + (valueHeight >> 1), 3);
         } else {
            // hudImages[13] is a strip of 6 frames. The clip shows one frame, the image is shifted
            // left by frame*frameWidth, and the frame advances every 4 ticks.
            int frameWidth = hudImages[13].getWidth() / 6;
            int frameHeight = hudImages[13].getHeight();
            int centerY = y + 4 + textHeight + (valueHeight >> 1);
            int iconX = x + (w >> 1) - (w >> 2) - (frameWidth >> 1);
            gfx.setClip(iconX, centerY - (frameHeight >> 1), frameWidth, frameHeight);
            // Anchor 6 is VCENTER|LEFT.
            gfx.drawImage(hudImages[13], iconX - (animTick >> 2) % 6 * frameWidth, centerY, 6);
            gfx.setClip(0, 0, 240, 320);
            drawString(gfx, "" + itemCount, x + (w >> 1) + (w >> 2), centerY, 3);
         }
         break;
      case 64:
         gfx.setColor(-1);
         gfx.setClip(0, 0, 240, 320);
         lines = bonusData[11].length + 1;
         textHeight = (h - 8) / lines * bonusData[11].length;
         valueHeight = (h - 8) / lines;
         drawScrollable(11, gfx, x + 4, y + 4, textHeight, 3, false);
         drawStyledChars(gfx, toDigits7(lives), 0, 7, x + (w >> 1), y + 4 + textHeight + (valueHeight >> 1), 3);
         break;
      case 128:
         gfx.setColor(-1);
         gfx.setClip(0, 0, 240, 320);
         lines = bonusData[12].length + 1;
         textHeight = (h - 8) / lines * bonusData[12].length;
         valueHeight = (h - 8) / lines;
         drawScrollable(12, gfx, x + 4, y + 4, textHeight, 3, false);
         drawStyledChars(gfx, toDigits7(flagBits[11]), 0, 7, x + (w >> 1), y + 4 + textHeight + (valueHeight >> 1), 3);
         break;
      case 256:
         drawScrollable(13, gfx, x + (w - digitWidths[13] >> 1), y + 4, h - 8, 1, false);
      }

   }

   /**
    * Items are 22-int records, and field 0 must share a bit with mask. Fields 1 and 2 of every
    * drawn record are overwritten with world coordinates from the badge layout.
    */
   private void drawNumberGroup(Graphics gfx, int x, int y, int w, int h, int textId, int count, int mask, int[] items) {
      int centerX = x + (w >> 1);
      gfx.setColor(-1);
      gfx.setClip(0, 0, 240, 320);
      int lines = bonusData[textId].length + 1;
      int textHeight = (h - 8) / lines * bonusData[textId].length;
      int valueHeight = (h - 8) / lines * 1;
      drawScrollable(textId, gfx, x + 4, y + 4, textHeight, 3, false);
      if (count == 0) {
         drawString(gfx, "0", centerX, y + 4 + textHeight + (valueHeight >> 1), 3);
      } else if (count <= 5) {
         // Up to 5 items are spread evenly. With w=120 and count=3, spacing is 30, so items sit at
         // x+30, x+60 and x+90.
         int spacing = w / (count + 1);
         int itemX = x + spacing;
         int itemY = y + h - 4 - 4;

         for(int idx = 0; idx < items.length; idx += 22) {
            if ((items[idx + 0] & mask) != 0) {
               items[idx + 1] = toWorldX(itemX);
               items[idx + 2] = toWorldY(itemY);
               SpriteRenderer.drawTileAt(items[idx + 4], (items[idx + 5] >> 8) - 1, items[idx + 1], items[idx + 2]);
               itemX += spacing;
            }
         }
      } else {
         // Above 5 items, only the first match is drawn, on the left, with "x count" on the right.
         drawString(gfx, "x " + count, centerX + (w >> 2), y + 4 + textHeight + (valueHeight >> 1), 3);
         int itemX = centerX - (w >> 2);
         int itemY = y + h - 4 - 4;

         for(int idx = 0; idx < items.length; idx += 22) {
            if ((items[idx + 0] & mask) != 0) {
               items[idx + 1] = toWorldX(itemX);
               items[idx + 2] = toWorldY(itemY);
               SpriteRenderer.drawTileAt(items[idx + 4], (items[idx + 5] >> 8) - 1, items[idx + 1], items[idx + 2]);
               break;
            }
         }
      }

   }

   /**
    * Zero-padded to 7 digits, so 1234 becomes "0001234". Output is right only for 0..9,999,999.
    * The returned array is the shared digitBuffer, which the next call overwrites.
    */
   private static char[] toDigits7(int n) {
      int divisor = 1000000;

      for(int i = 0; i < 7; ++i) {
         int digit = n / divisor;
         digitBuffer[i] = (char)(digit + 48);
         n -= digit * divisor;
         divisor /= 10;
      }

      return digitBuffer;
   }

   private void setBorderImages(Graphics gfx, Image spriteLeft, Image spriteRight) {
      int tileSize = flagBits[6];

      int ri;
      for( ri = 0; ri < entityRecords.length; ri += 9) {
         if ((entityRecords[ri + 0] & 1) != 0) {
            gfx.setColor(lookupColor(entityRecords, ri, obstacles));
            int size = lookupFrame(entityRecords, ri, obstacles);
            // World units map to minimap pixels as /17 then *4>>8. For example, 43520 / 17 = 2560,
            // and 2560*4>>8 = 40.
            int sx = entityRecords[ri + 1] / 17;
            sx = sx * 4 >> 8;
            // Y is flipped against flagBits[6] and offset by 56, the minimap height, so larger
            // world y is drawn higher.
            int sy = (tileSize - entityRecords[ri + 2]) / 17;
            sy = sy * 4 >> 8;
            sy = 56 + sy;
            // Raises the entity by its height so its world position is its bottom edge, as
            // drawEntity does with size*17.
            sy -= size * 4;
            //drawing tiles region
            boolean doClip = (obstacles[entityRecords[ri + 7] + 0] & 30) != 0;
            if (doClip == true) {
               gfx.setClip(sx, sy, 8, 8);
            }
            drawEntityBody(gfx, entityRecords, ri, obstacles, size, sx, sy, 0);
            if (doClip == true) {
               // Restores the 56x56 minimap clip, so this method expects that clip on entry.
               gfx.setClip(0, 0, 56, 56);
            }
            //drawing outlines region
            gfx.setColor(-16777216);
            // The black outline is drawn after the fill so it stays on top.
            drawEntityOutlineBody(gfx, entityRecords, ri, obstacles, size, sx, sy, 4);
         }
      }

      for(ri = 0; ri < activeEnemies.length; ri += 22) {
         if ((activeEnemies[ri + 0] & 1) != 0) {
            int sx = activeEnemies[ri + 1] / 17;
            sx = sx * 4 >> 8;
            int sy = (tileSize - activeEnemies[ri + 2]) / 17;
            sy = sy * 4 >> 8;
            sy = 56 + sy + 1;
            // Anchor 33 is HCENTER|BOTTOM, so markers stand on their map point.
            gfx.drawImage(spriteLeft, sx, sy, 33);
         }
      }

      for(ri = 0; ri < blockList.length; ri += 4) {
         if ((blockList[ri + 0] & 1) != 0) {
            int sx = blockList[ri + 1] / 17;
            sx = sx * 4 >> 8;
            int sy = (tileSize - blockList[ri + 2]) / 17;
            sy = sy * 4 >> 8;
            sy = 56 + sy + 1;
            gfx.drawImage(spriteRight, sx, sy, 33);
         }
      }

      for(ri = 0; ri < enemyTable.length; ri += 8) {
         if ((enemyTable[ri + 0] & 1) != 0) {
            int sx = enemyTable[ri + 1] / 17;
            sx = sx * 4 >> 8;
            int sy = (tileSize - enemyTable[ri + 2]) / 17;
            sy = sy * 4 >> 8;
            sy = 56 + sy;
            int width = enemyTable[ri + 5];
            if ((enemyTable[ri + 0] & 8) != 0) {
               gfx.setColor(-5031409);
            } else {
               gfx.setColor(-7895194);
            }

            // A coloured line one pixel below a black line. Bit 8 of the record picks the colour.
            gfx.drawLine(sx, sy + 1, sx + width * 4, sy + 1);
            gfx.setColor(-16777216);
            gfx.drawLine(sx, sy, sx + width * 4, sy);
         }
      }

   }

   private void drawEntity(Graphics gfx, int[] table, int entityIdx, int[] tileMap) {
      int size = lookupFrame(table, entityIdx, tileMap);
      int worldX = table[entityIdx + 1];
      int worldY = table[entityIdx + 2];
      int screenX = toScreenX(worldX);
      int screenY = toScreenY(worldY);
      // Moves up by the entity height in 17-pixel cells, so the world point is the bottom edge.
      screenY -= size * 17;
      this.drawEntityBody(gfx, table, entityIdx, tileMap, size, screenX, screenY, 2);
   }

  private void drawEntityBody(Graphics gfx, int[] table, int entityIdx, int[] tileMap,
                            int size, int startX, int startY, int colorOffset) {
    int tileIdx = 0;
    
    int tileMapIndex = table[entityIdx + 7];
    // Cell data starts 24 ints past the record. Field 8 picks a size*size block, so size 3 with
    // field 8 = 2 starts at +24+18.
    int spriteIdx = tileMapIndex + 24 + table[entityIdx + 8] * size * size;
    int x = startX;
    int y = startY;
    
    for(int rowIdx = 0; rowIdx < size; ++rowIdx) {
        for(int colIdx = 0; colIdx < size; ++colIdx) {
            // Cells of zero or less are empty and leave their step blank.
            if (tileMap[spriteIdx + tileIdx] > 0) {
                drawTile(gfx, tileMapIndex, tileMap, tileMap[spriteIdx + tileIdx], x, y, colorOffset);
            }
            
            x += ballSpeeds[colorOffset];
            ++tileIdx;
        }
        
        y += ballSpeeds[colorOffset];
        x = startX;
    }
}

   /**
    * Cells are row-major with width entries per row. Rows are walked from topPx while y >
    * bottomPx, so yStep must be negative or the loops never end. Negative indices stand for rows
    * before the grid and are skipped.
    */
   private static void drawGridLines(Graphics gfx, int[] gridData, int startIdx, int width,
                                   int topPx, int bottomPx, int yStep, int leftPx,
                                   int rightPx, int cellSize) {
    gfx.setColor(-16777216);
    
    // First pass: Draw diagonal grid lines
    int currentIdx = startIdx;
    for(int y = topPx; y > bottomPx; y += yStep) {
        for(int x = leftPx; x < rightPx; x += cellSize) {
            if (currentIdx >= 0 && gridData[currentIdx] != 0) {
                int cellValue = gridData[currentIdx];
                int alpha1 = cellValue >> 24 & 255;
                int alpha2 = cellValue >> 16 & 255;
                
                if (alpha1 != alpha2) {
                    int topLeftPattern = cellValue & 15;
                    int bottomRightPattern = cellValue & 240;
                    
                    // Check for specific diagonal patterns
                    boolean isDiagonalPattern = (topLeftPattern == 1) || (topLeftPattern == 3) || 
                                              (bottomRightPattern == 16) || (bottomRightPattern == 48);
                    
                    if (isDiagonalPattern) {
                        gfx.drawLine(x, y, x + cellSize, y + cellSize);
                    } else {
                        gfx.drawLine(x, y + cellSize, x + cellSize, y);
                    }
                }
                
                // Check complete tile patterns
                int maskedPattern = cellValue & ~0xff00;
                if (maskedPattern == 1 || maskedPattern == 16 || 
                    maskedPattern == 3 || maskedPattern == 48) {
                    gfx.drawLine(x, y, x + cellSize, y + cellSize);
                } else if (maskedPattern == 2 || maskedPattern == 32 || 
                          maskedPattern == 4 || maskedPattern == 64) {
                    gfx.drawLine(x, y + cellSize, x + cellSize, y);
                }
            }
            
            ++currentIdx;
        }
    }
    
    // Second pass: Draw horizontal lines
    currentIdx = startIdx;
    for(int y = topPx; y > bottomPx; y += yStep) {
        int lineLength = 0;
        int x = leftPx;
        
        for(; x < rightPx; x += cellSize) {
            if (currentIdx >= 0) {
                int currentCell = gridData[currentIdx];
                // Compares the half facing the previous data row with that row's facing half.
                // Edges that differ are merged into one run of cellSize steps and drawn when the
                // run ends.
                int aboveCell = currentIdx - width >= 0 ? gridData[currentIdx - width] : 0;
                
                int currentAlpha = -1;
                int aboveAlpha = -1;
                
                // Check current cell
                if ((currentCell & 15) == 1 || (currentCell & 15) == 4) {
                    currentAlpha = currentCell >> 24 & 255;
                }
                
                if ((currentCell & 240) == 16 || (currentCell & 240) == 64) {
                    currentAlpha = currentCell >> 16 & 255;
                }
                
                // Check above cell
                if ((aboveCell & 15) == 2 || (aboveCell & 15) == 3) {
                    aboveAlpha = aboveCell >> 24 & 255;
                }
                
                if ((aboveCell & 240) == 32 || (aboveCell & 240) == 48) {
                    aboveAlpha = aboveCell >> 16 & 255;
                }
                
                if (currentAlpha != aboveAlpha) {
                    lineLength += cellSize;
                } else if (lineLength != 0) {
                    gfx.drawLine(x - lineLength, y + cellSize, x, y + cellSize);
                    lineLength = 0;
                }
            }
            
            ++currentIdx;
        }
        
        // Flushes a run that reaches the last column.
        if (lineLength != 0) {
            gfx.drawLine(x - lineLength, y + cellSize, x, y + cellSize);
        }
    }
    
    // Third pass: Draw vertical lines
    int horizontalOffset = 0;
    int x = leftPx;
    while (x < rightPx) {
        int lineLength = 0;
        int cellIdx = startIdx + horizontalOffset;
        int y = topPx;
        
        while (y > bottomPx) {
            if (cellIdx >= 0) {
                int currentCell = gridData[cellIdx];
                // The first column has no left neighbour, so any left-facing half there gets a
                // grid-edge line.
                int leftCell = cellIdx - 1 >= 0 && x != leftPx ? gridData[cellIdx - 1] : 0;
                
                int currentAlpha = -1;
                int leftAlpha = -1;
                
                // Check current cell
                if ((currentCell & 15) == 1 || (currentCell & 15) == 2) {
                    currentAlpha = currentCell >> 24 & 255;
                }
                
                if ((currentCell & 240) == 16 || (currentCell & 240) == 32) {
                    currentAlpha = currentCell >> 16 & 255;
                }
                
                // Check left cell
                if ((leftCell & 15) == 3 || (leftCell & 15) == 4) {
                    leftAlpha = leftCell >> 24 & 255;
                }
                
                if ((leftCell & 240) == 48 || (leftCell & 240) == 64) {
                    leftAlpha = leftCell >> 16 & 255;
                }
                
                if (currentAlpha != leftAlpha) {
                    lineLength += cellSize;
                } else if (lineLength != 0) {
                    gfx.drawLine(x, y + cellSize, x, y + lineLength + cellSize);
                    lineLength = 0;
                }
                
                // Check border condition
                if ((x + cellSize - leftPx >= width * cellSize) && 
                    ((currentCell & 15) == 3 || (currentCell & 15) == 4 || 
                     (currentCell & 240) == 48 || (currentCell & 240) == 64)) {
                    gfx.drawLine(x + cellSize, y, x + cellSize, y + cellSize);
                }
            }
            
            y += yStep;
            cellIdx += width;
        }
        
        if (lineLength != 0) {
            gfx.drawLine(x, y + cellSize, x, y + lineLength + cellSize);
        }
        
        x += cellSize;
        ++horizontalOffset;
    }
}

   private void drawEntityOutline(Graphics gfx, int[] table, int entityIdx, int[] tileMap) {
      int size = lookupFrame(table, entityIdx, tileMap);
      int worldX = table[entityIdx + 1];
      int worldY = table[entityIdx + 2];
      int screenX = toScreenX(worldX);
      int screenY = toScreenY(worldY);
      screenY -= size * 17;
      this.drawEntityOutlineBody(gfx, table, entityIdx, tileMap, size, screenX, screenY, 17);
   }

  private void drawEntityOutlineBody(Graphics gfx, int[] table, int entityIdx, int[] tileMap,
                                   int size, int startX, int startY, int cellSize) {
    int pixelIdx = 0;
    
    // Get entity's tile map index and calculate sprite index
    int tileIdx = table[entityIdx + 7];
    int spriteIdx = tileIdx + 24 + table[entityIdx + 8] * size * size;
    
    // Start position
    int x = startX;
    int y = startY;
    
    for(int row = 0; row < size; ++row) {
        for(int col = 0; col < size; ++col) {
            // Default adjacent pixel values (none)
            int upPixel = 0;
            int downPixel = 0;
            int leftPixel = 0;
            int rightPixel = 0;
            
            // Get adjacent pixel values if within bounds
            if (row > 0) {
                upPixel = tileMap[spriteIdx + (pixelIdx - size)];
            }
            
            if (row < size - 1) {
                downPixel = tileMap[spriteIdx + (pixelIdx + size)];
            }
            
            if (col > 0) {
                leftPixel = tileMap[spriteIdx + (pixelIdx - 1)];
            }
            
            if (col < size - 1) {
                rightPixel = tileMap[spriteIdx + (pixelIdx + 1)];
            }
            
            // Draw the cell edges for this pixel
            drawCellEdges(gfx, tileMap[spriteIdx + pixelIdx], x, y, cellSize, 
                         upPixel, downPixel, leftPixel, rightPixel);
            
            // Move to next cell in row
            x += cellSize;
            ++pixelIdx;
        }
        
        // Move to next row
        y += cellSize;
        x = startX;
    }
}

   private void drawTile(Graphics gfx, int firstTileIdx, int[] pixelData, int tileRef,
                       int startX, int startY, int scaleIndex) {
    int topLeftIdx = firstTileIdx;
    int bottomRightIdx = firstTileIdx;
    
    // If first index is invalid, find indices through color lookup
    if (firstTileIdx == -1 || pixelData[firstTileIdx + 3] == 0) {
        topLeftIdx = colorLookup[tileRef >> 24 & 255];
        bottomRightIdx = colorLookup[tileRef >> 16 & 255];
        pixelData = obstacles;
    }
    
    // Opaque tile
    if ((pixelData[topLeftIdx + 3] & -16777216) == -16777216) {
        // Solid color tile
        if (topLeftIdx == bottomRightIdx && 
            ((tileRef & 255) == 49 || (tileRef & 255) == 19 || 
             (tileRef & 255) == 36 || (tileRef & 255) == 66)) {
            gfx.setColor(pixelData[topLeftIdx + 3]);
            gfx.fillRect(startX, startY, ballSpeeds[scaleIndex], ballSpeeds[scaleIndex]);
        } else {
            // Triangle-filled tile
            if ((tileRef & 15) != 0) {
                // Moves the first colour byte from bits 24-31 down to bits 16-23 and keeps the
                // first shape nibble, so each fillMeshTriangle call gets one shape in bits 0-3 and
                // its colour index in bits 16-23.
                fillMeshTriangle(gfx, startX, startY, tileRef >> 8 & 16711680 | tileRef & 15, 
                               scaleIndex, pixelData[topLeftIdx + 3]);
            }
            
            if ((tileRef & 240) != 0) {
                fillMeshTriangle(gfx, startX, startY, tileRef >> 4 & 15 | tileRef & 16711680, 
                               scaleIndex, pixelData[bottomRightIdx + 3]);
            }
        }
    }
    // Transparent tile
    else if ((tileRef & 255) == 36) {
        // Pattern images for specific values
        if (pixelData[topLeftIdx + 3] == 286331153) {
            gfx.drawImage(sprites[18], startX, startY, 20);
        } else if (pixelData[topLeftIdx + 3] == 572662306) {
            gfx.drawImage(sprites[17], startX, startY, 20);
        } else if (pixelData[topLeftIdx + 3] == 858993459) {
            gfx.drawImage(sprites[16], startX, startY, 20);
        } else if (pixelData[topLeftIdx + 3] == 1145324612) {
            gfx.drawImage(sprites[15], startX, startY, 20);
        }
    }
}

   private void drawCellEdges(Graphics gfx, int cell, int x, int y, int size, int up, int down, int left, int right) {
      int firstShape = cell & 15;
      int secondShape = cell >> 4 & 15;
      int firstColor = cell >> 24 & 255;
      int secondColor = cell >> 16 & 255;
      // True when both shapes are set or both are zero. An all-zero cell draws nothing. A cell
      // with only one shape set goes to the else branch.
      if ((firstShape == 0 || secondShape != 0) && (firstShape != 0 || secondShape == 0)) {
         if (firstShape != 0 && firstShape != 0) {
            // Two halves of one colour form a full square, so only its outer sides are outlined
            // and the diagonal is left out.
            if (firstColor == secondColor) {
               if (!this.hasEdgeTop(up, firstColor)) {
                  gfx.drawLine(x, y, x + size, y);
               }

               if (!this.hasEdgeBottom(down, firstColor)) {
                  gfx.drawLine(x, y + size, x + size, y + size);
               }

               if (!this.hasEdgeRight(right, firstColor)) {
                  gfx.drawLine(x + size, y, x + size, y + size);
               }

               if (!this.hasEdgeLeft(left, firstColor)) {
                  gfx.drawLine(x, y, x, y + size);
               }
            } else {
               this.drawEdgeSide(gfx, firstShape, x, y, size, up, down, left, right, firstColor);
               this.drawEdgeSide(gfx, secondShape, x, y, size, up, down, left, right, secondColor);
            }
         }
      } else {
         this.drawEdgeSide(gfx, firstShape != 0 ? firstShape : secondShape, x, y, size, up, down, left, right, firstShape != 0 ? firstColor : secondColor);
      }

   }

   /**
    * Each shape is a right triangle with its diagonal. Shape 1 is lower-left, 2 upper-left, 3
    * upper-right and 4 lower-right. A straight side is skipped when the neighbour has a matching
    * side in the same colour.
    */
   private void drawEdgeSide(Graphics gfx, int shape, int x, int y, int size, int up, int down, int left, int right, int color) {
      if (shape == 1) {
         gfx.drawLine(x, y, x + size, y + size);
         if (!this.hasEdgeLeft(left, color)) {
            gfx.drawLine(x, y, x, y + size);
         }

         if (!this.hasEdgeBottom(down, color)) {
            gfx.drawLine(x, y + size, x + size, y + size);
         }
      } else if (shape == 2) {
         gfx.drawLine(x, y + size, x + size, y);
         if (!this.hasEdgeLeft(left, color)) {
            gfx.drawLine(x, y, x, y + size);
         }

         if (!this.hasEdgeTop(up, color)) {
            gfx.drawLine(x, y, x + size, y);
         }
      } else if (shape == 3) {
         gfx.drawLine(x, y, x + size, y + size);
         if (!this.hasEdgeRight(right, color)) {
            gfx.drawLine(x + size, y, x + size, y + size);
         }

         if (!this.hasEdgeTop(up, color)) {
            gfx.drawLine(x, y, x + size, y);
         }
      } else if (shape == 4) {
         gfx.drawLine(x, y + size, x + size, y);
         if (!this.hasEdgeRight(right, color)) {
            gfx.drawLine(x + size, y, x + size, y + size);
         }

         if (!this.hasEdgeBottom(down, color)) {
            gfx.drawLine(x, y + size, x + size, y + size);
         }
      }

   }

   private static boolean matchesCell(int cell, int shape, int color) {
      // A cell matches if either half has the shape with that colour: nibble 0 goes with bits
      // 24-31, nibble 1 with bits 16-23.
      return (cell & 15) == shape && (cell >> 24 & 255) == color || (cell >> 4 & 15) == shape && (cell >> 16 & 255) == color;
   }

   /**
    * The neighbour below joins along its top side, which only shapes 2 and 3 have. The other three
    * checks follow the same pairing of opposite sides.
    */
   private boolean hasEdgeBottom(int neighbor, int color) {
      return matchesCell(neighbor, 2, color) || matchesCell(neighbor, 3, color);
   }

   private boolean hasEdgeRight(int neighbor, int color) {
      return matchesCell(neighbor, 1, color) || matchesCell(neighbor, 2, color);
   }

   private boolean hasEdgeLeft(int neighbor, int color) {
      return matchesCell(neighbor, 3, color) || matchesCell(neighbor, 4, color);
   }

   private boolean hasEdgeTop(int neighbor, int color) {
      return matchesCell(neighbor, 1, color) || matchesCell(neighbor, 4, color);
   }

   /**
    * Bubble sort of whole 9-int records, ascending by field 1 + field 2. Strict < keeps ties in
    * order. Zero or one record leaves the array unchanged.
    */
   private static void sortEntityRecords() {
      for(int pass = 0; pass < entityRecords.length - 9; pass += 9) {
         for(int rec = 0; rec < entityRecords.length - 9 - pass; rec += 9) {
            if (entityRecords[rec + 9 + 1] + entityRecords[rec + 9 + 2] < entityRecords[rec + 1] + entityRecords[rec + 2]) {
               for(int field = 0; field < 9; ++field) {
                  int tmp = entityRecords[rec + field];
                  entityRecords[rec + field] = entityRecords[rec + field + 9];
                  entityRecords[rec + field + 9] = tmp;
               }
            }
         }
      }

   }
}
