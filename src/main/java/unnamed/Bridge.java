/*
 * Loads compiled script modules from a binary container, links each module to the modules it
 * imports, and runs their bytecode on a stack machine whose frames live in one int array. Script
 * values are plain ints: numbers, indexes into the globals or the current frame, or handles into a
 * static object heap that every instance shares. storeObject fills a small ring of temporary
 * slots, and newSlot, newArray and builtin 16 take permanent slots from a circular free list.
 * callBuiltin passes arguments from the stack to graphics, forms, packets, collections, sprites
 * and other game services, and pushes back the returned int or handle. The call order is load,
 * then linkModules, then invoke or invokeExport; a script can suspend through requestYield and
 * continue later through resume and invoke with function reference 3.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.tordetix.fit.iTimesMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class Bridge implements CommandListener {
	/**
	 * Byte length of each instruction, indexed by opcode; execute adds it to pc after the
	 * instruction runs. Opcodes 44 and 45 have size 0 because they advance pc themselves, and
	 * taken jumps, calls and returns skip this step through continue.
	 */
	public static final byte[] opcodeSizes;
	/**
	 * Net change to sp for each opcode, applied after the instruction body. Pushing ops write
	 * stack[sp + 1] and their +1 makes that the top; binary op 1 writes the sum into stack[sp - 1]
	 * and its -1 drops the right operand.
	 */
	public static final byte[] stackDeltas;
	/**
	 * Shared generator behind randomInRange; the static initializer seeds it from the clock.
	 */
	public static SeededRandom rng;
	public byte version;
	public String moduleName;
	public short flags;
	public short moduleId;
	/**
	 * Allocated in parseEtf only when flags is 0. Global opcodes always index this.globals of the
	 * instance that runs execute, so imported modules read and write the root module's globals.
	 */
	public int[] globals;
	/**
	 * One array holds the operand values and the call frames: arguments, zeroed locals, then four
	 * saved words per call.
	 */
	public int[] stack;
	/**
	 * Index of the top stack element; -1 means empty.
	 */
	public int sp;
	/**
	 * Stack index of the current frame's first argument; local-variable operands are added to it.
	 */
	public int frameBase;
	/**
	 * Position in modules of the module whose code is running; it selects funTable and code in
	 * execute.
	 */
	public int moduleIndex;
	/**
	 * Count of nested script calls; a return opcode at depth 0 ends execute instead of popping a
	 * frame.
	 */
	public int callDepth;
	public int pc;
	/**
	 * Function number within the current module; funOffset is always kept at funIndex * 3 so it
	 * points at that function's funTable entry.
	 */
	public int funIndex;
	/**
	 * Objects behind handles; a handle's low 16 bits index this array. Slots below heapSize form
	 * the temporary ring and the rest are handed out from the free list.
	 */
	public static Object[] heap;
	/**
	 * Free-list links as 16-bit slot numbers. heapNext[freeHead] is the list head, and the last
	 * free slot links back to freeHead, so the list is circular.
	 */
	public static short[] heapNext;
	/**
	 * Sentinel slot whose heapNext entry starts the free list; the list is empty when that entry
	 * points back to freeHead itself.
	 */
	public static int freeHead;
	/**
	 * Ring slot that storeObject writes next; it wraps to 0 after heapSize - 1.
	 */
	public static int nextSlot;
	/**
	 * Size of the temporary ring. The wrap in storeObject masks with heapSize - 1, so this must be
	 * a power of two.
	 */
	public static int heapSize;
	/**
	 * String constants of this module, reached through handles whose bit 31 is set.
	 */
	public String[] strings;
	public byte[] code;
	/**
	 * Three ints per function: name length shifted left 16 OR the local count, the start offset in
	 * code, and the end offset.
	 */
	public int[] funTable;
	/**
	 * Maps export name to a Short function index within this module; invokeExport looks names up
	 * here.
	 */
	public Hashtable exports;
	public String[] imports;
	/**
	 * This module at index 0 and the resolved imports from index 1 on; the module bits of a
	 * function reference index this array.
	 */
	public Bridge[] modules;
	/**
	 * Starts at 5 in the constructor and is adjusted from the export count in parseEtf.
	 */
	public int localCount;
	/**
	 * Set by builtin 8193. When execute runs with allowYield false, it snapshots the machine and
	 * returns before the next instruction.
	 */
	public boolean yieldRequested;
	/**
	 * Snapshot made by saveState when a script yields; resumeSaved takes it and clears this field.
	 */
	public int[] savedState;
	/**
	 * funIndex * 3, the offset of the current function's entry in funTable.
	 */
	public int funOffset;
	/**
	 * Set by resume; the next invoke with function reference 3 continues the saved script instead
	 * of starting a fresh call.
	 */
	public boolean resumePending;
	/**
	 * Guard set while invoke runs, so a nested invoke on the same instance returns at once;
	 * invokeExport clears it around its own nested call.
	 */
	public boolean running;
	/**
	 * Single monitor shared by every instance; it serializes invoke and all heap slot allocation
	 * and release.
	 */
	public static Object lock;
	public Scene host;
	/**
	 * Label of the last command fired on a form created by builtin 97; builtin 100 clears it and
	 * builtin 103 returns it.
	 */
	private String lastCommand;

	/**
	 * localCount starts at 5 here; parseEtf later adds the export count to it or replaces it.
	 */
	public Bridge(Scene host) {
		this.version = 0;
		this.localCount = 5;
		this.host = host;
		this.moduleName = host.scriptName;
	}

	/**
	 * Takes effect only in an execute call made with allowYield false; resumeSaved makes such
	 * calls, and invoke does too when no yield was pending at its start.
	 */
	public final void requestYield() {
		this.yieldRequested = true;
	}

	/**
	 * The last element of the snapshot is the saved top of stack, so value replaces what the
	 * script sees on top when it continues. The snapshot is not restored here; the next invoke
	 * with reference 3 does that.
	 */
	public final void resume(int value) {
		this.resumePending = true;
		if (this.savedState != null) {
			this.savedState[this.savedState.length - 1] = value;
		}
	}

	/**
	 * Layout: frameBase, moduleIndex, pc, funIndex, callDepth, then stack[0..sp]. With sp = 2 the
	 * array has 8 ints and the stack is copied to indexes 5 to 7. The pc stored is the next
	 * instruction, because execute checks for a yield before it dispatches.
	 */
	public final int[] saveState() {
		int[] state;
		(state = new int[this.sp + 6])[0] = this.frameBase;
		state[1] = this.moduleIndex;
		state[2] = this.pc;
		state[3] = this.funIndex;
		state[4] = this.callDepth;
		if (this.sp >= 0) {
			System.arraycopy(this.stack, 0, state, 5, this.sp + 1);
		}

		return state;
	}

	/**
	 * Reverses saveState: sp is recovered from the length (8 ints gives sp = 2), and funOffset is
	 * derived again because it is not stored. The current stack must be at least as long as the
	 * saved portion.
	 */
	public final void restoreState(int[] state) {
		this.frameBase = state[0];
		this.moduleIndex = state[1];
		this.pc = state[2];
		this.funIndex = state[3];
		this.callDepth = state[4];
		this.funOffset = this.funIndex * 3;
		this.sp = state.length - 6;
		if (this.sp >= 0) {
			System.arraycopy(state, 5, this.stack, 0, this.sp + 1);
		}

	}

	/**
	 * yieldRequested is cleared before execute, or the yield check would suspend again before the
	 * first instruction. savedState is cleared before the run, so a new yield during this run can
	 * store a fresh snapshot.
	 */
	public final void resumeSaved() {
		this.yieldRequested = false;
		if (this.savedState != null) {
			int[] state = this.savedState;
			this.savedState = null;
			this.restoreState(state);

			try {
				this.execute(false);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * The registers are reset so the first invoke starts from an empty stack. The heap block runs
	 * only on the first load by any instance, because heap is static and shared.
	 */
	public final void load(byte[] data) throws IOException {
		this.parseEtf(data);
		this.sp = -1;
		this.frameBase = -1;
		this.pc = 0;
		this.funIndex = 0;
		if (heap == null) {
			heapSize = 32;
			heap = new Object[128];
			heapNext = new short[128];

			// Links slots 31 to 127 in sequence, so slot 31 (freeHead) points to 32 and the free
			// slots are 32 to 127.
			for (int i = heapSize - 1; i < 127; ++i) {
				heapNext[i] = (short) (i + 1);
			}

			// Closes the circle: the last free slot points back to the sentinel, so allocSlot sees
			// an empty list once heapNext[31] points to 31.
			heapNext[127] = (short) (heapSize - 1);
			freeHead = heapSize - 1;
		}

	}

	/**
	 * Builds the list only once; import k lands at modules[k + 1], which matches the module bits
	 * that code in this module uses for imported functions.
	 */
	public final void linkModules() {
		if (this.modules == null) {
			this.modules = new Bridge[this.imports.length + 1];
			this.modules[0] = this;

			for (int i = 0; i < this.imports.length; ++i) {
				this.modules[i + 1] = ScreenLoader.findModule(this.imports[i]);
			}
		}

	}

	/**
	 * Reads a header and then tagged sections in a fixed order: strings (optional), code
	 * (required), and, when version is at least 1, exports and imports. Each section declares a
	 * byte length that is checked against what was read. Any mismatch throws IOException before
	 * any field of this instance except version and flags changes, because strings, funTable and
	 * code are assigned only at the end.
	 */
	public final void parseEtf(byte[] data) throws IOException {
		DataInputStream src;
		int magic;
		if ((magic = (src = new DataInputStream(
				new ByteArrayInputStream(data))).readInt()) != 1162300418) {
			throw new IOException("Invalid ETF file!");
		}
		// The magic word must match the constant above, so version is always that constant's low
		// byte.
		this.version = (byte) (magic & 255);
		this.flags = src.readShort();
		this.moduleId = src.readShort();
		// The four skipped bytes and the two strings and int read next are not kept.
		src.skip(4L);
		short globalCount = src.readShort();
		short stackSize = src.readShort();
		ByteUtils.readString(src);
		ByteUtils.readString(src);
		src.readInt();
		short tag;
		String[] str;
		// string table section
		if ((tag = src.readShort()) == 21332) {
			short strCount;
			// A string section must declare at least one string.
			if ((strCount = src.readShort()) <= 0) {
				throw new IOException("Invalid ETF file!");
			}

			str = new String[strCount];
			short bytesLeft = src.readShort();
			short stored = 0;
			while (bytesLeft > 0) {
				String s;
				// Each string costs a one-byte length prefix below 128 chars or a two-byte prefix
				// otherwise, plus two bytes per char. "abc" deducts 1 + 6 = 7 from the declared
				// byte total.
				if ((s = ByteUtils.readString(src)).length() < 128) {
					bytesLeft -= 1 + 2 * s.length();
				} else {
					bytesLeft -= 2 + 2 * s.length();
				}
				str[stored++] = s;
			}

			// The byte total must reach exactly 0, and exactly strCount strings must have been
			// read.
			if (bytesLeft != 0 || stored != str.length) {
				throw new IOException("Invalid ETF file!");
			}

			tag = src.readShort();
		} else {
			str = new String[0];
		}

		// code section
		if (tag == 17236) {
			short funCount;
			if ((funCount = src.readShort()) <= 0) {
				throw new IOException("Invalid ETF file!");
			}

			// Three table ints per function, filled in at pos, pos + 1 and pos + 2.
			int[] table = new int[funCount * 3];
			int remaining;
			// The buffer takes the whole section length, including names and per-function headers,
			// so it is longer than the code it ends up holding.
			byte[] bytecode = new byte[remaining = src.readInt()];
			int offset = 0;
			int pos = 0;

			// Per function: name-length byte, skipped name, 16-bit local count, 32-bit code
			// length, code bytes. Code is packed back to back, so lengths 10 and 20 give ranges 0
			// to 10 and 10 to 30.
			for (int f = 0; f < funCount; ++f) {
				int nameLen = src.readByte() & 255;
				--remaining;
				src.skip(nameLen);
				int left = remaining - nameLen;
				int locals = src.readShort() & '\uffff';
				left -= 2;
				int codeLen = src.readInt();
				left -= 4;
				// Only the name length survives from the name; execute reads just the low 16 bits
				// (the local count).
				table[pos] = nameLen << 16 | locals;
				table[pos + 1] = offset;
				src.read(bytecode, offset, codeLen);
				table[pos + 2] = offset + codeLen;
				offset += codeLen;
				remaining = left - codeLen;
				pos += 3;
			}

			// The section length must equal the exact sum of every function's header, name and
			// code bytes.
			if (remaining != 0) {
				throw new IOException("Invalid ETF file!");
			}

			if (this.version >= 1) {
				// export table section
				if (src.readShort() != 17218) {
					throw new IOException("Invalid ETF file!");
				}

				short exportCount;
				if ((exportCount = src.readShort()) < 0) {
					throw new IOException("Invalid ETF file!");
				}

				this.exports = new Hashtable();
				short bytesLeft = src.readShort();

				for (int e = 0; e < exportCount; ++e) {
					String exportName;
					short rest;
					// Same byte accounting as the string table, plus two bytes for the function
					// index that follows each name.
					if ((exportName = ByteUtils.readString(src)).length() < 128) {
						rest = (short) (bytesLeft - (1 + 2 * exportName.length()));
					} else {
						rest = (short) (bytesLeft - (2 + 2 * exportName.length()));
					}

					short index = src.readShort();
					bytesLeft = (short) (rest - 2);
					this.exports.put(exportName, new Short(index));
				}

				if (bytesLeft != 0) {
					throw new IOException("Invalid ETF file!");
				}

				// With flags 0, one extra per export is added to the initial 5; otherwise
				// localCount becomes the export count alone.
				if (this.flags == 0) {
					this.localCount += this.exports.size();
				} else {
					this.localCount = this.exports.size();
				}

				// import table section
				if (src.readShort() != 19522) {
					throw new IOException("Invalid ETF file!");
				}

				short importCount;
				if ((importCount = src.readShort()) < 0) {
					throw new IOException("Invalid ETF file!");
				}

				this.imports = new String[importCount];
				short importBytes = src.readShort();

				for (int k = 0; k < importCount; ++k) {
					this.imports[k] = ByteUtils.readString(src);
					if (this.imports[k].length() < 128) {
						importBytes -= 1 + 2 * this.imports[k].length();
					} else {
						importBytes -= 2 + 2 * this.imports[k].length();
					}
				}

				if (importBytes != 0) {
					throw new IOException("Invalid ETF file!");
				}
			}

			// Modules with nonzero flags get no globals or stack of their own; they run only
			// through a root instance's stack and globals.
			if (this.flags == 0) {
				this.globals = new int[globalCount & '\uffff'];
				this.stack = new int[stackSize & '\uffff'];
			}

			this.strings = str;
			this.funTable = table;
			this.code = bytecode;
			return;
		}

		throw new IOException("Invalid ETF file!");
	}

	/**
	 * Code and exports stay; after this the instance cannot run, because execute and deref need
	 * funTable, stack and strings.
	 */
	public final void unload() {
		this.globals = null;
		this.stack = null;
		this.strings = null;
		this.funTable = null;
	}

	/**
	 * Pops the slot after the sentinel. When the list is empty the heap grows by half: 128 slots
	 * become 192, and new slots 128 to 191 are linked and spliced in after the sentinel.
	 */
	private static int allocSlot() {
		int slot;
		synchronized (lock) {
			// grow the heap by half when the free list is exhausted
			if (heapNext[freeHead] == freeHead) {
				int extra = heap.length / 2;
				Object[] array = new Object[heap.length + extra];
				short[] next = new short[heap.length + extra];
				System.arraycopy(heap, 0, array, 0, heap.length);
				System.arraycopy(heapNext, 0, next, 0, heap.length);

				for (int i = heap.length; i < next.length; ++i) {
					next[i] = (short) (i + 1);
				}

				// The last new slot points where the sentinel pointed, which on an empty list is
				// the sentinel itself, so the circle closes again.
				next[next.length - 1] = heapNext[freeHead];
				next[freeHead] = (short) heap.length;
				heap = array;
				heapNext = next;
			}

			// Masked to read the 16-bit link as unsigned; unlinking makes the sentinel point past
			// the slot taken.
			slot = heapNext[freeHead] & '\uffff';
			heapNext[freeHead] = heapNext[slot];
		}
		return slot;
	}

	public final int newSlot() {
		return allocSlot();
	}

	/**
	 * Pushes a released slot onto the front of the free list, right after the sentinel.
	 */
	private static void freeSlot(int slot) {
		synchronized (lock) {
			// slots below heapSize are the temporary ring and are never freed
			if ((slot & '\uffff') < heapSize) {
				return;
			}

			// Dropping the reference lets the object be collected while the slot waits for reuse.
			heap[slot] = null;
			short next = heapNext[freeHead];
			heapNext[freeHead] = (short) slot;
			heapNext[slot] = next;
		}

	}

	public final void releaseSlot(int slot) {
		freeSlot(slot);
	}

	/**
	 * Bit 31 clear selects a global and bit 31 set selects a frame slot; the low 30 bits give the
	 * index. 0x80000002 reads stack[frameBase + 2] and 0x00000002 reads globals[2].
	 */
	public final int readVar(int id) {
		return (id & -2147483648) == 0 ? this.globals[id & 1073741823]
				: this.stack[this.frameBase + (id & 1073741823)];
	}

	public final void writeVar(int id, int value) {
		if ((id & -2147483648) == 0) {
			this.globals[id & 1073741823] = value;
		} else {
			this.stack[this.frameBase + (id & 1073741823)] = value;
		}

	}

	/**
	 * Primitive arrays are read directly, with the element type taken from handle bits 16 to 19.
	 * Object arrays are not read here: an element handle is built and deref reads the element
	 * later. Handle 0x40000025 with index 3 gives 0x60030025, keeping bit 30 and slot 0x25 and
	 * adding bit 29 and the index.
	 */
	public final int arrayLoad(int handle, int index) {
		if ((handle & 1073741824) != 0) {
			// object arrays yield an element handle instead of a value
			return handle & 1073807359 | index << 16
					| 536870912;
		} else {
			Object obj = heap[handle & '\uffff'];
			switch (handle >> 16 & 15) {
			case 0:
				return ((boolean[]) obj)[index] ? 1 : 0;
			case 1:
				return ((byte[]) obj)[index];
			case 2:
				return ((short[]) obj)[index];
			case 3:
				return ((int[]) obj)[index];
			default:
				return 0;
			}
		}
	}

	/**
	 * For object arrays the value is a handle and is dereferenced, so the array holds the object.
	 * Handles with a type code above 3 store nothing.
	 */
	public final void arrayStore(int handle, int index, int value) {
		Object obj = heap[handle & '\uffff'];
		if ((handle & 1073741824) != 0) {
			((Object[]) obj)[index] = this.deref(value);
		} else {
			switch (handle >> 16 & 15) {
			case 0:
				((boolean[]) obj)[index] = value != 0;
				break;
			case 1:
				((byte[]) obj)[index] = (byte) value;
				break;
			case 2:
				((short[]) obj)[index] = (short) value;
				break;
			case 3:
				((int[]) obj)[index] = value;
			}

		}
	}

	/**
	 * Handle 0 means null, so storeObject returns 0 for null. A string constant whose module is
	 * not found in modules, and other unmatched cases, also give null.
	 */
	public final Object deref(int handle) {
		if (handle == 0) {
			return null;
		} else {
			// high bit set: string constant, bits 16-30 pick the module
			if ((handle & -2147483648) != 0) {
				short module;
				// Module 0 means this instance's own string table. Any other value is matched
				// against each linked module's moduleId, not its list position: 0x80020007 finds
				// the module whose moduleId is 2 and returns its string 7.
				if ((module = (short) (handle >> 16 & '\u7fff')) == 0) {
					return this.strings[handle & '\uffff'];
				}

				for (int i = 1; i < this.modules.length; ++i) {
					if (module == this.modules[i].moduleId) {
						return this.modules[i].strings[handle & '\uffff'];
					}
				}
			} else {
				Object obj = heap[handle & '\uffff'];
				if ((handle & 1073741824) != 0) {
					Object[] array = (Object[]) obj;
					// With bit 29 set, bits 16 to 28 hold the element index, so only indexes up to
					// 8191 survive the round trip through arrayLoad.
					return (handle & 536870912) != 0 ? array[handle >> 16 & 8191]
							: array;
				}

				return obj;
			}

			return null;
		}
	}

	/**
	 * Takes a permanent slot, not a ring slot, so the array outlives later storeObject calls until
	 * releaseIfUnused frees it. Type 11 makes a real String[], which builtins that cast to
	 * String[] need; a plain Object[] would fail that cast.
	 */
	public final int newArray(byte typeCode, int size) {
		int slot = this.newSlot();
		switch (typeCode) {
		case 0:
			heap[slot] = new boolean[size];
			break;
		case 1:
			heap[slot] = new byte[size];
			break;
		case 2:
			heap[slot] = new short[size];
			break;
		case 3:
			heap[slot] = new int[size];
			break;
		case 11:
			heap[slot] = new String[size];
			break;
		default:
			heap[slot] = new Object[size];
		}

		// Types 0 to 3 carry the type in bits 16 to 19, as arrayLoad expects; slot 40 with type 2
		// gives 0x00020028. Every other type is marked as an object array with bit 30.
		return typeCode < 4 ? slot | typeCode << 16 : slot | 1073741824;
	}

	public final void releaseIfUnused(int value) {
		// The mask covers bits 31, 29 and 25; the slot is released only when all are clear (no
		// string constant or element handle), and freeSlot still ignores ring slots below heapSize.
		if ((value & -1577058304) == 0) {
			this.releaseSlot(value & '\uffff');
		}

	}

	/**
	 * Gives a handle to a temporary object in the ring of the first heapSize slots; the slot is
	 * overwritten after heapSize further calls, so a script must move an object it keeps with
	 * builtin 16. Returned handles carry the same type bits as newArray's.
	 */
	public static final int storeObject(Object obj) {
		synchronized (lock) {
			if (obj == null) {
				return 0;
			} else {
				// temporary objects rotate through the first heapSize slots
				heap[nextSlot] = obj;
				int slot = nextSlot;
				// With heapSize 32, slot 31 wraps to 0.
				nextSlot = nextSlot + 1 & heapSize - 1;
				if (obj instanceof boolean[]) {
					return slot;
				} else if (obj instanceof byte[]) {
					return slot | 65536;
				} else if (obj instanceof short[]) {
					return slot | 131072;
				} else if (obj instanceof int[]) {
					return slot | 196608;
				} else {
					// String[] and other reference arrays match Object[] and get bit 30; any
					// non-array object gets type code 4, which arrayLoad and arrayStore do not
					// treat as an array.
					return obj instanceof Object[] ? slot | 1073741824
							: slot | 262144;
				}
			}
		}
	}

	/**
	 * Binary search over count entries, each a key of keySize bytes followed by a 16-bit value,
	 * sorted by ascending key. Returns the value for a matching key, or -1 when none matches. Keys
	 * of 1 byte are read as signed bytes; keys of any size other than 1 or 2 are read as 4-byte
	 * ints.
	 */
	public final int searchTable(byte[] data, int offset, int count,
			int keySize, int key) {
		int low = 0;
		int high = count - 1;

		while (low <= high) {
			int mid = low + high >> 1;
			// Entry stride is keySize + 2, so with 2-byte keys entry 3 starts 12 bytes after
			// offset.
			int entry = offset + mid * (keySize + 2);
			int value;
			if (keySize == 1) {
				value = data[entry];
			} else if (keySize == 2) {
				value = ByteUtils.readShort(data, entry);
			} else {
				value = ByteUtils.readInt(data, entry);
			}

			if (value == key) {
				return ByteUtils.readShort(data, entry + keySize);
			}

			if (value < key) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}

		return -1;
	}

	/**
	 * Runs the current function from pc until a return at call depth 0, the end of the function's
	 * code, or a yield. Calls and returns switch table, bytecode and end in place, so nested
	 * script calls never recurse in Java.
	 */
	public final void execute(boolean allowYield) throws Exception {
		// Local copies of the running module's tables; every call and return reloads them so jumps
		// stay relative to the right function.
		int[] table = this.modules[this.moduleIndex].funTable;
		byte[] bytecode = this.modules[this.moduleIndex].code;
		int end = table[this.funOffset + 2];
		while (this.pc < end) {
			// The check comes before dispatch, so the snapshot's pc is the instruction that will
			// run on resume.
			if (!allowYield && this.yieldRequested) {
				this.savedState = this.saveState();
				return;
			}
			byte op;
			switch (op = bytecode[this.pc]) {
			// Binary ops combine stack[sp - 1] with the top and leave the result one below;
			// stackDeltas then drops the right operand. Division and remainder by zero throw
			// ArithmeticException, which ends execute and is caught by its caller.
			case 1:
				this.stack[this.sp - 1] = this.stack[this.sp - 1]
						+ this.stack[this.sp];
				break;
			case 2:
				this.stack[this.sp - 1] = this.stack[this.sp - 1]
						- this.stack[this.sp];
				break;
			case 3:
				this.stack[this.sp - 1] = this.stack[this.sp - 1]
						* this.stack[this.sp];
				break;
			case 4:
				this.stack[this.sp - 1] = this.stack[this.sp - 1]
						/ this.stack[this.sp];
				break;
			case 5:
				this.stack[this.sp - 1] = this.stack[this.sp - 1]
						% this.stack[this.sp];
				break;
			// Logical and/or on nonzero-means-true values, always producing 0 or 1.
			case 6:
				this.stack[this.sp - 1] = this.stack[this.sp - 1] != 0
						&& this.stack[this.sp] != 0 ? 1 : 0;
				break;
			case 7:
				this.stack[this.sp - 1] = this.stack[this.sp - 1] == 0
						&& this.stack[this.sp] == 0 ? 0 : 1;
				break;
			case 8:
				this.stack[this.sp - 1] = this.stack[this.sp - 1]
						& this.stack[this.sp];
				break;
			case 9:
				this.stack[this.sp - 1] = this.stack[this.sp - 1]
						| this.stack[this.sp];
				break;
			case 10:
				this.stack[this.sp - 1] = this.stack[this.sp - 1]
						<< this.stack[this.sp];
				break;
			// Arithmetic shift, so negative values keep their sign.
			case 11:
				this.stack[this.sp - 1] = this.stack[this.sp - 1]
						>> this.stack[this.sp];
				break;
			// Increments a global in place, using a 4-byte index operand; the stack does not
			// change.
			case 12:
				++this.globals[ByteUtils
						.readInt(bytecode, this.pc + 1)];
				break;
			// Pushes a global plus a signed byte constant without changing the global; 14
			// subtracts instead.
			case 13:
				this.stack[this.sp + 1] = this.globals[ByteUtils
						.readInt(bytecode, this.pc + 1)]
						+ bytecode[this.pc + 5];
				break;
			case 14:
				this.stack[this.sp + 1] = this.globals[ByteUtils
						.readInt(bytecode, this.pc + 1)]
						- bytecode[this.pc + 5];
				break;
			// Compares the two top values and leaves 1 or 0 in place of both.
			case 17:
				this.stack[this.sp - 1] = this.stack[this.sp - 1] == this.stack[this.sp] ? 1
						: 0;
				break;
			case 18:
				this.stack[this.sp - 1] = this.stack[this.sp - 1] > this.stack[this.sp] ? 1
						: 0;
				break;
			case 19:
				this.stack[this.sp - 1] = this.stack[this.sp - 1] < this.stack[this.sp] ? 1
						: 0;
				break;
			// Compares the top with a signed byte operand and replaces the top; 23 gives 1 when
			// the values differ.
			case 20:
				this.stack[this.sp] = this.stack[this.sp] == bytecode[this.pc + 1] ? 1
						: 0;
				break;
			case 21:
				this.stack[this.sp] = this.stack[this.sp] > bytecode[this.pc + 1] ? 1
						: 0;
				break;
			case 22:
				this.stack[this.sp] = this.stack[this.sp] < bytecode[this.pc + 1] ? 1
						: 0;
				break;
			case 23:
				this.stack[this.sp] = this.stack[this.sp] == bytecode[this.pc + 1] ? 0
						: 1;
				break;
			// Increments a frame slot in place; 25 and 26 push a frame slot plus or minus a byte
			// constant.
			case 24:
				this.stack[this.frameBase
						+ ByteUtils.readInt(bytecode, this.pc + 1)]++;
				break;
			case 25:
				this.stack[this.sp + 1] = this.stack[this.frameBase
						+ ByteUtils.readInt(bytecode, this.pc + 1)]
						+ bytecode[this.pc + 5];
				break;
			case 26:
				this.stack[this.sp + 1] = this.stack[this.frameBase
						+ ByteUtils.readInt(bytecode, this.pc + 1)]
						- bytecode[this.pc + 5];
				break;
			case 27:
				this.stack[this.sp + 1] = this.stack[this.frameBase
						+ ByteUtils.readInt(bytecode, this.pc + 1)];
				break;
			// Stores the top into a frame slot and then pops it.
			case 28:
				this.stack[this.frameBase
						+ ByteUtils.readInt(bytecode, this.pc + 1)] = this.stack[this.sp];
				break;
			// Pushes a copy of the value the byte operand's depth below the top; 0 duplicates the
			// top.
			case 29:
				this.stack[this.sp + 1] = this.stack[this.sp
						- bytecode[this.pc + 1]];
				break;
			// Jump offsets count from the function's start, not from the current pc.
			case 33:
				this.pc = table[this.funOffset + 1]
						+ (ByteUtils.readShort(bytecode, this.pc + 1) & '\uffff');
				continue;
			// Both conditional jumps pop the condition: here when taken, through stackDeltas when
			// not.
			case 34:
				if (this.stack[this.sp] != 0) {
					this.pc = table[this.funOffset + 1]
							+ (ByteUtils
									.readShort(bytecode, this.pc + 1) & '\uffff');
					--this.sp;
					continue;
				}
				break;
			case 35:
				if (this.stack[this.sp] == 0) {
					this.pc = table[this.funOffset + 1]
							+ (ByteUtils
									.readShort(bytecode, this.pc + 1) & '\uffff');
					--this.sp;
					continue;
				}
				break;
			case 36:
			case 46: {
				// 36 calls a constant function reference, 46 one popped from the stack
				int argCount = bytecode[this.pc + 1] & 255;
				int target;
				if (op == 36) {
					target = ByteUtils.readShort(bytecode, this.pc + 2) & '\uffff';
				} else {
					target = this.stack[this.sp] & '\uffff';
					--this.sp;
				}

				int module;
				// The top four bits of a function reference pick a module and the low 12 bits the
				// function; without module bits, op 36 stays in the current module and op 46 uses
				// module 0.
				if ((target & '\uf000') != 0) {
					module = (target & '\uf000') >> 12;
					// Op 46 references come from op 63, which has already mapped module bits to
					// this instance's list, so only op 36 needs the mapping here.
					if (this.moduleIndex != 0 && op == 36) {
						// map the calling module's import index to this module list
						Bridge imported = this.modules[this.moduleIndex].modules[module];

						for (int m = 0; m < this.modules.length; ++m) {
							if (imported == this.modules[m]) {
								module = m;
								break;
							}
						}
					}

					table = this.modules[module].funTable;
					bytecode = this.modules[module].code;
					target &= 4095;
				} else if (op == 36) {
					module = this.moduleIndex;
				} else {
					module = 0;
					table = this.modules[0].funTable;
					bytecode = this.modules[0].code;
				}

				// Arguments already on the stack become the first slots of the new frame. With sp
				// 9, two arguments and three locals: base is 8, slots 10 to 12 are zeroed, the
				// saved words go to 13 to 16, and sp ends at 16.
				int base = this.sp - argCount + 1;
				// Low 16 bits of the entry hold the local count, which does not include the
				// arguments.
				int locals = table[target * 3] & '\uffff';

				for (int k = this.sp + 1; k <= this.sp + locals; ++k) {
					this.stack[k] = 0;
				}

				this.sp += locals;
				// Saved in the order the return opcodes read them from sp - 3 (or sp - 4) up to
				// sp.
				this.stack[this.sp + 1] = this.frameBase;
				this.stack[this.sp + 2] = this.moduleIndex;
				this.stack[this.sp + 3] = this.funIndex;
				// The return pc skips the call instruction, which is 4 bytes for 36 and 2 for 46,
				// matching opcodeSizes.
				if (op == 36) {
					this.stack[this.sp + 4] = this.pc + 4;
				} else {
					this.stack[this.sp + 4] = this.pc + 2;
				}

				this.sp += 4;
				this.frameBase = base;
				this.moduleIndex = module;
				++this.callDepth;
				this.funIndex = target;
				this.funOffset = this.funIndex * 3;
				this.pc = table[this.funOffset + 1];
				end = table[this.funOffset + 2];
				continue;
			}
			// Expects sp to be on the saved return pc, so the callee's operand stack must be
			// empty. In the example above, sp 16 restores the caller's registers and sets sp to 7,
			// which removes the arguments too.
			case 37: {
				if (this.callDepth == 0) {
					return;
				}

				this.pc = this.stack[this.sp];
				this.funIndex = this.stack[this.sp - 1];
				this.moduleIndex = this.stack[this.sp - 2];
				table = this.modules[this.moduleIndex].funTable;
				bytecode = this.modules[this.moduleIndex].code;
				int oldBase = this.frameBase;
				this.frameBase = this.stack[this.sp - 3];
				--this.callDepth;
				this.sp = oldBase - 1;
				this.funOffset = this.funIndex * 3;
				end = table[this.funOffset + 2];
				continue;
			}
			// Like 37, but the single value above the saved words is the result. It is written to
			// the old frameBase, where the first argument was, and that slot becomes the new top.
			case 38: {
				if (this.callDepth == 0) {
					return;
				}

				int result = this.stack[this.sp];
				this.pc = this.stack[this.sp - 1];
				this.funIndex = this.stack[this.sp - 2];
				this.moduleIndex = this.stack[this.sp - 3];
				table = this.modules[this.moduleIndex].funTable;
				bytecode = this.modules[this.moduleIndex].code;
				int oldBase = this.frameBase;
				this.frameBase = this.stack[this.sp - 4];
				--this.callDepth;
				this.sp = oldBase;
				this.stack[this.sp] = result;
				this.funOffset = this.funIndex * 3;
				end = table[this.funOffset + 2];
				continue;
			}
			// Pops argCount values into callArgs in push order, so args[0] is the deepest. With sp
			// 10 and three arguments, stack[8..10] are copied and sp becomes 7. Any exception in
			// the builtin becomes result 0.
			case 39:
			case 70: {
				short builtinId = ByteUtils.readShort(bytecode, this.pc + 1);
				int argCount = bytecode[this.pc + 3] & 255;
				boolean hasResult = bytecode[this.pc + 4] == 1;
				int[] callArgs = new int[argCount];
				System.arraycopy(this.stack, this.sp - argCount + 1, callArgs, 0, argCount);
				this.sp -= argCount;

				int result;
				try {
					result = this.callBuiltin(builtinId, callArgs);
				} catch (Throwable t) {
					t.printStackTrace();
					result = 0;
				}

				if (hasResult) {
					// Op 70 writes the result into a frame slot named by a 4-byte operand instead
					// of pushing it.
					if (op == 70) {
						this.stack[this.frameBase
								+ ByteUtils.readInt(bytecode, this.pc + 5)] = result;
						break;
					}
					this.stack[this.sp + 1] = result;
					++this.sp;
				}
				break;
			}
			// 40 and 41 take a constant byte index: 40 replaces the handle on top with the
			// element, and 41 stores stack[sp - 1] into the array on top and pops both.
			case 40:
				this.stack[this.sp] = this.arrayLoad(this.stack[this.sp],
						bytecode[this.pc + 1]);
				break;
			case 41:
				this.arrayStore(this.stack[this.sp], bytecode[this.pc + 1],
						this.stack[this.sp - 1]);
				break;
			// 42 and 43 work directly on int arrays through deref, without the type checks in
			// arrayLoad.
			case 42: {
				int[] array = (int[]) this.deref(this.stack[this.sp]);
				this.stack[this.sp] = array[bytecode[this.pc + 1]];
				break;
			}
			case 43:
				((int[]) this.deref(this.stack[this.sp]))[bytecode[this.pc + 1] & 1073741823] = this.stack[this.sp - 1];
				break;
			case 44: {
				// table switch: default offset, low, high, then 16-bit offsets
				int low = ByteUtils.readInt(bytecode, this.pc + 3);
				int high = ByteUtils.readInt(bytecode, this.pc + 7);
				int value = this.stack[this.sp];
				// Bytes from pc to the end of the table. Targets are relative to the end of the
				// instruction, because the chosen offset and size are both added to pc; with low 3
				// and high 5, size is 17 and value 4 reads the entry at pc + 13.
				int size = 11 + 2 * (high - low + 1);
				if (value >= low && value <= high) {
					int jump;
					if ((jump = ByteUtils.readShort(bytecode,
							this.pc + 11 + (value - low) * 2)
							& '\uffff') == 65535) {
						this.pc += ByteUtils.readShort(bytecode, this.pc + 1)
								& '\uffff';
					} else {
						this.pc += jump;
					}
				} else {
					this.pc += ByteUtils.readShort(bytecode, this.pc + 1)
							& '\uffff';
				}

				this.pc += size;
				break;
			}
			case 45: {
				// lookup switch: default offset, entry count, key size, sorted entries
				short count = ByteUtils.readShort(bytecode, this.pc + 3);
				byte keySize = bytecode[this.pc + 5];
				int value = this.stack[this.sp];
				// As in the table switch, the chosen offset is added before size, so targets are
				// relative to the end of the instruction. The switch value is popped through
				// stackDeltas.
				int size = 6 + count * (keySize + 2);
				int jump;
				if ((jump = this.searchTable(bytecode, this.pc + 6, count, keySize, value)) >= 0) {
					this.pc += jump;
				} else {
					this.pc += ByteUtils.readShort(bytecode, this.pc + 1)
							& '\uffff';
				}

				this.pc += size;
				break;
			}
			// 49 replaces a variable id on top with its value; 50 writes stack[sp - 1] to the id
			// on top and pops both.
			case 49:
				this.stack[this.sp] = this.readVar(this.stack[this.sp]);
				break;
			case 50:
				this.writeVar(this.stack[this.sp], this.stack[this.sp - 1]);
				break;
			// 51, 52 and 53 push 4-byte, 2-byte and signed 1-byte constants.
			case 51:
				this.stack[this.sp + 1] = ByteUtils.readInt(bytecode,
						this.pc + 1);
				break;
			case 52:
				this.stack[this.sp + 1] = ByteUtils.readShort(bytecode,
						this.pc + 1);
				break;
			case 53:
				this.stack[this.sp + 1] = bytecode[this.pc + 1];
				break;
			// Handle below the index; 55 stores stack[sp - 2] into the array at stack[sp - 1] with
			// the index on top, then pops all three.
			case 54:
				this.stack[this.sp - 1] = this.arrayLoad(
						this.stack[this.sp - 1], this.stack[this.sp]);
				break;
			case 55:
				this.arrayStore(this.stack[this.sp - 1], this.stack[this.sp],
						this.stack[this.sp - 2]);
				break;
			// Type code comes from the operand byte and the size from the top, which is replaced
			// by the new handle.
			case 56:
				this.stack[this.sp] = this.newArray(bytecode[this.pc + 1],
						this.stack[this.sp]);
				break;
			// Pops a handle and frees its slot if releaseIfUnused allows it.
			case 57:
				this.releaseIfUnused(this.stack[this.sp]);
				break;
			// Pushes a temporary int array, sized by a 16-bit operand, from the ring.
			case 58:
				this.stack[this.sp + 1] = storeObject(new int[ByteUtils
						.readShort(bytecode, this.pc + 1)]);
				break;
			case 59: {
				int[] array = (int[]) this.deref(this.stack[this.sp - 1]);
				this.stack[this.sp - 1] = array[this.stack[this.sp] & 1073741823];
				break;
			}
			case 60:
				((int[]) this.deref(this.stack[this.sp - 1]))[this.stack[this.sp] & 1073741823] = this.stack[this.sp - 2];
				break;
			case 61:
				this.stack[this.sp + 1] = this.globals[ByteUtils
						.readInt(bytecode, this.pc + 1)];
				break;
			case 62:
				this.globals[ByteUtils.readInt(bytecode, this.pc + 1)] = this.stack[this.sp];
				break;
			// Pushes a function reference for op 46. In a module other than 0, the reference's
			// module bits index that module's own imports and are mapped to a position in this
			// instance's list. A reference without module bits maps to the current module when
			// that module's own list was built by linkModules, since its modules[0] is itself. In
			// module index 1, reference 0x2005 whose import 2 sits at position 3 here becomes
			// 0x3005.
			case 63: {
				short ref = ByteUtils.readShort(bytecode, this.pc + 1);
				if (this.moduleIndex != 0) {
					int module = (ref & '\uf000') >> 12;
					Bridge imported = this.modules[this.moduleIndex].modules[module];

					for (int m = 0; m < this.modules.length; ++m) {
						if (imported == this.modules[m]) {
							module = m;
							break;
						}
					}

					ref = (short) (ref & 4095 | module << 12);
				}

				this.stack[this.sp + 1] = ref;
				break;
			}
			// 65 and 66 push three and two frame slots; 67 to 69 push pairs of byte constants and
			// frame slots in the order read.
			case 65:
				this.stack[this.sp + 1] = this.stack[this.frameBase
						+ ByteUtils.readInt(bytecode, this.pc + 1)];
				this.stack[this.sp + 2] = this.stack[this.frameBase
						+ ByteUtils.readInt(bytecode, this.pc + 5)];
				this.stack[this.sp + 3] = this.stack[this.frameBase
						+ ByteUtils.readInt(bytecode, this.pc + 9)];
				break;
			case 66:
				this.stack[this.sp + 1] = this.stack[this.frameBase
						+ ByteUtils.readInt(bytecode, this.pc + 1)];
				this.stack[this.sp + 2] = this.stack[this.frameBase
						+ ByteUtils.readInt(bytecode, this.pc + 5)];
				break;
			case 67:
				this.stack[this.sp + 1] = bytecode[this.pc + 1];
				this.stack[this.sp + 2] = bytecode[this.pc + 2];
				break;
			case 68:
				this.stack[this.sp + 1] = bytecode[this.pc + 1];
				this.stack[this.sp + 2] = this.stack[this.frameBase
						+ ByteUtils.readInt(bytecode, this.pc + 2)];
				break;
			case 69:
				this.stack[this.sp + 1] = this.stack[this.frameBase
						+ ByteUtils.readInt(bytecode, this.pc + 1)];
				this.stack[this.sp + 2] = bytecode[this.pc + 5];
				break;
			// Pushes element byteOperand of an int array held in a frame slot; 72 first pushes a
			// byte constant.
			case 71: {
				int[] array = (int[]) this.deref(this.stack[this.frameBase
						+ ByteUtils.readInt(bytecode, this.pc + 1)]);
				this.stack[this.sp + 1] = array[bytecode[this.pc + 5]];
				break;
			}
			case 72: {
				this.stack[this.sp + 1] = bytecode[this.pc + 1];
				int[] array = (int[]) this.deref(this.stack[this.frameBase
						+ ByteUtils.readInt(bytecode, this.pc + 2)]);
				this.stack[this.sp + 2] = array[bytecode[this.pc + 6]];
				break;
			}
			// The index is the top plus a frame slot, and the array handle is below it; one value
			// is popped.
			case 73: {
				int index = this.stack[this.sp]
						+ this.stack[this.frameBase
								+ ByteUtils.readInt(bytecode, this.pc + 1)];
				this.stack[this.sp - 1] = this.arrayLoad(
						this.stack[this.sp - 1], index);
				break;
			}
			// Reads the array on top at the index held in a frame slot, replacing the handle.
			case 74: {
				int index = this.stack[this.frameBase
						+ ByteUtils.readInt(bytecode, this.pc + 1)];
				this.stack[this.sp] = this.arrayLoad(this.stack[this.sp], index);
				break;
			}
			default:
				break;
			}

			this.sp += stackDeltas[op & 255];
			this.pc += opcodeSizes[op & 255];
		}
	}

	/**
	 * Synchronizes on this instance and then on the shared lock inside invoke.
	 */
	public final synchronized void callFunction(int funRef) {
		this.invoke(funRef, null);
	}

	/**
	 * The function reference packs the module in bits 12 to 15 and the function in bits 0 to 11.
	 * Reference 3 is the resume entry: with a resume pending it continues the saved script; with a
	 * yield requested but not resumed it does nothing. Every other case starts a fresh call at
	 * depth 0, so a return ends execute and leaves any result on top of the stack.
	 */
	public final void invoke(int funRef, int[] arguments) {
		synchronized (lock) {
			if (this.running) {
				return;
			}
			try {
				this.running = true;
				if (this.resumePending && funRef == 3) {
					this.resumePending = false;
					this.resumeSaved();
				} else if (!this.yieldRequested || funRef != 3) {
					this.moduleIndex = funRef >> 12 & 15;
					this.funIndex = funRef & 4095;
					this.funOffset = this.funIndex * 3;
					int argCount = 0;
					// Arguments become the frame's first slots starting at stack[0], followed by
					// the zeroed locals; sp ends on the last local.
					if (arguments != null) {
						System.arraycopy(arguments, 0, this.stack, 0,
								arguments.length);
						argCount = arguments.length;
					}

					int locals = this.modules[this.moduleIndex].funTable[this.funOffset] & '\uffff';
					this.sp = -1 + locals + argCount;
					this.frameBase = 0;
					this.callDepth = 0;

					for (int i = 0; i < locals; ++i) {
						this.stack[i + argCount] = 0;
					}

					this.pc = this.modules[this.moduleIndex].funTable[this.funOffset + 1];
					// Passing yieldRequested means a call made while a yield is already pending
					// runs to completion rather than suspending at once.
					this.execute(this.yieldRequested);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				this.running = false;
			}
		}
	}

	/**
	 * Searches the module list in order and takes the first module that exports the name, building
	 * reference (index << 12) + function index. It returns 0 when nothing matches or an exception
	 * escapes. A nested call made while a script is running saves that script's machine state and
	 * restores it after the call; the result is read from the top of the stack before that
	 * restore.
	 */
	public final synchronized int invokeExport(String name, int[] args) {
		try {
			int funRef = -1;

			for (int i = 0; i < this.modules.length; ++i) {
				Short index;
				if ((index = (Short) this.modules[i].exports.get(name)) != null) {
					funRef = (i << 12) + index.shortValue();
					break;
				}
			}

			if (funRef == -1) {
				return 0;
			} else if (!this.running) {
				this.invoke(funRef, args);
				return this.stack[this.sp];
			} else {
				// nested call: keep the running frame and restore it afterwards
				int[] saved = this.saveState();
				// invoke returns at once while running is set, so the flag is lowered for the
				// nested call and raised again afterwards.
				this.running = false;
				this.invoke(funRef, args);
				int result = this.stack[this.sp];
				this.restoreState(saved);
				this.running = true;
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Maps a builtin id to a host operation. Arguments are ints from the stack, and object
	 * arguments are handles resolved through deref. Objects returned to the script go through
	 * storeObject, so they land in the temporary ring. Ids without a case, and cases that break,
	 * return 0.
	 */
	public final int callBuiltin(short id, int[] args) throws Exception {
		switch (id) {
		case 1:
			return this.isKeyHeld((byte) args[0],
					(byte) args[1]) ? 1 : 0;
		case 2:
			return this.isNotBusy() ? 1 : 0;
		case 3:
			// randomInRange gives 0 to 9999.
			return randomInRange(0, 10000);
		case 4:
			// Milliseconds since the application start, cast to int.
			return (int) (System.currentTimeMillis() - Game.appStartTime);
		case 5:
			try {
				String s;
				// A leading "u" means the rest is hex: "u1F" gives 31 and "42" gives 42. A parse
				// failure gives 0.
				return (s = (String) this.deref(args[0])).startsWith("u") ? Integer
						.parseInt(s.substring(1), 16) :
						Integer.parseInt(s);
			} catch (Exception e) {
				return 0;
			}
		case 9:
			vibrate(args[0], args[1]);
			break;
		case 10:
			return (int) TextUtils.integerSqrt(args[0]);
		case 11:
			System.arraycopy(this.deref(args[0]),
					args[1], this.deref(args[2]),
					args[3], args[4]);
			break;
		case 13:
			if (this.deref(args[0]) != null) {
				return 1;
			}

			return 0;
		case 14:
			if (this.deref(args[0]) == null) {
				return 1;
			}

			return 0;
		case 15:
			// Decimal text of the number as a temporary string.
			return storeObject(String.valueOf(args[0]));
		case 16: {
			// moves a temporary object into a permanent heap slot
			Object obj;
			if ((obj = this.deref(args[0])) == null) {
				return 0;
			}
			// The literal 32 matches heapSize: a source in the ring is cleared so that ring entry
			// no longer holds the object.
			if ((args[0] & -2147483648) == 0 && (args[0] & '\uffff') < 32) {
				heap[args[0] & '\uffff'] = null;
			}
			int slot = this.newSlot();
			heap[slot] = obj;
			// Keeps the handle's upper 16 bits (type and array flags) and swaps in the permanent
			// slot; int[] handle 0x00030005 moved to slot 40 becomes 0x00030028.
			return args[0] & -65536 | slot;
		}
		case 17:
			((Graphics) this.deref(args[0])).fillRect(args[1], args[2],
					args[3], args[4]);
			break;
		case 18:
			((Graphics) this.deref(args[0])).drawString((String) this
					.deref(args[1]), args[2], args[3],
					args[4]);
			break;
		case 19:
			((Graphics) this.deref(args[0])).setColor(args[1]);
			break;
		case 20:
			((Graphics) this.deref(args[0])).drawRect(args[1],
					args[2], args[3], args[4]);
			break;
		case 21:
			((Graphics) this.deref(args[0])).setClip(args[1],
					args[2], args[3], args[4]);
			break;
		case 22:
			return Game.screenWidth;
		case 23:
			return Game.screenHeight;
		case 24:
			((Graphics) this.deref(args[0])).drawRoundRect(args[1], args[2],
					args[3], args[4], args[5], args[6]);
			break;
		case 25:
			return storeObject(Game.screenGraphics);
		case 26:
			return storeObject(Image.createImage(args[0], args[1]));
		case 27:
			return storeObject(((Image) this.deref(args[0])).getGraphics());
		case 28:
			return GameUi.fontHeight;
		case 29:
			return GameUi.font.stringWidth((String) this.deref(args[0]));
		case 30: {
			Object image = this.deref(args[1]);
			((Graphics) this.deref(args[0])).drawImage((Image) image,
					args[2], args[3], args[4]);
			break;
		}
		case 32:
			return GameUi.lineSpacing;
		case 33:
			// Re-stores an object in a new ring slot, giving a fresh temporary handle.
			return storeObject(this.deref(args[0]));
		case 34:
			return storeObject(new StringBuffer()
					.append((String) this.deref(args[0]))
					.append((String) this.deref(args[1]))
					.toString());
		case 35: {
			String s;
			if ((s = (String) this.deref(args[0])) == null) {
				return 0;
			}
			return s.length();
		}
		case 36:
			return storeObject(((String) this.deref(args[0])).substring(args[1],
					args[1] + args[2]));
		case 37:
			return ((String) this.deref(args[0])).indexOf(
					(String) this.deref(args[1]), args[2]);
		case 38:
			return storeObject(new StringBuffer()
					.append((String) this.deref(args[0])).append(args[1])
					.toString());
		case 39:
			if (((String) this.deref(args[0])).equals((String) this.deref(args[1]))) {
				return 1;
			}
			return 0;
		case 40:
			return ((String) this.deref(args[0])).charAt(args[1]);
		case 41:
			return storeObject(((String) this.deref(args[0])).trim());
		case 42:
			return storeObject(new String((byte[]) this.deref(args[0]),
					(String) this.deref(args[1])));
		case 43:
			return storeObject(((String) this.deref(args[0])).replace(
					((String) this.deref(args[1])).charAt(0),
					((String) this.deref(args[2])).charAt(0)));
		case 44: {
			String s = (String) this.deref(args[0]);
			return storeObject(new StringBuffer().append(s).append((char) args[1]).toString());
		}
		case 45: {
			// modified UTF-8 bytes without the two-byte length prefix
			String s = (String) this.deref(args[0]);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(bytes)).writeUTF(s);
			out.flush();
			byte[] encoded;
			// writeUTF puts a two-byte length before the bytes; that prefix is cut off here.
			byte[] body = new byte[(encoded = bytes.toByteArray()).length - 2];
			System.arraycopy(encoded, 2, body, 0, encoded.length - 2);
			return storeObject(body);
		}
		case 46:
			return ((String) this.deref(args[0])).indexOf((String) this.deref(args[1]));
		case 47:
			return storeObject(TextUtils.splitByChar(
					(String) this.deref(args[0]),
					((String) this.deref(args[1])).charAt(0)));
		case 48:
			if (((String) this.deref(args[0])).startsWith((String) this.deref(args[1]))) {
				return 1;
			}
			return 0;
		case 65:
			return storeObject(ImageFrames.loadFromName((String) this.deref(args[0])));
		case 66:
			return storeObject(ImageFrames.fromBytes((byte[]) this.deref(args[0])));
		case 67:
			return storeObject(ImageFrames.fromImageAndData(
					(byte[]) this.deref(args[0]),
					(byte[]) this.deref(args[1])));
		case 71:
			((ImageFrames) this.deref(args[0])).drawTransformed(
					(Graphics) this.deref(args[1]), args[2], args[3],
					args[4], args[5]);
			break;
		case 72:
			((ImageFrames) this.deref(args[0])).drawAnchored(
					(Graphics) this.deref(args[1]), args[2], args[3],
					args[4], args[5], args[6]);
			break;
		case 73:
			return ((ImageFrames) this.deref(args[0]))
					.getFrameWidth(args[1]);
		case 74:
			return ((ImageFrames) this.deref(args[0]))
					.getFrameHeight(args[1]);
		case 75:
			return ((ImageFrames) this.deref(args[0])).getFrameTotal();
		case 79:
			return storeObject(Game.getSpriteFrames((short) args[0], (short) args[1]));
		case 81:
			return storeObject(new DataInputStream(new ByteArrayInputStream(
					(byte[]) this.deref(args[0]))));
		case 82:
			return storeObject(new ByteArrayOutputStream());
		case 83:
			return ((DataInputStream) this.deref(args[0])).readInt();
		case 84:
			return ((DataInputStream) this.deref(args[0])).readShort();
		case 85:
			return ((DataInputStream) this.deref(args[0])).readByte();
		case 86:
			if (((DataInputStream) this.deref(args[0])).readBoolean()) {
				return 1;
			}
			return 0;
		case 87:
			return storeObject(((DataInputStream) this.deref(args[0])).readUTF());
		case 88:
			// Each write wraps the buffer in a new DataOutputStream, which writes straight
			// through, so the bytes appear in the buffer at once.
			new DataOutputStream((ByteArrayOutputStream) this.deref(args[0])).writeInt(args[1]);
			break;
		case 89:
			new DataOutputStream((ByteArrayOutputStream) this.deref(args[0])).writeShort((short) args[1]);
			break;
		case 90:
			new DataOutputStream((ByteArrayOutputStream) this.deref(args[0])).writeUTF((String) this.deref(args[1]));
			break;
		case 91:
			new DataOutputStream((ByteArrayOutputStream) this.deref(args[0])).writeByte((byte) args[1]);
			break;
		case 92:
			new DataOutputStream((ByteArrayOutputStream) this.deref(args[0])).writeBoolean(args[1] != 0);
			break;
		case 93:
			return ((ByteArrayOutputStream) this.deref(args[0])).size();
		case 94:
			return storeObject(((ByteArrayOutputStream) this.deref(args[0])).toByteArray());
		case 95:
			((DataInputStream) this.deref(args[0])).readFully((byte[]) this.deref(args[1]));
			break;
		case 96:
			new DataOutputStream((ByteArrayOutputStream) this.deref(args[0])).write((byte[]) this.deref(args[1]));
			break;
		case 97: {
			Form form;
			(form = new Form((String) this.deref(args[0]))).setCommandListener(this);
			return storeObject(form);
		}
		case 98:
			((Form) this.deref(args[0])).append(new TextField(
					(String) this.deref(args[1]), (String) this
							.deref(args[2]), args[3], args[4]));
			break;
		case 99:
			((Form) this.deref(args[0])).addCommand(new Command(
					(String) this.deref(args[1]), args[2], args[3]));
			break;
		case 100: {
			Form form = (Form) this.deref(args[0]);
			// lastCommand is cleared when a form is shown, so builtin 103 returns null until a
			// command fires.
			Game.display.setCurrent(form);
			this.lastCommand = null;
			break;
		}
		case 101: {
			String text;
			if ((text = ((TextField) ((Form) this.deref(args[0])).get(args[1])).getString()) == null) {
				text = "";
			}
			return storeObject(text);
		}
		case 102: {
			Form form = (Form) this.deref(args[0]);
			// Sets displayPending only if this form is still the current display.
			if (iTimesMIDlet.display.getCurrent() == form) {
				Game.displayPending = true;
			}
			break;
		}
		case 103:
			return storeObject(this.lastCommand);
		case 104: {
			Form form = (Form) this.deref(args[0]);
			String label = (String) this.deref(args[1]);
			// args[3] must dereference to a String[], which newArray type 11 produces.
			String[] choices = (String[]) this.deref(args[3]);
			form.append(new ChoiceGroup(label, args[2], choices, null));
			break;
		}
		case 105:
			((ChoiceGroup) ((Form) this.deref(args[0])).get(args[1]))
					.setSelectedFlags((boolean[]) this.deref(args[2]));
			break;
		case 106: {
			ChoiceGroup group = (ChoiceGroup) ((Form) this.deref(args[0])).get(args[1]);
			// Copies the selection into a new boolean[] of the group's size and returns it as a
			// temporary.
			boolean[] selected = new boolean[group.size()];
			group.getSelectedFlags(selected);
			return storeObject(selected);
		}
		case 107:
			return ((ChoiceGroup) ((Form) this.deref(args[0])).get(args[1])).getSelectedIndex();
		case 108:
			((Form) this.deref(args[0])).append((String) this.deref(args[1]));
			break;
		case 109:
			((ChoiceGroup) ((Form) this.deref(args[0])).get(args[1])).setSelectedIndex(args[2], true);
			break;
		case 110: {
			Form form = (Form) this.deref(args[0]);
			String label = (String) this.deref(args[1]);
			String text = (String) this.deref(args[2]);
			StringItem item = new StringItem(label, text);
			form.append(item);
			return storeObject(item);
		}
		case 111: {
			StringItem item = (StringItem) this.deref(args[0]);
			String label = (String) this.deref(args[1]);
			String text = (String) this.deref(args[2]);
			item.setLabel(label);
			item.setText(text);
			break;
		}
		case 112: {
			// keep an unfinished chat message before closing the form
			Displayable current;
			if ((current = iTimesMIDlet.display.getCurrent()) instanceof Form) {
				Item item;
				if ((item = ((Form) current).get(0)) instanceof TextField) {
					String text;
					if ((text = ((TextField) item).getString()) == null) {
						text = "";
					}
					VariableStore.putObject("chat_uncomplete_msg", text);
				}
				Game.displayPending = true;
			}
			break;
		}
		case 113:
			return storeObject(new Packet((byte) args[0]));
		case 114:
			return ((Packet) this.deref(args[0])).type & 255;
		case 115:
			((Packet) this.deref(args[0])).rewind();
			break;
		case 116:
			return ((Packet) this.deref(args[0])).readInt();
		case 117:
			return ((Packet) this.deref(args[0])).readShort();
		case 118:
			return ((Packet) this.deref(args[0])).readByte();
		case 119:
			if (((Packet) this.deref(args[0])).readBoolean()) {
				return 1;
			}

			return 0;
		case 120:
			return storeObject(((Packet) this.deref(args[0])).readString());
		case 121:
			((Packet) this.deref(args[0])).writeInt(args[1]);
			break;
		case 122:
			((Packet) this.deref(args[0])).writeShort((short) args[1]);
			break;
		case 123:
			((Packet) this.deref(args[0])).writeString((String) this
					.deref(args[1]));
			break;
		case 124:
			((Packet) this.deref(args[0])).writeByte((byte) args[1]);
			break;
		case 125:
			((Packet) this.deref(args[0])).writeBoolean(args[1] != 0);
			break;
		case 126:
			return storeObject(((Packet) this.deref(args[0])).readInts());
		case 127:
			return storeObject(((Packet) this.deref(args[0])).readShorts());
		case 128:
			return storeObject(((Packet) this.deref(args[0])).readBytes());
		case 129:
			return storeObject(((Packet) this.deref(args[0])).readStrings());
		case 130:
			return storeObject(((Packet) this.deref(args[0])).readBooleans());
		case 131:
			((Packet) this.deref(args[0])).writeInts(
					(int[]) this.deref(args[1]));
			break;
		case 132:
			((Packet) this.deref(args[0])).writeShorts((short[]) this
					.deref(args[1]));
			break;
		case 133:
			((Packet) this.deref(args[0])).writeStrings((String[]) this
					.deref(args[1]));
			break;
		case 134:
			((Packet) this.deref(args[0])).writeBooleans((boolean[]) this
					.deref(args[1]));
			break;
		case 135:
			((Packet) this.deref(args[0])).writeBytes((byte[]) this
					.deref(args[1]));
			break;
		case 136: {
			// finish is called on the packet before it is sent.
			Packet packet;
			(packet = (Packet) this.deref(args[0])).finish();
			return GameUi.sendPacket(packet);
		}
		case 137:
			return storeObject(Game.netPacket);
		case 138:
			((Packet) this.deref(args[0])).handled = args[1] == 1;
			break;
		case 139: {
			Packet packet;
			(packet = (Packet) this.deref(args[0])).finish();
			GameUi.messages.addElement(packet);
			break;
		}
		case 140:
			return ((Packet) this.deref(args[0])).requestTag;
		case 141:
			((Packet) this.deref(args[0])).enabled = args[1] == 1;
			break;
		case 142:
			if (Game.battleState < 0 && !ScreenLoader.isOpen("ui_loading")) {
				return 1;
			}
			return 0;
		case 145:
			return storeObject(new Vector());
		case 146:
			return ((Vector) this.deref(args[0])).size();
		case 147:
			((Vector) this.deref(args[0])).addElement(this.deref(args[1]));
			break;
		case 148:
			((Vector) this.deref(args[0])).removeElementAt(args[1]);
			break;
		case 149:
			return storeObject(((Vector) this.deref(args[0])).elementAt(args[1]));
		case 150:
			((Vector) this.deref(args[0])).removeAllElements();
			break;
		case 151:
			((Vector) this.deref(args[0])).insertElementAt(this.deref(args[1]), args[2]);
			break;
		case 152: {
			Vector vector;
			Object[] elements = new Object[(vector = (Vector) this.deref(args[0])).size()];
			vector.copyInto(elements);
			return storeObject(elements);
		}
		case 161:
			return storeObject(new Hashtable());
		case 162:
			((Hashtable) this.deref(args[0])).put(this
					.deref(args[1]), this.deref(args[2]));
			break;
		case 163:
			return storeObject(((Hashtable) this.deref(args[0])).get(this
					.deref(args[1])));
		case 164:
			((Hashtable) this.deref(args[0])).remove(this
					.deref(args[1]));
			break;
		case 165: {
			Hashtable table;
			int size = (table = (Hashtable) this
					.deref(args[0])).size();
			Enumeration keys = table.keys();
			Object[] keyArray = new Object[size];

			// Collects at most size keys into a new Object[].
			int i = 0;
			while (keys.hasMoreElements() && i < size) {
				keyArray[i++] = keys.nextElement();
			}

			return storeObject(keyArray);
		}
		case 166:
			((Hashtable) this.deref(args[0])).clear();
			break;
		case 167:
			return ((Hashtable) this.deref(args[0])).size();
		case 177:
			System.out.println(args[0]);
			break;
		case 178:
			System.out.println(this.deref(args[0]).toString());
			break;
		case 179:
			return storeObject(new Integer(args[0]));
		case 180:
			return storeObject(GameUi.splitFields(args[0], (String) this.deref(args[1])));
		case 181:
			return (short) args[0];
		case 182:
			return (byte) args[0];
		case 183:
			// Clears the 32 ring slots (matching heapSize) before requesting collection; ring
			// handles that scripts still hold then dereference to null.
			for (int i = 31; i >= 0; --i) {
				heap[i] = null;
			}

			System.gc();
			break;
		case 193:
			return this.lengthOf(this.deref(args[0]));
		case 194:
			return ((Integer) this.deref(args[0])).intValue();
		case 195:
			return storeObject(RecordStoreHelper.loadResource((String) this.deref(args[0])));
		case 196:
			return storeObject(TextUtils.wrapTextByWidth((String) this.deref(args[0]), args[1], GameUi.font));
		case 197:
			return storeObject(TextUtils.wrapLayoutLines((String) this.deref(args[0]), args[1], GameUi.font));
		case 199:
			return -1;
		case 200:
			return -1;
		case 202:
			// Each key uses two bits; this sets the lower one, so key 3 sets bit 6.
			Game.keyStateNow |= 1L << (args[0] << 1);
			break;
		case 203:
			return -1;
		case 204:
			return -1;
		case 206:
			UiAssets.drawTranslucentRect((Graphics) this.deref(args[0]), args[1], args[2],
					args[3], args[4], args[5]);
			break;
		case 207:
			Game.refreshScreen();
			break;
		case 208:
			return -1;
		case 209:
			return -1;
		case 224:
			return storeObject(RecordStoreHelper.readFirstRecord((String) this.deref(args[0])));
		case 225:
			if (RecordStoreHelper.replaceStore((String) this.deref(args[0]),
					(byte[]) this.deref(args[1]))) {
				return 1;
			}
			return 0;
		case 226:
			RecordStoreHelper.deleteStore((String) this.deref(args[0]));
			break;
		case 227:
			if (Game.networkReady) {
				return 1;
			}
			return 0;
		case 352: {
			TextField field = (TextField) ((Form) this.deref(args[0])).get(args[1]);
			String text;
			if ((text = (String) this.deref(args[2])) == null) {
				text = "";
			}
			field.setString(text);
			break;
		}
		case 4096:
			VariableStore.remove((String) this.deref(args[0]));
			break;
		case 4097:
			VariableStore.putInt((String) this.deref(args[0]), args[1]);
			break;
		case 4098:
			VariableStore.putObject((String) this.deref(args[0]),
					(String) this.deref(args[1]));
			break;
		case 4099:
			return VariableStore.getInt((String) this.deref(args[0]));
		case 4100:
			return storeObject(VariableStore.getString((String) this.deref(args[0])));
		case 4101:
			return storeObject(VariableStore.getObject((String) this.deref(args[0])));
		case 4102:
			VariableStore.putObject((String) this.deref(args[0]), this.deref(args[1]));
			break;
		case 4353:
			this.host.skipBackground = args[0] == 1;
			break;
		case 4354:
			this.host.removed = true;
			break;
		case 4355:
			this.host.startEffect((String) this.deref(args[0]),
					(Object[]) this.deref(args[1]), args[2], args[3], args[4],
					args[5] == 1, (byte) args[6], args[7]);
			break;
		case 4356:
			if (this.host.effect != null) {
				return 1;
			}

			return 0;
		case 4357:
			this.host.effect = null;
			break;
		case 4358:
			this.host.startDialog((String) this.deref(args[0]),
					args[1] == 1, args[2] == 1, args[3] == 1);
			break;
		case 4359:
			if (this.host.dialog != null) {
				return 1;
			}

			return 0;
		case 4360:
			this.host.dialog = null;
			break;
		case 4361:
			return this.host.result;
		case 4362:
			ScreenLoader.openScreen((String) this.deref(args[0]), args[1] == 1);
			break;
		case 4363:
			ScreenLoader.closeScreensAbove(this.host, args[0]);
			break;
		case 4364:
			this.host.setResult(args[0]);
			break;
		case 4365:
			this.host.dialog.setOkCancelMode();
			break;
		case 4366:
			this.host.dialog.disableAutoRelease();
			break;
		case 4367:
			this.host.running = args[0] == 1;
			break;
		case 4368:
			this.host.loaded = args[0] == 1;
			if (this.host.loaded) {
				ScreenLoader.bringToFront(this.host);
			}
			break;
		case 4369:
			Scene.drawBackground((Graphics) this.deref(args[0]));
			break;
		case 4370:
			GameUi.drawPanel((Graphics) this.deref(args[0]), args[1], args[2],
					args[3], args[4], args[5] == 1, args[6], args[7], args[8]);
			break;
		case 4371:
			this.host.dialog.setTimeout(args[0]);
			break;
		case 4609:
			Game.syncManager.unloadTile((short) args[0], (short) args[1]);
			break;
		case 4610:
			Game.syncManager.unloadKey((String) this.deref(args[0]));
			break;
		case 4611:
			Game.syncManager.unload((String) this.deref(args[0]),
					args[1] == 1);
			break;
		case 4612:
			Game.syncManager.unloadEtf((String) this.deref(args[0]));
			break;
		case 4613:
			Game.syncManager.clearDb();
			break;
		case 4614:
			Game.syncManager.clearMemory();
			break;
		case 4615:
			Game.syncManager.clearPending();
			break;
		case 4616:
			return storeObject(Game.syncManager.buildSaveData());
		case 4617:
			Game.syncManager.dataVersion = args[0];
			break;
		case 4618:
			return Game.syncManager.dataVersion;
		case 4619:
			Game.syncManager.load();
			break;
		case 4620:
			Game.syncManager.deferWrites = args[0] == 1;
			break;
		case 4621:
			if (Game.syncManager.running) {
				return 1;
			}

			return 0;
		case 4622:
			Game.syncManager.startBackgroundWrite();
			break;
		case 4623:
			Game.syncManager.commitDb();
			break;
		case 8192:
			return storeObject(TextUtils.splitDollarTag((String) this
					.deref(args[0])));
		case 8193:
			this.requestYield();
			break;
		case 8194:
			this.resume(args[0]);
			break;
		case 8195:
			return storeObject(Integer.toHexString(args[0]));
		case 8196:
			return (int) (System.currentTimeMillis() / 1000L);
		case 8208:
			return storeObject(TextUtils.splitByChar(
					(String) this.deref(args[0]),
					((String) this.deref(args[1])).charAt(0)));
		case 8210:
			Game.reloadRequested = true;
			break;
		case 8211:
			GameUi.closeConnection();
			break;
		case 8212:
			((TaskThread) this.deref(args[0])).callback = null;
			break;
		case 8215:
			iTimesMIDlet.instance.platformRequest((String) this.deref(args[0]));
			break;
		case 8216:
			TaskThread.obtain(TaskThread.OPEN_URL, (String) this.deref(args[0]), this).wake();
			break;
		case 8217: {
			String url = (String) this.deref(args[0]);
			// With args[1] equal to 1 the string "p" is put in front of the URL passed to the
			// task.
			if (args[1] == 1) {
				url = new StringBuffer().append("p").append(url).toString();
			}

			TaskThread task;
			(task = TaskThread.obtain(TaskThread.FETCH_HTTP, url, this)).postBody = (byte[]) this.deref(args[2]);
			task.headers = (Hashtable) this.deref(args[3]);
			task.wake();
			return storeObject(task);
		}
		case 8218:
			return storeObject(((TaskThread) this.deref(args[0])).result);
		case 8220:
			return (int) Game.appStartTime;
		case 8221:
			return ~args[0];
		case 8222:
			((Graphics) this.deref(args[0])).drawLine(args[1],
					args[2], args[3], args[4]);
			break;
		case 8223:
			((Graphics) this.deref(args[0])).fillRoundRect(args[1], args[2],
					args[3], args[4], args[5], args[6]);
			break;
		case 8224:
			Game.drawText((Graphics) this.deref(args[0]),
					(String) this.deref(args[1]), args[2], args[3], Graphics.TOP | Graphics.LEFT,
					args[4], args[5], args[6] == 1);
			break;
		case 8225:
			Game.drawBubbleMenu((Graphics) this.deref(args[0]),
					(String) this.deref(args[1]), args[2], args[3],
					args[4], args[5] == 1, args[6], args[7], args[8],
					args[9], args[10], args[11], args[12]);
			break;
		case 8226:
			TaskThread.obtain(
					TaskThread.SEND_SMS,
					new StringBuffer()
							.append((String) this.deref(args[0]))
							.append("\n")
							.append((String) this.deref(args[1]))
							.toString(), this).wake();
			break;
		case 8227:
			UiAssets.drawPanel((Graphics) this.deref(args[0]),
					args[1], args[2], args[3], args[4], args[5],
					(byte) args[6]);
			break;
		case 8228:
			TextUtils.setTimerEntry((byte) args[0], args[1], args[2],
					(String) this.deref(args[3]), args[4],
					args[5], args[6], args[7] != 0, args[8],
					args[9], args[10], args[11], args[12], args[13],
					args[14]);
			break;
		case 8249: {
			int style = args[1] != 0 ? Graphics.DOTTED : Graphics.SOLID;
			((Graphics) this.deref(args[0])).setStrokeStyle(style);
			break;
		}
		case 12289:
			Game.sendTimeSync();
			break;
		case 12291:
			EventSender.sendMessage((String) this.deref(args[0]),
					(byte) args[1]);
			break;
		case 12296:
			Game.drawPanel((Graphics) this.deref(args[0]), args[1],
					args[2], args[3], args[4], args[5], args[6],
					args[7], args[8]);
			break;
		case 12297: {
			// 0 windowed, 1 fullscreen, 2 fullscreen high resolution; bit 4 marks device type 1
			int mode;
			if ((mode = Game.isFullscreen ? Game.isHighRes ? 2 : 1 : 0) == 1 && Game.deviceType == 1) {
				mode |= 4;
			}

			return mode;
		}
		case 12298:
			return TextUtils.drawColoredText(
					(Graphics) this.deref(args[0]),
					(String) this.deref(args[1]), args[2],
					args[3], args[4], args[5]);
		case 12299:
			return UiAssets.drawIconText(
					(String) this.deref(args[1]),
					(Graphics) this.deref(args[0]), args[2],
					args[3], UiAssets.numberSprite);
		case 12300:
			Game.hud.setHud(args[0], args[1], args[2] == 1);
			break;
		case 12301:
			return Game.currentMapId;
		case 12302:
			Game.changeMap((short) args[0], args[1],
					args[2], args[3] == 1);
			break;
		case 12303:
			return storeObject(Game.playerHero.getHitBox());
		case 12304: {
			int[] first = (int[]) this.deref(args[0]);
			int[] second = (int[]) this.deref(args[1]);
			return Game.rectIntersects(first[0], first[1],
					first[2], first[3], second[0], second[1],
					second[2], second[3]) ? 1 : 0;
		}
		case 12305:
			Game.hideResourcePoint(args[0]);
			break;
		case 12306:
			Game.hud.resetHud();
			break;
		case 12307:
			return Game.gameTime;
		case 12308:
			Game.requestNpcTalk(args[0]);
			break;
		case 12309:
			Game.sendTaskQuery((short) args[0]);
			break;
		case 12310:
			Game.requestUnstuck();
			break;
		case 12311:
			return Game.battleState;
		case 12318:
			return storeObject(Game.configData);
		case 12319:
			Game.configData = (short[]) this.deref(args[0]);
			Game.applyConfig();
			break;
		case 12320:
			Game.pendingTarget = null;
			break;
		case 12321:
			if (args[1] == 1) {
				ChatMessageManager.addEffect(args[0]);
			} else {
				ChatMessageManager.removeEffect(args[0]);
			}
			break;
		case 12322:
			ChatMessageManager.showChat(
					(String[]) this.deref(args[0]),
					args[1],
					(ImageFrames) this.deref(args[2]),
					args[3]);
			break;
		case 12323:
		case 12324:
			// 12323 and 12324 both flip blink and advance the frame counter through 0 to 4.
			Game.blink = !Game.blink;
			Game.frameCounter++;
			Game.frameCounter %= 5;
			break;
		case 12325:
			// Cycles the minimap mode through 0, 1, 2.
			Game.minimapMode++;
			if (Game.minimapMode > 2) {
				Game.minimapMode = 0;
			}
			break;
		case 12326:
			return storeObject(ChatMessageManager.effects);
		case 12328:
			Game.syncManager.preloadTile((short) args[0], (short) args[1]);
			break;
		case 12352:
			Scene.backgroundColor = args[0];
			break;
		case 12353:
			UiAssets.borderColors = (int[]) this.deref(args[0]);
			break;
		case 12357:
			return storeObject(GameUi.font);
		case 12358:
			((Graphics) this.deref(args[0]))
					.setFont((Font) this.deref(args[1]));
			break;
		case 12544:
			return ((BattleSprite) this.deref(args[0])).spriteId;
		case 12545:
			return storeObject(((BattleSprite) this.deref(args[0])).frames);
		case 12546:
			((BattleSprite) this.deref(args[0])).setFrames((ImageFrames) this
					.deref(args[1]));
			break;
		case 12547:
			return storeObject(((BattleSprite) this.deref(args[0])).animate);
		case 12548:
			((BattleSprite) this.deref(args[0])).setAnimate((Bundle) this
					.deref(args[1]));
			break;
		case 12549:
			return ((BattleSprite) this.deref(args[0])).animId;
		case 12550:
			((BattleSprite) this.deref(args[0])).animId = args[1];
			break;
		case 12551:
			return storeObject(((BattleSprite) this.deref(args[0])).frameOrder);
		case 12552:
			((BattleSprite) this.deref(args[0])).frameOrder = (byte[]) this
					.deref(args[1]);
			break;
		case 12553:
			return ((BattleSprite) this.deref(args[0])).posX;
		case 12554:
			((BattleSprite) this.deref(args[0])).posX = (short) args[1];
			break;
		case 12555:
			return ((BattleSprite) this.deref(args[0])).posY;
		case 12556:
			((BattleSprite) this.deref(args[0])).posY = (short) args[1];
			break;
		case 12557:
			return ((BattleSprite) this.deref(args[0])).frameWidth;
		case 12558:
			((BattleSprite) this.deref(args[0])).frameWidth = (short) args[1];
			break;
		case 12559:
			return ((BattleSprite) this.deref(args[0])).frameHeight;
		case 12560:
			((BattleSprite) this.deref(args[0])).frameHeight = (short) args[1];
			break;
		case 12561: {
			BattleSprite sprite;
			(sprite = (BattleSprite) this.deref(args[0]))
					.moveByGrid((byte) args[1],
							(byte) args[2]);
			if (sprite == Game.playerHero) {
				Game.playerHero.setState((byte) 5);
			}
			break;
		}
		case 12562: {
			BattleSprite sprite;
			(sprite = (BattleSprite) this.deref(args[0]))
					.addPathPoint((short) args[1],
							(short) args[2]);
			if (sprite == Game.playerHero) {
				Game.playerHero.setState((byte) 5);
			}
			break;
		}
		case 12563:
			((BattleSprite) this.deref(args[0])).path = null;
			break;
		case 12564:
			((BattleSprite) this.deref(args[0])).updateAnimation();
			break;
		case 12566:
			return storeObject(((BattleSprite) this.deref(args[0])).text);
		case 12567: {
			BattleSprite sprite = (BattleSprite) this.deref(args[0]);
			String text = (String) this.deref(args[1]);
			sprite.text = text;
			if (text != null && text.length() > 0 && sprite.tag != null
					&& sprite.tag.length() > 0) {
				// A nonempty text on a sprite with a nonempty tag is shown as the tag, a newline,
				// then the text.
				sprite.text = new StringBuffer().append(sprite.tag).append('\n').append(sprite.text).toString();
			}
			break;
		}
		case 12568:
			return storeObject(((BattleSprite) this.deref(args[0])).effectIds);
		case 12569:
			((BattleSprite) this.deref(args[0])).setEffects((byte[]) this
					.deref(args[1]));
			break;
		case 12570:
			if (((BattleSprite) this.deref(args[0])).outlined) {
				return 1;
			}

			return 0;
		case 12571:
			((BattleSprite) this.deref(args[0])).outlined = args[1] == 1;
			break;
		case 12572:
			if (((BattleSprite) this.deref(args[0])).visible) {
				return 1;
			}

			return 0;
		case 12573:
			((BattleSprite) this.deref(args[0])).visible = args[1] == 1;
			break;
		case 12574:
			((BattleSprite) this.deref(args[0])).loopMode = (byte) args[1];
			break;
		case 12575:
			// Writes three shorts into row args[4] of skillParams; row 2 fills indexes 6, 7 and 8.
			for (int i = 0; i < 3; ++i) {
				((BattleSprite) this.deref(args[0])).skillParams[i + args[4] * 3] = (short) args[i + 1];
			}
			break;
		case 12576:
			((BattleSprite) this.deref(args[0])).syncViewOffset(true);
			break;
		case 12577:
			return ((BattleSprite) this.deref(args[0])).attackKind;
		case 12578:
			((BattleSprite) this.deref(args[0])).setAttackKind((short) args[1]);
			break;
		case 12579:
			Game.deathPending = args[0] == 1;
			break;
		case 12800:
			if (Game.playerHero == null) {
				return 0;
			}
			return Game.playerHero.spriteId;
		case 12801: {
			PetSprite pet;
			if ((pet = ((PlayerSprite) this.deref(args[0])).pet) == null) {
				return 0;
			}
			return pet.spriteId;
		}
		case 12802:
			((PlayerSprite) this.deref(args[0])).pet = (PetSprite) this
					.deref(args[1]);
			break;
		case 12808:
			((PlayerSprite) this.deref(args[0])).skillId = (short) args[1];
			break;
		case 12809:
			((PlayerSprite) this.deref(args[0])).buildSkillTable();
			break;
		case 12812:
			((PlayerSprite) this.deref(args[0])).skillPoints = args[1];
			break;
		case 12814: {
			BattleSprite sprite;
			// Returns the id field of whichever sprite subtype matches, or 0 for any other sprite.
			if ((sprite = (BattleSprite) this.deref(args[0])) instanceof PlayerSprite) {
				return ((PlayerSprite) sprite).playerId;
			} else if (sprite instanceof MonsterSprite) {
				return ((MonsterSprite) sprite).monsterId;
			} else if (sprite instanceof NpcSprite) {
				return ((NpcSprite) sprite).npcId;
			} else {
				return sprite instanceof NetPlayerSprite ? ((NetPlayerSprite) sprite).ownerId : 0;
			}
		}
		case 12820:
			return ((PlayerSprite) this.deref(args[0])).skillId;
		case 12821:
			// A new short array of the map id and the player's x and y.
			return storeObject(new short[]{Game.currentMapId, Game.playerHero.posX, Game.playerHero.posY});
		case 13312:
			((NetPlayerSprite) this.deref(args[0])).configure(
					args[1] == 1,
					args[2], (short) args[3],
					(short) args[4], (short) args[5],
					(byte) args[6], (short) args[7],
					(byte) args[8], (byte) args[9],
					(PetSprite) this.deref(args[10]),
					args[11]);
			break;
		case 13313:
			return storeObject(Game.monsterList);
		case 13315:
			return ((NetPlayerSprite) this.deref(args[0])).avatarIndex;
		case 13316:
			return ((NetPlayerSprite) this.deref(args[0])).spriteType;
		case 13317:
			return ((NetPlayerSprite) this.deref(args[0])).ownerId;
		case 13318:
			return ((NetPlayerSprite) this.deref(args[0])).kind;
		case 13568:
			return PetSprite.forOwner((BattleSprite) this.deref(args[0])).spriteId;
		case 13824:
			return MonsterSprite.createTemplate().spriteId;
		case 13825:
			return storeObject(Game.monsterRespawnTimers);
		case 13826:
			return storeObject(Game.getMonster(args[0]).rollDrops());
		case 13827:
			((MonsterSprite) this.deref(args[0])).idleSpeed = (short) args[1];
			break;
		case 13828:
			((MonsterSprite) this.deref(args[0])).chaseSpeed = (short) args[1];
			break;
		case 13830:
			Game.addMonster((MonsterSprite) this.deref(args[0]));
			break;
		case 13831:
			Game.removeMonster((MonsterSprite) this.deref(args[0]));
			break;
		case 13833:
			return storeObject(Game.npcList);
		case 13834:
			((MonsterSprite) this.deref(args[0])).setVisible(args[1] == 1);
			break;
		case 13835:
			((MonsterSprite) this.deref(args[0])).load(args[1],
					(short) args[2],
					args[3] == 1,
					args[4] == 1,
					args[5] == 1,
					(short) args[6],
					(byte) args[7],
					(byte) args[8],
					(byte) args[9],
					(byte) args[10],
					args[11],
					(short[]) this.deref(args[12]),
					(byte[]) this.deref(args[13]),
					(short[]) this.deref(args[14]));
			break;
		case 13836:
			((MonsterSprite) this.deref(args[0])).setRegion(args[1]);
			break;
		case 14080:
			((NpcSprite) this.deref(args[0])).configure(args[1],
					(short) args[2],
					(byte) args[3],
					(byte) args[4],
					(short) args[5],
					(byte) args[6],
					args[7] == 1,
					args[8] == 1,
					args[9] == 1,
					(String) this.deref(args[10]));
			break;
		case 16129: {
			byte hudId = (byte) args[0];
			Game.hud.setHud(hudId, args[1], false);
			break;
		}
		case 16385:
			ScreenLoader.closeScreensAbove(null, 2);
			Game.resetGame();
			return 0;
		case 16387:
			GameUi.enterScene((String) this.deref(args[0]), args[1] == 1);
			return 0;
		case 16388:
			ChatMessageManager.removeEffect((short) args[0]);
			return 0;
		case 16389: {
			ByteArrayInputStream input = new ByteArrayInputStream(
					(byte[]) Game.resourceMap.get((String) this.deref(args[0])));
			return storeObject(new DataInputStream(input));
		}
		case 16390: {
			Graphics graphics = (Graphics) this.deref(args[0]);
			Game.hud.drawHud(graphics);
			break;
		}
		case 16400: {
			TaskThread task;
			(task = TaskThread.obtain((byte) args[1], (String) this.deref(args[0]), this)).wake();
			return storeObject(task);
		}
		case 16401:
			((TaskThread) this.deref(args[0])).recycle();
			break;
		case 16402: {
			TaskThread task;
			(task = TaskThread.obtain(TaskThread.LOAD_GROUP, "", this)).paramNames = this.deref(args[0]);
			task.paramTypes = this.deref(args[1]);
			task.wake();
			return storeObject(task);
		}
		case 16640:
			return storeObject(Game.syncManager.getBundle((String) this.deref(args[0])));
		case 16642:
			((Bundle) this.deref(args[0])).paintCell((Graphics) this
					.deref(args[1]), args[2], args[3],
					args[4], args[5]);
			break;
		case 16643:
			return ((Bundle) this.deref(args[0])).getCellWidth(args[1]);
		case 16644:
			return storeObject(((Bundle) this.deref(args[0])).getCellBounds(args[1]));
		case 16645:
			return ((Bundle) this.deref(args[0])).getCellCount();
		case 16646:
			return ((Bundle) this.deref(args[0])).getCellWidth(args[1]);
		case 16672:
			return UiAssets.drawNumberText((String) this.deref(args[1]),
					(Graphics) this.deref(args[0]), args[2], args[3], args[4]);
		case 16673:
			UiAssets.drawButton((Graphics) this.deref(args[0]), (byte) args[1],
					args[2], args[3], args[4]);
			break;
		case 16674:
			UiAssets.drawButtons((Graphics) this.deref(args[0]), args[1]);
			break;
		case 16675:
			UiAssets.drawArrow((Graphics) this.deref(args[0]), args[1], args[2],
					(byte) args[3]);
			break;
		case 16680:
			ChatMessageManager.notice = (String) this.deref(args[0]);
			break;
		case 16688:
			if (this.deref(args[0]).equals(this.deref(args[1]))) {
				return 1;
			}
			return 0;
		case 16689:
			Game.shakeOffsets = (int[]) this.deref(args[0]);
			Game.shakeInterval = args[1];
			Game.shakeLoops = args[2];
			Game.shakeIndex = 0;
			Game.shakeCount = 0;
			Game.shakePlaying = true;
			break;
		case 16690:
			Game.stopShake();
			break;
		case 16691:
			UiAssets.drawSelect((Graphics) this.deref(args[0]), args[1], args[2],
					args[3]);
			break;
		case 16709:
			if (Game.musicEnabled) {
				return 1;
			}
			return 0;
		case 16721:
			// Hour of day from serverTime taken as seconds: 90000 gives 90000 % 86400 = 3600, and
			// 3600 / 3600 = 1.
			return GameUi.serverTime % 86400 / 3600;
		case 18017:
			return storeObject(Game.tileAt(args[0], args[1]));
		case 18018:
			return storeObject(Game.objectAt(args[0], args[1]));
		case 18028:
			return ((TaskThread) this.deref(args[0])).state;
		case 18029: {
			String url = (String) this.deref(args[0]);
			if (args[1] == 1) {
				url = new StringBuffer().append("p").append(url).toString();
			}

			TaskThread task;
			(task = TaskThread.obtain(TaskThread.FETCH_HTTP, url, null)).headers = (Hashtable) this.deref(args[2]);
			task.postBody = (byte[]) this.deref(args[3]);
			task.wake();
			return storeObject(task);
		}
		case 18030:
			return Game.activeUnits.size();
		case 18032:
			// No break here, so execution falls into 18033 and the new name is also returned.
			GameUi.loginName = (String) this.deref(args[0]);
		case 18033:
			return storeObject(GameUi.loginName);
		case 18034:
			GameUi.busy = false;
			Game.playerHero.path = null;
			Game.playerHero.setState((byte) 0);
			break;
		case 18035:
			return Game.mapFlags & '\uffff';
		case 18036:
			if (ChatMessageManager.effects != null) {
				ChatMessageManager.clearEffects();
			}
			break;
		case 18037:
			return Game.cameraX;
		case 18038:
			return Game.cameraY;
		case 18039:
			return storeObject(Game.findPath(args[0],
					args[1], args[2], args[3]));
		case 18040:
			return Game.mapWidthTiles * Game.tileWidth;
		case 18041:
			return Game.mapHeightTiles * Game.tileHeight;
		case 18048: {
			TaskThread task;
			(task = TaskThread.obtain(TaskThread.SHOW_PLAYER_DATA, null, this)).paramNames = this.deref(args[0]);
			task.wake();
			break;
		}
		case 18049:
			return storeObject(Game.spriteTable);
		case 18050:
			return Game.mapWidthTiles;
		case 18051:
			return Game.mapHeightTiles;
		case 18052:
			Game.addMissionMessage((String) this.deref(args[0]));
			break;
		case 18053:
			try {
				// Blocks the calling thread, which holds the shared lock during a script call; an
				// interruption just ends the sleep.
				Thread.sleep(args[0]);
				break;
			} catch (Exception e) {
				break;
			}
		case 18054:
			return 11;
		case 18056: {
			byte hudId = (byte) args[0];
			boolean show = args[2] == 1;
			Game.hud.setHud(hudId, args[1], show);
			break;
		}
		case 18057:
			return TextUtils.drawTextSegments((Graphics) this.deref(args[0]),
					(String) this.deref(args[1]), args[2],
					args[3], args[4]);
		case 18064:
			Game.displayPending = true;
			break;
		case 18065:
			if (Game.findActiveUnit(args[0]) != null) {
				return Game.findActiveUnit(args[0]).spriteId;
			}
			return 0;
		case 18066:
			((NpcSprite) this.deref(args[0])).configure(args[1],
					(short) args[2],
					(byte) args[3],
					(byte) args[4],
					(short) args[5],
					(byte) args[6],
					args[7] == 1,
					args[8] == 1,
					args[9] == 1,
					(String) this.deref(args[10]),
					(String) this.deref(args[11]));
			break;
		case 18067:
			ChatMessageManager.showRoar(
					(String[]) this.deref(args[0]), args[1],
					args[2], args[3]);
			break;
		case 18068:
			this.host.startEffect((String) this.deref(args[0]),
					(Object[]) this.deref(args[1]), args[2],
					args[3], args[4], args[5] == 1,
					(byte) args[6], args[7], args[8], false);
			break;
		case 18177: {
			TaskThread task;
			(task = TaskThread.obtain(TaskThread.FETCH_RAW, (String) this.deref(args[0]), this)).wake();
			return storeObject(task);
		}
		default:
			break;
		}

		return 0;
	}

	/**
	 * Returns min when the range is empty. Otherwise it takes the absolute value of a random int
	 * modulo the range width: min 0, max 10000 gives a value from 0 to 9999.
	 */
	public static final int randomInRange(int min, int max) {
		if (max <= min) {
			return min;
		} else {
			int value = rng.nextInt();
			return min + Math.abs(value) % (max - min);
		}
	}

	/**
	 * Any exception from the vibration call is swallowed, so a failure simply does nothing.
	 */
	public static final void vibrate(int amp, long dur) {
		try {
			DeviceControl.startVibra(amp, dur);
			return;
		} catch (Exception e) {
			return;
		}
	}

	public final boolean isKeyHeld(byte keyIndex,
			byte consume) {
		return Game.isKeyHeld(keyIndex, consume != 0);
	}

	public final boolean isNotBusy() {
		return !Game.isBusy();
	}

	/**
	 * Arrays report their length, null gives 0, and any other object counts as 1.
	 */
	public final int lengthOf(Object obj) {
		if (obj instanceof boolean[]) {
			return ((boolean[]) obj).length;
		}
		if (obj instanceof byte[]) {
			return ((byte[]) obj).length;
		}
		if (obj instanceof short[]) {
			return ((short[]) obj).length;
		}
		if (obj instanceof int[]) {
			return ((int[]) obj).length;
		}
		if (obj instanceof Object[]) {
			return ((Object[]) obj).length;
		}
		if (obj == null) {
			return 0;
		}
		return 1;
	}

	/**
	 * If a script is waiting on a yield, resume(1) makes its pending value 1 so the next invoke
	 * with reference 3 continues it.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		this.lastCommand = command.getLabel();
		if (this.yieldRequested) {
			this.resume(1);
		}

	}

	static {
		// Both tables are indexed by opcode, and opcodes past the end of either table would throw
		// in execute.
		opcodeSizes = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5, 6, 6,
				0,
				0, 1, 1, 1, 2, 2, 2, 2, 5, 6, 6, 5, 5, 2, 0, 0,
				0, 3, 3, 3, 4, 1, 1, 5, 2, 2, 2, 2, 0, 0, 2, 0,
				0, 1, 1, 5, 3, 2, 1, 1, 2, 1, 3, 1, 1, 5, 5, 3,
				0, 13, 9, 3, 6, 6, 9, 6, 7, 5, 5};
		stackDeltas = new byte[]{0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1,
				0, 1, 1, 0, 0, -1, -1, -1, 0, 0, 0, 0, 0, 1, 1, 1, -1, 1, 0,
				0,
				0, 0, -1, -1, 0, 0, 0, 0, 0, -2, 0, -2, -1, -1, 0, 0, 0, 0,
				-2,
				1, 1, 1, -1, -3, 0, -1, 1, -1, -3, 1, -1, 1, 0, 3, 2, 2, 2,
				2,
				0, 1, 2, -1, 0};
		rng = new SeededRandom(System.currentTimeMillis());
		// The shared monitor exists from class load, before any load, invoke or heap call can use
		// it.
		lock = new Object();
	}
}
