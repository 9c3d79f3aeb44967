/*
 * Builds an overlay that inflates its own layout, tints its confirm button with the shared accent
 * color, and plays a frame animation loaded from an XML drawable. Pressing the button hides the
 * whole overlay, and nothing here shows it again. A failed animation load is only logged, leaving
 * the image view without the animation, while the button still works.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.prinoto.stickman.editor2.R;
import ru.prinoto.stickman.editor2.utils.Constants;

public class DemoBezier extends RelativeLayout {

    private Button mOkay;
    private TextView mExplain;
    private ImageView mDemo;

    private AnimationDrawable mBezAnimation;

    public DemoBezier(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated views directly under this RelativeLayout, which is
        // why the findViewById calls below on this view can find them.
        mInflater.inflate(R.layout.demo_bezier, this, true);

        mOkay = (Button) findViewById(R.id.got_it);
        mDemo = (ImageView) findViewById(R.id.demo_show);
        mExplain = (TextView) findViewById(R.id.explain);

        mOkay.setBackgroundColor(Constants.CROP_BEZIER_COLOR);

        try {
            // The cast assumes the XML root is an animation list; any other drawable throws
            // ClassCastException, which the catch below absorbs.
            mBezAnimation = (AnimationDrawable) Drawable.createFromXml(getResources(), getResources().getXml(R.drawable.demo_bez));
            mDemo.setImageDrawable(mBezAnimation);
            // It runs whenever the overlay shows.
            mBezAnimation.start();
        } catch (Exception e) {
            Log.e("Error","Exception loading drawable");
        }

        mOkay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // setVisibility here belongs to the enclosing DemoBezier, not the button, so the
                // whole overlay disappears.
                setVisibility(View.GONE);
            }
        });
    }
}
