/*
 * Lets the user pick a photo from the gallery or camera, trace a closed Bezier outline over it on
 * a DrawingSurface, and cut out the traced region as a new bitmap. onCreate wires the surface,
 * installs a fresh command manager and an empty Bezier command, and onActivityResult loads the
 * chosen image and switches from the pick buttons to the tracing view. The apply button requires
 * at least three points, runs doCrop to fill the static sResult and sResultBorder, starts
 * CroppedSetupActivity and returns to pick mode. onStart clears the static results and resets the
 * outline, so each visit begins with an empty curve.
 */
package ru.prinoto.stickman.editor2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.CommandManagerImplementation;
import ru.prinoto.stickman.editor2.skeleton.BitmapUtils;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;
import ru.prinoto.stickman.editor2.utils.ScrProps;
import ru.prinoto.stickman.editor2.widget2.DemoBezier;

public class VectorCropActivity extends Activity {
    
    private Bitmap mBm;
    private DrawingSurface mDrawingSurface;
    private Button mPickCameraButton;
    private Button mPickAlbumsButton;
    private Button mTestButton;
    private DemoBezier mDemoBezier;

    /**
     * Request codes tell the two image sources apart in onActivityResult.
     */
    private static final int PICKIMG_REQUEST = 101;
    private static final int REQUEST_IMAGE_CAPTURE = 102;
    private LinearLayout mMethodCont;
    private ImageButton mApply;
    
    /**
     * True while a photo is on screen; onBackPressed uses it to choose between resetting the
     * screen and leaving.
     */
    private boolean mPhotoSelected = false;
    
    /**
     * Package-visible statics holding the cut bitmap and its outline in bounding-box coordinates;
     * doCrop sets them and onStart clears them to null.
     */
    static Bitmap sResult;
    static Path sResultBorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrProps.initialize(this);
        setContentView(R.layout.cut_item_vector);

        mDrawingSurface = (DrawingSurface) findViewById(R.id.surface);
        mDrawingSurface.mMovingCanvas = false;
        mDrawingSurface.mNoMultitouch = true;
        // The new global manager must exist before resetVectorCommand, which clears it and commits
        // the Bezier command into it.
        CommandManagerImplementation.sInstance = new CommandManagerImplementation();
        // Needs mDrawingSurface already assigned, since the bitmaps are handed to it.
        initialiseNewBitmaps();
        resetVectorCommand();
        
        
        mMethodCont = (LinearLayout) findViewById(R.id.cut_methods);
        mApply = (ImageButton) findViewById(R.id.apply);
        mPickCameraButton = (Button) findViewById(R.id.pick_camera);
        mPickAlbumsButton = (Button) findViewById(R.id.pick_albums);
        mTestButton = (Button) findViewById(R.id.test);
        mDemoBezier = (DemoBezier) findViewById(R.id.demo_bezier);
        
            
        mPickAlbumsButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, PICKIMG_REQUEST);                
            }
        });

        mPickCameraButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // When no app can handle the capture intent, the click does nothing.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }                
            }
        });

        mTestButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
            }
        });
        
        mApply.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // The cast relies on resetVectorCommand having made Bezier the current tool with a
                // committed command; fewer than three points cannot enclose an area, so a toast is
                // shown instead of cropping.
                BezierCommand comm = (BezierCommand) ToolsManager.getCurrentTool().mCommand;
                if (comm.mCurve.mPoints.size() < 3) {
                    Toast.makeText(VectorCropActivity.this, "NOPE", Toast.LENGTH_SHORT).show();                    
                } else {
                    doCrop();
                    
                    Intent intent = new Intent(VectorCropActivity.this, CroppedSetupActivity.class);
                    startActivity(intent);
                                        
                    if (mBm != null && ! mBm.isRecycled()) {
                        mBm.recycle();
                        mBm = null;
                    }
                    
                    setPickMode(true);
                }
            }
        });
        
    }
    
    /**
     * Clears command history, selects the Bezier tool, then creates and commits an empty command
     * so getCurrentTool().mCommand is a BezierCommand for the apply button and doCrop.
     */
    private void resetVectorCommand() {
        CommandManagerImplementation.sInstance.clear();
        ToolsManager.setTool(ToolsManager.TOOL.BEZIER);
        ToolsManager.getCurrentTool().createNewCommand();
        ToolsManager.getCurrentTool().commitNewCommand();        
    }
    
    /**
     * Two screen-sized ARGB_8888 bitmaps; the second is a mutable copy of the first.
     */
    protected void initialiseNewBitmaps() {

        Bitmap primaryBm = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight,
                Config.ARGB_8888);

        // New workspace
        Bitmap secondaryBm = primaryBm.copy(Config.ARGB_8888, true);

        mDrawingSurface.resetBitmaps(primaryBm, secondaryBm);
    }
    
    /**
     * Renders the surface into a bitmap the size of the curve's bounding box and erases everything
     * outside the curve. Example: a box with left 100, top 50, width 200 and height 150 gives a
     * 200x150 mask and a translate of (-100, -50), so the screen point (100, 50) lands at the mask
     * origin. A trivial command leaves sResult unchanged.
     */
    private void doCrop() {
        BezierCommand comm = (BezierCommand) ToolsManager.getCurrentTool().mCommand;
        if (!comm.isTrivial()) {
            BoundingBox bb = comm.mCurve.getBb();
            RectF bbRect = bb.update();
            Bitmap mask = Bitmap.createBitmap((int)bb.getWidth(), (int)bb.getHeight(), Config.ARGB_8888);

            
            Canvas canvas = new Canvas(mask);
            // An offscreen layer keeps the CLEAR below confined to pixels drawn in this layer;
            // restoreToCount then composites it onto the mask.
            int saveCount = canvas.saveLayer(0, 0, mask.getWidth(), mask.getHeight(), null, 
                    Canvas.MATRIX_SAVE_FLAG | 
                    Canvas.CLIP_SAVE_FLAG |
                    Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                    Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                    Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            Path path = new Path(comm.mCurve.getPath());
            
            Matrix m = new Matrix();
            m.setTranslate(-bbRect.left, -bbRect.top);
            // The extra matrix is set only around this onDraw call and reset to null below, so
            // later on-screen drawing is not shifted.
            mDrawingSurface.mAdditMat = m;

            // The outline itself is hidden, so only the photo goes into the cut.
            comm.mVisible = false;
            mDrawingSurface.onDraw(canvas);
            comm.mVisible = true;
            
            // The border copy is moved into mask coordinates with the same translate used for
            // rendering.
            sResultBorder = new Path(path);
            sResultBorder.transform(m);
            
            // Clear everything outside the curve
            paint.setStyle(Style.FILL);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            // Inverse winding fills the area outside the path, so CLEAR makes those pixels
            // transparent and only the inside survives.
            path.setFillType(Path.FillType.INVERSE_WINDING);
            canvas.drawPath(path, paint);

            paint.setXfermode(null);

            canvas.restoreToCount(saveCount);
            mDrawingSurface.mAdditMat = null;
            
            sResult = mask;
        }

    }

    /**
     * Runs on each return to this screen, including coming back from CroppedSetupActivity, so old
     * results and the old outline never carry over.
     */
    @Override
    protected void onStart() {
        super.onStart();
        sResult = null;
        sResultBorder = null;
        resetVectorCommand();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks leave the screen in pick mode.
        if (resultCode == RESULT_OK) {
            if (requestCode == PICKIMG_REQUEST) {
                // Gallery images are loaded through BitmapUtils with the screen size as the target
                // bounds.
                mBm = BitmapUtils.getSafeOptimizedBitmap(this, data.getData(), ScrProps.screenWidth, ScrProps.screenHeight, false);
                mDrawingSurface.setImageBitmap(mBm);
            } else if (requestCode == REQUEST_IMAGE_CAPTURE) {                
                Bundle extras = data.getExtras();
                // Without an output URI, the camera app returns its picture as a small bitmap
                // under the "data" extra.
                mBm = (Bitmap) extras.get("data");
                mDrawingSurface.setImageBitmap(mBm);
            }
            
            mDrawingSurface.setVisibility(View.VISIBLE);
            mMethodCont.setVisibility(View.GONE);
            mApply.setVisibility(View.VISIBLE);
            mPhotoSelected = true;
            mDemoBezier.setVisibility(View.VISIBLE);
        }
     }
    
    /**
     * Pick mode hides the surface, drops its image and shows the source buttons; the other branch
     * shows the tracing view and apply button.
     */
    private void setPickMode(boolean pickMode) {
        if (pickMode) {
            mDrawingSurface.setVisibility(View.GONE);
            mDrawingSurface.setImageBitmap(null);
            mMethodCont.setVisibility(View.VISIBLE);
            mApply.setVisibility(View.GONE);
            mPhotoSelected = false;
        } else {
            mDrawingSurface.setVisibility(View.VISIBLE);
            mMethodCont.setVisibility(View.GONE);
            mApply.setVisibility(View.VISIBLE);                        
        }
    }
    
    @Override
    public void onBackPressed() {
        // Recreating restarts from onCreate in pick mode instead of leaving the activity.
        if (mPhotoSelected) {
            recreate();
        } else {
            super.onBackPressed();
        }
    }
}
