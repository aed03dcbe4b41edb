/*
 * Builds the start screen of a circuit wizard in code. It has a search field with autocomplete, a
 * collapsible list of recently used items and a list of circuit categories that each expand to the
 * constants of one enum. Every route ends in WizardActivity.openItem with an Indexed item and, for
 * some routes, a second string argument. Search data flows from buildSearchItems into SearchEntry
 * objects, then through SearchAdapter's filter, which matches a normalized query against keywords
 * and names and produces MatchResult rows with underline positions. Two static fields remember
 * which groups were expanded, so a rebuilt view restores them. The views kept in fields by
 * onCreateView are used by onResume, onClick and the context menu, and are cleared in onDestroy.
 */
package com.garsavio.circuitcalculator;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavio.notes.NoteTopic;
import com.garsavio.tools.CalcType;

import model.Indexed;

import app.raltatec.RaltatecType;
import app.circuit.AmplifierType;
import app.circuit2.OpAmpCircuitType;
import app.compensation.CompensationType;
import app.filter.AllpassFilterType;
import app.filter.BandpassType;
import app.filter.BandstopFilterType;
import app.filter.FilterKind;
import app.filter.FilterType;
import app.filter.FilterType2;
import app.obvevio.ObvevioType;
import app.power.PowerTopology;
import amp.DriverType;
import amplifier.CurrentSourceType;
import converter.ConverterType;
import impedance.MatchingType;
import oscillator.OscillatorType;
import widgets.UiHelper;

import java.util.ArrayList;

/**
 * The fragment itself listens for suggestion clicks, the clear button, and child and group clicks
 * of both expandable lists. Each handler tells its source apart by view id or by adapter class.
 */
final public class StartFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    /**
     * Flattens the topic arrays into one list of SearchEntry objects in the order listed, so
     * suggestions come out grouped by topic family in that order. Besides the enums shown as
     * categories, it also includes CalcType and NoteTopic entries, which are reachable here only
     * through search. A new list is built on each call, once per onCreateView.
     */
    private static ArrayList buildSearchItems() {

        final Indexed[][] topics = new Indexed[][] {
                AmplifierType.values(),
                RaltatecType.values(),
                amplifiers.AmplifierType.values(),
                DriverType.values(),
                OpAmpCircuitType.values(),
                CurrentSourceType.values(),
                ObvevioType.values(),
                FilterType2.values(),
                FilterType.values(),
                BandpassType.values(),
                BandstopFilterType.values(),
                AllpassFilterType.values(),
                FilterKind.values(),
                MatchingType.values(),
                PowerTopology.values(),
                ConverterType.values(),
                CompensationType.values(),
                OscillatorType.values(),
                com.garsavio.tools.CalcType.getAll(),
                NoteTopic.getAll(),
                };

        // add all menu items to the internal list
        final ArrayList result = new ArrayList();

        for (Indexed[] top : topics) {
            for (Indexed forEach : top) {

                // Each entry keeps the item and, for NoteTopic items only, that item's keywords.
                result.add(new SearchEntry(forEach));
            } // for forEach
        } // for top

        return result;
    } // buildSearchItems

    /**
     * The arguments are an empty Bundle, so onCreateView finds no "sch" item and selects the first
     * group. An Indexed stored under "sch" before the view is created selects that item's group
     * instead.
     */
    static public StartFragment newInstance() {

        final StartFragment fragment = new StartFragment();
        fragment.setArguments(new Bundle());

        return fragment;
    }

    /**
     * Being static, the state outlives one fragment instance, so a recreated view can restore it.
     * It is written by RecentAdapter.getGroupView each time the history heading is drawn.
     */
    private static boolean recentExpanded = false;
    /**
     * Index of the category group last expanded through its icon, or -1 for none. Only one index
     * is kept even if several groups are open, and onCreateView range-checks it before use.
     */
    private static int expandedGroup = -1;

    @Override
    public final boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {

        // The fragment has two expandable lists: history and positions.
        // onChildClick is called for both lists.
        // Distinguish between them by the class of their adapter associated with the list.

        final ExpandableListAdapter adapter = parent.getExpandableListAdapter();

        if (adapter instanceof RecentAdapter) {

            // Children of the history list are FavoriteStage entries. The stored name is passed in
            // the same argument slot where the search path passes the matched keyword.
            final TheApp.FavoriteStage favoriteStage = (TheApp.FavoriteStage) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);

            ((WizardActivity) getActivity()).openItem(favoriteStage.getStage(), favoriteStage.getName());

            return true;
        } // if

        if (adapter instanceof CircuitGroupAdapter) {

            // Category children are constants of the group's enum, and they open without a second
            // argument.
            final Indexed item = (Indexed) adapter.getChild(groupPosition, childPosition);

            ((WizardActivity) getActivity()).openItem(item, null);

            return true;
        } // if

        // Returning false leaves clicks from any other adapter to the list's default handling.
        return false;
    } // onChildClick

    @Override
    public final void onClick(final View v) {
        // Only a view whose id equals the clear icon's drawable resource empties the search text;
        // any other click does nothing.
        if (v.getId() == R.drawable.ico_clear_txt) {
            searchView.setText("");
        }
    } // onClick

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        final int id = item.getItemId();

        switch (id) {
            // The menu item id is the string resource id, which matches what onCreateContextMenu
            // adds.
            case R.string.WzdBtnClearRecentlyUsed:
                // The list is refilled from TheApp right after clearing, so the history on screen
                // matches the stored favorites at once.
                TheApp.clearFavorites();
                ((RecentAdapter) recentList.getExpandableListAdapter()).updateFavorites(TheApp.getFavorites());
                break;
            default:
                return super.onContextItemSelected(item);
        } // (switch)

        return true;
    } // onContextItemSelected

    @Override
    public void onCreateContextMenu(final ContextMenu menu, View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // One resource serves as both the item id and the title, so onContextItemSelected can
        // switch on the string id.
        final int id = R.string.WzdBtnClearRecentlyUsed;
        menu.add(1, id, Menu.NONE, id);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The screen is built in code as one vertical stack: search panel, history list,
        // separator, category list.
        final LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // search
        final ArrayList searchItems = buildSearchItems();

        final LinearLayout searchPanel = new LinearLayout(getActivity());
        searchPanel.setGravity(Gravity.CENTER_VERTICAL);

        final AutoCompleteTextView txtSearch = new AutoCompleteTextView(getActivity());
        txtSearch.setHint(R.string.WzdHintSearch);
        txtSearch.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        txtSearch.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Suggestions come from the SearchAdapter filter, which runs over all the entries built
        // above.
        txtSearch.setAdapter(new SearchAdapter(searchItems));
        txtSearch.setThreshold(2); // 2 characters minimum match
        txtSearch.setOnItemClickListener(this);

        // A zero width with weight 1 lets the text field take all the width the clear button
        // leaves.
        searchPanel.addView(txtSearch, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        searchPanel.addView(UiHelper.createDefaultIconButton(getActivity(), R.drawable.ico_clear_txt, this));

        content.addView(searchPanel);

        // Kept so onClick and onItemClick can clear the text.
        searchView = txtSearch;

        // recent history
        final ExpandableListView recentView = new ExpandableListView(getActivity());
        // The heading draws its own expanded or collapsed icon, so the default group indicator is
        // removed.
        recentView.setGroupIndicator(null);
        recentView.setAdapter(new RecentAdapter(TheApp.getFavorites()));
        // Restores the history expansion recorded while the previous view was drawn.
        if (recentExpanded) {
            recentView.expandGroup(0);
        }
        content.addView(recentView);
        recentView.setOnChildClickListener(this);
        // Only the history list gets the context menu, which offers to clear it.
        registerForContextMenu(recentView);

        recentList = recentView;

        // drawing groups
        content.addView(UiHelper.createSeparator(getActivity()));

        final ExpandableListView groupView = new ExpandableListView(getActivity());
        final CircuitGroupAdapter adpt = new CircuitGroupAdapter(getActivity());
        groupView.setAdapter(adpt);

        groupView.setGroupIndicator(null);
        // onGroupClick consumes taps on a group row to open the group's first item. Expanding and
        // collapsing therefore happen only through the icon in the group view.
        groupView.setOnGroupClickListener(this);
        groupView.setOnChildClickListener(this);

        // optionally expand
        if (expandedGroup >= 0 && expandedGroup < adpt.getGroupCount()) {
            groupView.expandGroup(expandedGroup);
        }

        // scroll to an item
        final Bundle args = getArguments();
        // Stays 0, the first group, when no item is supplied or indexOfType finds no match.
        int click = 0;

        if (args != null) {
            final Indexed sch = (Indexed) args.getSerializable("sch");
            if (sch != null) {

                // Scrolls to the group that contains the item's type, not to the item itself.
                click = adpt.indexOfType(sch);
            } // if
        } // if

        // Selecting the group scrolls the list so that the group is shown.
        groupView.setSelectedGroup(click);
        content.addView(groupView);

        // avoid auto focus
        content.setFocusableInTouchMode(true);
        // The container, made focusable in touch mode on the line above, takes focus instead of
        // the search field.
        content.requestFocus();

        return content;
    } // onCreateView

    @Override
    public void onDestroy() {

        // onResume reads recentList, which only onCreateView sets, so the lifecycle order of
        // onCreateView before onResume is relied on.
        searchView = null;
        recentList = null;

        super.onDestroy();
    }

    @Override
    public final boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {

        // Only the category list registers this listener, so the group here is always a
        // CircuitGroup. Returning true consumes the tap, so the row does not expand.
        final CircuitGroup item = (CircuitGroup) parent.getExpandableListAdapter().getGroup(groupPosition);

        ((WizardActivity) getActivity()).openItem(item.getFirstItem(), null);

        return true;
    } // onGroupClick

    @Override
    public final void onItemClick(final AdapterView parent, final View view, final int position, final long id) {

        // Items of the suggestion adapter are MatchResult objects. The CircuitGroup branch turns a
        // group into its first constant.
        Object item = parent.getAdapter().getItem(position);
        if (item instanceof CircuitGroup) {

            item = ((CircuitGroup) item).getFirstItem();
        }

        String searchKey = null;
        if (item instanceof MatchResult) {
            final MatchResult itemInfo = (MatchResult) item;
            item = itemInfo.type;

            // Keyword rows carry their keyword as the search key; heading rows and name rows carry
            // null.
            searchKey = itemInfo.matchText;

            // Only suggestion rows clear the field; a CircuitGroup item leaves the text as it was.
            searchView.setText("");
        } // if MatchResult

        ((WizardActivity) getActivity()).openItem((Indexed) item, searchKey);
    } // onItemClick

    @Override
    public final void onResume() {
        super.onResume();

        ((RecentAdapter)recentList.getExpandableListAdapter()).updateFavorites(TheApp.getFavorites());
    }

    @Override
    public final void onStop() {

        // Hides the soft keyboard whenever the fragment stops.
        UiHelper.hideKeyboard(getActivity());

        super.onStop();
    }

    private AutoCompleteTextView searchView = null;
    private ExpandableListView recentList = null;

    // each element of the array is a group (distinguish group/child item by their class)
    private final static class CircuitGroupAdapter extends BaseExpandableListAdapter {

        /**
         * The order of this array sets the indices stored in expandedGroup and returned by
         * indexOfType, so reordering it changes which group gets restored or selected.
         */
        private CircuitGroupAdapter(final Context context) {
            this.groups = new CircuitGroup[] {
                    new CircuitGroup(context.getString(R.string.WzdBtnAmps), AmplifierType.class),
                    new CircuitGroup(context.getString(R.string.WzdBtnAtt), RaltatecType.class),
                    new CircuitGroup(context.getString(R.string.WzdBtnVarGainAmps), amplifiers.AmplifierType.class),
                    new CircuitGroup(context.getString(R.string.WzdBtnDrivers), DriverType.class),
                    new CircuitGroup(context.getString(R.string.WzdBtnMath), OpAmpCircuitType.class),
                    new CircuitGroup(context.getString(R.string.WzdBtnCurrentSrcRcv), CurrentSourceType.class),
                    new CircuitGroup(context.getString(R.string.WzdBtnImpConv), ObvevioType.class),
                    new CircuitGroup(context.getString(R.string.WzdBtnLowpassFlt), FilterType2.class),
                    new CircuitGroup(context.getString(R.string.WzdBtnHighpassFlt), FilterType.class),
                    new CircuitGroup(context.getString(R.string.WzdBtnBandpassFlt), BandpassType.class),
                    new CircuitGroup(context.getString(R.string.WzdBtnBandstopFlt), BandstopFilterType.class),
                    new CircuitGroup(context.getString(R.string.WzdBtnAllpassFlt), AllpassFilterType.class),
                    new CircuitGroup(context.getString(R.string.WzdBtnMultiFlt), FilterKind.class),
                    new CircuitGroup(context.getString(R.string.WzdBtnImpMatchCouplers), MatchingType.class),
                    new CircuitGroup(context.getString(R.string.WzdBtnPwr), PowerTopology.class),
                    new CircuitGroup(context.getString(R.string.WzdBtnSwPwr), ConverterType.class),
                    new CircuitGroup(context.getString(R.string.WzdBtnCtrl), CompensationType.class),
                    new CircuitGroup(context.getString(R.string.WzdBtnOthers), OscillatorType.class),
            };

            // icon parameters to stretch icon and fill the cell
            final float w = 50f, h = 50f;
            // Sizes are given in dp and converted to pixels. For example, at density 2.0 the 50 dp
            // icon becomes 100 px and the 4 dp text margin becomes 8 px, truncated by the int
            // cast.
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            iconParams = new LinearLayout.LayoutParams(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, metrics),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, metrics));
            iconParams.gravity = Gravity.CENTER_VERTICAL;

            textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.CENTER_VERTICAL;
            textParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, metrics);
        } // constructor

        /**
         * Children are the constants of the group's class in declaration order. The class must be
         * an enum, because getEnumConstants returns null for any other class.
         */
        private Enum[] getItems(final int groupPosition) {

            return (Enum[]) groups[groupPosition].type.getEnumConstants();
        } // getItems

        /**
         * Searches the groups in order and falls back to 0, the first group, when the item's enum
         * is not listed. For example, a BandpassType item returns 9.
         */
        private int indexOfType(final Indexed type) {

            for (int i = 0; i < groups.length; i++) {
                if (groups[i].matches(type)) {
                    return i;
                }
            }

            return 0;
        } // indexOfType

        @Override
        public final Object getChild(final int groupPosition, final int childPosition) {

            return getItems(groupPosition)[childPosition];
        } // getChild

        @Override
        public final long getChildId(final int groupPosition, final int childPosition) {

            // Ids equal positions, and the enum constant lists never change, so the positions stay
            // stable.
            return childPosition; // stable ids required
        }

        @Override
        public final View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent) {
            final Context context = parent.getContext();

            // Reuses the recycled row when the list passes one; every row this method returns is a
            // TextView.
            TextView v = (TextView) convertView;
            if (v == null) {
                v = UiHelper.createListItemView(context);
            }

            final Indexed item = (Indexed) getChild(groupPosition, childPosition);

            // The item's getOrder() value is passed to UiHelper.loadTintedDrawable as the row's
            // icon resource.
            v.setCompoundDrawablesWithIntrinsicBounds(UiHelper.loadTintedDrawable(context, item.getOrder()), null, null, null);
            v.setText(item.toString());

            return v;
        } // getChildView

        @Override
        public final int getChildrenCount(int groupPosition) {

            return getItems(groupPosition).length;
        } // getChildrenCount

        @Override
        public final Object getGroup(final int groupPosition) {
            return groups[groupPosition];
        } // getGroup

        @Override
        public final int getGroupCount() {
            return groups.length;
        } // getGroupCount

        @Override
        public final long getGroupId(final int groupPosition) {

            // groups have stable ids
            return groupPosition;
        } // getGroupId

        @Override
        public final View getGroupView(final int groupPosition, final boolean expanded, final View convertView, final ViewGroup parent) {

            final Context context = parent.getContext();

            final CircuitGroup group = groups[groupPosition];

            // outer level panel
            final LinearLayout outerPanel = new LinearLayout(context);

            final ImageView icon = new ImageView(context);

            // Two drawables are stacked in one LayerDrawable, both filling the 50 dp cell. The
            // expand marker (pointing down when expanded, right when collapsed) is drawn first,
            // with the category icon on top.
            final Drawable btnLeft = context.getResources().getDrawable(expanded ? R.drawable.ico_mark_down_color48 : R.drawable.ico_mark_right_color48);
            final Drawable category = context.getResources().getDrawable(group.getIconRes());

            final LayerDrawable drawableView = new LayerDrawable(new Drawable[]{btnLeft, category});

            icon.setImageDrawable(drawableView);
            // Tapping the icon toggles the group according to the expanded flag this row was drawn
            // with, and records the outcome in the static expandedGroup.
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    if (expanded) {
                        ((ExpandableListView) parent).collapseGroup(groupPosition);
                        // Collapsing any group resets the value to -1, even while another group
                        // stays open.
                        expandedGroup = -1;
                    } // if
                    else {
                        ((ExpandableListView) parent).expandGroup(groupPosition, true);
                        expandedGroup = groupPosition;
                    } // else
                } // onClick
            });
            outerPanel.addView(icon, iconParams);

            final TextView categoryCaption = new TextView(context);
            categoryCaption.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            categoryCaption.setText(group.title);

            outerPanel.addView(categoryCaption, textParams);

            return outerPanel;
        } // getGroupView

        @Override
        public final boolean hasStableIds() {

            // Ids come from fixed positions in fixed arrays.
            return true;
        } // hasStableIds

        @Override
        public final boolean isChildSelectable(final int groupPosition, final int childPosition) {

            // Every child can be selected, so every child tap reaches onChildClick.
            return true;
        } // isChildSelectable

        /**
         * Set once in the constructor, with one entry per category.
         */
        private final CircuitGroup[] groups;

        /**
         * Shared by all group rows and created once, with pixel sizes for the current display.
         */
        private final LinearLayout.LayoutParams iconParams, textParams;
    } // class CircuitGroupAdapter

    /**
     * Pairs a localized title with an enum class whose constants form the group's children.
     */
    private final static class CircuitGroup {
        private CircuitGroup(final String title, final Class type) {
            this.title = title;
            this.type = type;
        } // CircuitGroup

        private int getIconRes() {
            // The first constant's getCode() is used as the group icon resource, so a group's icon
            // follows its first entry.
            return getFirstItem().getCode();
        } // getIconRes

        private Indexed getFirstItem() {

            // The enum must have at least one constant; index 0 is the first constant in
            // declaration order.
            return (Indexed) type.getEnumConstants()[0];
        } // getFirstItem

        /**
         * targetType must be an enum constant, or the cast to Enum fails.
         */
        private boolean matches(final Indexed targetType) {

            // Compares with the declaring enum, so that constants with and without their own
            // bodies (anonymous subclasses) both match.
            return type.equals(((Enum) targetType).getDeclaringClass());
        } // matches

        private final String title;
        private final Class type;
    } // CircuitGroup

    /**
     * Holds one suggestion row: the item to open, the keyword shown on keyword rows (null for
     * headings and name matches) and the range to underline.
     */
    private static final class MatchResult {
        private MatchResult(final Indexed type, final String matchText, final int start, final int end) {
            this.type = type;
            this.matchText = matchText;

            this.start = start;
            this.end = end;
        }

        private final Indexed type;
        private final String matchText;

        private final int start, end; // position of the match, -1 if nothing to underline
    }

    // SearchEntry wraps keywords collection
    private static final class SearchEntry extends Object {
        /**
         * Keywords are taken only from NoteTopic items. Every other item is matched by its
         * toString text alone.
         */
        SearchEntry(final Indexed item) {
            this.item = item;

            this.keywords = item instanceof NoteTopic ? ((NoteTopic) item).getKeywords() : null;
        } // SearchEntry

        @Override
        public final String toString() {

            // Returns the wrapped item's display text.
            return item.toString();
        }

        private final String[] keywords;
        private final Indexed item;
    } // SearchEntry

    // suggestions for the search field, matching topic names and keywords
    private static final class SearchAdapter extends BaseAdapter implements Filterable {
        /**
         * The values list is shared with the filter, which locks it while copying. The displayed
         * list stays empty until the first filtering.
         */
        private SearchAdapter(final ArrayList values) {
            allItems = values;
            filtered = new ArrayList(0); // empty initially
        } // SearchAdapter

        /**
         * Applied to both the query and the candidate text, so matches ignore case and the listed
         * space and dash variants. For example, normalize("RC Filter") gives "rc filter".
         */
        private static String normalize(final String source) {

            return source.replaceAll("[\u00a0]", " ") // nbsp -> space
                    .replaceAll("[\u2010\u2011\u2012\u2013\u2014\u2015]", "-") // dashes
                    .replaceAll("\u0106", "C")
                    .toLowerCase(); // case-independent
        } // normalize

        @Override
        public final MatchResult getItem(final int i) {

            // filtered holds the MatchResult objects produced by SearchFilter.
            return (MatchResult) filtered.get(i);
        } // getItem

        @Override
        public final long getItemId(final int i) {
            return i; // stable
        } // getItemId

        @Override
        public final View getView(final int i, final View convertView, final ViewGroup parent) {
            final Context context = parent.getContext();
            // Recycled rows already have the medium text appearance, so it is set only when a new
            // row is created.
            TextView result = (TextView) convertView;

            if (result == null) {
                result = UiHelper.createListItemView(context);

                // try to set text appearance before content is set
                result.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            } // if

            final MatchResult item = getItem(i);
            String headerText = item.matchText;
            // A non-null matchText marks a keyword row, drawn with the tree-child icon under its
            // heading. Null marks a heading or a name match, drawn with the item's own icon and
            // name.
            if (headerText != null) {
                // decorated text
                result.setCompoundDrawablesWithIntrinsicBounds(UiHelper.loadTintedDrawable(context, R.drawable.ico_tree_child), null, null, null);
            } // if
            else {
                // group heading

                final Indexed cItem = (Indexed) item.type;
                result.setCompoundDrawablesWithIntrinsicBounds(UiHelper.loadTintedDrawable(context, cItem.getOrder()), null, null, null);
                headerText = cItem.toString();
            } // else

            // underline matched text
            final SpannableString matchingText = new SpannableString(headerText);
            // start and end index into the displayed text. For example, the keyword "Cutoff
            // frequency" with the query "freq" gives start 7 and end 11, which underlines "freq".
            // Headings carry -1 and are skipped.
            if (item.start >= 0) {

                matchingText.setSpan(new UnderlineSpan(), item.start, item.end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } // if

            result.setText(matchingText);

            return result;
        } // getView

        @Override
        public final int getCount() {

            return filtered.size();
        } // getCount

        // SearchFilter class extends Filter
        @Override
        public final Filter getFilter() {
            // Created on first request and reused on every later call.
            if (filter == null) {

                filter = new SearchFilter();
            } // if

            return filter;
        } // getFilter

        private final class SearchFilter extends Filter {
            /**
             * Runs on the Filter's worker thread, which is why allItems is copied under its lock
             * rather than read directly. publishResults later runs on the UI thread.
             */
            @Override
            protected final FilterResults performFiltering(final CharSequence searchQuery) {

                final FilterResults result = new FilterResults();

                // A null or empty query yields an empty list with count 0.
                if (searchQuery == null || searchQuery.length() == 0) {
                    final ArrayList arrayList;

                    synchronized (allItems) {
                        arrayList = new ArrayList(0);
                    } // lock

                    result.values = arrayList;
                    result.count = 0;

                    return result; // empty
                }

                final String originalSearchQuery = searchQuery.toString();
                final String query = normalize(originalSearchQuery);
                // Each underline ends at its start plus this length, measured on the normalized
                // query.
                final int searchLength = query.length();

                // snapshot of all entries
                final ArrayList items;

                synchronized (allItems) {
                    items = new ArrayList(allItems);
                } // lock

                final ArrayList filteredItems = new ArrayList();
                final int n = items.size();

                for (int i = 0; i < n; i++) {

                    final SearchEntry forEach = (SearchEntry) items.get(i);

                    // Set once any keyword of this entry matches. It makes the heading appear only
                    // once and skips the name check.
                    boolean childMatch = false;

                    // check keywords
                    if (forEach.keywords != null) {
                        for (String keyword : forEach.keywords) {
                            final String normalizedKeyword = normalize(keyword);

                            // indexOf finds only the first occurrence within each keyword.
                            int p = normalizedKeyword.indexOf(query);
                            if (p >= 0) {
                                if (!childMatch) {
                                    childMatch = true;
                                    // The first matching keyword inserts a heading row for the
                                    // topic, with no underline, before its keyword rows. For
                                    // example, two matching keywords give three rows: heading,
                                    // keyword, keyword.
                                    filteredItems.add(new MatchResult(forEach.item, null, -1, -1));
                                } // if !childMatch

                                // The unnormalized keyword is stored for display and as the search
                                // key that onItemClick passes to openItem.
                                filteredItems.add(new MatchResult(forEach.item, keyword, p, p + searchLength));
                            } // if
                        } // for keyword
                    } // if

                    // check whole topic path
                    if (!childMatch) {
                        // Reached only when no keyword matched, so an entry appears either as
                        // keyword rows or as one name row, never both.
                        final String topic = normalize(forEach.item.toString());

                        int p = topic.indexOf(query);
                        if (p >= 0) {
                            filteredItems.add(new MatchResult(forEach.item, null, p, p + searchLength));
                        } // if
                    } // if
                }

                result.values = filteredItems;
                result.count = filteredItems.size();

                return result;
            } // performFiltering

            @Override
            protected final void publishResults(final CharSequence constraint, final FilterResults results) {

                // Replaces the displayed list with the one built in performFiltering.
                filtered = (ArrayList) results.values;
                // A non-empty result notifies a change so the rows redraw; an empty result
                // invalidates the adapter's data instead.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } // if
                else {
                    notifyDataSetInvalidated();
                } // else
            } // publishResults
        } // SearchFilter

        /**
         * The full list of SearchEntry objects, fixed after construction and also used as the lock
         * object.
         */
        private final ArrayList allItems;
        /**
         * The current MatchResult rows; each publish replaces the list rather than changing it.
         */
        private ArrayList filtered;
        private SearchFilter filter = null;
    } // class SearchAdapter

    // single group "U" of recently used items
    private static final class RecentAdapter extends BaseExpandableListAdapter {
        /**
         * Null slots in the favorites array are skipped, so child positions count only real
         * entries.
         */
        private RecentAdapter(final TheApp.FavoriteStage[] stages) {

            this.entries = new ArrayList(stages.length);
            for (TheApp.FavoriteStage forEach : stages) {
                if (forEach != null) {
                    this.entries.add(forEach);
                } // if
            } // for forEach
        }

        /**
         * Refills the list in place from a fresh array and notifies the list. It runs on resume
         * and after the favorites are cleared.
         */
        private void updateFavorites(final TheApp.FavoriteStage[] values) {

            this.entries.clear();
            for (TheApp.FavoriteStage forEach : values) {
                if (forEach != null) {
                    this.entries.add(forEach);
                } // if
            } // for forEach

            notifyDataSetChanged();
        } // updateFavorites

        @Override
        public final Object getChild(int groupPosition, int childPosition) {
            // There is only one group, so groupPosition is ignored.
            return entries.get(childPosition);
        }

        @Override
        public final long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public final View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {

            final Context context = parent.getContext();

            TextView result = (TextView) convertView;
            if (result == null) {
                result = UiHelper.createListItemView(context);
            } // if

            // list favorites
            final TheApp.FavoriteStage cItem = (TheApp.FavoriteStage) getChild(groupPosition, childPosition);

            result.setText(cItem.toString());
            // As in the category list, the stage's getOrder() value serves as the icon resource.
            result.setCompoundDrawablesWithIntrinsicBounds(UiHelper.loadTintedDrawable(context, cItem.getStage().getOrder()), null, null, null);

            return result;
        }

        @Override
        public final int getChildrenCount(final int groupPosition) {
            return entries.size();
        }

        @Override
        public final Object getGroup(final int groupPosition) {
            // The group object is never shown; the heading text comes from a string resource in
            // getGroupView.
            return "U";
        }

        @Override
        public final int getGroupCount() {
            return 1;
        }

        @Override
        public final long getGroupId(final int groupPosition) {
            return groupPosition;
        }

        @Override
        public final View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent) {

            // Drawing the heading writes its expanded state to the static field, which
            // onCreateView reads to restore the state. The state is therefore saved whenever the
            // list redraws the heading.
            recentExpanded = isExpanded;

            final Context context = parent.getContext();

            // A fresh row is built every time, ignoring convertView.
            final TextView result = UiHelper.createListItemView(context);

            // try to set text appearance before text is set
            result.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            result.setText(context.getString(R.string.WzdBtnRecentlyUsed));
            result.setCompoundDrawablesWithIntrinsicBounds(UiHelper.loadTintedDrawable(context,
                            isExpanded ? R.drawable.ico_history_expanded : R.drawable.ico_history_collapsed),
                    null, null, null);

            return result;
        }

        @Override
        public final boolean hasStableIds() {
            return true;
        }

        @Override
        public final boolean isChildSelectable(final int groupPosition, final int childPosition) {
            return true;
        }

        private final ArrayList entries; // <TheApp.FavoriteStage>
    } // RecentAdapter
} // class StartFragment
