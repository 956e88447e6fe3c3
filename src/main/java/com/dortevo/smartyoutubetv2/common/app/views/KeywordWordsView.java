package com.dortevo.smartyoutubetv2.common.app.views;

/**
 * The keyword filter's words screen; it reads and saves the words itself, so it needs no calls.
 */
public interface KeywordWordsView {
}
