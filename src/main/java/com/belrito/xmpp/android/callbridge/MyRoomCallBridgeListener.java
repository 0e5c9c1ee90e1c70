/*
 * Callback for code that is handed a MyRoomCallBridge when its values change.
 */
package com.belrito.xmpp.android.callbridge;

public interface MyRoomCallBridgeListener {

    void onMyRoomCallBridgeChanged(MyRoomCallBridge myRoomCallBridge);

}
