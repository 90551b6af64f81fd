/**
 * Composes each Vietnamese vowel followed by a combining tone mark into its one precomposed
 * letter, for phones that cannot draw combining marks
 *
 */
public class DecomposeUnicode {

    /**
     * Each vowel's index here picks its block of five in TONED, so the two strings must list the
     * vowels in the same order.
     */
    private static final String VOWELS = "aăâeêioôơuưyAĂÂEÊIOÔƠUƯY";

    // grave, acute, tilde, hook above, dot below
    private static final String MARKS = "\u0300\u0301\u0303\u0309\u0323";

    // for each vowel, its five toned letters in the order of MARKS
    private static final String TONED = "àáãảạằắẵẳặầấẫẩậèéẽẻẹềếễểệìíĩỉịòóõỏọồốỗổộờớỡởợùúũủụừứữửựỳýỹỷỵ"
            + "ÀÁÃẢẠẰẮẴẲẶẦẤẪẨẬÈÉẼẺẸỀẾỄỂỆÌÍĨỈỊÒÓÕỎỌỒỐỖỔỘỜỚỠỞỢÙÚŨỦỤỪỨỮỬỰỲÝỸỶỴ";

    public String getUnicodeComposeString(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            int vowel = VOWELS.indexOf(s.charAt(i));
            // A last character has no following mark, so it is copied unchanged. A mark that does
            // not follow a vowel is also left as it is.
            int mark = i + 1 < s.length() ? MARKS.indexOf(s.charAt(i + 1)) : -1;
            if (vowel != -1 && mark != -1) {
                // For example, 'â' at index 2 with acute (mark 1) gives 2 * 5 + 1 = 11, which is
                // 'ấ'.
                sb.append(TONED.charAt(vowel * 5 + mark));
                // Skips the mark just merged into the letter.
                i++;
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

}
