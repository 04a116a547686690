/*
 * Parses http and https URLs into scheme, host, port, path, query and fragment, rebuilds the
 * string with assemble, and resolves a reference against a base. The query is split off at the
 * first '?' before the fragment is split at '#'. In forced mode a string without "://" is read as
 * host[:port]/path; otherwise it is taken whole as a path. equals and hashCode both use the
 * assembled string. resolve returns a reference that has a host as is; otherwise it copies the
 * base and replaces its path, query and fragment.
 */
package app.layout;

import com.elravan.mjx.core.CoreException;

public final class Url {
    /**
     * A null scheme reads as http, port -1 means none, and a null host marks the Url as relative.
     */
    private String scheme;
    public String host;
    private int port;
    public String path;
    private String query;
    private String fragment;

    /**
     * Copies all six fields; resolve edits the copy and leaves the base untouched.
     */
    private Url(Url other) {
        port = -1;
        scheme = other.scheme;
        host = other.host;
        port = other.port;
        path = other.path;
        fragment = other.fragment;
        query = other.query;
    }

    public Url(String urlString) throws CoreException {
        port = -1;
        parse(urlString.trim());
    }

    /**
     * Forced mode turns "example.com:8080/a" into host example.com, port 8080, path /a; a string
     * such as "/a" leaves the host null and is rejected.
     */
    public Url(String urlString, boolean force) throws CoreException {
        port = -1;
        parse(urlString.trim(), force);
        if (force && !hasHost()) {
             throw new CoreException("Malformed URL: specified URL could not be parsed as a full URL (" + urlString + ")");
        }
    }

    private void parse(String urlString) {
        parse(urlString, false);
    }

    private void parse(String urlString, boolean force) {
        int queryStartIndex;
        // The query is cut first, so a '#' after the '?' stays in the query: "a?q#f" gives query
        // "q#f" and no fragment.
        if ((queryStartIndex = urlString.indexOf('?')) != -1) {
            query = urlString.substring(queryStartIndex + 1);
            urlString = urlString.substring(0, queryStartIndex);
        }
        int fragmentStartIndex;
        if ((fragmentStartIndex = urlString.indexOf('#')) != -1) {
            fragment = urlString.substring(fragmentStartIndex + 1);
            urlString = urlString.substring(0, fragmentStartIndex);
        }
        int schemeEndIndex;
        // Without force, a string lacking "://" goes to parseAbsolute, which stores it whole as
        // the path.
        if ((schemeEndIndex = urlString.indexOf("://")) == -1 && force) {
            parseRelative(urlString);
        }
        else {
            parseAbsolute(urlString);
        }
    }

    /**
     * Parses the given URL string, extracting each component of the URL.
     */
    private void parseRelative(String url) {
        String portPath;
        int pathStartIndex;
        if ((pathStartIndex = url.indexOf('/')) == -1) {
            portPath = url;
            path = "";
        }
        else {
            portPath = url.substring(0, pathStartIndex);
            path = url.substring(pathStartIndex);
        }
        int portStartIndex;
        if ((portStartIndex = portPath.indexOf(':')) == -1) {
            // An empty host part leaves host null, so the Url stays relative.
            if (portPath.length() > 0) {
                host = portPath;
            }
        }
        else {
            host = portPath.substring(0, portStartIndex);
            try {
                // A non-numeric or empty port, as in "host:", becomes a CoreException.
                port = Integer.parseInt(portPath.substring(portStartIndex + 1));
            } catch (NumberFormatException nex) {
                throw new CoreException("Invalid URL specified (invalid port)");
            }
        }
    }

    /**
     * Parses the given URL string, extracting each component of the URL.
     */
    private void parseAbsolute(String url) {
        int schemeSepIndex;
        if ((schemeSepIndex = url.indexOf("://")) == -1) {
            this.path = url;
        }
        else {
            setScheme(url.substring(0, schemeSepIndex));
            String hostPortPath;
            url = hostPortPath = url.substring(schemeSepIndex + 3);
            String portPath;
            int pathStartIndex;
            if ((pathStartIndex = hostPortPath.indexOf('/')) == -1) {
                portPath = hostPortPath;
                this.path = "";
            }
            else {
                portPath = hostPortPath.substring(0, pathStartIndex);
                this.path = hostPortPath.substring(pathStartIndex);
            }
            int portStartIndex;
            if ((portStartIndex = portPath.indexOf(':')) == -1) {
                host = portPath;
            }
            else {
                host = portPath.substring(0, portStartIndex);
                try {
                    port = Integer.parseInt(portPath.substring(portStartIndex + 1));
                } catch (NumberFormatException nex) {
                    throw new CoreException("Invalid URL specified (invalid port)");
                }
            }
        }
    }

    public final String getScheme() {
        // Falls back to http when no scheme was parsed.
        if (scheme == null) {
            return "http";
        }
        return scheme;
    }

    private void setScheme(String scheme) throws CoreException {
        String newScheme;
        // The scheme is lowercased first; anything other than http or https throws.
        if ((newScheme = scheme.toLowerCase()).equals("http") || newScheme.equals("https")) {
            this.scheme = newScheme;
            return;
        }
        throw new CoreException("Unsupported protocol for URL: " + newScheme);
    }

    public final boolean isRelative() {
        if (host == null) {
            return true;
        }
        return false;
    }

    private boolean hasHost() {
        if (!isRelative()) {
            return true;
        }
        return false;
    }

    private boolean isAbsolutePath() {
        // A Url with a host counts as absolute even when its path lacks a leading slash.
        if (hasHost() || path.startsWith("/")) {
            return true;
        }
        return false;
    }

    /**
     * Compares this URL to the specified object.
     *
     * @param      obj   the object to compare this <code>URL</code> with.
     * @return     <code>true</code> if the objects are the same;
     *             <code>false</code> otherwise.
     */
    public final boolean equals(Object obj) {
        // Both sides are compared as assembled strings, which keeps equals consistent with
        // hashCode.
        if (obj instanceof Url && obj.toString().equals(toString())) {
            return true;
        }
        return false;
    }

    /**
     * Creates an integer suitable for hash table indexing.
     *
     * @return  a hash code for this <code>URL</code>.
     */
    public final int hashCode() {
        return toString().hashCode();
    }

    /**
     * Constructs a string representation of this Url.
     */
    public final String toString() {
        return assemble();
    }

    public final String assemble() {
        StringBuffer assembled = new StringBuffer();

        // Scheme, host and port are written only for a non-blank host. The fragment is written
        // before the query, the reverse of the order in which parse splits them off.
        if (host != null && host.trim().length() > 0) {
            assembled.append(getScheme()).append("://").append(host);
            if (port != -1) {
                assembled.append(":").append(port);
            }
        }
        assembled.append(path);
        if (fragment != null) {
            assembled.append('#').append(fragment);
        }
        if (query != null) {
            assembled.append('?').append(query);
        }
        return assembled.toString();
    }

    public static Url resolve(String url, String refStr) {
        // The base is parsed in forced mode, so it must produce a host; the reference is parsed
        // normally.
        return resolve(new Url(url, true), refStr);
    }

    private static Url resolve(Url context, String refStr) {
        return resolve(context, new Url(refStr));
    }

    private static Url resolve(Url context, Url ref) {
        if (ref.hasHost()) {
            return ref;
        }
        Url resolved = new Url(context);
        // An empty reference path keeps the base path and replaces only the non-null fragment or
        // query.
        if (ref.path.equals("")) {
            if (ref.fragment != null) {
                resolved.fragment = ref.fragment;
            }
            if (ref.query != null) {
                resolved.query = ref.query;
            }
        }
        else {
            int lastSlash;
            resolved.fragment = ref.fragment;
            resolved.query = ref.query;
            // Example: base path /a/b.html with ref "c.html" gives /a/c.html, ref "/c" replaces
            // the path, and a base path without any slash gives "/c.html".
            if (ref.isAbsolutePath()) {
                resolved.path = ref.path;
            }
            else if ((lastSlash = context.path.lastIndexOf('/')) == -1) {
                resolved.path = "/" + ref.path;
            }
            else {
                resolved.path = context.path.substring(0, lastSlash + 1) + ref.path;
            }
        }
        return resolved;
    }

    public final Url resolve(Url ref) {
        return resolve(this, ref);
    }
}
