/*
 * Positions a dropped item can take relative to its target node.
 */
package app.resourcetree;

public enum DropLocation {
  BEFORE,
  ON,
  AFTER,
  AS_FIRST_CHILD;
}
