/*
 * Shows a drag-sortable list of checkbox rows and keeps each item's checked flag in default shared
 * preferences. The constructor loads the flags once from "checkBox5". Each bind re-reads the row
 * order from "order5", which maps a row position to an item index, and sets the box from that
 * item's flag. A click flips the flag in memory and writes all twenty flags back at once. Both
 * stored strings are expected to hold twenty comma-separated entries.
 */
package com.ic.allinonecommuity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.core.util.Pair;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Each item is a pair whose first value is the stable row id and whose second value is the label
 * shown on the checkbox.
 */
public class CheckBoxListAdapter extends DragItemAdapter<Pair<Long, String>, CheckBoxListAdapter.CheckBoxViewHolder> {
    private int layoutId;
    private int grabHandleId;
    /**
     * For each row position, this holds the index into checkStates of the item drawn there; it is
     * reparsed from preferences on every bind, not kept between binds.
     */
    public String[] order;
    /**
     * Holds one "1" or "0" per item index, never per row position. The array is loaded only in the
     * constructor, so this in-memory copy is what each click edits and saves.
     */
    private String[] checkStates;
    private boolean dragOnLongPress;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    CheckBoxListAdapter(ArrayList<Pair<Long, String>> list, int layoutId, int grabHandleId, boolean dragOnLongPress, Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor=prefs.edit();
        // The default of twenty "1" entries makes every item checked on first run. A saved string
        // with fewer than twenty entries makes the save in the click handler throw, because it
        // reads indices 0 to 19.
        String savedCheckState = prefs.getString("checkBox5", "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
        Objects.requireNonNull(savedCheckState);
        checkStates=savedCheckState.split(",");

        this.layoutId = layoutId;
        this.grabHandleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        // Stable ids come from getUniqueItemId, so the first value of every pair must be distinct
        // for the drag list to track rows.
        setHasStableIds(true);
        setItemList(list);

    }

    @Override
    public void onBindViewHolder(final CheckBoxViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        String text = mItemList.get(position).second;
        holder.checkBox.setText(text);
        holder.itemView.setTag(mItemList.get(position));

        // This is read again on every bind, so an order saved under "order5" takes effect the next
        // time a row is bound. No adapter needs to be rebuilt.
        String savedOrder = prefs.getString("order5", "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19");
        Objects.requireNonNull(savedOrder);
        order = savedOrder.split(",");

        // The flag is looked up through the order mapping. For example, with "order5" starting
        // "3,0,1,...", row 0 shows checkStates[3], so the flag stays with the item when the order
        // changes.
        int i = Integer.parseInt(order[position]);
        int j= Integer.parseInt(checkStates[i]);

        // The entry is parsed as an integer, and only the value 1 checks the box; any other number
        // leaves it unchecked.
        if (j == 1) {holder.checkBox.setChecked(true);}
        else {holder.checkBox.setChecked(false);}

        // A new listener replaces the old one on each bind and keeps the position it was bound
        // with.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whichever of positions 0 to 19 was clicked, the same toggle runs on the slot
                // that order names for it: "1" becomes "0", and anything else becomes "1". For
                // example, a click on row 0 with order starting "3" turns checkStates[3] from "1"
                // to "0".
                if (position==0) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                if (position==1) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                if (position==2) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                if (position==3) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                if (position==4) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                if (position==5) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                if (position==6) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                if (position==7) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                if (position==8) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                if (position==9) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                if (position==10) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                if (position==11) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                if (position==12) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                if (position==13) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                if (position==14) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                if (position==15) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                if (position==16) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                if (position==17) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                if (position==18) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }

                if (position==19) {
                    if (checkStates[Integer.parseInt(order[position])].equals("1")) {checkStates[Integer.parseInt(order[position])]="0";}
                    else{checkStates[Integer.parseInt(order[position])]="1";}
                }
                // All twenty flags are joined in item-index order into the same comma form the
                // constructor splits. For example, the click above saves "1,1,1,0,1,...".
                editor.putString("checkBox5",checkStates[0]+","+checkStates[1]+","+checkStates[2]+","+checkStates[3]+","+checkStates[4]+","+checkStates[5]+","
                        +checkStates[6]+","+checkStates[7]+","+checkStates[8]+","+checkStates[9]+","+checkStates[10]+","+checkStates[11]+","+checkStates[12]+","
                        +checkStates[13]+","+checkStates[14]+","+checkStates[15]+","+checkStates[16]+","+checkStates[17]+","+checkStates[18]+","+checkStates[19]);
                // commit writes to storage before returning, on the UI thread.
                editor.commit();
            }
        });
    }

    @Override
    public CheckBoxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new CheckBoxViewHolder(view);
    }

    @Override
    public long getUniqueItemId(int position) {
        // The id is the pair's first value rather than the position, so it stays the same when a
        // row is dragged.
        return mItemList.get(position).first;
    }

    class CheckBoxViewHolder extends DragItemAdapter.ViewHolder {
        CheckBox checkBox;

        CheckBoxViewHolder(View itemView) {
            // The drag library is given the id of the grab handle inside the row and whether a
            // long press starts a drag.
            super(itemView, grabHandleId, dragOnLongPress);
            checkBox = itemView.findViewById(R.id.list_drag_item_text);
        }
    }
}
