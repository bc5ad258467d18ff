/**
 * Turns a method's code into text, one instruction a line.
 */
public final class RecordFormatter {
    /** Mnemonics of the opcodes 0x00-0xC9, in order. */
    private static final String[] NAMES = new StringList("nop aconst_null iconst_m1 iconst_0 iconst_1 iconst_2 "
            + "iconst_3 iconst_4 iconst_5 lconst_0 lconst_1 fconst_0 fconst_1 fconst_2 dconst_0 dconst_1 "
            + "bipush sipush ldc ldc_w ldc2_w iload lload fload dload aload iload_0 iload_1 iload_2 iload_3 "
            + "lload_0 lload_1 lload_2 lload_3 fload_0 fload_1 fload_2 fload_3 dload_0 dload_1 dload_2 "
            + "dload_3 aload_0 aload_1 aload_2 aload_3 iaload laload faload daload aaload baload caload "
            + "saload istore lstore fstore dstore astore istore_0 istore_1 istore_2 istore_3 lstore_0 "
            + "lstore_1 lstore_2 lstore_3 fstore_0 fstore_1 fstore_2 fstore_3 dstore_0 dstore_1 dstore_2 "
            + "dstore_3 astore_0 astore_1 astore_2 astore_3 iastore lastore fastore dastore aastore "
            + "bastore castore sastore pop pop2 dup dup_x1 dup_x2 dup2 dup2_x1 dup2_x2 swap iadd ladd fadd "
            + "dadd isub lsub fsub dsub imul lmul fmul dmul idiv ldiv fdiv ddiv irem lrem frem drem ineg "
            + "lneg fneg dneg ishl lshl ishr lshr iushr lushr iand land ior lor ixor lxor iinc i2l i2f i2d "
            + "l2i l2f l2d f2i f2l f2d d2i d2l d2f i2b i2c i2s lcmp fcmpl fcmpg dcmpl dcmpg ifeq ifne iflt "
            + "ifge ifgt ifle if_icmpeq if_icmpne if_icmplt if_icmpge if_icmpgt if_icmple if_acmpeq "
            + "if_acmpne goto jsr ret tableswitch lookupswitch ireturn lreturn freturn dreturn areturn "
            + "return getstatic putstatic getfield putfield invokevirtual invokespecial invokestatic "
            + "invokeinterface invokedynamic new newarray anewarray arraylength athrow checkcast "
            + "instanceof monitorenter monitorexit wide multianewarray ifnull ifnonnull goto_w jsr_w", " ").toArray();

    /** Element types of newarray, for its operands 4-11. */
    private static final String[] ARRAY_TYPES = {"boolean", "char", "float", "double", "byte", "short", "int", "long"};

    // Operand kinds of the opcodes; 0 (no operand) for the rest.
    private static final int BYTE = 1;       // bipush: signed byte
    private static final int SHORT = 2;      // sipush: signed short
    private static final int CONSTANT = 3;   // ldc: constant pool index u1
    private static final int CONSTANT2 = 4;  // constant pool index u2
    private static final int LOCAL = 5;      // local variable index u1
    private static final int IINC = 6;       // local index u1, signed byte
    private static final int BRANCH = 7;     // signed 16-bit offset
    private static final int BRANCH4 = 8;    // signed 32-bit offset
    private static final int TABLE = 9;      // tableswitch
    private static final int LOOKUP = 10;    // lookupswitch
    private static final int INTERFACE = 11; // invokeinterface: u2 index, u1 count, u1 0
    private static final int DYNAMIC = 12;   // invokedynamic: u2 index, two zero bytes
    private static final int NEWARRAY = 13;  // newarray: u1 array type
    private static final int MULTI = 14;     // multianewarray: u2 index, u1 dimensions
    private static final int WIDE = 15;      // wide and the instruction it widens

    private static final int[] KINDS = new int[NAMES.length];

    static {
        kind(0x10, 0x10, BYTE);
        kind(0x11, 0x11, SHORT);
        kind(0x12, 0x12, CONSTANT);
        kind(0x13, 0x14, CONSTANT2);
        kind(0x15, 0x19, LOCAL);
        kind(0x36, 0x3A, LOCAL);
        kind(0x84, 0x84, IINC);
        kind(0x99, 0xA8, BRANCH);
        kind(0xA9, 0xA9, LOCAL);
        kind(0xAA, 0xAA, TABLE);
        kind(0xAB, 0xAB, LOOKUP);
        kind(0xB2, 0xB8, CONSTANT2);
        kind(0xB9, 0xB9, INTERFACE);
        kind(0xBA, 0xBA, DYNAMIC);
        kind(0xBB, 0xBB, CONSTANT2);
        kind(0xBC, 0xBC, NEWARRAY);
        kind(0xBD, 0xBD, CONSTANT2);
        kind(0xC0, 0xC1, CONSTANT2);
        kind(0xC4, 0xC4, WIDE);
        kind(0xC5, 0xC5, MULTI);
        kind(0xC6, 0xC7, BRANCH);
        kind(0xC8, 0xC9, BRANCH4);
    }

    private static void kind(int first, int last, int kind) {
        for (int op = first; op <= last; op++) {
            KINDS[op] = kind;
        }
    }

    private final ClassFile classFile;

    public RecordFormatter(ClassFile classFile) {
        this.classFile = classFile;
    }

    /**
     * One line per instruction, "offset: mnemonic operands". Constant pool operands show as
     * "#index text", branch targets as absolute offsets; each switch case takes a line of its own
     * after the switch, "    key: target". An opcode above 0xC9 shows as its number.
     */
    public final String format(int[] code) {
        StringBuffer text = new StringBuffer();
        int pc = 0;
        while (pc < code.length) {
            int op = code[pc];
            text.append(pc).append(": ");
            if (op >= NAMES.length) {
                text.append(op).append('\n');
                pc++;
                continue;
            }
            text.append(NAMES[op]);
            int next = pc + 1;
            switch (KINDS[op]) {
            case BYTE:
                text.append(' ').append((byte) code[pc + 1]);
                next = pc + 2;
                break;
            case SHORT:
                text.append(' ').append((short) u2(code, pc + 1));
                next = pc + 3;
                break;
            case CONSTANT:
                constant(text, code[pc + 1]);
                next = pc + 2;
                break;
            case CONSTANT2:
                constant(text, u2(code, pc + 1));
                next = pc + 3;
                break;
            case LOCAL:
                text.append(' ').append(code[pc + 1]);
                next = pc + 2;
                break;
            case IINC:
                text.append(' ').append(code[pc + 1]).append(' ').append((byte) code[pc + 2]);
                next = pc + 3;
                break;
            case BRANCH:
                text.append(' ').append(pc + (short) u2(code, pc + 1));
                next = pc + 3;
                break;
            case BRANCH4:
                text.append(' ').append(pc + s4(code, pc + 1));
                next = pc + 5;
                break;
            case INTERFACE:
                constant(text, u2(code, pc + 1));
                text.append(' ').append(code[pc + 3]);
                next = pc + 5;
                break;
            case DYNAMIC:
                constant(text, u2(code, pc + 1));
                next = pc + 5;
                break;
            case NEWARRAY:
                text.append(' ').append(ARRAY_TYPES[code[pc + 1] - 4]);
                next = pc + 2;
                break;
            case MULTI:
                constant(text, u2(code, pc + 1));
                text.append(' ').append(code[pc + 3]);
                next = pc + 4;
                break;
            case WIDE:
                // wide iinc has a 16-bit index and a signed 16-bit constant, the other forms a
                // 16-bit index.
                text.append(' ').append(NAMES[code[pc + 1]]).append(' ').append(u2(code, pc + 2));
                if (code[pc + 1] == 0x84) {
                    text.append(' ').append((short) u2(code, pc + 4));
                    next = pc + 6;
                } else {
                    next = pc + 4;
                }
                break;
            case TABLE: {
                // 0-3 padding bytes put the operands at a multiple of 4 from the code start.
                int p = (pc + 4) & ~3;
                int low = s4(code, p + 4);
                int count = s4(code, p + 8) - low + 1;
                text.append(' ').append(low).append("..").append(low + count - 1)
                        .append(" default: ").append(pc + s4(code, p));
                p += 12;
                for (int i = 0; i < count; i++, p += 4) {
                    text.append("\n    ").append(low + i).append(": ").append(pc + s4(code, p));
                }
                next = p;
                break;
            }
            case LOOKUP: {
                int p = (pc + 4) & ~3;
                int count = s4(code, p + 4);
                text.append(' ').append(count).append(" default: ").append(pc + s4(code, p));
                p += 8;
                for (int i = 0; i < count; i++, p += 8) {
                    text.append("\n    ").append(s4(code, p)).append(": ").append(pc + s4(code, p + 4));
                }
                next = p;
                break;
            }
            }
            text.append('\n');
            pc = next;
        }
        return text.toString();
    }

    private static int u2(int[] code, int p) {
        return code[p] << 8 | code[p + 1];
    }

    private static int s4(int[] code, int p) {
        return code[p] << 24 | code[p + 1] << 16 | code[p + 2] << 8 | code[p + 3];
    }

    /**
     * Appends " #index" and the text of the constant.
     */
    private void constant(StringBuffer text, int index) {
        text.append(" #").append(index).append(' ').append(constantText(index));
    }

    /**
     * A constant as text: a Utf8 as it is, a String quoted, a number as its value, a Class,
     * MethodType, Module or Package as the name it holds, a field or method reference as
     * owner.name:descriptor, a MethodHandle as its reference and a (Invoke)Dynamic as
     * bootstrap:name:descriptor.
     */
    private String constantText(int index) {
        Object constant = classFile.pool.elementAt(index);
        if (constant instanceof Utf8Info) {
            return ((Utf8Info) constant).value;
        }
        int[] entry = (int[]) constant;
        switch (entry[0]) {
        case 3:
            return String.valueOf(entry[1]);
        case 4:
            return Float.intBitsToFloat(entry[1]) + "f";
        case 5:
            return (((long) entry[1] << 32) | (entry[2] & 0xFFFFFFFFL)) + "L";
        case 6:
            return String.valueOf(Double.longBitsToDouble(((long) entry[1] << 32) | (entry[2] & 0xFFFFFFFFL)));
        case 8:
            return "\"" + constantText(entry[1]) + "\"";
        case 9:
        case 10:
        case 11:
            return constantText(entry[1]) + "." + constantText(entry[2]);
        case 12:
            return constantText(entry[1]) + ":" + constantText(entry[2]);
        case 15:
            return constantText(entry[2]);
        case 17:
        case 18:
            return entry[1] + ":" + constantText(entry[2]);
        default:
            return constantText(entry[1]);
        }
    }
}
