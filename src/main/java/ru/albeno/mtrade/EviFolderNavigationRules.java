/*
 * Resolves a row's parent folder in parallel id and parent arrays, treating null ids and ids made
 * only of zeros, dashes, bars and spaces as root.
 */
package ru.albeno.mtrade;

public final class EviFolderNavigationRules {
  public static boolean root(String id) {
    return id == null || id.replace("0", "").replace("-", "").replace("|", "").replace(" ", "").length() == 0;
  }

  /**
   * A non-root parent that differs from the row's own id is searched for; if it is absent, the row
   * falls back to the first root-id row, then to the first null id.
   */
  public static int parent(String[] ids, String[] parents, int row) {
    if (row < 0 || row >= ids.length || root(ids[row])) return -1;
    String parent = parents[row];
    if (!root(parent) && !ids[row].equals(parent))
      for (int i = 0; i < ids.length; i++)
        if (parent.equals(ids[i])) return i;
    for (int i = 0; i < ids.length; i++)
      if (ids[i] != null && root(ids[i])) return i;
    for (int i = 0; i < ids.length; i++)
      if (ids[i] == null) return i;
    return -1;
  }
}
