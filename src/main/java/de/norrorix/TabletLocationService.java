/*
 * Runs a foreground service on tablet-mode devices that receives fused location fixes, derives a
 * vehicle status from distances to a stored station and active mission, and sends status and
 * position to a backend. Fixes arrive on the main looper in handleNewLocation, which reads stored
 * state from CompanionPrefs, evaluates the transition, throttles POSTs, broadcasts the update
 * in-app and queues map tile prefetches. Background threads periodically GET the tablet state and
 * write status, vehicle id, station and mission location back into CompanionPrefs, which the next
 * fix then reads. Static start, stop and restart helpers control the lifecycle, and the static
 * isServiceRunning flag prevents promoting the service to the foreground twice. Tile downloads run
 * one at a time on a shared low-priority executor, trying the backend relay before the public
 * OpenStreetMap server and caching tiles for 30 days.
 */
package de.norrorix;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started-only service whose instance fields hold the throttling timestamps and last-prefetched
 * keys; they start from their initial values whenever the system creates a new instance.
 */
public class TabletLocationService extends Service {

    private static final String TAG = "TabletLocationService";

    /**
     * onStartCommand only treats ACTION_STOP specially; any other action, including ACTION_START
     * or the null intent of a sticky restart, takes the start path.
     */
    public static final String ACTION_START = "de.norrorix.action.START_TABLET_LOCATION";
    public static final String ACTION_STOP = "de.norrorix.action.STOP_TABLET_LOCATION";
    public static final String CHANNEL_ID = "norrorix_tablet_location_v1";
    /**
     * Also used as the request code for the restart PendingIntent and the notification's content
     * PendingIntent; scheduleRestart and cancelScheduledRestart must use the same value so the
     * FLAG_NO_CREATE lookup finds the alarm.
     */
    public static final int NOTIFICATION_ID = 42024;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Guards against registering the callback twice, because onStartCommand calls
     * startLocationUpdates on every start command.
     */
    private boolean isTracking = false;
    /**
     * Wall-clock time of the last status POST; starting at 0 makes the first fix in a mission
     * status post immediately.
     */
    private long lastPostTimestampMs = 0L;
    /**
     * Shared by onStartCommand and handleNewLocation so GET syncs happen at most once per 30 s;
     * starting at 0 makes the first start always sync.
     */
    private long lastSyncTimestampMs = 0L;

    /**
     * Zoom-15 tile of the last vehicle prefetch; -1 never equals a clamped tile index, so the
     * first fix always triggers a prefetch.
     */
    private int lastPrefetchedVehicleTileX = -1;
    private int lastPrefetchedVehicleTileY = -1;
    /**
     * Keys are lat and lon formatted to 4 decimals (about 11 m of latitude), so small jitter in
     * the stored location does not start a new prefetch.
     */
    private String lastPrefetchedMissionKey = null;
    private String lastPrefetchedStationKey = null;

    /**
     * Static so it is shared across instances in the process; set true only after startForeground
     * succeeds and cleared on every stop path and in onDestroy, and start() uses it to skip
     * redundant start intents.
     */
    private static volatile boolean isServiceRunning = false;

    /**
     * The L suffixes keep the product in long arithmetic: 30 days is 2,592,000,000 ms, which
     * exceeds Integer.MAX_VALUE (2,147,483,647).
     */
    private static final long MAP_TILE_TTL_MS = 30L * 24L * 60L * 60L * 1000L; // 30 days
    /**
     * One thread, so prefetch jobs queue and run one after another; it is a daemon at minimum
     * priority so it does not compete with the UI thread.
     */
    private static final ExecutorService TILE_PREFETCH_EXECUTOR = Executors.newSingleThreadExecutor(
        r -> {
            Thread t = new Thread(r, "NorroRix-TilePrefetch");
            t.setPriority(Thread.MIN_PRIORITY);
            t.setDaemon(true);
            return t;
        }
    );

    /**
     * Returns silently unless a context is given, tablet mode is on, the service is not already
     * running and a location permission is granted; a failure to start is logged rather than
     * thrown.
     */
    public static void start(Context context) {
        if (context == null) return;
        if (!CompanionPrefs.isTabletMode(context)) return;
        if (isServiceRunning) return;

        if (!hasLocationPermission(context)) {
            Log.w(
                TAG,
                "Skipping TabletLocationService start: location permission not granted yet"
            );
            return;
        }

        try {
            Intent intent = new Intent(context, TabletLocationService.class);
            intent.setAction(ACTION_START);
            // Starting a foreground service from background/boot can fail on modern Android.
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start TabletLocationService", e);
        }
    }

    /**
     * If delivering ACTION_STOP throws, stopService is tried instead, and a failure of that second
     * attempt is swallowed.
     */
    public static void stop(Context context) {
        if (context == null) return;
        // Cancel any pending restart so the service does not come back right after an explicit stop.
        cancelScheduledRestart(context);
        try {
            Intent intent = new Intent(context, TabletLocationService.class);
            intent.setAction(ACTION_STOP);
            // ACTION_STOP lets the service tear itself down without being promoted to the foreground.
            context.startService(intent);
        } catch (Exception e) {
            Log.w(TAG, "Failed to stop TabletLocationService via ACTION_STOP, attempting stopService", e);
            try {
                context.stopService(new Intent(context, TabletLocationService.class));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Schedules the service to restart after a short delay.
     * Called when the app task is removed so that fused-location tracking resumes
     * in the background about 1 second later.
     */
    public static void scheduleRestart(Context context) {
        if (context == null) return;
        if (!CompanionPrefs.isTabletMode(context)) return;
        if (!hasLocationPermission(context)) return;

        try {
            // The component, action, package and request code must match cancelScheduledRestart
            // exactly, otherwise its FLAG_NO_CREATE lookup returns null and the alarm survives.
            Intent restartIntent = new Intent(context.getApplicationContext(), TabletLocationService.class);
            restartIntent.setAction(ACTION_START);
            restartIntent.setPackage(context.getPackageName());

            PendingIntent restartPendingIntent;
            // On API 26+ the alarm starts the service as a foreground service, which obliges
            // onStartCommand to call startForeground; FLAG_UPDATE_CURRENT reuses any existing
            // matching PendingIntent, so repeated calls replace the alarm instead of adding a
            // second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                restartPendingIntent = PendingIntent.getForegroundService(
                    context.getApplicationContext(),
                    NOTIFICATION_ID,
                    restartIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
            } else {
                restartPendingIntent = PendingIntent.getService(
                    context.getApplicationContext(),
                    NOTIFICATION_ID,
                    restartIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
            }

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // The elapsed-realtime clock keeps counting while the device sleeps, the WAKEUP
                // type wakes the device, and setExactAndAllowWhileIdle can fire during Doze; any
                // exception from the alarm call is caught and logged below.
                long restartAtMs = SystemClock.elapsedRealtime() + 1000L;
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    restartAtMs,
                    restartPendingIntent
                );
                Log.i(TAG, "TabletLocationService restart scheduled in 1000ms");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to schedule restart for TabletLocationService", e);
        }
    }

    /**
     * Builds the same intent as scheduleRestart; FLAG_NO_CREATE returns null when no matching
     * PendingIntent exists, in which case nothing is cancelled or logged.
     */
    public static void cancelScheduledRestart(Context context) {
        if (context == null) return;
        try {
            Intent restartIntent = new Intent(context.getApplicationContext(), TabletLocationService.class);
            restartIntent.setAction(ACTION_START);
            restartIntent.setPackage(context.getPackageName());

            PendingIntent restartPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                restartPendingIntent = PendingIntent.getForegroundService(
                    context.getApplicationContext(),
                    NOTIFICATION_ID,
                    restartIntent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
                );
            } else {
                restartPendingIntent = PendingIntent.getService(
                    context.getApplicationContext(),
                    NOTIFICATION_ID,
                    restartIntent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
                );
            }

            if (restartPendingIntent != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    alarmManager.cancel(restartPendingIntent);
                }
                // Cancelling the PendingIntent itself as well as the alarm means a later
                // FLAG_NO_CREATE lookup returns null.
                restartPendingIntent.cancel();
                Log.i(TAG, "Cancelled scheduled TabletLocationService restart");
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to cancel scheduled restart", e);
        }
    }

    /**
     * Either grant passes, so the service may run with only coarse permission even though it
     * requests high-accuracy updates.
     */
    public static boolean hasLocationPermission(Context context) {
        int fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6,371,000 m; for example, two points
     * 0.001° of latitude apart on the same meridian give 6371000 × 0.001 × π/180 ≈ 111.2 m.
     */
    static double calculateDistanceMeters(double lat1, double lon1, double lat2, double lon2) {
        final int earthRadiusMeters = 6371000;
        double latRad1 = Math.toRadians(lat1);
        double latRad2 = Math.toRadians(lat2);
        double deltaLat = Math.toRadians(lat2 - lat1);
        double deltaLon = Math.toRadians(lon2 - lon1);

        double a = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2) +
                   Math.cos(latRad1) * Math.cos(latRad2) *
                   Math.sin(deltaLon / 2) * Math.sin(deltaLon / 2);
        // c is the central angle in radians, so multiplying by the radius gives the arc length in
        // meters.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return earthRadiusMeters * c;
    }

    /**
     * Pure function that applies three rules in priority order and returns the first match.
     * Example: with a mission set, 250 m from the station and in status 2, the result is 3; in
     * status 3, 50 m from the mission at 1.2 m/s, the result is 4. At exactly 100 m from the
     * station neither the first nor the third rule fires.
     */
    static int evaluateAutoStatusTransition(
        double lat,
        double lon,
        float speedMs,
        int currentStatus,
        double[] stationLocation,
        String activeMissionId,
        double[] activeMissionLocation
    ) {
        if (stationLocation != null && stationLocation.length >= 2) {
            double distToStation = calculateDistanceMeters(
                lat,
                lon,
                stationLocation[0],
                stationLocation[1]
            );

            // A blank or whitespace-only mission id counts as no mission.
            boolean hasMission =
                activeMissionId != null && !activeMissionId.trim().isEmpty();

            // 1. Auto Status 3: more than 100m away from the station with an active mission,
            //    except in status 3, 4, or 6
            if (
                hasMission &&
                distToStation > 100 &&
                currentStatus != 3 &&
                currentStatus != 4 &&
                currentStatus != 6
            ) {
                return 3;
            }

            // 2. Auto Status 4: within 100m of active mission's destination while in status 3
            if (
                hasMission &&
                currentStatus == 3 &&
                activeMissionLocation != null &&
                activeMissionLocation.length >= 2
            ) {
                double distToMission = calculateDistanceMeters(
                    lat,
                    lon,
                    activeMissionLocation[0],
                    activeMissionLocation[1]
                );
                // A NaN speed, meaning the fix carried no speed, is treated as stopped, so a fix
                // without speed data can still trigger status 4.
                if (
                    distToMission < 100 &&
                    (Float.isNaN(speedMs) || speedMs < 2.0f)
                ) {
                    return 4;
                }
            }

            // 3. Status 2: within 100m of the station, unless already in status 2 or in status 6
            if (distToStation < 100 && currentStatus != 2 && currentStatus != 6) {
                // This rule runs after the mission rules, so a vehicle in status 3 or 4 that comes
                // within 100 m of the station also gets 2 unless the status-4 rule matched first.
                return 2;
            }
        }

        // Reached when no station location is stored or when no rule fired, leaving the status
        // unchanged.
        return currentStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // The callback is kept in a field because the same object must be passed to
        // removeLocationUpdates to unregister it.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Only the newest fix of a batched result is handled; earlier fixes in the same
                // batch are dropped.
                Location lastLocation = locationResult.getLastLocation();
                if (lastLocation != null) {
                    handleNewLocation(lastLocation);
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop path clears the static flag first so that a later start() is not ignored.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            isServiceRunning = false;
            stopLocationUpdates();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Checked again here because an alarm restart or a sticky restart can arrive after tablet
        // mode was turned off or permission was revoked.
        if (!CompanionPrefs.isTabletMode(this) || !hasLocationPermission(this)) {
            isServiceRunning = false;
            stopLocationUpdates();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Promotion happens once per running period; later start commands skip it and only re-run
        // the idempotent steps below.
        if (!isServiceRunning) {
            Notification notification = buildNotification();
            try {
                // The three-argument overload with the location service type exists from API 29;
                // older versions use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(
                        NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                    );
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
                // Set only after promotion succeeded; on failure the service stops itself and the
                // flag stays false so start() can try again.
                isServiceRunning = true;
            } catch (Exception e) {
                Log.e(TAG, "Could not promote TabletLocationService to foreground", e);
                isServiceRunning = false;
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        startLocationUpdates();

        // A start command triggers a sync only when the previous sync began more than 30 s ago.
        long now = System.currentTimeMillis();
        if (now - lastSyncTimestampMs > 30000) {
            lastSyncTimestampMs = now;
            syncTabletStateAsync();
        }

        // START_STICKY lets the system recreate the service after it is killed, delivering a null
        // intent that takes the start path above.
        return START_STICKY;
    }

    private Notification buildNotification() {
        NotificationManager notificationManager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Recreating the channel on every build is harmless: creating a channel with an existing
        // id does not reset the importance the user chose.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            notificationManager != null
        ) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "NorroRix Fahrzeug-Standort",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription(
                "Hintergrund-Standortübermittlung und automatische FMS-Statuswahl"
            );
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The extras tell MainActivity to open the mission view; the vehicle id is added only when
        // it is non-blank, and it is trimmed.
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.putExtra("openTabletMission", true);
        String vehicleId = CompanionPrefs.getVehicleId(this);
        if (vehicleId != null && !vehicleId.trim().isEmpty()) {
            launchIntent.putExtra("vehicleId", vehicleId.trim());
        }
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this request
        // code, so the vehicle id stays current.
        PendingIntent openPendingIntent = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("NorroRix Fahrzeug-Tracker")
            .setContentText("Einsatz-Tracking und Status-Automatik aktiv")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openPendingIntent)
            .build();
    }

    private void startLocationUpdates() {
        if (isTracking || !hasLocationPermission(this)) return;

        try {
            // Asks for high-accuracy fixes every 5 s, no faster than every 2.5 s, and only after
            // at least 10 m of movement.
            LocationRequest request = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                5000
            )
                .setMinUpdateIntervalMillis(2500)
                .setMinUpdateDistanceMeters(10.0f)
                .build();

            // Callbacks run on the main looper, so handleNewLocation executes on the main thread.
            fusedLocationClient.requestLocationUpdates(
                request,
                locationCallback,
                Looper.getMainLooper()
            );
            // Set only after the request call returns; if it throws, isTracking stays false and
            // the next start command retries.
            isTracking = true;
            Log.i(TAG, "Started continuous FusedLocationProvider updates for tablet");
        } catch (Exception e) {
            Log.e(TAG, "Failed to request location updates", e);
        }
    }

    private void stopLocationUpdates() {
        if (isTracking && fusedLocationClient != null && locationCallback != null) {
            try {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            } catch (Exception e) {
                Log.w(TAG, "Failed to remove location updates", e);
            }
            // Cleared even when removal threw, so a later start registers the callback again.
            isTracking = false;
        }
    }

    private void handleNewLocation(Location location) {
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        float speedMs = location.hasSpeed() ? location.getSpeed() : Float.NaN;

        long nowMs = System.currentTimeMillis();
        // While no station location is stored, every fix starts a sync regardless of the 30 s
        // throttle.
        if (
            nowMs - lastSyncTimestampMs > 30000 || CompanionPrefs.getStationLocation(this) == null
        ) {
            lastSyncTimestampMs = nowMs;
            syncTabletStateAsync();
        }

        // The sync just started runs on another thread, so these reads usually see the state from
        // before it.
        int currentStatus = CompanionPrefs.getCurrentStatus(this);
        double[] stationLoc = CompanionPrefs.getStationLocation(this);
        String activeMissionId = CompanionPrefs.getActiveMissionId(this);
        double[] activeMissionLoc = CompanionPrefs.getActiveMissionLocation(this);

        int newStatus = evaluateAutoStatusTransition(
            lat,
            lon,
            speedMs,
            currentStatus,
            stationLoc,
            activeMissionId,
            activeMissionLoc
        );

        // Update status locally if changed and post it if necessary
        boolean statusChanged = (newStatus != currentStatus);
        // Statuses 1, 3 and 4 repost every 15 s even when unchanged, to keep the position current;
        // other statuses post only on a change. For example, with steady status 3 and a fix every
        // 5 s, a POST goes out about every third fix.
        boolean isMissionStatus = (newStatus == 1 || newStatus == 3 || newStatus == 4);
        long timeSincePost = nowMs - lastPostTimestampMs;
        boolean shouldPost = false;

        if (statusChanged) {
            shouldPost = true;
        } else if (isMissionStatus && timeSincePost >= 15000) {
            shouldPost = true;
        }

        if (statusChanged || shouldPost) {
            lastPostTimestampMs = nowMs;
            if (statusChanged) {
                // The new status is stored before the POST, so the next fix evaluates from it even
                // if the POST fails.
                CompanionPrefs.setCurrentStatus(this, newStatus);
            }
            postTabletStatusAsync(newStatus, lat, lon);
        }

        // Broadcast the update to in-app listeners
        try {
            // setPackage limits delivery to this app's receivers; the speed extra is omitted when
            // unknown, so receivers must handle its absence.
            Intent updateIntent = new Intent(MainActivity.ACTION_TABLET_LOCATION_BROADCAST);
            updateIntent.setPackage(getPackageName());
            updateIntent.putExtra("lat", lat);
            updateIntent.putExtra("lng", lon);
            if (!Float.isNaN(speedMs)) {
                updateIntent.putExtra("speed", speedMs);
            }
            updateIntent.putExtra("status", newStatus);
            sendBroadcast(updateIntent);
        } catch (Exception ignore) {
            // broadcast is best-effort
        }

        // Background pre-fetching of map tiles into the local tile cache
        int zoom = 15;
        // A prefetch starts only when the vehicle crosses into another zoom-15 tile, about 1.2 km
        // wide at the equator (40,075 km / 32,768); zooms 13 to 17 with radius 1 queue 5 × 9 = 45
        // tiles.
        int[] xy = latLngToTileXY(lat, lon, zoom);
        if (
            xy[0] != lastPrefetchedVehicleTileX ||
            xy[1] != lastPrefetchedVehicleTileY
        ) {
            lastPrefetchedVehicleTileX = xy[0];
            lastPrefetchedVehicleTileY = xy[1];
            prefetchAreaTilesAsync(
                getApplicationContext(),
                lat,
                lon,
                13,
                17,
                1   // radius 1 = 3x3 grid (9 tiles per level)
            );
        }

        if (stationLoc != null && stationLoc.length >= 2) {
            // Station tiles cover zooms 13 to 16 (36 tiles), and the key makes them fetch once per
            // distinct station position rather than on every fix.
            String stationKey = String.format(
                Locale.US,
                "%.4f:%.4f",
                stationLoc[0],
                stationLoc[1]
            );
            if (!stationKey.equals(lastPrefetchedStationKey)) {
                lastPrefetchedStationKey = stationKey;
                prefetchAreaTilesAsync(
                    getApplicationContext(),
                    stationLoc[0],
                    stationLoc[1],
                    13,
                    16,
                    1
                );
            }
        }

        if (activeMissionLoc != null && activeMissionLoc.length >= 2) {
            // Mission tiles cover zooms 14 to 18 (45 tiles), refetched only when the rounded
            // mission position changes.
            String missionKey = String.format(
                Locale.US,
                "%.4f:%.4f",
                activeMissionLoc[0],
                activeMissionLoc[1]
            );
            if (!missionKey.equals(lastPrefetchedMissionKey)) {
                lastPrefetchedMissionKey = missionKey;
                prefetchAreaTilesAsync(
                    getApplicationContext(),
                    activeMissionLoc[0],
                    activeMissionLoc[1],
                    14,
                    18,
                    1
                );
            }
        }
    }

    static int[] latLngToTileXY(double lat, double lng, int zoom) {
        // Web Mercator tile formula. Example: lat 0, lng 0, zoom 1 gives x = floor(180/360 × 2) =
        // 1 and y = floor((1 − ln(1)/π)/2 × 2) = 1.
        int xTile = (int) Math.floor((lng + 180) / 360 * (1 << zoom));
        int yTile = (int) Math.floor(
            (1 -
                Math.log(
                    Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))
                ) /
                Math.PI) /
                2 *
                (1 << zoom)
        );
        int[] result = new int[2];
        // Clamp inside standard map tile boundaries [0, 2^zoom - 1]
        int maxTile = (1 << zoom) - 1;
        // Clamping handles the edges: lng 180 yields x = 2^zoom, which becomes 2^zoom − 1, and
        // latitudes beyond the Mercator limit would otherwise produce out-of-range y values.
        result[0] = Math.max(0, Math.min(maxTile, xTile));
        result[1] = Math.max(0, Math.min(maxTile, yTile));
        return result;
    }

    public static void prefetchAreaTilesAsync(
        Context context,
        double lat,
        double lng,
        int minZoom,
        int maxZoom,
        int radius
    ) {
        // Returns at once and queues the work; a null context or NaN coordinates drop the request,
        // and a radius r fetches a (2r+1) × (2r+1) block per zoom level.
        if (context == null || Double.isNaN(lat) || Double.isNaN(lng)) return;
        Context appCtx = context.getApplicationContext();

        // Execute entirely in background thread
        TILE_PREFETCH_EXECUTOR.submit(() -> {
            try {
                // Tiles are stored under cacheDir/map_tiles mirroring the path
                // tile.openstreetmap.org/z/x/y.png.
                File mapTileCacheRoot = new File(appCtx.getCacheDir(), "map_tiles");

                String baseUrl = CompanionPrefs.getTargetUrl(appCtx);
                if (baseUrl != null) {
                    baseUrl = baseUrl.trim();
                    // Trims the base URL, strips one pair of surrounding quotes and drops a single
                    // trailing slash, so a stored value of "host/" in quotes becomes host.
                    if (baseUrl.startsWith("\"") && baseUrl.endsWith("\"") && baseUrl.length() > 1) {
                        baseUrl = baseUrl.substring(1, baseUrl.length() - 1);
                    }
                    baseUrl = baseUrl.replaceAll("/$", "");
                }

                long now = System.currentTimeMillis();
                for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
                    int[] centerXY = latLngToTileXY(lat, lng, zoom);
                    int maxBound = (1 << zoom) - 1;

                    for (int dx = -radius; dx <= radius; dx++) {
                        for (int dy = -radius; dy <= radius; dy++) {
                            // At the map edges clamping maps several offsets to the same tile; the
                            // repeat is then skipped by the freshness check once the first
                            // download has succeeded.
                            int tx = Math.max(0, Math.min(maxBound, centerXY[0] + dx));
                            int ty = Math.max(0, Math.min(maxBound, centerXY[1] + dy));

                            String relativePath = "tile.openstreetmap.org/" + zoom + "/" + tx + "/" + ty + ".png";
                            // Characters other than letters, digits, dot, underscore, slash and
                            // hyphen become underscores; for these numeric paths nothing changes.
                            String sanitizedRelativePath = relativePath.replaceAll(
                                "[^a-zA-Z0-9._/\\-]",
                                "_"
                            );
                            File localFile = new File(mapTileCacheRoot, sanitizedRelativePath);

                            // Skip if tile exists and is younger than 30 days
                            if (
                                localFile.exists() &&
                                localFile.length() > 0 &&
                                now - localFile.lastModified() < MAP_TILE_TTL_MS
                            ) {
                                continue;
                            }

                            // Try primary source: backend relay server
                            boolean success = false;
                            if (baseUrl != null && !baseUrl.isEmpty()) {
                                String relayUrl =
                                    baseUrl + "/api/map/tiles/" + zoom + "/" + tx + "/" + ty + ".png";
                                success = downloadSingleTileToCache(relayUrl, localFile);
                            }

                            // Fallback: original OpenStreetMap tile server if relay failed
                            if (!success) {
                                String osmUrl =
                                    "https://tile.openstreetmap.org/" +
                                    zoom +
                                    "/" +
                                    tx +
                                    "/" +
                                    ty +
                                    ".png";
                                // The fallback's result is not checked; a tile that fails on both
                                // sources is retried the next time this area is prefetched.
                                downloadSingleTileToCache(osmUrl, localFile);
                            }

                            // Short pause between tile downloads
                            try {
                                // The pause also follows skipped-download failures, so 45 missing
                                // tiles take at least 2.7 s; an interrupt restores the flag and
                                // abandons the rest of the job.
                                Thread.sleep(60);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }
                    }
                }
            } catch (Exception ignore) {
                // prefetching is best-effort
            }
        });
    }

    /**
     * Returns true only when a 200 response with a non-empty body was written to a temp file and
     * renamed onto the target, so the target path never holds a partly written download; any other
     * status, an empty body or an exception returns false.
     */
    private static boolean downloadSingleTileToCache(
        String urlString,
        File targetCacheFile
    ) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestProperty(
                "User-Agent",
                "NorroRix-Tablet/1.0 (https://vendor.example)"
            );

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                File parent = targetCacheFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // The temp file sits in the same directory as the target so that renameTo stays
                // within one directory.
                File tempFile = new File(
                    parent,
                    targetCacheFile.getName() + ".bg.tmp"
                );
                try (
                    InputStream in = connection.getInputStream();
                    FileOutputStream out = new FileOutputStream(tempFile)
                ) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                if (tempFile.length() <= 0) {
                    tempFile.delete();
                    return false;
                }
                if (targetCacheFile.exists()) {
                    targetCacheFile.delete();
                }
                return tempFile.renameTo(targetCacheFile);
            }
        } catch (Exception ignore) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Preferences are read on the calling thread, then each call starts a new thread; without a
     * URL or token nothing happens. Only a 200 response is applied, and any failure is logged and
     * dropped.
     */
    private void syncTabletStateAsync() {
        String targetUrl = CompanionPrefs.getTargetUrl(this);
        String token = targetUrl != null ? CompanionPrefs.getAuthToken(this, targetUrl) : null;
        String tenant = CompanionPrefs.getTenant(this);
        String vehicleId = CompanionPrefs.getVehicleId(this);

        if (targetUrl == null || token == null) return;

        new Thread(() -> {
            try {
                String endpoint = targetUrl + "/api/tablet";
                if (vehicleId != null && !vehicleId.isEmpty()) {
                    // The vehicle id is URL-encoded as UTF-8 so characters such as spaces or
                    // ampersands do not break the query string.
                    endpoint += "?vehicleId=" + URLEncoder.encode(vehicleId, "UTF-8");
                }
                HttpURLConnection connection = openAuthenticatedConnection(
                    endpoint,
                    "GET",
                    token,
                    tenant
                );
                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    StringBuilder result = new StringBuilder();
                    try (
                        BufferedReader reader = new BufferedReader(
                            new InputStreamReader(
                                connection.getInputStream(),
                                StandardCharsets.UTF_8
                            )
                        )
                    ) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                    }
                    JSONObject json = new JSONObject(result.toString());
                    if (json.has("status") && !json.isNull("status")) {
                        // The server status overwrites the local one, so the next fix evaluates
                        // transitions from the server's value.
                        int serverStatus = json.getInt("status");
                        CompanionPrefs.setCurrentStatus(this, serverStatus);
                    }
                    if (json.has("vehicleId") && !json.isNull("vehicleId")) {
                        String serverVehicleId = json.getString("vehicleId");
                        CompanionPrefs.setVehicleId(this, serverVehicleId);
                    }
                    if (json.has("section") && !json.isNull("section")) {
                        JSONObject section = json.getJSONObject("section");
                        if (section.has("stationLocation") && !section.isNull("stationLocation")) {
                            // stationLocation is read as a [lat, lon] array; arrays with fewer
                            // than two entries leave the stored station unchanged.
                            JSONArray loc = section.getJSONArray("stationLocation");
                            if (loc.length() >= 2) {
                                double lat = loc.getDouble(0);
                                double lon = loc.getDouble(1);
                                CompanionPrefs.setStationLocation(this, lat, lon);

                                String stationKey = String.format(Locale.US, "%.4f:%.4f", lat, lon);
                                if (!stationKey.equals(lastPrefetchedStationKey)) {
                                    lastPrefetchedStationKey = stationKey;
                                    prefetchAreaTilesAsync(getApplicationContext(), lat, lon, 13, 16, 1);
                                }
                            }
                        }
                    }
                    // optJSONObject returns null for a missing key, a JSON null or a non-object
                    // value, and updateMissionFromJson then clears the stored mission.
                    JSONObject activeMission = json.optJSONObject("activeMission");
                    updateMissionFromJson(activeMission);
                }
                connection.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "Background tablet state sync failed", e);
            }
        }).start();
    }

    /**
     * Sends the status with a location only for statuses 1, 3 and 4; other statuses carry no
     * position. A 200 reply updates the stored mission, and a reply without activeMission clears
     * it.
     */
    private void postTabletStatusAsync(
        int status,
        double lat,
        double lon
    ) {
        String targetUrl = CompanionPrefs.getTargetUrl(this);
        String token = targetUrl != null ? CompanionPrefs.getAuthToken(this, targetUrl) : null;
        String tenant = CompanionPrefs.getTenant(this);
        String vehicleId = CompanionPrefs.getVehicleId(this);

        if (targetUrl == null || token == null) return;

        new Thread(() -> {
            try {
                String endpoint = targetUrl + "/api/tablet";
                HttpURLConnection connection = openAuthenticatedConnection(
                    endpoint,
                    "POST",
                    token,
                    tenant
                );
                // Must be set before getOutputStream; the connection from
                // openAuthenticatedConnection is not yet connected, so this is still allowed.
                connection.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("status", status);
                if (vehicleId != null && !vehicleId.isEmpty()) {
                    body.put("vehicleId", vehicleId);
                }
                if (status == 1 || status == 3 || status == 4) {
                    JSONObject loc = new JSONObject();
                    loc.put("lat", lat);
                    loc.put("lng", lon);
                    body.put("location", loc);
                }

                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = body.toString().getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                int code = connection.getResponseCode();
                if (code == 200) {
                    StringBuilder result = new StringBuilder();
                    try (
                        BufferedReader reader = new BufferedReader(
                            new InputStreamReader(
                                connection.getInputStream(),
                                StandardCharsets.UTF_8
                            )
                        )
                    ) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                    }
                    JSONObject responseJson = new JSONObject(result.toString());
                    JSONObject activeMission = responseJson.optJSONObject("activeMission");
                    updateMissionFromJson(activeMission);
                }
                connection.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "Background tablet status POST failed", e);
            }
        }).start();
    }

    private void updateMissionFromJson(JSONObject activeMission) {
        if (activeMission == null) {
            CompanionPrefs.setActiveMissionLocation(this, null, null, null);
            return;
        }

        // optString with a null fallback yields null when the id is missing; the id is stored even
        // if no coordinates are found, leaving lat and lon null.
        String id = activeMission.optString("id", null);
        Double lat = null;
        Double lon = null;

        JSONArray coords = activeMission.optJSONArray("coordinates");
        // A coordinates array in [lat, lon] order is preferred; separate lat and lon fields are
        // used only when it is absent or shorter than two.
        if (coords != null && coords.length() >= 2) {
            lat = coords.optDouble(0);
            lon = coords.optDouble(1);
        } else if (
            activeMission.has("lat") && activeMission.has("lon")
        ) {
            // optDouble returns NaN for non-numeric values, which is stored as-is but blocks the
            // prefetch below.
            lat = activeMission.optDouble("lat");
            lon = activeMission.optDouble("lon");
        }

        CompanionPrefs.setActiveMissionLocation(this, id, lat, lon);

        // Prefetch Mission destination tiles
        if (
            lat != null &&
            lon != null &&
            !Double.isNaN(lat) &&
            !Double.isNaN(lon)
        ) {
            String missionKey = String.format(
                Locale.US,
                "%.4f:%.4f",
                lat,
                lon
            );
            // Shares lastPrefetchedMissionKey with handleNewLocation, so a mission location
            // prefetched here is not prefetched again on the next fix.
            if (!missionKey.equals(lastPrefetchedMissionKey)) {
                lastPrefetchedMissionKey = missionKey;
                prefetchAreaTilesAsync(
                    getApplicationContext(),
                    lat,
                    lon,
                    14,
                    18,
                    1
                );
            }
        }
    }

    /**
     * Removes one pair of surrounding quotes from the URL and the token, then sends the token both
     * as a Bearer header and as a cookie, and the tenant as a header and a cookie when it is
     * non-empty. The connection is returned unconnected so callers can still configure it; callers
     * pass a non-null token.
     */
    private static HttpURLConnection openAuthenticatedConnection(
        String urlString,
        String method,
        String token,
        String tenant
    ) throws Exception {
        if (urlString.startsWith("\"") && urlString.endsWith("\"")) {
            urlString = urlString.substring(1, urlString.length() - 1);
        }
        if (token.startsWith("\"") && token.endsWith("\"")) {
            token = token.substring(1, token.length() - 1);
        }

        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        String cookieHeader = "norrorix_auth=" + token;
        if (tenant != null && !tenant.isEmpty()) {
            connection.setRequestProperty("X-NorroRix-Tenant", tenant);
            cookieHeader += "; norrorix_tenant=" + tenant;
        }
        connection.setRequestProperty("Cookie", cookieHeader);
        return connection;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Keep the foreground service running and schedule an automatic restart so
        // fused-location tracking survives the app task being removed.
        if (CompanionPrefs.isTabletMode(this) && hasLocationPermission(this)) {
            Log.i(TAG, "App task removed; keeping TabletLocationService active and scheduling revive");
            // The running service is not stopped here; the alarm a second later delivers
            // ACTION_START, which only repeats the idempotent start steps if the service is still
            // alive.
            scheduleRestart(this);
        } else {
            Log.i(TAG, "App task removed; tablet mode inactive or permission missing, stopping service");
            stopLocationUpdates();
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the flag lets start() launch a new instance; a scheduled restart alarm is not
        // cancelled here, so it can still revive the service.
        isServiceRunning = false;
        stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is used only as a started service.
        return null;
    }
}
