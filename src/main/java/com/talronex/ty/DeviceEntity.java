package com.talronex.ty;

/**
 * A card reader found by a Bluetooth scan. Gson writes these fields, by name, into the
 * "设备信息" list that TyPos sends to JS.
 */
public class DeviceEntity {

    private String adress;
    private String name;

    public void setAdress(String adress) {
        this.adress = adress;
    }

    public void setName(String name) {
        this.name = name;
    }
}
