/*
 * Translates one field between the raw string a setting stores and the canonical JSON text that is
 * synced. A whole field is the entire string, always sent as a JSON string. Otherwise
 * `field.index` picks one part of the delimited data, converted by the field's type. `read` goes
 * from raw to JSON through `encode`, and `write` goes from JSON to raw through `decode`, splicing
 * the part back into the existing data. `canonical` runs `decode` and then `encode` to bring
 * incoming JSON to the single form `read` would produce. A null from any of them means the key is
 * not synced.
 */
package com.dortevo.smartyoutubetv2.common.storage;

import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.prefs.SyncedSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The synced models are stored as JSON inside the raw strings of the app settings. The mapping is
 * canonical: one value has exactly one JSON form. Every transfer goes through the
 * int-float-boolean-string rules, and a rejected value means that THIS key isn't synced (we never
 * corrupt a setting ourselves).
 */
final class SyncValues {
    private static final String DATA_DELIM = "%OB%";

    private SyncValues() {
        // namespace holder
    }

    /**
     * The canonical JSON of the field's value within the stored raw string; null if that
     * isn't transferred (missing or malformed).
     */
    static String read(SyncedSettings.Field field, String raw) {
        // A blank string is not transferred, even for a whole field.
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }

        if (field.isWhole()) {
            // A whole field is always sent as a JSON string, whatever its type.
            return JSONObject.quote(raw);
        }

        String[] parts = Helpers.splitData(raw);

        // An index beyond the parts yields null; an index of 3 with two parts, for example.
        if (parts == null || field.index >= parts.length) {
            return null; // part missing
        }

        return encode(field.type, parts[field.index]);
    }

    /**
     * Strict: a field written with a different type (a boolean where the protocol has a
     * number) is rejected entirely: accepting some of the variants could collapse two different
     * values into one.
     */
    private static String encode(SyncedSettings.Type type, String raw) {
        switch (type) {
            // Example: "true" passes unchanged, while "1" or "TRUE" give null.
            case BOOL:
                // JSON has these two literals too, but "yes"/"1" don't belong in the swarm
                return "true".equals(raw) || "false".equals(raw) ? raw : null;
            case INT:
            case LONG:
                try {
                    // Example: "42" gives "42", while "4.5" or "abc" give null; values beyond the
                    // long range fail to parse.
                    return String.valueOf(Long.parseLong(raw));
                } catch (NumberFormatException e) {
                    return null;
                }
            case FLOAT:
                try {
                    double value = Double.parseDouble(raw);
                    // NaN and infinity have no JSON form; `numberToString` prints a whole double
                    // such as 2.0 as "2" and 1.50 as "1.5".
                    return Double.isNaN(value) || Double.isInfinite(value) ? null : JSONObject.numberToString(value);
                } catch (NumberFormatException | JSONException e) {
                    return null;
                }
            // Example: raw abc becomes the JSON string "abc".
            default:
                // The settings write the literal "null" for an unset string: it maps to JSON null
                return "null".equals(raw) ? "null" : JSONObject.quote(raw);
        }
    }

    /**
     * Example: for an INT field the JSON 3.0 decodes to "3" and re-encodes as 3, the same text
     * `read` gives for a stored "3".
     */
    static String canonical(SyncedSettings.Field field, String json) {
        String raw = decode(field, json);
        return raw == null ? null : field.isWhole() ? JSONObject.quote(raw) : encode(field.type, raw);
    }

    /**
     * The field's raw-string form for writing back; the other parts of the data are preserved.
     * Null means the value can't be stored byte-exactly, and the key shouldn't be taken over by us.
     */
    static String write(SyncedSettings.Field field, String raw, String json) {
        String value = decode(field, json);

        // The JSON doesn't fit the field's type, so the stored value is left alone.
        if (value == null) {
            return null;
        }

        if (field.isWhole()) {
            // A whole field replaces the raw string entirely.
            return value;
        }

        String[] parts = Helpers.splitData(raw);
        List<Object> list = parts != null ? new ArrayList<>(Arrays.asList(parts)) : new ArrayList<>();

        // Missing parts up to the index are filled with the literal "null": with two parts and
        // index 4, parts 2 and 3 become "null".
        while (list.size() <= field.index) {
            list.add("null");
        }

        list.set(field.index, value);
        return Helpers.mergeData(list.toArray());
    }

    static String decode(SyncedSettings.Field field, String json) {
        if (json == null) {
            return null;
        }

        Object value;

        try {
            // Any JSON value is accepted here; the type checks below reject what doesn't fit.
            value = new JSONTokener(json).nextValue();
        } catch (JSONException e) {
            return null;
        }

        switch (field.type) {
            case BOOL:
                return value instanceof Boolean ? value.toString() : null;
            case INT:
            case LONG:
                if (!(value instanceof Number)) {
                    return null;
                }

                double number = ((Number) value).doubleValue();
                // Example: 3.0 gives "3", 3.5 is rejected, and 3000000000 passes for LONG but not
                // for INT.
                long integer = ((Number) value).longValue();

                // No losing fractional part, no int overflow
                return number == integer && (field.type != SyncedSettings.Type.INT
                        || integer <= Integer.MAX_VALUE && integer >= Integer.MIN_VALUE)
                        ? String.valueOf(integer) : null;
            case FLOAT:
                if (!(value instanceof Number)) {
                    return null;
                }

                // The double is narrowed to float first, so 1e39 becomes infinite and is rejected;
                // 1 comes back as "1.0".
                float fvalue = ((Number) value).floatValue();
                return Float.isNaN(fvalue) || Float.isInfinite(fvalue) ? null : Float.toString(fvalue);
            default:
                // A string field with non-string value is rejected (not stringified), so that
                // two different original values can't collapse into one canonical form
                if (value == JSONObject.NULL && !field.isWhole()) {
                    // JSON null maps to the literal only inside composite data; for a whole field
                    // it is rejected below.
                    return "null";
                }

                if (!(value instanceof String)) {
                    return null;
                }

                // Inside a composite value the delimiter would split the data and corrupt it
                return !field.isWhole() && ((String) value).contains(DATA_DELIM) ? null : (String) value;
        }
    }
}
