/*
 * Loads the native "sotcode" library when the class is initialised and exposes a native routing
 * toolbar lookup. It also keeps the routing toolbar template text in the cache under region
 * "_tplText" and key "bpmroutingtoolbar".
 */
package com.taldelor.smartforms.utils;

public class TemplateUtils {
    static {
        System.loadLibrary("sotcode");
    }

    public static native String getRoutingToolbar(String showWho);

    public static String getRoutingToolbarCache() {
        synchronized (TemplateUtils.class) {
            Object objTpl = CacheUtil.getObject("_tplText", "bpmroutingtoolbar");

            if (objTpl == null) {
                return null;
            }

            return objTpl.toString();
        }
    }

    public static void saveRoutingToolbarCache(String tplContent) {
        synchronized (TemplateUtils.class) {
            // The check and the put hold the same class lock, which is reentrant with the one
            // taken in getRoutingToolbarCache, so only the first content stored is kept and later
            // calls leave it unchanged.
            if (TemplateUtils.getRoutingToolbarCache() == null) {
                CacheUtil.putCache("_tplText", "bpmroutingtoolbar", tplContent);
            }
        }
    }
}
