/*
 * Runs compiled script bytecode on a stack machine whose slots each have four parallel lanes (int,
 * long, float and object) that share one stack pointer. execute takes a QueuedTask, gets a monitor
 * from resolveTarget, runs the module's one-time "<init>" constructor, then calls interpret under
 * that monitor with the task in slot 0. interpret decodes one opcode per loop pass and keeps call
 * linkage inside the stack: the return ip sits in a slot's int lane and the caller's fp in its
 * long lane. A call into another module recurses into interpret. Every failure becomes a Frame
 * that execute logs; an unhandled one sets a static abort flag and shuts the Suite down, and
 * subclasses supply the monitor, the type tests and the native calls.
 */
package unnamed;

/**
 * 堆栈机的统一实现.
 */
public abstract class StackInterpreter {
  /**
   * Static, so one unhandled error stops every interpreter: nothing in this class resets it, and
   * once it is set canRun refuses all tasks.
   */
  private static boolean aborted;

  /**
   * When true, each interpreter step records sp before the opcode runs and afterwards nulls the
   * object lane of every slot the step popped.
   */
  public static boolean traceEnabled;

  /**
   * Supplies interpreters for constructor runs and gets the unloadPending call when the outermost
   * run ends.
   */
  public ModuleManager moduleManager;

  /**
   * The four lanes share one index: slot i is ints[i], longs[i], floats[i] and objects[i], and
   * each instruction's type picks the lane. All four arrays always have the same length, because
   * the frame opcodes grow them together and replace these fields together.
   */
  private int[] intStack;
  private long[] longStack;
  /**
   * Public, but a frame opcode can replace the array when it grows the stacks, so a reference held
   * across interpret may no longer be the live stack.
   */
  public float[] floatStack;
  private Object[] objectStack;

  /**
   * Counts nested execute runs across every interpreter because it is static; a constructor run
   * started from execute is nested too, and only the outermost run, on its way back to zero, calls
   * unloadPending.
   */
  private static int runDepth = 0;

  /** Message of the frame the finish opcode throws to end a microthread. */
  private static final String FINISHED = "microthread has finished";

  /**
   * Checked under the monitor in execute and before a constructor task is run, so a task whose
   * module or loader became null in the meantime is skipped.
   */
  public static boolean canRun(QueuedTask task) {
    // A task can run only when it, its module and the module's loader are non-null and no
    // fatal-path abort has happened.
    return !(task == null || task.module == null || task.module.loader == null || aborted);
  }

  /**
   * Every lane starts with 32 slots; _FRAME and _OBJECT grow them on demand and nothing here
   * shrinks them.
   */
  public StackInterpreter(ModuleManager moduleManager) {
    this.moduleManager = moduleManager;

    intStack = new int[32];
    longStack = new long[32];
    floatStack = new float[32];
    objectStack = new Object[32];
  }

  /**
   * Reads a slot's int lane as a truth value: any nonzero int counts as set, not only 1.
   */
  public final boolean isSet(int i) {
    return intStack[i] != 0;
  }

  /**
   * These accessors read and write one lane of one slot with no check against sp; an index past
   * the current length throws ArrayIndexOutOfBoundsException.
   */
  public final int getInt(int i) {
    return intStack[i];
  }

  public final long getLong(int i) {
    return longStack[i];
  }

  public final float getFloat(int i) {
    return floatStack[i];
  }

  public final Object getObject(int i) {
    return objectStack[i];
  }

  /**
   * Stores the canonical 1 or 0 that the comparison opcodes also produce.
   */
  public final void setBoolean(int i, boolean b) {
    intStack[i] = b ? 1 : 0;
  }

  public final void setInt(int i, int value) {
    intStack[i] = value;
  }

  public final void setLong(int i, long value) {
    longStack[i] = value;
  }

  public final void setObject(int i, Object value) {
    objectStack[i] = value;
  }

  /**
   * Retrieves an unsigned short from byte array.
   */
  private static int readUnsignedShort(final byte[] bytes, final int ip) {
    // Big-endian: the bytes 0x01 and 0x02 at ip give 258. Masking both bytes keeps the result in
    // 0..65535, which is how absolute jump targets and constant pool indexes are read.
    return ((bytes[ip] & 0xff) << 8) | (bytes[(ip + 1)] & 0xff);
  }

  /**
   * Retrieves a signed short from byte array.
   */
  private static short readShort(final byte[] bytes, final int ip) {
    // Same layout as readUnsignedShort but sign-extended through the high byte, so 0xFF,0xFE
    // gives -2.
    return (short) (((bytes[ip]) << 8) | (bytes[ip + 1] & 0xff));
  }

  /**
   * Automatic call of a constructor function for a block.
   */
  private void runConstructor(ScriptModule module) {
    // testAndSetInitialized marks the module on the first call, so "void <init>()" is looked up
    // and run at most once per module.
    if (module.testAndSetInitialized()) {
      return;
    }
    // If the lookup yields null, canRun rejects it and no constructor runs.
    QueuedTask task = module.findFunction("void <init>()");
    if (canRun(task)) {
      // A separate interpreter runs the constructor, so this interpreter's stacks and sp stay
      // untouched; that nested execute takes its own monitor and raises runDepth.
      StackInterpreter interp = moduleManager.obtainInterpreter();
      try {
        interp.execute(task);
      } finally {
        moduleManager.releaseInterpreter(interp);
      }
    }
  }

  /**
   * Executes given microthread.
   */
  public final void execute(final QueuedTask task) {
    // does the block exist?
    final ScriptModule module = task.module;
    // Only a null module is checked before locking; the remaining checks wait until the monitor is
    // held.
    if (module == null) {
      Logger.logInfo("Orphaned entry, skipping run");
      return;
    }

    // retrieve related object
    final Object lock;

    // A null target means the subclass declined the run: the task is dropped without a log entry
    // and runDepth is not touched.
    if ((lock = resolveTarget(module)) == null) {
      return;
    }

    // The constructor runs before the monitor on lock is taken, on the interpreter from
    // obtainInterpreter, which releaseInterpreter gets back even if the constructor throws.
    runConstructor(module);

    // aquire mutex
    synchronized (lock) {
      // is the entry point still valid?
      if (!canRun(task)) {
        // The recheck runs under the monitor and after the constructor, so a task whose module
        // lost its loader meanwhile, or any task after an abort, is skipped.
        return;
      }

      // setup current object
      objectStack[0] = task;

      // Slot 0 holding the task is the call slot. With argCount arguments in slots 1..argCount, a
      // frame header that names argCount arguments sets fp to 1, so the final return lands on slot
      // 0, which equals breakSP.
      try {
        // run it
        runDepth++;
        // The task's address is passed as the start ip and its argument count as the initial sp;
        // breakSP 0 means a return that lands on slot 0 ends this run.
        interpret(task.address, module.code, task.argCount, module, 0);

        // Decrementing inside the condition keeps the count balanced: a constructor run nested in
        // a run takes it from 1 to 2 and back to 1, and only the outer run, reaching 0, unloads.
        if (--runDepth == 0)
          moduleManager.unloadPending();
      } catch (Frame error) {
        // A failed run has returned too, so later runs can still reach depth 0 and unload.
        runDepth--;
        // The finish opcode ends the microthread normally, also from a called function, whose
        // frame keeps the message: nothing is logged or reported, and pending unloads run.
        if (error.getMessage() == FINISHED) {
          if (runDepth == 0)
            moduleManager.unloadPending();
          return;
        }
        // The thrown Frame is the outermost one; each cause link, set by the cross-module call
        // opcode, leads to the frame raised inside the called module.
        Frame current = error;

        // print stack trace
        StringBuffer sb = new StringBuffer();

        while (current != null) {
          sb.append(current.getMessage());
          sb.append('\n');
          sb.append("  at ").append(current.source).append('\n');
          // nativeNumber is the n that the native-call opcodes pass to newFrame; other frames pass
          // 0, and a call of native 0 also omits this line.
          if (current.nativeNumber > 0) {
            sb.append("  at native 0x").append(Integer.toHexString(current.nativeNumber)).append('\n');
          }
          // A line of 0 or less is left out; the ip is always printed.
          if (current.line > 0) {
            sb.append("  at line ").append(current.line).append('\n');
          }
          sb.append("  at ip ").append(current.ip).append('\n');

          // is there a parent?
          current = current.cause;
          if (current != null) {
            sb.append("Caused by:\n");
          }
        }

        // print Java exception if any
        Logger.logError(sb.toString(), error.rootCause);

        // Execution is halted and the suite shut down only when no error handler reports the
        // error handled; a handled error is logged and nothing else happens.
        if (!error.reportToListener()) {
          // prevent further execution
          aborted = true;

          // kill the thread
          final Suite suite = Suite.instance;
          // Suite.instance is a single static object, so an unhandled error in any task stops the
          // whole suite, not just this module.
          suite.state = 0;
          suite.getScreenManager().onFinish(suite);
          suite.getScheduler().onFinish(suite);

          suite.shutdown = true;
          suite.signal(true);
        }
      }
    }
  }

  /**
   * Nulls every object slot across the current array length; the int, long and float lanes keep
   * their values.
   */
  public void clearObjectStack() {
    Object[] objects;
    for (int i = (objects = objectStack).length - 1; i >= 0; --i) {
      objects[i] = null;
    }
  }

  /**
   * Clears from down to but not including to: with from 7 and to 4 it nulls slots 7, 6 and 5.
   */
  private void clearRange(int from, int to) {
    Object[] objects = objectStack;

    for (int i = from; i > to; --i) {
      objects[i] = null;
    }
  }

  /**
   * Interprets the bytecode.
   */
  public final int interpret(int ip, final byte[] code, int sp, ScriptModule module, final int breakSP) {
    // The lanes are cached in locals. Anything that can replace the fields, either the frame
    // opcodes here or a nested interpret, must be followed by a refresh of these locals, as
    // _FRAME, _OBJECT and _INVOKEI do. The return value is the number of results left at breakSP:
    // 0 for _RET, 1 for the typed returns, count for _RETI, and 0 when a cross-module target
    // cannot be resolved.
    int[] ints = intStack;
    long[] longs = longStack;
    float[] floats = floatStack;
    Object[] objects = objectStack;
    // fp stays 0 until the callee's first _FRAME or _OBJECT sets it; slot fp-1 is then the call
    // slot, holding the return ip in its int lane and the caller's fp in its long lane.
    int fp = 0;
    int n, temp, oldsp = 0;
    long ltemp;
    float ftemp;
    Object otemp;

    try {
      while (true) {
        // oldsp is refreshed here only while tracing; several opcodes also set it themselves.
        if (traceEnabled) {
          oldsp = sp;
        }

        // After this read ip points at the first operand byte, so handlers read operands at ip and
        // report the opcode's position as ip - 1.
        byte opcode = code[ip++];

        switch (opcode) {
          // Binary comparisons pop the right operand and write 1 or 0 into the int lane of the
          // left operand's slot; equal longs at sp-1 and sp give 0 here, with sp lowered by one.
          case -128:
            // _LNEQUAL
            sp--;
            ints[sp] = longs[sp] != longs[sp + 1] ? 1 : 0; // add equality to stack
            break;
          // With NaN on either side != is true, so this gives 1 while each ordered float
          // comparison below gives 0.
          case -127:
            // _FNEQUAL
            sp--;
            ints[sp] = floats[sp] != floats[sp + 1] ? 1 : 0; // add equality to stack
            break;
          // Objects compare by reference: two distinct String objects with the same text count as
          // not equal.
          case -126:
            // _ONEQUAL
            sp--;
            ints[sp] = objects[sp] != objects[sp + 1] ? 1 : 0; // add equality to stack
            break;
          case -125:
            // _ILT
            sp--;
            ints[sp] = ints[sp] < ints[sp + 1] ? 1 : 0;
            break;
          case -124:
            // _LLT
            sp--;
            ints[sp] = longs[sp] < longs[sp + 1] ? 1 : 0;
            break;
          case -123:
            // _FLT
            sp--;
            ints[sp] = floats[sp] < floats[sp + 1] ? 1 : 0;
            break;
          case -122:
            // _ILE
            sp--;
            ints[sp] = ints[sp] <= ints[sp + 1] ? 1 : 0;
            break;
          case -121:
            // _LLE
            sp--;
            ints[sp] = longs[sp] <= longs[sp + 1] ? 1 : 0;
            break;
          case -120:
            // _FLE
            sp--;
            ints[sp] = floats[sp] <= floats[sp + 1] ? 1 : 0;
            break;
          case -119:
            // _IGT
            sp--;
            ints[sp] = ints[sp] > ints[sp + 1] ? 1 : 0;
            break;
          case -118:
            // _LGT
            sp--;
            ints[sp] = longs[sp] > longs[sp + 1] ? 1 : 0;
            break;
          case -117:
            // _FGT
            sp--;
            ints[sp] = floats[sp] > floats[sp + 1] ? 1 : 0;
            break;
          case -116:
            // _IGE
            sp--;
            ints[sp] = ints[sp] >= ints[sp + 1] ? 1 : 0;
            break;
          case -115:
            // _LGE
            sp--;
            ints[sp] = longs[sp] >= longs[sp + 1] ? 1 : 0;
            break;
          case -114:
            // _FGE
            sp--;
            ints[sp] = floats[sp] >= floats[sp + 1] ? 1 : 0;
            break;
          // Unary tests keep sp and write into the int lane of the same slot, while the object
          // lane still holds the reference.
          case -113:
            // _ONULL
            ints[sp] = objects[sp] == null ? 1 : 0;
            break;
          case -112:
            // _ONNULL
            ints[sp] = objects[sp] == null ? 0 : 1;
            break;
          case -111:
            // _NOT
            ints[sp] = ints[sp] == 0 ? 1 : 0;
            break;
          // Compares the raw ints and then pops: 1 and 2 are unequal and give 1, and any two equal
          // values give 0.
          case -110:
            // _XOR
            if (ints[sp] != ints[sp - 1]) {
              ints[--sp] = 1;
            } else {
              ints[--sp] = 0;
            }
            break;
          // The offset is the signed byte at ip, added to ip itself, so it is relative to the
          // operand byte: at ip 40 an offset of -10 goes to 30.
          case -109:
            // _GOTO
            ip += code[ip];
            break;
          // Pops the condition; when the test fails, execution goes on two bytes past the opcode.
          case -108:
            // _IFTRUE
            if (ints[sp--] != 0) {
              ip += code[ip];
            } else {
              ip += 2;
            }
            break;
          case -107:
            // _IFFALSE
            if (ints[sp--] == 0) {
              ip += code[ip];
            } else {
              ip += 2;
            }
            break;
          // When the jump is taken, the tested value stays on the stack as the result; only the
          // fall-through path pops it.
          case -106:
            // _IFCMPTRUE
            if (ints[sp] != 0) {
              ip += code[ip];
            } else {
              sp--;
              ip += 2;
            }
            break;
          case -105:
            // _IFCMPFALSE
            if (ints[sp] == 0) {
              ip += code[ip];
            } else {
              sp--;
              ip += 2;
            }
            break;
          // The two-byte forms jump to an absolute unsigned address, up to 65535, instead of a
          // relative one.
          case -104:
            // _GOTO2
            ip = readUnsignedShort(code, ip);
            break;
          case -103:
            // _IFTRUE2
            if (ints[sp--] != 0) {
              ip = readUnsignedShort(code, ip);
            } else {
              ip += 2;
            }
            break;
          case -102:
            // _IFFALSE2
            if (ints[sp--] == 0) {
              ip = readUnsignedShort(code, ip);
            } else {
              ip += 2;
            }
            break;
          case -101:
            // _IFCMPTRUE2
            if (ints[sp] != 0) {
              ip = readUnsignedShort(code, ip);
            } else {
              sp--;
              ip += 2;
            }
            break;
          case -100:
            // _IFCMPFALSE2
            if (ints[sp] == 0) {
              ip = readUnsignedShort(code, ip);
            } else {
              sp--;
              ip += 2;
            }
            break;
          // Builds a new Slots from the next four operand bytes, read in order, and pushes it on
          // the object lane.
          case -99:
            // _SUITE_PUSH
            objects[++sp] = new Slots(code[ip++], code[ip++], code[ip++], code[ip++]);
            break;

          // The signed type id byte and the top object go to isInstance, and the result replaces
          // the slot's int lane.
          case -98:
            // _INSTANCEOF
            ints[sp] = this.isInstance(code[ip++], objects[sp]) ? 1 : 0;
            break;
          // The call slot lies code[ip+2] slots below sp. It gets the return address ip + 3, just
          // past the three operand bytes, and the caller's fp, then control jumps to the absolute
          // address in the first two bytes, where the callee's _FRAME derives its own fp from sp.
          case -97: // INVOKE NEW
            n = sp - code[ip + 2];
            ints[n] = ip + 3;
            longs[n] = fp;
            ip = readUnsignedShort(code, ip);
            break;
          // Native numbers 0 to 255 come from this opcode, 256 to 511 from _INVOKE_NATIVE2 and 512
          // to 767 from _INVOKE_NATIVE3; callNative returns how many slots to drop from sp.
          case -96:
            // _INVOKE_NATIVE
            n = code[ip] & 0xff;
            oldsp = sp;
            // ip advances only after a successful call, so on failure ip - 1 is still the opcode's
            // position, and newFrame gets it together with the native number.
            try {
              sp -= this.callNative(sp, ints, objects, longs, n, module);
              ip++;
            } catch (Exception e) {
              Frame error = module.newFrame(e.toString(), ip - 1, n);
              error.setRootCause(e);
              throw error; // pass it up to VM handler
            }
            break;
          case -95:
            // _INVOKE_NATIVE2
            n = 256 + (code[ip] & 0xff);
            oldsp = sp;
            try {
              sp -= this.callNative(sp, ints, objects, longs, n, module);
              ip++;
            } catch (Exception e) {
              Frame error = module.newFrame(e.toString(), ip - 1, n);
              error.setRootCause(e);
              throw error; // pass it up to VM handler
            }
            break;
          // Operands are the argument count, the local slot count and extra headroom. fp becomes
          // the first argument slot, sp moves past the locals, and the stacks grow when fewer than
          // headroom + 16 slots remain above sp.
          case -94:
            // _FRAME
            fp = sp - code[ip] + 1; // 返回值与参数的位置
            sp += code[ip + 1];
            n = code[ip + 2] + 16;
            // With length 32, sp 20 and headroom 0, n is 16 and 36 >= 32, so n becomes 32 and
            // capacity 64; capacity - n is the old length, so all 32 old slots are copied into
            // each new lane.
            if (sp + n >= ints.length) {
              int capacity = ints.length;
              n = Math.max(n, 32); // allocation step is 32 slots minimum
              capacity += n;

              int[] oi = new int[capacity];
              long[] ol = new long[capacity];
              float[] of = new float[capacity];
              Object[] oo = new Object[capacity];

              System.arraycopy(ints, 0, oi, 0, capacity - n);
              System.arraycopy(longs, 0, ol, 0, capacity - n);
              System.arraycopy(floats, 0, of, 0, capacity - n);
              System.arraycopy(objects, 0, oo, 0, capacity - n);

              // The locals and the fields are both replaced, so later instructions, and callers
              // after this function returns, see the same arrays.
              ints = oi;
              intStack = oi;

              longs = ol;
              longStack = ol;

              floats = of;
              floatStack = of;

              objects = oo;
              objectStack = oo;
            }
            ip += 3;
            // continue skips the popped-slot clearing at the end of the loop.
            continue;
          case -93:
            // _RET
            oldsp = sp;
            // The return slot is fp-1: its int lane holds the return ip and its long lane the
            // caller's fp, both written by the call opcode.
            sp = fp - 1;
            ip = ints[sp]; // 恢复pc值（下一条指令的地址）
            // Reaching breakSP ends this interpret call with no results; otherwise the caller's fp
            // is restored and the slot is popped, because a void return leaves nothing.
            if (sp == breakSP) {
              return 0;
            }
            fp = (int) longs[sp--];
            break;
          case -92:
            // _IRET
            oldsp = sp;
            // The result is read before sp moves and stored only after ip is read, because both
            // use the return slot's int lane; the result then sits in that slot, with sp pointing
            // at it.
            temp = ints[sp]; // 先得到当前的结果
            sp = fp - 1;
            ip = ints[sp]; // 恢复pc值（下一条指令的地址）
            ints[sp] = temp; // 将结果压入恢复后的栈中
            if (sp == breakSP) {
              return 1;
            }
            // The long lane was not overwritten, so the caller's fp can still be read after the
            // result is stored.
            fp = (int) longs[sp];
            break;
          case -91:
            // _LRET
            oldsp = sp;
            ltemp = longs[sp];
            sp = fp - 1;
            ip = ints[sp]; // 恢复pc值（下一条指令的地址）
            // Here fp is read before the long result is stored, because both use the return slot's
            // long lane.
            fp = (int) longs[sp];
            longs[sp] = ltemp;
            if (sp == breakSP) {
              return 1;
            }
            break;
          case -90:
            // _FRET
            oldsp = sp;
            ftemp = floats[sp];
            sp = fp - 1;
            ip = ints[sp]; // 恢复pc值（下一条指令的地址）
            floats[sp] = ftemp;
            if (sp == breakSP) {
              return 1;
            }
            fp = (int) longs[sp];
            break;
          case -89:
            // _ORET
            oldsp = sp;
            otemp = objects[sp];
            sp = fp - 1;
            ip = ints[sp]; // 恢复pc值（下一条指令的地址）
            objects[sp] = otemp;
            if (sp == breakSP) {
              return 1;
            }
            fp = (int) longs[sp];
            break;
          // Operands are a count byte, then one type tag per value: 0 int, 1 long, 2 float, 3
          // object. The values starting at sp-count+1 are copied down, starting at the return slot
          // fp-1.
          case -88: {
            // _RETI
            oldsp = sp;
            n = ip;
            byte count = code[n++];
            int src = sp - count + 1;
            int frame = fp - 1;
            // fp and ip are read from the return slot before the copy, because an int or long
            // result copied into that slot overwrites them.
            fp = (int) longs[frame];
            ip = ints[frame]; // 恢复pc值（下一条指令的地址）
            int dst = frame - 1;

            // copy each returned value by its type tag
            for (int left = count; left-- > 0; ) {
              switch (code[n++]) {
                case 0:
                  dst++;
                  ints[dst] = ints[src++];
                  break;
                case 1:
                  dst++;
                  longs[dst] = longs[src++];
                  break;
                case 2:
                  dst++;
                  floats[dst] = floats[src++];
                  break;
                case 3:
                  dst++;
                  objects[dst] = objects[src++];
                  break;
              }
            }

            // At breakSP the count itself is returned, and _INVOKEI then sets sp to breakSP - 1 +
            // count.
            if (frame == breakSP) {
              return count;
            }
            sp = dst;
            break;
          }
          // Pushes an absolute slot index, fp plus the signed offset, as an int rather than the
          // slot's value.
          case -87:
            // _LREF
            ints[++sp] = fp + code[ip++];
            break;
          // Stores the top value into the slot the operand counts down from sp, then pops: offset
          // 2 with sp 9 writes slot 7 and leaves sp at 8.
          case -86:
            // _IPLOADAT
            oldsp = sp;
            ints[sp - code[ip++]] = ints[sp];
            --sp;
            break;
          case -85:
            // _LPLOADAT
            oldsp = sp;
            longs[sp - code[ip++]] = longs[sp];
            --sp;
            break;
          case -84:
            // _FPLOADAT
            oldsp = sp;
            floats[sp - code[ip++]] = floats[sp];
            --sp;
            break;
          case -83:
            // _OPLOADAT
            oldsp = sp;
            objects[sp - code[ip++]] = objects[sp];
            --sp;
            break;
          // The function index is a signed 16-bit value, unlike the constant pool indexes, which
          // are unsigned.
          case -82:
            // _FUNC
            objects[++sp] = module.resolveFunction(readShort(code, ip));
            ip += 2;
            break;
          // A null string table, or an index at or past its end, pushes an empty string instead of
          // failing.
          case -81:
            // _GLOB
            String name;
            if (module.strings == null) {
              name = "";
            } else {
              temp = readShort(code, ip);
              if (module.strings.length > temp) {
                name = module.strings[temp];
              } else {
                name = "";
              }
            }
            objects[++sp] = name;
            ip += 2;
            break;

          // The argument count byte locates the call slot below sp, and its object lane must hold
          // the callee's QueuedTask. Its int and long lanes get the return ip, just past the
          // operand byte, and fp, as for a direct call.
          case -80: {
            // _INVOKEI
            temp = sp - code[ip++];
            ints[temp] = ip;
            longs[temp] = fp;
            QueuedTask task = (QueuedTask) objects[temp];

            // is it a direct call?
            if (module == task.module) {
              // minimal effort - just jump to the entry point
              ip = task.address;
              break;
            }

            ScriptModule target = task.module;
            try {
              // aquire thread
              if (target == null || this.resolveTarget(target) == null) {
                return 0;
              }

              // auto-invoke constructor if not yet run
              runConstructor(target);

              // execute microthread
              sp = temp - 1 + interpret(task.address, target.code, sp, target, temp);
            } catch (Frame e) {
              // an error in the callee's module gets a frame of this one
              Frame error = module.newFrame(e.getMessage(), ip - 1, 0);
              error.setCause(e);
              throw error;
            } finally {
              // resolveTarget is called again for this module on every way out of the call,
              // including return 0 and a thrown frame.
              this.resolveTarget(module);
            }

            // the callee may have grown the stacks
            ints = intStack;
            longs = longStack;
            floats = floatStack;
            objects = objectStack;
            break;
          }
          // These opcodes reach fields of the NodeChain that _OBJECT stored in the call slot fp-1:
          // the first operand byte picks a child, the second a field in that child's lane array,
          // and the value is pushed.
          case -79:
            // _IEXT
            ints[++sp] = ((NodeChain) objects[fp - 1]).children[code[ip++]].ints[code[ip++]];
            break;
          case -78:
            // _LEXT
            longs[++sp] = ((NodeChain) objects[fp - 1]).children[code[ip++]].longs[code[ip++]];
            break;
          case -77:
            // _FEXT
            floats[++sp] = ((NodeChain) objects[fp - 1]).children[code[ip++]].floats[code[ip++]];
            break;
          case -76:
            // _OEXT
            objects[++sp] = ((NodeChain) objects[fp - 1]).children[code[ip++]].objects[code[ip++]];
            break;
          // Stores the top value into the child's field without popping it.
          case -75:
            // _IEXTSET
            ((NodeChain) objects[fp - 1]).children[code[ip++]].ints[code[ip++]] = ints[sp];
            break;
          case -74:
            // _LEXTSET
            ((NodeChain) objects[fp - 1]).children[code[ip++]].longs[code[ip++]] = longs[sp];
            break;
          case -73:
            // _FEXTSET
            ((NodeChain) objects[fp - 1]).children[code[ip++]].floats[code[ip++]] = floats[sp];
            break;
          case -72:
            // _OEXTSET
            ((NodeChain) objects[fp - 1]).children[code[ip++]].objects[code[ip++]] = objects[sp];
            break;
          // The operand order differs here: the first byte is the increment kind, then the child,
          // then the field, and the new or old value, per kind, is pushed.
          case -71: {
            // _IEXTINC
            ints[++sp] = incrementInt(((NodeChain) objects[fp - 1]).children[code[ip + 1]].ints, code[ip + 2], code[ip]);
            ip += 3;
            break;
          }
          case -70: {
            // _LEXTINC
            longs[++sp] = incrementLong(((NodeChain) objects[fp - 1]).children[code[ip + 1]].longs, code[ip + 2], code[ip]);
            ip += 3;
            break;
          }
          case -69: {
            // _FEXTINC
            floats[++sp] = incrementFloat(((NodeChain) objects[fp - 1]).children[code[ip + 1]].floats, code[ip + 2], code[ip]);
            ip += 3;
            break;
          }

          // Applies the operation in the first byte to the child's field with the top value as
          // operand; the updated field replaces the top.
          case -68: {
            // _IEXTSELFOP
            ints[sp] = applyIntOp(code[ip], ((NodeChain) objects[fp - 1]).children[code[ip + 1]].ints, code[ip + 2], ints[sp]);
            ip += 3;
            break;
          }
          case -67: {
            // _LEXTSELFOP
            longs[sp] = applyLongOp(code[ip], ((NodeChain) objects[fp - 1]).children[code[ip + 1]].longs, code[ip + 2], longs[sp]);
            ip += 3;
            break;
          }
          case -66: {
            // _FEXTSELFOP
            floats[sp] = applyFloatOp(code[ip], ((NodeChain) objects[fp - 1]).children[code[ip + 1]].floats, code[ip + 2], floats[sp]);
            ip += 3;
            break;
          }
          // The same frame setup as _FRAME but with 8 slots of headroom; then the call slot's
          // object is wrapped in a new NodeChain. The seven operand bytes are the argument count,
          // locals, headroom and the field counts for the int, long, float and object arrays.
          case -65:
            // _OBJECT
            fp = sp - code[ip] + 1;
            sp += code[ip + 1];
            n = code[ip + 2] + 8;
            if (sp + n >= ints.length) {
              int capacity = ints.length;
              n = Math.max(n, 32); // allocation step is 32 slots minimum
              capacity += n;

              int[] oi = new int[capacity];
              long[] ol = new long[capacity];
              float[] of = new float[capacity];
              Object[] oo = new Object[capacity];

              System.arraycopy(ints, 0, oi, 0, capacity - n);
              System.arraycopy(longs, 0, ol, 0, capacity - n);
              System.arraycopy(floats, 0, of, 0, capacity - n);
              System.arraycopy(objects, 0, oo, 0, capacity - n);

              ints = oi;
              intStack = oi;

              longs = ol;
              longStack = ol;

              floats = of;
              floatStack = of;

              objects = oo;
              objectStack = oo;
            }

            // The node gets the module, the opcode's position, the argument count and the call
            // slot's previous object, and then replaces that object in slot fp-1, where the _EXT
            // opcodes look for it.
            NodeChain node = new NodeChain(module, ip - 1, code[ip], objects[fp - 1]);

            // A count of zero leaves that lane array unallocated here.
            if (code[ip + 3] > 0)
              node.ints = new int[code[ip + 3]];

            if (code[ip + 4] > 0)
              node.longs = new long[code[ip + 4]];

            if (code[ip + 5] > 0)
              node.floats = new float[code[ip + 5]];

            if (code[ip + 6] > 0)
              node.objects = new Object[code[ip + 6]];

            objects[fp - 1] = node;
            ip += 7; // skips the header and the field counts
            continue;


          // Pushes what makeEvent returns for child code[ip+3], given the unsigned 16-bit value at
          // ip and the byte at ip+2; the four operand bytes are then skipped.
          case -64:
            // _IEXTRIG
            objects[++sp] = ((NodeChain) objects[fp - 1]).children[code[ip + 3]].makeEvent(readUnsignedShort(code, ip), code[ip + 2]);
            ip += 4;
            break;
          case -63: {
            // _FINISH
            // create correct frame
            Frame error = module.newFrame(FINISHED, ip - 1, 0);
            // Thrown on purpose to end the microthread; execute ends the run without an error.
            throw error;
          }
          // Operands are the unsigned intConstants indexes of the low and high bounds, the default
          // address, then one two-byte address per value from low to high.
          case -62: {
            // _SWITCH
            oldsp = sp;
            temp = ints[sp--];
            n = module.intConstants[readUnsignedShort(code, ip)];
            int high = module.intConstants[readUnsignedShort(code, ip + 2)];
            if (n <= temp && temp <= high) {
              // temp - n << 1 parses as (temp - n) << 1: with low 5 and value 6, the target is
              // read at ip + 8, the second table entry.
              ip = readUnsignedShort(code, ip + 6 + (temp - n << 1));
            } else {
              // Values outside low..high, and every value when low > high, take the default
              // address at ip + 4.
              ip = readUnsignedShort(code, ip + 4);
            }
            break;
          }
          case -61:
            // _INVOKE_NATIVE3
            n = 512 + (code[ip] & 0xff);
            oldsp = sp;
            try {
              sp -= this.callNative(sp, ints, objects, longs, n, module);
              ip++;
            } catch (Exception e) {
              Frame error = module.newFrame(e.toString(), ip - 1, n);
              error.setRootCause(e);
              throw error;
            }
            break;
          // Pushes the chosen child of the call slot's NodeChain itself on the object lane.
          case -60:
            // push child node
            objects[++sp] = ((NodeChain) objects[fp - 1]).children[code[ip++]];
            break;
          case 0:
          case 27:
            // _NO_OP
            break;
          case 1:
            // _POP
            sp--;
            break;
          // Drops as many slots as the operand byte says; lanes are cleared only while tracing.
          case 2:
            sp -= code[ip++];
            break;
          // Swaps the top with the slot the operand counts down from sp; offset 0 leaves the stack
          // unchanged.
          case 3:
            // _IPTEMP
            n = sp - code[ip++];
            temp = ints[sp];
            ints[sp] = ints[n];
            ints[n] = temp;
            break;
          case 4:
            // _LPTEMP
            n = sp - code[ip++];
            ltemp = longs[sp];
            longs[sp] = longs[n];
            longs[n] = ltemp;
            break;
          case 5:
            // _FPTEMP
            n = sp - code[ip++];
            ftemp = floats[sp];
            floats[sp] = floats[n];
            floats[n] = ftemp;
            break;
          case 6:
            // _OPTEMP
            n = sp - code[ip++];
            otemp = objects[sp];
            objects[sp] = objects[n];
            objects[n] = otemp;
            break;
          // Copies the slot the operand counts down from sp onto a new top: offset 0 duplicates
          // the top, offset 1 the slot below it.
          case 7:
            ints[sp + 1] = ints[sp - code[ip++]];
            sp++;
            break;
          case 8:
            longs[sp + 1] = longs[sp - code[ip++]];
            sp++;
            break;
          case 9:
            floats[sp + 1] = floats[sp - code[ip++]];
            sp++;
            break;
          case 10:
            objects[sp + 1] = objects[sp - code[ip++]];
            sp++;
            break;
          case 11:
            // _ICONST_M1
            ints[++sp] = -1;
            break;
          case 12:
            // _ICONST_0
            ints[++sp] = 0;
            break;
          case 13:
            // _ICONST_1
            ints[++sp] = 1;
            break;
          case 14:
            // _ICONST_2
            ints[++sp] = 2;
            break;
          // Pool indexes are unsigned 16-bit, so entries 0 to 65535 can be addressed.
          case 15:
            // _ICONSTI
            ints[++sp] = module.intConstants[this.readUnsignedShort(code, ip)];
            ip += 2;
            break;
          case 16:
            // _LCONST_0
            longs[++sp] = 0L;
            break;
          case 17:
            // _LCONST_1
            longs[++sp] = 1L;
            break;
          case 18:
            // _LCONSTI
            longs[++sp] = module.longConstants[this.readUnsignedShort(code, ip)];
            ip += 2;
            break;
          case 19:
            // _H_CONST_0
            floats[++sp] = 0f;
            break;
          case 20:
            // _H_CONST_1
            floats[++sp] = 1f;
            break;
          case 21:
            // _FCONSTI
            floats[++sp] = module.floatConstants[this.readUnsignedShort(code, ip)];
            ip += 2;
            break;
          case 22:
            // _ONULLC
            objects[++sp] = null;
            break;
          case 23:
            // _OEMPTYSTR
            objects[++sp] = "";
            break;
          case 24:
            // _OCONSTI
            objects[++sp] = module.stringConstants[this.readUnsignedShort(code, ip)];
            ip += 2;
            break;
          // The byte is sign-extended, so this pushes -128 to 127, while _ISIPUSH covers -32768 to
          // 32767.
          case 25:
            // _IBIPUSH
            ints[++sp] = code[ip++];
            break;
          case 26:
            // _ISIPUSH
            ints[++sp] = this.readShort(code, ip);
            ip += 2;
            break;
          /* end local constants */

          /* boolean conversions */
          case 28:
            // boolean to long
            longs[sp] = ints[sp] != 0 ? 1L : 0L;
            break;
          case 29:
            // boolean to float
            floats[sp] = ints[sp] != 0 ? 1.0F : 0F;
            break;
          // Normalizes a truth value in place: 5 becomes 1 and 0 stays 0, the form that setBoolean
          // and the comparisons also use.
          case 30: // "canonical representation of a Boolean is the Integer number 1"
            if (ints[sp] != 0) {
              ints[sp] = 1;
            }
            break;
          /* end boolean conversions */

          /* number primitive conversions */
          case 31:
            // _ITOL
            longs[sp] = ints[sp];
            break;
          case 32:
            // _ITOF
            floats[sp] = ints[sp];
            break;
          // _LTOI is a truth test, nonzero giving 1, while _LTOI2 is the numeric cast: a long of
          // 2^32 gives 1 here but 0 from _LTOI2.
          case 33:
            // _LTOI
            ints[sp] = longs[sp] != 0L ? 1 : 0;
            break;
          case 34:
            // _LTOI2
            ints[sp] = (int) longs[sp];
            break;
          case 35:
            // _LTOF
            floats[sp] = longs[sp];
            break;
          // _FTOI also tests truth: 2.7 gives 1, and NaN, being != 0, gives 1 too, while _FTOI2
          // truncates 2.7 to 2 and turns NaN into 0.
          case 36:
            // _FTOI
            ints[sp] = floats[sp] != 0 ? 1 : 0;
            break;
          case 37:
            // _FTOI2
            ints[sp] = (int) floats[sp];
            break;
          // The cast truncates toward zero and clamps floats out of range to Long.MIN_VALUE or
          // Long.MAX_VALUE.
          case 38:
            // _FTOL
            longs[sp] = (long) floats[sp];
            break;
          /* end number primitive conversions */

          /* type conversions */
          case 39:
            // _FTOO
            objects[sp] = String.valueOf(floats[sp]);
            break;
          // Any nonzero int becomes "true"; _OTOI gives 1 back only for that exact string.
          case 40:
            // _ITOO
            objects[sp] = ints[sp] != 0 ? "true" : "false";
            break;
          case 41:
            // _ITOO2
            objects[sp] = String.valueOf(ints[sp]);
            break;
          case 42:
            // _LTOO
            objects[sp] = String.valueOf(longs[sp]);
            break;
          // A null object becomes the text "null" rather than staying null.
          case 43:
            // _OTOO
            Object obj;
            if ((obj = objects[sp]) != null) {
              objects[sp] = obj.toString();
            } else {
              objects[sp] = "null";
            }
            break;
          // Only an object equal to the String "true" gives 1; "TRUE", "1" or an object that is
          // not a String give 0.
          case 44:
            // _OTOI
            ints[sp] = "true".equals(objects[sp]) ? 1 : 0;
            break;
          // A null object gives 0 without calling the parser; otherwise the object's toString text
          // is parsed.
          case 45:
            // _OTOI2
            if ((obj = objects[sp]) != null) {
              ints[sp] = MiscUtils.parseIntOrZero(obj.toString());
            } else {
              ints[sp] = 0;
            }
            break;
          // Text that does not parse, such as "12a", and null both give 0L; parsed values keep the
          // full 64-bit range.
          case 46:
            // _OTOL
            try {
              if ((obj = objects[sp]) != null) {
                longs[sp] = Long.parseLong(obj.toString());
              } else {
                longs[sp] = 0L;
              }
            } catch (NumberFormatException e1) {
              longs[sp] = 0L;
            }
            break;
          case 47:
            // _OTOF
            try {
              if ((obj = objects[sp]) != null) {
                floats[sp] = Float.parseFloat(obj.toString());
              } else {
                floats[sp] = 0f;
              }
            } catch (NumberFormatException e1) {
              floats[sp] = 0f;
            }
            break;
          // The int is narrowed to a 16-bit char, so 65 and 65601 both become "A".
          case 48:
            // _CTOO
            objects[sp] = String.valueOf((char) ints[sp]);
            break;
          // The reverse of _CTOO: the code of the first character, or 0 for null or empty text.
          case 49:
            // _CTOO2
            if ((obj = objects[sp]) != null) {
              String s2;
              if ((s2 = obj.toString()).length() > 0) {
                ints[sp] = s2.charAt(0);
              } else {
                ints[sp] = 0;
              }
            } else {
              ints[sp] = 0;
            }
            break;
          /* end type conversions */

          /* arithmetics */
          /* ======================================================== */
          case 50:
            // _IPLUS
            sp--;
            // Binary arithmetic pops the right operand and updates the left one in place; int and
            // long results wrap, so Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
            ints[sp] += ints[sp + 1];
            break;
          case 51:
            // _LPLUS
            sp--;
            longs[sp] += longs[sp + 1];
            break;
          case 52:
            // _FPLUS
            sp--;
            floats[sp] += floats[sp + 1];
            break;
          case 53:
            // _IMINUS
            sp--;
            ints[sp] -= ints[sp + 1];
            break;
          case 54:
            // _LMINUS
            sp--;
            longs[sp] -= longs[sp + 1];
            break;
          case 55:
            // _FMINUS
            sp--;
            floats[sp] -= floats[sp + 1];
            break;
          case 56:
            // _IMUL
            sp--;
            ints[sp] *= ints[sp + 1];
            break;
          case 57:
            // _LMUL
            sp--;
            longs[sp] *= longs[sp + 1];
            break;
          case 58:
            // _FMUL
            sp--;
            floats[sp] *= floats[sp + 1];
            break;
          case 59:
            // _IDIV
            sp--;
            // An int or long divide or remainder by zero throws ArithmeticException, which the
            // outer catch wraps as a Frame.
            ints[sp] /= ints[sp + 1];
            break;
          case 60:
            // _LDIV
            sp--;
            longs[sp] /= longs[sp + 1];
            break;
          case 61:
            // _FDIV
            sp--;
            // Float division by zero throws nothing: 1/0 gives Infinity and 0/0 NaN.
            floats[sp] /= floats[sp + 1];
            break;
          case 62:
            // _IREM
            sp--;
            // The remainder takes the dividend's sign: -7 % 3 gives -1.
            ints[sp] %= ints[sp + 1];
            break;
          case 63:
            // _LREM
            sp--;
            longs[sp] %= longs[sp + 1];
            break;
          case 64:
            // _FREM
            sp--;
            floats[sp] %= floats[sp + 1];
            break;
          case 65:
            // _INEG
            ints[sp] = -ints[sp];
            break;
          case 66:
            // _LNEG
            longs[sp] = -longs[sp];
            break;
          case 67:
            // _FNEG
            floats[sp] = -floats[sp];
            break;
          /* ======================================================== */
          /* end arithmetics */

          case 68:
            // _IOR
            sp--;
            ints[sp] |= ints[sp + 1];
            break;
          case 69:
            // _LOR
            sp--;
            longs[sp] |= longs[sp + 1];
            break;
          case 70:
            // _IAND
            sp--;
            ints[sp] &= ints[sp + 1];
            break;
          case 71:
            // _LAND
            sp--;
            longs[sp] &= longs[sp + 1];
            break;
          case 72:
            // _IXOR
            sp--;
            ints[sp] ^= ints[sp + 1];
            break;
          case 73:
            // _LXOR
            sp--;
            longs[sp] ^= longs[sp + 1];
            break;
          case 74:
            // _ISFT
            sp--;
            // Java uses only the low five bits of an int shift count, so 1 << 33 gives 2; long
            // shifts use six bits.
            ints[sp] <<= ints[sp + 1];
            break;
          case 75:
            // _LSFT
            sp--;
            longs[sp] <<= (int) longs[sp + 1];
            break;
          case 76:
            // _ISFTR
            sp--;
            // >> is arithmetic and keeps the sign: -8 >> 1 gives -4.
            ints[sp] >>= ints[sp + 1];
            break;
          case 77:
            // _LSFTR
            sp--;
            longs[sp] >>= (int) longs[sp + 1];
            break;
          case 78:
            // _INOT
            ints[sp] ^= -1;
            break;
          case 79:
            // _LNOT
            longs[sp] ^= -1;
            break;
          case 80:
            // _FCAT
            sp--;
            // String.valueOf and string concatenation both turn null into "null", so a null
            // operand does not throw here.
            objects[sp] = String.valueOf(objects[sp]) + objects[sp + 1];
            break;
          case 81:
            // _IINC
            ints[++sp] = incrementInt(ints, fp + code[ip + 1], code[ip]);
            ip += 2;
            break;
          case 82:
            // _LINC
            longs[++sp] = incrementLong(longs, fp + code[ip + 1], code[ip]);
            ip += 2;
            break;
          case 83:
            // _FINC
            floats[++sp] = incrementFloat(floats, fp + code[ip + 1], code[ip]);
            ip += 2;
            break;
          case 84:
            // _IINC_STATICS
            ints[++sp] = incrementInt(module.intStatics, code[ip + 1], code[ip]);
            ip += 2;
            break;
          case 85:
            // _LINC_STATICS
            longs[++sp] = incrementLong(module.longStatics, code[ip + 1], code[ip]);
            ip += 2;
            break;
          case 86:
            // _FINC_STATICS
            floats[++sp] = incrementFloat(module.floatStatics, code[ip + 1], code[ip]);
            ip += 2;
            break;
          case 87:
            // _IINC_SUITESTACK
            ints[sp] = incrementInt(((Slots) objects[sp]).ints, code[ip + 1], code[ip]);
            ip += 2;
            break;
          case 88:
            // _LINC_SUITESTACK
            longs[sp] = incrementLong(((Slots) objects[sp]).longs, code[ip + 1], code[ip]);
            ip += 2;
            break;
          case 89:
            // _FINC_SUITESTACK
            floats[sp] = incrementFloat(((Slots) objects[sp]).floats, code[ip + 1], code[ip]);
            ip += 2;
            break;
          case 90:
            // _IOP_LOCALS
            ints[sp] = applyIntOp(code[ip], ints, fp + code[ip + 1], ints[sp]);
            ip += 2;
            break;
          case 91:
            // _LOP_LOCALS
            longs[sp] = applyLongOp(code[ip], longs, fp + code[ip + 1], longs[sp]);
            ip += 2;
            break;
          case 92:
            // _FOP_LOCALS
            floats[sp] = applyFloatOp(code[ip], floats, fp + code[ip + 1], floats[sp]);
            ip += 2;
            break;
          case 93:
            // _IOP_STATICS
            ints[sp] = applyIntOp(code[ip], module.intStatics, code[ip + 1], ints[sp]);
            ip += 2;
            break;
          case 94:
            // _LOP_STATICS
            longs[sp] = applyLongOp(code[ip], module.longStatics, code[ip + 1], longs[sp]);
            ip += 2;
            break;
          case 95:
            // _FOP_STATICS
            floats[sp] = applyFloatOp(code[ip], module.floatStatics, code[ip + 1], floats[sp]);
            ip += 2;
            break;
          case 96:
            // _IOP_SUITESTACK
            sp--;
            // The operand is popped first, so sp points at the Slots below it, and the updated
            // field is written into that slot's lane.
            ints[sp] = applyIntOp(code[ip], ((Slots) objects[sp]).ints, code[ip + 1], ints[sp + 1]);
            ip += 2;
            break;
          case 97:
            // _LOP_SUITESTACK
            sp--;
            longs[sp] = applyLongOp(code[ip], ((Slots) objects[sp]).longs, code[ip + 1], longs[sp + 1]);
            ip += 2;
            break;
          case 98:
            // _FOP_SUITESTACK
            sp--;
            floats[sp] = applyFloatOp(code[ip], ((Slots) objects[sp]).floats, code[ip + 1], floats[sp + 1]);
            ip += 2;
            break;
          case 99:
            // Loads local fp plus the signed offset onto a new top; the next four cases store the
            // top into a local without popping.
            ints[++sp] = ints[fp + code[ip++]];
            break;
          case 100:
            longs[++sp] = longs[fp + code[ip++]];
            break;
          case 101:
            floats[++sp] = floats[fp + code[ip++]];
            break;
          case 102:
            objects[++sp] = objects[fp + code[ip++]];
            break;
          case 103:
            ints[fp + code[ip++]] = ints[sp];
            break;
          case 104:
            longs[fp + code[ip++]] = longs[sp];
            break;
          case 105:
            floats[fp + code[ip++]] = floats[sp];
            break;
          case 106:
            objects[fp + code[ip++]] = objects[sp];
            break;
          case 107:
            // The static index is a signed operand byte, so only indexes 0 to 127 are reachable
            // with these opcodes.
            ints[++sp] = module.intStatics[code[ip++]];
            break;
          case 108:
            longs[++sp] = module.longStatics[code[ip++]];
            break;
          case 109:
            floats[++sp] = module.floatStatics[code[ip++]];
            break;
          case 110:
            objects[++sp] = module.objectStatics[code[ip++]];
            break;
          case 111:
            module.intStatics[code[ip++]] = ints[sp];
            break;
          case 112:
            module.longStatics[code[ip++]] = longs[sp];
            break;
          case 113:
            module.floatStatics[code[ip++]] = floats[sp];
            break;
          case 114:
            module.objectStatics[code[ip++]] = objects[sp];
            break;
          case 115:
            // Replaces a Slots object on top with one of its fields, read into the same slot's
            // matching lane.
            ints[sp] = ((Slots) objects[sp]).ints[code[ip++]];
            break;
          case 116:
            longs[sp] = ((Slots) objects[sp]).longs[code[ip++]];
            break;
          case 117:
            floats[sp] = ((Slots) objects[sp]).floats[code[ip++]];
            break;
          case 118:
            objects[sp] = ((Slots) objects[sp]).objects[code[ip++]];
            break;
          case 119:
            // _IO_SUITESTACK
            oldsp = sp;
            // Writes the top value into a field of the Slots one slot down, then pops and leaves
            // the value in the slot that held the Slots, so the assignment still yields its value.
            temp = ints[sp];
            ((Slots) objects[sp - 1]).ints[code[ip++]] = temp;
            --sp;
            ints[sp] = temp;
            break;
          case 120:
            // _LO_SUITESTACK
            oldsp = sp;
            ltemp = longs[sp];
            ((Slots) objects[sp - 1]).longs[code[ip++]] = ltemp;
            --sp;
            longs[sp] = ltemp;
            break;
          case 121:
            // _FO_SUITESTACK
            oldsp = sp;
            ftemp = floats[sp];
            ((Slots) objects[sp - 1]).floats[code[ip++]] = ftemp;
            --sp;
            floats[sp] = ftemp;
            break;
          case 122:
            // _OO_SUITESTACK
            oldsp = sp;
            otemp = objects[sp];
            ((Slots) objects[sp - 1]).objects[code[ip++]] = otemp;
            --sp;
            objects[sp] = otemp;
            break;
          case 123:
            // _ICMPEQUAL
            sp--;
            ints[sp] = ints[sp] == ints[sp + 1] ? 1 : 0;
            break;
          case 124:
            // _LCMPEQUAL
            sp--;
            ints[sp] = longs[sp] == longs[sp + 1] ? 1 : 0;
            break;
          case 125:
            // _FCMPEQUAL
            sp--;
            ints[sp] = floats[sp] == floats[sp + 1] ? 1 : 0;
            break;
          case 126:
            // _OCMPEQUAL
            sp--;
            // Reference equality, as with _ONEQUAL.
            ints[sp] = objects[sp] == objects[sp + 1] ? 1 : 0;
            break;
          case 127:
            // _ICMPNEQUAL
            sp--;
            ints[sp] = ints[sp] != ints[sp + 1] ? 1 : 0;
            break;

          // An unknown opcode throws Error, which the Throwable catch below turns into a Frame;
          // the message's ip already points past the opcode.
          default: {
            // undefined instruction
            throw new Error("Invalid byte code #" + code[ip - 1] + " at " + ip);
          }
        } // end switch

        // clear popped stack
        if (traceEnabled && oldsp > sp) {
          // Runs only while tracing and after a step lowered sp: oldsp 7 and sp 4 null objects 7,
          // 6 and 5.
          clearRange(oldsp, sp);
        }
      } // end while
    } catch (OutOfMemoryError e) {
      // inform VM about OOM
      Frame error = module.newFrame(e.toString(), ip - 1, 0);
      // The OutOfMemoryError is kept as the root cause, so execute logs it with the frame.
      error.setRootCause(e);
      throw error; // pass it up to VM handler
    } catch (Frame e) {
      // already a frame of this module: pass it up to VM handler as it is
      throw e;
    } catch (Throwable e) {
      // inform VM about arbitary exception
      Frame error = module.newFrame(e.toString(), ip - 1, 0);
      // Anything else becomes a Frame at ip - 1, including ArithmeticException from integer
      // division by zero, ClassCastException or NullPointerException from a lane holding something
      // else, and ArrayIndexOutOfBoundsException past the stacks.
      error.setRootCause(e);
      throw error; // pass it up to VM handler
    }
  }

  /**
   * Kinds 0 and 2 return the new value, 1 and 3 the old one: with 5 stored, kind 1 returns 5 and
   * leaves 6. Any other kind returns the stored value unchanged.
   */
  private static int incrementInt(int[] values, int index, byte operation) {
    switch (operation) {
      case 0x0:
        return ++values[index]; // ++Local
      case 0x1:
        return values[index]++; // Local++
      case 0x2:
        return --values[index]; // --Local
      case 0x3:
        return values[index]--; // Local--
    }
    return values[index];
  }

  private static long incrementLong(long[] values, int index, byte operation) {
    switch (operation) {
      case 0x0:
        return ++values[index]; // ++Local
      case 0x1:
        return values[index]++; // Local++
      case 0x2:
        return --values[index]; // --Local
      case 0x3:
        return values[index]--; // Local--
    }
    return values[index];
  }

  /**
   * The same kinds as incrementInt; the post forms add or subtract 1f and return the value read
   * before the change.
   */
  private static float incrementFloat(float[] values, int index, byte operation) {
    float val;
    switch (operation) {
      case 0x0:
        return ++values[index]; // ++Local
      case 0x1:
        val = values[index];
        values[index] = val + 1f; // Local++
        return val;
      case 0x2:
        return --values[index]; // --Local
      case 0x3:
        val = values[index];
        values[index] = val - 1f; // Local--
        return val;
    }
    return values[index];
  }

  /**
   * The kind byte picks one compound assignment, and the updated value is returned; an unknown
   * kind returns the stored value unchanged. Integer / and % by zero throw ArithmeticException,
   * which reaches interpret's catch.
   */
  private static int applyIntOp(byte operation, int[] values, int index, int operand) {
    switch (operation) {
      case 0x2b:
        return values[index] += operand; // Local+=Operand
      case 0x2d:
        return values[index] -= operand; // Local-=Operand
      case 0x2a:
        return values[index] *= operand; // Local*=Operand
      case 0x2f:
        return values[index] /= operand; // Local/=Operand
      case 0x25:
        return values[index] %= operand; // Local%=Operand
      case 0x3e:
        return values[index] >>= operand; // Local>>=Operand
      case 0x3c:
        return values[index] <<= operand; // Local<<=Operand
      case 0x7c:
        return values[index] |= operand; // Local|=Operand
      case 0x26:
        return values[index] &= operand; // Local&=Operand
      case 0x5e:
        return values[index] ^= operand; // Local^=Operand
    }
    return values[index];
  }

  /**
   * Shift counts are cast to int, and Java then uses only their low six bits, so a shift by 65
   * acts as a shift by 1.
   */
  private static long applyLongOp(byte operation, long[] values, int index, long operand) {
    switch (operation) {
      case 0x2b:
        return values[index] += operand; // Local+=Operand
      case 0x2d:
        return values[index] -= operand; // Local-=Operand
      case 0x2a:
        return values[index] *= operand; // Local*=Operand
      case 0x2f:
        return values[index] /= operand; // Local/=Operand
      case 0x25:
        return values[index] %= operand; // Local%=Operand
      case 0x3e:
        return values[index] >>= (int) operand; // Local>>=Operand
      case 0x3c:
        return values[index] <<= (int) operand; // Local<<=Operand
      case 0x7c:
        return values[index] |= operand; // Local|=Operand
      case 0x26:
        return values[index] &= operand; // Local&=Operand
      case 0x5e:
        return values[index] ^= operand; // Local^=Operand
    }
    return values[index];
  }

  /**
   * Floats have only the five arithmetic kinds; shift and bit kinds fall through and return the
   * stored value unchanged.
   */
  private static float applyFloatOp(byte operation, float[] values, int index, float operand) {
    switch (operation) {
      case 0x2b:
        return values[index] += operand; // Local+=Operand
      case 0x2d:
        return values[index] -= operand; // Local-=Operand
      case 0x2a:
        return values[index] *= operand; // Local*=Operand
      case 0x2f:
        return values[index] /= operand; // Local/=Operand
      case 0x25:
        return values[index] %= operand; // Local%=Operand
    }
    return values[index];
  }

  // ---- following methods need to be implemented by derived classes

  /**
   * Returns an object that is synchronized on before running a microtask. If this function returns null, the task
   * will not be run.
   */
  protected abstract Object resolveTarget(ScriptModule target);

  /**
   * Returns true iff the object is an instance of the type indicated by type ID.
   */
  protected abstract boolean isInstance(int typeID, Object obj);

  /**
   * Calls a native method.
   */
  protected abstract int callNative(int sp, int[] ints, Object[] objects, long[] longs, int number, ScriptModule module);
}
