/*
 * Callback interface for notification updates, unread count changes, dismissal and reset.
 */
package com.belrito.android.common.notifications;

public interface NotificationCallback
{
    public void onUpdated();
    
    public void onUnreadCountChanged(int count);
    
    
    public void onDismissed();
    
    public void onReset();
}
