/*
 * Loads a classpath resource, decodes it as UTF-8 and splits it into name=value pairs in a
 * Hashtable that the getters read by fixed names or numbered keys. A missing name reads as an
 * empty string and a missing or non-numeric number as 0, so a file that fails to load leaves every
 * getter at those defaults.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads the game's settings file: one "name=value" line each, in UTF-8. Texts and values are
 * numbered: text0, text1, ... and value0, value1, ...
 */
public final class Settings {
    private static String cache;
    private Hashtable values = new Hashtable();

    public Settings(String path, String device) {
        String text = read(path);
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            // A last line without a newline ends at the text's end; trim also drops the '\r' of
            // CRLF lines.
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            int split = line.indexOf('=');
            // Only the first '=' splits, so "a=b=c" stores a as "b=c"; lines without a name are
            // skipped, and a repeated name keeps its last value.
            if (split > 0) {
                this.values.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
            }
            start = end + 1;
        }
    }

    private static String read(String path) {
        StringBuffer buffer = new StringBuffer();
        try {
            InputStream in = Settings.class.getResourceAsStream(path);
            byte[] bytes = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n;
            while ((n = in.read(bytes)) > 0) {
                out.write(bytes, 0, n);
            }
            in.close();
            // Decoding only after the whole stream is read keeps multi-byte characters from
            // splitting at the 1024-byte chunk edges. On any failure, a missing resource included,
            // nothing is appended and the result is "".
            buffer.append(new String(out.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("read ").append(path).append("--Error").toString());
        }
        return buffer.toString();
    }

    private String get(String name) {
        String value = (String) this.values.get(name);
        return value == null ? "" : value;
    }

    private int getInt(String name) {
        try {
            // An empty or non-numeric value throws NumberFormatException and reads as 0, so the
            // flags default to off.
            return Integer.parseInt(this.get(name));
        } catch (Exception e) {
            return 0;
        }
    }

    public final String getMessage() {
        return this.get("message");
    }

    public final boolean isOptionEnabled() {
        return this.getInt("option") != 0;
    }

    public final boolean getPauseFlag() {
        return this.getInt("pause") != 0;
    }

    public final int getLevel() {
        return this.getInt("level");
    }

    public final String getConfigText() {
        return this.get("link");
    }

    public final String getNoticeText() {
        return this.get("notice");
    }

    public final int getTipMode() {
        return this.getInt("tipMode");
    }

    public final int getTipScale() {
        return this.getInt("tipScale");
    }

    public final int getTipValue() {
        return this.getInt("tipValue");
    }

    public final String getValue(int index) {
        return this.get(new StringBuffer().append("value").append(index).toString());
    }

    public final String getText(int index) {
        return this.get(new StringBuffer().append("text").append(index).toString());
    }

    /**
     * Reads a text resource; it stays cached until clearCache.
     */
    public static String readText(String name) {
        cache = read(new StringBuffer().append("/").append(name).toString());
        return cache;
    }

    public static void clearCache() {
        cache = null;
    }
}
