/*
 * Stand-in for the native positioning engine of the NAO SDK and for the NAO cloud it talks to.
 * The "cloud" is any file: or http: root URL that holds <root URL>/<API key>/app.json, a small
 * JSON file of circles (see the README):
 *   { "sites": [ {"name": "hall-1", "lat": 48.85, "lon": 2.35, "radius": 150, "locationTimeout": 60} ],
 *     "alerts": [ {"name": "zone-12", "lat": 48.8501, "lon": 2.3502, "radius": 15} ],
 *     "pdbs": [ {"name": "pdb-1", "lat": 48.85, "lon": 2.35, "radius": 500} ] }
 * Synchronizing copies it into <external files>/.nao/<API key>/app.json; the services then work
 * from the device's location fixes (see NaoCoreContext).
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.GeofenceOS;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofencingListener;
import com.telmeno.naosdk.api.external.NAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class NaoContext {

    private static final String TAG = "NaoContext";
    private static final String SOFTWARE_VERSION = "1.0-standin";

    /** Taken by the contexts created later; NAOServicesConfig also sets the live one. */
    public static String rootURL;
    public static ProxySettings proxySettings;

    public static class ProxySettings {
        final String host;
        final int port;
        final String userName;
        final String password;

        public ProxySettings(String host, int port, String userName, String password) {
            this.host = host;
            this.port = port;
            this.userName = userName;
            this.password = password;
        }
    }

    public final NaoCoreContext coreContext;
    private final File dataDir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile String rootUrl = rootURL;
    private volatile ProxySettings proxy = proxySettings;
    private volatile TPOWERMODE powerMode = TPOWERMODE.LOW;

    public NaoContext(Context context) {
        Context app = context.getApplicationContext();
        File external = app.getExternalFilesDir(".nao");
        dataDir = external != null ? external : new File(app.getFilesDir(), ".nao");
        coreContext = new NaoCoreContext(app, this);
    }

    public static String getRootURL() { return rootURL; }

    public static String getSoftwareVersion() { return SOFTWARE_VERSION; }

    public void setRootURL(String rootUrl) { this.rootUrl = rootUrl; }

    String rootUrl() { return rootUrl; }

    public void setProxy(String host, int port, String userName, String password) {
        proxy = new ProxySettings(host, port, userName, password);
    }

    public TPOWERMODE getPowerMode() { return powerMode; }

    public void setPowerMode(TPOWERMODE powerMode) {
        this.powerMode = powerMode;
        coreContext.applyPowerMode(powerMode);
    }

    /**
     * Copies <root URL>/<apiKey>/app.json into the data folder and tells the listener, on the main
     * thread. When the server cannot be reached, data synchronized before is used unless force.
     */
    public void synchronizeData(String apiKey, final NAOSyncListener listener, boolean force) {
        NAOERRORCODE code = null;
        String text = null;
        String root = rootUrl;
        if (apiKey == null || apiKey.isEmpty()) {
            code = NAOERRORCODE.INVALID_API_KEY;
            text = "No API key";
        } else if (root == null) {
            code = NAOERRORCODE.GENERIC_ERROR;
            text = "No root URL set";
        } else {
            try {
                String json = read(open(new URL(root + "/" + apiKey + "/app.json")).getInputStream());
                new JSONObject(json);
                File file = appJson(apiKey);
                file.getParentFile().mkdirs();
                File tmp = File.createTempFile("app", ".tmp", file.getParentFile());
                OutputStream out = new FileOutputStream(tmp);
                out.write(json.getBytes("UTF-8"));
                out.close();
                if (!tmp.renameTo(file)) {
                    throw new IOException("Cannot write " + file);
                }
            } catch (FileNotFoundException e) {
                code = NAOERRORCODE.INVALID_API_KEY;
                text = "No data for " + apiKey + " at " + root;
            } catch (IOException e) {
                code = force || !appJson(apiKey).isFile() ? NAOERRORCODE.NETWORK_ERROR : null;
                text = e.toString();
            } catch (JSONException e) {
                code = NAOERRORCODE.GENERIC_ERROR;
                text = "Invalid app.json: " + e.getMessage();
            }
        }
        Log.writeToLog(TAG, "sync " + apiKey + ": " + (code == null ? "done" : code + " " + text));
        final NAOERRORCODE errorCode = code;
        final String errorText = text;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (errorCode == null) {
                    listener.onSynchronizationSuccess();
                } else {
                    listener.onSynchronizationFailure(errorCode, errorText);
                }
            }
        });
    }

    /** Starts the service of the provider's kind; it needs the synchronized data of its key. */
    public void start(NAOServiceProvider provider) {
        if (!appJson(provider.getApiKey()).isFile()) {
            provider.notifyError(NAOERRORCODE.MISSING_DATA, "No data synchronized for " + provider.getApiKey());
            return;
        }
        coreContext.startService(provider, circles(dataDir.getPath(), provider.getApiKey(),
                provider.is(NAOGeofencingListener.class) ? "alerts" : "sites"));
    }

    public void stop(NAOServiceProvider provider) {
        coreContext.stopService(provider);
    }

    void destroy() {
        coreContext.destroy();
    }

    File dataDir() { return dataDir; }

    File appJson(String apiKey) {
        return new File(new File(dataDir, String.valueOf(apiKey)), "app.json");
    }

    /** Opens the URL, through the proxy when one is set and the URL is http(s). */
    URLConnection open(URL url) throws IOException {
        ProxySettings settings = proxy;
        URLConnection connection;
        if (settings == null || settings.host == null || !url.getProtocol().startsWith("http")) {
            connection = url.openConnection();
        } else {
            connection = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(settings.host, settings.port)));
            if (settings.userName != null) {
                String credentials = settings.userName + ":" + settings.password;
                connection.setRequestProperty("Proxy-Authorization",
                        "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            }
        }
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The circles of one list of <path>/<appKey>/app.json ("sites", "alerts" or "pdbs"); empty
     * when the file or the list is missing.
     */
    static List<GeofenceOS> circles(String path, String appKey, String list) {
        List<GeofenceOS> circles = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(read(new FileInputStream(new File(new File(path, String.valueOf(appKey)), "app.json"))))
                    .optJSONArray(list);
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject circle = array.getJSONObject(i);
                circles.add(new GeofenceOS(circle.getString("name"), circle.getDouble("lat"), circle.getDouble("lon"),
                        (float) circle.getDouble("radius"), circle.optInt("locationTimeout", -1)));
            }
        } catch (IOException | JSONException e) {
            Log.alwaysWarn(TAG, "No " + list + " read for " + appKey + ": " + e);
        }
        return circles;
    }

    /**
     * The sites of the app key, the GPS geofences of the wake-up. The stand-in keeps every site in
     * one list, so the fix that would pick the sites around it is not needed.
     */
    public static List<GeofenceOS> getGeofenceGPS(String path, String appKey, LocationFix fix) {
        return circles(path, appKey, "sites");
    }

    /** The circles around the positioning databases of the app key. */
    public static List<GeofenceOS> getPdbsMetaCircle(String path, String appKey, LocationFix fix) {
        return circles(path, appKey, "pdbs");
    }
}
