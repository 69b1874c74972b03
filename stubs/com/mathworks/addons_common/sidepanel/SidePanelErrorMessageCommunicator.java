package com.mathworks.addons_common.sidepanel;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host's SidePanelErrorMessageCommunicator: prints on standard output the
 * messages the host would show in its side panel.
 */
public final class SidePanelErrorMessageCommunicator {
    private static final SidePanelErrorMessageCommunicator INSTANCE = new SidePanelErrorMessageCommunicator();

    private SidePanelErrorMessageCommunicator() {
    }

    @NotNull
    public static SidePanelErrorMessageCommunicator getInstance() {
        return INSTANCE;
    }

    public void publishInstallErrorMessage(@NotNull final Map<String, String> message) {
        System.out.println("side panel: install failed: " + message);
    }
}
