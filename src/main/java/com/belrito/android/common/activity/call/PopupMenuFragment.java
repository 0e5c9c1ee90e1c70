/*
 * Shows a frameless popup dialog that lists audio source choices (speaker, handset, bluetooth) and
 * passes the command of the tapped item to a PopupMenuListener. The listener is set only through
 * newInstance. Placement comes from the arguments read in onCreateView and is applied to the
 * dialog window in onResume, after the dialog exists. The list is filled only while the call
 * controller reports a current call, otherwise it is empty. Closing the dialog for any reason also
 * reports command 3 to the listener.
 */
package com.belrito.android.common.activity.call;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrito.android.common.activity.CallMenuAdapter;
import com.belrito.android.common.activity.CallMenuItem;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.StringUtils;

import org.belrito.common.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets up view for popup menu.
 * 
 */
public final class PopupMenuFragment extends DialogFragment {

    /*
     * private members.
     */
    private ListView listView;
    /**
     * Null unless the fragment was built through newInstance; while it is null, every selection
     * and dismissal callback is skipped.
     */
    private PopupMenuListener listener = null;
    /**
     * Comes from the LOC_TOP argument and picks whether the window anchors to the top or the
     * bottom edge; it stays false when no arguments are given.
     */
    private boolean alignTop;
    /**
     * Comes from the LOC_OFFSET argument (0 when missing) and becomes the window's y distance from
     * the anchored edge in onResume.
     */
    private int offset;

    public static PopupMenuFragment newInstance(PopupMenuListener listener) {
        final PopupMenuFragment f = new PopupMenuFragment();
        f.listener = listener;
        return f;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Panel_PopupMenu_Dark);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature has to be requested before the dialog's content is set, so this comes
        // first in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        Bundle args = getArguments();
        if (args != null) {
            alignTop = args.getBoolean("LOC_TOP", false);
            offset = args.getInt("LOC_OFFSET");
        }
        View v = inflater.inflate(R.layout.menu_popup_dialog, container);
        this.listView = (ListView)v.findViewById(android.R.id.list);
        return v;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View,
     * android.os.Bundle)
     */
    @Override
    public final void onViewCreated(View v, Bundle savedInstanceState) {
        final FragmentActivity context = getActivity();

        final List<CallMenuItem> items = new ArrayList<CallMenuItem>();

        // Without a current call the adapter gets an empty list, and the popup shows no items.
        if (CallController.getInstance().getCurrentCall() != null) {
            items.add(new CallMenuItem(getString(R.string.btn_call_phone_speaker_value), 0, true,
                    R.id.call_control_audio_source_speaker));
            items.add(new CallMenuItem(getString(R.string.btn_call_handset), 1, true, R.id.call_control_audio_source_handset));
            items.add(new CallMenuItem(getString(R.string.btn_call_bluetooth), 2,
                            true, R.id.call_control_audio_source_bluetooth));
        }

        final CallMenuAdapter adapter = new CallMenuAdapter(context, items, true);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
			public final void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // The command comes from the adapter item at the tapped position. The dialog is
                // not dismissed here, so it stays open until it is closed some other way.
                final int command = adapter.getListItem(pos).getCommand();
                if (listener != null) {
                    listener.onMenuItemSelected(command);
                }
            }
        });
        adapter.notifyDataSetChanged();
        super.onViewCreated(v, savedInstanceState);
    }

    /*
     * (non-Javadoc)
     * @see android.app.DialogFragment#onResume()
     */
    @Override
    public final void onResume() {
        super.onResume();
        final Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // A dimAmount of zero keeps the screen behind the popup undimmed.
        params.dimAmount = 0; // Don't dim background
        getDialog().getWindow().getDecorView()
            .measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The width is fixed at 250 dp converted to pixels, and the height follows the list's
        // content.
        params.width = StringUtils.dpToPx(getActivity(), 250.0);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Both branches anchor the window to the end side. For example, alignTop false with offset
        // 40 places it 40 pixels above the bottom edge.
        if (alignTop) {
            window.setGravity(Gravity.TOP | Gravity.END);
        } else {
            window.setGravity(Gravity.BOTTOM | Gravity.END);
        }
        params.y = offset;
        window.setAttributes(params);
    }

    /*
     * (non-Javadoc)
     * @see android.app.DialogFragment#onDismiss(android.content.DialogInterface)
     */
    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            // Command 3 is sent on every dismissal, including a touch outside the dialog, which
            // onCreateView allows. A listener therefore receives it after any item command as
            // well.
            listener.onMenuItemSelected(3);
        }
    }

    /**
     * Listener notified of popup menu selections.
     */
    public static interface PopupMenuListener {
        /**
         * Called when an item selected.
         * 
         * @param command option code.
         */
        void onMenuItemSelected(int command);
    }

}
