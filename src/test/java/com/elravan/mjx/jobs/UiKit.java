package com.elravan.mjx.jobs;

import app.layout.Widget;
import com.elravan.mjx.Harness;

/**
 * Short listings for the Ui tests: lines split on '|' or newlines, ' stands for ", and
 * "a.k=V" stands for load a / push V / set k, where V is 'text', a number, true/false or @var.
 */
final class UiKit {
    static String expand(String compact) {
        StringBuilder out = new StringBuilder();
        for (String line : compact.replace('\'', '"').split("[|\n]")) {
            line = line.trim();
            int eq = line.indexOf('=');
            int dot = line.indexOf('.');
            if (dot > 0 && eq > dot && line.matches("\\w+\\.\\w+=.*")) {
                String v = line.substring(eq + 1);
                out.append("load \"").append(line, 0, dot).append("\"\n");
                out.append(v.startsWith("\"") ? "str " + v : v.startsWith("@") ? "load \"" + v.substring(1) + "\""
                    : v.equals("true") || v.equals("false") ? v : "int " + v).append('\n');
                out.append("set \"").append(line, dot + 1, eq).append("\"\n");
            } else {
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }

    /** Starts the listing and waits for its "ready" print. */
    static Harness start(String compact, String... jad) throws Exception {
        Harness h = Harness.withListing(expand(compact)).start(jad);
        h.waitFor("ready");
        return h;
    }

    static Widget w(Harness h, String name) {
        return (Widget) h.waitForGlobal(name);
    }

    /** left, top, contentWidth, contentHeight. */
    static String box(Widget w) {
        return w.left + "," + w.top + "," + w.contentWidth + "," + w.contentHeight;
    }
}
