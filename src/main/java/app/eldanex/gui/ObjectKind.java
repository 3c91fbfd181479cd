/*
 * Kinds of object a bar shows; COLLECTION_MODIFIABLE gives an editable name.
 */
package app.eldanex.gui;

public enum ObjectKind { COLLECTION, VIEW, BUCKET, COLLECTION_MODIFIABLE }
