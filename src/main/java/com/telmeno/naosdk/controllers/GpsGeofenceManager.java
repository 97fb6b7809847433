/*
 * Registers circular geofences with the Play services geofencing client under three provider keys:
 * a general GPS list, an exit-only metacircle kept in that same list, and a single pdb circle.
 * Lists come from NaoContext, either at once or, when an overload flag is set, around a fix
 * obtained from FusedLocationRequester. Registration runs registerGeofences, unregisterGeofences,
 * populateGeofences and then registerWithClient. Ids stored in preferences under the provider key
 * are removed first, the in-memory geofences are rebuilt and added, and on success their ids are
 * stored again. The geofences list and pdbGeofence are shared between these steps, and outcomes
 * for the general list reach statusListener.
 */
package com.telmeno.naosdk.controllers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.helpers.PermissionUtils;
import com.telmeno.helpers.ManifestUtils;
import com.telmeno.models.GeofenceTransitionReceiver;
import com.telmeno.naosdk.api.GeofenceOS;
import com.telmeno.naosdk.api.IGPSGeofencingManager;
import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOWakeUpRegistrationListener;
import com.telmeno.naosdk.api.external.TNAOWAKEUP_REGISTER_STATUS;
import com.telmeno.naosdk.managers.NaoContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GpsGeofenceManager extends IGPSGeofencingManager {
	/**
	 * Optional; notifyStatus does nothing while it is null.
	 */
	NAOWakeUpRegistrationListener statusListener;
	private final String logTag = this.getClass().getSimpleName();
	private Context context;
	private GeofencingClient geofencingClient;
	/**
	 * In-memory geofences for the general and metacircle providers; buildGeofencingRequest splits
	 * them by request id.
	 */
	private ArrayList<Geofence> geofences;
	private Geofence pdbGeofence;

	public GpsGeofenceManager(Context context){
		this.context = context.getApplicationContext();
		geofences = new ArrayList<>();
		pdbGeofence = null;
		geofencingClient = LocationServices.getGeofencingClient(context);
	}

	/**
	 * Passing a null list only removes the stored ids and then reports UNREGISTERED; nothing is
	 * registered afterwards.
	 */
	public void clearGeofences(){
		unregisterGeofences(null, "geofences_provider");
	}

	@Override
	public void registerGPSGeofences(final ArrayList<GeofenceOS> geofenceList, final String provider){
		registerGeofences(geofenceList, provider);
	}

	public void setStatusListener(NAOWakeUpRegistrationListener listener) {
		statusListener = listener;
	}

	/**
	 * Reloads the general list with an all-zero fix and matches names ignoring case. Returns -1
	 * when the files directory is missing, no name matches, or loading throws.
	 */
	public int getLocationTimeout(String geofenceName){
		int locationTimeout = -1;
		if (context.getExternalFilesDir(".nao")!=null) {
			try {
				List<GeofenceOS> geofencesList = NaoContext.getGeofenceGPS(context.getExternalFilesDir(".nao").getAbsolutePath(), PrefHelper.get(context, "[logger]logs_app_key", null),
						new LocationFix(0L, 0d, 0d, 0d, 0d, 0d, false, false));
				for (GeofenceOS geofenceOS : geofencesList){
					if (geofenceOS.getName().equalsIgnoreCase(geofenceName)){
						return geofenceOS.getLocationTimeout();
					}
				}
			} catch (Exception e) {
				Log.alwaysWarn(this.getClass().getName(), e.toString());
			}
		}
		return locationTimeout;
	}

	public void loadGpsGeofences(String appKey){
		// A key of three or more characters is needed; a shorter or null key is ignored.
		if (appKey != null && appKey.length() > 2) {
			readGpsGeofences(appKey);
		}
	}

	public void loadPdbGeofence(String appKey){
		if (appKey != null && appKey.length() > 2) {
			readPdbGeofence(appKey);
		}
	}

	public boolean hasGpsGeofences(){
		// True while ids from a successful registration are stored; the stored value is cleared
		// once their removal succeeds.
		return ! PrefHelper.get(context, "geofences_provider","").isEmpty();
	}

	public boolean hasPdbGeofence(){
		return ! PrefHelper.get(context, "pdb_provider","").isEmpty();
	}

	private PendingIntent createGeofencePendingIntent(){
		Intent intent = new Intent(context, GeofenceTransitionReceiver.class);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
		// all registrations share one broadcast to the receiver.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private GeofencingRequest buildGeofencingRequest(String provider) {
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		// Only the general provider triggers on enter at registration, for a device already inside
		// a fence. The metacircle is kept out of this request and registered separately through
		// the metacircle branch; the pdb request holds just pdbGeofence.
		if (provider.equals("geofences_provider")){
			builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
			for (Geofence geofence: geofences){
				if (!geofence.getRequestId().equals("sites_metacircle")){
					builder.addGeofence(geofence);
				}
			}
		}
		else if (provider.equals("metacircle_provider")){
			for (Geofence geofence: geofences){
				if (geofence.getRequestId().equals("sites_metacircle")){
					builder.addGeofence(geofence);
				}
			}
		}
		else if (provider.equals("pdb_provider")){
			builder.addGeofence(pdbGeofence);
		}

		return builder.build();
	}

	private void notifyStatus(TNAOWAKEUP_REGISTER_STATUS status, String message) {
		if (statusListener != null) {
			statusListener.onStatusChanged(status, message);
		}
	}

	private boolean hasLocationPermission(){
		if (PermissionUtils.hasPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)){
			return true;
		}
		return false;
	}

	private void addGeofence(String name, double latitude, double longitude, float radius){
		// The metacircle centre and radius are also stored as text: latitude 48.5, longitude 2.25
		// and radius 500 store "48.5,2.25,500.0". It fires only on exit, while the other geofences
		// fire on both enter and exit.
		if("sites_metacircle".equals(name)) {
			PrefHelper.put(this.context, "android_geofence_metacircle", latitude + "," + longitude + "," + radius);
			geofences.add(new Geofence.Builder()
					.setRequestId(name)
					.setCircularRegion(latitude, longitude, radius)
					.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
					.setExpirationDuration(Geofence.NEVER_EXPIRE)
					.build());
		}
		else{
			geofences.add(new Geofence.Builder()
					.setRequestId(name)
					.setCircularRegion(latitude, longitude, radius)
					.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
					.setExpirationDuration(Geofence.NEVER_EXPIRE)
					.build());
		}
	}

	private void setPdbGeofence(String name, double latitude, double longitude, float radius){
		// Replaces any earlier pdb geofence, so only one is kept; it is exit-only and stored in
		// the same text form as the metacircle.
		PrefHelper.put(this.context, "android_pdb_metacircle", latitude + "," + longitude + "," + radius);
		pdbGeofence = new Geofence.Builder()
				.setRequestId(name)
				.setCircularRegion(latitude, longitude, radius)
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
				.setExpirationDuration(Geofence.NEVER_EXPIRE)
				.build();
	}

	@SuppressLint("MissingPermission")
	private void readPdbGeofence(String appKey){
		Log.restricted(logTag,"getAndMonitorGeofencePdbListFromKey");
		List<GeofenceOS> geofences = new ArrayList<>();

		if (null == appKey || 2 >= appKey.length()) {
			return;
		} else {
			try {
				// Does nothing unless the files directory exists and the pdbs overload flag is set
				// for this key. The list is fetched inside the location callback after this method
				// has returned, so exceptions thrown there are not caught here. Without location
				// permission the callback never runs and nothing is registered.
				if ((null != context.getExternalFilesDir(".nao"))
						&& (PrefHelper.get(context, "pdbs_size_overload",appKey, false))) {

					FusedLocationRequester fusedLocationRequester=new FusedLocationRequester(context);
					fusedLocationRequester.requestLocation(new IOSLocationRequestListener() {
						@Override
						public void onLocationResponse(LocationFix currentLocation, String appKeyLoc) {
							List<GeofenceOS> newGeofencePdb = NaoContext.getPdbsMetaCircle(context.getExternalFilesDir(".nao").getAbsolutePath(), appKey ,currentLocation);
							geofences.addAll(newGeofencePdb);
							registerGeofences(geofences,"pdb_provider");
						}
					});
					return;
				}
			} catch(UnsatisfiedLinkError e){
				notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, e.toString());
				Log.alwaysWarn(this.getClass().getName(), "UnsatisfiedLinkError getGeofenceGPS");

			} catch (Exception e) {
				notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, e.toString());
				Log.alwaysWarn(this.getClass().getName(), e.toString());
			}
		}
	}

	@SuppressLint("MissingPermission")
	private void readGpsGeofences(String appKey){
		Log.restricted(logTag,"getAndMonitorGeofencesListFromKey");
		List<GeofenceOS> geofences = new ArrayList<>();

		if (null == appKey || 2 >= appKey.length()) {
			return;
		} else {
			try {
				if (null == context.getExternalFilesDir(".nao")) {
					notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, "No GPS geofences to add found, app.json might be missing");
					Log.alwaysWarn(this.getClass().getName(), "No GPS geofences to add found, app.json might be missing");
					return;
				}
				// not overloaded: fetch the whole list without a position
				if (! PrefHelper.get(context, "geofences_number_overload",appKey, false)) {

					List<GeofenceOS> newGeofencesGps = NaoContext.getGeofenceGPS(context.getExternalFilesDir(".nao").getAbsolutePath(), appKey, new  LocationFix(0L, 0d, 0d, 0d, 0d, 0d, false, false));
					geofences.addAll(newGeofencesGps);
					registerGeofences(geofences,"geofences_provider");

					return;
				}
				// overloaded: fetch the geofences around the current location
				FusedLocationRequester fusedLocationRequester=new FusedLocationRequester(context);
				fusedLocationRequester.requestLocation(new IOSLocationRequestListener() {
					@Override
					public void onLocationResponse(LocationFix currentLocation, String appKeyLoc) {
						// Runs once a fix arrives, which can be long after readGpsGeofences has
						// returned; any geofences already held in this local list are kept and the
						// new ones are appended.
						List<GeofenceOS> newGeofencesGps = NaoContext.getGeofenceGPS(context.getExternalFilesDir(".nao").getAbsolutePath(), appKey, currentLocation);
						geofences.addAll(newGeofencesGps);
						registerGeofences(geofences,"geofences_provider");
					}
				});

			}
			catch(UnsatisfiedLinkError e){
				notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, e.toString());
				Log.alwaysWarn(this.getClass().getName(), "UnsatisfiedLinkError getGeofenceGPS");

			} catch (Exception e) {
				notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, e.toString());
				Log.alwaysWarn(this.getClass().getName(), e.toString());
			}
		}
	}

	private void populateGeofences(List<GeofenceOS> geofenceList, String provider){
		if (provider.equals("pdb_provider")){
			// For pdb only the last entry counts: with three pdb circles, the third becomes
			// pdbGeofence. Other providers append every entry to geofences.
			GeofenceOS geofenceOS = geofenceList.get(geofenceList.size()-1);
			setPdbGeofence(geofenceOS.getName(),geofenceOS.getLat(),geofenceOS.getLon(),geofenceOS.getRadius());

		}
		else{
			for (GeofenceOS geofenceOS : geofenceList) {
				addGeofence(geofenceOS.getName(),geofenceOS.getLat(),geofenceOS.getLon(),geofenceOS.getRadius());
			}
		}
	}

	private void registerGeofences(final List<GeofenceOS> newGeofences, final String provider){
		// An empty list leaves current registrations in place; only the general provider reports
		// this as an error.
		if (newGeofences.isEmpty()){
			if (provider.equals("geofences_provider")) {
				notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, "No GPS Geofences to register ...");
			}
			Log.restricted(this.getClass().getName(),"No GPS Geofences to register ...");
		}
		else{
			unregisterGeofences(newGeofences, provider);
		}
	}

	// removes the geofences previously registered for the provider, then registers the given ones (if any)
	private void unregisterGeofences(final List<GeofenceOS> geofences, final String provider){
		// If no ids are stored for this provider, there is nothing to remove and registration goes
		// ahead at once, from an emptied in-memory list as below. With a null list, nothing happens.
		if (PrefHelper.get(this.context, provider,"").isEmpty()){
			if (geofences != null) {
				if (provider.equals("geofences_provider")) {
					this.geofences.clear();
				}
				populateGeofences(geofences, provider);
				registerWithClient(provider);
			}
		}
		else{
			// Stored ids are comma-joined, so "a,b,sites_metacircle" removes three geofences. The
			// stored value is cleared only after the removal succeeds.
			final List<String> removedIds = Arrays.asList(PrefHelper.get(this.context, provider,"").split(","));
			geofencingClient.removeGeofences(removedIds)
					.addOnSuccessListener(new OnSuccessListener<Void>() {
						@Override
						public void onSuccess(Void aVoid) {
							PrefHelper.put(context, provider, "");
							String message = "Geofences removed for: " + provider;

							// The general provider's stored ids include the metacircle, because
							// saveRegisteredGeofences writes every id in geofences. Removing them
							// therefore also covers the separate metacircle registration.
							if (removedIds.contains("sites_metacircle"))
								message += ", metacircle_provider";

							// UNREGISTERED is reported only when nothing new will be registered,
							// as after clearGeofences.
							if (provider.equals("geofences_provider")) {
								GpsGeofenceManager.this.geofences.clear();
								if (geofences == null || geofences.isEmpty()) {
									notifyStatus(TNAOWAKEUP_REGISTER_STATUS.UNREGISTERED, message);
								}
							}

							if (geofences != null) {
								populateGeofences(geofences, provider);
								registerWithClient(provider);
							}
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							// On failure the stored ids remain and nothing new is registered, so a
							// later call tries the removal again first.
							if (provider.equals("geofences_provider")){
								if (geofences == null || geofences.isEmpty()) {
								notifyStatus(TNAOWAKEUP_REGISTER_STATUS.UNREGISTER_ERROR, "Removing geofencesGPS failed !");
								}
							}
							Log.alwaysError(this.getClass().getName(), "Removing geofencesGPS failed !");
						}
					});
		}
	}

	@SuppressLint("MissingPermission")
	private void registerWithClient(final String provider){
		// Permission and service failures are reported for every provider. A missing pdb geofence
		// is only logged, and an empty general list is reported.
		if (! hasLocationPermission()){
			Log.alwaysWarn(this.getClass().getName(), "Geofencing registration needs ACCESS_FINE_LOCATION permission ");
			notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, "Geofencing registration needs ACCESS_FINE_LOCATION permission ");
			return;
		}

		if (! isServiceDeclared()){
			Log.alwaysWarn(this.getClass().getName(), "AndroidGeofencingService must be declared in the application Manifest.xml");
			notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, "AndroidGeofencingService must be declared in the application Manifest.xml");
			return;
		}

		if (provider.equals("pdb_provider") && pdbGeofence == null){
			Log.alwaysWarn(this.getClass().getName(), "No GPS Geofences to register ...");
			return;
		}

		if (provider.equals("geofences_provider") && geofences.isEmpty()){
			notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, "No GPS Geofences to register ...");
			Log.alwaysWarn(this.getClass().getName(), "No GPS Geofences to register ...");
			return;
		}

		geofencingClient.addGeofences(buildGeofencingRequest(provider), createGeofencePendingIntent())
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void aVoid) {

						// Ids are stored only after the client accepts them, so a failed add
						// leaves nothing to remove later.
						saveRegisteredGeofences(provider);
						String message = provider + " registered!";
						if (provider.equals("geofences_provider")){
							notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTERED, message);
						}
						Log.writeToLog(this.getClass().getName(), message);
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						String message = provider + " registering failed: " + e.getMessage();
						if (provider.equals("geofences_provider")) {
							notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, message);
						}
						Log.alwaysError(this.getClass().getName(), message);
					}
				});

		// The flag is read for the app key stored in preferences, not for a key passed in. When
		// set, the metacircle is added as a second request without waiting for the general add's
		// result, and no ids are saved for this request.
		boolean isGeofencesNumberOverload = PrefHelper.get(this.context, "geofences_number_overload",
				PrefHelper.get(this.context, "[logger]logs_app_key",null),
				false);

		if (isGeofencesNumberOverload && provider.equals("geofences_provider")) {
			geofencingClient.addGeofences(buildGeofencingRequest("metacircle_provider"),createGeofencePendingIntent())
					.addOnSuccessListener(new OnSuccessListener<Void>() {
						@Override
						public void onSuccess(Void aVoid) {
							Log.writeToLog(this.getClass().getName(),"metacircle_provider registered!");
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							String message = "Registering metacircle failed: " + e.getMessage();
							Log.alwaysError(this.getClass().getName(), message);
						}
					});
		}
	}

	// stores the registered request ids so they can be removed later
	private void saveRegisteredGeofences(String provider){
		if (provider.equals("pdb_provider")){
			PrefHelper.put(this.context, provider, pdbGeofence.getRequestId());
		}
		else {
			String value = "";
			// Every in-memory id is joined, metacircle included: ids a and b give "a,b,", and
			// dropping the trailing comma stores "a,b".
			for (Geofence geofence : geofences) {
				value += geofence.getRequestId() + ",";
			}
			value = value.substring(0, value.length() - 1);
			PrefHelper.put(this.context, provider, value);
		}

		Log.restricted(logTag, "registering geofences: " + PrefHelper.get(this.context, provider,""));
	}

	/**
	 * Looks up the job service class in the manifest; registerWithClient refuses to add geofences
	 * when it is not declared.
	 */
	public boolean isServiceDeclared(){
		return ManifestUtils.isServiceDeclared(this.context, "com.telmeno.naosdk.controllers.AndroidGeofencingJobService");
	}
}
