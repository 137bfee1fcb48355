/*
 * Implementers return a display name through getFeatureName.
 */
package com.priterex.essentialkit.utilities.common.interfaces;

/**
 * A feature of the kit, named for logs and messages.
 */
public interface IFeature
{
    String getFeatureName();
}
