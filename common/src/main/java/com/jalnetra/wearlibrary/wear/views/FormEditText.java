/*
 * A form field for text entry on a wearable that starts as a prompt view with input-option buttons
 * and switches to a live EditText once input begins. Tapping the prompt or the keyboard button
 * opens keyboard input, and the voice button launches a multi-input activity through the hosting
 * activity's shared Keyboard. How focus and keyboard display are wired depends on which of three
 * keyboard modes the Keyboard reports. Whenever the keyboard hides or focus leaves with no text
 * entered, the field reverts to the prompt view.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.OnEnterToggle;
import com.jalnetra.backbone.runtime.OnThrowToggle;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;

import java.util.List;

@UserClass
public class FormEditText extends FormView implements AmbientView {

    private EditText editText;
    private int inputType;
    private int keyboardAction;
    private Runnable keyboardActionRunnable;
    private List<String> choices;
    private boolean wasLongPressed;
    private TextView textView;
    private TextWatcher watcher;
    private InputOptionsPanel inputOptionsPanel;

    public FormEditText(Context context) {
        super(context);
        // These defaults must be assigned before init(), because init() applies inputType to the
        // EditText.
        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        keyboardAction = EditorInfo.IME_ACTION_NONE;
        init();
    }

    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        keyboardAction = EditorInfo.IME_ACTION_NONE;
        init();
    }

    public FormEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        keyboardAction = EditorInfo.IME_ACTION_NONE;
        init();
    }

    private void init() {
        // The layout is inflated without a parent and then added with explicit match-parent width
        // and wrap-content height.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.form_edittext, null);
        addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        editText = (EditText) findViewById(R.id.wearEditText);
        textView = (TextView) findViewById(R.id.wearEditTextView);
        inputOptionsPanel = (InputOptionsPanel) findViewById(R.id.wearEditTextPanel);

        editText.setInputType(inputType);

        // This watcher is attached only just before voice input. The first text change from that
        // input switches the field to the EditText view.
        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showEditText();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startKeyboardInput();
            }
        });
        inputOptionsPanel.setOnKeyboardClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startKeyboardInput();
            }
        });
        inputOptionsPanel.setOnVoiceClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watcher is attached before the activity starts, so the returned text reveals
                // the EditText.
                editText.addTextChangedListener(watcher);
                getKeyboard().setChoices(choices);
                getKeyboard().startMultiInputActivity(editText);
            }
        });
    }

    private Keyboard getKeyboard() {
        // The hosting context must be a WearActivityBase, or this cast throws ClassCastException.
        return ((WearActivityBase) getContext()).getKeyboard();
    }

    private void showInputOptions() {
        textView.setVisibility(VISIBLE);
        inputOptionsPanel.setVisibility(VISIBLE);
        editText.setVisibility(GONE);
    }

    private void showEditText() {
        textView.setVisibility(GONE);
        inputOptionsPanel.setVisibility(GONE);
        editText.setVisibility(VISIBLE);
        // The watcher is removed 200 ms later, not inside the text-change callback that triggered
        // this call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.removeTextChangedListener(watcher);
            }
        }, 200);
        if (getKeyboard().useAndroidIME()) {
            // Android IME: no extra setup
        } else if (getKeyboard().useThirdPartyKeyboardApp()) {
            // Making the field non-focusable keeps the system IME closed. Each tap reapplies this
            // field's input type and action, because the Keyboard is shared by the whole activity.
            editText.setFocusable(false);
            getKeyboard().setInputType(inputType);
            getKeyboard().setAction(keyboardAction, keyboardActionRunnable);
            editText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getKeyboard().setInputType(inputType);
                    getKeyboard().setAction(keyboardAction, keyboardActionRunnable);
                    getKeyboard().setVisible(true, editText);
                }
            });
        } else {
            // The field stays non-focusable until the first touch. The touch listener then enables
            // focus and removes itself, and returns false so the touch is still handled normally
            // and gives the field focus.
            editText.setFocusable(false);
            editText.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                    editText.setOnTouchListener(null);
                    return false;
                }
            });
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On gaining focus, the shared keyboard is loaded with this field's settings
                    // before it is shown. Losing focus with empty text returns the field to the
                    // prompt view.
                    if (hasFocus) {
                        getKeyboard().setInputType(inputType);
                        getKeyboard().setAction(keyboardAction, keyboardActionRunnable);
                        getKeyboard().setChoices(choices);
                        getKeyboard().setOnKeyboardVisibiltyChangedListener(new Keyboard.OnKeyboardVisibilityChangedListener() {
                            @Override
                            public void onVisibilityChanged(boolean visible) {
                                // Example: the user opens the keyboard, types nothing and
                                // dismisses it. The length is 0, so the prompt and buttons return.
                                if (!visible && editText.getText().length() == 0) {
                                    showInputOptions();
                                }
                            }
                        });
                        // A long press that led to focus shows the edit menu instead of the
                        // keyboard. The flag is cleared so the next focus opens the keyboard.
                        if (wasLongPressed) {
                            getKeyboard().mayShowEditMenu();
                            wasLongPressed = false;
                        } else {
                            getKeyboard().setVisible(true, editText);
                        }
                    } else {
                        if (editText.getText().length() == 0) {
                            showInputOptions();
                        }
                    }
                }
            });
            editText.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    wasLongPressed = true;
                    // Returning true consumes the long click, so only the flag records it.
                    return true;
                }
            });
        }
    }

    /**
     * Switches to the EditText view, then opens input in the way the current keyboard mode
     * requires.
     */
    private void startKeyboardInput() {
        showEditText();
        if (getKeyboard().useAndroidIME()) {
            editText.requestFocus();
            getKeyboard().setVisible(true, editText);
        } else if (getKeyboard().useThirdPartyKeyboardApp()) {
            getKeyboard().setVisible(true, editText);
        } else {
            // This sets up what the one-shot touch listener would have, so requestFocus() succeeds
            // and the focus listener opens the keyboard.
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setOnTouchListener(null);
            editText.requestFocus();
        }
    }

    public void setChoices(List<String> choices) {
        this.choices = choices;
    }

    /**
     * The value is also stored so later keyboard setup in showEditText() and the listeners uses
     * it.
     */
    public void setInputType(int inputType) {
        this.inputType = inputType;
        editText.setInputType(inputType);
    }

    /**
     * These are only stored. They are passed to the Keyboard whenever it is configured for this
     * field.
     */
    public void setAction(int keyboardAction, Runnable keyboardActionRunnable) {
        this.keyboardAction = keyboardAction;
        this.keyboardActionRunnable = keyboardActionRunnable;
    }

    @Override
    public void show() {
        super.show();
    }

    public void setButtonColor(int buttonColor) {
        inputOptionsPanel.setButtonColor(buttonColor);
    }

    @Override
    public void click() {
        // Reveals the EditText and focuses it directly, making it focusable first so
        // requestFocus() can take effect.
        showEditText();
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    @Override
    public String getActionText() {
        // With empty text this returns the hint, for example "Name"; once any text exists it
        // returns null.
        return editText.getText().length() == 0 ? editText.getHint().toString() : null;
    }

    public void selectAll() {
        editText.selectAll();
    }

    public void setText(String text) {
        // Only non-empty text switches to the EditText view. Null or "" leaves the current view
        // unchanged.
        if (text != null && text.length() > 0) {
            showEditText();
        }
        editText.setText(text);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setHint(String hint) {
        editText.setHint(hint);
        // The hint is also copied into the prompt TextView, so both views show the same label.
        textView.setText(hint);
    }

    public void setHint(int resId) {
        editText.setHint(resId);
        textView.setText(resId);
    }

    // Ambient
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        // Ambient-mode changes are forwarded only to the input options panel.
        inputOptionsPanel.onEnterAmbient(ambientDetails);
    }

    @Override
    public void onExitAmbient() {
        inputOptionsPanel.onExitAmbient();
    }

    @Override
    public void onUpdateAmbient() {
        inputOptionsPanel.onUpdateAmbient();
    }
}
