/*
 * Supplies device and app facts: OS, model, app version and token, locale, screen size, device id,
 * and tablet and rooted flags.
 */
package ai.belmetor.library.sessionV3.providers;

public interface DeviceInfoProvider {

    String getOs();

    String getDeviceModel();

    String getAppVersion();

    String getAppToken();

    String getLocale();

    boolean isTablet();

    String getScreenSize();

    String getDeviceId();

    boolean isRooted();
}
