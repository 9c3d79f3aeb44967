/*
 * Dialog that hosts a ColorPicker wheel linked to saturation/value, opacity and value bars.
 * Pressing OK passes the picked color to the optional mColorCallback, with FILL style when mBgMode
 * is set and STROKE otherwise. It then sends the color as a local broadcast under
 * ACTION_COLOR_CREATED and dismisses the dialog. Callers set the public fields mBgMode and
 * mColorCallback before the dialog is created; mBgMode also chooses the title.
 */
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ru.prinoto.stickman.editor2.R;

public class PickerFragment extends DialogFragment {

    /**
     * Receivers such as PaletteFragment register for this action and read the color under the
     * extra key below.
     */
    public static final String ACTION_COLOR_CREATED = "color_created_broadcast";
    public static final String EXTRA_COLOR_CREATED_EXTRA = "color_created";
	private ColorPicker mPicker;
	private ValueBar mValueBar;
	private SVBar mSvBar;
    private OpacityBar mOpacity;

    /**
     * Read in onCreateDialog for the title and on OK for the style, so it must be set before the
     * dialog is shown.
     */
    public boolean mBgMode = false;
    public ColorPicker.OnColorChangedListener mColorCallback;
    private View mRoot;
    private Button mOk;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	mRoot = inflater.inflate(R.layout.color_picker_lay, null);
    	mPicker = (ColorPicker)mRoot.findViewById(R.id.picker);
        mValueBar = (ValueBar)mRoot.findViewById(R.id.valbar);
        mSvBar = (SVBar)mRoot.findViewById(R.id.svbar);
        mOpacity = (OpacityBar)mRoot.findViewById(R.id.opacitybar);
        mOk = (Button)mRoot.findViewById(R.id.picker_ok);
        
        // The bars are linked before any listener is set, so they follow the wheel from the start.
        mPicker.addSVBar(mSvBar);
        mPicker.addOpacityBar(mOpacity);
        mPicker.addValueBar(mValueBar);
        
        mPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, Paint.Style mode) {
                mPicker.setOldCenterColor(color);
            }
        });
        
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null callback skips only the direct report; the broadcast below is still sent.
                if (mColorCallback != null)
                    mColorCallback.onColorChanged(mPicker.getColor(), mBgMode?Paint.Style.FILL:Paint.Style.STROKE);

                Intent i = new Intent(ACTION_COLOR_CREATED);
                // A picked color of 0 is still sent, but PaletteFragment's receiver ignores it.
                i.putExtra(EXTRA_COLOR_CREATED_EXTRA, mPicker.getColor());
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                
                dismiss();
            }
        });
     
        return mRoot;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Dialog dialog =  super.onCreateDialog(savedInstanceState);
    	dialog.setTitle(mBgMode? R.string.pick_bg_color: R.string.pick_brush_color);
    	return dialog;
    }
}
