package com.dalrevan.BikeStrike;

/**
 * lastX and lastY let step detect a position change and restart.
 */
final class ScriptState {
   int posX;
   int posY;
   int transform;
   byte flagBits;
   short imageId;
   byte frame;
   short clipX;
   short clipY;
   short width;
   short height;
   short offsetX;
   short offsetY;
   byte delay;
   byte counter;
   int lastX;
   int lastY;
   short codeStart;
   short codeOffset;
}
