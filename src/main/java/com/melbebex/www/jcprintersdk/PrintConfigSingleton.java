package com.melbebex.www.jcprintersdk;

/**
 * Lazily created single ConfigWriter shared by every caller of getInstance.
 */
public class PrintConfigSingleton extends ConfigWriter {
    public static PrintConfigSingleton instance;

    public static PrintConfigSingleton getInstance() {
        if (instance == null) {
            // Double-checked: the lock is taken only while instance is still null, and the second
            // check stops two threads from each creating one.
            synchronized (PrintConfigSingleton.class) {
                if (instance == null) {
                    instance = new PrintConfigSingleton();
                }
            }
        }
        return instance;
    }
}
