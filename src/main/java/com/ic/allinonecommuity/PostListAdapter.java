/*
 * Lists bookmarked posts in a RecyclerView. The constructor and reload read every stored record
 * from BookmarkDbHelper, and each record is one string whose fields are joined by "_z_z".
 * onBindViewHolder splits a record into five TextViews. A tap on a row opens WebActivity with
 * field 4 as the page address and the whole record as the "totInfo" extra.
 */
package com.ic.allinonecommuity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public class PostListAdapter extends RecyclerView.Adapter<PostListAdapter.PostViewHolder> {
    /**
     * Rows in display order, each holding one "_z_z"-joined record; it is replaced as a whole by
     * reload.
     */
    private ArrayList<String> items;
    private Context context;
    private BookmarkDbHelper storage;

    /**
     * When asc_desc is 0, the list comes back in the reverse of the storage order; any other value
     * keeps the storage order.
     */
    PostListAdapter(Context context, int asc_desc) {
        this.context = context;
        storage = BookmarkDbHelper.getInstance(context);
        ArrayList<String> itemList = storage.getBookmarks();
        // asc_desc == 0 : reversed order
        if (asc_desc == 0) Collections.reverse(itemList);
        this.items = itemList;
    }

    @Override
    public void onBindViewHolder(PostViewHolder holder, int position) {
        int colCount = holder.columns.length;
        // Every column is cleared first, so a recycled view never shows an older row's text. Any
        // exception, such as a record with fewer than four fields, is swallowed and leaves only
        // the columns set so far.
        try {
            for (int i = 0; i < colCount; i++) holder.columns[i].setText("");
            String item = items.get(position);
            String[] stringArr = item.split("_z_z");
            holder.columns[0].setText(stringArr[0]);
            holder.columns[2].setText(stringArr[1]);
            holder.columns[3].setText(stringArr[2]);
            holder.columns[4].setText(stringArr[3]);

            // Java's split drops trailing empty strings, so a record whose sixth field is empty
            // gives length 5 and column 1 stays blank. A record with exactly five fields also
            // gives length 5.
            if (stringArr.length != 5) {
                // A sixth field that already starts with a bracket is shown as is, so "[3]" stays
                // "[3]". Otherwise it is wrapped, so "12" becomes "(12)".
                if (stringArr[5].substring(0, 1).equals("(") || stringArr[5].substring(0, 1).equals("["))
                    holder.columns[1].setText(stringArr[5]);
                else {
                    holder.columns[1].setText("(" + stringArr[5] + ")");
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.tab_recyclerview_child, parent, false);
        return new PostViewHolder(view);
    }

    /**
     * Rebuilds the list from storage with the same ordering rule as the constructor, then redraws
     * every row.
     */
    public void reload(int asc_desc) {
        ArrayList<String> itemList = storage.getBookmarks();
        if (asc_desc == 0) Collections.reverse(itemList);
        this.items = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class PostViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView[] columns = new TextView[5];

        PostViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            for (int i = 0; i < 5; i++) {
                // The five columns are looked up by consecutive ids starting at child_tv0, so the
                // id order decides which column is which.
                columns[i] = itemView.findViewById(R.id.child_tv0 + i);
            }

            // 화면 너비 구하기
            Display display = ((MainActivity) context).getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int width = point.x;

            // The title column is capped at 200 pixels less than the screen width, so a 1080-pixel
            // screen gives 880. This lookup casts context to MainActivity, so the adapter must be
            // built with that activity.
            columns[0].setMaxWidth(width - 200);
        }

        @Override
        public void onClick(View v) {
            try {
                // If the holder is not laid out, the position is -1; the get then throws and the
                // catch drops the tap.
                int position = getLayoutPosition();

                String web = items.get(position).split("_z_z")[4];

                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("web", web);
                intent.putExtra("totInfo", items.get(position));
                context.startActivity(intent);

            } catch (Exception ignored) {
            }

        }
    }
}
