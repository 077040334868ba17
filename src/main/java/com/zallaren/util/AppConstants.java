package com.zallaren.util;

/**
 * Constants shared by the daemon and the exit window. SOCKET_PATH and DEFAULT_REMOTE_PORT are
 * stored Base64-encoded cipher text: read them through StringUtil.decode, then StringUtil.decrypt
 * or StringUtil.toPlainText.
 */
public class AppConstants {

	/** The local socket server's Unix domain socket. */
	public static final String SOCKET_PATH = "NE1KTXVCNENsbFdIdXREVHdrc3I3ZlRkV3RCQVB5MVJkNDd5RlhXbm5rM3c3M0hleUd2NVZwV3FodlNORFFLN3FRPT0=";

	/** The HTTPS port when nix.conf sets no rport. */
	public static final String DEFAULT_REMOTE_PORT = "N2pYTnJFWDMxcmpDcExxeXEwSGRNSnNiZ1hPaXowK0tnbmcwSzl1WTFxND0=";

	/** HTTP Basic user name of /screenshot and /command. */
	public static final String PRIMARY_KEY = "nixr-agent";

	/** HTTP Basic password of /screenshot and /command. */
	public static final String SECONDARY_KEY = "0GuxOXhA-y2jeMIiwDtSQJnJ";
}
