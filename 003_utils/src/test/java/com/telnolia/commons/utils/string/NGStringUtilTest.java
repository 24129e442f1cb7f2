/*
 * Checks NGStringUtil helpers against fixed inputs, each assertion pinning the exact output for
 * one case; the two tests share no state.
 */
package com.telnolia.commons.utils.string;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class NGStringUtilTest {

    @Test
    public void javaNameFormatReplacesAccentsAndDropsTheRest() {
        // Accented letters become their plain forms and the space is dropped, so "Ação Fiscal"
        // yields "AcaoFiscal".
        assertEquals("AcaoFiscal", NGStringUtil.toJavaNameFormat("Ação Fiscal"));
        assertEquals("string", NGStringUtil.toJavaNameFormat("string"));
        assertEquals("xaeioucaeiouaeiouaeiouao", NGStringUtil.toJavaNameFormat("xáéíóúçàèìòùâêîôûäëïöüãõ"));
        // The leading digit and the trailing hyphen are dropped, while the underscore and the
        // later digit stay.
        assertEquals("x_1", NGStringUtil.toJavaNameFormat("1x_1-"));
    }

    @Test
    public void stringHelpers() {
        // Padding goes on both sides; with an odd gap, as 7 minus 2 gives 5, the extra space lands
        // on the right.
        assertEquals("  ab  ", NGStringUtil.atLeast("ab", 6));
        assertEquals("  ab   ", NGStringUtil.atLeast("ab", 7));
        assertEquals("abcdef", NGStringUtil.atLeast("abcdef", 4));
        // Width 8 keeps three characters and fills the remaining five with " ... ".
        assertEquals("hel ... ", NGStringUtil.truncate("hello world", 8));
        // The leading space is removed, and the padding uses non-breaking spaces rather than plain
        // ones.
        assertEquals("ab\u00A0\u00A0", NGStringUtil.truncate(" ab", 4));
        assertEquals("a\tb", NGStringUtil.removeBlanksFrom(" a \tb "));
        assertEquals("&lt;b&gt;", NGStringUtil.toHTMLStandard("<b>"));
        // Matches are taken left to right without overlap, so the first "aa" becomes "b" and the
        // last "a" stays.
        assertEquals("ba", NGStringUtil.replace("aaa", "aa", "b"));
        // An empty search string leaves the input unchanged.
        assertEquals("aaa", NGStringUtil.replace("aaa", "", "b"));
        assertEquals("SaoPaulo", NGStringUtil.generateValidQueueName("São Paulo!"));
        assertEquals("a1b2", NGStringUtil.toLetterAndDigit("a-1 b_2"));
        assertEquals("ac", NGStringUtil.removeCharsFrom("abcb", new char[] {'b'}));
        assertEquals("'x'", NGStringUtil.getAsSimpleQuote("x"));
        assertEquals("\"x\"", NGStringUtil.getAsDoubleQuote("x"));
        assertEquals("\n<a>\n    <b>\n        x\n    </b>\n</a>", NGStringUtil.toXMLStandard("<a><b>x</b></a>"));
        assertEquals("ação", NGStringUtil.getString("ação".getBytes(StandardCharsets.ISO_8859_1), "ISO-8859-1"));
    }
}
