package com.zallaren.nixrobot;

import com.sun.net.httpserver.BasicAuthenticator;

/**
 * Basic authentication of /screenshot and /command.
 */
public class CredentialsAuthenticator extends BasicAuthenticator {

    /**
     * Singleton instance.
     */
    private static final CredentialsAuthenticator instance = new CredentialsAuthenticator();

    /**
     * Private constructor.
     */
    private CredentialsAuthenticator() {
        super("nixr");
    }

    /**
     * Accept the key pair, or the key pair with its suffix.
     *
     * @param username the user name sent
     * @param password the password sent
     * @return whether the pair is accepted
     */
    @Override
    public boolean checkCredentials(String username, String password) {
        return (NixUtils.getPrimaryKey().equals(username) && NixUtils.getSecondaryKey().equals(password))
                || (NixUtils.getPrimaryKeyWithSuffix().equals(username)
                        && NixUtils.getSecondaryKeyWithSuffix().equals(password));
    }

    /**
     * Get {@link CredentialsAuthenticator} instance.
     *
     * @return the singleton instance
     */
    public static CredentialsAuthenticator getInstance() {
        return instance;
    }
}
