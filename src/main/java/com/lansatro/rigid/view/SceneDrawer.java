/*
 * Renders a Scene onto a Canvas: first the background or white fill, then each visible character,
 * then a pruning pass over a per-character sprite cache. Dynamic characters are rasterised through
 * CharSprites into a cached offscreen bitmap, which is rebuilt only when the character's
 * shapeChanged flag is set, and can optionally be overlaid with the mesh edges. Static characters
 * are drawn straight from their prebuilt bitmap. The edit mode selects a colour-filtered Paint per
 * character, and the Downscaled callback decides at what resolution a dynamic sprite is
 * rasterised.
 */
package com.lansatro.rigid.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.Settings;
import com.lansatro.rigid.mesh.Edge;
import com.lansatro.rigid.scene.Char;
import com.lansatro.rigid.scene.Scene;
import com.lansatro.rigid.texture.CharSprites;
import com.lansatro.rigid.util.MathUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SceneDrawer
{
    public static final String TAG = "draw";
    
    private final Scene mScene;
    /**
     * Supplies a per-character factor for the sprite buffer size; any value other than 1 shrinks
     * (or grows) the offscreen bitmap, and drawDynamic scales it back to full size when drawing.
     */
    private final Downscaled ds;
    private final Paint meshPaint = new Paint();
    /**
     * Reused line buffer for Canvas.drawLines, holding four floats per mesh edge; it only ever
     * grows.
     */
    private float[] meshDrawTmp;
    public static interface Downscaled {
        float downscale(Char c);
    }
    
    public static final int DIM_BG_COLOR = Color.parseColor("#44111111");

    public SceneDrawer(Scene scene,Downscaled ds) {
        this.mScene = scene;
        this.ds = ds;
        // The five filter paints are field-initialised before this constructor body runs, so
        // setting their filters here is safe despite their declarations appearing below.
        meshPaint.setStyle(Paint.Style.FILL);
        meshPaint.setColor(Color.argb(0x7f, 0x7f, 0x7f, 0x7f));
        
    	// Per ColorMatrix rows, R = 255, G = 64, B = 64 and alpha is passed through, so the whole
    	// character becomes a flat red silhouette with its original shape.
    	ColorMatrix fourToRed = new ColorMatrix(); 
        float[] fourMatrix = new float[20]; 
        fourMatrix[0] = 0;
        fourMatrix[1] = 0;
        fourMatrix[2] = 0;
        fourMatrix[3] = 0;
        fourMatrix[4] = 0xff;
        fourMatrix[5] = 0;
        fourMatrix[6] = 0;
        fourMatrix[7] = 0;
        fourMatrix[8] = 0;
        fourMatrix[9] = 0x40;
        fourMatrix[10] = 0;
        fourMatrix[11] = 0;
        fourMatrix[12] = 0;
        fourMatrix[13] = 0;
        fourMatrix[14] = 0x40;
        fourMatrix[15] = 0;
        fourMatrix[16] = 0;
        fourMatrix[17] = 0;
        fourMatrix[18] = 1;
        fourMatrix[19] = 0;
        fourToRed.set(fourMatrix);
        mPureRedPaint.setColorFilter(new ColorMatrixColorFilter(fourToRed));

    	// Rows give R = G + 64, G = 0.2·B + 64, B = 0.2·A + 64, alpha unchanged; e.g. an opaque
    	// pixel with G = 100, B = 50 becomes R 164, G 74, B 115 (clamped to 255), a reddish tint
    	// that keeps some detail.
    	ColorMatrix fourToDiffRed = new ColorMatrix(); 
        float[] fourDiffMatrix = new float[20]; 
        fourDiffMatrix[0] = 0;
        fourDiffMatrix[1] = 1;
        fourDiffMatrix[2] = 0;
        fourDiffMatrix[3] = 0;
        fourDiffMatrix[4] = 0x40;
        fourDiffMatrix[5] = 0;
        fourDiffMatrix[6] = 0;
        fourDiffMatrix[7] = 0.2f;
        fourDiffMatrix[8] = 0;
        fourDiffMatrix[9] = 0x40;
        fourDiffMatrix[10] = 0;
        fourDiffMatrix[11] = 0;
        fourDiffMatrix[12] = 0;
        fourDiffMatrix[13] = 0.2f;
        fourDiffMatrix[14] = 0x40;
        fourDiffMatrix[15] = 0;
        fourDiffMatrix[16] = 0;
        fourDiffMatrix[17] = 0;        
        fourDiffMatrix[18] = 1;
        fourDiffMatrix[19] = 0;
        fourToDiffRed.set(fourDiffMatrix);
        mShiftRedPaint.setColorFilter(new ColorMatrixColorFilter(fourToDiffRed));

    	// Same layout as the red silhouette but R = 64, G = 64, B = 255, giving a flat blue
    	// silhouette with alpha preserved.
    	ColorMatrix fourToBlue = new ColorMatrix(); 
        float[] fourBlueMatrix = new float[20]; 
        fourBlueMatrix[0] = 0;
        fourBlueMatrix[1] = 0;
        fourBlueMatrix[2] = 0;
        fourBlueMatrix[3] = 0;
        fourBlueMatrix[4] = 0x40;
        fourBlueMatrix[5] = 0;
        fourBlueMatrix[6] = 0;
        fourBlueMatrix[7] = 0;
        fourBlueMatrix[8] = 0;
        fourBlueMatrix[9] = 0x40;
        fourBlueMatrix[10] = 0;
        fourBlueMatrix[11] = 0;
        fourBlueMatrix[12] = 0;
        fourBlueMatrix[13] = 0;
        fourBlueMatrix[14] = 0xff;
        fourBlueMatrix[15] = 0;
        fourBlueMatrix[16] = 0;
        fourBlueMatrix[17] = 0;        
        fourBlueMatrix[18] = 1;
        fourBlueMatrix[19] = 0;
        fourToBlue.set(fourBlueMatrix);
        mPureBluePaint.setColorFilter(new ColorMatrixColorFilter(fourToBlue));

    	// Rows give R = 0.2·G + 64, G = 0.2·B + 64, B = A + 255 (so 255 after clamping), alpha
    	// unchanged; a bluish variant that keeps some of the character's tone.
    	ColorMatrix fourToDiffBlue = new ColorMatrix(); 
        float[] fourBlueDiffMatrix = new float[20]; 
        fourBlueDiffMatrix[0] = 0;
        fourBlueDiffMatrix[1] = 0.2f;
        fourBlueDiffMatrix[2] = 0;
        fourBlueDiffMatrix[3] = 0;
        fourBlueDiffMatrix[4] = 0x40;
        fourBlueDiffMatrix[5] = 0;
        fourBlueDiffMatrix[6] = 0;
        fourBlueDiffMatrix[7] = 0.2f;
        fourBlueDiffMatrix[8] = 0;
        fourBlueDiffMatrix[9] = 0x40; 
        fourBlueDiffMatrix[10] = 0;
        fourBlueDiffMatrix[11] = 0;
        fourBlueDiffMatrix[12] = 0;
        fourBlueDiffMatrix[13] = 1;
        fourBlueDiffMatrix[14] = 0xff; 
        fourBlueDiffMatrix[15] = 0;
        fourBlueDiffMatrix[16] = 0;
        fourBlueDiffMatrix[17] = 0;        
        fourBlueDiffMatrix[18] = 1;
        fourBlueDiffMatrix[19] = 0;
        fourToDiffBlue.set(fourBlueDiffMatrix);
        mShiftBluePaint.setColorFilter(new ColorMatrixColorFilter(fourToDiffBlue));

    	ColorMatrix fourLighten = new ColorMatrix(); 
    	// Saturation 0 turns colours to grey; this paint greys out the background in editing modes
    	// and unselected characters in ADD_CHAR mode.
    	fourLighten.setSaturation(0.f);
        mLightenPaint.setColorFilter(new ColorMatrixColorFilter(fourLighten));
    }
    
    private Paint mPureRedPaint = new Paint();
    private Paint mShiftRedPaint = new Paint();
    private Paint mPureBluePaint = new Paint();
    private Paint mShiftBluePaint = new Paint();
    private Paint mLightenPaint = new Paint();
    
    /**
     * Draw order matters: background, optional dim layer, characters in list order (later ones on
     * top), then cache cleanup. A null editMode is treated as DEFAULT.
     */
    public void drawScene(Canvas canvas, boolean withMesh, SceneView.EditMode editMode) {
        if (editMode == null) editMode = SceneView.EditMode.DEFAULT;
        if (mScene.bkg != null) {
        	Bitmap bmp = mScene.bkg.bmp;
        	// Only DEFAULT and NO show the background in full colour; every other mode draws it
        	// through the greyscale paint.
        	canvas.drawBitmap(bmp, mScene.bkg.viewTrans, editMode == SceneView.EditMode.DEFAULT || editMode == SceneView.EditMode.NO ? null : mLightenPaint);
            if (Settings.DIM_BG) {
            	canvas.drawColor(DIM_BG_COLOR);
            }
        } else {
            canvas.drawColor(0xffffffff);            
		}
        if (!mScene.characters.isEmpty()) {       		
            for (Char c : mScene.characters) {
            	if (!c.visible) {
            		continue;
            	}
            	
            	Paint editPaint = null;
            	// DELETE and FLIP draw the selected character as a flat silhouette and the rest
            	// with the tinted variant; ADD_CHAR greys out everything except the selected
            	// character; other modes use no filter.
            	switch (editMode) {
            	case DELETE:
            		editPaint = c.selected ? mPureRedPaint : mShiftRedPaint;
            		break;
            	case FLIP: 
            		editPaint = c.selected ? mPureBluePaint : mShiftBluePaint;
            		break;
            	case ADD_CHAR:
            		editPaint = c.selected ? null : mLightenPaint;
            		break;
            		default: break;
            	}
                if (c.dynamic()) {
                    drawDynamic(canvas, withMesh, c, editPaint);
                } else {
                    drawStatic(canvas, c, editPaint);
                }
            }
        }

        // drop cached sprites of characters that are gone or hidden
        Iterator<Map.Entry<Char, Sprite>> i = sprites.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<Char, Sprite> e = i.next();
            // An entry survives only if its character is still in the scene and visible; otherwise
            // its bitmap is recycled so hidden or removed characters do not hold native memory.
            if(mScene.characters.contains(e.getKey()) && e.getKey().visible) {
                continue;
            }
            i.remove();
            Bitmap buf = e.getValue().buf;
            if (buf != null) {
                buf.recycle();
            }
        }
    }
    private final Matrix tmpM = new Matrix();

    /**
     * Rasterises a dynamic character into its cached sprite when its shape changed, draws that
     * sprite scaled back to the character's screen bounds, and optionally strokes the mesh edges.
     * The sprite rebuild must run before drawing, because sprite.bounds and sprite.buf are first
     * set there.
     */
    private void drawDynamic(Canvas canvas, boolean withMesh, Char c, Paint optDarken) {
        RectF charBounds = c.screenBounds();

        int x = (int) charBounds.left;
        int y = (int) charBounds.top;
        // The +1 makes the integer box cover the fractional right and bottom edges; e.g. left
        // 10.3, right 59.8 gives x 10, width 50.
        int width = (int) charBounds.right - x + 1;
        int height = (int) charBounds.bottom - y + 1;
        
        float dragDownscale = ds.downscale(c);
        boolean downscaled = false;
        if (dragDownscale != 1) {
            downscaled = true;
        }

        boolean charVisible = true;
        // The canvas's inverted matrix is used to map the canvas size back into the character's
        // coordinates so that off-screen characters are skipped. mapVectors ignores translation,
        // so only scale and rotation affect the extent compared against.
        canvas.getMatrix(tmpM);
        if (tmpM != null && tmpM.invert(tmpM)) {
            float[] dim = new float[] {
                    canvas.getWidth(), canvas.getHeight()
            };
            tmpM.mapVectors(dim);
            if (x + width < 0 || x > (int) dim[0] || y + height < 0 || y > (int) dim[1]) {
                charVisible = false;
            }
        }

        if (charVisible) {
            Sprite sprite = sprites.get(c);
            if (sprite == null) {
                sprite = new Sprite();
                sprites.put(c, sprite);
            }

            // The sprite is re-rendered only when this flag is set; otherwise the existing buffer
            // is redrawn as it is.
            if (c.shapeChanged) {
                int spriteWidth = width;
                int spriteHeight = height;
                if (downscaled) {
                    // Compound assignment truncates to int; e.g. width 201 with factor 0.5 gives a
                    // 100-pixel-wide sprite.
                    spriteWidth *= dragDownscale;
                    spriteHeight *= dragDownscale;
                }

                sprite.bounds = new Rect(0, 0, spriteWidth, spriteHeight);

                // The bitmap is reused whenever it is at least as large as needed, and
                // sprite.bounds records the part actually used. Only a too-small or absent buffer
                // is replaced.
                if (sprite.buf == null || sprite.buf.getWidth() < spriteWidth || sprite.buf.getHeight() < spriteHeight) {
                    if (sprite.buf != null) {
                        sprite.buf.recycle();
                    }
                    try {
                        sprite.buf = Bitmap.createBitmap(spriteWidth, spriteHeight, RigidApp.CHAR_TX_CONFIG);
                        if (sprite.buf == null) {
                            throw new OutOfMemoryError("createScaledBitmap returned null");
                        }
                    } catch (OutOfMemoryError e) {
                        Log.e(TAG, "Failed to alloc buffer bitmap for drawing character w=" + spriteWidth + ", h=" + spriteHeight, e);
                        // On allocation failure the character is simply not drawn this frame, and
                        // the old buffer has already been recycled.
                        return;
                    }
                }

                Bitmap spriteBitmap = sprite.buf;
                // Clears leftovers from the previous shape, since a reused buffer may be larger
                // than the new bounds.
                spriteBitmap.eraseColor(0x0);
                // Scene transform, then shift so that the bounds' top-left lands at the bitmap
                // origin, then apply the downscale; the mesh is rendered in this sprite-local
                // space.
                tmpM.set(c.scenePos);
                tmpM.postTranslate(-x, -y);

                if (downscaled) {
                    tmpM.postScale(dragDownscale, dragDownscale);
                }
                
                CharSprites.updateSpriteCoordinates(c.mesh, tmpM);
                CharSprites.renderSprites(c.mesh, spriteBitmap);
                c.shapeChanged = true;
            }
            tmpM.set(MathUtils.EQ);
            // Undoes the downscale when blitting; e.g. width 200 with a 100-pixel sprite gives
            // spritescale 2, then the result is translated to (x, y).
            float spritescale = (float) width / sprite.bounds.width();
            tmpM.postScale(spritescale, spritescale);
            tmpM.postTranslate(x, y);

            canvas.drawBitmap(sprite.buf, tmpM, optDarken);
            // Re-runs the coordinate update with the plain scene transform, without the sprite
            // offset and downscale, so the coordinates that later code reads are not left in
            // sprite-local space.
            CharSprites.updateSpriteCoordinates(c.mesh, c.scenePos);

            if (withMesh) {
                int edgeCnt = c.mesh.edges.size();

                if (meshDrawTmp == null || edgeCnt * 4 > meshDrawTmp.length) {
                    meshDrawTmp = new float[c.mesh.edges.size() * 4];
                }

                // Each edge fills four consecutive slots as a.x, a.y, b.x, b.y, the pair layout
                // Canvas.drawLines expects; only the first edgeCnt*4 values are drawn.
                for (int i = 0; i < edgeCnt; i++) {
                    Edge e = c.mesh.edges.get(i);
                    meshDrawTmp[i * 4 + 0] = e.a.sx;
                    meshDrawTmp[i * 4 + 1] = e.a.sy;
                    meshDrawTmp[i * 4 + 2] = e.b.sx;
                    meshDrawTmp[i * 4 + 3] = e.b.sy;
                }

                canvas.drawLines(meshDrawTmp, 0, edgeCnt * 4, meshPaint);
            }
        }
    }
    
    private void drawStatic(Canvas canvas, Char c, Paint optDarken) {
        // Static characters bypass the sprite cache and ignore downscaling; their bitmap is drawn
        // with the scene transform and the optional filter.
        canvas.drawBitmap(c.staticSprite, c.scenePos, optDarken);
    }

    private static class Sprite {
        /**
         * Offscreen buffer that may be larger than bounds; bounds (origin 0,0) holds the area the
         * last render used.
         */
        public Bitmap buf;
        public Rect bounds;
    }

    /**
     * Keyed by Char; entries are created lazily in drawDynamic and pruned at the end of every
     * drawScene.
     */
    private final Map<Char, Sprite> sprites = new HashMap<Char, Sprite>();    
}
