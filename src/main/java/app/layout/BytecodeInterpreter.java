/*
 * Runs a stack-based bytecode program against a Frame. execute reads one opcode byte at a time
 * from a ByteStream and hands it to a small static helper that pops operands from the frame and
 * pushes results back, and it repeats until the stream ends, an unhandled opcode appears or a
 * return opcode exits. Jump and switch offsets are relative to the byte where the current
 * instruction began, which is kept in start. Block opcodes push and pop child frames, and the
 * return paths unwind them back to the frame execute was entered with. Errors surface as
 * CoreException tagged with the failing instruction's position and the frame's %SOURCE% value, and
 * the Runnable form runs a script and then repaints the main canvas.
 */
package app.layout;

import com.elravan.mjx.component.Indexable;
import com.elravan.mjx.component.Prototypeable;
import com.elravan.mjx.component.Scriptable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.core.Moblet;
import com.elravan.mjx.core.types.JSBoolean;
import com.elravan.mjx.core.types.JSFunction;
import com.elravan.mjx.core.types.JSNumber;
import com.elravan.mjx.core.types.JSObject;
import com.elravan.mjx.core.types.JSUndefined;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.StringUtil;
import com.elravan.mjx.util.TypeUtil;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Runnable wrapper holding one frame and stream pair for run(); every interpreting method is
 * static and can be called without an instance.
 */
public final class BytecodeInterpreter implements Runnable {

    /**
     * Identity sentinel meaning no value: execute returns it when the code ends without opcode 99,
     * and call sites compare a function's result against it with != so that nothing is pushed.
     */
    public static final Object NO_RESULT = new Object();

    /**
     * Frame and stream captured by the constructor; run() passes both straight to execute.
     */
    private Frame frame = null;

    private ByteStream reader = null;

    public BytecodeInterpreter(Frame frame, ByteStream reader) {
        this.frame = frame;
        this.reader = reader;
    }

    /**
     * Executes the stored program on the calling thread, then redraws the main canvas unless
     * Moblet.headless is set. A CoreException from execute propagates and skips the redraw.
     */
    public final void run() {
        BytecodeInterpreter.execute(this.frame, this.reader);
        if (!Moblet.headless) {
            MainCanvas.getInstance().renderFrame();
        }
    }

    /**
     * Interprets instructions from the stream's current position. frame changes as blocks open and
     * close, while entry stays the frame passed in and marks how far returns unwind. start holds
     * the offset of the opcode being run, so jump targets and error positions refer to the start
     * of the current instruction.
     */
    public static Object execute(Frame frame, ByteStream stream) {
        int start = stream.bytesRead();
        Frame entry = frame;
        try {
            int opcode;
            loop:
            while ((opcode = stream.readByte()) != -1) {
                // The pause gate is consulted before every instruction, so a pause can only take
                // hold between instructions, never inside one.
                PauseGate.getInstance().awaitResume();

                switch (opcode) {
                case 0:
                    printPopped(frame);
                    break;
                case 1:
                    loadVariable(frame, stream);
                    break;
                case 2:
                    storeVariable(frame, stream);
                    break;
                case 3:
                    declareVariable(frame, stream);
                    break;
                case 5:
                    pushInt(frame, stream);
                    break;
                case 6:
                    pushString(frame, stream);
                    break;
                case 7:
                    pushBoolean(frame, true);
                    break;
                case 8:
                    pushBoolean(frame, false);
                    break;
                case 9:
                    pushUndefined(frame);
                    break;
                case 10:
                    makeFunction(frame, stream);
                    break;
                case 11:
                    discard(frame);
                    break;
                case 12:
                    // Opens a nested block: the new frame has the current one as parent, a fresh
                    // List and the same context, so lookups can still reach outer names.
                    frame = new Frame(frame, new List(), frame.getContext());
                    break;
                case 13:
                    // Closes the block: clear releases its slots before control moves to the
                    // parent, so opcodes 12 and 13 have to be paired.
                    frame.clear();
                    frame = frame.getParent();
                    break;
                case 14:
                    duplicate(frame);
                    break;
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                    // Opcodes 17 to 21 are +, -, *, / and % in that order, as arithmetic shows.
                    arithmetic(frame, opcode);
                    break;
                case 22:
                    // 22 adds the inline int to the top value, and 23 subtracts it by negating it
                    // first, e.g. a top of 10 with operand 3 under 23 gives 7.
                    addConstant(frame, stream.readInt());
                    break;
                case 23:
                    addConstant(frame, -stream.readInt());
                    break;
                case 33:
                case 34:
                case 35:
                case 36:
                    compare(frame, opcode);
                    break;
                case 37:
                    compareEquality(frame, true);
                    break;
                case 38:
                    compareEquality(frame, false);
                    break;
                case 39:
                case 40:
                    logicalOp(frame, opcode);
                    break;
                case 41:
                    logicalNot(frame);
                    break;
                case 42:
                    typeOf(frame);
                    break;
                case 43:
                    instanceOf(frame);
                    break;
                case 49:
                    newObject(frame, stream);
                    break;
                case 50:
                    getMember(frame, stream.readString());
                    break;
                case 51:
                    setMember(frame, stream.readString());
                    break;
                case 52:
                    invokeMethod(frame, stream.readString(), stream.readVarint());
                    break;
                case 65:
                    // 65 jumps when the popped condition is true and 66 when it is false; the
                    // short offset is added to start.
                    jumpIf(frame, stream, true, start);
                    break;
                case 66:
                    jumpIf(frame, stream, false, start);
                    break;
                case 67:
                    // 67 jumps when the popped value is null or undefined, 68 when it is neither.
                    jumpIfNullish(frame, stream, true, start);
                    break;
                case 68:
                    jumpIfNullish(frame, stream, false, start);
                    break;
                case 69:
                    jump(stream, start);
                    break;
                case 70:
                    switchInt(frame, stream);
                    break;
                case 71:
                    switchString(frame, stream);
                    break;
                case 81:
                    setIndexed(frame);
                    break;
                case 82:
                    getIndexed(frame);
                    break;
                case 97:
                    // The current context is passed as the this value if the name resolves to a
                    // script function.
                    invokeGlobal(frame, stream.readString(), stream.readVarint(), frame.getContext());
                    break;
                case 98:
                    jumpTo(stream, start);
                    break;
                // Returns the popped value to the caller. Opcode 100 instead leaves the frame (and
                // the blocks still open in it) and ends with NO_RESULT.
                case 99:
                    return returnValue(frame, entry);
                case 100:
                    // Clears every block frame between the current one and entry, then entry
                    // itself, and moves to entry's parent; breaking the loop skips the start
                    // update.
                    for (; frame != entry; frame = frame.getParent()) frame.clear();
                    frame.clear();
                    frame = frame.getParent();
                    break loop;
                case 101:
                    frame.pload();
                    break;
                case 102:
                    frame.cload();
                    break;
                case 103:
                    // Replaces the context with the popped value. The XML opcodes below cast the
                    // context to XmlObject, so a non-XML context there ends in the generic catch
                    // as a wrapped ClassCastException.
                    frame.setContext(frame.pop());
                    break;
                // *** XML Stuff *** //
                case 113:
                    // Each XML opcode acts on the cursor of the current context: most push what
                    // the cursor returns, 136 and 137 only move it, and 144 replaces the context
                    // itself.
                    frame.push(((XmlObject) frame.getContext()).cursor.selectIndex(stream.readVarint()));
                    break;
                case 114:
                    frame.push(((XmlObject) frame.getContext()).cursor.getNode());
                    break;
                case 115:
                    frame.push(((XmlObject) frame.getContext()).cursor.getValue());
                    break;
                case 116:
                    frame.push(((XmlObject) frame.getContext()).cursor.getInnerXml());
                    break;
                case 117:
                    frame.push(((XmlObject) frame.getContext()).cursor.getFullXml());
                    break;
                case 128:
                    frame.push(((XmlObject) frame.getContext()).cursor.getCurrentPointer());
                    break;
                case 129: {
                    String path = stream.readString();
                    frame.push(((XmlObject) frame.getContext()).cursor.selectPath(path));
                    break;
                }
                case 130:
                    frame.push(((XmlObject) frame.getContext()).cursor.getData());
                    break;
                case 131:
                    frame.push(((XmlObject) frame.getContext()).cursor.getDataType());
                    break;
                case 132:
                    frame.push(((XmlObject) frame.getContext()).cursor.name);
                    break;
                case 133:
                    frame.push(((XmlObject) frame.getContext()).cursor.getPrevious());
                    break;
                case 134:
                    frame.push(((XmlObject) frame.getContext()).cursor.getNext());
                    break;
                case 135: {
                    XmlObject node = (XmlObject) frame.getContext();
                    // Sets the stream's mark; the stack is untouched.
                    frame.push(new XmlObject(node.cursor.document, node.cursor.currentNode, false));
                    break;
                }
                case 136:
                    ((XmlObject) frame.getContext()).cursor.stepIn();
                    break;
                case 137:
                    ((XmlObject) frame.getContext()).cursor.stepOut();
                    break;
                case 144:
                    frame.setContext(((XmlObject) frame.getContext()).parent());
                    break;
                case 145:
                case 146:
                case 147:
                case 148:
                case 149:
                    bitwiseOp(frame, opcode);
                    break;
                case 238:
                    stream.setMark();
                    break;
                default:
                    // Any opcode without a case, such as 4, 15 or 16, ends interpretation quietly
                    // with NO_RESULT instead of raising an error.
                    break loop;
                }

                // Reached only when an instruction finishes without leaving the loop; a jump has
                // already moved the stream, so start becomes the jump target.
                start = stream.bytesRead();
            }
        } catch (CoreException error) {
            // The innermost call sets the position; enclosing calls keep it.
            if (error.getPosition() < 0) {
                error.setPosition(start);
                // The source is looked up through the frame current at the failure, which may be a
                // nested block frame.
                error.setSource((String) frame.lookup("%SOURCE%"));
            }
            throw error;
        } catch (Exception error) {
            // Any other exception, such as an IOException from the stream, a ClassCastException or
            // a runtime error in a helper, is printed and wrapped with the current position and
            // source.
            error.printStackTrace();
            CoreException cerror = new CoreException("Unexpected error reading bytecode.", error);
            cerror.setPosition(start);
            cerror.setSource((String) frame.lookup("%SOURCE%"));
            throw cerror;
        }
        return NO_RESULT;
    }

    // The value popped first is the right-hand operand (the shift count), as in arithmetic
    private static void bitwiseOp(Frame frame, int opcode) {
        int number2 = TypeUtil.toInt(frame.pop());
        int number1 = TypeUtil.toInt(frame.pop());

        switch (opcode) {
        case 145:
            // Java uses only the low five bits of the shift count, so 1 << 33 gives 2; case 146
            // keeps the sign, so -8 >> 1 gives -4.
            frame.push((number1 << number2));
            break;
        case 146:
            frame.push((number1 >> number2));
            break;
        case 147:
            frame.push((number1 & number2));
            break;
        case 148:
            frame.push((number1 | number2));
            break;
        case 149:
            frame.push((number1 ^ number2));
            break;
        }
    }

    private static void print(String message) throws IOException {
        // Logs at level 1 through DebugLog; opcode 0 uses it to print the popped value.
        DebugLog.log(1, message);
    }

    private static void printPopped(Frame frame) throws IOException {
        print(TypeUtil.toString(frame.pop()));
    }

    private static void duplicate(Frame frame) throws IOException {
        // Pushes what peek returns without removing it, so the top value appears twice.
        frame.push(frame.peek());
    }

    private static void loadVariable(Frame frame, ByteStream stream) throws IOException {
        // Variable names for load, store and declare are read inline from the stream; the Frame
        // methods decide how the stack and scope change.
        frame.load(stream.readString());
    }

    private static void storeVariable(Frame frame, ByteStream stream) throws IOException {
        frame.store(stream.readString());
    }

    private static void declareVariable(Frame frame, ByteStream stream) throws IOException {
        frame.declare(stream.readString());
    }

    private static void pushInt(Frame frame, ByteStream stream) throws IOException {
        // Push operands follow the opcode inline, so each push helper moves the stream past its
        // operand.
        frame.push(stream.readInt());
    }

    private static void pushString(Frame frame, ByteStream stream) throws IOException {
        frame.push(stream.readString());
    }

    private static void pushBoolean(Frame frame, boolean value) throws IOException {
        frame.push(value);
    }

    private static void pushUndefined(Frame frame) throws IOException {
        frame.push(JSUndefined.getInstance());
    }

    private static void discard(Frame frame) throws IOException {
        frame.pop();
    }

    private static void arithmetic(Frame frame, int opcode) {
        // value2 is the right-hand operand because it was pushed last.
        Object value2 = frame.pop();
        Object value1 = frame.pop();
        try {
            switch (opcode) {
            case 17:
                // A String on the left always concatenates. A String on the right is first tried
                // as an integer, so 2 + "3" gives 5 while 2 + "a" gives "2a", and anything else
                // adds as ints.
                if (value1 instanceof String) {
                    frame.push(value1.toString() + TypeUtil.toString(value2));
                } else if (value2 instanceof String) {
                    try {
                        int number2 = Integer.parseInt((String) value2);
                        frame.push(TypeUtil.toInt(value1) + number2);
                    } catch (NumberFormatException error) {
                        frame.push(TypeUtil.toString(value1) + TypeUtil.toString(value2));
                    }
                } else {
                    frame.push(TypeUtil.toInt(value1) + TypeUtil.toInt(value2));
                }
                break;
            case 18:
                frame.push(TypeUtil.toInt(value1) - TypeUtil.toInt(value2));
                break;
            case 19:
                frame.push(TypeUtil.toInt(value1) * TypeUtil.toInt(value2));
                break;
            case 20:
                // Integer division truncates, so 7 / 2 gives 3; a zero divisor in / or % throws
                // ArithmeticException, which the catch below reports as divide by zero.
                frame.push(TypeUtil.toInt(value1) / TypeUtil.toInt(value2));
                break;
            case 21:
                frame.push(TypeUtil.toInt(value1) % TypeUtil.toInt(value2));
                break;
            }
        } catch (CoreException error) {
            // A CoreException from the TypeUtil conversions is rethrown unchanged so its own
            // message survives.
            throw error;
        } catch (Exception error) {
            throw new CoreException("Invalid divide by zero", error);
        }
    }

    private static void addConstant(Frame frame, int value) {
        frame.push(TypeUtil.toInt(frame.pop()) + value);
    }

    private static void logicalNot(Frame frame) {
        frame.push(!TypeUtil.toBoolean(frame.pop()));
    }

    private static void compareEquality(Frame frame, boolean equals) {
        // The first argument is the top of the stack, the right operand; opcode 38 pushes the
        // negated result.
        boolean eval = TypeUtil.equals(frame.pop(), frame.pop());
        frame.push(equals ? eval : !eval);
    }

    /**
     * The constructor name and argument count come from the stream, and the arguments come off the
     * stack. Predefined types are built by Moblet, and other names must resolve to a JSFunction.
     * The new object is pushed.
     */
    private static void newObject(Frame frame, ByteStream stream) throws IOException {
        String type = stream.readString();
        int argsNum = stream.readVarint();
        List args = frame.flush(argsNum);
        Object value = null;

        try {
            if (Moblet.getInstance().isPredefined(type)) {
                value = Moblet.getInstance().newInstance(type);
                if (value instanceof Prototypeable)
                    ((Prototypeable) value).initialize(args);
            } else {
                value = frame.lookup(type);
                // Every exception in this try, this CoreException included, is rewrapped below
                // under the message about creating a new object.
                if (value == null || !(value instanceof JSFunction))
                    throw new CoreException("Unknown constructor '" + type + "'");

                // Check for prototypes
                JSFunction function = (JSFunction) value;
                // With a Prototypeable prototype the new object is made from it; without a
                // prototype a plain JSObject is used. Either way the function runs with the new
                // object as this, and the object, not the function's return value, is pushed.
                if (function.get("prototype") != null) {
                    Object prototype = function.get("prototype");
                    if (prototype instanceof Prototypeable)
                        value = Moblet.newInstance((Prototypeable) prototype);
                    else
                        throw new CoreException("Unsupported prototype " + prototype);
                    function.invoke(frame, args, value);
                } else {
                    value = new JSObject();
                    function.invoke(frame, args, value);
                }
            }
            frame.push(value);
        } catch (Exception error) {
            throw new CoreException("Unexpected error creating new object '" + type + "'", error);
        }
    }

    private static void compare(Frame frame, int opcode) {
        Object value2 = frame.pop();
        Object value1 = frame.pop();
        // The opcode is passed through so TypeUtil picks which of the comparisons 33 to 36 to
        // apply.
        frame.push(TypeUtil.compare(value1, value2, opcode));
    }

    private static void logicalOp(Frame frame, int opcode) {
        // Both operands are already evaluated and popped, so 39 and 40 do not short-circuit here.
        boolean boolean2 = TypeUtil.toBoolean(frame.pop());
        boolean boolean1 = TypeUtil.toBoolean(frame.pop());
        switch (opcode) {
        case 39:
            frame.push((boolean1 && boolean2));
            break;
        case 40:
            frame.push((boolean1 || boolean2));
            break;
        default:
            throw new CoreException("Unexpected instruction in bytecode.");
        }
    }

    private static void typeOf(Frame frame) {
        Object arg = frame.pop();
        // null maps to the string form of the undefined singleton; the instanceof tests run top to
        // bottom, so a value matching several gets the first name.
        if (arg == null) {
            frame.push(JSUndefined.getInstance().toString());
        } else if (arg instanceof String) {
            frame.push("string");
        } else if (arg instanceof JSNumber) {
            frame.push("number");
        } else if (arg instanceof JSBoolean) {
            frame.push("boolean");
        } else if (arg instanceof JSFunction) {
            frame.push("function");
        } else if (arg instanceof JSObject) {
            frame.push("object");
        }
    }

    private static void instanceOf(Frame frame) {
        // The type name is on top of the stack and the tested value below it. Apart from the
        // built-in String check, only names registered in customTypes can match, and the match is
        // on the exact class name, so an instance of a subclass gives false.
        String type = TypeUtil.toString(frame.pop());
        Object arg = frame.pop();

        if (type.equals("String")) {
            frame.push(arg instanceof String);
        } else {
            Class registeredClass = (Class) Moblet.getInstance().customTypes.get(type);
            String registeredType = registeredClass == null ? null : registeredClass.getName();
            if (registeredType != null) {
                frame.push(arg.getClass().getName().equals(registeredType));
            } else {
                frame.push(false);
            }
        }
    }

    private static void jumpIf(Frame frame, ByteStream stream, boolean flag, int start) throws IOException {
        // The offset is read before the test so the stream is past the operand whether or not the
        // jump is taken; an instruction at 40 with offset 12 jumps to 52.
        int location = start + stream.readShort();
        if (TypeUtil.toBoolean(frame.pop()) == flag) {
            stream.seek(location);
        }
    }

    private static void jumpIfNullish(Frame frame, ByteStream stream,
            boolean flag, int start) throws IOException {
        int location = start + stream.readShort();
        Object value = frame.pop();
        // Both Java null and the undefined singleton count as nullish; false or 0 do not.
        boolean result = (value == null || value == JSUndefined.getInstance());

        if (result == flag) {
            stream.seek(location);
        }
    }

    private static void jump(ByteStream stream, int start) throws IOException {
        // The signed short offset is relative to the instruction start, so a negative offset jumps
        // backwards for loops.
        int offset = stream.readShort();
        stream.seek(start + offset);
    }

    // Case entries are opcode 72 (value and offset) or 73 (default offset)
    private static void switchInt(Frame frame, ByteStream stream) throws IOException {
        int switchValue = TypeUtil.toInt(frame.pop());
        // The case table follows the opcode directly and is read while the next byte is 72 or 73.
        // If nothing matches and there is no 73 entry, execution continues at the first byte after
        // the table.
        for (int op = stream.peekByte(); op == 72 || op == 73; op = stream.peekByte()) {
            int caseStart = stream.bytesRead();
            switch (stream.readByte()) {
            case 72: {
                int value = stream.readVarint();
                // Each entry's offset is relative to its own first byte, not to the switch opcode:
                // an entry at 120 with offset 30 targets 150.
                int jmp = caseStart + stream.readShort();
                if (switchValue == value) {
                    stream.seek(jmp);
                    return;
                }
                break;
            }
            case 73:
                // A 73 entry jumps unconditionally, so entries placed after it are never examined.
                stream.seek(caseStart + stream.readShort());
                return;
            }
        }
    }

    // Case entries are opcode 72 (string and offset) or 73 (default offset)
    private static void switchString(Frame frame, ByteStream stream) throws IOException {
        String switchValue = TypeUtil.toString(frame.pop());
        for (int op = stream.peekByte(); op == 72 || op == 73; op = stream.peekByte()) {
            int caseStart = stream.bytesRead();
            switch (stream.readByte()) {
            case 72: {
                // Unlike switchInt, the case label here is an inline string instead of a varint.
                String str = stream.readInlineString();
                int jmp = caseStart + stream.readShort();
                if (str.equals(switchValue)) {
                    stream.seek(jmp);
                    return;
                }
                break;
            }
            case 73:
                stream.seek(caseStart + stream.readShort());
                return;
            }
        }
    }

    private static void getIndexed(Frame frame) {
        // The container sits below the key. A String key turns this into a member read, and
        // getMember pops the container itself.
        Object key = frame.pop();
        // Handle object reference
        if (key instanceof String) {
            getMember(frame, (String) key);
            return;
        }
        int index = TypeUtil.toInt(key);
        Object object = frame.pop();
        if (object instanceof Indexable) {
            try {
                frame.push(((Indexable) object).get(index));
            } catch (ArrayIndexOutOfBoundsException error) {
                throw new CoreException("Array index out of bounds.");
            }
        } else if (object instanceof String) {
            // Indexing a String yields a one-character String; an out-of-range index throws
            // StringIndexOutOfBoundsException, which is not caught here and is wrapped by the
            // generic handler in execute.
            frame.push(String.valueOf(((String) object).charAt(index)));
        } else {
            throw new CoreException("Object " + object + " is not an Array type.");
        }
    }

    private static void setIndexed(Frame frame) {
        // Stack order from the top is key, value, container, so the bytecode pushes the container,
        // the value, then the key; nothing is pushed back.
        Object key = frame.pop();
        Object value = frame.pop();

        // If first index is member variable then this is an object
        // reference
        if (key instanceof String) {
            Object object = frame.pop();
            if (object instanceof Scriptable) {
                ((Scriptable) object).set((String) key, value);
            } else {
                throw new CoreException("Object " + object + " of type ("
                        + object.getClass().getName() + ") is not a Scriptable type.");
            }
            return;
        }

        int index = TypeUtil.toInt(key);
        Object target = frame.pop();
        if (target instanceof Indexable) {
            try {
                ((Indexable) target).set(index, value);
            } catch (ArrayIndexOutOfBoundsException error) {
                throw new CoreException("Array index out of bounds.");
            }
        } else {
            throw new CoreException("Object " + target
                    + " cannot be modified using indexer");
        }
    }

    private static void invokeMethod(Frame frame, String name, int argsNum) throws CoreException, IOException {
        // Arguments sit above the receiver, so they are flushed before the receiver is popped.
        List args = frame.flush(argsNum);
        Object object = frame.pop();

        if (object instanceof Scriptable) {
            Object value = ((Scriptable) object).get(name);
            // A missing member goes to the object's own invoke, which handles its native methods;
            // a member that exists but is not a JSFunction is an error.
            if (value == null || !(value instanceof JSFunction)) {
                if (value == null) {
                    if (object instanceof Scriptable) {
                        ((Scriptable) object).invoke(name, args, frame);
                        return;
                    } else {
                        return;
                    }
                }
                throw new CoreException("Failed to invoke method '" + name
                        + "' for object '" + object + "'");
            }
            JSFunction function = (JSFunction) value;
            // The receiver becomes this, and the result is pushed unless the function returned
            // NO_RESULT.
            Object retval = function.invoke(frame, args, object);
            if (retval != NO_RESULT) {
                frame.push(retval);
            }
        } else if (object instanceof String) {
            // Method calls on Strings go by name to StringUtil with the same frame.
            StringUtil.invoke((String) object, name, args, frame);
        } else {
            String type = object == null ? "null" : object.getClass().getName();
            throw new CoreException(type + " is not a Scriptable type");
        }
    }

    private static void invokeGlobal(Frame frame, String name, int argsNum,
            Object context) throws IOException {
        List args = null;
        // With no arguments args stays null and nothing is flushed, so callees receive null
        // instead of an empty List.
        if (argsNum > 0) {
            args = frame.flush(argsNum);
        }

        Object object = frame.lookup(name);
        // Names that do not resolve to a script function in scope go to the built-in invoke on
        // Moblet.
        if (object == null || !(object instanceof JSFunction)) {
            Moblet.getInstance().invoke(name, args, frame);
            return;
        }

        JSFunction function = (JSFunction) object;
        Object retval = function.invoke(frame, args, context);
        if (retval != NO_RESULT) {
            frame.push(retval);
        }
    }

    private static void jumpTo(ByteStream stream, int start) throws IOException {
        int loc = stream.readShort();
        stream.seek(start + loc);
    }

    private static void makeFunction(Frame frame, ByteStream stream) throws IOException {
        // The JSFunction is given the varint and the stream object; this instruction reads nothing
        // more.
        int loc = stream.readVarint();
        JSFunction function = new JSFunction(loc, stream);
        frame.push(function);
    }

    private static Object returnValue(Frame frame, Frame entry) throws IOException {
        // The value is popped from the current frame before any clearing, so clearing cannot
        // discard it.
        Object value = frame.pop();
        // Blocks still open inside the function are left too, releasing their slots.
        for (; frame != entry; frame = frame.getParent()) frame.clear();
        frame.clear();
        return value;
    }

    // -1106363674, -1221029593 and 113126854 are the hash codes of
    // "length", "height" and "width"
    private static void getMember(Frame frame, String name) {
        // The hash is computed once and matched against the constants listed above instead of
        // comparing strings.
        int hash = name.hashCode();
        Object value = frame.pop();
        if (value != null && value instanceof Scriptable) {
            Scriptable object = (Scriptable) value;
            // A Scriptable answers any name, and whatever get returns, null included, is pushed.
            frame.push(object.get(name));
        } else if (value != null && value instanceof String && name != null && hash == -1106363674) {
            frame.push(((String) value).length());
        }  else if(value != null && value instanceof byte[] && name != null && hash == -1106363674) {
            frame.push(((byte[])value).length);
        } else if(value != null && value instanceof Image && name != null) {
            switch(hash){
                case -1221029593: frame.push(((Image)value).getHeight());
                break;
                case 113126854: frame.push(((Image)value).getWidth());
                break;
                // On an Image, any member name other than height gives the width.
                default: frame.push(((Image)value).getWidth());
                break;
            }
        } else {
            throw new CoreException("Failed to load member variable '" + name
                    + "' for object '" + value + "'");
        }
    }

    private static void setMember(Frame frame, String name) {
        // The value is on top and the receiver below it; nothing is pushed back after the store.
        Object value = frame.pop();
        Object object = frame.pop();
        if (object instanceof Scriptable) {
            ((Scriptable) object).set(name, value);
        } else {
            throw new CoreException("Failed to store member variable '" + name
                    + "' for object '" + object + "'");
        }
    }

}
