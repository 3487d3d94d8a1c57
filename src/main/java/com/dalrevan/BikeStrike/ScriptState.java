package com.dalrevan.BikeStrike;

/**
 * lastAnimationSet and lastPose let step detect a pose change and restart.
 */
final class ScriptState {
   int animationSet;
   int pose;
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
   int lastAnimationSet;
   int lastPose;
   short codeStart;
   short codeOffset;
}
