package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the detail fragments of the main screen by tag. On phones (single pane) they cover the
 * tabs in the left panel; on tablets they sit in the right panel. Only the top one is visible.
 * The welcome fragment of tablets stays at the bottom and is not a detail.
 */
public final class FragmentPanelManager {

    private static final String WELCOME_FRAGMENT_TAG = "WELCOME_FRAGMENT_TAG";

    private static final String COMMUNICATION_FRAGMENT_TAG = "COMMUNICATION_FRAGMENT_TAG";

    private final FragmentManager fragmentManager;

    private final int containerId;

    /** Tags of the added fragments, the visible one last. */
    private final ArrayList<String> tags = new ArrayList<String>();

    private final HashMap<String, Fragment> fragments = new HashMap<String, Fragment>();

    private boolean paused;

    public FragmentPanelManager(FragmentManager fragmentManager, View leftPanel, View rightPanel,
            boolean singlePane) {
        this.fragmentManager = fragmentManager;
        this.containerId = singlePane ? leftPanel.getId() : rightPanel.getId();
    }

    public Fragment findFragment(String tag) {
        return fragments.get(tag);
    }

    public boolean hasFragment(String tag) {
        return tags.contains(tag);
    }

    /**
     * Adds the fragment on top under the tag, replacing one with the same tag.
     */
    public void addFragment(String tag, Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment old = findFragment(tag);
        if (old != null) {
            ft.remove(old);
        }
        tags.remove(tag);
        hideTop(ft);
        ft.add(containerId, fragment, tag);
        tags.add(tag);
        fragments.put(tag, fragment);
        commit(ft);
    }

    /**
     * Brings the fragment of the tag to the top, creating the welcome or communication fragment
     * when it is missing. Returns null for another missing tag.
     */
    public Fragment showFragment(String tag) {
        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = create(tag);
            if (fragment != null) {
                addFragment(tag, fragment);
            }
        } else if (!isTop(tag)) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            hideTop(ft);
            tags.remove(tag);
            tags.add(tag);
            ft.show(fragment);
            commit(ft);
        }
        return fragment;
    }

    /**
     * Shows a new fragment for the tag with the arguments, replacing the current one.
     */
    public void showFragmentWithArgs(String tag, Bundle args) {
        Fragment fragment = create(tag);
        if (fragment != null) {
            fragment.setArguments(args);
            addFragment(tag, fragment);
        }
    }

    public void closeFragment(String tag) {
        Fragment fragment = findFragment(tag);
        boolean wasTop = isTop(tag);
        tags.remove(tag);
        fragments.remove(tag);
        if (fragment != null) {
            // Hidden on its own first, so that it hears onHiddenChanged(true) while still attached.
            commit(fragmentManager.beginTransaction().hide(fragment));
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(fragment);
            if (wasTop) {
                showTop(ft);
            }
            commit(ft);
        }
    }

    /**
     * Closes every detail fragment; the welcome fragment stays.
     */
    public void closeAll() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (String tag : new ArrayList<String>(tags)) {
            if (!WELCOME_FRAGMENT_TAG.equals(tag)) {
                Fragment fragment = findFragment(tag);
                if (fragment != null) {
                    ft.remove(fragment);
                }
                tags.remove(tag);
                fragments.remove(tag);
            }
        }
        showTop(ft);
        commit(ft);
    }

    /**
     * Closes the top detail fragment. Returns false when there was none.
     */
    public boolean popBackStack() {
        if (!isDetailShown()) {
            return false;
        }
        closeFragment(tags.get(tags.size() - 1));
        return true;
    }

    public boolean isDetailShown() {
        return !tags.isEmpty() && !isTop(WELCOME_FRAGMENT_TAG);
    }

    public boolean isFragmentVisible(String tag) {
        Fragment fragment = findFragment(tag);
        return fragment != null && isTop(tag) && !fragment.isHidden();
    }

    /** The activity paused: later changes may be lost if it saves its state meanwhile. */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    private static Fragment create(String tag) {
        if (COMMUNICATION_FRAGMENT_TAG.equals(tag)) {
            return new ChatHost();
        } else if (WELCOME_FRAGMENT_TAG.equals(tag)) {
            return new Fragment();
        }
        return null;
    }

    private boolean isTop(String tag) {
        return !tags.isEmpty() && tags.get(tags.size() - 1).equals(tag);
    }

    private void hideTop(FragmentTransaction ft) {
        Fragment top = tags.isEmpty() ? null : findFragment(tags.get(tags.size() - 1));
        if (top != null) {
            ft.hide(top);
        }
    }

    private void showTop(FragmentTransaction ft) {
        Fragment top = tags.isEmpty() ? null : findFragment(tags.get(tags.size() - 1));
        if (top != null) {
            ft.show(top);
        }
    }

    private void commit(FragmentTransaction ft) {
        if (paused) {
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }
    }
}
