/*
 * Groups named int constants by kind into nested final holder classes, with no logic of its own.
 */
package com.xiaomi.market.sdk;

/**
 * All members are static nested classes, so code reads values through paths like
 * Resources2.Strings.app_name.
 */
public final class Resources2 {

	public static final class Xml {

		/**
		 * Static final int literals are compile-time constants that Java inlines into reading
		 * code, so changing one needs those readers rebuilt.
		 */
		public static final int file_paths = 2131165184;
	}

	public static final class Style {

		public static final int AppBaseTheme = 2131427498;

		public static final int AppTheme = 2131427499;
	}

	public static final class Strings {

		public static final int app_name = 2131296330;

		public static final int xiaomi_bytes_unit = 2131296587;

		public static final int xiaomi_connect_download_manager_fail = 2131296588;

		public static final int xiaomi_external_storage_unavailable = 2131296589;

		public static final int xiaomi_kilobytes_unit = 2131296590;

		public static final int xiaomi_megabytes_unit = 2131296591;

		public static final int xiaomi_update_dialog_message = 2131296592;

		public static final int xiaomi_update_dialog_message_diff = 2131296593;

		public static final int xiaomi_update_dialog_title = 2131296594;
	}

	public static final class Layout {

		public static final int main = 2130968674;
	}

	public static final class Id {

		public static final int button = 2131691829;
	}
}
