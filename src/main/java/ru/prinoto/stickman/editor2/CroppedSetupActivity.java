/*
 * Shows the cropped image and its outline path, which arrive through static fields of
 * VectorCropActivity. The user picks a border width with a seek bar and a border color through
 * palette and picker fragments. Each width or color callback writes straight into the nested
 * ItemPreview and invalidates it, so the preview redraws with the new stroke. The create button
 * renders the same drawing off screen, packs it as one PNG entry in a zip on external storage, and
 * starts another app's activity with that file path. onCreate needs both static results set, or
 * the activity closes at once.
 */
package ru.prinoto.stickman.editor2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.editor2.holocolorpicker.PaletteFragment;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.editor2.utils.ScrProps;

public class CroppedSetupActivity extends Activity implements BrushSetupListener {
	
	private PickerFragment mPickerFragment;
	private PaletteFragment mPaletteFragment;
	public ItemPreview mPreview;
	private ImageButton mColor;
	private LinearLayout mColorContainer;
	private SeekBar mSeekBorder;
	private ImageButton mDoCreate;
	public Bitmap mCropped;
	public Path mBorderPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ScrProps.initialize(this);
		setContentView(R.layout.cut_item_setup);
		mPreview = (ItemPreview) findViewById(R.id.item_preview);
		mCropped = VectorCropActivity.sResult;
		mBorderPath = VectorCropActivity.sResultBorder;
		// Both values are static results of the crop screen; if either is missing there is nothing
		// to preview, so the activity finishes before any listener is wired.
		if (mCropped == null || mBorderPath == null) {
			finish();
			return;
		}
		mPreview.setData(mCropped, mBorderPath);
		mPickerFragment = new PickerFragment();
		mPaletteFragment = new PaletteFragment(this, this);
		// Only the palette is attached at start; showPicker attaches the picker into the same
		// container, and addColor shows it as a dialog.
		getFragmentManager().beginTransaction().add(R.id.color_frag, mPaletteFragment).commit();
		mSeekBorder = (SeekBar) findViewById(R.id.seek_border_width);
		mSeekBorder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress becomes the stroke width unchanged, so 0 removes the border entirely
				// (see doDraw).
				onWidthChanged(progress);
			}
		});
		mColor = (ImageButton) findViewById(R.id.select_color);
		mColor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPalette();
			}
		});
		mDoCreate = (ImageButton) findViewById(R.id.do_create_item);
		mDoCreate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// The extra "static" carries the absolute zip path to an activity named by
					// explicit package and class. On IOException the stack trace is printed and
					// nothing is launched.
					String path = saveItem();
					Intent intent = new Intent();
					intent.setClassName("com.lansatro.director", "com.lansatro.rigid.CharMaker");
					intent.putExtra("static", path);
					startActivity(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		mColorContainer = (LinearLayout) findViewById(R.id.color_container);
	}
	
	public void showPalette() {
		mColorContainer.setVisibility(View.VISIBLE);
	}

	public void showPicker() {
		mColorContainer.setVisibility(View.VISIBLE);
		getFragmentManager().beginTransaction().add(R.id.color_frag, mPickerFragment).commit();
		getFragmentManager().beginTransaction().remove(mPaletteFragment).commit();
	}
	
	private String saveItem() throws IOException {

		Bitmap res = mPreview.getResultWithBorder();
		// The file name is fixed, so each save replaces the previous export; createNewFile just
		// returns false when the file exists, and FileOutputStream truncates it anyway.
		File f = new File(Environment.getExternalStorageDirectory(), "static_item.zip");
		
		f.createNewFile();
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(f), 32768));
			zos.putNextEntry(new ZipEntry("src.png"));
			// PNG is lossless, so the quality argument 100 has no effect; the single entry src.png
			// is the whole archive.
			res.compress(Bitmap.CompressFormat.PNG, 100, zos);
			zos.closeEntry();
			
		} finally {
			// If the stream constructor throws, zos is still null here and there is nothing to
			// close.
			if (zos != null)
				zos.close();
		}
		
		return f.getAbsolutePath();
	}
	
	public void setBorderColor(int color) {
		mPreview.mBorderColor = color;
		mPreview.invalidate();
	}
	
	public int getBorderColor() {
		return mPreview.mBorderColor;
	}
	
	/**
	 * Draws the cropped bitmap over a closed, stroked copy of its outline; the outer activity
	 * writes mBorderWidth and mBorderColor directly and then invalidates it.
	 */
	public static class ItemPreview extends ImageView {
		
		private Bitmap mCropped;
		private Path mBorderPath;
		private Paint mPaint;
		private Matrix mOpMatrix;
		private int mBorderWidth = 30;
		private int mBorderColor = 0xFFFFFFFF;
		
		public ItemPreview(Context context, AttributeSet attrs) {
			super(context, attrs);
			mOpMatrix = new Matrix();
			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setAntiAlias(true);
		}
		
		public void setData(Bitmap bm, Path path) {
			mCropped = bm;
			mBorderPath = path;
			
			// Centers on the screen size from ScrProps, not on the view size: on a 1080x1920
			// screen a 400x300 bitmap is shifted by (340, 810). Integer halves drop odd
			// remainders.
			mOpMatrix.setTranslate(ScrProps.screenWidth/2 - mCropped.getWidth()/2, 
					ScrProps.screenHeight/2 - mCropped.getHeight()/2);
			
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// A magenta fill marks the layout editor or a view that has no data yet.
			if (isInEditMode() || mCropped == null || mBorderPath == null) {
				canvas.drawColor(0xFFFF00FF);
				return;
			}
			doDraw(canvas, mOpMatrix);
		}
		
		public Bitmap getResultWithBorder() {
			// Output grows by two border widths per axis. The canvas matrix and the matrix given
			// to doDraw both translate by half the width, so the drawing lands at (width, width):
			// with width 30 and a 100x80 crop the result is 160x140 with the image at (30, 30).
			Bitmap res = Bitmap.createBitmap(mCropped.getWidth() + mBorderWidth*2,
					mCropped.getHeight() + mBorderWidth*2, Bitmap.Config.ARGB_8888);
			Matrix m = new Matrix();
			m.setTranslate(mBorderWidth/2, mBorderWidth/2 );
			Canvas canvas = new Canvas(res);
			canvas.setMatrix(m);
			
			doDraw(canvas, m);
			
			return res;
		}
		
		private void doDraw(Canvas canvas, Matrix m) {
			// Stroke first, bitmap second: the bitmap covers the inner half of the stroke, so only
			// the part outside the outline shows. The path is copied so that closing and
			// transforming it never alter mBorderPath. Width 0 is skipped because Android draws a
			// zero-width stroke as a one-pixel hairline.
			mPaint.setColor(mBorderColor);
			mPaint.setStrokeWidth(mBorderWidth);
			Path p = new Path(mBorderPath);
			p.close();
			p.transform(m);
			if (mBorderWidth != 0) {
				canvas.drawPath(p, mPaint);
			}
			canvas.drawBitmap(mCropped, m, null);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first hides an open color panel and only leaves the activity when none is shown.
		if (mColorContainer.getVisibility() == View.VISIBLE) {
			mColorContainer.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onWidthChanged(int width) {
		mPreview.mBorderWidth = width;
		mPreview.invalidate();
	}

	@Override
	public void onColorChanged(int newColor, Paint.Style style) {
		// The style argument is not used; only the color reaches the preview.
		mPreview.mBorderColor = newColor;
		mPreview.invalidate();
	}

	@Override
	public void addColor() {
		// Shows the picker fragment under the tag "picker".
		mPickerFragment.show(getFragmentManager(), "picker");
	}
}
