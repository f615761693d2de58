/*
 * Builds an object from a query string by reflection: each name=value pair whose name matches a
 * public field of the target class is converted to that field's type and stored. Supported types
 * are String, int, long, byte, float, double and boolean; fields of other types stay untouched.
 * Conversion failures give 0 or false instead of errors, and values are stored as given, without
 * URL decoding.
 */
package com.sysaren.linkme.lib.biswifi.third.fengchuan;

import java.lang.reflect.Field;

/**
 * 查询字串(query string)解析
 */
public class QueryStringParser {

	/**
	 * Returns null for a null or empty query or when the no-arg constructor fails. If a later step
	 * throws, the partly filled instance is returned. Example: "wlanuserip=u1&wlanacname=n1&x=1"
	 * into RedirectUrl sets two fields and skips x, which has no public field.
	 */
	public static <T> T fromQuery(String query,Class<T> clazz) {
		if(query == null || query.length() <= 0) return null;
		T t = null;
		try{
			t = clazz.newInstance();
			String[] entries = query.split("[&]");
			for(String entry : entries) {
				String[] pair = entry.split("[=]");
				// Pairs with other than one '=' are skipped: "a=b=c" splits into three parts, and
				// "a=" into one, because split drops trailing empty strings.
				if(pair.length != 2)continue;
				Field field;
				try{
					// getField finds only public fields, inherited ones included; an unknown name
					// skips the pair.
					field = clazz.getField(pair[0]);
				}catch(NoSuchFieldException e) {
					continue;
				}
				if(field == null)continue;
				Class<?> type = field.getType();
				if(int.class.equals(type)) {
					int v = QueryStringParser.parseInt(pair[1]);
					field.setInt(t, v);
				}else if(String.class.equals(type)) {
					field.set(t, pair[1]);
				}else if(boolean.class.equals(type)) {
					boolean v = QueryStringParser.parseBoolean(pair[1]);
					field.setBoolean(t, v);
				}else if(byte.class.equals(type)) {
					byte v = QueryStringParser.parseByte(pair[1]);
					field.setByte(t, v);
				}else if(long.class.equals(type)) {
					long v = QueryStringParser.parseLong(pair[1]);
					field.setLong(t, v);
				}else if(float.class.equals(type)) {
					float v = QueryStringParser.parseFloat(pair[1]);
					field.setFloat(t, v);
				}else if(double.class.equals(type)) {
					double v = QueryStringParser.parseDouble(pair[1]);
					field.setDouble(t, v);
				}
			}
			return t;
		}catch(Exception e) {}
		return t;
	}
	
	private static byte parseByte(String v) {
		try{
			return Byte.parseByte(v);
		}catch(Exception e) {
			return 0;
		}
	}
	private static float parseFloat(String v) {
		try{
			return Float.parseFloat(v);
		}catch(Exception e) {
			return 0f;
		}
	}
	private static double parseDouble(String v) {
		try{
			return Double.parseDouble(v);
		}catch(Exception e) {
			return 0;
		}
	}
	private static long parseLong(String v) {
		try{
			return Long.parseLong(v);
		}catch(Exception e) {
			return 0;
		}
	}
	/**
	 * Malformed or out-of-range text yields 0, for example "abc" or "99999999999".
	 */
	private static int parseInt(String v) {
		try{
			return Integer.parseInt(v);
		}catch(Exception e) {
			return 0;
		}
	}
	private static boolean parseBoolean(String v) {
		try{
			return Boolean.parseBoolean(v);
		}catch(Exception e) {
			return false;
		}
	}
}
