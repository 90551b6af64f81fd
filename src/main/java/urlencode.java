/*
 * Turns a string's UTF-8 bytes into a form body. Letters, digits and - _ . * pass through, a space
 * becomes +, and each other byte becomes % followed by two uppercase hex digits.
 */
import java.io.UnsupportedEncodingException;

/**
 * application/x-www-form-urlencoded form of a string's UTF-8 bytes; CLDC has no URLEncoder
 *
 */
public class urlencode {

    private static final String HEX = "0123456789ABCDEF";

    public String encode(String s) {
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0..255, so é (C3 A9) gives %C3%A9 rather than a
            // negative index.
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%');
                sb.append(HEX.charAt(b >> 4));
                sb.append(HEX.charAt(b & 0x0F));
            }
        }
        return sb.toString();
    }

}
