package com.elravan.mjx.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elravan.mjx.Harness;

import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 35-39: one moblet prints a line per job ("35:..." ...); its last call divides by zero in a
 * function, which reaches onError ("39:...") and, with MJX-Debug-Metadata, the stand-in's error log.
 */
public class ScriptJobsTest {
    /** Listing lines split on '|', ' stands for ", and "sep" appends a comma to the string on the stack. */
    static String expand(String compact) {
        return compact.replace('\'', '"').replace("|sep|", "|str ','|add|").replace("','", "\",\"")
            .replace('|', '\n');
    }

    static final String LISTING = ""
        + "jmp main|inner:|int 1|int 0|div|ret|main:"                    // div at offset 13
        + "|func onerr|store 'onError'|func add|store 'add'"
        // 35: a global, a global function with arguments, a method whose local g shadows the global
        + "|int 1|store 'g'|new 'Object' 0|store 'o'|load 'o'|int 10|set 'k'|load 'o'|func mul|set 'mul'"
        + "|str '35:'|int 2|int 3|gcall 'add' 2|add|sep|load 'o'|int 4|call 'mul' 1|add|sep|load 'g'|add|print"
        // 36: members by name and index, bind recomputed by reset, array methods, a prototype
        + "|load 'o'|int 2|str 'b'|setidx|load 'o'|str 's'|func sum|call 'bind' 2|load 'o'|int 1|set 'k'"
        + "|str '36:'|load 'o'|get 's'|add|sep|load 'o'|call 'reset' 0|load 'o'|get 's'|add|sep"
        + "|load 'o'|str 'b'|getidx|add|sep|load 'o'|get 'length'|add|sep"
        + "|int 1|int 2|int 3|new 'Array' 3|store 'a'|load 'a'|int 4|call 'push' 1"
        + "|load 'a'|call 'shift' 0|add|sep|load 'a'|int 0|call 'unshift' 1|add|sep"
        + "|load 'a'|int 9|int 1|setidx|load 'a'|call 'reverse' 0|load 'a'|str '-'|call 'join' 1|add|sep"
        + "|load 'a'|call 'pop' 0|add|sep|load 'a'|int 1|int 2|call 'slice' 2|call 'join' 0|add|sep"
        + "|func F|store 'F'|load 'F'|get 'prototype'|int 5|set 'k'|int 3|new 'F' 1|store 'q'"
        + "|load 'q'|get 'k'|add|sep|load 'q'|get 'v'|add|print"
        // 37: arithmetic, concatenation, logic, bits, typeof/instanceof, switches, a loop
        + "|str '37:'|int 7|int 3|sub|int 6|mul|int 5|div|int 3|mod|add|sep|str 'a'|int 4|add|add|sep"
        + "|int 2|int 3|lt|int 3|int 3|ge|and|false|or|not|add|sep|int 5|str '5'|eq|add|sep"
        + "|int 12|int 10|band|int 1|int 2|shl|bxor|add|sep|load 'o'|typeof|add|sep"
        + "|str 's'|str 'String'|instanceof|add|sep"
        + "|int 2|switch|case 1 c1|case 2 c2|default cd|c1:|str 'one'|add|c2:|str 'two'|add|cd:|str 'dflt'|add|sep"
        + "|str 'b'|sswitch|case 'a' sa|case 'b' sb|sa:|str 'A'|add|jmp sx|sb:|str 'B'|add|sx:|sep"
        + "|int 0|store 'i'|loop:|load 'i'|int 3|lt|jf out|load 'i'|addk 1|store 'i'|jmp loop|out:|load 'i'|add|print"
        // 38: Math, String, Date (local time is Europe/Berlin, CEST from that morning)
        + "|str '38:'|load 'Math'|int -5|call 'abs' 1|add|sep|load 'Math'|int 2|int 10|call 'pow' 2|add|sep"
        + "|load 'Math'|int 3|int 8|call 'max' 2|add|sep|load 'Math'|int 3|int 8|call 'min' 2|add|sep"
        + "|str 'Hello,World'|store 's'|load 's'|get 'length'|add|sep"
        + "|load 's'|str ','|call 'split' 1|int 1|getidx|call 'toUpperCase' 0|add|sep"
        + "|load 's'|str 'o'|call 'indexOf' 1|add|sep|load 's'|str 'o'|call 'lastIndexOf' 1|add|sep"
        + "|load 's'|int 0|call 'charCodeAt' 1|add|sep|load 's'|int 6|int 3|call 'slice' 2|add|sep"
        + "|load 's'|int 1|int 4|call 'substring' 2|call 'toLowerCase' 0|add|sep"
        + "|load 'String'|int 72|int 105|call 'fromCharCode' 2|add|print"
        + "|new 'Date' 0|store 'd'|load 'd'|int 2026|int 2|int 29|call 'setUTCFullYear' 3"
        + "|load 'd'|int 10|int 20|int 30|int 0|call 'setUTCHours' 4"
        + "|str '38d:'|load 'd'|call 'getUTCDay' 0|add|sep|load 'd'|call 'getHours' 0|add|sep"
        + "|load 'd'|call 'getTimezoneOffset' 0|add|sep|load 'd'|call 'toGMTString' 0|add|sep"
        + "|load 'd'|str 'yyyy-MM-dd HH:mm'|call 'toString' 1|add|sep|load 'd'|call 'getTime' 0|add|sep"
        + "|load 'd'|str '03/29/2026 12:20:30'|call 'parse' 1|load 'd'|call 'getTime' 0|eq|add|print"
        // 39: the failing division two calls deep
        + "|func inner|store 'inner'|gcall 'inner' 0|end"
        + "|add:|args|int 0|getidx|args|int 1|getidx|add|ret"
        + "|mul:|var 'g'|args|int 0|getidx|store 'g'|enter|var 'g'|int 7|store 'g'|leave|this|get 'k'|load 'g'|mul|ret"
        + "|sum:|this|get 'k'|this|get 'b'|add|ret|F:|this|args|int 0|getidx|set 'v'|end"
        + "|onerr:|str '39:'|args|int 0|getidx|get 'label'|add|print|end";

    private static Harness h;

    @BeforeClass
    public static void start() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        h = Harness.withListing(expand(LISTING)).start("MJX-Debug-Metadata: true");
    }

    @Test
    public void variablesAndFunctions() {
        // add(2, 3); o.mul(4) = this.k * its local g (the block's own g is gone); the global g untouched
        assertEquals("35:5,40,1", h.waitFor("35:"));
    }

    @Test
    public void objectsAndArrays() {
        // s bound to k+b: 12, after k=1 and reset 3; o["b"]; length 4; [1,2,3]+4 shift 1; unshift(0) 4;
        // [0,9,3,4] reversed and joined; pop 0; slice(1, 2) is inclusive; prototype k and constructor's v
        assertEquals("36:12,3,2,4,1,4,4-3-9-0,0,3,9,5,3", h.waitFor("36:"));
    }

    @Test
    public void operatorsAndControlFlow() {
        // int switch 2 falls through into default; string switch "b"; the loop counts to 3
        assertEquals("37:1,a4,false,true,12,object,true,twodflt,B,3", h.waitFor("37:"));
    }

    @Test
    public void mathStringAndDate() {
        assertEquals("38:5,1024,8,3,11,WORLD,4,7,72,Wor,ell,Hi", h.waitFor("38:"));
        // Sunday 2026-03-29 10:20:30 UTC is 12:20:30 in Berlin, offset 120 minutes
        assertEquals("38d:0,12,120,03/29/2026 10:20:30,2026-03-29 12:20,1774779630000,true", h.waitFor("38d:"));
    }

    @Test
    public void errorNamesTheFailingOffsetAndSource() {
        assertTrue(h.waitFor("39:"), h.waitFor("39:").startsWith("39:[13] Invalid divide by zero"));
        h.waitUntil("the error report", () -> h.standIn.log().toString().contains("RUNTIME-ERROR /main.mjx errorOffset=13 "));
    }
}
