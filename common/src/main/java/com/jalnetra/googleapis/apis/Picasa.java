package com.jalnetra.googleapis.apis;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.util.IOUtils;
import com.google.api.client.util.Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * Client of the Google Photos (Picasa Web Albums) service, on the Google HTTP client.
 *
 * The service's address is a setting: {@link #DEFAULT_ROOT_URL}, replaced by the Java system
 * property {@value #ROOT_URL_PROPERTY} when it is set, and by {@link Builder#setRootUrl(String)}.
 * Every request goes through the HttpRequestInitializer given to the Builder (the signed-in
 * account's credential, which adds "Authorization: Bearer <token>").
 *
 * Requests and answers (all GET, relative to the root URL; answers are JSON, unknown keys are
 * ignored):
 * <pre>
 * albums?key=KEY
 *   {"albums": [{"albumId": 123, "photoCount": 2, "autoBackup": false, "photoUploads": false,
 *                "mediaGroup": {"title": "Holidays"}}]}
 * albums/{albumId}/photos?start-index=1&amp;max-results=500      (start-index is 1-based)
 *   {"startIndex": 1, "totalResults": 2, "photos": [PHOTO, ...]}   (newest first)
 * photos/{photoId}
 *   {"photo": PHOTO}
 * PHOTO = {"id": 456, "albumId": 123, "title": "a.png", "timestamp": 1500000000000 (ms),
 *          "size": 1234 (bytes), "width": 300, "height": 200, "video": false,
 *          "imageContent": {"url": ABSOLUTE_URL, "type": "image/png", "width": 300, "height": 200},
 *          "microThumbnail": {"url": ABSOLUTE_URL, "width": 144, "height": 96}}
 * </pre>
 * The image and thumbnail URLs are absolute; {@code media().get(url)} fetches their bytes.
 */
public class Picasa {

    /** Address of the service when nothing else is set. */
    public static final String DEFAULT_ROOT_URL = "https://picasaweb.google.com/data/feed/api/user/default/";

    /** Java system property that replaces {@link #DEFAULT_ROOT_URL}, e.g. http://127.0.0.1:8080/. */
    public static final String ROOT_URL_PROPERTY = "picasa.root.url";

    /** OAuth scope of the service. */
    public static final List<String> SCOPES = Collections.singletonList("https://picasaweb.google.com/data/");

    private final HttpRequestFactory requestFactory;
    private final JsonObjectParser jsonParser;
    private final String rootUrl;

    private Picasa(Builder builder) {
        final HttpRequestInitializer initializer = builder.initializer;
        final String applicationName = builder.applicationName;
        requestFactory = builder.transport.createRequestFactory(new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
                if (applicationName != null) {
                    request.getHeaders().setUserAgent(applicationName);
                }
                if (initializer != null) {
                    initializer.initialize(request);
                }
            }
        });
        jsonParser = new JsonObjectParser(builder.jsonFactory);
        rootUrl = builder.rootUrl.endsWith("/") ? builder.rootUrl : builder.rootUrl + "/";
    }

    public Albums albums() {
        return new Albums();
    }

    public Photos photos() {
        return new Photos();
    }

    public Media media() {
        return new Media();
    }

    public static class Builder {

        private final HttpTransport transport;
        private final JsonFactory jsonFactory;
        private final HttpRequestInitializer initializer;
        private String rootUrl = System.getProperty(ROOT_URL_PROPERTY, DEFAULT_ROOT_URL);
        private String applicationName;

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
            this.transport = transport;
            this.jsonFactory = jsonFactory;
            this.initializer = initializer;
        }

        /** Sent as the User-Agent of every request. */
        public Builder setApplicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public Builder setRootUrl(String rootUrl) {
            this.rootUrl = rootUrl;
            return this;
        }

        public Picasa build() {
            return new Picasa(this);
        }
    }

    /** A GET request whose JSON answer is parsed into responseClass. */
    public abstract class JsonRequest<T> {

        private final Class<T> responseClass;

        JsonRequest(Class<T> responseClass) {
            this.responseClass = responseClass;
        }

        abstract GenericUrl buildUrl();

        public T execute() throws IOException {
            HttpRequest request = requestFactory.buildGetRequest(buildUrl());
            request.setParser(jsonParser);
            HttpResponse response = request.execute();
            try {
                return response.parseAs(responseClass);
            } finally {
                response.disconnect();
            }
        }
    }

    public class Albums {

        public List list() {
            return new List();
        }

        public class List extends JsonRequest<AlbumListResponse> {

            private String key;

            List() {
                super(AlbumListResponse.class);
            }

            /** The API key, sent as the "key" parameter. */
            public List setKey(String key) {
                this.key = key;
                return this;
            }

            @Override
            GenericUrl buildUrl() {
                GenericUrl url = new GenericUrl(rootUrl + "albums");
                if (key != null) url.put("key", key);
                return url;
            }
        }
    }

    public class Photos {

        /** One page of an album's photos: maxResults photos from startIndex (1-based). */
        public List list(long albumId, int startIndex, int maxResults) {
            return new List(albumId, startIndex, maxResults);
        }

        public Get get(long photoId) {
            return new Get(photoId);
        }

        public class List extends JsonRequest<PhotoListResponse> {

            private final long albumId;
            private final int startIndex;
            private final int maxResults;

            List(long albumId, int startIndex, int maxResults) {
                super(PhotoListResponse.class);
                this.albumId = albumId;
                this.startIndex = startIndex;
                this.maxResults = maxResults;
            }

            @Override
            GenericUrl buildUrl() {
                GenericUrl url = new GenericUrl(rootUrl + "albums/" + albumId + "/photos");
                url.put("start-index", startIndex);
                url.put("max-results", maxResults);
                return url;
            }
        }

        public class Get extends JsonRequest<PhotoResponse> {

            private final long photoId;

            Get(long photoId) {
                super(PhotoResponse.class);
                this.photoId = photoId;
            }

            @Override
            GenericUrl buildUrl() {
                return new GenericUrl(rootUrl + "photos/" + photoId);
            }
        }
    }

    public class Media {

        /** The bytes at an image or thumbnail URL of a photo. */
        public Get get(String url) {
            return new Get(url);
        }

        public class Get {

            private final String url;

            Get(String url) {
                this.url = url;
            }

            public MediaResponse execute() throws IOException {
                HttpResponse response = requestFactory.buildGetRequest(new GenericUrl(url)).execute();
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    InputStream content = response.getContent();
                    if (content != null) {
                        IOUtils.copy(content, bytes);
                    }
                    return new MediaResponse(bytes.toByteArray());
                } finally {
                    response.disconnect();
                }
            }
        }
    }

    public static class AlbumListResponse {

        @Key
        private List<Album> albums;

        public List<Album> getAlbums() {
            return albums == null ? Collections.<Album>emptyList() : albums;
        }
    }

    public static class PhotoListResponse {

        @Key
        private List<Photo> photos;

        public List<Photo> getPhotos() {
            return photos == null ? Collections.<Photo>emptyList() : photos;
        }
    }

    public static class PhotoResponse {

        @Key
        private Photo photo;

        public Photo getPhoto() {
            return photo;
        }
    }

    public static class MediaResponse {

        private final byte[] bytes;

        MediaResponse(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] getBytes() {
            return bytes;
        }
    }

    public static class Album {

        @Key
        private long albumId;
        @Key
        private int photoCount;
        @Key
        private boolean autoBackup;
        @Key
        private boolean photoUploads;
        @Key
        private MediaGroup mediaGroup;

        public long getAlbumId() {
            return albumId;
        }

        public int getPhotoCount() {
            return photoCount;
        }

        /** The album the device's automatic backup fills. */
        public boolean isAutoBackup() {
            return autoBackup;
        }

        /** The account's own photo stream (shown as "Google Photos"). */
        public boolean isPhotoUploads() {
            return photoUploads;
        }

        public MediaGroup getMediaGroup() {
            return mediaGroup;
        }
    }

    public static class MediaGroup {

        @Key
        private String title;

        public String getTitle() {
            return title;
        }
    }

    public static class Photo {

        @Key
        private long id;
        @Key
        private long timestamp;
        @Key
        private boolean video;
        @Key
        private MediaContent imageContent;
        @Key
        private MediaThumbnail microThumbnail;

        public long getId() {
            return id;
        }

        /** When the photo was taken, in milliseconds since 1970. */
        public long getTimestamp() {
            return timestamp;
        }

        public boolean isVideo() {
            return video;
        }

        public MediaContent getImageContent() {
            return imageContent;
        }

        public MediaThumbnail getMicroThumbnail() {
            return microThumbnail;
        }
    }

    public static class MediaContent {

        @Key
        private String url;

        public String getUrl() {
            return url;
        }
    }

    public static class MediaThumbnail {

        @Key
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
