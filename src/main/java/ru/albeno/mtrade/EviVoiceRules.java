/*
 * Returns the first non-blank recognition result, trimmed, with whitespace runs collapsed and cut
 * to 256 characters; a null or all-blank list gives "". REQUEST tags the recognizer launch.
 */
package ru.albeno.mtrade;

import java.util.List;

public final class EviVoiceRules {
    public static final int REQUEST = 24177;
    public static String first(List<String> values) {
        if (values == null) return "";
        for (String raw : values) {
            if (raw == null) continue;
            String value = raw.trim().replaceAll("\\s+", " ");
            if (value.length() > 0) return value.length() > 256 ? value.substring(0, 256) : value;
        }
        return "";
    }
}
