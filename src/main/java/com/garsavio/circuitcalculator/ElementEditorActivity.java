/*
 * Lets the user edit the editable elements of a circuit that arrives serialized in the launching
 * Intent, and hands the edited circuit back when applied. onCreate reads the circuit, the stage to
 * show first and the component counts, and builds the value arrays. populateGroups then fills the
 * stage-to-elements map, which ElementAdapter flattens into one list of header rows and element
 * rows. Tapping an element row opens a PropertyDialog on a copy, and OK writes that copy back
 * through its stage. startCalculation runs a CalculateTask that recalculates one stage or all of
 * them, then rebuilds the list and clears calcTask.
 */
package com.garsavio.circuitcalculator;

import calc.circuit.model.Circuit;
import calc.circuit.model.CircuitElement;
import calc.circuit.model.CircuitException;
import calc.circuit.model.ComponentValues;
import calc.circuit.model.Stage;

import com.garsavio.views.PropertyDialog;
import com.garsavio.views.UiHelper;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Modal activity for editing the circuit elements list
 */

public final class ElementEditorActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, CalculationListener {

    /**
     * LinkedHashMap keeps stages in insertion order (1..n), which the adapter's position walks
     * rely on to map flat rows back to stages and elements.
     */
    private LinkedHashMap<Stage,ArrayList<CircuitElement>> groups; // circuit elements organized by stages
    private Circuit circuit; // circuit being edited, passed in by the caller
    /**
     * A copy, so Cancel leaves the circuit untouched; only the OK button writes it back through
     * updateElement.
     */
    private CircuitElement selected; // copy of the edited circuit element
    private int resCount, capCount, indCount; // component settings passed by the caller
    private double[] resValues, capValues, indValues; // arrays with the component values
    private ElementAdapter adapter; // adapter for the main list view
    private ListView listView; // main list view instance reference
    /**
     * Non-null while a calculation is pending, and startCalculation ignores new requests then; the
     * task's completion and cancel callbacks reset it to null.
     */
    private volatile BackgroundTask calcTask = null; // background calculation thread (if any)

    // Update elements list
    // Returns number of elements in the first 'position' stages, for setting list selection
    private int populateGroups(int position) {
        int i, idx;
        ArrayList<CircuitElement> list;
        groups.clear();
        i = circuit.getStageCount();
        idx = 0;
        for (int n = 1; n <= i; n++) {
            Stage stage = circuit.getStage(n);
            list = new ArrayList<CircuitElement>(4);
            // Only editable elements are listed, but a stage with none still gets an empty list,
            // and therefore still gets a header row.
            for (CircuitElement element : stage.getElements(false))
                if (element.isEditable())
                    list.add(element);
            groups.put(stage, list);
            // Each stage before the requested one adds its element rows plus one header row; e.g.
            // position 3 with stages of 2 and 4 elements gives 3 + 5 = 8, the header row of stage
            // 3. Zero or negative positions leave the result at 0.
            if (--position > 0) idx += list.size() + 1;
        }
        // recount must run before the notify so that getCount matches the rebuilt map.
        adapter.recount();
        adapter.notifyDataSetChanged();
        return idx;
    }

    // Initiates component values calculation
    @Override
    public final void startCalculation(int position) {
        if (calcTask == null)
            (calcTask = new CalculateTask(this, position, resValues, capValues, indValues)).execute();
    }

    @Override
    public final void onBackPressed() {
        // Tells the caller to discard the edits; the caller receives the circuit only through the
        // apply button.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public final void onClick(View v) {
        // buttons
        switch (v.getId()) {
            // Button ids are the drawable resource ids passed to createButton; apply returns the
            // edited circuit in the "circuit" extra.
            case R.drawable.ico_apply:
                setResult(RESULT_OK, getIntent().putExtra("circuit", circuit));
                finish();
                return;
            case R.drawable.ico_close:
                setResult(RESULT_CANCELED);
                finish();
                return;
            case R.drawable.ico_reset:
                // The reset dialog receives the stage count and this activity as its listener.
                new ResetDialog(this, circuit.getStageCount(), this);
                return;
            case R.drawable.ico_help:
                UiHelper.showHelp(this, "help", "bom");
                return;
        } // switch (v.getId())
        // property dialog buttons
        switch (v.getId()) {
            // The second switch handles the property dialog buttons; OK falls through into the
            // Cancel case, so selected is cleared on both paths.
            case R.string.BtnPropertyOkId:
                if (selected != null) {
                    try {
                        // The owning stage replaces the element with this name using the edited
                        // value; on failure the message is shown, but the list is still rebuilt
                        // below.
                        selected.owner.updateElement(selected.name, selected.value, resValues, capValues, indValues);
                    } catch (CircuitException e) {
                        UiHelper.showMessage(this, e.getMessage());
                    }
                    // -1 only refreshes the rows; the returned selection index is not used here.
                    populateGroups(-1);
                }
            case R.string.BtnPropertyCancelId:
                selected = null;
        } // switch (v.getId())
    } // onClick

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        int index;
        setTheme(TheApp.themeResId());
        // Window features must be requested before setContentView, so this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Defaults to 0, which populateGroups maps to the top of the list.
        index = getIntent().getIntExtra("stage", 0);
        circuit = (Circuit) getIntent().getSerializableExtra("circuit");
        // component settings
        resCount = getIntent().getIntExtra("res", 5);
        capCount = getIntent().getIntExtra("cap", 3);
        indCount = getIntent().getIntExtra("ind", 3);
        // create arrays of component values
        resValues = ComponentValues.getValues(resCount);
        capValues = ComponentValues.getValues(capCount);
        indValues = ComponentValues.getValues(indCount);
        // init groups map (empty for now)
        groups = new LinkedHashMap<Stage,ArrayList<CircuitElement>>();
        // create UI screen layout
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                params0 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                params2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.7f);
        LinearLayout control = new LinearLayout(this);
        layout.addView(control, params);
        control.addView(UiHelper.createButton(this, R.drawable.ico_close, this));
        // Weights 1 and 0.7 split the spare width of the button bar between the apply and reset
        // buttons.
        control.addView(UiHelper.createButton(this, R.drawable.ico_apply, this), params0);
        control.addView(UiHelper.createButton(this, R.drawable.ico_reset, this), params2);
        control.addView(UiHelper.createButton(this, R.drawable.ico_help, this));
        // main list view
        listView = new ListView(this);
        adapter = new ElementAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Zero height with weight 1 makes the list fill the space left under the button bar.
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1f));
        setContentView(layout);
        // update elements list and select proper item
        listView.setSelection(populateGroups(index));
    }

    @Override
    public final void onItemClick(AdapterView<?> list, View view, int position, long id) {
        // Element rows carry their index within their stage as the view id and the stage as the
        // tag; headers have id -1 and are ignored.
        int index = view.getId();
        if (index >= 0) {
            // The dialog edits a copy built with the copy constructor; the circuit changes only
            // when OK is pressed.
            selected = new CircuitElement((CircuitElement) groups.get(view.getTag()).get(index));
            PropertyDialog.show(this, this
                    , true
                    , selected
                    , resCount, capCount, indCount
            );
        }
    }

    @Override
    protected final void onStop() {
        // A cancelled task still refreshes the list and clears calcTask in onCancelled.
        if (calcTask != null)
            calcTask.cancel(true);
        super.onStop();
    }

    /**
     * Static, so it holds no implicit reference to the activity and reaches it only through owner.
     */
    private static final class CalculateTask extends BackgroundTask {

        private final int position; // current stage number, for further selection in elements list

        private CalculateTask(Activity owner, int position, double[] res, double[] cap, double[] ind) {
            super(owner, res, cap, ind);
            this.position = position;
        }

        /**
         * A negative position only rebuilds the rows and leaves the scroll position as it is; 0 or
         * more also moves the selection to that stage's header.
         */
        private void updateSelection(ElementEditorActivity parent) {
            // update elements list and select proper item
            int index = parent.populateGroups(position);
            if (position >= 0)
                parent.listView.setSelection(index);
        }

        @Override
        protected final Boolean doInBackground(double[] ... params) {
            int i;
            // Runs off the UI thread and writes results into the circuit's stages, so the list is
            // rebuilt only in the completion callbacks.
            ElementEditorActivity parent = (ElementEditorActivity) owner;
            if (parent != null) {
                // Zero or a negative position means all stages; the loop starts from stage 1 and
                // runs through the stage count.
                if (position <= 0) {
                    // calculate all stages
                    i = parent.circuit.getStageCount();
                    for (int n = 1; n <= i; n++)
                        parent.circuit.getStage(n).calculate(resValues, capValues, indValues);
                } else
                    // calculate given stage only
                    parent.circuit.getStage(position).calculate(resValues, capValues, indValues);
            }
            return true;
        }

        @Override
        protected final void prepare() {
            ElementEditorActivity parent = (ElementEditorActivity) owner;
            if (parent != null)
                // any previously calculated results become obsolete
                parent.circuit.clearResults();
        }

        @Override
        protected final void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            ElementEditorActivity parent = (ElementEditorActivity) owner;
            if (parent != null) {
                updateSelection(parent);
                // Clearing the field lets startCalculation start a new task.
                parent.calcTask = null;
            }
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
            ElementEditorActivity parent = (ElementEditorActivity) owner;
            if (parent != null) {
                updateSelection(parent);
                parent.calcTask = null;
            }
        }

    } // CalculateTask

    // Adapter class for select component element list
    private final class ElementAdapter extends BaseAdapter {

        /**
         * Cached row count; getCount returns it without walking the map, so recount must follow
         * every change to groups.
         */
        private int count; // number of list items

        private ElementAdapter() {
            count = 0;
        }

        // compose element properties string
        private String formatDetails(CircuitElement element) {
            // Joins the properties with "; ". A second part is added after ": ", or bare when the
            // label is empty; e.g. {"R","10k"},{"","x"},{"only"} gives "R: 10k; x; only".
            StringBuilder detail = new StringBuilder();
            for (String[] data : element.getProperties()) {
                if (detail.length() != 0)
                    detail.append("; ");
                detail.append(data[0]);
                if (data.length > 1) {
                    if (data[0].length()>0)
                        detail.append(": ");
                    detail.append(data[1]);
                }
            }
            return detail.toString();
        }

        // count items in groups map (enumerates all elements, so must be called each time groups changed)
        private void recount() {
            count = 0;
            for (Stage stage : groups.keySet()) {
                count++; // headers
                count += groups.get(stage).size();
            }
        }

        // compose element name and value
        private String formatTitle(CircuitElement element) {
            return element.name+"    "+element.getValueText();
        }

        @Override
        public final int getCount() {
            return count;
        }

        @Override
        public final Object getItem(int position) {
            ArrayList<CircuitElement> list;
            // Walks the stages: position 0 is the current stage's header, the decrement skips that
            // header, and positions past this stage's entries are carried to the next stage. E.g.
            // with stages of 2 and 4 elements, position 4 returns the first element of stage 2.
            for (Stage stage : groups.keySet()) {
                if (position == 0)
                    return stage; // header
                list = groups.get(stage);
                if (--position < list.size())
                    return list.get(position); // entry
                position -= list.size();
            }
            return null; // not found
        }

        @Override
        public final long getItemId(int position) {
            // The id is just the flat row position.
            return position;
        }

        // creates rows from group's records
        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            ArrayList<CircuitElement> list;
            for (Stage stage : groups.keySet()) {
                if (position == 0) {
                    // create and return group header
                    TextView caption = UiHelper.createCaption(ElementEditorActivity.this, getString(R.string.SchCascade)+": "+stage.number);
                    caption.setId(-1); // for OnItemClickListener to not handle clicks on headers
                    return caption;
                }
                list = groups.get(stage);
                if (--position < list.size()) {
                    CircuitElement element = list.get(position);
                    LinearLayout layout = new LinearLayout(ElementEditorActivity.this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                            params0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
                    LinearLayout layout0 = new LinearLayout(ElementEditorActivity.this);
                    layout0.setOrientation(LinearLayout.VERTICAL);
                    TextView text = new TextView(ElementEditorActivity.this);
                    text.setTextAppearance(ElementEditorActivity.this, android.R.style.TextAppearance_Medium);
                    text.setText(formatTitle(element));
                    text.setGravity(Gravity.TOP);
                    layout0.addView(text, params);
                    text = new TextView(ElementEditorActivity.this);
                    text.setTextAppearance(ElementEditorActivity.this, android.R.style.TextAppearance_Small);
                    text.setText(formatDetails(element));
                    // Keeps rows a fixed height by cutting long property lists to one line.
                    text.setSingleLine(true);
                    text.setGravity(Gravity.BOTTOM);
                    layout0.addView(text, params);
                    layout.addView(layout0, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    text = new TextView(ElementEditorActivity.this);
                    text.setText(">");
                    text.setGravity(Gravity.CENTER_VERTICAL);
                    layout.addView(text, params0);
                    // Here position has become the index within the stage's list, which
                    // onItemClick combines with the stage tag to find the element.
                    layout.setId(position);
                    layout.setTag(stage);
                    return layout;
                }
                position -= list.size();
            }
            return null; // not found
        }

        // only entries are clickable, not group headers
        @Override
        public boolean isEnabled(int position) {
            // Uses the same walk as getItem; header rows return false, and entries or positions
            // past the end return true.
            for (Stage stage : groups.keySet()) {
                if (position == 0)
                    return false; // header
                if (--position < groups.get(stage).size())
                    break; // entry
                position -= groups.get(stage).size();
            }
            return true;
        }

    } // ElementAdapter

}
