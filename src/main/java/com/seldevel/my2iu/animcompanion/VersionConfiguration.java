package com.seldevel.my2iu.animcompanion;

/**
 * Sets up the version-specific configuration
 */
public class VersionConfiguration
{
    public static void configure()
    {
        // Installs AnimConfigLite as the shared configuration; this must run before any screen
        // reads AnimConfig.instance().
        AnimConfig.instance = new AnimConfigLite();
    }
}
