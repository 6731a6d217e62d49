/*
 * Lenient string-to-number parsers that return false or zero instead of throwing on malformed
 * text.
 */
package com.galleza.intra.utils;

import java.math.BigInteger;

public class NumberUtils {

	/**
	 * 문자열이 숫자냐 아니냐
	 */
	public static boolean isNumeric(String data) {
		try {
			// Accepts anything Double.parseDouble does, such as "1e3" or "NaN".
			Double.parseDouble(data);
			return true;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}

	public static long getLongOrZeroFromHex(String value) {
		try {
			// longValue keeps only the low 64 bits, so "FFFFFFFFFFFFFFFF" gives -1.
			return new BigInteger(value, 16).longValue();
		}
		catch (NumberFormatException ex) {
			return 0;
		}
	}

	public static long getLongOrZero(String value) {
		try {
			return new BigInteger(value).longValue();
		}
		catch (NumberFormatException ex) {
			return 0;
		}
	}
	
	public static int getIntOrZero(String value) {
		try {
			// Out-of-range input such as "2147483648" also returns 0.
			return Integer.parseInt(value);
		}
		catch (NumberFormatException ex) {
			return 0;
		}
	}
}
