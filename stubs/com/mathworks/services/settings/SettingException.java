package com.mathworks.services.settings;

/**
 * Stand-in for the host's SettingException: a setting that can't be read or written.
 */
public class SettingException extends Exception {

    public SettingException(final String message) {
        super(message);
    }
}
