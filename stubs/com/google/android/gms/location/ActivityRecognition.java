// Stand-in for Google Play services' ActivityRecognition: API token and ActivityRecognitionApi.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class ActivityRecognition {

    public static final Api API = new Api("ActivityRecognition.API");
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();
}
