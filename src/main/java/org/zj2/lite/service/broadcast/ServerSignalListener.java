/*
 * Receives server signals through onSignal and declares the tags it handles through supports.
 */
package org.zj2.lite.service.broadcast;

import org.zj2.lite.common.Supportable;

public interface ServerSignalListener extends Supportable<String> {

    @Override
    boolean supports(String tag);

    void onSignal(ServerSignal msg);
}
