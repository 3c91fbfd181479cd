/*
 * Process-wide cache and file store for index configurations, kept in an indexManager folder under
 * the application data directory. Each file is a zip whose first entry has a fixed name and holds
 * an XStream-serialized map that becomes an IndexWrapper. reloadConfigurations fills the cache
 * from every regular file in that tree, keyed by path string. The failed-config methods save, load
 * and delete one such file per connection key, database and collection, updating the cache along
 * with the disk. Load failures are logged and shown in a dialog and produce null; save failures
 * are only logged.
 */
package t3.eldanex.gui.index;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipError;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.eldanex.gui.index.model.IndexWrapper;
import t3.utils.AppDirectories;
import t3.utils.JsonUtils;
import t3.utils.gui.dialogs.MessageDialogs;

public class IndexConfigStore
{
    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static IndexConfigStore instance;

    private final Path indexDir;
    /**
     * Raw map from the path string built on indexDir to an IndexWrapper, so lookups must build
     * their paths the same way. A value can be null when a file failed to parse during reload.
     */
    private final Map configs;

    private IndexConfigStore()
    {
        indexDir = Paths.get(AppDirectories.getDataDir().toString(), "indexManager");
        configs = new HashMap();
        // The constructor reads from disk immediately, so the first getInstance call performs file
        // I/O.
        reloadConfigurations();
    }

    /**
     * Creates instance if one does not exist already.
     *
     * @return the shared instance
     */
    public static IndexConfigStore getInstance()
    {
        if (null == instance)
        {
            instance = new IndexConfigStore();
        }
        return instance;
    }

    /**
     * Loads all saved file from filesystem
     */
    public void reloadConfigurations()
    {
        // The cache is cleared first, so a missing directory leaves it empty rather than holding
        // old entries.
        configs.clear();

        if (Files.notExists(indexDir.toAbsolutePath()))
        {
            Logger.info("Index configuration file does not exists: " + indexDir);
            return;
        }

        // Files.walk goes through all subdirectories, so the per-collection failed-config files
        // are loaded into the cache as well.
        try (Stream<Path> files = Files.walk(Paths.get(indexDir.toString())))
        {
            files.filter(path -> Files.isRegularFile(path))
                 .forEach(path ->
                 {
                     // Path.endsWith compares whole name elements, so this skips only files named
                     // exactly .DS_Store.
                     if (!path.endsWith(".DS_Store"))
                     {
                         try (InputStream input = new BufferedInputStream(new FileInputStream(path.toString())))
                         {
                             // readConfigFile reports its own errors and returns null, so an
                             // unreadable file is stored with a null value.
                             configs.put(path.toString(), readConfigFile(input, path));
                         }
                         catch (Exception e)
                         {
                             // Only failures to open the file reach this catch, and each failing
                             // file shows its own dialog.
                             MessageDialogs.showError(AppWindow.getInstance().getShell(), "Loading index configuration",
                                 "Unable to load file '" + path + "'", e);
                             Logger.error(e, "Failed to load index configuration (unable to load file)");
                         }
                     }
                 });
        }
        catch (IOException e)
        {
            Logger.error(e, "Failed to load index configuration from " + indexDir);
        }
    }

    public IndexWrapper readConfigFile(InputStream fis, Path filePath)
    {
        XStream xstream = JsonUtils.createXStream();


        try
        {
            ZipInputStream unzipFile = new ZipInputStream(fis);
            ZipEntry zipEntry = unzipFile.getNextEntry();

            // Only the first zip entry is read, and it must have the fixed name. A stream that is
            // not a zip, or has no entries or a differently named entry, is reported as an
            // unrecognized format.
            if (null == zipEntry || !zipEntry.getName().equals("3t.indexManager"))
            {
                throw new IllegalStateException();
            }

            // XStream reads straight from the zip stream, which getNextEntry has positioned at the
            // start of the entry's data.
            return IndexWrapper.fromMap((Map) xstream.fromXML(unzipFile));
        }
        catch (ZipException | ZipError | NullPointerException | IllegalStateException e)
        {
            MessageDialogs.showError(AppWindow.getInstance().getShell(), "Loading index configuration", "Unrecognized file format", e);
            Logger.error(e, "Failed to index configuration (unrecognized file format)");
        }
        catch (Exception e)
        {
            MessageDialogs.showError(AppWindow.getInstance().getShell(), "Loading index configuration", "Unable to load file '" + filePath + "'", e);
            Logger.error(e, "Failed to load index configuration (unable to load file)");
        }

        // Reached only after an error was shown and logged.
        return null;
    }

    public IndexWrapper loadFailedConfig(Connection3 connection, String databaseName, String collectionName)
    {
        // The file sits at indexDir, then the connection key, database and collection, then
        // failedIndexConfiguration.properties; despite that file name, its content uses the same
        // zip format.
        Path filePath = Paths.get(indexDir.toString(), connection.getConfig().getKey(), databaseName,
            collectionName, "failedIndexConfiguration.properties");

        if (Files.exists(filePath))
        {
            // A cached entry takes priority over the file; a file read here is returned but not
            // added to the cache.
            if (configs.containsKey(filePath.toString()))
            {
                return (IndexWrapper) configs.get(filePath.toString());
            }
            else
            {
                XStream xstream = JsonUtils.createXStream();

                try (ZipInputStream unzipFile = new ZipInputStream(new BufferedInputStream(Files.newInputStream(filePath))))
                {
                    ZipEntry zipEntry = unzipFile.getNextEntry();

                    // If the zip has no entries, zipEntry is null, and the resulting exception
                    // ends in the generic catch below with the same dialog.
                    if (!zipEntry.getName().equals("3t.indexManager"))
                    {
                        throw new IllegalStateException();
                    }

                    return IndexWrapper.fromMap((Map) xstream.fromXML(unzipFile));
                }
                catch (Exception e)
                {
                    MessageDialogs.showError(AppWindow.getInstance().getShell(), "Failed to load index configuration", "Unable to load file '" + indexDir + "'", e);
                    Logger.error(e, "Failed to load index configuration from the path " + indexDir + " (unable to load file)");
                }
            }
        }
        else
        {
            Logger.info("Index configuration file does not exists: " + indexDir);
        }

        return null;
    }

    public void saveFailedConfig(IndexWrapper indexWrapper, Connection3 connection3, String databaseName, String collectionName)
    {
        // A null wrapper is ignored without any message, while a missing connection or a blank
        // database or collection name throws.
        if (null == indexWrapper)
        {
            return;
        }

        if (connection3 == null)
        {
            throw new IllegalStateException("Currently not connected");
        }

        if (StringUtils.isBlank(databaseName))
        {
            throw new IllegalStateException("Database name is empty or not valid");
        }

        if (StringUtils.isBlank(collectionName))
        {
            throw new IllegalStateException("Collection name is empty or not valid");
        }

        try
        {
            Path filePath = Paths.get(indexDir.toString(), connection3.getConfig().getKey(), databaseName, collectionName);

            // The directories are created first because Files.newOutputStream does not create
            // missing parent directories.
            if (!Files.exists(filePath))
            {
                Files.createDirectories(filePath);
            }

            filePath = Paths.get(indexDir.toString(), connection3.getConfig().getKey(), databaseName, collectionName,
                "failedIndexConfiguration.properties");

            // newOutputStream with default options creates or truncates the file, so each save
            // replaces the previous one for that collection.
            try (ZipOutputStream zipOutput = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(filePath))))
            {
                XStream xstream = JsonUtils.createXStream();
                zipOutput.putNextEntry(new ZipEntry("3t.indexManager"));
                xstream.toXML(indexWrapper.toMap(), zipOutput);
                // The cache is updated only after serialization succeeds; if writing throws before
                // this line, the cache keeps its previous entry.
                configs.put(filePath.toString(), indexWrapper);
            }
        }
        catch (Exception e)
        {
            // Save errors are only logged; the caller gets no signal that the save failed.
            Logger.error("Error while capturing the failed index settings " + e);
        }
    }

    public void deleteFailedConfig(Connection3 connection3, String databaseName, String collectionName)
    {
        Path filePath = Paths.get(indexDir.toString(), connection3.getConfig().getKey(), databaseName, collectionName,
            "failedIndexConfiguration.properties");

        if (Files.exists(filePath))
        {
            try
            {
                Files.delete(filePath);

                // The cache entry is removed only after the file delete succeeds, so the cache and
                // disk change together.
                configs.remove(filePath.toString());
            }
            catch (IOException e)
            {
                Logger.error(e, "Failed to delete index configuration from the path " + indexDir);
            }
        }
        else
        {
            Logger.info("Index configuration file does not exists: " + indexDir);
        }
    }
}
