/*
 * Formats a byte range as space-separated lowercase two-digit hex values, sixteen per line.
 */
package com.galsario.xdisplay.utils;

public class HexDump {

    public static final String ENCODED_DATA = "LHHCHk@OCfjpijhF8v1C@PDG@@NB@P9@LHHCBfJB@PD@jMflXGQ7OMGks8vOf3de2r[W3nd{o[*EBlyxikFDJrLS3FC2VPsc*@cphnydUKgVI91L93GT1vYB5wTH0Wf1v50kbygNDJyVpjMXxEvXr5M{6s96RvDDJNJFJELIyurSxr6KBRlPhr9`bnq`YuH2F`8ncJRWsWjRpWKS4IShO[YL4xucNWKBkQ85bIV*S4wi@*KdTwcp`NkmPENWSiuunQ16WDTfiISrw{5Trgue28dsh5Dr8h@o0C1fXcrwrvNjf0nv0BK0lWk1@QJ2LdK7pOF[.{jQjd`ncjytE`DPVRw85mwxVbGi.6qH[ML5utn4ktVqhs31Hkcv{i7s*c@XKvHE@P@C";

    public static String toHexString(byte[] bytes, int offset, int length) {
        // Length is capped at the array size, and bytes are read from offset onward. Example: 17
        // bytes give 16 values, a newline, then one value, and the final trim drops the trailing
        // separator.
        length = Math.min(length, bytes.length);

        final StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < length; i++) {
            hexString.append(String.format("%02x", bytes[offset + i]));

            final int step = i + 1;
            hexString.append(step % 16 != 0 ? " " : "\n");
        }

        return hexString.toString().trim();
    }
}
