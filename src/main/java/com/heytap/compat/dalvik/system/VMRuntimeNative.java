/*
 * Exposes runtime queries through one of two handles chosen by platform version: the
 * VMRuntimeWrapper path when VersionUtils.isQ() holds, else the VMRuntime path when isL() holds,
 * else UnSupportedApiVersionException. getRuntime fills exactly one field, and is64Bit repeats the
 * same checks to read it.
 */
package com.heytap.compat.dalvik.system;

import com.color.inner.dalvik.system.VMRuntimeWrapper;
import com.heytap.compat.annotation.Grey;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;

import dalvik.system.VMRuntime;

public class VMRuntimeNative {

    private static final String TAG = "VMRuntimeNative";

    /**
     * Set only by the VMRuntime constructor; stays null when the wrapper constructor is used.
     */
    private VMRuntime mVMRuntime;

    private VMRuntimeWrapper mVMRuntimeWrapper;

    private VMRuntimeNative(VMRuntime runtime) {
        this.mVMRuntime = runtime;
    }

    private VMRuntimeNative(VMRuntimeWrapper runtime) {
        this.mVMRuntimeWrapper = runtime;
    }

    /**
     * Returns the runtime.
     */
    @Grey
    public static VMRuntimeNative getRuntime() throws UnSupportedApiVersionException {
        if (VersionUtils.isQ()) {
            return new VMRuntimeNative(VMRuntimeWrapper.getRuntime());
        } else if (VersionUtils.isL()) {
            return new VMRuntimeNative(VMRuntime.getRuntime());
        } else {
            throw new UnSupportedApiVersionException();
        }
    }

    /**
     * Return whether this is a 64-bit runtime.
     */
    @Grey
    public boolean is64Bit() throws UnSupportedApiVersionException {
        // Repeats getRuntime's check order, so the field read here is the one that getRuntime set.
        if (VersionUtils.isQ()) {
            return mVMRuntimeWrapper.is64Bit();
        } else if (VersionUtils.isL()) {
            return mVMRuntime.is64Bit();
        } else {
            throw new UnSupportedApiVersionException();
        }
    }

    /**
     * Returns the current instruction set.
     */
    @Grey
    public static String getCurrentInstructionSet() throws UnSupportedApiVersionException {
        // Static, so it needs no instance and reads neither field.
        if (VersionUtils.isQ()) {
            return VMRuntimeWrapper.getCurrentInstructionSet();
        } else if (VersionUtils.isL()) {
            return VMRuntime.getCurrentInstructionSet();
        } else {
            throw new UnSupportedApiVersionException();
        }
    }
}
