/*
 * Holds index names for the current thread. ConverterActionV6_7 sets them and EndPointUtil reads
 * them; the value persists until remove runs.
 */
package com.dalrelio.cloud.monitor.es.common.Index;

public class IndexHolder {

    private static final ThreadLocal<String> indexTL = new ThreadLocal<String>();

    public static void set(String index) {
        indexTL.set(index);
    }

    public static String get() {
        return indexTL.get();
    }

    public static void remove() {
        indexTL.remove();
    }

}
