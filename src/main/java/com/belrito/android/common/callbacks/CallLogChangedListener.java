package com.belrito.android.common.callbacks;

/**
 * A call log list that is told when an entry shown elsewhere was removed.
 */
public interface CallLogChangedListener extends ViewListener {
}
