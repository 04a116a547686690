/*
 * Checks the script rules by assembling compact listings and running them with BytecodeInterpreter
 * on the Moblet singleton, or by invoking Scriptable methods directly through call. run expands
 * and assembles a listing and returns what its ret leaves. call wraps the arguments into a List
 * and pops the result from a fresh Frame. fails asserts that a CoreException with a given message
 * text is raised. Globals set on the Moblet singleton, such as o and heard, stay there between
 * tests.
 */
package com.elravan.mjx.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.layout.ByteStream;
import app.layout.BytecodeInterpreter;
import com.elravan.mjx.component.Scriptable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.core.Moblet;
import com.elravan.mjx.core.types.JSArray;
import com.elravan.mjx.core.types.JSBoolean;
import com.elravan.mjx.core.types.JSDate;
import com.elravan.mjx.core.types.JSLong;
import com.elravan.mjx.core.types.JSMath;
import com.elravan.mjx.core.types.JSNumber;
import com.elravan.mjx.core.types.JSObject;
import com.elravan.mjx.core.types.JSUndefined;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Assembler;

/** The rules under jobs 35-38, run on the interpreter and the types directly (no emulator). */
public class ScriptRulesTest {
    // Sunday 2026-03-29 10:20:30 UTC, 12:20:30 in Berlin (summer time began at 02:00 that day)
    static final long SUNDAY = 1774779630000L;

    /**
     * The Date expectations are in Berlin local time, and Array has to be registered here because
     * no emulator starts to define it.
     */
    @BeforeClass
    public static void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        Moblet.getInstance().defineType("Array", new JSArray());
    }

    /**
     * The listing uses the ScriptJobsTest shorthand; the frame's third argument is the Moblet, so
     * load and store of globals reach its members.
     */
    static Object run(String listing) throws Exception {
        return BytecodeInterpreter.execute(new Frame(null, null, Moblet.getInstance()),
            new ByteStream(Assembler.assemble(ScriptJobsTest.expand(listing))));
    }

    /**
     * Integer arguments become JSNumber and anything else (strings, null) is passed as is; returns
     * null when the method pushed nothing.
     */
    static Object call(Scriptable target, String method, Object... args) {
        Frame frame = new Frame(null, null, null);
        List list = new List();
        for (Object a : args) {
            list.push(a instanceof Integer ? new JSNumber((Integer) a) : a);
        }
        target.invoke(method, list, frame);
        return frame.size() > 0 ? frame.pop() : null;
    }

    /**
     * Lets the lambdas given to fails throw checked exceptions from run.
     */
    interface Body {
        void run() throws Exception;
    }

    /**
     * Only a CoreException is caught, so fail's AssertionError and any other exception still end
     * the test.
     */
    static void fails(String message, Body r) throws Exception {
        try {
            r.run();
            fail("no error, expected " + message);
        } catch (CoreException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void conversionsAndComparisons() throws Exception {
        // A blank string converts to 0, while a non-numeric one such as "x" raises.
        assertEquals(0, TypeUtil.toInt("  "));
        assertEquals(0, TypeUtil.toInt(JSUndefined.getInstance()));
        assertEquals(1, TypeUtil.toInt(new JSBoolean(true)));
        fails("NaN Invalid Number Format", () -> TypeUtil.toInt("x"));
        assertFalse(TypeUtil.toBoolean(new JSNumber(-1))); // only positive numbers are true
        assertFalse(TypeUtil.toBoolean(" "));
        assertTrue(TypeUtil.toBoolean(new JSObject()));
        // Loose equality converts, so 5 equals "5" and true equals 1, but null does not equal
        // undefined.
        assertTrue(TypeUtil.equals(new JSNumber(5), "5"));
        assertTrue(TypeUtil.equals(new JSBoolean(true), new JSNumber(1)));
        assertFalse(TypeUtil.equals(null, JSUndefined.getInstance()));
        assertTrue(TypeUtil.compare("10", new JSNumber(9), 33));
    }

    @Test
    public void longsCompareByValue() {
        // two Date getTime values: equal ones were told apart by identity, and a month apart the
        // low 32 bits alone ordered them the wrong way
        assertTrue(TypeUtil.equals(new JSLong(SUNDAY), new JSLong(SUNDAY)));
        assertTrue(TypeUtil.compare(new JSLong(1767225600000L), new JSLong(1769904000000L), 35));
    }

    @Test
    public void concatenationVersusAddition() throws Exception {
        // A numeric string added to an int gives the sum 7, a non-numeric one concatenates to
        // "3x", and a string on the left concatenates to "34".
        assertEquals("7", String.valueOf(run("int 3|str '4'|add|ret")));
        assertEquals("3x", run("int 3|str 'x'|add|ret"));
        assertEquals("34", run("str '3'|int 4|add|ret"));
    }

    @Test
    public void switchFallsThrough() throws Exception {
        // no case matches and there is no default: on after the table, then into the next case's code
        assertEquals("none,one", run("str ''|int 5|switch|case 1 one|str 'none,'|add|one:|str 'one'|add|ret"));
        // 'x' matches no case, so control goes to the default label d and returns "b".
        assertEquals("b", run("str 'x'|sswitch|case 'a' a|default d|a:|str 'a'|ret|d:|str 'b'|ret"));
    }

    @Test
    public void prototypeMembersAreClonedPerInstance() throws Exception {
        // p pushes 7 onto its own list, so p shows 1 while the prototype's list and q's list still
        // show 0.
        assertEquals("1,0,0", run("jmp main|F:|end|main:|func F|store 'F'"
            + "|load 'F'|get 'prototype'|new 'Array' 0|set 'list'"
            + "|new 'F' 0|store 'p'|load 'p'|get 'list'|int 7|call 'push' 1|new 'F' 0|store 'q'"
            + "|str ''|load 'p'|get 'list'|get 'length'|add|sep|load 'F'|get 'prototype'|get 'list'|get 'length'|add"
            + "|sep|load 'q'|get 'list'|get 'length'|add|ret"));
    }

    @Test
    public void boundFieldNotifiesItsListenerOnReset() throws Exception {
        // Stored as a global so the listing's load 'o' reaches it; the listener's result is read
        // back from the global heard.
        JSObject o = new JSObject();
        Moblet.getInstance().set("o", o);
        // n is bound to k's function, this.k + 1; after k becomes 5, reset recomputes n as 6 and
        // calls seen, which stores that 6 in heard.
        run("jmp main|k:|this|get 'k'|addk 1|ret|seen:|this|get 'n'|store 'heard'|end"
            + "|main:|load 'o'|int 1|set 'k'|load 'o'|str 'n'|func k|call 'bind' 2|load 'o'|str 'n'|func seen|call 'listen' 2"
            + "|load 'o'|int 5|set 'k'|load 'o'|call 'reset' 0|end");
        assertEquals("6", String.valueOf(Moblet.getInstance().get("heard")));
        // A second argument that is not a function is refused.
        fails("Invalid bind constraint", () -> call(o, "bind", "m", "notAFunction"));
    }

    @Test
    public void storeToAnUndeclaredNameGoesToTheGlobal() throws Exception {
        // d once declared x in its own frame; s assigns x without declaring it
        assertEquals("42", String.valueOf(run("jmp main|d:|var 'x'|int 1|store 'x'|end|s:|int 42|store 'x'|end"
            + "|main:|func d|store 'd'|func s|store 's'|gcall 'd' 0|gcall 's' 0|load 'x'|ret")));
    }

    @Test
    public void globalCallOfAFunctionInALocal() throws Exception {
        // gcall resolves h from f's local var, which holds add, so add(4, 5) returns 9.
        assertEquals("9", String.valueOf(run("jmp main|add:|args|int 0|getidx|args|int 1|getidx|add|ret"
            + "|f:|var 'h'|func add|store 'h'|int 4|int 5|gcall 'h' 2|ret|main:|func f|store 'f'|gcall 'f' 0|ret")));
    }

    @Test
    public void returnFromABlockReleasesTheFunctionsLocals() throws Exception {
        // g reads r at the same depth after f returned from inside a block: the global (undefined)
        assertEquals("8,Undefined", run("jmp main|f:|var 'r'|int 8|store 'r'|enter|load 'r'|ret|g:|load 'r'|ret"
            + "|main:|func f|store 'f'|func g|store 'g'|gcall 'f' 0|str ','|add|gcall 'g' 0|add|ret"));
    }

    @Test
    public void endInABlockReleasesTheFunctionsLocals() throws Exception {
        // f ends inside a block; s then stores the undeclared q at the same depth: the global
        assertEquals("5", String.valueOf(run("jmp main|f:|var 'q'|int 3|store 'q'|enter|end|s:|int 5|store 'q'|end"
            + "|main:|func f|store 'f'|func s|store 's'|gcall 'f' 0|gcall 's' 0|load 'q'|ret")));
    }

    @Test
    public void mathPow() {
        JSMath math = new JSMath();
        // Expected: exponent 0 gives 1, a negative base with an odd exponent stays negative, and a
        // negative exponent gives 0.
        assertEquals("1", String.valueOf(call(math, "pow", 5, 0)));
        assertEquals("-8", String.valueOf(call(math, "pow", -2, 3)));
        assertEquals("0", String.valueOf(call(math, "pow", 2, -1)));
    }

    @Test
    public void mistakesNameTheirCause() throws Exception {
        // Each route names its own cause: new, a plain object method, a global call, a Math method
        // and a Date method.
        fails("Unknown constructor 'Nope'", () -> run("new 'Nope' 0|end"));
        fails("Unsupported Method nope", () -> call(new JSObject(), "nope"));
        fails("method nope not supported", () -> run("gcall 'nope' 0|end"));
        fails("Unknown method sqrt", () -> call(new JSMath(), "sqrt", 4));
        fails("is not a supported method for Date", () -> call(new JSDate(), "nope"));
    }

    @Test
    public void dateUtcDayCountsFromSunday() {
        // SUNDAY falls on a Sunday both in UTC and in Berlin, so both day getters give 0.
        JSDate d = new JSDate(SUNDAY);
        assertEquals("0", String.valueOf(call(d, "getUTCDay")));
        assertEquals("0", String.valueOf(call(d, "getDay")));
    }

    @Test
    public void dateMonthBeforeJanuaryRollsBackYears() {
        JSDate d = new JSDate(SUNDAY);
        // From March 2026, month -12 is January of 2025; then from 2025, -13 is December of 2023.
        call(d, "setMonth", -12);
        assertEquals("01/29/2025 12:20:30", d.toString());
        call(d, "setMonth", -13);
        assertEquals("12/29/2023 12:20:30", d.toString());
    }

    @Test
    public void dateTimezoneOffsetOfTheTimeOfDay() {
        // At 12:20 local time summer time is in force (120); before the 02:00 switch the offset is
        // still 60.
        assertEquals("120", String.valueOf(call(new JSDate(SUNDAY), "getTimezoneOffset")));
        assertEquals("60", String.valueOf(call(new JSDate(SUNDAY - 11 * 3600000L), "getTimezoneOffset"))); // 01:20
    }

    @Test
    public void dateUtcSetterKeepsTheInstantForLocalReads() {
        JSDate d = new JSDate(SUNDAY);
        call(d, "setUTCMonth", 0); // 29 January 10:20:30 UTC is 11:20:30 in winter time
        assertEquals("01/29/2026 11:20:30", d.toString());
    }

    @Test
    public void dateFormattingAndParsing() throws Exception {
        JSDate d = new JSDate(SUNDAY);
        assertEquals("26/3/9 2:0", call(d, "toString", "yy/M/d H:m")); // too long: the last digits
        // a short field stops at the separator; fields the text lacks keep those of the epoch in
        // the local zone (01:00 in Berlin)
        JSDate parsed = new JSDate();
        // Parsed with the default pattern, so this day has to match the same day parsed with an
        // explicit pattern below.
        parsed.initialize(listOf("3/9/2026"));
        assertEquals("03/09/2026 01:00:00", parsed.toString());
        assertEquals(call(parsed, "getTime").toString(), call(d, "parse", "2026.03.09", "yyyy.MM.dd").toString());
        // The default pattern expects slashes, so hyphens are refused.
        fails("Unexpected separator character", () -> call(d, "parse", "03-29-2026"));
    }

    static List listOf(Object o) {
        List l = new List();
        l.push(o);
        return l;
    }

    @Test
    public void shiftsMoveTheLeftOperandByTheRight() throws Exception {
        // shl gives 1 << 4 = 16 and shr gives 256 >> 2 = 64, so the left operand is the one moved.
        assertEquals("16,64", run("str ''|int 1|int 4|shl|add|sep|int 256|int 2|shr|add|ret"));
    }

    @Test
    public void dateTwoLetterYearRoundTrips() {
        JSDate d = new JSDate(SUNDAY);
        String f = "yy/MM/dd HH:mm:ss"; // 26/03/29 12:20:30
        // Formatting with a two-digit year and parsing it back must give the same getTime.
        assertEquals(call(d, "getTime").toString(), call(d, "parse", call(d, "toString", f), f).toString());
    }

    /**
     * On [1,2,3,4], slice(-1) is "4" and slice(1, 4) stops at the last element; on "Hello",
     * slice(-1) is "o" and substring(-3) is "llo"; "bc" last occurs at 1 in "abcab".
     */
    @Test
    public void slicesFromTheEndAndLastIndexOfAString() throws Exception {
        // array slice's end is inclusive and stops at the last element
        assertEquals("4,2-3-4,o,llo,1", run("int 1|int 2|int 3|int 4|new 'Array' 4|store 'a'"
            + "|load 'a'|int -1|call 'slice' 1|call 'join' 0|sep|load 'a'|int 1|int 4|call 'slice' 2|str '-'|call 'join' 1|add"
            + "|sep|str 'Hello'|int -1|call 'slice' 1|add|sep|str 'Hello'|int -3|call 'substring' 1|add"
            + "|sep|str 'abcab'|str 'bc'|call 'lastIndexOf' 1|add|ret"));
    }

    @Test
    public void prototypeReferringToItselfIsSharedByInstances() throws Exception {
        // Unlike the Array member that is cloned per instance, a member pointing at the prototype
        // itself comes back as the same object, so eq is true.
        assertEquals("true", String.valueOf(run("jmp main|F:|end|main:|func F|store 'F'|load 'F'|get 'prototype'"
            + "|load 'F'|get 'prototype'|set 'me'|new 'F' 0|get 'me'|load 'F'|get 'prototype'|eq|ret")));
    }

    @Test
    public void dateSetDateOverSummerTimeAndANullHour() {
        // setDate(30) crosses the switch to summer time but keeps 11:20:30 local; setHours with a
        // null hour and minute 30 gives 00:30 and keeps the seconds.
        JSDate d = new JSDate(SUNDAY - 19 * 86400000L); // 10 March, 11:20:30 in winter time
        call(d, "setDate", 30);
        assertEquals("03/30/2026 11:20:30", d.toString());
        call(d, "setHours", null, 30);
        assertEquals("03/30/2026 00:30:30", d.toString());
    }
}
