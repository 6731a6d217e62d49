package com.galleza.intra.utils;

import android.content.res.Resources;

import androidx.core.content.ContextCompat;

import com.galleza.intra.App;

/**
 * 리소스 파일 처리 유틸리티
 */
public class ResUtils {

	/**
	 * 리소스 문자열 반환
	 * @param id 리소스 아이디
	 * @return 문자열
	 */
	public static String getString(int id) {
		return App.i().getString(id);
	}

	/**
	 * 리소스 문자열 반환
	 * @param id 리소스 아이디
	 * @param formatValue 포맷 값
	 * @return 문자열
	 */
	public static String getString(int id, Object... formatValue) {
		// formatValue fills the string's format specifiers in order.
		return App.i().getString(id, formatValue);
	}

	/**
	 * 리소스 정수 반환
	 * @param id 리소스 아이디
	 * @return 정수 값
	 */
	public static int getInteger(int id) throws Resources.NotFoundException {
		// Throws Resources.NotFoundException for an unknown id.
		return App.i().getResources().getInteger(id);
	}

	/**
	 * 리소스 불린 값 반환
	 * @param id 리소스 아이디
	 * @return 불린 값
	 */
	public static boolean getBoolean(int id) throws Resources.NotFoundException {
		return App.i().getResources().getBoolean(id);
	}

	/**
	 * 리소스 색상 반환
	 * @param id 색상 리소스 아이디
	 * @return 색상 값
	 */
	public static int getColor(int id) {
		// ContextCompat covers API levels where Context.getColor is missing.
		return ContextCompat.getColor(App.i(), id);
	}
}
