/*
 * The two ways ApplyActionDialog can apply a restore: all at once or one by one.
 */
package t3.eldanex.gui.history;

enum ApplyMode {
  APPLY_TO_ALL, ONE_BY_ONE
}
