import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;

public class GameCanvas extends FullCanvas implements Runnable {
   public static Display display;
   public short playerLevel;
   public short chapter;
   public boolean running2 = true;
   public static String[] itemNames2 = new String[360];
   public static String[] itemNames = new String[50];
   public static short scrollX;
   public static short scrollY;
   public static short mapRows;
   public static short colCount;
   public byte[] mapData;
   public static int mapWidth;
   public static int originX;
   public static int originY;
   public static int mapMinX;
   public static int mapMaxX;
   public static int mapMinY;
   public static int mapMaxY;
   public short entryCount2;
   public byte[][] imageData;
   public static short entryCount;
   public byte[][] entries = new byte[100][];
   public Vector activeEntries = new Vector();
   public static short entryCount3;
   public short[] entryIds = new short[540];
   public byte[][] hitBoxes = new byte[100][];
   public static short hitBoxCount;
   public static short[] animX;
   public static short[] animY;
   public static short[] animW;
   public static short[] animH;
   public static short[] animIds;
   public static int cursorIndex;
   public static int scrollOffset;
   public static String emptyMessage;
   public static int savedIndex;
   public static int escapeCount;
   public static short[] itemIds;
   public static int[] itemPrices;
   public byte[] inputBuffer;
   public static int mapDataLength;
   public static byte currentMode;
   public short[] itemCounts = new short[50];
   public byte[] bagCounts = new byte[16];
   public byte[] itemTypes;
   public static short playerDir;
   public static short moveStep = 8;
   public static short mapTop;
   public static short mapRight;
   public static short boardX;
   public static short boardY;
   public static short boardW;
   public static short boardH;

   /**
    * Fills menu[11] with the count and, from menu[12], one pair per listed item: its position in
    * the list, then its slot in itemCounts.
    */
   public final void buildItemMenu(byte[] menu, byte[] src) {
      emptyMessage = "\u6ca1\u6709\u53ef\u5356\u7269\u54c1";
      byte count = 0;

      for(byte i = 0; i < this.itemCounts.length; ++i) {
         if (this.itemCounts[i] > 0) {
            itemNames[count] = new StringBuffer().append(itemNames2[itemIds[i]]).append(this.itemCounts[i]).toString();
            menu[11 + count * 2 + 1] = count;
            menu[11 + count * 2 + 2] = i;
            ++count;
         }
      }

      menu[11] = count;
      menu[1] = src[2];
      cursorIndex = savedIndex;
      scrollOffset = escapeCount;
      // Pulls a saved cursor past the end back to the last item and scrolls up one, not below 0;
      // an empty list leaves cursorIndex at -1.
      if (cursorIndex >= menu[11]) {
         cursorIndex = menu[11] - 1;
         --scrollOffset;
         if (scrollOffset < 0) {
            scrollOffset = 0;
         }

      }
   }

   public final boolean collectMatching(byte[] entry) {
      // Entries with the high flag bit set carry a condition: slot in the high nibble, operator in the low nibble
      if ((entry[5] & -128) != 0) {
         int slot = entry[9] >> 4 & 15;
         int op = entry[9] & 15;
         // Ops 0-3 compare the bagCounts slot, read unsigned, with entry[10]; ops 4-7 swap roles
         // and compare itemCounts[entry[10]] with the slot nibble taken as a number.
         if (op == 0 && (this.bagCounts[slot] & 255) == (entry[10] & 255) || op == 1 && (this.bagCounts[slot] & 255) > (entry[10] & 255) || op == 2 && (this.bagCounts[slot] & 255) < (entry[10] & 255) || op == 3 && (this.bagCounts[slot] & 255) != (entry[10] & 255) || op == 4 && this.itemCounts[entry[10]] == slot || op == 5 && this.itemCounts[entry[10]] > slot || op == 6 && this.itemCounts[entry[10]] < slot || op == 7 && this.itemCounts[entry[10]] != slot) {
            this.activeEntries.addElement(entry);
            // Clears bit 0 of the flags once the entry is collected; a failed condition leaves the
            // entry unchanged.
            entry[5] = (byte)(entry[5] & -2);
            return true;
         } else {
            return false;
         }
      } else {
         this.activeEntries.addElement(entry);
         entry[5] = (byte)(entry[5] & -2);
         return true;
      }
   }

   public final void clearTileFlags() {
      for(short i = 0; i < hitBoxCount; ++i) {
         // loadMap stores only 2, 4, 8 or 16 in byte 1, so bit 0 is clear at load.
         this.hitBoxes[i][1] = (byte)(this.hitBoxes[i][1] & ~1);
      }

   }

   public final void loadMap(short mapIndex) {
      try {
         // Drops the old tile array before collecting so its memory is free for the new map.
         this.mapData = null;
         System.gc();
         InputStream stream = this.getClass().getResourceAsStream("/oje");
         stream.read();
         stream.read();
         stream.read();
         int boxTotal = stream.read() * 256 + stream.read();
         hitBoxCount = 0;
         byte level = 0;
         int remaining = 0;

         // Boxes come in runs: a level byte and a run length, then that many 4-byte boxes.
         for(int i = 0; i < boxTotal; ++i) {
            if (remaining == 0) {
               level = (byte)stream.read();
               remaining = stream.read();
            }

            --remaining;
            int col = stream.read();
            int row = stream.read();
            int size = stream.read();
            int height = size & 15;
            int width = size >> 4;
            int flags = stream.read();
            // Seven header bytes plus the payload length from the low 6 bits of flags, so 7 to 70
            // bytes.
            byte[] entry = new byte[(flags & 63) + 7];
            entry[0] = level;
            entry[1] = (byte)(2 << (flags >> 6));
            entry[2] = (byte)col;
            entry[3] = (byte)row;
            // Bytes 4 and 5 hold col + width and row + height, each size nibble being 0-15.
            entry[4] = (byte)(width + col);
            entry[5] = (byte)(height + row);
            entry[6] = (byte)(flags & 63);

            for(int j = 0; j < entry[6]; ++j) {
               entry[6 + j + 1] = (byte)stream.read();
            }

            // Keeps boxes for the player's level and for any level whose high nibble is all ones.
            if (entry[0] == this.playerLevel || (entry[0] & 240) == 240) {
               this.hitBoxes[hitBoxCount++] = entry;
            }
         }

         int mapTotal = stream.read();
         // Map records are 6 bytes: skip those before mapIndex, read it, skip the rest to reach
         // the spawn table.
         stream.skip(mapIndex * 6);
         mapWidth = stream.read();
         mapMinX = stream.read() * 24;
         mapMinY = stream.read() * 24;
         mapMaxX = stream.read() * 24;
         mapMaxY = stream.read() * 24;
         currentMode = (byte)stream.read();
         stream.skip((mapTotal - 1 - mapIndex) * 6);
         int spawnTotal = stream.read();

         int spawnIndex;
         for(spawnIndex = 0; spawnIndex < spawnTotal; ++spawnIndex) {
            // Top three bits give the facing, low five the chapter.
            int packed = stream.read();
            playerDir = (short)(packed >> 5);
            int spawnChapter = packed & 31;
            int spawnLevel = stream.read();
            originX = stream.read() * 24;
            originY = stream.read() * 24;
            // Stops at the first spawn for this chapter and level; otherwise the last record's
            // values remain.
            if (spawnChapter == this.chapter && spawnLevel == this.playerLevel) {
               break;
            }
         }

         // Center the view on the spawn point, clamped to the map bounds
         scrollX = (short)(originX - (this.getWidth() / 2 & 4080));
         if (scrollX < mapMinX) {
            scrollX = (short)mapMinX;
         }

         // mapMaxX is the left edge of the last tile, so +24 lets that tile show, e.g. 480 - 176 +
         // 24 = 328; applied after the minimum, it wins when the map is narrower than the screen.
         if (scrollX > mapMaxX - this.getWidth() + 24) {
            scrollX = (short)(mapMaxX - this.getWidth() + 24);
         }

         scrollY = (short)(originY - (this.getHeight() / 2 & 4080));
         if (scrollY < mapMinY) {
            scrollY = (short)mapMinY;
         }

         if (scrollY > mapMaxY - this.getHeight() + 24) {
            scrollY = (short)(mapMaxY - this.getHeight() + 24);
         }

         // Skips the spawn records after the match so the stream sits at the image block.
         stream.skip((spawnTotal - 1 - spawnIndex) * 4);
         int imageCount = stream.read();
         this.imageData = new byte[imageCount][];

         for(int j = 0; j < imageCount; ++j) {
            int imageSize = stream.read();
            this.imageData[j] = new byte[imageSize];
            stream.read(this.imageData[j], 0, imageSize);
         }

         int itemCount = stream.read();
         itemIds = new short[itemCount];
         itemPrices = new int[itemCount];
         this.itemTypes = new byte[itemCount * 2];

         for(int k = 0; k < itemCount; ++k) {
            itemIds[k] = (short)(stream.read() * 256 + stream.read());
            // Price is hi * 1024 + lo * 4, a multiple of 4 from 0 to 262140, e.g. bytes 1 and 5
            // give 1044.
            itemPrices[k] = stream.read() * 1024 + stream.read() * 4;
            this.itemTypes[k * 2] = (byte)stream.read();
            this.itemTypes[k * 2 + 1] = (byte)stream.read();
         }

         int animCount = stream.read();
         animH = new short[animCount];
         animIds = new short[animCount];

         for(int k = 0; k < animCount; ++k) {
            animH[k] = (short)stream.read();
            animIds[k] = (short)stream.read();
         }

         int frameCount = stream.read();
         animX = new short[frameCount];
         animY = new short[frameCount];
         animW = new short[frameCount];

         for(int k = 0; k < frameCount; ++k) {
            animW[k] = (short)(stream.read() * 256 + stream.read());
            animY[k] = (short)stream.read();
            animX[k] = (short)(stream.read() * 256 + stream.read());
         }

         this.entryCount2 = 0;
         byte[] dirTable = new byte[]{-4, -5, 127, -1};
         Object pending = null;

         // A read failure here ends entry loading but keeps those read; marking and tile loading
         // still run.
         try {
            int entryTotal = stream.read() * 256 + stream.read();
            entryCount = 0;
            byte entryLevel = 0;
            int levelRemaining = 0;
            int idRemaining = 0;
            int nextId = 0;

            // Entries come in level runs, each resetting numbering to 0, and inside them id runs
            // giving a start id and a count.
            for(int n = 0; n < entryTotal; ++n) {
               if (levelRemaining == 0) {
                  entryLevel = (byte)stream.read();
                  levelRemaining = stream.read();
                  nextId = 0;
               }

               --levelRemaining;
               if (idRemaining == 0) {
                  nextId = stream.read();
                  idRemaining = stream.read();
               }

               --idRemaining;
               // 27 bytes: [0] and [1] set to -1, [2] id, [3] level, [4] type, [5] flags, the rest
               // depending on type.
               byte[] record = new byte[27];
               record[2] = (byte)nextId++;
               record[3] = entryLevel;
               record[4] = (byte)stream.read();
               record[5] = (byte)stream.read();
               if ((record[5] & 2) != 0) {
                  record[6] = (byte)stream.read();
                  record[9] = (byte)stream.read();
                  record[10] = (byte)stream.read();
               }

               // Flag bit 7 carries the slot/op and value that collectMatching tests; with bit 1
               // also set, these overwrite [9] and [10].
               if ((record[5] & -128) != 0) {
                  record[9] = (byte)stream.read();
                  record[10] = (byte)stream.read();
               }

               record[0] = -1;
               record[1] = -1;
               if (record[4] == 12) {
               }

               if (record[4] == 20) {
                  record[11] = (byte)stream.read();
               }

               if (record[4] == 13) {
                  record[11] = (byte)stream.read();
               }

               if (record[4] == 17) {
                  record[11] = (byte)stream.read();
               }

               if (record[4] == 16) {
                  record[11] = (byte)stream.read();
               }

               if (record[4] == 22) {
                  record[11] = (byte)stream.read();
               }

               if (record[4] == 23) {
                  record[11] = (byte)stream.read();
               }

               if (record[4] == 4) {
                  record[13] = (byte)stream.read();
                  record[11] = (byte)stream.read();
                  record[12] = (byte)stream.read();
               }

               if (record[4] == 15) {
                  record[11] = (byte)stream.read();

                  // Low nibble of [11] is the count, so up to 15 bytes at 12-26.
                  for(int k = 0; k < (record[11] & 15); ++k) {
                     record[11 + k + 1] = (byte)stream.read();
                  }
               }

               if (record[4] == 19) {
                  record[11] = (byte)stream.read();

                  // Stored as all second bytes, then all first bytes; in the record each pair sits
                  // at 12 + 2k and 13 + 2k.
                  for(int k = 0; k < (record[11] & 7); ++k) {
                     record[12 + k * 2 + 1] = (byte)stream.read();
                  }

                  for(int k = 0; k < (record[11] & 7); ++k) {
                     record[12 + k * 2] = (byte)stream.read();
                  }
               }

               if (record[4] == 5) {
                  record[11] = (byte)stream.read();

                  int k;
                  // Same split order as type 19, but the count is all of [11] and pairs start at
                  // 12.
                  for(k = 0; k < record[11]; ++k) {
                     record[11 + k * 2 + 2] = (byte)stream.read();
                  }

                  for(k = 0; k < record[11]; ++k) {
                     record[11 + k * 2 + 1] = (byte)stream.read();
                  }
               }

               if (record[4] == 3) {
                  record[11] = (byte)stream.read();
                  record[13] = (byte)stream.read();
                  record[14] = (byte)stream.read();
                  record[12] = (byte)stream.read();

                  // Pairs from [15] and [16], counted by the low three bits of [14], read second
                  // bytes first.
                  for(int k = 0; k < (record[14] & 7); ++k) {
                     record[14 + k * 2 + 2] = (byte)stream.read();
                  }

                  for(int k = 0; k < (record[14] & 7); ++k) {
                     record[14 + k * 2 + 1] = (byte)stream.read();
                  }
               }

               if (record[4] == 2) {
                  record[15] = 1;
                  int packedDir = stream.read();
                  record[16] = (byte)stream.read();
                  // Top two bits pick a value from dirTable, low six bits go to [14].
                  record[13] = dirTable[packedDir >> 6];
                  record[14] = (byte)(packedDir & 63);
               }

               if (record[3] == this.playerLevel || (record[3] & 240) == 240) {
                  this.entries[entryCount] = record;
                  ++entryCount;
               }
            }

            stream.close();
         } catch (Exception ignored) {
         }

         // Mark entries whose id is already in the stored id list
         for(int k = 0; k < entryCount; ++k) {
            for(int m = 0; m < entryCount3; ++m) {
               // Level in the high byte, id in the low, e.g. id 5 on level 3 gives 773.
               short entryId = (short)((this.entries[k][2] & 255) + (this.entries[k][3] & 255) * 256);
               if (this.entryIds[m] == entryId) {
                  this.entries[k][5] |= 8;
                  break;
               }
            }
         }

         System.gc();
         stream = this.getClass().getResourceAsStream("/ojm");
         stream.read();
         stream.read();
         stream.read();
         int tableCount = stream.read();
         stream.read();
         // Sums the size words of the first mapWidth blocks, each counting one less, to find where
         // this map's block begins.
         int offset = tableCount * 2;

         for(int k = 0; k < mapWidth; ++k) {
            int chunkSize = stream.read() * 256 + stream.read() - 1;
            offset += chunkSize;
         }

         ++offset;
         stream.skip(offset);
         int sizeA = stream.read();
         int sizeB = stream.read();
         // 24-bit big-endian value.
         mapDataLength = stream.read() * 65536 + stream.read() * 256 + stream.read();
         byte defaultMode = (byte)stream.read();
         this.inputBuffer = new byte[stream.read()];
         stream.read(this.inputBuffer);

         for(int k = 0; k < this.inputBuffer.length; ++k) {
            // Replaces the default mode byte with the current one only when a mode was set; -1
            // means none, so the default is adopted only after this pass.
            if (this.inputBuffer[k] == (defaultMode & 127) && currentMode != -1) {
               this.inputBuffer[k] = (byte)(currentMode & 127);
            }
         }

         if (currentMode == -1) {
            currentMode = defaultMode;
         }

         stream.read();
         stream.read();
         int layout = stream.read();
         int rowMin = mapMinY / 24;
         int colMin = mapMinX / 24;
         int rowMax = mapMaxY / 24;
         int colMax = mapMaxX / 24;
         // mapData holds only tiles inside the bounds, inclusive, row-major with colCount per row,
         // e.g. mapMinX 48 and mapMaxX 240 give columns 2-10, colCount 9.
         colCount = (short)(colMax - colMin + 1);
         mapRows = (short)(rowMax - rowMin + 1);
         this.mapData = new byte[colCount * mapRows];
         int lineCount;
         int lineLength;
         // Bits 0-1 of the layout give the orientation; rotated layouts swap the line count and length
         if ((layout & 3) != 1 && (layout & 3) != 2) {
            lineCount = sizeB;
            lineLength = sizeA;
         } else {
            lineCount = sizeA;
            lineLength = sizeB;
         }

         byte[] line = new byte[lineLength];

         int k;
         for(int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
            stream.read(line);
            // Bit 2: mirrored line, 127 marks a cell copied from the opposite half
            if ((layout & 4) > 0) {
               for(k = 0; k < lineLength / 2; ++k) {
                  if (line[lineLength - 1 - k] == 127) {
                     line[lineLength - 1 - k] = line[k];
                  }
               }
            }

            // Layout 0: lines are rows copied as stored; 3: rows copied right to left.
            if ((layout & 3) == 0 && lineIndex >= rowMin && lineIndex <= rowMax) {
               for(k = colMin; k <= colMax; ++k) {
                  this.mapData[k - colMin + (lineIndex - rowMin) * colCount] = line[k];
               }
            }

            if ((layout & 3) == 3 && lineIndex >= rowMin && lineIndex <= rowMax) {
               for(k = colMin; k <= colMax; ++k) {
                  this.mapData[k - colMin + (lineIndex - rowMin) * colCount] = line[lineLength - 1 - k];
               }
            }

            // Layout 1: lines are columns read from the end; 2: columns taken in reverse line
            // order.
            if ((layout & 3) == 1 && lineIndex >= colMin && lineIndex <= colMax) {
               for(k = rowMin; k <= rowMax; ++k) {
                  this.mapData[lineIndex - colMin + (k - rowMin) * colCount] = line[lineLength - 1 - k];
               }
            }

            if ((layout & 3) == 2 && lineCount - 1 - lineIndex >= colMin && lineCount - 1 - lineIndex <= colMax) {
               for(k = rowMin; k <= rowMax; ++k) {
                  this.mapData[lineCount - 1 - lineIndex - colMin + (k - rowMin) * colCount] = line[k];
               }
            }
         }

         stream.close();
         System.gc();
         this.loadStrings();
      } catch (Exception ignored) {
      }

      // Runs even when loading threw, so the board layout is always set.
      mapTop = 26;
      mapRight = 52;
      boardX = 2;
      boardY = 26;
      boardW = 22;
      boardH = 22;
      moveStep = 12;
   }
}
