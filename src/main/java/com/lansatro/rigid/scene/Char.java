/*
 * A scene character, backed either by a mesh ("dynamic") or by a static bitmap sprite. Three
 * matrices stay in sync: pos, scenePos (pos followed by the scene matrix) and revScenePos, its
 * inverse. revScenePos maps screen points back to local coordinates for hit tests. updatePos and
 * setPos rebuild all three and throw if scenePos cannot be inverted. Ids come from a static
 * counter, and equality and hashing use only the id, so each instance, including a clone, is a
 * distinct key.
 */
package com.lansatro.rigid.scene;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.lansatro.rigid.mesh.Face;
import com.lansatro.rigid.mesh.Mesh;
import com.lansatro.rigid.mesh.MeshReshape;
import com.lansatro.rigid.mesh.Vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Char {

  /**
   * Incremented at every construction, including clones.
   */
  private static int NEXT_ID = 0;

  /**
   * Global matrix transforming local mesh coordinates
   * into 'world' coordinates.
   */
  public final Matrix pos = new Matrix();

  /**
   * Combination of loca->world and world->screen matrices.
   * Transforms local mesh coordinates into screen coordinates.
   */
  public final Matrix scenePos = new Matrix();

  /**
   * Reverse scene pos.
   * screen->world->local
   */
  public final Matrix revScenePos = new Matrix();

  public final int id = NEXT_ID++;
  public final String fullname;
  public final Mesh mesh;
  /**
   * Subset of handles; the private constructor leaves it empty.
   */
  public final Set<Vertex> boundHandles;
  public final List<Vertex> handles;
  public final MeshReshape reshape;
  public final Bitmap staticSprite;
  /**
   * Direction in local mesh coordinates, or null; faceDirection maps it to screen space.
   */
  private final float[] faceDir;

  public boolean visible = true;

  public boolean mScaleHandlersVisible = false;
  public boolean shapeChanged = true;
  public boolean selected = false;

  /**
   * Used by thriftyClone: handles are taken as given, and no handle is marked bound.
   */
  private Char(String fullname,
               Mesh mesh,
               MeshReshape reshape,
               List<Vertex> handles,
               Bitmap staticSprite,
               float[] fdir,
               boolean visible) {
    this.fullname = fullname;
    this.mesh = mesh;
    this.handles = handles;
    boundHandles = new HashSet<Vertex>();
    this.reshape = reshape;
    this.staticSprite = staticSprite;
    this.faceDir = fdir;
    this.visible = visible;
  }

  /**
   * handles lists the bound vertices first, then the free ones; the assert is checked only when
   * assertions are enabled.
   */
  public Char(String fullname, Mesh mesh, List<Vertex> boundHandles, List<Vertex> freeHandles,
              MeshReshape reshape, Bitmap staticSprite, float[] faceDirection) {
    assert mesh != null || staticSprite != null;
    this.fullname = fullname;
    this.mesh = mesh;

    handles = new ArrayList<Vertex>();
    handles.addAll(boundHandles);
    handles.addAll(freeHandles);
    this.boundHandles = new HashSet<Vertex>(boundHandles);

    this.reshape = reshape;
    this.staticSprite = staticSprite;
    this.faceDir = faceDirection;
  }

  /**
   * postConcat applies upd after the existing local->world transform; a singular result, for
   * example a zero scale, makes the inversion fail.
   */
  public void updatePos(Matrix upd, Matrix scene) {
    pos.postConcat(upd);
    scenePos.set(pos);
    scenePos.postConcat(scene);
    if (!scenePos.invert(revScenePos)) {
      throw new RuntimeException("Failed to inverse mesh view matrix");
    }
  }

  public void setPos(Matrix newPos, Matrix scene) {
    pos.set(newPos);
    scenePos.set(pos);
    scenePos.postConcat(scene);
    if (!scenePos.invert(revScenePos)) {
      throw new RuntimeException("Failed to inverse mesh view matrix");
    }
  }

  /**
   * The screen point is mapped to local coordinates first. A mesh hits if the point lies in any
   * face. A sprite hits if the point lies in [0,width]x[0,height], edges included.
   */
  public boolean inside(float[] screenPoint) {
    float[] tmp = new float[2];
    revScenePos.mapPoints(tmp, screenPoint);
    if (dynamic()) {
      for (Face f : mesh.faces) {
        if (Utils.inside(tmp, f)) return true;
      }
      return false;
    } else {
      return tmp[0] >= 0 && tmp[0] <= staticSprite.getWidth()
          && tmp[1] >= 0 && tmp[1] <= staticSprite.getHeight();
    }
  }

  /**
   * Character bounding box in current screen position.
   */
  public RectF screenBounds() {
    RectF bb = bounds();
    // mapRect yields the axis-aligned box around the transformed corners, so under rotation it is
    // larger than the character.
    this.scenePos.mapRect(bb);
    return bb;
  }

  /**
   * Bounding box in mesh (local) coordinates.
   */
  public RectF bounds() {
    return dynamic() ? Utils.bounds(mesh) : new RectF(0, 0, staticSprite.getWidth(), staticSprite.getHeight());
  }

  public boolean dynamic() {
    return mesh != null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Char aChar = (Char) o;

    if (id != aChar.id) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return id;
  }

  public String getPackName() {
    // For "pack:hero" this returns "pack" and getOwnName returns "hero"; if there is no ':',
    // getOwnName throws ArrayIndexOutOfBoundsException.
    return fullname.split(":")[0];
  }

  public String getOwnName() {
    return fullname.split(":")[1];
  }

  public float[] faceDirection() {
    float[] res = null;
    if (faceDir != null) {
      res = new float[2];
      // mapVectors ignores translation, so only the rotation and scale of scenePos affect the
      // result.
      scenePos.mapVectors(res, faceDir);
    }
    return res;
  }

  /**
   * The mesh is cloned, handles are looked up again by index in the new mesh, and a new
   * MeshReshape is registered on it. The bitmap is shared and faceDir is copied. The clone gets a
   * new id, and its matrices start as new identity matrices rather than copies.
   */
  public Char thriftyClone() {
    Mesh newMesh = dynamic() ? mesh.thriftyClone() : null;
    List<Vertex> newHandles = Collections.emptyList();
    MeshReshape newReshape = null;
    if (newMesh != null) {
      newHandles = new ArrayList<Vertex>(handles.size());
      for (Vertex handle : handles) {
        newHandles.add(newMesh.vertexByIdx(handle.index));
      }
      newReshape = new MeshReshape();
      newReshape.register(newMesh);
    }
    return new Char(fullname,
        newMesh,
        newReshape,
        newHandles,
        staticSprite,
        faceDir != null ? Arrays.copyOf(faceDir, faceDir.length) : null,
        visible);
  }
}
