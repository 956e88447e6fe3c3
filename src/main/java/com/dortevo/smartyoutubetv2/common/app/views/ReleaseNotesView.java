package com.dortevo.smartyoutubetv2.common.app.views;

import com.dortevo.smartyoutubetv2.common.misc.GitHubReleases;

public interface ReleaseNotesView {
    void show(GitHubReleases.Release release);
}
