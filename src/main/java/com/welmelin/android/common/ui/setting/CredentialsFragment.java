package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrito.xmpp.android.callbridge.MyRoomCallBridge;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeListener;
import com.belrito.xmpp.android.iq.ClientInfo;
import com.smartucone.android.R;

/**
 * Content of the My Room call bridge credentials screen: dial number, conference id, moderator and
 * security PIN of the user's bridge as ClientInfo keeps it. Leaving the screen saves changed values
 * (private storage, then the update node the user's other clients follow); a change synced in from
 * another client while the screen is open is shown.
 */
public class CredentialsFragment extends Fragment implements MyRoomCallBridgeListener
{
    private EditText dialNumber;
    private EditText confId;
    private EditText moderatorPin;
    private EditText securityPin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.my_room_callbridge_credentials_fragment, container, false);
        dialNumber = (EditText) view.findViewById(R.id.callbridge_dial_number);
        confId = (EditText) view.findViewById(R.id.callbridge_conf_id);
        moderatorPin = (EditText) view.findViewById(R.id.callbridge_moderator_pin);
        securityPin = (EditText) view.findViewById(R.id.callbridge_security_pin);
        show(current());
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ClientInfo.getInstance(getActivity()).setMyRoomCallBridgeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ClientInfo.getInstance(getActivity()).setMyRoomCallBridgeListener(null);
    }

    /** Called on the sync thread. */
    @Override
    public void onMyRoomCallBridgeChanged(final MyRoomCallBridge myRoomCallBridge)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    show(myRoomCallBridge);
                }
            });
        }
    }

    /** Saves the values when they differ from the kept ones. */
    public void onActivityBackPressed()
    {
        if (dialNumber == null)
        {
            return;
        }
        MyRoomCallBridge bridge = new MyRoomCallBridge();
        bridge.setDialNumber(dialNumber.getText().toString().trim());
        bridge.setConfId(confId.getText().toString().trim());
        bridge.setModeratorPin(moderatorPin.getText().toString().trim());
        bridge.setSecurityPin(securityPin.getText().toString().trim());
        if (!bridge.toXML().equals(current().toXML()))
        {
            ClientInfo.getInstance(getActivity()).saveMyRoomCallBridge(bridge);
        }
    }

    private MyRoomCallBridge current()
    {
        MyRoomCallBridge bridge = ClientInfo.getInstance(getActivity()).getMyRoomCallBridge();
        return bridge != null ? bridge : new MyRoomCallBridge();
    }

    private void show(MyRoomCallBridge bridge)
    {
        if (dialNumber != null && bridge != null)
        {
            dialNumber.setText(bridge.getDialNumber());
            confId.setText(bridge.getConfId());
            moderatorPin.setText(bridge.getModeratorPin());
            securityPin.setText(bridge.getSecurityPin());
        }
    }
}
