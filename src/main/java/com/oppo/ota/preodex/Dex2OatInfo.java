/*
 * Plain record of one update package's pre-odex state, filled from the database and read by
 * OTAPreOdexRunnable to choose its path; toString is used only for logging.
 */
package com.oppo.ota.preodex;

public class Dex2OatInfo {
	public String name;
	public int type;
	public String oldVersion;
	public String newVersion;
	public String patchPath;
	public int packageEncryptType;
	public int status;
	@Override
	public String toString() {
		return "Dex2OatInfo : name = " + name + "type = " + type + "old_version = " + oldVersion + "new_version = " + newVersion +
			"patchPath = " + patchPath + "packageEncryptType = " + packageEncryptType + "status = " + status;
	}
}
