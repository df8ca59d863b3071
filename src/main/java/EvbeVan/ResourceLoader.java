package EvbeVan;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Reads the jar's resources and fills the "%U" placeholders of the texts.
 */
public final class ResourceLoader {

    private static final String TOKEN = "%U";

    // Answers null when the image can't be had, so that callers can retry it
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readBytes(String name) {
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // The 16-bit big-endian value at offset
    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
    }

    public static String format(String text, String value) {
        int at = text.indexOf(TOKEN);
        if (at < 0) {
            return text;
        }
        return text.substring(0, at) + value + text.substring(at + TOKEN.length());
    }

    public static String format(String text, int a, int b) {
        return format(format(text, "" + a), "" + b);
    }
}
