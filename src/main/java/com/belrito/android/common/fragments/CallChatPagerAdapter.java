package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.activity.call.CallControllerFragment;
import com.belrito.android.common.activity.call.InCallFragment;
import com.belrito.android.common.callbacks.FragmentListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.screensharing.ScreenSharingFragment;
import com.belrito.android.log.Logger;
import com.belrito.uss.IUssCallbacksListener;

import java.util.ArrayList;

/**
 * Pager adapter over a mutable list of chat, call, screen sharing and "Xsi" pages. The lookups
 * below return the first match of each type, so each type is expected at most once. Chat is kept
 * at index 0 and call at index 1 when both exist.
 */
public class CallChatPagerAdapter extends PagerAdapter {

	private static final String TAG = CallChatPagerAdapter.class.getSimpleName();

	/**
	 * Page to focus on the next focus update:
	 * <ul>
	 * <li>1 - chat, see focusChat()</li>
	 * <li>2 - call, see focusCall()</li>
	 * <li>3 - screen sharing, see focusScreenSharing()</li>
	 * <li>-1 - no pending focus</li>
	 * </ul>
	 */
	private int pendingFocus = -1;

	private final FragmentManager fragmentManager;
	private FragmentListener pagerListener;

	/**
	 * Collection of fragments to manage by implementation of this adapter. Each
	 * fragment is a separate page in a group call pager view.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	private FragmentTransaction fragmentTransaction = null;
	private Fragment primaryFragment = null;

	private ViewPager viewPager;

	public CallChatPagerAdapter(FragmentManager fragmentManager, ViewPager viewPager,
			FragmentListener pagerListener) {
		this.fragmentManager = fragmentManager;
		this.viewPager = viewPager;
		this.viewPager.setAdapter(this);
		this.viewPager.setOffscreenPageLimit(3);
		this.pagerListener = pagerListener;
	}

	@Override
	public void startUpdate(ViewGroup view) {
	}

	/**
	 * Creates fragment view.
	 * 
	 * @param container container view for the fragment
	 * @param position index of fragment in this adapter's collection
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// One transaction is shared by instantiate and destroy calls until finishUpdate sets it back to
		// null.
		if (fragmentTransaction == null) {
			fragmentTransaction = fragmentManager.beginTransaction();
		}

		// Tags are keyed by the fragment's hashCode rather than its position. A page shifted by an
		// insert at index 0 still finds its already added fragment. Example: container id 5 and
		// hash 123 give "android:switcher:5:123".
		final long itemId = getFragment(position).hashCode();
		final String name = "android:switcher:" + container.getId() + ":" + itemId;
		Fragment fragment = fragmentManager.findFragmentByTag(name);

		if (fragment != null) {
			fragmentTransaction.attach(fragment);
		} else {
			fragment = getFragment(position);
			fragmentTransaction.add(container.getId(), fragment, name);
		}
		// Only the fragment last passed to a(Object) reports menu and user visibility; every other
		// page starts hidden.
		if (fragment != primaryFragment) {
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (fragmentTransaction == null) {
			fragmentTransaction = fragmentManager.beginTransaction();
		}
		fragmentTransaction.detach((Fragment) object);
	}

	/**
	 * Makes the given fragment the visible one and updates the focus state of
	 * chat fragments when switching to or from them.
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != primaryFragment) {
			if (primaryFragment != null) {
				primaryFragment.setMenuVisibility(false);
				primaryFragment.setUserVisibleHint(false);

				// Chat focus changes only across a chat/non-chat boundary. Leaving a focused chat
				// for another page clears its focus, and entering an unfocused chat from another
				// page sets it. Chat-to-chat switches and the very first primary page leave focus
				// untouched.
				if (primaryFragment instanceof ChatFragment && ((ChatFragment) primaryFragment).isInFocus()) {
					if (fragment instanceof ChatFragment) {
						// skip when switching between chats
					} else {
						((ChatFragment) primaryFragment).setInFocus(false);
					}
				} else if (fragment instanceof ChatFragment && !((ChatFragment) fragment).isInFocus()) {
					if (primaryFragment instanceof ChatFragment) {
						// skip when switching between chats
					} else {
						((ChatFragment) fragment).setInFocus(true);
					}
				}

			}
			// A null object still replaces primaryFragment, so the next call treats the previous
			// page as absent.
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			primaryFragment = fragment;
		}
	}

	/**
	 * Commits the pending fragment transaction, if any.
	 */
	@Override
	public void finishUpdate(ViewGroup container) {
		if (fragmentTransaction != null) {
			fragmentTransaction.commitAllowingStateLoss();
			fragmentTransaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		// No adapter state is kept; after recreation the pages come only from the fragments list.
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}

	/**
	 * Selects page in the view pager by index of fragment in this adapter's
	 * collection.
	 * 
	 * @param position index of fragment in adapter's collection
	 */
	private void selectPage(int position) {
		Logger.logDebug(TAG, "setCurrentItem: " + position);
		if (viewPager.getCurrentItem() != position) {
			viewPager.setCurrentItem(position);
		}
	}

	/**
	 * Gets the fragment that is currently in focus.
	 * 
	 * @return in-focus fragment - current page in view pager
	 */
	public Fragment getPrimaryFragment() {
		// This reads the list at viewPager.getCurrentItem() and can differ from primaryFragment. The list must
		// not be empty for that index to be used.
		return (fragments.isEmpty() ? null : fragments.get(viewPager.getCurrentItem()));
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	/**
	 * Gets fragment in adapter's collection by position in the collection.
	 * 
	 * @param position position in adapter's collection
	 * @return fragment in adapter's collection
	 */
	public Fragment getFragment(int position) {
		Logger.logDebug(TAG, "getItem: " + position);
		return fragments.get(position);
	}

	@Override
	public int getItemPosition(Object object) {
		Logger.logDebug(TAG, "getItemPosition: " + fragments.indexOf(object) + object);

		// Removed fragments map to POSITION_NONE so the pager drops them. Kept ones report their
		// current index, so pages shifted by inserts follow their fragment.
		int index = fragments.indexOf(object);
		if (index == -1) {
			index = POSITION_NONE;
		}
		return index;
	}

	/**
	 * Removes call and chat fragments, adds "Xsi" feature fragment to the
	 * adapter's collection and selects the fragment's page in view pager.
	 */
	public void showXsiFragment() {
		// The screen sharing page, if any, is left in place.
		removeCallFragment();
		removeChatFragment();
		InCallFragment xsiFragment = getXsiFragment();
		if (xsiFragment == null) {
			xsiFragment = new InCallFragment();
			fragments.add(xsiFragment);
		}
		notifyDataSetChanged();
		selectPage(fragments.indexOf(xsiFragment));
	}

	/**
	 * Adds chat and call fragments to this adapter's collection and updates the
	 * selected page in view pager.
	 */
	public void showChatAndCall(ChatBean chat, Call call) {
		// Computed before the chat fragment is replaced, so updateFocus sees whether the chat
		// changed. It is also true when no chat page exists or chat is null.
		final boolean isChatChange = (!isChatActive(chat));

		updateChatFragment(chat, call, isChatChange);
		updateFocus(call, isChatChange);
	}

	/**
	 * Shows chat page.
	 * <p>
	 * If chat session has screen sharing state enabled, screen sharing fragment
	 * is added to this adapter's collection, otherwise it is removed.
	 */
	public void showChatWithScreenSharing(ChatBean chat, Call call, IUssCallbacksListener ussCallbacksListener) {
		final boolean isChatChange = (!isChatActive(chat));

		updateChatFragment(chat, call, isChatChange);
		// The page is added only when sharing is enabled and a listener is given; otherwise any
		// existing one is removed. A reused fragment keeps its position, and a new one is appended
		// last.
		if (chat.isSharingAvailable() && ussCallbacksListener != null) {
			ScreenSharingFragment screenSharingFragment = getScreenSharingFragment();
			if (screenSharingFragment == null) {
				screenSharingFragment = new ScreenSharingFragment();
			}
			if (!fragments.contains(screenSharingFragment)) {
				fragments.add(screenSharingFragment);
			}
			notifyDataSetChanged();
			// Fires on every call, even when the fragment was already in the list.
			pagerListener.onFragmentAdded(screenSharingFragment);
			screenSharingFragment.setUp(ussCallbacksListener, chat);
		} else {
			Logger.logDebug(TAG, "[screen-sharing] removeScreenSharingFragment()");
			removeFragment(getScreenSharingFragment());
		}
		updateFocus(call, isChatChange);
	}

	/**
	 * Updates the chat in the view pager. New fragments are added to the
	 * adapter's collection as necessary.
	 * 
	 * @param chat the chat collection item containing conversation details
	 * @param call call to show on the call page
	 * @param isChatChange indicates if this is chat page to be updated
	 */
	private void updateChatFragment(ChatBean chat, Call call, boolean isChatChange) {
		if (chat == null) {
			removeChatFragment();
		} else if (isChatChange) {
			Logger.logDebug(TAG, "replaceChatFragment()" + chat);
			removeChatFragment();
			ChatFragment chatFragment = null;
			if (chat.getType() == 2) {
				chatFragment = new GroupChatFragment();
			} else {
				chatFragment = new OneOnOneChatFragment();
			}
			Bundle arg = new Bundle();
			arg.putString("com.belrito.android.common.activity.SEESION_ID_EXTRA", chat.getId());
			chatFragment.setArguments(arg);
			// Chat always goes first, shifting every other page right by one.
			fragments.add(0, chatFragment);
			notifyDataSetChanged();
			pagerListener.onFragmentAdded(chatFragment);
		}
		// An existing call page is kept as is; the call argument only decides whether a call page
		// exists.
		if (call == null) {
			removeCallFragment();
		} else if (getCallFragment() == null) {
			CallControllerFragment callFragment = new CallControllerFragment();
			// Examples: [chat, sharing] becomes [chat, call, sharing], [chat] becomes [chat,
			// call], and [] becomes [call].
			if (fragments.size() > 1) {
				fragments.add(1, callFragment);
			} else {
				fragments.add(callFragment);
			}
			notifyDataSetChanged();
			pagerListener.onFragmentAdded(callFragment);
		}
	}

	/**
	 * Selects the page to show, honoring a pending focus request, and then
	 * clears the request.
	 */
	private void updateFocus(Call call, boolean isChatChange) {
		CallControllerFragment callFragment = getCallFragment();
		ScreenSharingFragment screenSharingFragment = getScreenSharingFragment();
		ChatFragment chatFragment = getChatFragment();

		boolean primaryIsChat = false;
		if (pendingFocus == 2) {
			selectPage(fragments.indexOf(callFragment));
		} else if (pendingFocus == 3) {
			// && binds first. The screen sharing page, when it exists, is selected for a video call,
			// or whenever the current page is not screen sharing. Otherwise it stays on sharing.
			if (screenSharingFragment != null
					&& (call != null && call.isVideo() || !(primaryFragment instanceof ScreenSharingFragment))) {
				selectPage(fragments.indexOf(screenSharingFragment));
			}
		} else if (pendingFocus == 1) {
			if (primaryFragment instanceof ChatFragment) {
				if (screenSharingFragment != null) {
					selectPage(fragments.indexOf(screenSharingFragment));
				} else {
					primaryIsChat = true;
				}
			} else if ((primaryFragment instanceof ScreenSharingFragment) && isChatChange) {
				// stay on the screen sharing page
			} else if (chatFragment != null) {
				selectPage(fragments.indexOf(chatFragment));
				primaryIsChat = true;
			}
		} else {
			// With no pending request the preference order is screen sharing, then call, then
			// chat.
			if (screenSharingFragment != null) {
				selectPage(fragments.indexOf(screenSharingFragment));
			} else if (callFragment != null) {
				selectPage(fragments.indexOf(callFragment));
			} else if (chatFragment != null) {
				selectPage(fragments.indexOf(chatFragment));
				primaryIsChat = true;
			}
		}
		// Chat focus ends up true only when this method chose or kept the chat page.
		if (chatFragment != null) {
			chatFragment.setInFocus(primaryIsChat);
		}
		// A focus request applies to one update only.
		pendingFocus = -1;
	}

	public void focusChat() {
		pendingFocus = 1;
	}

	public void focusCall() {
		pendingFocus = 2;
	}

	public void focusScreenSharing() {
		pendingFocus = 3;
	}

	/**
	 * Verifies if chat bean refers to the currently displayed chat.
	 * 
	 * @param chatBean the chat bean collection item to check
	 * @return {@code true} if chat displayed is the same as chat bean,
	 *         {@code false} otherwise
	 */
	private boolean isChatActive(ChatBean chatBean) {
		ChatFragment chatFragment = getChatFragment();
		if (chatFragment != null) {
			ChatBean chat = chatFragment.getChatBean();
			if (chat != null) {
				return chat.equals(chatBean);
			}
		}
		return false;
	}

	/**
	 * Removes fragment from this adapter's collection if it contains provided
	 * fragment and dispatches the event of fragment removal for the pager
	 * component to take care of it.
	 * 
	 * @param fragment the fragment removed
	 */
	private void removeFragment(Fragment fragment) {
		if (fragment != null) {
			fragments.remove(fragment);
			// Removal from the list and onFragmentRemoved happen even if notifyDataSetChanged() throws.
			try {
				notifyDataSetChanged();
			} catch (Exception ex) {
				// the activity may already be gone
				Logger.logError(TAG, "Exception activity already died");
			}
			pagerListener.onFragmentRemoved(fragment);
		}
	}

	/**
	 * Removes chat fragment from this adapter's collection.
	 */
	private void removeChatFragment() {
		Logger.logDebug(TAG, "removeChatFragment()");
		ChatFragment chatFragment = getChatFragment();
		if (chatFragment != null) {
			// Focus is cleared before removal so the chat does not stay marked in focus.
			chatFragment.setInFocus(false);
			removeFragment(chatFragment);
		}
	}

	/**
	 * Removes call fragment from this adapter's collection.
	 */
	private void removeCallFragment() {
		Logger.logDebug(TAG, "removeCallFragment()");
		CallControllerFragment callFragment = getCallFragment();
		if (callFragment != null) {
			// The call page is cleaned up before it leaves the list.
			callFragment.cleanUp();
			removeFragment(callFragment);
		}
	}

	/**
	 * Removes "Xsi" fragment from this adapter's collection.
	 */
	public void removeXsiCallFragment() {
		Logger.logDebug(TAG, "removeXsiCallFragment()");
		removeFragment(getXsiFragment());
	}

	/**
	 * Searches through the collection for chat fragment.
	 * 
	 * @return chat fragment or {@code null} if not found
	 */
	public ChatFragment getChatFragment() {
		ChatFragment chatFragment = null;
		for (Fragment fragment : fragments) {
			if (fragment instanceof ChatFragment) {
				chatFragment = (ChatFragment) fragment;
				break;
			}
		}
		return chatFragment;
	}

	/**
	 * Searches adapter's collection for "Xsi" fragment.
	 * 
	 * @return "Xsi" fragment or {@code null} if not found
	 */
	public InCallFragment getXsiFragment() {
		InCallFragment xsiFragment = null;
		for (Fragment fragment : fragments) {
			if (fragment instanceof InCallFragment) {
				xsiFragment = (InCallFragment) fragment;
				break;
			}
		}
		return xsiFragment;
	}

	/**
	 * Searches through this adapter's collection for call fragment.
	 * 
	 * @return call fragment collection element or {@code null} if not found
	 */
	public CallControllerFragment getCallFragment() {
		CallControllerFragment callFragment = null;
		for (Fragment fragment : fragments) {
			if (fragment instanceof CallControllerFragment) {
				callFragment = (CallControllerFragment) fragment;
				break;
			}
		}
		return callFragment;
	}

	/**
	 * Searches through this adapter's collection for screen sharing fragment.
	 * 
	 * @return screen sharing fragment collection element or {@code null} if not
	 *         found
	 */
	public ScreenSharingFragment getScreenSharingFragment() {
		ScreenSharingFragment screenSharingFragment = null;
		for (Fragment fragment : fragments) {
			if (fragment instanceof ScreenSharingFragment) {
				screenSharingFragment = (ScreenSharingFragment) fragment;
				break;
			}
		}
		return screenSharingFragment;
	}
}
