package t3.utils.shell;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import app.utils.connman.Connection3;
import t3.utils.AppDirectories;

/**
 * A mongo shell process (mongosh or the legacy mongo shell) fed through its standard input. Its
 * prompt is set to a control character that is stripped from the output, and each run ends with a
 * marker line, so the output of one run and its end can be told apart.
 */
public class MongoShell {

    private static final char PROMPT = '\u0001';
    private static final char MARK = '\u0002';

    private final Process process;
    private final BufferedWriter input;
    private final Consumer<List<String>> output;
    private final Runnable finished;
    private final CountDownLatch ready = new CountDownLatch(1);
    private final StringBuilder banner = new StringBuilder();
    private volatile boolean running;
    private volatile boolean fresh;
    private volatile String database;

    /**
     * Starts the shell on the connection's deployment and database. Output lines of runs go to
     * output, finished runs to finished, and the end of the process to exited.
     */
    public MongoShell(String executable, Connection3 connection, String database, Consumer<List<String>> output,
            Runnable finished, Runnable exited) throws IOException {
        this.output = output;
        this.finished = finished;
        this.database = database == null || database.isEmpty() ? "test" : database;
        List<String> command = new ArrayList<>(List.of(executable, connection.getUri(), "--norc"));
        if (connection.getConfig().hasUser()) {
            command.add("--password");
            command.add(connection.getConfig().getAuthSettings().getPassword().getPlainText());
        }
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // A home of its own keeps the shell's telemetry and update checks off and its history apart.
        Path home = AppDirectories.resolveFile("mongosh");
        Path config = home.resolve(".mongodb/mongosh/config");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"enableTelemetry\":false,\"disableGreetingMessage\":true,\"updateURL\":\"\"}");
        builder.environment().put("HOME", home.toString());
        builder.environment().put("USERPROFILE", home.toString());
        process = builder.start();
        input = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(this::read, "Mongo shell output");
        reader.setDaemon(true);
        reader.start();
        Thread waiter = new Thread(() -> {
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ready.countDown();
            exited.run();
        }, "Mongo shell exit");
        waiter.setDaemon(true);
        waiter.start();
        write("prompt = \"\\u0001\"; db = db.getSiblingDB(" + quote(this.database) + "); print(\"\\u0002READY\")");
    }

    /** Waits until the shell is ready and returns what it printed on start. */
    public String awaitStart(long seconds) throws IOException {
        try {
            if (!ready.await(seconds, TimeUnit.SECONDS)) {
                stop();
                throw new IOException("The mongo shell did not start within " + seconds + " seconds.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!process.isAlive()) {
            throw new IOException(banner.toString().trim());
        }
        return banner.toString();
    }

    /** Runs the script; its output arrives through the output consumer, its end through finished. */
    public void run(String script) throws IOException {
        running = true;
        fresh = true;
        write(script + "\nprint(\"\\u0002DONE\")");
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isAlive() {
        return process.isAlive();
    }

    /** The database the shell is using, followed by "use" commands. */
    public String getDatabase() {
        return database;
    }

    public void stop() {
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
    }

    private synchronized void write(String text) throws IOException {
        input.write(text);
        input.write('\n');
        input.flush();
    }

    /** The text as a double-quoted JavaScript string. */
    public static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void read() {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    take(line.toString(), lines);
                    line.setLength(0);
                    if (!reader.ready() && !lines.isEmpty()) {
                        output.accept(new ArrayList<>(lines));
                        lines.clear();
                    }
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
        } catch (IOException e) {
            Logger.debug(e, "Mongo shell output closed");
        }
        if (!lines.isEmpty()) {
            output.accept(lines);
        }
    }

    /** Strips prompts from the line, then keeps it as output or acts on a marker. */
    private void take(String raw, List<String> lines) {
        String text = raw.replaceAll(PROMPT + "(\\.\\.\\. )*", "");
        int mark = text.indexOf(MARK);
        if (mark >= 0 && text.startsWith("READY", mark + 1)) {
            ready.countDown();
        } else if (mark >= 0) {
            if (mark > 0) {
                lines.add(text.substring(0, mark));
            }
            output.accept(new ArrayList<>(lines));
            lines.clear();
            running = false;
            finished.run();
        } else if (ready.getCount() > 0) {
            banner.append(text).append('\n');
        } else if (running && !(fresh && text.isEmpty())) {
            fresh = false;
            if (text.startsWith("switched to db ")) {
                database = text.substring("switched to db ".length()).trim();
            }
            lines.add(text);
        }
    }

    /** The executable for the connection: its own shell if set, else the shell of its version. */
    public static String executableFor(Connection3 connection) {
        ToolLocator tool = connection.getConfig().mongoShell;
        if (tool == null || !new File(tool.getPath()).canExecute()) {
            tool = ToolLocator.locate(connection.getConfig().defaultBundledShellVersionV2);
        }
        return tool.getPath();
    }
}
