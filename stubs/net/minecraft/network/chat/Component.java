// Stand-in for Minecraft's Component: literal or translated chat text, resolved through the language map the launcher loads.
package net.minecraft.network.chat;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface Component {
    String getString();

    static Component m_237113_(String text) { return new Literal(text); }
    static Component m_237115_(String key) { return new Translatable(key); }
    static Component m_237110_(String key, Object... args) { return new Translatable(key, args); }

    /** Host hook: the launcher fills this from assets/x/lang/en_us.json. */
    static void setLanguage(Map<String, String> translations) { Translatable.LANGUAGE.putAll(translations); }

    record Literal(String text) implements Component {
        @Override public String getString() { return text; }
        @Override public String toString() { return text; }
    }

    record Translatable(String key, Object... args) implements Component {
        static final Map<String, String> LANGUAGE = new HashMap<>();
        private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");

        @Override public String getString() {
            Matcher m = FORMAT.matcher(LANGUAGE.getOrDefault(key, key));
            StringBuilder out = new StringBuilder();
            int next = 0;
            while (m.find()) {
                String piece;
                if (m.group(2).equals("%")) piece = "%";
                else {
                    // Here %d acts like %s and a missing argument gives nothing; Minecraft accepts
                    // only %s and %%, and shows the text unformatted on anything else or a missing
                    // argument.
                    int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                    Object arg = i < args.length ? args[i] : "";
                    piece = arg instanceof Component c ? c.getString() : String.valueOf(arg);
                }
                m.appendReplacement(out, Matcher.quoteReplacement(piece));
            }
            return m.appendTail(out).toString();
        }
        @Override public String toString() { return getString(); }
    }
}
