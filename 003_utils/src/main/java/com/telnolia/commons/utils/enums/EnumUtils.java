package com.telnolia.commons.utils.enums;

import org.slf4j.LoggerFactory;

/**
 * Fornece metodos para manipulacao de enums.
 * 
 */
public class EnumUtils {

	/**
	 * Converte uma string para enum.
	 * 
	 * @param value
	 *            valor
	 * @param enumClass
	 *            tipo enum
	 * @param <T>
	 *            tipo generico
	 * @return valor
	 */
	public static <T extends Enum<T>> T convert(final String value, final Class<T> enumClass) {
		T element = null;

		// Matches on toString(), not name(). If several constants print the same text, the last
		// one wins. No match, including a null value, logs a warning and returns null.
		for (T inst : enumClass.getEnumConstants()) {
			if (inst.toString().equals(value)) {
				element = inst;
			}
		}

		if (element == null) {
			LoggerFactory.getLogger(EnumUtils.class).warn("A conversão para '{}' não foi possível", value);
		}

		return element;
	}

	/**
	 * Converte um inteiro para um enum.
	 * 
	 * @param value
	 *            valor
	 * @param enumClass
	 *            tipo enum
	 * @param <T>
	 *            tipo generico com extends em enum
	 * @return enum
	 */
	public static <T extends Enum<T>> T convert(final Integer value, final Class<T> enumClass) {
		// The integer is compared by its decimal text against toString(); getCode() is not
		// consulted. A null value throws here.
		return convert(value.toString(), enumClass);
	}

	/**
	 * Adquire os valores do enum como um array de String.
	 * 
	 * @param enumClass
	 *            tipo enum
	 * @param <T>
	 *            tipo genérico extendendo enum
	 * @return String[]
	 */
	public static <T extends Enum<T>> String[] valuesAsStringArray(final Class<T> enumClass) {
		T[] elements = enumClass.getEnumConstants();
		String[] values = new String[elements.length];

		for (int i = 0; i < elements.length; i++) {
			values[i] = elements[i].toString();
		}

		return values;
	}
}
