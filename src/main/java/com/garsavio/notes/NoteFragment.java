package com.garsavio.notes;

import android.app.Fragment;
import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A note shown inside NotesActivity. Its key feeds the help lookup and its sub-note is saved and
 * restored.
 */
abstract class NoteFragment extends Fragment 
{
  // NoteFragment fragments implement this to return the key of the current note selection,
  // which is passed to the help lookup.
  abstract String getNoteKey();
  
  // NoteFragments implement this to return the current subnote name
  // (which is the string selected by the user for that purpose).
  abstract String getSubNote();

  /* An ArrayAdapter whose position lookup falls back to the first item
   * when the requested item is not found.
   */
  static final class SafePositionAdapter extends ArrayAdapter 
  {
    SafePositionAdapter(Context ctx, String[] items) 
    { 
      super(ctx, android.R.layout.simple_spinner_item, items); 
      setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
    /**
     * getPosition gives -1 for an unknown or null item; clamping to 0 picks the first item
     * instead. For example, a saved name from another language selects the first entry.
     */
    public final int safePosition(String item) { return Math.max(0, super.getPosition(item)); }
    /** The name the note fragments call safePosition by. */
    public final int positionOf(String item) { return safePosition(item); }
    /**
     * Routes every position lookup through the clamped version. A non-String item throws
     * ClassCastException.
     */
    @Override public int getPosition(Object item) { return safePosition((String) item); }
  }
}
