/*
 * Gathers fixed integer identifiers for named string entries under the nested StringResources
 * class, which callers read as constants.
 */
package com.belrito.android.xsilibrary;

public final class XsiResources {

	/**
	 * Each field is a compile-time constant, so Java copies its value into every class that reads
	 * it; a changed value takes effect there only after those classes are recompiled.
	 */
	public static final class StringResources {
		public static final int app_name = 2131230767;

		public static final int default_actions_path = 2131231678;

		public static final int default_basic_calllog_url = 2131231679;

		public static final int default_calls_url = 2131231680;

		public static final int default_device_token_url = 2131231681;

		public static final int default_device_url = 2131231682;

		public static final int default_directories_url = 2131231683;

		public static final int default_enhanced_calllog_url = 2131231684;

		public static final int default_group_path = 2131231685;

		public static final int default_imrn_url = 2131231686;

		public static final int default_mobile_identity_url = 2131231687;

		public static final int default_newcall_url = 2131231688;

		public static final int default_profile_logintoken = 2131231689;

		public static final int default_profile_url = 2131231690;

		public static final int default_services_url = 2131231691;

		public static final int default_user_path = 2131231692;

		public static final int default_xsi_version = 2131231694;
	}
}
