/*
 * Holds the fixed names the device-library client uses: config keys read through the configuration
 * manager, the temp subfolder, the default settings file and the HTTP date pattern. Keys must
 * match the settings file exactly as spelled here.
 */
package com.elvomex.license.devicelib;

public interface DeviceLibClientSettings {

    /**
     * Formatted with the US locale in GMT, which gives the HTTP-date form used in
     * If-Modified-Since headers.
     */
    public static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

    /**
     * Created as a sibling of the destination folder, inside the destination's parent.
     */
    public static final String DEVICELIB_TMP_SUBFOLDER = "devicelib";

    public static final String ALLOWED_FILENAME_REGEX_SETTING = "mt-devicelib-client-allowed-files-regex";
    public static final String ALLOWED_LOCAL_PATCHFILENAME_REGEX_SETTING = "mt-devicelib-client-local-patchfiles-regex";
    public static final String SORT_ORDER_REGEX_SETTING = "mt-devicelib-client-sort-order-regex";
    public static final String DEVICELIB_SERVICE_URL_SETTING = "mt-devicelib-service-url";
    public static final String DEVICELIB_CONFIG_FILE_PROPERTY = "mt-devicelib-client-config-file";
    public static final String DEVICELIB_SERVER_ERROR_TIMEOUT = "mt-deviclib-client-server-error-timeout";
    public static final String DEVICELIB_MAX_SERVER_ERRORS = "mt-deviclib-client-max-server-errors";

    public static final String DEFAULT_CONFIG_FILE = "settings.properties";

}
