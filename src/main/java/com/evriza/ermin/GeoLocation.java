package com.evriza.ermin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location as the geocoder places it: its coordinates and the country, region and locality
 * they fall in.
 */
public class GeoLocation {
    private double latitude;
    private double longitude;
    private String country;
    private String region;
    private String locality;

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }

    public String getCountry() {
        return country;
    }

    String getRegion() {
        return region;
    }

    String getLocality() {
        return locality;
    }

    /**
     * The place as JSON (country, region, locality; unset ones left out): the location event's
     * text, and what the service hashes to tell places apart. Coordinates are left out, so moving
     * within one place gives the same signature.
     */
    public String getSignature() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("country", country);
            json.putOpt("region", region);
            json.putOpt("locality", locality);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json.toString();
    }
}
