/*
 * A dialog for a point's fixed flag and attach mode, with fields for OK and Cancel buttons, a
 * fixed checkbox and master, slave and none radio buttons. Its private helpers keep the unit's
 * attach modes consistent: making a point a master or non-attachable clears a slave mode on the
 * unit's base point.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public class EditPointDialog extends Dialog implements 
	CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private Button mOk;
	private Button mCancel;
	private CheckBox mFixed;
	private RadioButton mMaster;
	private RadioButton mSlave;
	private RadioButton mNone;
	private EditPoint mEditPoint;

	public EditPointDialog(Context context, EditPoint editPoint) {
		super(context);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if (buttonView == mFixed){
		}
		
	}
	
	private void setNonAttachable(EditPoint p){
		EditPoint pbase = p.getOwnUnit().getBasePoint();
		if (pbase.mAttachable == EditPoint.ATTACHABLE_SLAVE){
			pbase.mAttachable = EditPoint.NON_ATTACHABLE;
		}
		p.mAttachable = EditPoint.NON_ATTACHABLE;
	}
	
	private void setMaster(EditPoint p){
		EditPoint pbase = p.getOwnUnit().getBasePoint();
		if (pbase.mAttachable == EditPoint.ATTACHABLE_SLAVE){
			pbase.mAttachable = EditPoint.NON_ATTACHABLE;
		}
		p.mAttachable = EditPoint.ATTACHABLE_MASTER;
	}
	
	/**
	 * A slave unit attaches only through its base point, so every point is reset to non-attachable
	 * before the base is marked as slave.
	 */
	private void setSlave(EditPoint p){
		EditUnit unit = p.getOwnUnit();
		for (EditPoint point : unit.mPoints){
			point.mAttachable = EditPoint.NON_ATTACHABLE;
		}
		unit.getBasePoint().mAttachable = EditPoint.ATTACHABLE_SLAVE;
		
	}
	
}
