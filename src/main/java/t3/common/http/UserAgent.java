/*
 * Builds a User-Agent value from the build version and the operating system name.
 */
package t3.common.http;

import org.apache.commons.lang3.SystemUtils;

import t3.utils.AppInfo;

public class UserAgent {
	public static String buildUserAgent() {
		return "SampleClient/%s (%s)".formatted(AppInfo.getBuild().getVersion(), SystemUtils.OS_NAME);
	}
}
