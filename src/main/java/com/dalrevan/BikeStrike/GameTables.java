/*
 * Parses the /misc.dat asset into static tables that the rest of the game reads, then builds text
 * labels from loaded messages. The asset opens with header shorts that give each section's offset;
 * load looks up an offset, then walks a position counter from offset + 2, reading 2-byte shorts or
 * single bytes per field. load must finish before any table is read, and it calls initStrings
 * last, so the messages must be loadable by then.
 */
package com.dalrevan.BikeStrike;

import com.peldavex.SpriteEngine;

public final class GameTables {
   public static int[][] unitStats;
   public static int[][] levelSettings;
   public static int[][] spawnTable;
   public static int[][] upgradeTable;
   public static int[][] itemTable;
   public static int[][] courseTable;
   public static int[] chargesPerTier;
   public static int[] shopItems;
   public static int[] backgroundImages;
   public static int[] roadImages;
   public static int[] titleImages;
   public static int[] frameTypes;
   public static int[] lives;
   public static int[] stageThemes;
   public static int[] difficulties;
   public static int[] targetTimes;
   public static int[] healths;
   public static int[] damages;
   public static int[] masses;
   public static int[] ranks;
   public static int[] weights;
   public static int[] timings;
   public static int[] durations;
   public static int[] timeouts;
   public static String title;
   public static String subtitle;
   public static String message;
   public static String[] purchaseMessages;
   public static final int[] defaultTimeouts = new int[]{6000, 6000, 6000, 6000, 6000, 6000};
   public static final int[] longTimeouts = new int[]{60000, 60000, 60000, 60000, 60000, 60000};
   GameResources provider;

   // Splits message 2 into labels at each "%Q" or "%N" marker.
   static void initStrings() {
      // A null message leaves all four labels null.
      String raw = GameResources.loadMessage(2);
      purchaseMessages = new String[4];

      // Label i is the text between marker i - 1 (or the start) and marker i, found by rescanning
      // from the start for each i. With "Buy%QSell%NCancel", label 0 is "Buy", label 1 is "Sell",
      // and labels 2 and 3 stay null because text after the last marker has no closing marker.
      for(int i = 0; i < 4; i++) {
         purchaseMessages[i] = null;
         if(raw != null) {
            char[] ch = raw.toCharArray();
            int start = 0;
            int mark = 0;

            for(int j = 0; j < ch.length; j++) {
               // 37 is '%', and 81 and 78 are 'Q' and 'N'; a '%' in the last position ends the
               // scan, and one followed by any other character stays part of the label text.
               if(ch[j] == 37) {
                  if(j + 1 >= ch.length) {
                     break;
                  }

                  if(ch[j + 1] == 81 || ch[j + 1] == 78) {
                     if(i == mark) {
                        purchaseMessages[i] = raw.substring(start, j);
                        break;
                     }

                     // Skip the marker letter so the next label begins just after it.
                     ++j;
                     ++mark;
                     start = j + 1;
                  }
               }
            }
         }
      }

      // The single message field comes from message 1, separate from the labels.
      message = GameResources.loadMessage(1);
   }

   /**
    * Every section must be read with its stored field widths, because pos only advances by what
    * each read consumes; one wrong width shifts every later value in that section.
    */
   final void load(SpriteEngine engine, GameResources resources) {
      this.provider = resources;
      byte[] data = engine.loadAsset("/misc.dat");
      short offset = SpriteEngine.readShort(data, 0);
      timings = new int[10];
      int pos = 0 + 2;

      for(int i = 0; i < 10; ++i) {
         timings[i] = SpriteEngine.readShort(data, offset + pos);
         pos += 2;
      }

      // Only timings[9] among the timings is multiplied by 20 after reading; targetTimes and
      // durations are scaled the same way, so a stored 15 becomes 300.
      timings[9] *= 20;
      offset = SpriteEngine.readShort(data, 2);
      // This section holds thirteen arrays of nine shorts. Each array after the first is preceded
      // by 2 skipped bytes, so backgroundImages starts at offset + 22.
      timeouts = new int[9];
      pos = 0 + 2;

      int index;
      for(index = 0; index < 9; ++index) {
         timeouts[index] = SpriteEngine.readShort(data, offset + pos);
         pos += 2;
      }

      backgroundImages = new int[9];
      pos += 2;

      for(index = 0; index < 9; ++index) {
         backgroundImages[index] = SpriteEngine.readShort(data, offset + pos);
         pos += 2;
      }

      roadImages = new int[9];
      pos += 2;

      for(index = 0; index < 9; ++index) {
         roadImages[index] = SpriteEngine.readShort(data, offset + pos);
         pos += 2;
      }

      titleImages = new int[9];
      pos += 2;

      for(index = 0; index < 9; ++index) {
         titleImages[index] = SpriteEngine.readShort(data, offset + pos);
         pos += 2;
      }

      frameTypes = new int[9];
      pos += 2;

      for(index = 0; index < 9; ++index) {
         frameTypes[index] = SpriteEngine.readShort(data, offset + pos);
         pos += 2;
      }

      lives = new int[9];
      pos += 2;

      for(index = 0; index < 9; ++index) {
         lives[index] = SpriteEngine.readShort(data, offset + pos);
         pos += 2;
      }

      stageThemes = new int[9];
      pos += 2;

      for(index = 0; index < 9; ++index) {
         stageThemes[index] = SpriteEngine.readShort(data, offset + pos);
         pos += 2;
      }

      difficulties = new int[9];
      pos += 2;

      for(index = 0; index < 9; ++index) {
         difficulties[index] = SpriteEngine.readShort(data, offset + pos);
         pos += 2;
      }

      targetTimes = new int[9];
      pos += 2;

      for(index = 0; index < 9; ++index) {
         targetTimes[index] = SpriteEngine.readShort(data, offset + pos) * 20;
         pos += 2;
      }

      healths = new int[9];
      pos += 2;

      for(index = 0; index < 9; ++index) {
         healths[index] = SpriteEngine.readShort(data, offset + pos);
         pos += 2;
      }

      damages = new int[9];
      pos += 2;

      for(index = 0; index < 9; ++index) {
         damages[index] = SpriteEngine.readShort(data, offset + pos);
         pos += 2;
      }

      masses = new int[9];
      pos += 2;

      for(index = 0; index < 9; ++index) {
         masses[index] = SpriteEngine.readShort(data, offset + pos);
         pos += 2;
      }

      ranks = new int[9];
      pos += 2;

      for(index = 0; index < 9; ++index) {
         ranks[index] = SpriteEngine.readShort(data, offset + pos);
         pos += 2;
      }

      offset = SpriteEngine.readShort(data, 4);
      weights = new int[9];
      pos = 0 + 2;

      for(index = 0; index < 9; ++index) {
         // These are single signed bytes, which Java sign-extends, so a stored 0xFF reads as -1.
         weights[index] = data[offset + pos];
         ++pos;
      }

      offset = SpriteEngine.readShort(data, 18);
      // Six byte values from the section at header byte 18.
      chargesPerTier = new int[6];
      pos = 0 + 2;

      for(index = 0; index < 6; ++index) {
         chargesPerTier[index] = data[offset + pos];
         ++pos;
      }

      // This reuses the weights section, so shopItems always equals the first five weights.
      offset = SpriteEngine.readShort(data, 4);
      shopItems = new int[5];
      pos = 0 + 2;

      for(index = 0; index < 5; ++index) {
         shopItems[index] = data[offset + pos];
         ++pos;
      }

      // Each table starts with its row count; every row is preceded by a 2-byte header.
      offset = SpriteEngine.readShort(data, 6);
      // The row count is one signed byte at offset + 2, so row data begins at pos 3.
      int rows = data[offset + 2];
      unitStats = new int[rows][11];
      pos = 0 + 2 + 1;

      for(index = 0; index < rows; ++index) {
         // Skip the row header. With 11 shorts per row, row 0 starts at offset + 5 and row 1 at
         // offset + 29, a stride of 24 bytes.
         pos += 2;

         for(int col = 0; col < 11; ++col) {
            unitStats[index][col] = SpriteEngine.readShort(data, offset + pos);
            pos += 2;
         }
      }

      offset = SpriteEngine.readShort(data, 8);
      rows = data[offset + 2];
      // Same layout with 54 shorts per row, a stride of 110 bytes.
      levelSettings = new int[rows][54];
      pos = 0 + 2 + 1;

      for(index = 0; index < rows; ++index) {
         pos += 2;

         for(int col = 0; col < 54; ++col) {
            levelSettings[index][col] = SpriteEngine.readShort(data, offset + pos);
            pos += 2;
         }
      }

      offset = SpriteEngine.readShort(data, 10);
      rows = data[offset + 2];
      // Rows here hold five single bytes, so the stride is 7.
      spawnTable = new int[rows][5];
      pos = 0 + 2 + 1;

      for(index = 0; index < rows; ++index) {
         pos += 2;

         for(int col = 0; col < 5; ++col) {
            spawnTable[index][col] = data[offset + pos];
            ++pos;
         }
      }

      offset = SpriteEngine.readShort(data, 12);
      durations = new int[11];
      pos = 0 + 2;

      for(index = 0; index < 11; ++index) {
         durations[index] = data[offset + pos];
         ++pos;
      }

      // Scaling runs after the reads, so a stored 3 becomes 60.
      for(index = 0; index < 11; ++index) {
         durations[index] *= 20;
      }

      offset = SpriteEngine.readShort(data, 16);
      rows = data[offset + 2];
      // Each row holds six shorts passed through SpriteEngine.shortToInt and then a 4-byte int in
      // column 6, a stride of 18 bytes.
      upgradeTable = new int[rows][7];
      pos = 0 + 2 + 1;

      for(index = 0; index < rows; ++index) {
         pos += 2;

         for(int col = 0; col < 6; ++col) {
            upgradeTable[index][col] = SpriteEngine.shortToInt(SpriteEngine.readShort(data, offset + pos));
            pos += 2;
         }

         upgradeTable[index][6] = SpriteEngine.readInt(data, offset + pos);
         pos += 4;
      }

      offset = SpriteEngine.readShort(data, 20);
      rows = data[offset + 2];
      // Rows are seven wide but only columns 0 to 3 are filled from four bytes, so columns 4 to 6
      // keep Java's default of 0; the stride is 6 bytes.
      itemTable = new int[rows][7];
      pos = 0 + 2 + 1;

      for(index = 0; index < rows; ++index) {
         pos += 2;

         for(int col = 0; col < 4; ++col) {
            itemTable[index][col] = data[offset + pos];
            ++pos;
         }
      }

      // timings[6] is not scaled, so baseSpeed gets the stored value as is.
      GameActivity.baseSpeed = timings[6];
      // Labels and message are built last, after every table.
      initStrings();
   }
}
