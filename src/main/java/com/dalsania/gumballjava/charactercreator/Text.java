/*
 * Turns integer commands from native code into Android UI: bold text labels, a single-line text
 * input and alert dialogs. Labels and the input field sit in a TextLayout overlay, which is
 * created on first use and added to the activity's view frame. TextLayout keys each view by tag
 * and places it at its stored rectangle. A finished input goes to surface.onTextChanged under the
 * name given to requestText. Dialog buttons are reported as codes through surface.onAlertButton.
 */
package com.dalsania.gumballjava.charactercreator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalsania.gumballjava.GumballActivity;
import com.dalsania.gumballjava.JNIGLSurface;
import com.dalsania.gumballjava.Log;

import java.util.ArrayList;
import java.util.List;

public class Text implements TextView.OnEditorActionListener, DialogInterface.OnClickListener {

	/**
	 * Created lazily by getTextLayout; always go through that method rather than reading this
	 * field.
	 */
	private TextLayout _textLayout;

	/**
	 * inputTag and inputName are set by requestText and read when editing finishes in
	 * onEditorAction.
	 */
	private int inputTag = 0;
	private String inputName = null;
	private GumballActivity activity;
	private JNIGLSurface surface;

	public Text(GumballActivity activity, JNIGLSurface surface)
	{
		this.activity = activity;
		this.surface = surface;
	}

	public enum TextCommand {
		INIT,
		SHOW,
		HIDE,
		UPDATE_TEXT,
		REQUEST_TEXT,
		ALERT,
	}

	public void handleTextCommand(int command, int tag, String text, int x, int y, int w, int h, int colour) {
		Log.i("Text command: " + command + " tag: " + tag + " text: " + text + " (" + x + "," + y + "," + w + "," + h + ") colour " + colour);
		// The int is a TextCommand ordinal, 0 INIT through 5 ALERT. A value outside 0–5 throws
		// before the switch is reached.
		switch (TextCommand.values()[command]) {
			case INIT:
				createTextView(tag, text, x, y, w, h, colour);
				break;
			case SHOW:
				setTextViewVisible(tag, true);
				break;
			case HIDE:
				setTextViewVisible(tag, false);
				break;
			case UPDATE_TEXT:
				setTextViewText(tag, text);
				break;
			case REQUEST_TEXT:
				requestText(tag, text, x, y, w, h);
				break;
			case ALERT:
				alert(tag);
				break;
			default:
				Log.e("Unknown text command: " + command);
		}
	}

	private TextLayout getTextLayout() {
		if (_textLayout == null) {
			_textLayout = new TextLayout(activity);
			// The overlay is added to the frame only once, on the first call.
			activity.getViewFrame().addView(_textLayout);
		}
		return _textLayout;
	}

	public void createTextView(int tag, String text, int x, int y, int w, int h, int colour) {
		TextView tv = new TextView(activity);

		// These 400x100 params are not used for placement, because TextLayout.onLayout positions
		// the view from the x, y, w and h stored with its tag.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(400, 100);
		lp.leftMargin = x;
		lp.topMargin = y;
		tv.setLayoutParams(lp);
		tv.setTextColor(colour);

		Typeface tf = Typeface.DEFAULT_BOLD;
		tv.setTypeface(tf);

		// A null or empty text both show as an empty label.
		if (text != null && text.length() > 0) {
			tv.setText(text);
		} else {
			tv.setText("");
		}
		// Reusing an existing tag replaces that tag's earlier view and keeps its visibility.
		getTextLayout().add(tv, x, y, w, h, tag);
	}

	public void setTextViewVisible(int tag, boolean visible) {
		getTextLayout().setVisible(tag, visible);
	}

	public void setTextViewText(int tag, String text) {
		TextView tv = getTextLayout().get(tag);
		if (tv != null) {
			tv.setText(text);
		} else {
			Log.e("Couldn't find tag " + tag + " to set to text " + text);
		}
	}

	public void alert(int tag) {
		// Tags up to 2, including negative ones, get OK and Cancel buttons that call back into
		// onClick. Higher tags get a dialog with no buttons.
		if (tag <= 2) {
			new AlertDialog.Builder(activity)
					.setMessage("Alert " + tag)
					.setPositiveButton("OK", this)
					.setNegativeButton("Cancel", this)
					.create()
					.show();
		} else {
			new AlertDialog.Builder(activity)
					.setMessage("Alert " + tag)
					.create()
					.show();
		}
	}

	/**
	 * Receives callbacks from the AlertDialogs that we give to the android OS
	 * when we have an alert dialog to display from the native code.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		int code = 0;
		// BUTTON2 and BUTTON3 are the platform's old names for the negative and neutral buttons.
		// OK maps to 0, Cancel to 1 and neutral to 2.
		if (which == DialogInterface.BUTTON2) {
			code = 1;    // Cancel
		} else if (which == DialogInterface.BUTTON3) {
			code = 2;
		}
		surface.onAlertButton(code);
	}

	public void requestText(int tag, String name, int x, int y, int w, int h) {
		// Use standard values if no values provided from native
		if ((h == 0) && (w == 0)) {
			// With a 1080x1920 overlay and no size given, the box is w=702, h=153, x=189, y=44.
			w = (int) (getTextLayout().getWidth() * 0.65);               // Width is 65% of screen width
			h = (int) (getTextLayout().getHeight() * 0.08);              // Height is 8% of screen height
			x = (getTextLayout().getWidth() - w) / 2;                    // Center the text box horizontally
			y = (int) (getTextLayout().getHeight() * 0.023);
		}

		// The fixed tag makes every request share one input field and keeps it apart from native
		// label tags.
		inputTag = -100;
		inputName = name;

		EditText et;
		TextLayout.ViewWrapper vw = getTextLayout().getWrapper(inputTag);
		// A reused field keeps its first position and size, so the x, y, w and h passed now apply
		// only when the field is first created.
		if (vw != null && vw.view instanceof EditText) {
			et = (EditText)vw.view;
			et.setText("");
			et.setVisibility(View.VISIBLE);
			getTextLayout().setVisible(inputTag, true);
		} else {
			et = new EditText(activity);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
			et.setLayoutParams(lp);
			et.setImeOptions(103);
			et.setOnEditorActionListener(this);
			et.setBackgroundDrawable(null);
			// Input is forced to upper case and cut off at 14 characters.
			et.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(14)});

			Log.i("EditText X: " + x);
			Log.i("EditText Y: " + y);
			Log.i("EditText W: " + w);
			Log.i("EditText H: " + h);
			Log.i("EditText Tag: " + inputTag);

			getTextLayout().add(et, x, y, w, h, inputTag);
		}

		// Focus is taken before showSoftInput so the keyboard attaches to this field.
		et.requestFocus();
		et.setInputType(4193);
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, 0);
	}

	@Override
	public boolean onEditorAction(TextView tv, int arg1, KeyEvent arg2) {
		Log.i("EditText inputTag: " + inputTag);
		Log.i("EditText inputName: " + inputName);
		// Any editor action ends input: the field is hidden, the keyboard is closed and the text
		// goes to native code.
		getTextLayout().setVisible(inputTag, false);
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(surface.getWindowToken(), 0);
			surface.onTextChanged(inputName, tv.getText().toString());
		} catch (Exception e) {
			Log.e("Exception in native code:", e);
		}
		// Returning false lets the system run its default handling for the action.
		return false;
	}


	/**
	 * Absolute-position overlay whose children are looked up by integer tag through ViewWrapper
	 * entries.
	 */
	private class TextLayout extends FrameLayout {
		private List<ViewWrapper> views = new ArrayList<ViewWrapper>();

		public TextLayout(Context context) {
			super(context);
			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		public ViewWrapper add(TextView view, int x, int y, int w, int h, int tag) {
			// A null view is accepted so setVisible can record a placeholder entry for a tag that
			// has no view yet.
			if (view != null) {
				addView(view);
			}

			ViewWrapper vw = getWrapper(tag);
			if (vw != null) {
				removeView(vw.view);
				vw.set(view, x, y, w, h, tag);
				// A visibility set earlier is applied to the new view. For example, HIDE on tag 5
				// before INIT leaves a placeholder with visible false, and the later INIT adds the
				// view as GONE.
				view.setVisibility((vw.visible) ? View.VISIBLE : View.GONE);
			} else {
				// A new entry starts with visible false, but its view keeps its own default
				// visibility until setVisible is called.
				vw = new ViewWrapper(view, x, y, w, h, tag);
				views.add(vw);
			}
			
			return vw;
		}

		/**
		 * Linear search that returns the first entry with the tag, or null.
		 */
		public TextView get(int tag) {
			for (ViewWrapper vw : views) {
				if (vw.tag == tag) {
					return vw.view;
				}
			}
			return null;
		}

		public ViewWrapper getWrapper(int tag) {
			for (ViewWrapper vw : views) {
				if (vw.tag == tag) {
					return vw;
				}
			}
			return null;
		}

		public void setVisible(int tag, boolean visible) {
			ViewWrapper vw = getWrapper(tag);
			if (vw == null) {
				vw = add(null, 0, 0, 0, 0, tag);
			}
			vw.visible = visible;
			if (vw.view != null) {
				vw.view.setVisibility((visible) ? View.VISIBLE : View.GONE);
			}
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			// The bounds passed in are ignored; each child is laid out at its stored x, y, w and
			// h.
			for (ViewWrapper vw : views) {
				if (vw.view != null) {
					vw.view.layout(vw.x, vw.y, vw.x + vw.w, vw.y + vw.h);
				}
			}
		}

		public class ViewWrapper {
			public TextView view;
			public int x, y, w, h;
			public int tag;
			public boolean visible;
			public ViewWrapper(TextView view, int x, int y, int w, int h, int tag) {
				set(view, x, y, w, h, tag);
			}
			public void set(TextView view, int x, int y, int w, int h, int tag) {
				this.view = view;
				this.x = x;
				this.y = y;
				this.w = w;
				this.h = h;
				this.tag = tag;
			}
		}
	}
}
