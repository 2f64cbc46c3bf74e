/*
 * Gated features are enabled only while shared storage reports mounted, and this is checked afresh
 * on every call.
 */
package me.rocks.grainstorm;

/**
 * Presets and MIDI mappings are files in the home directory, so their buttons need storage.
 */
class FeatureGate
{
    static boolean isEnabled()
    {
        return StorageSettings.isStorageAvailable();
    }
}
