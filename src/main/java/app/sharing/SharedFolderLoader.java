/*
 * Builds a SharedFolder from a JSON object with Gson and turns each entry of its resources array
 * into a ShareableResourceContainer. Each container's hex id is recorded in the folder, and the
 * containers are kept in a list.
 */
package app.sharing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import t3.utils.json.GsonProvider;
import t3.utils.json.JsonFields;

public class SharedFolderLoader {
    public SharedFolder folder;
    public List resources = new ArrayList();


    public static SharedFolderLoader fromJsonObject(JsonObject sharedFolderT){
        SharedFolderLoader loader = new SharedFolderLoader();
        loader.folder = GsonProvider.getGson().fromJson(sharedFolderT, SharedFolder.class);
        Optional.ofNullable(JsonFields.getElement(sharedFolderT, "resources"))
                .map(JsonElement::getAsJsonArray)
                .ifPresent(resources -> {
                    resources.forEach(r -> {
                        JsonObject cJO = r.getAsJsonObject();
                        // Both the folder and each resource must carry an id, since each is turned
                        // into a hex string. Ids are appended in order, duplicates included.
                        ShareableResourceContainer container = ShareableResourceContainer.fromJsonObject(loader.folder.getId().toHexString(), cJO);
                        loader.folder.withResourceIds((Consumer<List>) t -> t.add(container.getId().toHexString()));
                        loader.resources.add(container);
                    });
                });
        return loader;
    }
}
