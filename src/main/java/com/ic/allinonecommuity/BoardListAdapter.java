/*
 * Turns each item string into a card by splitting it on the "_z_z" separator and filling five text
 * views. Tapping a card records its layout position in clickedPos and opens WebActivity with the
 * row's link field and the whole string. The next bind of a recorded position paints the card with
 * the second theme colour. Exceptions in binding and clicking are swallowed, so a malformed row
 * stays blank or partly filled and does not crash. The holder casts mContext to MainActivity, so
 * the adapter must be built with that activity.
 */
package com.ic.allinonecommuity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Shows rows in the "_z_z" format, marks rows the user has opened and shows a progress bar under
 * the last row.
 */
public class BoardListAdapter extends RecyclerView.Adapter <BoardListAdapter.BoardViewHolder> {
    /**
     * Held by reference and not copied, so rows appended to the passed list appear once the
     * adapter is notified.
     */
    private ArrayList<String> items;
    /**
     * Every click appends, so duplicates are allowed. Positions are stored rather than items, so
     * if rows shift the highlight stays on the old position number.
     */
    private ArrayList<Integer> clickedPos=new ArrayList<>();
    private Context mContext;
    /**
     * Both colours are resolved once in the constructor, so a theme change needs a new adapter to
     * take effect.
     */
    private int normalCardColor,clickedCardColor;

    public BoardListAdapter(Context context, ArrayList<String> items) {
        this.items = items;
        this.mContext = context;

        TypedValue typedValue=new TypedValue();
        // The third argument resolves references, so the colour value ends up in data.
        context.getTheme().resolveAttribute(R.attr.c_cardColor,typedValue,true);
        normalCardColor=typedValue.data;
        TypedValue typedValue2=new TypedValue();
        context.getTheme().resolveAttribute(R.attr.c_cardColor2,typedValue2,true);
        clickedCardColor = typedValue2.data;
    }

    /**
     * Declared as an inner class rather than a static one, so each holder reads the adapter's
     * items, clickedPos and mContext.
     */
    public class BoardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout cardBack;
        private TextView[] tvArray=new TextView[5];
        private ProgressBar progressBar;

        BoardViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            cardBack=itemView.findViewById(R.id.cardviewBack);
            progressBar=itemView.findViewById(R.id.child_progressbar);
            // The five text views must have consecutive ids starting at child_tv0, since each is
            // found as child_tv0 plus an offset.
            for (int i=0;i<5;i++) tvArray[i]=itemView.findViewById(R.id.child_tv0+i);

            //화면 너비 구하기
            Display display=(((MainActivity)mContext).getWindowManager().getDefaultDisplay());
            Point point=new Point();
            display.getSize(point);
            // The title view is capped at the screen width in pixels minus 200. For example, a
            // display 1080 pixels wide gives an 880-pixel limit.
            tvArray[0].setMaxWidth(point.x-200);
        }
        @Override
        public void onClick(View view) {
            // If the row has fewer than five fields, index 4 throws after the position is already
            // recorded. The card is then highlighted on rebind, but nothing opens.
            try {
                // Opened positions are kept so rebinding colours those rows. The fifth field is
                // the link opened in WebActivity.
                clickedPos.add(getLayoutPosition());
                Intent intent;
                intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("web", items.get(getLayoutPosition()).split("_z_z")[4]);
                // totInfo carries the unsplit row, so WebActivity receives every field and not
                // only the link.
                intent.putExtra("totInfo",items.get(getLayoutPosition()));
                mContext.startActivity(intent);
            } catch (Exception e) {}
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BoardViewHolder viewHolder, int position) {
        try {
            // Colour and text are reset first because recycled holders keep them from their
            // previous row.
            viewHolder.cardBack.setBackgroundColor(normalCardColor);
            // This is a linear scan. A position that appears twice simply sets the same colour
            // again.
            for (int i=0;i<clickedPos.size();i++) {
                if(clickedPos.get(i)==position) {viewHolder.cardBack.setBackgroundColor(clickedCardColor);}
            }

            for (int i=0;i<5;i++) {
                viewHolder.tvArray[i].setText("");
            }
            // Fields map to views out of order: field 0 to view 0, fields 1 to 3 to views 2 to 4,
            // and field 5 to view 1. Field 4, the link, is never shown.
            String[] tot=items.get(position).split("_z_z");
            viewHolder.tvArray[0].setText(tot[0]);
            viewHolder.tvArray[2].setText(tot[1]);
            viewHolder.tvArray[3].setText(tot[2]);
            viewHolder.tvArray[4].setText(tot[3]);
            // split drops trailing empty strings, so a post with an empty reply count yields five
            // fields and no count is shown. A count starting with "(" or "[" is shown as is;
            // otherwise it is wrapped, so 12 shows as (12).
            if(tot.length!=5) {
                // Only the first character is checked. So "(3)" and "[3]" are shown unchanged,
                // while "3]" becomes "(3])".
                if (tot[5].substring(0, 1).equals("(") || tot[5].substring(0, 1).equals("[")) {
                    viewHolder.tvArray[1].setText(tot[5]);
                } else {
                    viewHolder.tvArray[1].setText("(" + tot[5] + ")");
                }
            }
            // A row with fewer than four fields throws before this point, so the progress bar
            // keeps whatever visibility the recycled holder had.
            viewHolder.progressBar.setVisibility(View.GONE);
            if(items.size()-1==position){
                viewHolder.progressBar.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {}
    }

    @NonNull
    @Override
    public BoardViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // There is one view type, so every row inflates tab_recyclerview_child.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tab_recyclerview_child, viewGroup, false);
        return new BoardViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The count reads the shared list directly, so growth shows only after the adapter is
        // notified.
        return items.size();
    }
}
