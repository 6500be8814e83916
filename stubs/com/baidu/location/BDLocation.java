// Stand-in for the location SDK's BDLocation: one fix, or the type of a failure.
package com.baidu.location;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    /** No provider gave a fix. */
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkLocation = 161;

    private final int locType;
    private double latitude;
    private double longitude;
    private String province;
    private String city;
    private String district;

    /**
     * In this stub, only this package can build a BDLocation and its type cannot change
     * afterwards, unlike the SDK, whose BDLocation has public setters such as setLocType.
     */
    BDLocation(int locType) {
        this.locType = locType;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    void setPlace(double latitude, double longitude, String province, String city, String district) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.province = province;
        this.city = city;
        this.district = district;
    }
}
