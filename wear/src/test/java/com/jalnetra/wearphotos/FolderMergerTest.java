/*
 * Checks how FolderMerger orders the directory folders, the camera folder and month folders made
 * from photo dates, with a null entry between the two groups. It also checks how the saved layout,
 * sorting and camera-on-top preferences change that order.
 */
package com.jalnetra.wearphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearphotos.MediaProviderApiBase.MediaFolder;
import com.jalnetra.wearphotos.MediaProviderApiBase.MediaImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FolderMergerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Noon on the given day in the default time zone, with every other field cleared, so equal
     * arguments always give equal milliseconds. Months are zero-based, as the Calendar constants
     * are.
     */
    private static long day(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, 12, 0);
        return calendar.getTimeInMillis();
    }

    private static MediaFolder folder(String name, long... dates) {
        MediaFolder folder = new MediaFolder();
        folder.id = name;
        folder.name = name;
        for (long date : dates) {
            MediaImage image = new MediaImage();
            // The image id is its date, so two folders' photos taken at the same moment share an
            // id.
            image.id = date;
            image.date = date;
            folder.images.add(image);
        }
        return folder;
    }

    @Test
    public void foldersComeFirstWithCameraOnTopThenMonthsAndHiddenFoldersAreLeftOut() {
        MediaFolder camera = folder("Camera", day(2016, Calendar.MARCH, 3));
        MediaFolder holidays = folder("Holidays", day(2016, Calendar.MARCH, 3), day(2016, Calendar.FEBRUARY, 1));
        MediaFolder screenshots = folder("Screenshots", day(2016, Calendar.JANUARY, 5));

        // The arguments are the directory folders, the camera folders and the names of hidden
        // folders.
        ArrayList<MediaFolder> merged = FolderMerger.mergeMediaFolders(context,
                new ArrayList<MediaFolder>(Arrays.asList(holidays, screenshots)),
                new ArrayList<MediaFolder>(Arrays.asList(camera)),
                new ArrayList<String>(Arrays.asList("Screenshots")));

        assertEquals(Arrays.asList(camera, holidays), merged.subList(0, 2));
        // The null entry separates the directory folders from the month folders.
        assertNull(merged.get(2));
        // Month folders, newest first; the Holidays photo from the camera's day is not counted twice.
        assertEquals("March 2016", merged.get(3).name);
        // March has one image, not two: the Camera photo and the Holidays photo share an id.
        assertEquals(1, merged.get(3).images.size());
        assertEquals("February 2016", merged.get(4).name);
        assertEquals("January 2016", merged.get(5).name);
        assertEquals(6, merged.size());
        // The camera folder's avatar is its only image.
        assertEquals(camera.images.get(0).id, camera.avatarImageId);
    }

    @Test
    public void theSavedLayoutAndSortingChangeTheOrder() {
        // These keys switch the merge to dates on top and sorting by size, with the camera not
        // kept on top; apply stores them in memory at once.
        DefaultSharedPreferences.get(context).edit()
                .putString("account_photos_layout_preference", "datesOnTop")
                .putString("account_photos_sort_preference", "bySize")
                .putBoolean("show_camera_always_on_top", false)
                .apply();
        MediaFolder camera = folder("Camera", day(2016, Calendar.MARCH, 3));
        MediaFolder holidays = folder("Holidays", day(2016, Calendar.MAY, 3), day(2016, Calendar.MAY, 4));

        ArrayList<MediaFolder> merged = FolderMerger.mergeMediaFolders(context,
                new ArrayList<MediaFolder>(Arrays.asList(holidays)),
                new ArrayList<MediaFolder>(Arrays.asList(camera)),
                new ArrayList<String>());

        assertEquals("May 2016", merged.get(0).name);
        assertEquals("March 2016", merged.get(1).name);
        assertNull(merged.get(2));
        // Sorting by size puts Holidays (two images) ahead of Camera (one image) once Camera is no
        // longer kept on top.
        assertEquals(Arrays.asList(holidays, camera), merged.subList(3, 5));
    }
}
