package com.dalrevan.BikeStrike;

import com.peldavex.DecodedImage;

/**
 * This is a plain holder: nothing here sets defaults, so its arrays start null.
 */
final class LevelData {
   int width;
   int height;
   int count;
   int rows;
   int total;
   int offsetX;
   int startIndex;
   int offsetY;
   int endIndex;
   byte[] data;
   DecodedImage background;
   short[][] tableA;
   short[][] tableC;
   short[][] tableB;
   DecodedImage[] sprites;
   DecodedImage[] effects;
   short[] listA;
   short[] listB;
   short[] values;
}
