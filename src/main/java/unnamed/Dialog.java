package unnamed;

/**
 * A mutable text: characters 0..length-1 of a buffer that grows as needed. Templates mark
 * argument n with %n (n = 0..9).
 */
final class Dialog {
    short length;
    private char[] chars;

    Dialog() {
        this(16);
    }

    Dialog(int capacity) {
        chars = new char[capacity];
    }

    Dialog(String text) {
        chars = text.toCharArray();
        length = (short) chars.length;
    }

    char charAt(int index) {
        return chars[index];
    }

    /**
     * May write past length; setLength then takes the character in.
     */
    void setChar(int index, char c) {
        ensure(index + 1);
        chars[index] = c;
    }

    void setLength(int n) {
        ensure(n);
        length = (short) n;
    }

    void append(Dialog text) {
        int n = text.length;
        ensure(length + n);
        System.arraycopy(text.chars, 0, chars, length, n);
        length += n;
    }

    void append(String text) {
        int n = text.length();
        ensure(length + n);
        text.getChars(0, n, chars, length);
        length += n;
    }

    Dialog copy() {
        // The capacity equals the length, so the copy grows on its first append.
        Dialog d = new Dialog(length);
        d.append(this);
        return d;
    }

    /**
     * A new text: this template with each %n replaced by args[n]. A % not followed by the digit of
     * an argument stays as it is.
     */
    Dialog format(Dialog[] args) {
        Dialog out = new Dialog(length + 16);
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            // A character below '0' makes n negative, so "%%" and a trailing % stay as they are.
            int n = i + 1 < length ? chars[i + 1] - '0' : -1;
            if (c == '%' && n >= 0 && n < args.length) {
                out.append(args[n]);
                i++;
            } else {
                // setChar grows the buffer; length has to follow by hand.
                out.setChar(out.length, c);
                out.length++;
            }
        }
        return out;
    }

    private void ensure(int n) {
        if (n > chars.length) {
            // Doubles the needed size, not the current one: ensure(20) on 16 chars gives 40.
            char[] grown = new char[n * 2];
            System.arraycopy(chars, 0, grown, 0, chars.length);
            chars = grown;
        }
    }
}
