/*
 * Single-method callback that receives one RecordState.Action per call.
 */
package com.lansatro.rigid.record;

public interface ActionListener {
    void onAction(RecordState.Action act);
}
