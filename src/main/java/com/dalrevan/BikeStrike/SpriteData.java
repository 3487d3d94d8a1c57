/*
 * A holder with no behaviour whose fields are set from outside. partIds, partX and partY give the
 * id, x and y of the same parts at matching indexes, and sheet or partImages supplies the pixels.
 */
package com.dalrevan.BikeStrike;

import com.peldavex.DecodedImage;

/**
 * One .chr sprite as SpriteCache reads it: rectangles, frames of parts (id, x, y) and either one
 * sheet image or a table of part images. A plain holder: its arrays start null.
 */
final class SpriteData {
   int width;
   int height;
   int imageTableOffset;
   int rectCount;
   int frameCount;
   int tintR;
   int tintB;
   int tintG;
   int paletteKey;
   byte[] data;
   DecodedImage sheet;
   short[][] partIds;
   short[][] partY;
   short[][] partX;
   DecodedImage[] partImages;
   DecodedImage[] tintedPartImages;
   short[] listA;
   short[] listB;
   short[] rects;
}
