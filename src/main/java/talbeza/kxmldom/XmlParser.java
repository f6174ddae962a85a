package talbeza.kxmldom;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This class builds a XmlNode tree from a InputStream.
 */
public final class XmlParser {
    private InputStream input;
    /**
     * stack holds the open elements, root first, and current the innermost; self-closing elements
     * are never pushed. When parsing ends, current is the root.
     */
    private Vector stack;
    private XmlNode current;

    // current char
    private int ch = 0;

    /**
     * Nothing is reset between calls, so an instance parses one document; a second parse returns
     * the first tree.
     */
    private boolean done = false;

    public XmlParser() {
        stack = new Vector();
    }

    /**
     * Parse an InputStream and return the root Node.
     */
    public final XmlNode parse(InputStream in, boolean preserveTextNodes,
            boolean preserveLines) throws IOException {

        this.input = in;
        ch = readChar();

        while (!done) {
            if (current == null) {
                // Only CR, LF and space may precede the root; a tab, a byte-order mark or a "<?"
                // prolog throws.
                if (ch == 10 || ch == 13 || ch == 32) {
                    // skip heading
                    ch = readChar();
                } else if (ch == '<')
                    readTag(preserveTextNodes, preserveLines);
                else
                    throw new IOException("Illegal xml syntax (1): " + ch);
            } else {
                if (ch == '<')
                    readTag(preserveTextNodes, preserveLines);
                else
                    readText(preserveTextNodes, preserveLines);
            }
        }

        return current;
    }

    /**
     * Invoked after tagName parsing. It parses the name="value" pairs.
     */
    private void readAttribute() throws IOException {
        StringBuffer name = new StringBuffer();
        StringBuffer value = new StringBuffer();

        while (true) {

            if (ch == -1)
                throw new EOFException();
            else if (ch == 10) {
                // skip Return
                ch = readChar();
                // An LF is dropped wherever it falls, so a name split by a newline is joined; an
                // LF before '=' makes '=' throw (5).
                continue;
            } else if (ch == '_' || ch == ':' || (ch <= '9' && ch >= '0')
                    || ch == '-' || (ch <= 'z' && ch >= 'a')
                    || (ch <= 'Z' && ch >= 'A')) {
                name.append((char) ch);
                ch = readChar();

                if (ch == 32 || ch == 13) {
                    skipSpaces();

                    if (ch != '=') {
                        throw new IOException("Illegal xml syntax (6): " + ch);
                    }

                    ch = readChar();
                    break;

                } else if (ch == '=') {
                    ch = readChar();
                    break;
                }

            } else {
                throw new IOException("Illegal xml syntax (5): " + ch);
            }

        } // end of while

        skipSpaces();
        int endChar = -1;

        if (ch == '"')
            endChar = '"';
        else if (ch == '\'')
            endChar = '\'';
        else
            throw new IOException("Illegal xml syntax (7): " + ch);

        ch = readChar();

        while (ch != endChar) {

            ch = resolveChar(ch, name.toString().trim());
            value.append((char) ch);
            ch = readChar();
            if (ch == -1)
                throw new EOFException();
        }

        current.attributes.put(name.toString().trim(), value.toString());
        ch = readChar();
    }

    /**
     * This method is invoked after '<' has been parsed already.
     */
    private void readTag(boolean preserveTextNodes, boolean preserveLines)
            throws IOException {

        ch = readChar();
        skipSpaces();

        if (ch == '<' || ch == '>')
            throw new IOException("Illegal xml syntax (2): " + ch);
        else if (ch == '/') {
            StringBuffer sb = new StringBuffer();

            ch = readChar();
            skipSpaces();

            while (ch != '>') {
                if (ch == -1)
                    throw new EOFException();
                else {
                    sb.append((char) ch);
                    ch = readChar();
                }
            }

            if (!sb.toString().trim().equals(current.name))
                throw new IOException("Illegal xml syntax: unclosed tag " + ch);

            // XmlNode does not override equals, so this removes current itself, the stack top.
            stack.removeElement(current);

            // Once the root closes, no byte after its '>' is read.
            if (stack.isEmpty())
                done = true;
            else {
                current = (XmlNode) stack.elementAt(stack.size() - 1);
                ch = readChar();
            }

            return;
        }

        skipSpaces();
        StringBuffer name = new StringBuffer();

        while (ch != 32 && ch != 13 && ch != '/' && ch != '>') {
            if (ch == -1)
                throw new EOFException();
            else if (ch == 10) {
                // skip Return
                ch = readChar();
                continue;
            } else if (ch == '_' || ch == ':' || (ch <= '9' && ch >= '0')
                    || ch == '-' || (ch <= 'z' && ch >= 'a')
                    || (ch <= 'Z' && ch >= 'A')) {
                name.append((char) ch);
                ch = readChar();
            } else
                throw new IOException("Illegal xml syntax (3): " + ch);
        }

        XmlNode node = new XmlNode(name.toString().trim());

        // The node joins its parent before its attributes are read and becomes current so
        // readAttribute fills it.
        if (current != null) {
            if (current.children == null)
                current.children = new Vector();

            current.children.addElement(node);
        }

        current = node;

        skipSpaces();

        while (ch != '/' && ch != '>') {
            readAttribute();
            skipSpaces();
        }

        if (ch == '/') {
            ch = readChar();
            skipSpaces();

            if (ch != '>')
                throw new IOException("Illegal xml syntax (4): " + ch);

            // A self-closing tag is never pushed; current returns to the parent, or parsing ends
            // at a self-closing root.
            if (stack.isEmpty() == false) {
                current = (XmlNode) stack.elementAt(stack.size() - 1);
                ch = readChar();

            } else
                done = true;

            return;
        }

        stack.addElement(current);
        ch = readChar();
    }

    /**
     * This method is invoked after a tag has been closed ('>'). It collects
     * the text up to the next '<' and stores it as the current node text.
     */
    private void readText(boolean appendText, boolean preserveLines)
            throws IOException {

        StringBuffer textBuffer = new StringBuffer();
        boolean previousWasBracket = false;

        while (ch != '<') {
            if (ch == -1)
                throw new EOFException();
            // Two adjacent ']' become one: the first is removed and the second, still in ch, is
            // stored on the next pass. Only this branch clears the flag.
            if (ch == ']' && previousWasBracket) {
                // remove ']' from buffer and ignore next ']'
                textBuffer.deleteCharAt(textBuffer.length() - 1);
                previousWasBracket = false;
                continue;
            } else if (ch == ']' && previousWasBracket == false) {
                // this is a possible ]]> end pattern - ignore
                previousWasBracket = true;
            }
            // will return "?" if char cannot be resolved
            ch = resolveChar(ch, null);
            // store character
            textBuffer.append((char) ch);
            ch = readChar();
        }

        if (textBuffer.length() > 0) {

            String text = textBuffer.toString();

            // With preserveLines true the text is trimmed and whitespace-only runs are dropped;
            // otherwise it is stored as read.
            if (preserveLines) {
                text = text.trim();
            }

            if (text.length() > 0) {
                // Each run replaces the node text, so with mixed content only the last non-empty
                // run remains.
                current.text = text;
            }
        }
    }

    /**
     * Read the next Unicode character from the stream.
     * 
     * @return the Unicode character read
     * @exception IOException
     *                on I/O errors
     */
    public final int readChar() throws IOException {
        int d = input.read();

        if (d == -1)
            return d;
        // Decoded as UTF-8: a lead byte below 224 takes one continuation byte, higher ones take
        // two. Example: C3 A9 gives (3 << 6) | 41 = 233.
        d = d & 255;

        if (d < 128) {
            return d;
        } else if (d < 224) {
            d = (d & 31) << 6;
            d = d | (input.read() & 63);
        } else {
            d = (d & 15) << 12;
            d = d | ((input.read() & 63) << 6);
            d = d | (input.read() & 63);
        }

        // map guillemets to an apostrophe and the en dash to a hyphen
        if (d == 0xAB || d == 0xBB) {
            d = '\'';
        } else if (d == 8211) {
            d = 45;
        }
        return d;
    }

    private void skipSpaces() throws IOException {
        while (ch == ' ' || ch == 13 || ch == 10) {
            ch = readChar();
        }
    }

    /** will resolve special xml characters */
    public final int resolveChar(int ch, String varName) throws IOException {
        // URL-type attribute values are taken as is, so "&amp;" stays literal. The parameter ch
        // shadows the field, which is never updated here.
        if ("url".equals(varName)) {
            return ch;
        } else if ("next-url".equals(varName) || "prev-url".equals(varName) || "image-url".equals(varName) || "thumbnail-url".equals(varName)
                || "preview-url".equals(varName)) {
            return ch;
        }
        // Entities are told apart by their first letter, then a fixed number of characters is
        // consumed. Unknown ones yield '?' with only that letter consumed, so "&nbsp;" reads as
        // "?bsp;".
        if (ch == '&') {
            StringBuffer code = new StringBuffer();
            char at;
            switch (at = (char) readChar()) {
            case 'a':
                readChar();
                readChar();
                if (readChar() == 's') {
                    readChar();
                    return '\'';
                }
                return '&';
            case 'g':
                readChar();
                readChar();
                return '>';
            case 'l':
                readChar();
                readChar();
                return '<';
            case 'q':
                readChar();
                readChar();
                readChar();
                readChar();
                return '"';
            case '#':
                // check for hex
                int base = 10;
                if ((at = (char) readChar()) == 'x') {
                    at = (char) readChar();
                    base = 16;
                }
                // Up to four digits are read and the loop consumes the ';', so "&#x41;" gives 65.
                // A non-digit throws NumberFormatException, not IOException.
                int count = 0;
                while (at != ';' && count < 4) {
                    code.append(at);
                    at = (char) readChar();
                    count++;
                }
                return Integer.valueOf(code.toString(), base).intValue();
            default:
                return '?';
            }
        }
        return ch;
    }
}
