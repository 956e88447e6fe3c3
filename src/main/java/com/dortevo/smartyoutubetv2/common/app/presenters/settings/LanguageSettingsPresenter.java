/*
 * The language dialog: the interface language (and the service's content language, which follows
 * it). Open screens are recreated in the new language when they come back.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.content.Context;

import com.dortevo.googlecommon.common.locale.LocaleManager;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageSettingsPresenter extends BasePresenter<Void> {
    private static final String[] LANGUAGES = {"en", "de", "es", "fr", "it", "pt", "ru", "uk", "ja", "ko"};
    private static LanguageSettingsPresenter sInstance;

    private LanguageSettingsPresenter(Context context) {
        super(context);
    }

    public static LanguageSettingsPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new LanguageSettingsPresenter(context);
        }

        sInstance.setContext(context);

        return sInstance;
    }

    public void show() {
        Context context = getContext();
        LocaleManager localeManager = LocaleManager.instance();
        List<OptionItem> options = new ArrayList<>();

        for (String language : LANGUAGES) {
            Locale locale = new Locale(language);
            options.add(UiOptionItem.from(locale.getDisplayLanguage(locale), option -> {
                localeManager.setLanguage(language);
                Locale.setDefault(new Locale(language, Locale.getDefault().getCountry()));
            }, language.equals(localeManager.getLanguage())));
        }

        AppDialogPresenter dialog = AppDialogPresenter.instance(context);
        dialog.appendRadioCategory(context.getString(R.string.settings_language), options);
        dialog.showDialog(context.getString(R.string.settings_language));
    }
}
