/*
 * Matches speech-recognition results against command labels and localized keyword strings, and
 * returns the spoken text that matched. Every matcher lowercases both sides. All matchers except
 * getISaidCommand ignore results longer than MAX_COMMAND_LENTGH characters. getActionCommands
 * pairs spoken strings with caller values through three progressively looser tiers. The cancel,
 * open and close helpers share getCommand, which scans the results in order against a fixed list
 * of string resources.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.util.Pair;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;

import java.util.ArrayList;
import java.util.List;

@UserClass
public class VoiceCommands {
    /**
     * Upper bound in characters on a recognition result; every matcher except getISaidCommand
     * skips longer results.
     */
    @FieldMetadata(field = -4462463719882417337L)
    private final static int MAX_COMMAND_LENTGH = 30;

    // ***************************************************************
    // ACTION COMMANDS FROM ACTIVITY MENU
    // closest match first
    // ***************************************************************

    public static <T> List<Pair<String, T>> getActionCommands(Context context, List<String> result, List<Pair<String, T>> commands) {
        // Each entry pairs the spoken result, not the label, with the command's value, so callers
        // see the text the user actually said.
        List<Pair<String, T>> list = new ArrayList();

        // Tier one keeps command order and adds at most one entry per command, because the inner
        // loop breaks on the first result that equals the label when case is ignored.
        for (Pair<String, T> pair : commands) {
            String commandLabel = pair.first.toLowerCase();
            // case 1: exact match
            for (String command : result) {
                if (command.length() <= MAX_COMMAND_LENTGH) {
                    if (commandLabel.equals(command.toLowerCase())) {
                        Pair<String, T> action = new Pair(command, pair.second);
                        list.add(action);
                        break;
                    }
                }
            }
        }

        // case 2: label contains command
        if (list.size() == 0) {
            // Runs only when no exact match was found; e.g. label "All Rooms" with result "rooms"
            // fails tier one but matches here, adding ("rooms", value).
            for (Pair<String, T> pair : commands) {
                String commandLabel = pair.first.toLowerCase();
                for (String command : result) {
                    if (command.length() <= MAX_COMMAND_LENTGH) {
                        if (commandLabel.contains(command.toLowerCase())) {
                            Pair<String, T> action = new Pair(command, pair.second);
                            list.add(action);
                            break;
                        }
                    }
                }
            }
        }

        // case 3: command contains label
        if (list.size() == 0) {
            // Last resort: a result such as "open the kitchen" matches label "Kitchen" because the
            // lowercased result contains the lowercased label.
            for (Pair<String, T> pair : commands) {
                String commandLabel = pair.first.toLowerCase();
                for (String command : result) {
                    if (command.length() <= MAX_COMMAND_LENTGH) {
                        if (command.toLowerCase().contains(commandLabel)) {
                            Pair<String, T> action = new Pair(command, pair.second);
                            list.add(action);
                            break;
                        }
                    }
                }
            }
        }
        // Empty when no tier matched, never null.
        return list;
    }


    // ***************************************************************
    // READ BACK I SAID <ACTION>
    // use the spoken action instead of the label
    // e.g. show the list of <ALL DEVICES>
    // ***************************************************************

    public static Pair<String, String> getISaidCommand(Context context, List<String> result) {
        // Returns for the first result that contains the localized phrase; unlike the other
        // matchers, there is no length limit here.
        for (String command : result) {
            String commandLabel = command.toLowerCase();
            String iSaid = context.getResources().getString(R.string.voice_command_i_said).toLowerCase();
            if (commandLabel.contains(iSaid)) {
                // raw command
                return new Pair<>(command, command.substring(commandLabel.indexOf(iSaid) + iSaid.length(), command.length()).trim());
            }
        }

        // Null, not an empty pair, when no result contains the phrase.
        return null;
    }

    // ***************************************************************
    // CANCEL and CLEAR SEARCH
    // default: cancel, new search, clear
    // ***************************************************************

    public static String getCancelSearchCommand(Context context, List<String> result) {
        return getCommand(context, result, new int[]{R.string.voice_command_cancel, R.string.voice_command_new_search, R.string.voice_command_clear});
    }

    // ***************************************************************
    // OPEN ... ACTION
    // default: open, choose, go
    // e.g. open all rooms, choose the kitchen ...
    // ***************************************************************

    public static String getOpenCommand(Context context, List<String> result) {
        return getCommand(context, result, new int[]{R.string.voice_command_open, R.string.voice_command_choose, R.string.voice_command_go});
    }

    // ***************************************************************
    // BACK, STOP, FINISH, CLOSE CURRENT ACTIVITY
    // default: back, stop, finish, close
    // ***************************************************************

    public static String getCancelActivityCommand(Context context, List<String> result) {
        return getCommand(context, result, new int[]{R.string.voice_command_back, R.string.voice_command_stop, R.string.voice_command_finish, R.string.voice_command_close});
    }

    // ***************************************************************
    // HELPER METHODS
    // ***************************************************************

    @MethodMetadata(method = -5946569395305399872L)
    private static String getCommand(Context context, List<String> result, int commands[]) {
        List<String> list = new ArrayList();
        for (int command : commands) {
            list.add(context.getResources().getString(command).toLowerCase());
        }

        // Results are the outer loop, so the first result that matches any keyword wins regardless
        // of keyword order. The raw result is returned, e.g. "Go back" for keyword "back".
        for (String res : result) {
            for (String command : list) {
                if (res.length() <= MAX_COMMAND_LENTGH) {
                    if (res.toLowerCase().contains(command)) {
                        return res;
                    }
                }
            }
        }

        return null;
    }

}
