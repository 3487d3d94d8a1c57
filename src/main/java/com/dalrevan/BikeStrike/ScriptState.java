package com.dalrevan.BikeStrike;

/**
 * lastX and lastY let step detect a position change and restart.
 */
final class ScriptState {
   int posX;
   int posY;
   int flagValue;
   byte flagBits;
   short paramA;
   byte paramB;
   short paramC;
   short paramD;
   short paramE;
   short paramF;
   short paramG;
   short paramH;
   byte delay;
   byte counter;
   int lastX;
   int lastY;
   short codeStart;
   short codeOffset;
}
