/*
 * Handler base class that holds back messages while paused and replays them on resume. It starts
 * paused, shouldQueue decides which paused messages are kept and the rest are dropped, and live
 * messages go to processMessage.
 */
package com.belrito.android.util;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

public abstract class DeferredHandler extends Handler {
    
    private boolean paused = true;
    private final Vector<Message> queue = new Vector<Message>();
    
    @Override
    public final void handleMessage(Message message) {
        if (paused) {
            if (shouldQueue(message)) {
                // The Looper recycles the original after handleMessage returns, so a copy is
                // stored.
                Message messageCopy = new Message();
                messageCopy.copyFrom(message);
                queue.add(messageCopy);
            }
        } else {
            processMessage(message);
        }
    }

    protected abstract boolean shouldQueue(Message message);
    
    protected abstract void processMessage(Message message);
    
    public final void pause() {
        paused = true;
    }
    
    public final void resume() {
        paused = false;
        while (queue.size() > 0) {
            Message m = queue.elementAt(0);
            queue.removeElementAt(0);
            // Re-sent in arrival order; if pause runs before they are delivered, they are filtered
            // and queued again.
            sendMessage(m);
        }
    }

}
