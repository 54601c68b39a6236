/*
 * Declares a settings-control API whose every method, including the constructor taking an
 * ISettingsManager and a Handler, throws RuntimeException("Stub!") on entry. No state is kept, no
 * argument is read and no return value is ever produced, so code can compile against these
 * signatures but cannot run them. Getters such as getScreenBrightness, getOtgMode and
 * getUninstallAPKBlackList give nothing from this build, and matching set and get methods share no
 * storage.
 */
package android.newland;

import android.os.Handler;

import java.util.List;

public class SettingsManager {
    /**
     * Neither the ISettingsManager nor the Handler is stored, and construction itself throws, so
     * no instance of this build can reach any other method.
     */
    public SettingsManager(ISettingsManager manager, Handler h) {
        throw new RuntimeException("Stub!");
    }

    public boolean setScreenBrightness(int value) {
        throw new RuntimeException("Stub!");
    }

    public int getScreenBrightness() {
        throw new RuntimeException("Stub!");
    }

    public boolean setScreenTimeout(int value) {
        throw new RuntimeException("Stub!");
    }

    public boolean setAllApkVerifyEnable() {
        throw new RuntimeException("Stub!");
    }

    public boolean setAllApkVerifyDisable() {
        throw new RuntimeException("Stub!");
    }

    public boolean setDefaultInputMethod(String method) {
        throw new RuntimeException("Stub!");
    }

    public void setLauncher(String pkgName) {
        throw new RuntimeException("Stub!");
    }

    /**
     * The key, value and maxLen are never checked here; the body throws before any of them is
     * read.
     */
    public int setProductPara(String key, String value,int maxLen) {
        throw new RuntimeException("Stub!");
    }

    public String getProductPara(String key,int maxLen) {
        throw new RuntimeException("Stub!");
    }

    public void sendKeyEvent(String key, int keyEvent) {
        throw new RuntimeException("Stub!");
    }

    public void setSettingAppDispley(int value){
        throw new RuntimeException("Stub!");
    }

    public void setSettingStorageDispley(int value){
        throw new RuntimeException("Stub!");
    }

    public void setSettingHomeDispley(int value){
        throw new RuntimeException("Stub!");
    }

    public void setSettingVpnDispley(int value){
        throw new RuntimeException("Stub!");
    }

    public void setSettingLockScreenDisplay(int value){
        throw new RuntimeException("Stub!");
    }

    public void setSettingPrivacyDispley(int value){
        throw new RuntimeException("Stub!");
    }

    public void setShowBatteryPercent(boolean show){
        throw new RuntimeException("Stub!");
    }
    public boolean isShowBatteryPercent(){
        throw new RuntimeException("Stub!");
    }

    public boolean setSettingApkNeedLogin(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setSettingDataUsageDispley(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setSettingBatteryDispley(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setSettingAccessibilitySettingsDispley(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setSettingDevelopmentSettingsDispley(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setSettingLocationSettingsDispley(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setSettingSecuritySettingsDispley(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setSettingPrintSettingsDispley(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setLoginPassword(String password) {
        throw new RuntimeException("Stub!");
    }

    public boolean enableUnionpayCommonSign(){
        throw new RuntimeException("Stub!");
    }

    public boolean setAppSwitchKeyEnabled(boolean status){
        throw new RuntimeException("Stub!");
    }

    public boolean relayoutNavigationBar(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setDefaultHome(String packageName){
        throw new RuntimeException("Stub!");
    }

    public boolean setSimulatePrinterEnabled(boolean status){
        throw new RuntimeException("Stub!");
    }

    public boolean setDeepSleepEnabled(boolean status){
        throw new RuntimeException("Stub!");
    }

    public boolean setSettingProcessorDisplay(int status){
        throw new RuntimeException("Stub!");
    }

    public void setSettingWallpaperDisplay(int status){
        throw new RuntimeException("Stub!");
    }

    public void setSettingNotificationItemsDisplay(String packages){
        throw new RuntimeException("Stub!");
    }

    public boolean setSettingLocales(String[] locales){
        throw new RuntimeException("Stub!");
    }

    public boolean setSettingOtaUpdateEnabled(boolean status){
        throw new RuntimeException("Stub!");
    }

    public boolean setSettingSoundOtherSoundDisplay(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setSettingLanguageSpellCheckerDisplay(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setSettingLanguageUserDictionaryDisplay(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setStatusBarEnabled(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setStatusBarQsTiles(String[] tiles){
        throw new RuntimeException("Stub!");
    }

    public boolean setStatusBarAdbNotify(int display){
        throw new RuntimeException("Stub!");
    }

    public boolean isStatusBarExpandable(){
        throw new RuntimeException("Stub!");
    }

    public boolean setSettingDeviceInfoItemsDisplay(String pkgs){
        throw new RuntimeException("Stub!");
    }

    public boolean disableAppCommunication(String[] pkgNames){
        throw new RuntimeException("Stub!");
    }

    public String[] getDisabledApps(){
        throw new RuntimeException("Stub!");
    }

    public boolean setStatusBarSettingEnabled(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setTetherDisplay(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setWifiInstallCedentialDisplay(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setBluetoothFileTransfer(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setAppSignatureVerificationScheme(String[] packageNames){
        throw new RuntimeException("Stub!");
    }

    public String getAppSignatureVerificationScheme(){
        throw new RuntimeException("Stub!");
    }

    public boolean setPaymentCertUpdateDisplay(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setHomeKeyEnabled(boolean status){
        throw new RuntimeException("Stub!");
    }

    public boolean setProductModel(String model){
        throw new RuntimeException("Stub!");
    }

    public boolean setMenuKeyValue(int m) {
        throw new RuntimeException("Stub!");
    }

    public boolean disableShortPressPowerKey(boolean enabled) {
        throw new RuntimeException("Stub!");
    }

    public boolean setSystemSetting(String tableName, String xmlData) {
        throw new RuntimeException("Stub!");
    }

    public boolean addSystemSetting(String tableName, String xmlData) {
        throw new RuntimeException("Stub!");
    }

    public boolean deleteSystemSetting(String tableName, String dataName) {
        throw new RuntimeException("Stub!");
    }

    /**
     * backupAppData and restoreAppData return int status codes whose meanings this code never
     * defines, and neither file path is opened.
     */
    public int backupAppData(List<String> appPkgList, String backupFile) {
        throw new RuntimeException("Stub!");
    }

    public int restoreAppData(String restoreFile) {
        throw new RuntimeException("Stub!");
    }

    public String[] getNotAllowUninstallApp() {
        throw new RuntimeException("Stub!");
    }

    public String[] getAllowReplaceApp() {
        throw new RuntimeException("Stub!");
    }

    public boolean setOtgMode(boolean enable) {
        throw new RuntimeException("Stub!");
    }

    public boolean getOtgMode() {
        throw new RuntimeException("Stub!");
    }

    public boolean setDateTimeSettingsDisplay(int status){
        throw new RuntimeException("Stub!");
    }

    public boolean setWakeUpSystemEnable(boolean enable) {
        throw new RuntimeException("Stub!");
    }

    public boolean getWakeUpSystemEnable() {
        throw new RuntimeException("Stub!");
    }

    public boolean setBluetoothCmdCollectEnable(boolean enable) {
        throw new RuntimeException("Stub!");
    }

    public boolean disableAPK(String pkgName, boolean disable) {
        throw new RuntimeException("Stub!");
    }

    public boolean getAPKDisableState(String pkgName) {
        throw new RuntimeException("Stub!");
    }

    /**
     * clearPrevBlackList takes no effect here, since the body throws before the list is read.
     */
    public boolean setUninstallAPKBlackList(List<String> pkgNames, boolean clearPrevBlackList) {
        throw new RuntimeException("Stub!");
    }

    public List<String> getUninstallAPKBlackList() {
        throw new RuntimeException("Stub!");
    }
}
