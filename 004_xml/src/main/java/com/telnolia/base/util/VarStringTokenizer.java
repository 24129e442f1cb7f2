package com.telnolia.base.util;

import java.util.StringTokenizer;

/**
 * A StringTokenizer that also tells a delimiter token from a value. With returnDelims true each
 * delimiter character comes back as a token of its own, so two delimiters in a row mean an empty
 * field between them.
 */
public class VarStringTokenizer extends StringTokenizer {

    private final String delimiters;

    public VarStringTokenizer(String str, String delim, boolean returnDelims) {
        super(str, delim, returnDelims);
        this.delimiters = delim;
    }

    /**
     * @return true when the token is a single delimiter character.
     */
    public boolean isDelimiter(String token) {
        return token.length() == 1 && delimiters.indexOf(token.charAt(0)) > -1;
    }
}
