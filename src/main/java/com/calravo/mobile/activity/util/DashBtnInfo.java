/*
 * Holds one dashboard button's id, icon value and name, set together by the constructor and read
 * back through getters.
 */
package com.calravo.mobile.activity.util;

public class DashBtnInfo {
    int btnIcon;
    String btnName;
    int btnId;

    public DashBtnInfo(int btnId, int btnIcon, String btnName) {
        this.btnId = btnId;
        this.btnIcon = btnIcon;
        this.btnName = btnName;
    }

    public int getBtnIcon() {
        return btnIcon;
    }

    public int getBtnId() {
        return btnId;
    }

    public String getBtnName() {
        return btnName;
    }
}
