/*
 * Holds the production and development base addresses of a remote service.
 */
package com.dravolor.core;

public class MetaConstants {

    public static final String METACLOUD_PRODUCTION_BASE_URL = "https://service.example";
    public static final String METACLOUD_DEVELOPMENT_BASE_URL = "http://203.0.113.10";
}
