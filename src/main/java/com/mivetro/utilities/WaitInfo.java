/*
 * Plain mutable pair of a unit id and a show flag.
 */
package com.mivetro.utilities;

public class WaitInfo {
    public String unitId;
    public boolean show;

    public WaitInfo() {
    }

    public WaitInfo(String unitId, boolean show) {
        this.unitId = unitId;
        this.show = show;
    }
}
