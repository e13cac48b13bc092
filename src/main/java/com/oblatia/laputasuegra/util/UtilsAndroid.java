package com.oblatia.laputasuegra.util;

import android.os.Build;

import com.oblatia.laputasuegra.model.WeddingParse;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilsAndroid {

	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/**
	 * One generator shared by every randomString call.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * The device language as an upper-case code, e.g. "ES".
	 */
	public static String getLang() {
		return Locale.getDefault().getLanguage().toUpperCase(Locale.ROOT);
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getSystemVersionRelease() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Upper-case letters and digits.
	 */
	public static String randomString(int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is one of 36 symbols, so a length of 8 allows 36^8, about 2.8 ×
			// 10^12, names.
			builder.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return builder.toString();
	}

	public static String formatDatePattern(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * How long ago, short: "5m", "3h", "2d". Less than a minute, or no date yet (an object not
	 * saved), reads as nowText.
	 */
	public static String formatDateWhen(Date date, String nowText) {
		if (date == null) {
			return nowText;
		}
		// Whole minutes, rounded down: 119 gives "1h" and 2879 gives "1d". A date in the future
		// gives a negative count and reads as nowText.
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 1) {
			return nowText;
		} else if (minutes < 60) {
			return minutes + "m";
		} else if (minutes < 60 * 24) {
			return (minutes / 60) + "h";
		}
		return (minutes / (60 * 24)) + "d";
	}

	/**
	 * For example 1536000 bytes gives "1.5 MB".
	 */
	public static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		// The largest power of 1024 not above bytes. 1536000 gives 2, so "M" and 1536000 / 1048576
		// ≈ 1.46, printed "1.5 MB". The decimal mark follows the device locale.
		int unit = (int) (Math.log(bytes) / Math.log(1024));
		return String.format(Locale.getDefault(), "%.1f %cB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
	}

	/**
	 * The one wedding whose screens are titled in Catalan is Georgina's: its name holds
	 * "Georgina", case ignored.
	 */
	public static boolean checkBodaGeorgina(WeddingParse wedding) {
		// Lower-cased in the root locale, so the match does not depend on the device language. A
		// null name gives false.
		return wedding.getName() != null && wedding.getName().toLowerCase(Locale.ROOT).contains("georgina");
	}
}
