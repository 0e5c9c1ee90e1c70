/*
 * Decodes a DIGEST-MD5 challenge as UTF-8 and, when parseDirectives is called, splits it into
 * name/value Directive records kept in input order, which getIterator then hands out. Parsing is
 * one left-to-right scan with a position index, and the two skip helpers jump over separators.
 * parseDirectives must run before getIterator, or the iterator is empty; each call appends to the
 * same list.
 */
package com.melrodex.digest;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

import javax.security.sasl.SaslException;

/**
 * Parses a DIGEST-MD5 challenge or response (RFC 2831): comma-separated name=value directives,
 * values either tokens or quoted strings with backslash escapes.
 */
final class DirectiveList {
    /**
     * Records how a value was written: TYPE_TOKEN for a bare value, TYPE_QUOTED for a value in
     * double quotes whose escapes are already removed.
     */
    static final int TYPE_TOKEN = 1;
    static final int TYPE_QUOTED = 2;

    private final String text;
    private final ArrayList<Directive> directives = new ArrayList<Directive>();

    DirectiveList(byte[] challenge) {
        this.text = new String(challenge, Charset.forName("UTF-8"));
    }

    /**
     * Example: realm="a\"b", qop=auth gives realm with value a"b (TYPE_QUOTED) and qop with value
     * auth (TYPE_TOKEN); extra commas such as ",,x=1," are skipped.
     */
    final void parseDirectives() throws SaslException {
        int pos = 0;
        int length = text.length();
        while (pos < length) {
            // If only commas or spaces remain, the loop ends here, so a trailing comma is
            // accepted.
            pos = skipSpacesAndCommas(pos);
            if (pos >= length) {
                break;
            }
            int nameStart = pos;
            while (pos < length && text.charAt(pos) != '=' && text.charAt(pos) != ','
                    && !Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            String name = text.substring(nameStart, pos);
            pos = skipSpaces(pos);
            // Rejects "=x" (empty name) and a name not followed by '=', such as "realm" or "a
            // b=1".
            if (name.length() == 0 || pos >= length || text.charAt(pos) != '=') {
                throw new SaslException("Directive without a value: " + name);
            }
            pos = skipSpaces(pos + 1);
            if (pos < length && text.charAt(pos) == '"') {
                StringBuilder value = new StringBuilder();
                pos++;
                boolean closed = false;
                while (pos < length) {
                    char c = text.charAt(pos++);
                    // A backslash takes the next character literally; a backslash as the last
                    // character is appended itself, and the loop then ends unclosed.
                    if (c == '\\' && pos < length) {
                        value.append(text.charAt(pos++));
                    } else if (c == '"') {
                        closed = true;
                        break;
                    } else {
                        value.append(c);
                    }
                }
                if (!closed) {
                    throw new SaslException("Unterminated quoted value of " + name);
                }
                directives.add(new Directive(name, value.toString(), TYPE_QUOTED));
            } else {
                int valueStart = pos;
                // A token may be empty: "a=,b=1" gives a with value "".
                while (pos < length && text.charAt(pos) != ',' && !Character.isWhitespace(text.charAt(pos))) {
                    pos++;
                }
                directives.add(new Directive(name, text.substring(valueStart, pos), TYPE_TOKEN));
            }
            pos = skipSpaces(pos);
            // Text after a value must be a comma: "a=b c=d" throws here because a token stops at
            // whitespace.
            if (pos < length && text.charAt(pos) != ',') {
                throw new SaslException("Expected a comma after " + name);
            }
        }
    }

    private int skipSpaces(int pos) {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    private int skipSpacesAndCommas(int pos) {
        while (pos < text.length() && (text.charAt(pos) == ',' || Character.isWhitespace(text.charAt(pos)))) {
            pos++;
        }
        return pos;
    }

    final Iterator<Directive> getIterator() {
        return directives.iterator();
    }
}
