/*
 * Draws one bitmap under three transforms so that an in-between pose can be checked by eye.
 * TestView.onDraw first calls update, which rebuilds all three matrices: a fixed target pose, the
 * view's current mMove pose, and a pose made from the field-by-field average of the two. The image
 * is then drawn with each matrix in turn, so the fixed target ends up on top.
 */
package ru.prinoto.stickman.editor2.test;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Window;

import ru.prinoto.stickman.editor2.R;
import ru.prinoto.stickman.editor2.utils.ScrProps;

public class MatrixInterpolTest extends Activity {
	
    @Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        ScrProps.initialize(this);
        // Android requires requestWindowFeature to be called before setContentView, so this order
        // must stay.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(new TestView(this));
    }
    
    class TestView extends BgCropper2 {
    	/**
    	 * The bitmap is decoded once, when the view is constructed, and is reused on every draw.
    	 */
    	Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.qqq);
    	
    	Matrix matr1 = new Matrix();
    	Matrix matr2 = new Matrix();
    	Matrix matr3 = new Matrix();
    	
    	/**
    	 * These are the three poses. bgmove3 is only a slot for the current pose and is reassigned
    	 * on every update.
    	 */
    	BgMove bgmove1 = new BgMove(), bgmove2 = new BgMove(), bgmove3 = new BgMove();
    	
		public TestView(Context context) {
			super(context);
		}
		
		/**
		 * This runs on every draw, so the target and the midpoint follow changes to mMove. For
		 * example, a current scale of 1.0 and the target scale of 0.1 give a midpoint scale of
		 * (0.1 + 1.0) / 2 = 0.55.
		 */
		void update() {

			bgmove1.translate[0] = 1800;
			bgmove1.translate[1] = 900;
			bgmove1.scale = 0.1f;
			bgmove1.center[0] = mCenterX;
			bgmove1.center[1] = mCenterY;
			apply(matr1, bgmove1);
			
			// current
			bgmove3 = mMove;
			apply(matr3, mMove);
			
			bgmove2.rotate = (bgmove1.rotate + bgmove3.rotate) / 2;
			bgmove2.scale = (bgmove1.scale + bgmove3.scale) / 2;
			bgmove2.translate[0] = (bgmove1.translate[0] + bgmove3.translate[0]) / 2;
			bgmove2.translate[1] = (bgmove1.translate[1] + bgmove3.translate[1]) / 2;
			bgmove2.center[0] = (bgmove1.center[0] + bgmove3.center[0]) / 2;
			bgmove2.center[1] = (bgmove1.center[1] + bgmove3.center[1]) / 2;
			
			apply(matr2, bgmove2);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			update();
			// The current pose is drawn first, then the midpoint, then the target, so the target
			// covers both of the others.
			canvas.drawBitmap(img, matr3, null);
			canvas.drawBitmap(img, matr2, null);
			canvas.drawBitmap(img, matr1, null);
		}
		
		/**
		 * Only scale, rotate and translate are read from the pose. The scale is applied first,
		 * then a rotation about the origin, then the shift, so the translation is never scaled or
		 * rotated.
		 */
		void apply(Matrix mat, BgMove tr) {
			// compose them:
			mat.reset();
			
			mat.setScale(tr.scale, tr.scale); // sx,sy 
			mat.postRotate(tr.rotate);
			mat.postTranslate(tr.translate[0], tr.translate[1]);
		}
    	
    }
    
}
