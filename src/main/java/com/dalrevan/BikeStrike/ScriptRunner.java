package com.dalrevan.BikeStrike;

import com.peldavex.SpriteEngine;

/**
 * The bytecode is static, so every runner and every ScriptState share the one script last loaded.
 */
final class ScriptRunner {
   int ready = 1;
   SpriteEngine reader;
   static byte[] script;

   // Runs the action script of the state until it yields; false when no script exists for it.
   static boolean step(ScriptState state) {
      try {
         byte[] code = script;
         // A changed position restarts the state, keeping only the new position.
         if(state.animationSet != state.lastAnimationSet || state.pose != state.lastPose) {
            // The new position is saved because the reset below zeroes animationSet and pose along with
            // everything else.
            int savedX = state.animationSet;
            int savedY = state.pose;
            state.animationSet = 0;
            state.pose = 0;
            state.transform = 0;
            state.flagBits = 0;
            state.imageId = 0;
            state.frame = 0;
            state.width = 0;
            state.height = 0;
            state.offsetX = 0;
            state.offsetY = 0;
            state.delay = 0;
            state.counter = 0;
            state.clipX = 0;
            state.clipY = 0;
            state.lastAnimationSet = 0;
            state.lastPose = 0;
            state.codeStart = 0;
            state.codeOffset = 0;
            state.animationSet = savedX;
            state.pose = savedY;
         }

         state.lastAnimationSet = state.animationSet;
         state.lastPose = state.pose;
         // A codeStart of 0 means the entry is not resolved yet. It is looked up once after each
         // restart.
         if(state.codeStart == 0) {
            // The first short is the set count. The set table of shorts starts at byte 2. For example,
            // a count of 3 and a set entry of 10 give base 3*2+2+10 = 18, and codeStart is 18 plus
            // the pose entry. The short casts wrap past 32767.
            short base = (short)((SpriteEngine.readShort(code, 0) << 1) + 2 + SpriteEngine.readShort(code, (state.animationSet << 1) + 2));
            state.codeStart = (short)(base + SpriteEngine.readShort(code, (state.pose << 1) + base));
            // A zero pose entry means this position has no script, so the caller gets false.
            if(state.codeStart == 0) {
               state.codeOffset = 0;
               return false;
            }

            state.codeOffset = 0;
         }

         // While a delay is pending, each call only counts down and reports the script as present.
         if(state.counter > 0) {
            --state.counter;
            return true;
         }

         byte running = 1;
         while(running != 0) {
            // Every opcode skips one byte after itself, so its operands start at pc + 2.
            int pc = state.codeStart + state.codeOffset;
            switch(code[pc]) {
            case 3:
               state.imageId = SpriteEngine.readShort(code, pc + 2);
               state.width = (short)SpriteEngine.byteToInt(code[pc + 4]);
               state.height = (short)SpriteEngine.byteToInt(code[pc + 5]);
               state.codeOffset += 6;
               state.flagBits &= (byte)SpriteEngine.bitwiseNot(8);
               break;
            case 4:
               state.frame = code[pc + 2];
               state.codeOffset += 3;
               break;
            case 5:
               state.delay = code[pc + 2];
               // delay is kept so the yielding opcodes can reload the counter from it.
               state.counter = state.delay;
               state.codeOffset += 3;
               break;
            case 6:
               state.offsetX = SpriteEngine.readShort(code, pc + 2);
               state.offsetY = SpriteEngine.readShort(code, pc + 4);
               state.codeOffset += 6;
               break;
            case 11:
               // Operands are signed bytes, so this gives 872 to 1127. Opcode 12 gives 1872 to
               // 2127.
               state.imageId = (short)1000;
               state.imageId = (short)(state.imageId + code[pc + 2]);
               state.width = code[pc + 3];
               state.height = code[pc + 4];
               state.codeOffset += 5;
               break;
            case 12:
               state.imageId = (short)2000;
               state.imageId = (short)(state.imageId + code[pc + 2]);
               state.width = code[pc + 3];
               state.height = code[pc + 4];
               state.codeOffset += 5;
               break;
            case 20:
               state.transform = 0;
               state.codeOffset += 2;
               break;
            case 21:
               state.transform = 1;
               state.codeOffset += 2;
               break;
            case 22:
               state.transform = 262145;
               state.codeOffset += 2;
               break;
            case 30:
               state.flagBits &= (byte)SpriteEngine.bitwiseNot(2);
               state.codeOffset += 2;
               break;
            case 31:
               state.flagBits = 2;
               state.codeOffset += 2;
               break;
            case 32:
               state.imageId = SpriteEngine.readShort(code, pc + 2);
               state.clipX = SpriteEngine.readShort(code, pc + 4);
               state.clipY = SpriteEngine.readShort(code, pc + 6);
               state.width = SpriteEngine.readShort(code, pc + 8);
               state.height = SpriteEngine.readShort(code, pc + 10);
               state.codeOffset += 12;
               state.flagBits = 8;
               break;
            case 112:
               state.counter = state.delay;
               // A different pose makes lastPose stale, so the next call restarts the state and the
               // reload above is zeroed. Jumping to the same entry only rewinds to offset 0 with
               // the counter reloaded.
               state.pose = code[pc + 2];
               state.codeOffset = 0;
               state.flagBits |= 1;
               running = 0;
               break;
            case 113:
               // The offset never advances, so the loop keeps decrementing within this call until
               // the counter runs out. It then yields with the counter reloaded, and the script
               // holds here.
               --state.counter;
               if(state.counter <= 0) {
                  state.counter = state.delay;
                  state.flagBits |= 1;
                  running = 0;
               }
               break;
            case 119:
               state.counter = state.delay;
               state.codeOffset = 0;
               running = 0;
               break;
            case 127:
               // Unlike 119, this continues with the next opcode once the delay expires.
               state.counter = state.delay;
               state.codeOffset += 2;
               running = 0;
               break;
            default:
               // An unknown opcode rewinds and yields, so it cannot spin the loop.
               state.codeOffset = 0;
               running = 0;
               break;
            }
         }

         return true;
      } catch (Exception e) {
         return true;
      }
   }

   final void load(SpriteEngine engine) {
      this.reader = engine;
      script = null;
      script = this.reader.loadAsset("/act.bin");
      this.ready = 1;
   }
}
