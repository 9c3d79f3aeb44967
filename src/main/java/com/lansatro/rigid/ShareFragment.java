/*
 * A dialog that lets the user export the current cartoon as a video file or share it online.
 * Saving to the SD card asks for a file name and hands an export intent to the host activity. The
 * YouTube, Facebook and VK buttons all run the same YouTube authorisation first: a Google account
 * token is obtained either through Play Services or through an in-app browser OAuth flow, a
 * background task checks that the account has a linked channel, and an upload dialog collects
 * title and description. The chosen destination, kept in mTargetDestination, is set before that
 * flow starts and is read at its end. The collected data then travels in mShareData to the export
 * service. Activity results from the Play Services, account chooser, VK and Facebook screens
 * re-enter this flow through onActivityResult.
 */
package com.lansatro.rigid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.DataStoreCredentialRefreshListener;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelStatus;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.dialogs.VKCaptchaDialog;
import com.lansatro.director.R;
import com.lansatro.rigid.export.FramesGeneratorService;
import com.lansatro.rigid.share.fb.FacebookLoginFragment;
import com.lansatro.rigid.share.yt.YtShareService;
import com.lansatro.rigid.util.Analytics;
import com.lansatro.rigid.util.FileUtils;
import com.lansatro.rigid.widget.util.DisablePositiveWhenEmpty;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Handles clicks for all of its own buttons, and must be hosted by an EditActivity because
 * onViewCreated casts the activity to that type.
 */
public class ShareFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Values of mTargetDestination; processVideo copies the current one into the share bundle sent
     * to the export service.
     */
    public static final String SDCARD = "sdcard";
    public static final String YOUTUBE = "youtube";
    public static final String FACEBOOK = "facebook";
    public static final String VKONTAKTE = "vkontakte";
    /**
     * Opened from the no-channel alert when no account name is known.
     */
    public static final Uri CREATE_CHANNEL_URI =
            Uri.parse("http://m.youtube.com/create_channel");
    /**
     * Opened from the no-channel alert when the account name is known; the name is appended to the
     * end of this string as-is.
     */
    public static final String CREATE_CHANNEL_TARGETED_URI =
            "https://accounts.google.com/Logout?continue=https%3A%2F%2Faccounts.google.com%2FServiceLoginAuth%3Fcontinue%3Dhttp%253A%252F%252Fm.youtube.com%252Fcreate_channel%26Email%3D";


    /**
     * Intent extra key under which mShareData is attached to the export intent.
     */
    public static final String EXTRA_SHARE_DATA = "share_data";
    /** User id under which the embedded browser flow stores its credential. */
    public static final String USER_ID = "fake";

    /**
     * Request codes routed by onActivityResult: GMS_REQUEST comes from the Play Services error
     * dialog, AUTH_REQUEST from recoverable auth intents, and ACCOUNT_REQUEST from the account
     * chooser.
     */
    public static final int GMS_REQUEST = 993;
    public static final int AUTH_REQUEST = 994;
    public static final int ACCOUNT_REQUEST = 995;

    private static final String TAG = "ShareFragment";

    /**
     * Each share button overwrites this before starting its flow, and GpsAuthTask and processVideo
     * read it later, so it must be set before processYoutube runs.
     */
    private String mTargetDestination = SDCARD;
    /**
     * Assigned in onViewCreated; click handlers and processVideo depend on it.
     */
    private EditActivity mHost;
    private FacebookLoginFragment mFb;
    private View mRoot;

    private Button mSave;
    private Button mClose;
    private Button mPreview;
    private Button mYt;
    private Button mVk;
    private Button mShare;
    private Button mHelp;
    /**
     * Accumulates token, title, description and destination across several dialogs, and is then
     * passed whole to the export service. The same bundle is reused for the fragment's lifetime,
     * so keys from an earlier share stay until they are overwritten.
     */
    private Bundle mShareData = new Bundle();
    /**
     * Counts how often the long-video tip was shown; with MAX_TIPS at 3, the tip appears on the
     * first three exports only.
     */
    private static final String SHARE_PREFS = "com.lansatro.rigid.share";
    private static final String PREF_TIPS_SHOWN = "tips_shown";
    private static final int MAX_TIPS = 3;

    /**
     * The stored Google account name lets later shares skip the account chooser; ACCOUNT_STORE_DIR
     * holds the browser-flow credential files.
     */
    private static final String PREF_ACCOUNT_NAME = "account_name";
    private static final String ACCOUNT_STORE_DIR = "google_accounts";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept in a field across onCreateView calls, so any earlier root is
        // detached from its old parent before a new one is inflated.
        if (mRoot != null) {
            final ViewGroup parent = (ViewGroup) mRoot.getParent();
            if (parent != null) {
                parent.removeView(mRoot);
            }
        }
        // If inflation fails, the error is only logged, and the method returns whatever mRoot
        // already held, which may be null.
        try {
            mRoot = inflater.inflate(R.layout.post_shoot_dialog, null);
        } catch (InflateException e) {
            Log.e(TAG, "Failed to inflate fragment's root.", e);
        }
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are looked up on mRoot, which is the same object as the view argument when
        // onCreateView succeeded.
        mHelp = (Button) mRoot.findViewById(R.id.help);
        mSave = (Button) mRoot.findViewById(R.id.post_prod_save);
        mShare =  (Button) mRoot.findViewById(R.id.post_prod_video);
        mVk = (Button) mRoot.findViewById(R.id.post_prod_vk);
        mClose = (Button) mRoot.findViewById(R.id.post_prod_close);
        mYt = (Button) mRoot.findViewById(R.id.post_prod_yt);
        mPreview =  (Button) mRoot.findViewById(R.id.preview_button);

        mSave.setOnClickListener(this);
        mShare.setOnClickListener(this);
        mClose.setOnClickListener(this);
        mHelp.setOnClickListener(this);
        mPreview.setOnClickListener(this);
        mVk.setOnClickListener(this);
        mYt.setOnClickListener(this);

        // The Facebook login fragment is declared in the layout and found by id. Once it reports
        // success, Facebook sharing goes through the same YouTube authorisation and upload dialog,
        // with FACEBOOK as the destination.
        mFb = (FacebookLoginFragment) getFragmentManager().
                findFragmentById(R.id.post_prod_fb);
        mFb.setHostFragment(this);
        mFb.setOnReadyToPostCallback(new FacebookLoginFragment.OnLoggedInCallback() {
            @Override
            public void onSuccess() {
                mTargetDestination = FACEBOOK;
                processYoutube();
                Analytics.event("share", "fb", "");

            }
        });

        mHost = (EditActivity) getActivity();
        getDialog().setTitle(R.string.is_cartoon_ready);
    }

    @Override
    public void onClick(View view) {
        // Stays null for close, help and preview, so those clicks skip the generic share_frag
        // event at the end; help logs its own event.
        String action = null;
        switch(view.getId()) {
            case R.id.post_prod_close:
                mHost.hideFragment();
                dismiss();
                break;
            case R.id.post_prod_save:
                mHost.save();
                action = "save";
                break;
            case R.id.post_prod_video:
                // Choosing the SD card resets the destination, so a previous online choice is not
                // carried into this export.
                mTargetDestination = SDCARD;
                final View dialogView = LayoutInflater.from(getActivity()).
                        inflate(R.layout.filename_dialog,
                                null, false);

                final EditText filenameEdit = (EditText) dialogView.findViewById(R.id.export_filename);
                // Keeps only the characters FileUtils.fileNameChar accepts and returns them as the
                // replacement text. If every inserted character is rejected, the empty result
                // drops the whole insertion.
                InputFilter filter = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = start; i < end; i++) {
                            char c = source.charAt(i);
                            if (FileUtils.fileNameChar(c)) {
                                sb.append(c);
                            }
                        }

                        return sb.toString();
                    }
                };

                filenameEdit.setFilters(new InputFilter[]{filter});

                // The text listener is attached only after show() and before setText, so the
                // pre-filled name below already passes through it.
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).
                        setView(dialogView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                processVideo(filenameEdit.getText().toString());
                            }
                        }).
                        show();

                filenameEdit.addTextChangedListener(new DisablePositiveWhenEmpty(dialog));
                // Pre-fills the file name with the scene name, or with an empty string when the
                // scene has none.
                String sceneName = mHost.sceneView.scene.name;

                if (sceneName != null) {
                    filenameEdit.setText(sceneName);
                } else {
                    filenameEdit.setText("");

                }

                action = "video";
                break;
            case R.id.help:
                Intent i = new Intent(getActivity(), VideoPlayerActivity.class);
                i.putExtra("tutorial", true);
                startActivity(i);
                Analytics.event("ui", "share_frag", "help");
                break;
            case R.id.post_prod_yt:
                // YouTube and VK both start with the YouTube authorisation; VK upload is reached
                // only from the upload dialog's OK button in GpsAuthTask.
                mTargetDestination = YOUTUBE;
                if (checkGMSAvailable()) {
                    processYoutube();
                }
                action = "yt";
                break;
            case R.id.post_prod_vk:
                mTargetDestination = VKONTAKTE;
                if (checkGMSAvailable()) {
                    processYoutube();
                }
                action = "vk";
                break;
            case R.id.preview_button:
                Analytics.event("content", "preview", "");
                // The preview activity receives its scene through RigidApp rather than through the
                // intent.
                RigidApp.putScene(mHost.mScene.thriftyClone());
                startActivity(new Intent(getActivity(), PreviewActivity.class));
                dismiss();
            default:
                break;
        }

        if (action != null) {
            Analytics.event("ui", "share_frag", action);
        }
    }

    /**
     * Starts the export through the host. A null filename, as used by every online share, leaves
     * out the output-path extra. For example, "scene1" becomes scene1.mp4 inside the public Movies
     * directory.
     */
    private void processVideo(String filename) {
        final Intent nextActionIntent = new Intent(getActivity(), FramesGeneratorService.class);
        nextActionIntent.setAction("com.lansatro.rigid.converting");
        if (filename != null) {
            final File videoFolder = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES).getAbsoluteFile();
            nextActionIntent.putExtra("com.lansatro.rigid.export.out",
                    new File(videoFolder, filename + ".mp4").getAbsolutePath());
        }

        // The destination is written on every call, so the export service always sees the current
        // choice, even if mShareData held an older one.
        mShareData.putString("com.lansatro.rigid.share.yt.destination", mTargetDestination);
        nextActionIntent.putExtra(EXTRA_SHARE_DATA, mShareData);
        // A random UUID gives each export its own temporary zip under RigidApp.VIDEO_UTIL, so two
        // exports never share a file.
        String tmpPath = RigidApp.VIDEO_UTIL + File.separator + UUID.randomUUID() + ".zip";
        mHost.saveAndCall(nextActionIntent, tmpPath);
        Log.d(TAG, "Target destination: " + mTargetDestination);
        showHintsAndAds();
    }

    /**
     * Starts the VK session before exporting. If a stored session wakes up, processVideo runs at
     * once; otherwise authorisation opens and the new-token or renew callbacks start the export.
     * The result of that VK screen returns through onActivityResult.
     */
    private void processVk() {
        final String[] scope = new String[]{"friends", "wall", "photos", "nohttps"};

        VKUIHelper.onCreate(getActivity());
        VKSdk.initialize(new VKSdkListener() {
            @Override
            public void onCaptchaError(VKError captchaError) {
                new VKCaptchaDialog(captchaError).show();
            }

            @Override
            public void onTokenExpired(VKAccessToken expiredToken) {
                // An expired token triggers authorisation again with the same scope.
                VKSdk.authorize(scope);
            }

            @Override
            public void onAccessDenied(VKError authorizationError) {
                new AlertDialog.Builder(VKUIHelper.getTopActivity())
                        .setMessage(authorizationError.toString())
                        .show();
            }

            @Override
            public void onReceiveNewToken(VKAccessToken newToken) {
                Log.d(TAG, "onReceiveNewToken");
                processVideo(null);
            }

            @Override
            public void onAcceptUserToken(VKAccessToken token) {
            }

            @Override
            public void onRenewAccessToken(VKAccessToken token) {
                Log.d(TAG, "onRenewAccessToken");
                processVideo(null);            }

        }, "YOUR_VK_APP_ID");
        if (VKSdk.wakeUpSession()) {
            processVideo(null);
        } else {
            VKSdk.authorize(scope, true, false, this);
        }

    }

    /**
     * Shows the long-video tip on the first MAX_TIPS exports, otherwise goes straight to the
     * host's interstitial. For example, a stored count of 2 is raised to 3 and the tip shows; on
     * the next export 3 is not below 3, so the tip is skipped. After the tip, the interstitial is
     * requested only from its OK button.
     */
    private void showHintsAndAds() {
        final SharedPreferences pref =
                getActivity().getSharedPreferences(SHARE_PREFS, Context.MODE_PRIVATE);
        int tipsShown = pref.getInt(PREF_TIPS_SHOWN, 0);
        if (tipsShown < MAX_TIPS) {
            // show tip
            pref.edit().putInt(PREF_TIPS_SHOWN, tipsShown + 1).commit();

            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(R.string.video_can_be_long_title);
            b.setMessage(R.string.video_can_be_long);
            ImageView im = new ImageView(getActivity());
            im.setImageResource(R.drawable.notif_example);
            im.setPadding(0,0,0,15);
            b.setView(im);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    mHost.maybeShowInterstitial();
                }
            });
            b.create().show();
        } else {
            mHost.maybeShowInterstitial();
        }
    }

    /**
     * Returns a name only when exactly one Google account exists; zero or several accounts yield
     * null.
     */
    private String getSingleAccountName() {
        final Account[] allAccounts = AccountManager.get(getActivity()).getAccountsByType("com.google");
        return (allAccounts.length == 1) ? allAccounts[0].name : null;
    }

    /**
     * Gets a YouTube token by one of two routes: the in-app browser flow when RigidApp.AMAZON is
     * set, or a Play Services credential otherwise. Both routes end in a GpsAuthTask.
     */
    private void processYoutube() {

        if (RigidApp.AMAZON) {

            try {
                embeddedBrowserAuth();
            } catch (IOException e) {
                Log.e(TAG, "Exception when performing browser-based authentication.", e);
                new AlertDialog.Builder(getActivity()).
                        setTitle(R.string.yt_browser_auth_prepare_failure_title).
                        setMessage(R.string.yt_browser_auth_prepare_failure).
                        create().
                        show();
            }
        } else {
            // Requests both the upload scope and the read-only scope; GpsAuthTask needs read
            // access to list the account's channels.
            final GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(
                            getActivity(), Arrays.asList("https://www.googleapis.com/auth/youtube.upload",
                            "https://www.googleapis.com/auth/youtube.readonly"));
            final SharedPreferences pref =
                    getActivity().getSharedPreferences(SHARE_PREFS, Context.MODE_PRIVATE);
            // Account lookup order is: the saved name, then the only account on the device, then
            // the chooser. The chooser's result is saved in onActivityResult and this method runs
            // again.
            String accountName = pref.getString(PREF_ACCOUNT_NAME, null);
            if (accountName == null) {
                // Even if there's nothing in preferences, there may be a single account anyway.
                accountName = getSingleAccountName();
            }

            if (accountName == null) {
                startActivityForResult(credential.newChooseAccountIntent(), ACCOUNT_REQUEST);
            } else {
                credential.setSelectedAccountName(accountName);
                // Passing the credential's GoogleAccountManager lets the task invalidate a
                // rejected token so that a retry fetches a fresh one.
                new GpsAuthTask(accountName, credential.getGoogleAccountManager(), getActivity()) {
                    @Override
                    protected String fetchToken() throws Exception {
                        return credential.getToken();
                    }
                }.execute();

            }

        }
    }

    /**
     * When RigidApp.AMAZON is set, only an unsupported-share message appears. Otherwise the Play
     * Services dialog is used with GMS_REQUEST, so a successful resolution reruns processYoutube.
     */
    private void showGMSAvailabilityError(int connectionStatusCode) {

        if (RigidApp.AMAZON) {
            new AlertDialog.Builder(getActivity()).
                    setTitle(R.string.upload_error).setMessage(R.string.share_unsupported).show();
        } else {
            Dialog dlg = GooglePlayServicesUtil.
                    getErrorDialog(connectionStatusCode, getActivity(), GMS_REQUEST);

            dlg.show();
        }
    }

    /**
     * Returns true whenever RigidApp.AMAZON is set, regardless of the availability result.
     */
    private boolean checkGMSAvailable() {
        final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (RigidApp.AMAZON || result == ConnectionResult.SUCCESS) {
            return true;
        } else {
            showGMSAvailabilityError(result);
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a Play Services fix or a granted permission, the whole YouTube flow restarts from
        // account lookup.
        switch (requestCode) {
            case GMS_REQUEST:
            case AUTH_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    processYoutube();
                }
                break;
            case ACCOUNT_REQUEST: {
                // The chosen account is saved before retrying, so the retry finds it in
                // preferences and does not open the chooser again.
                if (resultCode == Activity.RESULT_OK && data != null
                        && data.getExtras() != null) {
                    final String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    final SharedPreferences pref =
                            getActivity().getSharedPreferences(SHARE_PREFS, Context.MODE_PRIVATE);
                    pref.edit().
                            putString(PREF_ACCOUNT_NAME, accountName).
                            commit();
                    processYoutube();
                }
                break;
            }
            // VK SDK request code
            case 61992: {
                // Results of the VK authorisation screen are handed to the VK SDK, which then
                // calls the listener set up in processVk.
                VKUIHelper.onActivityResult(getActivity(), requestCode, resultCode, data);
                break;
            }
            // Every other request code is forwarded to the Facebook fragment. Runtime exceptions
            // from it are caught and shown as an alert instead of reaching the caller.
            default:
                try {
                    mFb.onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException re) {
                    // FB code can throw unexpected runtime exceptions.
                    Log.e(TAG, "Unexpected exception in FB auth", re);
                    new AlertDialog.Builder(getActivity()).
                            setTitle(R.string.fb_unxpected_auth_title).
                            setMessage(R.string.fb_unxpected_auth).create().show();
                }
        }
    }

    /**
     * Uses the OAuth authorisation-code flow in a WebView dialog. The client secret comes from a
     * raw resource, and credentials are stored in a private app directory under USER_ID. If a
     * credential is already stored, it is refreshed. Otherwise the user signs in and the returned
     * code is exchanged for tokens.
     */
    private void embeddedBrowserAuth() throws IOException {
        final GoogleClientSecrets sec =
                GoogleClientSecrets.load(JacksonFactory.getDefaultInstance(),
                        new InputStreamReader(getResources().openRawResource(R.raw.client_secret)));

        final FileDataStoreFactory ds =
                new FileDataStoreFactory(getActivity().getDir(ACCOUNT_STORE_DIR, Context.MODE_PRIVATE));
        // The refresh listener writes refreshed tokens back to the same store, so later calls to
        // loadCredential see them.
        final GoogleAuthorizationCodeFlow flow =
                new GoogleAuthorizationCodeFlow.Builder(new NetHttpTransport(),
                        JacksonFactory.getDefaultInstance(), sec,
                        Arrays.asList("https://www.googleapis.com/auth/youtube.readonly",
                                "https://www.googleapis.com/auth/youtube.upload")).
                        setDataStoreFactory(ds).
                        addRefreshListener(new DataStoreCredentialRefreshListener(USER_ID, ds)).
                        build();
        final Credential c = flow.loadCredential(USER_ID);
        final String accName = getSingleAccountName();

        if (c == null) {
            final GoogleAuthorizationCodeRequestUrl reqUrl = flow.newAuthorizationUrl();
            // With this redirect, the result is shown on a page whose title carries the code. The
            // token request at the exchange must send the same redirect_uri, as OAuth 2.0
            // requires.
            reqUrl.set("redirect_uri", "urn:ietf:wg:oauth:2.0:oob");

            if (accName != null) {
                // Pre-fills the sign-in page when the device has exactly one Google account.
                reqUrl.set("login_hint", accName);
            }

            final Dialog authDialog = new Dialog(getActivity());
            authDialog.setTitle(R.string.yt_browser_auth_title);
            authDialog.setContentView(R.layout.google_auth_dialog);

            final WebView web = (WebView) authDialog.findViewById(R.id.web);
            web.getSettings().setJavaScriptEnabled(true);

            final String url = reqUrl.build();
            web.loadUrl(url);
            web.setWebViewClient(new WebViewClient() {

                // Set once a success or denial title has been seen, so later page loads in the
                // same dialog do not start a second exchange.
                boolean authComplete = false;

                @Override
                public void onPageFinished(android.webkit.WebView view, String url) {
                    final String title = view.getTitle();
                    Log.i(TAG, "Web view loaded page [url=" + url + ", title=" + title);

                    // Look for `Success code=` or `access_denied` in the webview title,
                    // parse it and perform the token exchange manually.
                    if (!authComplete) {
                        if (title != null && title.startsWith("Success code=")) {
                            // Takes everything after the first '='. For "Success code=abc" the '='
                            // is at index 12, so substring(13) gives "abc". The startsWith check
                            // guarantees the '=' exists; Math.min only caps the index at the title
                            // length.
                            final String code = title.substring(Math.min(title.indexOf('=') + 1, title.length()));
                            // No account manager is passed, so a failed exchange does not
                            // invalidate any token.
                            new GpsAuthTask(accName, null, getActivity()) {
                                @Override
                                protected String fetchToken() throws Exception {
                                    final GoogleAuthorizationCodeTokenRequest tr =
                                            flow.newTokenRequest(code);
                                    tr.set("redirect_uri", "urn:ietf:wg:oauth:2.0:oob");
                                    final GoogleTokenResponse resp = tr.execute();
                                    // Storing the credential under USER_ID means the next share
                                    // finds it with loadCredential and skips the browser.
                                    final Credential c = flow.createAndStoreCredential(resp, USER_ID);
                                    return c.getAccessToken();
                                }
                            }.execute();
                            authComplete = true;
                            authDialog.dismiss();
                        } else if (title != null && title.contains("access_denied")) {
                            Log.e(TAG, "Browser authorization failed. Title: " + title);
                            authComplete = true;
                        }
                    }
                }
            });
            authDialog.setTitle(getActivity().getResources().getString(R.string.authorise_title));
            authDialog.setCancelable(true);
            authDialog.show();
        } else {
            // A stored credential is refreshed rather than reused as-is. A failed refresh throws
            // IOException, which onPostExecute reports through ioAlert.
            new GpsAuthTask(accName, null, getActivity()) {
                @Override
                protected String fetchToken() throws Exception {
                    if (c.refreshToken()) {
                        return c.getAccessToken();
                    } else {
                        throw new IOException("Token not found in the response");
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds a constant entry before the superclass saves its state, so outState is never empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Fetches a token and checks for a linked channel off the UI thread while a progress dialog
     * shows. On the UI thread it then reports an error, warns that there is no channel, or opens
     * the upload dialog. Subclasses supply only fetchToken. As an inner class, it reads and writes
     * the fragment's mShareData and mTargetDestination.
     */
    private abstract class GpsAuthTask extends AsyncTask<Void, Void, String> {
        protected final String accountName;
        protected final GoogleAccountManager gam;
        protected final Context ctx;
        /**
         * ex and token are set in doInBackground and read in onPostExecute; AsyncTask makes these
         * background writes visible on the UI thread.
         */
        private Exception ex;
        private String token;
        private ProgressDialog mPd;

        private boolean channelExists;

        protected GpsAuthTask(String accountName, GoogleAccountManager gam, Context ctx) {
            this.accountName = accountName;
            this.gam = gam;
            this.ctx = ctx;
        }

        @Override
        protected void onPreExecute() {
            mPd = new ProgressDialog(getActivity());
            mPd.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The token is fetched before the channel check, so a 401 from that check still
                // has a token to invalidate. If fetchToken itself throws, token stays null and
                // nothing is invalidated.
                token = fetchToken();
                channelExists = checkChannelExists(token, ctx);
                return token;
            } catch (Exception e) {
                this.ex = e;
                if (gam != null && token != null) {
                    // Because && binds tighter than ||, the token is invalidated on an HTTP 401 or
                    // on any GoogleAuthException, and only when an account manager was given.
                    if (e instanceof HttpResponseException &&
                            ((HttpResponseException) e).getStatusCode() == 401 ||
                            e instanceof GoogleAuthException) {
                        gam.invalidateAuthToken(token);
                    }
                }
                return null;
            }
        }

        protected abstract String fetchToken() throws Exception;

        /**
         * Branch order matters. GooglePlayServicesAvailabilityIOException extends
         * UserRecoverableAuthIOException, UserRecoverableAuthException extends
         * GoogleAuthException, and HttpResponseException extends IOException, so each subtype is
         * tested before its parent. Recoverable errors launch their intent with AUTH_REQUEST, so
         * approval reruns processYoutube.
         */
        @Override
        protected void onPostExecute(final String token) {
            mPd.dismiss();
            if (ex != null) {
                Log.e(TAG, "An error occurred when authorizing on YouTube", ex);
                if (ex instanceof GooglePlayServicesAvailabilityIOException) {
                    showGMSAvailabilityError(((GooglePlayServicesAvailabilityIOException) ex).
                            getConnectionStatusCode());
                } else if (ex instanceof UserRecoverableAuthException) {
                    ShareFragment.this.startActivityForResult(
                            ((UserRecoverableAuthException) ex).getIntent(), AUTH_REQUEST);
                } else if (ex instanceof UserRecoverableAuthIOException) {
                    ShareFragment.this.startActivityForResult(
                            ((UserRecoverableAuthIOException) ex).getIntent(), AUTH_REQUEST);
                } else if (ex instanceof GoogleAuthException) {
                    authAlert(ex);
                } else if (ex instanceof HttpResponseException) {
                    if (((HttpResponseException) ex).getStatusCode() == 401) {
                        authAlert(ex);
                    } else {
                        ioAlert();
                    }
                } else if (ex instanceof IOException) { //can occur in embedded browser workflow
                    ioAlert();
                } else {
                    authAlert(ex);
                }
            } else if (!channelExists) {
                noChannelAlert();
            } else {

                final View dialogView = LayoutInflater.from(getActivity()).
                        inflate(R.layout.yt_share_dialog,
                                null, false);
                final EditText titleEdit = (EditText) dialogView.findViewById(R.id.yt_title);
                final EditText descEdit = (EditText) dialogView.findViewById(R.id.yt_description);
                final CheckBox inclDescr = (CheckBox) dialogView.findViewById(R.id.yt_include_link);
                // The homepage link is included by default for every destination except Facebook.
                inclDescr.setChecked(!mTargetDestination.equals(FACEBOOK));

                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).
                        setView(dialogView).
                        setPositiveButton(R.string.yt_do_upload, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String appname = getResources().getString(R.string.app_name);
                                // With the box checked, the description becomes the user's text
                                // followed by " \n" and the app template; for example, "Hi"
                                // becomes "Hi \n" plus the template. Unchecked, only the user's
                                // text is kept.
                                String defDescr = " \n" +
                                        getResources().getString(
                                                R.string.yt_desc_template, appname, RigidApp.HOMEPAGE_URL);
                                if (!inclDescr.isChecked()) {
                                    defDescr = "";
                                }

                                // The token from this task run goes into the share bundle,
                                // together with the title and description, for the export service.
                                mShareData.putString("com.lansatro.rigid.share.yt.token", token);
                                mShareData.putString("com.lansatro.rigid.share.yt.title", titleEdit.getText().toString());
                                mShareData.putString("com.lansatro.rigid.share.yt.description", descEdit.getText() + defDescr);

                                // VK needs its own session first, and processVk starts the export
                                // once VK is ready; YouTube and Facebook export directly.
                                if (mTargetDestination.equals(VKONTAKTE)) {
                                    processVk();
                                } else {
                                    processVideo(null);
                                }

                            }
                        }).
                        show();

                titleEdit.addTextChangedListener(new DisablePositiveWhenEmpty(dialog));
                final String title = getResources().getString(R.string.yt_title);
                // Facebook starts with an empty title, so the user types one; other destinations
                // get the default title string.
                titleEdit.setText(mTargetDestination.equals(FACEBOOK) ? "" : title);


            }
        }

        /**
         * Builds a YouTube client from the bare access token, with no refresh. The root URL can be
         * overridden by the YtShareService.ROOT_URL_PROPERTY system property. It asks only for the
         * status of the user's own channels and returns true as soon as one is linked; an empty
         * list yields false.
         */
        private boolean checkChannelExists(String token, Context ctx) throws IOException {
            YouTube yt = new YouTube.Builder(
                    new NetHttpTransport(), new JacksonFactory(),
                    new GoogleCredential().setAccessToken(token)).
                    setRootUrl(System.getProperty(YtShareService.ROOT_URL_PROPERTY, YouTube.DEFAULT_ROOT_URL)).
                    setApplicationName(ctx.getPackageName()).build();

            YouTube.Channels.List channelRequest = yt.channels().list("status");
            channelRequest.setMine(true);
            channelRequest.setFields("items/status");
            ChannelListResponse channelResult = channelRequest.execute();

            List<Channel> channelsList = channelResult.getItems();

            for (Channel chan : channelsList) {
                ChannelStatus chanStatus = chan.getStatus();
                if (chanStatus.getIsLinked()) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Offers to open channel creation in a browser. The targeted page is used when the account
         * name is known, and the generic page otherwise; Cancel just closes the alert.
         */
        private void noChannelAlert() {
            if (accountName != null) {
                final Uri createUri = Uri.parse(CREATE_CHANNEL_TARGETED_URI + accountName);
                new AlertDialog.Builder(getActivity()).
                        setTitle(R.string.youtube_no_channel).
                        setMessage(R.string.youtube_no_channel_advice).
                        setPositiveButton(R.string.youtube_create_channel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                                createUri));
                                    }
                                }).
                        setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).
                        create().
                        show();
            } else {
                new AlertDialog.Builder(getActivity()).
                        setTitle(R.string.youtube_no_channel).
                        setMessage(R.string.youtube_no_channel_advice).
                        setPositiveButton(R.string.youtube_create_channel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                                CREATE_CHANNEL_URI));
                                    }
                                }).
                        setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).
                        create().
                        show();
            }
        }

        /**
         * Shown for network or I/O failures that are not authorisation errors.
         */
        private void ioAlert() {
            new AlertDialog.Builder(getActivity()).
                    setTitle(R.string.youtube_cannot_io).
                    setMessage(R.string.youtube_cannot_io_advice).
                    create().
                    show();
        }

        /**
         * Shows the exception's own localized message as the alert text.
         */
        private void authAlert(Exception ex) {
            new AlertDialog.Builder(getActivity()).
                    setTitle(R.string.youtube_cannot_auth).
                    setMessage(ex.getLocalizedMessage()).
                    create().
                    show();
        }
    }
}
