/*
 * The three index hint modes, one for each mode button in the hint panel.
 */
package app.eldanex.gui;

enum ScanMode
{
    COLLECTION_SCAN,
    INDEX_NAME,
    INDEX_SPEC_DOC;
}
