/*
 * Abstract base activity that shows a vertical list in the RecyclerView with id recycler, using an
 * adapter that a subclass supplies through createAdapter(). Cursor and position updates reach the
 * adapter only when it implements the matching type. A shared-element transition on reentry is
 * held back until the list is about to draw.
 */
package com.mivorio.dev403604.app370661;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

public abstract class MivorioRecyclerActivity extends MivorioActivity {
    private RecyclerView.Adapter<ItemViewHolder> adapter;
    protected RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * This is a no-op before onCreate sets the adapter, or when the adapter is not a
     * CursorRecyclerAdapter.
     */
    protected final void swapCursor(Cursor cursor) {
        if (adapter == null || !(adapter instanceof CursorRecyclerAdapter)) {
            return;
        }
        ((CursorRecyclerAdapter) adapter).changeCursor(cursor);
    }

    @Override
    protected final void updatePosition(int position) {
        if (adapter == null || !(adapter instanceof PositionAdapter)) {
            return;
        }
        ((PositionAdapter) adapter).setPosition(position);
    }

    protected abstract RecyclerView.Adapter<ItemViewHolder> createAdapter();

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        if (transitionsEnabled) {
            // Postpone the shared element enter transition.
            supportPostponeEnterTransition();
            // Resume the postponed transition once the list is about to be drawn.
            recyclerView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself so the transition starts only once, and
                            // returning true lets this frame draw.
                            recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                            supportStartPostponedEnterTransition();
                            return true;
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        if (recyclerView != null) {
            recyclerView.stopScroll();
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate must already have set a content view holding R.id.recycler. Otherwise
        // this returns null and the next line throws.
        recyclerView = findViewById(R.id.recycler);
        // This tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-laying itself out.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);

        if (!shouldDeferContent(this) || contentReady) {
            loadContent();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter instanceof Refreshable) {
            ((Refreshable)adapter).refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
