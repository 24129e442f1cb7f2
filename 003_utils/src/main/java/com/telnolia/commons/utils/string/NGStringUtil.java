/*
 * Static string helpers for padding, quoting, escaping HTML, indenting XML, removing or replacing
 * characters and mapping accented letters to plain ones. Methods keep no shared state and work
 * independently, except that toHTMLStandard builds on replace. toXMLStandard, replace and
 * removeCharsFrom hand back a null value unchanged, while atLeast, truncate and toLetterAndDigit
 * read their argument at once.
 */
package com.telnolia.commons.utils.string;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public final class NGStringUtil {

    private NGStringUtil() {

    }

    /**
     * Values at least limit long are returned unchanged. For example, "ab" with limit 6 gives diff
     * 4, half 2 and "  ab  "; with limit 7 the odd space goes to the right, "  ab   ".
     */
    public static String atLeast(String value, int limit){
        // Only 30 spaces are available, so the right side fits only while limit minus length is at
        // most 60; a gap of 61 makes substring throw.
        String space = "                              ";
        String answer = value;
        int size = value.length();

        if (size >= limit){
            return answer;
        }

        int diff = limit - size;
        // Integer division already rounds down, so the left side gets the smaller half.
        int half = (int)Math.floor(diff / 2);

        String left = space.substring( 0, half );
        String right = space.substring( 0, diff - half );

        answer = left + answer + right;

        return answer;
    }

    /**
     * Retorna sequencia de caracteres necessaria para causar o efeito de
     * espaco dentro de um HTML.
     */
    public static String htmlSpace(){
        return "&nbsp;";
    }

    /**
     * Retorna sequencia necessaria para causar o efeito de pular linha
     * dentro de um HTML.
     */
    public static String htmlReturn(){
        return "<br>";
    }

    /**
     * Recebe uma String e a envolve em aspas simples.
     */
    public static String getAsSimpleQuote( String value ){
        return "'" + value + "'";
    }

    /**
     * Retorna um caracter de aspas simples.
     */
    public static String getSimpleQuote(){
        return "'";
    }

    /**
     * Recebe uma String e a envolve em aspas duplas.
     */
    public static String getAsDoubleQuote( String value ){
        return "\"" + value + "\"";
    }

    /**
     * Retorna um caracter de aspas duplas.
     */
    public static String getDoubleQuote(){
        return "\"";
    }

    /**
     * Keeps characters legal in a Java identifier and replaces listed accented letters with plain
     * ones, dropping everything else. For example, "ação 1" gives "acao1": the ç and ã are mapped,
     * and the space is dropped. A first character that can start an identifier is kept as is, even
     * when it is accented.
     */
    public static String toJavaNameFormat(String value){
        StringBuilder answer = new StringBuilder();

        String invalidChars = "áéíóúçàèìòùâêîôûäëïöüãõ";
        String validChars = "aeioucaeiouaeiouaeiouao";

        char[] charArray = value.toCharArray( );
        int size = charArray.length;

        for ( int i = 0; i < size; ++i )
        {
            char temp = charArray[i];
            // Positions in invalidChars match positions in validChars; the character is lowered
            // first, so an uppercase accented letter after index 0 becomes a lowercase plain one.
            int index = invalidChars.indexOf( Character.toLowerCase( temp ) );

            if ( ( ( i == 0 ) && ( Character.isJavaIdentifierStart( temp ) ) ) ||
                 ( ( i > 0 ) && ( Character.isJavaIdentifierPart( temp ) && ( index == -1 ) ) ) )
            {
                answer.append( temp );
            }
            else if ( ( index != -1 ) )
            {
                temp = validChars.charAt( index );
                answer.append( temp );
            }
        }
        return answer.toString( );
    }

    /**
     * Trunca uma String em quantidade exata de termos sendo o final,
     * sempre, onde tem " ... ".
     */
    public static String truncate( String val, int size ){
        String value = val;
        // A value already of exactly size length comes back untrimmed.
        if ( size == value.length( ) )
        {
            return value;
        }
        String temp = "";
        value = value.trim( );
        if ( value.length( ) > size )
        {
            // Keeps size-5 characters plus the 5-character " ... ", so the result is exactly size
            // long; "abcdefghij" with size 8 gives "abc ... ". A size below 5 makes substring
            // throw here.
            temp = value.substring( 0, size - 5 ) + " ... ";
            return temp;
        }
        temp = value;
        // Shorter text is padded with non-breaking spaces up to size.
        for ( int i = temp.length( ); i < size; i++ )
        {
            temp += "\u00A0";
        }
        return temp;
    }

    /**
     * Remover os espacOs em branco de uma String.
     */
    public static String removeBlanksFrom( String original ){
        StringBuilder sBuf = new StringBuilder( original );
        // Only the ordinary space is removed; tabs and other whitespace stay.
        int index = sBuf.toString( ).indexOf( " " );
        while ( index != -1 )
        {
            sBuf.deleteCharAt( index );
            index = sBuf.toString( ).indexOf( " " );
        }

        return sBuf.toString( );
    }

    /**
     * Escapes only the two angle brackets; a null value comes back null through replace.
     */
    public static String toHTMLStandard(String value){
        String str = value;

        str = replace( str, "<", "&lt;" );   //em HTML
        str = replace( str, ">", "&gt;" );   //em HTML

        return str;
    }

    /**
     * Quebra linhas e indenta as tags de um XML.
     */
    public static String toXMLStandard(String msg) {
        String message = msg;

        if (message == null) {
            return null;
        }

        String tabs = "";
        message = message.trim();

        // Before each "<" it inserts a newline and the current indent, then indents four more
        // spaces unless the tag closes. A "</" or "/>" first removes four spaces. After a ">" not
        // followed by "<", it breaks the line so the text sits on its own line. "<a>x</a>" becomes
        // "\n<a>\n    x\n</a>". The loop stops one short of the end so the two-character lookahead
        // stays in range.
        for (int i = 0 ; i < message.length() - 1 ; i++) {
            if ((message.substring(i,i + 2).equals("</") || message.substring(i,i + 2).equals("/>")) && tabs.length() >= 4){
                tabs = tabs.substring(4);
            }

            if (message.substring(i,i + 1).equals("<")) {
                message = message.substring(0,i) + "\n" + tabs + message.substring(i);
                // Moves i past the inserted newline and indent so it lands back on the "<" and the
                // inserted text is not scanned again.
                i += (1 + tabs.length());

                if (!message.substring(i,i + 2).equals("</")){
                    tabs += "    ";
                }
            }

            if (message.substring(i,i + 1).equals(">") && !message.substring(i + 1,i + 2).equals("<")){
                message = message.substring( 0, i + 1 ) + "\n" + tabs + message.substring( i + 1 );
                i += (1 + tabs.length());
            }
        }

        return message;
    }

    public static String replace(String text, String repl, String with) {
	// An empty repl is rejected because indexOf would match it at the same spot forever.
	if (text == null || repl == null || with == null || repl.length() == 0) {
            return text;
	}

	StringBuilder buf = new StringBuilder(text.length());

	int start = 0, end = 0;

	// Matches are taken left to right without overlap, and the inserted text is never rescanned;
	// replacing "aa" in "aaa" with "b" gives "ba".
	while ((end = text.indexOf(repl, start)) != -1) {
            buf.append(text.substring(start, end)).append(with);
            start = end + repl.length();
	}
	buf.append(text.substring(start));

	return buf.toString();
    }

    public static String generateValidQueueName(String name) {
        String accents      = "ÃÀÁÂÄÉÊÈËÌÍÎÏÕÒÓÔÖÙÚÛÜÇÑãàáâäéêèëìíîïõòóôöùúûüçñ";
        String validaccents = "AAAAAEEEEIIIIOOOOOUUUUCNaaaaaeeeeiiiiooooouuuucn";
        String valids       = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789./_%";
        int pos;
        StringBuilder sBuf = new StringBuilder(name);

        // Walks backwards so that deletions never shift characters not yet visited. "Fila São
        // Paulo!" becomes "FilaSaoPaulo": ã maps to a, and the spaces and "!" are deleted.
        for(int i = name.length()-1; i > -1; i--) {
            pos = accents.indexOf(sBuf.substring(i,i+1));
            if(pos > -1) {
                sBuf.replace(i, i+1, validaccents.substring(pos, pos+1));
            }

            pos = valids.indexOf(sBuf.substring(i,i+1));
            if(pos == -1) {
                sBuf.delete(i, i+1);
            }
        }

        return sBuf.toString();
    }

    public static String toLetterAndDigit(String value){
        int size = value.length();
        StringBuilder answer = new StringBuilder();

        for (int i = 0; i < size; i++){
            char temp = value.charAt( i );
            // Uses Unicode rules, so accented letters and non-Latin digits are kept.
            if (Character.isLetterOrDigit(temp)){
                answer.append(temp);
            }
        }

        return answer.toString();
    }

    public static String removeCharsFrom(String value, char[] charsToRemove) {
        if (value == null || charsToRemove == null) {
            return value;
        }

        StringBuilder sBuf = new StringBuilder(value);

        // binarySearch needs a sorted array; this sorts the caller's array in place.
        Arrays.sort(charsToRemove);

        for(int i = 0; i < sBuf.length(); i++) {
            char chr = sBuf.charAt(i);
            if(Arrays.binarySearch(charsToRemove, chr) > -1) {
                // The decrement cancels the loop increment, so the character that shifts into
                // position i is checked too.
                sBuf.deleteCharAt(i--);
            }
        }

        return sBuf.toString();
    }

    public static String getString(byte[] data, String charSet) {
        String result = null;

        try {
            result = new String(data, 0, data.length, charSet);
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name falls back to the platform default charset.
            result = new String(data, 0, data.length);
        }

        return result;
    }
}
