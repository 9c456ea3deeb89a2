// Stand-in for the SNBC printer SDK (a device SDK, not served): the unit of printer coordinates.
package com.snbc.sdk.unit;

public enum PrnUnit {
    Dot
}
