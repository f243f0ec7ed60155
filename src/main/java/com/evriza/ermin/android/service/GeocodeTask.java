/*
 * Reverse-geocodes the first Location passed to execute on the AsyncTask background thread. It
 * returns a GeoLocation with latitude and longitude set, plus country, region and locality from
 * the first Address the Geocoder returns. With no arguments or a null first location it returns
 * null. On IOException it logs the error and returns the coordinates-only result.
 */
package com.evriza.ermin.android.service;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.evriza.ermin.GeoLocation;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocodeTask extends AsyncTask<Location, Void, GeoLocation>
{
	@Override protected GeoLocation doInBackground(Location... params) {
		return reverseGeocode(params);
	}
	
	private static GeoLocation reverseGeocode(Location... params)
	{
		GeoLocation result = null;
		if (params.length != 0)
		{
			Location location = params[0];
			if (location != null)
			{
				double lat = location.getLatitude();
				double lng = location.getLongitude();
				result = new GeoLocation();
				result.setLatitude(lat);
				result.setLongitude(lng);
				
				Geocoder geocoder = new Geocoder(AppContext.getAppContext(), Locale.ENGLISH);
				try
				{
					// Asks the Geocoder, with English place names, for at most one address; the
					// loop breaks after the first.
					List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
					// Null when there is no match or no geocoding backend
					if (addresses != null)
						for (Address addr: addresses)
						{
							result.setCountry(addr.getCountryName());
							result.setRegion(addr.getAdminArea());
							result.setLocality(addr.getLocality());
							break;
						}
				}
				catch (IOException e)
				{
					Log.e("ermin", "Reverse geocoding failed", e);
				}
			}
		}
		return result;
	}
}
