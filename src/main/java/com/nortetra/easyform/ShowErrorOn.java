/*
 * Two choices for when a field shows errors, with display labels.
 */
package com.nortetra.easyform;

public enum ShowErrorOn {
    UNFOCUS,
    CHANGE;

    @Override
    public String toString() {
        return this == CHANGE ? "Change" : "Unfocus";
    }
}
