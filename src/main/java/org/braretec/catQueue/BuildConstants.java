/*
 * Holds the version string the plugin declares to the proxy and logs at startup.
 */
package org.braretec.catQueue;

public class BuildConstants {
    
    public static final String VERSION = "1.0-SNAPSHOT";
}
