package com.dortevo.smartyoutubetv2.common.app.models.playback.ui;

public interface OptionCallback {
    void onSelect(OptionItem option);
}
