/*
 * Lists the current calls from CallController, one row per call with its name, status text, and
 * hold, mute and end buttons. getView rebuilds each row from the live Call found by the item's id.
 * It compares that call with CallController's current call to decide whether hold and row taps
 * swap to the call or act on it. The item list is fetched at construction and again in
 * reloadCalls. setSelectedCall and clearSelectedCall only change which row gets the selected
 * background, and all three methods refresh the view.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrito.android.common.activity.view.CurrentCallMuteButton;
import com.belrito.android.common.activity.view.TintableImageView;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.ButtonDrawables;

import org.belrito.common.ui.R;

import java.util.ArrayList;

public final class CurrentCallsAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<CallItem> calls;

	private LayoutInflater inflater;
	private Call selectedCall;

	public CurrentCallsAdapter(Context context) {
		super();
		this.context = context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		calls = CallController.getInstance().getCurrentCalls();
	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {
		CallItemViewHolder holder = null;
		View view = convertView;

		// On first use the row's views are inflated and cached in a holder. The hold button's tint
		// list is set only here because it does not depend on the call.
		if (view == null) {
			holder = new CallItemViewHolder();

			view = inflater.inflate(R.layout.call_item, null);

			holder.nameView = (TextView) view.findViewById(R.id.name);
			holder.numberView = (TextView) view.findViewById(R.id.mobile);

			holder.holdButton = (TintableImageView) view.findViewById(R.id.hold);
			holder.holdButton.setTintStateList(ButtonDrawables.getToggleColors(context));

			holder.muteButton = (CurrentCallMuteButton) view.findViewById(R.id.mute);

			holder.endButton = (TintableImageView) view.findViewById(R.id.end);

			view.setTag(holder);
		} else {
			holder = (CallItemViewHolder) view.getTag();
		}

		final CallItem item = getCallItem(position);
		holder.nameView.setText(item.getName());

		// The item holds only an id, so if the call has gone from CallController the row gets just
		// its name updated.
		final Call call = CallController.getInstance().getCall(item.getCallId());
		final Call current = CallController.getInstance().getCurrentCall();

		if (call != null) {
			// On hold takes priority for the status text. Otherwise an outgoing call not yet
			// accepted shows callingnull, and any other call shows ongoing_call.
			int resid = R.string.ongoing_call;
			if (call.isOnHold()) {
				resid = R.string.onhold_uppercase;
			} else {
				if (call.isOutgoing()) {
					if (!call.isAccepted()) {
						resid = R.string.callingnull;
					}
				}
			}
			holder.numberView.setText(context.getString(resid));

			// The resume image also shows for remote hold, but the button is disabled then. It is
			// also disabled before the call is accepted and while video is being added.
			if (call.isOnHold() || call.isRemoteHold()) {
				holder.holdButton.setImageResource(R.drawable.active_call_btn_resume_pressed);
			} else {
				holder.holdButton.setImageResource(R.drawable.active_call_btn_hold_pressed);
			}
			holder.holdButton.setEnabled(call.isAccepted() && !call.isRemoteHold() && !CallController.getInstance().isAddingVideo());

			// Tapping hold on a call that is not the current one swaps to it, while on the current
			// call it toggles hold. Without a current call, no hold listener or description is
			// set.
			if (current != null) {
				if (current.getId() != call.getId()) {
					holder.holdButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CallController.getInstance().swapCalls(call);
						}
					});
				} else {
					holder.holdButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CallController.getInstance().toggleHold();
						}
					});
				}

				holder.holdButton.setContentDescription(call.isOnHold() ?
						context.getString(R.string.btn_call_resume_value) : context.getString(R.string.btn_call_hold_value));
			}

			holder.muteButton.updateSelection(call.isMuted());
			// Mute can be used only on an accepted call that is on hold neither locally nor
			// remotely.
			holder.muteButton.setEnabled(call.isAccepted() && !call.isOnHold() && !call.isRemoteHold());
			holder.muteButton.setContentDescription(call.isMuted() ?
					context.getString(R.string.btn_call_unmute_value) : context.getString(R.string.btn_call_mute_value));
			holder.muteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CallController.getInstance().executeMute();
				}
			});

			holder.endButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CallController.getInstance().endCall(call.getId());
				}
			});

			// Row taps follow the same rule as hold: a non-current call is swapped in, and the
			// current call sends a call-selected intent for its id.
			if (current != null) {
				if (current.getId() != call.getId()) {
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CallController.getInstance().swapCalls(call);
						}
					});
				} else {
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CallController.getInstance().getCallIntentHelper().sendCallSelectedIntent(call.getId());
						}
					});
				}
			}
			// Only the row whose call equals selectedCall gets the selected background. Every
			// other row is reset because rows are recycled.
			if (call.equals(selectedCall)) {
				view.setBackground(ContextCompat.getDrawable(context, R.drawable.listitem_background_selected));
			} else {
				view.setBackground(ContextCompat.getDrawable(context, R.drawable.listitem_background));
			}
		}
		return view;

	}

	@Override
	public int getCount() {
		return calls.size();
	}

	@Override
	public Object getItem(int position) {
		return getCallItem(position);
	}

	private CallItem getCallItem(final int position) {
		return calls.get(position);
	}

	public void reloadCalls() {
		calls = CallController.getInstance().getCurrentCalls();
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// Positions are used as ids, so an id refers to a position rather than a particular call
		// after reloadCalls.
		return position;
	}

	private static final class CallItemViewHolder {
		TextView nameView;
		TextView numberView;
		TintableImageView holdButton;
		CurrentCallMuteButton muteButton;
		TintableImageView endButton;
	}

	public void setSelectedCall(Call call) {
		selectedCall = call;
		notifyDataSetChanged();
	}

	public void clearSelectedCall() {
		selectedCall = null;
		notifyDataSetChanged();
	}
}
