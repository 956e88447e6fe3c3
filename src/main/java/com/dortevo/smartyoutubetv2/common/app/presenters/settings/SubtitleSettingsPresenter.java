package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.prefs.CaptionStylesData;
import com.dortevo.smartyoutubetv2.common.prefs.SentenceSubtitlesData;

/**
 * How the player shows captions: a sentence at a time (SentenceSubtitlesData), and with their own colors and
 * placement (CaptionStylesData).
 */
public class SubtitleSettingsPresenter extends BasePresenter<Void> {
    private SubtitleSettingsPresenter(Context context) {
        super(context);
    }

    public static SubtitleSettingsPresenter instance(Context context) {
        return new SubtitleSettingsPresenter(context);
    }

    public void show() {
        SentenceSubtitlesData sentences = SentenceSubtitlesData.instance(getContext());
        CaptionStylesData styles = CaptionStylesData.instance(getContext());
        AppDialogPresenter dialog = AppDialogPresenter.instance(getContext());
        dialog.appendSingleSwitch(UiOptionItem.from(getContext().getString(R.string.subtitle_sentences),
                option -> sentences.setEnabled(option.isSelected()), sentences.isEnabled()));
        dialog.appendSingleSwitch(UiOptionItem.from(getContext().getString(R.string.caption_styles),
                option -> styles.setEnabled(option.isSelected()), styles.isApplied()));
        dialog.showDialog(getContext().getString(R.string.subtitle_settings));
    }
}
