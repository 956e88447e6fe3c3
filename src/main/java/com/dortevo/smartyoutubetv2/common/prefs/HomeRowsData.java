package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * The layout of the Home rows: the place of the service's rows, places for rows of a kind, and
 * rows the user added (a channel group).
 */
public class HomeRowsData extends DataSaverBase {
    private static final int ROWS = 0;
    @SuppressLint("StaticFieldLeak")
    private static HomeRowsData sInstance;

    /**
     * A place in the layout: type 0 the service's rows, 1 the rows of a kind, other an added row
     * showing the channel group groupId.
     */
    public static final class Row {
        public static final int TYPE_SERVICE = 0;
        public static final int TYPE_KIND = 1;
        public static final int TYPE_CHANNEL_GROUP = 2;
        public final int type;
        public final int kind;
        public final String groupId;

        public Row(int type, int kind, String groupId) {
            this.type = type;
            this.kind = kind;
            this.groupId = groupId;
        }

        public boolean isAdded() {
            return type != TYPE_SERVICE && type != TYPE_KIND;
        }

        String toData() {
            return Helpers.mergeObj(type, kind, groupId);
        }

        static Row fromData(String data) {
            String[] parts = Helpers.splitObj(data);
            return parts != null && parts.length == 3 ?
                    new Row(Helpers.parseInt(parts[0], TYPE_SERVICE), Helpers.parseInt(parts[1], 0), Helpers.parseStr(parts[2])) : null;
        }
    }

    private HomeRowsData(Context context) {
        super(context, "home_rows_data", true, true);
    }

    public static HomeRowsData instance(Context context) {
        if (sInstance == null) {
            sInstance = new HomeRowsData(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * The instance if one was made, else null.
     */
    public static HomeRowsData peekInstance() {
        return sInstance;
    }

    /**
     * The stored layout; without one, only the service's rows.
     */
    public List<Row> getRows() {
        String data = getString(ROWS, "");
        List<Row> rows = Helpers.parseList(data.isEmpty() ? null : data.split(";"), 0, Row::fromData);
        return rows.isEmpty() ? Collections.singletonList(new Row(Row.TYPE_SERVICE, 0, null)) : rows;
    }

    public void setRows(List<Row> rows) {
        List<String> data = new ArrayList<>();
        for (Row row : rows) {
            data.add(row.toData());
        }
        setString(ROWS, String.join(";", data));
    }

    /**
     * Added rows take the current id of their group (findGroupId); a row whose group is gone is
     * dropped.
     */
    public void normalizeChannelGroupIds(Function<String, String> findGroupId) {
        List<Row> rows = getRows();
        List<Row> result = new ArrayList<>();
        for (Row row : rows) {
            if (!row.isAdded()) {
                result.add(row);
                continue;
            }
            String groupId = row.groupId != null ? findGroupId.apply(row.groupId) : null;
            if (groupId != null) {
                result.add(groupId.equals(row.groupId) ? row : new Row(row.type, row.kind, groupId));
            }
        }
        if (!result.equals(rows)) {
            setRows(result);
        }
    }
}
