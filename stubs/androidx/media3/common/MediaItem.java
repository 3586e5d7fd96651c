// Stand-in for androidx.media3 (a player/renderer is not rebuilt): a media item as plain values.
package androidx.media3.common;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Unlike media3, this MediaItem and its nested configuration classes don't override equals or
 * hashCode, so two items built from the same values are not equal here. It also has no media ID,
 * clipping or metadata.
 */
public final class MediaItem {
    /** Null when the item was built without a URI. */
    public final LocalConfiguration localConfiguration;
    public final LiveConfiguration liveConfiguration;

    private MediaItem(LocalConfiguration localConfiguration, LiveConfiguration liveConfiguration) {
        this.localConfiguration = localConfiguration;
        this.liveConfiguration = liveConfiguration;
    }

    public static MediaItem fromUri(String uri) {
        return new Builder().setUri(Uri.parse(uri)).build();
    }

    public Builder buildUpon() {
        Builder b = new Builder();
        b.liveConfiguration = liveConfiguration;
        if (localConfiguration != null) {
            b.uri = localConfiguration.uri;
            b.mimeType = localConfiguration.mimeType;
            b.subtitleConfigurations = localConfiguration.subtitleConfigurations;
            b.drmConfiguration = localConfiguration.drmConfiguration;
        }
        return b;
    }

    public static final class Builder {
        private Uri uri;
        private String mimeType;
        private List<SubtitleConfiguration> subtitleConfigurations = Collections.emptyList();
        private DrmConfiguration drmConfiguration;
        private LiveConfiguration liveConfiguration = LiveConfiguration.UNSET;

        public Builder() {}

        public Builder setUri(Uri uri) { this.uri = uri; return this; }
        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
        public Builder setLiveConfiguration(LiveConfiguration liveConfiguration) { this.liveConfiguration = liveConfiguration; return this; }
        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> subtitleConfigurations) {
            this.subtitleConfigurations = subtitleConfigurations == null ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(subtitleConfigurations));
            return this;
        }
        public Builder setDrmConfiguration(DrmConfiguration drmConfiguration) { this.drmConfiguration = drmConfiguration; return this; }

        public MediaItem build() {
            LocalConfiguration local = uri == null ? null
                    : new LocalConfiguration(uri, mimeType, subtitleConfigurations, drmConfiguration);
            return new MediaItem(local, liveConfiguration);
        }
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final List<SubtitleConfiguration> subtitleConfigurations;
        public final DrmConfiguration drmConfiguration;

        private LocalConfiguration(Uri uri, String mimeType, List<SubtitleConfiguration> subtitleConfigurations,
                                   DrmConfiguration drmConfiguration) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.subtitleConfigurations = subtitleConfigurations;
            this.drmConfiguration = drmConfiguration;
        }
    }

    public static final class LiveConfiguration {
        /**
         * UNSET is package-private here, while media3's LiveConfiguration.UNSET is public; this
         * LiveConfiguration also lacks media3's minOffsetMs and maxOffsetMs.
         */
        static final LiveConfiguration UNSET = new Builder().build();

        public final long targetOffsetMs;
        public final float minPlaybackSpeed;
        public final float maxPlaybackSpeed;

        private LiveConfiguration(long targetOffsetMs, float minPlaybackSpeed, float maxPlaybackSpeed) {
            this.targetOffsetMs = targetOffsetMs;
            this.minPlaybackSpeed = minPlaybackSpeed;
            this.maxPlaybackSpeed = maxPlaybackSpeed;
        }

        public static final class Builder {
            private long targetOffsetMs = C.TIME_UNSET;
            private float minPlaybackSpeed = C.RATE_UNSET, maxPlaybackSpeed = C.RATE_UNSET;

            public Builder setTargetOffsetMs(long targetOffsetMs) { this.targetOffsetMs = targetOffsetMs; return this; }
            public Builder setMinPlaybackSpeed(float minPlaybackSpeed) { this.minPlaybackSpeed = minPlaybackSpeed; return this; }
            public Builder setMaxPlaybackSpeed(float maxPlaybackSpeed) { this.maxPlaybackSpeed = maxPlaybackSpeed; return this; }
            public LiveConfiguration build() { return new LiveConfiguration(targetOffsetMs, minPlaybackSpeed, maxPlaybackSpeed); }
        }
    }

    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final String language;
        public final int selectionFlags;
        public final String label;

        private SubtitleConfiguration(Builder b) {
            uri = b.uri; mimeType = b.mimeType; language = b.language; selectionFlags = b.selectionFlags; label = b.label;
        }

        public static final class Builder {
            private final Uri uri;
            private String mimeType, language, label;
            private int selectionFlags;

            public Builder(Uri uri) { this.uri = uri; }

            public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
            public Builder setLabel(String label) { this.label = label; return this; }
            public Builder setLanguage(String language) { this.language = language; return this; }
            public Builder setSelectionFlags(int selectionFlags) { this.selectionFlags = selectionFlags; return this; }
            public SubtitleConfiguration build() { return new SubtitleConfiguration(this); }
        }
    }

    public static final class DrmConfiguration {
        public final UUID scheme;
        public final Uri licenseUri;
        public final Map<String, String> licenseRequestHeaders;

        private DrmConfiguration(UUID scheme, Uri licenseUri, Map<String, String> licenseRequestHeaders) {
            this.scheme = scheme;
            this.licenseUri = licenseUri;
            this.licenseRequestHeaders = licenseRequestHeaders;
        }

        public static final class Builder {
            private final UUID scheme;
            private Uri licenseUri;
            private Map<String, String> licenseRequestHeaders = Collections.emptyMap();

            public Builder(UUID scheme) { this.scheme = scheme; }

            public Builder setLicenseUri(String licenseUri) { this.licenseUri = licenseUri == null ? null : Uri.parse(licenseUri); return this; }
            public Builder setLicenseRequestHeaders(Map<String, String> headers) {
                licenseRequestHeaders = Collections.unmodifiableMap(new LinkedHashMap<>(headers)); return this; }
            public DrmConfiguration build() { return new DrmConfiguration(scheme, licenseUri, licenseRequestHeaders); }
        }
    }
}
