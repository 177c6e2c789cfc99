package com.evrirex.utils;

/**
 * The version of this build, as shown in the report. It is the Implementation-Version of the
 * jar's manifest; classes run from outside a jar (e.g. from the build's class folder) have none
 * and report DEVELOPMENT_VERSION.
 */
public class BuildVersion {

	private static final String DEVELOPMENT_VERSION = "development";

	private BuildVersion() {
	}

	public static String getBuildVersion() {
		String version = BuildVersion.class.getPackage().getImplementationVersion();

		return version != null ? version : DEVELOPMENT_VERSION;
	}
}
