package co.alvovio.ankasecure.keymanagement.cli.output;

import co.alvovio.ankasecure.keymanagement.security.TerminalSafe;
import co.alvovio.keymanagement.client.keymanagement.invoker.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import picocli.CommandLine;

/**
 * Renders a command's result, which is always one JSON document: {@code json} prints it as
 * indented JSON, {@code text} as one {@code path: value} line per value. The format changes how
 * the document is shown, never what it holds; JSON nulls are kept.
 */
public final class OutputFormatter {

    /** The output formats of {@code --format}. */
    public enum Mode {
        JSON,
        TEXT;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private static final Gson TREE = JSON.getGson().newBuilder().serializeNulls().create();
    private static final Gson PRETTY = TREE.newBuilder().setPrettyPrinting().create();

    /** The JSON tree of a result, through the client's own Gson; a tree is returned as it is. */
    public static JsonElement toTree(Object value) {
        if (value instanceof JsonElement tree) {
            return tree;
        }
        return value == null ? JsonNull.INSTANCE : TREE.toJsonTree(value);
    }

    public String format(Object result, Mode mode) {
        JsonElement tree = toTree(result);
        if (mode == Mode.JSON) {
            return PRETTY.toJson(tree);
        }
        StringBuilder text = new StringBuilder();
        lines(text, "", tree);
        // No trailing line break: the caller prints the result as one line.
        return text.isEmpty() ? "" : text.substring(0, text.length() - 1);
    }

    /**
     * One line per scalar or empty array / object ({@code []}, {@code {}}), named by its path
     * ({@code a.b[0].c}); text is made terminal-safe.
     */
    private static void lines(StringBuilder text, String path, JsonElement element) {
        if (element.isJsonObject() && !element.getAsJsonObject().isEmpty()) {
            for (Map.Entry<String, JsonElement> member : element.getAsJsonObject().entrySet()) {
                lines(text, path.isEmpty() ? member.getKey() : path + "." + member.getKey(), member.getValue());
            }
        } else if (element.isJsonArray() && !element.getAsJsonArray().isEmpty()) {
            int i = 0;
            for (JsonElement item : element.getAsJsonArray()) {
                lines(text, path + "[" + i++ + "]", item);
            }
        } else {
            String value = element.isJsonNull() ? "null" : element.isJsonPrimitive() ? element.getAsString() : element.toString();
            text.append(path.isEmpty() ? "" : TerminalSafe.text(path) + ": ").append(TerminalSafe.text(value)).append('\n');
        }
    }

    /** Parses {@code --format} case-insensitively. */
    public static final class ModeConverter implements CommandLine.ITypeConverter<Mode> {
        @Override
        public Mode convert(String value) {
            for (Mode mode : Mode.values()) {
                if (mode.name().equalsIgnoreCase(value)) {
                    return mode;
                }
            }
            throw new CommandLine.TypeConversionException("expected one of " + new ModeCandidates());
        }
    }

    /** The values {@code --format} accepts, for help and completion. */
    public static final class ModeCandidates implements Iterable<String> {
        @Override
        public Iterator<String> iterator() {
            return Arrays.stream(Mode.values()).map(Mode::toString).iterator();
        }

        @Override
        public String toString() {
            return String.join(", ", this);
        }
    }
}
