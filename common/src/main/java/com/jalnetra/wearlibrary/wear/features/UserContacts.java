/*
 * Keeps a cached, persisted list of favorite email contacts and forwards contact searches over the
 * watch connection, handing results back to callbacks. Static entry points find the registered
 * instance through Connection.get, so init must have run before any of them reads the cache or
 * stores a callback. Requests go out as message paths, and replies come back in onMessageReceived.
 * There, a favorites reply replaces and saves the cache, and both reply kinds are delivered
 * through the Handler created in init. Each contact travels as name, email and an exists flag, in
 * that order.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.util.PersistantData;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserContacts implements Connection.Protocol {
    private static final String CREATE_EMAIL_CONTACT = "/contacts_create_email";
    private static final String SEARCH_EMAIL_CONTACTS = "/contacts_search_emails";
    private static final String FOUND_EMAIL_CONTACTS = "/contacts_found_emails";
    private static final String UPDATE_EMAIL_FAVORITES = "/contacts_update_email_favorites";
    private static final String FOUND_EMAIL_FAVORITES = "/contacts_found_email_favorites";
    private Context context;
    /**
     * Created in init without a Looper argument, so callbacks run on the thread that called init.
     */
    private Handler handler;

    /**
     * Only one search callback is held; a newer search replaces it, and later results go to the
     * newest caller.
     */
    private EmailContactSearchCallback searchCallback;

    private EmailContactFavoritesCallback favoritesCallback;
    /**
     * Replaced whole on each favorites reply rather than changed in place, so a list already
     * handed out keeps its old contents.
     */
    private List<EmailContact> contacts;

    @Override
    public void init(Context context, Connection conn) {
        this.context = context;
        handler = new Handler();
        // Starts from the copy saved under the "Contacts" key, or an empty list, so favorites are
        // available before the first reply arrives.
        contacts = PersistantData.load(context, "Contacts", new ArrayList<EmailContact>());
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onMessageReceived(String node, String message, final ObjectInputStream ds) throws Exception {
        // Message paths other than the two reply paths are ignored.
        switch (message) {
            case FOUND_EMAIL_FAVORITES: {
                // This local list shadows the field, so the field is updated explicitly through
                // this.contacts further down.
                final List<EmailContact> contacts = new ArrayList<>();
                // Wire format is an int count followed by that many contacts; a count of 0 gives
                // an empty list that still replaces the cache.
                int count = ds.readInt();
                for (int i = 0; i < count; i++) {
                    contacts.add(new EmailContact(ds));
                }
                this.contacts = contacts;
                // Saves under the same key that init loads, so the next start sees this list.
                PersistantData.save(context, "Contacts", contacts);

                if (favoritesCallback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            favoritesCallback.contactsFound(contacts);
                        }
                    });
                }
                break;
            }
            case FOUND_EMAIL_CONTACTS: {
                // The reply echoes its query first, so a caller can tell which search the results
                // belong to.
                final String query = ds.readUTF();
                final List<EmailContact> contacts = new ArrayList<>();
                int count = ds.readInt();
                for (int i = 0; i < count; i++) {
                    contacts.add(new EmailContact(ds));
                }

                if (searchCallback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            searchCallback.contactsFound(query, contacts);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public void onChannelOpened(String node, String message, InputStream is, OutputStream os) {

    }


    public static List<EmailContact> getFavoriteEmailContacts(Context context) {
        UserContacts userContacts = Connection.get(context, UserContacts.class);
        // Returns the cached list itself, which may still be the persisted one if no reply has
        // arrived yet.
        return userContacts.contacts;
    }

    public static void updateFavoriteEmailContacts(Context context, EmailContactFavoritesCallback callback) {
        UserContacts userContacts = Connection.get(context, UserContacts.class);
        // Answers at once with the cached list, then registers the callback, so it fires twice:
        // now, and again when the favorites reply arrives.
        callback.contactsFound(userContacts.contacts);
        userContacts.favoritesCallback = callback;
        Connection.send(context, UPDATE_EMAIL_FAVORITES);
    }

    public static void addContact(Context context, final EmailContact contact) {
        Connection.send(context, CREATE_EMAIL_CONTACT, new Connection.DataProvider() {
            @Override
            public void fillData(ObjectOutputStream ds) throws IOException {
                // Writes name, email and exists in the same order the EmailContact stream
                // constructor reads them back.
                contact.wrrite(ds);
            }
        });
    }

    public static void searchEmailContacts(Context context, String query, EmailContactSearchCallback callback) {
        // An empty query is answered at once with an empty list, with no message sent and no
        // callback stored; a null query throws NullPointerException here.
        if (query.length() == 0) {
            callback.contactsFound(query, new ArrayList<EmailContact>());
            return;
        }

        UserContacts userContacts = Connection.get(context, UserContacts.class);
        userContacts.searchCallback = callback;

        Connection.send(context, SEARCH_EMAIL_CONTACTS, query);
    }

    public interface EmailContactSearchCallback {
        void contactsFound(String query, List<EmailContact> contacts);
    }

    public interface EmailContactFavoritesCallback {
        void contactsFound(List<EmailContact> contacts);
    }

    /**
     * Read from a stream by the constructor and written out by wrrite, which must keep the same
     * field order.
     */
    public static class EmailContact implements Serializable {
        public String name;
        public String email;
        public boolean exists;

        public EmailContact(ObjectInputStream ds) throws IOException {
            this.name = ds.readUTF();
            this.email = ds.readUTF();
            this.exists = ds.readBoolean();
        }

        public void wrrite(ObjectOutputStream ds) throws IOException {
            ds.writeUTF(name);
            ds.writeUTF(email);
            ds.writeBoolean(exists);
        }
    }
}
