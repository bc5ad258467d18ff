import java.io.UnsupportedEncodingException;

/**
 * Turns text files into strings and back, in the encoding chosen in the menu.
 */
public final class TextCodec {
    public static String encoding = "UTF-8";

    public static String decode(byte[] data, String enc) {
        try {
            return new String(data, enc);
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    public static byte[] encode(String text) {
        try {
            return text.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }
}
