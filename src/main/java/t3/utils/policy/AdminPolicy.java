package t3.utils.policy;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;

/**
 * Policies set by an administrator: the system property "policy.NAME", else the entry NAME of the
 * policy file (the system property "policy.file", by default ~/.3T/policies.properties). Nothing is
 * set by default.
 */
public final class AdminPolicy {

    private static Properties file;

    private AdminPolicy() {
    }

    /** The value of a policy: Boolean for "true"/"false", else the text; null when unset. */
    public static Object getValue(String name) {
        String value = System.getProperty("policy." + name, load().getProperty(name));
        if (value == null) {
            return null;
        }
        value = value.trim();
        return "true".equalsIgnoreCase(value) ? Boolean.TRUE : "false".equalsIgnoreCase(value) ? Boolean.FALSE : value;
    }

    private static synchronized Properties load() {
        if (file == null) {
            file = new Properties();
            String custom = System.getProperty("policy.file");
            Path path = custom != null ? Paths.get(custom) : AppDirectories.resolveFile("policies.properties");
            if (path != null && Files.isRegularFile(path)) {
                try (Reader reader = Files.newBufferedReader(path)) {
                    file.load(reader);
                } catch (IOException e) {
                    Logger.error(e, "Cannot read the policy file " + path);
                }
            }
        }
        return file;
    }
}
