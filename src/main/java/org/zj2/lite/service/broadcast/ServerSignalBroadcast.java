/*
 * Contract for sending a server signal to all listening server instances.
 */
package org.zj2.lite.service.broadcast;

public interface ServerSignalBroadcast {

    void broadcast(ServerSignal msg);
}
