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
   static boolean step(ScriptState opcodes) {
      try {
         byte[] code = script;
         // A changed position restarts the state, keeping only the new position.
         if(opcodes.posX != opcodes.lastX || opcodes.posY != opcodes.lastY) {
            // The new position is saved because the reset below zeroes posX and posY along with
            // everything else.
            int savedX = opcodes.posX;
            int savedY = opcodes.posY;
            opcodes.posX = 0;
            opcodes.posY = 0;
            opcodes.flagValue = 0;
            opcodes.flagBits = 0;
            opcodes.paramA = 0;
            opcodes.paramB = 0;
            opcodes.paramE = 0;
            opcodes.paramF = 0;
            opcodes.paramG = 0;
            opcodes.paramH = 0;
            opcodes.delay = 0;
            opcodes.counter = 0;
            opcodes.paramC = 0;
            opcodes.paramD = 0;
            opcodes.lastX = 0;
            opcodes.lastY = 0;
            opcodes.codeStart = 0;
            opcodes.codeOffset = 0;
            opcodes.posX = savedX;
            opcodes.posY = savedY;
         }

         opcodes.lastX = opcodes.posX;
         opcodes.lastY = opcodes.posY;
         // A codeStart of 0 means the entry is not resolved yet. It is looked up once after each
         // restart.
         if(opcodes.codeStart == 0) {
            // The first short is the X count. The X table of shorts starts at byte 2. For example,
            // a count of 3 and an X entry of 10 give base 3*2+2+10 = 18, and codeStart is 18 plus
            // the posY entry. The short casts wrap past 32767.
            short base = (short)((SpriteEngine.readShort(code, 0) << 1) + 2 + SpriteEngine.readShort(code, (opcodes.posX << 1) + 2));
            opcodes.codeStart = (short)(base + SpriteEngine.readShort(code, (opcodes.posY << 1) + base));
            // A zero Y entry means this position has no script, so the caller gets false.
            if(opcodes.codeStart == 0) {
               opcodes.codeOffset = 0;
               return false;
            }

            opcodes.codeOffset = 0;
         }

         // While a delay is pending, each call only counts down and reports the script as present.
         if(opcodes.counter > 0) {
            --opcodes.counter;
            return true;
         }

         byte running = 1;
         while(running != 0) {
            // Every opcode skips one byte after itself, so its operands start at pc + 2.
            int pc = opcodes.codeStart + opcodes.codeOffset;
            switch(code[pc]) {
            case 3:
               opcodes.paramA = SpriteEngine.readShort(code, pc + 2);
               opcodes.paramE = (short)SpriteEngine.byteToInt(code[pc + 4]);
               opcodes.paramF = (short)SpriteEngine.byteToInt(code[pc + 5]);
               opcodes.codeOffset += 6;
               opcodes.flagBits &= (byte)SpriteEngine.bitwiseNot(8);
               break;
            case 4:
               opcodes.paramB = code[pc + 2];
               opcodes.codeOffset += 3;
               break;
            case 5:
               opcodes.delay = code[pc + 2];
               // delay is kept so the yielding opcodes can reload the counter from it.
               opcodes.counter = opcodes.delay;
               opcodes.codeOffset += 3;
               break;
            case 6:
               opcodes.paramG = SpriteEngine.readShort(code, pc + 2);
               opcodes.paramH = SpriteEngine.readShort(code, pc + 4);
               opcodes.codeOffset += 6;
               break;
            case 11:
               // Operands are signed bytes, so this gives 872 to 1127. Opcode 12 gives 1872 to
               // 2127.
               opcodes.paramA = (short)1000;
               opcodes.paramA = (short)(opcodes.paramA + code[pc + 2]);
               opcodes.paramE = code[pc + 3];
               opcodes.paramF = code[pc + 4];
               opcodes.codeOffset += 5;
               break;
            case 12:
               opcodes.paramA = (short)2000;
               opcodes.paramA = (short)(opcodes.paramA + code[pc + 2]);
               opcodes.paramE = code[pc + 3];
               opcodes.paramF = code[pc + 4];
               opcodes.codeOffset += 5;
               break;
            case 20:
               opcodes.flagValue = 0;
               opcodes.codeOffset += 2;
               break;
            case 21:
               opcodes.flagValue = 1;
               opcodes.codeOffset += 2;
               break;
            case 22:
               opcodes.flagValue = 262145;
               opcodes.codeOffset += 2;
               break;
            case 30:
               opcodes.flagBits &= (byte)SpriteEngine.bitwiseNot(2);
               opcodes.codeOffset += 2;
               break;
            case 31:
               opcodes.flagBits = 2;
               opcodes.codeOffset += 2;
               break;
            case 32:
               opcodes.paramA = SpriteEngine.readShort(code, pc + 2);
               opcodes.paramC = SpriteEngine.readShort(code, pc + 4);
               opcodes.paramD = SpriteEngine.readShort(code, pc + 6);
               opcodes.paramE = SpriteEngine.readShort(code, pc + 8);
               opcodes.paramF = SpriteEngine.readShort(code, pc + 10);
               opcodes.codeOffset += 12;
               opcodes.flagBits = 8;
               break;
            case 112:
               opcodes.counter = opcodes.delay;
               // A different posY makes lastY stale, so the next call restarts the state and the
               // reload above is zeroed. Jumping to the same entry only rewinds to offset 0 with
               // the counter reloaded.
               opcodes.posY = code[pc + 2];
               opcodes.codeOffset = 0;
               opcodes.flagBits |= 1;
               running = 0;
               break;
            case 113:
               // The offset never advances, so the loop keeps decrementing within this call until
               // the counter runs out. It then yields with the counter reloaded, and the script
               // holds here.
               --opcodes.counter;
               if(opcodes.counter <= 0) {
                  opcodes.counter = opcodes.delay;
                  opcodes.flagBits |= 1;
                  running = 0;
               }
               break;
            case 119:
               opcodes.counter = opcodes.delay;
               opcodes.codeOffset = 0;
               running = 0;
               break;
            case 127:
               // Unlike 119, this continues with the next opcode once the delay expires.
               opcodes.counter = opcodes.delay;
               opcodes.codeOffset += 2;
               running = 0;
               break;
            default:
               // An unknown opcode rewinds and yields, so it cannot spin the loop.
               opcodes.codeOffset = 0;
               running = 0;
               break;
            }
         }

         return true;
      } catch (Exception e) {
         return true;
      }
   }

   final void load(SpriteEngine txtPath) {
      this.reader = txtPath;
      script = null;
      script = this.reader.loadAsset("/act.bin");
      this.ready = 1;
   }
}
