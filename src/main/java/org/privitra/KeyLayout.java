package org.privitra;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The keyboard layout file (raw/k plus the layout id): which scan code types each character. Each
 * line holds the character's Unicode value in hex and its scan code, and "shift" where it needs
 * Shift; lines starting with # are comments.
 */
class KeyLayout {
    /** Set when the session's layout had no file and the default one was loaded. */
    static boolean useDefaultLayout;

    private static final Map<Character, Integer> codes = new HashMap<Character, Integer>();

    static synchronized void load(InputStream in) {
        codes.clear();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 2 || fields[0].startsWith("#")) {
                    continue;
                }
                int code = Integer.parseInt(fields[1]) | (fields.length > 2 ? RdpViewBase.SHIFT : 0);
                codes.put((char) Integer.parseInt(fields[0], 16), code);
            }
        } catch (IOException e) {
            Log.e("REMOTE", "keyboard layout not read", e);
        }
    }

    /** @return the scan code for a character, 0 when the layout has none */
    static synchronized int scanCode(char c) {
        Integer code = codes.get(c);
        return code == null ? 0 : code;
    }
}
