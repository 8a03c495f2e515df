// Stand-in for the maker's SDK: a product marking code (GS1 DataMatrix) split into its GTIN and serial.
package com.elderen.android.natiwator.sdk.markingcode.models.code;

public class MarkingCode {

    private final String code;
    private final String gtin;
    private final String serial;

    public MarkingCode(String code, String gtin, String serial) {
        this.code = code;
        this.gtin = gtin;
        this.serial = serial;
    }

    public String getCode() {
        return code;
    }

    public String getGtin() {
        return gtin;
    }

    public String getSerial() {
        return serial;
    }
}
