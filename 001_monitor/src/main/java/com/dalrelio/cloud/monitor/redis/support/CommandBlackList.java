/*
 * Keeps a fixed set of command names, holding only MULTI, and reports whether a name is in it by
 * exact, case-sensitive match.
 */
package com.dalrelio.cloud.monitor.redis.support;

import java.util.HashSet;
import java.util.Set;

public class CommandBlackList {

    private static final Set<String> cmdBL;

    static {
        cmdBL = new HashSet<>();
        cmdBL.add("MULTI");
    }

    public static boolean isCmdBlacklisted(String cmd) {
        return cmdBL.contains(cmd);
    }
}
