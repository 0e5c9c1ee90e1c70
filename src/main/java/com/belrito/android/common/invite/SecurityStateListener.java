package com.belrito.android.common.invite;

/**
 * Receives security classification changes from the {@link SecurityClassificationManager}.
 */
public interface SecurityStateListener {

	void onSecurityClassificationChanged(String newLevel);

	void onSecurityClassificationChangeFailed();

	void onSecurityClassificationUpdated();

	void onSecurityClassificationDisabled();
}
