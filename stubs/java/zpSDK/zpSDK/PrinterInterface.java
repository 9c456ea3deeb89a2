// Stand-in for the Zicox zpSDK (a device SDK, not served): the printer settings this project uses.
package zpSDK.zpSDK;

public interface PrinterInterface {
    /**
     * Print darkness, 1 (light) to 5 (dark).
     */
    void settingblackness(int blackness);
}
