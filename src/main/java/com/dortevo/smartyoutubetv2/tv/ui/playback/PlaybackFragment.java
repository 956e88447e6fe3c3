package com.dortevo.smartyoutubetv2.tv.ui.playback;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.leanback.app.VideoSupportFragment;
import androidx.leanback.app.VideoSupportFragmentGlueHost;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridView;

import com.bumptech.glide.Glide;
import com.dortevo.mediaserviceinterfaces.data.EndScreenItem;
import com.dortevo.mediaserviceinterfaces.data.InfoCardItem;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.menu.VideoMenuPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.common.diagnostics.VideoStart;
import com.dortevo.smartyoutubetv2.common.exoplayer.ExoPlayerController;
import com.dortevo.smartyoutubetv2.common.exoplayer.other.CensoredWords;
import com.dortevo.smartyoutubetv2.common.exoplayer.other.StyledCaptions;
import com.dortevo.smartyoutubetv2.common.prefs.CaptionStylesData;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.presenter.CardHold;
import com.dortevo.smartyoutubetv2.tv.presenter.base.LongClickPresenter;
import com.dortevo.smartyoutubetv2.tv.ui.playback.other.ExoPlayerAdapter;
import com.dortevo.smartyoutubetv2.tv.ui.playback.other.VideoPlayerGlue;
import com.dortevo.smartyoutubetv2.tv.ui.playback.other.SuggestionCardPresenter;
import com.dortevo.smartyoutubetv2.tv.ui.widgets.endscreen.EndScreenView;
import com.dortevo.smartyoutubetv2.tv.ui.widgets.infocard.InfoCardView;
import com.dortevo.smartyoutubetv2.tv.ui.widgets.startgraph.StartGraphView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The player (classic look): the video surface, leanback's controls and the suggestions under them (the other
 * videos of the video's group), the end-screen and info-card overlays and the start graph. Implements
 * PlaybackView for PlaybackPresenter; the engine is the player controller of common.exoplayer.
 */
public class PlaybackFragment extends VideoSupportFragment implements PlaybackView, VideoPlayerGlue.OnActionClickedListener {
    private PlaybackPresenter mPresenter;
    private ExoPlayerController mPlayerController;
    private ExoPlayerAdapter mPlayerAdapter;
    private VideoPlayerGlue mGlue;
    private ArrayObjectAdapter mRowsAdapter;
    private ListRow mSuggestions;
    private final List<ListRow> mDescriptionRows = new ArrayList<>();
    private final CardHold mCardHold = new CardHold();
    private FrameLayout mSurfaceRoot;
    private EndScreenView mEndScreen;
    private InfoCardView mInfoCard;
    private StartGraphView mStartGraph;
    private Video mVideo;
    private boolean mIsFirstFrameRendered;
    private final Player.Listener mFirstFrame = new Player.Listener() {
        @Override
        public void onRenderedFirstFrame() {
            if (!mIsFirstFrameRendered) {
                mIsFirstFrameRendered = true;
                PlaybackFragment.this.onRenderedFirstFrame();
            }
        }

        @Override
        public void onCues(CueGroup cueGroup) {
            showCues(cueGroup.cues);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = PlaybackPresenter.instance(requireContext());
        mPlayerController = new ExoPlayerController(requireContext(), mPresenter);
        mPlayerAdapter = new ExoPlayerAdapter(this::onNextClicked, this::onPreviousClicked);
        mGlue = onCreatePlayerGlue(requireContext(), mPlayerAdapter, this);
        mGlue.setHost(new VideoSupportFragmentGlueHost(this));
        setBackgroundType(BG_LIGHT);
        initRows();
    }

    private void initRows() {
        ListRowPresenter rowPresenter = new RowPresenterHook();
        onRowPresenterCreated(rowPresenter);
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof Video) {
                mPresenter.onSuggestionItemClicked((Video) item);
            }
        });
        ClassPresenterSelector selector = new ClassPresenterSelector();
        selector.addClassPresenter(ListRow.class, rowPresenter);
        // the controls row goes first: leanback puts the glue's row at index 0 of this adapter
        mRowsAdapter = new ArrayObjectAdapter(selector);
        setAdapter(mRowsAdapter);
    }

    /** Lets subclasses style each row view holder as it is created. */
    private final class RowPresenterHook extends ListRowPresenter {
        RowPresenterHook() {
            super(getRowFocusZoomFactor(), isRowFocusDimmerEnabled());
        }

        @Override
        protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
            RowPresenter.ViewHolder vh = super.createRowViewHolder(parent);
            onRowViewHolderCreated(vh);
            return vh;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        // the surface gets a frame of its own, so its gravity and size can change (shorts, zoom)
        SurfaceView surface = getSurfaceView();
        int index = root.indexOfChild(surface);
        root.removeView(surface);
        mSurfaceRoot = new FrameLayout(requireContext());
        mSurfaceRoot.setId(R.id.surface_root);
        mSurfaceRoot.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(mSurfaceRoot, Math.max(index, 0), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View controls = view.findViewById(R.id.playback_controls_dock);
        if (controls != null && getControlsBackgroundResId() != 0) {
            controls.setBackgroundResource(getControlsBackgroundResId());
        }
        mPresenter.setView(this);
        mPresenter.onViewInitialized();
    }

    @Override
    public void onStart() {
        super.onStart();
        findOverlays();
        mPlayerAdapter.setPlayer(mPlayerController.initPlayer());
        // the engine draws once the surface exists (the host creates it)
        setSurfaceHolderCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mPlayerController.getPlayer() != null) {
                    mPlayerController.getPlayer().setVideoSurfaceHolder(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mPlayerController.getPlayer() != null) {
                    mPlayerController.getPlayer().clearVideoSurfaceHolder(holder);
                }
            }
        });
        mPlayerController.getPlayer().removeListener(mFirstFrame);
        mPlayerController.getPlayer().addListener(mFirstFrame);
    }

    /** The overlays follow the fragment in the screen's layout: they exist once the screen's content is set. */
    private void findOverlays() {
        if (mEndScreen != null || getActivity() == null) {
            return;
        }
        mEndScreen = requireActivity().findViewById(R.id.end_screen);
        mInfoCard = requireActivity().findViewById(R.id.info_card);
        mStartGraph = requireActivity().findViewById(R.id.start_graph);
        if (mEndScreen != null) {
            mEndScreen.setFrameView(mSurfaceRoot);
            mEndScreen.setListener(item -> mPresenter.onEndScreenItemClicked(item));
        }
        if (mInfoCard != null) {
            mInfoCard.setFrameView(mSurfaceRoot);
            mInfoCard.setListener(item -> mPresenter.onInfoCardClicked(item));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.onViewResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.onViewPaused();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!mPresenter.isRunningInBackground()) {
            mPlayerAdapter.setPlayer(null);
            mPlayerController.release();
        }
    }

    @Override
    public void onDestroy() {
        mPlayerAdapter.setPlayer(null);
        mPlayerController.release();
        mPresenter.onViewDestroyed();
        super.onDestroy();
    }

    /**
     * Captions: with the caption styles on (CaptionStylesData), cues placed in the upper half go to the top line and
     * keep their own colors; with them off, every cue goes to the bottom line as plain text.
     */
    private void showCues(List<Cue> cues) {
        boolean isStyled = CaptionStylesData.instance(requireContext()).isEnabled(StyledCaptions.isTrackStyled());
        SpannableStringBuilder top = new SpannableStringBuilder();
        SpannableStringBuilder bottom = new SpannableStringBuilder();
        for (Cue cue : cues) {
            boolean isTop = isStyled && cue.line != Cue.DIMEN_UNSET && (cue.lineType == Cue.LINE_TYPE_NUMBER ? cue.line >= 0 : cue.line < 0.5f);
            SpannableStringBuilder into = isTop ? top : bottom;
            into.append(into.length() > 0 ? "\n" : "").append(isStyled ? cue.text : String.valueOf(cue.text));
        }
        setCaption(R.id.captions_top, top);
        setCaption(R.id.captions, bottom);
    }

    private void setCaption(int id, CharSequence text) {
        TextView view = getActivity() != null ? getActivity().findViewById(id) : null;
        if (view != null) {
            view.setText(text);
            view.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    protected VideoPlayerGlue onCreatePlayerGlue(Context context, PlayerAdapter playerAdapter, VideoPlayerGlue.OnActionClickedListener listener) {
        return new VideoPlayerGlue(context, playerAdapter, listener);
    }

    protected LongClickPresenter onCreateCardPresenter(CardHold cardHold) {
        return new SuggestionCardPresenter();
    }

    protected LongClickPresenter onCreateShortsPresenter(CardHold cardHold) {
        return onCreateCardPresenter(cardHold);
    }

    protected LongClickPresenter onCreateChaptersPresenter(CardHold cardHold) {
        return onCreateCardPresenter(cardHold);
    }

    protected void onRowPresenterCreated(ListRowPresenter rowPresenter) {
    }

    protected void onRowViewHolderCreated(RowPresenter.ViewHolder vh) {
    }

    protected int getControlsBackgroundResId() {
        return R.drawable.player_scrim_controls;
    }

    protected int getSuggestionsBackgroundResId() {
        return R.drawable.player_scrim_suggestions;
    }

    protected int getRowFocusZoomFactor() {
        return FocusHighlight.ZOOM_FACTOR_SMALL;
    }

    protected boolean isRowFocusDimmerEnabled() {
        return true;
    }

    protected void setVerticalGridViewLayout(VerticalGridView listview) {
    }

    protected void onRenderedFirstFrame() {
    }

    /** DPAD_UP goes to the next chapter instead of opening the controls (no chapters here). */
    protected boolean isDpadUpNextChapter() {
        return false;
    }

    // PlaybackView

    @Override
    public void setVideo(Video video) {
        mVideo = video;
        mIsFirstFrameRendered = false;
        mGlue.setVideo(video);
        updateSuggestions(video);
    }

    private void updateSuggestions(Video video) {
        if (mSuggestions != null) {
            mRowsAdapter.remove(mSuggestions);
            mSuggestions = null;
        }
        if (video.getGroup() == null || video.getGroup().getVideos() == null || video.getGroup().getVideos().isEmpty()) {
            return;
        }
        boolean isShorts = video.isShorts || video.belongsToShortsGroup();
        LongClickPresenter cards = isShorts ? onCreateShortsPresenter(mCardHold) : onCreateCardPresenter(mCardHold);
        cards.setOnItemViewLongPressedListener((vh, item) -> VideoMenuPresenter.instance(requireContext()).showMenu((Video) item));
        ArrayObjectAdapter videos = new ArrayObjectAdapter(cards);
        videos.addAll(0, video.getGroup().getVideos());
        mSuggestions = new ListRow(new HeaderItem(getString(R.string.suggestions)), videos);
        mRowsAdapter.add(mSuggestions);
    }

    @Override
    public void setDescriptionRows(List<Video> chapters, List<Video> videos) {
        for (ListRow row : mDescriptionRows) {
            mRowsAdapter.remove(row);
        }
        mDescriptionRows.clear();
        addDescriptionRow(R.string.player_chapters, onCreateChaptersPresenter(mCardHold), chapters);
        addDescriptionRow(R.string.player_description_videos, onCreateCardPresenter(mCardHold), videos);
    }

    private void addDescriptionRow(int titleId, LongClickPresenter cards, List<Video> items) {
        if (!items.isEmpty()) {
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(cards);
            adapter.addAll(0, items);
            ListRow row = new ListRow(new HeaderItem(getString(titleId)), adapter);
            mDescriptionRows.add(row);
            mRowsAdapter.add(row);
        }
    }

    @Override
    public void openFormatInfo(MediaItemFormatInfo formatInfo) {
        mPlayerController.openFormatInfo(formatInfo);
        mPlayerAdapter.setPlayer(mPlayerController.getPlayer());
    }

    /** The engine, null while released. */
    com.google.android.exoplayer2.ExoPlayer getPlayer() {
        return mPlayerController.getPlayer();
    }

    @Override
    public boolean isEngineInitialized() {
        return mPlayerController.isEngineInitialized();
    }

    @Override
    public long getPositionMs() {
        return mPlayerController.getPositionMs();
    }

    @Override
    public void setPositionMs(long positionMs) {
        mPlayerController.setPositionMs(positionMs);
    }

    @Override
    public long getDurationMs() {
        return mPlayerController.getDurationMs();
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayerController.getPlayWhenReady();
    }

    @Override
    public void setPlayWhenReady(boolean play) {
        mPlayerController.setPlayWhenReady(play);
    }

    @Override
    public void setMuteRanges(List<CensoredWords.Range> ranges) {
        mPlayerController.setMuteRanges(ranges);
    }

    @Override
    public void setEndScreen(List<EndScreenItem> items) {
        if (mEndScreen != null) {
            mEndScreen.setItems(items);
        }
    }

    @Override
    public void setInfoCard(InfoCardItem item) {
        if (mInfoCard != null) {
            mInfoCard.setItem(item);
        }
    }

    @Override
    public boolean isInfoCardShown() {
        return mInfoCard != null && mInfoCard.hasCard();
    }

    @Override
    public void showStartGraph(VideoStart start) {
        if (mStartGraph != null) {
            mStartGraph.setStart(start);
        }
    }

    @Override
    public boolean isInPIPMode() {
        return getActivity() != null && getActivity().isInPictureInPictureMode();
    }

    @Override
    public boolean isEmbed() {
        return false;
    }

    @Override
    public int getButtonState(int buttonId) {
        return mGlue.getActionState(buttonId);
    }

    @Override
    public void setButtonState(int buttonId, int buttonState) {
        mGlue.setActionState(buttonId, buttonState);
    }

    @Override
    public void showError(String message) {
        if (message != null) {
            MessageHelpers.showMessage(requireContext(), message);
        }
    }

    @Override
    public void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public void setChannelIcon(String iconUrl) {
        View image = getView() != null ? getView().findViewById(R.id.image) : null;
        if (image instanceof android.widget.ImageView && iconUrl != null) {
            Glide.with(this).load(iconUrl).into((android.widget.ImageView) image);
        }
    }

    public void setVideoGravity(int gravity) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSurfaceRoot.getLayoutParams();
        lp.gravity = gravity;
        mSurfaceRoot.setLayoutParams(lp);
    }

    // the glue's buttons

    @Override
    public void onNextClicked() {
        mPresenter.onNextClicked();
    }

    @Override
    public void onPreviousClicked() {
        mPresenter.onPreviousClicked();
    }

    @Override
    public void onActionClicked(int actionId, int state) {
        mPresenter.onButtonClicked(actionId, state);
    }

    /** The overlay cards take the keys while they have focus; an arrow key enters them while the controls are hidden. */
    boolean dispatchCardKey(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return (mEndScreen != null && mEndScreen.isActive()) || (mInfoCard != null && mInfoCard.isActive());
        }
        if (mEndScreen != null && mEndScreen.isActive()) {
            return mEndScreen.onActiveKeyDown(event);
        }
        if (mInfoCard != null && mInfoCard.isActive()) {
            return mInfoCard.onActiveKeyDown(event);
        }
        if (isControlsOverlayVisible()) {
            return false;
        }
        int key = event.getKeyCode();
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT && mInfoCard != null && mInfoCard.hasCard()) {
            return mInfoCard.enter();
        }
        if ((key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_DPAD_LEFT)
                && mEndScreen != null && mEndScreen.hasCards()) {
            return mEndScreen.enter();
        }
        return false;
    }
}
