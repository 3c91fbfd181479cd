package t3.utils.typescript;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.google.gson.Gson;

import t3.utils.NamedThread;

/**
 * A local script engine: a Node.js process (the executable is the setting typescript.node, "node" by
 * default) that evaluates one expression per line and answers with its JSON result on one line.
 */
public final class TypeScriptEngine {
  private static final TypeScriptEngine INSTANCE = new TypeScriptEngine();
  private static final String LOOP = "const vm=require('vm');require('readline').createInterface({input:process.stdin})"
      + ".on('line',l=>{let r;try{r=JSON.stringify({ok:vm.runInThisContext(JSON.parse(l))})}catch(e){r=JSON.stringify({error:String(e)})}"
      + "process.stdout.write(r+'\\n')});";

  private Process process;
  private Writer input;
  private BufferedReader output;
  private volatile Throwable lastError;

  private TypeScriptEngine() {
  }

  public static TypeScriptEngine getInstance() {
    return INSTANCE;
  }

  /** Starts the process in the background; done receives whether it answers. */
  public void start(Consumer<Boolean> done) {
    new NamedThread(() -> {
      try {
        synchronized (this) {
          process = new ProcessBuilder(System.getProperty("typescript.node", "node"), "-e", LOOP).redirectErrorStream(true).start();
          input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
          output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        }
        done.accept(evaluate("1+1").equals("{\"ok\":2}"));
      } catch (Exception e) {
        lastError = e;
        done.accept(false);
      }
    }, "TypeScriptEngineStart").start();
  }

  /** Stops the process; done receives whether it ended. */
  public void stop(Consumer<Boolean> done) {
    Process p;
    synchronized (this) {
      p = process;
      process = null;
    }
    if (p == null) {
      done.accept(true);
      return;
    }
    try {
      p.destroy();
      done.accept(p.waitFor(5, TimeUnit.SECONDS));
    } catch (InterruptedException e) {
      lastError = e;
      Thread.currentThread().interrupt();
      done.accept(false);
    }
  }

  /** Runs a representative evaluation so the engine has compiled its hot paths before use. */
  public void warmUp() {
    try {
      evaluate("globalThis.__warmup=Array.from({length:2000},(_, i)=>({i,s:String(i)})).map(o=>JSON.stringify(o)).join().length");
    } catch (IOException e) {
      lastError = e;
    }
  }

  /** Removes what the warm-up left in the engine. */
  public void finishWarmUp() {
    try {
      evaluate("delete globalThis.__warmup");
    } catch (IOException e) {
      lastError = e;
    }
  }

  public Throwable getLastError() {
    return lastError;
  }

  private synchronized String evaluate(String expression) throws IOException {
    if (process == null) {
      throw new IOException("The script engine is not running");
    }
    input.write(new Gson().toJson(expression) + "\n");
    input.flush();
    String line = output.readLine();
    if (line == null) {
      throw new IOException("The script engine ended");
    }
    return line;
  }
}
