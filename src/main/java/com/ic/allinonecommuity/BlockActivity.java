/*
 * Builds a one-screen activity that reads the block list once from the shared BookmarkDbHelper
 * instance and shows it in a vertical RecyclerView.
 */
package com.ic.allinonecommuity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lists the blocked site/user pairs; BlockAdapter unblocks them after a confirmation.
 */
public class BlockActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block);

        RecyclerView recyclerView = findViewById(R.id.block_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list is read only in onCreate, so entries added elsewhere while this screen stays
        // open are not reloaded here.
        recyclerView.setAdapter(new BlockAdapter(this, BookmarkDbHelper.getInstance(this).getBlockList()));
    }
}
