/*
 * Builds the folder list a gallery screen shows from the media provider's ordinary folders and
 * camera folders. mergeDateFolders regroups all images and videos into month folders, using
 * addByDate to bucket media by day, with the camera folders bucketed first. mergeNameFolders keeps
 * the source folders as they are. mergeMediaFolders then orders both groups from user settings,
 * joins them with a null separator, picks each folder's cover item and drops excluded ids. Cover
 * ids are written onto the caller's folder objects, which are reused in the result.
 */
package com.jalnetra.wearphotos;

import android.content.Context;

import com.jalnetra.backbone.runtime.UserClass;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@UserClass
public class FolderMerger {

    /**
     * The result holds date folders and name folders in the order the layout setting asks for,
     * with one null between them unless the layout hides name folders or both groups are empty, so
     * callers must skip nulls.
     */
    public static ArrayList<MediaProviderApiBase.MediaFolder> mergeMediaFolders(
            Context context,
            ArrayList<MediaProviderApiBase.MediaFolder> folders,
            ArrayList<MediaProviderApiBase.MediaFolder> cameraFolders,
            ArrayList<String> excludedFolderIds
            ) {
        ArrayList<MediaProviderApiBase.MediaFolder> dateFolders = mergeDateFolders(folders, cameraFolders);
        ArrayList<MediaProviderApiBase.MediaFolder> nameFolders = mergeNameFolders(folders, cameraFolders);

        String sortingPreference = Settings.getSortingPreference(context);
        // Any other preference keeps merge order: ordinary folders first, then camera folders.
        if( sortingPreference.equals("bySize") ) {
            Collections.sort(nameFolders, new Comparator<MediaProviderApiBase.MediaFolder>() {
                @Override
                public int compare(MediaProviderApiBase.MediaFolder folder1, MediaProviderApiBase.MediaFolder folder2) {
                    // Descending by image count only, so a folder with 5 images ranks above one
                    // with 3 images and 50 videos.
                    return folder2.images.size() - folder1.images.size();
                }
            } );
        } else if( sortingPreference.equals("byAlbum") ) {
            Collections.sort(nameFolders, new Comparator<MediaProviderApiBase.MediaFolder>() {
                @Override
                public int compare(MediaProviderApiBase.MediaFolder folder1, MediaProviderApiBase.MediaFolder folder2) {
                    return folder1.name.compareToIgnoreCase(folder2.name);
                }
            } );
        }

        // Only the first camera folder named exactly "Camera" moves; nameFolders already holds
        // every camera folder, so remove finds it and it ends up at index 0 once, not duplicated.
        if( Settings.showCameraAlwaysOnTop(context) ) {
            for (MediaProviderApiBase.MediaFolder folder : cameraFolders) {
                if( "Camera".equals(folder.name) ) {
                    nameFolders.remove(folder);
                    nameFolders.add(0, folder);
                    break;
                }
            }
        }

        // a null entry separates the date folders from the name folders
        ArrayList<MediaProviderApiBase.MediaFolder> mergedFolders = new ArrayList<MediaProviderApiBase.MediaFolder>();
        // With no folders at all the result stays empty, so no lone separator is emitted.
        if( nameFolders.size() > 0 || dateFolders.size() > 0 ) {
            String layout = Settings.getLayoutPreference(context);
            if( layout.equals("foldersOnTop") ) {
                mergedFolders.addAll(nameFolders);
                {
                    mergedFolders.add(null);
                }
                mergedFolders.addAll(dateFolders);
            } else if( layout.equals("unshowFolders") ) {
                mergedFolders.addAll(dateFolders);
            } else {
                mergedFolders.addAll(dateFolders);
                {
                    mergedFolders.add(null);
                }
                mergedFolders.addAll(nameFolders);
            }
        }

        // The first image becomes the cover if there are no videos or the first video's date is
        // smaller; otherwise the first video does. For example, a first image at 2000 and a first
        // video at 1000 gives the image. Both ids are reset first, so a cover from an earlier call
        // never lingers.
        for(MediaProviderApiBase.MediaFolder folder : mergedFolders ) {
            if( folder != null ) {
                folder.avatarImageId = 0;
                folder.avatarVideoId = 0;
                if( folder.images.size() > 0 && ( folder.videos.size() == 0 || folder.videos.get(0).date < folder.images.get(0).date ) ) {
                    folder.avatarImageId = folder.images.get(0).id;
                } else if( folder.videos.size() > 0 ) {
                    folder.avatarVideoId = folder.videos.get(0).id;
                }
            }
        }

        ArrayList<MediaProviderApiBase.MediaFolder> mergedFoldersFiltered = new ArrayList<MediaProviderApiBase.MediaFolder>();
        for(MediaProviderApiBase.MediaFolder folder : mergedFolders ) {
            // The separator is always kept, and because month folders use their month text as id,
            // an excluded id can also hide a month folder.
            if( folder == null || !excludedFolderIds.contains(folder.id) ) {
                mergedFoldersFiltered.add(folder);
            }
        }

        return mergedFoldersFiltered;
    }

    /**
     * The folder instances are shared, not copied, so later sorting and cover changes act on the
     * caller's objects.
     */
    private static ArrayList<MediaProviderApiBase.MediaFolder> mergeNameFolders(ArrayList<MediaProviderApiBase.MediaFolder> folders, ArrayList<MediaProviderApiBase.MediaFolder> cameraFolders) {
        ArrayList<MediaProviderApiBase.MediaFolder> res = new ArrayList<MediaProviderApiBase.MediaFolder>();
        res.addAll(folders);
        res.addAll(cameraFolders);
        return res;
    }

    private static ArrayList<MediaProviderApiBase.MediaFolder> mergeDateFolders(ArrayList<MediaProviderApiBase.MediaFolder> folders, ArrayList<MediaProviderApiBase.MediaFolder> cameraFolders) {
        Map<Long, List<MediaProviderApiBase.MediaImage>> imagesByDate = new HashMap<Long, List<MediaProviderApiBase.MediaImage>>();
        Map<Long, List<MediaProviderApiBase.MediaVideo>> videosByDate = new HashMap<Long, List<MediaProviderApiBase.MediaVideo>>();

        // Camera folders go first with nothing ignored. Their image days are then copied, because
        // keySet is a live view that would otherwise grow during the second pass.
        addByDate(cameraFolders, new HashSet<Long>(), imagesByDate, videosByDate);
        Set<Long> cameraDates = imagesByDate.keySet();
        // Ordinary-folder images and videos on a day that already has a camera image are skipped.
        // Days with only camera videos are not in this set, so they still accept ordinary media.
        addByDate(folders, new HashSet<Long>(cameraDates), imagesByDate, videosByDate);

        ArrayList<MediaProviderApiBase.MediaFolder> dateFolders;
        {
            dateFolders = new ArrayList<MediaProviderApiBase.MediaFolder>();
        }

        Map<String, MediaProviderApiBase.MediaFolder> folderIdToFolder = new HashMap<String, MediaProviderApiBase.MediaFolder>();
        // The month name plus year is both id and name, so media from every day of one month lands
        // in one folder.
        DateFormat dateFormat = new SimpleDateFormat("MMMM yyyy");

        ArrayList<Long> dates = new ArrayList<Long>(imagesByDate.keySet());
        // Days are walked newest first, so month folders are created newest first and each
        // folder's images run from its newest day down. Within a day, order follows input order.
        Collections.sort(dates, Collections.reverseOrder());
        for (Long date : dates) {
            for (MediaProviderApiBase.MediaImage image : imagesByDate.get(date)) {
                Date imageDate = new Date(image.date);
                String folderId = dateFormat.format(imageDate);
                if (!folderIdToFolder.containsKey(folderId)) {
                    MediaProviderApiBase.MediaFolder folder;
                    {
                        folder = new MediaProviderApiBase.MediaFolder();
                    }
                    folder.id = folderId;
                    folderIdToFolder.put(folderId, folder);
                    dateFolders.add(folder);

                    // Each new month folder gets a random colour.
                    folder.color = MediaProviderApiBase.getRandomColor();
                    folder.name = folderId;
                }
                folderIdToFolder.get(folderId).images.add(image);
            }
        }

        // Videos reuse the same map, so a month that already has images gains its videos there. A
        // month with only videos gets a new folder, appended after all the image months.
        dates = new ArrayList<Long>(videosByDate.keySet());
        Collections.sort(dates, Collections.reverseOrder());
        for (Long date : dates) {
            for (MediaProviderApiBase.MediaVideo video : videosByDate.get(date)) {
                Date videoDate = new Date(video.date);
                String folderId = dateFormat.format(videoDate);
                if (!folderIdToFolder.containsKey(folderId)) {
                    MediaProviderApiBase.MediaFolder folder;
                    {
                        folder = new MediaProviderApiBase.MediaFolder();
                    }
                    folder.id = folderId;
                    folderIdToFolder.put(folderId, folder);
                    dateFolders.add(folder);

                    folder.color = MediaProviderApiBase.getRandomColor();
                    folder.name = folderId;
                }
                folderIdToFolder.get(folderId).videos.add(video);
            }
        }

        return dateFolders;
    }

    private static void addByDate(ArrayList<MediaProviderApiBase.MediaFolder> folders, Set<Long> ignoreDates, Map<Long, List<MediaProviderApiBase.MediaImage>> imagesByDate, Map<Long, List<MediaProviderApiBase.MediaVideo>> videosByDate) {
        for (MediaProviderApiBase.MediaFolder folder : folders) {
            for (MediaProviderApiBase.MediaImage image : folder.images) {
                // day index since the epoch
                long date = image.date / 86400000L;
                // The ignore set filters only ordinary media; the camera pass passes an empty set.
                if (!ignoreDates.contains(date)) {
                    if (!imagesByDate.containsKey(date)) {
                        imagesByDate.put(date, new ArrayList<MediaProviderApiBase.MediaImage>());
                    }
                    imagesByDate.get(date).add(image);
                }
            }

            for (MediaProviderApiBase.MediaVideo video : folder.videos) {
                long date = video.date / 86400000L;
                if (!ignoreDates.contains(date)) {
                    if (!videosByDate.containsKey(date)) {
                        videosByDate.put(date, new ArrayList<MediaProviderApiBase.MediaVideo>());
                    }
                    videosByDate.get(date).add(video);
                }
            }
        }
    }

}
