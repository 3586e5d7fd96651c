// Stand-in for androidx.media3 (a player/renderer is not rebuilt): the default track selector's parameters.
package androidx.media3.exoplayer.trackselection;

import android.content.Context;

import androidx.media3.common.TrackSelectionParameters;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DefaultTrackSelector {

    public static final class Parameters extends TrackSelectionParameters {
        private final boolean exceedVideoConstraintsIfNecessary, exceedAudioConstraintsIfNecessary;
        private final boolean exceedRendererCapabilitiesIfNecessary, tunnelingEnabled;
        private final List<String> preferredAudioMimeTypes;

        private Parameters(Builder builder) {
            super(builder);
            exceedVideoConstraintsIfNecessary = builder.exceedVideoConstraintsIfNecessary;
            exceedAudioConstraintsIfNecessary = builder.exceedAudioConstraintsIfNecessary;
            exceedRendererCapabilitiesIfNecessary = builder.exceedRendererCapabilitiesIfNecessary;
            tunnelingEnabled = builder.tunnelingEnabled;
            preferredAudioMimeTypes = builder.preferredAudioMimeTypes;
        }

        @Override public Builder buildUpon() {
            return new Builder(this);
        }

        public static final class Builder extends TrackSelectionParameters.Builder {
            private boolean exceedVideoConstraintsIfNecessary = true, exceedAudioConstraintsIfNecessary = true;
            private boolean exceedRendererCapabilitiesIfNecessary = true, tunnelingEnabled;
            private List<String> preferredAudioMimeTypes = Collections.emptyList();

            public Builder(Context context) {
                // The context is ignored here, unlike media3, whose builder uses it to set the
                // viewport to the display size and the preferred text language from the system
                // captioning settings.
                super();
            }

            private Builder(Parameters parameters) {
                super(parameters);
                exceedVideoConstraintsIfNecessary = parameters.exceedVideoConstraintsIfNecessary;
                exceedAudioConstraintsIfNecessary = parameters.exceedAudioConstraintsIfNecessary;
                exceedRendererCapabilitiesIfNecessary = parameters.exceedRendererCapabilitiesIfNecessary;
                tunnelingEnabled = parameters.tunnelingEnabled;
                preferredAudioMimeTypes = parameters.preferredAudioMimeTypes;
            }

            public Builder setExceedVideoConstraintsIfNecessary(boolean exceed) { exceedVideoConstraintsIfNecessary = exceed; return this; }
            public Builder setExceedAudioConstraintsIfNecessary(boolean exceed) { exceedAudioConstraintsIfNecessary = exceed; return this; }
            public Builder setExceedRendererCapabilitiesIfNecessary(boolean exceed) { exceedRendererCapabilitiesIfNecessary = exceed; return this; }
            public Builder setTunnelingEnabled(boolean enabled) { tunnelingEnabled = enabled; return this; }
            public Builder setPreferredAudioMimeTypes(String... mimeTypes) {
                preferredAudioMimeTypes = Collections.unmodifiableList(Arrays.asList(mimeTypes.clone())); return this; }

            @Override public Parameters build() {
                return new Parameters(this);
            }
        }
    }
}
