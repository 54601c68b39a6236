package android.newland.os;

import android.content.Context;

/**
 * Recovery system manager
 */
public class NlRecovery {

    /**
     * Every method throws RuntimeException as written. The mode constants below run from 1 to 5
     * and are declared out of numeric order, 3 and 4 before 1 and 2; each value must stay unique.
     */
    public NlRecovery(Context context){
        throw new RuntimeException("Stub!");
    }

    /**
     * This method is used to check whether current system can be recovered by using backup data.
     *
     * @return true - able to recover, false - not able to recover.
     */
    public boolean canRecovery() {
        // Returns a boolean; the javadoc gives true as recoverable.
        throw new RuntimeException("Stub!");
    }

    /**
     * Recovery system using backup data.
     */
    public void recovery(){
        // Returns nothing, so the outcome cannot be checked from the return value.
        throw new RuntimeException("Stub!");
    }

    /**
     * Constant representing the uninstall system apps except in white list, and keep specified apps
     */
    public static final int UninstallApps = 3;

    /**
     * Constant representing the uninstall system apps except in white list, and keep specified apps, keep apps data
     */
    public static final int UninstallAppsAndData = 4;

    /**
     * Constant representing "keep some apps which list in the KEEP_APPS_LIST, remove all other apps."
     */
    public static final int KeepApps = 1;

    /**
     * Constant representing "keep some apps which list in the KEEP_APPS_LIST and the app's data, remove all other apps and all other apps' data."
     */
    public static final int KeepAppsAndData = 2;

    /**
     * Constant representing "remove user certificate(User/system certificates), remove third-party application, wifi, host data and media data(other file's in sdcard will not cleaned)"
     */
    public static final int UninstallSecData = 5;

    /**
     * refresh the KEEP_APPS_LIST with the packge name in the in apkList
     *
     * @param pkgnameList - apk LIST
     * @return - flag value
     */
    public boolean keepApps(String[] pkgnameList) {
        // Single-list overload; the two-array overload also takes flagoverlay.
        throw new RuntimeException("Stub!");
    }

    /**
     * refresh the KEEP_APPS_LIST in overlay with the packge name in the inApk List,including the keepapp list and flag list
     *
     * @param pkgnameList - apk LIST
     * @param flagoverlay - apk LIST
     * @return - flag value
     */
    public boolean keepApps(String[] pkgnameList, String[] flagoverlay) {
        // Takes a second array, flagoverlay, alongside the package names.
        throw new RuntimeException("Stub!");
    }

    /**
     * refresh the KEEP_APPS_LIST with the packge name out of the out List
     *
     * @param pkgnameList - apk LIST
     * @return - flag value
     */
    public boolean uninstallApps(String[] pkgnameList) {
        // Single-list overload; the two-array overload also takes flagoverlay1.
        throw new RuntimeException("Stub!");
    }

    /**
     * refresh the RECOVERY_APPS_LIST in overlay with the packge name in the inApk List,including the keepapp list and flag list
     *
     * @param pkgnameList  - apk LIST
     * @param flagoverlay1 - apk LIST
     * @return - flag value
     */
    public boolean uninstallApps(String[] pkgnameList, String[] flagoverlay1) {
        // Takes a second array, flagoverlay1, alongside the package names.
        throw new RuntimeException("Stub!");
    }


    /**
     * Remove user certificate(User/system certificates), remove third-party application, wifi, host data and media data
     */
    public boolean uninstallSecData() {
        // Takes no keep flags.
        throw new RuntimeException("Stub!");
    }

    /**
     * Remove user certificate(User/system certificates), remove third-party application, wifi, host data and media data(optional)
     */
    public boolean uninstallSecData(boolean keepMediaData, boolean keepDownloadMediaData) {
        // The two flags choose whether media data and download media data are kept; the
        // no-argument overload takes no such choice.
        throw new RuntimeException("Stub!");
    }
}
