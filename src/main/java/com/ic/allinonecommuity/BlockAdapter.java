/*
 * Shows the blocked writers as a list of "site,;,;user" strings and lets the user unblock one.
 * Rows are split on ",;,;" into site and user when bound. The cancel icon on each row opens a
 * confirm dialog. Its positive button removes the string from the list, tells the adapter about
 * the removal, and deletes the matching BLOCK row through BookmarkDbHelper. The constructor keeps
 * the caller's list itself, so removals also show in the caller's list.
 */
package com.ic.allinonecommuity;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class BlockAdapter extends RecyclerView.Adapter<BlockAdapter.BlockViewHolder> {

    /**
     * Each entry must hold the ",;,;" separator with site before it and user after it, as
     * getBlockList builds them; binding and unblocking both read index 0 and 1 of the split.
     */
    private ArrayList<String> items;
    private Context context;

    public BlockAdapter(Context context, ArrayList<String> items) {
        this.items = items;
        this.context = context;
    }

    public class BlockViewHolder extends RecyclerView.ViewHolder {
        private TextView siteName;
        private TextView userName;

        BlockViewHolder(View itemView) {
            super(itemView);
            this.siteName = itemView.findViewById(R.id.site_name);
            this.userName = itemView.findViewById(R.id.user_name);

            ImageView cancel = itemView.findViewById(R.id.black_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder build = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);
                    build.setMessage("차단을 해제할까요?");
                    build.setPositiveButton("해제", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Split before the removal, because the entry is read by position and
                            // would be gone afterwards.
                            final String arr[] = items.get(getLayoutPosition()).split(",;,;");
                            items.remove(getLayoutPosition());
                            // No layout pass runs between the removal and this call, so the layout
                            // position still names the removed row.
                            outerAdapter().notifyItemRemoved(getLayoutPosition());
                            BookmarkDbHelper.getInstance(context).deleteBlock(arr[0], arr[1]);
                            dialog.dismiss();
                        }
                    });
                    build.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    build.show();
                }
            });
        }

        /**
         * Gives the dialog's listener, two anonymous classes deep, a plain handle on the enclosing
         * adapter to notify.
         */
        final BlockAdapter outerAdapter() {
            return BlockAdapter.this;
        }
    }

    @Override
    public void onBindViewHolder(BlockViewHolder holder, int position) {
        // Same split as the unblock path: arr[0] goes to the site label and arr[1] to the user
        // label.
        final String arr[] = items.get(position).split(",;,;");
        holder.siteName.setText(arr[0]);
        holder.userName.setText(arr[1]);
    }

    @Override
    public BlockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        return new BlockViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.block_recyclerview_child, parent, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
