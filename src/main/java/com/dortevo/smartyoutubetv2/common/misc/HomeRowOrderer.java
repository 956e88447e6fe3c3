/*
 * Merges rows that arrive asynchronously, from a YouTube feed and from separately loaded added
 * rows, into the order given by a layout list. Each row is emitted once and never ahead of an
 * earlier slot that is still open. The constructor makes a Place for each layout entry. order
 * wires up the sources so that each result becomes a Step, whose run changes the orderer and
 * returns the rows that have just become releasable. release walks the places from mCurrent,
 * drains new rows and stops at the first place still open. A place closes when its row arrives,
 * when its kind is hidden, or when the YouTube feed finishes.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.smartyoutubetv2.common.prefs.HomeRowsData;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HomeRowOrderer {
    // Each layout row gets a place. A non-closed place can still grow. Places are released in
    // layout order, and rows that were released once are never released again.
    private final List<Place> mPlaces = new ArrayList<>();
    /**
     * Places of type 1 layout rows keyed by row kind; YouTube rows of a matching kind go here
     * first.
     */
    private final Map<Integer, Place> mPlacesByKind = new HashMap<>();
    /**
     * Places of the other layout row types, filled only through addRow.
     */
    private final Map<HomeRowsData.Row, Place> mPlacesByRow = new HashMap<>();
    private final Place mYouTubePlace;
    private final Set<Integer> mHiddenKinds;
    /**
     * Index of the first place not yet fully released; it only grows, and it reaches
     * mPlaces.size() once everything has been released.
     */
    private int mCurrent;

    public interface AddedRowSource {
        Observable<MediaGroup> getRow(HomeRowsData.Row row);
    }

    private interface Step {
        List<MediaGroup> run();
    }

    private static final class Place {
        private final List<MediaGroup> mRows = new ArrayList<>();
        private final boolean mIsSingle;
        /**
         * Number of mRows already returned by release, so a place that grows after a partial
         * release yields only its new tail.
         */
        private int mReleased;
        private boolean mIsClosed;

        private Place(boolean isSingle) {
            mIsSingle = isSingle;
        }

        private void add(MediaGroup row) {
            mRows.add(row);
            if (mIsSingle) {
                mIsClosed = true;
            }
        }
    }

    public HomeRowOrderer(Set<Integer> hiddenKinds, List<HomeRowsData.Row> rows) {
        mHiddenKinds = hiddenKinds;
        Place pending = null;

        for (HomeRowsData.Row row : rows) {
            // Type 0 is the YouTube place, type 1 a place bound to a row kind; kind 8 may hold several rows.
            Place place = new Place(row.type == HomeRowsData.Row.TYPE_KIND && row.kind != 8);
            mPlaces.add(place);

            if (row.type == HomeRowsData.Row.TYPE_SERVICE) {
                pending = place;
            } else if (row.type == HomeRowsData.Row.TYPE_KIND) {
                // Hidden rows are closed from the start to release their pending successors.
                place.mIsClosed = hiddenKinds.contains(row.kind);
                mPlacesByKind.put(row.kind, place);
            } else {
                mPlacesByRow.put(row, place);
            }
        }

        // With no type 0 row, YouTube rows not claimed by a kind place go after every layout
        // place.
        if (pending == null) {
            pending = new Place(false);
            mPlaces.add(pending);
        }

        mYouTubePlace = pending;
    }

    public static Observable<List<MediaGroup>> order(
            Set<Integer> hiddenKinds,
            List<HomeRowsData.Row> rows,
            Observable<List<MediaGroup>> youTube, AddedRowSource source) {
        HomeRowOrderer orderer = new HomeRowOrderer(hiddenKinds, rows);
        List<Observable<Step>> steps = new ArrayList<>();
        Step completeYouTube = orderer::completeYouTube;

        // On error the YouTube place is still completed before the error is passed on.
        steps.add(youTube.<Step>map(rowsPage -> () -> orderer.addYouTubeRows(rowsPage))
                .onErrorResumeNext(error -> {
                    return Observable.<Step>just(completeYouTube).concatWith(Observable.error(error));
                })
                .concatWith(Observable.just(completeYouTube)));

        for (HomeRowsData.Row row : rows) {
            if (!row.isAdded()) {
                continue;
            }

            // A missing source, an error or an empty source all close the place without a row, so
            // later places are not held back for good.
            Step absence = () -> orderer.addRow(row, null);
            Observable<MediaGroup> rowSource = source.getRow(row);
            steps.add(rowSource == null
                    ? Observable.just(absence)
                    : rowSource.take(1)
                    .<Step>map(found -> () -> orderer.addRow(row, found))
                    .onErrorReturnItem(absence)
                    .defaultIfEmpty(absence));
        }

        // merge delivers items one at a time, so Step.run calls never overlap even when sources
        // emit on different threads. Wrapping every result in a Step keeps all changes to the
        // orderer inside this serialized map. mergeDelayError lets the other sources finish before
        // an error is passed on, and the filter drops batches that released nothing.
        return Observable.mergeDelayError(steps)
                .map(Step::run)
                .filter(rowsPage -> !rowsPage.isEmpty());
    }

    public List<MediaGroup> addYouTubeRows(List<MediaGroup> rows) {
        if (rows != null) {
            for (MediaGroup row : rows) {
                if (row == null) {
                    continue;
                }

                // Hidden kinds are skipped. A row goes to the place of its kind while that place
                // is open, otherwise to the YouTube place.
                int kind = row.getRowKind();
                if (mHiddenKinds.contains(kind)) {
                    continue;
                }

                // Example: the layout is [type 1 kind 3, type 0, added B] and a page has kinds [5,
                // 3, 3]. Kind 5 has no place and goes to YouTube. The first kind 3 fills and
                // closes its single place. The second kind 3 goes to YouTube. release returns [3,
                // 5, 3] and stops at the open YouTube place, so B waits for completeYouTube.
                Place place = mPlacesByKind.get(kind);
                if (place == null || place.mIsClosed) {
                    place = mYouTubePlace;
                }

                place.add(row);
            }
        }

        return release();
    }

    public List<MediaGroup> completeYouTube() {
        mYouTubePlace.mIsClosed = true;

        // Places bound to a row kind get no more rows once YouTube is done.
        for (Place place : mPlacesByKind.values()) {
            place.mIsClosed = true;
        }

        return release();
    }

    public List<MediaGroup> addRow(HomeRowsData.Row layoutRow, MediaGroup row) {
        Place place = mPlacesByRow.get(layoutRow);
        // The closed check also turns a repeated call for the same layout row into a no-op.
        if (place == null || place.mIsClosed) {
            // Unknown or already closed place: nothing to release.
            return Collections.emptyList();
        }

        if (row != null) {
            place.add(row);
        }

        place.mIsClosed = true;
        return release();
    }

    public boolean isComplete() {
        // True once every place is closed and drained.
        return mCurrent == mPlaces.size();
    }

    private List<MediaGroup> release() {
        List<MediaGroup> rows = new ArrayList<>();

        while (mCurrent < mPlaces.size()) {
            Place place = mPlaces.get(mCurrent);
            // addAll copies the tail before mReleased moves, so each row is returned exactly once.
            rows.addAll(place.mRows.subList(place.mReleased, place.mRows.size()));
            place.mReleased = place.mRows.size();

            // An open place may still gain rows, so later places wait here even when they are
            // already filled.
            if (!place.mIsClosed) {
                break;
            }

            mCurrent++;
        }

        return rows;
    }
}
