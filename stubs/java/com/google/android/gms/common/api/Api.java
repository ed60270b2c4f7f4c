// Stand-in for com.google.android.gms.common.api.Api (play-services-base): an API a
// GoogleApiClient is built for.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    public Api(String name) {
    }

    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }
}
