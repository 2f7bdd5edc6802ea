package tunnel;

import com.velvatix.tunnel.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import logging.LogMessage;

/**
 * The tunnel's status and log hub. The tunnel reports its state strings ("INICIANDO", "CONECTADO",
 * "PARANDO", "DESCONECTADO") and its running flag here; screens, the tile and the HTML page read
 * them and listen. Listeners are called on the reporting thread.
 */
public final class VpnManager {
    public interface VpnStateListener {
        void stateChanged(String state, String msg, int localizedResId, VpnLevel level);
    }

    public interface LogListener {
        void onLogChanged();

        void onLogMessage(LogMessage logMessage);
    }

    private static final List<VpnStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<LogListener> logListeners = new CopyOnWriteArrayList<>();
    private static final List<LogMessage> logBuffer = new ArrayList<>();
    private static volatile String state = "DESCONECTADO";
    private static volatile String stateMessage = "";
    private static volatile VpnLevel level = VpnLevel.LEVEL_NOTCONNECTED;
    private static volatile boolean running;

    private VpnManager() {
    }

    /**
     * The listener is told the current state at once.
     */
    public static void register(VpnStateListener listener) {
        stateListeners.add(listener);
        listener.stateChanged(state, stateMessage, getStateResId(state), level);
    }

    public static void unregister(VpnStateListener listener) {
        stateListeners.remove(listener);
    }

    public static String getState() {
        return state;
    }

    /**
     * True from the tunnel's start until it has stopped, whatever its connection level.
     */
    public static boolean isConnected() {
        return running;
    }

    public static void setRunning(boolean isRunning) {
        running = isRunning;
    }

    public static int getStateResId(String state) {
        switch (state) {
            case "INICIANDO":
                return R.string.connecting;
            case "CONECTADO":
                return R.string.connected;
            case "PARANDO":
                return R.string.state_stopping;
            default:
                return R.string.disconnected;
        }
    }

    /**
     * Records the new state, logs its message and tells every state listener.
     */
    public static void updateState(String newState, String msg, VpnLevel newLevel) {
        state = newState;
        stateMessage = msg;
        level = newLevel;
        log(LogMessage.Level.INFO, msg);
        for (VpnStateListener listener : stateListeners) {
            listener.stateChanged(newState, msg, getStateResId(newState), newLevel);
        }
    }

    public static void logError(String msg) {
        log(LogMessage.Level.ERROR, msg);
    }

    public static void logException(Exception e) {
        logError(e.toString());
    }

    public static void addLogListener(LogListener listener) {
        logListeners.add(listener);
    }

    public static LogMessage[] getLogMessages() {
        synchronized (logBuffer) {
            return logBuffer.toArray(new LogMessage[0]);
        }
    }

    public static void clearLog() {
        synchronized (logBuffer) {
            logBuffer.clear();
        }
        for (LogListener listener : logListeners) {
            listener.onLogChanged();
        }
    }

    private static void log(LogMessage.Level logLevel, String msg) {
        LogMessage logMessage = new LogMessage(logLevel, msg, System.currentTimeMillis());
        synchronized (logBuffer) {
            logBuffer.add(logMessage);
        }
        for (LogListener listener : logListeners) {
            listener.onLogMessage(logMessage);
        }
    }
}
