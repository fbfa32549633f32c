// Stand-in for Brigadier's StringReader: a cursor over the command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        // Reads up to the next space only, unlike Brigadier, which also stops at any character
        // outside letters, digits, _, -, . and +.
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        String s = readNumber();
        // On a bad number the cursor stays past it here, while Brigadier puts it back where the
        // number began.
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { throw invalid("integer", s); }
    }

    public float readFloat() throws CommandSyntaxException {
        String s = readNumber();
        try { return Float.parseFloat(s); } catch (NumberFormatException e) { throw invalid("float", s); }
    }

    private String readNumber() {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-')) cursor++;
        return string.substring(start, cursor);
    }

    private CommandSyntaxException invalid(String kind, String s) {
        return new CommandSyntaxException(s.isEmpty() ? "Expected " + kind : "Invalid " + kind + " '" + s + "'");
    }
}
