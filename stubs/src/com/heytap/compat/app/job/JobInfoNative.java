/* Stand-in for the vendor compat library's JobInfoNative: the vendor's extra JobInfo.Builder
 * settings. Stock JobScheduler has none of them, so each setting is handed on to the Builder as a
 * job extra under its own name (oplus_job, protect_fore, protect_fore_type, cpu_constraint,
 * oplus_extra_str), where it can be read back from the scheduled JobInfo.getExtras(). */
package com.heytap.compat.app.job;

import android.app.job.JobInfo;
import android.os.PersistableBundle;

import java.util.Map;
import java.util.WeakHashMap;

public class JobInfoNative {
    /** Protect-foreground type: protect the foreground app's network use. */
    public static int TYPE_PROTECT_FORE_NET = 1;

    public static class BuilderNative {
        private static final Map<JobInfo.Builder, PersistableBundle> sExtras = new WeakHashMap<>();

        public static void setOplusJob(JobInfo.Builder builder, boolean oplusJob) {
            extras(builder).putBoolean("oplus_job", oplusJob);
        }

        public static void setRequiresProtectFore(JobInfo.Builder builder, boolean required) {
            extras(builder).putBoolean("protect_fore", required);
        }

        public static void setRequiresProtectFore(JobInfo.Builder builder, boolean required, int type) {
            extras(builder).putBoolean("protect_fore", required);
            extras(builder).putInt("protect_fore_type", type);
        }

        public static void setHasCpuConstraint(JobInfo.Builder builder, boolean hasConstraint) {
            extras(builder).putBoolean("cpu_constraint", hasConstraint);
        }

        public static void setOplusExtraStr(JobInfo.Builder builder, String extra) {
            extras(builder).putString("oplus_extra_str", extra);
        }

        /** One bundle per builder, so the settings add up; the builder keeps the same object. */
        private static synchronized PersistableBundle extras(JobInfo.Builder builder) {
            PersistableBundle extras = sExtras.get(builder);
            if (extras == null) {
                extras = new PersistableBundle();
                sExtras.put(builder, extras);
                builder.setExtras(extras);
            }
            return extras;
        }
    }
}
