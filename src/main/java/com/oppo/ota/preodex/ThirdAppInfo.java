/*
 * Describes one application's dex file and instruction set and turns them into a dex2oat command
 * line that compiles that file into base.odex under the odex box directory. setDex2oatCmd picks
 * the compiler filter for the package, derives the output directory from the app's install
 * directory and the instruction set, creates the directory when it is missing, and stores the
 * command in mDex2oatCmd for a caller to run. setAppLastModifyTime separately records the install
 * directory's modification time. The command embeds the mDexFile field rather than the method
 * argument, so the three-argument constructor must have set it first.
 */
package com.oppo.ota.preodex;

import com.oppo.ota.util.FileManager;
import com.oppo.ota.util.OppoLog;

import java.io.File;

public class ThirdAppInfo {

    public String mInstructionSet;      //指令集
    public String mDexFile;             //源文件路径
    /**
     * Empty after the three-argument constructor and null after the no-argument one; it is filled
     * only when setDex2oatCmd returns true.
     */
    public String mDex2oatCmd;          //dex2oat命令
    private String packageName = null;
    private static final String TAG = "ThirdAppInfo";
    /**
     * Overwritten on every setDex2oatCmd call with a type from Odex2OtaUtil, so this initial value
     * matters only before that call.
     */
    private String mCompilerFilter = "quicken";

    /**
     * Milliseconds from File.lastModified of the app's directory; stays 0 until
     * setAppLastModifyTime succeeds.
     */
    public long lastModidyTime;

    public ThirdAppInfo(String packageName,String dexFile,String instructionSet) {
        super();
        this.packageName = packageName;
        mDexFile = dexFile;
        mInstructionSet = instructionSet;
        lastModidyTime = 0;
        mDex2oatCmd = "";
    }


    public ThirdAppInfo(){
	
	}

  /**
   * Uses the parent directory of the dex path, e.g. /data/app/com.example-1 for
   * /data/app/com.example-1/base.apk, and returns false without touching the time when that
   * directory is missing; a path with no '/' makes substring throw.
   */
  public boolean setAppLastModifyTime(String dexFile){
  	String dir = dexFile.substring(0,dexFile.lastIndexOf("/"));

	File appDir = new File(dir);
	if(!appDir.exists()){
		return false;
	}
	lastModidyTime = appDir.lastModified();
	OppoLog.i(TAG, "set app " + dir + " time : " + lastModidyTime);
	return true;
  }


    public boolean setDex2oatCmd(String dexfile,String instructionSet){
            //从路径中获取关键的文件file名称
            //例如：/data/app/com.mapbar.android.trybuy-1/base.apk
            String dir = dexfile.substring(0, dexfile.lastIndexOf("/"));
            // appName keeps its leading slash, so for the example path it is /com.example-1 and
            // oatDir becomes the odex box path plus /com.example-1, to which /arm or /arm64 is
            // then added.
            String appName = dir.substring(dir.lastIndexOf("/"));

            String OdexboxPath =  FileManager.getOdexBoxPath();
            //根据指令集不同，创建不同的存放地址
            String oatDir = OdexboxPath + appName;
            OppoLog.d(TAG, "dexFile: " + dexfile);
            // Packages that Odex2OtaUtil selects get its special filter; every other package gets
            // the common one.
            if (Odex2OtaUtil.isCompilerFilterChangeToSpeedApp(packageName)) {
                mCompilerFilter = Odex2OtaUtil.getSpecialType();
            } else {
                mCompilerFilter = Odex2OtaUtil.getCommonType();
            }
            // Only the exact string arm takes this branch; any other instruction set is written
            // under arm64. The two branches differ only in that subdirectory name.
            if(instructionSet.equals("arm")){//如果是arm的指令集
		oatDir += File.separator + "arm";
		if(new File(oatDir).exists()){
			// A non-empty base.odex already there makes the method return false, leaving
			// mDex2oatCmd as it was so the app is not compiled again.
			if(isAppOdexExist(oatDir)){
				OppoLog.i(TAG, "oat file exist : " + oatDir);
				return false;
			}
		} else {
			OppoLog.i(TAG, "create oat file : " + oatDir.toString());
			// initDir only logs a failed mkdirs, so the method still builds the command and
			// returns true.
			initDir(oatDir.toString());
		}
		String oatFile = oatDir + File.separator + "base.odex";
		mDex2oatCmd = Odex2OtaUtil.CMD_DEX2OAT_PATH + " " +
			"--runtime-arg -Xms64m " +
			"--runtime-arg -Xmx512m " +
			"--boot-image=" + Odex2OtaUtil.CMD_ARM_PATH + " "
			+ "--dex-file=" + mDexFile + " "
			+ "--dex-location=" + mDexFile + " "
			+ "--oat-file=" + oatFile + " "
			+ "--instruction-set=" + instructionSet + " "
			+ "--android-root=" + Odex2OtaUtil.CMD_ROOT_PATH + " "
			+ "--instruction-set-features=default "
			+ "--runtime-arg -Xnorelocate "
			+ "--compiler-filter="+ mCompilerFilter;
	    } else {//如果是arm64的指令集
		oatDir += File.separator + "arm64";
		if(new File(oatDir).exists()){
			if(isAppOdexExist(oatDir)){
				OppoLog.i(TAG, "oat file exist : " + oatDir);
				return false;
			}
		} else {
			OppoLog.i(TAG, "create oat file : " + oatDir.toString());
			initDir(oatDir.toString());
		}
		String oatFile = oatDir + File.separator + "base.odex";
		mDex2oatCmd = Odex2OtaUtil.CMD_DEX2OAT_PATH + " " +
			"--runtime-arg -Xms64m " +
			"--runtime-arg -Xmx512m " +
			"--boot-image=" + Odex2OtaUtil.CMD_ARM_PATH + " "
			+ "--dex-file=" + mDexFile + " "
			+ "--dex-location=" + mDexFile + " "
			+ "--oat-file=" + oatFile + " "
			+ "--instruction-set=" + instructionSet + " "
			+ "--android-root=" + Odex2OtaUtil.CMD_ROOT_PATH + " "
			+ "--instruction-set-features=default "
			+ "--runtime-arg -Xnorelocate "
			+ "--compiler-filter="+ mCompilerFilter;
	    }

            return true;
    }

    /**
     * A zero-length base.odex counts as absent, so an empty output file does not stop a new
     * compile.
     */
    private boolean isAppOdexExist(String odexDir){
	String odexFile = odexDir + File.separator + "base.odex";
	File f = new File(odexFile);
	if(!f.exists()){
		return false;
	}
	if(f.length() > 0){
		return true;
	} else {
		return false;
	}
    }


    @Override
    public String toString() {
        return "mDexFile=" + mDexFile + " mInstructionSet = " + mInstructionSet;
    }


    private void initDir (String path){

        File oFile = new File(path);
        if (!oFile.exists()) {
            try {
                if (!oFile.mkdirs()) {
                    OppoLog.w(TAG, oFile.getName() + " mkdirs failed!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
