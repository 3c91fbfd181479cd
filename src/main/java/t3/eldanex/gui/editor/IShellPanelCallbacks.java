package t3.eldanex.gui.editor;

import java.util.List;

/**
 * What the shell controller tells the raw shell output panel.
 */
interface IShellPanelCallbacks {

    void resetOutput();

    void clearNotices();

    void onShellStarted();

    void onSshReplicaSetConnected();

    void onShellTerminated();

    void onShellRunning();

    void onShellFinished();

    void onResults(List results);

    ResultsViewer getOutput();
}
