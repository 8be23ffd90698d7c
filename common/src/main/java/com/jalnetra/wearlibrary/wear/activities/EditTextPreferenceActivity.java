/*
 * Lets the user edit one text preference and returns the new text together with the preference's
 * name. show puts the key and the current value into the launch Intent. onCreate builds a form
 * holding one edit field, filled with the current value, and adds a save action to the drawer.
 * When the save action is clicked, the field's text and the unchanged key go back with RESULT_OK,
 * so the caller can tell which preference changed.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;
import com.jalnetra.wearlibrary.wear.views.FormActivityLayout;
import com.jalnetra.wearlibrary.wear.views.FormEditText;

@UserClass()
public class EditTextPreferenceActivity extends WearActivityBase {

    public static final String EXTRA_PREF_VALUE = "EXTRA_PREF_VALUE";
    public static final String EXTRA_PREF_NAME = "EXTRA_PREF_NAME";
    private FormEditText textToBeEdited;
    private FormActivityLayout layout;
    private ActivityActionDrawerItem saveText;

    public static void show(Activity context, int requestCode, String key, String value){
        Intent intent = new Intent(context,EditTextPreferenceActivity.class);
        intent.putExtra(EXTRA_PREF_VALUE,value);
        intent.putExtra(EXTRA_PREF_NAME,key);
        context.startActivityForResult(intent,requestCode);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        layout = new FormActivityLayout(this);
        setContentView(layout);
        String value = getIntent().getStringExtra(EXTRA_PREF_VALUE);
        //Prepare the EditText. Default value if exists.
        textToBeEdited = new FormEditText(this);
        layout.appendView(textToBeEdited);
        // When no value was passed, the field starts empty.
        if (value!=null){
            textToBeEdited.setText(value);
        }

        //Prepare the action that saves the changes
        saveText = getDrawer().addAction();
        // The save action is the only way shown here to finish with RESULT_OK.
        saveText.setAction(R.drawable.action_check,R.string.settings_edit_text_save ,new ActivityActionDrawerItem.OnActionListener() {
            @Override
            public boolean onInterceptDelay() {
                return false;
            }

            @Override
            public void onClick() {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_PREF_VALUE,textToBeEdited.getText());
                // The name is copied from the launching Intent, so the result carries the same key
                // that show was given.
                intent.putExtra(EXTRA_PREF_NAME,getIntent().getStringExtra(EXTRA_PREF_NAME));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        getDrawer().peekActionMenu();
    }
}
