/*
 * Turns an int of filter bit flags into a URL-escaped Base64 string of protobuf bytes. toParams
 * decodes each flag group through the get helpers, which return the value of the first matching
 * bit. It then writes a nested filters message, and an outer message that holds the sort field
 * plus the filters as a length-delimited field. Zero-valued fields are never written, so input
 * with no recognised flags yields null. No state is shared; every call writes into fresh streams.
 */
package com.dortevo.youtubeapi.search;

import android.util.Base64;

import com.dortevo.sharedutils.helpers.Helpers;

import java.io.ByteArrayOutputStream;

/**
 * Helps to convert filter flags into Base64 param.<br/>
 * Uses protobuf schema.
 */
final class SearchFilterHelper {
    private static final int FIELD_SORT = 1; // sort_by field number
    private static final int FIELD_FILTERS = 2; // filters submessage number
    private static final int FIELD_UPLOAD_DATE = 1; // filters.upload_date
    private static final int FIELD_TYPE = 2; // filters.type
    private static final int FIELD_DURATION = 3; // filters.duration
    private static final int FIELD_LIVE = 8; // filters.features LIVE
    private static final int FIELD_4K = 14; // filters.features
    private static final int FIELD_HDR = 25; // filters.features
    private static final int TYPE_VIDEO = 1;
    private static final int SORT_BY_RATING = 1;
    private static final int SORT_BY_UPLOAD_DATE = 2;
    private static final int SORT_BY_VIEW_COUNT = 3;

    private SearchFilterHelper() {
    }

    public static String toParams(int filterIds) {
        // Both -1 and 0 mean no filtering, so null is returned before anything is encoded.
        if (filterIds == -1 || filterIds == 0) {
            return null;
        }

        int uploadDate = getUploadDate(filterIds);
        int duration = getDuration(filterIds);
        int type = getType(filterIds);
        int sortBy = getSortBy(filterIds);

        // Other filters imply the video type when no type is selected
        if (type == 0) {
            // Only view-count or rating sort implies the video type; sorting by upload date alone
            // leaves the type unset.
            boolean hasType = uploadDate != 0 || duration != 0 || sortBy == SORT_BY_VIEW_COUNT || sortBy == SORT_BY_RATING;
            if (hasType) {
                type = TYPE_VIDEO;
            }
        }

        ByteArrayOutputStream filters = new ByteArrayOutputStream();
        writeVarintField(filters, FIELD_UPLOAD_DATE, uploadDate);
        writeVarintField(filters, FIELD_TYPE, type);
        writeVarintField(filters, FIELD_DURATION, duration);
        // Feature flags are single bits, written as 1 when set and omitted otherwise.
        writeVarintField(filters, FIELD_LIVE, Helpers.check(filterIds, 4096) ? 1 : 0);
        writeVarintField(filters, FIELD_4K, Helpers.check(filterIds, 8192) ? 1 : 0);
        writeVarintField(filters, FIELD_HDR, Helpers.check(filterIds, 16384) ? 1 : 0);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        writeVarintField(output, FIELD_SORT, sortBy);

        // The nested message goes out as field 2 with wire type 2, as a tag, then a length, then
        // bytes. For example, flag 1 alone gives upload date 1 and implied type 1, so filters are
        // 08 01 10 01 and output is 12 04 08 01 10 01.
        if (filters.size() > 0) {
            writeTag(output, FIELD_FILTERS, 2);
            writeVarint(output, filters.size());
            byte[] data = filters.toByteArray();
            output.write(data, 0, data.length);
        }

        // Output can still be empty when only undecoded bits are set, such as 32768.
        if (output.size() == 0) {
            return null;
        }

        // Base64 can emit '+', '/' and '='; these are percent-escaped so the string can be placed
        // in a URL query as is.
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
                .replace("+", "%2B")
                .replace("/", "%2F")
                .replace("=", "%3D");
    }

    private static int getUploadDate(int filterIds) {
        // When several upload-date bits are set, the lowest one wins.
        if (Helpers.check(filterIds, 1)) {
            return 1;
        }
        if (Helpers.check(filterIds, 2)) {
            return 2;
        }
        if (Helpers.check(filterIds, 4)) {
            return 3;
        }
        if (Helpers.check(filterIds, 8)) {
            return 4;
        }
        if (Helpers.check(filterIds, 16)) {
            return 5;
        }
        return 0;
    }

    private static int getDuration(int filterIds) {
        // The bit order differs from the value order: 128 maps to 2 and 64 maps to 3.
        if (Helpers.check(filterIds, 32)) {
            return 1;
        }
        if (Helpers.check(filterIds, 128)) {
            return 2;
        }
        if (Helpers.check(filterIds, 64)) {
            return 3;
        }
        return 0;
    }

    private static int getType(int filterIds) {
        if (Helpers.check(filterIds, 256)) {
            return TYPE_VIDEO;
        }
        if (Helpers.check(filterIds, 512)) {
            return 2;
        }
        if (Helpers.check(filterIds, 1024)) {
            return 3;
        }
        if (Helpers.check(filterIds, 2048)) {
            return 4;
        }
        return 0;
    }

    private static int getSortBy(int filterIds) {
        // Upload-date sorting takes precedence over the other sort bits.
        if (Helpers.check(filterIds, 65536)) {
            return SORT_BY_UPLOAD_DATE;
        }
        if (Helpers.check(filterIds, 131072)) {
            return SORT_BY_VIEW_COUNT;
        }
        if (Helpers.check(filterIds, 262144)) {
            return SORT_BY_RATING;
        }
        return 0;
    }

    private static void writeVarintField(ByteArrayOutputStream output, int fieldNumber, int value) {
        // Skipping zero is what lets toParams treat an empty filters stream as "nothing selected".
        if (value == 0) {
            return;
        }
        writeTag(output, fieldNumber, 0);
        writeVarint(output, value);
    }

    private static void writeTag(ByteArrayOutputStream output, int fieldNumber, int wireType) {
        // For example, HDR field 25 with wire type 0 gives tag 200, which encodes as the two bytes
        // C8 01.
        writeVarint(output, (fieldNumber << 3) | wireType);
    }

    private static void writeVarint(ByteArrayOutputStream output, int value) {
        // Each byte carries the low 7 bits with continuation bit 0x80 set while more bits remain;
        // the unsigned shift ensures the loop ends even for negative values.
        while ((value & ~0x7F) != 0) {
            output.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        output.write(value);
    }
}
