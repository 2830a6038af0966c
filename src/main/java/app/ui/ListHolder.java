/*
 * Holder with no fields; its constructor creates an ArrayList and discards it.
 */
package app.ui;

import java.util.ArrayList;

public class ListHolder {
  public ListHolder() {
    new ArrayList<>();
  }
}
