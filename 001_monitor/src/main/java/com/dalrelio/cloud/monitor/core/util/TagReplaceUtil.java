/*
 * Turns paths and SQL into tag values with a bounded number of forms.
 */
package com.dalrelio.cloud.monitor.core.util;

import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 标签值归一, 避免标签值无限增长
 */
public class TagReplaceUtil {

	/**
	 * Matches digit-only segments after a slash and before a slash, "?" or the end:
	 * "/user/123/order" becomes "/user/{number}/order", while "/v2" stays as it is.
	 */
	private static final Pattern NUMBER_SEGMENT = Pattern.compile("(?<=/)\\d+(?=[/?]|$)");

	/**
	 * Matches quoted strings, escapes and doubled quotes included, and numbers not preceded by a
	 * word character or a dot, so a name such as t1 keeps its digit.
	 */
	private static final Pattern SQL_LITERAL = Pattern.compile("'(?:[^'\\\\]|\\\\.|'')*'|\"(?:[^\"\\\\]|\\\\.)*\"|(?<![\\w.])-?\\d+(?:\\.\\d+)?\\b");

	public static String handleNumber(String path) {
		return NUMBER_SEGMENT.matcher(path).replaceAll("{number}");
	}

	public static Pair<String, String> handleSql(String sql) {
		// "select *  from t where id = 5" gives ("SELECT", "select * from t where id = ?").
		String folded = sql.trim().replaceAll("\\s+", " ");
		int blank = folded.indexOf(' ');
		String cmd = (blank < 0 ? folded : folded.substring(0, blank)).toUpperCase();
		return Pair.of(cmd, SQL_LITERAL.matcher(folded).replaceAll("?"));
	}
}
