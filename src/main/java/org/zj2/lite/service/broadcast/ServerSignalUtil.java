package org.zj2.lite.service.broadcast;

import org.springframework.context.ApplicationContext;
import org.zj2.lite.spring.SpringBean;

public class ServerSignalUtil {

    // hands the signal to every listener bean that supports its tag; with no context, nothing
    public static void handleSignal(ServerSignal signal) {
        ApplicationContext context = SpringBean.getApplicationContext();
        if (context == null) {
            return;
        }
        for (ServerSignalListener listener : context.getBeansOfType(ServerSignalListener.class).values()) {
            if (listener.supports(signal.getTag())) {
                listener.onSignal(signal);
            }
        }
    }
}
