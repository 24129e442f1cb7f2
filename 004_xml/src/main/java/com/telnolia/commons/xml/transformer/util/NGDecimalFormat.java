package com.telnolia.commons.xml.transformer.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

/**
 *
 * Esta classe é utilizada para formatar valores.
 */
public class NGDecimalFormat {
	/**
	 * Padrão para formatar valores.
	 */
	private final transient String pattern;
	/**
	 * Formatador correspondente ao padrão
	 */
	private final transient DecimalFormat decFmt;

	/**
	 * Contrutor padrão.
	 *
	 * @param pattern Padrão para formatar valores
	 * @param ds Símbolos de formatação decimal
	 */
	public NGDecimalFormat(String pattern, DecimalFormatSymbols ds) {
		super();
		this.pattern = pattern;
		// 'Z' is not a DecimalFormat symbol. It is treated as '#' for formatting and, in
		// format(String), marks the output for left space padding.
		String patt = pattern.replace('Z','#');
		decFmt = new DecimalFormat(patt, ds);
	}

	/**
	 * Formatar double
	 * @param value Valor a ser formatado
	 * @return Um número formatado para conter certa quantidade de dígitos
	 */
	public String format(double value) {
		return format(this.decFmt.format(value));
	}

	/**
	 * Formatar inteiro longo
	 * @param value Valor a ser formatado
	 * @return Um número longo formatado para conter certa quantidade de dígitos
	 */
	public String format(long value) {
		return format( this.decFmt.format(value));
	}

	/**
	 * Transformar String em Number.
	 * @param value String que será transformada em um Number
	 * @return Number
	 */
	public Number parse(String value) throws ParseException {
		return this.decFmt.parse(value);
	}

	// Patterns with 'Z' are left-padded with spaces to the pattern length
	private String format(String value) {
		StringBuffer ret = new StringBuffer(value);
		if(this.pattern.indexOf('Z') > -1) {
			// Example: pattern "ZZZ0.00" with '.' as decimal separator formats 5.5 as "5.50",
			// padded with three spaces to length 7. Output longer than the pattern is neither
			// padded nor cut, since a negative count appends nothing.
			String s = repeat(" ", this.pattern.length()-value.length());
			ret.insert(0, s);
		}
		return ret.toString();
	}

	/**
	 * Repetir String determinada a quantidade de vezes.
	 * @param string utilizada para ser repetida
	 * @param times quantidade de vezes que a String será repetida
	 * @return String com tamanho definido
	 */
	private String repeat(String string, int times) {
		StringBuffer buf = new StringBuffer();
		for(int i=0; i<times; i++) {
			buf.append(string);
		}
		return buf.toString();
	}

}
