package com.garsavio.notes;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.WizardActivity;
import widgets.UiHelper;

public final class NotesActivity extends Activity implements View.OnClickListener 
{
  // UI elements
  private TextView titleView;
  
  // the subject of the currently selected note; null if none
  private NoteTopic currentNote = null;
  
  /**
   * Null when the activity was started without a requested note; onBackPressed and the first
   * button's icon depend on that.
   */
  private String  getNoteExtra() { return getIntent().getStringExtra("note"); }
  
  /**
   * Clears currentNote, so later code that sees a non-null currentNote can treat the frame's
   * fragment as a NoteFragment.
   */
  private void showNoteChooser() 
  {
    titleView.setVisibility(View.GONE);
    // a NotesListFragment is a Fragment; we need an instance of it
    Fragment fragment = NotesListFragment.newInstance(); 
    // -1 marks "no note open"; otherwise the open topic's ordinal is passed along.
    fragment.getArguments().putInt("note", currentNote==null ? -1 : currentNote.ordinal());
    // replace the FrameLayout content with the NotesListFragment fragment view
    getFragmentManager().beginTransaction().replace(FRAGMENT_FRAME_ID, fragment).commit();
    // ensure no current note after this operation
    currentNote = null;
  }
  
  /**
   * A fixed id so fragment transactions and lookups can find the frame created in onCreate.
   */
  private static final int FRAGMENT_FRAME_ID = 12345;
  
  /**
   * Sets currentNote before the fragment is replaced, so the help button and onPause see the new
   * topic.
   */
  public final void openNote(NoteTopic n, String noteKey) 
  {
    currentNote = n;
    // update UI
    titleView.setVisibility(View.VISIBLE);
    titleView.setText(n.toString());
    // create Fragment corresponding to selected note and supply
    // subnote selection as input argument
    Fragment frag = currentNote.createFragment(); 
    // noteKey may be null; the note fragment then falls back to its first entry.
    Bundle b = new Bundle();
    b.putString("sub", noteKey);
    frag.setArguments(b);
    // replace the FrameLayout content with the Fragment view
    getFragmentManager().beginTransaction().replace(FRAGMENT_FRAME_ID, frag).commit();
  }
  
  /**
   * Back from a note returns to the chooser; back from the chooser leaves the activity.
   */
  @Override public final void onBackPressed() 
  { 
    // if component list not showing, show it; otherwise leave
    if (getFragmentManager().findFragmentById(FRAGMENT_FRAME_ID) instanceof NotesListFragment) 
    {
      // no note was requested: return to WizardActivity when leaving
      if (getNoteExtra() == null) { startActivity(new Intent(this, WizardActivity.class)); }
      super.onBackPressed(); 
    }
    else showNoteChooser(); 
  }
  
  @Override public final void onClick(View view) 
  {
    switch (view.getId()) 
    {
    // No break: after starting the wizard this falls through to finish(), so this activity also
    // closes.
    case R.drawable.ico_wizard: startActivity(new Intent(this, WizardActivity.class));
    case R.drawable.ico_return: finish(); break;
    case R.string.BtnTabNotes: showNoteChooser(); break;
    // Casting to NoteFragment relies on currentNote being non-null only while a note fragment
    // fills the frame.
    case R.drawable.ico_help:
      // if a note selected, show help on note + current note key
      if (currentNote != null) 
      {
        // identify current note fragment
        NoteFragment f = (NoteFragment) getFragmentManager().findFragmentById(FRAGMENT_FRAME_ID);
        // show its key as second arg for help mapping
        UiHelper.showHelp(this, "Note" + currentNote.name(), f.getNoteKey()); 
      }
      // no note selected, show the general notes help
      else UiHelper.showHelp(this, "help", "notes"); 
      break;
    }
  }

  @Override protected final void onCreate(Bundle b) 
  {
    setTheme(TheApp.themeResId());
    // Must come before setContentView, and here before super.onCreate.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(b);

    // Get the note to be opened
    String note = getNoteExtra();
    
    // Layout element parameters
    final LayoutParams FILL_FIT = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    
    // Layout designer
    LinearLayout topLayout = new LinearLayout(this);
    topLayout.setOrientation(LinearLayout.VERTICAL);
    topLayout.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT));
    
    // button bar
    LinearLayout buttonBar = new LinearLayout(this);
    int wizardIcon; // icon for first button: Return if a note was requested, else Wizard
    if (note != null) { wizardIcon = R.drawable.ico_return; } else { wizardIcon = R.drawable.ico_wizard; }
    buttonBar.addView(UiHelper.createDefaultIconButton(this, wizardIcon, this));
    TextView notes = UiHelper.createTextButton(this, R.string.BtnTabNotes, this);
    notes.setCompoundDrawablesWithIntrinsicBounds(UiHelper.createTintedImage(this, R.drawable.ico_notes).getDrawable(), null, null, null);
    buttonBar.addView(notes, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
    buttonBar.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_help, this));
    topLayout.addView(buttonBar, FILL_FIT);
    
    // title
    titleView = UiHelper.createTitleView(this, "");
    topLayout.addView(titleView, FILL_FIT);
    
    // separator line
    topLayout.addView(UiHelper.createSeparator(this));
    
    // Frame layout for displaying fragments
    FrameLayout fragHolder = new FrameLayout(this);
    // Gives the frame FRAGMENT_FRAME_ID so transactions can target it.
    fragHolder.setId(FRAGMENT_FRAME_ID);
    topLayout.addView(fragHolder, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
    
    // Show our layout
    setContentView(topLayout);
    
    // Open note; or show note list if absent
    if (note == null) 
    {
      // Without a requested note, the note and sub-note saved by onPause are restored. Any failure
      // leaves note null, so the chooser is shown.
      try
      {
        // Mode 0 is MODE_PRIVATE, the same file onPause writes.
        SharedPreferences p = getSharedPreferences("CircuitCalculator", 0);
        note = p.getString("Note", null);
        // Stored in the intent so the loop below reads the sub-note the same way for requested and
        // restored notes.
        getIntent().putExtra("sub", p.getString("SubNote", null));
      }
      catch (Exception e) { }
    }
    // A name matching no topic, including null, falls through to the chooser.
    for (NoteTopic t : NoteTopic.allTopics()) { if (t.name().equals(note)) { openNote(t,  getIntent().getStringExtra("sub")); return; } }
    showNoteChooser();
  }
  
  @Override protected final void onPause() 
  {
    SharedPreferences settings = getSharedPreferences("CircuitCalculator", MODE_PRIVATE);
    SharedPreferences.Editor p = settings.edit();
    // Cleared first so that, with only the chooser open, the next launch does not reopen a stale
    // note.
    p.putString("Note", null);
    NoteTopic t = currentNote;
    if (t != null) 
    {
      // this saves the current sub-note (if any)
      String subNote = ((NoteFragment) getFragmentManager().findFragmentById(FRAGMENT_FRAME_ID)).getSubNote();
      TheApp.addFavorite(t, subNote); // record the note topic & sub topic as a favorite selection
      p.putString("Note", t.name());
      p.putString("SubNote", subNote);
      p.putString("Fav", TheApp.encodeObject(TheApp.getFavorites()));
    }
    // apply() writes asynchronously, so it does not block leaving the activity.
    p.apply();
    super.onPause();
  }
}
