/*
 * Holds build-wide constants: debug and log-capture switches, update-check URLs, the Bluetooth
 * name prefixes used to filter normal and DFU scans, and the flavor ID. It also has helpers that
 * return the device flag and rewrite an update URL's server.
 */
package com.zaltator.app;

public class ProductConfig {
    /**
     * 开发调试模式：为true时，将打印对系统正常运行没有影响的测试信息。
     * 发布到应用商店时，应该改变为false
     */
    public static final boolean DEBUG_ENABLE = false;
    public static final boolean LOG_CAPTURE_ENABLE = false;

    public static final String HTTP_URL_APPUPDATE
            = "http://app.vendor.example/upgrade/omni_android_upgrade.json";
    public static final String HTTP_URL_FIRMWARE_UPGRADE
            = "http://app.vendor.example/upgrade/omni_firmware_upgrade.json";

    /** One of the two URLs above, on the server that -Dupdate.server=http://HOST:PORT names instead (e.g. the stand-in in stubs/updateserver). */
    public static String getServerUrl(String url) {
        // replace() swaps every occurrence of the default prefix. With the property unset, the
        // prefix is replaced by itself, so the URL comes back unchanged.
        return url.replace("http://app.vendor.example", System.getProperty("update.server", "http://app.vendor.example"));
    }

    public static final String DEVICE_FLAG_Z3 = "omni_z3";
    public static final String DEVICE_FLAG_Z4 = "omni_z4";

    public static final String DEVICE_NAME_PREFIX_Z3 = "Z3";
    public static final String DEVICE_NAME_PREFIX_Z4 = "Z4";
    public static final String DFU_Z4 = "DFU_Z4";
    public static final String DEVICE_NAME_PREFIX_OH = "OH";

    public static String getAppCheckDeviceFlag() {
        // Always returns the Z4 flag.
        return DEVICE_FLAG_Z4;
    }

    /**
     * Name prefixes accepted during a normal scan; DFU_Z4 appears here and in the DFU list.
     */
    public static final String[] SCANNING_FILTER_NAMES_PRE = new String[] {
            DEVICE_NAME_PREFIX_Z3,
            DEVICE_NAME_PREFIX_Z4,
            DFU_Z4,
            DEVICE_NAME_PREFIX_OH
    };

    public static final String[] SCANNING_FILTER_DFU = new String[] {
            "DfuTarg",
            "DFU_Z3",
            DFU_Z4,
    };

    /**
     * Fixes this build's flavor to OMNI (1).
     */
    public static final int FLAVOR_TYPE = FlavorConfigurations.FLAVOR_OMNI;
}
