/*
 * Shows secret notes of one theme in a swipeable pager, with the theme id, icon type and start
 * position read from the launching intent's extras. It builds an ImageFetcher sized to a quarter
 * of the longer screen side and exposes it and the pager adapter to callers holding this activity.
 * It chooses the first page by note id when editing and by position otherwise, and sets the action
 * bar logo from the icon type.
 */
package com.almero.app.safebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;

import com.almero.app.safebox.R;
import com.almero.app.safebox.adapter.SecretNoteDetailPagerAdapter;
import com.almero.app.safebox.util.ImageFetcher;

public class SecretNoteDetail extends BaseActivity {
	
	private SecretNoteDetailPagerAdapter mPagerAdapter;
	private ViewPager mPager;
	private ImageFetcher mImageFetcher;
	
	private int mIconId;
	private Bundle extra;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_detail_main);
        
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int h = displayMetrics.heightPixels;
        final int w = displayMetrics.widthPixels;
        // A quarter of the longer screen side is used for both fetcher dimensions, so on a
        // 1920x1080 display the fetcher is built with 480 by 480.
        final int longest = (h > w ? h : w) / 4;
        mImageFetcher = new ImageFetcher(longest, longest);
        
        extra = getIntent().getExtras();
        mIconId = extra.getInt("theme_icon_type");
        
        mPagerAdapter = new SecretNoteDetailPagerAdapter(getFragmentManager(), this, extra.getInt("theme_id"), mIconId);
        
        mPager = (ViewPager)findViewById(R.id.pager_detail);
        mPager.setAdapter(mPagerAdapter);
        
        getActionBar().setTitle(R.string.detail);
        // In edit mode the adapter gets the note's "_id" extra, not a pager position; otherwise
        // the "position" extra is the page index.
        if (extra.getBoolean("isEdit"))
        	mPagerAdapter.setCurrentPage(extra.getInt("_id"));
        else
        	mPager.setCurrentItem(extra.getInt("position"));

        setIcon();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The adapter is closed after super.onDestroy, and the fields are nulled afterwards, so
		// the getters return null once the activity is destroyed.
		if (mPagerAdapter != null) mPagerAdapter.close();
		
		mPagerAdapter = null;
		mPager = null;
		mImageFetcher = null;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	public void setCurrentPage(int pos) {
		mPager.setCurrentItem(pos);
	}
	
	public ImageFetcher getImageFetcher() {
		return this.mImageFetcher;
	}

	public SecretNoteDetailPagerAdapter getAdapter() {
		return this.mPagerAdapter;
	}
	
	public void setIcon() {
		// Icon types 0 to 8 map to the nine notebook logos; any other value leaves the action bar
		// logo unchanged.
		switch (mIconId) {
		case 0: getActionBar().setLogo(R.drawable.icon_notebook01); break;
		case 1: getActionBar().setLogo(R.drawable.icon_notebook02); break;
		case 2: getActionBar().setLogo(R.drawable.icon_notebook03); break;
		case 3: getActionBar().setLogo(R.drawable.icon_notebook04); break;
		case 4: getActionBar().setLogo(R.drawable.icon_notebook05); break;
		case 5: getActionBar().setLogo(R.drawable.icon_notebook06); break;
		case 6: getActionBar().setLogo(R.drawable.icon_notebook07); break;
		case 7: getActionBar().setLogo(R.drawable.icon_notebook08); break;
		case 8: getActionBar().setLogo(R.drawable.icon_notebook09); break;
		}
	}
}
