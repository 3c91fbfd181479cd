package t3.eldanex.gui.editor;

import java.util.List;

/**
 * What the shell controller tells a prompt terminal about its shell process.
 */
interface ShellPanelCallbacks {

    void onReset();

    ResultsViewer getResultsViewer();

    /** Lines the shell printed; null when nothing came for a while. */
    void onOutput(List output);

    void onStart();

    void onShellStarted();

    void warnReplicaSetSsh();

    void onTerminated();

    void onDisconnected();

    void onConnected();
}
