package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK 3.x login button, in the modified form the app was built with: a
 * tap on it with an open session logs out and then tells the public onLogOutListener. Logging in
 * is done from the share dialog (FacebookLoginFragment), so with no open session a tap does
 * nothing. Its text comes from the layout.
 */
public class LoginButton extends Button {

    public View.OnClickListener onLogOutListener;

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Session session = Session.getActiveSession();
                if (session != null && session.isOpened()) {
                    // Logs out at once; the SDK's button first asks the user to confirm.
                    session.closeAndClearTokenInformation();
                    if (onLogOutListener != null) {
                        onLogOutListener.onClick(LoginButton.this);
                    }
                }
            }
        });
    }
}
