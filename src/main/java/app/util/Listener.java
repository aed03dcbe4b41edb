/*
 * Callback interface reporting a shape added at an index, or an index removed.
 */
package app.util;

import drawing.Shape;

public interface Listener {

   void onEntry(int index, Shape data);

   void onRemove(int index);

}
