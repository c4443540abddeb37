/*
 * Builds server URLs by appending a request-type segment, one of the public constants, to the base
 * URL held in AppFeature.sComponentUpdateUrl. It can also read a base URL from a string resource
 * by name. The static methods need no instance; getHelper returns a lazily created singleton for
 * the instance method getPostDomainForRecovery.
 */
package com.oppo.ota.query;

import android.content.Context;
import android.content.res.Resources;

import com.oppo.ota.util.AppFeature;
import com.oppo.ota.util.NotificationHelper;
import com.oppo.ota.util.OppoLog;

import java.net.URI;

public class RequestHttpUrl {
    private static final String URL_NAME = "url";
    private static final String URL_NAME_IN = "url_in";
    private static final String URL_NAME_EU = "url_eu";
    private static final String URL_NAME_TEST_ENV = "urlFormal_TestEnv";
    private static final String FEATURE_EUROPE = "oppo.ota.postdomain.eu";
    private static final String TAG = "RequestHttpUrl";
    /**
     * Volatile so that the unsynchronized first read in getHelper sees a fully constructed
     * instance.
     */
    private static volatile RequestHttpUrl sHelper;
    /**
     * Request-type path segments appended as-is to the base URL, so their exact spelling and case
     * form the path.
     */
    public static final String QUERY_UPDATE = "Query_Update";
    public static final String RESULT_FEEDBACK = "Result_Feedback";
    public static final String QUERY_DESCRIPTION = "Query_Description";
    public static final String REBACK_ABANDON = "Reback_Abandon";
    public static final String FIND_RIGHTS = "Find_Rights";
    public static final String APPOINTMENT = "Appointment";
    public static final String QUERY_NEW_MODEL = "Query_New_Model";
    public static final String QUERY_EXT_CONTENT = "Query_Ext_Content";
    public static final String DOWN_FEEDBACK = "Down_Feedback";
    public static final String CHECK_DOWN = "CheckDown";
    private String[] mRequestTypes = new String[]{
            QUERY_UPDATE, RESULT_FEEDBACK, QUERY_DESCRIPTION, REBACK_ABANDON,
            FIND_RIGHTS, APPOINTMENT, QUERY_NEW_MODEL, QUERY_EXT_CONTENT, DOWN_FEEDBACK, CHECK_DOWN
    };

    private RequestHttpUrl() {

    }

    public static RequestHttpUrl getHelper() {
        if (sHelper == null) {
            synchronized (NotificationHelper.class) {
                if (sHelper == null) {
                    sHelper = new RequestHttpUrl();
                }
            }
        }
        return sHelper;
    }

    /**
     * No separator is inserted: with a base ending in "/", QUERY_UPDATE yields base +
     * "Query_Update". URI.create throws IllegalArgumentException if the joined text is not a valid
     * URI; the context argument is not read.
     */
    public static URI changeUriWithRequestType(String requestType, Context context) {
        String baseHttpUrl = getPostUrl();
        return URI.create(baseHttpUrl + requestType);
    }

    private String initUriWithRequestType(String baseHttpUrl, String requsetType) {
        return URI.create(baseHttpUrl + requsetType).toString();
    }

    public String getPostDomainForRecovery(Context context) {
        // An empty request type makes this return the base URL itself, after URI parsing.
        return changeUriWithRequestType("", context).toString();
    }

    public static String getPostUrl(){
        return AppFeature.sComponentUpdateUrl;
    }

    /**
     * The resource is looked up by name at run time; when no string has that name, getIdentifier
     * yields 0, getString throws NotFoundException, and null is returned.
     */
    public static String getPostUrl(Context context, String nameSpace) {
        String baseHttpUrl = null;
        try {
            Resources res = context.getResources();
            baseHttpUrl = res
                .getString(res.getIdentifier(nameSpace, "string", context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            OppoLog.d(TAG, e.getMessage());
        }
        return baseHttpUrl;
    }

    public static String getHealthCheckUrl() {
        // Plain concatenation without URI parsing, so the result is not checked for syntax.
        return AppFeature.sComponentUpdateUrl + "health/check";
    }

    public static String getVersionInfoCheckUrl() {
        return AppFeature.sComponentUpdateUrl + "urlFormal";
    }
}
