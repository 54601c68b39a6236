/*
 * Stand-in (test double): the device platform's settings service interface, which
 * android.newland.SettingsManager is built from. The SDK calls none of its members.
 */
package android.newland;

public interface ISettingsManager {
}
