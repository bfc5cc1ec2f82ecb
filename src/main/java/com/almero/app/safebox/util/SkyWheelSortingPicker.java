/*
 * Combines two wheel pickers, a main sort type and a sub sort type, into one view and reports each
 * change to an OnSortChangedListener. init inflates the layout named by the first NumberPicker
 * styleable attribute, finds both wheels and hooks their value changes. A main change stores the
 * new main type and asks the OnMainChangedListener for the labels of that type's sub options,
 * resetting the sub wheel to 0, while a sub change stores the new sub type. The setMainPicker and
 * setSubPicker methods set ranges, values and labels from code without notifying anyone, and
 * SavedState carries both types across a save and restore.
 */
package com.almero.app.safebox.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.almero.app.safebox.R;

import java.util.Locale;

public class SkyWheelSortingPicker extends FrameLayout {
	private static final String TAG = "SkyWheelSortingPicker";

	private static final boolean DEFAULT_ENABLED_STATE = true;

	public interface OnSortChangedListener {
		void onSortChanged(SkyWheelSortingPicker view, int MainType,
				int SubType);
	}

	/**
	 * Installed by init, so mOnSortChangedListener is non-null unless a caller passes null.
	 */
	private static final OnSortChangedListener NO_OP_CHANGE_LISTENER = new OnSortChangedListener() {
		public void onSortChanged(SkyWheelSortingPicker view, int MainType, int SubType) {
		}
	};
	
	private boolean mIsEnabled = DEFAULT_ENABLED_STATE;

	private SkyWheelSortingNumberPicker mMainPicker;
	private EditText mMainInput;
	private SkyWheelSortingNumberPicker mSubPicker;
	private EditText mSubInput;

	private OnSortChangedListener mOnSortChangedListener;
	
	private SkyWheelSortingPickerHelper.OnMainChangedListener mChangedListener;
	
	private Locale mCurrentLocale;
	
	private int mCurrentMainType;
	private int mCurrentSubType;
	
	public SkyWheelSortingPicker(Context context) {
		this(context, null);
	}

	public SkyWheelSortingPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SkyWheelSortingPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);	
	}	
	
	private void init(Context ctx, AttributeSet attrs){
		setCurrentLocale(Locale.getDefault());
		
		// Index 0 of the NumberPicker styleable is read as a layout resource; without that
		// attribute the default sorting layout is inflated, and the array is recycled right after
		// the read.
		TypedArray attributesArray = ctx.obtainStyledAttributes(attrs,
				R.styleable.NumberPicker);
		int layoutResourceId = attributesArray.getResourceId(0,
				R.layout.scrolling_sorting_picker_holo);
		attributesArray.recycle();

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view makes the two wheels its children, so the findViewById calls
		// below can reach them.
		inflater.inflate(layoutResourceId, this, true);
		
		mMainPicker = (SkyWheelSortingNumberPicker) findViewById(R.id.main);
		mMainPicker
				.setOnValueChangedListener(new SkyWheelSortingNumberPicker.OnValueChangeListener() {
					public void onValueChange(SkyWheelSortingNumberPicker picker,
							int oldVal, int newVal) {
						// Order matters: setCurrentMainType notifies the listener while
						// mCurrentSubType still holds the old value, then updateCurrentSubType
						// resets it to 0 with no further notification.
						updateInputState();
						setCurrentMainType(newVal);
						updateCurrentSubType(newVal);
					}
				});
		mMainInput = (EditText) mMainPicker.findViewById(R.id.sortingpicker_input);
		// TYPE_NULL and no focus keep the wheel's text field from opening a keyboard, so values
		// change only by turning the wheel.
		mMainInput.setInputType(InputType.TYPE_NULL);
		mMainInput.setFocusable(false);
		
		mSubPicker = (SkyWheelSortingNumberPicker) findViewById(R.id.sub);
		mSubPicker
				.setOnValueChangedListener(new SkyWheelSortingNumberPicker.OnValueChangeListener() {
					public void onValueChange(SkyWheelSortingNumberPicker spinner,
							int oldVal, int newVal) {
						updateInputState();
						setCurrentSubType(newVal);
					}
				});
		mSubInput = (EditText) mSubPicker.findViewById(R.id.sortingpicker_input);
		mSubInput.setInputType(InputType.TYPE_NULL);
		mSubInput.setFocusable(false);

		// set listeners
		setOnSortChangedListener(NO_OP_CHANGE_LISTENER);
		if (!isEnabled()) {
			setEnabled(false);
		}
		
		// Only raises AUTO to YES; a setting made explicitly in layout or code is left alone.
		if (getImportantForAccessibility() == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
			setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    
	}
	
	private void updateCurrentSubType(int CurrentMainType) {
		if(mChangedListener != null){
			// The sub wheel goes back to value 0 before its labels change, and both steps happen
			// only when a main-change listener is set; the redraw happens either way.
			setSubPicker(0);
			mSubPicker.setDisplayedValues(mChangedListener.updateCurrentSubType(CurrentMainType));
		}
		mSubPicker.invalidate();
    }
	
	public void setOnMainChangedListener(SkyWheelSortingPickerHelper.OnMainChangedListener changedListener) {
		mChangedListener = changedListener;
	}
    
	@Override
	public void setEnabled(boolean enabled) {
		// Returns early when the state is unchanged, so the two wheels are only touched on a real
		// change.
		if (mIsEnabled == enabled) {
			return;
		}
		super.setEnabled(enabled);
		mSubPicker.setEnabled(enabled);
		mMainPicker.setEnabled(enabled);
		mIsEnabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		return mIsEnabled;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setCurrentLocale(newConfig.locale);
	}

	private void setCurrentLocale(Locale locale) {
		// The first call compares against null, which equals never matches, so the starting locale
		// is always stored once.
		if (locale.equals(mCurrentLocale)) {
			return;
		}
		mCurrentLocale = locale;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// The framework's own state goes first, so it is kept alongside the two types.
		return new SavedState(superState, getCurrentMainType(),
				getCurrentSubType());
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// These setters update the fields and fire onSortChanged, so the listener sees restored
		// values as a change; they do not call setValue on the wheels.
		setCurrentMainType(ss.getMainType());
		setCurrentSubType(ss.getSubType());
	}

	/**
	 * Set the callback that indicates the sort has been adjusted by the user.
	 * 
	 * @param sortChangedListener
	 *            the callback, should not be null.
	 */
	public void setOnSortChangedListener(OnSortChangedListener sortChangedListener) {
		mOnSortChangedListener = sortChangedListener;
	}

	/**
	 * @return The current Main Sort.
	 */
	public int getCurrentMainType() {
		return mCurrentMainType;
	}
	
	/**
	 * @return The current Sub Sort.
	 */
	public int getCurrentSubType() {
		return mCurrentSubType;
	}

	/**
	 * Set the current Main Sort.
	 */
	public void setCurrentMainType(int currentMainType) {
		mCurrentMainType = currentMainType;
		onSortChanged();
	}

	/**
	 * Set the current Sub Sort.
	 */
	public void setCurrentSubType(int currentSubType) {
		mCurrentSubType = currentSubType;
		onSortChanged();
	}

	@Override
	public int getBaseline() {
		return mMainPicker.getBaseline();
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		onPopulateAccessibilityEvent(event);
    	// Returning true without calling the super method keeps the child wheels from adding their
    	// own text to the event.
    	return true;
	}
	
	@Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
       super.onPopulateAccessibilityEvent(event);
    }
	
	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		// Reporting this class name lets accessibility services treat the composite as one widget.
		event.setClassName(SkyWheelSortingPicker.class.getName());
	}

	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(SkyWheelSortingPicker.class.getName());
	}
	
	private void onSortChanged() {
		// Sent on every change, including ones made from code through setCurrentMainType or
		// setCurrentSubType.
		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
		
		if(	mOnSortChangedListener != null) {
			mOnSortChangedListener.onSortChanged(this, getCurrentMainType(), getCurrentSubType());
		}
	}

	/**
	 * Hides the soft input when one of the pickers has it active.
	 */
	private void updateInputState() {
		// Make sure that if the user changes the value and the IME is active
		// for one of the inputs of this widget, the IME is closed.
		InputMethodManager inputMethodManager = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			if (inputMethodManager.isActive(mMainPicker)) {
				mMainPicker.clearFocus();
				inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
			} else if (inputMethodManager.isActive(mSubInput)) {
				mSubInput.clearFocus();
				inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}

	/**
	 * Class for managing state storing/restoring.
	 */
	private static class SavedState extends BaseSavedState {

		private final int mMainType;
		private final int mSubType;

		/**
		 * Constructor called from {@link SkyWheelSortingPicker#onSaveInstanceState()}
		 */
		private SavedState(Parcelable superState, int MainType, int SubType) {
			super(superState);
			mMainType = MainType;
			mSubType = SubType;
		}

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SavedState(Parcel in) {
			super(in);
			// Must read the two ints in the order writeToParcel writes them: main type, then sub
			// type.
			mMainType = in.readInt();
			mSubType = in.readInt();
		}

		public int getMainType() {
			return mMainType;
		}
		
		public int getSubType() {
			return mSubType;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(mMainType);
			dest.writeInt(mSubType);
		}

		@SuppressWarnings({ "UnusedDeclaration", "hiding" })
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
	
	public void setMainPicker(int value, int rangeMin, int rangeMax, String[] displayedValues) {
		// The range is set before the value, so setValue runs against the new bounds; labels come
		// last.
		mMainPicker.setMinValue(rangeMin);
		mMainPicker.setMaxValue(rangeMax);
		setMainPicker(value);
		mMainPicker.setDisplayedValues(displayedValues);
	}
	
	public void setMainPicker(int value) {
		// Writes the field directly rather than through setCurrentMainType, so no sort or
		// accessibility notification is sent.
		mMainPicker.setValue(value);
		mCurrentMainType = value;
	}
	
	public void setSubPicker(int value, int rangeMin, int rangeMax, String[] displayedValues) {
		mSubPicker.setMinValue(rangeMin);
		mSubPicker.setMaxValue(rangeMax);
		setSubPicker(value);
		mSubPicker.setDisplayedValues(displayedValues);
	}
	
	public void setSubPicker(int value) {
		mSubPicker.setValue(value);
		mCurrentSubType = value;
	}
}
