// Stand-in for the maker's response codec, which can't be had here. Type 1 is Base64 of UTF-8
// text, the encoding the stand-in server (com.dorrevik.stub.StandInServer) answers with.
package io.dgames.oversea.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class DgamesCodecUtil {

    /** Decodes text of the given type; null for a type it does not know or text it can't read. */
    public static String decrypt(int type, String text) {
        if (type != 1 || text == null) {
            return null;
        }
        try {
            return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
