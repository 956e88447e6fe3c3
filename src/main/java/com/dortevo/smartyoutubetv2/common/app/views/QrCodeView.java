package com.dortevo.smartyoutubetv2.common.app.views;

public interface QrCodeView {
    /**
     * Shows the link as a QR code with the link under it, for the phone to open.
     */
    void showCode(String url);
}
