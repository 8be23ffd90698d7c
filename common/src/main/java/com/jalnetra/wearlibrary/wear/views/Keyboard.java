package com.jalnetra.wearlibrary.wear.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearlibrary.wear.activities.KeyboardChoicesActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The text input of one activity (WearActivityBase.getKeyboard()). It types through the system
 * input method: useAndroidIME() is true, so the views take their system-IME path and this class
 * shows and hides the IME for the EditText they bind, runs the bound action from the IME's action
 * key, and reports the visibility it sets. Voice and canned-choice input write into an EditText
 * through an activity result that the activity passes to onActivityResult.
 */
public class Keyboard {

    public interface OnKeyboardVisibilityChangedListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Language ids of the keyboards (values of the "keyboard_language" preference).
     */
    public static final String[] KEYBOARDS = {
            "en", "de", "fr", "es", "it", "pt", "nl", "sv", "da", "nb", "fi", "pl", "ru", "tr"
    };

    private static final int REQUEST_SPEECH = 7404;
    private static final int REQUEST_CHOICES = 7405;

    private final Activity activity;

    private OnKeyboardVisibilityChangedListener listener;
    private boolean visible;
    private EditText target;
    private ListenerNestedScrollView contentView;
    private boolean autoCollapseOnType = true;

    private int inputType;
    private boolean inputTypePending;
    private int imeAction = EditorInfo.IME_ACTION_UNSPECIFIED;
    private Runnable action;
    private boolean actionPending;

    private List<String> choices;
    private EditText multiInputTarget;

    public Keyboard(Activity activity) {
        this.activity = activity;
    }

    /**
     * Display name of a keyboard id, in its own language (e.g. "Deutsch" for "de").
     */
    public static String getKeyboardName(Context context, String keyboardId) {
        Locale locale = new Locale(keyboardId);
        String name = locale.getDisplayLanguage(locale);
        if (name.length() == 0) {
            return keyboardId;
        }
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    /**
     * The keyboard of the system language, or English when there is none for it.
     */
    public static String getSystemKeyboard() {
        String language = Locale.getDefault().getLanguage();
        // Java reports Norwegian Bokmål as "no" on some systems.
        if ("no".equals(language)) {
            language = "nb";
        }
        return Arrays.asList(KEYBOARDS).contains(language) ? language : "en";
    }

    public String getLanguage() {
        return DefaultSharedPreferences.get(activity).getString("keyboard_language", getSystemKeyboard());
    }

    public boolean useAndroidIME() {
        return true;
    }

    public boolean useThirdPartyKeyboardApp() {
        return false;
    }

    public void setOnKeyboardVisibiltyChangedListener(OnKeyboardVisibilityChangedListener listener) {
        // One slot: the view that set it last hears the changes.
        this.listener = listener;
    }

    public void setAutoCollapseOnType(boolean autoCollapseOnType) {
        this.autoCollapseOnType = autoCollapseOnType;
    }

    public void registerContentView(ListenerNestedScrollView contentView) {
        this.contentView = contentView;
    }

    /**
     * Given to the next EditText the keyboard is shown for; an EditText keeps it afterwards.
     */
    public void setInputType(int inputType) {
        this.inputType = inputType;
        this.inputTypePending = true;
    }

    /**
     * The IME action (EditorInfo.IME_ACTION_*) and what its key runs, for the next EditText the
     * keyboard is shown for. The action may be null: the key then only closes the keyboard.
     */
    public void setAction(int imeAction, Runnable action) {
        this.imeAction = imeAction;
        this.action = action;
        this.actionPending = true;
    }

    public void setChoices(List<String> choices) {
        this.choices = choices == null ? null : new ArrayList<String>(choices);
    }

    /**
     * Shows the system IME for editText, or hides the keyboard (editText may then be null).
     */
    public void setVisible(boolean visible, EditText editText) {
        if (visible) {
            if (editText == null) {
                return;
            }
            bind(editText);
            editText.requestFocus();
            showInputMethod(editText);
            scrollToTarget();
            setVisibleState(true);
        } else {
            hideInputMethod();
            setVisibleState(false);
        }
    }

    /**
     * Voice input, or a pick from the choices set with setChoices when there are any; the text
     * replaces the selection of editText once the input activity returns.
     */
    public void startMultiInputActivity(EditText editText) {
        multiInputTarget = editText;
        if (choices != null && !choices.isEmpty()) {
            KeyboardChoicesActivity.show(activity, REQUEST_CHOICES, choices);
            return;
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getLanguage());
        try {
            activity.startActivityForResult(intent, REQUEST_SPEECH);
        } catch (ActivityNotFoundException e) {
            // No speech recognizer on this watch: type instead.
            multiInputTarget = null;
            setVisible(true, editText);
        }
    }

    /**
     * With the system IME the field's own selection tools are the edit menu: the whole text is
     * selected when the focused field has any.
     */
    public void mayShowEditMenu() {
        View focused = activity.getCurrentFocus();
        if (focused instanceof EditText && ((EditText) focused).getText().length() > 0) {
            ((EditText) focused).selectAll();
        }
    }

    /**
     * Called by the activity with every result; takes only its own request codes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SPEECH && requestCode != REQUEST_CHOICES) {
            return;
        }
        EditText editText = multiInputTarget;
        multiInputTarget = null;
        if (editText == null || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String text = null;
        if (requestCode == REQUEST_SPEECH) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty()) {
                text = results.get(0);
            }
        } else {
            text = data.getStringExtra(KeyboardChoicesActivity.EXTRA_RESULT);
        }
        if (text != null) {
            Editable editable = editText.getText();
            int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
            int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
            editable.replace(start, end, text);
        }
    }

    /**
     * May be called several times (by each layout of the activity).
     */
    public void onActivityDestroy() {
        hideInputMethod();
        visible = false;
        listener = null;
        target = null;
        contentView = null;
        multiInputTarget = null;
    }

    private void bind(final EditText editText) {
        target = editText;
        if (inputTypePending) {
            inputTypePending = false;
            editText.setInputType(inputType);
        }
        if (actionPending) {
            actionPending = false;
            if (imeAction != EditorInfo.IME_ACTION_UNSPECIFIED) {
                editText.setImeOptions((editText.getImeOptions() & ~EditorInfo.IME_MASK_ACTION) | imeAction);
            }
            final int boundAction = imeAction;
            final Runnable boundRunnable = action;
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_DOWN;
                    if (actionId != boundAction && actionId != EditorInfo.IME_ACTION_DONE && !enter) {
                        return false;
                    }
                    // The system IME closes itself on "done"; other keys close it only when
                    // the keyboard collapses on typing (the default).
                    if (autoCollapseOnType || actionId == EditorInfo.IME_ACTION_DONE) {
                        setVisible(false, null);
                    }
                    if (boundRunnable != null) {
                        boundRunnable.run();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private void showInputMethod(final EditText editText) {
        final InputMethodManager imm = getInputMethodManager();
        if (imm != null && !imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)) {
            // The field may not have window focus yet: try again once it is laid out.
            editText.post(new Runnable() {
                @Override
                public void run() {
                    if (visible && target == editText) {
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }
    }

    private void hideInputMethod() {
        InputMethodManager imm = getInputMethodManager();
        View view = target != null ? target : activity.getCurrentFocus();
        if (imm != null && view != null && view.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Brings the bound field into view in the registered content, which the IME may cover.
     */
    private void scrollToTarget() {
        final ListenerNestedScrollView scrollView = contentView;
        final EditText editText = target;
        if (scrollView == null || editText == null || !isDescendant(scrollView, editText)) {
            return;
        }
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                if (!isDescendant(scrollView, editText)) {
                    return;
                }
                Rect rect = new Rect();
                editText.getDrawingRect(rect);
                scrollView.offsetDescendantRectToMyCoords(editText, rect);
                scrollView.smoothScrollTo(0, Math.max(0, rect.top - scrollView.getHeight() / 4));
            }
        });
    }

    private static boolean isDescendant(View ancestor, View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == ancestor) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    private void setVisibleState(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            if (listener != null) {
                listener.onVisibilityChanged(visible);
            }
        }
    }
}
