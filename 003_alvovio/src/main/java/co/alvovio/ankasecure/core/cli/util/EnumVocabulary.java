/*
 * Holds one Vocabulary per enum-valued CLI option, each built once from its enum class and a
 * function that turns a constant into its accepted word. Each converter class parses through its
 * vocabulary, and each candidates class iterates the same word list, so parsing and help use one
 * list. Vocabulary keeps constants and words as parallel lists: index i of one matches index i of
 * the other. A word that matches nothing raises picocli's TypeConversionException, whose message
 * lists every accepted word.
 */
package co.alvovio.ankasecure.core.cli.util;

import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.CompositeMode;
import co.alvovio.ankasecure.sdk.model.KeyOrigin;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import picocli.CommandLine;

/**
 * The accepted words of the enum-valued options, shared by the picocli converters (which reject
 * anything else with a usage error) and the completion candidates shown in the help. The
 * {@code UNKNOWN} constants stand for values the server reported that this version does not know;
 * they are never accepted as input.
 */
public final class EnumVocabulary {

    /**
     * The only vocabulary whose words are lowercased constant names; the others use the names as
     * declared.
     */
    public static final Vocabulary<OutputFormat> OUTPUT_FORMAT =
            new Vocabulary<>(OutputFormat.class, "format", c -> c.name().toLowerCase(Locale.ROOT));
    public static final Vocabulary<KeyOrigin> KEY_ORIGIN = new Vocabulary<>(KeyOrigin.class, "origin", Enum::name);
    public static final Vocabulary<AlgorithmInfo.Category> CATEGORY =
            new Vocabulary<>(AlgorithmInfo.Category.class, "category", Enum::name);
    public static final Vocabulary<AlgorithmInfo.Status> ALGORITHM_STATUS =
            new Vocabulary<>(AlgorithmInfo.Status.class, "status", Enum::name);
    public static final Vocabulary<CompositeMode> COMPOSITE_MODE =
            new Vocabulary<>(CompositeMode.class, "composite mode", Enum::name);

    /**
     * Private, so no instance exists; everything is reached through the static fields and nested
     * classes.
     */
    private EnumVocabulary() {
    }

    /** The words of one enum, in declaration order, without {@code UNKNOWN}. */
    public static final class Vocabulary<E extends Enum<E>> {
        /**
         * Same order and size as tokens; parse relies on that pairing by index.
         */
        private final List<E> constants;
        private final List<String> tokens;
        /**
         * Noun used in the error message, e.g. "Invalid origin 'x'".
         */
        private final String what;

        Vocabulary(Class<E> type, String what, Function<E, String> token) {
            // UNKNOWN is dropped by name, so no enum needs extra marking; toList gives an
            // unmodifiable list, so tokenList can hand it out directly.
            this.constants = Arrays.stream(type.getEnumConstants()).filter(c -> !c.name().equals("UNKNOWN")).toList();
            this.tokens = constants.stream().map(token).toList();
            this.what = what;
        }

        /** The accepted words, in declaration order. */
        public List<String> tokenList() {
            return tokens;
        }

        /** The constant a word names, ignoring case and reading '-' as '_'. */
        E parse(String value) {
            // Null is compared as an empty string instead of throwing NullPointerException; a
            // constant A_B with word "a_b" matches the input " a-B " after trimming and replacing
            // '-'.
            String wanted = value == null ? "" : value.trim().replace('-', '_');
            for (int i = 0; i < constants.size(); i++) {
                // Either the word or the constant name matches, case ignored, so a vocabulary
                // whose word differs from the name still accepts the name.
                if (tokens.get(i).equalsIgnoreCase(wanted) || constants.get(i).name().equalsIgnoreCase(wanted)) {
                    return constants.get(i);
                }
            }
            // The message quotes the value as typed, not the normalized form.
            throw new CommandLine.TypeConversionException("Invalid " + what + " '" + value
                    + "'. Accepted values: " + String.join(", ", tokens));
        }
    }

    /**
     * Each converter only delegates to its vocabulary's parse; the candidates classes below do the
     * same with tokenList.
     */
    public static final class OutputFormatConverter implements CommandLine.ITypeConverter<OutputFormat> {
        @Override
        public OutputFormat convert(String value) {
            return OUTPUT_FORMAT.parse(value);
        }
    }

    /**
     * Every iterator() call returns a fresh iterator over the same shared list.
     */
    public static final class OutputFormatCandidates implements Iterable<String> {
        @Override
        public Iterator<String> iterator() {
            return OUTPUT_FORMAT.tokenList().iterator();
        }
    }

    public static final class KeyOriginConverter implements CommandLine.ITypeConverter<KeyOrigin> {
        @Override
        public KeyOrigin convert(String value) {
            return KEY_ORIGIN.parse(value);
        }
    }

    public static final class KeyOriginCandidates implements Iterable<String> {
        @Override
        public Iterator<String> iterator() {
            return KEY_ORIGIN.tokenList().iterator();
        }
    }

    public static final class CategoryConverter implements CommandLine.ITypeConverter<AlgorithmInfo.Category> {
        @Override
        public AlgorithmInfo.Category convert(String value) {
            return CATEGORY.parse(value);
        }
    }

    public static final class CategoryCandidates implements Iterable<String> {
        @Override
        public Iterator<String> iterator() {
            return CATEGORY.tokenList().iterator();
        }
    }

    public static final class AlgorithmStatusConverter implements CommandLine.ITypeConverter<AlgorithmInfo.Status> {
        @Override
        public AlgorithmInfo.Status convert(String value) {
            return ALGORITHM_STATUS.parse(value);
        }
    }

    public static final class AlgorithmStatusCandidates implements Iterable<String> {
        @Override
        public Iterator<String> iterator() {
            return ALGORITHM_STATUS.tokenList().iterator();
        }
    }

    public static final class CompositeModeConverter implements CommandLine.ITypeConverter<CompositeMode> {
        @Override
        public CompositeMode convert(String value) {
            return COMPOSITE_MODE.parse(value);
        }
    }

    public static final class CompositeModeCandidates implements Iterable<String> {
        @Override
        public Iterator<String> iterator() {
            return COMPOSITE_MODE.tokenList().iterator();
        }
    }
}
