/*
 * Builds text by passing the caller's arguments to String.format. The format pattern and several
 * inserted pieces come from StringDecoder on every call, and each char argument is a constant
 * XORed with one of the key getters' results. formatValue and formatKeyValue put fixed path text
 * ahead of a run-time piece. formatOptional and formatDetail add an extra segment only when their
 * optional argument is non-null. The methods keep no mutable state and can be called in any order.
 */
package app.keystore;

public class StringFormats {

    /**
     * Computed once at class load, so CharKeyProvider.getKey and CharKeyOne.getKey are called at
     * that point.
     */
    private static final String PREFIX = StringDecoder.decode(
        "",
        (char) (0xe2ad9299 ^ CharKeyProvider.getKey()),
        (char) (0xe2ad9258 ^ CharKeyProvider.getKey()),
        (char) (0xb6197164 ^ CharKeyOne.getKey())
    );

    /**
     * Private so that only the static methods are used.
     */
    private StringFormats() {
    }

    /**
     * The pattern starts with "%s%s" followed by a run-time suffix. value fills the first slot,
     * and "/endpoint/invitation" joined with a second run-time piece fills the second. For value
     * "abc" the result therefore begins "abc/endpoint/invitation".
     */
    public static String formatValue(String value) {
        return String.format("%s%s" + StringDecoder.decodeText(
            "",
            (char) (0xb6197180 ^ CharKeyOne.getKey()),
            (char) (0xe2ad92d3 ^ CharKeyProvider.getKey())
        ), value, "/endpoint/invitation" + StringDecoder.decodeText(
            "",
            (char) (0xe2ad92e0 ^ CharKeyProvider.getKey()),
            (char) (0x478fad1d ^ XorKeyD.getKey())
        ));
    }

    /**
     * Same shape with three leading slots: key, then "/endpoint/command/" joined with a run-time
     * piece, then value. For key "k" the result begins "k/endpoint/command/".
     */
    public static String formatKeyValue(String key, String value) {
        return String.format(
            "%s%s%s" + StringDecoder.decode(
                "",
                (char) (0xe2ad928f ^ CharKeyProvider.getKey()),
                (char) (0xc160dc22 ^ XorKeyC.getKey()),
                (char) (0xc160dc9d ^ XorKeyC.getKey())
            ), key, "/endpoint/command/" + StringDecoder.decodeText(
                "",
                (char) (0xe2ad928c ^ CharKeyProvider.getKey()),
                (char) (0x478fad1c ^ XorKeyD.getKey())
            ),
            value
        );
    }

    /**
     * The whole pattern comes from StringDecoder. The third argument is the empty string when
     * details is null; otherwise it is a run-time separator followed by details, so null details
     * add nothing to the output.
     */
    public static String formatOptional(String tag, String value, String details) {
        return String.format(
            StringDecoder.decode(
                "",
                (char) (0xb619714d ^ CharKeyOne.getKey()),
                (char) (0x478fadfe ^ XorKeyD.getKey()),
                (char) (0x478fad1b ^ XorKeyD.getKey())
            ), tag, StringDecoder.decodeText(
                "",
                (char) (0xc160dc9c ^ XorKeyC.getKey()),
                (char) (0x478fad1f ^ XorKeyD.getKey())
            ), value,
            (details != null)
                ? (StringDecoder.decodeText(
                "",
                (char) (0x478fad4e ^ XorKeyD.getKey()),
                (char) (0xb6197166 ^ CharKeyOne.getKey())
            ) + details)
                : ""
        );
    }

    /**
     * Both the pattern and the second argument come from StringDecoder.decodeText, and message is
     * passed first.
     */
    public static String formatMessage(String message) {
        return String.format(StringDecoder.decodeText(
            "",
            (char) (0xe2ad92e5 ^ CharKeyProvider.getKey()),
            (char) (0xe2ad92d4 ^ CharKeyProvider.getKey())
        ), message, StringDecoder.decodeText(
            "",
            (char) (0xc160dcd0 ^ XorKeyC.getKey()),
            (char) (0xc160dc94 ^ XorKeyC.getKey())
        ));
    }

    /**
     * Arguments go in the order message, a StringDecoder.decode piece, then details. details is
     * passed as given, with no null check.
     */
    public static String formatTitle(String message, String details) {
        return String.format(StringDecoder.decodeText(
            "",
            (char) (0xe2ad928c ^ CharKeyProvider.getKey()),
            (char) (0xe2ad92d9 ^ CharKeyProvider.getKey())
        ), message, StringDecoder.decode(
            "",
            (char) (0xc160dc78 ^ XorKeyC.getKey()),
            (char) (0xc160dccc ^ XorKeyC.getKey()),
            (char) (0x478fad1a ^ XorKeyD.getKey())
        ), details);
    }

    /**
     * Same argument order as formatTitle, but the pattern and the middle piece are built from
     * different char constants.
     */
    public static String formatLabel(String message, String details) {
        return String.format(StringDecoder.decode(
            "",
            (char) (0x478fad18 ^ XorKeyD.getKey()),
            (char) (0xe2ad9252 ^ CharKeyProvider.getKey()),
            (char) (0x478fad1f ^ XorKeyD.getKey())
        ), message, StringDecoder.decodeText(
            "",
            (char) (0xc160dc68 ^ XorKeyC.getKey()),
            (char) (0xb6197163 ^ CharKeyOne.getKey())
        ), details);
    }

    /**
     * Works like formatOptional: the third argument is empty when value is null, and otherwise a
     * run-time prefix followed by value.
     */
    public static String formatDetail(String request, String value) {
        return String.format(StringDecoder.decodeText(
            "",
            (char) (0xb6197188 ^ CharKeyOne.getKey()),
            (char) (0xc160dc9c ^ XorKeyC.getKey())
        ), request, StringDecoder.decode(
            "",
            (char) (0xc160dcc6 ^ XorKeyC.getKey()),
            (char) (0x478faddb ^ XorKeyD.getKey()),
            (char) (0xe2ad92d3 ^ CharKeyProvider.getKey())
        ), (value != null)
            ? (StringDecoder.decode(
            "",
            (char) (0xb61971bc ^ CharKeyOne.getKey()),
            (char) (0x478fad83 ^ XorKeyD.getKey()),
            (char) (0xc160dc9c ^ XorKeyC.getKey())
        ) + value)
            : "");
    }
}
