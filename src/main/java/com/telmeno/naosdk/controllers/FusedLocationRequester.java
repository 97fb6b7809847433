/*
 * Gets a single location fix for one or more waiting listeners through the Play services fused
 * location provider. requestLocation checks fine-location permission, then startLocationUpdates
 * queues the listener and, if no request is running, checks location settings and starts
 * one-second updates. The first location delivered goes to notifyListeners, which stops updates
 * and hands each queued listener a LocationFix; when settings need a resolution, the last known
 * location is used instead. The requesting flag and the listener list are shared state that every
 * stop resets, so each fix ends the request.
 */
package com.telmeno.naosdk.controllers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.helpers.PermissionUtils;
import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.IOSLocationRequester;
import com.telmeno.naosdk.api.LocationFix;

import java.util.ArrayList;
import java.util.List;

public class FusedLocationRequester extends IOSLocationRequester {

	private final String logTag = this.getClass().getSimpleName();
	private final Context context;
	private final FusedLocationProviderClient fusedClient;
	private final LocationCallback locationCallback;
	/**
	 * Listeners waiting for the current request; every stop empties it, whether a fix arrived or
	 * not.
	 */
	private List<IOSLocationRequestListener> listeners = new ArrayList<>();
	/**
	 * True from the first queued listener until the request stops, so a second call joins the
	 * running request instead of starting a parallel one.
	 */
	private boolean requesting = false;

	public FusedLocationRequester(Context context) {
		this.context = context;
		fusedClient = LocationServices.getFusedLocationProviderClient(context);

		locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				// A null result ends the request and drops the waiting listeners without calling
				// them; otherwise only the first location of the batch is used.
				if (locationResult == null){
					stopLocationUpdates();
				}
				else{
					notifyListeners(locationResult.getLocations().get(0));
				}
			}
		};
	}

	/**
	 * Resets all shared state and detaches the callback, so no later update reaches listeners of a
	 * finished request.
	 */
	private void stopLocationUpdates(){
		requesting = false;
		listeners.clear();
		fusedClient.removeLocationUpdates(locationCallback);
	}

	private void notifyListeners(Location location){
		// Stopping first clears the listeners, so each listener is called at most once, and one that
		// asks for a new fix from its callback starts a new request.
		List<IOSLocationRequestListener> waiting = new ArrayList<>(listeners);
		stopLocationUpdates();
		for(IOSLocationRequestListener listener : waiting){
			if (listener != null){
				// Only time, latitude and longitude come from the location; the other numeric
				// fields are zero and both flags are false. The app key is read from preferences
				// and is null when none is stored.
				listener.onLocationResponse(new LocationFix(location.getTime(),location.getLatitude(),location.getLongitude(),0d,0d,0d,false,false),PrefHelper.get(context, "[logger]logs_app_key",null));
			}
		}
	}

	// a request already running serves every listener added meanwhile
	private void startLocationUpdates(IOSLocationRequestListener listener){
		if (requesting){
			listeners.add(listener);
		}
		else{
			requesting = true;
			listeners.add(listener);

			// Balanced power accuracy at a one-second interval; the first fix stops the updates
			// anyway.
			final LocationRequest request = new LocationRequest();
			request.setInterval(1000);
			request.setFastestInterval(1000);
			request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
					.addLocationRequest(request);

			SettingsClient client = LocationServices.getSettingsClient(context);
			// Location settings are checked first, and updates are requested only from the success
			// callback.
			Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

			task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
				@SuppressLint("MissingPermission")
				@Override
				public void onSuccess(LocationSettingsResponse responseLocation) {
					LocationServices
							.getFusedLocationProviderClient(context)
							.requestLocationUpdates(request, locationCallback, null);
				}
			});

			task.addOnFailureListener(new OnFailureListener() {
				@SuppressLint("MissingPermission")
				@Override
				public void onFailure(@NonNull Exception e) {
					if (e instanceof ResolvableApiException) {
						int statusCode = ((ResolvableApiException) e).getStatusCode();

						switch (statusCode) {
							// Rather than prompting the user to change settings, this falls back
							// to the last known location; a null last location or a failed lookup
							// ends the request with no listener called.
							case CommonStatusCodes.RESOLUTION_REQUIRED:
								LocationServices.getFusedLocationProviderClient(context).getLastLocation()
										.addOnSuccessListener(new OnSuccessListener<Location>() {
											@Override
											public void onSuccess(Location location) {
												if (location != null){
													notifyListeners(location);
												}
												else{
													stopLocationUpdates();
												}
											}
										})
										.addOnFailureListener(new OnFailureListener() {
											@Override
											public void onFailure(@NonNull Exception e) {
												stopLocationUpdates();
											}
										});
								break;

							// Any other status, including settings that cannot be changed, drops
							// the listeners without calling them.
							case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
							default:
								stopLocationUpdates();
								break;
						}
					}
					else{
						// A failure that cannot be resolved, e.g. no location provider: the
						// listeners are dropped without being called.
						stopLocationUpdates();
					}
				}
			});
		}
	}

	private boolean hasLocationPermission(){
		if (PermissionUtils.hasPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)){
			return true;
		}
		return false;
	}

	@Override
	public void requestLocation(IOSLocationRequestListener requestListener) {
		// Without ACCESS_FINE_LOCATION the listener is neither queued nor ever called; only a
		// warning is logged.
		if (hasLocationPermission()) {
			startLocationUpdates(requestListener);
		}
		else{
			Log.alwaysWarn(logTag, "ACCESS_FINE_LOCATION permission not granted");
		}
	}
}
