/*
 * Callback with no arguments that answers a yes-or-no question.
 */
package com.belrito.android.common.callbacks;

public interface ConditionCheck {

    boolean check();
}
