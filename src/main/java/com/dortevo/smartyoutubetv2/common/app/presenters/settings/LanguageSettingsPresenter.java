/*
 * The language dialog: the interface language, which the service's content language follows
 * (LocaleManager). It is stored per account; open screens are recreated in it when they come back.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.prefs.AppPrefs;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageSettingsPresenter extends BasePresenter<Void> {
    /** The synced slot of the chosen language. */
    private static final String LOCALE_DATA = "locale_data";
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

    /** Makes the stored language the program's (at start and when it's picked). */
    public static void applyLanguage(Context context) {
        String language = AppPrefs.instance(context).getProfileData(LOCALE_DATA);

        if (language != null && !language.isEmpty() && !"null".equals(language)) {
            Locale.setDefault(new Locale(language, Locale.getDefault().getCountry()));
        }
    }

    public void show() {
        Context context = getContext();
        String current = Locale.getDefault().getLanguage();
        List<OptionItem> options = new ArrayList<>();

        for (String language : LANGUAGES) {
            Locale locale = new Locale(language);
            options.add(UiOptionItem.from(locale.getDisplayLanguage(locale), option -> {
                AppPrefs.instance(getContext()).setProfileData(LOCALE_DATA, language);
                applyLanguage(getContext());
            }, language.equals(current)));
        }

        AppDialogPresenter dialog = AppDialogPresenter.instance(context);
        dialog.appendRadioCategory(context.getString(R.string.settings_language), options);
        dialog.showDialog(context.getString(R.string.settings_language));
    }
}
