package com.mathworks.addons_common.sidepanel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host's NotificationUtils: builds the side panel's messages.
 */
public final class NotificationUtils {

    private NotificationUtils() {
    }

    @NotNull
    public static Map<String, String> getInstallFailedMessage(final String identifier, final String name, final String message) {
        final Map<String, String> installFailed = new LinkedHashMap<>();
        installFailed.put("identifier", identifier);
        installFailed.put("name", name);
        installFailed.put("message", message);
        return installFailed;
    }
}
