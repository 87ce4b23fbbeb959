// Stand-in for Google Cast's MediaInfo: a media item (content URL, metadata, duration) to load on a receiver.
package com.google.android.gms.cast;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    final String contentId;
    MediaMetadata metadata;
    long streamDuration;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public long getStreamDuration() {
        return streamDuration;
    }

    public static class Builder {
        final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        /**
         * This stub drops the stream type, and below the content type, which Cast's builder keeps
         * for getStreamType and getContentType.
         */
        public Builder setStreamType(int streamType) {
            return this;
        }

        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public Builder setStreamDuration(long duration) {
            info.streamDuration = duration;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
