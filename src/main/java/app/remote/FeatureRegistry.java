/*
 * Declares one ApiFeature named CLIENT_TELEMETRY with value 1 and exposes it through the features
 * array.
 */
package app.remote;

import app.context.ApiFeature;

public abstract class FeatureRegistry
{
    public static final ApiFeature clientTelemetry = new ApiFeature("CLIENT_TELEMETRY", 1L);

    public static final ApiFeature[] features =
    {
        clientTelemetry
    };
}
