/*
 * Calls the public no-argument getter of a property by name; "name" calls getName().
 */
package com.dalrelio.cloud.monitor.easyopen.uitls;

import java.lang.reflect.Method;

public class ReflectUtil {

	/**
	 * @return 属性getter的返回值, 没有该getter时为null
	 */
	public static Object invokeGetterMethod(Object target, String property) {
		try {
			Method getter = target.getClass().getMethod("get" + Character.toUpperCase(property.charAt(0)) + property.substring(1));
			return getter.invoke(target);
		} catch (Exception e) {
			return null;
		}
	}
}
