/*
 * Groups a connection-tree selection by node kind into raw lists, which package code fills and
 * reads through package-private fields. isEmpty is true only when all six lists are empty.
 * toString picks its label from the first non-empty group in a fixed priority.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import t3.utils.TextUtils2;

/**
 * contains information about selection of collections and buckets
 */
public class TreeSelectionModel {
    /**
     * Neither isEmpty nor toString consults this flag.
     */
    boolean loaded = false;

    LinkedList nodes = new LinkedList();

    List collections = new ArrayList();

    List indexes = new ArrayList();

    List buckets = new ArrayList();

    List views = new ArrayList();

    List systemCollections = new ArrayList();

    boolean isEmpty() {
        return nodes.isEmpty() && collections.isEmpty() && buckets.isEmpty() && views.isEmpty() && systemCollections.isEmpty() && indexes.isEmpty();
    }

    boolean hasNodes() {
        return !nodes.isEmpty();
    }

    boolean hasCollections() {
        return !collections.isEmpty();
    }

    boolean hasBuckets() {
        return !buckets.isEmpty();
    }

    boolean hasViews() {
        return !views.isEmpty();
    }

    boolean hasSystemCollections() {
        return !systemCollections.isEmpty();
    }

    boolean hasIndexes() {
        return !indexes.isEmpty();
    }

    /**
     * Only the nodes list is cleared; the other groups keep their contents, so isEmpty can still
     * return false afterward.
     */
    public void clearNodes() {
        nodes.clear();
    }

    @Override
    public String toString() {
        // nodes outranks every other group, so one node plus three collections still yields the
        // combined label.
        if (hasNodes()) {
            return "Collections/Views/Buckets";
        }
        else if (hasCollections()) {
            return TextUtils2.pluralize("Collection", collections.size() == 1);
        }
        else if (hasBuckets()) {
            return TextUtils2.pluralize("Bucket", buckets.size() == 1);
        }
        else if (hasViews()) {
            return TextUtils2.pluralize("View", views.size() == 1);
        }
        else if (hasSystemCollections()) {
            return TextUtils2.pluralize("System Collection", systemCollections.size() == 1);
        }
        else if (hasIndexes()) {
            // Index is pluralized here without TextUtils2: a size of 1 gives Index, and 2 or more
            // gives Indexes.
            return indexes.size() == 1 ? "Index" : "Indexes";
        }
        else {
            return "";
        }
    }

    /**
     * Returns the field itself, not a copy, so a caller's changes to the list alter this model.
     */
    public List getIndexes() {
        return indexes;
    }
}
