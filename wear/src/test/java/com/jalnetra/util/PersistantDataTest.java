/*
 * Tests PersistantData's keyed save and load. A nested folder list must come back with its fields,
 * and MediaProviderApiBase must pick up saved hidden folder ids when it is constructed. Saving
 * null must clear a key, and a missing or corrupt value must yield the caller's default.
 */
package com.jalnetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;

import com.jalnetra.wearphotos.MediaProviderApiBase;
import com.jalnetra.wearphotos.MediaProviderApiBase.MediaFolder;
import com.jalnetra.wearphotos.MediaProviderApiBase.MediaImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PersistantDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aFolderListComesBackAsSaved() {
        MediaFolder folder = new MediaFolder();
        folder.id = "album-1";
        folder.name = "Holidays";
        MediaImage image = new MediaImage();
        image.id = 42;
        image.date = 1_500_000_000_000L;
        folder.images.add(image);
        ArrayList<MediaFolder> folders = new ArrayList<MediaFolder>(Arrays.asList(folder));

        // The list holds a folder with one image inside it, so loading checks that nested objects
        // and a long date survive.
        PersistantData.save(context, "Folders", folders);
        ArrayList<MediaFolder> loaded = PersistantData.load(context, "Folders", new ArrayList<MediaFolder>());

        assertEquals(1, loaded.size());
        assertEquals("Holidays", loaded.get(0).name);
        assertEquals(42, loaded.get(0).images.get(0).id);
        assertEquals(1_500_000_000_000L, loaded.get(0).images.get(0).date);
    }

    @Test
    public void hiddenFolderIdsSurviveANewProviderAndNullRemovesTheKey() {
        new MediaProviderApiBase(context).saveHiddenFolderIds(new ArrayList<String>(Arrays.asList("Screenshots")));
        // A second provider over the same context reads the ids back, so they come from storage
        // and not from the first object.
        assertEquals(Arrays.asList("Screenshots"), new MediaProviderApiBase(context).hiddenFolderIds);

        PersistantData.save(context, "HiddenFolderIds", null);
        // After the key is cleared, the provider holds an empty list, not null.
        assertEquals(0, new MediaProviderApiBase(context).hiddenFolderIds.size());
    }

    @Test
    public void aMissingOrUnreadableValueGivesTheDefault() throws Exception {
        ArrayList<String> fallback = new ArrayList<String>();
        // A missing key returns the very default object passed in, not a copy.
        assertSame(fallback, PersistantData.load(context, "Nothing", fallback));
        // A null default is allowed and comes back as null.
        assertNull(PersistantData.load(context, "ComplicationFolder", (MediaFolder) null));

        PersistantData.save(context, "Broken", "value");
        // The test expects each key to be stored as a file of that name under the persistant
        // folder in the app's files directory; three junk bytes written over it must make load
        // fall back to the default rather than throw.
        File dir = new File(context.getFilesDir(), "persistant");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "Broken"))) {
            out.write(new byte[] {1, 2, 3});
        }
        assertEquals("default", PersistantData.load(context, "Broken", "default"));
    }
}
