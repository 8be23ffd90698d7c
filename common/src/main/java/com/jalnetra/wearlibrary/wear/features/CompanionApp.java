package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnetra.wearlibrary.wear.connection.Connection;

/**
 * The user's choice between running the watch app standalone and as the phone app's companion.
 * The choice is kept on the watch and told to the phone whenever they meet.
 */
public class CompanionApp implements Connection.Protocol {

    /** Carries a boolean: true when the watch runs standalone. */
    public static final String USER_CHOICE = "/companion_app_user_choice";

    private static final String PREFERENCES = "CompanionApp";
    private static final String STANDALONE = "standalone";

    private Context context;

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
    }

    @Override
    public void onConnected() {
        Connection.send(context, USER_CHOICE, isUserChoiceStandalone(context));
    }

    @Override
    public void onDisconnected() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void setUserChoiceStandalone(Context context) {
        setUserChoice(context, true);
    }

    public static void setUserChoiceCompanion(Context context) {
        setUserChoice(context, false);
    }

    private static void setUserChoice(Context context, boolean standalone) {
        getPreferences(context).edit().putBoolean(STANDALONE, standalone).commit();
        Connection.send(context, USER_CHOICE, standalone);
    }

    public static boolean isUserChoiceStandalone(Context context) {
        return getPreferences(context).getBoolean(STANDALONE, false);
    }
}
