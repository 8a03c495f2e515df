// Stand-in for the maker's SDK: reads a GS1 DataMatrix marking code (AI 01 GTIN, AI 21 serial, then check fields).
package com.elderen.android.natiwator.sdk.markingcode.parsers;

import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;

public class MarkingCodeParser {

    private static final char GROUP_SEPARATOR = '\u001D';
    private static final MarkingCodeParser INSTANCE = new MarkingCodeParser();

    public static MarkingCodeParser instance() {
        return INSTANCE;
    }

    /** Throws IllegalArgumentException when the text is not a marking code. */
    public MarkingCode fromDataMatrixString(String text) {
        String code = text.charAt(0) == GROUP_SEPARATOR ? text.substring(1) : text;
        if (code.length() < 19 || !code.startsWith("01") || !code.substring(2, 16).matches("\\d{14}")
                || !code.startsWith("21", 16)) {
            throw new IllegalArgumentException("Not a marking code: " + text);
        }
        int end = code.indexOf(GROUP_SEPARATOR, 18);
        String serial = code.substring(18, end < 0 ? code.length() : end);
        if (serial.isEmpty()) {
            throw new IllegalArgumentException("Not a marking code: " + text);
        }
        return new MarkingCode(code, code.substring(2, 16), serial);
    }
}
