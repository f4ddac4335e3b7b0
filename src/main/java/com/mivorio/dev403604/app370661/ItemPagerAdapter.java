package com.mivorio.dev403604.app370661;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pager adapter with one page per row of a cursor. The cursor belongs to its loader, which
 * closes it.
 */
public abstract class ItemPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public ItemPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * The page of the row the cursor is moved to.
     */
    public abstract Fragment createFragment(Cursor data);

    public Cursor getCursor() {
        return cursor;
    }

    public void changeCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getItemPosition(Object object) {
        // pages are built again after each reload
        return POSITION_NONE;
    }
}
