/*
 * Wraps a rigid transform and a scale adjustment built for one mesh. register must run before
 * compile or update, then compile is called with the pinned vertexes and update applies them.
 */
package com.lansatro.rigid.mesh;

import com.lansatro.rigid.transform.RigidTransform;
import com.lansatro.rigid.transform.ScaleAdjustment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MeshReshape {
    private RigidTransform rt;
    private ScaleAdjustment scale;
    private final Set<Vertex> lastCompiled = new HashSet<>();

    public MeshReshape() {
    }

    public void register(Mesh mesh) {
        rt = new RigidTransform(mesh);
        scale = new ScaleAdjustment(mesh);
        rt.register();
    }

    public void compile(List<Vertex> bound) {
        // Skips recompiling when the pinned set equals the last one, compared as sets by vertex
        // index, so order and duplicates do not matter.
        if (lastCompiled.containsAll(bound) && bound.containsAll(lastCompiled)) {
            return;
        }
        rt.compile(bound);
        scale.compile(bound);
        lastCompiled.clear();
        lastCompiled.addAll(bound);
    }

    public void update() {
        rt.update();
        scale.update();
    }
}
