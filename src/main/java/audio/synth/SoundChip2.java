/*
 * Six-unit synthesizer built on ChannelBase. writeRegister decodes an address into unit periods,
 * feedback, algorithm, routing and key-on, plus SSG, timer and lfoControl writes; writeControl
 * keeps a separate set of start, stop, limit and rate registers. The constructor fills static
 * tables once, init resets state, startPlayback derives baseStep and rateScale from clock and
 * rate, and fillBuffer adds each unit's output, optionally modulated through a phase-driven table,
 * into a buffer of two ints per frame. Rate writes through writeControl give rateScale 0 until
 * startPlayback has set baseStep.
 */
package audio.synth;

public class SoundChip2 extends ChannelBase {
   /**
    * Both 256-entry tables are indexed by phase >> 15 & 255; entry 0 of this one is -1 until the
    * constructor fills them, which marks them as unbuilt.
    */
   private static int[] AMPLITUDE_TABLE = new int[256];
   private static int[] INDEX_TABLE = new int[256];
   // Attenuation curve: 65536 * 2^(-i / 8) - 1 for i in [-32, 128).
   static final int[] volumeTable = new int[160];
   private static boolean tablesReady;
   /**
    * Written by register 34: bit 3 turns the phase step on, and bits 0–2 pick its stepTable entry.
    */
   private int lfoControl;
   /**
    * Advanced by phaseStep once per frame on the modulated path; bits 15–22 select the table
    * entries.
    */
   private int phase;
   private int phaseStep;
   private int stopAddress;
   private int sweepTimer;
   private int rateScale;
   private int baseStep;
   private int envStep;
   private int envLevel;
   private byte clockDivider;
   private boolean running;
   /**
    * Register 41; bit 7 lets units 3–5 into the mix.
    */
   int flags;
   /**
    * Filters the bits setBits may raise; reset to -29, which blocks bits 2–4, and replaced through
    * control register 16.
    */
   int flagMask;
   int offset;
   int extraA;
   int extraB;
   int limitAddress;
   int scale;
   int outScale;
   int extraC;
   boolean keyOn;
   byte ctrl;
   int tickCounter;
   /**
    * Per-unit routing 0–3 from bits 6–7 of registers 180–182 and 436–438, used as an index into
    * tableRefs.
    */
   private byte[] unitMode = new byte[6];
   private int[] unitPeriod = new int[6];
   /**
    * High bytes waiting for their low byte: slots 0–5 for the units, 6–8 for extraPeriod.
    */
   private int[] regLatch = new int[9];
   private int[] extraPeriod = new int[3];
   private byte[] regBytes = new byte[8];
   final Envelope2[] units = new Envelope2[6];
   /**
    * Four one-element accumulators: slot 2 feeds the first int of a frame, slot 1 the second, slot
    * 3 both and slot 0 neither.
    */
   private final int[][] tableRefs;
   private final int[][] tableRefsCur;
   byte[] buffer;
   private int currentAddress;
   private int startAddress;
   private int pcmRate;
   int tickCount;
   private byte ctrl2;

   static {
      AMPLITUDE_TABLE[0] = -1;
      tablesReady = false;
   }

   public SoundChip2() {
      this.tableRefs = new int[4][1];
      this.tableRefsCur = new int[6][];

      for(int i = 0; i < 6; ++i) {
         this.units[i] = new Envelope2();
      }

      this.buffer = null;
      this.currentAddress = 0;
      this.startAddress = 0;
      this.pcmRate = 256;
      this.tickCount = 0;
      this.ctrl2 = 0;
      if (!tablesReady) {
         for(int i = -32; i < 128; ++i) {
            // Example: i = 8 gives 32767, i = 0 gives 65535 and i = -32 gives 1048575.
            volumeTable[i + 32] = (int)(65536.0 * Math.pow(2.0, i * -16 / 128.0)) - 1;
         }

         tablesReady = true;
      }

      // Triangle shape: falls from 255 to 1, then rises from 0 to 254, low two bits cleared.
      if (AMPLITUDE_TABLE[0] == -1) {
         for(int i = 0; i < 256; ++i) {
            INDEX_TABLE[i] = i;
            // Example: i = 1 gives 253, stored as 252; i = 129 gives 2, stored as 0.
            int value = i < 128 ? 255 - i * 2 : (i - 128) * 2;
            AMPLITUDE_TABLE[i] = value & -4;
         }
      }

      for(int i = 0; i < 6; ++i) {
         this.units[i].setModulator(this.modulator);
         this.units[i].setToneType(ToneType.typeN);
      }

   }

   private int mixSample(int sample) {
      // The clamped sample is scaled by gain / 16384: a clamped 1000 with gain 8192 gives 500.
      return SynthTables.clamp(sample, 32767, -32768) * this.gain >> 14;
   }

   @Override
   void resetState() {
      super.resetState();

      int i;
      // Each zero goes through writeRegister, so it is decoded like a live write, updating unit
      // periods, feedback and routing as well.
      for(i = 32; i < 40; ++i) {
         this.writeRegister(i, 0);
      }

      for(i = 48; i < 192; ++i) {
         this.writeRegister(i, 0);
      }

      for(i = 304; i < 448; ++i) {
         this.writeRegister(i, 0);
      }

      for(i = 256; i < 272; ++i) {
         this.writeRegister(i, 0);
      }

      for(i = 16; i < 32; ++i) {
         this.writeRegister(i, 0);
      }

      for(i = 0; i < 6; ++i) {
         // Set after the register loops, whose writes to 180–182 and 436–438 leave every mode at
         // 0; mode 3 routes each unit to both ints of a frame.
         this.unitMode[i] = 3;
         this.units[i].reset();
      }

      this.flagMask = -29;
      this.offset = 0;
      this.currentAddress = 0;
      this.envLevel = 127;
      this.envStep = 0;
      this.phase = 0;
      this.keyOn = false;
      this.sweepTimer = 0;
      // Set directly to 256 rather than derived from baseStep as in startPlayback and control
      // registers 9–10.
      this.rateScale = 256;
      this.statusFlags = 0;
   }

   @Override
   protected final void setBits(int bits) {
      // Flags are added only when none of the requested bits is already set, and the flag mask
      // filters them.
      if ((this.statusFlags & bits) == 0) {
         // Example: with flagMask -29, statusFlags 0 and bits 5, only bit 0 is added.
         this.statusFlags |= this.flagMask & bits;
      }

   }

   public boolean startPlayback(int clock, int rate, boolean keepState) {
      // ChannelBase gets half the given clock; baseStep below uses clockRate as setClock leaves
      // it.
      super.setClock(clock / 2, rate);
      // Example: a clockRate of 3,600,000 at rate 50,000 gives 8192. With pcmRate 256,
      // rateScale is then 256 * 8192 >> 16 = 32.
      this.baseStep = (int)(8192.0 * (this.clockRate / 72.0) / rate);
      this.rateScale = this.pcmRate * this.baseStep >> 16;
      this.updateRates();
      // The modulator step is non-zero only while LFO bit 3 is set. Bits 0–2 pick the step.
      this.phaseStep = (this.lfoControl & 8) != 0 ? stepTable[this.lfoControl & 7] : 0;
      return true;
   }

   @Override
   protected final void clearBits(int bits) {
      this.statusFlags &= ~bits;
   }

   public final void fillBuffer(int[] out, int frames) {
      // Nothing is written unless gain is positive and some unit's even activity bit is set; out
      // is not cleared here, and samples are passed to SynthTables.accumulate.
      if (this.gain > 0) {
         // With bits 6–7 of controlFlags clear, specialChannel takes one period; otherwise its
         // four operators get separate ones from extraPeriod and unit 2's period.
         if ((this.controlFlags & 192) == 0) {
            this.specialChannel.setFrequency(this.unitPeriod[this.specialIndex]);
         } else {
            this.specialChannel.operators[0].setFrequency(this.extraPeriod[1]);
            this.specialChannel.operators[1].setFrequency(this.extraPeriod[2]);
            this.specialChannel.operators[2].setFrequency(this.extraPeriod[0]);
            this.specialChannel.operators[3].setFrequency(this.unitPeriod[2]);
         }

         // Unit n's activity bits are shifted left by 2n, so 1365 (0x555) picks bits 0, 2, …, 10
         // and 2730 (0xAAA) bits 1, 3, …, 11. Bit 2n decides whether unit n is heard, and any odd
         // bit selects the modulated path for all units.
         int mask = (this.units[2].activityBits() << 2 | this.units[1].activityBits()) << 2 | this.units[0].activityBits();
         if ((this.flags & 128) != 0) {
            mask |= (this.units[3].activityBits() | (this.units[4].activityBits() | this.units[5].activityBits() << 2) << 2) << 6;
         }

         if ((this.lfoControl & 8) == 0) {
            // With lfoControl bit 3 clear the odd bits are dropped, so this call takes the plain
            // output path.
            mask &= 1365;
         }

         if ((mask & 1365) != 0) {
            int[][] refs = this.tableRefs;
            int[][] cur = this.tableRefsCur;
            cur[0] = refs[this.unitMode[0]];
            cur[1] = refs[this.unitMode[1]];
            cur[2] = refs[this.unitMode[2]];
            cur[3] = refs[this.unitMode[3]];
            cur[4] = refs[this.unitMode[4]];
            cur[5] = refs[this.unitMode[5]];
            // Two ints per frame; writes reach indices 0 to 2 * frames - 1.
            int count = frames * 2;

            for(int idx = 0; idx < count; idx += 2) {
               int[] ref1 = refs[1];
               int[] ref2 = refs[2];
               // Slots 1–3 are cleared each frame; unit 0 assigns rather than adds because it
               // writes first after the clear. Slot 0 is never cleared, and it is never mixed.
               refs[3][0] = 0;
               ref2[0] = 0;
               ref1[0] = 0;
               if ((mask & 2730) != 0) {
                  // Both tables take the same phase byte; phase advances only on this path.
                  this.modulator.setPhase(INDEX_TABLE[this.phase >> 15 & 255]);
                  this.modulator.setAmplitude(AMPLITUDE_TABLE[this.phase >> 15 & 255]);
                  this.phase += this.phaseStep;
                  if ((mask & 1) != 0) {
                     cur[0][0] = this.units[0].outputWithLfo();
                  }

                  if ((mask & 4) != 0) {
                     cur[1][0] += this.units[1].outputWithLfo();
                  }

                  if ((mask & 16) != 0) {
                     cur[2][0] += this.units[2].outputWithLfo();
                  }

                  if ((mask & 64) != 0) {
                     cur[3][0] += this.units[3].outputWithLfo();
                  }

                  if ((mask & 256) != 0) {
                     cur[4][0] += this.units[4].outputWithLfo();
                  }

                  if ((mask & 1024) != 0) {
                     cur[5][0] += this.units[5].outputWithLfo();
                  }
               } else {
                  if ((mask & 1) != 0) {
                     cur[0][0] = this.units[0].output();
                  }

                  if ((mask & 4) != 0) {
                     cur[1][0] += this.units[1].output();
                  }

                  if ((mask & 16) != 0) {
                     cur[2][0] += this.units[2].output();
                  }

                  if ((mask & 64) != 0) {
                     cur[3][0] += this.units[3].output();
                  }

                  if ((mask & 256) != 0) {
                     cur[4][0] += this.units[4].output();
                  }

                  if ((mask & 1024) != 0) {
                     cur[5][0] += this.units[5].output();
                  }
               }

               // Slot 3 goes to both ints: a unit in mode 3 is heard in each, mode 2 only in the
               // first and mode 1 only in the second.
               SynthTables.accumulate(out, idx + 0, this.mixSample(refs[2][0] + refs[3][0]));
               SynthTables.accumulate(out, idx + 1, this.mixSample(refs[1][0] + refs[3][0]));
            }

         }
      }
   }

   public void writeRegister(int reg, int value) {
      int ch = reg & 3;
      switch(reg) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
         // Registers 0–15 go to the SSG, narrowed to a byte.
         this.ssg.writeRegister(reg, (byte)value);
         break;
      case 34:
         // The phase restarts only when bit 3 flips, so rewriting the same enable state keeps it
         // running.
         int changed = this.lfoControl ^ value;
         this.lfoControl = value;
         if ((changed & 8) != 0) {
            this.phase = 0;
         }

         this.phaseStep = (this.lfoControl & 8) != 0 ? stepTable[this.lfoControl & 7] : 0;
         break;
      case 36:
      case 37:
         this.setTimerA(reg, value);
         break;
      case 38:
         this.setTimerB(value);
         break;
      case 39:
         this.setTimerControl(value);
         break;
      case 40:
         // Low two bits pick unit 0–2 (3 is ignored), bit 2 adds 3, and bits 4 up go to
         // keyOnOperators: 0xF5 passes 0xF to unit 4.
         if ((value & 3) < 3) {
            int unit = (value & 3) + ((value & 4) != 0 ? 3 : 0);
            this.units[unit].keyOnOperators(value >> 4);
         }
         break;
      case 41:
         this.flags = value;
         break;
      case 45:
      case 46:
      case 47:
         // Only the register number matters: 45, 46 and 47 give 0, 1 and 2.
         this.setPrescaler(reg - 45);
         break;
      case 160:
      case 161:
      case 162:
      case 416:
      case 417:
      case 418:
         ch = reg > 255 ? ch + 3 : ch;
         // The low byte completes a period with the high byte latched through 164–166 or 420–422,
         // so the high byte goes first: latch 0x22 then low 0x69 gives 0x2269.
         this.unitPeriod[ch] = this.regLatch[ch] * 256 + value;
         this.units[ch].setFrequency(this.unitPeriod[ch]);
         break;
      case 164:
      case 165:
      case 166:
      case 420:
      case 421:
      case 422:
         ch = reg > 255 ? ch + 3 : ch;
         // Only latched; the unit's frequency changes on the next low-byte write.
         this.regLatch[ch] = value;
         break;
      case 168:
      case 169:
      case 170:
         // Uses the latch from 172–174; register 168 fills extraPeriod[0], which fillBuffer gives
         // to operator 2.
         this.extraPeriod[ch] = this.regLatch[ch + 6] * 256 + value;
         break;
      case 172:
      case 173:
      case 174:
         ch += 6;
         this.regLatch[ch] = value;
         break;
      case 176:
      case 177:
      case 178:
      case 432:
      case 433:
      case 434:
         ch = reg > 255 ? ch + 3 : ch;
         // Bits 3–5 are feedback and bits 0–2 the algorithm.
         this.units[ch].setFeedback(value >> 3 & 7);
         this.units[ch].setAlgorithm(value & 7);
         break;
      case 180:
      case 181:
      case 182:
      case 436:
      case 437:
      case 438:
         ch = reg > 255 ? ch + 3 : ch;
         // Bits 6–7 choose the tableRefs slot used by fillBuffer; the whole value also goes to
         // setPanRegister.
         this.unitMode[ch] = (byte)(value >>> 6 & 3);
         this.units[ch].setPanRegister(value);
         break;
      default:
         // Other registers reach writeOperator unless their low two bits are 3; bit 8 selects
         // units 3–5.
         if (ch < 3) {
            int unit = (reg & 256) != 0 ? ch + 3 : ch;
            super.writeOperator(this.units[unit], reg, value);
         }
      }

   }

   public final void writeControl(int reg, int value) {
      switch(reg) {
      case 0:
         // Bit 7 starts only while keyOn is false, rewinding currentAddress and the envelope
         // values; a repeated start changes nothing.
         if ((value & 128) != 0 && !this.keyOn) {
            this.keyOn = true;
            this.currentAddress = this.startAddress;
            this.envStep = 0;
            this.envLevel = 127;
            this.sweepTimer = 0;
         }

         // Checked after the start, so 0x81 rewinds and then leaves keyOn false.
         if ((value & 1) != 0) {
            this.keyOn = false;
         }

         this.ctrl = (byte)value;
         break;
      case 1:
         this.ctrl2 = (byte)value;
         this.clockDivider = (this.ctrl2 & 2) != 0 ? (byte)1 : (byte)4;
         break;
      case 2:
      case 3:
         this.regBytes[reg - 2 + 0] = (byte)value;
         // Shifted left 6, so one address step is 64 in startAddress.
         this.startAddress = ((this.regBytes[1] & 255) * 256 + (this.regBytes[0] & 255)) << 6;
         // Example: 0x12 at register 3 and 0x34 at register 2 give 0x1234 << 6 = 298240, and
         // currentAddress moves there at once.
         this.currentAddress = this.startAddress;
         break;
      case 4:
      case 5:
         this.regBytes[reg - 4 + 2] = (byte)value;
         // The + 1 before the shift makes the stored value the first address past that block:
         // bytes 0x0000 give 64.
         this.stopAddress = ((this.regBytes[3] & 255) * 256 + (this.regBytes[2] & 255) + 1) << 6;
         break;
      case 8:
         if ((this.ctrl & 96) == 96) {
         }
         break;
      case 9:
      case 10:
         this.regBytes[reg - 9 + 4] = (byte)value;
         this.pcmRate = (this.regBytes[5] & 255) * 256 + (this.regBytes[4] & 255);
         // Values below 256, including 0, are raised to 256, and rateScale follows at once.
         this.pcmRate = Math.max(256, this.pcmRate);
         this.rateScale = this.pcmRate * this.baseStep >> 16;
         break;
      case 11:
         this.scale = value;
         // outScale is recomputed only here, from the tickCount at the time of the write.
         this.outScale = this.tickCount * this.scale >> 12;
         break;
      case 12:
      case 13:
         this.regBytes[reg - 12 + 6] = (byte)value;
         this.limitAddress = ((this.regBytes[7] & 255) * 256 + (this.regBytes[6] & 255) + 1) << 6;
         break;
      case 16:
         // Bit 7 clears every status flag and leaves flagMask alone; otherwise bits 0–4 name the
         // flags to block, so 0x03 stops setBits raising bits 0 and 1 and allows bits 2–4 again.
         if ((value & 128) != 0) {
            this.statusFlags = 0;
         } else {
            this.flagMask = ~(value & 31);
         }
         break;
      default:
         break;
      }

   }

   public final int getState() {
      // Only status bits 0 and 1 are reported.
      return this.statusFlags & 3;
   }

   public final boolean init() {
      // Rates first, then register defaults, timers and status; afterwards every unit is marked
      // inactive, since 1 << i & 0 is false for each i.
      this.updateRates();
      this.resetState();
      this.resetTimers();
      this.resetStatus();

      for(int i = 0; i < 6; ++i) {
         this.units[i].setActive(((1 << i & 0) != 0 ? 1 : 0) != 0);
      }

      this.ssg.reset(0);
      this.running = false;
      this.tickCounter = 0;
      return true;
   }
}
