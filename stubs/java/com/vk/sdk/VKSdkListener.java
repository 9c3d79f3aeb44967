package com.vk.sdk;

import com.vk.sdk.api.VKError;

/**
 * Stand-in for the VK Android SDK 1.x session listener. The session stand-in only ever reports a
 * new token (onReceiveNewToken) after authorize.
 */
public abstract class VKSdkListener {

    public abstract void onCaptchaError(VKError captchaError);

    public abstract void onTokenExpired(VKAccessToken expiredToken);

    public abstract void onAccessDenied(VKError authorizationError);

    public abstract void onReceiveNewToken(VKAccessToken newToken);

    public abstract void onAcceptUserToken(VKAccessToken token);

    public abstract void onRenewAccessToken(VKAccessToken token);
}
