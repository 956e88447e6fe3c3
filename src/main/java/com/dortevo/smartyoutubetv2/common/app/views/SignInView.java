package com.dortevo.smartyoutubetv2.common.app.views;

/** The sign-in screen: shows the code to enter at the url. */
public interface SignInView {
    void showCode(String code, String url);
    void showCode(String code, String url, String fullSignInUrl);
    void close();
}
