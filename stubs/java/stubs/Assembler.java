// Stand-in for the server-side moblet compiler: assembles a plain-text listing (shared/moblet-listing.md)
// into the container that Moblet.load and BytecodeInterpreter read: varint L, an L-byte string table
// (each distinct string once, UTF-8, NUL-terminated), then the body. gzip() wraps it for the wire.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Assembles a listing in two passes over a list of Ins records. The first pass tokenizes each line
 * and maps each label to the index of the next instruction. It also stores each distinct string
 * operand in the table at its first use, checks operand counts, and accepts case and default only
 * after a switch, with nothing but labels, blank lines or other table entries between. After every
 * label is checked, a layout loop recomputes sizes until none change, because a func operand is a
 * varint of its target's offset. The last pass writes jump, case and default targets as big-endian
 * signed 16-bit offsets from the start of their own instruction.
 */
public final class Assembler {
    // Operand kinds
    private static final int NONE = 0, STR = 1, STR_ARGC = 2, I32 = 3, JUMP = 4, FUNC = 5, VARINT = 6,
            SWITCH = 7, CASE = 8, DEFAULT = 9;
    private static final Map<String, int[]> OPS = new HashMap<>(); // mnemonic -> {kind, opcode}

    static {
        ops(NONE, "print 0 true 7 false 8 undef 9 pop 11 enter 12 leave 13 dup 14 add 17 sub 18 mul 19 div 20"
                + " mod 21 gt 33 ge 34 lt 35 le 36 eq 37 ne 38 and 39 or 40 not 41 typeof 42 instanceof 43"
                + " setidx 81 getidx 82 ret 99 end 100 args 101 this 102 setthis 103 xnode 114 xvalue 115"
                + " xinner 116 xfull 117 xpointer 128 xdata 130 xtype 131 xname 132 xprev 133 xnext 134"
                + " xclone 135 xin 136 xout 137 xparent 144 shl 145 shr 146 band 147 bor 148 bxor 149 mark 238");
        ops(STR, "load 1 store 2 var 3 str 6 get 50 set 51 xpath 129");
        ops(STR_ARGC, "new 49 call 52 gcall 97");
        ops(I32, "int 5 addk 22 subk 23");
        ops(JUMP, "jt 65 jf 66 jnull 67 jnotnull 68 jmp 69 goto 98");
        ops(FUNC, "func 10");
        ops(VARINT, "xindex 113");
        ops(SWITCH, "switch 70 sswitch 71");
        ops(CASE, "case 72");
        ops(DEFAULT, "default 73");
    }

    private static void ops(int kind, String list) {
        String[] p = list.split(" ");
        for (int i = 0; i < p.length; i += 2) OPS.put(p[i], new int[] {kind, Integer.parseInt(p[i + 1])});
    }

    /** One instruction (or switch-table entry) of the listing. */
    private static final class Ins {
        int line, kind, op, str = -1, num, size;
        String label;        // jump/func/case target
        byte[] caseText;     // sswitch case value (inline)
    }

    /** A token: a bare word or a double-quoted string literal. */
    private static final class Tok {
        final String text; final boolean quoted;
        Tok(String text, boolean quoted) { this.text = text; this.quoted = quoted; }
    }

    private Assembler() {}

    /** Assembles a listing; throws IllegalArgumentException("line N: ...") on any error. */
    public static byte[] assemble(String listing) {
        List<Ins> code = new ArrayList<>();
        Map<String, Integer> labels = new HashMap<>();         // label -> index into code
        Map<String, Integer> strings = new LinkedHashMap<>();  // string -> table offset
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        String[] lines = listing.split("\r?\n|\r", -1);
        int tableKind = -1;                                    // opcode of the switch whose table is open
        for (int n = 1; n <= lines.length; n++) {
            List<Tok> t = tokens(lines[n - 1], n);
            if (t.isEmpty()) continue;
            Tok first = t.get(0);
            if (!first.quoted && first.text.endsWith(":") && first.text.length() > 1) {
                String name = first.text.substring(0, first.text.length() - 1);
                if (t.size() != 1) throw err(n, "a label must be alone on its line");
                if (labels.put(name, code.size()) != null) throw err(n, "label " + name + " defined twice");
                continue;
            }
            int[] op = first.quoted ? null : OPS.get(first.text);
            if (op == null) throw err(n, "unknown mnemonic " + first.text);
            Ins in = new Ins();
            in.line = n; in.kind = op[0]; in.op = op[1];
            int want;
            switch (in.kind) {
                case NONE: case SWITCH: want = 0; break;
                case STR: case I32: case JUMP: case FUNC: case VARINT: case DEFAULT: want = 1; break;
                default: want = 2; // STR_ARGC, CASE
            }
            if (t.size() - 1 != want) throw err(n, first.text + " takes " + want + " operand(s), got " + (t.size() - 1));
            if ((in.kind == CASE || in.kind == DEFAULT) && tableKind < 0)
                throw err(n, first.text + " outside a switch table");
            switch (in.kind) {
                case STR: case STR_ARGC: {
                    String s = quoted(t.get(1), n);
                    Integer off = strings.get(s);
                    if (off == null) {
                        strings.put(s, off = table.size());
                        byte[] b = s.getBytes(StandardCharsets.UTF_8);
                        table.write(b, 0, b.length);
                        table.write(0);
                    }
                    in.str = off;
                    if (in.kind == STR_ARGC) {
                        in.num = number(t.get(2), n);
                        if (in.num < 0) throw err(n, "bad operand " + t.get(2).text + ": argc must not be negative");
                    }
                    break;
                }
                case I32: case VARINT: in.num = number(t.get(1), n); break;
                case JUMP: case FUNC: case DEFAULT: in.label = word(t.get(1), n); break;
                case CASE:
                    if (tableKind == 71) {
                        in.caseText = quoted(t.get(1), n).getBytes(StandardCharsets.UTF_8);
                    } else {
                        in.num = number(t.get(1), n);
                    }
                    in.label = word(t.get(2), n);
                    break;
                default:
            }
            tableKind = in.kind == SWITCH ? in.op : (in.kind == CASE || in.kind == DEFAULT) ? tableKind : -1;
            code.add(in);
        }
        for (Ins in : code) {
            if (in.label != null && !labels.containsKey(in.label)) throw err(in.line, "undefined label " + in.label);
        }

        // Lay out: only `func` has a size that depends on label offsets; repeat until stable (it only grows).
        int[] offsets = new int[code.size() + 1];
        boolean changed = true;
        while (changed) {
            changed = false;
            int pos = 0;
            for (int i = 0; i < code.size(); i++) {
                Ins in = code.get(i);
                offsets[i] = pos;
                int size = size(in, in.label == null ? 0 : offsets[labels.get(in.label)]);
                if (size != in.size) { in.size = size; changed = true; }
                pos += in.size;
            }
            offsets[code.size()] = pos;
        }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < code.size(); i++) {
            Ins in = code.get(i);
            int target = in.label == null ? 0 : offsets[labels.get(in.label)];
            body.write(in.op);
            switch (in.kind) {
                case STR: varint(body, in.str); break;
                case STR_ARGC: varint(body, in.str); varint(body, in.num); break;
                case I32: for (int s = 24; s >= 0; s -= 8) body.write(in.num >>> s); break;
                case VARINT: varint(body, in.num); break;
                case FUNC: varint(body, target); break;
                case JUMP: case DEFAULT: i16(body, target - offsets[i], in); break;
                case CASE:
                    if (in.caseText != null) {
                        body.write(in.caseText, 0, in.caseText.length);
                        body.write(0);
                    } else {
                        varint(body, in.num);
                    }
                    i16(body, target - offsets[i], in);
                    break;
                default:
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, table.size());
        out.write(table.toByteArray(), 0, table.size());
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    private static int size(Ins in, int target) {
        switch (in.kind) {
            case STR: return 1 + varintSize(in.str);
            case STR_ARGC: return 1 + varintSize(in.str) + varintSize(in.num);
            case I32: return 5;
            case JUMP: case DEFAULT: return 3;
            case FUNC: return 1 + varintSize(target);
            case VARINT: return 1 + varintSize(in.num);
            case CASE: return 3 + (in.caseText != null ? in.caseText.length + 1 : varintSize(in.num));
            default: return 1;
        }
    }

    private static void i16(ByteArrayOutputStream out, int rel, Ins in) {
        if (rel < Short.MIN_VALUE || rel > Short.MAX_VALUE)
            throw err(in.line, "jump to " + in.label + " out of i16 range (" + rel + ")");
        out.write(rel >> 8);
        out.write(rel);
    }

    /** Big-endian 7-bit groups, high bit = more follows; negative values take 5 bytes. */
    static void varint(ByteArrayOutputStream out, int value) {
        long v = value & 0xffffffffL;
        for (int shift = (varintSize(value) - 1) * 7; shift > 0; shift -= 7) out.write((int) (v >>> shift) & 0x7f | 0x80);
        out.write((int) v & 0x7f);
    }

    static int varintSize(int value) {
        long v = value & 0xffffffffL;
        int n = 1;
        while ((v >>>= 7) != 0) n++;
        return n;
    }

    public static byte[] gzip(byte[] data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(data);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Splits a line into words and "strings" (escapes \" \\ \n), dropping a ; comment outside strings. */
    private static List<Tok> tokens(String line, int n) {
        List<Tok> out = new ArrayList<>();
        int i = 0, len = line.length();
        while (i < len) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == ';') break;
            StringBuilder sb = new StringBuilder();
            if (c == '"') {
                for (i++; ; i++) {
                    if (i >= len) throw err(n, "unterminated string");
                    c = line.charAt(i);
                    if (c == '"') { i++; break; }
                    if (c == '\\') {
                        char e = ++i < len ? line.charAt(i) : ' ';
                        if (e == 'n') sb.append('\n');
                        else if (e == '"' || e == '\\') sb.append(e);
                        else throw err(n, "bad escape \\" + e);
                    } else {
                        sb.append(c);
                    }
                }
                out.add(new Tok(sb.toString(), true));
            } else {
                while (i < len && !Character.isWhitespace(c = line.charAt(i)) && c != ';' && c != '"') { sb.append(c); i++; }
                out.add(new Tok(sb.toString(), false));
            }
        }
        return out;
    }

    private static String quoted(Tok t, int n) {
        if (!t.quoted) throw err(n, "bad operand " + t.text + ": expected a \"string\"");
        return t.text;
    }

    private static String word(Tok t, int n) {
        if (t.quoted) throw err(n, "bad operand \"" + t.text + "\": expected a label");
        return t.text;
    }

    private static int number(Tok t, int n) {
        try {
            if (t.quoted) throw new NumberFormatException();
            return Integer.parseInt(t.text);
        } catch (NumberFormatException e) {
            throw err(n, "bad operand " + (t.quoted ? "\"" + t.text + "\"" : t.text) + ": expected an integer");
        }
    }

    private static IllegalArgumentException err(int line, String msg) {
        return new IllegalArgumentException("line " + line + ": " + msg);
    }
}
