/*
 * Holds the channel name that concrete broadcasters publish on and listen to. Each signal received
 * from that channel goes through handleSignal to ServerSignalUtil for local processing.
 */
package org.zj2.lite.service.broadcast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServerSignalBroadcast implements ServerSignalBroadcast{

    public static final String DEF_BROADCAST_CHANNEL = "SERVER_BROADCAST_CHANNEL";


    protected final Logger logger = LoggerFactory.getLogger(getClass());



    protected String broadcastChannel = DEF_BROADCAST_CHANNEL;

    public String getBroadcastChannel() {
        return broadcastChannel;
    }

    public void setBroadcastChannel(String broadcastChannel) {
        this.broadcastChannel = broadcastChannel;
    }

    /**
     * Subclasses call this for every incoming signal.
     */
    protected void handleSignal(ServerSignal signal){
        ServerSignalUtil.handleSignal(signal);
    }
}
