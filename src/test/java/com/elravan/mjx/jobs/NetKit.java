package com.elravan.mjx.jobs;

import com.elravan.mjx.Harness;

import java.util.ArrayList;
import java.util.List;

/** Shorthand for the Net* tests' listings: '|' ends a line, ' stands for ". */
final class NetKit {
    private NetKit() {
    }

    static String l(String s) {
        return UiKit.expand(s);
    }

    /** v = new HttpRequest(); v.open(method, url) (sync). */
    static String open(String v, String method, String url) {
        return "new 'HttpRequest' 0|store '" + v + "'|load '" + v + "'|str '" + method + "'|str '" + url
            + "'|call 'open' 2|";
    }

    static String send(String v) {
        return "load '" + v + "'|call 'send' 0|";
    }

    /** Prints label and the values the given code fragments push, joined by spaces. */
    static String print(String label, String... values) {
        StringBuilder b = new StringBuilder("str '" + label + "'|");
        for (String v : values) {
            b.append("str ' '|add|").append(v).append("|add|");
        }
        return b.append("print|").toString();
    }

    /** The console lines from the one containing tag up to the echo's closing "body:" line. */
    static List<String> block(Harness h, String tag) {
        final List<String> out = new ArrayList<String>();
        h.waitUntil("echo " + tag, () -> {
            out.clear();
            synchronized (h.console) {
                for (String line : h.console) {
                    if (line.contains(tag) || !out.isEmpty()) {
                        out.add(line);
                        if (line.startsWith("body:")) {
                            return true;
                        }
                    }
                }
            }
            return false;
        });
        return out;
    }

    static void logHas(Harness h, String text) {
        h.waitUntil("log line " + text, () -> {
            synchronized (h.standIn.log()) {
                for (String line : h.standIn.log()) {
                    if (line.contains(text)) {
                        return true;
                    }
                }
            }
            return false;
        });
    }
}
