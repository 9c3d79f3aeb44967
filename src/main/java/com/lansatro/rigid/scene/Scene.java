/*
 * Holds one editable scene: a background, an insertion-ordered set of characters, a Record, audio
 * data, and the scene matrix pos together with its inverse. When pos changes, each character's
 * updatePos is called with MathUtils.EQ and the new scene matrix, so their screen matrices are
 * rebuilt. createCharacter builds a Char either from a mesh whose handle indices are resolved to
 * vertices, or from a static texture. thriftyClone copies the scene and builds an old-to-new
 * character map, so the copied record's tracks are keyed by the cloned characters.
 */
package com.lansatro.rigid.scene;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.lansatro.rigid.audio.AudioData;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.mesh.Mesh;
import com.lansatro.rigid.mesh.MeshReshape;
import com.lansatro.rigid.mesh.Vertex;
import com.lansatro.rigid.record.Record;
import com.lansatro.rigid.record.RecordState;
import com.lansatro.rigid.texture.CharSprites;
import com.lansatro.rigid.util.MathUtils;
import com.lansatro.rigid.view.Background;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Scene {

  /**
   * Stays -1 unless it is set from outside this class.
   */
  public int origWidth = -1;
  public int origHeight = -1;

  public Background bkg;
  /**
   * Insertion order fixes the order in which characters are updated and iterated.
   */
  public final Set<Char> characters = new LinkedHashSet<Char>();

  public String name = "";
  public String filename;
  public Record record = new Record();
  public AudioData mAudioData = new AudioData();

  public String mBgName;

  public final Matrix pos = new Matrix();
  public final Matrix invPos = new Matrix();

  /**
   * Requires bkg to be set. If the background rejects the update, pos and the characters stay
   * unchanged and false is returned.
   */
  public boolean updatePos(Matrix upd) {
    if (bkg.updateView(upd)) {
      pos.postConcat(upd);
      if (!pos.invert(invPos)) {
        throw new RuntimeException("Failed to invert scene position matrix: " + pos);
      }
      for (Char ch : characters) {
        ch.updatePos(MathUtils.EQ, pos);
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Unlike updatePos, the background view is set unconditionally.
   */
  public void setPos(Matrix val) {
    bkg.setView(val);
    pos.set(val);
    if (!pos.invert(invPos)) {
      throw new RuntimeException("Failed to invert scene position matrix:" + pos);
    }
    for (Char ch : characters) {
      ch.updatePos(MathUtils.EQ, pos);
    }
  }

  /**
   * On the mesh path, the texture is bound into the mesh and then recycled, so the caller must not
   * use it afterwards. Without a mesh, the texture itself becomes the static sprite.
   */
  public Char createCharacter(Manifest.Item item, Mesh mesh, Bitmap texture, float scale, int paletteSize,
                              List<Integer> boundHandles, List<Integer> freeHandles,
                              boolean newFormat,
                              float[] faceDirection) {

    MeshReshape reshape = null;
    List<Vertex> bound = Collections.emptyList();
    List<Vertex> free = Collections.emptyList();
    Bitmap staticSprite = null;

    if (mesh != null) {
      reshape = new MeshReshape();
      reshape.register(mesh);
      if (texture != null) {
        CharSprites.bindSprites(mesh, texture, paletteSize, !newFormat);
        texture.recycle(); // Not needed anymore
      }

      bound = new ArrayList<Vertex>();
      free = new ArrayList<Vertex>();
      // Linear scan per index: an index with no matching vertex is skipped, and repeated indices
      // add the vertex again.
      for (Integer i : boundHandles) {
        for (Vertex v : mesh.vertexes) {
          if (v.index == i)
            bound.add(v);
        }
      }
      for (Integer i : freeHandles) {
        for (Vertex v : mesh.vertexes) {
          if (v.index == i)
            free.add(v);
        }
      }
      // Compiled only after the bound vertices are resolved; free handles are not passed.
      reshape.compile(bound);
    } else {
      staticSprite = texture;
    }

    Matrix init = new Matrix();
    init.setScale(scale, scale);
    Char c = new Char(item.getFullName(), mesh, bound, free, reshape, staticSprite, faceDirection);
    // A new Char's pos starts as identity, so pos becomes the uniform scale, followed by the scene
    // matrix in scenePos.
    c.updatePos(init, pos);
    characters.add(c);
    return c;
  }

  public void removeCharacter(Char c) {
    characters.remove(c);
    // Also drops the character's recorded track, so later record calls for it that use tracks.get
    // would fail.
    record.removeChar(c);
  }

  public void selectCharacter(Char ch) {
    for (Char c : characters) {
      c.selected = false;
    }
    // Passing null deselects every character.
    if (ch != null) {
      ch.selected = true;
    }
  }

  /**
   * Keeps the same Record object but empties it; bkg becomes null, so updatePos fails until
   * setBackground runs.
   */
  public void clear(RecordState.State initState) {
    pos.set(MathUtils.EQ);
    invPos.set(MathUtils.EQ);
    characters.clear();
    record.clear(initState);
    bkg = null;
  }

  public void setBackground(String bpack, String bname, Bitmap texture, float scale) {
    Matrix m = new Matrix();
    m.postScale(scale, scale);
    this.bkg = new Background(bpack, bname, texture, m);
  }

  /**
   * Replaces viewSize only when it is unset or the size differs; does nothing without a
   * background.
   */
  public void updateViewSize(int w, int h) {
    if (bkg != null
        && (bkg.viewSize == null
        || bkg.viewSize.width() != w
        || bkg.viewSize.height() != h)) {
      bkg.viewSize = new Rect(0, 0, w, h);
    }
  }

  /**
   * Uses "@" as the pack name for custom backgrounds.
   */
  public void setCustomBackground(String bname, Bitmap texture, float scale) {
    setBackground("@", bname, texture, scale);
  }

  /**
   * Requires bkg to be set. The old-to-new map is filled before record.thriftyClone so tracks move
   * to the cloned characters; pos and invPos stay at their defaults.
   */
  public Scene thriftyClone() {
    Scene cpy = new Scene();
    cpy.origWidth = this.origWidth;
    cpy.origHeight = this.origHeight;
    cpy.bkg = bkg.thriftyClone();
    Map<Char, Char> old2new = new HashMap<Char, Char>();

    for (Char ch : characters) {
      Char nch = ch.thriftyClone();
      cpy.characters.add(nch);
      old2new.put(ch, nch);
    }

    cpy.name = name;
    cpy.filename = filename;
    cpy.record = record.thriftyClone(old2new);
    cpy.mAudioData = mAudioData.thriftyClone();
    return cpy;
  }

}
