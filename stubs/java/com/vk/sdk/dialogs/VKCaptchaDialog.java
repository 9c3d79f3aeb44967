package com.vk.sdk.dialogs;

import android.app.AlertDialog;

import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

/**
 * Stand-in for the VK Android SDK 1.x captcha dialog. The stand-in session never asks for a
 * captcha; if shown, the dialog names the error over the top activity.
 */
public class VKCaptchaDialog {
    private final VKError mCaptchaError;

    public VKCaptchaDialog(VKError captchaError) {
        mCaptchaError = captchaError;
    }

    public void show() {
        new AlertDialog.Builder(VKUIHelper.getTopActivity())
                .setMessage(mCaptchaError.toString())
                .show();
    }
}
