package com.elravan.mjx.jobs;

import com.elravan.mjx.Harness;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/** Helpers of the Lifecycle tests: compact listings and what the host shows. */
final class LifecycleKit {
    /**
     * Listing lines split on '|', ' stands for ", "sep" appends ',' to the string on the stack and
     * "cmd X" adds a softkey command X running the function at label X to the screen in s.
     */
    static String expand(String compact) {
        return UiKit.expand(compact.replaceAll("cmd (\\w+)", "load 's'|str '$1'|func $1|call 'addCommand' 2")
            .replace("|sep|", "|str ','|add|"));
    }

    /** The Alert the phone shows, or null. */
    static Alert alert(Harness h) {
        Displayable d = h.midlet() == null ? null : Display.getDisplay(h.midlet()).getCurrent();
        return d instanceof Alert ? (Alert) d : null;
    }

    /** Waits for a console line containing text at or after index from, and returns its index. */
    static int after(Harness h, final int from, final String text) {
        final int[] found = {-1};
        h.waitUntil("'" + text + "' after line " + from, () -> (found[0] = find(h, from, text)) >= 0);
        return found[0];
    }

    private static int find(Harness h, int from, String text) {
        synchronized (h.console) {
            for (int i = from; i < h.console.size(); i++) {
                if (h.console.get(i).contains(text)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Console lines from index from that start with text. */
    static long count(Harness h, int from, String text) {
        synchronized (h.console) {
            return h.console.subList(from, h.console.size()).stream().filter(l -> l.startsWith(text)).count();
        }
    }

    static long requests(Harness h, String text) {
        synchronized (h.standIn.log()) {
            return h.standIn.log().stream().filter(l -> l.contains(text)).count();
        }
    }
}
