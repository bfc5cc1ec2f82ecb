/*
 * Shows a dialog with a grid of nine notebook icons and reports the picked position to the host
 * activity. Tapping a cell stores its position and dismisses the dialog. onDismiss then calls
 * onIconSelected, and it also does so with -1 when the dialog is closed without a pick. The host
 * activity must implement onIconSelectedListener, since onAttach casts it.
 */
package com.almero.app.safebox.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.almero.app.safebox.R;

public class ThemeIconSelectDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener{

	private Dialog mDlg;
	private View mView;
	private GridView mGrid;
	private IconAdapter mAdapter;
	/**
	 * Grid position of the chosen icon, 0 to 8 matching the order of mIcons, or -1 while none has
	 * been tapped.
	 */
	private int mSelected;
	
	public interface onIconSelectedListener{
		public void onIconSelected(DialogFragment fragment, int selected);
	}
	onIconSelectedListener mListener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
				
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		mView = LayoutInflater.from(getActivity()).inflate(R.layout.theme_icon_select, null);
		mGrid = (GridView)mView.findViewById(R.id.icon_sel_grid);
		
		mAdapter = new IconAdapter(getActivity());
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(this);
		
		builder.setView(mView)
			   .setTitle(R.string.icon);
			   
		// Reset on each dialog creation, so a dialog closed without a tap reports -1.
		mSelected = -1;
		mDlg = builder.create();
		// The fixed size is set on the created dialog here and again in onResume.
		mDlg.getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.icon_dlg_width),getResources().getDimensionPixelSize( R.dimen.icon_dlg_height));
		return mDlg;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Applies the same fixed width and height each time the fragment resumes.
		getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.icon_dlg_width),getResources().getDimensionPixelSize( R.dimen.icon_dlg_height));
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		mSelected = arg2;
		mDlg.dismiss();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement onIconSelectedListener fails here with a
		// ClassCastException.
		mListener = (onIconSelectedListener)activity;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The listener receives the stored position before the superclass dismiss handling runs.
		mListener.onIconSelected(this, mSelected);
		super.onDismiss(dialog);
	}



	private class IconAdapter extends BaseAdapter {

		private Context mContext;

		public IconAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			// The grid has one cell per entry in mIcons.
			return mIcons.length;
		}

		/**
		 * Item and id are not used; the grid position alone identifies the icon.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// New views get a square size from R.dimen.icon_size and 3 pixels of padding; recycled
			// views keep those settings and only have their image replaced.
			if (convertView == null) {
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new AbsListView.LayoutParams(
						getResources().getDimensionPixelSize(R.dimen.icon_size),
						getResources().getDimensionPixelSize(R.dimen.icon_size)));
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.selector_icon_notebook));
				imageView.setPadding(3, 3, 3, 3);
			} else {
				imageView = (ImageView) convertView;
			}
			// Position 0 maps to icon_notebook01 and position 8 to icon_notebook09.
			imageView.setImageResource(mIcons[position]);
			return imageView;
		}
	}

	// references to our images
	private Integer[] mIcons = { R.drawable.icon_notebook01,
		R.drawable.icon_notebook02, 
		R.drawable.icon_notebook03,
		R.drawable.icon_notebook04, 
		R.drawable.icon_notebook05,
		R.drawable.icon_notebook06, 
		R.drawable.icon_notebook07,
		R.drawable.icon_notebook08,
		R.drawable.icon_notebook09
		};

}
