package net.renrira.smail.view;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * An auto-complete field that turns each completed entry into a token: an object shown as a view
 * (see getViewForObject) in place of its text. The text keeps one "," per token, with a blank
 * after it, so the tokenizer still finds the entry being typed.
 */
public abstract class TokenCompleteTextView extends MultiAutoCompleteTextView {
	ArrayList<Object> objects;
	String prefix = "";
	boolean hasPrefix = false;
	boolean allowDuplicates = false;
	/** Set while tokens are hidden, shown again or saved, so objects keeps its entries. */
	boolean ignoreSpanEvents = false;
	TokenListener tokenListener;
	TokenSpanWatcher spanWatcher;
	TokenSelectionAction selectionAction = TokenSelectionAction.Select;
	private TokenTextWatcher textWatcher;
	private Tokenizer tokenizer;
	private TokenCompletionAction completionAction = TokenCompletionAction.Clear;
	private Object selectedObject;
	/** Tokens taken out of the text while the field is collapsed, in text order. */
	private final ArrayList<TokenSpan> hiddenSpans = new ArrayList<TokenSpan>();
	private ExtraCountToken countToken;

	public TokenCompleteTextView(Context context) {
		super(context);
		init();
	}

	public TokenCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		objects = new ArrayList<Object>();
		spanWatcher = new TokenSpanWatcher(this);
		// Before Ice Cream Sandwich a span watcher is not told about spans that go with deleted text.
		textWatcher = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
				? new TrackingTokenTextWatcher(this) : new TokenTextWatcher(this);
		setTokenizer(new CommaTokenizer());
		updateSpans();
		addTextChangedListener(textWatcher);
		setLongClickable(false);
		setHorizontallyScrolling(false);
		setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		setFilters(new InputFilter[] { new TokenInputFilter(this) });
	}

	/** The view that stands for the object in the text. */
	protected abstract View getViewForObject(Object object);

	/** The object for text typed without picking a suggestion. */
	protected abstract Object defaultObject(String completionText);

	/** The object for a picked suggestion (an adapter item). */
	protected abstract Object convertSelectionToObject(Object selectedItem);

	@Override
	public void setTokenizer(Tokenizer t) {
		super.setTokenizer(t);
		tokenizer = t;
	}

	public List<Object> getObjects() {
		return objects;
	}

	/** Keeps the span watcher on the whole text; a new text (setText) comes without it. */
	void updateSpans() {
		Editable text = getText();
		if (text != null && text.getSpanStart(spanWatcher) == -1) {
			text.setSpan(spanWatcher, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
	}

	float maxTextWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	/** The text of the entry being typed: from the last token to the cursor. */
	String currentCompletionText() {
		Editable editable = getText();
		int end = getSelectionEnd();
		if (editable == null || end < 0) {
			return "";
		}
		int start = tokenizer.findTokenStart(editable, end);
		if (start < prefix.length()) {
			start = prefix.length();
		}
		return TextUtils.substring(editable, start, end);
	}

	SpannableStringBuilder buildTokenText(CharSequence text) {
		return new SpannableStringBuilder(tokenizer.terminateToken(text));
	}

	TokenSpan createTokenSpan(Object token) {
		return new TokenSpan(this, getViewForObject(token), token);
	}

	/**
	 * Turns the typed entry into a token: the picked suggestion, the first suggestion while the
	 * list shows, or else the typed text through defaultObject. Blank text makes no token, and
	 * a collapsed field (ending in "+n") has nothing typed.
	 */
	@Override
	public void performCompletion() {
		if (countToken != null) {
			return;
		}
		if (getListSelection() != ListView.INVALID_POSITION) {
			super.performCompletion();
			return;
		}
		Object guess;
		String text = currentCompletionText().trim();
		if (isPopupShowing() && getAdapter() != null && getAdapter().getCount() > 0) {
			guess = getAdapter().getItem(0);
		} else if (text.length() > 0) {
			guess = defaultObject(text);
		} else {
			return;
		}
		replaceText(convertSelectionToString(guess));
		dismissDropDown();
	}

	@Override
	protected CharSequence convertSelectionToString(Object selectedItem) {
		selectedObject = convertSelectionToObject(selectedItem);
		switch (completionAction) {
			case Clear:
				return "";
			case PartialCompletion:
				return currentCompletionText();
			case ToString:
				return selectedObject == null ? "" : selectedObject.toString();
			case _Parent:
			default:
				return super.convertSelectionToString(selectedItem);
		}
	}

	/** Replaces the typed entry with the token of the object convertSelectionToString chose. */
	@Override
	protected void replaceText(CharSequence text) {
		clearComposingText();
		Editable editable = getText();
		if (editable == null || selectedObject == null || selectedObject.toString().equals("")) {
			return;
		}
		int end = getSelectionEnd();
		int start = tokenizer.findTokenStart(editable, end);
		if (start < prefix.length()) {
			start = prefix.length();
		}
		if (!allowDuplicates && objects.contains(selectedObject)) {
			editable.replace(start, end, "");
			return;
		}
		SpannableStringBuilder ssb = buildTokenText(text);
		TokenSpan span = createTokenSpan(selectedObject);
		editable.replace(start, end, ssb);
		editable.setSpan(span, start, start + ssb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/** Adds a token for the object at the end of the field. */
	public void addObject(Object object) {
		post(new InsertTokenRunnable(this, object, ""));
	}

	/** Takes every token out of the field. */
	public void clear() {
		for (Object object : new ArrayList<Object>(objects)) {
			post(new RemoveTokenRunnable(this, object));
		}
	}

	/** Deletes the token with the blank that follows it. */
	void removeToken(TokenSpan span) {
		Editable text = getText();
		if (text == null || text.getSpanStart(span) == -1) {
			return;
		}
		int start = text.getSpanStart(span);
		int end = Math.min(text.getSpanEnd(span) + 1, text.length());
		text.delete(start, end);
	}

	void clearSelections() {
		Editable text = getText();
		if (text == null) {
			return;
		}
		for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
			span.attachedView.setSelected(false);
		}
		invalidate();
	}

	private TokenSpan[] sortedSpans(final Editable text) {
		TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
		Arrays.sort(spans, new Comparator<TokenSpan>() {
			@Override
			public int compare(TokenSpan a, TokenSpan b) {
				return text.getSpanStart(a) - text.getSpanStart(b);
			}
		});
		return spans;
	}

	/**
	 * Without focus, only the tokens of the first line stay, followed by "+n" for the others; with
	 * focus, every token is shown again.
	 */
	void updateFocus(boolean hasFocus) {
		Editable text = getText();
		Layout layout = getLayout();
		if (text == null) {
			return;
		}
		ignoreSpanEvents = true;
		if (hasFocus) {
			if (countToken != null) {
				int start = text.getSpanStart(countToken);
				text.removeSpan(countToken);
				if (start != -1) {
					text.delete(start, text.length());
				}
				countToken = null;
			}
			for (TokenSpan span : hiddenSpans) {
				SpannableStringBuilder ssb = buildTokenText("");
				int offset = text.length();
				text.append(ssb);
				text.setSpan(span, offset, offset + ssb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			hiddenSpans.clear();
			setSelection(text.length());
		} else if (countToken == null && layout != null && text.length() > 0) {
			int lastPosition = layout.getLineVisibleEnd(0);
			TokenSpan[] spans = sortedSpans(text);
			int shown = 0;
			while (shown < spans.length && text.getSpanEnd(spans[shown]) <= lastPosition) {
				shown++;
			}
			if (shown < spans.length) {
				int cut = shown == 0 ? prefix.length() : Math.min(text.getSpanEnd(spans[shown - 1]) + 1, text.length());
				hiddenSpans.addAll(Arrays.asList(spans).subList(shown, spans.length));
				text.delete(cut, text.length());
				countToken = new ExtraCountToken(this, spans.length - shown, getContext(),
						getCurrentTextColor(), (int) getTextSize(), (int) maxTextWidth());
				text.append(countToken.countLabel);
				text.setSpan(countToken, cut, cut + countToken.countLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		ignoreSpanEvents = false;
	}

	public void collapse() {
		updateFocus(false);
	}

	public void expand() {
		updateFocus(true);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused) {
			performCompletion();
		}
		clearSelections();
	}

	/** A tap on a token hands it to TokenSpan.handleSelection. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		Editable text = getText();
		if (isFocused() && text != null && getLayout() != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
			int offset = TextLayoutHelper.getOffsetForPoint(event.getX(), event.getY(), this, getLayout());
			if (offset != -1) {
				TokenSpan[] spans = text.getSpans(offset, offset, TokenSpan.class);
				if (spans.length > 0) {
					spans[0].handleSelection();
					handled = true;
				} else {
					clearSelections();
				}
			}
		}
		return handled;
	}

	/** Delete takes a selected token away whole. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Editable text = getText();
		if (keyCode == KeyEvent.KEYCODE_DEL && text != null) {
			for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
				if (span.attachedView.isSelected()) {
					removeToken(span);
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		ignoreSpanEvents = true;
		Parcelable superState = super.onSaveInstanceState();
		ignoreSpanEvents = false;
		SavedState state = new SavedState(superState);
		state.prefix = prefix;
		state.allowDuplicates = allowDuplicates;
		state.selectionAction = selectionAction;
		for (Object object : objects) {
			if (object instanceof Serializable) {
				state.objects.add((Serializable) object);
			}
		}
		return state;
	}

	/** The text comes back without tokens; they are added again from the saved objects. */
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState saved = (SavedState) state;
		super.onRestoreInstanceState(saved.getSuperState());
		ignoreSpanEvents = true;
		setText(saved.prefix);
		objects.clear();
		hiddenSpans.clear();
		countToken = null;
		ignoreSpanEvents = false;
		prefix = saved.prefix;
		hasPrefix = prefix.length() > 0;
		allowDuplicates = saved.allowDuplicates;
		selectionAction = saved.selectionAction;
		updateSpans();
		for (Serializable object : saved.objects) {
			addObject(object);
		}
		post(new FocusUpdateRunnable(this));
	}

	static class SavedState extends BaseSavedState {
		String prefix;
		boolean allowDuplicates;
		TokenSelectionAction selectionAction;
		ArrayList<Serializable> objects = new ArrayList<Serializable>();

		public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();

		SavedState(Parcelable superState) {
			super(superState);
		}

		@SuppressWarnings("unchecked")
		SavedState(Parcel in) {
			super(in);
			prefix = in.readString();
			allowDuplicates = in.readInt() != 0;
			selectionAction = TokenSelectionAction.valueOf(in.readString());
			objects = (ArrayList<Serializable>) in.readSerializable();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeString(prefix);
			out.writeInt(allowDuplicates ? 1 : 0);
			out.writeString(selectionAction.name());
			out.writeSerializable(objects);
		}
	}
}
