/*
 * Shows a yes/no confirmation screen with a description and a question, built from the
 * confirm_dialog_view layout, and reports the answer through onSuccess or onCancel. The public
 * show overloads start it for a result, taking the texts either as resource ids or as strings. The
 * protected overload starts a given activity class in a new task with no result. onCreate prefers
 * the texts from the intent extras and falls back to the overridable getDescriptionText and
 * getQuestionText. It then shrinks the text and button circles on narrow screens.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.CircledImageView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.views.CustomActivityLayout;

@UserClass
public class ConfirmActivity extends WearActivityBase {
    private static final String EXTRA_DESCRIPTION_TEXT = "EXTRA_DESCRIPTION_TEXT"; // string
    private static final String EXTRA_QUESTION_TEXT = "EXTRA_QUESTION_TEXT"; // string

    // Helper methods
    public static void show(Activity activity, int requestCode, int descriptionTextRes, int questionTextRes) {
        String descriptionText = (descriptionTextRes == -1)? "" : activity.getString(descriptionTextRes);
        String questionText = (questionTextRes != -1)? activity.getString(questionTextRes) : "";

        show(activity, requestCode, descriptionText, questionText);
    }

    public static void show(Activity activity, int requestCode, String descriptionText, String questionText) {
        Intent intent = new Intent(activity, ConfirmActivity.class);
        intent.putExtra(EXTRA_DESCRIPTION_TEXT, descriptionText);
        intent.putExtra(EXTRA_QUESTION_TEXT, questionText);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added because context need not be an Activity, and Android
     * requires that flag when starting an activity from a non-Activity context; nothing is
     * returned to the caller on this path.
     */
    protected static void show(Context context, Class activityClass, String descriptionText,
            String questionText) {

        Intent intent = new Intent(context, activityClass);
        intent.putExtra(EXTRA_DESCRIPTION_TEXT, descriptionText);
        intent.putExtra(EXTRA_QUESTION_TEXT, questionText);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public ConfirmActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Find the texts
        Intent intent = getIntent();
        String descriptionText = intent.getStringExtra(EXTRA_DESCRIPTION_TEXT);
        // Only a missing extra (null) falls back to the hooks; an empty string passed through show
        // is kept.
        descriptionText = (descriptionText != null)? descriptionText : getDescriptionText();

        String questionText = intent.getStringExtra(EXTRA_QUESTION_TEXT);
        questionText = (questionText != null)? questionText : getQuestionText();

        // Build a view from custom layout
        CustomActivityLayout view = new CustomActivityLayout(this);
        setContentView(view);
        // The layout has to be inflated into the custom view before the findViewById calls below,
        // or they would find no views.
        view.setContentView(R.layout.confirm_dialog_view);

        // Hide the purchase button
        hidePurchaseButton();

        // Get the views
        final TextView description = (TextView) findViewById(R.id.dialogDescription);
        final TextView question = (TextView) findViewById(R.id.dialogQuestion);
        description.setText(descriptionText);
        question.setText(questionText);

        // Get the buttons
        CircledImageView cancel = (CircledImageView) findViewById(R.id.dialogButtonCancel);
        CircledImageView ok = (CircledImageView) findViewById(R.id.dialogButtonOk);

        cancel.setImageCirclePercentage(0.5f);
        ok.setImageCirclePercentage(0.5f);

        // Small screen support
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Example: a screen 320 px wide at density 2.0 gives 160 dp, below the 200 dp limit, so
        // the small-screen sizes apply.
        float widthDp = (displayMetrics.widthPixels / displayMetrics.density);

        if (widthDp < 200) {
            // On that example screen, 20 dp converts to 40 px for the normal circle radius and 15
            // dp to 30 px for the pressed one.
            float normalCircle = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            float pressedCircle = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            question.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            cancel.setCircleRadius(normalCircle);
            cancel.setCircleRadiusPressed(pressedCircle);
            ok.setCircleRadius(normalCircle);
            ok.setCircleRadiusPressed(pressedCircle);
        }

        // Set the listeners
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSuccess();
            }
        });
    }

    /**
     * Hooks for subclasses that supply texts without extras; these defaults return null, so the
     * views are left without text.
     */
    protected String getQuestionText() { return null;};

    protected String getDescriptionText() { return null; };

    /**
     * Both handlers are protected so subclasses can replace them; this default returns RESULT_OK
     * with an empty Intent and closes the screen.
     */
    protected void onSuccess() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Same as onSuccess but returns RESULT_CANCELED, used by the cancel button.
     */
    protected void onCancel() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
