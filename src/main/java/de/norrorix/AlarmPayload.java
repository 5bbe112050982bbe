/*
 * Turns a push message's string map into an immutable alarm value. Each field is taken from the
 * first non-blank of several alternative keys, and fixed defaults fill in when none is set.
 * fromData is the only way to create an instance, so every string field except missionId,
 * expiresAt, sourceUrl and tenant is non-null. saveToNativePendingHistory appends such a payload
 * as a JSON record to an array in shared preferences. The array is capped at the newest 50
 * entries.
 */
package de.norrorix;

import android.content.Context;

import java.util.Map;

public final class AlarmPayload {
    private final String keyword;
    private final String missionId;
    private final String lage;
    private final String sondersignal;
    private final String alarmstufe;
    private final String alarmgruppen;
    private final String platoonIds;
    private final String lat;
    private final String lng;
    private final String address;
    private final String patient;
    private final String telefon;
    private final String objekt;
    private final String timestamp;
    private final String expiresAt;
    private final String sourceUrl;
    private final String tenant;

    private final int notificationId;
    private final boolean isAlarm;

    private AlarmPayload(
            String keyword, String missionId, String lage, String sondersignal, String alarmstufe,
            String alarmgruppen, String platoonIds, String lat, String lng, String address,
            String patient, String telefon, String objekt, String timestamp,
            String expiresAt, String sourceUrl, String tenant,
            int notificationId, boolean isAlarm) {
        this.keyword = keyword;
        this.missionId = missionId;
        this.lage = lage;
        this.sondersignal = sondersignal;
        this.alarmstufe = alarmstufe;
        this.alarmgruppen = alarmgruppen;
        this.platoonIds = platoonIds;
        this.lat = lat;
        this.lng = lng;
        this.address = address;
        this.patient = patient;
        this.telefon = telefon;
        this.objekt = objekt;
        this.timestamp = timestamp;
        this.expiresAt = expiresAt;
        this.sourceUrl = sourceUrl;
        this.tenant = tenant;
        this.notificationId = notificationId;
        this.isAlarm = isAlarm;
    }

    public static AlarmPayload fromData(Map<String, String> data) {
        if (data == null) {
            // A null map gives a non-alarm payload with notification id 0 and keyword "Einsatz". A
            // map with no keyword instead gets "Einsatz-Alarm" below.
            return new AlarmPayload("Einsatz", null, "", "NEIN", "", "", "", "", "", "", "", "", "", "", null, null, null, 0, false);
        }

        String type = data.get("type");
        // An explicit type always wins. Example: {"is_alarm":"true"} with no type becomes alarm,
        // while {"type":"info","is_alarm":"true"} stays non-alarm.
        if (type == null) {
            if (data.containsKey("is_alarm") && "true".equals(data.get("is_alarm"))) {
                type = "alarm";
            } else {
                type = "unknown";
            }
        }
        boolean isAlarm = "alarm".equals(type);

        String keyword = data.get("keyword");
        // Each fallback replaces the value only when it is null or blank. If every key is missing
        // or blank, the constructor call below substitutes the default keyword.
        if (keyword == null || keyword.trim().isEmpty()) {
            keyword = data.get("alarmstichwort");
        }
        if (keyword == null || keyword.trim().isEmpty()) {
            keyword = data.get("stichwort");
        }
        if (keyword == null || keyword.trim().isEmpty()) {
            keyword = data.get("title");
        }

        String missionId = data.get("missionId");
        if (missionId == null || missionId.trim().isEmpty()) {
            missionId = data.get("id");
        }

        String lage = data.get("lage");
        if (lage == null || lage.trim().isEmpty()) {
            lage = data.get("body");
        }
        if (lage == null || lage.trim().isEmpty()) {
            lage = data.get("erlaeuterung");
        }

        String sondersignal = data.get("sondersignal");
        String alarmstufe = data.get("alarmstufe");
        String alarmgruppen = data.get("alarmgruppen");
        String platoonIds = data.get("platoonIds");
        String lat = data.get("lat");
        String lng = data.get("lng");

        String address = data.get("address");
        if (address == null || address.trim().isEmpty()) {
            address = data.get("ort");
        }
        if (address == null || address.trim().isEmpty()) {
            address = data.get("location");
        }

        String patient = data.get("patient");
        if (patient == null || patient.trim().isEmpty()) {
            patient = data.get("patientName");
        }

        String telefon = data.get("telefon");
        if (telefon == null || telefon.trim().isEmpty()) {
            telefon = data.get("phone");
        }
        if (telefon == null || telefon.trim().isEmpty()) {
            telefon = data.get("patientPhone");
        }

        String objekt = data.get("objekt");
        String timestamp = data.get("timestamp");
        String expiresAt = data.get("expiresAt");
        String sourceUrl = data.get("sourceUrl");
        // The stored sourceUrl is the normalized one, but the tenant fallback reads the raw value
        // from the map.
        String normalizedSourceUrl = CompanionPrefs.normalizeBaseUrl(sourceUrl);
        String tenant = data.get("tenant");
        if (tenant == null || tenant.trim().isEmpty()) {
            tenant = CompanionPrefs.extractTenant(sourceUrl);
        }

        // Messages for the same missionId always get the same notification id. Without one, the
        // current time in milliseconds is cast to int, which keeps only its low 32 bits and can be
        // negative.
        int notificationId = (missionId != null && !missionId.trim().isEmpty())
                ? missionId.hashCode()
                : (int) System.currentTimeMillis();

        return new AlarmPayload(
                (keyword != null && !keyword.trim().isEmpty()) ? keyword : "Einsatz-Alarm",
                missionId,
                lage != null ? lage : "",
                sondersignal != null ? sondersignal : "NEIN",
                alarmstufe != null ? alarmstufe : "",
                alarmgruppen != null ? alarmgruppen : "",
                platoonIds != null ? platoonIds : "",
                lat != null ? lat : "",
                lng != null ? lng : "",
                address != null ? address : "",
                patient != null ? patient : "",
                telefon != null ? telefon : "",
                objekt != null ? objekt : "",
                timestamp != null ? timestamp : "",
                expiresAt,
                normalizedSourceUrl,
                tenant,
                notificationId,
                isAlarm
        );
    }

    public String getKeyword() { return keyword; }
    public String getMissionId() { return missionId; }
    public String getLage() { return lage; }
    public String getSondersignal() { return sondersignal; }
    public String getAlarmstufe() { return alarmstufe; }
    public String getAlarmgruppen() { return alarmgruppen; }
    public String getPlatoonIds() { return platoonIds; }
    public String getLat() { return lat; }
    public String getLng() { return lng; }
    public String getAddress() { return address; }
    public String getPatient() { return patient; }
    public String getTelefon() { return telefon; }
    public String getObjekt() { return objekt; }
    public String getTimestamp() { return timestamp; }
    public String getExpiresAt() { return expiresAt; }
    public String getSourceUrl() { return sourceUrl; }
    public String getTenant() { return tenant; }
    public int getNotificationId() { return notificationId; }
    public boolean isAlarm() { return isAlarm; }

    /**
     * Saves the alarm details into CapacitorStorage's pending received alarms list (max 50).
     */
    public static void saveToNativePendingHistory(Context context, AlarmPayload payload, Map<String, String> data) {
        // Only alarm payloads are recorded; the other cases return without writing.
        if (context == null || payload == null || !payload.isAlarm()) return;
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            String raw = prefs.getString("norrorix_pending_received_alarms", "[]");
            org.json.JSONArray list;
            try {
                // Unparseable stored content is replaced by an empty list, and the old content is
                // overwritten on save.
                list = new org.json.JSONArray(raw);
            } catch (Exception e) {
                list = new org.json.JSONArray();
            }

            org.json.JSONObject alarmObj = new org.json.JSONObject();
            // Without a missionId, the id falls back to a time-based string, so it is not stable
            // across repeats of the same message.
            alarmObj.put("id", (payload.getMissionId() != null && !payload.getMissionId().isEmpty())
                    ? payload.getMissionId()
                    : "alarm-" + System.currentTimeMillis());
            // ISO-8601 timestamp in UTC, matching the literal 'Z' suffix
            java.text.SimpleDateFormat isoFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
            // UTC must be set so that the literal 'Z' suffix in the pattern is correct.
            isoFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            alarmObj.put("receivedAt", isoFormat.format(new java.util.Date()));
            alarmObj.put("title", payload.getKeyword());
            // Body falls back to the address when lage is empty
            alarmObj.put("body", (!payload.getLage().isEmpty()) ? payload.getLage() : payload.getAddress());
            
            alarmObj.put("alarmstichwort", payload.getKeyword());
            alarmObj.put("ort", payload.getAddress());
            alarmObj.put("lage", payload.getLage());
            alarmObj.put("patientName", payload.getPatient());
            alarmObj.put("patientPhone", payload.getTelefon());
            
            // Raw payload as received
            org.json.JSONObject rawPayload = new org.json.JSONObject();
            if (data != null) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    // Every original key and value is copied unchanged, including keys that
                    // fromData did not read.
                    rawPayload.put(entry.getKey(), entry.getValue());
                }
            }
            alarmObj.put("rawPayload", rawPayload);

            list.put(alarmObj);

            // Keep only the newest 50 entries
            if (list.length() > 50) {
                // Keeps the tail of the array. Example: with 51 entries the loop copies indexes 1
                // to 50 and drops index 0, the oldest.
                org.json.JSONArray trimmed = new org.json.JSONArray();
                for (int i = list.length() - 50; i < list.length(); i++) {
                    trimmed.put(list.get(i));
                }
                list = trimmed;
            }

            // apply() writes in the background. The read and the write of this key are separate
            // steps.
            prefs.edit().putString("norrorix_pending_received_alarms", list.toString()).apply();
        } catch (Exception e) {
            // Any failure, including JSON errors, is logged and nothing is saved.
            android.util.Log.e("NorroRixPush", "Failed to save native alarm history", e);
        }
    }
}
