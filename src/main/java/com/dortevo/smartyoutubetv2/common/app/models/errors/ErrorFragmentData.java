/*
 * What an error or empty page shows: a message and, if it has one, an action button.
 */
package com.dortevo.smartyoutubetv2.common.app.models.errors;

public interface ErrorFragmentData {
    CharSequence getMessage();
    /** Null when the page has no action of its own. */
    String getActionText();
    void onAction();
}
