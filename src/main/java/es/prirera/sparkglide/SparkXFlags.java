/*
 * Process-wide feature switches, read once at class initialisation; any property value other than
 * a case-insensitive "true" turns that feature off.
 */
package es.prirera.sparkglide;

final class SparkXFlags {
    private SparkXFlags() {}
    // Feature toggles read from system properties; all enabled by default.
    static final boolean RECOVERY = Boolean.parseBoolean(System.getProperty("sparkx.recovery", "true"));
    static final boolean ROUTES = Boolean.parseBoolean(System.getProperty("sparkx.routes", "true"));
    /**
     * PACE gates SparkXPace.speed and CONVOY gates SparkXConvoy.adjust.
     */
    static final boolean PACE = Boolean.parseBoolean(System.getProperty("sparkx.pace", "true"));
    static final boolean WATER = Boolean.parseBoolean(System.getProperty("sparkx.water", "true"));
    static final boolean WALK = Boolean.parseBoolean(System.getProperty("sparkx.walk", "true"));
    static final boolean CONVOY = Boolean.parseBoolean(System.getProperty("sparkx.convoy", "true"));
}
