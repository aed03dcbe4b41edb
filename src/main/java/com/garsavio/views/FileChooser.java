package com.garsavio.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import widgets.UiHelper;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Allows file and directory selection from a discrete list.
 * Results are returned in the Intent param of the calling activity as an ArrayList of Uri values
 * in the "files" key.
 */
public final class FileChooser extends Activity
         implements FileFilter, Comparator<File>, View.OnClickListener, PopupMenu.OnMenuItemClickListener,
                    PopupMenu.OnDismissListener, AdapterView.OnItemClickListener {

    private LinearLayout pathLayout = null;                 // Holds the sub-directory breadcrumbs and chevrons
    private HorizontalScrollView pathScroll = null;         // ScrollView in case the breadcrumbs and chevrons don't fit in width
    private ArrowButton selectedDirButton = null;           // Chevron button whose popup menu is showing, if any
    private File[] popupFiles = null;                       // File list to display in the PopupMenu
    private ListView fileList = null;                       // The ListView of filtered files
    private final ArrayList<File> entries = new ArrayList<>();  // Backend for the ListView adapter
    private String[] extensions = {""};                     // Allowed extensions as the file filter
    private File currentDir = Environment.getExternalStorageDirectory();    // The current directory being displayed
    private EditText nameInput = null;                      // EditText accepting the filename during "Save As..."

    /**
     * Manages the array of file icons, associated to an extension that must match exactly, in lowercase, at the end of the filename.
     */
    private static final class IconEntry {
        private final String extension;
        private final Drawable icon;

        private IconEntry(String extension, Drawable icon) {
            this.extension = extension;
            this.icon = icon;
        }
    }

    @SuppressWarnings("deprecation")
    private static final class FileAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

        private final boolean multiSelect;                      // If more than one file (or dir) can be selected
        private final Date date = new Date();                   // Reusable Date object
        private final Context context;                          // This activity's context
        private final ArrayList<File> files;                    // The files that meet the filtering criteria
        private final Drawable dirIcon;                         // The directory icon
        private final SparseBooleanArray checkedItems = new SparseBooleanArray();   // The items that are currently selected
        private final SimpleDateFormat dateFormat;              // The precompiled date and time format
        private final int mode;                                 // Either files only, directories only or both
        private final IconEntry[] icons;                        // Associative array of file extensions and their icons

        /**
         * Formats the size of a file to a unit between bytes, KB, MB and GB and returns
         * the formatted string (which already has the unit appended to it.)
         *
         * @param size File size to format
         * @return The formatted size with units attached
         */
        private String formatSize(long size) {
            // Sizes under 512 bytes are shown as a whole number of bytes; each later unit starts
            // at 512 of the previous one, e.g. 600 bytes shows as about 0.59 KB.
            if (size < 512) return context.getString(R.string.FC_LblB1, (int)size);
            else if (size < 512*1024) return context.getString(R.string.FC_LblKB1, ((float)size)/1024f);
            else if (size < 512L*1024*1024) return context.getString(R.string.FC_LblMB1, ((float)size)/(1024*1024f));
            else return context.getString(R.string.FC_LblGB1, ((float)size)/(1024f*1024f*1024f));
        }

        /**
         * Returns the dynamic mapping between items and checked states used by the ListView for all the checkboxes.
         *
         * @return The SparseBooleanArray defining which items are checked
         */
        private SparseBooleanArray getCheckedPositions() {
            return checkedItems;
        }

        /**
         * Returns the icon representing the given file.
         *
         * @return The "dir" icon for directories, the one associated with the file extension, if any,
         *         the icon of the first activity able to view the file, or the "file" icon otherwise
         */
        private Drawable getFileIcon(File file) {
            if(file.isDirectory()) return dirIcon;
            String path = file.getName().toLowerCase();
            // Scans from the last entry down to index 1 so later entries win over earlier ones;
            // index 0 holds the generic file icon with an empty extension, which would match every
            // name, so it is kept only as the fallback.
            for(int i=icons.length - 1; i > 0; i--) {
                IconEntry e = icons[i];
                if(path.endsWith(e.extension)) return e.icon;
            }
            // With no extension match, asks the package manager which activities can view this
            // file type and takes the first one's icon.
            Uri uri = Uri.fromFile(file);
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType);
            List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(intent, 0);
            // If no activity can view the file, the generic file icon in icons[0] is used.
            return infoList.isEmpty() ? icons[0].icon : infoList.get(0).loadIcon(context.getPackageManager());
        }

        /**
         * Returns the number of files and directories in the current directory.
         *
         * @return The number of listed entries
         */
        @Override
        public final int getCount() {
            return files.size();
        }

        /**
         * Returns the File item at the given position.
         *
         * @param position
         * @return The File at the given position
         */
        @Override
        public final Object getItem(int position) {
            return files.get(position);
        }

        /**
         * Returns the given position.
         *
         * @param position
         * @return The position itself, used as the item id
         */
        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * For each item in the ListView, return a new View constructed as follows:
         *
         * Horizontal root LinearLayout
         *   Icon: The icon associated with the file, or the folder icon for directories
         *   Vertical inner LinearLayout
         *     Name: The filename
         *     Info: The modification date and either the size of the file or the label "Dir" for folders
         *   Box: The checkbox
         *
         * @param position Relative to the ListView
         * @param convertView A previously used view, not reused
         * @param parent The parent in which the layout is embedded
         * @return A new view for the given position
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            // Construct and configure all the subviews for a single file item
            File file = files.get(position);                    // Cannot be null
            LinearLayout hLayout = new LinearLayout(context);   // Horizontal layout containing everything else
            hLayout.setGravity(Gravity.CENTER_VERTICAL);
                Drawable sel = context.getResources().getDrawable(R.drawable.ic_fc_sel);                                        // The item is checked
                Drawable trans = new ColorDrawable(Color.TRANSPARENT);                                                          // The item is not checked
                // The transparent layer gets the selection icon's size so the combined drawable
                // keeps the same size whether the item is checked or not.
                trans.setBounds(0, 0, sel.getMinimumWidth(), sel.getMinimumHeight());
                // Two layers: the file-type icon underneath and the selection mark or a
                // transparent drawable on top. onCheckedChanged later swaps layer 1 in place.
                LayerDrawable li = new LayerDrawable(new Drawable[] {getFileIcon(file), checkedItems.get(position, false) ? sel : trans});  // Double layered file type and selection icon
                // The ids let onCheckedChanged find layer 1 through setDrawableByLayerId.
                li.setId(0, 0);     // Layer 0: the file icon, the background
                li.setId(1, 1);     // Layer 1: the selection state drawable, the foreground
            ImageView ivIcon = new ImageView(context);
                ivIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ivIcon.setImageDrawable(li);
            hLayout.addView(ivIcon);
                ViewGroup.LayoutParams lp = ivIcon.getLayoutParams();
                // Every row uses the directory icon's size, so icons from other apps' activities
                // line up the same way.
                lp.width = dirIcon.getIntrinsicWidth();     // Fix the icon view's width
                lp.height = dirIcon.getIntrinsicHeight();   // Fix the icon view's height
            LinearLayout vLayout = new LinearLayout(context);   // Vertical layout where filename and size are shown
                vLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView tvName = new TextView(context);
                tvName.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                tvName.setText(file.getName());
                tvName.setSingleLine(false);
                tvName.setGravity(Gravity.TOP);
            vLayout.addView(tvName, llp);
            TextView tvFileInfo = new TextView(context);
                tvFileInfo.setTextAppearance(context, android.R.style.TextAppearance_Small);
                String fileInfo;
                if(file.canRead()) {
                    date.setTime(file.lastModified());
                    fileInfo = dateFormat.format(date) + (file.isDirectory() ? context.getString(R.string.FC_Dir) : formatSize(file.length()));
                } else {
                    fileInfo = context.getString(R.string.FC_AccessDenied);
                }
                tvFileInfo.setText(fileInfo);
                tvFileInfo.setSingleLine(true);
                tvFileInfo.setGravity(Gravity.BOTTOM);
            vLayout.addView(tvFileInfo, llp);
            // A zero width with weight 1 gives the text column all space left between the icon and
            // the checkbox.
            hLayout.addView(vLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            CheckBox cbBox = new CheckBox(context);
                cbBox.setFocusable(false);      // Let clicks pass through to the ListView item
                // The checkbox id carries the row position; onCheckedChanged reads it back to know
                // which entry changed.
                cbBox.setId(position);
                // The state is set before the listener is attached, so restoring a row does not
                // fire onCheckedChanged.
                cbBox.setChecked(checkedItems.get(position, false));
                cbBox.setOnCheckedChangeListener(this);
                cbBox.setGravity(Gravity.CENTER_VERTICAL);
            hLayout.addView(cbBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Make the checkbox visible only if the filters match for it
            if(!multiSelect || !file.canRead() || !(mode == 2 || (mode == 0 && file.isFile()) || (mode == 1 && file.isDirectory()))) {
                cbBox.setVisibility(View.GONE);
            }

            return hLayout;
        }

        /**
         * Constructs this adapter for the given parameters.
         *
         * @param ctx The parent activity
         * @param f The backend of files (or dirs)
         * @param m If multiple file (or dir) selection is allowed
         * @param t Either 0 for files only, 1 for directories only or 2 for both dirs and files
         */
        private FileAdapter(Context ctx, ArrayList<File> f, boolean m, int t) {
            context = ctx;
            files = f;
            multiSelect = m;
            mode = t;
            icons = new IconEntry[] {   // The last one will be matched first
                new IconEntry("", context.getResources().getDrawable(R.drawable.ic_fc_file)),       // The simple file (unknown file type) icon
            };
            dirIcon = context.getResources().getDrawable(R.drawable.ic_fc_dir);
            Calendar calendar = Calendar.getInstance(context.getResources().getConfiguration().locale);
            // A reference moment built from distinct numbers: year 99, month index 10 (November,
            // shown as "11"), day 22, 10:33. Each number can then be found in the localized output
            // and turned into a pattern letter.
            calendar.set(99, 10, 22, 10, 33);
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, context.getResources().getConfiguration().locale);
            // Turns the sample output into a pattern, e.g. "11/22/99 10:33 AM" becomes "MM/dd/yy
            // HH:mm aa". The replacement order matters: "99" and "11" are replaced before "10", so
            // the month and year are never taken for the hour.
            String pattern = df.format(calendar.getTime()).replace("99", "yy").replace("11", "MM").replace("22", "dd")
                                                          .replace("10", "HH").replace("33", "mm").replace("am", "aa").replace("AM", "aa");
            // The trailing spaces separate the date from the size or "Dir" label appended in
            // getView.
            dateFormat = new SimpleDateFormat(pattern + "    ");     // Separate date and time from the size
        }

        /**
         * Invoked when a checkbox changes state. Updates the selection layer of the associated icon and stores the
         * state in the checked item set under the ID of the checkbox, which is the item's position.
         * Without multiple selection, any other checked item is cleared first.
         *
         * @param checkBox The checkbox that has changed
         * @param isChecked The new checked state
         */
        @Override
        public final void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            int position = checkBox.getId();                    // Get the corresponding file's position
            // Relies on the row layout built in getView: the checkbox's parent is the horizontal
            // layout, whose first child is the icon view.
            LinearLayout vOuter = (LinearLayout)checkBox.getParent();
            ImageView ivFile = (ImageView)vOuter.getChildAt(0); // Find the associated icon view
            LayerDrawable li = (LayerDrawable)ivFile.getDrawable();
            li.setDrawableByLayerId(1, isChecked ? context.getResources().getDrawable(R.drawable.ic_fc_sel) : new ColorDrawable(Color.TRANSPARENT));
            li.invalidateSelf();
            if(isChecked) {
                // Clearing first keeps at most one checked position when multiple selection is
                // off.
                if(!multiSelect) {              // Only one item can be selected, deselect all other items
                    checkedItems.clear();
                }
                checkedItems.put(position, true);
            } else {
                checkedItems.delete(position);
            }
        }
    }

    /**
     * Populates the layout that holds the parent directories as breadcrumb-style path buttons.
     */
    private void buildPathBar() {
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pathLayout.removeAllViews();
        File dir = currentDir;
        while(dir != null) {
            Button button = createPathButton(dir.getName(), this);
            button.setTag(dir);
            // pathLayout is mirrored, so each child is mirrored back or its text would read
            // backwards.
            button.setRotationY(180);   // Offsets the 180 degree pathLayout rotation to get the names displayed in the right direction
            // Only the breadcrumb for the directory currently shown is bold.
            if(dir == currentDir) button.setTypeface(Typeface.DEFAULT_BOLD);
            pathLayout.addView(button, llp);
            dir = dir.getParentFile();
            // The filesystem root has an empty name, so no chevron is added before its breadcrumb.
            if(dir != null && !dir.getName().isEmpty()) {   // Don't add a separator if it would be followed by the last (and empty) breadcrumb
                ArrowButton ab = new ArrowButton(this, 1, 1);
                ab.setBackgroundColor(Color.TRANSPARENT);
                ab.setRotationY(180);
                // A chevron lists the subdirectories of the directory to its left in the path,
                // which is the parent of the breadcrumb just added.
                ab.setTag(dir);                   // Point to the parent of the current breadcrumb
                ab.setOnClickListener(this);
                pathLayout.addView(ab, llp);
            } else {
                break;
            }
        }
        // fullScroll must wait until the new buttons are laid out; otherwise the scroll width is
        // still the old one. Because the layout is mirrored, scrolling right shows the innermost
        // directory.
        pathScroll.post(new Runnable() {    // Scroll once the new views have been laid out
            @Override
            public final void run() {
                pathScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * @return The pixel color at the center of a default button
     */
    private int getBackgroundPixelColor() {
        // Draws an off-screen default button and samples its centre pixel, so the path bar
        // background matches themed button backgrounds.
        Button button = new Button(this);
            button.layout(0, 0, 128, 128);
        Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            button.draw(new Canvas(bitmap));
        return bitmap.getPixel(64, 64);
    }

    /**
     * @return All the files that match the "extension" filter or all the folders when in "folders only" mode
     */
    private List<File> listCurrentFiles() {
        File[] files;
        // In directory-only mode the extension filter is bypassed and only directories are listed.
        if(((FileAdapter)fileList.getAdapter()).mode == 1) {
            files = currentDir.listFiles(new FileFilter() {     // Set a filter just for directories when not displaying files
                @Override
                public final boolean accept(File file) {
                    return file.isDirectory();
                }
            });
        } else {
            files = currentDir.listFiles(this);  // Can be null when the directory can't be listed
        }
        if(files == null) return new ArrayList<>(0);    // Return an empty list instead of null
        // Arrays.asList wraps the array as a fixed-size list; it is sorted in place and only
        // copied afterwards by callers.
        List<File> fileList = Arrays.asList(files);
        Collections.sort(fileList, this);
        return fileList;
    }

    /**
     * Constructs and returns a ready to insert divider that is 2 dips high and as wide as its parent.
     *
     * @return A light gray view with the desired height and width
     */
    private View createDivider() {
        View divider = new View(this);
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        // The margins above and below are each half the divider's height, e.g. 2 dips gives 1 dip
        // on each side.
        height >>= 1;
        lp.setMargins(0, height, 0, height);
        divider.setLayoutParams(lp);
        divider.setBackgroundColor(0xffc0c0c0);
        return divider;
    }

    /**
     * Constructs a new Button.
     *
     * @param text The display name
     */
    private Button createPathButton(String text, View.OnClickListener listener) {
        Button bOut = new Button(this);
        // Id 0 tells onClick that this is a breadcrumb; chevrons use id 1, and toolbar buttons use
        // their drawable ids.
        bOut.setId(0);
        bOut.setText(text);
        bOut.setSingleLine(true);
        bOut.setBackgroundColor(Color.TRANSPARENT);
        bOut.setOnClickListener(listener);
        return bOut;
    }

    /**
     * Updates the model, re-reads the current directory and refreshes the view.
     */
    private void refreshList() {
        try {
            FileAdapter fa = (FileAdapter)fileList.getAdapter();
            // Checked positions refer to the old listing, so they are cleared before the entries
            // change.
            fa.checkedItems.clear();
            List<File> list = listCurrentFiles();
            entries.clear();
            entries.addAll(list);
            fa.notifyDataSetChanged();
            buildPathBar();
        } catch(NullPointerException e) {
            Toast.makeText(this, R.string.FC_MsgUnknownName, Toast.LENGTH_SHORT).show();
        }
    }

    private void finishWithFile(File file) {
        ArrayList<Uri> list = new ArrayList<>();
        // The result holds the plain path parsed as a Uri, without a file: scheme.
        list.add(Uri.parse(file.getPath()));
        Intent intent = getIntent();
        intent.putParcelableArrayListExtra("files", list);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * File filtering mechanism, allows or denies access to a particular file or directory.
     *
     * @param file
     * @return True for directories, for files only if they end with one of the "extension" array entries
     */
    @Override
    public final boolean accept(File file) {
        if(file.isFile()) {
            for(String s: extensions) {
                // An empty extension matches every file name, which is the default when no "ext"
                // extra is given.
                if(file.getName().toLowerCase().endsWith(s)) return true;
            }
            return false;
        } else {
            // Directories always pass the filter so the user can still navigate into them.
            return true;
        }
    }

    /**
     * Compares two files with a priority for directories over files.
     *
     * @param file1
     * @param file2
     * @return Negative, 0 or positive when file1 is less than, equal to or greater than file2
     */
    @Override
    public final int compare(File file1, File file2) {
        // Directories always sort before files; within each group File.compareTo orders by path.
        if(file1.isDirectory() && file2.isDirectory()) { // Directory compare
            return file1.compareTo(file2);
        } else if(file1.isDirectory()) {                 // Directory/file compare
            return -1;
        } else if(file2.isDirectory()) {
            return 1;
        } else {                                         // File compare
            return file1.compareTo(file2);
        }
    }

    /**
     * Sets the list of extensions the filter will accept, always in lower case.
     *
     * @param strings Filename endings to accept; an empty string accepts any file
     */
    public final void setExtensions(String[] strings) {
        // The array given is changed in place to lower case, since accept compares against
        // lower-case names.
        for(int i=strings.length; --i >= 0;) {
            strings[i] = strings[i].toLowerCase();
        }
        extensions = strings;
    }

    @Override
    public final void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * @param view One of Cancel, Ok, Up, Home, New directory, a breadcrumb button or a chevron button
     */
    @Override
    public final void onClick(View view) {
        File dst;
        switch(view.getId()) {
            case 0:                          // Clicked on a breadcrumb button, go to its directory
                dst = (File)view.getTag();
                break;
            case 1:                          // Clicked on a chevron, show the subdirectories popup
                // Only readable subdirectories are offered in the popup; the menu item id is the
                // index into popupFiles.
                popupFiles = ((File)view.getTag()).listFiles(new FileFilter() {
                    @Override
                    public final boolean accept(File file) {
                        return file.isDirectory() && file.canRead();
                    }
                });
                // listFiles returns null when the directory can't be listed; then no popup is
                // shown.
                if(popupFiles != null) {
                    Arrays.sort(popupFiles);
                    selectedDirButton = (ArrowButton)view;
                    // The chevron changes direction while its popup is open; onDismiss restores
                    // it.
                    selectedDirButton.setDirection(2);
                    PopupMenu pMenu = new PopupMenu(this, view);
                    pMenu.setOnMenuItemClickListener(this);
                    pMenu.setOnDismissListener(this);
                    for(int i=0, l=popupFiles.length; i < l; i++) {
                        pMenu.getMenu().add(0, i, i, popupFiles[i].getName());
                    }
                    pMenu.show();
                }
                return;
            case R.drawable.ic_fc_cancel:              // Cancel action
                setResult(RESULT_CANCELED);
                finish();
                return;      // Return, the activity finished
            case R.drawable.ic_fc_ok:                  // Ok action
                // In save mode an empty name cancels; an existing file asks for confirmation
                // before being returned.
                if(getIntent().getBooleanExtra("save", false)) {
                    String name = nameInput.getText().toString();
                    if(name.isEmpty()) {
                        setResult(RESULT_CANCELED);
                        finish();
                    } else {
                        final File file = new File(currentDir, name);
                        if(file.exists()) {
                            new AlertDialog.Builder(this).setTitle(R.string.FC_TitleChooseFile).setMessage(R.string.FC_MsgFileExist).setPositiveButton(R.string.FC_BtnTxtOk, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    finishWithFile(file);
                                }
                            }).setNegativeButton(R.string.FC_BtnTxtCancel, null).show();
                        } else {
                            finishWithFile(file);
                        }
                    }
                } else {
                    ArrayList<Uri> list = new ArrayList<>();
                    FileAdapter fa = (FileAdapter)fileList.getAdapter();
                    SparseBooleanArray cip = fa.getCheckedPositions();
                    for(int i=0, l=cip.size(); i < l; i++) {
                        if(cip.valueAt(i)) list.add(Uri.parse(((File)fa.getItem(cip.keyAt(i))).getPath()));
                    }
                    // In directory mode, Ok with nothing checked returns the directory currently
                    // shown.
                    if(fa.mode == 1 && list.isEmpty()) {// Directory mode with no checked directory, use the current one
                        list.add(Uri.parse(currentDir.getPath()));
                    }
                    if(list.isEmpty()) {    // Nothing selected
                        setResult(RESULT_CANCELED);
                        finish();
                    } else {                // Return the selection and finish the activity
                        Intent intent = getIntent();
                        intent.putParcelableArrayListExtra("files", list);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                return;
            case R.drawable.ic_fc_up_dir:              // Go up action
                dst = currentDir.getParentFile();
                // At the filesystem root there is no parent, so nothing changes.
                if(dst == null) return;
                break;
            case R.drawable.ic_fc_home:
                dst = Environment.getExternalStorageDirectory();
                break;
            case R.drawable.ic_fc_new_dir:
                final EditText input = new EditText(this);
                input.setHint(R.string.FC_HintDirName);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.FC_TitleNewDir).setView(input);
                builder.setPositiveButton(R.string.FC_BtnTxtOk, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // A blank name resolves to currentDir itself, which already exists and
                        // gets the "exists" message.
                        File file = new File(currentDir, input.getText().toString());
                        if(file.exists()) {
                            Toast.makeText(FileChooser.this, R.string.FC_MsgDirExist, Toast.LENGTH_SHORT).show();
                        } else if(file.mkdirs()) {
                            refreshList();
                        } else {
                            Toast.makeText(FileChooser.this, R.string.FC_MsgCantMakeDir, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                builder.setNegativeButton(R.string.FC_BtnTxtCancel, null).show();
                return;
            default:                         // Unknown view, nothing to do
                return;
        }
        // Shared by breadcrumb, up and home: switch directory, then reload the list and path bar.
        currentDir = dst;
        refreshList();
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        // Relies on onClick having set selectedDirButton before the popup was shown.
        selectedDirButton.setDirection(1);
        selectedDirButton = null;
        popupFiles = null;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileAdapter fa = (FileAdapter)parent.getAdapter();
        File file = (File)fa.getItem(position);
        if(file.isDirectory()) {    // Directory selected, navigate to it
            // Unreadable directories are ignored instead of opened.
            if(file.canRead()) {
                currentDir = file;
                refreshList();
            }
        } else {
            // Copies the tapped name to the save field; the field is only visible in save mode.
            nameInput.setText(file.getName());
            SparseBooleanArray sba = fa.getCheckedPositions();
            if(!fa.multiSelect) {   // If multi-select is off, select only this item
                sba.clear();
                sba.put(position, true);
                fileList.invalidateViews();
            } else {
                // In multiple selection, tapping a row toggles its state; invalidateViews redraws
                // rows from the sparse array.
                sba.put(position, !sba.get(position, false));
                fileList.invalidateViews();
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The menu item id is the index given when the popup was filled.
        currentDir = popupFiles[item.getItemId()];
        refreshList();
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Theme and window features must be set before super.onCreate and before any content is
        // created.
        setTheme(TheApp.themeResId());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ChooserUtils.applyTheme(this);

        // Gather the calling parameters, prepare to build the view
        boolean saveMode = getIntent().getBooleanExtra("save", false);
        // Save mode always lists files only and never allows multiple selection.
        int displayMode = saveMode ? 0 : getIntent().getIntExtra("type", 0);
        boolean multiple = !saveMode && getIntent().getBooleanExtra("multi", false);
        String value = getIntent().getStringExtra("path");
        if(value != null && !value.isEmpty()) {
            currentDir = new File(value);   // The current directory, initialized to a default or user selected one
        }
        String name = getIntent().getStringExtra("name");
        String[] exts = getIntent().getStringArrayExtra("ext");
        if(exts != null) {                  // Restrict the listed files to the given extensions
            setExtensions(exts);
        }

        // Layout params used by most involved views
        LinearLayout.LayoutParams lpF = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lpW = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

        // Root of the view, a vertical linear layout
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(this);
            title.setText(saveMode ? R.string.FC_TitleSave :
                          displayMode == 2 ? (multiple ? R.string.FC_TitleChooseDirsAndFiles : R.string.FC_TitleChooseDirOrFile) :
                          displayMode == 0 ? (multiple ? R.string.FC_TitleChooseFiles : R.string.FC_TitleChooseFile) :
                          (multiple ? R.string.FC_TitleChooseDirs : R.string.FC_TitleChooseDir));
        rootLayout.addView(title);
            LinearLayout toolBar = new LinearLayout(this);
            toolBar.addView(UiHelper.createDefaultIconButton(this, R.drawable.ic_fc_cancel, this));
            toolBar.addView(UiHelper.createDefaultIconButton(this, R.drawable.ic_fc_ok, this), lpW);
            toolBar.addView(UiHelper.createDefaultIconButton(this, R.drawable.ic_fc_up_dir, this), lpW);
            toolBar.addView(UiHelper.createDefaultIconButton(this, R.drawable.ic_fc_home, this), lpW);
            if(saveMode) {      // This feature is only available when in "Save As..." mode
                toolBar.addView(UiHelper.createDefaultIconButton(this, R.drawable.ic_fc_new_dir, this), lpW);
            }
        rootLayout.addView(toolBar, lpF);
        rootLayout.addView(createDivider());

            nameInput = new EditText(this);     // In save mode, contains the entered filename
            nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            nameInput.setText(name);
            nameInput.setHint(R.string.FC_HintFileName);
        rootLayout.addView(nameInput);
        if(!saveMode) nameInput.setVisibility(View.GONE);

        // Layout where all the parent directory elements are displayed
        pathLayout = new LinearLayout(this);
            // Mirroring the bar and using END gravity places the current directory at the right
            // with its parents growing to the left.
            pathLayout.setRotationY(180);   // Reverse order, inner elements are expanded to the left
            pathLayout.setGravity(Gravity.END);
        pathScroll = new HorizontalScrollView(this);
            pathScroll.setFillViewport(true);
        pathScroll.addView(pathLayout);
            pathScroll.setBackgroundColor(getBackgroundPixelColor());
        rootLayout.addView(pathScroll);
        buildPathBar();

        // File list
        fileList = new ListView(this);
        fileList.setOnItemClickListener(this);
        // The adapter is set before listCurrentFiles, which reads the mode from it.
        fileList.setAdapter(new FileAdapter(this, entries, multiple, displayMode));
        // The first listing is added straight to the shared entries list; the ListView has not
        // been laid out yet.
        entries.addAll(listCurrentFiles());
        rootLayout.addView(fileList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(rootLayout);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ChooserUtils.handlePermissionResult(this, requestCode, permissions, grantResults);
    }
}
