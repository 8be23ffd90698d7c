/*
 * Protocol that gives the watch the phone's email contacts and lets it add one. For a favourites
 * request it replies with every contact that has an address; for a search it replies with the
 * matches plus a guessed address; for a create request it inserts a new contact. The payload is
 * read on the delivering thread, while contact queries, inserts and replies run on the handler
 * made in init. EmailContact is the wire format: wrrite and the stream constructor use the same
 * field order.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public class UserContacts implements Connection.Protocol
{
    /**
     * exists is true for entries read from the contacts provider and stays false for an address
     * guessed from the query; the order name, email, exists must match in both directions.
     */
    public static class EmailContact implements Serializable
    {
        public String  name;
        public String  email;
        public boolean exists;

        public EmailContact()
        {
        }

        public EmailContact(ObjectInputStream ds) throws IOException
        {
            name = ds.readUTF();
            email = ds.readUTF();
            exists = ds.readBoolean();
        }

        public void wrrite(ObjectOutputStream ds) throws IOException
        {
            ds.writeUTF(name);
            ds.writeUTF(email);
            ds.writeBoolean(exists);
        }
    }

    private static final String UPDATE_EMAIL_FAVORITES = "/contacts_update_email_favorites";
    private static final String FOUND_EMAIL_FAVORITES  = "/contacts_found_email_favorites";
    private static final String SEARCH_EMAIL_CONTACTS  = "/contacts_search_emails";
    private static final String FOUND_EMAIL_CONTACTS   = "/contacts_found_emails";
    private static final String CREATE_EMAIL_CONTACT   = "/contacts_create_email";

    private Handler handler;
    private Context context;

    @Override public void init(Context context, Connection conn)
    {
        this.context = context;
        handler = new Handler();
    }

    @Override public void onConnected()
    {
    }

    @Override public void onDisconnected()
    {
    }

    @Override public void onMessageReceived(final String node, String path, ObjectInputStream ds) throws Exception
    {
        switch (path)
        {
            case UPDATE_EMAIL_FAVORITES:
            {
                handler.post(new Runnable() {
                    @Override public void run()
                    {
                        // An empty query matches every row that has an address and never adds a
                        // guessed entry; the reply is the count followed by each contact.
                        final ArrayList<EmailContact> contacts = getEmailContacts("");
                        Connection.sendTo(context, node, FOUND_EMAIL_FAVORITES, new Connection.DataProvider() {
                            @Override public void fillData(ObjectOutputStream ds) throws IOException {
                                ds.writeInt(contacts.size());
                                for (EmailContact contact : contacts)
                                {
                                    contact.wrrite(ds);
                                }
                            }
                        });
                    }
                });
                break;
            }
            case CREATE_EMAIL_CONTACT:
            {
                // The contact is read from the stream right away on the delivering thread; only
                // the provider insert is posted to the handler, and no reply is sent.
                final EmailContact contact = new EmailContact(ds);
                handler.post(new Runnable() {
                    @Override public void run()
                    {
                        createEmailContact(contact);
                    }
                });
                break;
            }
            case SEARCH_EMAIL_CONTACTS:
            {
                // The query is read before posting, and the reply repeats it ahead of the count so
                // the result can be paired with its search.
                final String query = ds.readUTF();
                handler.post(new Runnable() {
                    @Override public void run()
                    {
                        final ArrayList<EmailContact> contacts = getEmailContacts(query);
                        Connection.sendTo(context, node, FOUND_EMAIL_CONTACTS, new Connection.DataProvider() {
                            @Override public void fillData(ObjectOutputStream ds) throws IOException {
                                ds.writeUTF(query);
                                ds.writeInt(contacts.size());
                                for (EmailContact contact : contacts)
                                {
                                    contact.wrrite(ds);
                                }
                            }
                        });
                    }
                });
                break;
            }
        }
    }

    @Override public void onChannelOpened(String node, String path, InputStream in, OutputStream out)
    {
    }

    /**
     * Three inserts in one batch: a raw contact with no account, then name and work-email data
     * rows that point to it through a back reference to result 0. Any failure only prints a stack
     * trace.
     */
    private void createEmailContact(EmailContact contact)
    {
        try
        {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            operations.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.name).build());

            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, contact.email)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .build());

            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private ArrayList<EmailContact> getEmailContacts(String query)
    {
        String queryToLower = query.toLowerCase();
        ArrayList<EmailContact> result = new ArrayList<>();
        HashSet<String> emails = new HashSet<>();
        
        ContentResolver cr = context.getContentResolver();
        // Only column 1 (display name) and column 3 (address) are read below.
        String PROJECTION[] = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_ID,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Photo.CONTACT_ID };
        // Names without an @ sort before names with one, then by name, then by address ignoring
        // case. A contact whose display name is just an address therefore comes after named
        // contacts.
        String order = "CASE WHEN "
                + ContactsContract.Contacts.DISPLAY_NAME
                + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                + ContactsContract.Contacts.DISPLAY_NAME
                + ", "
                + ContactsContract.CommonDataKinds.Email.DATA
                + " COLLATE NOCASE";
        // Rows with an empty address are left out by the query itself.
        String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, null, order);
        try
        {
            if (cur.moveToFirst())
            {
                do
                {
                    String name = cur.getString(1).trim();
                    String email = cur.getString(3).trim();
                    // An empty query accepts every row; otherwise a case-insensitive substring of
                    // the name or the address must match. emails.add comes last, so an address is
                    // recorded only for a matching row, and a later row with the same address in
                    // any case is skipped.
                    if (
                            (queryToLower.length() == 0 ||
                                    name.toLowerCase().contains(queryToLower) ||
                                    email.toLowerCase().contains(queryToLower)) &&
                                    emails.add(email.toLowerCase()))
                    {
                        EmailContact contact = new EmailContact();
                        // When the display name is the address itself, a name is built from the
                        // part before the @.
                        if (name.equals(email)) name = makeNameFromEMail(email);
                        contact.name = makeUpperCaseName(name);
                        contact.email = email.toLowerCase();
                        contact.exists = true;
                        result.add(contact);
                    }
                } while (cur.moveToNext());
            }
        }
        finally
        {
            cur.close();
        }
        if (query.length() > 0 && (query.contains("@") || result.size() == 0))
        {
            String email = query;
            if (!email.contains("@") || !email.contains("."))
            {
                if (email.contains("@"))
                    email += ".com";
                else
                    email += "@gmail.com";
            }
            if (emails.add(email.toLowerCase()))
            {
                EmailContact contact = new EmailContact();
                contact.name = makeNameFromEMail(email);
                contact.email = email.toLowerCase();
                result.add(contact);
            }
        }

        return result;
    }

    private String makeNameFromEMail(String email) {
        String name = email;
        if (name.contains("@"))
        {
            name = name.substring(0, name.indexOf("@"));
        }
        name = name.replace(".", " ");
        return makeUpperCaseName(name);
    }

    /**
     * Upper-cases the first character and each character that follows a space, leaving the others
     * unchanged: "mARY o" gives "MARY O".
     */
    private String makeUpperCaseName(String name) {
        if (name.length() > 0)
        {
            name = name.substring(0, 1).toUpperCase() + name.substring(1, name.length());
            for (int i = 1; i < name.length(); i++)
            {
                if (name.charAt(i - 1) == ' ')
                    name = name.substring(0, i) + name.substring(i, i + 1).toUpperCase() + name.substring(i + 1, name.length());
            }
        }
        return name;
    }
}
