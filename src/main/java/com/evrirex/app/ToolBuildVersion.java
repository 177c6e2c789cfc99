package com.evrirex.app;

import com.evrirex.options.Option;
import com.evrirex.utils.BuildVersion;

/**
 * The version of the desktop program, as kept with the settings, sent to the update site and
 * shown in the About box.
 */
public class ToolBuildVersion {

    private ToolBuildVersion() {
    }

    /**
     * @param option the edition (both editions share the build's version)
     * @return the version of this build
     */
    public static String getBuildVersion(Option option) {
        return BuildVersion.getBuildVersion();
    }
}
