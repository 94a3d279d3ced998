/*
 * Checks that format fills each %n with the n-th argument. It leaves the template unchanged and
 * keeps a percent sign that no digit follows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DialogTest {
    private static String text(Dialog d) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < d.length; i++) {
            b.append(d.charAt(i));
        }
        return b.toString();
    }

    @Test
    public void format() {
        Dialog template = new Dialog("$%0 of %1, 100%");
        Dialog out = template.format(new Dialog[] {new Dialog("1,234"), new Dialog("5")});
        assertEquals("$1,234 of 5, 100%", text(out));
        assertEquals("$%0 of %1, 100%", text(template));
        // A placeholder past the end of the arguments stays as written.
        assertEquals("%2 left", text(new Dialog("%2 left").format(new Dialog[] {new Dialog("x")})));
    }
}
